/*
 * Robolectric tests of app start-up: launch asks the package manager for the manifest's launch
 * intent and builds the activity class it names, as a launcher would. The tests check that the
 * first run saves the locations and opens the guide, that a signed-in run refreshes the account
 * token and id and opens MainActivity, and that an unreachable backend leaves the splash open with
 * an error and a retry that works once the server is back.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenTest extends AppTestBase {

    /** Starts the launcher activity that the manifest names, as the device's launcher would. */
    private Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        return controller.get();
    }

    @Test
    public void firstRunLoadsLocationsAndOpensTheGuide() throws Exception {
        final Activity splash = launch();
        assertTrue(splash instanceof SplashScreen);
        assertNotNull(findText(splash.getWindow().getDecorView(), "Eatogether"));

        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The default is true, so false means the splash wrote the flag.
        assertFalse(prefs("pref").getBoolean("isFirstIn", true));
        assertTrue(prefs("pref").getString("Location", "").contains("Carleton University"));
    }

    @Test
    public void signedInRunRefreshesTheTokenAndOpensMain() throws Exception {
        signIn("613-234-5678", "password1");
        // The token is made old and the id emptied before launch, so the checks at 453 and 454
        // show that the splash fetched both again.
        prefs("pref").edit().putString("account_token", "old").putString("account_id", "").commit();
        final Activity splash = launch();

        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", prefs("pref").getString("account_id", ""));
        assertFalse(prefs("pref").getString("account_token", "old").equals("old"));
        assertTrue(RuntimeEnvironment.getApplication().getString(R.string.base_uri).startsWith("https://"));
    }

    @Test
    public void unreachableBackendShowsTheNetworkErrorAndRetries() throws Exception {
        String base = backend.getBaseUri();
        backend.stop();
        final Activity splash = launch();

        waitUntil(() -> findText(splash.getWindow().getDecorView(), "网络错误，请重试") != null);
        assertFalse(splash.isFinishing());
        // Nothing was started, so the splash stays the only screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        backend = BackendServer.start(new URL(base).getPort());
        // Nobody is signed in here, so as on a first run the retry leads to the guide.
        findText(splash.getWindow().getDecorView(), "重试").performClick();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
