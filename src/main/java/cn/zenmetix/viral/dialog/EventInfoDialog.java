/*
 * Collects a title, name, email and phone for entering a video in an event, checks them, and hands
 * them with the VideoData to a delegate. Name, email and phone are kept in the private "UserInfo"
 * preferences: restoreState fills the fields when the dialog is built, and storeState saves them
 * after a valid entry, while the title always starts empty. The terms button hides this dialog's
 * view while a TermDialog is shown and shows it again when that dialog closes.
 */
package cn.zenmetix.viral.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.zenmetix.viral.R;
import cn.zenmetix.viral.data.VideoData;
import cn.zenmetix.viral.utils.StringUtils;

public class EventInfoDialog extends DimDialog {

	/**
	 * Optional; when it is null, a valid entry is still saved but no one is notified.
	 */
	private EventInfoDialogDelegate mDelegate;

	private View mRootView;
	private EditText mTitleEditText;
	private EditText mNameEditText;
	private EditText mEmailEditText;
	private EditText mPhoneEditText;
	private CheckBox mTermCheckBox;
	private VideoData mVideoData;

	public EventInfoDialog(Context context, VideoData videoData) {
		super(context);

		mVideoData = videoData;

		// 「応募情報入力」画面身を取得
		View view = View.inflate(context, R.layout.dialog_event_info, null);
		mRootView = view;

		// 「戻る」ボタンアクションを追加する
		View dismissButton = mRootView
				.findViewById(R.id.dialog_event_info_Button_dismiss);
		dismissButton.setOnClickListener(mClickListener);

		// 「応募」ボタンアクションを追加
		View shareButton = mRootView
				.findViewById(R.id.dialog_event_info_Button_share);
		shareButton.setOnClickListener(mClickListener);

		// 「利用規約」ボタンアクションを追加
		View termButton = mRootView
				.findViewById(R.id.dialog_event_info_Button_terms);
		termButton.setOnClickListener(mClickListener);

		// フィールドとチェックボックスのインスタンスを取得
		mTitleEditText = (EditText) mRootView
				.findViewById(R.id.dialog_event_info_EditText_title);
		mNameEditText = (EditText) mRootView
				.findViewById(R.id.dialog_event_info_EditText_name);
		mEmailEditText = (EditText) mRootView
				.findViewById(R.id.dialog_event_info_EditText_email);
		mPhoneEditText = (EditText) mRootView
				.findViewById(R.id.dialog_event_info_EditText_phone);
		// These lookups must come before restoreState below, which writes the saved values into
		// these EditText views.
		mTermCheckBox = (CheckBox) mRootView
				.findViewById(R.id.dialog_event_info_CheckBox_terms);

		// 保存したユーザー入力を復元する
		restoreState();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				dm.widthPixels, dm.heightPixels);
		setContentView(mRootView, params);
	}

	public void setDelegate(EventInfoDialogDelegate delegate) {
		mDelegate = delegate;
	}

	// クリックリスナー
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.dialog_event_info_Button_dismiss:
				dismiss();
				break;
			case R.id.dialog_event_info_Button_share: {
				Context context = getContext();
				String title = mTitleEditText.getText().toString();
				String name = mNameEditText.getText().toString();
				String email = mEmailEditText.getText().toString();
				String phone = mPhoneEditText.getText().toString();

				// The checks run in the order title, name, email, phone, terms; the first failure
				// shows a single alert and breaks out, so later fields are not checked.
				if (StringUtils.isEmpty(title)) {
					showDialog(context
							.getString(R.string.DIALOG_MESSAGE_PLEASE_INPUT_TITLE));
					break;
				}

				if (StringUtils.isEmpty(name)) {
					showDialog(context
							.getString(R.string.DIALOG_MESSAGE_PLEASE_INPUT_NAME));
					break;
				}
				if (StringUtils.isEmpty(email) || !StringUtils.isEmail(email)) {
					showDialog(context
							.getString(R.string.DIALOG_MESSAGE_PLEASE_INPUT_EMAIL));
					break;
				}

				if (StringUtils.isEmpty(phone)) {
					showDialog(context
							.getString(R.string.DIALOG_MESSAGE_PLEASE_INPUT_PHONE));
					break;
				}

				if (!mTermCheckBox.isChecked()) {
					showDialog(context
							.getString(R.string.DIALOG_MESSAGE_PLEASE_AGREE_TERM));
					break;
				}

				// Saving happens before the delegate call, and this dialog stays open; closing it
				// is left to the delegate or the user.
				storeState();
				if (mDelegate != null) {
					mDelegate.onClickShareButton(mVideoData, title, name,
							email, phone);
				}
			}
				break;
			case R.id.dialog_event_info_Button_terms:
				// INVISIBLE, unlike GONE, keeps the layout's size while the terms dialog is on
				// top.
				mRootView.setVisibility(View.INVISIBLE);

				TermDialog dialog = new TermDialog(getContext());
				dialog.setOnDismissListener(mDismissListener);
				dialog.show();
				break;
			}
		}
	};

	/**
	 * Uses commit, which writes synchronously; the title and the terms checkbox are not saved.
	 */
	private void storeState() {
		SharedPreferences sp = getContext().getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// 名前とメールアドレス、電話番号を保存
		editor.putString("Name", mNameEditText.getText().toString());
		editor.putString("Email", mEmailEditText.getText().toString());
		editor.putString("Phone", mPhoneEditText.getText().toString());
		editor.commit();
	}

	/**
	 * Missing keys fall back to empty text, as on first use.
	 */
	private void restoreState() {
		SharedPreferences sp = getContext().getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);

		// 名前とメールアドレス、電話番号を取得
		mNameEditText.setText(sp.getString("Name", ""));
		mEmailEditText.setText(sp.getString("Email", ""));
		mPhoneEditText.setText(sp.getString("Phone", ""));
	}

	// 利用規約ダイアログが閉じたら画面を再表示
	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		// Runs whenever the terms dialog closes, whatever closed it.
		@Override
		public void onDismiss(DialogInterface dialog) {
			mRootView.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Builds a plain alert with one OK button whose null listener just closes the alert.
	 */
	private void showDialog(String message) {
		Context context = getContext();
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setMessage(message)
				.setPositiveButton(
						context.getString(R.string.DIALOG_BUTTON_OK3), null)
				.create().show();
	}

	/**
	 * Implemented by the caller to receive an entry that has passed every check.
	 */
	public interface EventInfoDialogDelegate {
		public abstract void onClickShareButton(VideoData videoData,
				String title, String name, String email, String phone);
	}
}
