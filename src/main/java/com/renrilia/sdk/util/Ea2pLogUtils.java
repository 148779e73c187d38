/*
 * Wraps android.util.Log: the one-argument methods use the fixed tag "Ea2pLogUtils", and v, d, i
 * and w append "" so a null message prints as "null". e splits long messages into pieces, and log
 * forwards to e.
 */
package com.renrilia.sdk.util;

import android.util.Log;

 /**
 * 
 * @Description:Log打印控制类，严禁使用System.out.println！！！    
 *
 */
public class Ea2pLogUtils {
	
	private static final String TAG = "Ea2pLogUtils";
	public static final boolean istest = true;
	public static void v(String msg) {
		v(TAG, msg);
	}
	
	public static void d(String msg) {
		d(TAG, msg);
	}
	public static void i(String msg) {
		i(TAG, msg);
	}
	public static void w(String msg) {
		w(TAG, msg);
	}
	public static void e(String msg) {
		e(TAG, msg);
	}
	

		public static void v(String tag, String msg) {
			android.util.Log.v(tag, msg + "");
		}
		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg + "");
		}
		public static void i(String tag, String msg) {
			android.util.Log.i(tag, msg + "");
		}
		public static void w(String tag, String msg) {
			android.util.Log.w(tag, msg + "");
		}
		/**
		 * A null msg or tag throws here, since length() is called on it before anything is logged.
		 */
		public static void e(String tag, String msg) {
			// 长消息分段打印
			int maxLen = 2001 - tag.length();
			// Prints in pieces of maxLen chars, e.g. with the default 12-char tag, maxLen is 1989
			// and a 5000-char message prints as 1989, 1989 and 1022.
			while(msg.length() > maxLen)
			{
				android.util.Log.e(tag, msg.substring(0, maxLen));
				msg = msg.substring(maxLen);
			}
			android.util.Log.e(tag, msg);
		}
	
		public static void log(String msg) {
			Ea2pLogUtils.e(msg);
		}
}
