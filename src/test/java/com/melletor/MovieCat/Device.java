package com.melletor.MovieCat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone's part under Robolectric, shared by the start and the tests. */
public class Device {

    /** Each sound and the intro video last 300 ms; the static game state starts empty. */
    public static void powerOn() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Global.p = null;
        Global.g = null;
        Global.mp = null;
        Global.switchingScreens = false;
        Global.afterFirstGame = false;
    }

    /** Lets ms of main-looper time pass. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the activity the phone's launcher starts. */
    public static Activity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(CatActivity.class, i).setup().get();
    }

    /** From the launcher to the main menu: the splash's 1.5 s, then the intro's Continue. */
    public static Activity mainMenu() {
        Activity a = launch();
        idle(1600);
        a = follow(a);
        a.findViewById(R.id.continueButton).performClick();
        return follow(a);
    }

    /** The text of the TextView id inside v. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Starts the activity that from asked for last, or returns null when it asked for none. */
    public static Activity follow(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null)
            return null;
        try {
            Class<? extends Activity> cls =
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
