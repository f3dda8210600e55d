/*
 * Reports whether the current device time has reached a fixed end moment, which is built once in
 * the default time zone when the class loads.
 */
package cn.zenmetix.viral.manager;

import java.util.Calendar;
import java.util.Date;

public class EventDeadLineManager {

    private static final int YEAR   = 2013;
    private static final int MONTH  = 6;
    private static final int DAY    = 17;
    private static final int HOUR   = 0;
    private static final int MINUTE = 0;
    private static final int SECOND = 0;
    private final static Date mEndDate;

    static {
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence MONTH - 1.
        cal.set(YEAR, MONTH - 1, DAY, HOUR, MINUTE, SECOND);
        mEndDate = cal.getTime();
    }

    public static final boolean isEventEnd(){
        Date todayData = new Date();
        return todayData.compareTo(mEndDate) >= 0 ? true : false;
    }

}
