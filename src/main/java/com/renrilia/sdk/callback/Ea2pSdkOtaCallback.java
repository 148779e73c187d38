/*
 * Adds OTA update events to Ea2pSdkBaseCallback: progress as a percentage for a gateway MAC
 * address, detection of a newer version, an error message, and completion.
 */
package com.renrilia.sdk.callback;

public abstract class Ea2pSdkOtaCallback extends Ea2pSdkBaseCallback{

	/**
	 * 正在执行的回调 ， 回调当前进度
	 */
	public abstract void onProcessing(int precent,String mDesGwMacAddress);
	
	
	/**
	 * 发现新版本  
	 */
	public abstract void onFoundNewVersion(int currentVersion,int newVsersion);
	
	
	/**
	 * 当前OTA错误
	 */
	public abstract void onDfuError(String errMsg);
	
	
	/**
	 *  升级完成 
	 */
	public abstract void onDfuCompleted();

}
