/*
 * Drives the whole app under Robolectric from its launcher screen to whatever screen it ends on,
 * and holds the helpers that the other test classes reuse. launch grants location permission,
 * gives the shadow LocationManager a position, builds StartActivity, then keeps taking started
 * intents from the shadow application and building each explicit target with its intent. It calls
 * settle after every screen so that replies from worker threads reach the main looper. texts walks
 * a view tree depth first to collect shown text, and start prints that text and renders the decor
 * view to a PNG.
 */
package com.pelnolix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnolix.activitys.StartActivity;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=RunApp`. Starts the stand-in server in-process, puts the device
 * near the seeded print shops, launches the launcher activity under Robolectric, follows the
 * activities the app opens itself, prints the texts of the screen showing and writes a PNG of it
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class RunApp {

    /** Before the Application is created: BaseRequest reads its server address once. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Other test classes call startForApp again inside their tests and read apiUrl() from what
        // it returns.
        StubServer.startForApp();
    }

    @Test
    public void start() throws Exception {
        // launch returns the last activity opened by an explicit intent, or StartActivity itself
        // if it opened none.
        Activity screen = launch();
        System.out.println("== " + screen.getClass().getName());
        // The decor view is the window's root, so both the text list and the picture include the
        // action bar as well as the content.
        View root = screen.getWindow().getDecorView();
        for (String text : texts(root, new ArrayList<String>())) {
            System.out.println(text);
        }
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h720dp
        // qualifiers; a view never laid out would have width 0, and createBitmap throws on a zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist, as it does
        // once Maven has compiled the tests.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Launches the launcher activity, then each activity the app starts in turn; returns the last. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any activity exists, so the app's location checks
        // pass from its first onCreate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same position goes to both providers, so a request on either one sees it, and the
        // current time keeps the reading recent.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(23.150);
            location.setLongitude(113.344);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
        // setup() runs create, start, postCreate, resume and makes the window visible, so the
        // first screen is laid out before settle runs.
        Activity current = Robolectric.buildActivity(StartActivity.class).setup().get();
        settle();
        Intent next;
        // getNextStartedActivity removes each recorded intent as it returns it, so the loop ends
        // only once a settled screen has started nothing new.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents (a permission request, a web page) open no screen of the app.
            if (next.getComponent() != null) {
                // asSubclass throws ClassCastException unless the named class is an Activity.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // The intent is passed on so the new screen sees the extras its opener set; the
                // previous activity is left as it was, neither paused nor finished.
                current = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
                settle();
            }
        }
        return current;
    }

    /** Runs the main looper for two seconds, so that answers from background threads arrive. */
    public static void settle() throws InterruptedException {
        // 40 rounds of idle plus a 50 ms sleep make about two seconds: idle runs what is queued
        // now, and the sleep gives worker threads time to post more for the next round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view, List<String> into) {
        // isShown is false when the view or any ancestor is hidden, so hidden rows and empty
        // labels add nothing; buttons and edit fields count too, being TextViews.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        // A hidden group is not descended into, since none of its children could be shown.
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        // The same list is returned, so a caller can pass a fresh ArrayList and use the result in
        // one expression.
        return into;
    }
}
