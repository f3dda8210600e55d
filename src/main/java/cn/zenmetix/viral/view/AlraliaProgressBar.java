/*
 * Draws a horizontal bar whose filled part is a progress drawable stretched over a percentage (0
 * to 100) of the view's width, inset by the background's padding. It can also lay a full-size
 * colour overlay on top that fades out. Bounds cached in onLayout feed the geometry worked out in
 * draw, which reads the value last stored by setProgress. setProgressBitmap, setProgressColor and
 * setProgressResource all go through setProgressDrawable, which swaps the drawable and requests a
 * new layout. The fade runs on a Handler: startEffect resets the alpha to 255 and posts a runnable
 * that lowers it every 10 ms and reposts itself until it reaches zero.
 */
package cn.zenmetix.viral.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class AlraliaProgressBar extends View
{
	/**
	 * Bounds from the last onLayout call; draw uses only their differences, as the view's width
	 * and height.
	 */
	private int mLeft;
	private int mTop;
	private int mRight;
	private int mBottom;
	/**
	 * Measure modes from the last onMeasure; draw drops the background padding on any axis
	 * measured AT_MOST.
	 */
	private int mWidthMode;
	private int mMinWidth;
	
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the view, and
	 * both runnables run there.
	 */
	private Handler mHandler=new Handler();

	private Drawable mProgressDrawable;

	private Paint mEffectPaint = new Paint();
	private boolean mIsDrawEffect;
	/**
	 * Overlay alpha from 0 to 255, copied into mEffectPaint by the effect runnable on each tick.
	 */
	private int mEffectAlphaValue;

	private int mHeightMode;
	private int mProgress;
	private boolean mIsSmoothProgressing;
	private static final int MAX_PROGRESS = 100;
	/**
	 * Percentage read by draw; setProgress writes it directly and the smooth runnable moves it
	 * toward mProgress.
	 */
	private float mSmoothProgress;

	/**
	 * Reused on every frame to hold the background's padding, so draw allocates no new rectangle.
	 */
	private Rect mNinePatchPaddingRect = new Rect();

	public AlraliaProgressBar(Context context)
	{
		super(context);

		// setup effect color
		mEffectPaint.setColor(Color.WHITE);
	}

	public AlraliaProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// setup effect color
		mEffectPaint.setColor(Color.WHITE);
	}

	public AlraliaProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// setup effect color
		mEffectPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		mHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int width = 0;
		int height = 0;
		// measure width
		switch (mWidthMode)
		{
		case MeasureSpec.EXACTLY:
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;
		case MeasureSpec.UNSPECIFIED:
			width = widthMeasureSpec;
			break;
		// Wraps to the larger intrinsic width of the progress drawable and the background; a
		// missing drawable counts as 0.
		case MeasureSpec.AT_MOST:
			// the width of background and processbar
			Drawable backgroundDrawable = getBackground();

			int progressWidth = 0;
			if (mProgressDrawable != null)
			{
				progressWidth = mProgressDrawable.getIntrinsicWidth();
			}

			int backgroundWidth = 0;
			if (backgroundDrawable != null)
			{
				backgroundWidth = backgroundDrawable.getIntrinsicWidth();
			}
			width = Math.max(progressWidth, backgroundWidth);
			break;
		}

		// measure height
		switch (mHeightMode)
		{
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		case MeasureSpec.UNSPECIFIED:
			height = heightMeasureSpec;
			break;
		case MeasureSpec.AT_MOST:
			// the height of background and processbar
			Drawable backgroundDrawable = getBackground();

			int progressHeight = 0;
			if (mProgressDrawable != null)
			{
				progressHeight = mProgressDrawable.getIntrinsicHeight();
			}

			int backgroundHeight = 0;
			if (backgroundDrawable != null)
			{
				backgroundHeight = backgroundDrawable.getIntrinsicHeight();
			}
			height = Math.max(progressHeight, backgroundHeight);
			break;
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Set progress
	 */
	public void setProgress(int progress)
	{
		// Stored without clamping and redrawn at once: on a 180 px track, 150 reaches 270 px past
		// the left padding.
		mSmoothProgress = progress;
		invalidate();
	}

	/**
	 * Set Progress Bitmap
	 */
	public void setProgressBitmap(Bitmap bitmap)
	{
		setProgressDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	/**
	 * Set Progress Color
	 */
	public void setProgressColor(int color)
	{
		setProgressDrawable(new ColorDrawable(color));
	}

	/**
	 * Set Progess Resource
	 */
	public void setProgressResource(int resId)
	{
		setProgressDrawable(this.getContext().getResources()
				.getDrawable(resId));
	}

	/**
	 * Set progress drawable
	 */
	public void setProgressDrawable(Drawable drawable)
	{
		// Setting the same drawable again does nothing.
		if (mProgressDrawable != drawable)
		{
			if (mProgressDrawable != null)
			{
				// Detaching the old drawable stops its invalidate and schedule requests from
				// reaching this view.
				mProgressDrawable.setCallback(null);
				unscheduleDrawable(mProgressDrawable);
			}
			mProgressDrawable = drawable;
			if (drawable != null)
			{
				mMinWidth = drawable.getIntrinsicWidth();
				// draw must run once a drawable is present; with no drawable, drawing is switched
				// off again.
				setWillNotDraw(false);
				drawable.setCallback(this);
				// accept UI states
				if (drawable.isStateful())
				{
					// Applies the view's current pressed and focused state to the new drawable
					// right away, instead of at the next state change.
					drawable.setState(getDrawableState());
				}
			} else
			{
				setWillNotDraw(true);
			}
			// A new drawable can change the intrinsic sizes that onMeasure uses in AT_MOST mode,
			// so layout is redone as well as drawing.
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// check UI states when state changed
		if (mProgressDrawable != null && mProgressDrawable.isStateful())
		{
			mProgressDrawable.setState(getDrawableState());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int viewWidth = mRight - mLeft;
		int viewHeight = mBottom - mTop;
		// draw process bar
		if (mProgressDrawable != null)
		{
			Drawable backgroundDrawable = getBackground();
			if (backgroundDrawable != null)
			{
				// Padding of the background, such as a nine-patch's content area, so the bar sits
				// inside the background's frame.
				backgroundDrawable.getPadding(mNinePatchPaddingRect);
			} else
			{
				mNinePatchPaddingRect.setEmpty();
			}
			
			// On an axis measured AT_MOST the padding is zeroed, so the bar spans that axis fully.
			if(mWidthMode==MeasureSpec.AT_MOST)
			{
				mNinePatchPaddingRect.set(0, mNinePatchPaddingRect.top, 0, mNinePatchPaddingRect.bottom);
			}
			
			if(mHeightMode==MeasureSpec.AT_MOST)
			{
				mNinePatchPaddingRect.set(mNinePatchPaddingRect.left, 0, mNinePatchPaddingRect.right, 0);
			}

			// draw Progress
			int progressHeight = mProgressDrawable.getIntrinsicHeight();
			// No intrinsic height (0, or -1 for a plain colour) falls back to the full view height.
			if (progressHeight <= 0)
			{
				progressHeight = viewHeight;
			}

			// Example: a 200x40 view with padding 10/4/10/4, intrinsic height 20 and progress 50
			// gives a width of 180 and a height of 12, top (40-12)/2+4=18, bottom 30, left 10 and
			// right 90+10=100.
			int progressWidth = viewWidth
					- (mNinePatchPaddingRect.left + mNinePatchPaddingRect.right);
			progressHeight = progressHeight
					- (mNinePatchPaddingRect.top + mNinePatchPaddingRect.bottom);
			
			int progressTop = (int) ((viewHeight - progressHeight) / 2.0f)
					+ mNinePatchPaddingRect.top;
			int progressBottom = progressHeight + progressTop;
			int progressLeft = mNinePatchPaddingRect.left;
			// Only the right edge depends on progress: 0 gives an empty rect at the left padding
			// and 100 reaches the right padding.
			int progressRight = (int) (progressWidth * (mSmoothProgress / 100.0f))
					+ mNinePatchPaddingRect.left;

			mProgressDrawable.setBounds(progressLeft, progressTop, progressRight, progressBottom);
			mProgressDrawable.draw(canvas);
		}

		// draw effect
		if (mIsDrawEffect)
		{
			// Covers the whole view, background included, with the paint's current colour and
			// alpha.
			canvas.drawRect(0, 0, viewWidth, viewHeight, mEffectPaint);
		}
	}

	/**
	 * Set effect color
	 */
	public void setEffectColor(int color)
	{
		// Paint.setColor also replaces the alpha with the colour's own, until the next effect tick
		// overwrites it.
		mEffectPaint.setColor(color);
	}

	/**
	 * Start effect
	 */
	public void startEffect()
	{
		// Stopping first removes any pending tick, so a second call restarts the fade at 255
		// instead of running two chains.
		stopEffect();
		mIsDrawEffect = true;
		mHandler.postDelayed(mEffectRunable, 10);
	}

	/**
	 * Stop effect
	 */
	public void stopEffect()
	{
		// The paint keeps its previous alpha until the next tick applies this value.
		mEffectAlphaValue = 255;
		mIsDrawEffect = false; 
		mHandler.removeCallbacks(mEffectRunable);
		invalidate(); 
	}

	private Runnable mEffectRunable=new Runnable()
	{
		@Override
		public void run()
		{
			if(mEffectAlphaValue>0)
			{
				// Each step is a thirty-second of the remaining alpha, rounded up, so the fade
				// slows down: 255 drops by 8 to 247, while any value of 32 or less drops by 1.
				int acceletor=(int)Math.ceil((Math.abs(mEffectAlphaValue)/32.0f));
				mEffectAlphaValue-=acceletor;
				mHandler.postDelayed(mEffectRunable, 10);
			}
			else
			{
				// Reposting stops here, but mIsDrawEffect stays true, so the overlay is still
				// drawn, fully transparent.
				mEffectAlphaValue=0;
			}

			mEffectPaint.setAlpha(mEffectAlphaValue);
			postInvalidate();
		}
	};
	
	private void startSmoothProgress()
	{
		if (!mIsSmoothProgressing)
		{
			mIsSmoothProgressing = true;
			mHandler.removeCallbacks(mSmoothScrollRunable);
			mHandler.postDelayed(mSmoothScrollRunable,10);
		}
	}

	private void endSmoothProgress()
	{
		mIsSmoothProgressing = false;
		mHandler.removeCallbacks(mSmoothScrollRunable);
	}
	
	public void clearSmoothProgress()
	{
		mSmoothProgress = 0;
		cancelSmoothProgress();
	}
	
	private void cancelSmoothProgress()
	{
		if (mIsSmoothProgressing)
		{
			mIsSmoothProgressing = false;
			mHandler.removeCallbacks(mSmoothScrollRunable);
		}
	}
	
	private Runnable mSmoothScrollRunable=new Runnable()
	{
		@Override
		public void run()
		{
			if (mSmoothProgress == mProgress)
			{
				mIsSmoothProgressing = false;
			}
			else
			{
				if (mSmoothProgress != mProgress)
				{
					// Steps a fifth of the remaining gap, rounded up: from 0 toward 50 the value
					// goes 10, 18, 25 and so on.
					float acceletor = (float) Math.ceil((Math.abs(mProgress-mSmoothProgress)/5.0f));
					
					if(mProgress<mSmoothProgress)
						acceletor=-acceletor;
						
					mSmoothProgress+=acceletor;
				}			
			}
			
			if(mIsSmoothProgressing)
			{
				if (mProgress == Math.floor(mSmoothProgress))
				{
					mSmoothProgress=mProgress;
				}
				mHandler.postDelayed(mSmoothScrollRunable,10);
			}
			else
			{
				endSmoothProgress();
			}
			
			postInvalidate();
		}
	};
}
