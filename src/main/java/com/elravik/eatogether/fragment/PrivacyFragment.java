package com.elravik.eatogether.fragment;

import com.elravik.eatogether.R;

/**
 * The privacy page opened from About.
 */
public class PrivacyFragment extends AgreementFragment {

    @Override
    protected int getTextResource() {
        return R.string.privacy_text;
    }
}
