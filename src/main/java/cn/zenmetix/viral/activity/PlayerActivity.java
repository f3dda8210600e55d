/*
 * Plays a recorded video in a VideoView with an overlay clip layered above it in an
 * OverlayVideoView, plus a seek bar, caption images and a play button in a separate translucent
 * window added through WindowManager. Each view prepares on its own; each prepared callback sets
 * its ready flag and calls startPlay, which does nothing until both flags are set. A Handler task
 * reads the overlay position every 500 ms into the seek bar. A user seek moves the overlay first,
 * and the video then follows the overlay's reported position. onPause stops both views, and
 * onResume sets the video path again so it prepares anew.
 */
package cn.zenmetix.viral.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.manager.CaptionManager;
import cn.zenmetix.viral.view.OverlayVideoView;

import java.io.File;

public class PlayerActivity extends Activity {

  /**
   * Playback position in milliseconds, shared by the seek bar listener, the polling task and the
   * overlay's prepared callback, which restores the bar and the video from it.
   */
  private int currentPosition = 0;

  /**
   * Both flags must be true before startPlay starts anything.
   */
  private boolean videoViewReady = false;
  private boolean overlayVideoViewReady = false;
  
  private VideoView videoView;
  private OverlayVideoView overlayVideoView;
  private CaptionManager mCaptionManager;
  private VideoData mVideoData;
  private OverlayData mOverlayData;
  private SeekBar seekBar;
  private Handler handler;

  /**
   * Inflated from layout_player_frame and shown in its own window; holds the seek bar, caption
   * images and play button.
   */
  private View frame;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Keeps the display on while this activity's window is visible.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(savedInstanceState);

    // INTENT
    Intent intent = getIntent();
    if (intent.hasExtra(VideoData.INTENT_FILTER)) {
      mVideoData = (VideoData) intent.getSerializableExtra(VideoData.INTENT_FILTER);
      // The overlay is chosen by the episode id of the video being played.
      mOverlayData = OverlayData.getOverlayData(mVideoData.getEpisodeId());

      // finish() only asks for the activity to close, so the rest of onCreate still runs after
      // either toast.
      File file = new File(mOverlayData.getOverlayPath(this));
      if (!file.exists()) {
        Toast.makeText(getApplicationContext(), "No have overlay", Toast.LENGTH_SHORT).show();
        finish();
      }
      file = new File(mVideoData.getVideoPath());
      if (!file.exists()) {
        Toast.makeText(getApplicationContext(), "No have video", Toast.LENGTH_SHORT).show();
        finish();
      }
    }
    
    LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setContentView(inflater.inflate(R.layout.layout_player, null));
    // The overlay layout is stacked over the player layout and fills the parent.
    addContentView(inflater.inflate(R.layout.layout_overlay_player, null), new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The overlay view must be set up before loadFrameLayout, which passes it to CaptionManager,
    // and the frame must exist before addFrameLayout adds it to the window.
    initializeVideoView();
    initializeOverlayVideoView();
    loadFrameLayout();
    addFrameLayout();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Setting the path on every resume makes the VideoView prepare again; its prepared listener
    // then seeks and retries startPlay.
    videoView.setVideoPath(mVideoData.getVideoPath());
  }

  @Override
  protected void onPause() {
    super.onPause();

    stopPlay();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The frame was added straight to WindowManager, so it has to be removed here or the window
    // outlives the activity.
    removeFrameLayout();
    mCaptionManager.release();
    overlayVideoView.close();
  }

  public void onBackButton(View view) {
    if (videoView.isPlaying())
      videoView.stopPlayback();

    finish();
  }

  public void onPlayStopButton(View view) {
    if (videoView.isPlaying())
      stopPlay();
    else
      startPlay();

    // If startPlay could not start because a view was not ready, the button stays unselected.
    view.setSelected(videoView.isPlaying());
  }

  public void onMyVideoButton(View view) {
    finish();
  }

