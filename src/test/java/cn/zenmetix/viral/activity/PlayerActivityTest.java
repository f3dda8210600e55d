/*
 * Drives the player activity under Robolectric against a copied sample clip, checking that the
 * video view and the overlay view start, seek, stop and resume together, and that the frame's
 * controls follow them. start writes or deletes the overlay and video files and builds the
 * activity through create only. play finishes the lifecycle and keeps the controller, the activity
 * and both views in fields for the tests. Time moves only through idle, which advances the main
 * looper's clock. Controls are looked up with frame across every window root, because they sit
 * outside the activity's content view.
 */
package cn.zenmetix.viral.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import cn.zenmetix.viral.AppTest;
import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.view.OverlayVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PlayerActivityTest extends AppTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can drive later lifecycle steps, such as pause, stop and restart, on the same
	 * activity.
	 */
	private ActivityController<PlayerActivity> player;
	private PlayerActivity activity;
	private VideoView video;
	private OverlayVideoView overlay;

	@Test
	public void aSavedVideoPlaysUnderItsOverlayWithCaptionsToTheEnd() throws Exception {
		play(false);
		SeekBar bar = frame(R.id.seekBar);
		// The bar counts milliseconds while the overlay reports seconds, so 35000 is a 35 second
		// run; later checks multiply the overlay position by 1000 to compare the two.
		assertEquals(35000, bar.getMax());
		assertTrue(video.isPlaying() && overlay.isPlaying() && frame(R.id.playButton).isSelected());

		// After the 0.1 s start idle this lands near 4.1 s, inside the stretch that shows the
		// face002 caption and before the ending cut.
		idle(4);
		assertEquals(overlay.getCurrentPosition() * 1000, bar.getProgress(), 500);
		ImageView caption = frame(R.id.playCaption);
		assertEquals(R.drawable.caption_face002, shadowOf(caption.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, frame(R.id.playEndingCut).getVisibility());
		// Near 28.1 s the logo cut is still hidden; the next 4 s bring it and the ending cut in,
		// near 32.1 s.
		idle(24);
		assertEquals(View.GONE, frame(R.id.playLogoCut).getVisibility());
		idle(4);
		assertEquals(View.VISIBLE, frame(R.id.playEndingCut).getVisibility());
		assertEquals(View.VISIBLE, frame(R.id.playLogoCut).getVisibility());

		// Near 36.1 s the 35 s run is over: both players stop and rewind to zero and the bar
		// resets, but the activity stays open because autoFinish was false.
		idle(4);
		assertFalse(video.isPlaying() || overlay.isPlaying() || frame(R.id.playButton).isSelected());
		assertEquals(0, video.getCurrentPosition());
		assertEquals(0, overlay.getCurrentPosition(), 0);
		assertEquals(0, bar.getProgress());
		assertFalse(activity.isFinishing());
		frame(R.id.myVideo).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fromMyVideosItClosesAtTheOverlaysEnd() throws Exception {
		play(true);
		// 36 s passes the 35 s end; with autoFinish set, the activity finishes on its own instead
		// of rewinding.
		idle(36);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void draggingSeeksBothPlayersToWhereTheOverlayLanded() throws Exception {
		play(false);
		// Progress 20010 ms asks for about 20.01 s. The overlay may land up to 0.15 s away, and
		// the video must follow the overlay's landing point, not the bar, to within 1 ms.
		SeekBar bar = drag(20010);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20.0, overlay.getCurrentPosition(), 0.15);
		assertEquals(overlay.getCurrentPosition() * 1000, video.getCurrentPosition(), 1);
		idle(1);
		assertTrue(video.isPlaying());
		assertEquals(video.getCurrentPosition(), bar.getProgress(), 500);
	}

	@Test
	public void playStopTogglesBothEvenJustAfterADragWhileStopped() throws Exception {
		play(false);
		View button = frame(R.id.playButton);
		button.performClick();
		assertFalse(video.isPlaying() || overlay.isPlaying() || button.isSelected());
		// Dragging while stopped must leave both players stopped until play is pressed again.
		SeekBar bar = drag(20000);
		button.performClick();
		assertTrue(video.isPlaying() && overlay.isPlaying() && button.isSelected());

		// Stopped before the drag's bar update ran: that update found no handler and crashed.
		idle(0.2);
		button.performClick();
		// The bar value at stop must stay fixed through 2 s of idling, so no progress updates keep
		// running after stop.
		int stoppedAt = bar.getProgress();
		idle(2);
		assertFalse(video.isPlaying() || overlay.isPlaying() || button.isSelected());
		assertEquals(stoppedAt, bar.getProgress());
	}

	@Test
	public void comingBackResumesTheVideoWhereTheOverlayStopped() throws Exception {
		play(false);
		idle(5);
		// Walks the full leave-and-return sequence; on return the video must be playing again
		// within 100 ms of the overlay's position.
		player.pause().stop().restart().start().resume();
		idle(0.1);
		assertTrue(video.isPlaying() && overlay.isPlaying());
		assertEquals(overlay.getCurrentPosition() * 1000, video.getCurrentPosition(), 100);
	}

	@Test
	public void closingAPlayingOverlayStopsItsDrawing() throws Exception {
		play(false);
		// Closing while playing must end the overlay's playing state within one 0.1 s idle.
		overlay.close();
		idle(0.1);
		assertFalse(overlay.isPlaying());
	}

	@Test
	public void aMissingVideoOrOverlaySaysSoAndCloses() throws Exception {
		// As on a device, an activity finished in onCreate goes straight to onDestroy.
		ActivityController<PlayerActivity> player = start(false, true, false);
		assertTrue(player.get().isFinishing());
		assertEquals("No have overlay", ShadowToast.getTextOfLatestToast());
		player.destroy();
		// Here the overlay exists but the video file does not, so the other message shows.
		player = start(true, false, false);
		assertTrue(player.get().isFinishing());
		assertEquals("No have video", ShadowToast.getTextOfLatestToast());
		player.destroy();
	}

	/** Opens the player on a saved video of episode 1 (face.mp4 stands for the recording) and lets both start. */
	private void play(boolean autoFinish) throws Exception {
		// Only create ran in start, so the remaining lifecycle steps run here before the views are
		// looked up.
		activity = (player = start(true, true, autoFinish)).start().resume().visible().get();
		video = activity.findViewById(R.id.videoView);
		overlay = activity.findViewById(R.id.surfaceView);
		idle(0.1);
	}

	private ActivityController<PlayerActivity> start(boolean overlayFile, boolean videoFile, boolean autoFinish) throws Exception {
		File overlayPath = new File(OverlayData.getOverlayData(1).getOverlayPath(context));
		File videoPath = new File(context.getExternalFilesDir(null), "video.mp4");
		// Both target paths are deleted first because Files.copy without options fails when the
		// target exists, and so that a false flag means the file is truly absent.
		overlayPath.delete();
		videoPath.delete();
		if (overlayFile) copy(overlayPath);
		if (videoFile) copy(videoPath);
		VideoData data = new VideoData();
		data.setEpisodeId(1);
		data.setVideoPath(videoPath.getPath());
		data.setAutoFinish(autoFinish);
		// Only create is called, so a test can check what happens in onCreate before the rest of
		// the lifecycle.
		return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra(VideoData.INTENT_FILTER, data)).create();
	}

	private static void copy(File to) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("face.mp4")) {
			Files.copy(in, to.toPath());
		}
	}

	private SeekBar drag(int progress) {
		SeekBar bar = frame(R.id.seekBar);
		// Replays the listener calls of a touch drag (start tracking, a progress change, stop
		// tracking), so handlers tied to the end of a drag run as they would on a device.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
		return bar;
	}

	private static void idle(double seconds) {
		// Converts seconds to whole milliseconds, e.g. 0.1 to 100 ms, and runs every main looper
		// task due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** A view of the frame, the window the player adds above itself. */
	private <T extends View> T frame(int id) {
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		// Checks each window root in turn and returns the first view with that id; returns null
		// when no window holds it.
		for (View root : windows.getViews())
			if (root.findViewById(id) != null) return root.findViewById(id);
		return null;
	}
}
