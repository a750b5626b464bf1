/*
 * Robolectric tests of the orders screen, which is MainActivity started with an "order" extra, run
 * against a local backend server whose data each test can edit through backend.data. openOrders
 * builds the activity and fills the controller, main and list fields, which card, text and the
 * tests then read, so it must run before them. card turns a list position into a laid-out child
 * view, and confirmAndWaitForAnswer drives the long-press cancel dialog through to the backend's
 * reply. The tests cover the signed-out prompt, card contents and order, the cancel rules, the
 * empty and failed loads, answers that arrive late, the detail page and a delivery account.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elravik.eatogether.fragment.OrderDetailFragment;
import com.elravik.eatogether.fragment.OrderFragment;
import com.gc.materialdesign.views.CheckBox;

import backend.BackendServer;

import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OrderTest extends AppTestBase {

    /**
     * Replaced on each openOrders call, so after a test opens the screen a second time these point
     * at the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    private void openOrders(int expectedCards) throws Exception {
        // Locations are saved only when the pref file holds no Location string, so a test that
        // saved them already is not saved over.
        if (prefs("pref").getString("Location", "").isEmpty()) saveLocations();
        // setup() takes the activity through create, start and resume, so the list exists when it
        // is looked up.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("order", true)).setup();
        main = controller.get();
        list = (ListView) main.findViewById(R.id.carddemo_list_gplaycard);
        // A negative count skips the wait, for screens where no cards are expected (signed out,
        // failed load); openOrders(2), for example, waits until the adapter holds exactly two
        // cards.
        if (expectedCards >= 0) waitUntil(() -> list != null && list.getAdapter().getCount() == expectedCards);
    }

    /** The card shown at this position of the list. */
    private View card(int position) {
        // Idling the main looper for 100 ms lets posted layout work run, so the list has children
        // to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only the children on screen, so the first visible position is taken
        // off: position 1 with position 0 first on screen gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses the card, checks the confirm dialog, accepts it, then waits for the reply
     * dialog and checks that it shows the given answer.
     */
    private MaterialDialog confirmAndWaitForAnswer(View card, String answer) throws Exception {
        card.findViewById(R.id.order_layout).performLongClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(confirm.getWindow().getDecorView(), "您要尝试取消该订单吗"));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // The latest dialog stays the confirm dialog until the backend answers, so waiting for a
        // different instance waits for the reply.
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        MaterialDialog result = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(result.getWindow().getDecorView(), answer));
        return result;
    }

    @Test
    public void signedOutShowsTheSignInPrompt() throws Exception {
        // -1 because a signed-out screen has no cards to wait for.
        openOrders(-1);
        assertNotNull(findText(main.getWindow().getDecorView(), "请先登录后查看订单"));
    }

    @Test
    public void myOrdersAreListedNewestFirstAndOpenTheirMap() throws Exception {
        signIn("613-234-5678", "password1");
        openOrders(2);
        View newest = card(0);
        // The second of the backend's two orders for customer 1 is the one checked on card 0, so
        // the screen lists them in the reverse of the backend's order.
        JSONObject past = call("GET", "orders/listByCustomer/1.json", prefs("pref").getString("account_token", ""), null)
                .getJSONArray("orders").getJSONObject(1);
        assertNotNull(findText(newest, "订单号：" + past.getJSONObject("Order").getString("order_serial")));
        assertEquals("Residence Commons", text(newest, R.id.order_location));
        assertEquals("CAD 10.00", text(newest, R.id.order_price));
        assertEquals("创建时间：" + past.getJSONObject("Order").getString("created"), text(newest, R.id.order_create_time));
        assertEquals("送达时间：" + past.getJSONObject("Order").getString("delivery_time"), text(newest, R.id.order_delivery_time));
        // getCreatedFromResId tells which drawable resource the state icon was made from: the run
        // icon on the newest card, the marked checkbox on the other.
        assertEquals(R.drawable.ic_run, shadowOf(((ImageView) newest.findViewById(R.id.order_state)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_checkbox_marked_circle_outline_grey600_36dp,
                shadowOf(((ImageView) card(1).findViewById(R.id.order_state)).getDrawable()).getCreatedFromResId());

        ((ViewGroup) newest.findViewById(R.id.button_map_order)).getChildAt(0).performClick();
        // getNextStartedActivity takes the intent that the map button's click started.
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The default of 0 would fail the check if the latitude extra were missing.
        assertEquals(45.3868, map.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Residence Commons", map.getStringExtra("title"));
    }

    @Test
    public void cancelWorksOnlyBeforeTheDueTime() throws Exception {
        signIn("613-234-5678", "password1");
        String token = prefs("pref").getString("account_token", "");
        // The time slot of restaurant 2 at location 101 gives the next_round_time for a new order,
        // placed below so the customer has three orders.
        JSONObject slot = call("GET", "time_slots/listNextRound/101.json", null, null).getJSONObject("timeSlots").getJSONObject("2");
        call("POST", "orders/add.json", token, "{\"Order\":{\"customer_id\":1,\"restaurant_id\":2,\"location_id\":101,"
                + "\"next_round_time\":\"" + slot.getString("next_round_time") + "\"},"
                + "\"OrderDetail\":[{\"product_id\":21,\"quantity\":1}]}");
        // Three cards: the two orders the customer had plus the one just added.
        openOrders(3);

        // Card 0 is the order just added, still before its due time, so the cancel goes through
        // and its card leaves the list.
        confirmAndWaitForAnswer(card(0), "您已成功取消该订单");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Card 0 is now the earlier newest order, whose due time has passed, so the backend
        // refuses.
        confirmAndWaitForAnswer(card(0), "抱歉，目前已过取消截止时间");

        // Card 1 gets no confirm dialog at all; the refusal is shown at once and the list keeps
        // its two cards.
        card(1).findViewById(R.id.order_layout).performLongClick();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您只能取消未送达或未取消的订单"));
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Adds a customer with no orders to the stand-in and signs them in. */
    private void signInNewCustomer() throws Exception {
        // Customer 9 has no orders and a null restaurant_id; signIn then uses the telephone and
        // password set here.
        backend.data.getJSONArray("customers").put(new JSONObject()
                .put("id", 9).put("telephone", "613-555-0150").put("password", "nopassword").put("email", "new@mail.example")
                .put("name", "New").put("enabled", true).put("restaurant_id", JSONObject.NULL));
        signIn("613-555-0150", "nopassword");
    }

    @Test
    public void noOrdersShowsTheBlankPromptAndFailureOffersARetry() throws Exception {
        signInNewCustomer();
        // The base URI is kept so the server can be started again on the same port, which the app
        // still requests.
        String base = backend.getBaseUri();
        saveLocations();
        backend.stop();
        openOrders(-1);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "网络连接失败"));
        // After a failed load the blank-orders prompt stays hidden; only an empty answer shows it.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.blank_order).getVisibility());

        backend = BackendServer.start(new URL(base).getPort());
        // The customer is added again to the data of the restarted server before the retry asks
        // for their orders.
        signInNewCustomer();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The retry gets an empty list for customer 9, so the blank prompt appears.
        waitUntil(() -> main.findViewById(R.id.blank_order).getVisibility() == View.VISIBLE);
    }

    @Test
    public void answersAfterTheOrdersAreLeftAreDropped() throws Exception {
        signIn("613-234-5678", "password1");
        openOrders(2);
        // answerAfter gets the request path and an action; the action taps the second card and
        // then destroys the activity, so the answer to that request comes to a screen that is
        // gone. The test asserts nothing itself.
        answerAfter("products/listByRestuarant", () -> {
            card(1).findViewById(R.id.order_layout).performClick();
            controller.pause().stop().destroy();
            // The action has to return a value, so it returns what remove gives back.
            return backend.data.remove("restaurants");
        });
        prefs("pref").edit().putString("account_token", "stale").commit();
        answerAfter("orders/listByCustomer", () -> {
            // -1 because the answer to the list request is held until after the activity is
            // destroyed, so no cards are awaited.
            openOrders(-1);
            return controller.pause().stop().destroy();
        });
    }

    @Test
    public void tappedOrderShowsItsLines() throws Exception {
        signIn("613-234-5678", "password1");
        openOrders(2);
        card(1).findViewById(R.id.order_layout).performClick();
        // Tapping a card puts OrderDetailFragment into frame_container in place of the list.
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(detail instanceof OrderDetailFragment);
        assertEquals("订单详情", main.getTitle().toString());
        ListView lines = (ListView) detail.getView().findViewById(R.id.order_detail_list);
        waitUntil(() -> lines.getAdapter().getCount() == 1);
        // getView with a null convertView builds a fresh row for position 0, so its text can be
        // read without layout.
        View line = lines.getAdapter().getView(0, null, lines);
        assertEquals("猪肉白菜饺子", text(line, R.id.detail_name));
        assertEquals("x 2", text(line, R.id.detail_number));
        assertEquals("CAD 19.00", text(line, R.id.detail_price));

        main.onBackPressed();
        // Idling runs the pending fragment transaction, so the container holds OrderFragment again
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof OrderFragment);
        assertEquals("我的订单", main.getTitle().toString());

        backend.stop();
        // The list is looked up anew after the orders fragment comes back, and it fills with two
        // cards while the backend is stopped.
        list = (ListView) main.findViewById(R.id.carddemo_list_gplaycard);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        card(1).findViewById(R.id.order_layout).performClick();
        // Tapping a card needs the backend for the order's lines, so with the server down the
        // network-failure dialog appears.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "网络连接失败") != null);
    }

    @Test
    public void deliveryAccountMarksTheRoundsOrdersDelivered() throws Exception {
        backend.data.getJSONArray("customers").getJSONObject(2).put("telephone", "6135550123");
        signIn("613-555-0199", "deliver99");
        openOrders(2);
        View placed = card(1);
        View delivered = card(0);
        assertEquals("姓名：Chen", text(placed, R.id.order_customer_name));
        CheckBox deliveredBox = (CheckBox) delivered.findViewById(R.id.order_deliver_state);
        assertTrue(deliveredBox.isCheck());
        // The delivered order's box is checked and disabled, so it can't be unchecked.
        assertFalse(deliveredBox.isEnabled());

        ((ViewGroup) placed.findViewById(R.id.button_phone_order)).getChildAt(0).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        // ACTION_CALL, so the number is called straight away rather than shown in a dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:6135550123", call.getDataString());

        CheckBox placedBox = (CheckBox) placed.findViewById(R.id.order_deliver_state);
        assertFalse(placedBox.isCheck());
        String base = backend.getBaseUri();
        // With the backend stopped the tap's request fails; the box is unchecked again and stays
        // enabled, so the tap can be retried.
        backend.stop();
        placedBox.performClick();
        waitUntil(() -> !placedBox.isCheck());
        assertTrue(placedBox.isEnabled());

        backend = BackendServer.start(new URL(base).getPort());
        signIn("613-555-0199", "deliver99");
        // The list binds the placed order again to the view that showed the delivered one.
        ((OrderFragment.OrderCard) list.getAdapter().getItem(1)).setupInnerViewElements((ViewGroup) delivered, delivered);
        // deliveredBox now belongs to the placed order, so it must show as enabled and unchecked.
        waitUntil(() -> deliveredBox.isEnabled() && !deliveredBox.isCheck());
        deliveredBox.performClick();
        waitUntil(() -> !deliveredBox.isEnabled());
        // After a successful mark the box stays checked and is disabled.
        assertTrue(deliveredBox.isCheck());
        JSONObject orders = call("GET", "orders/getCurrentRoundOrders/2/1.json", prefs("pref").getString("account_token", ""), null);
        // Both of the round's orders now carry state "1": the one delivered before and the one
        // just marked.
        assertEquals("1", orders.getJSONArray("orders").getJSONObject(0).getJSONObject("Order").getString("state"));
        assertEquals("1", orders.getJSONArray("orders").getJSONObject(1).getJSONObject("Order").getString("state"));
    }
}
