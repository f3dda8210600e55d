/*
 * Clickable list row showing a message title over a separate background view, both inflated from
 * row_message_title. Background changes are routed to the inner view, so its drawable can reflect
 * the selected state set through setBackgroundSelected.
 */
package cn.zenmetix.viral.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.zenmetix.viral.R;

public class MessageTitleRowView extends FrameLayout
{

	private TextView mTitleTextView;
	private View mBackgroundView;

	public MessageTitleRowView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context);
	}

	public MessageTitleRowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	public MessageTitleRowView(Context context)
	{
		super(context);

		init(context);
	}

	private void init(Context context)
	{
		// Inflated with no parent and then added as this frame's only child.
		View view = View.inflate(context, R.layout.row_message_title, null);

		mTitleTextView = (TextView) view.findViewById(R.id.row_message_title_TextView);
		mBackgroundView = view.findViewById(R.id.row_message_title_FrameLayout_bg);

		// Clickable so the row takes touch events and shows its pressed state.
		setClickable(true);

		addView(view);
	}

	public void setTitle(String title)
	{
		mTitleTextView.setText(title);
	}

	@Override
	public void setBackgroundResource(int resId)
	{
		// Applied to the inner background view instead of this frame.
		mBackgroundView.setBackgroundResource(resId);
	}

	public void setBackgroundSelected(boolean selected)
	{
		// Sets the selected state, which lets a selector drawable on the background view show the
		// row as selected.
		mBackgroundView.setSelected(selected);
	}
}
