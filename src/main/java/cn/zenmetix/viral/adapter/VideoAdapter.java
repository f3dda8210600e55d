/*
 * Presents a flat VideoData list as rows of COLUMN_COUNT cells for a list view. The row count,
 * each row's item and each cell's video all come from the formula position * COLUMN_COUNT +
 * column. Every bound row receives the delegate and mode currently stored here, so
 * setVideoColumnViewDelegate and setMode affect rows bound after the call.
 */
package cn.zenmetix.viral.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.view.VideoColumnView;
import cn.zenmetix.viral.view.VideoRowView;

import java.util.List;

/**
 * Lays the videos out in rows of four. Cells past the last video are hidden.
 */
public class VideoAdapter extends BaseAdapter {
	private static final int COLUMN_COUNT = 4;

	private Context mContext;
	private List<VideoData> mVideoDataList;
	private VideoColumnView.VideoColumnViewDelegate mDelegate;
	/**
	 * Passed unchanged to every row; its meaning is decided by VideoRowView.
	 */
	private int mMode;

	public VideoAdapter(Context context, List<VideoData> videoDataList) {
		mContext = context;
		mVideoDataList = videoDataList;
	}

	public void setVideoColumnViewDelegate(VideoColumnView.VideoColumnViewDelegate delegate) {
		mDelegate = delegate;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public int getCount() {
		// Ceiling division. For example, 9 videos give (9 + 3) / 4 = 3 rows and 0 videos give 0
		// rows.
		return (mVideoDataList.size() + COLUMN_COUNT - 1) / COLUMN_COUNT;
	}

	@Override
	public Object getItem(int position) {
		int start = position * COLUMN_COUNT;
		// A view of the row's videos, shorter on the last row. For example, position 2 with 9
		// videos gives subList(8, 9).
		return mVideoDataList.subList(start,
				Math.min(start + COLUMN_COUNT, mVideoDataList.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoRowView rowView;
		if (convertView instanceof VideoRowView) {
			rowView = (VideoRowView) convertView;
		} else {
			rowView = new VideoRowView(mContext);
		}
		// Set on every bind because a recycled row may carry the delegate and mode from an earlier
		// call.
		rowView.setVideoColumnViewDelegate(mDelegate);
		rowView.setMode(mMode);

		for (int i = 0; i < COLUMN_COUNT; i++) {
			// For example, row 2, column 1 maps to video index 9.
			int index = position * COLUMN_COUNT + i;
			if (index < mVideoDataList.size()) {
				rowView.setVisibility(i, View.VISIBLE);
				rowView.setVideoData(i, mVideoDataList.get(index));
			} else {
				// INVISIBLE keeps the empty cell's space, unlike GONE. clearColumnView drops any
				// video that a recycled row still showed in that cell.
				rowView.setVisibility(i, View.INVISIBLE);
				rowView.clearColumnView(i);
			}
		}
		return rowView;
	}
}
