package com.obrotor.Library.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.simga.simgalibrary.R;

/**
 * A button for layouts whose background tells its states apart: enabled, pressed and disabled.
 */
public class BGButton extends AppCompatButton {

    public BGButton(Context context) {
        this(context, null);
    }

    public BGButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_button);
        setTextColor(ContextCompat.getColorStateList(context, R.color.button_text));
    }
}
