/*
 * Drives a phone-first sign-up screen in stages. The user types a ten-digit number into three
 * boxes and accepts the terms, and the number is posted to the server, which answers with a
 * customer id. That id drives an activation step (send or resend a code, then enable the account).
 * After that, email, password and name fields appear, and a profile submit sends them with the
 * number before logging in automatically. Field watchers keep a set of boolean flags current, and
 * each button checks those flags rather than re-reading the fields; the login result is written to
 * the "pref" shared preferences and announced over EventBus before the fragment backs out.
 */
package com.elravik.eatogether.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.CheckBox;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.R;
import com.elravik.eatogether.model.MessageEvent;
import com.elravik.eatogether.util.AppController;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own TextWatcher for both the password field and the combined phone field, so one
 * afterTextChanged re-validates both whenever either of them changes.
 */
public class FormFragment extends Fragment implements TextWatcher {
    private final static String TAG = "FormFragment";

    /**
     * telText holds the digits joined from the three chunk fields; every later request slices it
     * as 3-3-4, so it must hold ten characters by then.
     */
    private MaterialEditText telText, nameText, emailText, passwordText;
    private MaterialEditText telChunk1Text, telChunk2Text, telChunk3Text;
    /**
     * Filled in onCreateView from the application's base URI, so they can be used only after the
     * view has been created.
     */
    private String LOGIN_URL, SIGNUP_URL;
    private SharedPreferences perPreferences;
    /**
     * Last text seen in each phone chunk, kept separately so any chunk watcher can rebuild the
     * full number from all three at once.
     */
    private String telChunk1Input = "", telChunk2Input = "", telChunk3Input = "";
    /**
     * Validity flags written by the text watchers and read by the button handlers; each starts
     * false, so nothing submits before the user has typed.
     */
    private boolean emailFlag = false, passwordFlag = false, telFlag = false, nameFlag = false;
    /**
     * True when chunks 1 and 2 hold exactly 3 characters and chunk 3 exactly 4; used only to
     * choose which chunk gets focus when sign-up is refused.
     */
    private boolean telChunk1Flag = false, telChunk2Flag = false, telChunk3Flag = false;
    /**
     * Mirrors the terms checkbox; the sign-up button requires it to be true.
     */
    private boolean checkboxFlag = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both endpoints are appended to the base URI from AppController, so the application
        // object must be an AppController or these casts fail.
        SIGNUP_URL = ((AppController) getActivity().getApplication()).getBaseUri() + "customers/verifyTelephone.json";
        LOGIN_URL = ((AppController) getActivity().getApplication()).getBaseUri() + "customers/login.json";
        // Private "pref" store shared with the login path: its account_login entry decides whether
        // the sign-up and login responses write anything at all.
        perPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        final View rootView = inflater.inflate(R.layout.fragment_form, container, false);

        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.signup_checkbox);
        ButtonFlat agreementText = (ButtonFlat) rootView.findViewById(R.id.signup_agreement);
        // Builds a dialog whose custom layout holds a WebView, loads the terms page into it and
        // shows it; the page is fetched again on every tap.
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("条款声明与隐私保护")
                        .customView(R.layout.dialog_agreement, true)
                        .positiveText("好的")
                        .build();
                WebView webView = (WebView) dialog.getCustomView().findViewById(R.id.webview);
                webView.loadUrl("http://www.terms-host.example/app-terms.html");
                dialog.show();
            }
        });
        // The library checkbox reports its state through its own callback, and the flag is the
        // only record the sign-up button consults.
        checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean check) {
                checkboxFlag = check;
            }
        });
        emailText = (MaterialEditText) rootView.findViewById(R.id.signup_email);
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emailText.length() > 0) {
                    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                    Pattern pattern = Pattern.compile(EMAIL_PATTERN);
                    Matcher matcher = pattern.matcher(emailText.getText().toString());
                    if (!matcher.matches()) {
                        emailText.setError("请输入正确的邮箱地址");
                        emailFlag = false;
                    } else {
                        // On a match the helper text is cleared and the flag set, which is one of
                        // the three conditions profile submit checks.
                        emailText.setHelperText("");
                        emailFlag = true;
                    }
                } else {
                    emailFlag = false;
                }
            }
        });
        passwordText = (MaterialEditText) rootView.findViewById(R.id.signup_password);
        // Password and the combined phone field share the fragment's own watcher defined below.
        passwordText.addTextChangedListener(this);
        telText = (MaterialEditText) rootView.findViewById(R.id.signup_tel);
        telText.addTextChangedListener(this);
        telText.setTextColor(getResources().getColor(R.color.background_material_light));
        // The name field gets its own watcher, since its rules differ from the shared one.
        nameText = (MaterialEditText) rootView.findViewById(R.id.signup_name);
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Names over 16 characters are rejected and an empty name shows an example as
                // helper text; anything from 1 to 16 characters passes, e.g. a 3-letter name sets
                // nameFlag true.
                if (nameText.length() > 16) {
                    nameText.setError("输入的名字过长");
                    nameFlag = false;
                } else if (nameText.length() == 0) {
                    nameText.setHelperText("例如，张三，Sam Zhang");
                    nameFlag = false;
                } else {
                    nameText.setHelperText("");
                    nameFlag = true;
                }
            }
        });
        // The three chunk fields are the only place the number is typed; telText is written solely
        // by their watchers.
        telChunk1Text = (MaterialEditText) rootView.findViewById(R.id.signup_tel_chunk1);
        telChunk2Text = (MaterialEditText) rootView.findViewById(R.id.signup_tel_chunk2);
        telChunk3Text = (MaterialEditText) rootView.findViewById(R.id.signup_tel_chunk3);
        telChunk1Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores this chunk, then rebuilds the combined field from all three; that setText
                // fires the shared watcher, which recomputes telFlag.
                telChunk1Input = s.toString();
                if (telChunk1Input == null) {
                    telChunk1Input = "";
                }
                telText.setText(telChunk1Input + telChunk2Input + telChunk3Input);
                Log.d(TAG, telText.getText().toString());
                // Exactly three characters marks the chunk complete and moves focus on, so typing
                // 613 jumps straight to the second box.
                telChunk1Flag = s.length() == 3;
                if (s.length() == 3) {
                    telChunk2Text.requestFocus();
                }
            }
        });
        telChunk2Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Second chunk: completing its three characters moves focus to the last box, again
                // re-joining all three into telText.
                telChunk2Input = s.toString();
                if (telChunk2Input == null) {
                    telChunk2Input = "";
                }
                telText.setText(telChunk1Input + telChunk2Input + telChunk3Input);
                Log.d(TAG, telText.getText().toString());
                telChunk2Flag = s.length() == 3;
                if (s.length() == 3) {
                    telChunk3Text.requestFocus();
                }
            }
        });
        telChunk3Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last chunk needs four characters and has no next box to focus. Example: 613,
                // 234 and 5678 join to 6132345678, ten characters, so telFlag becomes true.
                telChunk3Input = s.toString();
                if (telChunk3Input == null) {
                    telChunk3Input = "";
                }
                telText.setText(telChunk1Input + telChunk2Input + telChunk3Input);
                Log.d(TAG, telText.getText().toString());
                telChunk3Flag = s.length() == 4;
            }
        });
        // Sign-up button: starts the telephone request or, if the form is incomplete, points the
        // user at what is missing.
        rootView.findViewById(R.id.signup_button_form)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-up starts only when the combined number is exactly ten characters
                        // and the terms are accepted. Otherwise the else-if chain below focuses
                        // the first incomplete chunk, or, with every chunk complete, shows the
                        // terms reminder.
                        if (telFlag && checkboxFlag) {

                            // Indeterminate progress dialog; the success listener and the error
                            // listener both dismiss it.
                            final MaterialDialog pDialog = new MaterialDialog.Builder(getActivity())
                                    .content(R.string.signing)
                                    .progress(true, 0)
                                    .show();
                            try {
                                // The number is sent dash-separated: 6132345678 becomes
                                // {"Customer": {"telephone": "613-234-5678"}}. The substrings rely
                                // on telFlag having confirmed ten characters.
                                JSONObject jsonRequest = new JSONObject(String.format("{\"Customer\": {\"telephone\": \"%s-%s-%s\"}}", telText.getText().toString().substring(0, 3),
                                        telText.getText().toString().substring(3, 6),
                                        telText.getText().toString().substring(6, 10)));
                                Log.i(TAG, jsonRequest.toString());
                                JsonObjectRequest signReq = new JsonObjectRequest(Request.Method.POST, SIGNUP_URL, jsonRequest, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(final JSONObject response) {
                                        // Volley can deliver after the fragment has detached, when
                                        // getActivity() is null; returning early avoids touching a
                                        // detached view.
                                        if (getActivity() == null) return;
                                        Log.i(TAG, response.toString());
                                        // Only a device that is not already logged in moves on to
                                        // activation; otherwise the response just closes the
                                        // dialog and the keyboard.
                                        if (!perPreferences.getBoolean("account_login", false)) {
                                            SharedPreferences.Editor editor = perPreferences.edit();

                                            try {
                                                // The returned id is stored as account_id and
                                                // captured by the resend and activate handlers
                                                // below. If it is missing, the JSONException skips
                                                // the whole activation setup, but the editor is
                                                // still applied.
                                                editor.putString("account_id", response.getString("id"));
                                                Log.i(TAG, response.getString("id"));
                                                // Hides the sign-up form and locks the three chunks,
                                                // so telText keeps the ten characters that profile
                                                // submit and login later slice.
                                                rootView.findViewById(R.id.signup_layout).setVisibility(View.GONE);
                                                rootView.findViewById(R.id.signup_button_form).setVisibility(View.GONE);
                                                rootView.findViewById(R.id.signup_tel_chunk1).setEnabled(false);
                                                rootView.findViewById(R.id.signup_tel_chunk2).setEnabled(false);
                                                rootView.findViewById(R.id.signup_tel_chunk3).setEnabled(false);
                                                rootView.findViewById(R.id.activate_edit).setVisibility(View.VISIBLE);
                                                // The activation field's watcher does nothing; the
                                                // code is read only when the activate button is
                                                // tapped.
                                                MaterialEditText activateEdit = (MaterialEditText) rootView.findViewById(R.id.activate_edit);
                                                activateEdit.addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {

                                                    }
                                                });
                                                // Reveals the activation buttons; their listeners
                                                // are set only here, so they act only after a
                                                // successful sign-up response.
                                                rootView.findViewById(R.id.active_button_layout).setVisibility(View.VISIBLE);
                                                rootView.findViewById(R.id.activate_button).setClickable(true);
                                                rootView.findViewById(R.id.activate_re_button).setClickable(true);
                                                rootView.findViewById(R.id.activate_re_button).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            // The resend URL embeds the customer id: id 42 gives
                                                            // base + "customers/resendEnableCode/42.json".
                                                            String reActivateUrl = ((AppController) getActivity().getApplication()).getBaseUri() + "customers/resendEnableCode/" + response.getString("id") + ".json";
                                                            JsonObjectRequest reactive = new JsonObjectRequest(Request.Method.GET, reActivateUrl, (JSONObject) null, new Response.Listener<JSONObject>() {
                                                                @Override
                                                                public void onResponse(JSONObject response) {
                                                                    if (getActivity() == null) return;
                                                                    // Success shows a short notice that a code was sent;
                                                                    // the error listener asks the user to tap again
                                                                    // later.
                                                                    new SnackBar.Builder(getActivity()).withMessage("已发送验证码至你的手机").withDuration(SnackBar.SHORT_SNACK).show();
                                                                }
                                                            }, new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    if (getActivity() == null) return;
                                                                    new SnackBar.Builder(getActivity()).withMessage("请稍后点击").withDuration(SnackBar.SHORT_SNACK).show();
                                                                }
                                                            });
                                                            // 8000 ms timeout with zero retries, so a slow
                                                            // server yields one error callback instead of
                                                            // repeated sends of the code.
                                                            reactive.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                            AppController.getInstance().addToRequestQueue(reactive);

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                rootView.findViewById(R.id.activate_button).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        try {
                                                            // Reads the code at tap time and places it in the
                                                            // path: id 42 with code 1234 gives base +
                                                            // "customers/enable/42/1234.json".
                                                            MaterialEditText activateEdit = (MaterialEditText) rootView.findViewById(R.id.activate_edit);
                                                            String activateCode = activateEdit.getText().toString();
                                                            String activateUrl = ((AppController) getActivity().getApplication()).getBaseUri() + "customers/enable/" + response.getString("id") + "/" + activateCode + ".json";

                                                            JsonObjectRequest activate = new JsonObjectRequest(Request.Method.GET, activateUrl, (JSONObject) null, new Response.Listener<JSONObject>() {
                                                                @Override
                                                                public void onResponse(JSONObject response) {
                                                                    if (getActivity() == null) return;
                                                                    // On enable success the activation widgets give way
                                                                    // to the email, password and name fields and the
                                                                    // profile submit button.
                                                                    rootView.findViewById(R.id.activate_edit).setVisibility(View.GONE);
                                                                    rootView.findViewById(R.id.active_button_layout).setVisibility(View.GONE);
                                                                    emailText.setVisibility(View.VISIBLE);
                                                                    passwordText.setVisibility(View.VISIBLE);
                                                                    nameText.setVisibility(View.VISIBLE);
                                                                    rootView.findViewById(R.id.profile_submit).setVisibility(View.VISIBLE);
                                                                    // Wired only after a successful enable; a later
                                                                    // enable success replaces this listener with a new
                                                                    // one.
                                                                    rootView.findViewById(R.id.profile_submit).setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            try {
                                                                                // All three profile flags must be true, as set by
                                                                                // the email watcher, the name watcher and the shared
                                                                                // watcher; otherwise a snackbar asks the user to
                                                                                // complete the form.
                                                                                if (emailFlag && passwordFlag && nameFlag) {
                                                                                    final String addInformationUrl = ((AppController) getActivity().getApplication()).getBaseUri() + "customers/addInformation.json";
                                                                                    // Built with put() so quotes in the user's input stay escaped
                                                                                    JSONObject customer = new JSONObject();
                                                                                    // Same 3-3-4 split as the sign-up body, e.g.
                                                                                    // "613-234-5678", sent together with the typed
                                                                                    // password, email and name.
                                                                                    customer.put("telephone", String.format("%s-%s-%s", telText.getText().toString().substring(0, 3),
                                                                                            telText.getText().toString().substring(3, 6),
                                                                                            telText.getText().toString().substring(6, 10)));
                                                                                    customer.put("password", passwordText.getText().toString());
                                                                                    customer.put("email", emailText.getText().toString());
                                                                                    customer.put("name", nameText.getText().toString());
                                                                                    JSONObject jsonObject = new JSONObject();
                                                                                    jsonObject.put("Customer", customer);
                                                                                    // The profile goes out as a PUT, and only after it
                                                                                    // succeeds does the login request run with the same
                                                                                    // phone and password.
                                                                                    JsonObjectRequest addInfoRequest = new JsonObjectRequest(Request.Method.PUT, addInformationUrl, jsonObject, new Response.Listener<JSONObject>() {
                                                                                        @Override
                                                                                        public void onResponse(JSONObject response) {
                                                                                            if (getActivity() == null) return;
                                                                                            new SnackBar.Builder(getActivity()).withMessage("注册成功").withDuration(SnackBar.SHORT_SNACK).show();
                                                                                            loginNetworkRequest();
                                                                                        }
                                                                                    }, new Response.ErrorListener() {
                                                                                        @Override
                                                                                        public void onErrorResponse(VolleyError error) {
                                                                                            if (getActivity() == null) return;
                                                                                            new SnackBar.Builder(getActivity()).withMessage("网络出现错误").withDuration(SnackBar.SHORT_SNACK).show();
                                                                                        }
                                                                                    });
                                                                                    // A single 8000 ms attempt with no retries, as for
                                                                                    // the other form requests.
                                                                                    addInfoRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                                                    AppController.getInstance().addToRequestQueue(addInfoRequest);
                                                                                } else {
                                                                                    new SnackBar.Builder(getActivity()).withMessage("请完善信息后再提交").withDuration(SnackBar.SHORT_SNACK).show();
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                        }
                                                                    });
                                                                    // Any view attached to the window supplies the token
                                                                    // needed to close the soft keyboard.
                                                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                                    imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                                                                }
                                                            }, new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    if (getActivity() == null) return;
                                                                    // A failed enable leaves the activation widgets
                                                                    // visible, so the user can correct the code or ask
                                                                    // for a resend.
                                                                    new SnackBar.Builder(getActivity()).withMessage("验证失败，请检查验证码").withDuration(SnackBar.SHORT_SNACK).show();
                                                                }
                                                            });
                                                            activate.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                            AppController.getInstance().addToRequestQueue(activate);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            editor.apply();
                                        }
                                        // Runs whether or not the account step ran, so a response
                                        // delivered to an attached activity always closes the
                                        // dialog.
                                        pDialog.dismiss();
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) return;
                                        pDialog.dismiss();
                                        // No network response (e.g. timeout) falls through to the generic message
                                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                                        // A 403 gets its own message; every other code, including
                                        // 0 for a missing network response, gets the generic retry
                                        // message.
                                        switch (statusCode) {
                                            case 403:
                                                new SnackBar.Builder(getActivity()).withMessage("网络出现403错误，请重试").withDuration(SnackBar.SHORT_SNACK).show();
                                                break;
                                            default:
                                                new SnackBar.Builder(getActivity()).withMessage("网络出错，请重试").withDuration(SnackBar.SHORT_SNACK).show();
                                                break;
                                        }
                                    }
                                });
                                // One 8000 ms attempt with no retries, so one tap sends the number
                                // at most once.
                                signReq.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                AppController.getInstance().addToRequestQueue(signReq);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (!telChunk1Flag) {
                            // Focus goes to the first chunk not yet at full length: chunks 613, 23
                            // and empty focus the second box.
                            telChunk1Text.requestFocus();
                        }
                        else if (!telChunk2Flag) {
                            telChunk2Text.requestFocus();
                        }
                        else if (!telChunk3Flag) {
                            telChunk3Text.requestFocus();
                        }
                        else if (!checkboxFlag) {
                            // Reached when every chunk is complete but the checkbox is unchecked;
                            // the dialog reminds the user to accept the terms.
                            new MaterialDialog.Builder(getActivity())
                                    .content("请阅读并同意条款声明")
                                    .positiveText("我知道了")
                                    .show();
                        }
                    }
                });
        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs after an edit to either the password field or the combined phone field, and checks both
     * fields every time.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // An empty password clears the flag silently, 1 to 7 characters show an error, and 8 or
        // more pass, e.g. "abcd1234" sets passwordFlag true.
        if (passwordText.length() > 0) {
            if (passwordText.length() < 8) {
                passwordText.setError("请输入至少8位字符");
                passwordFlag = false;
            } else {
                passwordText.setHelperText("");
                passwordFlag = true;
            }
        } else {
            passwordFlag = false;
        }


        // Exactly ten characters is valid and an empty field shows a sample number as helper. Any
        // other length, e.g. 6 after two chunks, shows an error and keeps telFlag false.
        if (telText.length() == 10) {
            telText.setHelperText("");
            telFlag = true;
        } else if (telText.length() == 0) {
            telText.setHelperText("例如，+1 (613)234-5678");
            telFlag = false;
        } else {
            telText.setError("请输入10位电话号码");
            telFlag = false;
        }
    }

    /**
     * Logs in with the signed-up phone and password. If the device is not already logged in, it
     * saves the returned token and profile data, announces them over EventBus and leaves the
     * screen. It is called only after the profile PUT succeeds.
     */
    private void loginNetworkRequest() {

        try {
            // Built with put() so quotes in the password stay escaped
            JSONObject customer = new JSONObject();
            // Same dashed format as at sign-up; telText still holds ten characters because the
            // chunk fields were disabled.
            customer.put("telephone", String.format("%s-%s-%s", telText.getText().toString().substring(0, 3),
                    telText.getText().toString().substring(3, 6),
                    telText.getText().toString().substring(6, 10)));
            customer.put("password", passwordText.getText().toString());
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("Customer", customer);
            // No retry policy is set here, so Volley's default applies, unlike the form's other
            // requests.
            JsonObjectRequest logReq = new JsonObjectRequest(Request.Method.POST, LOGIN_URL, jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (getActivity() == null) return;
                    // A device already flagged as logged in ignores the response entirely and
                    // stays on this screen.
                    if (!perPreferences.getBoolean("account_login", false)) {
                        SharedPreferences.Editor editor = perPreferences.edit();
                        editor.putBoolean("account_login", true);
                        editor.putString("account_email", emailText.getText().toString());
                        Log.i(TAG, emailText.getText().toString());
                        editor.putString("account_password", passwordText.getText().toString());
                        try {
                            // Android's org.json returns "null" from getString for a JSON null, so
                            // only a real restaurant id marks the account as a deliverer and is
                            // stored as an int.
                            if (!response.getJSONObject("token").getJSONObject("Token").getString("restaurant_id").equals("null")) {
                                editor.putBoolean("account_deliver", true);
                                editor.putInt("account_restaurant_id", Integer.parseInt(response.getJSONObject("token").getJSONObject("Token").getString("restaurant_id")));
                                Log.i(TAG, response.getJSONObject("token").getJSONObject("Token").getString("restaurant_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A separate try block, so a missing restaurant field does not stop the
                        // token, id, name, phone and enabled flag from being saved.
                        try {
                            String phoneOrigin = response.getJSONObject("token").getJSONObject("Token").getString("telephone");
                            editor.putString("account_token", response.getJSONObject("token").getJSONObject("Token").getString("auth_token"));
                            editor.putString("account_id", response.getJSONObject("token").getJSONObject("Token").getString("customer_id"));
                            editor.putString("account_name", response.getJSONObject("token").getJSONObject("Token").getString("name"));
                            Log.i(TAG, phoneOrigin);
                            // Strip the dashes from "xxx-xxx-xxxx"
                            editor.putString("account_phone", phoneOrigin.substring(0, 3) + phoneOrigin.substring(4, 7) + phoneOrigin.substring(8, 12));
                            editor.putBoolean("account_activated", response.getJSONObject("token").getJSONObject("Token").getBoolean("enabled"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // apply writes to disk in the background but updates the in-memory values
                        // at once, so the read just below already sees account_email.
                        editor.apply();
                        Log.i(TAG, perPreferences.getString("account_email", ""));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                        // Listeners first refresh account info and then handle the login event;
                        // onBackPressed then closes this form.
                        EventBus.getDefault().post(new MessageEvent("Update account info"));
                        EventBus.getDefault().post(new MessageEvent("Log in"));
                        getActivity().onBackPressed();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the account-info event is still posted so listeners refresh, and
                    // a snackbar reports the failed login while the screen stays open.
                    if (getActivity() == null) return;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                    EventBus.getDefault().post(new MessageEvent("Update account info"));
                    new SnackBar.Builder(getActivity()).withMessage("登陆失败").withDuration(SnackBar.SHORT_SNACK).show();
                    Log.e(TAG, error.toString());
                }
            });
            // A JSONException while building the body is only printed, and in that case no request
            // is queued.
            AppController.getInstance().addToRequestQueue(logReq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
