/*
 * Tests of each puzzle screen's own behaviour. Each opens a puzzle by name from the loaded
 * databases, the way the board does, then checks what that screen shows and how it is solved.
 * open() rebuilds the game state and starts the activity under the static controller ctl. close()
 * pauses it so its clock thread stops, and PuzzleRulesTest shares both. Every sound the app loads
 * is recorded in sounds and reported as lasting 300 ms, so Device.idle(400) outlasts any one sound
 * and played() can tell which sounds were loaded.
 */
package com.melletor.MovieCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One job per puzzle screen, each opened from the real databases as the board opens it. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleScreensTest {
    /**
     * The puzzle activity under test now, reached through static import by PuzzleRulesTest as
     * well; null once close() has run.
     */
    static ActivityController<? extends PuzzleActivity> ctl;
    /**
     * Concurrent list, since it is filled by the media info callback and read by played() while
     * the clock thread may also be running.
     */
    static final List<DataSource> sounds = new CopyOnWriteArrayList<>();

    /** The board's part: a new game, its score line, then a tap on puzzle name. */
    @SuppressWarnings("unchecked")
    static <T extends PuzzleActivity> T open(Class<T> cls, String name, int difficulty) {
        // A new power-on resets the device before each puzzle, so one test can open several in a
        // row.
        Device.powerOn();
        sounds.clear();
        // Every data source asked about is recorded and given a 300 ms length with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        Activity splash = Device.launch();
        // The game, difficulty, score line and current puzzle are all set before setup(), which
        // runs the activity's create, start and resume.
        Global.g = new Game();
        Global.g.difficulty = difficulty;
        Global.scoreline = (LinearLayout) splash.getLayoutInflater().inflate(R.layout.scoreline1, null);
        // Slot 0 of the level list and index 0 both name this puzzle, as if the board had just
        // tapped it.
        Global.g.levelsArray[0] = name;
        Global.g.currentPuzzleIndex = 0;
        Global.g.currentPuzzle = Global.p.getPuzzleByName(name);
        ctl = Robolectric.buildActivity(cls, new Intent()).setup();
        return (T) ctl.get();
    }

    @After
    public void leave() {
        close();
    }

    /** Leaving stops the puzzle clock's thread. */
    static void close() {
        // A finished puzzle (Continue pressed) is left alone; a running one is paused, which stops
        // its clock thread.
        if (ctl != null && !ctl.get().isFinishing())
            ctl.pause();
        ctl = null;
    }

    /** Lets the clock thread tick for ms of real time, then runs what it posted. */
    static void tick(long ms) throws InterruptedException {
        // Real sleep, since the clock runs on its own thread; the idle then runs what that thread
        // posted to the main looper.
        Thread.sleep(ms);
        Device.idle(10);
    }

    /** Waits up to 5 s of real time for the clock thread to bring c about. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // At most 50 rounds of 100 ms, about 5 s; it returns without failing, so callers assert
        // the condition afterwards.
        for (int i = 0; i < 50 && !c.getAsBoolean(); i++)
            tick(100);
    }

    static boolean played(int raw) {
        // True if the sound was loaded at any point since open(), not only at the moment of the
        // call.
        return sounds.contains(Device.media(raw));
    }

    static String q(String key) {
        // Empty string when the puzzle has no such key.
        return Global.g.currentPuzzle.optString(key);
    }

    static Button find(PuzzleActivity a, String text) {
        for (Button b : a.buttons)
            if (b.getText().toString().equals(text))
                return b;
        // The message names the text no button showed.
        throw new AssertionError(text);
    }

    static ColorFilter filter(View v) {
        // Buttons' backgrounds are nine-patches; the filter is null when the button is not tinted.
        return ((NinePatchDrawable) v.getBackground()).getPaint().getColorFilter();
    }

    static boolean tinted(View v, int color) {
        // Compared by equality with a freshly built SRC_ATOP filter of the same colour.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(filter(v));
    }

    static int resId(Drawable d) {
        // 0 when the drawable was not made from a resource, as for the MISC background.
        return shadowOf(d).getCreatedFromResId();
    }

    static View answer(PuzzleActivity a, int id) {
        return a.answerPopup.getContentView().findViewById(id);
    }

    /**
     * Show/Hide Answers lies whole and outside the band that the choices popup takes its touches
     * in: full width, the popup's height centred on the screen and 10 dp low, as
     * handleShowChoicesButton shows it.
     */
    static void assertOutsideChoices(PuzzleActivity a) {
        Device.assertWhole(a.showChoicesButton);
        // Band top is half the spare height below the popup plus 10 dp. For example, an 800 px
        // screen with a 400 px popup starts the band at 200 px plus 10 dp in pixels.
        int h = a.choicesPopup.getHeight(), top = (Global.screenHeight - h) / 2 + Global.dpToPx(a, 10);
        assertFalse(Rect.intersects(Device.rect(a.showChoicesButton), new Rect(0, top, Global.screenWidth, top + h)));
    }

    /** Shows the choices popup, picks the right one and waits out the sound. */
    static void solve(PuzzleActivity a) {
        a.showChoicesButton.performClick();
        assertTrue(a.choicesPopup.isShowing());
        // Checked while the popup is up, which is when the button must stay reachable.
        assertOutsideChoices(a);
        a.buttons[a.correctAnswer].performClick();
        // Outlasts the 300 ms success sound so the answer popup is shown.
        Device.idle(400);
        assertTrue(a.answerPopup.isShowing());
    }

    @Test
    public void eightAnswersShuffledWithTheCategoryBackground() {
        // One puzzle per category, each paired by index with its expected background; MISC expects
        // none (0).
        String[] names = {"MISC_1", "ACTION_1", "CHICK_1", "COMEDY_1", "SCIFI_1", "AWARD_1"};
        int[] backs = {0, R.drawable.background_blue, R.drawable.background_pink,
            R.drawable.background_orange, R.drawable.background_gray, R.drawable.background_red};
        for (int i = 0; i < names.length; i++) {
            EightAnsActivity a = open(EightAnsActivity.class, names[i], 2);
            assertEquals(a.getString(Global.g.currentPuzzle, "question"), a.headerText.getText().toString());
            HashSet<String> shown = new HashSet<>();
            // Buttons are shuffled, so only the set of labels is compared, plus the one at
            // correctAnswer.
            for (Button b : a.buttons)
                shown.add(b.getText().toString());
            assertEquals(new HashSet<>(Arrays.asList(q("answer"), q("option2"), q("option3"), q("option4"),
                q("option5"), q("option6"), q("option7"), q("option8"))), shown);
            assertEquals(q("answer"), a.buttons[a.correctAnswer].getText().toString());
            assertEquals(backs[i], resId(a.choices.getBackground()));
            // Closing each puzzle stops its clock before the next open.
            close();
        }
    }

    @Test
    public void whichThreeIsSolvedByTheThreeRightOnes() {
        WhichThreeActivity a = open(WhichThreeActivity.class, "THREE_1", 2);
        assertEquals(q("question"), a.headerText.getText().toString());
        for (String k : new String[] {"answer1", "answer2", "answer3"}) {
            // The popup appears only after the third right answer, not before.
            assertNull(a.answerPopup);
            find(a, q(k)).performClick();
            assertTrue(tinted(find(a, q(k)), 0xFF00FF00));
            Device.idle(400);
        }
        // Once all three are found, the puzzle counts as correct and the wrong choices are
        // disabled.
        assertTrue(find(a, q("wrong1")).isEnabled() == false && Global.g.currentPuzzleCorrect);
        assertEquals("      600", Device.text(a.answerPopup.getContentView(), R.id.correctScoreVal));
        assertEquals(q("answer3"), Device.text(answer(a, R.id.answerFrame), R.id.textView3));
    }

    @Test
    public void matchMakerPairsLeftWithRight() {
        MatchActivity a = open(MatchActivity.class, "MATCH_1", 3);
        Button l1 = find(a, q("left1")), l2 = find(a, q("left2")), r2 = find(a, q("right2"));
        // Colour of a selected but not yet paired button.
        int selected = a.getResources().getColor(R.color.greenyellow);
        l1.performClick();
        assertTrue(tinted(l1, selected));
        // Selecting a second left button moves the selection: the first loses its tint.
        l2.performClick();
        assertTrue(tinted(l2, selected) && filter(l1) == null);
        // Clicking the selected button again clears the selection.
        l2.performClick();
        assertNull(filter(l2));
        l1.performClick();
        // left1 with right2 is a wrong pair: both turn red and one try is counted.
        r2.performClick();
        assertTrue(tinted(l1, 0xFFFF0000) && tinted(r2, 0xFFFF0000));
        assertEquals(1, Global.g.currentPuzzleTries);
        Device.idle(400);
        // The red tint is cleared after the wait.
        assertNull(filter(r2));
        // Pairs each left with its right; the wait outlasts each match sound.
        for (int i = 1; i <= 4; i++) {
            find(a, q("left" + i)).performClick();
            find(a, q("right" + i)).performClick();
            Device.idle(400);
        }
        assertEquals(View.INVISIBLE, l1.getVisibility());
        // The correct-answer score is 600 here even after the wrong pair.
        assertEquals(600, Global.g.currentPuzzleCorrectAnswerScore);
        assertEquals(q("right4"), Device.text(answer(a, R.id.answerFrame), R.id.right4));
        Device.assertWhole(a.continueButton, answer(a, R.id.answerBox));
        Device.assertPictureWhole(a.continueButton);
    }

    @Test
    public void dvdChaptersSlideInAndChoicesToggle() throws Exception {
        DvdActivity a = open(DvdActivity.class, "DVD_1", 2);
        // After the first clock tick has had time to run, only the first chapter has slid in.
        tick(100);
        Device.idle(400);
        assertEquals(q("chapt1"), a.dvdText[0].getText().toString());
        assertEquals("", a.dvdText[1].getText().toString());
        // The button toggles: its image reads "hide answers" while the choices show and "show
        // answers" after a second click.
        a.showChoicesButton.performClick();
        assertEquals(R.drawable.button_hideanswers, resId(a.showChoicesButton.getDrawable()));
        a.showChoicesButton.performClick();
        assertFalse(a.choicesPopup.isShowing());
        assertEquals(R.drawable.button_showanswers, resId(a.showChoicesButton.getDrawable()));
        solve(a);
        assertEquals(q("extrainfo"), Device.text(answer(a, R.id.answerFrame), R.id.textView2));
    }

    @Test
    public void doubleFeatureAnswerListsBothMoviesAndCloses() {
        DoubleFeatureActivity a = open(DoubleFeatureActivity.class, "DOUBLE_1", 2);
        assertNotNull(((ImageView) a.findViewById(R.id.imageView1)).getDrawable());
        solve(a);
        View f = answer(a, R.id.answerFrame);
        assertEquals(q("answer") + q("movie1") + q("movie2"),
            Device.text(f, R.id.textView1) + Device.text(f, R.id.textView2) + Device.text(f, R.id.textView3));
        a.closeButton.performClick();
        assertEquals(View.INVISIBLE, answer(a, R.id.answerBox).getVisibility());
    }

    @Test
    public void screeningRoomShowsItsPicture() {
        ScreeningRoomActivity a = open(ScreeningRoomActivity.class, "SCREEN_1", 2);
        assertEquals(R.drawable.background_screeningroom_2x, resId(a.root.getBackground()));
        assertNotNull(((ImageView) a.findViewById(R.id.imageView1)).getDrawable());
        solve(a);
        assertEquals(q("answer"), Device.text(answer(a, R.id.answerFrame), R.id.textView1));
    }

    @Test
    public void dressingRoomShowsAllPicturesOnceSolved() throws Exception {
        DressingRoomActivity a = open(DressingRoomActivity.class, "DRESS_1", 2);
        tick(100);
        Device.idle(400);
        assertEquals(View.VISIBLE, a.dress1.getVisibility());
        assertNotNull(a.dress1.getDrawable());
        // Before solving, only the first picture is loaded.
        assertNull(a.dress2.getDrawable());
        solve(a);
        assertNotNull(a.dress2.getDrawable());
        assertNotNull(a.dress3.getDrawable());
        assertEquals(View.VISIBLE, a.dress3.getVisibility());
    }

    @Test
    public void clueCardsFlipAndEachExtraFlipCosts100() throws Exception {
        ClueCardsActivity a = open(ClueCardsActivity.class, "CLUE_1", 2);
        JSONObject o = Global.g.currentPuzzle;
        // Cards start on their category side; index 5 is checked.
        assertEquals(o.getJSONArray("categories").getString(5), a.clueText[5].getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView2).getVisibility());
        Device.assertWhole(a, R.id.showchoices, R.id.creamcat, R.id.browncat, R.id.graycat, R.id.whitecat, R.id.blackcat, R.id.orangecat);
        // browncat flips card 1 and shows an extra picture.
        a.findViewById(R.id.browncat).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageView2).getVisibility());
        assertEquals(o.getJSONArray("flipside").getString(1), a.clueText[1].getText().toString());
        // Flips made so far: brown, cream, orange.
        a.findViewById(R.id.creamcat).performClick();
        a.findViewById(R.id.orangecat).performClick();
        solve(a);
        // With three flips the answer scores 400 instead of 600, so two of them cost 100 each and
        // one was free.
        assertEquals("      400", Device.text(a.answerPopup.getContentView(), R.id.correctScoreVal));
    }

    @Test
    public void catChatRevealsLinesBesideTheSpeakersCats() throws Exception {
        CatChatActivity a = open(CatChatActivity.class, "CHAT_3", 2);
        assertEquals(R.drawable.catchat_cat_pink_2x, resId(((ImageView) a.findViewById(R.id.cat1)).getDrawable()));
        assertEquals(R.drawable.catchat_cat_blue_2x, resId(((ImageView) a.findViewById(R.id.cat2)).getDrawable()));
        // A short line from the first speaker with false picks the small pink bubble.
        assertEquals(R.drawable.catchat_bubble_pink_1a_2x, a.getBubble(a.chatText[0], "Hi", false));
        // A 2000-character line with true picks the largest blue bubble.
        assertEquals(R.drawable.catchat_bubble_blue_3_2x, a.getBubble(a.chatText[0], new String(new char[2000]).replace('\0', 'w'), true));
        // 1.2 s of real time reveals only the first line; the second is still empty.
        tick(1200);
        assertEquals(a.getString(Global.g.currentPuzzle.getJSONArray("lines"), 0), a.chatText[0].getText().toString());
        assertEquals("", a.chatText[1].getText().toString());
        solve(a);
        assertEquals(a.getString(Global.g.currentPuzzle.getJSONArray("lines"), 3), a.chatText[3].getText().toString());
        assertEquals(q("answer"), ((TextView) ((android.view.ViewGroup) answer(a, R.id.answerFrame)).getChildAt(0)).getText().toString());
    }
}
