/*
 * Builds the about screen from fragment_about and wires its footer entries. The contact entry
 * opens an app chooser for a mailto message whose subject and body come from string resources. The
 * phone entry shows a single-choice dialog and places a call to the number matching the chosen
 * row. The agreement, privacy and attribution entries each push a new child fragment with a title
 * into the hosting activity, which must be a MaterialNavigationDrawer or the cast fails when the
 * entry is clicked.
 */
package com.elravik.eatogether.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elravik.eatogether.R;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

public class AboutFragment extends Fragment {
    private static final String TAG = "AboutFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is not attached to the container, because the fragment manager adds
        // the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);


        //底部
        //设置联系内容（Email）
        rootView.findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = "contact@mail.example";
                // A mailto URI with ACTION_SENDTO limits the matching apps to those that handle
                // email addresses.
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));

                String subject = getResources().getString(R.string.contact_email_subject);
                send.putExtra(Intent.EXTRA_SUBJECT, subject);

                String content = getResources().getString(R.string.contact_email_text);
                send.putExtra(Intent.EXTRA_TEXT, content);

                // A chooser is shown so that the user picks the email app each time, rather than a
                // default being used.
                startActivity(Intent.createChooser(send, "Send Email"));
            }
        });

        //设置联系内容（电话）
        rootView.findViewById(R.id.phone_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.title_support)
                        .items(R.array.phone_numbers)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                String number;
                                // The chosen row index is mapped to a number: rows 0 and 1 have
                                // their own numbers, and every other index falls through to the
                                // third.
                                if (which == 0) {
                                    number = "5550100001";
                                } else if (which == 1) {
                                    number = "5550100002";
                                } else {
                                    number = "5550100003";
                                }
                                // ACTION_CALL dials straight away without opening the dialer,
                                // which on Android needs the CALL_PHONE permission.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + number));
                                startActivity(callIntent);
                                return true;
                            }
                        })
                        .positiveText("拨打")
                        .negativeText("取消")
                        .show();

            }
        });

        //底部-协议
        rootView.findViewById(R.id.about_agreement).setOnClickListener(new View.OnClickListener() {
            // The agreement screen opens as a child of the current drawer section, titled with the
            // given string.
            @Override
            public void onClick(View view) {
                ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new AgreementFragment(), "条款与声明");
            }
        });
        //底部-隐私
        rootView.findViewById(R.id.about_privacy).setOnClickListener(new View.OnClickListener() {
            // The privacy screen opens the same way, as a titled child fragment in the drawer.
            @Override
            public void onClick(View view) {
                ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new PrivacyFragment(), "隐私政策");
            }
        });
        //底部-署名
        rootView.findViewById(R.id.about_attribution).setOnClickListener(new View.OnClickListener() {
            // The attribution screen opens the same way, as a titled child fragment in the drawer.
            @Override
            public void onClick(View view) {
                ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new AttributionFragment(), "版权声明");
            }
        });

        return rootView;

    }
}
