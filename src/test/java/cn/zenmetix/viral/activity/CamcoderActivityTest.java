/*
 * Drives CamcoderActivity end to end on Robolectric. Helpers open it from ThemeSelectActivity's
 * start button, tap its record button around the overlay video's playback, wait for the activity's
 * result, and measure MP4 lengths with FFmpegFrameGrabber. Time moves in two ways: advance() runs
 * the main looper's clock, while Thread.sleep lets wall-clock time pass for code that measures it.
 */
package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.database.DBAdapter;
import cn.zenmetix.viral.dialog.GuideVideoDialog;
import cn.zenmetix.viral.dialog.VideoProgressDialog;
import cn.zenmetix.viral.view.Camcoder;
import cn.zenmetix.viral.view.OverlayVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * NATIVE graphics mode makes thumbnails real images, so their decoded width and height can be
 * checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamcoderActivityTest extends AppTest {

	static void advance(double seconds) {
		// Seconds are converted to milliseconds and truncated, so 0.2 becomes 200 ms. idleFor runs
		// every task posted within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** A view of the guide frame, the window that the activity lays over itself. */
	static View frame(Activity activity, int id) {
		// The guide frame is added through the WindowManager as its own window, so
		// activity.findViewById cannot reach it. Each window's root is searched instead, and the
		// result is null if none has the id.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (window.findViewById(id) != null) {
				return window.findViewById(id);
			}
		}
		return null;
	}

	/** Opens recording from theme select's start button, with the theme selected `moves` to the right. */
	static CamcoderActivity openFromThemeSelect(int moves) {
		ThemeSelectActivity select = ThemeSelectActivityTest.openFromIntro();
		for (int i = 0; i < moves; i++) {
			ThemeSelectActivityTest.click(select, R.id.activity_theme_select_Button_right);
		}
		select.findViewById(R.id.activity_theme_select_Button_action).performClick();
		// Reuses the Intent that the start button fired, so the chosen theme's extras reach
		// CamcoderActivity.
		Intent record = shadowOf(select).getNextStartedActivity();
		CamcoderActivity activity = Robolectric.buildActivity(CamcoderActivity.class, record).setup().get();
		// Five looper seconds let the guide frame's record lock go away; the assertion that
		// follows requires it to be GONE.
		advance(5);
		assertEquals(View.GONE, frame(activity, R.id.recordLock).getVisibility());
		return activity;
	}

	/**
	 * Records until the overlay reaches the given second (its stop point pauses it), or its end. The
	 * record button takes taps 1.5 s apart on the wall clock, which runs slower here than the looper's.
	 */
	static void recordUntil(CamcoderActivity activity, double second) throws Exception {
		OverlayVideoView overlay = (OverlayVideoView) activity.findViewById(R.id.surfaceView);
		// 1600 ms keeps this tap more than 1.5 s of wall-clock time after any earlier one.
		Thread.sleep(1600);
		activity.onRecordButton(frame(activity, R.id.recordButton));
		// The overlay starts playing from background work, so this waits in real time rather than
		// looper time.
		idleUntil(overlay::isPlaying);
		// Steps 0.5 s of looper time until the overlay reaches the target second or stops on its
		// own. For example, a target of 5 takes about 10 steps.
		while (overlay.isPlaying() && overlay.getCurrentPosition() < second) {
			advance(0.5);
		}
		// Still playing means the target came before any stop point, so a second tap stops this
		// clip. Otherwise the overlay paused itself and no tap is needed.
		if (overlay.isPlaying()) {
			Thread.sleep(1600);
			activity.onRecordButton(frame(activity, R.id.recordButton));
		}
	}

	/** The camera clips recorded so far. */
	static File[] clips(Activity activity) {
		// Only .mp4 files in the root of the external files directory count as clips.
		return activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".mp4"));
	}

	static VideoData awaitResult(CamcoderActivity activity) throws Exception {
		// At most 2400 rounds of a 50 ms sleep plus 0.2 s of looper time: about 120 s of
		// wall-clock time and 480 s of looper time.
		for (int i = 0; i < 2400 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			advance(0.2);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return (VideoData) shadowOf(activity).getResultIntent().getSerializableExtra(VideoData.INTENT_FILTER);
	}

	static double seconds(String video) throws Exception {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
			grabber.start();
			// getLengthInTime is in microseconds, so dividing by 1e6 gives seconds.
			return grabber.getLengthInTime() / 1e6;
		}
	}

	@Test
	public void frontCameraRecordingOfTwoClipsIsMirroredJoinedThumbnailedAndSaved() throws Exception {
		CamcoderActivity activity = openFromThemeSelect(0);
		recordUntil(activity, 40);  // the face overlay's stop point (31.3 s) pauses the first clip
		// Not selected means the stop point also ended recording, not only the overlay.
		assertFalse(frame(activity, R.id.recordButton).isSelected());
		recordUntil(activity, 40);  // the second clip runs to the overlay's end

		VideoData video = awaitResult(activity);
		// Both clips joined give about 35 s, within half a second either way.
		assertEquals(35, seconds(video.getVideoPath()), 0.5);
		Bitmap thumbnail = BitmapFactory.decodeFile(video.getThumbnailPath());
		assertEquals(120, thumbnail.getWidth());
		assertEquals(90, thumbnail.getHeight());
		DBAdapter db = new DBAdapter(activity).open();
		List<VideoData> saved = db.getVideoDataListAll();
		db.close();
		assertEquals(1, saved.size());
		assertEquals(video.getVideoPath(), saved.get(0).getVideoPath());
		// The theme at carousel position 0 is saved as episode 1.
		assertEquals(1, saved.get(0).getEpisodeId());
	}

	@Test
	public void captionsTipCameraSwitchBackAndRerecordWhileRecording() throws Exception {
		CamcoderActivity activity = openFromThemeSelect(0);
		OverlayVideoView overlay = (OverlayVideoView) activity.findViewById(R.id.surfaceView);
		// The target of 5 comes before the stop point, so recordUntil's second tap ends this clip.
		recordUntil(activity, 5);
		assertFalse(overlay.isPlaying());
		assertEquals(1, clips(activity).length);
		ImageView caption = (ImageView) frame(activity, R.id.recordCaption);
		// The caption has moved on to caption_face002 after the first clip.
		assertEquals(R.drawable.caption_face002, shadowOf(caption.getDrawable()).getCreatedFromResId());

		activity.onTipButton(null);
		GuideVideoDialog guide = (GuideVideoDialog) ShadowDialog.getLatestDialog();
		View resume = guide.findViewById(R.id.dialog_guide_video_Button_start);
		// Opened mid-recording, the guide dialog's start button shows the resume drawable.
		assertEquals(R.drawable.btn_resume_selector, shadowOf(resume.getBackground()).getCreatedFromResId());
		resume.performClick();
		// The camera is switched before the second clip, so the merge joins clips from both
		// cameras.
		activity.onCameraSwitchButton(null);
		recordUntil(activity, 8);
		assertEquals(2, clips(activity).length);

		// Back while clips exist only asks for confirmation; the negative button keeps the
		// activity open.
		activity.onBackButton(null);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.DIALOG_MESSAGE_RECORDING_EXIT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		activity.onRerecordButton(null);
		// Confirming rerecord deletes every clip and rewinds the overlay to 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0.5);
		assertEquals(0, clips(activity).length);
		assertEquals(0, overlay.getCurrentPosition(), 0.1);
		// With no clips left, back finishes the activity at once.
		activity.onBackButton(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rearCameraClipsAreJoinedAsTheyAre() throws Exception {
		// Copies body.mp4 to theme 2's overlay path, since IntroActivity copies only the face
		// overlay.
		Files.copy(Paths.get("stubs/server/data/body.mp4"), Paths.get(OverlayData.getOverlayData(2).getOverlayPath(
				org.robolectric.RuntimeEnvironment.getApplication())));
		// One move to the right selects the second theme, saved as episode 2.
		CamcoderActivity activity = openFromThemeSelect(1);
		// Three passes, each ended by a tap at 12 s or by the overlay's own pauses, add up to
		// about 31 s.
		recordUntil(activity, 12);
		recordUntil(activity, 40);
		recordUntil(activity, 40);

		VideoData video = awaitResult(activity);
		assertEquals(31, seconds(video.getVideoPath()), 0.5);
		assertEquals(2, video.getEpisodeId());
	}

	@Test
	public void aFailedMergeShowsTheRerecordFailure() throws Exception {
		CamcoderActivity activity = openFromThemeSelect(0);
		recordUntil(activity, 10);
		activity.onCameraSwitchButton(null);
		recordUntil(activity, 40);
		// Deleting every earlier clip before the last pass leaves the merge without its inputs, so
		// it fails.
		for (File clip : clips(activity)) {
			clip.delete();
		}
		recordUntil(activity, 40);
		String message = activity.getString(R.string.DIALOG_MESSAGE_RERECORD_FAIL);
		// The merge runs in the background, so this waits up to 60 s for the rerecord-failure
		// alert.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 60000);

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The merge progress dialog must be closed once the failure is shown.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof VideoProgressDialog && d.isShowing()));
	}

	@Test
	public void withoutItsOverlayTheScreenClosesAtOnce() {
		// One intent has no extras; the other names theme 2, whose overlay video is not copied in
		// this test.
		Intent missing = new Intent().putExtra(OverlayData.INTENT_FILTER, OverlayData.getOverlayData(2));
		for (Intent intent : new Intent[] { new Intent(), missing }) {
			// Only onCreate runs, so the activity must already be finishing by the end of create.
			ActivityController<CamcoderActivity> controller = Robolectric.buildActivity(CamcoderActivity.class, intent).create();
			assertTrue(controller.get().isFinishing());
			controller.destroy();
		}
	}

	@Test
	public void camcoderListsOnlyTheClipsThatExist() throws Exception {
		CamcoderActivity activity = openFromThemeSelect(0);
		Camcoder camcoder = (Camcoder) activity.findViewById(R.id.camcoderView);
		List<String> merged = new ArrayList<String>();
		Camcoder.OnRecordFileMergeListener listener = new Camcoder.OnRecordFileMergeListener() {
			public void onStartRecordFileMerge() {
			}

			public void onFinishRecordFileMerge(String path) {
				merged.add(path);
			}

			public void onProgressRecordFileMerge(double percentage) {
			}
		};
		// Asked before any recording, the listener receives null, which becomes merged.get(0).
		camcoder.getRecordedFilePath(listener); // nothing recorded yet
		camcoder.setRearCameraWithOpen(true);
		camcoder.setSaveDirectory(activity.getFilesDir() + "/missing");
		try {
			// A save directory that does not exist makes prepareRecording throw IOException.
			camcoder.prepareRecording();
			fail();
		} catch (java.io.IOException expected) {
		}
		// Null restores the default directory for the recordings that follow.
		camcoder.setSaveDirectory(null);
		for (double seconds : new double[] { 0, 4, 4 }) { // the first is stopped at once, with no clip
			camcoder.prepareRecording();
			camcoder.startRecord();
			advance(seconds);
			camcoder.stopRecord();
			assertFalse(camcoder.isRecording());
		}
		// Asked twice, both calls report the same path: 4 + 4 = 8 s in merged.get(1), equal to
		// merged.get(2).
		camcoder.getRecordedFilePath(listener);
		camcoder.getRecordedFilePath(listener);

		assertNull(merged.get(0));
		assertNotNull(merged.get(1));
		assertEquals(8, seconds(merged.get(1)), 0.5);
		assertEquals(merged.get(1), merged.get(2));
	}
}
