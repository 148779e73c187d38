/*
 * Base for status views. initLayout wraps a layout resource in a ViewStub, setView stores a
 * content view, and subclasses fill the view through setData.
 */
package com.obrotor.Library.utils.statusview;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;

public abstract class VLayout {
    protected View mContentView;
    protected ViewStub mLayoutVs;

    /**
     * Must run before getLayoutVs, which otherwise returns null.
     */
    protected void initLayout(int layoutRes, Context context) {
        mLayoutVs = new ViewStub(context);
        mLayoutVs.setLayoutResource(layoutRes);
    }

    protected ViewStub getLayoutVs() {
        return mLayoutVs;
    }

    protected void setView(View view) {
        this.mContentView = view;
    }

    protected abstract void setData(Object... args);
}
