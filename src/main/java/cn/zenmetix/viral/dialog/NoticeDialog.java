/*
 * Dimmed full-screen dialog that shows the title and content of one notice. Whenever it is
 * dismissed, it asks the notice service manager to move on to the next notice.
 */
package cn.zenmetix.viral.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenmetix.viral.R;

import net.alralia.notice.XCNoticeData;
import net.alralia.notice.XCServiceManager;

public class NoticeDialog extends DimDialog {
	public NoticeDialog(Context context, XCNoticeData noticeData) {
		super(context);

		setDimAlpha(102);

		View view = View.inflate(context, R.layout.dialog_notice, null);
		view.findViewById(R.id.dialog_notice_Button_close).setOnClickListener(mClickListener);

		TextView title = (TextView)view.findViewById(R.id.dialog_notice_TextView_title);
		title.setText(noticeData.noticeTitle);
		TextView contents = (TextView)view.findViewById(R.id.dialog_notice_TextView_contents);
		contents.setText(noticeData.noticeContent);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setContentView(view, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));
	}

	@Override
	public void dismiss() {
		// Runs on every dismiss, including the one from the close button, so the next notice is
		// requested before this dialog closes.
		XCServiceManager.getInstance().nextNotice(getContext());
		super.dismiss();
	}
	/**
	 * Only the close button uses this listener, and any other id falls through with no effect.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_notice_Button_close:
				dismiss();

				break;
			}
		}
	};
}
