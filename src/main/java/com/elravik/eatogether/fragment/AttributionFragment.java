package com.elravik.eatogether.fragment;

import com.elravik.eatogether.R;

/**
 * The attribution page opened from About.
 */
public class AttributionFragment extends AgreementFragment {

    @Override
    protected int getTextResource() {
        return R.string.attribution_text;
    }
}
