package com.melletor.MovieCat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone's part under Robolectric, shared by the start and the tests. */
public class Device {

    /**
     * The looping menu music lasts an hour, each other sound and the intro video 300 ms; shared
     * storage holds Android/data; the static game state starts empty.
     */
    public static void powerOn() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.melletor.MovieCat/" + R.raw.music_mainmenu),
                                       new ShadowMediaPlayer.MediaInfo(3600000, 0));
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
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
