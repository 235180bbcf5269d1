/*
 * Robolectric tests of the menu screens reached from the main menu: name and difficulty entry, How
 * to Play tabs, About, and sound levels. Each test starts a screen with open(), which clicks a
 * menu button, lets the click sound play out, takes the activity the menu started and pauses the
 * menu. The test then works the screen's views and checks the "GamePrefs" preferences, Global
 * fields and the states of the shadowed media players. home() leaves a screen the same way, and
 * setUp powers the device on before every test.
 */
package com.melletor.MovieCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Menu screens: name and difficulty, how to play, about, sound options. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Before
    public void setUp() {
        Device.powerOn();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
    }

    /** Clicks a menu button and opens the screen it starts after its beep; the menu pauses. */
    static Activity open(Activity menu, int id) {
        menu.findViewById(id).performClick();
        // 400 ms of idling outlasts the click sound, so the screen switch queued behind it has
        // happened before follow() looks for it.
        Device.idle(400);
        Activity a = Device.follow(menu);
        // Pausing by hand stands in for the system pausing the screen that is left behind.
        pause(menu);
        // The shared menu music must still be playing once the new screen is up, so opening a menu
        // screen neither stops it nor leaves it unstarted.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Global.mp).getState());
        return a;
    }

    static void pause(Activity a) {
        new Instrumentation().callActivityOnPause(a);
    }

    /** Clicks Home, lets its sound end; the screen closes and pauses. */
    static void home(Activity a, int id) {
        a.findViewById(id).performClick();
        Device.idle(400);
        // Home finishes the screen instead of starting a new one; the name test also checks that
        // no activity was started.
        assertTrue(a.isFinishing());
        pause(a);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Picks a difficulty spinner position; the short idle lets the selection listener run, which
     * updates the lives text and saves the choice.
     */
    static void select(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(position);
        Device.idle(50);
    }

    static int play(Activity a) {
        a.findViewById(R.id.button1).performClick();
        // The menu music is dropped as soon as Play is clicked: Global.mp is already null before
        // any idling.
        assertNull(Global.mp);
        Device.idle(400);
        assertEquals(GameActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The game's difficulty counts the other way from the spinner: position 2 gives 1,
        // position 1 gives 2 and position 0 gives 3, as the two tests below check.
        return Global.g.difficulty;
    }

    @Test
    public void nameScreenShowsSavesAndPlays() {
        Activity n = open(Device.mainMenu(), R.id.startbutton);
        assertTrue(n instanceof NameActivity);
        EditText name = n.findViewById(R.id.editText1);
        // A first visit with nothing saved shows an empty name, spinner position 0 and the
        // one-life text.
        assertEquals("", name.getText().toString());
        assertEquals(0, ((Spinner) n.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(n.getString(R.string.OfOneCatLifePerPuzzle), text(n, R.id.difficultyText3));
        // Characters go in one at a time at the cursor, as typing would. The '-' is refused while
        // the space and digits stay, so "Bo b-2" is later saved as "Bo b2".
        for (char c : "Bo b-2".toCharArray())
            name.getText().insert(name.getSelectionEnd(), String.valueOf(c));
        select(n, 2);
        assertEquals(n.getString(R.string.OfThreeCatLivesPerPuzzle), text(n, R.id.difficultyText3));
        // The spinner choice is stored as soon as it is made, before Home is pressed.
        assertEquals(2, prefs().getInt("Difficulty", -1));
        home(n, R.id.imageButton1);
        // The name reaches the preferences only once the screen is left through Home.
        assertEquals("Bo b2", prefs().getString("Name", null));
        assertNull(shadowOf(n).getNextStartedActivity());

        n = open(Device.mainMenu(), R.id.startbutton);
        // Reopening restores both the saved name and the saved spinner position.
        assertEquals("Bo b2", text(n, R.id.editText1));
        assertEquals(2, ((Spinner) n.findViewById(R.id.spinner1)).getSelectedItemPosition());
        // Held here because play() clears Global.mp; the reference lets the next lines check that
        // the old player was released (END state).
        MediaPlayer music = Global.mp;
        assertEquals(1, play(n));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void nameScreenRules() {
        Activity n = open(Device.mainMenu(), R.id.startbutton);
        EditText name = n.findViewById(R.id.editText1);
        // A whole chunk containing a refused character is dropped at once: "Al-1" leaves nothing
        // behind, while "Zoé 9", with an accented letter and a space, is kept.
        name.getText().append("Al-1");
        name.getText().append("Zoé 9");
        assertEquals("Zoé 9", name.getText().toString());
        select(n, 1);
        assertEquals(n.getString(R.string.OfTwoCatLivesPerPuzzle), text(n, R.id.difficultyText3));
        // Spinner position 1 becomes difficulty 2.
        assertEquals(2, play(n));
        n = open(Device.mainMenu(), R.id.startbutton);
        select(n, 0);
        assertEquals(n.getString(R.string.OfOneCatLifePerPuzzle), text(n, R.id.difficultyText3));
        assertEquals(3, play(n));

        // With no game in Global.g, NameActivity finishes during create and starts CatActivity
        // instead of showing its form.
        Global.g = null;
        n = Robolectric.buildActivity(NameActivity.class).create().get();
        assertTrue(n.isFinishing());
        assertEquals(CatActivity.class.getName(),
            shadowOf(n).getNextStartedActivity().getComponent().getClassName());
    }

    static int tab(Activity h) {
        // Resource id the tab strip image was loaded from; it tells which tab is selected.
        return shadowOf(((ImageView) h.findViewById(R.id.tabImage)).getDrawable()).getCreatedFromResId();
    }

    static String frame(Activity h) {
        FrameLayout f = h.findViewById(R.id.helpFrame);
        // Each tab swaps its content in, so the help frame holds exactly one child at a time.
        assertEquals(1, f.getChildCount());
        View v = f.getChildAt(0);
        // Content is either a TextView itself or a FrameLayout whose first child is the TextView.
        if (!(v instanceof TextView))
            v = ((FrameLayout) v).getChildAt(0);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void howToPlayTabsSwapStripAndContent() {
        Activity h = open(Device.mainMenu(), R.id.helpbutton);
        assertTrue(h instanceof HelpActivity);
        assertEquals(R.drawable.htp_button_overview_2x, tab(h));
        assertTrue(frame(h).contains("nine Cat Lives"));
        Device.assertWhole(h, R.id.overviewButton, R.id.difficultyButton, R.id.buttonsButton, R.id.puzzlesButton, R.id.homeButton);
        // Pairs of tab button id and the strip image it must show. Overview comes last, so the
        // loop ends back on the first tab.
        int[][] tabs = {
            {R.id.difficultyButton, R.drawable.htp_button_levels_2x},
            {R.id.buttonsButton, R.drawable.htp_button_buttons_2x},
            {R.id.puzzlesButton, R.drawable.htp_button_puzzle_2x},
            {R.id.overviewButton, R.drawable.htp_button_overview_2x}};
        // A phrase from each tab's text, in the same order as tabs.
        String[] words = {"MEDIUM:", "SHUFFLE:", "WHICH THREE:", "nine Cat Lives"};
        for (int i = 0; i < 4; i++) {
            h.findViewById(tabs[i][0]).performClick();
            assertEquals(tabs[i][1], tab(h));
            assertTrue(frame(h).contains(words[i]));
        }
        home(h, R.id.homeButton);

        // The main menu's music now fails to load, so open() cannot be used: its check that the
        // music has started would fail.
        ShadowMediaPlayer.addException(Device.media(R.raw.music_mainmenu), new IOException("no music"));
        Activity m = Device.mainMenu();
        m.findViewById(R.id.helpbutton).performClick();
        Device.idle(400);
        h = Device.follow(m);
        pause(m);
        // After the failed load, no music player is kept, and the help screen still opens and
        // closes normally.
        assertNull(Global.mp);
        home(h, R.id.homeButton);
    }

    @Test
    public void aboutShowsCopyright() {
        Activity a = open(Device.mainMenu(), R.id.aboutButton);
        assertTrue(a instanceof AboutActivity);
        // The About text is compared exactly, symbol included.
        assertEquals("© Copyright 2011", text(a, R.id.copyrightText));
        home(a, R.id.homeButton);
    }

    /**
     * Presses and lifts the finger at one x, 5 px down, 50 ms apart. The seek bar jumps to that
     * spot, and the progress it ends at is returned.
     */
    static int release(SeekBar s, float x) {
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        return s.getProgress();
    }

    @Test
    public void soundOptionsSetAndSaveLevels() {
        // Stored levels are set before the screen opens, so the bars must start at 40 and 70.
        prefs().edit().putInt("SoundEffectsLevel", 40).putInt("MusicLevel", 70).commit();
        Activity s = open(Device.mainMenu(), R.id.soundButton);
        SeekBar effects = s.findViewById(R.id.seekBar1), music = s.findViewById(R.id.seekBar2);
        assertEquals(40, effects.getProgress());
        assertEquals(70, music.getProgress());
        // A press at a fifth of the width moves the effects bar off 40. Only the effects level
        // changes; the music value stays 70.
        int e = release(effects, effects.getWidth() * 0.2f);
        assertNotEquals(40, e);
        assertEquals(e, Global.soundEffectsVal);
        assertEquals(70, Global.musicVal);
        // Music stream volume 10 of its maximum 15; the player's volume scales the bar's
        // percentage by that share.
        Global.am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        assertEquals(15, Global.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int m = release(music, music.getWidth() * 0.5f);
        assertNotEquals(70, m);
        assertEquals(m, Global.musicVal);
        // Player volume is stream volume times level over 100, over the maximum. For example, a
        // level of 50 gives 10 × 50 / 100 / 15 ≈ 0.333.
        assertEquals(10 * m / 100f / 15, shadowOf(Global.mp).getLeftVolume(), 0.001f);
        home(s, R.id.homeButton);

        // After a new power-on and launch, both Global levels match the ones set by the drags, so
        // they were saved and read back.
        Device.powerOn();
        Device.launch();
        assertEquals(e, Global.soundEffectsVal);
        assertEquals(m, Global.musicVal);
    }
}
