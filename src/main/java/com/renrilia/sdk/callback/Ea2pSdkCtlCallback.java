/*
 * Adds a control-send result callback to Ea2pSdkBaseCallback. Subclasses receive an
 * Ea2pSdkCtlResult on success or failure, and the class keeps an isAlreadyBack flag that callers
 * set and read.
 */
package com.renrilia.sdk.callback;

import com.renrilia.sdk.data.Ea2pSdkCtlResult;

public abstract class Ea2pSdkCtlCallback extends Ea2pSdkBaseCallback {
	

	/**
	 * 当前的状态
	 */
	private boolean isAlreadyBack = false;

	public boolean isAlreadyBack() {
		return isAlreadyBack;
	}

	public void setAlreadyBack(boolean isAlreadyBack) {
		this.isAlreadyBack = isAlreadyBack;
	}
	
	
	/**
	 * 发送成功
	 */
	public abstract void onSendCtlSuccess(Ea2pSdkCtlResult result);

	/**
	 * 发送失败
	 */
	public abstract void onSendCtlFailure(Ea2pSdkCtlResult result);
	

}
