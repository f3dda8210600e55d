package cn.zenmetix.viral.gcm;

import android.content.Context;

import cn.zenmetix.viral.http.HttpRequestHelper;
import cn.zenmetix.viral.utils.Trace;

import com.google.android.gcm.GCMRegistrar;

/**
 * 向服务器发送注册下线请求
 */
public class GCMRegisterHelper {
	public static final String NOTIFY_REGIST = "NOTIFY_REGIST"; //推送注册
	public static final String NOTIFY_UNREGIST = "NOTIFY_UNREGIST"; //推送下线
	public static final String NOTIFY_FAIL = "NOTIFY_FAIL"; //推送失败
	
	private HttpRequestHelper mHttpRequestHelper;
	private String mRegistrationId;

	public GCMRegisterHelper(Context context, String registrationId) {
		mRegistrationId = registrationId;
		mHttpRequestHelper = new HttpRequestHelper(null, context);
	}

	public static void registGCM(Context context) {
		context = context.getApplicationContext();

		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(context);

			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(context);

			String regId = GCMRegistrar.getRegistrationId(context);
			
			if (regId.equals("")) {
				// No registration id yet: register with the sender id.
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {
				GCMRegisterHelper registerHelper = new GCMRegisterHelper(context, regId);
				registerHelper.sendRegist();
			}
		} catch (Exception e) {
			Trace.Error("GCM REGIST FAIL");
		}
	}

	public static void unregistGCM(Context context) {
		context = context.getApplicationContext();

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);

		GCMRegistrar.unregister(context);
	}

	public void sendRegist() {
		mHttpRequestHelper.registDevice(mRegistrationId);
	}

	public void sendUnregist() {

	}
}
