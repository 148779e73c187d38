/*
 * Adds gateway-send success and failure handlers, each taking an Ea2pSdkCtlResult, to
 * Ea2pSdkBaseCallback. It also keeps an isAlready flag that callers set and read, with no
 * synchronization.
 */
package com.renrilia.sdk.callback;

import com.renrilia.sdk.data.Ea2pSdkCtlResult;

public abstract class Ea2pSdkGwSenderCallback extends Ea2pSdkBaseCallback {

	private boolean isAlready = false;

	public boolean isAlready() {
		return isAlready;
	}

	public void setAlready(boolean isAlready) {
		this.isAlready = isAlready;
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
