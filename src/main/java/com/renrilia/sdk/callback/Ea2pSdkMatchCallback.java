/*
 * Adds abstract success and failure handlers to Ea2pSdkBaseCallback, each receiving an
 * Ea2pSdkCtlResult.
 */
package com.renrilia.sdk.callback;

import com.renrilia.sdk.data.Ea2pSdkCtlResult;

public abstract class Ea2pSdkMatchCallback extends Ea2pSdkBaseCallback {

	/**
	 * 发送成功
	 */
	public abstract void onSendCtlSuccess(Ea2pSdkCtlResult result);

	/**
	 * 发送失败
	 */
	public abstract void onSendCtlFailure(Ea2pSdkCtlResult result);

}
