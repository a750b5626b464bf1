// Stand-in for the MaterialDesign library's CheckBox, which no registry serves: the platform
// CheckBox, whose OnCheckListener hears the user's taps only, not setChecked calls.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    private OnCheckListener onCheckListener;

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    public boolean isCheck() {
        return isChecked();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (onCheckListener != null) onCheckListener.onCheck(isChecked());
        return handled;
    }
}
