/*
 * Wraps a server JSON reply: rsCode defaults to -1 and resMsg to empty text, and only code 200
 * counts as success.
 */
package cn.zenmetix.viral.data;

import org.json.JSONObject;

public class ResponseData {
	public final int resultCode;
	public final String resultMessage;

	public ResponseData(JSONObject jsonObject) {
		this.resultCode = jsonObject.optInt("rsCode", -1);
		this.resultMessage = jsonObject.optString("resMsg", "");
	}

	public boolean isSuccess() {
		return (200 == this.resultCode);
	}
}
