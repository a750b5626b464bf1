/*
 * Shows the signed-in account's orders as a swipe-refreshable card list, in a customer mode or a
 * deliverer mode chosen from the "pref" preferences. onCreateView picks the order URL and calls
 * refreshContent. refreshContent fetches JSON with Volley, turns each order not in state "2" into
 * an OrderCard and fills the adapter. OrderCard binds each row: customers get a state icon, a map
 * button and a long-press cancel that PUTs state "2"; deliverers get a checkbox that PUTs state
 * "1", a call button and the customer's name. Each request sends the stored account token in a
 * "token" header.
 */
package com.elravik.eatogether.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.CheckBox;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.elravik.eatogether.MapActivity;
import com.elravik.eatogether.R;
import com.elravik.eatogether.util.AppController;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardListView;
import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-static fragment: the inner card and request classes reach its fields, getActivity() and
 * refreshContent, so their calls to getActivity() need the fragment to be attached.
 */
public class OrderFragment extends Fragment{
    private static final String TAG = "OrderFragment";
    /**
     * The adapter is built over the cards list below. refreshContent empties both, appends new
     * cards to the list, then notifies the adapter.
     */
    private CardArrayAdapter mCardArrayAdapter;
    private ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * Central spinner, shown for loads that were not started by a pull-to-refresh gesture.
     */
    private ProgressBarCircularIndeterminate progressBarCircularIndeterminate;
    /**
     * Empty-state view. It is hidden at the start of every load and made visible only when the
     * order request answers 404.
     */
    private RelativeLayout blankOrder;
    /**
     * Progress dialog of the pending deliver-state request; hidePDialog dismisses it and clears
     * the field.
     */
    private MaterialDialog pDialog;
    /**
     * Set in onCreateView before the first load; every refreshContent fetches this URL.
     */
    private String ORDER_URL;
    /**
     * Overwritten by each card bind, so it holds the icon view of the most recently bound row.
     */
    private ImageView stateImage;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True for deliverer accounts. It is assigned in onCreateView before the first load, then read
     * by the response parser to choose the OrderCard constructor and by each bind to choose the
     * row's controls.
     */
    private Boolean deliverFlag;

