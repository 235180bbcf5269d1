package com.melletor.MovieCat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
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
        ShadowMediaPlayer.addMediaInfo(media(R.raw.music_mainmenu), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        Global.p = null;
        Global.g = null;
        Global.mp = null;
        Global.switchingScreens = false;
        Global.afterFirstGame = false;
    }

    /** The host's name for the media that MediaPlayer.create(context, raw) plays. */
    public static DataSource media(int raw) {
        return DataSource.toDataSource("android.resource://com.melletor.MovieCat/" + raw);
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

    /** Where v lies in its window, in pixels. */
    public static Rect rect(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /** Each view lies whole inside its window (an activity's or a popup's), and no two overlap. */
    public static void assertWhole(View... views) {
        for (int i = 0; i < views.length; i++) {
            Rect r = rect(views[i]), window = new Rect(0, 0, views[i].getRootView().getWidth(), views[i].getRootView().getHeight());
            assertTrue(r + " inside " + window, !r.isEmpty() && window.contains(r));
            for (int j = 0; j < i; j++)
                assertFalse(r + " overlaps " + rect(views[j]), Rect.intersects(r, rect(views[j])));
        }
    }

    /** The views of a with these ids lie whole inside its window, and no two overlap. */
    public static void assertWhole(Activity a, int... ids) {
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            views[i] = a.findViewById(ids[i]);
        assertWhole(views);
    }

    /** The picture of v is drawn whole inside v, to the nearest pixel. */
    public static void assertPictureWhole(ImageView v) {
        RectF d = new RectF(v.getDrawable().getBounds());
        v.getImageMatrix().mapRect(d);
        d.offset(v.getPaddingLeft(), v.getPaddingTop());
        Rect px = new Rect();
        d.round(px);
        assertTrue(px + " inside " + v.getWidth() + "x" + v.getHeight(), new Rect(0, 0, v.getWidth(), v.getHeight()).contains(px));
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
