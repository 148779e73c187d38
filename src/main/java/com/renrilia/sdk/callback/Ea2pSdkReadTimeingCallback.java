/*
 * Adds abstract handlers to Ea2pSdkBaseCallback: success delivers an Ea2pTimeing with an isSet
 * flag, and failure delivers an Ea2pSdkCtlResult.
 */
package com.renrilia.sdk.callback;

import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.data.Ea2pTimeing;

/**
 * 跟读取计时器相关的
 */
public abstract class Ea2pSdkReadTimeingCallback extends Ea2pSdkBaseCallback {

    public abstract void onSendCtlSuccess(Ea2pTimeing timeing, boolean isSet);

    /**
     * 发送失败
     */
    public abstract void onSendCtlFailure(Ea2pSdkCtlResult result);


}
