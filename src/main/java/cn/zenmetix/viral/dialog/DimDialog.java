/*
 * Gives every subclass a black window background at alpha 224 of 255, about 88 percent opaque,
 * which subclasses can change through setDimAlpha.
 */
package cn.zenmetix.viral.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public abstract class DimDialog extends TranparentDialog {

	public DimDialog(Context context) {
		super(context);
		setDimAlpha(224);
	}

	protected void setDimAlpha(int alpha) {
		getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.argb(alpha, 0, 0, 0)));
	}

}
