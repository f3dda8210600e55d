// Stand-in for old JavaCV's com.googlecode.javacv.FFmpegFrameRecorder, not the real library:
// hands on to org.bytedeco.javacv.FFmpegFrameRecorder. The bytedeco recorder reads its settings
// only at start(), so values set after construction count. Old FFmpeg's codec id 13 (MPEG-4) is
// passed as today's 12.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public class FFmpegFrameRecorder extends FrameRecorder {
	private static final int OLD_CODEC_ID_MPEG4 = 13;
	private static final int CODEC_ID_MPEG4 = 12;

	private final org.bytedeco.javacv.FFmpegFrameRecorder mRecorder;

	public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
		mRecorder = new org.bytedeco.javacv.FFmpegFrameRecorder(filename, imageWidth, imageHeight,
				audioChannels);
	}

	public void setImageWidth(int imageWidth) {
		mRecorder.setImageWidth(imageWidth);
	}

	public void setImageHeight(int imageHeight) {
		mRecorder.setImageHeight(imageHeight);
	}

	public void setVideoCodec(int videoCodec) {
		// Only id 13 is translated here; every other id reaches the bytedeco recorder unchanged,
		// so other ids from old FFmpeg's numbering are read under today's numbering, unlike the
		// old JavaCV class, which took old ids as they were.
		mRecorder.setVideoCodec(videoCodec == OLD_CODEC_ID_MPEG4 ? CODEC_ID_MPEG4 : videoCodec);
	}

	public void setFormat(String format) {
		mRecorder.setFormat(format);
	}

	public void setPixelFormat(int pixelFormat) {
		mRecorder.setPixelFormat(pixelFormat);
	}

	public void setVideoBitrate(int videoBitrate) {
		mRecorder.setVideoBitrate(videoBitrate);
	}

	public void setSampleRate(int sampleRate) {
		mRecorder.setSampleRate(sampleRate);
	}

	public void setFrameRate(double frameRate) {
		mRecorder.setFrameRate(frameRate);
	}

	public void setTimestamp(long timestamp) {
		mRecorder.setTimestamp(timestamp);
	}

	public void start() throws Exception {
		try {
			mRecorder.start();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void record(IplImage image) throws Exception {
		try {
			mRecorder.record(image == null ? null : image.frame);
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		try {
			mRecorder.stop();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void release() throws Exception {
		try {
			mRecorder.release();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}
}
