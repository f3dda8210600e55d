/*
 * Records camera video in step with a bundled overlay clip. The camera preview sits below the
 * overlay player, and a guide frame is added as its own window above both. The record button
 * starts and pauses camera capture and overlay playback together, so a take can be built from
 * several segments; re-record discards them and rewinds the overlay. When the overlay completes,
 * the Camcoder merges the segments on a worker thread while a progress dialog fills, then a
 * thumbnail is cut and the video is stored through DBAdapter and set as the activity result. The
 * flag recording means capturing now, and recordStart means some segment was taken since the last
 * reset.
 */
package cn.zenmetix.viral.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.database.DBAdapter;
import cn.zenmetix.viral.dialog.GuideVideoDialog;
import cn.zenmetix.viral.dialog.VideoProgressDialog;
import cn.zenmetix.viral.manager.CaptionManager;
import cn.zenmetix.viral.manager.EventTrackingManager;
import cn.zenmetix.viral.utils.MovieUtil;
import cn.zenmetix.viral.utils.Trace;
import cn.zenmetix.viral.view.Camcoder;
import cn.zenmetix.viral.view.OverlayVideoView;

import java.io.File;

/**
 * 录像与覆盖视频同时显示的录制画面
 */
public class CamcoderActivity extends Activity {
    // Camcoder相关.
    private OverlayVideoView mOverlayVideoView;
    private Camcoder mCamcoder;

    // Overlay 相关.
    private OverlayData mOverlayData;

    /**
     * Set when the overlay reaches its stop position; while true, starting a recording sends no
     * record event. Re-record clears it.
     */
    private boolean mEndingCut;
    /**
     * Becomes true on the first onResume, so the guide dialog is shown once per activity instance.
     */
    private boolean mFirstResume;
    /**
     * Lock view inside the frame window, hidden only when the guide dialog reports a start click.
     */
    private View mLockView;
    private GuideVideoDialog mGuideVideoDialog;

    private ImageView mGuideImageView;
    private View mFrame;
    private Button mCameraSwitchButton;
    private ImageView mFirstCutImageView;
    /**
     * Created on the first overlay completion; while non-null, a later completion starts no second
     * merge.
     */
    private VideoProgressDialog mVideoProgressDialog;
    // 是否正在录像中.
    private boolean recording = false;
    // 是否已开始录制.
    private boolean recordStart = false;

    private CaptionManager mCaptionManager;

