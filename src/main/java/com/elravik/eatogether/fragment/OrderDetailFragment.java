/*
 * Shows the lines of one past order together with product names and pictures. The order lines come
 * in through the two-argument constructor, or, when the fragment is recreated, from the arguments
 * that constructor wrote; onCreateView restores them if needed, builds the URL of the restaurant's
 * product list and starts a load. refreshContent fetches that product list and, for each order
 * line, finds the product with the same id, combining its name and thumbnail with the line's
 * quantity and sub_total into a ShoppingItem for the adapter. Pull-to-refresh and the error
 * dialog's retry repeat the load.
 */
package com.elravik.eatogether.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.elravik.eatogether.R;
import com.elravik.eatogether.adapter.OrderDetailItemAdapter;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends Fragment {
    private static final String TAG = "OrderDetailFragment";
    private String ORDER_DETAIL_URL;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    private OrderDetailItemAdapter adapter;
    private ProgressBarCircularIndeterminate progressBarCircularIndeterminate;
    /**
     * This is the adapter's backing list, rebuilt on each response.
     */
    private ArrayList<ShoppingItem> orderDetailItems = new ArrayList<>();
    /**
     * Order lines, each read for product_id, quantity and sub_total as strings.
     */
    private ArrayList<JSONObject> orderDetails;
    private String restaurantId;
    protected Object mActionMode;

    public OrderDetailFragment() {
    }

    /**
     * Only this constructor sets orderDetails and restaurantId. It also keeps both in the
     * arguments, from which an instance recreated through the empty constructor reads them.
     */
    @SuppressLint("ValidFragment")
    public OrderDetailFragment(ArrayList<JSONObject> orderDetails, String restaurantId) {
        this.orderDetails = orderDetails;
        this.restaurantId = restaurantId;
        Bundle arguments = new Bundle();
        arguments.putString("order_details", new JSONArray(orderDetails).toString());
        arguments.putString("restaurant_id", restaurantId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // orderDetails is null when the empty constructor built the fragment, as on recreation;
        // the JSON text the other constructor stored is then parsed back into objects.
        if (orderDetails == null) {
            restaurantId = getArguments().getString("restaurant_id");
            orderDetails = new ArrayList<>();
            try {
                JSONArray details = new JSONArray(getArguments().getString("order_details"));
                for (int i = 0; i < details.length(); i++) {
                    orderDetails.add(details.getJSONObject(i));
                }
            } catch (JSONException e) {
                // A bad entry stops parsing, and the objects read before it are kept.
                e.printStackTrace();
            }
        }

        // Uses the same product-list endpoint as the menu screen, because order lines carry only
        // product ids and the names and images come from this list.
        ORDER_DETAIL_URL = ((AppController) getActivity().getApplication()).getBaseUri() +
                "products/listByRestuarant/" + restaurantId + ".json";

        progressBarCircularIndeterminate = (ProgressBarCircularIndeterminate)
                rootView.findViewById(R.id.order_detail_progress);

        progressBarCircularIndeterminate.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // The refresh spinner travels between offsets 200 and 270.
        mSwipeRefreshLayout.setProgressViewOffset(true, 200, 270);
// Implemented Swipe to refresh functionality
        mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_accent);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );

        listView = (ListView) rootView.findViewById(R.id.order_detail_list);
        adapter = new OrderDetailItemAdapter(getActivity(), orderDetailItems);
        listView.setAdapter(adapter);

        refreshContent();

// notify data changes to list adapter
        adapter.notifyDataSetChanged();
        return rootView;
    }

    /**
     * Empties the adapter, then queues one GET; the list is rebuilt only in onResponse.
     */
    private void refreshContent() {
        adapter.removeAll();
        if (!mSwipeRefreshLayout.isRefreshing()) {
            progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
        }

        JsonObjectRequest restReq = new JsonObjectRequest(Request.Method.GET,
                ORDER_DETAIL_URL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
                        // Starts from empty on each response, so a later refresh replaces the list
                        // instead of appending to it.
                        orderDetailItems.clear();

                        // Each order line scans the whole product list and matches ids as strings.
                        // For example, a line with product_id "12" takes its quantity and
                        // sub_total from itself and its name and thumbnail from the product whose
                        // id is "12". A line with no matching product adds nothing, and a
                        // duplicated id in products adds the line twice.
                        for (JSONObject jsonObject : orderDetails) {
                            // The try sits inside each order line, so a JSON error ends only that
                            // line's scan and the loop moves on to the next line.
                            try {

                                JSONArray products = response.getJSONArray("products");
                                for (int i = 0; i < products.length(); i++) {
                                    JSONObject menuObj = products.getJSONObject(i).
                                            getJSONObject("Product");
                                    if (menuObj.getString("id").equals(jsonObject.getString("product_id"))) {
                                        Log.i(TAG, menuObj.getString("id"));
                                        // The fourth value is the order line's sub_total, not a
                                        // price taken from the product list.
                                        orderDetailItems.add(new ShoppingItem(
                                                Integer.parseInt(jsonObject.getString("product_id")),
                                                menuObj.getString("name"),
                                                Integer.parseInt(jsonObject.getString("quantity")),
                                                Double.parseDouble(jsonObject.getString("sub_total")),
                                                menuObj.getString("thumbnail_url")));
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        adapter.notifyDataSetChanged();
                        // Stops the pull animation; the round spinner was already hidden at the
                        // top of this callback.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                mSwipeRefreshLayout.setRefreshing(false);
                progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
                new MaterialDialog.Builder(getActivity())
                        .title("网络连接失败")
                        .content("点击刷新重试, 或空白处下拉刷新")
                        .positiveText("刷新")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                refreshContent();
                            }
                        })
                        .show();
            }
        });
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(restReq);
    }
}
