/*
 * Supplies a pager with a fixed number of pages, each a GuideFragment created by
 * GuideFragment.newInstance from its zero-based position.
 */
package com.elravik.eatogether.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elravik.eatogether.fragment.GuideFragment;

public class CustomPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count reported to the pager, so getItem is asked only for positions 0 to 2.
     */
    private int pagerCount = 3;

    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        return GuideFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pagerCount;
    }
}
