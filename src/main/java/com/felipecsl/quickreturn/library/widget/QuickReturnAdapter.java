/*
 * Forwards every query to a wrapped list adapter with positions shifted by one, and puts a blank
 * spacer row at position 0 whose height is set through setTargetViewHeight. The spacer has its own
 * view type, one past the wrapped adapter's types, so recycling never gives it a wrapped row's
 * view, or the other way round. A registered observer passes the wrapped data's changes on to this
 * adapter's observers.
 */
package com.felipecsl.quickreturn.library.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list's adapter and puts one empty row, as tall as the quick return view, at position 0,
 * so the first real row starts below that view. Positions of the wrapped rows are one higher.
 */
public class QuickReturnAdapter extends BaseAdapter {

    private final ListAdapter wrappedAdapter;
    /**
     * Spacer height in pixels; it stays 0, a zero-height row, until setTargetViewHeight is called.
     */
    private int targetViewHeight;

    public QuickReturnAdapter(ListAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // Without this, the list would not redraw when the wrapped adapter's data changes.
        wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setTargetViewHeight(int targetViewHeight) {
        this.targetViewHeight = targetViewHeight;
        // Notifying makes the list rebuild row 0 at the new height.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : wrappedAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // -1 marks the spacer, which stands for no wrapped item.
        return position == 0 ? -1 : wrappedAdapter.getItemId(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Wrapped types run from 0 to n-1, so n is free for the spacer; for example, a wrapped
        // adapter with 2 types gives the spacer type 2 out of 3.
        return position == 0 ? wrappedAdapter.getViewTypeCount() : wrappedAdapter.getItemViewType(position - 1);
    }

    @Override
    public boolean isEnabled(int position) {
        // The spacer can never be clicked or selected.
        return position != 0 && wrappedAdapter.isEnabled(position - 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position != 0) return wrappedAdapter.getView(position - 1, convertView, parent);
        // Because the spacer has its own view type, a convertView for row 0 can only be a recycled
        // spacer, so it is reused as is.
        View blank = convertView != null ? convertView : new View(parent.getContext());
        // Params are set on every call, so a changed height also reaches recycled spacers.
        blank.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, targetViewHeight));
        return blank;
    }
}
