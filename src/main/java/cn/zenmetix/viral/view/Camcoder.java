/*
 * Camera preview surface that records video in segments and combines them into one MP4 file. The
 * surface callbacks open the camera with the chosen facing and release it. Each prepareRecording,
 * startRecord, stopRecord cycle writes one segment to a new file and appends it to the shared
 * files list, noting whether the front camera shot it. The camera is unlocked for MediaRecorder in
 * prepareRecording and locked again in stopRecord. getRecordedFilePath turns the list into one
 * file, re-encoding and mirroring with MovieUtil.flipAndJoin when any segment came from the front
 * camera, or joining segments pairwise with MovieUtil.joinMovie otherwise.
 */
package cn.zenmetix.viral.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.zenmetix.viral.utils.FFMpeg;
import cn.zenmetix.viral.utils.MovieUtil;
import cn.zenmetix.viral.utils.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Camcoder extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Null when no camera is open, including after openCamera fails or finds no camera with the
	 * requested facing.
	 */
	private Camera camera;
	private MediaRecorder mediaRecorder;
	/**
	 * Used for the preview size match, the MediaRecorder video size and the flipAndJoin output
	 * size.
	 */
	private int recordWidth = 640;
	private int recordHeight = 480;
	private boolean recording = false;
	private boolean isRearCamera = true;
	private String saveDirectory;
	private boolean recordSound = true;

	/**
	 * Index of the last camera opened; prepareRecording reads its facing to tag the new segment.
	 */
	private int cameraId;
	
	/**
	 * Segments in recording order; stopRecord drops the last one when stopping fails, and
	 * getRecordedFilePath replaces merged entries.
	 */
	private ArrayList<MovieUtil.RecordFile> files = new ArrayList<MovieUtil.RecordFile>();
	
	/**
	 * Set from the low quality camcorder profile in prepareRecording.
	 */
	private double frameRate;

	public Camcoder(Context context)
	{
		super(context);
		initialize();
	}

	public Camcoder(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public Camcoder(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		// Does nothing.
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Any camera still open is released first so the camera is never opened twice.
		releaseCamera();
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The recorder uses the camera, so recording is stopped before the camera is released.
		if (isRecording())
		{
			stopRecord();
		}
		releaseCamera();
	}
	
	public void clearFiles() {
		// Deletes each segment file on disk, then empties the list.
		for(MovieUtil.RecordFile f : files)
		{
			File file = new File(f.getFilePath());
			if(file.exists())
			{
				file.delete();
			}
		}
		
		files.clear();
	}

	public void startRecord()
	{
		// Requires a prior prepareRecording, which creates mediaRecorder; releaseMediaRecorder
		// sets it back to null after every stop.
		mediaRecorder.start();
		recording = true;
	}

	public void stopRecord()
	{
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e)
		{
			// Stopped too soon, the recorder has no valid clip: its segment is dropped.
			new File(files.remove(files.size() - 1).getFilePath()).delete();
		}
		// The recorder is reset, released and cleared whether or not stop() threw.
		releaseMediaRecorder();
		recording = false;
		if (camera != null)
		{		
			// Takes the camera back from MediaRecorder, which received it through camera.unlock()
			// in prepareRecording.
			camera.lock();
		}
	}

	public boolean isRecording()
	{
		return recording;
	}

	// Changes the camera facing and reopens the camera when not recording.
	public void setRearCameraWithOpen(boolean isRearCamera)
	{
		// While recording, the open camera belongs to the recorder, so the facing is left
		// unchanged.
		if (!isRecording())
		{
			if (this.isRearCamera != isRearCamera)
			{
				// Restart the camera with the new facing.
				this.isRearCamera = isRearCamera;
				releaseCamera();
				openCamera();
			}
		}
	}

	// Changes the camera facing without reopening the camera.
	public void setRearCamera(boolean isRearCamera)
	{
		// Takes effect at the next openCamera, for example on the next surfaceCreated.
		this.isRearCamera = isRearCamera;
	}

	public boolean isRearCamera()
	{
		return this.isRearCamera;
	}

	public void switchCamera()
	{
		if (!isRecording())
		{
			// Does nothing while recording.
			setRearCameraWithOpen(!isRearCamera);
		}
	}

	public void setSaveDirectory(String saveDirectory)
	{
		this.saveDirectory = saveDirectory;
	}

	public String getSaveDirectory()
	{
		return saveDirectory;
	}

	public void setRecordingWidth(int width)
	{
		// Takes effect at the next openCamera and prepareRecording.
		this.recordWidth = width;
	}

	public void setRecordingHeight(int height)
	{
		this.recordHeight = height;
	}

	public void setRecordSound(boolean recordSound)
	{
		this.recordSound = recordSound;
	}

	public boolean isRecordSound()
	{
		return recordSound;
	}

	/**
	 * Runs on the caller's thread and may re-encode every segment. With no segments, the listener
	 * is given null.
	 */
	public void getRecordedFilePath(final OnRecordFileMergeListener listener) {

		if(listener != null)
		{
			listener.onStartRecordFileMerge();
		}

		// A single rear camera segment is returned as is. This shortcut applies only when a
		// listener is given.
		if(1 == files.size() && listener != null && !files.get(0).isFaceCamera())
		{
			listener.onFinishRecordFileMerge(files.get(0).getFilePath());
			return;
		}
		
		// Becomes true when any segment came from the front camera, which selects the re-encoding
		// path.
		boolean result = false;
		for(MovieUtil.RecordFile file : files)
		{
			if(file.isFaceCamera())
			{
				result = true;
				break;
			}
		}
		if(result)
		{		
			String path = generateTempFileName();
			// All segments are re-encoded at 24 fps into one new file; the source segments stay in
			// the list and on disk.
			result = MovieUtil.flipAndJoin(files, path, recordWidth, recordHeight,
					new MovieUtil.FlipAndJoinListener() {
						
						@Override
						public void onProgress(double percentage) {
							if(listener != null)
							{
								listener.onProgressRecordFileMerge(percentage);
							}
						}
					});

			if(listener != null)
			{
				if(!result)
				{
					// A failed flipAndJoin is reported to the listener as a null path.
					path = null;
				}
				
				listener.onFinishRecordFileMerge(path);
				
				for(MovieUtil.RecordFile file : files)
				{
					FFMpeg.getFrameRate(file.getFilePath());
				}
			}
		} else
		{
			// 1. 전면일경우에 좌우반전시키기
			// 2. 2개의 동영상을 하나로 합친다.
			// 3. 최종 결과 리턴하기
			// The list itself is merged, so it keeps naming the files that exist and then the join.
			int count = files.size();
			while(1 < files.size()) // 무한루프에 주의
			{
				if(listener != null)
				{
					// Example: with 4 segments the passes report 0, 1/3 and 2/3; with 1 segment
					// the loop never runs, so there is no division by zero.
					listener.onProgressRecordFileMerge((count - files.size()) / (double)(count - 1));
				}
			
				MovieUtil.RecordFile file1 = files.get(0);
				if(file1.isFaceCamera())
				{
					String path1 = generateTempFileName();
					boolean flipResult1 = MovieUtil.flipMovie(file1.getFilePath(), path1);
					
					if(flipResult1)
					{
						new File(file1.getFilePath()).delete(); // 이전 동영상삭제하기
						file1.setFilePath(path1);
					}
				}
				
				MovieUtil.RecordFile file2 = files.get(1);
				if(file2.isFaceCamera())
				{
					String path2 = generateTempFileName();

					boolean flipResult2 = MovieUtil.flipMovie(file2.getFilePath(), path2);
					
					if(flipResult2)
					{
						new File(file2.getFilePath()).delete(); // 이전 동영상삭제하기
						file2.setFilePath(path2);
					}
				}
				
				String sourceFile1 = file1.getFilePath(); // 1(원)
				String sourceFile2 = file2.getFilePath(); // 2(원)
				String targetFile = generateTempFileName();	// 3(결과)
				
				// The two segment files are appended without re-encoding into a new file.
				boolean result3 = MovieUtil.joinMovie(sourceFile1, sourceFile2, targetFile);

				// On a failed join the list and the segment files are left as they were.
				if(!result3)
				{
					if(listener != null)
					{
						listener.onFinishRecordFileMerge(null);
					}
					return;
				}
				
				File targetFileObj = new File(targetFile);
				if(!targetFileObj.exists())
				{
					if(listener != null)
					{
						listener.onFinishRecordFileMerge(null);
					}
					return;
				}
				
				// Both removals use index 0, because the second segment moves to index 0 after the
				// first is removed.
				files.remove(0);
				files.remove(0);
				
				MovieUtil.RecordFile mergedFile = new MovieUtil.RecordFile();
				mergedFile.setFilePath(targetFile);
				mergedFile.setFaceCamera(false);
				
				// Placed at the front so the next pass joins it with the following segment, which
				// keeps the recording order.
				files.add(0, mergedFile); // 결과물 추가
				
				// 기존 파일들 지우기
				new File(sourceFile1).delete();
				new File(sourceFile2).delete();
			}
			
			if(listener != null)
			{
				// With no segments the list is empty and the listener gets null.
				listener.onFinishRecordFileMerge(files.isEmpty() ? null : files.get(0).getFilePath());
			}
		}
	}

	private void initialize()
	{
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Before Honeycomb a camera preview surface needs the push buffers type; later versions
		// set it automatically.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	private void openCamera()
	{
		// Find the total number of cameras available
		int numberOfCameras = Camera.getNumberOfCameras();

		// Find the first camera with the requested facing
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Set to the facing to look for; openCamera uses the first camera that has it.
		int cameraType = 0;

		if (isRearCamera)
		{
			cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else
		{
			cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == cameraType)
			{
				try {
					camera = Camera.open(i);

					Camera.Parameters parameters = camera.getParameters();
					List<Camera.Size> lst = parameters.getSupportedPreviewSizes();
					for (Camera.Size size : lst)
					{
						// The preview size is changed only on an exact match; otherwise the camera
						// keeps its default size.
						if (size.width == recordWidth
								&& size.height == recordHeight)
						{
							// 해상도 맞추기
							parameters.setPreviewSize(recordWidth, recordHeight);
							camera.setParameters(parameters);
							break;
						}
					}
					
					cameraId = i;

					camera.setPreviewDisplay(getHolder());
					camera.startPreview();

				} catch (Exception e)
				{
					// On any failure the camera is released, leaving it null and cameraId
					// unchanged.
					releaseCamera();
				}
				// Only the first camera with the requested facing is tried.
				break;
			}
		}

	}

	public void startPreview()
	{
		if (camera != null)
		{
			camera.startPreview();
		}
	}

	public void stopPreview()
	{
		if (camera != null)
		{
			camera.stopPreview();
		}
	}

	private void releaseCamera()
	{
		// Preview is stopped before release, and the field is cleared so later calls see that no
		// camera is open.
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void releaseMediaRecorder()
	{
		if (mediaRecorder != null)
		{
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private String generateTempFileName()
	{
		// Setting SaveDirectory
		String path = saveDirectory;
		// A null or empty saveDirectory falls back to the app's internal files directory.
		if (saveDirectory == null || saveDirectory.length() == 0)
		{
			path = getContext().getFilesDir().getAbsolutePath();
		}
		if (!path.endsWith(File.separator))
		{
			path += File.separator;
		}
		// Example: directory "movies" gives "movies/" plus the current time in milliseconds plus
		// ".mp4"; two calls within the same millisecond return the same name.
		return path + System.currentTimeMillis() + ".mp4";
	}

	public void prepareRecording() throws Exception
	{
		if (camera == null)
		{
			// Opens a camera if none is open, for example before the surface has been created.
			openCamera();
		}

		mediaRecorder = new MediaRecorder();
		// MediaRecorder requires the camera and sources to be set before the output format, and
		// the encoders and size after it, so these calls must stay in this order.
		mediaRecorder.setCamera(camera);
		if (recordSound)
		{
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		if (recordSound)
		{
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		}
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		CamcorderProfile pro = CamcorderProfile
				.get(CamcorderProfile.QUALITY_LOW);

		// The profile's frame rate is stored in the field and passed to the recorder as an int.
		mediaRecorder.setVideoFrameRate((int)(frameRate = pro.videoFrameRate));
		mediaRecorder.setVideoEncodingBitRate(1500000);
		mediaRecorder.setVideoSize(recordWidth, recordHeight);
		String tempFilePath = generateTempFileName();
		
		Trace.Error("Profile BitRate: " + pro.videoBitRate);
		Trace.Error("Profile FrameRate: " + pro.videoFrameRate);
		Trace.Error("Profile FrameWidth: " + pro.videoFrameWidth);
		Trace.Error("Profile FrameHeight: " + pro.videoFrameHeight);
		
		MovieUtil.RecordFile recordFile = new MovieUtil.RecordFile();
		recordFile.setFilePath(tempFilePath);
		// Read from the facing of the opened camera.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// The facing is read from the camera that is actually open, not from isRearCamera.
		Camera.getCameraInfo(cameraId, cameraInfo);
		recordFile.setFaceCamera(Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing);
		recordFile.setFrameRate(frameRate);
		recordFile.setBitrate(1500000);
		
		// The segment is listed before prepare and dropped again if prepare throws.
		files.add(recordFile);

		// Each segment gets its own file, named when this method is called.
		mediaRecorder.setOutputFile(tempFilePath);
		mediaRecorder.setPreviewDisplay(getHolder().getSurface());

		// Prepare configured MediaRecorder
		camera.unlock();
		try {
			// The camera was unlocked just above so MediaRecorder can take it; prepare() needs
			// that.
			mediaRecorder.prepare();
		} catch (Exception e)
		{
			// Undoes the list entry, releases the recorder and locks the camera again, so a failed
			// prepare leaves the previous state before rethrowing.
			files.remove(recordFile);
			releaseMediaRecorder();
			camera.lock();
			throw e;
		}
	}
	
	public double getFrameRate() {
		return frameRate;
	}
	
	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	/**
	 * Receives the merge from getRecordedFilePath: start first, progress as a fraction from 0 to
	 * 1, then finish with the merged path, or null on failure or when there are no segments.
	 */
	public static interface OnRecordFileMergeListener {
		public void onStartRecordFileMerge();
		public void onFinishRecordFileMerge(String path);
		public void onProgressRecordFileMerge(double percentage);
	}
	
}
