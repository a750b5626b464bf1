// Stand-in for the MaterialDesign library's ButtonFloat, which no registry serves: a plain Button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloat extends Button {
    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
