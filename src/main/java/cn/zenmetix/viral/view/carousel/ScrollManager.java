/*
 * Holds a two-axis scroll position, moves it either by direct drag deltas or by an animated glide
 * toward a target, and reports each position and state change to one optional observer. The glide
 * runs as two runnables, one per axis, reposted on a Handler every 10 ms. Each step closes about a
 * fifth of the remaining gap. Whichever axis finishes last calls endSmoothScroll, which reports
 * idle. Y is kept between the negated limit given to setYLimitScroll and 0. release removes
 * pending steps and drops the observer.
 */
package cn.zenmetix.viral.view.carousel;

import android.os.Handler;

public class ScrollManager {

    //스크롤 상태
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_MOVING = 2;

    /**
     * Changed only through setScrollState, so the observer hears each real transition once.
     */
    private int mScrollState = SCROLL_STATE_IDLE;

    //스크롤링 핸들러
    private final Handler moveHandler = new Handler();

    //현재 스크롤 눔
    private float mCurrentXScrollPosition = 0;
    private float mCurrentYScrollPosition = 0;

    //스크롤 이동 시킬 목표 포지션
    private float mMoveXEndPosition = 0;
    private float mMoveYEndPosition = 0;

    //스크롤 부드럽게 움직임
    private boolean mSmoothXScrolling = false;
    private boolean mSmoothYScrolling = false;

    //캐스르룰 y 스크롤 제한
    private float mLimitYScrollPosition = 0.f;

    public interface iScrollObserver {
        public void onXScrollChanged(float xscrollpos);
        public void onYScrollChanged(float yscrollpos);
        public void onScrollStatusChanged(int status);
    }

    private iScrollObserver scrollObserver;

    private Runnable runXSmoothMoving = new Runnable() {
        float acceletor = 0;
        @Override
        public void run() {
            float ecpos = mCurrentXScrollPosition;
            if (ecpos != mMoveXEndPosition) {
                // The step is the remaining gap divided by 5 and rounded up, so it never drops
                // below 1 while a gap remains; from 0 toward 100 the position goes 20, 36, 49, 60
                // and so on.
                acceletor = (float)Math.ceil(Math.abs(mMoveXEndPosition - ecpos) / 5.f);

                if (mMoveXEndPosition < ecpos) acceletor = -acceletor;
                addXMoveScroll(acceletor);
            } else {
                mSmoothXScrolling = false;
            }

            if (mSmoothXScrolling) {
                // Once the integer parts match, jump straight to the target, so a fractional gap
                // still ends exactly even though each whole-unit step overshoots it; the next run
                // then sees no gap and stops.
                if (Math.floor(mMoveXEndPosition) == Math.floor(mCurrentXScrollPosition)) {
                    setXScrollPos(mMoveXEndPosition);
                }

                moveHandler.postDelayed(runXSmoothMoving, 10);
            } else if (!mSmoothYScrolling) {
                endSmoothScroll();
            }
        }
    };

    private Runnable runYSmoothMoving = new Runnable() {

        float acceletor = 0;
        @Override
        public void run() {

            float ecpos = mCurrentYScrollPosition;
            if (ecpos != mMoveYEndPosition) {
                acceletor = (float)Math.ceil(Math.abs(mMoveYEndPosition - ecpos) / 5.f);

                if (mMoveYEndPosition < ecpos) acceletor = -acceletor;
                // The step is negated because addYMoveScroll subtracts, so the net move still
                // heads toward the target.
                addYMoveScroll(-acceletor);
            } else {
                mSmoothYScrolling = false;
            }

            if (mSmoothYScrolling) {
                if (Math.floor(mMoveYEndPosition) == Math.floor(mCurrentYScrollPosition)) {
                    setYScrollPos(mMoveYEndPosition);
                }

                moveHandler.postDelayed(runYSmoothMoving, 10);
            } else if (!mSmoothXScrolling) {
                endSmoothScroll();
            }
        }
    };

    public ScrollManager() {
    }

    //부드러운 좌표 이동
    public void smoothScroll(float endXPos, float endYPos) {
        // An axis that is already gliding keeps its old target and ignores the new one. The Y
        // target is raised to the limit so the lower clamp cannot stop it from arriving.
        setScrollState(SCROLL_STATE_MOVING);
        if (!mSmoothXScrolling) {
            mMoveXEndPosition = endXPos;
            mSmoothXScrolling = true;

            moveHandler.post(runXSmoothMoving);
        }

        if (!mSmoothYScrolling) {
            mMoveYEndPosition = Math.max(mLimitYScrollPosition, endYPos);
            mSmoothYScrolling = true;

            moveHandler.post(runYSmoothMoving);
        }
    }

