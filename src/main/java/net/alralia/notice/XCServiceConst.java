package net.alralia.notice;

public class XCServiceConst {

    /*
        업데이트 공지
        normal   공지
        popup    공지
        alert    공지

        로 분류한다.
     */

    /**
     * 업데이트적인 성격의 메시지, 버전업 관련
     */
    public static final int NOTICE_TYPE_UPDATE         = 0;

    /**
     * 일반 공지, 배너형식의 메시지
     */
    public static final int NOTICE_TYPE_BANNER         = 1;

    /**
     * 팝업형식의 메시지
     */
    public static final int NOTICE_TYPE_POPUP          = 2;

    /**
     *
     * Alert 성격의 메시지
     */
    public static final int NOTICE_TYPE_ALERT          = 3;


}
