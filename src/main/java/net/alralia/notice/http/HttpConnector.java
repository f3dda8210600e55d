/*
 * Sends one HTTP request through Apache HttpClient and hands the response body, as bytes, to
 * subclass hooks. With sendReqeust the request runs on a new thread or on the given executor. With
 * sendRequestSync it runs on the caller's thread, which blocks. Both paths first let the optional
 * param setter fill the shared parameter list, then call httpRequest. httpRequest builds a POST
 * form body or a GET query URL, reads the body in chunks, and returns a Message. That Message is
 * addressed to a handler on the main looper. The handler drops every message once mCancelled is
 * set, so cancel() silences callbacks that are already queued.
 */
package net.alralia.notice.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import net.alralia.notice.utils.Trace;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public abstract class HttpConnector {

	public static final String LOG_TAG = "HttpConnector";
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIME_LIMIT = 15000;
	/**
	 * Largest read per loop pass; it is also the URL builder's starting capacity, and times 1000
	 * (1,024,000 bytes) the starting capacity of the response buffer.
	 */
	private static final int READCOUNT_PER_ONETIME = 1024;
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
	
	public static enum Method {
		POST, GET
	}
	
	public static interface HttpConnectorParamSetter {
		public boolean setParams(ArrayList<NameValuePair> aParams);
	}

	public static interface HttpConnectorDelegate {
		public void dataaReceiveProgressUpdate(HttpConnector connector,
				float progress);
	}

	/**
	 * Runs httpRequest and posts its result; an interrupted request returns null, so nothing is
	 * posted.
	 */
	private class HttpConnectorThread extends Thread {

		public HttpConnectorThread() {
		}

		@Override
		public void run() {
			Message msg = httpRequest();
			if (msg != null) {
				msg.sendToTarget();
			}
		}

	}

	/**
	 * Bound to the main looper, so the delegate and the completion or failure hooks always run on
	 * the main thread, whichever thread sent the message.
	 */
	private class HttpConnectorHandler extends Handler {
		
		private static final int WHAT_FAIL = -1;
		private static final int WHAT_UPDATE = 1;
		private static final int WHAT_COMPLETE = 0;
		
		public HttpConnectorHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The flag is checked on delivery, so progress or results queued before cancel() are
			// discarded too.
			if (mCancelled) {
				return;
			}
			switch (msg.what) {
			case WHAT_UPDATE:
				// The fraction of bytes read so far, e.g. 512 of 2048 gives 0.25.
				float progress = (Float)msg.obj;
				if (mDelegate != null) {
					mDelegate.dataaReceiveProgressUpdate(HttpConnector.this, progress);
				}
				break;
			case WHAT_COMPLETE:
				byte[] receivedData = (byte[]) msg.obj;
				onDataReceiveComplete(receivedData);
				break;
			case WHAT_FAIL:
				Exception exception = (Exception) msg.obj;
				onDataReceiveFail(exception);
			}
		}
	}

	// private field
	private ArrayList<NameValuePair> mParams;
	private String mUrl;
	private int mRequestTag;
	private Object mObject;
	private Method mMethod;
	private Thread mCurrentThread;
	/**
	 * Set by cancel(), cleared by each sendReqeust, and read by the handler before it dispatches.
	 */
	private volatile boolean mCancelled;
	private HashMap<String, String> mHeaderParams;

	// delegates and callbacks
	private HttpConnectorParamSetter mParamSetter;
	private HttpConnectorDelegate mDelegate;
	private ExecutorService mExecutorService;
	private HttpConnectorHandler mHandler;

	protected HttpConnector(String url, ArrayList<NameValuePair> param) {
		this(url, param, -1);
	}

	protected HttpConnector(String url, int requestTag) {
		this(url, null, requestTag);

	}

	protected HttpConnector(String url) {
		this(url, null, -1);
	}

	/**
	 * After construction mParams is never null; the method defaults to POST and the request tag
	 * defaults to -1 when not given.
	 */
	protected HttpConnector(String url, ArrayList<NameValuePair> param,
			int requestTag) {
		mRequestTag = requestTag;
		mParams = param;
		if (mParams == null) {
			mParams = new ArrayList<NameValuePair>();
		}
		mUrl = url;
		mMethod = Method.POST;
		mHandler = new HttpConnectorHandler();
		mHeaderParams = new HashMap<String, String>();
	}

	/**
	 * Returns false without sending if the setter rejects; the setter gets the live list, so
	 * anything it adds stays there for later sends.
	 */
	public boolean sendReqeust() {
		if (mParamSetter != null) {
			if (mParams == null) {
				mParams = new ArrayList<NameValuePair>();
			}
			if (!mParamSetter.setParams(mParams)) {
				return false;
			}
		}
		mCancelled = false;
		mCurrentThread = new HttpConnectorThread();
		// With an executor the thread object is used only as a Runnable and is never started
		// itself.
		if (mExecutorService != null) {
			mExecutorService.execute(mCurrentThread);
		} else {
			mCurrentThread.start();
		}
		return true;
	}

	protected abstract void onDataReceiveComplete(byte[] receivedData);

	protected abstract void onDataReceiveFail(Exception exception);

	/**
	 * Returns null if the setter rejects, if the request fails, or if it is interrupted; progress
	 * messages are still posted to the main-thread handler.
	 */
	public byte[] sendRequestSync() {
		byte[] receivedBytes = null;
		if (mParamSetter != null) {
			if (mParams == null) {
				mParams = new ArrayList<NameValuePair>();
			}
			if (!mParamSetter.setParams(mParams)) {
				return receivedBytes;
			}
		}
		Trace.Error("LOG", getFullURL());
		Message data = httpRequest();
		if (data != null && data.obj != null) {
			if (data.what == HttpConnectorHandler.WHAT_COMPLETE) {
				receivedBytes = (byte[]) data.obj;
			}
		}
		return receivedBytes;
	}

	/**
	 * shutdown() stops the executor from accepting any later task, including tasks from other
	 * connectors that share it. A task given to the executor runs on a pool thread, not on
	 * mCurrentThread, so the interrupt only reaches a thread started with start(). Either way no
	 * callback of the cancelled request runs afterwards.
	 */
	public void cancel() {
		mCancelled = true;
		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}
		if (mCurrentThread != null) {
			mCurrentThread.interrupt();
			mCurrentThread = null;
		}
	}

	public void addParam(String paramKey, String paramVal) {
		if (mParams == null) {
			mParams = new ArrayList<NameValuePair>();
		}
		mParams.add(new BasicNameValuePair(paramKey, paramVal));
	}

	/**
	 * The value is sent as its decimal text, e.g. 42 becomes "42"; adding the same key twice keeps
	 * both pairs.
	 */
	public void addParam(String paramKey, int paramVal) {
		if (mParams == null) {
			mParams = new ArrayList<NameValuePair>();
		}
		mParams.add(new BasicNameValuePair(paramKey, String.valueOf(paramVal)));
	}

	/**
	 * A repeated key replaces the earlier value; these headers are added after the default ones.
	 */
	public void addHeaderParam(String paramKey, String paramVal) {
		mHeaderParams.put(paramKey, paramVal);
	}

	// setter
	public void setParamSetter(HttpConnectorParamSetter mParamSetter) {
		this.mParamSetter = mParamSetter;
	}

	public void setHttpConnectorDelegate(HttpConnectorDelegate mDelegate) {
		this.mDelegate = mDelegate;
	}

	public void setMethod(Method mMethod) {
		this.mMethod = mMethod;
	}

	public Method getMethod() {
		return mMethod;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.mExecutorService = executorService;
	}

	/**
	 * Caller data carried along with the connector; the request code never reads it.
	 */
	public void setObject(Object mObject) {
		this.mObject = mObject;
	}

	public Object getObject() {
		return mObject;
	}

	public String getRequestURL() {
		return mUrl;
	}

	public int getRequestTag() {
		return mRequestTag;
	}

	public String getFullURL() {
		StringBuilder urlButilder = new StringBuilder(READCOUNT_PER_ONETIME);
		urlButilder.append(mUrl);
		if (mParams != null) {
			urlButilder.append('?');
			for (NameValuePair paramPair : mParams) {
				urlButilder.append(paramPair.getName());
				urlButilder.append('=');
				urlButilder.append(Uri.encode(paramPair.getValue()));
				urlButilder.append('&');
			}
			// drops the trailing '&' (or the '?' when there are no params)
			urlButilder.deleteCharAt(urlButilder.length() - 1);
		}
		return urlButilder.toString();
	}

	/**
	 * Creates a fresh client for each call and shuts its connection manager down on every path.
	 */
	private Message httpRequest() {
		HttpParams httpPrams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpPrams, TIME_LIMIT);
		HttpConnectionParams.setSoTimeout(httpPrams, TIME_LIMIT);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpPrams);
		HttpUriRequest httpUriRequest = null;
		Message msg;
		try {
			// POST sends the parameters as a UTF-8 url-encoded body; GET moves them into the query
			// string instead.
			switch (mMethod) {
			case POST: {
				HttpPost httpPost = new HttpPost(mUrl);
				if (mParams != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
				}
				httpUriRequest = httpPost;
				break;
			}
			case GET : {
				httpUriRequest = new HttpGet(getFullURL());
			}
			}

			httpUriRequest.setHeader("Content-Type",
					CONTENT_TYPE);
			// addHeader appends rather than replaces, so a custom header with the same name is
			// sent in addition to these defaults.
			httpUriRequest.addHeader("User-Agent", "ANDROID");
			Set<String> headerKeySet = mHeaderParams.keySet();
			for (String headerKey : headerKeySet) {
				httpUriRequest.addHeader(headerKey,
						mHeaderParams.get(headerKey));
			}
			HttpResponse response = httpClient.execute(httpUriRequest);
			Trace.Error("LOG",
					"StatusCode: " + response.getStatusLine().getStatusCode());
			HttpEntity httpEntity = response.getEntity();
			BufferedHttpEntity httpBufferEntity = new BufferedHttpEntity(
					httpEntity);
			InputStream inputStream = httpBufferEntity.getContent();
			BufferedInputStream bufferInputStream = new BufferedInputStream(
					inputStream);
			// Negative when the server gives no length, in which case no progress messages are
			// sent.
			long contentLen = httpEntity.getContentLength();
			ByteArrayBuffer tmpReceiveData = new ByteArrayBuffer(
					READCOUNT_PER_ONETIME * 1000);
			int receivedLength = 0;
			int readed = 0;
			byte[] dataBuffer = new byte[READCOUNT_PER_ONETIME + 1];
			// Each pass sends progress; e.g. a 3000-byte body read in 1024-byte chunks reports
			// about 0.34, 0.68, then 1.0.
			while ((readed = bufferInputStream.read(dataBuffer, 0,
					READCOUNT_PER_ONETIME)) > 0) {
				tmpReceiveData.append(dataBuffer, 0, readed);
				receivedLength += readed;
				if (contentLen > 0) {
					Message msg1 = mHandler.obtainMessage(HttpConnectorHandler.WHAT_UPDATE);
					msg1.obj = (float) receivedLength / (float) contentLen;
					mHandler.sendMessage(msg1);
				}
			}
			bufferInputStream.close();
			inputStream.close();
			// The completion message carries the whole body as one array.
			msg = mHandler.obtainMessage(HttpConnectorHandler.WHAT_COMPLETE);
			msg.obj = tmpReceiveData.toByteArray();
		} catch (Exception e) {
			// An interrupt yields null, so the async path posts nothing and the sync path returns
			// null.
			if (e instanceof InterruptedException) {
				Trace.Error("LOG", e.toString());
				return null;
			}
			// Any other error, such as a timeout or an I/O error, becomes a failure message
			// carrying the exception.
			msg = mHandler.obtainMessage(HttpConnectorHandler.WHAT_FAIL);
			msg.obj = e;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return msg;
	}
}
