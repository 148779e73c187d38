/*
 * Runnable that logs in with a phone and a code. It adds both to the base parameters for the
 * "login" action, sends them through submitPostData under "app", and passes the decrypted reply to
 * the given Handler under the key "back". Any failure sends CLOUD_SYNC_ERROR instead.
 */
package com.renrilia.sdk.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrilia.sdk.data.Ea2pConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Login implements Runnable {

	private String urlAction = "app";
	private String action = "login";
	Handler handler;
	private String phone;
	private String code;

	public Login(Handler handler, String phone, String code) {
		this.handler = handler;
		this.phone = phone;
		this.code = code;
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject httpReqBaseParas = Ea2pConfig.getHttpReqBaseParas(action);
			// 提交到服务器的参数
			httpReqBaseParas.put("phone", phone);
			httpReqBaseParas.put("code", code);
			// 获取服务返回的数据
			String strResult = HttpUtils.submitPostData(urlAction, httpReqBaseParas);
			Log.e("请求结果：", strResult);
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("back", strResult);
			m.setData(b);
			// what stays at its default 0, the same value as CLOUD_SYNC_ERROR, so the receiver
			// must check for the "back" entry to tell success from failure.
			handler.sendMessage(m);
		} catch (Exception e) {
			handler.sendEmptyMessage(CloudSync.CLOUD_SYNC_ERROR);
			e.printStackTrace();
		}
	}
}
