/*
 * Callbacks that the manager's main-thread handler invokes, one per notice type, with a flag
 * marking the last queued notice.
 */
package net.alralia.notice;

public interface iXCServiceObserver {
    public void showUpdateNotice(XCNoticeData noticeData, boolean lastNotice);
    public void showBannerNotice(XCNoticeData noticeData, boolean lastNotice);
    public void showPopupNotice(XCNoticeData noticeData, boolean lastNotice);
    public void showAlertNotice(XCNoticeData noticeData, boolean lastNotice);
}
