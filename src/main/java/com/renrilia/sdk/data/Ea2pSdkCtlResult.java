/*
 * Wraps a control reply, either as raw bytes or as JSON that Gson parses into a NetworkCtlObject.
 * When p is 1, the comma-separated hex fields in ctlback become the bytes in values.
 */
package com.renrilia.sdk.data;

import android.util.Log;

import com.renrilia.sdk.aes.AESUtil;
import com.google.gson.Gson;

public class Ea2pSdkCtlResult {
	public String json;
	public NetworkCtlObject nco;
	public byte[] values;

	public Ea2pSdkCtlResult(byte[] result){
		this.values = result;
	}
	
	public Ea2pSdkCtlResult(String json) {
		this.json = json;
		Log.e("get...", json);
		nco = new Gson().fromJson(json, NetworkCtlObject.class);
		if(values==null){
			values = new byte[8];
		}
		if(nco.p==1){
			try{
				String[] datas = nco.ctlback.split(",");
				values = new byte[8];
				// Skips the first field and the last two, keeping only the first decoded byte of
				// each; five fields fill values[0] and values[1].
				for(int i = 1;i<(datas.length-2);i++){
					values[i-1] = AESUtil.hex2bytes(datas[i])[0];
				}
			}catch(Exception e){
				
			}
			
		}
	}


}
