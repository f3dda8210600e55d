// Host stand-in (Robolectric shadow) for the app's native engine cn.zenmetix.viral.utils.FFMpeg, whose
// libraries can't load here: it opens and decodes the movie with org.bytedeco's FFmpegFrameGrabber.
package stub.host;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cn.zenmetix.viral.utils.FFMpeg")
public class ShadowFFMpeg {

	private FFmpegFrameGrabber grabber;
	/** The last decoded frame: its ARGB pixels, size and time (seconds, -1 before the first). */
	private int[] pixels;
	private int width, height;
	private double position = -1;

	@Implementation
	protected static void __staticInitializer__() {
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
	}

	@Implementation
	protected void initFFMpeg() {
	}

	@Implementation
	protected int openMovie(String fileName) {
		try {
			grabber = new FFmpegFrameGrabber(fileName);
			grabber.start();
			position = -1;
			return 0;
		} catch (Exception e) {
			grabber = null;
			return -1;
		}
	}

	@Implementation
	protected void closeMovie() {
		try {
			grabber.close();
		} catch (Exception e) {
		}
		grabber = null;
	}

	@Implementation
	protected double getDuration() {
		return grabber.getLengthInTime() / 1000000.0;
	}

	@Implementation
	protected int getMovieWidth() {
		return grabber.getImageWidth();
	}

	@Implementation
	protected int getMovieHeight() {
		return grabber.getImageHeight();
	}

	/** Shows the frame at time (seconds) in the bitmap; returns that frame's time, or -1 if there is none. */
	@Implementation
	protected double getVideoData(Bitmap bitmap, float time) {
		double frame = 1 / grabber.getFrameRate();
		if (position < 0 || time + 0.01 < position || time > position + 2) {
			seekTo(time);
		}
		while (position >= 0 && position + frame <= time) {
			if (!grab()) return -1;
		}
		if (position < 0) return -1;
		draw(pixels, width, height, bitmap);
		return position;
	}

	@Implementation
	protected double seekTo(double target) {
		try {
			grabber.setTimestamp((long) (target * 1000000));
		} catch (Exception e) {
		}
		grab();
		return position;
	}

	@Implementation
	protected static int getFrameImage(String fileName, double target, Bitmap bitmap) {
		ShadowFFMpeg movie = new ShadowFFMpeg();
		if (movie.openMovie(fileName) != 0) return -1;
		movie.seekTo(target);
		movie.closeMovie();
		if (movie.pixels == null) return -2;
		draw(movie.pixels, movie.width, movie.height, bitmap);
		return 0;
	}

	@Implementation
	protected static double getFrameRate(String fileName) {
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(fileName)) {
			g.start();
			return g.getFrameRate();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Decodes the next video frame into pixels (from BGR24). */
	private boolean grab() {
		Frame f;
		try {
			f = grabber.grabImage();
		} catch (Exception e) {
			f = null;
		}
		if (f == null) return false;
		width = f.imageWidth;
		height = f.imageHeight;
		pixels = new int[width * height];
		ByteBuffer b = (ByteBuffer) f.image[0];
		for (int y = 0; y < height; y++) {
			for (int x = 0, i = y * f.imageStride; x < width; x++, i += 3) {
				pixels[y * width + x] = 0xFF000000 | (b.get(i + 2) & 0xFF) << 16 | (b.get(i + 1) & 0xFF) << 8 | (b.get(i) & 0xFF);
			}
		}
		position = f.timestamp / 1000000.0;
		return true;
	}

	/** Puts the pixels into the bitmap, scaled (nearest pixel) to its size. */
	private static void draw(int[] pixels, int width, int height, Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[y * w + x] = pixels[y * height / h * width + x * width / w];
			}
		}
		bitmap.setPixels(out, 0, w, 0, 0, w, h);
	}
}
