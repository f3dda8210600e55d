// Stand-in for old JavaCV's com.googlecode.javacv.FrameRecorder, not the real library: only the
// base of FFmpegFrameRecorder and the checked exception its callers catch.
package com.googlecode.javacv;

public abstract class FrameRecorder {
	public static class Exception extends java.lang.Exception {
		public Exception(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
