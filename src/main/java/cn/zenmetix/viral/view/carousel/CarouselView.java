/*
 * Shows an endlessly wrapping row of adapter bitmaps in which the centre slot holds the selected
 * item and the others are drawn translucent. The horizontal offset mCurrentScrollX is driven by a
 * ScrollManager. Drags, flings, taps and the move methods ask it to scroll, and its observer
 * writes the offset back and requests a redraw. onDraw lays out four slots one item width apart
 * around the offset and records their rects and positions, which the next touch uses for hit
 * testing. When a smooth scroll goes idle on an exact item boundary, the item in the centre slot
 * becomes selected and the listener is told.
 */
package cn.zenmetix.viral.view.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;

public class CarouselView extends View {
    /**
     * onSelectItem gets the item centred after a scroll settles; onClickItem gets the selected
     * item when its centre slot is tapped.
     */
    public interface OnCarouselItemSelectListener {
        public void onSelectItem(int index);

        public void onClickItem(int index);
    }

    public static class Size {
        public Size(float w, float h) {
            width = w;
            height = h;
        }

        public final float width;
        public final float height;
    }

    private static final int MAXIMUM_FLING_VELOCITY = 20000;

    /**
     * Indexed by item and filled together by reloadData, so both lists hold the item count of the
     * last reload.
     */
    private ArrayList<Bitmap> mBitmapSet;
    private ArrayList<Bitmap> mNonSelectBitmapSet;
    /**
     * Alpha 102 of 255, which is 40 percent, for bitmaps that are not selected.
     */
    private Paint mAlphaPaint = null;

    private int mGravity;
    private float mImageSpace = 20;
    private Size mImageSize;
    /**
     * Unbounded offset in pixels; dividing it by the item width gives a position that
     * getIndexyByPosition wraps into an item index.
     */
    private float mCurrentScrollX = 0;
    // scroll state last reported by the scroll manager
    private int mBeginScrollState = ScrollManager.SCROLL_STATE_IDLE;

    /**
     * Rounded scroll position; onDraw's first, left slot shows this position.
     */
    private int mFirstViewItemIndex = 0;

    /**
     * onDraw fills entries 0 to 3 and empties those off screen; entry 4 stays empty, so a hit test
     * never matches it.
     */
    private RectF[] mItemHitRect;
    /**
     * Unwrapped position drawn in each slot, used by ACTION_UP to tell left, right and centre taps
     * apart.
     */
    private int[] mDrawItemIndex;

    /**
     * -1 until a scroll first settles on an item.
     */
    private int mCurrentSelectedIndex = -1;
    private OnCarouselItemSelectListener mItemSelectListener;

    private VelocityTracker mVelocityTracker;
    /**
     * Last X seen; it is updated on every move so that drags are applied step by step.
     */
    private float mTouchDownPositionX = 0;
    /**
     * Copy of the touched slot's rect at ACTION_DOWN, compared with the same slot at ACTION_UP to
     * detect a tap.
     */
    private RectF mTouchClickRect = null;
    private int mTouchItemIndex = -1;
    private ScrollManager mScrollManager;

    private CarouselViewAdapter<?> mAdapter;

    public void setGravity(int gravity) {
        mGravity = gravity;
    }
    
    public CarouselView(Context context) {
        super(context);
        initView();
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        this.setClickable(true);
        mBitmapSet = new ArrayList<Bitmap>();
        mNonSelectBitmapSet = new ArrayList<Bitmap>();
        mAlphaPaint = new Paint();
        mAlphaPaint.setAlpha(102);
        mImageSize = new Size(0, 0);

        mItemHitRect = new RectF[5];
        mDrawItemIndex = new int[5];
        for (int i = 0; i < mItemHitRect.length; i++) {
            mItemHitRect[i] = new RectF();
        }
        mTouchClickRect = new RectF();

        mScrollManager = new ScrollManager();
        mScrollManager.setScrollObserver(new ScrollManager.iScrollObserver() {
            @Override
            public void onXScrollChanged(float currentXPosition) {
                mCurrentScrollX = currentXPosition;
                float w = getItemWidth();
                // Example: width 120 and offset 170 give 1.42, so the first slot shows position 1.
                mFirstViewItemIndex = Math.round(mCurrentScrollX / w);
                CarouselView.this.postInvalidate();
            }

            @Override
            public void onYScrollChanged(float currentYPosition) {

            }

            @Override
            public void onScrollStatusChanged(int status) {
                if (mBeginScrollState != status) {
                    // a smooth scroll finished and became idle
                    if (mBeginScrollState == ScrollManager.SCROLL_STATE_MOVING
                            && status == ScrollManager.SCROLL_STATE_IDLE) {
                        float w = getItemWidth();
                        int pos = 0;
                        // Off a boundary: snap, and return without recording IDLE, so the state
                        // stays MOVING and the idle that ends the snap comes back here.
                        if (mCurrentScrollX % w != 0) {
                            // snap to the nearest item first
                            pos = Math.round(mCurrentScrollX / w);
                            mScrollManager.smoothScroll(pos* w);
                            return;
                        } else {
                            pos = Math.round(mCurrentScrollX / w);
                            // Slot 1 is the centre, so the item selected is one past the scroll
                            // position: offset 240 with width 120 selects position 3.
                            onSelectItem(getIndexyByPosition(pos + 1));
                        }
                    }
                    mBeginScrollState = status;
                }
            }
        });
    }

