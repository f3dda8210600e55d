/*
 * Decodes the response bytes into a String and passes it to an optional delegate. It does this
 * through two overridable hooks, which HttpJSONConnector extends by calling super first.
 */
package net.alralia.notice.http;

import java.util.ArrayList;

import net.alralia.notice.utils.Trace;

import org.apache.http.NameValuePair;

public class HttpStringConnector extends HttpConnector {
	
	public static interface HttpStringConnectorDelegate {
		public void stringReceiveDidComplete(HttpStringConnector connector,
				String receivedStr);

		public void stringReceiveDidFail(HttpStringConnector connector,
				Exception exception);
	}

	private HttpStringConnectorDelegate mDelegate;

	public HttpStringConnector(String url, ArrayList<NameValuePair> param,
			int requestTag) {
		super(url, param, requestTag);
	}

	public HttpStringConnector(String url, ArrayList<NameValuePair> param) {
		this(url, param, -1);
	}

	public HttpStringConnector(String url, int requestTag) {
		this(url, null, requestTag);
	}

	public HttpStringConnector(String url) {
		this(url, null, -1);
	}

	public void setStringConnectorDelegate(
			HttpStringConnectorDelegate delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * A failed request gives null bytes, which makes new String throw; that and an unknown charset
	 * name are both caught and give null.
	 */
	public String sendRequestSync(String charset) {
		String returnStr = null;
		byte[] receivedBytes = super.sendRequestSync();
		try {
			returnStr = new String(receivedBytes, charset);
		} catch (Exception e) {
			returnStr = null;
			Trace.Error("LOG", e.toString());
		}
		return returnStr;
	}

	@Override
	protected void onDataReceiveComplete(byte[] receivedData) {
		// The async path decodes with the platform default charset, unlike the sync path, which
		// takes a charset name.
		String resultString = new String(receivedData);
		onStringReceiveComplete(resultString);
	}

	@Override
	protected void onDataReceiveFail(Exception exception) {
		onStringReceiveFail(exception);
	}

	protected void onStringReceiveComplete(String receivedStr) {
		if (mDelegate != null) {
			mDelegate.stringReceiveDidComplete(this, receivedStr);
		}
	}

	protected void onStringReceiveFail(Exception e) {
		if (mDelegate != null) {
			mDelegate.stringReceiveDidFail(this, e);
		}
	}
}
