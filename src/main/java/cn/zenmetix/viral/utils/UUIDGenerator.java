package cn.zenmetix.viral.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Makes one random id per install. It is kept in SharedPreferences and returned from then on.
 */
public class UUIDGenerator {
	private static final String PREF_NAME = "uuid";
	private static final String KEY_UUID = "uuid";

	public static synchronized String generate(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		String uuid = pref.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			pref.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}
}
