package com.melletor.MovieCat;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzlesTest {
    Activity a;
    Puzzles p;

    @Before
    public void start() {
        Device.powerOn();
        restart();
    }

    void restart() {
        a = Device.launch();
        p = Global.p;
    }

    Set<String> names(int res, boolean catScenes) throws Exception {
        JSONObject db = new JSONObject(Global.inputStreamToString(a.getResources().openRawResource(res), 280000));
        Set<String> s = new HashSet<String>();
        for (String k : new String[] {"catscenes", "doublefeature", "screeningroom", "dressingroom", "catchat", "whichthree", "matchmaker",
                "cluecards", "dvdchapter", "misc", "actionsuspense", "chickflicks", "comedy", "horrorscifi", "awardwinners"})
            if (k.equals("catscenes") == catScenes)
                for (int i = 0; i < db.getJSONArray(k).length(); i++)
                    s.add(db.getJSONArray(k).getJSONObject(i).getString("puzzleNumber"));
        return s;
    }

    void asset(String name) throws Exception {
        a.getAssets().open(name).close();
    }

    @Test
    public void dealsDistinctUnseenPuzzlesOfBothDatabasesWithTheirPictures() throws Exception {
        for (int i = 1; i < p.MAX_CATEGORIES; i++)
            assertTrue(p.remaining[i] >= 5);
        assertTrue(p.numCatScenes() >= 3 && p.numCatScenes() <= 15);
        Set<String> all = names(R.raw.database, false);
        all.addAll(names(R.raw.database1, false));
        assertEquals(all.size(), p.totalRemaining);

        String[] deal = new String[all.size()];
        p.getPuzzles(deal, 0, deal.length);
        Set<String> dealt = new HashSet<String>();
        for (String s : deal) {
            assertNotNull(p.getPuzzleByName(s));
            dealt.add(s);
            String f = s.toLowerCase();
            int c = p.getPuzzleCategory(s);
            if (c == p.DOUBLEFEATURE || c == p.SCREENINGROOM)
                asset(f + "_2x.png");
            if (c == p.DRESSINGROOM)
                for (int k = 1; k <= 3; k++)
                    asset(f + "_" + k + "_2x.png");
        }
        assertEquals(all, dealt);
        for (int i = 0; i < p.numCatScenes(); i++) {
            String f = p.getCatScene(i).getString("puzzleNumber").toLowerCase();
            asset(f + "_2x.png");
            asset("thumb" + f.substring(5) + "_2x.png");
        }
    }

    @Test
    public void seenPuzzlesSurviveRestartAndStartOverBelowFifty() {
        int total = p.totalRemaining;
        String[] round = new String[5];
        p.getPuzzles(round, 0, 5);
        for (String s : round)
            p.markSeen(a, s);
        restart();
        assertEquals(total - 5, p.totalRemaining);
        String[] rest = new String[total - 5];
        p.getPuzzles(rest, 0, rest.length);
        for (String s : round)
            assertFalse(java.util.Arrays.asList(rest).contains(s));

        for (int i = 0; p.totalRemaining > 50; i++)
            p.markSeen(a, rest[i]);
        p.checkPuzzles(a);
        assertEquals(50, p.totalRemaining);
        p.markSeen(a, rest[total - 6]);
        p.checkPuzzles(a);
        assertEquals(total, p.totalRemaining);
        restart();
        assertEquals(total, p.totalRemaining);
    }

    @Test
    public void savedSeenOfOtherLengthsIsDiscarded() throws Exception {
        int total = p.totalRemaining;
        ObjectOutputStream out = new ObjectOutputStream(a.openFileOutput("seen", 0));
        for (int i = 0; i < p.MAX_CATEGORIES; i++) {
            char[] row = new char[p.dbarray[i].length() + (i == p.AWARDWINNERS ? 1 : 0)];
            row[0] = 1;
            out.writeObject(row);
        }
        out.close();
        restart();
        assertEquals(total, p.totalRemaining);
        assertEquals(0, p.seen[p.DOUBLEFEATURE][0]);
    }

    @Test
    public void catSceneDrawPrefersLockedScenesAndUnlocksSurviveRestart() throws Exception {
        int n = p.numCatScenes();
        for (int i = 0; i < n - 1; i++)
            p.markCatSceneDone(a, p.getCatScene(i).getString("puzzleNumber"));
        restart();
        assertEquals(1, p.numCatScenesRemaining());
        for (int k = 0; k < 20; k++)
            assertSame(p.getCatScene(n - 1), p.getCatScene());

        p.markCatSceneDone(a, p.getCatScene(n - 1).getString("puzzleNumber"));
        restart();
        assertEquals(0, p.numCatScenesRemaining());
        Set<JSONObject> drawn = new HashSet<JSONObject>();
        for (int k = 0; k < 200; k++)
            drawn.add(p.getCatScene());
        assertEquals(n, drawn.size());
    }
}
