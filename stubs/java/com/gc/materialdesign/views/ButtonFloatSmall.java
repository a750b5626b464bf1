// Stand-in for the MaterialDesign library's ButtonFloatSmall, which no registry serves: a Button
// without a Button's minimum width, so that it stays as small as its name says.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloatSmall extends Button {
    public ButtonFloatSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinWidth(0);
        setMinimumWidth(0);
    }
}
