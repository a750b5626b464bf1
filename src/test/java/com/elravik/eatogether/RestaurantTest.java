/*
 * Robolectric tests of FoodDetailActivity, each started with the extras that restaurantIntent
 * builds from the backend's next-round time slot for a restaurant. open starts the screen for
 * place 201 and fills the detail and menu fields, and add then taps a menu card's add button. The
 * cart is checked through DatabaseHandler and the "shopping" prefs, the cart icon through the menu
 * item's action view. The tests cover the title, pages and time labels, the missing-dinner notice,
 * expanding a description, the cart's limits of five per product and one restaurant, late and
 * failed menu loads, and the details page.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elravik.eatogether.util.DatabaseHandler;

import backend.BackendServer;

import com.elravik.eatogether.util.FadeInNetworkImageView;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RestaurantTest extends AppTestBase {

    /**
     * Set by open, or directly by a test that can't wait for the menu to fill.
     */
    private FoodDetailActivity detail;
    private ListView menu;

    /** The restaurant's screen as Home opens it, with the extras Home puts. */
    private Intent restaurantIntent(String placeId, String restaurantId) throws Exception {
        // The time slot is read without a token and picked by restaurant id from the place's next
        // round.
        JSONObject slot = call("GET", "time_slots/listNextRound/" + placeId + ".json", null, null)
                .getJSONObject("timeSlots").getJSONObject(restaurantId);
        JSONObject restaurant = slot.getJSONObject("Restaurant");
        JSONObject times = slot.getJSONObject("TimeSlot");
        return new Intent(RuntimeEnvironment.getApplication(), FoodDetailActivity.class)
                .putExtra("restaurant_id", restaurant.getString("id"))
                .putExtra("restaurant_name", restaurant.getString("name"))
                .putExtra("restaurant_lunch_due", times.getString("lunch_due"))
                .putExtra("restaurant_lunch_delivery", times.getString("lunch_delivery"))
                .putExtra("restaurant_dinner_due", times.getString("dinner_due"))
                .putExtra("restaurant_dinner_delivery", times.getString("dinner_delivery"))
                .putExtra("restaurant_description", restaurant.getString("description"))
                .putExtra("restaurant_banner_url", restaurant.getString("image_url"))
                .putExtra("next_round", slot.getInt("next_round"))
                .putExtra("next_round_time", slot.getString("next_round_time"))
                .putExtra("next_round_delivery_time", slot.getString("next_round_delivery_time"));
    }

    private void open(String restaurantId) throws Exception {
        detail = Robolectric.buildActivity(FoodDetailActivity.class, restaurantIntent("201", restaurantId)).setup().get();
        menu = (ListView) detail.findViewById(R.id.carddemo_list_gplaycard);
        // Position 0 is the header, so a count above 1 means at least one product card has
        // arrived.
        waitUntil(() -> menu.getAdapter().getCount() > 1);
    }

    /** Taps the add button of the menu's card at this position (the header is position 0). */
    private void add(int position) {
        // A card built with a null convertView is not attached to the list, but its button's click
        // still runs.
        View card = menu.getAdapter().getView(position, null, menu);
        card.findViewById(R.id.add_new_food).performClick();
    }

    @Test
    public void restaurantScreenShowsItsMenuAndDetailsPages() throws Exception {
        open("1");
        assertEquals("Golden Dumpling", detail.getTitle().toString());
        ViewPager pager = (ViewPager) detail.findViewById(R.id.food_pager);
        assertEquals("菜单", pager.getAdapter().getPageTitle(0));
        assertEquals("详情", pager.getAdapter().getPageTitle(1));

        assertEquals("请于 10:30:00 前下单", ((TextView) detail.findViewById(R.id.lunch_submission_time)).getText().toString());
        assertEquals("晚上 18:00:00", ((TextView) detail.findViewById(R.id.dinner_delivery_time)).getText().toString());
        // Four entries: the header and three product cards.
        assertEquals(4, menu.getAdapter().getCount());
        // Position 2 is the second product card.
        View card = menu.getAdapter().getView(2, null, menu);
        assertNotNull(findText(card, "牛肉面"));
        assertEquals("CAD 11.00", ((TextView) card.findViewById(R.id.food_price)).getText().toString());
        assertEquals("微辣", ((TextView) card.findViewById(R.id.food_flavor)).getText().toString());
    }

    @Test
    public void noDinnerShowsItsNotice() throws Exception {
        open("2");
        // Restaurant 2 has no dinner, so the submission label is empty and the delivery label
        // carries the notice.
        assertEquals("", ((TextView) detail.findViewById(R.id.dinner_submission_time)).getText().toString());
        assertEquals("很抱歉，餐馆今天没有晚餐供应", ((TextView) detail.findViewById(R.id.dinner_delivery_time)).getText().toString());
    }

    @Test
    public void expandButtonShowsTheDescription() throws Exception {
        open("1");
        ViewGroup card = (ViewGroup) menu.getAdapter().getView(1, null, menu);
        // The description is the card's last child and stays GONE until the "展开" button is tapped.
        View description = card.getChildAt(card.getChildCount() - 1);
        assertEquals("Pork and cabbage, 15 pieces.", ((TextView) description).getText().toString());
        assertEquals(View.GONE, description.getVisibility());
        findText(card, "展开").performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    @Test
    public void addPutsTheProductInTheCartUpToFive() throws Exception {
        open("1");
        DatabaseHandler db = new DatabaseHandler(detail);
        add(1);
        assertEquals(1, db.getShoppingItem(11).getNumber());
        // A delta of 0 asks for the stored price exactly.
        assertEquals(9.5, db.getShoppingItem(11).getPrice(), 0);
        // Adding also saves the round's delivery time from the intent into the "shopping" prefs.
        assertEquals(detail.getIntent().getStringExtra("next_round_delivery_time"),
                prefs("shopping").getString("next_round_delivery_time", ""));
        View cartIcon = MainActivityTest.cartItem(detail).getActionView();
        // Child 1 of the action view is the count badge, child 0 the icon.
        assertEquals("1", ((TextView) ((ViewGroup) cartIcon).getChildAt(1)).getText().toString());
        // A tap on the action view selects the cart item, which starts ShoppingActivity.
        cartIcon.performClick();
        assertEquals(ShoppingActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // One add already made plus five more is six taps, yet the quantity stops at 5 and the
        // limit notice appears.
        for (int i = 0; i < 5; i++) add(1);
        assertEquals(5, db.getShoppingItem(11).getNumber());
        assertTrue(showsText(detail, "单一食品数已超过上限"));
    }

    @Test
    public void cartTakesOneRestaurantOnly() throws Exception {
        open("1");
        add(1);
        // open replaces detail with restaurant 2's screen, while the cart from restaurant 1 stays
        // in the database.
        open("2");
        add(1);
        DatabaseHandler db = new DatabaseHandler(detail);
        // Product 21 from the second restaurant is refused, so the cart still holds its single
        // item from restaurant 1.
        assertEquals(null, db.getShoppingItem(21));
        assertEquals(1, db.getShoppingItemsCount());
        assertNotNull(findText(detail.getWindow().getDecorView(), "购物车只支持同一餐馆的美食"));
    }

    @Test
    public void menuAnsweredAfterTheScreenIsLeftIsDropped() throws Exception {
        Intent intent = restaurantIntent("201", "1");
        // The menu answer is held until the activity is destroyed; the second run repeats this
        // with a restaurant id the backend doesn't have.
        answerAfter("products/listByRestuarant", () -> Robolectric.buildActivity(FoodDetailActivity.class, intent).setup().pause().stop().destroy());
        intent.putExtra("restaurant_id", "999");
        answerAfter("products/listByRestuarant", () -> Robolectric.buildActivity(FoodDetailActivity.class, intent).setup().pause().stop().destroy());
    }

    @Test
    public void failedMenuLoadOffersARetry() throws Exception {
        // Place 101 here, while open uses 201.
        Intent intent = restaurantIntent("101", "1");
        String base = backend.getBaseUri();
        backend.stop();
        // Built directly instead of through open, since open would wait for cards that never come.
        detail = Robolectric.buildActivity(FoodDetailActivity.class, intent).setup().get();
        menu = (ListView) detail.findViewById(R.id.carddemo_list_gplaycard);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "网络连接失败"));

        // Restarted on the same port so the retry reaches the URI the app already uses.
        backend = BackendServer.start(new URL(base).getPort());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // After the retry the menu fills with the header and three products.
        waitUntil(() -> menu.getAdapter().getCount() == 4);
    }

    @Test
    public void detailsPageShowsTheRestaurantAndTheCommentNotice() throws Exception {
        open("3");
        assertNotNull(findText(detail.findViewById(R.id.restaurant_description).getRootView(), "Roast meats and rice plates."));
        assertEquals("Canton Kitchen", ((TextView) ((View) detail.findViewById(R.id.restaurant_description).getParent())
                .findViewById(R.id.restaurant_name)).getText().toString());
        // The banner's URL lies under the test backend's base URI.
        assertEquals(backend.getBaseUri() + "images/restaurant3.png",
                ((FadeInNetworkImageView) detail.findViewById(R.id.restaurant_banner)).getImageURL());
        // The floating button only shows a notice that comments are coming soon.
        detail.findViewById(R.id.buttonFloat).performClick();
        assertNotNull(findText(detail.getWindow().getDecorView(), "评论功能即将推出，敬请期待"));
    }
}
