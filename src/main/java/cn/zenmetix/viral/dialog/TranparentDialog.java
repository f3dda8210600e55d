/*
 * Base class for transparent-styled dialogs that keeps the screen on while they are shown. show
 * sets the keep-screen-on flag on the window, and dismiss and cancel clear it before closing.
 */
package cn.zenmetix.viral.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import cn.zenmetix.viral.R;

public abstract class TranparentDialog extends Dialog {

	public TranparentDialog(Context context) {
		super(context, R.style.TransparentDialog);
	}
	@Override
	public void show() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.show();
	}
	@Override
	public void dismiss() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Any exception from the framework close is swallowed, so callers never see it.
		try {
			super.dismiss();
		} catch (Exception e) {
		}
	}
	@Override
	public void cancel() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			super.cancel();
		} catch (Exception e) {
		}
	}
}