    /**
     * Dismisses the dialog and sets the field to null, so a second call, from either listener of
     * the state request, does nothing.
     */
    private void hidePDialog(){
        if(pDialog!=null){
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Kept public and empty so the framework can re-create the fragment.
     */
    public OrderFragment() {
    }

    /**
     * Logged-out users get the blank layout and nothing else is set up; refreshContent and the
     * card code depend on the fields set in the logged-in branch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // All account data comes from the "pref" file; a missing login flag counts as logged out.
        if(getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("account_login", false)){
            String baseUri = ((AppController)getActivity().getApplication()).getBaseUri();
            // With account_id "42" this is the base URI plus "orders/listByCustomer/42.json"; a
            // missing id gives "orders/listByCustomer/.json".
            ORDER_URL = baseUri+"orders/listByCustomer/" +
                    getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("account_id", "")+".json";
            Log.i(TAG, ORDER_URL);
            rootView = inflater.inflate(R.layout.fragment_order, container, false);
            CardListView listView = (CardListView)rootView.findViewById(R.id.carddemo_list_gplaycard);

            blankOrder = (RelativeLayout)rootView.findViewById(R.id.blank_order);

            mCardArrayAdapter = new CardArrayAdapter(getActivity(),cards);
            progressBarCircularIndeterminate = (ProgressBarCircularIndeterminate)rootView.findViewById(R.id.order_progress);
            // Visible before the first load, which refreshContent starts at the end of this
            // branch.
            progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
            listView.setAdapter(mCardArrayAdapter);

            mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
            // The pull spinner starts at offset 0 and travels down to 70 pixels, scaling in as it
            // appears.
            mSwipeRefreshLayout.setProgressViewOffset(true, 0, 70);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_accent);
            // Pulling down reruns the same full reload.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshContent();
                }
            });
            // Deliverers replace the customer URL with the current round for their restaurant.
            // Account "42" with restaurant 7 gives "orders/getCurrentRoundOrders/42/7.json"; a
            // missing restaurant id becomes 0.
            if(getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("account_deliver", false)){
                deliverFlag = true;
                ORDER_URL = ((AppController)getActivity().getApplication()).getBaseUri()+"orders/getCurrentRoundOrders/"+
                        getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("account_id", "")+"/"+
                        String.valueOf(getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("account_restaurant_id", 0))+".json";
            }
            else{
                deliverFlag = false;
            }
            Log.i(TAG, deliverFlag.toString());
            // Runs only after deliverFlag and ORDER_URL are both set, because the request and the
            // parser read them.
            refreshContent();
        }
        else{
            rootView = inflater.inflate(R.layout.fragment_order_blank, container, false);

        }
        return rootView;
    }



    /**
     * Reloads the whole list. It clears the old cards, hides the empty view, sends one GET to
     * ORDER_URL and rebuilds the cards in the response callback. It is called on create, on a
     * swipe, from the retry dialog and after a successful cancel.
     */
    private void refreshContent(){
        mCardArrayAdapter.clear();
        cards.clear();
        blankOrder.setVisibility(View.INVISIBLE);
        // A swipe already shows its own spinner, so the central one is shown only for other loads.
        if(!mSwipeRefreshLayout.isRefreshing()){
            progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
        }
        // GET with a null body; the anonymous subclass at the end adds the token header.
        JsonObjectRequest orderReq = new JsonObjectRequest(Request.Method.GET, ORDER_URL, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response may arrive after the fragment has been detached. Without this
                // return, the getActivity() calls below would receive null.
                if (getActivity() == null) return;
                progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
                try {
                    // A response without an "orders" array lands in the outer catch. The list
                    // stays empty, but the adapter is still notified and the swipe spinner is
                    // stopped.
                    JSONArray orders = response.getJSONArray("orders");
                    Log.i(TAG,orders.toString());
                    // Walks the array from the end, so the last order in the response becomes the
                    // first card. Each order has its own try, so a malformed order is skipped and
                    // the rest are still shown.
                    for (int i=orders.length()-1; i>=0;i--){
                        try {
                            JSONObject currentObject = orders.getJSONObject(i);
                            String name = currentObject.getJSONObject("Order").getString("order_serial");
                            String total = currentObject.getJSONObject("Order").getString("total");
                            String state = currentObject.getJSONObject("Order").getString("state");
                            // Orders in state "2", the state the cancel request sets, get no card.
                            if(!state.equals("2")){
                                String created = currentObject.getJSONObject("Order").getString("created");
                                String restaurantId = currentObject.getJSONObject("Order").getString("restaurant_id");
                                String delivery_time;
                                if(currentObject.getJSONObject("Order").getString("delivery_time")!=null){
                                    delivery_time = currentObject.getJSONObject("Order").getString("delivery_time");
                                }
                                else
                                    delivery_time = "Null";
                                String longitude;
                                String latitude;
                                // A location without coordinates falls back to "0.0", which the
                                // map button later parses as 0.
                                if(currentObject.getJSONObject("Location").has("longitude")) {
                                    longitude = currentObject.getJSONObject("Location").getString("longitude");
                                }
                                else
                                    longitude = "0.0";
                                if(currentObject.getJSONObject("Location").has("latitude")) {
                                    latitude = currentObject.getJSONObject("Location").getString("latitude");
                                }
                                else
                                    latitude = "0.0";
                                String location;
                                if(currentObject.getJSONObject("Location").getString("name")!=null) {
                                    location = currentObject.getJSONObject("Location").getString("name");
                                }
                                else
                                    location = "Null";
                                // Copies each OrderDetail entry. The list goes into the card and
                                // on to OrderDetailFragment when the row is tapped.
                                ArrayList<JSONObject> orderDetails = new ArrayList<JSONObject>();
                                for(int j=0; j<currentObject.getJSONArray("OrderDetail").length();j++){
                                    orderDetails.add( currentObject.getJSONArray("OrderDetail").getJSONObject(j));
                                }
                                Card card;
                                // Deliverer cards use the second constructor. The signed-in
                                // account's id, not the order's customer_id, fills its customerId
                                // slot, so the state-change URL built when the row is bound
                                // carries the deliverer's id.
                                if(deliverFlag){
                                    String orderId = currentObject.getJSONObject("Order").getString("id");
                                    String customerId = currentObject.getJSONObject("Order").getString("customer_id");
                                    // The Customer object and its telephone are read with
                                    // getJSONObject and getString, which throw when the key is
                                    // absent. A deliverer order without them is therefore skipped
                                    // by the inner catch.
                                    String phone = currentObject.getJSONObject("Customer").getString("telephone");
                                    Log.i(TAG, phone);
                                    // Drops the separators. For example, "613-555-0123" becomes
                                    // "6135550123"; a number stored without them stays as it is.
                                    phone = phone.replace("-", "");
                                    String customerName = currentObject.getJSONObject("Customer").getString("name");
                                    card =  new OrderCard(getActivity(), total, state, created, delivery_time, location,
                                            orderDetails, orderId, getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("account_id", ""),
                                            customerName, phone, restaurantId, name);

                                }
                                else{
                                    // Customer cards get the coordinates and the order's own
                                    // customer_id, which the cancel URL uses.
                                    String orderId = currentObject.getJSONObject("Order").getString("id");
                                    String customerId = currentObject.getJSONObject("Order").getString("customer_id");
                                    card = new OrderCard(getActivity(), total, state, created, delivery_time, longitude,latitude,
                                            location, orderDetails, restaurantId, name, orderId, customerId);
                                }

                                    // The header shows the order_serial after a fixed label.
                                    CardHeader header = new CardHeader(getActivity());
                                    header.setTitle("订单号：" + name);
                                    card.addCardHeader(header);

                                    cards.add(card);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing failed, so the list shows whatever cards were added and
                // the swipe spinner always stops.
                mCardArrayAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detach guard as in the success listener.
                if (getActivity() == null) return;
                // Either a 404 answer or no answer at all leads to the branches below.
                NetworkResponse networkResponse = error.networkResponse;
                // no response at all when the connection itself failed
                if(networkResponse!=null){
                    Log.i(TAG, String.valueOf(networkResponse.statusCode));
                }
                // A 404 is taken to mean there are no orders, and the empty view is shown. Any
                // other failure, including a lost connection, opens a dialog whose positive button
                // runs the reload again.
                if(networkResponse!=null && networkResponse.statusCode==404){
                    blankOrder.setVisibility(View.VISIBLE);
                }
                else {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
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
                // Both spinners are stopped on every error path.
                mSwipeRefreshLayout.setRefreshing(false);
                progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("account_token", ""));
                Log.d(TAG, headers.keySet().toString());
                return headers;
            }
        };
        // Queued on the app-wide Volley queue; Volley delivers the listeners later on the main
        // thread.
        AppController.getInstance().addToRequestQueue(orderReq);

    }

    /**
     * One row per order, holding the parsed fields as strings. Which fields are filled depends on
     * the constructor: the customer one sets longitude and latitude, the deliverer one sets
     * customerName and telephone, and the rest stay null. It is inner so that binding can read
     * deliverFlag and call the fragment's getActivity, startActivity and refreshContent.
     */
    public class OrderCard extends Card{
        private String total;
        private String state;
        private String created;
        private String delivery;
        private String location;
        private String longitude;
        private String latitude;
        private ArrayList<JSONObject> orderDetails;
        private String restaurantId;
        private String name;
        private String customerName;
        private String orderId;
        private String customerId;
        private String telephone;

        public String getState(){
            return state;
        }
        public String getTotal(){
            return total;
        }
        public String getCreated(){
            return created;
        }
        public String getLatitude(){
            return latitude;
        }

        public ArrayList<JSONObject> getOrderDetails(){
            return orderDetails;
        }
        public String getLocation(){
            return location;
        }
        public String getDelivery(){
            return delivery;
        }
        public String getLongitude(){
            return longitude;
        }

        public String getTelephone(){
            return telephone;
        }

        public String getRestaurantId(){
            return restaurantId;
        }

        public String getCustomerName(){
            return customerName;
        }

        public String getCustomerId(){
            return customerId;
        }

        public String getOrderId(){
            return orderId;
        }

        public String getName(){
            return name;
        }

        //normal order
        public OrderCard(Context context, String total, String state, String created, String delivery,
                         String longitude, String latitude, String location,
                         ArrayList<JSONObject>orderDetails, String restaurantId, String name,
                         String orderId, String customerId){
            // Both data constructors chain to the base constructor, so every card uses the same
            // inner layout.
            this(context, R.layout.card_inner_custom_order);
            this.total = total;
            this.state = state;
            this.created = created;
            this.delivery = delivery;
            this.longitude = longitude;
            this.latitude = latitude;
            this.location = location;
            this.orderDetails = orderDetails;
            this.restaurantId = restaurantId;
            this.name = name;
            this.orderId = orderId;
            this.customerId = customerId;
        }

        //for deliver

        public OrderCard(Context context, String total, String state, String created, String delivery,
                         String location, ArrayList<JSONObject> orderDetails, String orderId, String customerId,
                         String customerName, String telephone, String restaurantId, String name){
            // Leaves longitude and latitude null; the map button that would read them is hidden in
            // deliverer mode.
            this(context, R.layout.card_inner_custom_order);
            this.total = total;
            this.state = state;
            this.created = created;
            this.delivery = delivery;
            this.location = location;
            this.orderDetails = orderDetails;
            this.orderId = orderId;
            this.customerId = customerId;
            this.customerName = customerName;
            this.telephone = telephone;
            this.restaurantId = restaurantId;
            this.name = name;
        }

        /**
         * Base constructor. The two data constructors call it, and it sets no order fields itself.
         */
        public OrderCard(Context context, int innerLayout){
            super(context, innerLayout);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            stateImage = (ImageView) view.findViewById(R.id.order_state);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.order_deliver_state);
            MaterialRippleLayout button_map_order = (MaterialRippleLayout) view.findViewById(R.id.button_map_order);
            final MaterialRippleLayout button_phone_order = (MaterialRippleLayout)view.findViewById(R.id.button_phone_order);
            TextView customerNameText = (TextView)view.findViewById(R.id.order_customer_name);

            ///////////stateImage
            if(!deliverFlag){
                // "1" and "2" each have their own icon; "0" and any other value share the same
                // icon.
                switch (state) {
                    case "0":
                        stateImage.setImageResource(R.drawable.ic_run);
                        break;
                    case "1":
                        stateImage.setImageResource(R.drawable.ic_checkbox_marked_circle_outline_grey600_36dp);
                        break;
                    case "2":
                        stateImage.setImageResource(R.drawable.ic_action_cancel);
                        break;
                    default:
                        stateImage.setImageResource(R.drawable.ic_run);
                        break;
                }

                // Sends the coordinates as doubles and the location name as the title to
                // MapActivity. A card from an order without coordinates opens at 0,0.
                button_map_order.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("latitude",Double.parseDouble(latitude));
                        intent.putExtra("longitude",Double.parseDouble(longitude));
                        intent.putExtra("title",location);
                        intent.setClass(getActivity(),MapActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else if(deliverFlag){
                // Deliverers see a checkbox in place of the state icon.
                stateImage.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                Log.i(TAG, state);
                // State "1" shows a checked, locked box; "0" and any other state show an unchecked
                // box that can be ticked. The changes are posted to the box's message queue, so
                // they apply after this bind returns.
                switch (state){
                    case "1":
                        checkBox.post(new Runnable() {
                            @Override
                            public void run() {
                                checkBox.setChecked(true);
                                checkBox.setFocusable(false);
                                checkBox.setClickable(false);
                                checkBox.setEnabled(false);
                            }
                        });
                        Log.i(TAG, "State 1 is checked");
                        break;
                    case "0":
                        checkBox.post(new Runnable() {
                            @Override
                            public void run() {
                                checkBox.setChecked(false);
                                checkBox.setFocusable(true);
                                checkBox.setClickable(true);
                                checkBox.setEnabled(true);
                            }
                        });
                        Log.i(TAG, "State 0 is not checked");
                        break;
                    default:
                        checkBox.post(new Runnable() {
                            @Override
                            public void run() {
                                checkBox.setChecked(false);
                                checkBox.setFocusable(true);
                                checkBox.setClickable(true);
                                checkBox.setEnabled(true);
                            }
                        });
                }
                // Order 15 with account 42 gives the base URI plus
                // "orders/changeOrderState/15/42.json". Here customerId holds the deliverer's own
                // id, as the deliverer constructor received it.
                String CHANGE_ORDER_STATE_URL = ( (AppController)getActivity().getApplication()).getBaseUri()+
                        "orders/changeOrderState/"+orderId+"/"+customerId+".json";
                // Decided by the order's state, as the posted setChecked calls above have not run
                // yet and a reused view still shows the order it was bound to before.
                if(!"1".equals(state)){
                    // A listener is attached only for orders not yet in state "1".
                    checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
                        @Override
                        public void onCheck(boolean b) {
                            // Only a tick acts; unticking sends nothing. A tick shows the shared
                            // progress dialog and PUTs {"Order":{"state":"1"}}.
                            if(b){
                                pDialog = new MaterialDialog.Builder(getActivity())
                                        .content(R.string.loading)
                                        .progress(true, 0)
                                        .show();
                                try {
                                    JSONObject jsonRequest = new JSONObject("{\"Order\": {\"state\": \"1\"}}");
                                    Log.i(TAG, jsonRequest.toString());
                                    JsonObjectRequest changeOrderStateReq = new JsonObjectRequest(Request.Method.PUT,
                                            CHANGE_ORDER_STATE_URL,jsonRequest, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            // On success the box stays ticked and is locked. The
                                            // list is not reloaded, so the card's own state still
                                            // reads the old value until the next refresh.
                                            hidePDialog();
                                            Log.i(TAG, orderId+ "success");
                                            checkBox.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkBox.setFocusable(false);
                                                    checkBox.setClickable(false);
                                                    checkBox.setEnabled(false);
                                                }
                                            });
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            // Failure unticks the box so it can be tried again; no
                                            // message is shown.
                                            hidePDialog();
                                            checkBox.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkBox.setChecked(false);
                                                }
                                            });
                                        }
                                    }){
                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                            Map<String, String> headers = new HashMap<String, String>();
                                            headers.put("token", getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("account_token", ""));
                                            Log.d(TAG, headers.keySet().toString());
                                            return headers;
                                        }
                                    };
                                    // The JSON text is a fixed literal; the catch is there for the
                                    // checked exception that the JSONObject constructor declares.
                                    AppController.getInstance().addToRequestQueue(changeOrderStateReq);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                }
                // Deliverers get a call button in place of the map button, and the customer's name
                // is shown.
                button_map_order.setVisibility(View.GONE);
                button_phone_order.setVisibility(View.VISIBLE);
                button_phone_order.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // using the number with its dashes already removed.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:"+telephone));
                        startActivity(callIntent);
                    }
                });
                customerNameText.setVisibility(View.VISIBLE);
                customerNameText.setText("姓名："+customerName);
            }
            ///////////////after stateImage

            TextView locationText = (TextView)view.findViewById(R.id.order_location);
            // Shared by both modes: the location name, the total after a CAD prefix, the creation
            // time and the delivery time, each after a fixed label.
            locationText.setText(location);
            TextView priceText = (TextView)view.findViewById(R.id.order_price);
            priceText.setText("CAD "+total);
            TextView createText = (TextView)view.findViewById(R.id.order_create_time);
            createText.setText("创建时间："+created);
            TextView deliveryText = (TextView)view.findViewById(R.id.order_delivery_time);
            deliveryText.setText("送达时间："+delivery);
            // Tapping the row opens OrderDetailFragment with this order's detail entries and
            // restaurant id. The cast requires the host activity to be a MaterialNavigationDrawer.
            view.findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MaterialNavigationDrawer)getActivity()).setFragmentChild(new OrderDetailFragment(orderDetails, restaurantId), "订单详情");
                }
            });
            view.findViewById(R.id.order_layout).setLongClickable(true);
            // Long press offers to cancel the order. Only orders whose state is neither "1" nor
            // "2" may be cancelled; for the others a dialog says so. The handler returns true, so
            // the press is consumed.
            view.findViewById(R.id.order_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.i(TAG, "this is from materialRipple");
                    String orderId = getOrderId();
                    Log.i(TAG, orderId);
                    String customId = getCustomerId();
                    Log.i(TAG, customId);
                    // Captured now and read later by the cancel request's getHeaders. The token
                    // lookup at send time therefore does not go through getActivity().
                    final SharedPreferences perPreferences= getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    if(!"1".equals(getState()) && !"2".equals(getState())){
                    new MaterialDialog.Builder(getActivity())
                            .content("您要尝试取消该订单吗")
                            .positiveText("确定")
                            .negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);

                                }

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Order 15 with customer 42 gives the base URI plus
                                    // "orders/deleteOrder/15/42.json", sent as a PUT with
                                    // {"Order":{"state":"2"}}.
                                    final String url = ((AppController)getActivity().getApplication()).getBaseUri() +
                                                    "orders/deleteOrder/" + orderId + "/" + customId + ".json";
                                    final String reqCancel = "{\"Order\":{" + "\"state\":\"2\"}}";
                                    Log.i(TAG, reqCancel);
                                    try{
                                        JSONObject reqObject = new JSONObject(reqCancel);

                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, reqObject, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject jsonObject) {
                                                // The answer may arrive after the fragment has been
                                                // detached; the dialog below needs an activity.
                                                if (getActivity() == null) return;
                                                try{
                                                    // Success needs a "message" string in the answer.
                                                    // Without one, the JSONException is swallowed and
                                                    // neither the dialog nor the reload happens.
                                                    String message = jsonObject.getString("message");
                                                    Log.i(TAG, message);
                                                    new MaterialDialog.Builder(getActivity())
                                                            .content("您已成功取消该订单")
                                                            .positiveText("返回").show();
                                                    // After the reload the cancelled order is gone,
                                                    // since orders in state "2" get no card.
                                                    refreshContent();//重新刷一遍订单列表
                                                }catch(JSONException e){

                                                }

                                            }

                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                    // Every error, whatever its cause, shows the same
                                                    // fixed message saying that the cancellation
                                                    // deadline has passed.
                                                    if (getActivity() == null) return;

                                                    new MaterialDialog.Builder(getActivity())
                                                            .content("抱歉，目前已过取消截止时间，该订单无法被取消")
                                                            .positiveText("返回").show();
                                                }

                                        }) {
                                                @Override
                                                public Map<String, String> getHeaders() throws AuthFailureError {
                                                    Map<String, String> headers = new HashMap<String, String>();

                                                    headers.put("token", perPreferences.getString("account_token", ""));
                                                    Log.d(TAG, headers.keySet().toString());
                                                    return headers;
                                                }
                                            };
                                        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
                                            }catch(Exception e){

                                        }

                                }
                            })
                            .show();
                    }
                    else{
                        // Single-button notice for orders in state "1" or "2"; pressing the button
                        // only closes it.
                        new MaterialDialog.Builder(getActivity())
                                .content("您只能取消未送达或未取消的订单")
                                .positiveText("返回")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                    }
                                }).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * A JsonObjectRequest that adds the stored account token as a "token" header, the same header
     * the inline request subclasses build. It is inner, so getHeaders reads the preferences
     * through the fragment's activity when the request is sent.
     */
    public class CustomJsonObjectRequest extends JsonObjectRequest {

        public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("token", getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("account_token", ""));
            Log.d(TAG, headers.keySet().toString());
            return headers;
        }
    }
}
