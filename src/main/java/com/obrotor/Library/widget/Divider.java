package com.obrotor.Library.widget;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A thin line between the rows of a vertical list.
 */
public class Divider extends DividerItemDecoration {

    public Divider(Context context) {
        super(context, VERTICAL);
    }
}