    public void setAdapter(CarouselViewAdapter<?> adpater) {
        if (mAdapter != null) {
            // Unregisters from the previous adapter, so its notifyDataSetChanged no longer reloads
            // this view.
            mAdapter.removeCarouselView(this);
        }
        mAdapter = adpater;
        // The adapter must not be null, since it is used here without a check.
        mAdapter.addCarouselView(this);
        reloadData();
    }

    public CarouselViewAdapter<?> getAdapter() {
        return mAdapter;
    }

    public void setSelectIndex(int index) {
        // Subtracts one because position p centres item p+1: index 3 with width 120 scrolls to
        // 240.
        int pos = index -1;
        mScrollManager.smoothScroll(pos * getItemWidth());
    }

    public void moveToPrev() {
        mScrollManager.smoothScroll(mCurrentScrollX - getItemWidth());
    }

    public void moveToNext() {
        mScrollManager.smoothScroll(mCurrentScrollX + getItemWidth());
    }

    public int getSelectIndex() {
        // Wraps by the adapter's count; before any selection this is -1 % count, which is -1, and
        // a count of 0 throws ArithmeticException.
        return mCurrentSelectedIndex % mAdapter.getCount();
    }

    public void setOnItemSelectListner(OnCarouselItemSelectListener listner) {
        mItemSelectListener = listner;
    }

    public void setImageSpace(int space) {
        mImageSpace = space;
    }

