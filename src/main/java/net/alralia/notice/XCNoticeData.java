/*
 * Immutable notice record parsed from one JSON object. A missing type or sequence becomes -1,
 * which the manager treats as invalid, and missing text fields fall back to fixed placeholder
 * words.
 */
package net.alralia.notice;

import org.json.JSONObject;

public class XCNoticeData implements Comparable<XCNoticeData> {

    public final int    noticeType;
    public final int    noticeSeq;
    public final String noticeTitle;
    public final String noticeContent;
    public final String noticeLink;


    /*package*/ XCNoticeData(final JSONObject noticeObject) {
        noticeType   = noticeObject.optInt("notice_type", -1);
        noticeSeq    = noticeObject.optInt("notice_seq",  -1);

        noticeTitle  = noticeObject.optString("title",   "title");
        noticeContent =noticeObject.optString("content", "content");
        noticeLink    =noticeObject.optString("link", "link");

    }

    @Override
    public int compareTo(XCNoticeData another) {
        // Orders by ascending sequence, so sorting puts the oldest notice first.
        return Integer.valueOf(noticeSeq).compareTo(another.noticeSeq);
    }
}
