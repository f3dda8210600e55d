/*
 * Swaps caption images and toggles an ending-cut image and a logo to follow the playback position
 * of an overlay video, using fixed time windows for each episode. startCaption shows the caption
 * view and starts a handler loop that rereads the position every 200 ms. endCaption removes the
 * queued message, which stops the loop, and hides the caption and ending-cut views. release ends
 * the loop and drops the handler.
 */
package cn.zenmetix.viral.manager;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.view.OverlayVideoView;

public class CaptionManager {

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * this manager. Every message uses what -1, the code endCaption removes.
     */
    private Handler          mCaptionHandler  = new Handler(){

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            refreshCaption();
            // Each handled message queues the next, so the refresh repeats every 200 ms until
            // endCaption removes the queued one.
            if(mCaptionHandler != null){
                mCaptionHandler.sendEmptyMessageDelayed(-1, 200);
            }
            super.handleMessage(msg);
        }

    };
    
    private OverlayVideoView mOverlayVideoView;
    private OverlayData      mOverlayData;
    private ImageView        mCaptionImageView;
    private ImageView        mEndingCutImageView;
    private ImageView        mLogoImageView;

    public CaptionManager( OverlayVideoView overlay, OverlayData data, ImageView caption, ImageView endingCut, ImageView logo ){
        mOverlayVideoView   = overlay;
        mOverlayData        = data;
        mCaptionImageView   = caption;
        mEndingCutImageView = endingCut;
        mLogoImageView      = logo;

        // The ending cut starts hidden; the caption view keeps its layout visibility until
        // startCaption.
        mEndingCutImageView.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        endCaption();
        mCaptionHandler = null;
        super.finalize();
    }

    public void startCaption(){
        mCaptionImageView.setVisibility(View.VISIBLE);
        mCaptionHandler.sendEmptyMessage(-1);
    }
    
    public void endCaption(){
        // Removing the queued -1 message breaks the 200 ms chain; the logo keeps whatever
        // visibility the last refresh gave it.
        mCaptionHandler.removeMessages(-1);
        mEndingCutImageView.setVisibility(View.GONE);
        mCaptionImageView.setVisibility(View.GONE);
    }

    public void release(){
        endCaption();
        if(mCaptionHandler != null){
            mCaptionHandler = null;
        }
    }

    /**
     * Reads the position once and picks images by strict bounds, so a position exactly on a
     * boundary matches no window and falls to the else branch. An episodeId other than 1, 2 or 3
     * changes nothing.
     */
    private void refreshCaption(){
        double currentPosition = mOverlayVideoView.getCurrentPosition();

        switch( mOverlayData.episodeId ){
            case 1 :
                // Episode 1: anything below 2.65, negative positions included, shows
                // caption_face001. For example, 10.0 lies between 8.73 and 15.77, which gives
                // caption_face003 with the ending cut hidden and the logo visible.
                if(currentPosition < 2.65){
                    mCaptionImageView.setImageResource(R.drawable.caption_face001);
                }else if(2.65 < currentPosition && currentPosition < 8.73){
                    mCaptionImageView.setImageResource(R.drawable.caption_face002);
                }else if(8.73 < currentPosition && currentPosition < 15.77){
                    mCaptionImageView.setImageResource(R.drawable.caption_face003);
                }else if(15.77 < currentPosition && currentPosition < 21.45){
                    mCaptionImageView.setImageResource(R.drawable.caption_face004);
                }else if(21.45 < currentPosition && currentPosition < 25.08){
                    mCaptionImageView.setImageResource(R.drawable.caption_face005);
                }else if(25.08 < currentPosition && currentPosition < 26.19){
                    mCaptionImageView.setImageResource(R.drawable.caption_face006);
                }else{
                    // From 26.19 on, and exactly on any boundary, the caption is cleared.
                    mCaptionImageView.setImageDrawable(null);
                }

                if(31.44 < currentPosition && currentPosition < 34.24){
                    mEndingCutImageView.setVisibility(View.VISIBLE);
                }else{
                    mEndingCutImageView.setVisibility(View.GONE);
                }
                
                // The logo shows during the captions (though not at exactly 0) and again during
                // the ending cut. Its bound of 26.2 runs slightly past the last caption's 26.19.
                if(0 < currentPosition && currentPosition < 26.2){
                    mLogoImageView.setVisibility(View.VISIBLE);
                } else if(31.44 < currentPosition && currentPosition < 34.24) {
                    mLogoImageView.setVisibility(View.VISIBLE);
                } else {
                    mLogoImageView.setVisibility(View.GONE);
                }
                break;
            case 2 :
                // Episode 2 has three caption windows; before 0.75, between 3.5 and 13.83, and
                // from 19.91 on, the caption is cleared.
                if(0.75 < currentPosition && currentPosition < 3.5){
                    mCaptionImageView.setImageResource(R.drawable.caption_body001);
                }else if(13.83 < currentPosition && currentPosition < 18.67){
                    mCaptionImageView.setImageResource(R.drawable.caption_body002);
                }else if(18.67 < currentPosition && currentPosition < 19.91){
                    mCaptionImageView.setImageResource(R.drawable.caption_body003);
                }else{
                    mCaptionImageView.setImageDrawable(null);
                }
                
                if(25.15 < currentPosition && currentPosition < 30.39){
                    mEndingCutImageView.setVisibility(View.VISIBLE);
                }else{
                    mEndingCutImageView.setVisibility(View.GONE);
                }
                
                // The logo covers 0 to 19.91, the end of the last caption, and the ending-cut
                // window from 25.15 to 30.39.
                if(0 < currentPosition && currentPosition < 19.91){
                    mLogoImageView.setVisibility(View.VISIBLE);
                } else if(25.15 < currentPosition && currentPosition < 30.39) {
                    mLogoImageView.setVisibility(View.VISIBLE);
                } else {
                    mLogoImageView.setVisibility(View.GONE);
                }
                
                break;
            case 3 :
                // Episode 3: no caption before 1.91, then six back-to-back windows up to 24.77.
                if(1.91 < currentPosition && currentPosition < 4.67){
                    mCaptionImageView.setImageResource(R.drawable.caption_award001);
                }else if(4.67 < currentPosition && currentPosition < 8.55){
                    mCaptionImageView.setImageResource(R.drawable.caption_award002);
                }else if(8.55 < currentPosition && currentPosition < 10.54){
                    mCaptionImageView.setImageResource(R.drawable.caption_award003);
                }else if(10.54 < currentPosition && currentPosition < 12.71){
                    mCaptionImageView.setImageResource(R.drawable.caption_award004);
                }else if(12.71 < currentPosition && currentPosition < 23.32){
                    mCaptionImageView.setImageResource(R.drawable.caption_award005);
                }else if(23.32 < currentPosition && currentPosition < 24.77){
                    mCaptionImageView.setImageResource(R.drawable.caption_award006);
                }else{
                    mCaptionImageView.setImageDrawable(null);
                }
                
                if(30.03 < currentPosition && currentPosition < 34.22){
                    mEndingCutImageView.setVisibility(View.VISIBLE);
                }else{
                    mEndingCutImageView.setVisibility(View.GONE);
                }
                
                // The bound 24.78 is just past the last caption's 24.77, so the logo stays on for
                // a few hundredths after the caption clears.
                if(0 < currentPosition && currentPosition < 24.78){
                    mLogoImageView.setVisibility(View.VISIBLE);
                } else if(30.03 < currentPosition && currentPosition < 34.22) {
                    mLogoImageView.setVisibility(View.VISIBLE);
                } else {
                    mLogoImageView.setVisibility(View.GONE);
                }
                
                break;
        }

    }

}
