/*
 * Callback that hands one untyped object to its listener.
 */
package cn.zenmetix.viral.utils;

public interface OnNotifyListener {
	public void onNotify(Object data);
}
