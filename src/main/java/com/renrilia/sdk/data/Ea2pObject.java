/*
 * Holds one device's record as public fields, with two default presets paired with display text,
 * and turns a preset list into a ten-character hex string padded with 'f'.
 */
package com.renrilia.sdk.data;

public class Ea2pObject{
	public int _id;
	public String qrcode;
	public String U,D,N,P,VDUPCNS,S,C,aeskey,name,desc;
	public String mac;
	public String V;
	public String preset0 = "0000ffffffffffff";
	public String presetDesc0 = "电源关";
	public String preset1 = "0001ffffffffffff";
	public String presetDesc1 = "电源开";
	public int rcode = 0;
	public int deltag = 0;
	public boolean isRef = false;
	public boolean online = false;
	//排序码
	public int sortidx = 0;
	public int looptimec=0;
	public int activity=0;
	/**
	 * Expects entries separated by ';', each "channel:value"; only the first entry's channel is
	 * kept, then every value follows, each padded to two digits. Example: "1:ff;2:0" builds
	 * "01"+"ff"+"00" = "01ff00", then adds "ffff" to reach ten characters.
	 */
	public String formatPreset(String preset){
		String[] presets = preset.split(";");
		String result = "";
		for(int i=0;i<presets.length;i++){
			String chanelstr = presets[i].split(":")[0];
			String ps = presets[i].split(":")[1];
			if(i==0){
				result +=  format(chanelstr);
			}
			result += format(ps);
		}
		System.out.println("format preset--->" + result);
		return result + "ffffffffff".substring(0, 10-result.length());
	}
	
	/**
	 * Left-pads a single character with '0'; longer text is returned unchanged.
	 */
	private String format(String text){
		if(text.length()==1){
			return "0"+text;
		}else{
			return text;
		}
	}
}
