/*
 * Tests MovieUtil's join, flip, flip-and-join and frame-grab operations on small asset clips.
 * `asset` copies a clip into the temporary folder. `seconds` and `whiteAt` read the results back
 * through JavaCV's FFmpeg grabber. Duration checks allow a small tolerance because encoded lengths
 * are not exact.
 */
package cn.zenmetix.viral.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The asset clips are 160x120 at 10 fps; sample_*.mp4 (4 s): a white square at y 30-90 moving right 20 px/s from x 0-60. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Listener callbacks in the order they were made.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void joinMovieAppendsTheSecondClip() throws Exception {
		String clip = asset("sample_face.mp4"), joined = folder.getRoot() + "/joined.mp4";

		assertTrue(MovieUtil.joinMovie(clip, clip, joined));
		// Joining the 4 s clip with itself must give about 8 s.
		assertEquals(8.0, seconds(joined), 0.1);
		// A missing second input makes `joinMovie` return false.
		assertFalse(MovieUtil.joinMovie(clip, folder.getRoot() + "/missing.mp4", folder.getRoot() + "/none.mp4"));
	}

	@Test
	public void flipMovieMirrorsEveryFrame() throws Exception {
		String flipped = folder.getRoot() + "/flipped.mp4";

		assertTrue(MovieUtil.flipMovie(asset("sample_face.mp4"), flipped));
		assertEquals(4.0, seconds(flipped), 0.2);
		// At 1 s the square covers x 20-80. Mirroring in a 160 px frame maps x to 159 - x, so x
		// 129 shows the square's x 30 (white) and x 30 shows x 129 (background).
		assertTrue(whiteAt(flipped, 1.0, 129) && !whiteAt(flipped, 1.0, 30));
	}

	@Test
	public void flipAndJoinMirrorsOnlyFaceCameraClipsAt24Fps() throws Exception {
		ArrayList<MovieUtil.RecordFile> files = new ArrayList<MovieUtil.RecordFile>();
		for (String name : new String[] { "sample_face.mp4", "sample_body.mp4" }) {
			MovieUtil.RecordFile file = new MovieUtil.RecordFile();
			file.setFilePath(asset(name));
			// `isEmpty` is true only on the first pass, so only the face clip is marked face
			// camera.
			file.setFaceCamera(files.isEmpty());
			files.add(file);
		}
		String joined = folder.getRoot() + "/joined.mp4";
		// A one-element array lets the lambda store the last progress value.
		double[] progress = new double[1];

		assertTrue(MovieUtil.flipAndJoin(files, joined, 160, 120, p -> progress[0] = p));
		assertEquals(1.0, progress[0], 1e-9);
		// The first clip's source rate of 10 fps is recorded on its RecordFile, while the output
		// below is 24 fps.
		assertEquals(10.0, files.get(0).getFrameRate(), 0);
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(joined)) {
			grabber.start();
			assertEquals(24.0, grabber.getFrameRate(), 0.01);
		}
		assertEquals(8.0, seconds(joined), 0.1);
		assertTrue(whiteAt(joined, 1.0, 129) && !whiteAt(joined, 1.0, 30));
		// At 5 s the output is 1 s into the body clip, which is not mirrored: white at x 30 and
		// not at x 129.
		assertTrue(whiteAt(joined, 5.0, 30) && !whiteAt(joined, 5.0, 129));
	}

	@Test
	public void flipAndJoinTakesAClipShorterThanThreeSeconds() throws Exception {
		MovieUtil.RecordFile file = new MovieUtil.RecordFile();
		file.setFilePath(folder.getRoot() + "/short.mp4");
		file.setFaceCamera(true);
		// The final 0 is the recorder's audio channel count, so the file has no audio. Twenty
		// frames at 10 fps give a 2 s clip.
		try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.getFilePath(), 160, 120, 0)) {
			recorder.setFormat("mp4");
			recorder.setFrameRate(10);
			recorder.start();
			for (int i = 0; i < 20; i++) {
				recorder.record(new Frame(160, 120, Frame.DEPTH_UBYTE, 3));
			}
		}
		ArrayList<MovieUtil.RecordFile> files = new ArrayList<MovieUtil.RecordFile>();
		files.add(file);
		String joined = folder.getRoot() + "/joined.mp4";

		// A null progress callback is accepted.
		assertTrue(MovieUtil.flipAndJoin(files, joined, 160, 120, null));
		assertEquals(10.0, file.getFrameRate(), 0);
		assertEquals(2.0, seconds(joined), 0.1);
	}

	@Test
	public void saveFrameWritesTheResizedFrameOrReportsAFailure() throws Exception {
		String png = folder.getRoot() + "/thumb.png";
		MovieUtil.OnCompleteThumbnailCreateListener listener = new MovieUtil.OnCompleteThumbnailCreateListener() {
			public void onCompleteThumbnailCreate() {
				calls.add("done");
			}

			public void onFailThumbnailCreate() {
				calls.add("failed");
			}
		};
		// 80x60 is half of the 160x120 source, which is why the square is halved.
		MovieUtil.saveFrame(asset("face.mp4"), png, 9.0, 80, 60, listener);
		// `calls` is checked right after these calls, so each listener callback must fire before
		// `saveFrame` returns.
		MovieUtil.saveFrame(folder.getRoot() + "/missing.mp4", png + "2", 9.0, 80, 60, listener);

		assertEquals("[done, failed]", calls.toString());
		Bitmap thumb = BitmapFactory.decodeFile(png);
		assertEquals("80x60", thumb.getWidth() + "x" + thumb.getHeight());
		assertEquals(0x800080, thumb.getPixel(60, 30) & 0x808080); // the magenta square, halved: at x 80-140 at 9 s
		assertEquals(0x008000, thumb.getPixel(25, 30) & 0x808080); // on green
	}

	private String asset(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		// There is no REPLACE_EXISTING, so asking for the same asset twice in one test would
		// throw.
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open(name), file.toPath());
		return file.getPath();
	}

	private static double seconds(String path) throws Exception {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
			grabber.start();
			// `getLengthInTime` is in microseconds, so dividing by 1e6 gives seconds.
			return grabber.getLengthInTime() / 1e6;
		}
	}

	/** Whether pixel (x, 60) of the frame at the given second is white. */
	private static boolean whiteAt(String path, double second, int x) throws Exception {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
			grabber.start();
			// Seconds are converted to microseconds for the seek.
			grabber.setTimestamp((long) (second * 1e6));
			Frame frame = grabber.grabImage();
			ByteBuffer bgr = (ByteBuffer) frame.image[0];
			// The byte offset of pixel (x, 60): row 60 times the row stride, plus 3 bytes per BGR
			// pixel. Row 60 lies inside the square's band of y 30-90.
			int at = 60 * frame.imageStride + x * 3;
			// All three channels must exceed 200, which allows for codec loss around pure white.
			return (bgr.get(at) & 0xFF) > 200 && (bgr.get(at + 1) & 0xFF) > 200 && (bgr.get(at + 2) & 0xFF) > 200;
		}
	}
}
