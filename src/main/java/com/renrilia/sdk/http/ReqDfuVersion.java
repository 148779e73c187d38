/*
 * Builds the base dfuversion request, adds v, d and qrcode, posts it through
 * HttpUtils.submitPostData with "app", logs the reply and reports to the callback. It reports
 * success with the raw reply text only when that text parses as JSON and has a dfuurl key;
 * otherwise it reports failure.
 */
package com.renrilia.sdk.http;

import android.text.TextUtils;

import com.renrilia.sdk.callback.Ea2pSdkCtlCallback;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.util.Ea2pLogUtils;

import org.json.JSONObject;

/**
 * Asks the cloud for the firmware of a device (action dfuversion); the reply carries flash_bv,
 * flash_mv and dfuurl.
 */
public class ReqDfuVersion implements Runnable {

	private String v;
	private String d;
	private String qrcode;
	private Ea2pSdkCtlCallback callback;

	public ReqDfuVersion(String v, String d, String qrcode, Ea2pSdkCtlCallback callback) {
		this.v = v;
		this.d = d;
		this.qrcode = qrcode;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			JSONObject jsonObject = Ea2pConfig.getHttpReqBaseParas("dfuversion");
			jsonObject.put("v", v);
			jsonObject.put("d", d);
			jsonObject.put("qrcode", qrcode);
			String result = HttpUtils.submitPostData("app", jsonObject);
			Ea2pLogUtils.e("dfuversion：" + result);
			// An empty reply, text that is not JSON, and JSON without dfuurl all fall through to
			// the failure callback; a parse error is logged first.
			if (!TextUtils.isEmpty(result) && new JSONObject(result).has("dfuurl")) {
				callback.onSendCtlSuccess(new Ea2pSdkCtlResult(result));
				return;
			}
		} catch (Exception e) {
			Ea2pLogUtils.e("dfuversion exception：" + e.getMessage());
		}
		// Reached after any exception as well; the failure result is a fixed JSON object with p
		// set to -1.
		callback.onSendCtlFailure(new Ea2pSdkCtlResult("{\"p\":\"-1\"}"));
	}
}
