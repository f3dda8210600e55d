// Host stand-in (Robolectric shadow) for the device's recorder: on stop() it writes the clip to the
// output file, a plain picture (grey for the back camera, blue-grey for the front) at the video size
// and frame rate set on it, as long as the recording ran on the looper's clock. H.264 (openh264) in
// mp4 with identical settings and no btrt box, so clips of a session can be appended by mp4parser.
// As on a device, prepare() opens the output file, and stop() before a frame was recorded throws.
package stub.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.Util;

@Implements(MediaRecorder.class)
public class ShadowClipRecorder extends ShadowMediaRecorder {

	private long startTime;

	@Implementation
	@Override
	protected void prepare() {
		try {
			new RandomAccessFile(getOutputPath(), "rw").close();
		} catch (IOException e) {
			throw Util.sneakyThrow(e);
		}
		super.prepare();
	}

	@Implementation
	@Override
	protected void start() {
		super.start();
		startTime = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		long frames = Math.round((SystemClock.uptimeMillis() - startTime) * getVideoFrameRate() / 1000.0);
		if (frames == 0) {
			throw new RuntimeException("stop failed.");
		}
		int w = getVideoWidth(), h = getVideoHeight(), fps = getVideoFrameRate();
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
		boolean front = getCamera() != null && ((ShadowDeviceCamera) Shadow.extract(getCamera())).cameraId == 1;
		try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(getOutputPath(), w, h, 0)) {
			recorder.setFormat("mp4");
			recorder.setVideoCodecName("libopenh264");
			recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
			recorder.setFrameRate(fps);
			recorder.setVideoBitrate(getVideoEncodingBitRate());
			recorder.setOption("write_btrt", "0");
			recorder.start();
			Frame frame = new Frame(w, h, Frame.DEPTH_UBYTE, 3);
			ByteBuffer bgr = (ByteBuffer) frame.image[0];
			for (int i = 0; i < bgr.capacity(); i++) {
				bgr.put(i, (byte) (front && i % 3 == 0 ? 0xA0 : 0x80));
			}
			for (long i = 0; i < frames; i++) {
				recorder.record(frame);
			}
			recorder.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
