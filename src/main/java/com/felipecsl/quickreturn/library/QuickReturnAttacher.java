package com.felipecsl.quickreturn.library;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.felipecsl.quickreturn.library.widget.QuickReturnTargetView;

/**
 * Follows a list's scrolling and moves its quick return views. The list's adapter must already be
 * a QuickReturnAdapter, whose blank first row takes the height given in addTargetView.
 */
public class QuickReturnAttacher implements AbsListView.OnScrollListener {

    private final ListView listView;
    private QuickReturnTargetView targetView;
    private int lastFirstVisible, lastTop;

    private QuickReturnAttacher(ListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(this);
    }

    public static QuickReturnAttacher forView(ListView listView) {
        return new QuickReturnAttacher(listView);
    }

    /** Position is the target's offset from the top of the list; height its height in pixels. */
    public QuickReturnTargetView addTargetView(View view, int position, int height) {
        view.setTranslationY(position);
        ((QuickReturnAdapter) listView.getAdapter()).setTargetViewHeight(height);
        targetView = new QuickReturnTargetView(view, height);
        return targetView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first == null || targetView == null) return;
        int top = first.getTop();
        int dy;
        if (firstVisibleItem == lastFirstVisible) {
            dy = lastTop - top;
        } else {
            dy = firstVisibleItem > lastFirstVisible ? first.getHeight() : -first.getHeight();
        }
        lastFirstVisible = firstVisibleItem;
        lastTop = top;
        targetView.onScroll(dy);
    }
}
