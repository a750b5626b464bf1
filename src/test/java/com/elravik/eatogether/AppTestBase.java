package com.elravik.eatogether;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import com.android.volley.RequestQueue;
import com.elravik.eatogether.util.AppController;
import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void startBackend() throws Exception {
        systemOut = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                systemOut.write(b);
                printed.write(b);
            }
        }, true));
        backend = BackendServer.start(0);
        System.setProperty("eatogether.base_uri", backend.getBaseUri());
    }

    @After
    public void stopBackend() throws Exception {
        System.setOut(systemOut);
        backend.stop();
        System.clearProperty("eatogether.base_uri");
        // Activities a test leaves started stay subscribed to the process-wide bus.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /** The last code the stand-in printed as texted to this number. */
    protected String lastCode(String telephone) {
        Matcher matcher = Pattern.compile("SMS to " + telephone + ": .*code (\\d{6})").matcher(printed.toString());
        String code = null;
        while (matcher.find()) code = matcher.group(1);
        return code;
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Stores a signed-in account as the sign-in form does, with a token from the stand-in. */
    protected void signIn(String telephone, String password) throws Exception {
        JSONObject token = call("POST", "customers/login.json", null,
                "{\"Customer\":{\"telephone\":\"" + telephone + "\",\"password\":\"" + password + "\"}}")
                .getJSONObject("token").getJSONObject("Token");
        SharedPreferences.Editor editor = prefs("pref").edit()
                .putBoolean("isFirstIn", false).putBoolean("account_login", true)
                .putString("account_email", token.getString("email")).putString("account_password", password)
                .putString("account_token", token.getString("auth_token"))
                .putString("account_id", token.getString("customer_id"))
                .putString("account_name", token.getString("name"))
                .putString("account_phone", telephone.replace("-", ""));
        if (!token.isNull("restaurant_id")) {
            editor.putBoolean("account_deliver", true).putInt("account_restaurant_id", token.getInt("restaurant_id"));
        }
        editor.commit();
    }

    /** Saves the locations as SplashScreen does before it opens the main window. */
    protected void saveLocations() throws Exception {
        prefs("pref").edit().putString("Location", call("GET", "locations/index.json", null, null).toString()).commit();
    }

    /** Calls the stand-in directly, as another device would. */
    protected JSONObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUri() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the steps while the stand-in holds its answers, so they can leave a screen before it is
     * answered, then runs the main looper until the app has handled its call whose URL holds path.
     */
    protected void answerAfter(String path, Callable<?> steps) throws Exception {
        final boolean[] answered = {false};
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) request -> answered[0] |= request.getUrl().contains(path));
        synchronized (backend) {
            steps.call();
        }
        waitUntil(() -> answered[0]);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs half a second of display frames, drawing the activity's window as a device would. */
    protected static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(new Canvas(bitmap));
        }
    }

    /** Whether the activity shows the text within ten seconds of frames, as queued snackbars take turns. */
    protected static boolean showsText(Activity activity, String prefix) {
        for (int i = 0; i < 20; i++) {
            if (findText(activity.getWindow().getDecorView(), prefix) != null) return true;
            frames(activity);
        }
        return false;
    }

    /** The first visible TextView under root whose text starts with prefix, or null. */
    protected static TextView findText(View root, String prefix) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
