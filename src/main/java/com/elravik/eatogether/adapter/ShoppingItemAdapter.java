/*
 * Binds a list of shopping items to rows of the list_row_shopping layout, showing each item's
 * thumbnail, name, count and total price, and lets the user change the count with minus and add
 * buttons. A count change is first written to the database as a new ShoppingItem carrying the new
 * count, then applied to the in-memory item. The list is then redrawn and a "Calculate total"
 * MessageEvent is posted on the default EventBus so that a subscriber can recompute the order
 * total. The list is held by reference, so a removal made here also changes the caller's list.
 */
package com.elravik.eatogether.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.gc.materialdesign.views.ButtonFloatSmall;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.R;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.AppController;
import com.elravik.eatogether.util.DatabaseHandler;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ShoppingItemAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The same list object the constructor received; getCount, getItem and getView all read it
     * directly.
     */
    private List<ShoppingItem> shoppingItems;
    /**
     * Shared loader from the application singleton; getView fetches it again if it is still null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    DatabaseHandler db;
    private TextView number, price;

    public ShoppingItemAdapter(Activity activity, List<ShoppingItem> shoppingItems) {
        this.activity = activity;
        this.shoppingItems = shoppingItems;
        // One database handler per adapter, built from the hosting activity.
        this.db = new DatabaseHandler(activity);
    }

    @Override
    public int getCount() {
        return shoppingItems.size();
    }

    @Override
    public Object getItem(int location) {
        return shoppingItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it shifts when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The inflater is looked up lazily from the activity on the first getView call and reused
        // for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row view is reused when the list passes one, so inflation only happens for
        // new rows; every view below is rebound on each call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_shopping, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        NetworkImageView thumbNail = (NetworkImageView) convertView
                .findViewById(R.id.shopping_thumbnail);
        TextView name = (TextView) convertView.findViewById(R.id.shopping_name);
        number = (TextView) convertView.findViewById(R.id.shopping_number);
        price = (TextView) convertView.findViewById(R.id.shopping_price);
        ButtonFloatSmall minus = (ButtonFloatSmall)convertView.findViewById(R.id.minus);
        ButtonFloatSmall add = (ButtonFloatSmall)convertView.findViewById(R.id.add);


        // getting shopping item data for the row
        final ShoppingItem shoppingItem = shoppingItems.get(position);

        // thumbnail image
        thumbNail.setImageUrl(shoppingItem.getThumbnailUrl(), imageLoader);

        // name
        name.setText(shoppingItem.getName());

        // number
        number.setText(Integer.toString(shoppingItem.getNumber()));

        // price
        price.setText("CAD " + String.format("%.2f", shoppingItem.getTotalPrice()));

        // The decrement path depends on the current count: at 1 it asks for confirmation before
        // deleting the item, and above 1 it lowers the count by one.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shoppingItem.getNumber() == 1) {
                    new MaterialDialog.Builder(activity)
                            .content("确认删除该项美食吗？")
                            .positiveText("确认")
                            .negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The database row is deleted using the list entry at the
                                    // captured position before that entry is removed from the
                                    // list.
                                    db.deleteShoppingItem(shoppingItems.get(position));
                                    shoppingItems.remove(position);
                                    // When the last item is removed, the whole activity content is
                                    // replaced with the blank shopping layout instead of an empty
                                    // list.
                                    if (shoppingItems.size() == 0) {
                                        activity.setContentView(R.layout.activity_shopping_blank);
                                    }
                                    // The list is redrawn and the total is recomputed only after
                                    // the user confirms the deletion.
                                    ShoppingItemAdapter.this.notifyDataSetChanged();
                                    EventBus.getDefault().post(new MessageEvent("Calculate total"));
                                    dialog.dismiss();
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // For example, a count of 3 is stored as 2 in the database, and then the
                    // on-screen item is set to 2 so that the next redraw shows it.
                    db.updateShoppingItem(new ShoppingItem(shoppingItem.getId(), shoppingItem.getName(), shoppingItem.getNumber() - 1, shoppingItem.getPrice(), shoppingItem.getThumbnailUrl(), shoppingItem.getRestaurantId()));
                    shoppingItem.setNumber(shoppingItem.getNumber() - 1);
                }
                ShoppingItemAdapter.this.notifyDataSetChanged();
                EventBus.getDefault().post(new MessageEvent("Calculate total"));
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item is capped at 5: counts 1 to 4 step up by one, and at 5 an alert
                // snackbar is shown and nothing changes.
                if (shoppingItem.getNumber() < 5) {
                    // The database is updated before the in-memory count, in the same order as in
                    // the decrement path.
                    db.updateShoppingItem(new ShoppingItem(shoppingItem.getId(), shoppingItem.getName(), shoppingItem.getNumber() + 1, shoppingItem.getPrice(), shoppingItem.getThumbnailUrl(), shoppingItem.getRestaurantId()));
                    shoppingItem.setNumber(shoppingItem.getNumber() + 1);
                    ShoppingItemAdapter.this.notifyDataSetChanged();
                    EventBus.getDefault().post(new MessageEvent("Calculate total"));
                } else {
                    new SnackBar.Builder(activity)
                            .withMessage("单一食品数已超过上限")
                            .withActionMessage("我知道了")
                            .withStyle(SnackBar.Style.ALERT)
                            .withDuration(SnackBar.SHORT_SNACK)
                            .show();
                }

            }
        });

        // The bound row is returned to the list for display.
        return convertView;
    }

}
