/*
 * Only attaches the pager's adapter; CustomPagerAdapter decides the pages and their order, and the
 * support fragment manager keeps the pages it builds.
 */
package com.elravik.eatogether;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.elravik.eatogether.adapter.CustomPagerAdapter;

/**
 * First-run guide: three swipeable GuideFragment pages; the last one starts the app.
 */
public class GuideActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ViewPager viewPager = (ViewPager) findViewById(R.id.guide_pager);
        viewPager.setAdapter(new CustomPagerAdapter(getSupportFragmentManager()));
    }
}
