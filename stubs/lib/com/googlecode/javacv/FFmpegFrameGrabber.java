// Stand-in for old JavaCV's com.googlecode.javacv.FFmpegFrameGrabber, not the real library: hands
// on to org.bytedeco.javacv.FFmpegFrameGrabber. grab() gives video frames only, as the old one
// did, each wrapped in an IplImage.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class FFmpegFrameGrabber {
	private final org.bytedeco.javacv.FFmpegFrameGrabber mGrabber;

	public FFmpegFrameGrabber(String filename) {
		mGrabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
	}

	public void start() throws FrameGrabber.Exception {
		mGrabber.start();
	}

	public void stop() throws FrameGrabber.Exception {
		mGrabber.stop();
	}

	public void release() throws FrameGrabber.Exception {
		mGrabber.release();
	}

	public void restart() throws FrameGrabber.Exception {
		mGrabber.restart();
	}

	/** Returns null at the end of the video. */
	public IplImage grab() throws FrameGrabber.Exception {
		Frame frame = mGrabber.grabImage();
		return frame == null ? null : new IplImage(frame);
	}

	public long getTimestamp() {
		return mGrabber.getTimestamp();
	}

	public long getLengthInTime() {
		return mGrabber.getLengthInTime();
	}

	public int getImageWidth() {
		return mGrabber.getImageWidth();
	}

	public int getImageHeight() {
		return mGrabber.getImageHeight();
	}

	public int getSampleRate() {
		return mGrabber.getSampleRate();
	}

	public double getFrameRate() {
		return mGrabber.getFrameRate();
	}
}
