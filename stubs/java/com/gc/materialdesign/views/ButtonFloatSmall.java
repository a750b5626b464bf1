// Stand-in for the MaterialDesign library's ButtonFloatSmall, which no registry serves: a plain Button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloatSmall extends Button {
    public ButtonFloatSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
