/*
 * Builds its view in code: a padded TextView inside a ScrollView so that long text can scroll.
 * getTextResource chooses the text, and subclasses override it to show their own string.
 */
package com.elravik.eatogether.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elravik.eatogether.R;

/**
 * The terms page opened from About. PrivacyFragment and AttributionFragment show their own text
 * the same way.
 */
public class AgreementFragment extends Fragment {

    protected int getTextResource() {
        return R.string.agreement_text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // 16 dp converted to pixels; at a density of 2.0 the padding is 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getTextResource());
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(text);
        return scrollView;
    }
}
