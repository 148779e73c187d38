/*
 * Runnable that sends an action and its data through HttpUtils.submitPostData under the "app"
 * path. The decrypted reply goes to CloudSync.syncHandler under the key "back", with what set to
 * hc. Any failure sends CLOUD_SYNC_ERROR instead.
 */
package com.renrilia.sdk.http;

import android.os.Bundle;
import android.os.Message;

import com.renrilia.sdk.data.Ea2pConfig;

import org.json.JSONObject;

public class HttpCloudSync implements Runnable {

	private String urlAction = "app";
	private String action = "";
	private String datas = "";
	private int hc = 0;

	public HttpCloudSync(int hc, String action, String datas) {
		this.hc = hc;
		this.action = action;
		this.datas = datas;
	}

	@Override
	public void run() {
		try {
			JSONObject map = Ea2pConfig.getHttpReqBaseParas(action);
			// 提交到服务器的参数
			map.put("datas", datas);
			// 获取服务返回的数据
			String strResult = HttpUtils.submitPostData(urlAction, map);
			System.out.println("strResult:" + new String(strResult.getBytes(), "utf-8"));
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("back", new String(strResult.getBytes(), "utf-8"));
			m.setData(b);
			// hc should not be 0, or the receiver cannot tell a reply from CLOUD_SYNC_ERROR by
			// what alone.
			m.what = hc;
			CloudSync.syncHandler.sendMessage(m);
		} catch (Exception e) {
			CloudSync.syncHandler.sendEmptyMessage(CloudSync.CLOUD_SYNC_ERROR);
			e.printStackTrace();
		}
	}
}
