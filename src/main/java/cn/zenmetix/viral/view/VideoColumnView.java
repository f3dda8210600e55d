/*
 * Shows one video tile: a thumbnail loaded through BitmapLoader, an overlay image chosen from
 * OverlayData by the video's episode id, and play and delete buttons. Clicks go to the delegate
 * together with the VideoData bound last, and the mode decides whether the delete button is shown.
 * setVideoData reloads images only when the data changes, while setMode and setVideoData both
 * reapply the button visibility.
 */
package cn.zenmetix.viral.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.manager.BitmapLoader;

public class VideoColumnView extends FrameLayout{
    /**
     * Mode values for setMode; MODE_DELETE shows the delete button, and MODE_NORMAL hides it.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_DELETE = 1;

    private VideoData mVideoData;
    private ImageView mThumbnailImageView;
    private ImageView mOverlayImageView;
    private View mDeleteButton;
    private int mMode;
    private VideoColumnViewDelegate mDelegate;

    public VideoColumnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VideoColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoColumnView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        // Inflated without a parent and then added, so the layout becomes the only child of this
        // frame.
        View v =  View.inflate(context, R.layout.column_video, null);
        mThumbnailImageView = (ImageView)v.findViewById(R.id.column_video_ImageView_thumbnail);
        mOverlayImageView = (ImageView)v.findViewById(R.id.column_video_ImageView_overlay);
        v.findViewById(R.id.column_video_Button_play).setOnClickListener(mClickListener);
        mDeleteButton = v.findViewById(R.id.column_video_Button_delete);
        mDeleteButton.setOnClickListener(mClickListener);

        addView(v);
    }

    public void setMode(int mode){
        mMode = mode;
        refreshButtonByMode();
    }

    public void setDelegate(VideoColumnViewDelegate delegate){
        mDelegate = delegate;
    }

    /**
     * A null argument is ignored. Data equal to the current data skips reloading, and a new
     * thumbnail load first cancels any earlier load for the same ImageView.
     */
    public void setVideoData(VideoData videoData){
        if(videoData != null){
            if(!videoData.equals(mVideoData)){
                mVideoData = videoData;
                OverlayData data = OverlayData.getOverlayData(mVideoData.getEpisodeId());
                mOverlayImageView.setImageResource(data.getThumbnailOverlay());
                BitmapLoader bitmapLoader = BitmapLoader.getInstance();
                bitmapLoader.cancelLoad(mThumbnailImageView);
                bitmapLoader.loadBitmap(mThumbnailImageView, mVideoData.getThumbnailPath(), null);
            }
            refreshButtonByMode();
        }
    }

    /**
     * Only the thumbnail is cleared; mVideoData is kept, so a later setVideoData with equal data
     * will not reload the thumbnail.
     */
    public void clearView(){
        mThumbnailImageView.setImageDrawable(null);
    }

    /**
     * Any mode other than the two constants leaves the button visibility unchanged.
     */
    private void refreshButtonByMode(){
        switch(mMode){
            case MODE_NORMAL:
                mDeleteButton.setVisibility(View.GONE);
                break;
            case MODE_DELETE:
                mDeleteButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by view id; clicks are dropped when no
     * delegate is set, and mVideoData is still null if no data was ever bound.
     */
    public View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null){
                switch (v.getId()){
                    case R.id.column_video_Button_play:
                        mDelegate.onClickPlayButton(mVideoData);
                        break;
                    case R.id.column_video_Button_delete:
                        mDelegate.onClickDeleteButton(mVideoData);
                        break;
                }
            }
        }
    };

    public interface VideoColumnViewDelegate{
        void onClickPlayButton(VideoData videoData);
        void onClickDeleteButton(VideoData videoData);
    }
}
