/*
 * Shows three overlay themes in a carousel, and its action button either records with the selected
 * overlay or downloads that overlay first. Downloads run through FileDownLoader, which reports
 * progress, completion or failure as messages to mDownloadHandler; these swap between the progress
 * group and the button. A successful recording that returns VideoData is passed straight to
 * PlayerActivity, and returning from the player opens the side menu on its my-video view.
 * refreshActionButton picks the button art from the selected episode and whether its overlay file
 * already exists.
 */
package cn.zenmetix.viral.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.adapter.ThemeSelectAdapter;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.fragment.SidemenuFragment;
import cn.zenmetix.viral.http.FileDownLoader;
import cn.zenmetix.viral.view.carousel.CarouselView;

import java.util.ArrayList;

public class ThemeSelectActivity extends FragmentActivity {

  /**
   * Request codes that tell onActivityResult whether recording or playback has returned.
   */
  private static final int REQUEST_RECODE = 1;
  private static final int REQUEST_PLAY = 2;

  private Button mActionButton;
  private View mProgressGroupView;
  private ProgressBar mProgressBar;
  private TextView mProgressTextView;
  private CarouselView mCarouselView;

  private ThemeSelectAdapter mAdapter;
  private ArrayList<OverlayData> mOverlayDataList;
  private FileDownLoader mFileDownLoader;

  private SidemenuFragment mSidemenuFragment;

  /**
   * Selecting and clicking an item both refresh the button so its art matches the centred theme.
   */
  private CarouselView.OnCarouselItemSelectListener mItemSelectListener = new CarouselView.OnCarouselItemSelectListener() {
    @Override
    public void onSelectItem(int position) {
      refreshActionButton();
    }

    @Override
    public void onClickItem(int position) {
      refreshActionButton();
    }
  };

  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.activity_theme_select_Button_home:
          finish();
          break;

        case R.id.activity_theme_select_Button_menuOpen:
          openSideMenu();
          break;

