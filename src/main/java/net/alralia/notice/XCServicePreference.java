/*
 * Persists the highest read notice sequence in a private preferences file. loadLastSeq returns 0
 * until a value has been saved.
 */
package net.alralia.notice;

import android.content.Context;
import android.content.SharedPreferences;

class XCServicePreference {

    private static final String KEY_LAST_SEQ = "KEY_LAST_SEQ";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("XCServicePreference", Context.MODE_PRIVATE);
    }

    public static boolean saveLastSeq(Context context, int lastseq) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_LAST_SEQ, lastseq);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static int loadLastSeq(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(KEY_LAST_SEQ, 0);
    }
}