    public void smoothScroll(float endPos) {
        if (!mSmoothXScrolling) {
            setScrollState(SCROLL_STATE_MOVING);
            // X-only variant: the target is rounded to a whole unit. If X is already gliding,
            // nothing happens, not even a state change.
            mMoveXEndPosition = Math.round(endPos);
            mSmoothXScrolling = true;

            moveHandler.post(runXSmoothMoving);
        }
    }

    /**
     * Stops both glides but leaves the state unchanged, unlike endSmoothScroll, which also reports
     * idle.
     */
    public void cancelSmoothScroll() {
        if (mSmoothXScrolling) {
            mSmoothXScrolling = false;
            moveHandler.removeCallbacks(runXSmoothMoving);
        }

        if (mSmoothYScrolling) {
            mSmoothYScrolling = false;
            moveHandler.removeCallbacks(runYSmoothMoving);
        }
    }

    public void endSmoothScroll() {
        if (mSmoothXScrolling) {
            mSmoothXScrolling = false;
            moveHandler.removeCallbacks(runXSmoothMoving);
        }

        if (mSmoothYScrolling) {
            mSmoothYScrolling = false;
            moveHandler.removeCallbacks(runYSmoothMoving);
        }

        setScrollState(SCROLL_STATE_IDLE);
    }


    //스크롤 상태값 반환
    public int getScrollStatus() {
        return mScrollState;
    }

    // 직접 끌어서 이동거리 합산하는
    public void addDrawScroll(float pos, float ypos) {
        // The observer sees dragging and then idle around every delta. The Y delta is subtracted,
        // so a positive ypos moves Y toward its negative limit. A running glide is not stopped.
        setScrollState(SCROLL_STATE_DRAGGING);
        addXMoveScroll(pos);
        addYMoveScroll(ypos);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void addXMoveScroll(float pos) {
        mCurrentXScrollPosition += pos;
        onXScrollChanged();
    }

    /**
     * Sets X without notifying the observer and without changing the glide target.
     */
    public void setFixXScroll(float pos) {
        mCurrentXScrollPosition = pos;
    }

    public float getCurrentScrollXPos() { return mCurrentXScrollPosition; }
    public float getCurrentScrollYPos() { return mCurrentYScrollPosition; }

    private void addYMoveScroll(float pos) {
        mCurrentYScrollPosition -= pos;
        // Cap at 0, then floor at the limit; with limit -300, current -290 and pos 20 the value
        // becomes -310, then -300.
        mCurrentYScrollPosition = Math.min(0, mCurrentYScrollPosition);
        mCurrentYScrollPosition = Math.max(mLimitYScrollPosition, mCurrentYScrollPosition);
        onYScrollChanged();
    }

    public void setYLimitScroll(float pos) {
        mLimitYScrollPosition = -1*pos;
    }

    /**
     * Clears the glide flag but leaves any posted step queued; that step finds no gap and finishes
     * the glide.
     */
    public void setXScrollPos(float pos) {
        mCurrentXScrollPosition = pos;
        mMoveXEndPosition = pos;
        mSmoothXScrolling = false;
        onXScrollChanged();
    }

    public void setYScrollPos(float pos) {
        mCurrentYScrollPosition = pos;
        mMoveYEndPosition = pos;
        mSmoothYScrolling = false;
        onYScrollChanged();
    }


    /**
     * 스크롤 상태 셋팅
     * @param status
     */
    public void setScrollState(int status) {
           if(mScrollState != status) {
               mScrollState = status;
               onScrollStateChanged();
           }
    }

    public void setScrollObserver(iScrollObserver scrollObserver) {
        this.scrollObserver = scrollObserver;
    }

    private void onXScrollChanged() {
        if(scrollObserver != null) {
            scrollObserver.onXScrollChanged(mCurrentXScrollPosition);
        }
    }

    private void onYScrollChanged() {
        if(scrollObserver != null) {
            scrollObserver.onYScrollChanged(mCurrentYScrollPosition);
        }
    }

    private void onScrollStateChanged() {
        if(scrollObserver != null) {
            scrollObserver.onScrollStatusChanged(mScrollState);
        }
    }

    /**
     * Unlike endSmoothScroll, this leaves the scroll state as it is.
     */
    public void release() {
        if (mSmoothXScrolling) {
            mSmoothXScrolling = false;
            moveHandler.removeCallbacks(runXSmoothMoving);
        }

        if (mSmoothYScrolling) {
            mSmoothYScrolling = false;
            moveHandler.removeCallbacks(runYSmoothMoving);
        }

        scrollObserver = null;
    }
}
