/*
 * Provides a base callback that holds its Activity through a WeakReference, so a pending callback
 * does not keep the Activity alive. Each default handler logs through Ea2pLogUtils and returns
 * early when the Activity is finishing; subclasses override the handlers to do real work. The
 * isAlreadyBack flag is a plain field that callers set and read, with no synchronization.
 */
package com.renrilia.sdk.callback;

import android.app.Activity;

import com.renrilia.sdk.util.Ea2pLogUtils;

import java.lang.ref.WeakReference;

public abstract class  Ea2pSdkCallback {

	/**
	 * This flag is not read or set anywhere in this class except through its getter and setter.
	 */
	private boolean isAlreadyBack = false;
	
	private WeakReference<Activity> activity;
	
	public Ea2pSdkCallback(Activity activity) {
		WeakReference<Activity> reference = new WeakReference<Activity>(activity);
		this.activity = reference;
	}
	
	public void onSuccess(){
		
		Ea2pLogUtils.e("onSuccess tst");
		// If the Activity has already been garbage-collected, isActivityFinishing returns false,
		// so overriding handlers still run.
		if(isActivityFinishing()){
			return;
		}
	}
	public void onSuccess(String mdev,int dstDevId,int status){
		Ea2pLogUtils.e("onSuccess");

		if(isActivityFinishing()){
			return;
		}
	}
	
	public void onFailure(String errMsg){
		Ea2pLogUtils.e("onFailure");

		if(isActivityFinishing()){
			return;
		}
	}
	
	public void onFailure(){
		Ea2pLogUtils.e("onFailure");

		if(isActivityFinishing()){
			return;
		}
	}
	/** Reads the activity once, so it cannot be collected between the check and the call. */
	private boolean isActivityFinishing() {
		Activity current = activity.get();
		return current != null && current.isFinishing();
	}
	public boolean isAlreadyBack() {
		return isAlreadyBack;
	}
	public void setAlreadyBack(boolean isAlreadyBack) {
		this.isAlreadyBack = isAlreadyBack;
	}
}
