/*
 * Drives the Home screen of MainActivity against the test backend. openHome saves the locations,
 * builds the activity and waits for the restaurant list to fill. The tests then steer what the app
 * sees by changing the school and place spinners, editing backend.data in place, or stopping and
 * restarting the backend. Each test gets a fresh backend from AppTestBase, but the fields main and
 * list are reassigned by every openHome call.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BrowseTest extends AppTestBase {

    private MainActivity main;
    /**
     * The Home restaurant list. Its adapter keeps one row even when no restaurant is shown, so
     * restaurant rows start at position 1.
     */
    private ListView list;

    /** Opens the main window on Home, which loads the first school's first place. */
    private void openHome() throws Exception {
        // Must come before the activity is built, because the school spinner is filled from the
        // saved "Location" pref. withoutSavedPlacesHomeOffersNone shows the spinner stays empty
        // without it.
        saveLocations();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.restaurant_list);
        // More than one row means restaurants have arrived, since the adapter already holds one
        // row with none.
        waitUntil(() -> list.getAdapter().getCount() > 1);
    }

    /** Chooses the second school, waits for its first place's restaurants, then its second place. */
    private void chooseSportsComplex() throws Exception {
        ((Spinner) main.findViewById(R.id.spinner_school)).setSelection(1);
        // Waits until the first place's restaurants are shown (four rows) before choosing the
        // second place, so the two loads are handled one after the other.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        ((Spinner) main.findViewById(R.id.spinner_place)).setSelection(1);
    }

    private void waitForPrompt(String prompt) throws Exception {
        // Both the blank panel and the exact prompt are needed: the prompt text alone can be set
        // while the list is still showing.
        waitUntil(() -> main.findViewById(R.id.blank_home).getVisibility() == View.VISIBLE
                && prompt.equals(((TextView) main.findViewById(R.id.promptText)).getText().toString()));
    }

    /**
     * Mimics a user's swipe. setRefreshing(true) only shows the spinner and does not notify the
     * listener, so the private listener is read by reflection and its onRefresh is called
     * directly.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void homeListsThePlacesRestaurantsAndOpensOne() throws Exception {
        openHome();
        // Home stores the place it loads under "location_id" in the "shopping" prefs; 101 is the
        // first school's first place.
        assertEquals(101, prefs("shopping").getInt("location_id", 0));
        assertEquals("Carleton University", ((Spinner) main.findViewById(R.id.spinner_school)).getSelectedItem());
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 is the non-restaurant row, so 1 is the first restaurant.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Golden Dumpling", ((TextView) row.findViewById(R.id.restaurant_name)).getText().toString());
        assertEquals("北方菜", ((TextView) row.findViewById(R.id.restaurant_cuisine)).getText().toString());
        assertEquals("300 Somerset St W", ((TextView) row.findViewById(R.id.restaurant_address)).getText().toString());
        // This flag is what firstTimeHintShowsOnce relies on to skip the hint on a later visit.
        assertTrue(prefs("first").getBoolean("isFirstPlace", false));

        // Position 2 is the second restaurant, Sichuan House; the clicked view is not needed, so
        // it is null.
        list.performItemClick(null, 2, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(FoodDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("restaurant_id"));
        assertEquals("Sichuan House", detail.getStringExtra("restaurant_name"));
        // The extra holds the four-letter text "null", not a missing extra.
        assertEquals("null", detail.getStringExtra("restaurant_dinner_due"));
        assertTrue(detail.getStringExtra("restaurant_lunch_due").endsWith("10:00:00"));
        assertTrue(detail.getIntExtra("next_round", 0) > 0);
        assertNotNull(detail.getStringExtra("next_round_delivery_time"));
    }

    @Test
    public void firstTimeHintShowsOnce() throws Exception {
        openHome();
        assertTrue(hasShowcase(main.getWindow().getDecorView()));
        // A second activity in the same test sees the flag saved by the first visit, so no
        // showcase is added.
        openHome();
        assertTrue(!hasShowcase(main.getWindow().getDecorView()));
    }

    /**
     * Depth-first search for a ShowcaseView anywhere under the view, including hidden ones.
     */
    private static boolean hasShowcase(View view) {
        if (view instanceof ShowcaseView) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasShowcase(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void placeWithoutRestaurantsOrClosedTodayShowsItsPrompt() throws Exception {
        openHome();
        chooseSportsComplex();
        waitForPrompt("该地点暂未开放，敬请期待");
        // 202 is the second school's second place, chosen by chooseSportsComplex.
        assertEquals(202, prefs("shopping").getInt("location_id", 0));

        // backend.data is the backend's live data, so clearing every lunch and dinner here changes
        // what the next load of place 0 receives.
        JSONArray restaurants = backend.data.getJSONArray("restaurants");
        for (int i = 0; i < restaurants.length(); i++) {
            restaurants.getJSONObject(i).put("lunch", JSONObject.NULL).put("dinner", JSONObject.NULL);
        }
        ((Spinner) main.findViewById(R.id.spinner_place)).setSelection(0);
        waitForPrompt("很抱歉，该地点今天没有餐馆营业");
        // Only the non-restaurant row remains once every restaurant is closed.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutSavedPlacesHomeOffersNone() {
        // No saveLocations here, so the activity finds no places; no wait is needed because
        // nothing is requested.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((Spinner) main.findViewById(R.id.spinner_school)).getCount());
    }

    @Test
    public void failureAfterHomeIsLeftIsDropped() throws Exception {
        saveLocations();
        // The time-slot call stays unanswered until the activity has gone through destroy, so its
        // answer arrives after Home was left. The test passes if handling that answer throws
        // nothing.
        answerAfter("time_slots/listNextRound", () -> {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // Removing the restaurants changes what the held answers are built from; the removed
            // value is returned only because a Callable must return something.
            return backend.data.remove("restaurants");
        });
    }

    @Test
    public void failedLoadOffersARetryThatReloads() throws Exception {
        openHome();
        // Kept so the restarted backend can listen on the same port, matching the base URI the app
        // already uses.
        String base = backend.getBaseUri();
        backend.stop();
        pullToRefresh((SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe_refresh_layout));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "网络连接失败"));
        // The failed reload leaves only the non-restaurant row.
        assertEquals(1, list.getAdapter().getCount());

        // Reassigning backend also lets stopBackend stop the new server.
        backend = BackendServer.start(new URL(base).getPort());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void mapButtonOpensThePlaceOnAMap() throws Exception {
        openHome();
        ((ViewGroup) main.findViewById(R.id.button_map)).getChildAt(0).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "MacOdrum Library, front doors"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("Library Entrance", map.getTitle().toString());
        // MapActivity places its MapView as the first child of the content frame.
        MapView mapView = (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        // A tolerance of 1e-4 degrees allows for rounding in the map centre.
        assertEquals(45.3826, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-75.6996, mapView.getMapCenter().getLongitude(), 1e-4);
        assertEquals("Library Entrance", ((Marker) mapView.getOverlays().get(0)).getTitle());
    }
}
