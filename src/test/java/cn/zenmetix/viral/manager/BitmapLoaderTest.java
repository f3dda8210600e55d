/*
 * Tests BitmapLoader's asynchronous loading into an ImageView. Decoding runs on threads whose
 * class is named BitmapLoadThread, and results are posted to the main looper. `finishLoads` joins
 * those threads and then idles the looper, so a test can check the view right after. `png` and
 * `shownWidth` are static so that other tests in the package can share them.
 */
package cn.zenmetix.viral.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

	@Test
	public void loadBitmapPutsTheDecodedFileOnItsView() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blue.png");
		// 5x4 so that reading pixel (4, 3) later checks the very last pixel, which shows the file
		// was decoded at full size.
		Bitmap blue = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());

		BitmapLoader.getInstance().loadBitmap(view, file.getPath(), null);
		finishLoads();

		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals("5x4", shown.getWidth() + "x" + shown.getHeight());
		assertEquals(Color.BLUE, shown.getPixel(4, 3));
	}

	/** Waits for the loader's threads to end, then runs what they posted to the main looper. */
	static void finishLoads() throws InterruptedException {
		// Only threads alive at this snapshot are joined; a thread started afterwards would not be
		// waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getSimpleName().equals("BitmapLoadThread")) thread.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String png(String name, int size) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	static int shownWidth(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void loadBitmapReturnsBeforeDecodingAndTheViewEndsOnTheLastPathAsked() throws Exception {
		// 3000x3000 is large enough that the first decode is still unfinished when the looper is
		// idled just below.
		String big = png("big.png", 3000), small = png("small.png", 5);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		BitmapLoader loader = BitmapLoader.getInstance();

		loader.loadBitmap(view, big, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is shown yet, which proves `loadBitmap` returned before the decode finished.
		assertNull(view.getDrawable());
		// A second request for the same view while the big one is still decoding; the view must
		// end on this later path (width 5).
		loader.loadBitmap(view, small, null);
		finishLoads();
		assertEquals(5, shownWidth(view));

		// The reverse order, small then big: the view ends at width 3000, so the last request wins
		// even if it finishes after the earlier one.
		loader.loadBitmap(view, small, null);
		loader.loadBitmap(view, big, null);
		finishLoads();
		assertEquals(3000, shownWidth(view));
	}

	@Test
	public void releaseDuringALoadEndsItQuietly() throws Exception {
		// A fresh instance built through the private constructor, so `release` leaves the
		// singleton used by the other tests untouched.
		Constructor<BitmapLoader> create = BitmapLoader.class.getDeclaredConstructor();
		create.setAccessible(true);
		BitmapLoader loader = create.newInstance();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		List<Throwable> failures = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on the loader threads; the previous handler is put back in
		// `finally`.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		try {
			loader.loadBitmap(view, png("big.png", 3000), null);
			loader.release();
			finishLoads();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with an empty list makes a failure print the exceptions that were caught.
		assertEquals(new ArrayList<Throwable>(), failures);
		assertNull(view.getDrawable());
	}
}
