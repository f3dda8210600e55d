/*
 * Plays the sample video for an overlay episode from the app's assets inside a full-screen dim
 * dialog, then closes. Playback is driven by the surface: surfaceCreated builds a new MediaPlayer
 * on the holder and prepares it asynchronously, onPrepared starts it, and completion or a setup
 * error calls dismiss. Every dismiss, whether from either button, the end of the video or an
 * error, releases the player, detaches the surface callback and reports the episode to the
 * delegate's onClickStart.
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

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.utils.Trace;

import java.io.IOException;

public class GuideVideoDialog extends DimDialog {

	private GuideVideoDialogDelegate mDelegate;

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;

	private MediaPlayer mMediaPlayer;

	private OverlayData mOverlayData;

	private ImageView mLogoImageView;

	public GuideVideoDialog(Context context, OverlayData overlayData) {
		this(context, overlayData, false);
	}

	// ダイアログ
	public GuideVideoDialog(Context context, OverlayData overlayData,
			boolean withResume) {
		super(context);
		View view = View.inflate(context, R.layout.dialog_guide_video, null);

		// 「戻る」ボタンアクション追加
		View dismissButton = view
				.findViewById(R.id.dialog_guide_video_Button_dismiss);
		dismissButton.setOnClickListener(mClickListener);

		// スタートボタン
		View startButton = view
				.findViewById(R.id.dialog_guide_video_Button_start);
		startButton.setOnClickListener(mClickListener);

		// withResume only swaps the start button's background; it does not change playback.
		if (withResume) {
			startButton.setBackgroundResource(R.drawable.btn_resume_selector);
		}

		// SurfaceViewを取得
		mSurfaceView = (SurfaceView) view
				.findViewById(R.id.dialog_guide_video_SurfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		// Before Honeycomb a surface had to be set to push buffers for MediaPlayer to draw video
		// into it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);
		mSurfaceView.setKeepScreenOn(true);

		// ロゴを非表示
		mLogoImageView = (ImageView) view
				.findViewById(R.id.dialog_guide_video_ImageView_logo);
		mLogoImageView.setVisibility(View.INVISIBLE);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				dm.widthPixels, dm.heightPixels);
		setContentView(view, params);

		mOverlayData = overlayData;

		ImageView guideText = (ImageView) view
				.findViewById(R.id.dialog_guide_video_ImageView_text);
		guideText.setImageResource(overlayData.getGuideTextResId());
	}

	/**
	 * The player is released and the callback removed before the window goes away, and the
	 * delegate hears onClickStart on every close, not only when the start button is pressed.
	 */
	@Override
	public void dismiss() {
		releaseMediaPlayer();
		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
			mSurfaceHolder = null;
		}
		if (mDelegate != null) {
			mDelegate.onClickStart(mOverlayData);
		}
		super.dismiss();
	}

	public void setDelegate(GuideVideoDialogDelegate delegate) {
		mDelegate = delegate;
	}

	// クリックリスナー
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_guide_video_Button_dismiss:
				dismiss();
				break;
			case R.id.dialog_guide_video_Button_start:
				dismiss();
				break;
			}

		}
	};

	// 再生準備完了リスナー
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mMediaPlayer.start();
		}
	};

	// 終了リスナー
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// ロゴを表示
			mLogoImageView.setVisibility(View.VISIBLE);

			// ダイアログを閉じる
			dismiss();
		}
	};

	// サーフェイスリスナー
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here stops playback whenever the surface goes away, since the player has
			// nothing to draw on.
			Trace.Error("surfaceDestroyed");
			releaseMediaPlayer();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Any player left from an earlier surface is released first, so each new surface gets
			// exactly one fresh player.
			releaseMediaPlayer();
			mMediaPlayer = new MediaPlayer();
			AssetFileDescriptor movieDesc = null;

			try {
				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.setOnCompletionListener(mCompletionListener);
				mMediaPlayer.setOnPreparedListener(mPreparedListener);
				// The asset is chosen by getSampleName, for example sample_face.mp4 for episode 1;
				// the offset and length are passed because the descriptor covers a region of the
				// package file.
				movieDesc = getContext().getAssets().openFd(
						mOverlayData.getSampleName());
				mMediaPlayer.setDataSource(movieDesc.getFileDescriptor(),
						movieDesc.getStartOffset(), movieDesc.getLength());
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				dismiss();
				Trace.Error(e.toString());
			} finally {
				// The descriptor is closed whether setup succeeded or not; a failed close is
				// ignored.
				if (movieDesc != null) {
					try {
						movieDesc.close();
					} catch (IOException e) {
					}
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	};

	/**
	 * Stops, releases and clears the player; with no player it does nothing, so dismiss and the
	 * surface callbacks can call it in any order.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Implemented by the caller to continue once the guide closes, with the episode that was
	 * shown.
	 */
	public interface GuideVideoDialogDelegate {
		abstract void onClickStart(OverlayData overlayData);
	}
}