        case R.id.activity_theme_select_Button_action:
          int index = mCarouselView.getSelectIndex();
          // The adapter holds mOverlayDataList, so this index points at the same item
          // refreshActionButton reads.
          OverlayData overlayData = mAdapter.getItem(index);
          // An overlay already on disk starts recording; otherwise it is downloaded to the path
          // recording will later read.
          if (overlayData.existOverlayVideo(ThemeSelectActivity.this)) {

            Intent intent = new Intent(ThemeSelectActivity.this, CamcoderActivity.class);
            intent.putExtra(OverlayData.INTENT_FILTER, overlayData);
            startActivityForResult(intent, REQUEST_RECODE);
          } else {
            // The progress group takes the button's place for the length of the download.
            mProgressGroupView.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.GONE);
            mProgressBar.setProgress(0);
            mProgressTextView.setText("0%");
            mFileDownLoader = new FileDownLoader(mDownloadHandler);
            mFileDownLoader.startDownload(overlayData.getDownloadURL(),
                overlayData.getOverlayPath(ThemeSelectActivity.this));
          }
          break;

        case R.id.activity_theme_select_Button_left:
          mCarouselView.moveToPrev();
          break;

        case R.id.activity_theme_select_Button_right:
          mCarouselView.moveToNext();
          break;

        default:
          break;
      }
    }
  };

  /**
   * Created as a field while the activity is built on the main thread, so messages arrive on the
   * main looper and may update views.
   */
  private final Handler mDownloadHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Only codes 1, 2 and 4 are acted on; any other code is ignored.
      switch (msg.what) {
        // downloading, arg1 holds the percentage
        case 1: {
          // The bar's maximum is 100, so arg1 of 37 fills 37 percent and shows "37%".
          int completed = msg.arg1;
          mProgressBar.setProgress(completed);
          mProgressTextView.setText(new StringBuilder().append(completed).append("%").toString());
          break;
        }
        // finished
        case 2:
          // The file now exists, so the refresh switches the button to its start art.
          refreshActionButton();
          mProgressGroupView.setVisibility(View.GONE);
          mActionButton.setVisibility(View.VISIBLE);
          break;

        // failed
        case 4:
          // On failure the button returns with its download art unchanged.
          Toast.makeText(ThemeSelectActivity.this, "Download fail", Toast.LENGTH_SHORT).show();
          mProgressGroupView.setVisibility(View.GONE);
          mActionButton.setVisibility(View.VISIBLE);
          break;
      }
      return false;
    }
  });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_theme_select);

    findViewById(R.id.activity_theme_select_Button_home).setOnClickListener(mClickListener);
    findViewById(R.id.activity_theme_select_Button_menuOpen).setOnClickListener(mClickListener);
    mActionButton = (Button) findViewById(R.id.activity_theme_select_Button_action);
    mActionButton.setOnClickListener(mClickListener);
    findViewById(R.id.activity_theme_select_Button_left).setOnClickListener(mClickListener);
    findViewById(R.id.activity_theme_select_Button_right).setOnClickListener(mClickListener);

    // Episode ids are listed as 3, 1, 2; selecting index 1 starts on episode 1 in the middle.
    mOverlayDataList = new ArrayList<>(3);
    mOverlayDataList.add(OverlayData.getOverlayData(3));
    mOverlayDataList.add(OverlayData.getOverlayData(1));
    mOverlayDataList.add(OverlayData.getOverlayData(2));
    
    mCarouselView = (CarouselView) findViewById(R.id.activity_theme_select_CarouselView);
    mCarouselView.setGravity(Gravity.BOTTOM);
    mAdapter = new ThemeSelectAdapter(this, mOverlayDataList);
    mCarouselView.setOnItemSelectListner(mItemSelectListener);
    mCarouselView.setAdapter(mAdapter);
    mCarouselView.setImageSpace(0);
    mCarouselView.setSelectIndex(1);

    mProgressBar = (ProgressBar) findViewById(R.id.activity_theme_select_AlraliaProgressBar);
    mProgressBar.setMax(100);

    mProgressTextView = (TextView) findViewById(R.id.activity_theme_select_TextView_progress);
    // The progress text and group stay empty and hidden until a download begins.
    mProgressTextView.setText("");

    mProgressGroupView = findViewById(R.id.activity_theme_select_LinearLayout_progress);
    mProgressGroupView.setVisibility(View.GONE);
  }

  @Override
  protected void onDestroy() {
    mAdapter.release();
    // A download still running is cancelled before the activity goes away.
    if (mFileDownLoader != null) {
      mFileDownLoader.cancelDownload();
      mFileDownLoader.release();
    }

    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Only a successful recording that returns VideoData opens the player, with that same data.
      case REQUEST_RECODE:
        if (RESULT_OK == resultCode) {
          if (data.hasExtra(VideoData.INTENT_FILTER)) {
            VideoData videoData = (VideoData) data.getSerializableExtra(VideoData.INTENT_FILTER);
            Intent intent = new Intent(ThemeSelectActivity.this, PlayerActivity.class);
            intent.putExtra(VideoData.INTENT_FILTER, videoData);
            startActivityForResult(intent, REQUEST_PLAY);
          }
        }
        break;
      // Returning from the player opens the side menu whatever the result code.
      case REQUEST_PLAY:
        openSideMenuWithMyVideo();
        break;
    }
  }

  private void refreshActionButton() {
    OverlayData overlayData = mOverlayDataList.get(mCarouselView.getSelectIndex());

    // Ids 1 to 3 each have a start and a download drawable; any other id leaves the background as
    // it was.
    switch (overlayData.episodeId) {
      case 1:
        // Face
        if (overlayData.existOverlayVideo(this)) {
          mActionButton.setBackgroundResource(R.drawable.btn_startface_selector);
        } else {
          mActionButton.setBackgroundResource(R.drawable.btn_face_down_selector);
        }
        break;
      case 2:
        // Body
        if (overlayData.existOverlayVideo(this)) {
          mActionButton.setBackgroundResource(R.drawable.btn_startbody_selector);
        } else {
          mActionButton.setBackgroundResource(R.drawable.btn_body_down_selector);
        }
        break;
      case 3:
        // award
        if (overlayData.existOverlayVideo(this)) {
          mActionButton.setBackgroundResource(R.drawable.btn_startaward_selector);
        } else {
          mActionButton.setBackgroundResource(R.drawable.btn_award_down_selector);
        }
        break;
    }
  }

  private void openSideMenu() {
    FragmentManager fm = getSupportFragmentManager();

    mSidemenuFragment = new SidemenuFragment();
    // Pops the top back-stack entry, which is the earlier side menu if one is open, before a new
    // one is added.
    fm.popBackStack();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.activity_theme_select_FrameLayout_sidemenu, mSidemenuFragment, "SidemenuFragment")
        .addToBackStack("SidemenuFragment").commit();
  }

  private void openSideMenuWithMyVideo() {
    openSideMenu();
    // Depends on openSideMenu having just assigned mSidemenuFragment.
    mSidemenuFragment.openMyVideo();
  }
}
