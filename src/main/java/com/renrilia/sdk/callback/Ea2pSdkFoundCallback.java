/*
 * Adds abstract success and failure handlers to Ea2pSdkBaseCallback, each receiving an
 * Ea2pSdkFoundResult.
 */
package com.renrilia.sdk.callback;

import com.renrilia.sdk.data.Ea2pSdkFoundResult;

public abstract class Ea2pSdkFoundCallback extends Ea2pSdkBaseCallback{

	/**
	 * 发送成功
	 */
	public abstract void onFoundSuccess(Ea2pSdkFoundResult result);

	/**
	 * 发送失败
	 */
	public abstract void onFoundFailure(Ea2pSdkFoundResult result);
}
