/*
 * Hosts a restaurant's two pages in a ViewPager and keeps the cart badge in the action bar
 * current. The badge count lives in itemCount. Both onResume and the "Change items count" event
 * reload it from DatabaseHandler and then call invalidateOptionsMenu, so that onCreateOptionsMenu
 * redraws the badge. Events arrive only between onStart and onStop, so the recount in onResume
 * covers changes made while the screen was stopped.
 */
package com.elravik.eatogether;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.elravik.eatogether.fragment.CommentFragment;
import com.elravik.eatogether.fragment.MenuFragment;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.util.DatabaseHandler;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.iconics.typeface.FontAwesome;

import de.greenrobot.event.EventBus;

/**
 * A restaurant's screen, titled with its name: its menu and its details as two pages, and the
 * cart icon with the number of items in the cart.
 */
public class FoodDetailActivity extends FragmentActivity {

    /**
     * Tab titles by page position. The array's length sets the page count, and getItem gives a
     * CommentFragment to every position past 0.
     */
    private static final String[] PAGE_TITLES = {"菜单", "详情"};

    private int itemCount;
    DatabaseHandler db = new DatabaseHandler(this);

    /**
     * EventBus finds this handler by its onEvent name; any message other than this exact text is
     * ignored.
     */
    public void onEvent(MessageEvent event) {
        if (event.message.equals("Change items count")) {
            itemCount = db.getShoppingItemsCount();
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_detail);
        setTitle(getIntent().getStringExtra("restaurant_name"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ViewPager viewPager = (ViewPager) findViewById(R.id.food_pager);
        // FragmentPagerAdapter calls getItem only for a page it has not built yet, so each
        // position gets one fragment, which the support fragment manager keeps.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MenuFragment() : new CommentFragment();
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return PAGE_TITLES[position];
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        itemCount = db.getShoppingItemsCount();
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // An empty cart passes -1 rather than 0 as the badge count; any positive count is passed
        // as it is.
        ActionItemBadge.update(this, menu.findItem(R.id.action_shopping),
                FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyle.DARKGREY,
                itemCount > 0 ? itemCount : -1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_shopping:
                startActivity(new Intent(this, ShoppingActivity.class));
                return true;
            // The up arrow enabled in onCreate closes this screen rather than starting another
            // one.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
