/*
 * Dimmed full-screen dialog that asks for an email address to send a given video to. The last
 * valid address is kept in private preferences. The constructor loads it into the field, and a
 * successful send saves it before handing the video and address to the delegate. An empty or
 * invalid entry only shows an alert, and the dialog stays open after sending.
 */
package cn.zenmetix.viral.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.utils.StringUtils;

public class SendMailDialog extends DimDialog {
	private VideoData mVideoData;
	private SendMailDialogDelegate mDelegate;
	private EditText mEmailEditText;

	public interface SendMailDialogDelegate {
		void onClickSendButton(VideoData videoData, String email);
	}
	public SendMailDialog(Context context, VideoData videoData) {
		super(context);

		mVideoData = videoData;

		View view = View.inflate(context, R.layout.dialog_send_email, null);
		view.findViewById(R.id.dialog_send_email_Button_dismiss).setOnClickListener(mClickListener);
		view.findViewById(R.id.dialog_send_email_Button_send).setOnClickListener(mClickListener);
		mEmailEditText = (EditText)view.findViewById(R.id.dialog_send_email_EditText);

		// Fills the field with the saved address, or leaves it empty when nothing has been saved
		// yet.
		restoreState();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setContentView(view, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));
	}

	public void setDelegate(SendMailDialogDelegate delegate) {
		mDelegate = delegate;
	}

	private void storeState() {
		SharedPreferences sp = getContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("Email", mEmailEditText.getText().toString());
		// commit writes synchronously, so the address is stored before the delegate runs.
		editor.commit();
	}
	private void restoreState() {
		SharedPreferences sp = getContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		mEmailEditText.setText(sp.getString("Email", ""));
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_send_email_Button_dismiss:
				dismiss();
				break;
			case R.id.dialog_send_email_Button_send:
				Context context = SendMailDialog.this.getContext();
				String emailStr = mEmailEditText.getText().toString();
				if (StringUtils.isEmpty(emailStr) || !StringUtils.isEmail(emailStr)) {
					new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.DIALOG_MESSAGE_PLEASE_INPUT_EMAIL))
					.setPositiveButton(context.getString(R.string.DIALOG_BUTTON_OK3), null)
					.create().show();
					// Leaves the switch, so nothing is saved and the delegate is not called.
					break;
				}
				storeState();

				// If no delegate is set, pressing send only saves the address.
				if (mDelegate != null) {
					mDelegate.onClickSendButton(mVideoData, emailStr);
				}

				break;
			}
		}
	};
}
