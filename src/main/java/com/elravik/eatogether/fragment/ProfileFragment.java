/*
 * Switches between a sign-in form and a child PreferenceFragment, following the account_login flag
 * in the "pref" preferences. show() applies that flag and runs on each onStart and on each "Log
 * in" event, which login() posts once the server accepts the credentials. The phone number is
 * typed into three chunk fields whose lengths must be 3, 3 and 4. afterTextChanged copies their
 * joined text into telText, and login() reads telText and splits it back into dashed groups for
 * the request.
 */
package com.elravik.eatogether.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.R;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.util.AppController;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Profile section. Signed in, it shows PreferenceFragment; signed out, a sign-in form with the
 * phone in three chunks and a password, and the ways to FormFragment and ForgetPasswordFragment.
 */
public class ProfileFragment extends Fragment implements TextWatcher {
    private static final String TAG = "ProfileFragment";

    private View signInLayout;
    private MaterialEditText telText, passwordText;
    /**
     * The typed phone parts, paired by index with CHUNK_LENGTHS; this fragment is the text watcher
     * of all three.
     */
    private final MaterialEditText[] telChunks = new MaterialEditText[3];
    private static final int[] CHUNK_LENGTHS = {3, 3, 4};

    public void onEvent(MessageEvent event) {
        if (event.message.equals("Log in")) {
            show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        signInLayout = rootView.findViewById(R.id.profile_sign_in);
        telText = (MaterialEditText) rootView.findViewById(R.id.signup_tel);
        passwordText = (MaterialEditText) rootView.findViewById(R.id.signup_password);
        int[] chunkIds = {R.id.signup_tel_chunk1, R.id.signup_tel_chunk2, R.id.signup_tel_chunk3};
        for (int i = 0; i < 3; i++) {
            telChunks[i] = (MaterialEditText) rootView.findViewById(chunkIds[i]);
            // Only the chunks get this watcher, so setting telText from afterTextChanged does not
            // fire it again.
            telChunks[i].addTextChangedListener(this);
        }
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 3; i++) {
                    // The button checks exact lengths, so a short or over-long chunk takes the
                    // focus and nothing is sent. login() relies on this when it cuts telText at 3,
                    // 6 and 10.
                    if (telChunks[i].length() != CHUNK_LENGTHS[i]) {
                        telChunks[i].requestFocus();
                        return;
                    }
                }
                if (passwordText.length() == 0) {
                    passwordText.requestFocus();
                } else {
                    login();
                }
            }
        });
        rootView.findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new FormFragment(), "注册");
            }
        });
        rootView.findViewById(R.id.forget_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialNavigationDrawer) getActivity()).setFragmentChild(new ForgetPasswordFragment(), "忘记密码");
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Runs on every start, so coming back from another screen shows the state that matches the
        // saved flag.
        show();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Shows PreferenceFragment when signed in, the sign-in form otherwise. */
    private void show() {
        boolean loggedIn = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("account_login", false);
        FragmentManager fm = getChildFragmentManager();
        // PreferenceFragment is the only fragment this class puts in profile_container. Finding
        // one there means it is already shown, which stops it from being added twice.
        Fragment preference = fm.findFragmentById(R.id.profile_container);
        if (loggedIn && preference == null) {
            fm.beginTransaction().add(R.id.profile_container, new PreferenceFragment()).commit();
        } else if (!loggedIn && preference != null) {
            fm.beginTransaction().remove(preference).commit();
        }
        signInLayout.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** Joins the chunks into the phone field and moves on from a full chunk. */
    @Override
    public void afterTextChanged(Editable s) {
        // Chunks 123, 456 and 7890 make telText 1234567890.
        telText.setText(telChunks[0].getText().toString() + telChunks[1].getText() + telChunks[2].getText());
        for (int i = 0; i < 2; i++) {
            // The chunk that fired is found by comparing its Editable with s by reference. Only
            // the first two move the focus on, since the third has no next field.
            if (telChunks[i].getText() == s && s.length() == CHUNK_LENGTHS[i]) telChunks[i + 1].requestFocus();
        }
    }

    private void login() {
        final String tel = telText.getText().toString();
        final String password = passwordText.getText().toString();
        try {
            JSONObject customer = new JSONObject();
            // 1234567890 becomes 123-456-7890, the dashed form that the request sends.
            customer.put("telephone", String.format("%s-%s-%s", tel.substring(0, 3), tel.substring(3, 6), tel.substring(6, 10)));
            customer.put("password", password);
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("Customer", customer);
            JsonObjectRequest logReq = new JsonObjectRequest(Request.Method.POST,
                    ((AppController) getActivity().getApplication()).getBaseUri() + "customers/login.json", jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
                            try {
                                // The account fields sit under token, then Token, in the response.
                                JSONObject token = response.getJSONObject("token").getJSONObject("Token");
                                String phoneOrigin = token.getString("telephone");
                                editor.putBoolean("account_login", true);
                                editor.putString("account_email", token.getString("email"));
                                editor.putString("account_password", password);
                                // org.json returns a JSON null as the text null. Only a real
                                // restaurant id marks the account as a deliverer, and that id is
                                // stored as an int.
                                if (!token.getString("restaurant_id").equals("null")) {
                                    editor.putBoolean("account_deliver", true);
                                    editor.putInt("account_restaurant_id", Integer.parseInt(token.getString("restaurant_id")));
                                }
                                editor.putString("account_token", token.getString("auth_token"));
                                editor.putString("account_id", token.getString("customer_id"));
                                editor.putString("account_name", token.getString("name"));
                                // Strips the dashes back out: 123-456-7890 gives 1234567890, the
                                // same undashed form that telText uses.
                                editor.putString("account_phone", phoneOrigin.substring(0, 3) + phoneOrigin.substring(4, 7) + phoneOrigin.substring(8, 12));
                                editor.putBoolean("account_activated", token.getBoolean("enabled"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // apply updates the in-memory preferences at once, so show(), run by
                            // the Log in event below, already sees account_login as true.
                            editor.apply();
                            EventBus.getDefault().post(new MessageEvent("Update account info"));
                            EventBus.getDefault().post(new MessageEvent("Log in"));
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                    // A failed request leaves the form as it was and shows only a short snackbar.
                    new SnackBar.Builder(getActivity()).withMessage("登陆失败").withDuration(SnackBar.SHORT_SNACK).show();
                }
            });
            AppController.getInstance().addToRequestQueue(logReq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
