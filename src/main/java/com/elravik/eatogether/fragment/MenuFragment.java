/*
 * Shows one restaurant's menu as a list of cards and lets the user put dishes into a local
 * shopping cart. onCreateView reads the restaurant id and the meal times from the hosting
 * activity's intent extras, fills a header with the lunch and dinner times, builds FOOD_URL and
 * starts the first load. Pull-to-refresh and the retry dialog call refreshContent again.
 * refreshContent fetches the product JSON through the app's request queue and appends one FoodCard
 * per product to cards, the list behind mCardArrayAdapter. Each card's add button writes to the
 * DatabaseHandler opened in onCreate and posts a MessageEvent on the default EventBus.
 */
package com.elravik.eatogether.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gc.materialdesign.views.ButtonFloatSmall;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.R;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.AppController;
import com.elravik.eatogether.util.DatabaseHandler;

import de.greenrobot.event.EventBus;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the hosting activity's intent to carry restaurant_id, the four meal-time strings and the
 * next_round extras; getExtras() is dereferenced directly, so the intent must have extras.
 */
public class MenuFragment extends Fragment {

    /**
     * Static, so every instance of the fragment shares it: each onCreateView overwrites it with
     * its own restaurant's URL, and refreshContent reads whatever value was written last.
     */
    private static String FOOD_URL;
    private static final String TAG = "MenuFragment";
    private CardListView listView;
    private CardArrayAdapter mCardArrayAdapter;
    private MaterialDialog pDialog;
    /**
     * These next-round values come from the intent and are copied into the "shopping" preferences
     * each time a new item is accepted into the cart.
     */
    private int nextRound;
    private String nextRoundTime;
    private String nextRoundDeliveryTime;
    private ProgressBarCircularIndeterminate progressBarCircularIndeterminate;
    private SharedPreferences perPreferences;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Stays null unless this fragment showed the first-run tutorial; the add button hides the
     * tutorial on its first click.
     */
    private ShowcaseView showcaseViewFood = null;
    /**
     * This is the list that mCardArrayAdapter was built over, and responses append to it directly.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    /**
     * Opened in onCreate, which runs before onCreateView, and used by every FoodCard's add button.
     */
    DatabaseHandler db;

    public MenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHandler(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        progressBarCircularIndeterminate = (ProgressBarCircularIndeterminate)
                rootView.findViewById(R.id.menu_progress);

        // The spinner shows from the start; it is hidden when either request callback runs.
        progressBarCircularIndeterminate.setVisibility(View.VISIBLE);

        // When a new item is added, the next-round values are written into these preferences.
        perPreferences = getActivity().getSharedPreferences("shopping", Context.MODE_PRIVATE);


        Intent intent = getActivity().getIntent();
        // All extras are read from the activity's intent, not from fragment arguments, so this
        // fragment depends on the activity that started it.
        String restaurant_id = intent.getExtras().getString("restaurant_id");
        String restaurantLunchDue = intent.getExtras().getString("restaurant_lunch_due");
        Log.i(TAG, restaurant_id);
        String restaurantLunchDelivery = intent.getExtras().getString("restaurant_lunch_delivery");
        String restaurantDinnerDue = intent.getExtras().getString("restaurant_dinner_due");
        String restaurantDinerDelivery = intent.getExtras().getString("restaurant_dinner_delivery");
        nextRound = intent.getExtras().getInt("next_round");
        nextRoundTime = intent.getExtras().getString("next_round_time");
        nextRoundDeliveryTime = intent.getExtras().getString("next_round_delivery_time");
        Log.i(TAG, nextRound + nextRoundTime + nextRoundDeliveryTime);
        // With base URI B and restaurant id 7, the URL is B + "products/listByRestuarant/7.json";
        // the path is spelled exactly as the server receives it.
        FOOD_URL = ((AppController) getActivity().getApplication()).getBaseUri() +
                "products/listByRestuarant/" + restaurant_id + ".json";
        Log.i(TAG, FOOD_URL);

        listView = (CardListView) rootView.findViewById(R.id.carddemo_list_gplaycard);

        mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);

