/*
 * Transparent full-screen dialog that shows the terms layout and closes when its dismiss button is
 * pressed. Through its base class, the screen stays on while it is shown.
 */
package cn.zenmetix.viral.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import cn.zenmetix.viral.R;

public class TermDialog extends TranparentDialog {
	public TermDialog(Context context) {
		super(context);

		View view = View.inflate(context, R.layout.dialog_term, null);
		view.findViewById(R.id.dialog_term_Button_dismiss).setOnClickListener(mClickListener);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setContentView(view, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels));
	}
	/**
	 * Dismissing goes through the base class, which clears the keep-screen-on flag.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_term_Button_dismiss:
				dismiss();
				break;
			}
		}
	};
}
