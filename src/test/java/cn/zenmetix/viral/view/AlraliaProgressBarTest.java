package cn.zenmetix.viral.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlraliaProgressBarTest {

	/** A 200x40 bar with background padding 10 left and right: half the 180 px inside is red. */
	@Test
	public void drawsTheProgressInProportion() {
		Bitmap bitmap = draw(MeasureSpec.EXACTLY, 50);
		assertEquals("10-99", span(bitmap, 20, true));
		assertEquals("", span(draw(MeasureSpec.EXACTLY, 0), 20, true));
		assertEquals("10-189", span(draw(MeasureSpec.EXACTLY, 100), 20, true));
	}

	/** Wrapping the width drops the horizontal padding only: the bar keeps its rows (top 4, bottom 12 padding). */
	@Test
	public void wrappingTheWidthKeepsTheVerticalPadding() {
		assertEquals(span(draw(MeasureSpec.EXACTLY, 100), 50, false), span(draw(MeasureSpec.AT_MOST, 100), 50, false));
	}

	/** A plain colour has no intrinsic height: it fills the view's height, less the padding, from row 12 to 35. */
	@Test
	public void aProgressColourIsDrawn() {
		assertEquals("12-35", span(draw(MeasureSpec.EXACTLY, 100, true), 50, false));
	}

	private static Bitmap draw(int widthMode, int progress) {
		return draw(widthMode, progress, false);
	}

	private static Bitmap draw(int widthMode, int progress, boolean colour) {
		AlraliaProgressBar bar = new AlraliaProgressBar(RuntimeEnvironment.getApplication());
		ShapeDrawable background = new ShapeDrawable();
		background.getPaint().setColor(Color.BLUE);
		background.setPadding(10, 4, 10, 12);
		bar.setBackground(background);
		Bitmap image = Bitmap.createBitmap(100, 30, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		if (colour) bar.setProgressColor(Color.RED); else bar.setProgressBitmap(image);
		bar.setProgress(progress);
		bar.measure(MeasureSpec.makeMeasureSpec(200, widthMode), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
		bar.layout(0, 0, bar.getMeasuredWidth(), 40);
		Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** First and last red pixel along row (or column) at, as "first-last"; "" if none. */
	private static String span(Bitmap bitmap, int at, boolean row) {
		int first = -1, last = -1;
		for (int i = 0; i < (row ? bitmap.getWidth() : bitmap.getHeight()); i++) {
			if ((row ? bitmap.getPixel(i, at) : bitmap.getPixel(at, i)) == Color.RED) {
				if (first < 0) first = i;
				last = i;
			}
		}
		return first < 0 ? "" : first + "-" + last;
	}
}