  private void loadFrameLayout() {
    final LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    frame = inflater.inflate(R.layout.layout_player_frame, null);

    ImageView playCaption = (ImageView) frame.findViewById(R.id.playCaption);
    ImageView playEndingCut = (ImageView) frame.findViewById(R.id.playEndingCut);
    ImageView playLogoCut = (ImageView) frame.findViewById(R.id.playLogoCut);

    mCaptionManager =
        new CaptionManager(overlayVideoView, mOverlayData, playCaption, playEndingCut, playLogoCut);

    seekBar = (SeekBar) frame.findViewById(R.id.seekBar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        currentPosition = seekBar.getProgress();
        // The slider is in milliseconds and the overlay takes seconds; the overlay returns the
        // seconds it actually reached, and the video follows that. For example, progress 12345
        // becomes 12.345, and a result of 12.0 puts the video and currentPosition at 12000.
        double seekedSeconds = overlayVideoView.seekTo(currentPosition / 1000.0f);
        videoView.seekTo((int) (seekedSeconds * 1000.0));
        currentPosition = (int) (seekedSeconds * 1000.0);
        startSeekbarTask();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling is stopped during a drag so it does not move the thumb under the finger.
        stopSeekbarTask();
      }
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }
    });
  }

  private void initializeVideoView() {
    videoView = (VideoView) findViewById(R.id.videoView);
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        videoViewReady = true;
        // The video prepares from its start on every resume, so it is put where the overlay is.
        videoView.seekTo((int) (overlayVideoView.getCurrentPosition() * 1000.0));
        startPlay();
      }
    });
  }

  private void initializeOverlayVideoView() {
    overlayVideoView = (OverlayVideoView) findViewById(R.id.surfaceView);
    overlayVideoView.setVideoPath(mOverlayData.getOverlayPath(this));
    overlayVideoView.setOnPreparedListener(new OverlayVideoView.OnPreparedListener() {
      @Override
      public void onPrepared() {
        // The callback touches views, so its work is posted to the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            double duration = overlayVideoView.getDuration();
            // The bar's units are milliseconds, so a 42.5 second overlay gives a maximum of 42500.
            int intDuration = (int) (duration * 1000.0);
            seekBar.setMax(intDuration);
            seekBar.setProgress(currentPosition);

            videoView.seekTo(currentPosition);
            overlayVideoViewReady = true;
            startPlay();
          }
        });
      }
    });
    overlayVideoView.setOnCompletionListener(new OverlayVideoView.OnCompletionListener() {
      public void onCompletion() {
        // On overlay end both views rewind to 0, the bar resets, captions end and polling stops;
        // with auto-finish set the activity then closes.
        overlayVideoView.seekTo(0);
        videoView.pause();
        videoView.seekTo(0);
        seekBar.setProgress(0);
        mCaptionManager.endCaption();
        stopSeekbarTask();
        stopPlay();
        frame.findViewById(R.id.playButton).setSelected(false);

        if (mVideoData.isAutoFinish())
          finish();
      }
    });
  }

  private void addFrameLayout() {
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    LayoutParams param = new LayoutParams();
    param.height = LayoutParams.MATCH_PARENT;
    param.width = LayoutParams.MATCH_PARENT;
    // Translucent so the video shows through; not focusable, so this window never takes key input
    // focus.
    param.format = PixelFormat.TRANSLUCENT;
    param.type = LayoutParams.TYPE_APPLICATION;
    param.flags =
        LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_NOT_FOCUSABLE;
    wm.addView(frame, param);
  }

  private void removeFrameLayout() {
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    wm.removeView(frame);
  }

  private void startPlay() {
    // If one view is not ready yet, its later prepared callback calls this again.
    if (videoViewReady && overlayVideoViewReady) {
      overlayVideoView.start();
      videoView.start();
      startSeekbarTask();
      mCaptionManager.startCaption();

      frame.findViewById(R.id.playButton).setSelected(true);
    }
  }

  private void stopPlay() {
    // Only a view that is playing is paused.
    if (videoView.isPlaying()) {
      videoView.pause();
    }
    if (overlayVideoView.isPlaying()) {
      overlayVideoView.pause();
    }
    stopSeekbarTask();
    frame.findViewById(R.id.playButton).setSelected(false);
  }

  private void startSeekbarTask() {
    // Clears any previous task first so only one polling loop runs.
    stopSeekbarTask();
    handler = new Handler();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        double position = overlayVideoView.getCurrentPosition();
        // For example, an overlay position of 7.25 seconds sets progress to 7250.
        currentPosition = (int) (position * 1000.0);
        seekBar.setProgress(currentPosition);
        handler.postDelayed(this, 500);
      }
    };
    handler.postDelayed(runnable, 500);
  }

  private void stopSeekbarTask() {
    if (handler != null) {
      // Drops pending what-0 messages on this handler, then the reference, so the next start
      // builds a fresh one.
      handler.removeMessages(0);
      handler = null;
    }
  }
}
