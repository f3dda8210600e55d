/*
 * Tests the side menu and the content fragments it opens. It covers opening and closing the menu
 * from the intro and theme select, and replacing the content. It also covers the my-videos grid
 * with play, delete and the more-videos link, the product tabs and links, the event fragment's
 * tabs and scroll arrows, and the message box's loading, failure and expandable list. The static
 * helpers chain: open builds an activity and presses its menu-open button, click presses a menu
 * button and returns the content fragment under the SideFragment tag, and show does both from the
 * intro. Each helper idles the main looper so fragment transactions and posted work complete
 * before the next check. Tests that change viral.server.url or the StrictMode policy restore it
 * afterwards.
 */
package cn.zenmetix.viral.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.activity.IntroActivity;
import cn.zenmetix.viral.activity.PlayerActivity;
import cn.zenmetix.viral.activity.ThemeSelectActivity;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.database.DBAdapter;
import cn.zenmetix.viral.manager.EventDeadLineManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SidemenuTest extends AppTest {

	static void idle() {
		// Runs the main looper's tasks that are already due, without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FragmentActivity open(Class<? extends FragmentActivity> type, int menuOpen) {
		FragmentActivity activity = Robolectric.buildActivity(type).setup().get();
		activity.findViewById(menuOpen).performClick();
		idle();
		return activity;
	}

	static View menu(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("SidemenuFragment").getView();
	}

	/** Clicks a side menu button; returns the content fragment then shown. */
	static Fragment click(FragmentActivity activity, int button) {
		menu(activity).findViewById(button).performClick();
		idle();
		// Every click must leave the pressed button selected.
		assertTrue(menu(activity).findViewById(button).isSelected());
		return activity.getSupportFragmentManager().findFragmentByTag("SideFragment");
	}

	/** Opens the side menu from the intro's menu button and clicks one of its buttons. */
	static View show(int button) {
		return click(open(IntroActivity.class, R.id.activity_intro_Button_menuOpen), button).getView();
	}

	static Intent started() {
		// Takes the next intent off the application's started-activity queue, so each call gives a
		// different start.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void menuOpensFromIntroAndThemeSelectAndCloses() {
		FragmentActivity intro = open(IntroActivity.class, R.id.activity_intro_Button_menuOpen);
		// Closing removes the menu fragment entirely rather than hiding it.
		menu(intro).findViewById(R.id.fragment_side_menu_Button_menuClose).performClick();
		idle();
		assertNull(intro.getSupportFragmentManager().findFragmentByTag("SidemenuFragment"));

		FragmentActivity select = open(ThemeSelectActivity.class, R.id.activity_theme_select_Button_menuOpen);
		assertTrue(menu(select).isShown());
	}

	@Test
	public void aMenuButtonReplacesTheContentAndItsSecondClickKeepsIt() {
		FragmentActivity select = open(ThemeSelectActivity.class, R.id.activity_theme_select_Button_menuOpen);
		Fragment product = click(select, R.id.fragment_side_menu_Button_product);
		// Pressing the button of the content already shown keeps the same fragment instance.
		assertSame(product, click(select, R.id.fragment_side_menu_Button_product));

		assertTrue(click(select, R.id.fragment_side_menu_Button_myVideo) instanceof MyVideoFragment);
		// Switching removes the old content and clears its button's selection.
		assertFalse(product.isAdded());
		assertFalse(menu(select).findViewById(R.id.fragment_side_menu_Button_product).isSelected());
	}

	@Test
	public void myVideosShowInRowsOfFourPlayAndDelete() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Inserts five videos with episodes i % 3 + 1, giving 1, 2, 3, 1, 2, and PNG thumbnails 10
		// + i pixels wide, so each cell's image can be matched to its video.
		for (int i = 0; i < 5; i++) {
			File png = new File(dir, i + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				Bitmap.createBitmap(10 + i, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			VideoData data = new VideoData();
			data.setEpisodeId(i % 3 + 1);
			data.setVideoPath(dir + "/" + i + ".mp4");
			data.setThumbnailPath(png.getPath());
			db.insertVideoData(data);
		}
		db.close();

		ListView list = (ListView) show(R.id.fragment_side_menu_Button_myVideo).findViewById(R.id.fragment_myvideo_ListView);
		// With five videos the list has three children; the third holds one video in its first
		// column and leaves the second column invisible.
		assertEquals(3, list.getChildCount());
		View cell = list.getChildAt(2).findViewById(R.id.row_video_VideoColumnView_0);
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.row_video_VideoColumnView_1).getVisibility());
		// The thumbnail appears later than the row, so the test waits until the image view has a
		// drawable.
		idleUntil(() -> ((ImageView) cell.findViewById(R.id.column_video_ImageView_thumbnail)).getDrawable() != null);
		// Width 14 = 10 + 4 identifies the fifth inserted video, episode 4 % 3 + 1 = 2, whose
		// overlay image is body_thumb.
		assertEquals(14, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.column_video_ImageView_thumbnail)).getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.body_thumb, shadowOf(((ImageView) cell.findViewById(R.id.column_video_ImageView_overlay)).getDrawable()).getCreatedFromResId());
		assertTrue(cell.findViewById(R.id.column_video_Button_delete).isShown());

		cell.findViewById(R.id.column_video_Button_play).performClick();
		Intent play = started();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		VideoData played = (VideoData) play.getSerializableExtra(VideoData.INTENT_FILTER);
		// Videos played from the list ask the player to close at the end, and pass their own file
		// path.
		assertTrue(played.isAutoFinish());
		assertEquals(dir + "/4.mp4", played.getVideoPath());

		cell.findViewById(R.id.column_video_Button_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, list.getChildCount());
		assertEquals(4, new DBAdapter(list.getContext()).open().getVideoDataListAll().size());

		// The more-videos button is found through the list and opens the channel page.
		list.findViewById(R.id.fragment_myvideo_Button_moreVideo).performClick();
		assertEquals(Uri.parse("http://video.example/u/channel/videos"), started().getData());
	}

	@Test
	public void productTabsSwitchAndLinksOpenTheBrowser() {
		View product = show(R.id.fragment_side_menu_Button_product);
		View greenTea = product.findViewById(R.id.fragment_product_FrameLayout_greenTeaContents);
		View zenmetix = product.findViewById(R.id.fragment_product_FrameLayout_zenmetixContents);
		// The first tab's contents show at the start, and its detail button opens a page with that
		// path.
		assertTrue(greenTea.isShown());
		assertFalse(zenmetix.isShown());
		product.findViewById(R.id.fragment_product_Button_productDetail).performClick();
		assertEquals("/mProduct.do", started().getData().getPath());

		// The second tab swaps which contents are shown.
		product.findViewById(R.id.fragment_product_Button_zenmetix).performClick();
		assertTrue(zenmetix.isShown());
		assertFalse(greenTea.isShown());
		product.findViewById(R.id.fragment_product_Button_innisLink).performClick();
		assertEquals(Uri.parse("http://m.shop.example/mIndex.do"), started().getData());
	}

	@Test
	public void eventButtonAndItsLineStayHiddenPastTheDeadline() {
		// The test runs past the event deadline, so both the event button and its separator line
		// must be gone.
		assertTrue(EventDeadLineManager.isEventEnd());
		View menu = menu(open(IntroActivity.class, R.id.activity_intro_Button_menuOpen));
		assertEquals(View.GONE, menu.findViewById(R.id.fragment_side_menu_Button_event).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.fragment_side_menu_ImageView_line).getVisibility());
	}

	@Test
	public void eventFragmentTabsSwitchAndArrowsFollowTheScroll() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EventFragment()).commit();
		// 250 ms of looper time lets posted work settle before the arrows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		ScrollView reward = (ScrollView) activity.findViewById(R.id.fragment_event_ScrollView_reward);
		View up = activity.findViewById(R.id.fragment_event_ImageView_reward_scrollUp);
		View down = activity.findViewById(R.id.fragment_event_ImageView_reward_scrollDown);
		// At the top only the down arrow is enabled.
		assertFalse(up.isEnabled());
		assertTrue(down.isEnabled());

		// 100000 is past the end of the content; ScrollView clamps it to the bottom, so up turns
		// on and down turns off.
		reward.scrollTo(0, 100000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(up.isEnabled());
		assertFalse(down.isEnabled());

		// The value tab shows its contents and hides the reward scroller.
		activity.findViewById(R.id.fragment_event_Button_value).performClick();
		assertTrue(activity.findViewById(R.id.fragment_event_FrameLayout_valueContents).isShown());
		assertFalse(reward.isShown());
	}

	@Test
	public void eventFragmentWatchesTheScrollOnlyWhileItsViewLives() {
		// Only create runs before the fragment is added and its transaction executed, so the
		// fragment's view exists before start, resume and visible.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EventFragment()).commit();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		idle();
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		View up = controller.get().findViewById(R.id.fragment_event_ImageView_reward_scrollUp);
		ScrollView reward = (ScrollView) controller.get().findViewById(R.id.fragment_event_ScrollView_reward);
		assertFalse(up.isEnabled());

		// Replacing with an empty fragment on the back stack keeps EventFragment but takes away
		// its view. The detached scroller is then scrolled to the bottom, and the up arrow must
		// not change.
		controller.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
		idle();
		reward.scrollTo(0, 100000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertFalse(up.isEnabled());
	}

	@Test
	public void messageBoxLoadsTitlesThatExpandOneAtATimeToTheirHtml() throws Exception {
		ExpandableListView list = (ExpandableListView) show(R.id.fragment_side_menu_Button_messageBox).findViewById(R.id.fragment_msgbox_ListView_message);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The loading dialog closes when the request completes; the extra idle lets the list fill.
		idleUntil(() -> !loading.isShowing());
		idle();
		// There are four rows, and the third is titled New theme.
		assertEquals(4, list.getChildCount());
		assertEquals("New theme", ((TextView) list.getChildAt(2).findViewById(R.id.row_message_title_TextView)).getText().toString());

		// The first click expands a message; the second expands another and must collapse the
		// first, so only one stays open.
		list.getChildAt(1).performClick();
		idle();
		list.getChildAt(3).performClick();
		idle();
		assertFalse(list.isGroupExpanded(0));
		// The clicked title is marked selected, and the row under it loads the message body as
		// HTML.
		assertTrue(list.getChildAt(2).findViewById(R.id.row_message_title_FrameLayout_bg).isSelected());
		WebView web = (WebView) list.getChildAt(3).findViewById(R.id.row_message_contents_WebView);
		assertEquals("The <i>award</i> theme can now be downloaded.<br/>Try it today.", shadowOf(web).getLastLoadDataWithBaseURL().data);

		// Clicking the open title collapses it again.
		list.getChildAt(2).performClick();
		assertFalse(list.isGroupExpanded(1));
	}

	@Test
	public void aFailedMessageRequestOnlyClosesTheLoadingDialog() throws Exception {
		String url = System.getProperty("viral.server.url");
		// Port 1 on the local host takes no connections here, so the request fails.
		System.setProperty("viral.server.url", "http://127.0.0.1:1");
		try {
			ExpandableListView list = (ExpandableListView) show(R.id.fragment_side_menu_Button_messageBox).findViewById(R.id.fragment_msgbox_ListView_message);
			ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
			idleUntil(() -> !loading.isShowing());
			assertFalse(loading.isShowing());
			// A failure leaves the list without an adapter and only closes the dialog.
			assertNull(list.getExpandableListAdapter());
		} finally {
			System.setProperty("viral.server.url", url);
		}
	}

	@Test
	public void leavingWhileMessagesLoadClosesTheLoadingDialog() throws Exception {
		String url = System.getProperty("viral.server.url");
		// The listening socket is never read or answered, so the request stays pending while the
		// activity is destroyed.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("viral.server.url", "http://127.0.0.1:" + silent.getLocalPort());
			ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
			controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageBoxFragment()).commit();
			idle();
			ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Destroying the activity must dismiss the dialog that the pending request still holds
			// open.
			controller.pause().stop().destroy();
			assertFalse(loading.isShowing());
		} finally {
			System.setProperty("viral.server.url", url);
		}
	}

	@Test
	public void loadingMyVideosLeavesNoCursorOpen() throws Exception {
		List<Object> leaks = Collections.synchronizedList(new ArrayList<Object>());
		// Any leaked SQLite object StrictMode finds is handed straight to leaks on the reporting
		// thread.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, leaks::add).build());
		show(R.id.fragment_side_menu_Button_myVideo);
		// Leaks surface only when their objects are finalized, so garbage collection and
		// finalization run up to five times, stopping early once one is reported.
		for (int i = 0; i < 5 && leaks.isEmpty(); i++) {
			System.gc();
			System.runFinalization();
		}
		// Restores the relaxed policy so later tests in the JVM are not watched.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals(Arrays.asList(), leaks);
	}
}
