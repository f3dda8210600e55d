/*
 * Side menu whose buttons swap the fragment shown in a content frame, creating a new MyVideo,
 * Product, Event or MessageBox fragment on each change. The event button is wired only while the
 * event has not ended; otherwise it and a divider line are hidden. openMessageBox and openMyVideo
 * can be called before the view exists; in that case they set a pending flag that onStart handles
 * by replaying the button click.
 */
package cn.zenmetix.viral.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.manager.EventDeadLineManager;

import java.util.ArrayList;

/**
 * Side Menu Fragment.
 */
public class SidemenuFragment extends Fragment 
{
	/**
	 * 메뉴 버튼 리스트.
	 */
	private ArrayList<View> mMenuButtonList;
	
	/**
	 * Each change removes the current content fragment, adds a new one tagged "SideFragment", and
	 * marks only the clicked button as selected.
	 */
	private View.OnClickListener mMenuButtonClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			// The content frame is made clickable on every menu click, even when the click is then
			// ignored.
			mContentView.setClickable(true);
			
			// A selected button means its fragment is already showing, so clicking it again
			// creates nothing.
			if(view.isSelected())
				return;
			
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// 현재 프라그먼트. 버튼을 누를 때마다 새로운 프라그먼트를 만듬.
			if(mCurrentFragment != null && mCurrentFragment.isAdded())
				ft.remove(mCurrentFragment);
			
			switch(view.getId())
			{
			case R.id.fragment_side_menu_Button_myVideo:	// 나의 동영상
				mCurrentFragment = new MyVideoFragment();
				break;
			case R.id.fragment_side_menu_Button_product:	// 제품 소개
				mCurrentFragment = new ProductFragment();
				break;
			case R.id.fragment_side_menu_Button_event:	// 이벤트
				mCurrentFragment = new EventFragment();		
				break;
			case R.id.fragment_side_menu_Button_messageBox:	// 쪽지함
				mCurrentFragment = new MessageBoxFragment();
				break;
			}
			
			if(mCurrentFragment != null)
				ft.add(R.id.fragment_side_menu_FrameLayout_contents, mCurrentFragment, "SideFragment");
			ft.commit();

			// This selection state feeds the isSelected check above, so it must be updated after
			// every change.
			for(View button : mMenuButtonList)
				button.setSelected(view.equals(button));
		}
	};
	
	
	private View mContentView;
	
	/**
	 * 버튼 리스너
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.fragment_side_menu_Button_menuClose :
				{
					FragmentManager fm = getFragmentManager();
					// Closes the menu by popping the top entry of the fragment back stack.
					fm.popBackStack();
				}
				break;
				default:
					break;
			}
		}
	};

	/**
	 * 현재 표시 중인 Fragment.
	 */
	private Fragment mCurrentFragment;
	
	/**
	 * 쪽지함, 나의 동영상 버튼.
	 */
	private View mMessageBoxButton, mOpenMyVideoButton;
	
	/**
	 * 쪽지함을 열려 했는데 아직 버튼이 만들어지지 않았을 경우.
	 */
	private boolean mOpenMessageBox;
	
	/**
	 * myVideo를 열려 했는데 아직 버튼이 만들어지지 않았을 경우.
	 */
	private boolean mOpenMyVideo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_side_menu, null);
		
		// Sized for four buttons; when the event has ended, only three are registered.
		mMenuButtonList = new ArrayList<View>(4);
		
		// MyVideo 버튼
		mOpenMyVideoButton = initMenuButton(rootView, R.id.fragment_side_menu_Button_myVideo);
		
		// product 버튼.
		initMenuButton(rootView, R.id.fragment_side_menu_Button_product);
		
		// Event 기간이 끝났을 경우 버튼 뜨지 말것.
		if (!EventDeadLineManager.isEventEnd())
			initMenuButton(rootView, R.id.fragment_side_menu_Button_event);
		else
		{
			// The hidden event button never gets the listener and is left out of mMenuButtonList,
			// so the selection loop never touches it.
			rootView.findViewById(R.id.fragment_side_menu_Button_event).setVisibility(View.GONE);
			rootView.findViewById(R.id.fragment_side_menu_ImageView_line).setVisibility(View.GONE);
		}
		
		mMessageBoxButton = initMenuButton(rootView, R.id.fragment_side_menu_Button_messageBox);
		
		rootView.findViewById(R.id.fragment_side_menu_Button_menuClose).setOnClickListener(mClickListener);

		mContentView = rootView.findViewById(R.id.fragment_side_menu_FrameLayout_contents);
		
		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Requests made before the view existed are replayed here once; if both flags are set, the
		// message box wins.
		if(mOpenMessageBox)
		{
			mOpenMessageBox = false;
			mMenuButtonClickListener.onClick(mMessageBoxButton);
		}
		else if(mOpenMyVideo)
		{
			mOpenMyVideo = false;
			mMenuButtonClickListener.onClick(mOpenMyVideoButton);
		}
	}
	
	/**
	 * 메뉴 버튼의 기본값 초기화.
	 * @param buttonId
	 */
	private View initMenuButton(View rootView, int buttonId)
	{
		// Registers the button for clicks and for the selection loop in the menu listener.
		View button = rootView.findViewById(buttonId);
		button.setOnClickListener(mMenuButtonClickListener);
		mMenuButtonList.add(button);
		
		return button;
	}

	/**
	 * 쪽지함을 열어준다.
	 */
	public void openMessageBox()
	{
		// Before onCreateView the button is null, so the request waits for onStart.
		if(mMessageBoxButton != null)
			mMenuButtonClickListener.onClick(mMessageBoxButton);
		else
			mOpenMessageBox = true;
	}

	/**
	 * 동영상 화면을 열어준다.
	 */
	public void openMyVideo()
	{
		if (mOpenMyVideoButton != null)
			mMenuButtonClickListener.onClick(mOpenMyVideoButton);
		else
			mOpenMyVideo = true;
	}
}
