/*
 * Runs a three-stage password reset for a 10-digit phone number. The number is typed into three
 * chunk fields, and each chunk's watcher joins them into telText. The fragment's own
 * afterTextChanged checks telText, the verification code and the new password, and sets the flags
 * the button reads. The one next-step button gets a new click listener at each stage. First it
 * PUTs the number to ask for a code; on success it shows the code field, then the password field,
 * and finally PUTs phone, code and password together through the app-wide Volley queue, reporting
 * the outcome in a snack bar.
 */
package com.elravik.eatogether.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gc.materialdesign.views.ButtonRectangle;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.R;
import com.elravik.eatogether.util.AppController;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends Fragment implements TextWatcher {

    private static final String TAG = "ForgetPasswordFragment";

    /**
     * Holds the three chunks joined together. A length of exactly 10 is what sets telFlag, and it
     * is what keeps the substring splits used to build both requests in range.
     */
    private MaterialEditText telText;
    private MaterialEditText verificationText;
    private MaterialEditText passwordText;

    /**
     * Written only by afterTextChanged and read by the button stages. They start false, so no
     * request is sent before its fields have passed a check.
     */
    private boolean verificationFlag;
    private boolean passwordFlag;
    private boolean telFlag;

    /**
     * Built in onCreateView from the application's base URI, so they stay null until the view
     * exists.
     */
    private String FIND_PASSWORD_URL;
    private String NEW_PASSWORD_URL;

    private MaterialEditText telChunk1Text;
    private MaterialEditText telChunk2Text;
    private MaterialEditText telChunk3Text;
    /**
     * The latest text of each chunk is kept on its own so any chunk's watcher can rebuild the
     * whole number. Starting empty lets the join work before all chunks are typed.
     */
    private String telChunk1Input = "";
    private String telChunk2Input = "";
    private String telChunk3Input = "";

    /**
     * Set true when a chunk reaches its full length of 3, 3 and 4 characters. They are used only
     * to pick which chunk gets focus when the number is incomplete.
     */
    private boolean telChunk1Flag = false;
    private boolean telChunk2Flag = false;
    private boolean telChunk3Flag = false;

    public ForgetPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host application object must be an AppController, or this cast throws.
        FIND_PASSWORD_URL = ((AppController) getActivity().getApplication()).getBaseUri() +
                "customers/sendVerificationCode.json";
        NEW_PASSWORD_URL = ((AppController) getActivity().getApplication()).getBaseUri() +
                "customers/createNewPassword.json";

        View rootView = inflater.inflate(R.layout.fragment_forget_password,
                container, false);
        final ButtonRectangle nextStep = (ButtonRectangle) rootView.findViewById(R.id.next_step_button);
        telText = (MaterialEditText) rootView.findViewById(R.id.signup_tel);
        // The fragment itself watches this field. Because the chunk watchers call setText on it,
        // every chunk edit also runs afterTextChanged below, which keeps telFlag current.
        telText.addTextChangedListener(this);
        telText.setTextColor(getResources().getColor(R.color.background_material_light));

        telChunk1Text = (MaterialEditText) rootView.findViewById(R.id.signup_tel_chunk1);
        telChunk2Text = (MaterialEditText) rootView.findViewById(R.id.signup_tel_chunk2);
        telChunk3Text = (MaterialEditText) rootView.findViewById(R.id.signup_tel_chunk3);

        // Rebuilds the full number from all three stored chunks. For example, "613", "234" and
        // "5678" give "6132345678".
        telChunk1Text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                telChunk1Input = s.toString();
                if (telChunk1Input == null) telChunk1Input = "";
                telText.setText(telChunk1Input + telChunk2Input + telChunk3Input);
                Log.d(TAG, telText.getText().toString());

                // Three characters completes the first chunk, and focus then jumps to the second
                // so typing flows on without a tap.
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
                telChunk2Input = s.toString();
                if (telChunk2Input == null) telChunk2Input = "";
                telText.setText(telChunk1Input + telChunk2Input + telChunk3Input);
                Log.d(TAG, telText.getText().toString());

                // Same rule as the first chunk: three characters marks it complete and moves focus
                // to the third chunk.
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
                telChunk3Input = s.toString();
                if (telChunk3Input == null) telChunk3Input = "";
                telText.setText(telChunk1Input + telChunk2Input + telChunk3Input);
                Log.d(TAG, telText.getText().toString());

                // The last chunk needs four characters and has no field after it, so it only
                // updates its flag.
                telChunk3Flag = s.length() == 4;

            }
        });

        verificationText = (MaterialEditText) rootView.findViewById(R.id.forget_verification_code);
        // The code and password fields share the fragment's watcher. An edit to any of the three
        // watched fields re-runs the whole check.
        verificationText.addTextChangedListener(this);

        passwordText = (MaterialEditText) rootView.findViewById(R.id.forget_password);
        passwordText.addTextChangedListener(this);

        // Stage one: asks the server to send a code to the entered number.
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an incomplete number, focus goes to the first chunk not at full length. If
                // the first two are complete, focus falls to the third.
                if (!telFlag) {
                    if (!telChunk1Flag) {
                        telChunk1Text.requestFocus();
                    } else if (!telChunk2Flag) {
                        telChunk2Text.requestFocus();
                    } else {
                        telChunk3Text.requestFocus();
                    }
                } else {
                    // The progress dialog is dismissed by whichever listener handles the reply.
                    final MaterialDialog pDialog = new MaterialDialog.Builder(getActivity())
                            .content("正在验证")
                            .progress(true, 0).show();
                    try {
                        // telFlag guarantees 10 characters, so the splits at 3, 6 and 10 cannot
                        // throw. For example, "6132345678" is sent as "613-234-5678".
                        JSONObject jsonRequest = new JSONObject(
                                String.format("{\"Customer\": {\"telephone\": \"%s-%s-%s\"}}",
                                        telText.getText().toString().substring(0, 3),
                                        telText.getText().toString().substring(3, 6),
                                        telText.getText().toString().substring(6, 10))
                        );
                        JsonObjectRequest sendVerificationCodeReq =
                                new JsonObjectRequest(Request.Method.PUT,
                                        FIND_PASSWORD_URL, jsonRequest,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // The reply can arrive after the fragment has been
                                                // detached. getActivity() is then null and the calls
                                                // below would throw, so the handler returns early.
                                                if (getActivity() == null) return;
                                                Log.i(TAG, response.toString());
                                                pDialog.dismiss();
                                                // Hide keyboard
                                                InputMethodManager imm = (InputMethodManager) getActivity()
                                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(telChunk3Text.getWindowToken(), 0);
                                                imm.hideSoftInputFromWindow(telChunk2Text.getWindowToken(), 0);
                                                imm.hideSoftInputFromWindow(telChunk1Text.getWindowToken(), 0);
                                                verificationText.setVisibility(View.VISIBLE);
                                                // The chunks are locked so the number the code went
                                                // to cannot change before the final request reads
                                                // telText again.
                                                telChunk1Text.setEnabled(false);
                                                telChunk2Text.setEnabled(false);
                                                telChunk3Text.setEnabled(false);
                                                // Swaps in the stage-two listener. From here the
                                                // button no longer re-sends the code.
                                                nextStep.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Stage two only checks the code locally. It makes
                                                        // no request; it reveals the password field,
                                                        // relabels the button and installs stage three.
                                                        if (!verificationFlag) {
                                                            verificationText.requestFocus();
                                                        } else {
                                                            InputMethodManager imm = (InputMethodManager) getActivity()
                                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(verificationText.getWindowToken(), 0);
                                                            passwordText.setVisibility(View.VISIBLE);
                                                            nextStep.setText("完成");
                                                            nextStep.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    if (!passwordFlag) {
                                                                        passwordText.requestFocus();
                                                                    } else if (!verificationFlag) {
                                                                        verificationText.requestFocus();
                                                                    } else {
                                                                        final MaterialDialog pDialog = new MaterialDialog.Builder(getActivity())
                                                                                .content("正在修改密码")
                                                                                .progress(true, 0).show();
                                                                        try {
                                                                            // Built with put() so that quotes in the input cannot alter the JSON
                                                                            JSONObject customer = new JSONObject();
                                                                            // Uses the same 3-3-4 split of telText as the code
                                                                            // request, so the server sees the number in the same
                                                                            // form.
                                                                            customer.put("telephone", String.format("%s-%s-%s",
                                                                                    telText.getText().toString().substring(0, 3),
                                                                                    telText.getText().toString().substring(3, 6),
                                                                                    telText.getText().toString().substring(6, 10)));
                                                                            // Sends the raw text of both fields.
                                                                            // afterTextChanged has checked the lengths: 6 for
                                                                            // the code and at least 8 for the password.
                                                                            customer.put("verification_code", verificationText.getText().toString());
                                                                            customer.put("password", passwordText.getText().toString());
                                                                            JSONObject jsonRequest = new JSONObject();
                                                                            jsonRequest.put("Customer", customer);
                                                                            JsonObjectRequest createNewPasswordReq =
                                                                                    new JsonObjectRequest(Request.Method.PUT,
                                                                                            NEW_PASSWORD_URL, jsonRequest,
                                                                                            new Response.Listener<JSONObject>() {
                                                                                                @Override
                                                                                                public void onResponse(JSONObject response) {
                                                                                                    // Same detached-fragment guard as the code request.
                                                                                                    if (getActivity() == null) return;
                                                                                                    Log.i(TAG, response.toString());
                                                                                                    pDialog.dismiss();
                                                                                                    // Hide keyboard
                                                                                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                                                                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                                                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                                                                                                    new SnackBar.Builder(getActivity())
                                                                                                            .withMessage("修改密码成功")
                                                                                                            .withDuration(SnackBar.MED_SNACK)
                                                                                                            .withStyle(SnackBar.Style.DEFAULT)
                                                                                                            .show();
                                                                                                    // After a success the fragment leaves this screen
                                                                                                    // through the activity's back handling.
                                                                                                    getActivity().onBackPressed();

                                                                                                }
                                                                                            },
                                                                                            new Response.ErrorListener() {
                                                                                                @Override
                                                                                                public void onErrorResponse(VolleyError error) {
                                                                                                    // On failure the button keeps its stage-three
                                                                                                    // listener. The user can correct the code or
                                                                                                    // password and tap again.
                                                                                                    if (getActivity() == null) return;
                                                                                                    pDialog.dismiss();
                                                                                                    // Hide keyboard
                                                                                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                                                                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                                                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                                                                                                    new SnackBar.Builder(getActivity())
                                                                                                            .withMessage("修改失败，请检查验证码")
                                                                                                            .withDuration(SnackBar.SHORT_SNACK)
                                                                                                            .withStyle(SnackBar.Style.ALERT)
                                                                                                            .show();
                                                                                                    Log.e(TAG, error.toString());
                                                                                                }
                                                                                            }
                                                                                    );
                                                                            // The request is only queued here; the listeners
                                                                            // above run once the reply arrives.
                                                                            AppController.getInstance().addToRequestQueue(createNewPasswordReq);
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // The button is still on stage one here, so tapping
                                                // it again re-sends the code request.
                                                if (getActivity() == null) return;
                                                pDialog.dismiss();
                                                // Hide keyboard
                                                InputMethodManager imm = (InputMethodManager) getActivity()
                                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                                                new SnackBar.Builder(getActivity())
                                                        .withMessage("发送失败，请重试")
                                                        .withDuration(SnackBar.SHORT_SNACK)
                                                        .withStyle(SnackBar.Style.ALERT)
                                                        .show();
                                                Log.e(TAG, error.toString());
                                            }
                                        }
                                );
                        // The code request goes on the same app-wide queue as the final request.
                        AppController.getInstance().addToRequestQueue(sendVerificationCodeReq);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
     * Runs for edits to telText, verificationText and passwordText. Each time it re-checks all
     * three, not only the field that changed.
     */
    @Override
    public void afterTextChanged(Editable s) {

        // Exactly 10 characters is valid and clears the helper text. Empty shows an example as
        // helper text. Any other length, such as "613234" with 6 characters, shows an error and
        // clears telFlag.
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

        // An empty code field is skipped, so an untouched field shows no error and its flag keeps
        // its last value.
        if (!verificationText.getText().toString().equals("")) {
            if (verificationText.length() != 6) {
                verificationText.setError("请输入 6 位验证码");
                verificationFlag = false;
            } else {
                verificationText.setHelperText("");
                verificationFlag = true;
            }
        }
        // An empty password field is skipped in the same way as the code field.
        if (!passwordText.getText().toString().equals("")) {
            // Needs at least 8 characters. "abc1234" (7) is rejected; "abc12345" (8) is accepted.
            if (passwordText.length() <= 7) {
                passwordText.setError("请输入至少8位字符");
                passwordFlag = false;
            } else {
                passwordText.setHelperText("");
                passwordFlag = true;
            }
        }
    }
}
