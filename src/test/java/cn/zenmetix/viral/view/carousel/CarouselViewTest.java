package cn.zenmetix.viral.view.carousel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import cn.zenmetix.viral.adapter.ThemeSelectAdapter;
import cn.zenmetix.viral.data.OverlayData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarouselViewTest {
	private final List<String> events = new ArrayList<String>();
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
	private CarouselView view;
	private long time;
	private int y = 150;

	/** Items 200 px wide in a 600 px view, set up as ThemeSelectActivity does: left 0-200, centre 200-400, right 400-600. */
	@Test
	public void tapDragAndFlingMoveTheItemsAndATapOnTheCentreClicksIt() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		view = new CarouselView(activity);
		view.setGravity(Gravity.BOTTOM);
		view.setOnItemSelectListner(new CarouselView.OnCarouselItemSelectListener() {
			public void onSelectItem(int index) {
				events.add("select " + index);
			}

			public void onClickItem(int index) {
				events.add("click " + index);
			}
		});
		view.setAdapter(new ThemeSelectAdapter(activity, new ArrayList<OverlayData>(Arrays.asList(
				OverlayData.getOverlayData(3), OverlayData.getOverlayData(1), OverlayData.getOverlayData(2)))));
		view.setImageSpace(0);
		view.setSelectIndex(1);
		view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		view.layout(0, 0, 600, 300);
		settle();
		assertEquals(Arrays.asList("select 1"), events);

		events.clear();
		tap(300);
		tap(500);
		tap(100);
		tap(100);
		gesture(1000, 400, 330, 250, 250); // slow drag left by 150 px: snaps on to the next item
		gesture(10, 500, 400, 300, 300); // 200 px at 10000 px/s: flung on 500 px, snapped: 4 items on
		tap(300);
		y = 20; // above the items: no click, the centre only snaps in place
		tap(300);
		assertEquals(Arrays.asList("click 1", "select 2", "select 1", "select 0", "select 1", "select 2", "click 2", "select 2"), events);
	}

	/** No caller scrolls vertically, so the scroll manager alone: 100 px down at most, the sideways part ends first. */
	@Test
	public void aSmoothScrollOnBothAxesReachesItsTargets() {
		ScrollManager scroll = new ScrollManager();
		scroll.setYLimitScroll(100);
		scroll.smoothScroll(10, -50.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(10, scroll.getCurrentScrollXPos(), 0);
		assertEquals(-50.5f, scroll.getCurrentScrollYPos(), 0);
		assertEquals(ScrollManager.SCROLL_STATE_IDLE, scroll.getScrollStatus());
	}

	private void tap(int x) {
		gesture(50, x, x);
	}

	/** Down at the first x, moves to the next ones, up at the last, each step ms apart; then lets the scroll settle. */
	private void gesture(int ms, int... xs) {
		long down = time;
		for (int i = 0; i < xs.length; i++, time += ms) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.onTouchEvent(MotionEvent.obtain(down, time, action, xs[i], y, 0));
			view.draw(canvas);
		}
		settle();
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		view.draw(canvas);
		time += 2000;
	}
}
