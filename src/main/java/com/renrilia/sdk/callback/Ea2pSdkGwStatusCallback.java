package com.renrilia.sdk.callback;

/**
 * 网关的状态推送
 */
public class Ea2pSdkGwStatusCallback {

}
