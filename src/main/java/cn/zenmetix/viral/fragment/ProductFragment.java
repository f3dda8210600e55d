/*
 * Shows product information with two tabs, green tea and brand, each with its own content panel,
 * plus two buttons that open shop pages in an external viewer. A single click listener handles all
 * four buttons: tab buttons swap the selection and which panel is visible, and link buttons start
 * ACTION_VIEW intents. onCreateView selects the green tea tab by calling the listener directly.
 */
package cn.zenmetix.viral.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zenmetix.viral.R;

/**
 * 제품 소개 Fragment.
 */
public class ProductFragment extends Fragment
{

	/**
	 * 현재 선택된 버튼.
	 */
	private View mSelectedButton;

	/**
	 * 그린티, 브랜드 버튼.
	 */
	private View mGreenTeaButton, mZenmetixButton;
	
	private View mGreenTeaContents, mZenmetixContents;
	
	/**
	 * 그린티, 브랜드, 링크 버튼 리스너.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Clicking the current tab again is ignored; link buttons are never stored in
			// mSelectedButton, so they always pass this check.
			if(view.equals(mSelectedButton))
				return;
			
			switch (view.getId())
			{
				case R.id.fragment_product_Button_greenTea :
				{
					// Only tab clicks update mSelectedButton, so opening a link leaves the tab
					// selection unchanged.
					mSelectedButton = view;
					mGreenTeaButton.setSelected(true);
					mZenmetixButton.setSelected(false);
					
					mGreenTeaContents.setVisibility(View.VISIBLE);
					mZenmetixContents.setVisibility(View.GONE);
				}
				break;
				case R.id.fragment_product_Button_zenmetix :
				{
					mSelectedButton = view;
					mGreenTeaButton.setSelected(false);
					mZenmetixButton.setSelected(true);
					
					mGreenTeaContents.setVisibility(View.GONE);
					mZenmetixContents.setVisibility(View.VISIBLE);
				}
				break;
				case R.id.fragment_product_Button_productDetail:
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://m.shop.example/mProduct.do?method=mobileProductView&catCd01=&catCd02=&depth=1&mode=line&tp=2&seq=1000000335"));
					startActivity(intent);
				}
				break;
				case R.id.fragment_product_Button_innisLink:
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://m.shop.example/mIndex.do"));
					startActivity(intent);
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
		View rootView = inflater.inflate(R.layout.fragment_product, null);
		
		mGreenTeaButton = rootView.findViewById(R.id.fragment_product_Button_greenTea);
		mGreenTeaButton.setOnClickListener(mClickListener);
		
		mZenmetixButton = rootView.findViewById(R.id.fragment_product_Button_zenmetix);
		mZenmetixButton.setOnClickListener(mClickListener);

		rootView.findViewById(R.id.fragment_product_Button_productDetail).setOnClickListener(mClickListener);
		rootView.findViewById(R.id.fragment_product_Button_innisLink).setOnClickListener(mClickListener);
		
		mGreenTeaContents = rootView.findViewById(R.id.fragment_product_FrameLayout_greenTeaContents);
		mZenmetixContents = rootView.findViewById(R.id.fragment_product_FrameLayout_zenmetixContents);
		
		// mSelectedButton is still null, so this call goes through and the green tea tab starts
		// selected.
		mClickListener.onClick(mGreenTeaButton);
		
		return rootView;
	}
}
