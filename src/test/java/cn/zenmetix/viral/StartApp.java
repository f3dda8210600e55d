/*
 * Finds the launcher activity through the package manager and sets it up on Robolectric. It polls
 * the looper for three seconds, then draws the activity's decor view into a bitmap. It then walks
 * the view tree depth-first, and does the same for a dialog that is still showing.
 */
package cn.zenmetix.viral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches the manifest's launcher activity on Robolectric, writes a
 * picture of the screen to target/start.png and prints the labels it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name comes from the launch intent's component. asSubclass rejects any class
		// that is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The condition is never true, so this always waits the full 3000 ms: 120 rounds of 25 ms
		// sleeps, each followed by idling the main looper, which lets background answers arrive.
		idleUntil(() -> false, 3000);

		View screen = activity.getWindow().getDecorView();
		// The size is the decor view's laid-out size, which comes from the w360dp-h640dp
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes draw produce real pixels in the bitmap.
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + launcher.getSimpleName() + ", picture in target/start.png");
		printLabels(screen);
		// A dialog has its own window, outside the activity's decor view, so it is walked
		// separately.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog on top:");
			printLabels(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}
	}

	private static void printLabels(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Children are visited in index order, so labels print top-down in tree order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printLabels(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