    /**
     * Lets only the first of the thumbnail callbacks save the video and set the result.
     */
    private boolean mIsSaved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keep-screen-on is set on the window before anything else, so it covers the whole life of
        // this screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // 接收意向数据，并对其进行处理.
        Intent receivedIntent = getIntent();
        // Without the overlay extra, or when its file is absent, the activity finishes before any
        // view is built, so onDestroy and finish must cope with unset fields.
        if (receivedIntent.hasExtra(OverlayData.INTENT_FILTER)) {
            mOverlayData = (OverlayData) receivedIntent.getSerializableExtra(OverlayData.INTENT_FILTER);
            File file = new File(mOverlayData.getOverlayPath(this));
            if (!file.exists()) {
                Trace.Error("Zenmetix", "overlayVideo file is not exist.");
                finish();
                return;
            }
        } else {
            Trace.Error("Zenmetix", "overlayVideoPath is empty.");
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.layout_camcoder);
        // The overlay player layout is stacked over the camera layout at full size, so the overlay
        // video draws on top of the preview.
        addContentView(inflater.inflate(R.layout.layout_overlay_player, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 相机的初始化处理.
        initializeCamcoder();
        // Both views must exist before loadFrameLayout, since the CaptionManager built there takes
        // mOverlayVideoView.
        initializeOverlayVideoView();

        // 显示画面上方Guide相关处理.
        loadFrameLayout();
        // The frame is added through WindowManager rather than the content view, so it floats
        // above the overlay and must be removed by hand in onDestroy.
        addFrameLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mFirstResume) {
            mFirstResume = true;
            // Posted so the guide dialog is created after this onResume call has returned rather
            // than inside it.
            mFrame.post(new Runnable() {
                @Override
                public void run() {
                    mGuideVideoDialog = new GuideVideoDialog(CamcoderActivity.this, mOverlayData);
                    mGuideVideoDialog.setDelegate(mGuideDelegate);
                    mGuideVideoDialog.show();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen pauses capture and the overlay together so they stay in step when
        // recording resumes.
        if (recording) {
            pauseRecord();
        }

        // The guide is dismissed here; because mFirstResume is already set, the next resume does
        // not show it again.
        if (mGuideVideoDialog != null) {
            mGuideVideoDialog.dismiss();
            mGuideVideoDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Both are left unset when onCreate finished early for want of an overlay.
        if (mFrame != null) {
            removeFrameLayout();
        }

        if (mCaptionManager != null) {
            mCaptionManager.release();
        }

        if (mOverlayVideoView != null) {
            mOverlayVideoView.close();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Once any segment has been taken, leaving pauses recording and asks for confirmation;
        // only OK calls the real Activity.finish. Paths that must leave without asking clear
        // recordStart first.
        if (recordStart) {
            pauseRecord();

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.DIALOG_MESSAGE_RECORDING_EXIT))
                    .setNegativeButton(getString(R.string.DIALOG_BUTTON_CANCEL), null)
                    .setPositiveButton(getString(R.string.DIALOG_BUTTON_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CamcoderActivity.super.finish();
                        }
                    })
                    .create().show();
        } else {
            super.finish();
        }
    }

    /**
     * 点击退出按钮
     *
     * @param view
     */
    public void onBackButton(View view) {
        finish();
    }

    /**
     * 点击重拍按钮
     *
     * @param view
     */
    public void onRerecordButton(View view) {
        // Paused before the question so nothing is captured while the dialog is open; Cancel
        // leaves it paused.
        if (recording) {
            pauseRecord();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.DIALOG_MESSAGE_RERECORD);
        alert.setNegativeButton(R.string.DIALOG_BUTTON_CANCEL, null);
        alert.setPositiveButton(R.string.DIALOG_BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the first-cut and guide images, hides the overlay, discards the
                // recorded segments, ends captions and rewinds the overlay to 0, so the next
                // record press begins a fresh take.
                resetGuideWithFirstCut();

                mOverlayVideoView.setVisibility(View.INVISIBLE);

                mCamcoder.clearFiles();
                mCaptionManager.endCaption();

                mOverlayVideoView.seekTo(0.0);

                mEndingCut = false;
                // Clearing recordStart means finish no longer asks for confirmation until
                // something is recorded again.
                recordStart = false;
            }
        });
        alert.show();
    }

    /**
     * 点击录制按钮
     *
     * @param view
     */
    public void onRecordButton(View view) {
        // Presses within 1500 ms of the last accepted one are ignored. Example: a press at 10000
        // ms toggles; one at 11200 ms (1200 ms later) returns early; one at 11600 ms toggles.
        final long LIMIT_TIME = 1500;

        long currentEventTime = System.currentTimeMillis();
        if (view.getTag() != null) {
            long lastEventTime = (Long) view.getTag();
            if (LIMIT_TIME > (currentEventTime - lastEventTime)) {
                return;
            }
        }

        if (recording) {
            pauseRecord();
        } else {
            startRecord();
        }

        // Only accepted presses update the tag, so rejected taps do not extend the blocking
        // window.
        view.setTag(currentEventTime);
    }

    /**
     * 点击提示按钮
     *
     * @param view
     */
    public void onTipButton(View view) {
        if (recording) {
            pauseRecord();
        }

        // This guide dialog gets no delegate and is not stored in mGuideVideoDialog, so onPause
        // does not dismiss it.
        new GuideVideoDialog(this, mOverlayData, true).show();
    }

    /**
     * 点击切换前后的相机
     *
     * @param view
     */
    public void onCameraSwitchButton(View view) {
        if (recording) {
            pauseRecord();
        }

        // Pausing first ends the current segment before the camera changes.
        mCamcoder.switchCamera();
    }

    /**
     * 录制过程中 Guide界面相关初期处理.
     */
    private void loadFrameLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes a separate window in addFrameLayout.
        mFrame = inflater.inflate(R.layout.layout_camcoder_frame, null);
        mLockView = mFrame.findViewById(R.id.recordLock);

        mGuideImageView = (ImageView) mFrame.findViewById(R.id.recordGuide);
        mFirstCutImageView = (ImageView) mFrame.findViewById(R.id.recordFirstCut);
        mCameraSwitchButton = (Button) mFrame.findViewById(R.id.cameraSwitchButton);

        ImageView captionImageView = (ImageView) mFrame.findViewById(R.id.recordCaption);
        ImageView endingCutImageView = (ImageView) mFrame.findViewById(R.id.recordEndingCut);
        ImageView logoImageView = (ImageView) mFrame.findViewById(R.id.recordLogoCut);

        // The caption, ending-cut and logo images come from the frame and go to CaptionManager
        // with the overlay view, which must already be set.
        mCaptionManager = new CaptionManager(mOverlayVideoView, mOverlayData, captionImageView, endingCutImageView, logoImageView);

        resetGuideWithFirstCut();
    }

