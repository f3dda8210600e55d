/*
 * Turns a text response into JSON. On the async path the body is first tried as a JSON array and
 * then as a JSON object, and the matching delegate overload is called; if neither parse works, the
 * fail callback is called instead. The sync methods decode the body with the charset passed in,
 * log it, and parse it through JSONUtils.
 */
package net.alralia.notice.http;

import java.util.ArrayList;

import net.alralia.notice.utils.JSONUtils;
import net.alralia.notice.utils.Trace;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJSONConnector extends HttpStringConnector {

	public static interface HttpJSONConnectorDelegate {
		public void onJSONReceived(HttpJSONConnector connector,
				JSONObject reciviedJSONObject);

		public void onJSONReceived(HttpJSONConnector connector,
				JSONArray receivedJSONArray);

		public void onJSONReceiveFail(HttpJSONConnector connector,
				Exception exception);
	}

	private HttpJSONConnectorDelegate mDelegate;

	public HttpJSONConnector(String url, ArrayList<NameValuePair> param,
			int requestTag) {
		super(url, param, requestTag);
	}

	public HttpJSONConnector(String url, ArrayList<NameValuePair> param) {
		this(url, param, -1);
	}

	public HttpJSONConnector(String url, int requestTag) {
		this(url, null, requestTag);
	}

	public HttpJSONConnector(String url) {
		this(url, null, -1);
	}

	/**
	 * Blocks the calling thread; the decoded string is logged before parsing.
	 */
	public JSONObject sendRequestJSONObjectSync(String charset) {
		String receivedStr = super.sendRequestSync(charset);
		Trace.Error("LOG", receivedStr);
		return JSONUtils.newJSONObject(receivedStr);
	}

	public JSONArray sendRequestJSONArraySync(String charset) {
		String receivedStr = super.sendRequestSync(charset);
		Trace.Error("LOG", receivedStr);
		return JSONUtils.newJSONArray(receivedStr);
	}

	public void setJSONConnectorDelegate(HttpJSONConnectorDelegate mDelegate) {
		this.mDelegate = mDelegate;
	}

	@Override
	protected void onStringReceiveComplete(String receivedStr) {
		// Calling super first lets a string delegate, if set, see the raw text before any JSON
		// callback.
		super.onStringReceiveComplete(receivedStr);
		if (mDelegate != null) {
			JSONArray jsonArray = null;
			JSONObject jsonObject = null;
			boolean parseSuccess;
			try {
				// The array is tried first: "[1,2]" parses here, while "{\"a\":1}" fails and is
				// then parsed as an object.
				jsonArray = new JSONArray(receivedStr);
				parseSuccess = true;
			} catch (JSONException e) {
				parseSuccess = false;
			}
			if (parseSuccess) {
				mDelegate.onJSONReceived(this, jsonArray);
				return;
			} else {
				try {
					jsonObject = new JSONObject(receivedStr);
					parseSuccess = true;
				} catch (JSONException e) {
					parseSuccess = false;
				}
			}
			if (parseSuccess) {
				mDelegate.onJSONReceived(this, jsonObject);
				return;
			} else {
				// Reached when the text is neither form, e.g. "ok".
				mDelegate.onJSONReceiveFail(this, new Exception(
						"Response format is not json"));
			}
		}
	}

	@Override
	protected void onStringReceiveFail(Exception e) {
		super.onStringReceiveFail(e);
		if (mDelegate != null) {
			mDelegate.onJSONReceiveFail(this, e);
		}
	}

}
