/*
 * Static helpers that build video files from recorded clips using MediaPlayer, FFmpeg through
 * javacv, OpenCV and mp4parser. Thumbnails are cut from one frame and written as resized PNGs, and
 * two MP4 files are concatenated track by track without decoding. A single file or a list of clips
 * can also be decoded and re-encoded, with frames mirrored left to right for front camera clips.
 * Each method runs to completion on the caller's thread and reports through a boolean result or
 * through one of the listener interfaces. RecordFile describes a clip for the list form, which
 * writes the measured frame rate back into it.
 */
package cn.zenmetix.viral.utils;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.coremedia.iso.IsoFile;
import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MovieUtil {

	/**
	 * 썸네일 만들기
	 * 
	 * @param filePath
	 *            물리경로 (source)
	 * @param imgPath
	 *            물리경로 (target)
	 * @param time
	 *            위치
	 */
	public static void saveFrame(String filePath, String imgPath, double time,
			int imageWidth, int imageHeight,
			OnCompleteThumbnailCreateListener listener)
	{
		// The player is prepared only to read the video's width and height, which size the full
		// resolution bitmap that FFMpeg.getFrameImage fills with the frame at time.
		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();

			int width = mediaPlayer.getVideoWidth();
			int height = mediaPlayer.getVideoHeight();

			Bitmap videoImage = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);

			FFMpeg.getFrameImage(filePath, time, videoImage);

			// The frame is scaled to the requested thumbnail size before saving, so the PNG on
			// disk has imageWidth by imageHeight pixels whatever the video size.
			Bitmap resizeMedia = BitmapUtil.resizeBitmap(videoImage, imageWidth,
					imageHeight);

			// The boolean from saveBitmap decides which of the two listener methods is called.
			if (BitmapUtil.saveBitmap(resizeMedia, imgPath,
					Bitmap.CompressFormat.PNG))
			{
				listener.onCompleteThumbnailCreate();
			} else
			{
				listener.onFailThumbnailCreate();
			}

			// Released here on success and in the catch block on failure, so the player is freed
			// on both paths.
			mediaPlayer.release();

			videoImage.recycle();
			videoImage = null;

			resizeMedia.recycle();
			resizeMedia = null;
		} catch (Exception e)
		{
			e.printStackTrace();
			listener.onFailThumbnailCreate();
			// Any exception from setDataSource, prepare, decoding or saving reports
			// onFailThumbnailCreate before the player is released.
			mediaPlayer.release();
		}

	}

	/**
	 * Callback for saveFrame, called on the thread that ran it: onCompleteThumbnailCreate after
	 * the PNG is written, onFailThumbnailCreate when saving returns false or a step throws.
	 */
	public static interface OnCompleteThumbnailCreateListener {
		public void onCompleteThumbnailCreate();

		public void onFailThumbnailCreate();
	}

	/**
	 * 두개의 동영상을 병합한다.
	 * 
	 * @param video1FilePath
	 *            동영상1
	 * @param video2FilePath
	 *            동영상2
	 * @param joinFilePath
	 *            결과동영상
	 */
	public static boolean joinMovie(String video1FilePath,
			String video2FilePath, String joinFilePath) {

		// Declared outside the try so the finally block can close whichever streams were opened
		// before a failure.
		FileInputStream input1 = null;
		FileInputStream input2 = null;
		RandomAccessFile output = null;

		try {
			input1 = new FileInputStream(video1FilePath);
			input2 = new FileInputStream(video2FilePath);

			Movie videoFileList[] = new Movie[2];
			// mp4parser reads each file's box structure through its channel, so both input streams
			// must stay open until the result has been written.
			videoFileList[0] = MovieCreator.build(input1.getChannel());
			videoFileList[1] = MovieCreator.build(input2.getChannel());

			List<Track> videoTracks = new LinkedList<Track>();
			List<Track> audioTracks = new LinkedList<Track>();

			for (Movie m : videoFileList)
			{
				for (Track t : m.getTracks())
				{
					// The MP4 handler type "soun" marks audio tracks and "vide" marks video
					// tracks; tracks of any other type are left out of the result.
					if (t.getHandler().equals("soun"))
					{
						audioTracks.add(t);
					}
					if (t.getHandler().equals("vide"))
					{
						videoTracks.add(t);
					}
				}
			}

			Movie result = new Movie();

			if (audioTracks.size() > 0)
			{
				// AppendTrack plays its tracks back to back in array order, so the first file's
				// samples come before the second file's.
				result.addTrack(new AppendTrack(audioTracks
						.toArray(new Track[audioTracks.size()])));
			}

			if (videoTracks.size() > 0)
			{
				result.addTrack(new AppendTrack(videoTracks
						.toArray(new Track[videoTracks.size()])));
			}

			// The whole output box tree is built from the appended tracks first, then written to
			// the target file in one pass.
			IsoFile out = new DefaultMp4Builder().build(result);

			output = new RandomAccessFile(joinFilePath, "rw");

			FileChannel fc = output.getChannel();
			// Writing starts at offset 0 of the file opened in "rw" mode.
			fc.position(0);

			out.getBox(fc);

			fc.close();

		} catch (Exception e) {
			// Any parse or write failure returns false; the finally block still closes all three
			// files before the method returns.
			return false;
		} finally
		{
			if (input1 != null)
			{
				try {
					input1.close();
				} catch (IOException e)
				{
				}
			}

			if (input2 != null)
			{
				try {
					input2.close();
				} catch (IOException e)
				{
				}
			}

			if (output != null)
			{
				try {
					output.close();
				} catch (IOException e)
				{
				}
			}

			input1 = null;
			input2 = null;
			output = null;
		}

		// Reached only when no exception was thrown.
		return true;
	}

	public static boolean flipAndJoin(ArrayList<RecordFile> files,
			String joinFilePath, int width, int height,
			FlipAndJoinListener listener)
	{

		// Kept outside the loop so the finally block can stop a grabber that was left open when a
		// clip failed.
		FFmpegFrameRecorder recorder = null;
		FFmpegFrameGrabber grabber = null;

		// All clips are written into this one recorder, so the output holds them back to back in
		// list order.
		recorder = new FFmpegFrameRecorder(joinFilePath, width, height, 1);

		boolean retVal = false;

		try {
			recorder.setImageWidth(width);
			recorder.setImageHeight(height);
			recorder.setVideoCodec(13);
			recorder.setFormat("mp4");
			recorder.setPixelFormat(0);
			recorder.setVideoBitrate(1500000);
			// This 24 fps output rate matches the 24.0 used below to compute each clip's output
			// frame count.
			recorder.setFrameRate(24);

			recorder.start();

			for (int i = 0; i < files.size(); ++i)
			{
				final RecordFile file = files.get(i);

				final float everyThreeSeconds = 3.0f;
				int frameNumber = 0;
				grabber = new FFmpegFrameGrabber(
						file.getFilePath());

				grabber.start();

				// First pass counts frames up to the 3 second mark to measure the source frame
				// rate. The loop is left after a frame past 3 s is seen, or at the end of a shorter
				// clip, whose frames are then counted over its whole length.
				while (true)
				{
					// grab() returns null at the end of the stream, which ends the measuring pass
					// early for clips shorter than 3 seconds.
					boolean end = null == grabber.grab();

					// 3초단위로 나눈다. (프레임속도 분석)
					if (end || everyThreeSeconds < grabber.getTimestamp() / 1000000f)
					{
						// Rewinds the clip so the recording pass starts again from its first
						// frame.
						grabber.restart();

						// 초당 프레임수 = 3초단위 프레임수 / 3.0
						int endFrameNumber = (int) (frameNumber * 1.0f
								/ (end ? grabber.getLengthInTime() / 1000000f : everyThreeSeconds) + 0.5);
						file.setFrameRate(endFrameNumber);

						frameNumber = 0; // 시작프레임
						int recordedFrameNumber = 0;
						int finalRecordingFrameNumber = 0;
						double timestamp = grabber.getLengthInTime() / 1000000f;

						// 총프레임
						int totalNumber = (int) (24.0 * timestamp + 0.5);
						// Source frames per output frame. Example: 30 * 10 / 240 = 1.25, so output
						// frame j takes source frame (int) (j * 1.25).
						double default_ratio = endFrameNumber * timestamp
								/ totalNumber;

						// Frame 0 is read before the loop and frameNumber stays 0, so output
						// frames whose index is still 0 reuse this image.
						opencv_core.IplImage grabbedImage = grabber.grab();

						if (file.isFaceCamera())
						{
							opencv_core.cvFlip(grabbedImage, grabbedImage, 1);
						}

						for (int j = 0; j < totalNumber; j++)
						{
							// Example with ratio 0.8 for a 20 fps source: j = 0 to 5 give indices
							// 0, 0, 1, 2, 3, 4, so some source frames are recorded twice to fill
							// 24 fps.
							recordedFrameNumber = (int) (j * default_ratio);
							if (finalRecordingFrameNumber != recordedFrameNumber)
							{
								// frame skip
								for (; frameNumber < finalRecordingFrameNumber; ++frameNumber)
								{
									grabber.grab();
								}

								// read frame
								grabbedImage = grabber.grab();
								++frameNumber;// frame 프레임 카운트 올림
								finalRecordingFrameNumber = recordedFrameNumber;

								if (file.isFaceCamera())
								{
									opencv_core.cvFlip(grabbedImage,
											grabbedImage, 1);
								}

								recorder.record(grabbedImage);
							} else
							{
								// Same source frame: record the previous image again
								recorder.record(grabbedImage);
							}

							if (listener != null)
							{
								// Clip i runs from i / n to (i + 1) / n. Example: with 2 clips, the
								// second runs from 0.5 to 1.0.
								double every = 1.0 / files.size();
								// Example: on the last of 240 frames of the first of 2 clips, 0.5
								// * (0 + 240 / 240) gives 0.5.
								listener.onProgress(every * (i + (j + 1) / (double) totalNumber));
							}
						}

						try {
							// Each clip's grabber is closed before the next clip opens one.
							grabber.stop();
							grabber.release();
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						// Cleared so the finally block does not stop this grabber a second time.
						grabber = null;

						// Leaves the measuring loop; the outer loop then moves to the next clip.
						break;
					}

					// Counts frames while measuring; it is reset to 0 when the recording pass
					// starts.
					++frameNumber;
				}
			}

			// Set only after every clip has been recorded.
			retVal = true;
		} catch (Exception e) {
			e.printStackTrace();
			retVal = false;
		} finally {
			// Left set only when a clip failed partway.
			if (grabber != null)
			{
				try {
					grabber.stop();
					grabber.release();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			try {
				// The recorder is stopped and released on success and failure alike, so the output
				// file is closed either way.
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e)
			{
				e.printStackTrace();
			}

			recorder = null;
		}

		return retVal;
	}

	/**
	 * 동영상 좌우반전시키기
	 * 
	 * @param filePath
	 *            원동영상
	 * @param saveFilePath
	 *            결과물
	 * @return 성공여부
	 */
	public static boolean flipMovie(String filePath, String saveFilePath)
	{
		boolean retVal = true;

		// The recorder is built before grabber.start(), so the width and height passed here are
		// read from a grabber that has not opened the file; both are set again below once it has.
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(filePath);
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(saveFilePath,
				grabber.getImageWidth(), grabber.getImageHeight(), 1);

		try {
			grabber.start();
			recorder.setImageWidth(grabber.getImageWidth());
			recorder.setImageHeight(grabber.getImageHeight());
			recorder.setVideoCodec(13);
			recorder.setFormat("mp4");
			recorder.setPixelFormat(0);
			recorder.setVideoBitrate(1500000);
			recorder.setSampleRate(grabber.getSampleRate());
			// Copying the source frame rate and, per frame, the timestamp keeps the output's
			// timing equal to the source's.
			recorder.setFrameRate(grabber.getFrameRate());
			recorder.start();

			opencv_core.IplImage grabbedImage = null;

			// The loop ends when grab() returns null at the end of the stream.
			while ((grabbedImage = grabber.grab()) != null)
			{
				if (grabbedImage != null)
				{
					// flipCode 1 mirrors around the vertical axis, in place in the grabbed image.
					opencv_core.cvFlip(grabbedImage, grabbedImage, 1);

					recorder.setTimestamp(grabber.getTimestamp());
					recorder.record(grabbedImage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			retVal = false;
		} finally {

			try {
				// Both ends are stopped and released whether or not an exception was thrown.
				grabber.stop();
				grabber.release();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			grabber = null;

			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e)
			{
				e.printStackTrace();
			}

			recorder = null;
		}

		return retVal;
	}

	/**
	 * onProgress gets a fraction rather than a 0 to 100 value; it reaches 1.0 on the last output
	 * frame of the last clip.
	 */
	public static interface FlipAndJoinListener {
		public void onProgress(double percentage);
	}

	/**
	 * One recorded segment: its file path, whether the front camera shot it (which makes
	 * flipAndJoin mirror it), its frame rate and bitrate. Camcoder fills in the profile frame
	 * rate; flipAndJoin overwrites it with the rate it measures.
	 */
	public static class RecordFile {
		private String filePath;
		private boolean isFaceCamera;
		private double frameRate;
		private int bitrate;

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public boolean isFaceCamera() {
			return isFaceCamera;
		}

		public void setFaceCamera(boolean isFaceCamera) {
			this.isFaceCamera = isFaceCamera;
		}

		public double getFrameRate() {
			return frameRate;
		}

		public void setFrameRate(double frameRate) {
			this.frameRate = frameRate;
		}

		public int getBitrate() {
			return bitrate;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
	}
}
