// Stand-in for MaterialDesignLibrary's com.gc.materialdesign.views.ButtonFloat (not served): a clickable
// floating button; the app only sets its click listener.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton {
    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
