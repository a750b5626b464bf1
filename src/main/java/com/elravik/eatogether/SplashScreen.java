/*
 * Shows a splash layout, then 1.8 seconds later fetches the location list from the server and
 * chooses the next screen. The response is kept in AppController and in the "pref" preferences
 * under "Location". A first launch goes to GuideActivity. Later launches go to MainActivity, and
 * when a login is stored the saved email and password are first posted to the token-refresh
 * endpoint, with the new token and customer id saved on success. Success and error both end in
 * main. All navigation is posted to myHandler, which starts the target activity and finishes the
 * splash. A failed location fetch shows a permanent snackbar whose action repeats the fetch.
 */
package com.elravik.eatogether;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mrengineer13.snackbar.SnackBar;
import com.elravik.eatogether.util.AppController;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

    /**
     * Read from "pref" and defaulting to true when the key is absent, so a fresh install counts as
     * a first launch.
     */
    private boolean isFirstIn = false;
    private SharedPreferences perPreferences;

    /**
     * Created during field initialisation on the main thread, so its messages are handled on the
     * main looper even when sent from other threads.
     */
    private final myHandler mHandler = new myHandler(this);

    /**
     * Message codes myHandler switches on to pick the next activity.
     */
    private static final int GO_GUIDE = 1001;
    private static final int GO_MAIN = 1000;

    private static final String TAG = "SplashScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The task fires once after 1800 ms and cancels its own timer, so the timer thread ends.
        // getInformation runs on that thread and only enqueues a request.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getInformation();
                timer.cancel();
            }
        };

        timer.schedule(task, 1800);

    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a finished
     * splash alive. If the activity has been collected, the message is dropped.
     */
    private static class myHandler extends Handler {
        private final WeakReference<SplashScreen> mActivity;

        public myHandler(SplashScreen activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SplashScreen activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case GO_MAIN:
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from the next
                        // screen does not return here.
                        activity.finish();
                        break;
                    case GO_GUIDE:
                        Intent guideIntent = new Intent(activity, GuideActivity.class);
                        activity.startActivity(guideIntent);
                        activity.finish();
                        break;
                }
            }

        }
    }

    /**
     * The whole launch decision runs inside the success listener, so nothing happens until the
     * location list arrives.
     */
    private void getInformation(){
        final String url = AppController.getInstance().getBaseUri() + "locations/index.json";
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // save response
                        AppController appController = (AppController)getApplication();
                        // Cached both in the application object and in preferences as a JSON
                        // string, so it outlives the process.
                        appController.setLocations(response);

                        perPreferences = getSharedPreferences("pref", MODE_PRIVATE);
                        SharedPreferences.Editor LocationEditor = perPreferences.edit();
                        LocationEditor.putString("Location", response.toString());
                        LocationEditor.apply();

                        Log.i(TAG, "Location got");

                        perPreferences = getSharedPreferences("pref", MODE_PRIVATE);
                        // The flag is read only after a successful location fetch, so a failed
                        // first launch stays a first launch.
                        isFirstIn = perPreferences.getBoolean("isFirstIn", true);
                        if (!isFirstIn) {

                            Log.i(TAG, "Not first in");
                            final boolean account_logged_in = perPreferences.getBoolean("account_login", false);
                            if(!account_logged_in){
                                // Without a stored login, main opens at once without contacting
                                // the token endpoint.
                                mHandler.sendEmptyMessage(GO_MAIN);
                            }else{
                                // 登陆后自动登陆
                                Log.i(TAG, "Log in");
                                final String account_email = perPreferences.getString("account_email", "");
                                final String account_password = perPreferences.getString("account_password", "");
                                JSONObject jsonRequest;
                                try {
                                    JSONObject customer = new JSONObject();
                                    customer.put("email", account_email);
                                    customer.put("password", account_password);
                                    jsonRequest = new JSONObject();
                                    // Request body shape is
                                    // {"Customer":{"email":...,"password":...}}, using whatever
                                    // credentials are stored, including empty strings.
                                    jsonRequest.put("Customer", customer);

                                    Log.i(TAG, "JsonRequest generated");

                                    String token_url = AppController.getInstance().getBaseUri() + "customers/refreshToken.json";
                                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, token_url, jsonRequest,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    Log.i(TAG, "on Response of refreshing");
                                                    // The login flag is read again before writing, and
                                                    // the new token is saved only if it is still set.
                                                    if (perPreferences.getBoolean("account_login", false)) {
                                                        SharedPreferences.Editor editor = perPreferences.edit();
                                                        try {
                                                            // Both values are read from response.token.Token. A
                                                            // missing key throws, skips the remaining put, and
                                                            // still applies any value already put; for example,
                                                            // with auth_token present but customer_id missing,
                                                            // only the token is saved.
                                                            editor.putString("account_token", response.getJSONObject("token").getJSONObject("Token").getString("auth_token"));
                                                            editor.putString("account_id", response.getJSONObject("token").getJSONObject("Token").getString("customer_id"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        editor.apply();
                                                    }
                                                    // Navigation happens whether or not the token was
                                                    // saved.
                                                    mHandler.sendEmptyMessage(GO_MAIN);
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            Log.e(TAG, error.toString());
                                            // A refresh error still opens main, keeping the
                                            // previously stored token and id.
                                            mHandler.sendEmptyMessage(GO_MAIN);
                                        }
                                    });
                                    AppController.getInstance().addToRequestQueue(req);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }else{
                            // The guide opens first, and the flag is then stored as false so later
                            // launches take the main path.
                            mHandler.sendEmptyMessage(GO_GUIDE);
                            SharedPreferences.Editor editor = perPreferences.edit();
                            // Store it as false
                            editor.putBoolean("isFirstIn", false);
                            editor.apply();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The permanent snackbar stays until tapped, and its action reruns the whole fetch
                // with a new request.
                new SnackBar.Builder(SplashScreen.this)
                        .withMessage("网络错误，请重试 " + error)
                        .withDuration(SnackBar.PERMANENT_SNACK)
                        .withActionMessage("重试")
                        .withOnClickListener(new SnackBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick(Parcelable token) {
                                getInformation();
                            }
                        })
                        .show();
            }
        });

        // 10-second timeout with zero retries, so a failure reaches the error listener after one
        // attempt and the snackbar handles retrying.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }
}
