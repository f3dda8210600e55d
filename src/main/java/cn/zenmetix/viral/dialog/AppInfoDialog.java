/*
 * Shows the about-app layout over the dimmed background from DimDialog, sized to the full screen
 * width and height in pixels. The dialog closes when its back button is pressed.
 */
package cn.zenmetix.viral.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import cn.zenmetix.viral.R;

public class AppInfoDialog extends DimDialog {

	public AppInfoDialog(Context context) {
		super(context);

		// 「アプリについて」身を取得
		View view = View.inflate(context, R.layout.dialog_app_info, null);

		// 「戻る」ボタンアクションを追加する
		View dismissButton = view
				.findViewById(R.id.dialog_app_info_Button_dismiss);
		// mClickListener is a field initializer, so it is already set when the constructor body
		// runs and registers it here.
		dismissButton.setOnClickListener(mClickListener);

		// 画面サイズを取得する
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				dm.widthPixels, dm.heightPixels);
		// ダイアログにビューを設定する
		setContentView(view, params);
	}

	/**
	 * クリックリスナーです。
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_app_info_Button_dismiss:
				dismiss();
				break;
			}

		}
	};
}
