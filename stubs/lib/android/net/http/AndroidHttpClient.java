// Stand-in for android.net.http.AndroidHttpClient (removed from the SDK), not the real class:
// hands each call on to an Apache httpclient 4.5 DefaultHttpClient.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient {
	private final DefaultHttpClient mDelegate;

	private AndroidHttpClient(String userAgent) {
		mDelegate = new DefaultHttpClient();
		mDelegate.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	/**
	 * Unlike the platform class, which disables redirects and sets socket timeouts, this client
	 * keeps DefaultHttpClient's defaults.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mDelegate.execute(request);
	}

	public ClientConnectionManager getConnectionManager() {
		return mDelegate.getConnectionManager();
	}

	public void close() {
		mDelegate.getConnectionManager().shutdown();
	}
}
