package com.obrotor.Library.utils.statusview;

import android.view.View;

/**
 * Notified each time a status view is shown or hidden, along with its status.
 */
public interface OnShowHideViewListener {
    /**
     * 显示View的回调
     *
     * @param view   View
     * @param status 显示的状态
     */
    void onShowView(View view, int status);

    /**
     * 隐藏View的回调
     *
     * @param view   View
     * @param status 显示的状态
     */
    void onHideView(View view, int status);
}
