/*
 * Tests the game board by reaching it as the program does. menu() powers on, passes the splash and
 * intro, and builds the main menu with a seeded Global.rand. start() taps Start and optionally a
 * button of the saved-game dialog. name() fills in NameActivity, and open() builds GameActivity
 * from the intent it starts, caching the board in ga and Global.g in g. play() taps a slot, writes
 * the puzzle's outcome into g, then delivers a cancelled result to the board. The other helpers
 * read the board back: icon resources, dead-cat images, score-line lives and the latest popup.
 */
package com.melletor.MovieCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game board, reached as the program reaches it: main menu Start, then NameActivity's Play. */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
    /**
     * Category number to icon name part. For example, category 12 gives icon_comedy_2x when on and
     * icon_comedy_off_2x when off. Index 0 is empty and categories run 1 to 14.
     */
    static final String[] ICON = {"", "doublefeature", "screeningroom", "dressingroom", "catchat",
        "whichthree", "matchmaker", "cluecards", "dvdchapters", "moviemisc", "actionsuspense",
        "chickflicks", "comedy", "horrorscifi", "awardwinners"};
    /**
     * Category to puzzle screen for categories 1 to 8; the tests expect categories 9 and above to
     * open EightAnsActivity.
     */
    static final Class<?>[] SCREEN = {null, DoubleFeatureActivity.class, ScreeningRoomActivity.class,
        DressingRoomActivity.class, CatChatActivity.class, WhichThreeActivity.class, MatchActivity.class,
        ClueCardsActivity.class, DvdActivity.class};
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The board's preferences, read to check the NoQuickstart flag.
     */
    SharedPreferences prefs = ctx.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
    ActivityController<MainMenuActivity> menu;
    ActivityController<GameActivity> board;
    GameActivity ga;
    Game g;

    /** Power on, splash, intro's Continue, main menu. */
    void menu() {
        Device.powerOn();
        Activity a = Device.launch();
        Device.idle(1600);
        a = Device.follow(a);
        a.findViewById(R.id.continueButton).performClick();
        Global.rand = new Random(3); // the same deals on every run
        // The main menu is built from the intent the intro's Continue requested. It is kept as a
        // controller so that later tests can resume it after the board is destroyed.
        menu = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    /** Start; with a saved game, the dialog's button which. */
    Intent start(int which) {
        menu.get().findViewById(R.id.startbutton).performClick();
        // which 0 means that no saved-game dialog is expected; otherwise it is an AlertDialog
        // button constant such as BUTTON_POSITIVE (resume) or BUTTON_NEGATIVE (new game).
        if (which != 0) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
            Device.idle(100);
        }
        // The menu is paused as it would be on leaving it, then the intent it started is returned.
        menu.pause();
        return shadowOf(menu.get()).getNextStartedActivity();
    }

    /** NameActivity: name, difficulty, then Play stops the music and opens the board. */
    void name(Intent i, int difficulty) {
        ActivityController<NameActivity> c = Robolectric.buildActivity(NameActivity.class, i).setup();
        Activity n = c.get();
        ((EditText) n.findViewById(R.id.editText1)).setText("Tom");
        ((Spinner) n.findViewById(R.id.spinner1)).setSelection(3 - difficulty);
        // Looper time lets the spinner's selection be handled before Play is clicked.
        Device.idle(50);
        n.findViewById(R.id.button1).performClick();
        Device.idle(400);
        c.pause();
        open(shadowOf(n).getNextStartedActivity());
    }

    void open(Intent i) {
        assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
        board = Robolectric.buildActivity(GameActivity.class, i).setup();
        ga = board.get();
        g = Global.g;
        // 2000 ms lets the board's posted start-up work run before tests inspect it.
        Device.idle(2000);
    }

    /** Taps slot s of the current round, then the puzzle screen returns as it leaves the game. */
    Intent play(int s, boolean ok, int tries, int score, int lost) {
        ga.getButton(ga.imageRow[g.currentRound], s).performClick();
        Device.idle(400);
        Intent i = shadowOf(ga).getNextStartedActivity();
        // The board is paused while the puzzle screen is away. The outcome fields and lives are
        // then set on the shared Game, the result is delivered and the board resumed, and 1600 ms
        // lets the board's follow-up work run.
        board.pause();
        g.currentPuzzleCorrect = ok;
        g.currentPuzzleTries = tries;
        g.currentPuzzleScore = score;
        g.lives -= lost;
        shadowOf(ga).receiveResult(i, Activity.RESULT_CANCELED, null);
        board.resume();
        Device.idle(1600);
        return i;
    }

    int res(View v) {
        // Reads the resource id the ImageView's drawable was created from, which Robolectric
        // records.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Slot s of round r shows its puzzle's category icon, on or off. */
    void icon(int r, int s, boolean on) {
        // levelsArray holds all 25 puzzles flat, with round r slot s at index r * 5 + s; for
        // example, round 2 slot 3 is index 13.
        String n = "icon_" + ICON[Global.p.getPuzzleCategory(g.levelsArray[r * 5 + s])] + (on ? "" : "_off") + "_2x";
        View b = ga.getButton(ga.imageRow[r], s);
        assertEquals(n, ctx.getResources().getResourceEntryName(res(b)));
        // An icon is enabled exactly when it is shown as on.
        assertEquals(on, b.isEnabled());
    }

    /**
     * Counts the visible dead-cat images among catImageIds in round r's text row.
     */
    int deadShown(int r) {
        int n = 0;
        for (int id : GameActivity.catImageIds)
            n += ga.textRow[r].findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        return n;
    }

    int lives() {
        int n = 0;
        // Counts live-cat images among the first nine life slots of the shared score line.
        for (int i = 0; i < 9; i++)
            n += res(GameActivity.getScoreLineLife(Global.scoreline, i)) == R.drawable.score_cat_live ? 1 : 0;
        return n;
    }

    PopupWindow popup() {
        // The most recent popup window shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void newGame() {
        menu();
        name(start(0), 3);
        for (int r = 0; r < 5; r++)
            assertEquals("ROUND " + (r + 1), Device.text(ga.textRow[r], R.id.roundText));
        for (int s = 0; s < 5; s++)
            icon(0, s, true);
        // The score text is padded to five characters, so 0 reads as four spaces and a 0.
        assertEquals("    0", GameActivity.getScoreLineText(Global.scoreline).getText().toString());
        assertEquals(9, lives());
        // The current round's five icons, of one size, left of the shuffle/home column.
        View[] controls = {ga.shuffleButton, ga.homeButton, null, null, null, null, null};
        for (int s = 0; s < 5; s++)
            controls[2 + s] = ga.getButton(ga.imageRow[0], s);
        Device.assertWhole(controls);
        for (int s = 0; s < 5; s++)
            assertEquals(Device.rect(controls[2]).width(), Device.rect(controls[2 + s]).width());
        // The fifth icon ends at or left of the shuffle button.
        assertTrue(Device.rect(controls[6]).right <= Device.rect(ga.shuffleButton).left);
        // The quick-start popup opens on a new game. Ticking its box and continuing stores
        // NoQuickstart, so the second new game below has no popup.
        PopupWindow q = popup();
        assertTrue(q.isShowing());
        ViewGroup qv = (ViewGroup) q.getContentView();
        Device.assertWhole(qv.getChildAt(0), qv.getChildAt(1), qv.findViewById(R.id.checkBox1), qv.findViewById(R.id.continueButton));
        q.getContentView().findViewById(R.id.checkBox1).performClick();
        q.getContentView().findViewById(R.id.continueButton).performClick();
        assertFalse(q.isShowing());
        assertTrue(prefs.getBoolean("NoQuickstart", false));
        menu();
        name(start(0), 3);
        assertNull(ga.quickStartPopup);
    }

    @Test
    public void playPuzzle() {
        menu();
        name(start(0), 2);
        // Solving slot 0 for 800 takes one puzzle from the pool, sets the score and round points
        // to 800, and turns that icon off.
        int left = Global.p.totalRemaining;
        String n = g.levelsArray[0];
        Intent i = play(0, true, 1, 800, 0);
        int c = Global.p.getPuzzleCategory(n);
        assertEquals((c < 9 ? SCREEN[c] : EightAnsActivity.class).getName(), i.getComponent().getClassName());
        assertEquals(left - 1, Global.p.totalRemaining);
        assertEquals("  800", GameActivity.getScoreLineText(Global.scoreline).getText().toString());
        assertEquals("800 POINTS", Device.text(ga.textRow[0], R.id.pointsText));
        icon(0, 0, false);
        n = g.levelsArray[1];
        // Failing slot 1 after 3 tries at -300 with 2 cats lost gives 800 - 300 = 500 and 2 dead
        // cats in round 0. The slot gets a different puzzle with its icon on again.
        play(1, false, 3, -300, 2);
        assertEquals("  500", GameActivity.getScoreLineText(Global.scoreline).getText().toString());
        assertEquals(2, deadShown(0));
        assertEquals(View.VISIBLE, ga.imageRow[0].findViewById(R.id.wrongView2).getVisibility());
        assertNotEquals(n, g.levelsArray[1]);
        icon(0, 1, true);
        // Each prefix opens its own screen.
        for (c = 1; c < 15; c++) {
            // Puts the first puzzle of category c into slot 0 and calls onCompletion directly to
            // start the screen for currentPuzzleIndex 0.
            g.levelsArray[0] = Global.p.getPuzzleName(Global.p.dbarray[c].optJSONObject(0));
            g.currentPuzzleIndex = 0;
            ga.onCompletion(null);
            assertEquals((c < 9 ? SCREEN[c] : EightAnsActivity.class).getName(),
                shadowOf(ga).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void shuffle() {
        menu();
        name(start(0), 3);
        // Slot 0 is solved first, so each shuffle must keep it and replace only the four open
        // slots.
        play(0, true, 0, 700, 0);
        // k is the number of shuffles left after each press (2, 1, 0), shown as button_shuffle{k};
        // after the third press the button is disabled.
        for (int k = 2; k >= 0; k--) {
            String[] old = g.levelsArray.clone();
            ga.shuffleButton.performClick();
            Device.idle(2000);
            assertEquals(old[0], g.levelsArray[0]);
            for (int s = 1; s < 5; s++) {
                assertNotEquals(old[s], g.levelsArray[s]);
                icon(0, s, true);
            }
            assertEquals("button_shuffle" + k + "_2x", ctx.getResources().getResourceEntryName(res(ga.shuffleButton)));
        }
        assertFalse(ga.shuffleButton.isEnabled());
    }

    @Test
    public void endOfRound() throws Exception {
        menu();
        name(start(0), 3);
        // Each round: five solves at 600 make 3000, plus a cat bonus of 900 makes 3900. After
        // round r the score is (r + 1) * 3900; for example, 15600 after the fourth round.
        for (int r = 0; r < 5; r++) {
            for (int s = 0; s < 5; s++)
                play(s, true, 0, 600, 0);
            View e = popup().getContentView();
            assertEquals("ROUND " + (r + 1) + " COMPLETE!", Device.text(e, R.id.roundText));
            // Polls up to 50 times, sleeping 100 ms of real time and idling 400 ms of looper time,
            // until Continue shows; if it never does, the assertions below fail.
            for (int k = 0; k < 50 && ga.continueButton.getVisibility() != View.VISIBLE; k++) {
                Thread.sleep(100);
                Device.idle(400);
            }
            assertEquals("CAT BONUS: 900", Device.text(e, R.id.bonusText));
            assertEquals((r + 1) * 3900, g.score);
            e.findViewById(R.id.continueButton).performClick();
            Device.idle(2000);
            assertEquals(r + 1, g.currentRound);
            // Only rounds 0 to 3 have a next row of icons to check.
            if (r < 4)
                icon(r + 1, 0, true);
        }
        // Left and resumed before the cat scene: the board comes back as it was.
        ga.homeButton.performClick();
        Device.idle(400);
        // The board is torn down and the menu resumed, so Start finds the saved game and the
        // positive button restores it.
        board.pause().stop().destroy();
        menu.resume();
        open(start(AlertDialog.BUTTON_POSITIVE));
        // After five rounds the cat-scene button is enabled and shuffle is disabled.
        assertTrue(ga.catSceneButton.isEnabled());
        assertFalse(ga.shuffleButton.isEnabled());
        ga.catSceneButton.performClick();
        PopupWindow curtains = popup();
        assertTrue(curtains.isShowing());
        assertNotNull(curtains.getContentView().findViewById(R.id.imageView2));
        // After 700 ms the curtains popup has closed and CatSceneActivity has been requested.
        Device.idle(700);
        assertFalse(curtains.isShowing());
        Intent i = shadowOf(ga).getNextStartedActivity();
        assertEquals(CatSceneActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(Global.p.getPuzzleName(g.currentPuzzle).startsWith("SCENE"));
        // Returning from the cat scene shows the results panel: 5 rounds and 25 puzzles played,
        // with the cat-scene button disabled.
        shadowOf(ga).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, ((View) ga.scroll.findViewById(R.id.postScoreButton).getParent()).getVisibility());
        assertEquals("5", Device.text(ga.scroll, R.id.roundsCompletedVal));
        assertEquals("25", Device.text(ga.scroll, R.id.puzzlesPlayedVal));
        assertFalse(ga.catSceneButton.isEnabled());
    }

    @Test
    public void gameOver() {
        menu();
        name(start(0), 1);
        // Nine cats are lost over these four puzzles (1 + 3 + 3 + 2), which ends the game. The
        // score is 900 - 300 - 300 - 200 = 100.
        play(0, true, 1, 900, 1);
        play(1, false, 3, -300, 3);
        play(1, false, 3, -300, 3);
        // A save exists during play and is gone once the game is over.
        assertTrue(g.hasRestore(ctx));
        play(1, false, 2, -200, 2);
        View p = (View) ga.scroll.findViewById(R.id.postScoreButton).getParent();
        assertEquals(View.VISIBLE, p.getVisibility());
        // One solve on tries 1 counts as correct on the second try, and three failures count as
        // not completed, out of 4 played.
        String[] want = {"100", "0", "0", "4", "0", "1", "0", "3"};
        int[] ids = {R.id.finalScoreVal, R.id.roundsCompletedVal, R.id.survivingCatsVal, R.id.puzzlesPlayedVal,
            R.id.correctOn1stTryVal, R.id.correctOn2ndTryVal, R.id.correctOn3rdTryVal, R.id.puzzlesNotCompletedVal};
        for (int k = 0; k < 8; k++)
            assertEquals(want[k], Device.text(p, ids[k]));
        assertFalse(g.hasRestore(ctx));
        // The difficulty-1 list leads with Tom's 100 under both values of the second flag; the
        // difficulty-3 list stays empty.
        assertEquals(100, Global.p.getHighScores(false, true, 1).optJSONObject(0).optInt("Score"));
        assertEquals("Tom", Global.p.getHighScores(false, false, 1).optJSONObject(0).optString("Name"));
        assertEquals(0, Global.p.getHighScores(false, true, 3).length());
    }

    @Test
    public void saveAndResume() {
        menu();
        name(start(0), 2);
        // 900 then -300 leaves 600, with 7 of 9 cats and 2 dead in round 0; slot 2 is the only
        // icon off.
        play(2, true, 0, 900, 0);
        play(0, false, 3, -300, 2);
        // The slot names are kept to compare them after resuming.
        String[] names = g.levelsArray.clone();
        ga.homeButton.performClick();
        Device.idle(400);
        assertTrue(ga.isFinishing());
        board.pause().stop().destroy();
        menu.resume();
        open(start(AlertDialog.BUTTON_POSITIVE));
        assertArrayEquals(names, g.levelsArray);
        assertEquals("  600", GameActivity.getScoreLineText(Global.scoreline).getText().toString());
        assertEquals("600 POINTS", Device.text(ga.textRow[0], R.id.pointsText));
        assertEquals(7, lives());
        assertEquals(2, deadShown(0));
        for (int s = 0; s < 5; s++)
            icon(0, s, s != 2);
        board.pause().stop().destroy();
        menu.resume();
        // The negative button leads through NameActivity to a new game with score 0 and 9 lives.
        name(start(AlertDialog.BUTTON_NEGATIVE), 2);
        assertEquals(0, g.score);
        assertEquals(9, lives());
    }

    @Test
    public void saveRestoreRoundTrip() {
        Device.powerOn();
        // b is a fresh Game, so every value it shows after restoreGame must come from what a
        // saved. Before any save, hasRestore and restoreGame both report false.
        Game a = new Game(), b = new Game();
        assertFalse(b.hasRestore(ctx));
        assertFalse(b.restoreGame(ctx));
        a.difficulty = 2; a.lives = 5; a.currentRound = 3; a.levelsArray[15] = "MISC_2"; a.score = 1234;
        a.levelCounter = 2; a.shuffle = 1; a.rndScore[1] = 7; a.rndDead[3] = 4; a.correctInTries[2] = 3;
        a.notCompleted = 2; a.currentRoundDone[4] = true; a.currentPuzzleIndex = 17;
        a.currentPuzzleCorrect = true; a.currentPuzzleTries = 2; a.currentPuzzleCorrectAnswerScore = 600;
        a.currentPuzzleScore = 500;
        a.saveGame(ctx);
        assertTrue(b.hasRestore(ctx));
        assertTrue(b.restoreGame(ctx));
        assertArrayEquals(new int[] {2, 5, 3, 1234, 2, 1, 2, 17, 2, 600, 500},
            new int[] {b.difficulty, b.lives, b.currentRound, b.score, b.levelCounter, b.shuffle,
                b.notCompleted, b.currentPuzzleIndex, b.currentPuzzleTries,
                b.currentPuzzleCorrectAnswerScore, b.currentPuzzleScore});
        assertArrayEquals(a.levelsArray, b.levelsArray);
        assertArrayEquals(a.rndScore, b.rndScore);
        assertArrayEquals(a.rndDead, b.rndDead);
        assertArrayEquals(a.correctInTries, b.correctInTries);
        assertArrayEquals(a.currentRoundDone, b.currentRoundDone);
        assertTrue(b.currentPuzzleCorrect);
        // After deleteGame, even a new Game finds nothing to restore.
        b.deleteGame(ctx);
        assertFalse(b.hasRestore(ctx));
        assertFalse(new Game().restoreGame(ctx));
    }

    /** Cats lost on a puzzle: its tries beyond the difficulty's free ones (difficulty - 1). */
    @Test
    public void catsLostPerDifficulty() {
        menu();
        name(start(0), 1);
        // difficulty, correct, tries, slot, dead cats in the round after it
        int[][] steps = {{1, 0, 3, 4, 3}, {1, 1, 2, 0, 5}, {2, 0, 3, 4, 7}, {2, 1, 1, 1, 7},
            {2, 1, 2, 2, 8}, {3, 0, 3, 4, 9}, {3, 1, 2, 3, 9}, {3, 0, 0, 4, 9}};
        // Trace of the rule: difficulty 1 loses 3 then 2 (3, 5); difficulty 2 loses 3 - 1, 1 - 1
        // and 2 - 1 (7, 7, 8); difficulty 3 loses 3 - 2, then nothing (9, 9, 9).
        for (int[] t : steps) {
            g.difficulty = t[0];
            g.currentPuzzleCorrect = t[1] == 1;
            g.currentPuzzleTries = t[2];
            g.currentPuzzleIndex = t[3];
            // The result is delivered straight to the board, which takes the outcome from the
            // fields set on g.
            ga.onActivityResult(0, Activity.RESULT_CANCELED, null);
            Device.idle(1600);
            assertEquals(t[4], g.rndDead[0]);
        }
        assertEquals(9, deadShown(0));
        // correctInTries is indexed by tries: tries 1 was solved once and tries 2 three times. The
        // four failures are counted as not completed.
        assertArrayEquals(new int[] {0, 1, 3}, g.correctInTries);
        assertEquals(4, g.notCompleted);
    }

    /** Puzzles played: whole rounds, this round's solved ones and every failed one. */
    @Test
    public void resultsPuzzlesPlayed() {
        menu();
        name(start(0), 3);
        g.currentRound = 2;
        g.levelCounter = 3;
        g.notCompleted = 4;
        // Two whole rounds make 10, plus 3 this round plus 4 failed, giving 17. showResults(false)
        // adds no difficulty-3 high score.
        ga.showResults(false);
        assertEquals("17", Device.text(ga.scroll, R.id.puzzlesPlayedVal));
        assertEquals("2", Device.text(ga.scroll, R.id.roundsCompletedVal));
        assertEquals(0, Global.p.getHighScores(false, true, 3).length());
    }
}
