/*
 * Adapts a list of ShoppingItem order lines for a ListView, one list_row_order_detail row per
 * line. Thumbnails load through the app's shared Volley image loader. The adapter holds the
 * caller's list itself rather than a copy, so removeAll also empties that list.
 */
package com.elravik.eatogether.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.elravik.eatogether.R;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.AppController;

import java.util.List;

/**
 * Binds the lines of one order: thumbnail, product name, quantity and the line's total, which
 * OrderDetailFragment keeps as the item's price.
 */
public class OrderDetailItemAdapter extends BaseAdapter {

    private Activity activity;
    private List<ShoppingItem> orderDetailItems;

    public OrderDetailItemAdapter(Activity activity, List<ShoppingItem> orderDetailItems) {
        this.activity = activity;
        this.orderDetailItems = orderDetailItems;
    }

    /** Empties the list that the adapter shows. */
    public void removeAll() {
        orderDetailItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orderDetailItems.size();
    }

    @Override
    public Object getItem(int location) {
        return orderDetailItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id changes when lines are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its contents are rebound. Inflating with attachToRoot
        // false lets the ListView add the row itself.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_row_order_detail, parent, false);

        ShoppingItem item = orderDetailItems.get(position);
        ((NetworkImageView) convertView.findViewById(R.id.detail_thumbnail))
                .setImageUrl(item.getThumbnailUrl(), AppController.getInstance().getImageLoader());
        ((TextView) convertView.findViewById(R.id.detail_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.detail_number)).setText("x " + item.getNumber());
        ((TextView) convertView.findViewById(R.id.detail_price)).setText("CAD " + String.format("%.2f", item.getPrice()));
        return convertView;
    }
}