    /**
     * 重新设置第一次CUT.
     */
    private void resetGuideWithFirstCut() {
        mFirstCutImageView.setVisibility(View.VISIBLE);
        mGuideImageView.setVisibility(View.VISIBLE);

        // Images are chosen for episodes 1, 2 and 3; any other id leaves the views with their
        // current images.
        switch (mOverlayData.episodeId) {
            case 1:
                mFirstCutImageView.setImageResource(R.drawable.face_first_cut);
                mGuideImageView.setImageResource(R.drawable.guideline_face1);
                break;
            case 2:
                mFirstCutImageView.setImageResource(R.drawable.body_first_cut);
                mGuideImageView.setImageResource(R.drawable.guideline_icon);
                break;
            case 3:
                mFirstCutImageView.setImageResource(R.drawable.award_first_cut);
                mGuideImageView.setImageResource(R.drawable.guideline_icon);
                break;
            default:
                break;
        }
    }

    /**
     * Camera 初始化.
     */
    private void initializeCamcoder() {
        mCamcoder = (Camcoder) findViewById(R.id.camcoderView);

        // Recording is 640x480 without sound into the app's external files directory; episode 1
        // uses the front camera and every other episode the rear one.
        mCamcoder.setRecordingWidth(640);
        mCamcoder.setRecordingHeight(480);
        mCamcoder.setRecordSound(false);
        mCamcoder.setSaveDirectory(getExternalFilesDir(null).getAbsolutePath());
        mCamcoder.setRearCamera(mOverlayData.episodeId != 1);
    }

