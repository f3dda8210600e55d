/*
 * Backs an ExpandableListView from a list of MessageData. Each group row is a MessageTitleRowView
 * showing the title, and each group's single child row inflates row_message_contents and loads the
 * message's contents into its WebView as HTML. The adapter keeps a reference to the list view so
 * that a title row's click handler can call collapseGroup and expandGroup itself. The list view's
 * expanded state then comes back through getGroupView's isExpanded, which drives the row
 * highlight.
 */
package cn.zenmetix.viral.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.MessageData;
import cn.zenmetix.viral.view.MessageTitleRowView;

import java.util.ArrayList;

/**
 * One group per message (its title) with one child (its HTML contents). The title rows are
 * clickable themselves, so they expand and collapse through the list view, one group at a time.
 */
public class MessageAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * Held by reference, not copied, so the counts and rows always read the caller's current list.
	 */
	private ArrayList<MessageData> mMessageDataList;
	/**
	 * Needed only by the title rows' click handler, which opens and closes groups on this list
	 * view.
	 */
	private ExpandableListView mListView;

	public MessageAdapter(Context context, ArrayList<MessageData> messageDataList,
			ExpandableListView listView) {
		mContext = context;
		mMessageDataList = messageDataList;
		mListView = listView;
	}

	@Override
	public int getGroupCount() {
		return mMessageDataList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each message has exactly one child, the contents row, so the list view only asks for
		// child position 0.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mMessageDataList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the same MessageData as the group, since the contents row reads getContents from
		// it.
		return mMessageDataList.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		MessageTitleRowView rowView;
		// A null or foreign convertView fails instanceof, so a new row is built instead of reusing
		// it.
		if (convertView instanceof MessageTitleRowView) {
			rowView = (MessageTitleRowView) convertView;
		} else {
			rowView = new MessageTitleRowView(mContext);
		}
		rowView.setTitle(mMessageDataList.get(groupPosition).getTitle());
		// The highlight follows the expanded state that the list view passes in, so it updates
		// whenever the list rebinds the row.
		rowView.setBackgroundSelected(isExpanded);
		// A new listener is set on every bind because a recycled row may still hold a listener for
		// another groupPosition.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListView.isGroupExpanded(groupPosition)) {
					mListView.collapseGroup(groupPosition);
				} else {
					// Collapses every other group before expanding. For example, if group 0 is
					// open and group 2 is tapped, the loop collapses 0, 1, 3 and so on, then group
					// 2 opens.
					for (int i = 0; i < getGroupCount(); i++) {
						if (i != groupPosition) {
							mListView.collapseGroup(i);
						}
					}
					mListView.expandGroup(groupPosition);
				}
			}
		});
		return rowView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates against the parent without attaching, so the parent's layout params apply and
		// the list view adds the row itself.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.row_message_contents, parent, false);
		}
		WebView webView = (WebView) view.findViewById(R.id.row_message_contents_WebView);
		// Loads the HTML again on every bind, including into a recycled WebView, so no earlier
		// message's contents stay visible.
		webView.loadDataWithBaseURL(null, mMessageDataList.get(groupPosition)
				.getContents(), "text/html", "utf-8", null);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