        // The header is inflated without a parent and added with addHeaderView, so it scrolls
        // above the cards.
        LinearLayout linearLayout
                = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.header_fragment_menu, null);
        //Time management
        TextView lunchDueTime = (TextView) linearLayout.findViewById(R.id.lunch_submission_time);
        // The test compares against the four-letter text "null", not a Java null. substring(11)
        // keeps the characters from index 11 onward, which is the time-of-day part when the value
        // is a date, a space and then a time.
        if (!restaurantLunchDue.equals("null")) {
            String due = "请于 " + restaurantLunchDue.substring(11) + " 前下单";
            lunchDueTime.setText(due);
        } else {
            lunchDueTime.setText("");
        }

        TextView lunchDeliveryTime = (TextView) linearLayout.findViewById(R.id.lunch_delivery_time);
        // A missing delivery time shows the no-lunch notice, while a missing due time above only
        // leaves its text empty.
        if (!restaurantLunchDelivery.equals("null")) {
            String delivery = "下午 " + restaurantLunchDelivery.substring(11);
            lunchDeliveryTime.setText(delivery);
        } else {
            lunchDeliveryTime.setText("很抱歉，餐馆今天没有午餐供应");
        }

        TextView dinnerDueTime = (TextView) linearLayout.findViewById(R.id.dinner_submission_time);
        Log.d(TAG, restaurantDinnerDue);
        if (!restaurantDinnerDue.equals("null")) {
            String due = "请于 " + restaurantDinnerDue.substring(11) + " 前下单";
            dinnerDueTime.setText(due);
        } else {
            dinnerDueTime.setText("");
        }

        TextView dinnerDeliveryTime = (TextView) linearLayout.findViewById(R.id.dinner_delivery_time);
        // Dinner follows the same pattern as lunch: a missing due time gives empty text and a
        // missing delivery time gives the no-dinner notice.
        if (!restaurantDinerDelivery.equals("null")) {
            String delivery = "晚上 " + restaurantDinerDelivery.substring(11);
            dinnerDeliveryTime.setText(delivery);
        } else {
            dinnerDeliveryTime.setText("很抱歉，餐馆今天没有晚餐供应");
        }


        // addHeaderView comes before setAdapter because ListView on older Android versions rejects
        // headers added after an adapter is set.
        listView.addHeaderView(linearLayout);
        listView.setAdapter(mCardArrayAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // The refresh spinner is scaled in and travels from offset 0 to 70.
        mSwipeRefreshLayout.setProgressViewOffset(true, 0, 70);
// Implemented Swipe to refresh functionality
        mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_accent);
        // The first load runs before the refresh listener is attached; the layout is not
        // refreshing yet, so the round spinner stays visible.
        refreshContent();

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );


        return rootView;
    }

    /**
     * Empties the list and queues one GET on FOOD_URL, and the results arrive later on the Volley
     * callbacks. Because the first load, pull-to-refresh and the error dialog's retry all call
     * this method, more than one request can be in flight at a time.
     */
    private void refreshContent() {

        // Emptying the list first leaves it blank while the request runs.
        mCardArrayAdapter.clear();


        // When a pull gesture started the load, the swipe layout already shows its own spinner, so
        // the round bar stays hidden.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
        }

        final JsonObjectRequest menuReq = new JsonObjectRequest(Request.Method.GET,
                FOOD_URL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The answer may arrive after the fragment has left its activity, and
                        // every later step needs getActivity().
                        if (getActivity() == null) return;
                        Log.i(TAG, response.toString());
                        progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
                        // Cleared again here, so a second load answered after this one does not
                        // add its cards twice.
                        mCardArrayAdapter.clear();

                        try {
                            // The expected shape is {"products":[{"Product":{...}},...]}; each
                            // Product supplies price, flavor, id, name, thumbnail_url,
                            // restaurant_id and description as strings.
                            JSONArray products = response.getJSONArray("products");
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject menuObj = products.getJSONObject(i).
                                        getJSONObject("Product");

                                // id and restaurant_id arrive as strings and go through
                                // Integer.parseInt, whose NumberFormatException is not the
                                // JSONException caught below.
                                FoodCard card = new FoodCard(
                                        getActivity(),
                                        menuObj.getString("price"),
                                        menuObj.getString("flavor"),
                                        Integer.parseInt(menuObj.getString("id")),
                                        menuObj.getString("name"),
                                        menuObj.getString("thumbnail_url"),
                                        Integer.parseInt(menuObj.getString("restaurant_id")));

                                CardHeader cardHeader = new CardHeader(getActivity());
                                cardHeader.setTitle(menuObj.getString("name"));
                                // show button
                                cardHeader.setButtonExpandVisible(true);
                                card.addCardHeader(cardHeader);

                                CardExpand expand = new CardExpand(getActivity());
                                expand.setTitle(menuObj.getString("description"));
                                card.addCardExpand(expand);

                                CardThumbnail thumbnail = new CardThumbnail(getActivity());
                                thumbnail.setUrlResource(menuObj.getString("thumbnail_url"));

                                card.addCardThumbnail(thumbnail);

                                // Cards go straight into the adapter's backing list, so nothing
                                // appears until notifyDataSetChanged below.
                                cards.add(card);

                            }
                        } catch (JSONException e) {
                            // A JSON error ends the loop; cards added before it stay and are still
                            // shown by the notify below.
                            e.printStackTrace();
                        }

                        // notify data changes to list adapater
                        mCardArrayAdapter.notifyDataSetChanged();

                        // Ends the pull animation whether or not a pull started this load.
                        mSwipeRefreshLayout.setRefreshing(false);


                        // First-run tutorial: "isFirstFood" in the "first" preferences defaults to
                        // false, so the showcase appears once and the flag is set right after,
                        // which makes later loads skip it.
                        if (!getActivity().getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstFood", false)) {
                            Target viewTarget = new ViewTarget(listView);
                            showcaseViewFood = new ShowcaseView.Builder(getActivity(), true)
                                    .setTarget(viewTarget)
                                    .setContentTitle("Step 3 选择美食")
                                    .setContentText("点击 + 添加美食到购物车")
                                    .hideOnTouchOutside()
                                    .build();

                            SharedPreferences.Editor editor = getActivity()
                                    .getSharedPreferences("first", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("isFirstFood", true);
                            editor.apply();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Both spinners are stopped before the dialog, whichever one the load started.
                mSwipeRefreshLayout.setRefreshing(false);
                progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
                // Retry calls refreshContent, which clears the list and queues a new request;
                // Cancel only closes the dialog, which leaves pull-to-refresh as the other way
                // back.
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
        AppController.getInstance().addToRequestQueue(menuReq);
    }

    /**
     * A non-static inner class, so its click handler can reach db, perPreferences,
     * showcaseViewFood and the next-round fields of the enclosing fragment.
     */
    public class FoodCard extends Card {

        private String price;
        private String flavor;
        private int id;
        private String name;
        private String imageUrl;
        private int restaurantId;
        private ButtonFloatSmall button;

        /**
         * Delegates to the layout constructor first, then stores the product values that
         * setupInnerViewElements and the add button read.
         */
        public FoodCard(Context context, String price, String flavor, int id, String name, String imageUrl, int restaurantId) {
            this(context, R.layout.card_inner_custom_food);
            this.price = price;
            this.flavor = flavor;
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
            this.restaurantId = restaurantId;
        }

        public FoodCard(Context context, int innerLayout) {
            super(context, innerLayout);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            // The click listener set here captures this card's id, name, price, imageUrl and
            // restaurantId.
            button = (ButtonFloatSmall) view.findViewById(R.id.add_new_food);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (showcaseViewFood != null) showcaseViewFood.hide();

                    // There are three cases: a new item from the cart's restaurant, a new item
                    // from another restaurant, or an item already in the cart.
                    if (db.getShoppingItem(id) == null) {
                        // The cart holds dishes of one restaurant, decided by the first stored
                        // item's restaurantId. For example, if the cart holds items of restaurant
                        // 3, a dish of restaurant 5 is refused, while an empty cart accepts any
                        // dish.
                        if (db.getShoppingItemsCount() == 0 || db.getAllShoppingItems().get(0).getRestaurantId() == restaurantId) {
                            // A new entry starts at quantity 1, with the unit price parsed from
                            // the card's price string.
                            db.addShoppingItem(new ShoppingItem(id, name, 1, Double.parseDouble(price), imageUrl, restaurantId));

                            new SnackBar.Builder(getActivity())
                                    .withMessage(name + " 已加入购物车")
                                    .withStyle(SnackBar.Style.DEFAULT)
                                    .withDuration(SnackBar.SHORT_SNACK)
                                    .show();

                            // Each accepted new item overwrites the stored next-round values with
                            // this fragment's values.
                            SharedPreferences.Editor editor = perPreferences.edit();
                            editor.putInt("next_round", nextRound);
                            editor.putString("next_round_time", nextRoundTime);
                            editor.putString("next_round_delivery_time", nextRoundDeliveryTime);
                            editor.apply();

                        } else {
                            new SnackBar.Builder(getActivity())
                                    .withMessage("购物车只支持同一餐馆的美食，请清空购物车重试")
                                    .withActionMessage("我知道了")
                                    .withStyle(SnackBar.Style.ALERT)
                                    .withDuration(SnackBar.LONG_SNACK)
                                    .show();
                        }
                        Log.i(TAG, Integer.toString(id));
                    } else {

                        // Each item is capped at 5: a count of 4 passes and becomes 5, and a count
                        // of 5 is refused.
                        if (db.getShoppingItem(id).getNumber() <= 4) {
                            // The price comes from the stored item, while name, imageUrl and
                            // restaurantId come from the card.
                            db.updateShoppingItem(new ShoppingItem(id, name, db.getShoppingItem(id).
                                    getNumber() + 1, db.getShoppingItem(id).
                                    getPrice(), imageUrl, restaurantId));

                            new SnackBar.Builder(getActivity())
                                    .withMessage(name + " 数量已更新")
                                    .withStyle(SnackBar.Style.DEFAULT)
                                    .withDuration(SnackBar.SHORT_SNACK)
                                    .show();
                        } else {
                            new SnackBar.Builder(getActivity())
                                    .withMessage("单一食品数已超过上限")
                                    .withActionMessage("我知道了")
                                    .withStyle(SnackBar.Style.ALERT)
                                    .withDuration(SnackBar.SHORT_SNACK)
                                    .show();
                        }


                    }

                    // Posted after every click, including refused ones, so subscribers always get
                    // a chance to re-read the cart.
                    EventBus.getDefault().post(new MessageEvent("Change items count"));

                }
            });

            TextView priceText = (TextView) view.findViewById(R.id.food_price);
            // The price is shown as "CAD " followed by the raw price string from the server.
            priceText.setText("CAD " + price);

            TextView flavor = (TextView) view.findViewById(R.id.food_flavor);
            flavor.setText(this.flavor);
        }

    }
}
