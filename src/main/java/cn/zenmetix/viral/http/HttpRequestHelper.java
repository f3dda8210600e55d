package cn.zenmetix.viral.http;

import android.content.Context;
import android.os.Build;

import cn.zenmetix.viral.utils.UUIDGenerator;

import net.alralia.notice.http.HttpJSONConnector;

/**
 * Sends the app's requests to its server as POSTs. Answers go to the delegate, which may be null.
 * The server address defaults to the app's and can be replaced by the system property
 * viral.server.url.
 */
public class HttpRequestHelper {
	private static final String DEVICE_TYPE = "A";

	private HttpJSONConnector.HttpJSONConnectorDelegate mDelegate;
	private Context mContext;

	public HttpRequestHelper(HttpJSONConnector.HttpJSONConnectorDelegate delegate, Context context) {
		mDelegate = delegate;
		mContext = context;
	}

	/**
	 * The app's server; the system property viral.server.url replaces the default.
	 */
	public static String getServerURL() {
		return System.getProperty("viral.server.url", "http://203.0.113.10");
	}

	/**
	 * Answer: {"rsCode":200,"resMsg":"OK","data":[{"title":..,"msg":..},..]}.
	 */
	public void getMessages(int index) {
		HttpJSONConnector connector = new HttpJSONConnector(getServerURL() + "/app/getMessage.php");
		connector.addParam("sUDID", UUIDGenerator.generate(mContext));
		connector.addParam("nIndex", index);
		connector.addParam("sDeviceType", DEVICE_TYPE);
		connector.setJSONConnectorDelegate(mDelegate);
		connector.sendReqeust();
	}

	/**
	 * Answer: {"rsCode":200,"resMsg":"OK"}.
	 */
	public void registDevice(String registrationId) {
		HttpJSONConnector connector = new HttpJSONConnector(getServerURL() + "/app/registDevice.php");
		connector.addParam("sUDID", UUIDGenerator.generate(mContext));
		connector.addParam("sRegId", registrationId);
		connector.addParam("sDeviceType", DEVICE_TYPE);
		connector.addParam("sDeviceInfo", Build.VERSION.RELEASE);
		connector.setJSONConnectorDelegate(mDelegate);
		connector.sendReqeust();
	}
}
