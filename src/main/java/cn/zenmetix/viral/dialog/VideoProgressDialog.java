/*
 * Dimmed full-screen dialog that counts its shown number up toward the latest progress one step
 * per 100 ms and tells a delegate when the count reaches the maximum. setProgress only raises the
 * target and starts the handler. dismiss and cancel drop pending steps and null the handler, so
 * later calls schedule nothing.
 */
package cn.zenmetix.viral.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenmetix.viral.R;

public class VideoProgressDialog extends DimDialog {
	private int mProgress;
	private int mMax;
	private VideoProgressDialogDelegate mDelegate;
	private TextView mProgressTextView;
	/**
	 * The value currently shown, which trails mProgress and never exceeds it.
	 */
	private int mSmoothProgress;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mSmoothProgress < mProgress) {
				++mSmoothProgress;
				int pecent = (int)(mSmoothProgress / (float)mMax * 100);
				mProgressTextView.setKeepScreenOn(true);
				// Shows the bare number with no percent sign. With max 100, moving from 0 to a
				// target of 30 takes 30 steps, about three seconds.
				mProgressTextView.setText(String.valueOf(pecent));

				sendEmptyMessageDelayed(-1, 100);
			}
			if (mSmoothProgress >= mMax && mDelegate != null) {
				mDelegate.onComplete();
			}
			if (mHandler == null ) {
				removeMessages(-1);
			}
			super.handleMessage(msg);
		}
	};

	public interface VideoProgressDialogDelegate {
		void onComplete();
	}
	public VideoProgressDialog(Context context) {
		super(context);

		View view = View.inflate(context, R.layout.dialog_video_progress, null);
		mProgressTextView = (TextView)view.findViewById(R.id.dialog_video_progress_TextView);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setContentView(view, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));

		mMax = 100;
	}

	public void setDelegate(VideoProgressDialogDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void dismiss() {

		if (mHandler != null) {
			mHandler.removeMessages(-1);
			mHandler = null;
		}
		super.dismiss();
	}
	@Override
	public void cancel() {
		if (mHandler != null) {
			mHandler.removeMessages(-1);
			mHandler = null;
		}
		super.cancel();
	}

	public void setProgress(int progress) {
		// Values not above the current target are ignored, so progress never moves backward.
		if (mProgress < progress) {
			mProgress = progress;
			// Starts the loop only if no step is already pending, so repeated calls do not start
			// parallel chains.
			if (mHandler != null && !mHandler.hasMessages(-1)) {
				mHandler.sendEmptyMessage(-1);
			}
		}
	}

	public int getProgress() {
		return mProgress;
	}

	public int getMax() {
		return mMax;
	}
}
