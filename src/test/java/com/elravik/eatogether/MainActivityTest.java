/*
 * Checks the shell of MainActivity: the guide that leads to it, the drawer sections and the titles
 * they set, and the account header refreshed through EventBus messages. It also covers the menu
 * and back keys on the drawer, the cart badge, clearing a cart whose round has passed, and the
 * intent extras that choose the first section. start saves the locations before building each
 * activity and runs a little main-looper time so that delayed setup work is done. Several tests
 * build more than one activity and rely on the prefs and database keeping what earlier steps
 * wrote.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravik.eatogether.fragment.OrderFragment;
import com.elravik.eatogether.fragment.ProfileFragment;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.model.ShoppingItem;
import com.elravik.eatogether.util.DatabaseHandler;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    private MainActivity start(Intent intent) throws Exception {
        saveLocations();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Also runs work posted with short delays during setup, not only work due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    private static String time(long offsetMillis) {
        // Formats the current time shifted by the offset in the same pattern the round time is
        // compared in; 3600000 is one hour ahead and −60000 one minute back.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    private static View section(MainActivity main, String title) {
        // Sections are split between a top and a bottom container, so both are searched; the
        // result is the whole row, or null when no title matches.
        for (int id : new int[]{R.id.sections, R.id.bottom_sections}) {
            ViewGroup sections = (ViewGroup) main.findViewById(id);
            for (int i = 0; i < sections.getChildCount(); i++) {
                TextView sectionTitle = (TextView) sections.getChildAt(i).findViewById(R.id.section_title);
                if (sectionTitle != null && sectionTitle.getText().toString().equals(title)) return sections.getChildAt(i);
            }
        }
        return null;
    }

    /** The cart item of the menu that the activity builds for its action bar. */
    static MenuItem cartItem(Activity activity) {
        // Calls onCreateOptionsMenu on a fresh RoboMenu so the cart item and its action view can
        // be inspected; each call builds a new menu.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_shopping);
    }

    @Test
    public void guideLastPageStartsMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last page without animation, and the idle lets the page change settle
        // before the start button is pressed.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        guide.findViewById(R.id.start_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide closes itself so Back does not return to it.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void drawerShowsTheAccountAndItsSectionsShowTheirScreens() throws Exception {
        MainActivity main = start(new Intent());
        // The subtitle shown when no account is stored.
        assertEquals("未登陆", ((TextView) main.findViewById(R.id.account_subtitle)).getText().toString());
        assertEquals("首页", main.getTitle().toString());

        section(main, "个人信息").performClick();
        assertEquals("个人信息", main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);

        // The cart section starts ShoppingActivity instead of swapping a fragment.
        section(main, "购物车").performClick();
        assertEquals(ShoppingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn("613-234-5678", "password1");
        // signIn only writes prefs; the header is redrawn when this message arrives.
        EventBus.getDefault().post(new MessageEvent("Update account info"));
        assertEquals("lin@mail.example", ((TextView) main.findViewById(R.id.account_subtitle)).getText().toString());
        assertEquals("Lin", ((TextView) main.findViewById(R.id.account_title)).getText().toString());

        section(main, "关于").performClick();
        // This message switches from the About screen back to the profile, which sets the title
        // again.
        EventBus.getDefault().post(new MessageEvent("Back to profile"));
        assertEquals("个人信息", main.getTitle().toString());
    }

    @Test
    public void backAndMenuKeysCloseAndToggleTheDrawer() throws Exception {
        MainActivity main = start(new Intent());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The drawer opens with an animation, so frames are run before its state is checked.
        frames(main);
        assertTrue(main.isDrawerOpen());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(main);
        assertFalse(main.isDrawerOpen());

        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(main);
        // Back closes the open drawer instead of finishing the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(main);
        assertFalse(main.isDrawerOpen());
        assertFalse(main.isFinishing());
    }

    @Test
    public void cartBadgeCountsTheItemsAndOpensTheCart() throws Exception {
        MainActivity main = start(new Intent());
        MenuItem cart = cartItem(main);
        // With an empty cart the action view holds only its icon, with no count child.
        assertEquals(1, ((ViewGroup) cart.getActionView()).getChildCount());

        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addShoppingItem(new ShoppingItem(11, "饺子", 2, 9.5, "", 1));
        db.addShoppingItem(new ShoppingItem(13, "汤", 1, 4.5, "", 1));
        // A new activity is needed because the badge is read from the database when the activity
        // is built.
        main = start(new Intent());
        cart = cartItem(main);
        // 2 + 1 units give "3" in both the badge and the cart section.
        assertEquals("3", ((TextView) ((ViewGroup) cart.getActionView()).getChildAt(1)).getText().toString());
        assertEquals("3", ((TextView) section(main, "购物车").findViewById(R.id.section_notifications)).getText().toString());

        cart.getActionView().performClick();
        assertEquals(ShoppingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastRoundEmptiesTheCartWithADialog() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addShoppingItem(new ShoppingItem(11, "饺子", 2, 9.5, "", 1));
        // A round one hour ahead is still open, so the cart is kept and no dialog is shown.
        prefs("shopping").edit().putString("next_round_time", time(3600000)).commit();
        start(new Intent());
        assertEquals(2, db.getShoppingItemsCount());
        assertNull(ShadowDialog.getLatestDialog());

        // A round one minute past makes the next activity empty the cart, clear the saved time and
        // show a dialog.
        prefs("shopping").edit().putString("next_round_time", time(-60000)).commit();
        start(new Intent());
        assertEquals(0, db.getShoppingItemsCount());
        assertEquals("", prefs("shopping").getString("next_round_time", null));
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "购物车的美食已过期，请重新添加"));
    }

    @Test
    public void orderAndProfileExtrasOpenTheirSections() throws Exception {
        // The "order" extra opens My Orders and the "profile" extra opens the profile, each
        // setting its title.
        MainActivity main = start(new Intent().putExtra("order", true));
        assertEquals("我的订单", main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof OrderFragment);

        main = start(new Intent().putExtra("profile", true));
        assertEquals("个人信息", main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);
    }
}
