/*
 * Lets the user pick a school and then a delivery place, and lists the restaurants serving that
 * place. getUniversity turns a saved location JSON string into SchoolItem objects that fill the
 * school spinner. Choosing a school rebuilds the place spinner, and choosing a place records its
 * coordinates and id, builds RESTAURANT_URL and calls refreshContent. refreshContent sends a
 * Volley GET, parses the reply into restaurantItems and shows them through the adapter, or shows
 * blankHome or a retry dialog. refreshContent reads RESTAURANT_URL, which only the place listener
 * assigns, and first-run hints are gated by flags in the "first" preferences file.
 */
package com.elravik.eatogether.fragment;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.balysv.materialripple.MaterialRippleLayout;
import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.felipecsl.quickreturn.library.widget.QuickReturnTargetView;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.elravik.eatogether.FoodDetailActivity;
import com.elravik.eatogether.MapActivity;
import com.elravik.eatogether.R;
import com.elravik.eatogether.adapter.RestaurantAdapter;
import com.elravik.eatogether.model.PlaceItem;
import com.elravik.eatogether.model.RestaurantItem;
import com.elravik.eatogether.model.SchoolItem;
import com.elravik.eatogether.util.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main home Fragment, shows all restaurants on the page
 * Special loading image
 * Quick Return toolbar
 * Map button to show Map
 * Showcase hint text
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemSelectedListener{

    private static final String TAG = "HomeFragment";

    private ListView listView;
    private RestaurantAdapter adapter;
    /**
     * The list object is never reassigned: it is handed to RestaurantAdapter once, and onResponse
     * clears and refills it before notifying that adapter.
     */
    private List<RestaurantItem> restaurantItems = new ArrayList<RestaurantItem>();
    private MaterialDialog pDialog;

    /**
     * Points at the "shopping" preferences file; it is reassigned on every place selection before
     * location_id is written.
     */
    private SharedPreferences perPreferences;

    /**
     * Coordinates of the selected place, 0 until a place is chosen; the map dialog passes them to
     * MapActivity.
     */
    private double longitude = 0, latitude = 0;
    /**
     * All four are set together by the place spinner listener; placeId also feeds RESTAURANT_URL
     * and the stored location_id.
     */
    private String placeName,placeDescription, placeId, currentPlaceTitle;
    private ArrayList<SchoolItem> universityArray;  //Save all the school data
    private LinearLayout quickReturnTarget;        //Quick return toolbar
    private ProgressBarCircularIndeterminate progressBarCircularIndeterminate;
    /**
     * Parsed root of the saved location JSON; replaced by an empty object when parsing fails, so
     * getUniversity then returns an empty list.
     */
    private JSONObject locations;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Spinner spinnerPlace;

    /**
     * Both hints stay null unless built on a first run; the list click handler hides whichever
     * exists.
     */
    private ShowcaseView showcaseViewPlace = null;
    private ShowcaseView showcaseViewRestaurant = null;

    /**
     * Base URI plus "time_slots/listNextRound/<placeId>.json", rebuilt on each place selection and
     * reused by pull-to-refresh and the retry dialog.
     */
    private String RESTAURANT_URL;
    /**
     * Overlay shown instead of the list when a place has no restaurants or the server answers 404.
     */
    private RelativeLayout blankHome;

    private QuickReturnAttacher quickReturnAttacher;
    private QuickReturnTargetView quickReturnTargetView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        progressBarCircularIndeterminate = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.home_progress);
        // Stays visible until the first response or error arrives, which hides it.
        progressBarCircularIndeterminate.setVisibility(View.VISIBLE);

        /*******Loading Animation**************/
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Places the swipe indicator below the header: if header_blank resolves to 56 px, it
        // starts at 56 and rests at 126.
        mSwipeRefreshLayout.setProgressViewOffset(true, getResources().getDimensionPixelOffset(R.dimen.header_blank),
                getResources().getDimensionPixelOffset(R.dimen.header_blank)+70);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_accent);
        // A pull reloads using the current RESTAURANT_URL; refreshContent then skips the circular
        // progress bar because the swipe spinner is already showing.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        /********************Material button***************************/
        MaterialRippleLayout buttonMap = (MaterialRippleLayout) rootView.findViewById(R.id.button_map);
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shows the chosen place's title and description; only the positive
                // button opens the map.
                new MaterialDialog.Builder(getActivity())
                        .title(currentPlaceTitle)
                        .content(placeDescription)
                        .positiveText("查看地图")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Intent intent = new Intent();
                                intent.putExtra("latitude", latitude);
                                intent.putExtra("longitude", longitude);
                                // The map title uses placeName while the dialog uses
                                // currentPlaceTitle; both come from the same selected place.
                                intent.putExtra("title", placeName);
                                intent.setClass(getActivity(), MapActivity.class);
                                startActivity(intent);
                            }
                        }).show();
            }
        });

        blankHome = (RelativeLayout) rootView.findViewById(R.id.blank_home);
        quickReturnTarget = (LinearLayout) rootView.findViewById(R.id.header_list);
        listView = (ListView) rootView.findViewById(R.id.restaurant_list);
        adapter = new RestaurantAdapter(getActivity(), restaurantItems);

        // The list receives the QuickReturnAdapter wrapper, not RestaurantAdapter directly, so the
        // header can follow list scrolling.
        listView.setAdapter(new QuickReturnAdapter(adapter));

        /**************Attach quick return target view*****************/
        quickReturnAttacher = QuickReturnAttacher.forView(listView);
        // Registers the header as the quick-return view at offset 0 with the header_blank
        // dimension as its size, so it slides away and back as the list scrolls.
        quickReturnTargetView = quickReturnAttacher.addTargetView(quickReturnTarget, 0,
                getResources().getDimensionPixelOffset(R.dimen.header_blank));

        // Flips the animated-transition flag from whatever the library default is.
        quickReturnTargetView.setAnimatedTransition(!quickReturnTargetView.isAnimatedTransition());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a restaurant dismisses any first-run hint still on screen before leaving
                // the page.
                if(showcaseViewRestaurant!=null) showcaseViewRestaurant.hide();
                if(showcaseViewPlace!=null) showcaseViewPlace.hide();

                // List positions run one ahead of restaurantItems indices, so every lookup
                // subtracts 1. A click at position 0 would index -1 and throw.
                //Start Food detail activity
                Intent i = new Intent(getActivity(), FoodDetailActivity.class);
                i.putExtra("restaurant_id", restaurantItems.get(position-1).getId());
                i.putExtra("restaurant_name", restaurantItems.get(position - 1).getName());
                i.putExtra("restaurant_lunch_due", restaurantItems.get(position - 1).getLunchDue());
                i.putExtra("restaurant_lunch_delivery", restaurantItems.get(position - 1).getLunchDelivery());
                i.putExtra("restaurant_dinner_due", restaurantItems.get(position - 1).getDinnerDue());
                i.putExtra("restaurant_dinner_delivery", restaurantItems.get(position - 1).getDinnerDelivery());
                i.putExtra("restaurant_description", restaurantItems.get(position - 1).getDescription());
                i.putExtra("restaurant_banner_url", restaurantItems.get(position - 1).getBannerUrl());
                // The next-round values come from the time-slot wrapper itself, not its Restaurant
                // or TimeSlot children, as parsed in refreshContent.
                i.putExtra("next_round", restaurantItems.get(position-1).getNextRound());
                i.putExtra("next_round_time", restaurantItems.get(position-1).getNextRoundTime());
                i.putExtra("next_round_delivery_time", restaurantItems.get(position-1).getNextRoundDeliveryTime());

                startActivity(i);
            }
        });

        //add the top category list
        /**********************Spinner menu****************************/
        universityArray = getUniversity();

        // Names are added in universityArray order, so a spinner position can index
        // universityArray directly in onItemSelected.
        ArrayList<String> universities = new ArrayList<String>();

        for (SchoolItem universityItem : universityArray){
            universities.add(universityItem.getName());
        }

        // dataAdapter of Spinner
        ArrayAdapter<String> schoolDataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, universities);

        // Drop down layout style
        schoolDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        Spinner spinnerSchool = (Spinner) rootView.findViewById(R.id.spinner_school);
        spinnerPlace = (Spinner) rootView.findViewById(R.id.spinner_place);

        // The listener is attached before the adapter; once the spinner reports its first
        // selection, the first school's places load without a tap.
        spinnerSchool.setOnItemSelectedListener(this);
        spinnerSchool.setAdapter(schoolDataAdapter);

        //FIRST TIME show text for place selection
        if(!getActivity().getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstPlace", false)) {
            View showcasedView = rootView.findViewById(R.id.header_list);

            Target viewTarget = new ViewTarget(showcasedView);
            showcaseViewPlace = new ShowcaseView.Builder(getActivity(), true)
                    .setTarget(viewTarget)
                    .setContentTitle("Step 1 选择学校和地点")
                    .setContentText("点击学校及送餐地点")
                    .hideOnTouchOutside()
                    .build();
            //set First flag
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("first", Context.MODE_PRIVATE).edit();
            editor.putBoolean("isFirstPlace", true);
            editor.apply();
        }

        return rootView;
    }

    // get the first level college array list
    public ArrayList<SchoolItem> getUniversity() {
        ArrayList<SchoolItem> university = new ArrayList<SchoolItem>();

        try{
            // A missing "Location" preference gives "", which fails to parse and falls back to an
            // empty object; the next block then throws and an empty list is returned.
            locations = new JSONObject(getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE)
                    .getString("Location", ""));
        } catch (Exception e){
            e.printStackTrace();
            locations = new JSONObject();
        }

        try {
            JSONArray universityJSONArray = locations.getJSONArray("locations").getJSONObject(0).getJSONArray("children");

            for (int i = 0; i < universityJSONArray.length(); i++){
                ArrayList<PlaceItem> placeItems = new ArrayList<PlaceItem>();

                //get the place array
                for (int j = 0; j < ((JSONObject)universityJSONArray.get(i)).getJSONArray("children").length(); j++){
                    JSONObject placeTemp = ((JSONObject)((JSONObject)universityJSONArray.get(i))
                            .getJSONArray("children").get(j)).getJSONObject("Location");
                    // Argument order is name, address, description, id, latitude, longitude,
                    // image_url, all read as strings.
                    placeItems.add(new PlaceItem(placeTemp.getString("name"),
                            placeTemp.getString("address"),
                            placeTemp.getString("description"),
                            placeTemp.getString("id"),
                            placeTemp.getString("latitude"),
                            placeTemp.getString("longitude"),
                            placeTemp.getString("image_url")));
                }

                //create University Item Obj
                university.add(new SchoolItem(((JSONObject)universityJSONArray.get(i)).getJSONObject("Location").getString("id"),
                        ((JSONObject)universityJSONArray.get(i)).getJSONObject("Location").getString("name"),
                        placeItems));
            }
        }  catch (JSONException e){
            e.printStackTrace();
        }

        return university;
    }

    /*************Spinner Menu click Listener*****************/
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> places_name = new ArrayList<String>();

        if (parent.getId() == R.id.spinner_school){
            // Final so the place listener can capture this school's places; each school change
            // installs a new listener bound to the new list.
            final ArrayList<PlaceItem> placeItems = universityArray.get(position).getPlaceItems();

            for (int i = 0; i< placeItems.size(); i++){
                places_name.add(placeItems.get(i).getName());
            }

            ArrayAdapter<String> placeAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item,places_name);

            placeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // A new adapter resets the place selection to its first entry, which fires the
            // listener below and starts a load for that place.
            spinnerPlace.setAdapter(placeAdapter);
            spinnerPlace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    perPreferences = getActivity().getSharedPreferences("shopping", Context.MODE_PRIVATE);

                        // The spinner text equals placeItems.get(position).getName(), since the
                        // adapter was built from those names in the same order.
                        currentPlaceTitle = parent.getItemAtPosition(position).toString();
                        // Coordinates arrive as strings from the saved JSON and are parsed here;
                        // the same position indexes placeItems because the adapter mirrors it.
                        longitude = Double.parseDouble(placeItems.get(position).getLongitude());
                        latitude = Double.parseDouble(placeItems.get(position).getLatitude());
                        placeName = placeItems.get(position).getName();
                        placeDescription = placeItems.get(position).getDescription();
                        placeId = placeItems.get(position).getId();

                    //Store the selected place id in the preference storage
                    if (placeId!=null){
                        SharedPreferences.Editor editor = perPreferences.edit();
                        editor.putInt("location_id", Integer.parseInt(placeId));
                        editor.apply();
                    }


                    Log.i(TAG, placeId);

                    //Retrieve Data from server based on the currently selected place
                    RESTAURANT_URL = ((AppController)getActivity().getApplication()).getBaseUri() +
                            String.format("time_slots/listNextRound/%s.json", placeId);


                    refreshContent();    //start populating onto view
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }

    /**
     * Dismisses any dialog held in pDialog so it is not left attached to a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Clearing the field makes repeated calls harmless.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Resets the screen, then fetches restaurants for RESTAURANT_URL; the response or error
     * listener restores the indicators.
     */
    private void refreshContent() {
        // Called before the request so the previous place's restaurants are not shown while the
        // new ones load.
        adapter.removeAll();
        blankHome.setVisibility(View.INVISIBLE);

        // During a pull-to-refresh the swipe spinner is already visible, so the circular bar is
        // shown only for other loads.
        if (!mSwipeRefreshLayout.isRefreshing()){
            progressBarCircularIndeterminate.setVisibility(View.VISIBLE);
        }

        final JsonObjectRequest restReq = new JsonObjectRequest(Request.Method.GET,
                RESTAURANT_URL, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);

                        // Cleared before parsing so repeated refreshes do not stack entries.
                        restaurantItems.clear();
                        try {
                            // timeSlots is an object keyed by slot names; each value holds
                            // Restaurant, TimeSlot and the next_round fields. An empty object
                            // makes names() return null, and the exception is caught, leaving the
                            // list empty.
                            JSONObject timeSlotObj = response.getJSONObject("timeSlots");
                            JSONArray timeslots = timeSlotObj.names();
                            for (int i = 0; i < timeslots.length(); i++) {
                                JSONObject restaurant = ((JSONObject) timeSlotObj.get(timeslots.getString(i))).getJSONObject("Restaurant");
                                JSONObject timeSlot = ((JSONObject) timeSlotObj.get(timeslots.getString(i))).getJSONObject("TimeSlot");

                                RestaurantItem restaurantItem = new RestaurantItem();
                                restaurantItem.setAddress(restaurant.getString("address"));
                                restaurantItem.setCuisine(restaurant.getString("type"));
                                restaurantItem.setName(restaurant.getString("name"));
                                restaurantItem.setTel(restaurant.getString("telephone"));
                                restaurantItem.setThumbnailUrl(restaurant.getString("image_url_small"));
                                restaurantItem.setId(restaurant.getString("id"));
                                restaurantItem.setBannerUrl(restaurant.getString("image_url"));
                                restaurantItem.setDescription(restaurant.getString("description"));

                                restaurantItem.setLunchDue(timeSlot.getString("lunch_due"));
                                restaurantItem.setDinnerDue(timeSlot.getString("dinner_due"));
                                restaurantItem.setLunchDelivery(timeSlot.getString("lunch_delivery"));
                                restaurantItem.setDinnerDelivery(timeSlot.getString("dinner_delivery"));
                                restaurantItem.setNextRound(((JSONObject) timeSlotObj.get(timeslots.getString(i))).getInt("next_round"));
                                restaurantItem.setNextRoundTime(((JSONObject) timeSlotObj.get(timeslots.getString(i))).getString("next_round_time"));
                                restaurantItem.setNextRoundDeliveryTime(((JSONObject) timeSlotObj.get(timeslots.getString(i))).getString("next_round_delivery_time"));

                                restaurantItems.add(restaurantItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // An empty result, whether from no slots or a failure on the first entry,
                        // shows the blank overlay with a no-restaurants prompt and alert icon.
                        if (restaurantItems.isEmpty()) {
                            blankHome.setVisibility(View.VISIBLE);
                            ((TextView) blankHome.findViewById(R.id.promptText)).setText("很抱歉，该地点今天没有餐馆营业");
                            ((ImageView) blankHome.findViewById(R.id.promptImage)).setImageResource(R.drawable.ic_alert_circle_white_24dp);
                        }

                        adapter.notifyDataSetChanged();

                        // Stop the refreshing indicator
                        mSwipeRefreshLayout.setRefreshing(false);

                        //FIRST TIME show text for restaurant selection
                        if (showcaseViewPlace != null) {
                            showcaseViewPlace.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                                @Override
                                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                    if (!getActivity().getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstRestaurant", false)) {
                                        View showcasedView = listView;

                                        // We have a target view so use the ViewTarget
                                        Target viewTarget = new ViewTarget(showcasedView);
                                        showcaseViewRestaurant = new ShowcaseView.Builder(getActivity(), true)
                                                .setTarget(viewTarget)
                                                .setContentTitle("Step 2 选择餐馆")
                                                .setContentText("点击浏览餐馆的美食")
                                                .hideOnTouchOutside()
                                                .build();
                                        //set First flag
                                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("first", Context.MODE_PRIVATE).edit();
                                        editor.putBoolean("isFirstRestaurant", true);
                                        editor.apply();
                                    }
                                }

                                @Override
                                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                                }

                                @Override
                                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may be detached by the time Volley reports an error; returning
                // early avoids using a null activity.
                if (getActivity() == null) return;
                NetworkResponse networkResponse = error.networkResponse;
                // No response at all when the connection itself failed
                if (networkResponse != null) {
                    Log.i(TAG, String.valueOf(networkResponse.statusCode));
                }

                // A 404 is treated as a place that is not open yet and gets the blank overlay; any
                // other failure, including no response at all, gets a dialog whose positive button
                // reruns refreshContent.
                if (networkResponse != null && networkResponse.statusCode == 404){
                    blankHome.setVisibility(View.VISIBLE);
                    ((TextView) blankHome.findViewById(R.id.promptText)).setText("该地点暂未开放，敬请期待");
                    ((ImageView) blankHome.findViewById(R.id.promptImage)).setImageResource(R.drawable.ic_food_white);
                } else {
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
                            }).show();
                }
                //hide the progress indicators
                mSwipeRefreshLayout.setRefreshing(false);
                progressBarCircularIndeterminate.setVisibility(View.INVISIBLE);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(restReq);
    }
}
