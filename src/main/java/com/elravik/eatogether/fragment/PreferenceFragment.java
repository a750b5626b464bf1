/*
 * Shows the signed-in customer's profile as preference rows and lets the user edit the name, open
 * the password screen and sign out. onCreate loads the preference XML, copies email, name and
 * phone from the private "pref" SharedPreferences into fields, then sets up each row, and the
 * name, email and phone rows take their titles from those fields. A name edit goes through a
 * dialog that checks the input as it is typed. Confirming sends a PUT of a JSON Customer object
 * through the app's Volley queue. On success the new name is saved back to SharedPreferences and
 * announced over EventBus. While started, the fragment listens for "Log in" messages and redraws
 * the email, name and phone titles from SharedPreferences.
 */
package com.elravik.eatogether.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elravik.eatogether.R;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.util.AppController;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.greenrobot.event.EventBus;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
    private static final String TAG = "PreferenceFragment";
    /**
     * EventBus calls this for each posted MessageEvent while the fragment is registered between
     * onStart and onStop. Only "Log in" is handled: titles are reloaded from SharedPreferences
     * into locals, and the cached fields are left unchanged. Sign-out posts this same message
     * after clearing the account keys, so the titles go blank.
     */
    public void onEvent(MessageEvent event) {
        if (event.message.equals("Log in")){
            SharedPreferences perPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            String name = perPreferences.getString("account_name", "");
            String email = perPreferences.getString("account_email", "");
            String phone = perPreferences.getString("account_phone", "");
            Preference prefEmail = findPreference("account_email");
            Log.i(TAG, email);
            prefEmail.setTitle(email);
            Preference prefName = findPreference("account_name");
            prefName.setTitle(name);
            Preference prefPhone = findPreference("account_phone");
            // An empty phone is shown as it is. Any other phone needs at least 10 characters:
            // "6135550123" becomes "+1 (613)555-0123", and characters past the tenth are dropped.
            if (phone.equals(""))
                prefPhone.setTitle(phone);
            else
                prefPhone.setTitle("+1 ("+phone.substring(0,3)+")"+phone.substring(3,6)+"-"+phone.substring(6,10));
        }
    }
    private SharedPreferences perPreferences;
    /**
     * PUT endpoint for this account: the base URI plus customers/edit/<account_id>.json. It is
     * rebuilt before each name update.
     */
    private String UPDATE_URL;
    /**
     * True only while the name input holds 1 to 16 characters; it decides whether the dialog's
     * confirm button is enabled.
     */
    private boolean nameFlag = false;
    private String name;
    private EditText emailInput;
    /**
     * Rebound each time the name dialog opens; the response listener reads it later, so it refers
     * to the most recently opened dialog.
     */
    private MaterialEditText nameInput;
    private MaterialEditText phoneInput;
    private MaterialEditText telChunk1Text;
    private MaterialEditText telChunk2Text;
    private MaterialEditText telChunk3Text;
    private String telChunk1Input = "";
    private String telChunk2Input = "";
    private String telChunk3Input = "";
    private EditText passwordInput;
    private String email;
    private String password;
    private String phone;
    /**
     * Confirm button of the current name dialog, switched on and off by the TextWatcher.
     */
    private View positiveAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the setup calls below, because findPreference only finds rows once the
        // XML is loaded.
        addPreferencesFromResource(R.xml.preferemce_profile);
        perPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // For example, account_id "42" appends "customers/edit/42.json" to the base URI.
        UPDATE_URL = ((AppController)getActivity().getApplication()).getBaseUri() + String.format("customers/edit/%s.json", perPreferences.getString("account_id",""));
        Log.d(TAG, UPDATE_URL);
        email = perPreferences.getString("account_email", "");
        name = perPreferences.getString("account_name", "");
        phone = perPreferences.getString("account_phone", "");
        // Each setup call reads the fields loaded just above, so the loading must come first.
        setPasswordDialog();
        setNameDialog();
        setEmailDialog();
        setPhoneDialog();
        setSignOutDialog();
    }

    private void setSignOutDialog() {
        Preference Pref = findPreference("account_sign_out");
        // Sign-out acts only when account_login is true; otherwise the click is still consumed and
        // nothing changes.
        Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences preferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                boolean logied = preferences.getBoolean("account_login", false);
                if(logied == true) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("account_login", false);
                    editor.putString("account_email", "");
                    editor.putString("account_password", "");
                    editor.putString("account_name", "");
                    editor.putString("account_phone", "");
                    editor.putBoolean("account_deliver", false);
                    editor.putInt("account_restaurant_id", 0);
                    editor.apply();
                    // apply() updates the in-memory values at once, so listeners that read
                    // SharedPreferences see the cleared keys. "Log in" makes onEvent here blank
                    // the titles, and "Update account info" is for other subscribers.
                    EventBus.getDefault().post(new MessageEvent("Log in"));
                    EventBus.getDefault().post(new MessageEvent("Update account info"));
                }
                //wipe out personal information
                return true;
            }
        });

    }

    private void setPasswordDialog() {
        Preference Pref = findPreference("account_password");
        // Opens ForgetPasswordFragment as a child screen of the drawer; the hosting activity must
        // be a MaterialNavigationDrawer or the cast throws.
        Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MaterialNavigationDrawer)getActivity()).setFragmentChild(new ForgetPasswordFragment(),"更改密码");
                return true;
            }
        });
    }

    private void setNameDialog() {
        final Preference Pref = findPreference("account_name");
        Pref.setTitle(name);
        // Each click builds a new dialog and rebinds nameInput and positiveAction to its views.
        // Confirming sends the typed name, and local state changes only after the server answers
        // with success.
        Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("更改联系姓名")
                        .customView(R.layout.dialog_name, true)
                        .positiveText("确认")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Dismissed in both the success and the error listener, so it never
                                // outlives the request.
                                final MaterialDialog pDialog = new MaterialDialog.Builder(getActivity()).content(R.string.signing).progress(true, 0).show();
                                try {
                                    // Rebuilt here so the current account_id is used rather than
                                    // the one read in onCreate.
                                    UPDATE_URL = ((AppController)getActivity().getApplication()).getBaseUri() + String.format("customers/edit/%s.json", perPreferences.getString("account_id",""));
                                    // The phone is re-read into the field so the request carries
                                    // the number currently stored.
                                    phone = perPreferences.getString("account_phone", "");

                                    JSONObject customer = new JSONObject();
                                    customer.put("name", nameInput.getText().toString());
                                    // The server receives the phone with dashes, e.g. "6135550123"
                                    // becomes "613-555-0123". An empty phone is not sent; any other
                                    // needs at least 10 characters here.
                                    if (!phone.equals(""))
                                        customer.put("telephone", String.format("%s-%s-%s", phone.substring(0,3),phone.substring(3,6),phone.substring(6,10)));
                                    // Body example:
                                    // {"Customer":{"name":"Sam","telephone":"613-555-0123"}}.
                                    final JSONObject jsonRequest = new JSONObject();
                                    jsonRequest.put("Customer", customer);
                                    Log.i(TAG, jsonRequest.toString());

                                    // CustomJsonObjectRequest adds the account token header.
                                    // Volley runs both listeners on the main thread.
                                    CustomJsonObjectRequest nameReq = new CustomJsonObjectRequest(Request.Method.PUT, UPDATE_URL, jsonRequest, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(final JSONObject response) {
                                            // The response can arrive after the fragment is
                                            // detached; getActivity() is then null, and the stored
                                            // name is left unchanged.
                                            if (getActivity() == null) return;

                                            SharedPreferences perPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = perPreferences.edit();
                                            // The name is stored only after the server accepts it,
                                            // then read back so the field, the row title and
                                            // EventBus listeners all agree.
                                            editor.putString("account_name", nameInput.getText().toString());
                                            editor.apply();
                                            name = perPreferences.getString("account_name", "");
                                            Pref.setTitle(name);
                                            EventBus.getDefault().post(new MessageEvent("Update account info"));
                                            pDialog.dismiss();
                                        }

                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            pDialog.dismiss();
                                            Log.e(TAG, error.toString());
                                        }
                                    });
                                    // An 8-second timeout with zero retries means the PUT is tried
                                    // once, and the backoff multiplier has no effect.
                                    nameReq.setRetryPolicy(new DefaultRetryPolicy(
                                            8000,
                                            0,
                                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                    AppController.getInstance().addToRequestQueue(nameReq);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Cancel discards the typed text by restoring the name field from
                                // SharedPreferences.
                                SharedPreferences perPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                name = perPreferences.getString("account_name", "");
                                Log.d(TAG, name);
                            }
                        })
                        .build();

                // Read after build() so the TextWatcher below works on this dialog's views.
                positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
                nameInput = (MaterialEditText) dialog.getCustomView().findViewById(R.id.name);
                nameInput.setHint(name);
                nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Over 16 characters or an empty input disables confirm. For example, "Sam
                        // Zhang" (9 characters) enables it.
                        if(nameInput.length()>16){
                            nameInput.setError("输入的名字过长");
                            nameFlag = false;
                        } else {
                            if (nameInput.length()==0) {
                                nameInput.setHelperText("例如，张三，Sam Zhang");
                                nameFlag = false;
                            }else {
                                nameInput.setHelperText("");
                                nameFlag = true;
                            };
                        }
                        positiveAction.setEnabled(nameFlag);
                    }
                });

                dialog.show();
                // Confirm starts disabled because the TextWatcher only runs on edits, so an
                // untouched dialog cannot submit.
                positiveAction.setEnabled(false);
                return true;
            }
        });

    }

    private void setEmailDialog() {
        // The email row only shows the stored email and has no click handler.
        Preference Pref = findPreference("account_email");
        Pref.setTitle(email);
    }

    private void setPhoneDialog() {
        Preference Pref = findPreference("account_phone");
        Log.d(TAG, phone);
        // Same rule as in onEvent: an empty phone shows blank, and any other phone needs at least
        // 10 characters.
        if (phone.equals(""))
            Pref.setTitle(phone);
        else
            Pref.setTitle("+1 (" + phone.substring(0, 3) + ")" + phone.substring(3, 6) + "-" + phone.substring(6, 10));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so onEvent only fires while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * An inner class, so getHeaders can reach the fragment's activity. It sends only the "token"
     * header, read from SharedPreferences when Volley asks for headers, so the token current at
     * send time is used. An activity must be attached at that moment.
     */
    public class CustomJsonObjectRequest extends JsonObjectRequest {
        public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String,String> headers = new HashMap<String, String>();
            SharedPreferences perPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            headers.put("token", perPreferences.getString("account_token", ""));
            return headers;
        }
    }
}
