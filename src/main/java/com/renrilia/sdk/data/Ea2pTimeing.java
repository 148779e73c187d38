/*
 * Holds one timer entry: time of day, seven weekday flags, an am flag, a start channel and four
 * channel values. It either lists the enabled days as text or encodes the whole entry into bytes
 * for the device.
 */
package com.renrilia.sdk.data;

import android.util.Log;

import com.renrilia.sdk.aes.AESUtil;

public class Ea2pTimeing{
	public String qrcode;
	public int hour = 12;
	public int minute = 30;
	public int startChanel = 0;
	public int[] chanelValues = new int[]{255,255,255,255};
	public boolean isam = true;
	public int w0 = 1,w1 = 1,w2 = 1,w3 = 1,w4 = 1,w5 = 1,w6 = 1;
	public int enable;
	
	/**
	 * Appends each day's label when its flag equals 1, Sunday first, each followed by a space;
	 * with no flags set, the result is empty.
	 */
	public String getWeeks(){
		String result = "";
		if(w0 == 1){
			result += "日 ";
		}
		if(w1==1){
			result += "一 ";
		}
		if(w2==1){
			result += "二 ";
		}
		if(w3==1){
			result += "三 ";
		}
		if(w4==1){
			result += "四 ";
		}
		if(w5==1){
			result += "五 ";
		}
		if(w6==1){
			result += "六 ";
		}
		return result;
	}
	
	/**
	 * Left-pads the hex of the value with leading characters of prefix to prefix's length: 5 with
	 * "00" gives "05", 255 gives "ff".
	 */
	private String int2HexStr(int chanel, String prefix){
		String source = Integer.toHexString(chanel);
		prefix = prefix.substring(0, prefix.length()-source.length());
		return prefix + source;
	}
	
	public byte[] outLetTimes2HexString(){
		String isamstr = "";
		if(isam){
			isamstr = "0";
		}else{
			isamstr = "1";
		}
		// Forms eight bits: the am bit, then the Sunday-to-Saturday flags. isam true with every
		// day set gives 01111111, which is hex 7f.
		String weeks = isamstr + w0 + "" + w1 + "" + w2 + "" + w3 + "" + w4 + "" + w5 + "" + w6 ;
		String weekhex = Integer.toHexString(Integer.valueOf(weeks, 2));
		
		// Seconds since midnight: 12:30 gives 45000, hex afc8, which is then padded to four
		// characters.
		int seconds = (hour * 3600) + (minute * 60);
		String stime = Integer.toHexString(seconds);
		
		Log.e("ra", "s2 hex:"+stime);
		
		stime = "0000".substring(0, 4-stime.length()) + stime;
		
		String chanels = int2HexStr(startChanel, "00") + int2HexStr(chanelValues[0], "00") + int2HexStr(chanelValues[1], "00") + int2HexStr(chanelValues[2], "00")  + int2HexStr(chanelValues[3], "00") ;
		
		// With defaults, this is "7f"+"afc8"+"00ffffffff" = 7fafc800ffffffff, 16 hex characters
		// for the 8 bytes requested below.
		String hex = weekhex + stime + chanels;
		
		byte[] bytes = AESUtil.hexToByteFixed(hex, 8);
		
		Log.e("ra", "outLetTimes2HexString:"+weekhex+","+stime+","+chanels);
		
		Log.e("ra", "bytes le:"+bytes.length);
		return bytes;
	}

}
