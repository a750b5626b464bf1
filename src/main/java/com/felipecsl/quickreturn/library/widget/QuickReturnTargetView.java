package com.felipecsl.quickreturn.library.widget;

import android.view.View;

/**
 * The view that quick-returns over a list: it slides up out of sight while the list scrolls down
 * and comes back when the list scrolls up. Animated, it slides all the way at each change of
 * direction; otherwise it follows the scroll.
 */
public class QuickReturnTargetView {

    private final View targetView;
    private final int height;
    private boolean animatedTransition = false;

    public QuickReturnTargetView(View targetView, int height) {
        this.targetView = targetView;
        this.height = height;
    }

    public boolean isAnimatedTransition() {
        return animatedTransition;
    }

    public void setAnimatedTransition(boolean animatedTransition) {
        this.animatedTransition = animatedTransition;
    }

    /** dy is how far the list's content moved up since the last call. */
    public void onScroll(int dy) {
        if (dy == 0) return;
        if (animatedTransition) {
            targetView.animate().translationY(dy > 0 ? -height : 0);
        } else {
            targetView.setTranslationY(Math.max(-height, Math.min(0, targetView.getTranslationY() - dy)));
        }
    }
}
