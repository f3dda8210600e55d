/*
 * Shows an event screen with two tabs, reward and value, each with its own scrollable panel, and
 * keeps up and down arrows in step with each panel's scroll position. onCreateView wires both tab
 * buttons to one click listener and selects the reward tab by calling that listener directly.
 * onViewCreated starts a Handler loop that polls both scroll views every 200 ms, and onDestroyView
 * stops it by removing the pending message.
 */
package cn.zenmetix.viral.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.zenmetix.viral.R;

/**
 * 이벤트 화면을 보여주기 위한 Fragment.
 */
public class EventFragment extends Fragment{

	/**
	 * 200ms마다 스크롤 위치를 확인하여 화살표 활성화 상태를 갱신하는 Handler.
	 */
	private Handler mHandler = new Handler()
	{
		// Each run reads both scroll views, updates the four arrows and posts itself again, so
		// polling continues until message -1 is removed.
		@Override
		public void handleMessage(Message msg)
		{
			// Largest scroll offset is child height plus child top plus top padding minus visible
			// height; a 1000 px child at top 0 with no padding in a 400 px view gives 600, while a
			// child shorter than the view gives a negative value that keeps the down arrow
			// disabled.
			int maxRewardScroll = mRewardScrollView.getChildAt(0).getMeasuredHeight() + mRewardScrollView.getChildAt(0).getTop() + mRewardScrollView.getPaddingTop() - mRewardScrollView.getMeasuredHeight();
			int currentRewardScroll = mRewardScrollView.getScrollY();
			
			int maxValueScroll = mValueScrollView.getChildAt(0).getMeasuredHeight() + mValueScrollView.getChildAt(0).getTop() + mValueScrollView.getPaddingTop() - mValueScrollView.getMeasuredHeight();
			int currentValueScroll = mValueScrollView.getScrollY();
			
			// The up arrow needs more than 10 px of scroll, so tiny offsets still count as the
			// top.
			mRewardArrowUpView.setEnabled(currentRewardScroll > 10);
			mRewardArrowDownView.setEnabled(currentRewardScroll < maxRewardScroll);
			
			mValueArrowUpView.setEnabled(currentValueScroll > 10);
			mValueArrowDownView.setEnabled(currentValueScroll < maxValueScroll);
			
			// Uses the same what value, -1, that onDestroyView removes; changing one without the
			// other leaves the loop running.
			sendEmptyMessageDelayed(-1, 200);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 현재 선택된 버튼.
	 */
	private View mSelectedButton;

	/**
	 * 리워드, 밸류 버튼.
	 */
	private View mRewardButton, mValueButton;
	
	private View mRewardContents, mValueContents;
	
	private ScrollView mRewardScrollView, mValueScrollView;

	/**
	 * 스크롤 체크용 화살표.
	 */
	private View mRewardArrowUpView, mRewardArrowDownView, mValueArrowUpView, mValueArrowDownView;
	
	/**
	 * 리워드, 밸류 버튼 리스너.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Clicking the tab that is already selected does nothing.
			if(view.equals(mSelectedButton))
				return;
			
			switch (view.getId())
			{
				case R.id.fragment_event_Button_reward :
					{
						mSelectedButton = view;
						mRewardButton.setSelected(true);
						mValueButton.setSelected(false);
						
						mRewardContents.setVisibility(View.VISIBLE);
						mValueContents.setVisibility(View.GONE);
					}
					break;
				case R.id.fragment_event_Button_value :
					{
						mSelectedButton = view;
						mRewardButton.setSelected(false);
						mValueButton.setSelected(true); 
						
						mRewardContents.setVisibility(View.GONE);
						mValueContents.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_event, null);
		
		mRewardButton = rootView.findViewById(R.id.fragment_event_Button_reward);
		mRewardButton.setOnClickListener(mClickListener);
		
		mValueButton = rootView.findViewById(R.id.fragment_event_Button_value);
		mValueButton.setOnClickListener(mClickListener);

		mRewardContents = rootView.findViewById(R.id.fragment_event_FrameLayout_rewardContents);
		mValueContents = rootView.findViewById(R.id.fragment_event_FrameLayout_valueContents);
		
		mRewardArrowUpView = rootView.findViewById(R.id.fragment_event_ImageView_reward_scrollUp);
		mRewardArrowDownView = rootView.findViewById(R.id.fragment_event_ImageView_reward_scrollDown);
		mValueArrowUpView = rootView.findViewById(R.id.fragment_event_ImageView_value_scrollUp);
		mValueArrowDownView = rootView.findViewById(R.id.fragment_event_ImageView_value_scrollDown);

		mRewardScrollView = (ScrollView)rootView.findViewById(R.id.fragment_event_ScrollView_reward);
		mValueScrollView = (ScrollView)rootView.findViewById(R.id.fragment_event_ScrollView_value);

		// mSelectedButton is still null here, so the early return is skipped and the reward tab
		// starts selected.
		mClickListener.onClick(mRewardButton);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The loop starts only once the view tree exists, because handleMessage reads the scroll
		// views found in onCreateView.
		mHandler.sendEmptyMessage(-1);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onDestroyView()
	{
		// Without this, the handler would keep reading views that belong to a destroyed layout.
		mHandler.removeMessages(-1);
		super.onDestroyView();
	}
}
