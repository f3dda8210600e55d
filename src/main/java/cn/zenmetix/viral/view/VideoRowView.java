/*
 * Holds a row of four VideoColumnView tiles inflated from a layout. The delegate and the mode are
 * applied to every tile at once, while data, visibility and clearing are addressed by tile index.
 */
package cn.zenmetix.viral.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.VideoData;

import java.util.ArrayList;
import java.util.List;

public class VideoRowView extends FrameLayout {
    private List<VideoColumnView> mColumViewList;

    public VideoRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VideoRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoRowView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        View v =  View.inflate(context, R.layout.row_video, null);
        // Added in id order 0 to 3, so list index equals the column's position in the row.
        mColumViewList = new ArrayList<>(4);
        mColumViewList.add((VideoColumnView)v.findViewById(R.id.row_video_VideoColumnView_0));
        mColumViewList.add((VideoColumnView)v.findViewById(R.id.row_video_VideoColumnView_1));
        mColumViewList.add((VideoColumnView)v.findViewById(R.id.row_video_VideoColumnView_2));
        mColumViewList.add((VideoColumnView)v.findViewById(R.id.row_video_VideoColumnView_3));
        addView(v);
    }

    public void setVideoColumnViewDelegate(VideoColumnView.VideoColumnViewDelegate delegate){
        for(VideoColumnView view : mColumViewList){
            view.setDelegate(delegate);
        }
    }

    public void setMode(int mode){
        for(VideoColumnView view : mColumViewList){
            view.setMode(mode);
        }
    }

    /**
     * Index must be 0 to 3; any other value makes List.get throw IndexOutOfBoundsException.
     */
    public void setVideoData(int index, VideoData videoData){
        mColumViewList.get(index).setVideoData(videoData);
    }

    /**
     * Overload that changes one column's visibility; the inherited one-argument setVisibility
     * still affects the whole row.
     */
    public void setVisibility(int index, int visibility){
        mColumViewList.get(index).setVisibility(visibility);
    }

    public void clearColumnView(int index){
        mColumViewList.get(index).clearView();
    }

}
