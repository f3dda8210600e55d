// Stand-in for old JavaCV's com.googlecode.javacv.cpp.opencv_core, not the real library: IplImage
// holds an org.bytedeco.javacv.Frame of 8-bit pixels, and cvFlip mirrors it in Java.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

import org.bytedeco.javacv.Frame;

public class opencv_core {
	public static class IplImage {
		public final Frame frame;

		public IplImage(Frame frame) {
			this.frame = frame;
		}
	}

	/**
	 * Only flipMode 1 (mirror around the vertical axis) is done; src and dst may be the same
	 * image, otherwise dst must have src's size.
	 */
	public static void cvFlip(IplImage src, IplImage dst, int flipMode) {
		Frame s = src.frame;
		Frame d = dst.frame;
		ByteBuffer in = (ByteBuffer) s.image[0];
		ByteBuffer out = (ByteBuffer) d.image[0];
		int channels = s.imageChannels;
		int rowLength = s.imageWidth * channels;
		byte[] row = new byte[rowLength];
		byte[] mirrored = new byte[rowLength];
		for (int y = 0; y < s.imageHeight; y++) {
			in.position(y * s.imageStride);
			in.get(row);
			for (int x = 0; x < s.imageWidth; x++) {
				System.arraycopy(row, x * channels, mirrored, (s.imageWidth - 1 - x) * channels,
						channels);
			}
			out.position(y * d.imageStride);
			out.put(mirrored);
		}
		in.rewind();
		out.rewind();
	}
}
