// The start command's runner (see README): starts the backend stand-in on 127.0.0.1, points the
// app at it, starts the manifest's launcher activity under Robolectric, lets the app run until it
// reaches its next screen, prints that screen's activity and title and saves a screenshot of it
// as target/screenshot.png.
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(Integer.getInteger("backend.port", 0));
        System.setProperty("eatogether.base_uri", backend.getBaseUri());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = start(intent);
        System.out.println("Started " + shown.getClass().getName() + " against " + backend.getBaseUri());
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(shown).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            runFor(20);
        }
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) shown = start(next);
        runFor(2000);
        System.out.println("Showing " + shown.getClass().getName() + ", titled \"" + shown.getTitle() + "\"");
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screenshot.png");
        backend.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
