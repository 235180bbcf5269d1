/*
 * Robolectric tests of the cat-scene bonus puzzle, the scene gallery and the single-scene viewer.
 * bonus() resets the shared Device state and marks every scene but one done through Global.p. It
 * then puts a Game at round 5 with the remaining scene as its puzzle, starts CatSceneActivity and
 * opens its choices. The first three tests guess right, guess wrong, or recreate the screen while
 * the answer shows. The last two tests reach the gallery from the main menu and drive the viewer's
 * buttons, checking Robolectric's content resolver and started intents.
 */
package com.melletor.MovieCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CatScenesTest {
    /**
     * The six scene keys; bonus marks each one done except the one passed as keep.
     */
    static final String[] SCENES = {"SCENE01", "SCENE02", "SCENE03", "SCENE04", "SCENE05", "SCENE06"};
    /**
     * Last launched activity; asset and shows read pictures through its AssetManager, so each test
     * must set it before comparing images.
     */
    Activity a;

    /** The player has unlocked every scene but keep; the board is past round 5. */
    ActivityController<CatSceneActivity> bonus(String keep) {
        // powerOn nulls Global.p and Global.g, so the launch must come before markCatSceneDone
        // dereferences Global.p.
        Device.powerOn();
        a = Device.launch();
        for (String s : SCENES)
            if (!s.equals(keep))
                Global.p.markCatSceneDone(a, s);
        // A fresh Game at round 5 whose current puzzle comes from getCatScene; the wrong-guess
        // test shows that this returns the one scene left unmarked.
        Global.g = new Game();
        Global.g.currentRound = 5;
        Global.g.currentPuzzle = Global.p.getCatScene();
        Intent i = new Intent(a, CatSceneActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setup() runs the activity through create, start and resume, so its views exist when
        // showchoices is clicked.
        ActivityController<CatSceneActivity> c = Robolectric.buildActivity(CatSceneActivity.class, i).setup();
        c.get().findViewById(R.id.showchoices).performClick();
        PuzzleScreensTest.assertOutsideChoices(c.get());
        return c;
    }

    /**
     * Returns the first button whose label equality to text matches equal. With equal true it
     * finds the button labelled text; with false it finds the first button not labelled text, so
     * ("", false) gives the first non-empty label. Returns null when nothing matches, and the
     * caller's performClick then throws.
     */
    Button choice(CatSceneActivity c, String text, boolean equal) {
        for (Button b : c.buttons)
            if (b.getText().toString().equals(text) == equal)
                return b;
        return null;
    }

    /**
     * Decodes a named image from a's assets; a must already be set.
     */
    Bitmap asset(String name) throws Exception {
        return BitmapFactory.decodeStream(a.getAssets().open(name));
    }

    /**
     * Pixel comparison with Bitmap.sameAs; v must be an ImageView holding a BitmapDrawable, or the
     * casts throw ClassCastException.
     */
    boolean shows(View v, String name) throws Exception {
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().sameAs(asset(name));
    }

    @Test
    public void bonusPuzzleRightGuessUnlocksTheLastScene() throws Exception {
        CatSceneActivity c = bonus("SCENE02").get();
        View curtains = c.findViewById(R.id.include1);
        // The curtains layout is visible and its imageView2 carries a running animation while the
        // scene02 picture shows behind it.
        assertEquals(View.VISIBLE, curtains.getVisibility());
        assertNotNull(curtains.findViewById(R.id.imageView2).getAnimation());
        assertTrue(shows(c.findViewById(R.id.imageView1), "scene02_2x.png"));

        View pop = c.choicesPopup.getContentView();
        assertTrue(c.choicesPopup.isShowing());
        Set<String> choices = new HashSet<String>();
        // Collects all ten labels into a set, so a duplicate label shrinks it below 10 and fails
        // the check; empty labels are removed first.
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10})
            choices.add(Device.text(pop, id));
        choices.remove("");
        assertEquals(10, choices.size());

        // Jaws is the right answer for SCENE02, as the answer text asserted below confirms.
        choice(c, "Jaws", true).performClick();
        // 400 ms of main-looper time lets the posted work that opens answerPopup run.
        Device.idle(400);
        View ans = c.answerPopup.getContentView();
        assertTrue(c.answerPopup.isShowing());
        assertEquals("Jaws", Device.text(ans, R.id.answer));
        assertTrue(Device.text(ans, R.id.msg1).contains("unlocked all"));
        // A new launch runs before the count is read; 0 means all six scenes are now done.
        Device.launch();
        assertEquals(0, Global.p.numCatScenesRemaining());

        ans.findViewById(R.id.continueButton).performClick();
        Device.idle(400);
        // Continue ends the bonus screen, so it is finishing.
        assertTrue(c.isFinishing());
    }

    @Test
    public void bonusPuzzleWrongGuessPutsTheSceneBack() {
        CatSceneActivity c = bonus("SCENE03").get();
        // Any button not labelled Rocky; the assertions below show that this is a wrong guess for
        // SCENE03.
        choice(c, "Rocky", false).performClick();
        Device.idle(400);
        View ans = c.answerPopup.getContentView();
        assertEquals("INCORRECT!", Device.text(ans, R.id.correctanswer));
        // On a wrong guess the answer text is hidden and INCORRECT! shows in its place.
        assertEquals(View.GONE, ans.findViewById(R.id.answer).getVisibility());
        assertTrue(Device.text(ans, R.id.msg1).contains("put back into the pool"));
        Device.launch();
        // The missed scene returns to the pool: one remains, and getCatScene offers SCENE03 again.
        assertEquals(1, Global.p.numCatScenesRemaining());
        assertEquals("SCENE03", Global.p.getCatScene().optString("puzzleNumber"));
    }

    @Test
    public void bonusPuzzleRecreatedKeepsTheAnswerWithoutCurtains() {
        ActivityController<CatSceneActivity> c = bonus("SCENE05");
        // Any non-empty choice will do; only the answer popup matters here.
        choice(c.get(), "", false).performClick();
        Device.idle(400);
        // recreate() builds a new activity instance, so every check after it must call c.get()
        // again.
        c.recreate();
        Device.idle(100);
        // The rebuilt screen shows the answer popup straight away and leaves the curtains GONE.
        assertEquals(View.GONE, c.get().findViewById(R.id.include1).getVisibility());
        assertTrue(c.get().answerPopup.isShowing());
    }

    @Test
    public void galleryShowsUnlockedScenesAndOpensThem() throws Exception {
        Device.powerOn();
        // m doubles as a so that shows can read assets.
        Activity m = a = Device.mainMenu();
        // Only SCENE04 is unlocked, so button 4 shows its thumbnail and the locked button 3 starts
        // nothing.
        Global.p.markCatSceneDone(m, "SCENE04");
        m.findViewById(R.id.catSceneButton).performClick();
        Device.idle(400);
        Activity l = Device.follow(m);
        assertTrue(l instanceof CatSceneListActivity);
        assertTrue(shows(l.findViewById(R.id.imageButton4), "thumb04_2x.png"));

        l.findViewById(R.id.imageButton3).performClick();
        Device.idle(400);
        // A null next intent means that the tap on the locked thumbnail started no activity.
        assertNull(shadowOf(l).getNextStartedActivity());
        l.findViewById(R.id.imageButton4).performClick();
        Device.idle(400);
        Activity s = Device.follow(l);
        assertTrue(s instanceof CatSceneShowActivity);
        assertTrue(shows(s.findViewById(R.id.imageButton1), "scene04_2x.png"));

        l.findViewById(R.id.homeButton).performClick();
        Device.idle(400);
        assertTrue(l.isFinishing());
    }

    @Test
    public void sceneViewSavesAndMailsThePicture() throws Exception {
        Device.powerOn();
        a = Device.launch();
        // The viewer is built without an intent; Global.currentCatScene alone picks the scene01
        // picture.
        Global.currentCatScene = "SCENE01";
        Activity s = Robolectric.buildActivity(CatSceneShowActivity.class).setup().get();
        View bar = s.findViewById(R.id.relativeLayout1);
        // The button bar starts INVISIBLE; tapping the picture shows it, and Close hides it again.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        s.findViewById(R.id.imageButton1).performClick();
        Device.idle(400);
        assertEquals(View.VISIBLE, bar.getVisibility());
        s.findViewById(R.id.closeButton).performClick();
        Device.idle(400);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        ShadowContentResolver cr = shadowOf(s.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Bytes written to the media row whose URI ends in 1 are captured in gallery; the checks
        // below rely on the save writing there.
        cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        s.findViewById(R.id.downloadButton).performClick();
        Device.idle(400);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cr.getInsertStatements().get(0).getUri());
        // Only the heights of the saved image and the asset are compared.
        assertEquals(asset("scene01_2x.png").getHeight(), BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()).getHeight());
        assertTrue(cr.getDeletedUris().isEmpty());

        s.findViewById(R.id.emailButton).performClick();
        Device.idle(400);
        // Mail goes out as a chooser that wraps an ACTION_SEND intent. The attached stream file
        // must hold exactly the asset's bytes.
        Intent ch = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("MovieCat!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File f = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(a.getAssets().open("scene01_2x.png").readAllBytes(), Files.readAllBytes(f.toPath()));

        s.findViewById(R.id.returnButton).performClick();
        Device.idle(400);
        assertTrue(s.isFinishing());
    }
}
