/*
 * Adapts the caller's list of RestaurantItem for a ListView, one list_row_restaurant row per
 * restaurant. The list is held by reference, so removeAll clears the caller's list too. getView
 * reads the item afresh for each row it binds.
 */
package com.elravik.eatogether.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elravik.eatogether.R;
import com.elravik.eatogether.model.RestaurantItem;
import com.elravik.eatogether.util.AppController;
import com.elravik.eatogether.util.FadeInNetworkImageView;

import java.util.List;

/**
 * Binds the home list's restaurant rows: thumbnail, name, cuisine and address.
 */
public class RestaurantAdapter extends BaseAdapter {

    private Activity activity;
    private List<RestaurantItem> restaurantItems;

    public RestaurantAdapter(Activity activity, List<RestaurantItem> restaurantItems) {
        this.activity = activity;
        this.restaurantItems = restaurantItems;
    }

    /** Empties the list that the adapter shows. */
    public void removeAll() {
        restaurantItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return restaurantItems.size();
    }

    @Override
    public Object getItem(int location) {
        return restaurantItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the row, not the restaurant.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and each of its four views is set again below, so no
        // old restaurant's data is left behind.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_row_restaurant, parent, false);

        RestaurantItem restaurantItem = restaurantItems.get(position);
        ((FadeInNetworkImageView) convertView.findViewById(R.id.restaurant_thumbnail))
                .setImageUrl(restaurantItem.getThumbnailUrl(), AppController.getInstance().getImageLoader());
        ((TextView) convertView.findViewById(R.id.restaurant_name)).setText(restaurantItem.getName());
        ((TextView) convertView.findViewById(R.id.restaurant_cuisine)).setText(restaurantItem.getCuisine());
        ((TextView) convertView.findViewById(R.id.restaurant_address)).setText(restaurantItem.getAddress());
        return convertView;
    }
}
