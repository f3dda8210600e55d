package cn.zenmetix.viral.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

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
		Bitmap blue = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());

		BitmapLoader.getInstance().loadBitmap(view, file.getPath(), null);
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals("5x4", shown.getWidth() + "x" + shown.getHeight());
		assertEquals(Color.BLUE, shown.getPixel(4, 3));
	}
}
