/*
 * Fetches messages from the server and shows them in an expandable list under a header image.
 * onViewCreated creates the request helper, shows a loading dialog and asks for messages. The
 * delegate dismisses the dialog on success or failure; on success it turns the "data" array into
 * MessageData items for a new MessageAdapter.
 */
package cn.zenmetix.viral.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.adapter.MessageAdapter;
import cn.zenmetix.viral.data.MessageData;
import net.alralia.notice.http.HttpJSONConnector;
import cn.zenmetix.viral.http.HttpRequestHelper;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메세지를 보여주기 위한 Fragment.
 */
public class MessageBoxFragment extends Fragment 
{
	/**
	 * 메세지 받아오는 중 보여주는 로딩 다이얼로그 창.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Http Request 날려주는 헬퍼 클래스
	 */
	private HttpRequestHelper mHttpRequestHelper;
	
	/**
	 * 받아온 메세지 리스트뷰.
	 */
	private ExpandableListView mListView;
	
	/**
	 * Only the JSONObject callback builds the list; the JSONArray callback does nothing.
	 */
	private HttpJSONConnector.HttpJSONConnectorDelegate mConnectorDelegate = new HttpJSONConnector.HttpJSONConnectorDelegate()
	{
		@Override
		public void onJSONReceived(HttpJSONConnector connector, JSONObject jObject)
		{
			mProgressDialog.dismiss();
			
			// If "data" is missing or is not an array, this is null and the list keeps its current
			// adapter.
			JSONArray msgArray = jObject.optJSONArray("data");
			
			if(msgArray != null){
				int len = msgArray.length();
				ArrayList<MessageData> dataArray = new ArrayList<MessageData>(len);
				
				JSONObject dataObject;
				String contents;
				String title;
				
				for (int i = 0; i < len; i++) 
				{
					dataObject = msgArray.optJSONObject(i);
					title = dataObject.optString("title");
					contents = dataObject.optString("msg");
					// Message bodies arrive HTML-escaped; unescapeHtml4 turns entities such as
					// &amp; back into plain characters.
					contents = StringEscapeUtils.unescapeHtml4(contents);
					
					MessageData data = new MessageData();
					data.setTitle(title);
					data.setContents(contents);
					
					dataArray.add(data);
				}
				
				// A new adapter is built for every response instead of updating the old one.
				mListView.setAdapter(new MessageAdapter(getActivity(), dataArray, mListView));
			}
		}
		
		@Override
		public void onJSONReceived(HttpJSONConnector connector, JSONArray jArray) 
		{
		}
		
		@Override
		public void onJSONReceiveFail(HttpJSONConnector connector, Exception ex) 
		{
			mProgressDialog.dismiss();
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_msgbox, null);
		
		// The header is taken out of its layout parent and given AbsListView params, because a
		// list header must have no parent and needs list layout params.
		View headerView = rootView.findViewById(R.id.fragment_msgbox_ImageView_header);
		rootView.removeView(headerView);
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		mListView = (ExpandableListView) rootView.findViewById(R.id.fragment_msgbox_ListView_message);
		mListView.addHeaderView(headerView);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		mHttpRequestHelper = new HttpRequestHelper(mConnectorDelegate, getActivity());
		// Any dialog left over from an earlier view is closed before a new one is shown, so
		// dialogs do not stack up.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mProgressDialog = ProgressDialog.show(getActivity(), null, "Loading...");
		
		mHttpRequestHelper.getMessages(-1);
	}
	
	@Override
	public void onDestroyView()
	{
		mProgressDialog.dismiss();
		super.onDestroyView();
	}
}
