/*
 * Loads the cart from DatabaseHandler once in onCreate and keeps that list for both the total and
 * the order. An empty cart gets a blank layout with no total view and no order button, so only a
 * non-empty cart can reach placeOrder. The total is recomputed on each "Calculate total" event,
 * and those arrive only between onStart and onStop. Placing an order posts the cart as JSON with
 * the account token. On success it clears the cart and the round's preference keys and returns to
 * MainActivity.
 */
package com.elravik.eatogether;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elravik.eatogether.adapter.ShoppingItemAdapter;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.AppController;
import com.elravik.eatogether.util.DatabaseHandler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart: its items with their quantities, the total and the round's delivery time, and the
 * order button. Ordering needs a signed-in account; otherwise Profile opens.
 */
public class ShoppingActivity extends Activity {
    private static final String TAG = "ShoppingActivity";

    /**
     * This is the same list instance handed to ShoppingItemAdapter, so calculateTotal sums
     * whatever quantities the items hold at that moment.
     */
    private List<ShoppingItem> shoppingItems;
    private TextView totalText;
    private MaterialDialog pDialog;
    DatabaseHandler db = new DatabaseHandler(this);

    public void onEvent(MessageEvent event) {
        if (event.message.equals("Calculate total")) {
            calculateTotal();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shoppingItems = db.getAllShoppingItems();
        if (shoppingItems.isEmpty()) {
            setContentView(R.layout.activity_shopping_blank);
            return;
        }
        setContentView(R.layout.activity_shopping);
        ((ListView) findViewById(R.id.shopping_list)).setAdapter(new ShoppingItemAdapter(this, shoppingItems));
        totalText = (TextView) findViewById(R.id.shopping_total);
        ((TextView) findViewById(R.id.shopping_delivery_time)).setText("送达时间：" +
                getSharedPreferences("shopping", MODE_PRIVATE).getString("next_round_delivery_time", ""));
        findViewById(R.id.shopping_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });
        calculateTotal();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void calculateTotal() {
        // totalText stays null when onCreate chose the blank layout, so an event arriving then
        // does nothing.
        if (totalText == null) return;
        double total = 0;
        for (ShoppingItem item : shoppingItems) total += item.getTotalPrice();
        // Two items at 4.50 and one at 3.25 give 12.25, shown as CAD 12.25.
        totalText.setText("CAD " + String.format("%.2f", total));
    }

    private void openMain(String extra) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes every activity above a MainActivity already on the stack. The given key
        // is sent as a true extra, and finish removes the cart screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(extra, true);
        startActivity(intent);
        finish();
    }

    private void placeOrder() {
        final SharedPreferences perPreferences = getSharedPreferences("pref", MODE_PRIVATE);
        // A signed-out user is sent to MainActivity with the profile extra instead of ordering.
        if (!perPreferences.getBoolean("account_login", false)) {
            openMain("profile");
            return;
        }
        final SharedPreferences shopping = getSharedPreferences("shopping", MODE_PRIVATE);
        JSONObject jsonRequest = new JSONObject();
        try {
            JSONObject order = new JSONObject();
            order.put("customer_id", perPreferences.getString("account_id", ""));
            // The restaurant is taken from the first item only. The list is non-empty here because
            // the order button exists only in the full layout.
            order.put("restaurant_id", shoppingItems.get(0).getRestaurantId());
            // Missing round data falls back to 0 or an empty string rather than stopping the
            // order.
            order.put("location_id", shopping.getInt("location_id", 0));
            order.put("next_round", shopping.getInt("next_round", 0));
            order.put("next_round_time", shopping.getString("next_round_time", ""));
            order.put("delivery_time", shopping.getString("next_round_delivery_time", ""));
            JSONArray details = new JSONArray();
            double total = 0;
            for (ShoppingItem item : shoppingItems) {
                JSONObject detail = new JSONObject();
                detail.put("product_id", item.getId());
                detail.put("quantity", item.getNumber());
                // Amounts go out as two-decimal text: 3 at 4.50 is sent as 13.50. The order total
                // adds up the unrounded line totals and is formatted only at the end.
                detail.put("sub_total", String.format("%.2f", item.getTotalPrice()));
                details.put(detail);
                total += item.getTotalPrice();
            }
            order.put("total", String.format("%.2f", total));
            jsonRequest.put("Order", order);
            jsonRequest.put("OrderDetail", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog is dismissed in both the success and the error listener.
        pDialog = new MaterialDialog.Builder(this).content(R.string.loading).progress(true, 0).show();
        JsonObjectRequest orderReq = new JsonObjectRequest(Request.Method.POST,
                AppController.getInstance().getBaseUri() + "orders/add.json", jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, response.toString());
                        pDialog.dismiss();
                        // The cart and the three round keys are cleared only after the server
                        // accepts the order; location_id is kept.
                        db.deleteAllShoppingItems();
                        shopping.edit().remove("next_round").remove("next_round_time")
                                .remove("next_round_delivery_time").apply();
                        openMain("order");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                new MaterialDialog.Builder(ShoppingActivity.this)
                        .content("下单失败，请重试")
                        .positiveText("我知道了")
                        .show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Every order request carries the saved account token in a token header, or an
                // empty string when none is saved.
                headers.put("token", perPreferences.getString("account_token", ""));
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(orderReq);
    }
}