    /**
     * 视频显示初始化.
     */
    private void initializeOverlayVideoView() {
        mOverlayVideoView = (OverlayVideoView) findViewById(R.id.surfaceView);
        // Hidden until recording starts, so only the camera preview shows before that.
        mOverlayVideoView.setVisibility(View.INVISIBLE);
        mOverlayVideoView.setVideoPath(mOverlayData.getOverlayPath(this));
        mOverlayVideoView.setOnCompletionListener(new OverlayVideoView.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // When the overlay ends, capture and the camera preview both stop before the merge
                // begins.
                pauseRecord();
                mCamcoder.stopPreview();

                // Only the first completion opens the progress dialog and starts a merge.
                if(mVideoProgressDialog == null) {
                    mCaptionManager.endCaption();

                    mVideoProgressDialog = new VideoProgressDialog(CamcoderActivity.this);
                    // Not cancelable, so the user cannot back out of the dialog while merging
                    // runs.
                    mVideoProgressDialog.setCancelable(false);
                    mVideoProgressDialog.setDelegate(new VideoProgressDialog.VideoProgressDialogDelegate() {
                        @Override
                        public void onComplete() {
                            // Cleared before finish so the exit confirmation is skipped after a
                            // save.
                            recordStart = false;
                            mVideoProgressDialog.dismiss();

                            finish();
                        }
                    });

                    mVideoProgressDialog.show();

                    // Merging runs off the UI thread; its progress and result come back through
                    // mOnFinishRecordFile, which hops to the UI thread itself where needed.
                    new Thread() {
                        @Override
                        public void run() {
                            mCamcoder.getRecordedFilePath(mOnFinishRecordFile);
                        }
                    }.start();
                }
            }

        });

        mOverlayVideoView.setOnStopListener(mStopListener);

        // Stop positions per episode, in the units setStopPosition takes; any other id sets none
        // here.
        switch (mOverlayData.episodeId) {
            case 1:
                mOverlayVideoView.setStopPosition(31.3);
                break;
            case 2:
                mOverlayVideoView.setStopPosition(25.0);
                break;
            case 3:
                mOverlayVideoView.setStopPosition(30.0);
                break;
            default:
                break;
        }
    }

    /**
     * 显示保存视频进度百分比
     *
     * @param progress
     */
    private void setVideoProgress(final int progress) {
        // 主线程显示进度百分比
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is assigned in the completion handler before the merge thread starts,
                // so it exists by the time any progress arrives.
                mVideoProgressDialog.setProgress(progress);
            }
        });
    }

    /**
     * 显示录制时Guide相关画面.
     */
    private void addFrameLayout() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.height = WindowManager.LayoutParams.MATCH_PARENT;
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.format = PixelFormat.TRANSLUCENT;
        param.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // FLAG_NOT_FOCUSABLE keeps key input such as back going to the activity window below the
        // frame.
        param.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.addView(mFrame, param);
    }

    /**
     * 删除Frame显示.
     */
    private void removeFrameLayout() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.removeView(mFrame);
    }

    /**
     * 启动录制.
     */
    private void startRecord() {
        Trace.Error("startRecord");

        // 第一次CUT及相关显示让其隐藏效果.
        mFirstCutImageView.setVisibility(View.INVISIBLE);
        // 显示覆盖视频.
        mOverlayVideoView.setVisibility(View.VISIBLE);

        // The record button lives in the frame window, so it is looked up there; selected marks it
        // as recording.
        mFrame.findViewById(R.id.recordButton).setSelected(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Preparation runs on a worker thread; only when it succeeds are capture and
                    // overlay playback started together on the UI thread.
                    mCamcoder.prepareRecording();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCamcoder.startRecord();
                            mOverlayVideoView.start();

                            mGuideImageView.setImageDrawable(null);
                            // recordStart stays true across pauses until re-record or a finished
                            // save clears it.
                            recordStart = true;
                            recording = true;

                            mOverlayVideoView.setKeepScreenOn(true);

                            mCaptionManager.startCaption();

                            // Starts made after the overlay reached its stop position send no
                            // record event.
                            if (!mEndingCut) {
                                EventTrackingManager.sendEventRecord(CamcoderActivity.this);
                            }
                        }
                    });
                } catch (Exception e) {
                    // On a failed preparation a toast shows and the screen closes; if earlier
                    // segments set recordStart, finish asks for confirmation first.
                    Trace.Error(e.toString());

                    // Toast与对话框需要在主线程中显示.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.DIALOG_MESSAGE_RERECORD_FAIL, Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 暂停视频录制.
     */
    private void pauseRecord() {
        // Each step checks state first, so calling this while already paused only resets the
        // button and the flags.
        mFrame.findViewById(R.id.recordButton).setSelected(false);

        if (mCamcoder.isRecording()) {
            mCamcoder.stopRecord();
        }

        if (mOverlayVideoView.isPlaying()) {
            mOverlayVideoView.pause();
        }

        recording = false;

        mOverlayVideoView.setKeepScreenOn(false);
    }

    /**
     * 录像停止提示.
     */
    private OverlayVideoView.onStopListener mStopListener = new OverlayVideoView.onStopListener() {
        @Override
        public void onStop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Views change here, so the work runs on the UI thread: both streams pause,
                    // the ending cut is marked and the second face guide replaces the first.
                    pauseRecord();

                    mEndingCut = true;
                    mGuideImageView.setImageResource(R.drawable.guideline_face2);
                }
            });
        }
    };

    // ==============================================================================================
    // 录制完成后相关响应.
    // ==============================================================================================

    /**
     * 录制文件合成相关响应.
     */
    private Camcoder.OnRecordFileMergeListener mOnFinishRecordFile = new Camcoder.OnRecordFileMergeListener() {
        @Override
        public void onStartRecordFileMerge() {
            // Progress bands: 30 when merging starts, 30 to 90 during the merge, 99 after it and
            // 100 once the thumbnail step ends.
            setVideoProgress(30);
        }

        @Override
        public void onProgressRecordFileMerge(double progeress) {
            // Example: merge progress 0.5 gives 30 + 30 = 60; the int cast truncates, so 0.49
            // gives 30 + 29 = 59.
            setVideoProgress(30 + (int) (60 * progeress));
        }

        @Override
        public void onFinishRecordFileMerge(final String path) {
            // A null path means the merge failed: the progress dialog closes and an alert offers
            // only a way to leave.
            if (path == null) {
                // 合成文件时出现异常.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoProgressDialog.dismiss();

                        AlertDialog.Builder alert = new AlertDialog.Builder(CamcoderActivity.this);
                        alert.setMessage(getString(R.string.DIALOG_MESSAGE_RERECORD_FAIL));
                        alert.setPositiveButton(getString(R.string.DIALOG_BUTTON_OK4), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared so the exit confirmation is skipped, as after a save.
                                recordStart = false;
                                finish();
                            }
                        });
                        alert.create().show();
                    }
                });
                return;
            }

            setVideoProgress(99);

            // 保存thumbnail图片路径.
            String temp = getExternalFilesDir(null).getAbsolutePath();
            if (!path.endsWith(File.separator)) {
                temp += File.separator;
            }
            // The thumbnail file is named by the current time in milliseconds plus .png, in the
            // app's external files directory.
            temp += System.currentTimeMillis();
            temp += ".png";
            final String thumbnailPath = temp;
            // The thumbnail is cut at 120x90 from the merged video at the overlay's thumbnail
            // position.
            final int width = 120;
            final int height = 90;

            MovieUtil.saveFrame(path, thumbnailPath, mOverlayData.getThumbnailPosition(), width, height, new MovieUtil.OnCompleteThumbnailCreateListener() {
                @Override
                public void onFailThumbnailCreate() {
                    Trace.Error("100%%%%");
                    // If the thumbnail fails, the video is still saved, with an empty thumbnail
                    // path.
                    if (!mIsSaved) {
                        mIsSaved = true;
                        moveToPlayer(path, "");
                        setVideoProgress(100);
                    }
                }

                @Override
                public void onCompleteThumbnailCreate() {
                    Trace.Error("100%%%%");
                    if (!mIsSaved) {
                        mIsSaved = true;
                        moveToPlayer(path, thumbnailPath);
                        setVideoProgress(100);
                    }
                }
            });
        }
    };

    private GuideVideoDialog.GuideVideoDialogDelegate mGuideDelegate = new GuideVideoDialog.GuideVideoDialogDelegate() {
        @Override
        public void onClickStart(OverlayData overlayData) {
            mLockView.setVisibility(View.GONE);
        }
    };

    /**
     * 转向播放动画处理.
     *
     * @param videoPath
     * @param thumbnailPath
     */
    private void moveToPlayer(final String videoPath, final String thumbnailPath) {
        // Sets the result but does not finish; leaving happens in the progress dialog's onComplete
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 通过VideoData将视频的相关信息进行保存及传递.
                VideoData videoData = new VideoData();
                videoData.setVideoPath(videoPath);
                // The Camcoder frame rate is truncated to an int.
                videoData.setFrameRate((int) (mCamcoder.getFrameRate()));
                videoData.setThumbnailPath(thumbnailPath);
                videoData.setEpisodeId(mOverlayData.episodeId);

                // The row is inserted before setResult, and the same VideoData object is returned
                // under VideoData.INTENT_FILTER.
                DBAdapter dbAdapter = new DBAdapter(CamcoderActivity.this);
                dbAdapter.open();
                dbAdapter.insertVideoData(videoData);
                dbAdapter.close();

                Intent resultData = new Intent();
                resultData.putExtra(VideoData.INTENT_FILTER, videoData);
                setResult(RESULT_OK, resultData);
            }
        });
    }
}
