package com.melletor.MovieCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The start: splash, intro and main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Device.powerOn();
    }

    static void saveLevels(int sound, int music) {
        RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE)
            .edit().putInt("SoundEffectsLevel", sound).putInt("MusicLevel", music).commit();
    }

    @Test
    public void launchLoadsPuzzlesAndLevelsThenStartsIntro() {
        Activity splash = Device.launch();
        assertNotNull(Global.p);
        assertEquals(100, Global.soundEffectsVal);
        assertEquals(100, Global.musicVal);
        Device.idle(1400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Device.idle(200);
        assertTrue(splash.isFinishing());
        assertTrue(Device.follow(splash) instanceof IntroActivity);

        saveLevels(40, 70);
        Device.launch();
        assertEquals(40, Global.soundEffectsVal);
        assertEquals(70, Global.musicVal);
    }

    static IntroActivity intro() {
        Activity splash = Device.launch();
        Device.idle(1600);
        return (IntroActivity) Device.follow(splash);
    }

    @Test
    public void introPlaysVideoThenOpensMenu() {
        IntroActivity intro = intro();
        ShadowMediaPlayer video = shadowOf(intro.mp);
        intro.surfaceCreated(((SurfaceView) intro.findViewById(R.id.surfaceView1)).getHolder());
        assertNotEquals(0, intro.getResources().getIdentifier("pimptro", "raw", intro.getPackageName()));
        assertEquals(DataSource.toDataSource(intro.getApplicationContext(),
            Uri.parse("android.resource://com.melletor.MovieCat/raw/pimptro")), video.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        new Instrumentation().callActivityOnPause(intro);
        ShadowMediaPlayer.addException(video.getDataSource(), new IllegalStateException("a phone's player takes one source"));
        SurfaceHolder back = new SurfaceView(intro).getHolder(); // the surface made on return
        intro.surfaceCreated(back);
        assertSame(back, ReflectionHelpers.getField(intro.mp, "mSurfaceHolder"));
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        assertNull(shadowOf(intro).getNextStartedActivity());
        Device.idle(400);
        assertTrue(intro.isFinishing());
        assertTrue(Device.follow(intro) instanceof MainMenuActivity);
    }

    @Test
    public void continueSkipsIntroOnce() {
        IntroActivity intro = intro();
        View cont = intro.findViewById(R.id.continueButton);
        cont.performClick();
        assertFalse(cont.isEnabled());
        assertTrue(Device.follow(intro) instanceof MainMenuActivity);
    }

    @Test
    public void menuShowsButtonsAndPlaysMusicAtSavedLevel() {
        saveLevels(100, 50);
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
            .setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        IntroActivity intro = intro();
        intro.findViewById(R.id.continueButton).performClick();
        Activity menu = Device.follow(intro);
        int[] buttons = {R.id.startbutton, R.id.helpbutton, R.id.highScoreButton,
            R.id.aboutButton, R.id.catSceneButton, R.id.soundButton};
        for (int id : buttons)
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        Device.assertWhole(menu, buttons);
        ShadowMediaPlayer music = shadowOf(Global.mp);
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertTrue(Global.mp.isLooping());
        assertEquals(10 * 0.5f / Global.maxVolume, music.getLeftVolume(), 0.001f);
    }

    @Test
    public void coldIntroAndMenuHandOverToSplash() {
        for (Class<? extends Activity> cls : java.util.List.of(IntroActivity.class, MainMenuActivity.class)) {
            Global.p = null;
            Activity a = Robolectric.buildActivity(cls).create().get();
            assertTrue(a.isFinishing());
            assertEquals(CatActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