    public void reloadData() {
        if (mAdapter != null) {
            mBitmapSet.clear();
            mNonSelectBitmapSet.clear();
            // The image size read here sets the item width for layout, snapping and hit testing.
            mImageSize = mAdapter.getImageSize();
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mBitmapSet.add(mAdapter.getImage(i, CarouselView.this));
                mNonSelectBitmapSet.add(mAdapter.getNonSelectImage(i, CarouselView.this));
            }
            postInvalidate();
        }
    }

    private void onSelectItem(int selectIndex) {
        mCurrentSelectedIndex = selectIndex;
        if (mItemSelectListener != null) {
            mItemSelectListener.onSelectItem(selectIndex);
        }
        postInvalidate();
    }

    private int getItemWidth() {
        // Truncated to whole pixels: width 100.6 and space 20 give 120.
        return (int) (mImageSize.width + mImageSpace);
    }

    // wraps an unbounded scroll position into the range of loaded items
    private int getIndexyByPosition(int pos) {
        int count = mBitmapSet.size();
        // -1 tells onDraw that there is nothing to draw.
        if (count == 0) {
            return -1;
        }
        // Negative positions count back from the end: with 5 items, -2 gives 3, -5 gives 0 and -7
        // gives 3, while 12 gives 2.
        if (pos < 0) {
            int absPos = pos * -1;
            if (absPos < count) {
                return count - absPos;
            } else {
                int remain = absPos % count;
                if (remain == 0) {
                    return 0;
                } else {
                    return count - remain;
                }
            }
        }

        return pos < count ? pos : pos % count;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the scroll manager and the velocity tracker when the view is garbage collected.
        mScrollManager.release();
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mAdapter = null;
        mItemSelectListener = null;
    }

    protected void onDraw(Canvas canvas) {
        float w = getItemWidth();
        int width = this.getMeasuredWidth();
        // Left edge of a slot centred in the view; integer division halves the view width first.
        float x = (width / 2) - (w / 2);
        // Moves one slot left of centre and subtracts the part of the offset that whole slots
        // don't cover: view 480, width 120 and offset 0 give 180-120=60.
        x = x - w - mCurrentScrollX + w * mFirstViewItemIndex;
        // Centres the image by half the spacing; in the example the slots start at 70, 190, 310
        // and 430, and the second is centred at 240.
        x += mImageSpace / 2;
        for (int i = 0; i < 4; ++i) {
            int drawIndex = mFirstViewItemIndex + i;
            int selectedIndex = getIndexyByPosition(drawIndex);
            if (selectedIndex == -1) {
                // With no items, returns before super.onDraw.
                return;
            }
            float y = 0;
            if (mGravity == Gravity.BOTTOM) {
                int height = getMeasuredHeight();
                // Bottom gravity aligns images to the bottom edge, but never places them above the
                // top.
                y = Math.max(height - mImageSize.height, y);
            }
            float r = x + mImageSize.width;
            float b = y + mImageSize.height;
            RectF drawRect = mItemHitRect[i];
            drawRect.setEmpty();
            // A slot wholly off screen keeps an empty hit rect and is not drawn.
            if (r >= 0 && x <= width) {
                drawRect.set(x, y, r, b);
                // The selected item draws its main bitmap at full opacity; other items use their
                // non-select bitmap at 40 percent, or the main bitmap at full opacity when that
                // one is null or recycled.
                if (selectedIndex == mCurrentSelectedIndex) {
                    Bitmap drawBmp = mBitmapSet.get(selectedIndex);
                    if (drawBmp != null && drawBmp.isRecycled() == false) {
                        canvas.drawBitmap(drawBmp, null, drawRect, null);
                    }
                } else {
                    Bitmap drawBmp =mNonSelectBitmapSet.get(selectedIndex);
                    if (drawBmp != null && drawBmp.isRecycled() == false) {
                        canvas.drawBitmap(drawBmp, null, drawRect, mAlphaPaint);
                    } else {
                        drawBmp = mBitmapSet.get(selectedIndex);
                        if (drawBmp != null && drawBmp.isRecycled() == false) {
                            canvas.drawBitmap(drawBmp, null, drawRect, null);
                        }
                    }
                }
            }
            x += w;
            mDrawItemIndex[i] = drawIndex;
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch stops any running scroll, so the finger takes over from the current
            // offset.
            mScrollManager.cancelSmoothScroll();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            } else {
                mVelocityTracker.clear();
            }
            mVelocityTracker.addMovement(event);
            mTouchDownPositionX = event.getX();
            mTouchItemIndex = -1;
            // Finds the slot under the finger; mTouchItemIndex stays -1 if there is none.
            for (int i = 0; i < mItemHitRect.length; ++i) {
                if (mItemHitRect[i] != null && mItemHitRect[i].contains(mTouchDownPositionX, event.getY())) {
                    mTouchClickRect.set(mItemHitRect[i]);
                    mTouchItemIndex = i;
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves left.
            float distantceX = mTouchDownPositionX - event.getX();
            // Moves of 10 px or less between events are dropped, yet the reference X is still
            // updated, so such small steps never add up.
            if (Math.abs(distantceX) > 10) {
                mScrollManager.addDrawScroll(distantceX, 0);
            }
            mTouchDownPositionX = event.getX();
            mVelocityTracker.addMovement(event);
            break;
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.clear();
            mScrollManager.endSmoothScroll();
            break;
        case MotionEvent.ACTION_UP:
            // Velocity in pixels per second, capped at 20000 in either direction.
            mVelocityTracker.computeCurrentVelocity(1000, MAXIMUM_FLING_VELOCITY);
            float movex = mVelocityTracker.getXVelocity();
            int w = getItemWidth();
            if (Math.abs(movex) > 400) {
                // A fling travels at most five items: velocity -4000 with width 120 gives
                // -0.2*600=-120, so the offset grows by one item.
                float toX = mVelocityTracker.getXVelocity() / MAXIMUM_FLING_VELOCITY * (w * 5);
                mScrollManager.smoothScroll(mCurrentScrollX - toX);
            } else if (mTouchItemIndex != -1 && mItemHitRect[mTouchItemIndex].contains(mTouchClickRect)) {
                // The left slot scrolls back one item, the slot two places to its right scrolls
                // forward one, and the centre slot reports a click only when it holds the selected
                // item.
                if (mDrawItemIndex[mTouchItemIndex] == mFirstViewItemIndex) { // left
                    mScrollManager.smoothScroll(mCurrentScrollX - w);
                } else if (mDrawItemIndex[mTouchItemIndex] == mFirstViewItemIndex + 2) { // right
                    mScrollManager.smoothScroll(mCurrentScrollX + w);
                } else if (getIndexyByPosition(mDrawItemIndex[mTouchItemIndex]) == mCurrentSelectedIndex) { // center
                 // click image
                    if (mItemSelectListener != null) {
                        mItemSelectListener.onClickItem(mCurrentSelectedIndex);
                    }
                } else {
                    // Any other case snaps to the nearest whole item.
                    int pos = Math.round(mCurrentScrollX / w);
                    mScrollManager.smoothScroll(pos * w);
                }
            } else {
                int pos = Math.round(mCurrentScrollX / w);
                mScrollManager.smoothScroll(pos * w);
            }
            mVelocityTracker.clear();
            break;
        default:
            break;
        }

        // Consumes every event, so the gesture stays with this view.
        return true;
    }
}
