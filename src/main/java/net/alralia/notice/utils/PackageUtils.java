/*
 * Reads this app's own version fields from the package manager, looking the package up by the
 * context's package name. Each method catches a failed lookup and returns a fallback instead: 1
 * for the version code, null for the version name.
 */
package net.alralia.notice.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * 取得版本号
     * 
     * @return 当前应用的版本号
     */
    public static int getVersionCode(Context context) {
        PackageManager mManager = context.getPackageManager();
        int versionCode;
        try {
            PackageInfo infor = mManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Trace.Error has an empty body, so this line gives no output.
            Trace.Error("LOG", "infor.versionCode: " + infor.versionCode);
            versionCode = infor.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Trace.Error("LOG", e.toString());
            // With the fallback of 1, a failed lookup reads as the first version rather than
            // failing the caller.
            versionCode = 1;
        }
        return versionCode;
    }

    /**
     * 取得版本名称
     * 
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context context) {
        PackageManager mManager = context.getPackageManager();
        String versionName;
        try {
            PackageInfo infor = mManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = infor.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Trace.Error("LOG", e.toString());
            // On a failed lookup callers get null and must handle it.
            versionName = null;
        }
        return versionName;
    }
}
