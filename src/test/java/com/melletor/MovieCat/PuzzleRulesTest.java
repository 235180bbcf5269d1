/*
 * Rules shared by every puzzle screen, each tested once on an eight-answer puzzle: the clock
 * running out, the cost of misses, scoring a right answer, and leaving mid-puzzle. Each test opens
 * a puzzle through PuzzleScreensTest.open with a puzzle name and a difficulty. It then drives it
 * with clicks, real-time clock ticks and Device.idle, and checks the cats in Global.g, both score
 * lines and the answer popup. leave() closes the shared controller after each test so the clock
 * thread stops.
 */
package com.melletor.MovieCat;

import static com.melletor.MovieCat.Device.text;
import static com.melletor.MovieCat.PuzzleScreensTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules every puzzle screen shares (PuzzleActivity), each once. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleRulesTest {

    @After
    public void leave() {
        close();
    }

    static void assertDead(int life) {
        // The puzzle's own score line and the board's Global.scoreline must both show the cat at
        // index life as dead.
        for (LinearLayout line : new LinearLayout[] {ctl.get().scoreline, Global.scoreline})
            assertEquals(R.drawable.score_cat_dead, resId(GameActivity.getScoreLineLife(line, life).getDrawable()));
    }

    @Test
    public void clockRunsOutLocksButtonsTakesCatsAndShowsOutOfTime() throws Exception {
        EightAnsActivity a = open(EightAnsActivity.class, "ACTION_1", 2);
        // Only 300 ms of real time: too short for a whole second to be counted, so timeUsed is
        // still 0.
        tick(300);
        assertEquals(0, a.timeUsed);
        a.timeUsed = 21; // as if 21 seconds had gone by: the next tick is three quarters
        until(() -> played(R.raw.sfx_timerunningout));
        // The running-out warning sounds while the buttons are still enabled.
        assertTrue(played(R.raw.sfx_timerunningout) && a.buttons[0].isEnabled());
        // One second before the limit, so the next tick ends the clock.
        a.timeUsed = Global.PUZZLE_TIME - 1;
        until(() -> !a.buttons[0].isEnabled());
        // A sweep of 360 means the timer circle is drawn full once time is up.
        assertEquals(360, a.circleTimer.sweep);
        assertFalse(a.buttons[a.correctAnswer].isEnabled());
        // At difficulty 2 with no misses yet, running out leaves 7 of the 9 cats.
        assertEquals(7, Global.g.lives); // min(3 - 0 tries, 4 - difficulty 2)
        assertDead(7);
        // Idle past the 300 ms sound so the answer popup is shown.
        Device.idle(400);
        ImageView img = (ImageView) answer(a, R.id.outOfTimeImage);
        assertEquals(View.VISIBLE, img.getVisibility());
        assertEquals(R.drawable.text_outoftime_2x, resId(img.getDrawable()));
        // Running out earns no time bonus.
        assertEquals("0", text(a.answerPopup.getContentView(), R.id.timeScoreVal));
        // Built through the attribute-set constructor and drawn into a 60×60 bitmap; the test only
        // needs this to run without an exception.
        CircleTimer inflated = new CircleTimer(a, Robolectric.buildAttributeSet().build()); // as a layout makes it
        inflated.setAngle(0, 300);
        inflated.draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void missesTurnRedAndCostCatsFromTheDifficultyOnTillTheThird() {
        EightAnsActivity a = open(EightAnsActivity.class, "COMEDY_1", 2);
        View guess = a.choices.findViewById(R.id.guessAgainImage);
        Button[] wrong = new Button[3];
        for (int i = 0; i < 3; i++) {
            // Offsets 1 to 3 from the right answer, modulo 8, pick three distinct wrong buttons
            // that wrap past the end of the array.
            wrong[i] = a.buttons[(a.correctAnswer + 1 + i) % 8];
            wrong[i].performClick();
            assertTrue(tinted(wrong[i], 0xFFFF0000) && !wrong[i].isEnabled());
            // At difficulty 2 the first miss still leaves 9 cats, the second 8 and the third 7.
            assertEquals(9 - i, Global.g.lives);
            assertEquals(View.VISIBLE, guess.getVisibility());
            // Each wait outlasts the 300 ms miss sound before the next click.
            Device.idle(400);
        }
        assertDead(7);
        // The third miss ends the puzzle: even the right answer is disabled and the popup is
        // shown.
        assertFalse(a.buttons[a.correctAnswer].isEnabled());
        assertTrue(a.answerPopup.isShowing());
        assertEquals(View.INVISIBLE, answer(a, R.id.outOfTimeImage).getVisibility());
        // Three misses at -100 each give -300, with no answer or time score.
        assertEquals("-300", text(a.answerPopup.getContentView(), R.id.totalScoreVal));
        assertEquals(-300, Global.g.currentPuzzleScore);

        a = open(EightAnsActivity.class, "COMEDY_2", 1);
        // One cat left: at difficulty 1 the first miss takes it, ending the game.
        Global.g.lives = 1;
        a.buttons[(a.correctAnswer + 1) % 8].performClick();
        assertEquals(0, Global.g.lives);
        assertFalse(a.buttons[a.correctAnswer].isEnabled());
        Device.idle(400);
        // The image view that shows "out of time" carries the game-over picture instead.
        assertEquals(R.drawable.text_gameover_2x, resId(((ImageView) answer(a, R.id.outOfTimeImage)).getDrawable()));
    }

    @Test
    public void rightChoiceScoresAnswerTimeAndMissesThenContinueReturnsToTheBoard() {
        EightAnsActivity a = open(EightAnsActivity.class, "MISC_1", 1);
        a.buttons[(a.correctAnswer + 1) % 8].performClick();
        // At difficulty 1 the first miss already costs a cat.
        assertEquals(8, Global.g.lives);
        Device.idle(400);
        Button right = a.buttons[a.correctAnswer];
        right.performClick();
        assertTrue(tinted(right, 0xFF00FF00));
        // A right choice disables the remaining buttons.
        assertFalse(a.buttons[(a.correctAnswer + 2) % 8].isEnabled());
        Device.idle(400);
        View p = a.answerPopup.getContentView();
        // Time bonus falls from 400 at no seconds used to 0 at 30, with integer division. For
        // example, 6 seconds used gives 400 × 24 / 30 = 320.
        int time = 400 * (30 - a.timeUsed) / 30;
        assertEquals("      600", text(p, R.id.correctScoreVal));
        assertEquals("" + time, text(p, R.id.timeScoreVal));
        assertEquals("-100", text(p, R.id.incorrectScoreVal));
        // 600 for the answer, minus 100 for the one miss, plus the time bonus. With the 320
        // example that is 820, shown on the score line as "  820" by %,5d.
        assertEquals(500 + time, Global.g.currentPuzzleScore);
        assertEquals(String.format("%,5d", 500 + time), text(a.scoreline, R.id.score));
        assertEquals(q("answer") + q("extrainfo"), text(p, R.id.textView1) + text(p, R.id.textView2));
        Device.assertWhole(a.continueButton, p.findViewById(R.id.answerBox));
        Device.assertPictureWhole(a.continueButton);
        a.continueButton.performClick();
        Device.idle(400);
        assertTrue(a.isFinishing());
        // Not the last puzzle of the game, so the closing cheer is not played.
        assertFalse(played(R.raw.sfx_ohyeah));

        a = open(EightAnsActivity.class, "MISC_2", 1);
        // Round and level counters both at 4 make this the last puzzle, so solving it must play
        // the cheer.
        Global.g.currentRound = 4; // the last puzzle of round 5
        Global.g.levelCounter = 4;
        a.buttons[a.correctAnswer].performClick();
        Device.idle(400);
        assertTrue(played(R.raw.sfx_ohyeah));
    }

    @Test
    public void leavingMidPuzzleCountsAsOutOfTimeAndComingBackShowsTheAnswer() {
        EightAnsActivity a = open(EightAnsActivity.class, "SCIFI_1", 3);
        // Pausing mid-puzzle counts as running out: at difficulty 3 that costs one cat.
        ctl.pause();
        assertEquals(8, Global.g.lives); // easy loses one cat at most
        // The popup is not built while paused; it appears only after resuming and idling.
        assertNull(a.answerPopup);
        ctl.resume();
        Device.idle(10);
        assertTrue(a.answerPopup.isShowing());
        assertEquals(0, Global.g.currentPuzzleScore);
    }
}
