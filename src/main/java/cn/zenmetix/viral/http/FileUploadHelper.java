/*
 * Builds and starts multipart uploads of a recorded video to two server endpoints: one takes a
 * title and contact details, the other only an email. Each call creates a fresh FileUploader with
 * the shared delegate, the caller's tag, and the VideoData. The delegate can read that tag back
 * with getRequestTag and the VideoData with getObject. Each call then adds form fields and starts
 * the upload of the video file in the background.
 */
package cn.zenmetix.viral.http;

import android.content.Context;
import android.os.Build;

import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.utils.UUIDGenerator;

import java.util.WeakHashMap;

public class FileUploadHelper {

	private WeakHashMap<Integer, FileUploader> mHttpConnectorHash;
	private FileUploader.FileUploaderDelegate mDelegate;
	private Context mContext;
	
	public FileUploadHelper(FileUploader.FileUploaderDelegate delegate, Context context) {
		mDelegate = delegate;
		mContext = context;
		mHttpConnectorHash = new WeakHashMap<Integer, FileUploader>();
	}
	
	/**
	 * Uploads already started keep their own delegate reference, so clearing mDelegate here does
	 * not stop their callbacks.
	 */
	public void release() {
		mDelegate = null;
		mContext = null;
		mHttpConnectorHash.clear();
		mHttpConnectorHash = null;
	}
	
	public void uploadYouku(VideoData videoData, String title, String name, String email, String phoneNumber, int tag) {
		FileUploader uploader = new FileUploader(mContext);
		uploader.setDelegate(mDelegate);
		uploader.setReqeustTag(tag);
		uploader.setObject(videoData);

		// The episode field is the overlay type looked up from the video's episode id.
		String type = OverlayData.getOverlayData(videoData.getEpisodeId()).getOverlayType();
		
		uploader.addParam("sUDID", UUIDGenerator.generate(mContext));
		uploader.addParam("sTitle", title);
		uploader.addParam("cEpisode", type);
		uploader.addParam("sFps", videoData.getFrameRate());
		uploader.addParam("sPx", 60);
		uploader.addParam("sName", name);
		uploader.addParam("sPhone", phoneNumber);
		uploader.addParam("sEmail", email);
		uploader.addParam("sDeviceType", "A");
		uploader.addParam("sDeviceInfo", Build.VERSION.RELEASE);
		
		// The uploader also adds the file part and a fileSize field, then posts to the server base
		// URL plus this path.
		uploader.asyncUploadfile(HttpRequestHelper.getServerURL() + "/app/postYouku.php", videoData.getVideoPath());
	}
	
	/**
	 * Sends the same fields as uploadYouku except title, name and phone, to a separate endpoint.
	 */
	public void uploadEmail(VideoData videoData, String email, int tag) {
		FileUploader uploader = new FileUploader(mContext);
		uploader.setDelegate(mDelegate);
		uploader.setReqeustTag(tag);
		uploader.setObject(videoData);
		
		String type = OverlayData.getOverlayData(videoData.getEpisodeId()).getOverlayType();
		
		uploader.addParam("sUDID", UUIDGenerator.generate(mContext));
		uploader.addParam("cEpisode", type);
		uploader.addParam("sFps", videoData.getFrameRate());
		uploader.addParam("sPx", 60);
		uploader.addParam("sEmail", email);
		uploader.addParam("sDeviceType", "A");
		uploader.addParam("sDeviceInfo", Build.VERSION.RELEASE);
		
		uploader.asyncUploadfile(HttpRequestHelper.getServerURL() + "/app/postEmail.php", videoData.getVideoPath());
	}
}
