/*
 * Tests the high-scores screen and the score-list code against a local score server run as a child
 * java process. One process is shared in a static field; server(true) starts it on demand, and
 * @AfterClass and a JVM shutdown hook stop it. hold suspends and resumes the process with kill
 * -STOP/-CONT, so a load can be caught while its loading animation runs. open, click and settle
 * drive the screen and wait for its loader thread; rows and shown read back the list and the
 * toggle images. The last two tests call insertScore and removeOldScores directly on JSON arrays.
 */
package com.melletor.MovieCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {
    /**
     * The running server process, or null when none is up.
     */
    static Process server;
    /**
     * Builds test dates and writes Timestamp strings in the same pattern the removeOldScores test
     * uses.
     */
    static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Starts or stops the score server stand-in (`java stubs/ScoreServer.java`). */
    static void server(boolean up) throws Exception {
        // Stopping waits for the process to exit before the field is cleared; starting happens
        // only when no process is recorded.
        if (!up && server != null) {
            server.destroyForcibly().waitFor();
            server = null;
        } else if (up && server == null) {
            // Runs the script with the JDK running the tests; the relative path requires the
            // project root as the working directory.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java")
                .redirectErrorStream(true).start();
            // Kills the child if the JVM exits without reaching @AfterClass.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroyForcibly));
            // Blocks until the child prints a line or closes its output; stderr is merged, so a
            // failed start reports its first error line.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue("stand-in failed: " + line, line != null && line.startsWith("Score server"));
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server(false);
    }

    /** Holds (a slow network) or lets go the stand-in's answers. */
    static void hold(boolean stop) throws Exception {
        // A stopped process leaves requests hanging until it is continued. This needs server to be
        // set, or server.pid() throws.
        new ProcessBuilder("kill", stop ? "-STOP" : "-CONT", "" + server.pid()).start().waitFor();
    }

    /** Main menu's High Scores, then the first load (global, all time, hard) shown. */
    static Activity open(Activity menu) throws Exception {
        server(true);
        // The server is held before the click so that the first load is still pending when
        // assertLoading runs. finally resumes it even if an assertion fails, so later loads cannot
        // hang.
        hold(true);
        Activity h;
        try {
            menu.findViewById(R.id.highScoreButton).performClick();
            Device.idle(400);
            h = Device.follow(menu);
            Device.idle(10);
            assertLoading(h);
        } finally {
            hold(false);
        }
        settle(h);
        return h;
    }

    static void assertLoading(Activity h) {
        ImageView iv = h.findViewById(R.id.loadingImage);
        assertEquals(View.VISIBLE, iv.getVisibility());
        assertTrue(((AnimationDrawable) iv.getBackground()).isRunning());
    }

    /** Waits for the loader thread and what it hands to the UI thread. */
    static void settle(Activity h) throws Exception {
        Device.idle(10);
        // Up to 500 rounds of 20 ms real sleep plus 20 ms of looper time, about 10 s of real time,
        // before the assertion below fails.
        for (int i = 0; i < 500 && h.findViewById(R.id.loadingImage).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            Device.idle(20);
        }
        assertEquals(View.INVISIBLE, h.findViewById(R.id.loadingImage).getVisibility());
    }

    static void click(Activity h, int id) throws Exception {
        h.findViewById(id).performClick();
        settle(h);
    }

    static ListView list(Activity h) {
        // The list is the first child of scoreFrame.
        return (ListView) ((FrameLayout) h.findViewById(R.id.scoreFrame)).getChildAt(0);
    }

    static View row(Activity h, int i) {
        // Builds a fresh row view from the adapter, so reading a row does not depend on layout or
        // scrolling.
        return list(h).getAdapter().getView(i, null, list(h));
    }

    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Hidden text reads as empty.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** The rows the screen shows, as "name score;" each. */
    static String rows(Activity h) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list(h).getAdapter().getCount(); i++) {
            View v = row(h, i);
            // Rows with no visible name are skipped. For example, Dee with 1700 adds "Dee 1,700;".
            if (!text(v, R.id.nameText).isEmpty())
                b.append(text(v, R.id.nameText)).append(' ').append(text(v, R.id.scoreText)).append(';');
        }
        return b.toString();
    }

    static int shown(Activity h, int id) {
        ImageView iv = h.findViewById(id);
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    static JSONObject entry(int score, String when) throws Exception {
        // For example, entry(70, "a") gives Name n70, Score 70 and Timestamp a.
        return new JSONObject().put("Name", "n" + score).put("Score", score).put("Timestamp", when);
    }

    @Test
    public void localScoresBestFirstWithMedalsAndDates() throws Exception {
        Device.powerOn();
        Activity m = Device.mainMenu();
        String[] names = { "Ann", "Bob", "Cy", "Dee" };
        int[] points = { 500, 900, 500, 1700 };
        for (int i = 0; i < 4; i++)
            Global.p.addLocalHighScore(m, names[i], points[i], DF.parse("2026-12-0" + (i + 1) + " 10:00:00"), 2);
        Activity h = open(m);
        click(h, R.id.localButton);
        assertEquals(R.drawable.button_localhighscores_2x, shown(h, R.id.GLButton));
        click(h, R.id.mediumButton);
        // Best first; Cy and Ann tie at 500, and Cy's later entry comes first.
        assertEquals("Dee 1,700;Bob 900;Cy 500;Ann 500;", rows(h));
        int[] medals = { R.drawable.scores_cat_gold_2x, R.drawable.scores_cat_silver_2x, R.drawable.scores_cat_bronze_2x };
        // The top three rows show gold, silver and bronze with no number; the fourth shows 4 and
        // hides the medal.
        for (int i = 0; i < 3; i++) {
            assertEquals(medals[i], shadowOf(((ImageView) row(h, i).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
            assertEquals("", text(row(h, i), R.id.numberText));
        }
        assertEquals("4", text(row(h, 3), R.id.numberText));
        assertEquals(View.INVISIBLE, row(h, 3).findViewById(R.id.imageView1).getVisibility());
        assertEquals("December 3, 2026 at 10:00:00", text(row(h, 2), R.id.dateText));
        click(h, R.id.recentButton);
        assertEquals("Dee 1,700;Bob 900;Cy 500;Ann 500;", rows(h));
        // All four scores were saved at difficulty 2, so the hard list is empty.
        click(h, R.id.hardButton);
        assertEquals("", rows(h));
    }

    @Test
    public void oldScoresLeaveRecentListsWhenTheGameStarts() throws Exception {
        Device.powerOn();
        Activity m = Device.mainMenu();
        long now = System.currentTimeMillis();
        // Easy scores 15 and 13 days old. The second powerOn and menu start the game again, after
        // which the older score is out of the recent list.
        Global.p.addLocalHighScore(m, "Old", 800, new Date(now - 15 * DAY), 3);
        Global.p.addLocalHighScore(m, "New", 400, new Date(now - 13 * DAY), 3);
        Device.powerOn();
        Activity h = open(Device.mainMenu());
        click(h, R.id.localButton);
        click(h, R.id.easyButton);
        assertEquals("Old 800;New 400;", rows(h));
        click(h, R.id.recentButton);
        assertEquals("New 400;", rows(h));
    }

    @Test
    public void globalScoresFollowTheToggles() throws Exception {
        Device.powerOn();
        Activity m = Device.mainMenu();
        // The server must be up to post: two difficulty-1 scores and one difficulty-2 score. The
        // first load, which is hard, lists only the difficulty-1 pair.
        server(true);
        Global.p.addGlobalHighScore(m, "Hal", 700, 1);
        Global.p.addGlobalHighScore(m, "Ida", 1200, 1);
        Global.p.addGlobalHighScore(m, "Mo", 300, 2);
        Activity h = open(m);
        assertEquals("Ida 1,200;Hal 700;", rows(h));
        Device.assertWhole(h, R.id.globalButton, R.id.localButton, R.id.allTimeButton, R.id.recentButton,
            R.id.hardButton, R.id.mediumButton, R.id.easyButton, R.id.homeButton);
        // Each row is the button clicked, the image that shows the choice, and the drawable
        // expected there.
        int[][] toggles = {
            { R.id.mediumButton, R.id.HMEButton, R.drawable.button_scores_medium_2x },
            { R.id.recentButton, R.id.ARButton, R.drawable.button_scores_recent_2x },
            { R.id.easyButton, R.id.HMEButton, R.drawable.button_scores_easy_2x },
            { R.id.localButton, R.id.GLButton, R.drawable.button_localhighscores_2x },
            { R.id.globalButton, R.id.GLButton, R.drawable.button_globalhighscores_2x },
            { R.id.hardButton, R.id.HMEButton, R.drawable.button_scores_hard_2x },
            { R.id.allTimeButton, R.id.ARButton, R.drawable.button_scores_alltime_2x } };
        // Expected rows after each click, as the choices add up. Medium shows Mo whether all time
        // or recent; easy and local lists are empty; back to global hard, then all time, shows Ida
        // and Hal.
        String[] expect = { "Mo 300;", "Mo 300;", "", "", "", "Ida 1,200;Hal 700;", "Ida 1,200;Hal 700;" };
        for (int i = 0; i < toggles.length; i++) {
            hold(true);
            try {
                h.findViewById(toggles[i][0]).performClick();
                Device.idle(10);
                // The loading animation is checked while the server is held for every click except
                // Local.
                if (toggles[i][0] != R.id.localButton)
                    assertLoading(h);
            } finally {
                hold(false);
            }
            settle(h);
            assertEquals(toggles[i][2], shown(h, toggles[i][1]));
            assertEquals(expect[i], rows(h));
        }
        // a slow global load that ends after a later local one leaves the local list shown
        Global.p.addLocalHighScore(h, "Lo", 50, new Date(), 2);
        hold(true);
        try {
            h.findViewById(R.id.mediumButton).performClick();
            Device.idle(10);
            click(h, R.id.localButton);
        } finally {
            hold(false);
        }
        // After release, a real second lets the held global load finish; the local list must still
        // be the one shown.
        Thread.sleep(1000);
        Device.idle(10);
        assertEquals("Lo 50;", rows(h));
        click(h, R.id.globalButton);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
        // With no active network, a global load raises an error dialog. The loop waits until no
        // named row remains.
        shadowOf(cm).setActiveNetworkInfo(null);
        h.findViewById(R.id.mediumButton).performClick();
        for (int i = 0; i < 500 && !rows(h).isEmpty(); i++) {
            Thread.sleep(20);
            Device.idle(20);
        }
        Device.idle(10);
        assertEquals("Internet connection is unavailable", message());
        assertEquals("", rows(h));
        // The adapter still reports 6 rows, none with a visible name.
        assertEquals(6, list(h).getAdapter().getCount());
    }

    @Test
    public void postScoreSendsTheScoreOnceAndKeepsTryingWhenUnreachable() throws Exception {
        Device.powerOn();
        Activity m = Device.mainMenu();
        // The name stored under Name in GamePrefs is the one posted.
        m.getSharedPreferences("GamePrefs", 0).edit().putString("Name", "Ann Lee").commit();
        Global.g = new Game();
        Global.g.difficulty = 3;
        // Global.g becomes a finished difficulty-3 game of 5100 with one slot named before the
        // board is built.
        Global.g.score = 5100;
        Global.g.levelsArray[0] = "played";
        Global.g.isFinished = true;
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        View post = game.findViewById(R.id.postScoreButton);
        server(false);
        post.performClick();
        // With the server down, posting shows an error and leaves the button enabled. Once it
        // succeeds, the button is disabled, so the score is sent only once.
        assertEquals("No internet connection or host is not reachable", message());
        assertTrue(post.isEnabled());
        server(true);
        post.performClick();
        assertEquals("Completed!  Your score has been posted!", message());
        assertFalse(post.isEnabled());
        Activity h = open(m);
        // The posted difficulty-3 score appears under Easy.
        click(h, R.id.easyButton);
        assertEquals("Ann Lee 5,100;", rows(h));
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void insertScoreKeepsBestFirstNewAheadOfEqualAtMost99() throws Exception {
        Device.powerOn();
        Device.launch();
        JSONArray a = new JSONArray();
        // Sorted by score; 70:d, inserted after 70:a, goes ahead of it.
        Global.p.insertScore(a, entry(70, "a"));
        Global.p.insertScore(a, entry(90, "b"));
        Global.p.insertScore(a, entry(50, "c"));
        Global.p.insertScore(a, entry(70, "d"));
        assertEquals("[90:b, 70:d, 70:a, 50:c]", show(a));
        // 95 more entries bring the length to 99. Inserting 10 then leaves 99 with 50:c still
        // last, so the lowest is dropped at that size.
        for (int i = 0; i < 95; i++)
            Global.p.insertScore(a, entry(60, "x"));
        Global.p.insertScore(a, entry(10, "low"));
        assertEquals(99, a.length());
        // The text between the last space and the closing bracket is the last entry.
        assertEquals("50:c", show(a).substring(show(a).lastIndexOf(' ') + 1, show(a).length() - 1));
        // A new best goes to the front and pushes 50:c off the end, leaving a run of 60:x last.
        Global.p.insertScore(a, entry(95, "top"));
        assertEquals(99, a.length());
        assertTrue(show(a).startsWith("[95:top, 90:b, 70:d, 70:a, 60:x") && show(a).endsWith(" 60:x]"));
    }

    static String show(JSONArray a) {
        // Formats each entry as score:timestamp, comma separated.
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length(); i++)
            b.append(i > 0 ? ", " : "").append(a.optJSONObject(i).optInt("Score")).append(':').append(a.optJSONObject(i).optString("Timestamp"));
        return b.append(']').toString();
    }

    @Test
    public void removeOldScoresDropsOnlyPastFourteenDaysAndBadDates() throws Exception {
        Device.powerOn();
        Device.launch();
        Date now = DF.parse("2026-12-15 12:00:00");
        JSONArray a = new JSONArray().put(entry(3, "2026-12-15 11:00:00")).put(entry(2, "2026-12-01 12:00:00"));
        // removeOldScores returns null when it drops nothing, including for an empty array.
        assertNull(Global.p.removeOldScores(a, now));
        assertNull(Global.p.removeOldScores(new JSONArray(), now));
        a.put(entry(1, "2026-12-01 11:59:59")).put(entry(0, "2026-12-14 09:00:00"));
        // Relative to now, an entry exactly fourteen days old stays and one a second older is
        // dropped.
        assertEquals("[3:2026-12-15 11:00:00, 2:2026-12-01 12:00:00, 0:2026-12-14 09:00:00]",
            show(Global.p.removeOldScores(a, now)));
        a = new JSONArray().put(entry(5, "yesterday")).put(entry(4, "2026-12-14 09:00:00"));
        // An unparseable Timestamp is dropped too. a keeps both entries, so the result is a
        // separate array.
        assertEquals("[4:2026-12-14 09:00:00]", show(Global.p.removeOldScores(a, now)));
        assertEquals(2, a.length());
    }
}
