/*
 * Sends one file plus string fields as a multipart POST and reports progress, the response text,
 * or an exception to a delegate on the main thread. Callers queue fields and headers, then set a
 * tag and an object that identify the upload in callbacks. They then call asyncUploadfile, which
 * runs uploadFile on a new thread. uploadFile builds a progress-reporting multipart entity,
 * executes it with 10-second timeouts, and returns the body as text. If an exception occurs, it
 * returns null after posting the exception instead. Fields must be added before asyncUploadfile,
 * because the background thread reads the lists while building the request.
 */
package cn.zenmetix.viral.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.alralia.notice.utils.Trace;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FileUploader {
	private final String LINE_END = "\r\n";
    private final String TWO_HYPHENS = "--";
    private final String BOUNDARY =  "******";
    
	/**
	 * Bound to the main looper, so every delegate callback runs on the UI thread whatever thread
	 * created the uploader.
	 */
	private Handler mHandler;
	private ArrayList<BasicNameValuePair> mParams;
	private ArrayList<BasicNameValuePair> mHeaderParams;
	private FileUploaderDelegate mDelegate;
	private Context mContext;
	private int mReqeustTag;
	private Object mObject;
	
	public interface FileUploaderDelegate{
		void onFileUploadProgress(FileUploader uploader, float progress);
		void onFileUploadComplete(FileUploader fileUploader, String filePath, String response);
		void onFileUploadException(FileUploader fileUploader, Exception e);
	}	
	
	
	public FileUploader(Context context){
		mHandler = new Handler(Looper.getMainLooper());
		mContext = context;
		mParams = new ArrayList<BasicNameValuePair>();
		mHeaderParams = new ArrayList<BasicNameValuePair>();
	}
	
	public void addHeaderParam(String name, String value) {
		mHeaderParams.add(new BasicNameValuePair(name, value));
	}	
	
	public void addParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Stores the int as its decimal string, for example 60 becomes "60".
	 */
	public void addParam(String name, int value) {
		mParams.add(new BasicNameValuePair(name, String.valueOf(value)));
	}
	
	public void setReqeustTag(int tag) {
		mReqeustTag = tag;
	}
	
	public int getRequestTag() {
		return mReqeustTag;
	}
	
	public void setDelegate(FileUploaderDelegate delegate) {
		mDelegate = delegate;
	}
	
	public Object getObject() {
		return mObject;
	}
	
	public void setObject(Object object) {
		mObject = object;
	}
	
	public void asyncUploadfile(final String url, final String filePath) {
		Thread t = new Thread() {
			public void run() {
				String responseStr = uploadFile(url, filePath);
				// A null result means uploadFile has already posted an exception, so each upload
				// reports either completion or an exception.
				if (responseStr != null) onFileUploadComplete(filePath, responseStr);
			}
		};

		t.start();
	}

	public String uploadFile(String url, String filePath) {
		DefaultHttpClient httpClient = null; 
		
		try {
			httpClient = new DefaultHttpClient();
			
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Connection", "Keep-Alive");
			httpPost.setHeader("Accept-Charset", "UTF-8");
			httpPost.setHeader("ENCTYPE", "multipart/form-data");
			for (NameValuePair nvp : mHeaderParams) {
				httpPost.addHeader(nvp.getName(), nvp.getValue());
			}
			
			// The multipart mode is browser-compatible, the boundary is left null, and the charset
			// is UTF-8. Each value the entity passes to the listener is posted unchanged to the
			// delegate.
			ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), new ProgressMultipartEntity.ProgressListener() {
				@Override
				public void transferred(float num) {
					onFileUploadProgress(num);
				}
			});
			
			File file = new File(filePath);
			FileBody cbFile = new FileBody(file);
			// The file goes in a part named userfile, added before the queued fields and the size.
			reqEntity.addPart("userfile", cbFile);
			
			for (NameValuePair nvp : mParams) {
				// Values are URL-encoded before being placed in the part, so for example "a b" is
				// sent as "a+b".
				reqEntity.addPart(nvp.getName(), new StringBody(URLEncoder.encode(nvp.getValue(), "UTF-8")));
			}
			
			// The size is read from disk while the request is built, and File.length gives 0 if
			// the file does not exist.
			reqEntity.addPart("fileSize", new StringBody(String.valueOf(file.length())));
			
			httpPost.setEntity(reqEntity);
			
			HttpParams params = httpClient.getParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Both the connection timeout and the socket read timeout are 10000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 10000);		
			HttpConnectionParams.setSoTimeout(params, 10000);		
			
			HttpResponse response = httpClient.execute(httpPost);
			
			// The status is only logged, so a non-200 response body is still returned and reported
			// as completion.
			Trace.Error("LOG", "StatusCode: " + response.getStatusLine().getStatusCode());
			
			HttpEntity httpEntity = response.getEntity();
			// The whole response is buffered before decoding it as UTF-8 text.
			BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpEntity);
			String responseStr = EntityUtils.toString(bufferedHttpEntity, "UTF-8");
			
			return responseStr;			
		} catch (Exception e) {
			onFileUploadException(e);
		} finally {
			if (httpClient != null) {
            	// The connection manager is shut down on both the success and exception paths,
            	// after the body has been read.
            	httpClient.getConnectionManager().shutdown();
            }
		}
		
		return null;
	}
	
	public void onFileUploadException(final Exception e) {
		// The delegate is checked when the runnable runs, not when it is posted, so a delegate
		// cleared in between receives nothing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDelegate != null) {
					mDelegate.onFileUploadException(FileUploader.this, e);
				}
			}
		});
	}
	
	public void onFileUploadComplete(final String filePath, final String response) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDelegate != null) {
					mDelegate.onFileUploadComplete(FileUploader.this, filePath, response);
				}
			}
		});
	}
	
	public void onFileUploadProgress(final float progress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDelegate != null) {
					mDelegate.onFileUploadProgress(FileUploader.this, progress);
				}
			}
		});
	}
}
