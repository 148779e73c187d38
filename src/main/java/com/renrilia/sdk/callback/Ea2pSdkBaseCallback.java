package com.renrilia.sdk.callback;

/**
 * The common parent of the SDK's callbacks.
 */
public abstract class Ea2pSdkBaseCallback {
}
