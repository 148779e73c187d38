/*
 * Holds cloud-sync helpers: a shared static Handler, a persisted "ansy2cloud" flag in the
 * "Setting" preferences, and a network-state check. CLOUD_SYNC_ERROR is the only public message
 * code; HttpCloudSync sends it to syncHandler on failure, and Login and PassLogin send it to their
 * own handlers.
 */
package com.renrilia.sdk.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;

public class CloudSync {
	public static final int CLOUD_SYNC_ERROR = 0;
	private static final int CLOUD_SYNC_OBJECT_BACK = 1;
	private static final int CLOUD_SYNC_CLASS_BACK = 2;
	private static final int CLOUD_SYNC_OBJECT_CLASS_BACK = 3;
	private static final int SYNC4CLOUD = 5;

	/**
	 * Target for HttpCloudSync results; the no-argument Handler constructor binds it to the Looper
	 * of the thread that initializes this class.
	 */
	public static Handler syncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Returns 1 when only mobile data is connected and 2 when only Wi-Fi is; any other state,
	 * including both connected, gives 0.
	 */
	private static int getNetStatus(Context context){
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		NetworkInfo.State gprs = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		if (gprs != null && wifi != null && NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED == gprs) {
		     return 1;
		}
		if (gprs != null && wifi != null && NetworkInfo.State.CONNECTED == wifi && NetworkInfo.State.CONNECTED != gprs) {
		     return 2;
		}
		if (gprs != null && wifi != null && NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED != gprs) {
		    return 0;
		}
		return 0;
	}
	
	
	public static void syncCheck(Context context){
		context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("ansy2cloud", false);
	}
	
	/**
	 * commit() writes synchronously, so the flag is stored before this returns.
	 */
	public static void saveAnsyTag(Context context){
		SharedPreferences.Editor e = context.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit();
		e.putBoolean("ansy2cloud", true);
		e.commit();
	}
	
	public static void clearAnsyTag(Context context){
		SharedPreferences.Editor e = context.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit();
		e.putBoolean("ansy2cloud", false);
		e.commit();
	}
	
	/**
	 * Reads the key that saveAnsyTag and clearAnsyTag write; it is false until one of them has
	 * run.
	 */
	public static boolean getAnsyTag(Context context){
		return context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("ansy2cloud", false);
	}
	
	private static void saveCloudData(JSONArray eaaps,JSONArray classInfo,JSONArray objectClass) throws Exception{
	}
	
	public static void clearLocData(Context context){
	}
	
	public static void sync4Cloud(final Context context){
	}
	
	private static void syncEaapObjects(Context context) {
	}

	/**
	 * 同步设备和设备类型对应关系
	 * @param context
	 */
	private static void syncEaapObjectsClasss(Context context) {
	}

	/**
	 * 同步设备类型
	 * @param context
	 */
	private static void syncEaapClasss(Context context) {
	}
}
