/*
 * Lists the videos stored in the local database. The user can play a video or delete it after
 * confirming, and a header button opens a channel page in an external viewer. onCreateView builds
 * one adapter over a list the fragment owns; onResume refills that same list from the database
 * whenever the fragment comes back to the front. Each database access is wrapped in open and close
 * calls on DBAdapter.
 */
package cn.zenmetix.viral.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.activity.PlayerActivity;
import cn.zenmetix.viral.adapter.VideoAdapter;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.database.DBAdapter;
import cn.zenmetix.viral.view.VideoColumnView;

import java.util.ArrayList;
import java.util.List;

public class MyVideoFragment extends Fragment 
{
	/**
	 * 나의 동영상 Adapter.
	 */
	private VideoAdapter mVideoAdapter;
	
	/**
	 * 나의 동영상 데이터.
	 */
	private List<VideoData> mVideoDataList;

	/**
	 * Context.
	 */
	private Context mContext;

	/**
	 * DB 관리.
	 */
	private DBAdapter mDbAdapter;
	
	/**
	 * 동영상 더보기 버튼 리스너.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.fragment_myvideo_Button_moreVideo:
				{
					// ACTION_VIEW lets the system pick the app that opens the page.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://video.example/u/channel/videos"));
					startActivity(intent);
				}
				break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 비디오 플레이 및 삭제 리스너.
	 */
	private VideoColumnView.VideoColumnViewDelegate mVideoColumnViewDelegate = new VideoColumnView.VideoColumnViewDelegate()
	{	
		@Override
		public void onClickPlayButton(VideoData videoData) 
		{
			Intent intent = new Intent(mContext, PlayerActivity.class);
			// The auto-finish flag is set before the video is put into the intent extra, so
			// PlayerActivity receives it.
			videoData.setAutoFinish(true);
			intent.putExtra(VideoData.INTENT_FILTER, videoData);
			startActivity(intent);
		}

		@Override
		public void onClickDeleteButton(final VideoData videoData)
		{
			// Deletion happens only after the user confirms; the cancel button has a null
			// listener, so it just closes the dialog.
			new AlertDialog.Builder(mContext)
			.setMessage(getString(R.string.DIALOG_MESSAGE_DELETE))
			.setPositiveButton(getString(R.string.DIALOG_BUTTON_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					mDbAdapter.open();
					// The in-memory list changes only when the database delete succeeds, which
					// keeps the screen and the storage in step.
					boolean result = mDbAdapter.deleteVideoData(videoData);
					if(result)
					{
						mVideoDataList.remove(videoData);
						mVideoAdapter.notifyDataSetChanged();
					}
					mDbAdapter.close();
				}
			}).setNegativeButton(getString(R.string.DIALOG_BUTTON_CANCEL), null)
			.create()
			.show();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_myvideo, null);
		
		View headerView = rootView.findViewById(R.id.fragment_myvideo_RelativeLayout_header);
		headerView.findViewById(R.id.fragment_myvideo_Button_moreVideo).setOnClickListener(mClickListener);
		
		rootView.removeView(headerView);
		// The header is detached and given list layout params so it can be added as a ListView
		// header.
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		ListView listView = (ListView) rootView.findViewById(R.id.fragment_myvideo_ListView);
		listView.addHeaderView(headerView);
		
		// DB 어댑터 및 동영상 리스트 어댑터 등록
		mContext = getActivity();
		mDbAdapter = new DBAdapter(mContext);

		// The adapter keeps this list, so later code changes it in place and calls
		// notifyDataSetChanged instead of replacing it.
		mVideoDataList = new ArrayList<VideoData>();
		mVideoAdapter = new VideoAdapter(mContext, mVideoDataList);
		mVideoAdapter.setVideoColumnViewDelegate(mVideoColumnViewDelegate);
		mVideoAdapter.setMode(VideoColumnView.MODE_DELETE);
		listView.setAdapter(mVideoAdapter);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		// The list is cleared first, so coming back from the player or another screen does not add
		// duplicates.
		mVideoDataList.clear();
		mDbAdapter.open();
		mVideoDataList.addAll(mDbAdapter.getVideoDataListAll());
		mVideoAdapter.notifyDataSetChanged();
		mDbAdapter.close();
		
		super.onResume();
	}
	
	@Override
	public void onDestroy() 
	{	
		super.onDestroy();
	}
}
