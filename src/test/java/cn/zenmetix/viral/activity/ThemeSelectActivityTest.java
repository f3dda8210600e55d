/*
 * Exercises the theme selection screen. It covers the carousel of episodes and the action button,
 * whose image tells whether an episode's overlay still needs downloading. It also covers the
 * overlay download with its failure and cancellation, and the hand-offs to recording, the player
 * and the side menu. The static helpers open the screen from the intro's start button with its
 * real intent, read the selected episode and the action button's background resource, and click
 * with a one second idle so queued UI work settles. Downloads go to the test server, whose address
 * is taken from the viral.server.url system property.
 */
package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.fragment.MyVideoFragment;
import cn.zenmetix.viral.http.FileDownLoader;
import cn.zenmetix.viral.fragment.SidemenuFragment;
import cn.zenmetix.viral.view.carousel.CarouselView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ThemeSelectActivityTest extends AppTest {

	/** Opens theme select from the intro's start button, as the app does. */
	static ThemeSelectActivity openFromIntro() {
		IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
		intro.findViewById(R.id.activity_intro_Button_start).performClick();
		// The intro starts theme select through the application, so its intent is taken from the
		// application's started-activity queue and handed to the built activity.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ThemeSelectActivity activity = Robolectric.buildActivity(ThemeSelectActivity.class, intent).setup().get();
		// One second of main looper time lets posted layout and carousel work finish before tests
		// read any state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	static int episode(ThemeSelectActivity activity) {
		CarouselView carousel = (CarouselView) activity.findViewById(R.id.activity_theme_select_CarouselView);
		// The adapter item at the carousel's selected index gives the current episode.
		return ((OverlayData) carousel.getAdapter().getItem(carousel.getSelectIndex())).episodeId;
	}

	static int actionImage(ThemeSelectActivity activity) {
		// Compares by the drawable resource the action button's background came from, which is how
		// the tests tell a download button from a start button.
		return shadowOf(activity.findViewById(R.id.activity_theme_select_Button_action).getBackground()).getCreatedFromResId();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void carouselShowsEpisodesThreeOneTwoWithOneSelectedAndLeftRightLoop() {
		ThemeSelectActivity activity = openFromIntro();
		CarouselView carousel = (CarouselView) activity.findViewById(R.id.activity_theme_select_CarouselView);
		for (int i = 0; i < 3; i++) {
			// Adapter order is 3, 1, 2, and episode 1 starts selected in the middle with a start
			// image, while episodes 2 and 3 show download images.
			assertEquals(new int[] {3, 1, 2}[i], ((OverlayData) carousel.getAdapter().getItem(i)).episodeId);
		}
		assertEquals(1, episode(activity));
		assertEquals(R.drawable.btn_startface_selector, actionImage(activity));

		click(activity, R.id.activity_theme_select_Button_right);
		assertEquals(2, episode(activity));
		assertEquals(R.drawable.btn_body_down_selector, actionImage(activity));
		click(activity, R.id.activity_theme_select_Button_right);
		assertEquals(3, episode(activity));
		assertEquals(R.drawable.btn_award_down_selector, actionImage(activity));
		// Right from episode 3 wraps around to episode 1.
		click(activity, R.id.activity_theme_select_Button_right);
		assertEquals(1, episode(activity));
		// Two lefts from episode 1 go 1 to 3 to 2, so left wraps the other way.
		click(activity, R.id.activity_theme_select_Button_left);
		click(activity, R.id.activity_theme_select_Button_left);
		assertEquals(2, episode(activity));
	}

	@Test
	public void downloadFetchesTheOverlayWithProgressThenShowsStart() throws Exception {
		ThemeSelectActivity activity = openFromIntro();
		// One right selects episode 2, whose overlay is fetched below.
		click(activity, R.id.activity_theme_select_Button_right);
		View progress = activity.findViewById(R.id.activity_theme_select_LinearLayout_progress);

		activity.findViewById(R.id.activity_theme_select_Button_action).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The progress block turning gone marks the end of the download.
		idleUntil(() -> progress.getVisibility() == View.GONE);

		assertEquals("100%", ((TextView) activity.findViewById(R.id.activity_theme_select_TextView_progress)).getText().toString());
		// The saved overlay must have the same length in bytes as the file the stub server serves.
		assertEquals(new File("stubs/server/data/body.mp4").length(), new File(OverlayData.getOverlayData(2).getOverlayPath(activity)).length());
		assertEquals(R.drawable.btn_startbody_selector, actionImage(activity));
		assertTrue(activity.findViewById(R.id.activity_theme_select_Button_action).isShown());
	}

	@Test
	public void aRefusedDownloadSaysSoAndBringsTheButtonBack() throws Exception {
		// Points downloads at a path under the server that refuses them; the finally restores the
		// plain address for the tests that follow.
		System.setProperty("viral.server.url", server.url() + "/gone");
		try {
			ThemeSelectActivity activity = openFromIntro();
			// Left from episode 1 selects episode 3.
			click(activity, R.id.activity_theme_select_Button_left);
			activity.findViewById(R.id.activity_theme_select_Button_action).performClick();
			idleUntil(() -> ShadowToast.getLatestToast() != null);

			assertEquals("Download fail", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.findViewById(R.id.activity_theme_select_Button_action).isShown());
			// A failed download must leave no overlay file behind.
			assertFalse(OverlayData.getOverlayData(3).existOverlayVideo(activity));
		} finally {
			System.setProperty("viral.server.url", server.url());
		}
	}

	@Test
	public void aDownloadStartedOverAnotherCanStillBeCancelled() throws Exception {
		List<Integer> ends = new ArrayList<Integer>();
		// The handler records the what of each message except 1, returning true for the recorded
		// ones.
		FileDownLoader loader = new FileDownLoader(new Handler(msg -> msg.what != 1 && ends.add(msg.what)));
		CountDownLatch hold = new CountDownLatch(1);
		AtomicBoolean done = new AtomicBoolean();
		// Holds the serial executor until hold is released, so tasks queued behind it cannot run
		// while both downloads are started and the cancel is issued.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		String url = OverlayData.getOverlayData(2).getDownloadURL();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		loader.startDownload(url, dir + "/first.mp4");
		// The second start comes while the first is still waiting; the cancel that follows must
		// still stop this second one.
		loader.startDownload(url, dir + "/second.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		loader.cancelDownload();
		hold.countDown();
		// The serial executor runs tasks in order, so this marker runs only after everything
		// queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		idleUntil(done::get);
		// Delivers the messages the download tasks posted to the main looper before they are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		// Each of the two downloads ends with a what-3 message, and the cancelled second one
		// leaves no file.
		assertEquals(Arrays.asList(3, 3), ends);
		assertFalse(new File(dir, "second.mp4").exists());
	}

	@Test
	public void startOpensRecordingForTheThemeAndItsVideoThenThePlayerThenMyVideos() {
		ThemeSelectActivity activity = openFromIntro();
		// Episode 1's action opens recording, passing the selected overlay data.
		click(activity, R.id.activity_theme_select_Button_action);
		Intent record = shadowOf(activity).getNextStartedActivity();
		assertEquals(CamcoderActivity.class.getName(), record.getComponent().getClassName());
		assertEquals(1, ((OverlayData) record.getSerializableExtra(OverlayData.INTENT_FILTER)).episodeId);

		VideoData video = new VideoData();
		video.setEpisodeId(1);
		// A RESULT_OK from recording that carries a VideoData makes the screen start the player
		// with that episode.
		shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra(VideoData.INTENT_FILTER, video));
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, ((VideoData) play.getSerializableExtra(VideoData.INTENT_FILTER)).getEpisodeId());

		// When the player returns, the side menu opens with the my-videos content under their
		// tags.
		shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SidemenuFragment") instanceof SidemenuFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SideFragment") instanceof MyVideoFragment);
	}

	@Test
	public void homeClosesAndMenuOpensTheSideMenu() {
		ThemeSelectActivity activity = openFromIntro();
		click(activity, R.id.activity_theme_select_Button_menuOpen);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SidemenuFragment").isVisible());
		click(activity, R.id.activity_theme_select_Button_home);
		// Home finishes the screen.
		assertTrue(activity.isFinishing());
	}
}
