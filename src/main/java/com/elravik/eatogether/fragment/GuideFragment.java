/*
 * Shows one page of a guide, picked by an int argument. 0 and 1 inflate the first two layouts, and
 * any other value inflates the third, whose start button opens MainActivity and finishes the host
 * activity.
 */
package com.elravik.eatogether.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gc.materialdesign.views.ButtonFlat;
import com.elravik.eatogether.MainActivity;
import com.elravik.eatogether.R;

public class GuideFragment extends Fragment {

    private static final String ARG_PARAM = "param";

    private int mParam;

    /**
     * The page index goes in the arguments bundle, which the framework restores when the fragment
     * is recreated.
     */
    public static GuideFragment newInstance(int param){
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    public GuideFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mParam stays 0 and the first page is shown.
        if (getArguments() != null) {
            mParam = getArguments().getInt(ARG_PARAM);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        switch(mParam) {
            case 0:
                rootView = inflater.inflate(R.layout.guide_first, container, false);
                break;
            case 1:
                rootView = inflater.inflate(R.layout.guide_second, container, false);
                break;
            // Every value other than 0 and 1, negative ones included, lands on this last page.
            default:
                rootView = inflater.inflate(R.layout.guide_third, container, false);
                ButtonFlat startButton = (ButtonFlat) rootView.findViewById(R.id.start_btn);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        // Finishing the host means pressing back in MainActivity does not return
                        // to the guide.
                        getActivity().finish();
                    }
                });
                break;
        }
        return rootView;
    }
}
