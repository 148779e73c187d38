/*
 * Callback that the error page invokes to ask for a retry.
 */
package com.obrotor.Library.utils.statusview;

public interface OnRetryListener {
    /**
     * 在显示Error页面，触发重试操作时被调用
     */
    void onRetry();
}
