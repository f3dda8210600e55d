/*
 * Tests BitmapUtil on bitmaps held in memory and rendered with Robolectric's native graphics. It
 * checks the output sizes of `resizeBitmap` and checks that `saveBitmap` writes a readable file or
 * returns false.
 */
package cn.zenmetix.viral.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void resizeBitmapScalesTheShorterSideToTheSmallerTarget() {
		// Worked example: the shorter side of 2000x1000 is 1000, and the smaller target is 600,
		// giving a factor of 0.6 and a result of 1200x600.
		assertEquals("1200x600", size(BitmapUtil.resizeBitmap(bitmap(2000, 1000), 800, 600)));
		// Scaling can enlarge: the shorter side 100 goes to 600 (factor 6), so 900 becomes 5400.
		assertEquals("5400x600", size(BitmapUtil.resizeBitmap(bitmap(900, 100), 800, 600)));
		// A portrait image works the same way: 1000 goes to 600 (factor 0.6), so 2000 becomes
		// 1200.
		assertEquals("600x1200", size(BitmapUtil.resizeBitmap(bitmap(1000, 2000), 600, 800)));
		Bitmap small = bitmap(799, 599);
		// With both sides below their targets (799 < 800, 599 < 600), the very same object is
		// returned, not a copy.
		assertSame(small, BitmapUtil.resizeBitmap(small, 800, 600));
	}

	@Test
	public void saveBitmapWritesTheFileOrReturnsFalse() {
		Bitmap red = bitmap(3, 2);
		red.eraseColor(Color.RED);
		String path = folder.getRoot() + "/red.png";

		assertTrue(BitmapUtil.saveBitmap(red, path, Bitmap.CompressFormat.PNG));
		// Pixel (2, 1) is the last pixel of the 3x2 image.
		assertEquals(Color.RED, BitmapFactory.decodeFile(path).getPixel(2, 1));
		// A path whose directory does not exist yields false rather than an exception.
		assertFalse(BitmapUtil.saveBitmap(red, folder.getRoot() + "/no/dir.png", Bitmap.CompressFormat.PNG));
	}

	private static Bitmap bitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	private static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
