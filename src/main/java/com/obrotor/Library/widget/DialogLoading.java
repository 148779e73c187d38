/*
 * Shows a dialog with no title that holds only a ProgressBar; show(cancelable) sets whether the
 * back key dismisses it before showing.
 */
package com.obrotor.Library.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small progress dialog.
 */
public class DialogLoading extends Dialog {

    public DialogLoading(Context context) {
        super(context);
        // This has to come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
    }

    public void show(boolean cancelable) {
        setCancelable(cancelable);
        show();
    }
}
