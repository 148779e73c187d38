/*
 * Runnable for password login. It adds the user id and the MD5 of the password to the base "login"
 * parameters, posts them through submitPostData under "app", and passes the decrypted reply to the
 * given Handler under the key "back". Any failure sends CLOUD_SYNC_ERROR.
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

public class PassLogin implements Runnable {

	private String urlAction = "app";
	private String action = "login";
	Handler handler;
	private String user;
	private String pass;

	public PassLogin(Handler handler, String user, String pass) {
		this.handler = handler;
		this.user = user;
		this.pass = pass;
	}

	@Override
	public void run() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject httpReqBaseParas = Ea2pConfig.getHttpReqBaseParas(action);
			// 提交到服务器的参数
			httpReqBaseParas.put("login_id", user);
			// The password is sent only as its MD5 hex; an empty or null password becomes "".
			httpReqBaseParas.put("login_pass", HttpUtils.md5(pass));
			// 获取服务返回的数据
			String strResult = HttpUtils.submitPostData(urlAction, httpReqBaseParas);
			Log.e("请求结果：", strResult);
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("back", strResult);
			m.setData(b);
			// what stays at 0, equal to CLOUD_SYNC_ERROR, so receivers must tell success apart by
			// the presence of "back".
			handler.sendMessage(m);
		} catch (Exception e) {
			handler.sendEmptyMessage(CloudSync.CLOUD_SYNC_ERROR);
			e.printStackTrace();
		}
	}
}
