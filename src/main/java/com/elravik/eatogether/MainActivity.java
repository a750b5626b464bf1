/*
 * Builds the app's navigation drawer, with an account header and sections for home, shopping,
 * profile, orders and about, and keeps the action-bar cart badge matched to the row count of the
 * local shopping table. On init it compares the stored "next_round_time" in the "shopping"
 * preferences with the current time. Once that time has passed, it empties the cart and clears
 * both delivery-time keys. While started, the activity is registered on the default EventBus,
 * where onEvent refreshes the header from the "pref" preferences or switches to the profile
 * section. onPostCreate reads the boolean extras "order" and "profile" on the launching intent to
 * open that section directly, using the section fields that init assigns.
 */
package com.elravik.eatogether;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.elravik.eatogether.fragment.AboutFragment;
import com.elravik.eatogether.fragment.HomeFragment;
import com.elravik.eatogether.fragment.OrderFragment;
import com.elravik.eatogether.fragment.ProfileFragment;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.util.DatabaseHandler;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends MaterialNavigationDrawer {
    private static final String TAG = "MainActivity";

    /**
     * Cart row count, refreshed in onResume and after an expired cart is cleared;
     * onCreateOptionsMenu reads it to draw the badge and the drawer counter.
     */
    private int itemCount;
    /**
     * Header account built in init; onEvent updates this same object in place instead of adding a
     * new one.
     */
    private MaterialAccount account;
    DatabaseHandler db = new DatabaseHandler(this);


    /**
     * EventBus calls this for each posted MessageEvent between onStart and onStop; the message
     * text must match exactly, and any other text is ignored.
     */
    public void onEvent(MessageEvent event){
        if(event.message.equals("Update account info")) {
            SharedPreferences perPreferences = getSharedPreferences("pref", MODE_PRIVATE);
            String name = perPreferences.getString("account_name", "");
            String email = perPreferences.getString("account_email", "");
            String subtitle;
            // An empty stored email means nobody is logged in, so a fixed subtitle replaces it,
            // the same rule init applies.
            if (email.equals("")) {
                subtitle = "未登陆";
            } else {
                subtitle = email;
            }
            account.setTitle(name);
            account.setSubTitle(subtitle);
            // The header is not redrawn until the drawer is told the account data changed.
            this.notifyAccountDataChanged();

        } else if(event.message.equals("Back to profile")){
            // Relies on the sectionProfile field assigned in init.
            setSection(sectionProfile);
        }

    }

    /**
     * Overridden with an empty body, so selecting the home-as-up icon does nothing here.
     */
    @Override
    public void onHomeAsUpSelected() {}

    @Override
    public void init(Bundle savedInstanceState) {
        // The "pref" file is the one SplashScreen writes login state into.
        final SharedPreferences perPreferences = getSharedPreferences("pref", MODE_PRIVATE);
        String name = perPreferences.getString("account_name", "");
        String email = perPreferences.getString("account_email", "");
        String subtitle;
        if (email.equals("")) {
            subtitle = "未登陆";
        } else {
            subtitle = email;
        }
        account = new MaterialAccount(this.getResources(),name ,subtitle , null, R.drawable.nav_drawer_background );
        this.addAccount(account);

        // create sections
        MaterialSection sectionHome = this.newSection(getResources().getString(R.string.home_fragment_title), R.drawable.ic_home, new HomeFragment());
        sectionHome.setSectionColor(this.getResources().getColor(R.color.theme_default_primary));
        this.addSection(sectionHome);




        // Unlike the other sections, shopping opens ShoppingActivity through an Intent instead of
        // showing a fragment.
        MaterialSection sectionShopping = this.newSection(getResources().getString(R.string.shopping_fragment_title), R.drawable.ic_shopping, new Intent(this, ShoppingActivity.class));
        sectionShopping.setSectionColor(this.getResources().getColor(R.color.theme_default_primary));
        // Kept in a field so onCreateOptionsMenu can set the drawer's notification count on it.
        this.sectionShopping = sectionShopping;
        this.addSection(sectionShopping);


        this.addSubheader("享受美食带来的满足");
        MaterialSection sectionProfile = this.newSection(getResources().getString(R.string.profile_fragment_title), R.drawable.ic_profile, new ProfileFragment());
        sectionProfile.setSectionColor(this.getResources().getColor(R.color.theme_default_primary));
        // Stored so onEvent and onPostCreate can switch to this section later.
        this.sectionProfile = sectionProfile;
        this.addSection(sectionProfile);

        MaterialSection sectionOrder = this.newSection(getResources().getString(R.string.order_fragment_title), R.drawable.ic_order, new OrderFragment());
        sectionOrder.setSectionColor(this.getResources().getColor(R.color.theme_default_primary));
        this.sectionOrder = sectionOrder;
        this.addSection(sectionOrder);



        MaterialSection sectionAbout = this.newSection(getResources().getString(R.string.about_fragment_title), R.drawable.ic_about, new AboutFragment());
        sectionAbout.setSectionColor(this.getResources().getColor(R.color.theme_default_primary));
        // About goes in the drawer's bottom area instead of the main list.
        this.addBottomSection(sectionAbout);
        this.disableLearningPattern();


        // check deliver time out of date
        SharedPreferences delPreferences = getSharedPreferences("shopping", MODE_PRIVATE);

        // An empty or missing "next_round_time" means no round is pending, and the expiry check is
        // skipped.
        if(!delPreferences.getString("next_round_time", "").equals("")) {

            String time = getSharedPreferences("shopping", MODE_PRIVATE).getString("next_round_time", "");

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calobj = Calendar.getInstance();

            // Now is formatted and reparsed with the same pattern, so both dates compare at
            // whole-second precision. For example, a stored 12:00:00 against a current 12:00:01
            // clears the cart, while an equal second does not.
            String crtTime = df.format(calobj.getTime());

            Log.i(TAG, time);
            Log.i(TAG, crtTime);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date dt1 = fmt.parse(time);
                Date dt2 = fmt.parse(crtTime);

                if(dt2.after(dt1)){
                     Log.i(TAG, "Need to clear database");
                    // Expired cart contents are removed from the database before the preference
                    // keys are reset.
                    db.deleteAllShoppingItems();

                    SharedPreferences delivery = getSharedPreferences("shopping", MODE_PRIVATE);
                    // Editor be used to save data
                    SharedPreferences.Editor delivereditor = delivery.edit();
                    // Both round keys are blanked, so the check at the top of this block is
                    // skipped on later launches until a new round time is stored.
                    delivereditor.putString("next_round_delivery_time", "");
                    delivereditor.putString("next_round_time", "");
                    delivereditor.apply();

                    // Recount and rebuild the menu so the badge drops to the empty state right
                    // away.
                    itemCount = db.getShoppingItemsCount();
                    invalidateOptionsMenu();


                    // One-button notice shown only when the cart was actually cleared.
                    new MaterialDialog.Builder(this)
                            .content("购物车的美食已过期，请重新添加")
                            .positiveText("我知道了")
                            .show();
                }
            } catch (ParseException e) {
                // An unparseable stored time is only logged, so the cart stays as it is and the
                // check runs again on the next init.
                e.printStackTrace();
            }



        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounting on every resume makes cart changes made while another activity was in front
        // show up on return.
        itemCount = db.getShoppingItemsCount();
        invalidateOptionsMenu();
    }

    // menu item as button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        if (itemCount > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.action_shopping),
                    FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyle.DARKGREY,
                    itemCount);
        } else {
            ActionItemBadge.update(this, menu.findItem(R.id.action_shopping),
                    FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyle.DARKGREY,
                    -1);
        }
        sectionShopping.setNotifications(itemCount);

        return true;
    }

    // handle actionbar button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cart action is handled here; all other items fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_shopping:
                Intent intent = new Intent(this, ShoppingActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the drawer is open closes it and consumes the key, so the activity is not
        // left.
        if ((this.isDrawerOpen()) && (keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            this.closeDrawer();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_DOWN){

            if(this.isDrawerOpen())
                this.closeDrawer();
            else
                this.openDrawer();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * These fields are declared here but assigned in init, and they are read by onEvent,
     * onCreateOptionsMenu and onPostCreate.
     */
    private MaterialSection sectionProfile;
    private MaterialSection sectionShopping;
    private MaterialSection sectionOrder;

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events are delivered only while the
        // activity is started.
        EventBus.getDefault().register(this);
        this.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(this.getIntent()!=null){
            Log.i(TAG, "Get intent");

            // "order" is checked first, so an intent carrying both extras opens the order section.
            if(this.getIntent().getBooleanExtra("order", false)) {
                Log.i(TAG, "Get order intent");
                this.setFragment(new OrderFragment(), getResources().getString(R.string.order_fragment_title));
                this.setSection(sectionOrder);
            }else if(this.getIntent().getBooleanExtra("profile", false)) {
                this.setFragment(new ProfileFragment(), getResources().getString(R.string.profile_fragment_title));
                this.setSection(sectionProfile);
            }
        }
    }
}
