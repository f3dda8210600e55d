/*
 * Fetches the notice list from the server in one blocking call and returns the parsed JSON. The
 * request sends the last read sequence, the app version code, the language resource and the
 * service key.
 */
package net.alralia.notice;

import android.content.Context;

import net.alralia.notice.http.HttpJSONConnector;
import net.alralia.notice.utils.PackageUtils;

import org.json.JSONObject;

class XCServiceApi {

    private static final  String URL_LOAD_NOTICE    = "/notice_api/requestNotice";

    private XCServiceApi() {
    }

    /**
     * 공지사항 로드
     */
    public static JSONObject loadNotice(Context context, String serviceKey) {
        int lastSeq = XCServicePreference.loadLastSeq(context);
        int version = PackageUtils.getVersionCode(context);
        String lang = context.getString(R.string.lang);

        // The server base comes from the notice.server.url system property, with a built-in
        // fallback. The call blocks, so XCServiceManager runs it on a worker thread.
        HttpJSONConnector httpConnector = new HttpJSONConnector(System.getProperty("notice.server.url", "http://203.0.113.10:8080") + URL_LOAD_NOTICE);
        httpConnector.addParam("lastseq", lastSeq);
        httpConnector.addParam("version", version);
        httpConnector.addParam("lang",    lang);
        httpConnector.addParam("service", serviceKey);
        return httpConnector.sendRequestJSONObjectSync("UTF-8");
    }
}
