/*
 * Full-screen, non-cancelable progress dialog that plays a looping video from the app assets on a
 * SurfaceView, with a percentage label. The media player exists only while the surface does.
 * Creating the surface builds and prepares a fresh player, asynchronous preparation starts it, and
 * destroying the surface or dismissing the dialog releases it. setProgress and setMax both redraw
 * the label from the stored pair. dismiss also detaches the surface callback so a later surface
 * event cannot rebuild the player.
 */
package cn.zenmetix.viral.dialog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.utils.Trace;

import java.io.IOException;

public class MinhoProgressDialog extends TranparentDialog {
	private int mProgress;
	private int mMax;
	private TextView mProgressTextView;

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Playback starts only after prepareAsync finishes, because start on an unprepared player is
	 * an invalid state.
	 */
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mMediaPlayer.start();
		}
	};
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			releaseMediaPlayer();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			// Frees any player left from an earlier surface so that two players never share the
			// display.
			releaseMediaPlayer();

			mMediaPlayer = new MediaPlayer();
			AssetFileDescriptor afd = null;
			try {

				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.setOnPreparedListener(mPreparedListener);
				mMediaPlayer.setLooping(true);

				afd = getContext().getAssets().openFd("loading.mp4");
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				mMediaPlayer.prepareAsync();

			} catch (Exception e) {
				// Any setup failure, such as a missing asset, closes the whole dialog instead of
				// leaving a blank surface.
				MinhoProgressDialog.this.dismiss();
				Trace.Error(e.toString());

			} finally {
				// The descriptor is closed in every case, because the player does not need it once
				// setDataSource has returned.
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	};
	@SuppressWarnings("deprecation")
	public MinhoProgressDialog(Context context) {
		super(context);
		View view = View.inflate(context, R.layout.dialog_minho_progress, null);
		mProgressTextView = (TextView)view.findViewById(R.id.dialog_minho_progress_TextView);

		SurfaceView sv = (SurfaceView)view.findViewById(R.id.dialog_minho_progress_SurfaceView);
		sv.setKeepScreenOn(true);
		mSurfaceHolder = sv.getHolder();
		// Before Honeycomb, a surface used for video must be set to push buffers, or playback
		// cannot draw to it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setContentView(view, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));
		setCancelable(false);
		// The default scale, so progress values read directly as percentages until setMax changes
		// it.
		mMax = 100;
	}

	public void setTextImage(int imageResId) {
		ImageView iv = (ImageView)findViewById(R.id.dialog_minho_progress_ImageView);
		iv.setImageResource(imageResId);
	}

	@Override
	public void dismiss() {
		releaseMediaPlayer();

		// Removing the callback stops a later surfaceCreated from building a player for a
		// dismissed dialog, and the null check lets dismiss run more than once.
		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
			mSurfaceHolder = null;
		}
		super.dismiss();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		refreshProgress();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setMax(int max) {
		mMax = max;
		refreshProgress();
	}

	public int getMax() {
		return mMax;
	}

	/**
	 * Clears the second image before showing, so the dialog appears without that picture.
	 */
	public void showWithOutSubText() {
		ImageView iv = (ImageView)findViewById(R.id.dialog_minho_progress_ImageView2);
		iv.setImageDrawable(null);
		super.show();
	}
	private void refreshProgress() {
		// The float division keeps fractions until the cast, which truncates them. For example,
		// progress 37 with max 200 gives 18.5, shown as 18%.
		int pecent = (int)(mProgress / (float)mMax * 100);
		mProgressTextView.setText(new StringBuilder().append(pecent).append("%").toString());
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

}
