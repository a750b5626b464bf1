/*
 * Exercises the cart screen and the DatabaseHandler behind it. fillCart copies the next round for
 * restaurant 1 at place 101 from the backend into the "shopping" prefs and puts two products into
 * the database. openCart then builds ShoppingActivity, which reads the same database and prefs.
 * The tests cover the listed prices and total, the quantity buttons and their upper limit,
 * removing the last unit, and placing an order when it is accepted, refused or signed out. A final
 * test calls the database methods directly.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elravik.eatogether.model.ProductItem;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.DatabaseHandler;

import it.gmariotti.cardslib.library.view.CardListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class CartTest extends AppTestBase {

    /**
     * Opens the same application database the activities read, so items added here show up in the
     * cart.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    private ShoppingActivity cart;
    private ListView list;

    /** Fills the cart as the menu does: two products of Golden Dumpling for place 101's next round. */
    private void fillCart() throws Exception {
        // The time-slot answer is keyed by restaurant id; "1" matches the restaurant id given to
        // both items below.
        JSONObject slot = call("GET", "time_slots/listNextRound/101.json", null, null).getJSONObject("timeSlots").getJSONObject("1");
        prefs("shopping").edit().putInt("location_id", 101).putInt("next_round", slot.getInt("next_round"))
                .putString("next_round_time", slot.getString("next_round_time"))
                .putString("next_round_delivery_time", slot.getString("next_round_delivery_time")).commit();
        // The constructor takes id, name, number, unit price, thumbnail URL and restaurant id, as
        // the getters checked in databaseKeepsTheCartAndOrders show. Two units at 9.5 show as CAD
        // 19.00.
        db.addShoppingItem(new ShoppingItem(11, "猪肉白菜饺子", 2, 9.5, backend.getBaseUri() + "images/product11.png", 1));
        db.addShoppingItem(new ShoppingItem(13, "酸辣汤", 1, 4.5, backend.getBaseUri() + "images/product13.png", 1));
    }

    /**
     * Builds a new activity on each call. When the cart is empty its layout has no shopping_list
     * view, so list becomes null.
     */
    private void openCart() {
        cart = Robolectric.buildActivity(ShoppingActivity.class).setup().get();
        list = (ListView) cart.findViewById(R.id.shopping_list);
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter each time; its buttons act on the item at that
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    private String total() {
        return ((TextView) cart.findViewById(R.id.shopping_total)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cartListsItemsAndRecomputesTheTotal() throws Exception {
        fillCart();
        openCart();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CAD 19.00", ((TextView) row(0).findViewById(R.id.shopping_price)).getText().toString());
        assertEquals("2", ((TextView) row(0).findViewById(R.id.shopping_number)).getText().toString());
        // 2 × 9.5 + 1 × 4.5 = 23.50.
        assertEquals("CAD 23.50", total());
        TextView shownName = (TextView) list.getChildAt(0).findViewById(R.id.shopping_name);
        TextView shownPrice = (TextView) list.getChildAt(0).findViewById(R.id.shopping_price);
        // The row's name must have room, and its price must fit on one line inside the list's
        // width.
        assertTrue(shownName.getWidth() > 0 && shownPrice.getLineCount() == 1 && shownPrice.getRight() <= list.getWidth()
                && shownPrice.getLayout().getLineWidth(0) <= shownPrice.getWidth() - shownPrice.getTotalPaddingLeft());
        assertTrue(((TextView) cart.findViewById(R.id.shopping_delivery_time)).getText().toString()
                .endsWith(prefs("shopping").getString("next_round_delivery_time", "?")));

        row(1).findViewById(R.id.add).performClick();
        // One more soup: 23.50 + 4.50 = 28.00.
        assertEquals("CAD 28.00", total());
        assertEquals(2, db.getShoppingItem(13).getNumber());
        row(0).findViewById(R.id.minus).performClick();
        // One dumpling fewer: 28.00 − 9.50 = 18.50.
        assertEquals("CAD 18.50", total());
        assertEquals(1, db.getShoppingItem(11).getNumber());

        // Five clicks from 1 reach 5 and not 6, because the fifth is refused. The total becomes 5
        // × 9.5 + 2 × 4.5 = 56.50.
        for (int i = 0; i < 5; i++) row(0).findViewById(R.id.add).performClick();
        assertEquals(5, db.getShoppingItem(11).getNumber());
        assertEquals("CAD 56.50", total());
        // The refused click queues a snackbar, which may wait behind earlier ones, so the frames
        // are run until the text appears.
        assertTrue(showsText(cart, "单一食品数已超过上限"));
    }

    @Test
    public void minusAtOneAsksThenRemovesAndTheEmptiedCartShowsBlank() throws Exception {
        // An empty thumbnail URL means no image is loaded.
        db.addShoppingItem(new ShoppingItem(13, "酸辣汤", 1, 4.5, "", 1));
        openCart();
        row(0).findViewById(R.id.minus).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "确认删除该项美食吗？"));
        // The item stays until the dialog is confirmed.
        assertEquals(1, db.getShoppingItemsCount());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(db.getShoppingItem(13));
        assertNotNull(findText(cart.getWindow().getDecorView(), "购物车是空的"));

        openCart();
        // An empty cart opens a layout without the list view.
        assertNull(list);
        assertNotNull(findText(cart.getWindow().getDecorView(), "购物车是空的"));
    }

    @Test
    public void orderIsPlacedAndListedInOrders() throws Exception {
        signIn("613-234-5678", "password1");
        fillCart();
        openCart();
        cart.findViewById(R.id.shopping_order).performClick();
        // The order is sent over the network, so the test waits for the next activity to be
        // started.
        waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);

        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("order", false));
        // A placed order empties the cart and clears the saved round time.
        assertEquals(0, db.getShoppingItemsCount());
        assertEquals("", prefs("shopping").getString("next_round_time", ""));

        saveLocations();
        // The "order" extra opens the orders section; the locations are saved first because
        // MainActivity needs them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        CardListView orders = (CardListView) main.findViewById(R.id.carddemo_list_gplaycard);
        // The new order is listed first, among three cards.
        waitUntil(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 3);
        View newest = orders.getAdapter().getView(0, null, orders);
        // Matches the cart total from fillCart, 23.50.
        assertEquals("CAD 23.50", ((TextView) newest.findViewById(R.id.order_price)).getText().toString());
        assertEquals("Library Entrance", ((TextView) newest.findViewById(R.id.order_location)).getText().toString());
    }

    @Test
    public void refusedOrderKeepsTheCart() throws Exception {
        signIn("613-234-5678", "password1");
        fillCart();
        // A round time long past makes the backend refuse the order with a failure dialog.
        prefs("shopping").edit().putString("next_round_time", "2000-01-01 10:30:00").commit();
        openCart();
        cart.findViewById(R.id.shopping_order).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下单失败") != null);
        // Three units (2 + 1) remain after the refusal.
        assertEquals(3, db.getShoppingItemsCount());
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void signedOutOrderOpensProfile() throws Exception {
        fillCart();
        openCart();
        // No account is stored, so the click opens the profile directly without a request, and no
        // wait is needed.
        cart.findViewById(R.id.shopping_order).performClick();
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("profile", false));
        assertEquals(3, db.getShoppingItemsCount());
    }

    @Test
    public void databaseKeepsTheCartAndOrders() {
        db.addShoppingItem(new ShoppingItem(11, "饺子", 2, 9.5, "a.png", 1));
        db.addShoppingItem(new ShoppingItem(12, "面", 3, 11.0, "b.png", 1));
        // The count sums the numbers: 2 + 3 = 5.
        assertEquals(5, db.getShoppingItemsCount());
        // 20.5 is 9.5 + 11.0, each row's price counted once.
        assertEquals(20.5, db.getShoppingItemsSubtotal(), 1e-9);
        ShoppingItem noodles = db.getShoppingItem(12);
        assertEquals("面", noodles.getName());
        assertEquals("b.png", noodles.getThumbnailUrl());
        assertEquals(1, noodles.getRestaurantId());
        assertNull(db.getShoppingItem(99));

        noodles.setNumber(1);
        // The update returns the number of rows changed, and 0 for an id not in the cart, as shown
        // below.
        assertEquals(1, db.updateShoppingItem(noodles));
        assertEquals(1, db.getShoppingItem(12).getNumber());
        assertEquals(0, db.updateShoppingItem(new ShoppingItem(99, "", 1, 1, "", 1)));
        // Updating an unknown id does not add a row.
        assertEquals(2, db.getAllShoppingItems().size());

        db.deleteShoppingItem(noodles);
        assertEquals(1, db.getAllShoppingItems().size());
        assertEquals(11, db.getAllShoppingItems().get(0).getId());
        db.deleteAllShoppingItems();
        assertEquals(0, db.getShoppingItemsCount());
        assertTrue(db.getAllShoppingItems().isEmpty());

        db.addOrder(new ProductItem("饺子", 9.5));
        // The cursor is closed by try-with-resources; the orders table is read through SQL because
        // no getter is used here.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT product_name, product_price FROM orders", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("饺子", cursor.getString(0));
            assertEquals(9.5, cursor.getDouble(1), 1e-9);
        }

        db.addShoppingItem(new ShoppingItem(11, "饺子", 2, 9.5, "a.png", 1));
        // Upgrading from version 1 to 2 leaves the cart empty.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.getShoppingItemsCount());
    }
}
