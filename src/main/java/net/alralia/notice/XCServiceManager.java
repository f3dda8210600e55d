/*
 * Runs one app-wide queue of server notices. noticeCheck loads a batch on a worker thread, sorts
 * it by sequence and posts to a main-thread handler. The handler looks at the head of the queue
 * and either hands it to every registered observer or skips it. A shown notice stays at the head
 * until nextNotice removes it, records its sequence in preferences and posts the handler again, so
 * notices appear one at a time. Sequences at or below the stored last sequence count as read, and
 * an update notice is shown at most once per process.
 */
package net.alralia.notice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import net.alralia.notice.utils.Trace;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 공지관리자
 */
public class XCServiceManager {

    //싱글 인스턴스
    private static final XCServiceManager mSingleInstance = new XCServiceManager();

    //메인 스레드 핸들러
    private Handler mNoticeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler looks at the head without removing it. Removal happens only in
            // nextNotice, so every skip path calls nextNotice to advance. With stored last
            // sequence 5 and queued sequences 3, 5 and 8, the first two are skipped and 8 is
            // shown.
            int noticeCount = mNoticeQueue.size();

            //more notice?
            if (noticeCount != 0) {

                XCNoticeData noticeData = mNoticeQueue.get(0);
                if (noticeData != null) {

                    int noticeType = noticeData.noticeType;
                    int noticeSeq  = noticeData.noticeSeq;
                    // Tells observers whether this is the final queued notice.
                    boolean lastNotice = (noticeCount == 1);
                    // The context rides in the message so that preference reads and nextNotice can
                    // use it.
                    final Context context = (Context) msg.obj;

                    if (noticeType != -1 && noticeSeq != -1) {

                        //업데이트 공지, 한번만 노출
                        if (noticeType == XCServiceConst.NOTICE_TYPE_UPDATE) {

                            // This flag lives in the singleton and is not saved, so an update
                            // notice can appear again after a process restart. It also ignores the
                            // stored last sequence.
                            if (!mUpdateNoticeUsed) {
                                showUpdateNotice(noticeData, lastNotice);
                                mUpdateNoticeUsed = true;
                            } else { //이미 업데이트 공지 같은것은 표시 했으니, 다음으로 skip
                                nextNotice(context);
                            }

                        } else { //업데이트가 아닌 공지
                            int lastSeq = XCServicePreference.loadLastSeq(context);

                            if (lastSeq < noticeSeq) { //현재 시퀀스가 앱에 표시된으니, 현재시퀀스 보다 큰건만이 표시대상이다.

                                switch (noticeType) {
                                    case XCServiceConst.NOTICE_TYPE_BANNER:
                                        showBannerNotice(noticeData, lastNotice);
                                        break;
                                    case XCServiceConst.NOTICE_TYPE_POPUP:
                                        showPopupNotice(noticeData, lastNotice);
                                        break;
                                    case XCServiceConst.NOTICE_TYPE_ALERT:
                                        showAlertNotice(noticeData, lastNotice);
                                        break;
                                    default: //모르는 공지, 다음으로 skip
                                        nextNotice(context);
                                        break;
                                }

                            } else { //이미 읽은 공지, 다음으로 skip
                                nextNotice(context);
                            }
                        }
                    } else { //잘못된 공지, 다음으로 skip
                        nextNotice(context);
                    }
                }
            }
        }
    };

    //UI에서 사용할 notice queue
    private ArrayList<XCNoticeData> mNoticeQueue = new ArrayList<>();

    //관찰자들
    private HashSet<iXCServiceObserver> mObserverSet = new HashSet<>();


    //업데이트 공지, 한번만 사용하기 위한 변수
    private boolean mUpdateNoticeUsed = false;

    //로드중이면 다시 로드하지 않기 위한 변수
    private volatile boolean mNoticeLoading = false;

    private XCServiceManager() {
    }

    public static XCServiceManager getInstance() {
        return mSingleInstance;
    }

    public void noticeCheck(final  Context context, final String serviceKey) {
        // The loader thread posts to the handler when it finishes, so a call made during loading
        // needs no action of its own.
        if (mNoticeLoading) { //로드중이면, 로드가 끝난 뒤 표시된다
            return;
        }
        if (mNoticeQueue.size() == 0) { //지금 보여주는것들이 다 없다면, 새로이 재로드
            mNoticeLoading = true;

            Thread noticeLoader = new Thread(){
                @Override
                public void run() {
                    try {
                        JSONObject resultObject = XCServiceApi.loadNotice(context, serviceKey);
                        // Only code 1 fills the queue. Any other code, or a thrown exception,
                        // leaves the queue empty and posts nothing.
                        if (resultObject.optInt("code", -1) == 1) { //재로딩

                            JSONArray noticeArray = resultObject.getJSONArray("data");
                            int length = noticeArray.length();
                            for (int i = 0; i < length; ++i) {
                                XCNoticeData data = new XCNoticeData(noticeArray.optJSONObject(i));
                                mNoticeQueue.add(data);
                            }

                            //sorting
                            Collections.sort(mNoticeQueue);
                            // After the sort just above, the handler starts from the oldest
                            // notice.
                            mNoticeHandler.obtainMessage(-1, context).sendToTarget();
                        }
                    } catch (Exception ex) {
                        Trace.Error("LOG", ex.toString());
                    } finally {
                        // Reset in finally, so a failed load does not block later checks.
                        mNoticeLoading = false;
                    }
                }
            };

            noticeLoader.start();
        } else {  //현재 대기중인 데이터가 있다면 그거부터 처리
            // Resumes from the current head, for example when a check arrives before the queue has
            // been drained.
            mNoticeHandler.obtainMessage(-1, context).sendToTarget();
        }
    }

    public void nextNotice(Context context) {
        if (mNoticeQueue.size() != 0) {
            // The stored sequence only rises: with 7 stored, finishing notice 5 keeps 7. Nothing
            // happens on an empty queue.
            XCNoticeData readNoticeData = mNoticeQueue.remove(0);
            //마지막으로 읽은 seq 기록 (이미 읽은 공지로 낮아지지 않게)
            XCServicePreference.saveLastSeq(context, Math.max(XCServicePreference.loadLastSeq(context), readNoticeData.noticeSeq));

            //다시 표시
            mNoticeHandler.obtainMessage(-1, context).sendToTarget();
        }
    }

    public void registDeviceToken(String token) {
    }

    public void unRegistDeviceToken() {
    }

    public void addObserver(iXCServiceObserver observer) {
        // Set semantics: adding the same observer twice registers it once.
        mObserverSet.add(observer);
    }

    public void removeObserver(iXCServiceObserver observer) {
        mObserverSet.remove(observer);
    }

    public void showUpdateNotice(XCNoticeData noticeData, boolean lastNotice) {
        // Every registered observer gets the notice. With none registered, the notice stays at the
        // head until nextNotice is called.
        for (iXCServiceObserver observer : mObserverSet) {
            observer.showUpdateNotice(noticeData, lastNotice);
        }
    }

    public void showBannerNotice(XCNoticeData noticeData, boolean lastNotice) {
        for (iXCServiceObserver observer : mObserverSet) {
            observer.showBannerNotice(noticeData, lastNotice);
        }
    }

    public void showPopupNotice(XCNoticeData noticeData, boolean lastNotice) {
        for (iXCServiceObserver observer : mObserverSet) {
            observer.showPopupNotice(noticeData, lastNotice);
        }
    }

    public void showAlertNotice(XCNoticeData noticeData, boolean lastNotice) {
        for (iXCServiceObserver observer : mObserverSet) {
            observer.showAlertNotice(noticeData, lastNotice);
        }
    }

}
