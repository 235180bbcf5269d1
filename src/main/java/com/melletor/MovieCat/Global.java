package com.melletor.MovieCat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Static state shared by all screens, plus sound, layout and animation helpers.
 */
public class Global {

    // Preferences 

    public static final String GAME_PREFERENCES = "GamePrefs";
    public static final String GAME_PREFERENCES_NO_QUICKSTART = "NoQuickstart";
    public static final String GAME_PREFERENCES_DIFFICULTY = "Difficulty";
    public static final String GAME_PREFERENCES_SOUNDS_EFFECTS_LEVEL = "SoundEffectsLevel";
    public static final String GAME_PREFERENCES_MUSIC_LEVEL = "MusicLevel";
    public static final String GAME_PREFERENCES_NAME = "Name";
    public static final String GAME_PREFERENCES_NUMBER_OF_GAMES = "NumberOfGames";

    // Screen size

    public static int screenWidth;
    public static int screenHeight;

    // Game parameters

    public static int HARD = 1;
    public static int MEDIUM = 2;
    public static int EASY = 3;
    public static int MAX_DIFFICULTY = 4;
    public static int OUT_OF_TIME = 1;
    public static int GAME_OVER = 2;
    public static int OH_YEAH = 3;

    // Game - defines the current game (rounds, levels, score, etc).
    // It is also the live portion of Saved Game

    public static Game g = null;

    // Puzzles - all puzzles as JSON objects

    public static Puzzles p = null;

    // Shared preference values (other than the shared preferences themselves)
    // because they are widely used.

    public static String currentCatScene;	// current cat scene being unlocked
    public static int musicVal;	        // music volume 0-100
    public static int soundEffectsVal;   // sound effects volume 0-100
    public static LinearLayout scoreline;

    public static boolean afterFirstGame = false;

    public static final int PUZZLES_PER_ROUND = 5; // number of puzzles per round
    public static final int NUM_ROUNDS = 5;        // number of rounds in the game

    public static final int NUM_LIVES = 9;             // number of cat lives
    public static final int NUM_SHUFFLES = 3;          // number of shuffles per game
    public static final int NUM_TRIES = 3;
    public static final int NUM_GAMES_RATING = 8; // number of games before popping Rate box
    public static final int PUZZLE_TIME = 30;       // maximum seconds per puzzle
    public static final int COMPLEX_PUZZLE_TIME = 45;// maximum seconds per complex puzzle
    public static final int SCORE_TIME_BONUS = 400; // bonus points for time remaining
    public static final int SCORE_CORRECT = 600;    // points for a correct answer
    public static final int SCORE_INCORRECT = 100;  // points for each wrong answer given
    public static final int SCORE_LIVES_BONUS = 100;// bonus points for cat lives left
    /**
     * Comma grouping, padded to width 5: 1200 gives "1,200" and 600 gives "  600".
     */
    public static final String SCORE_FORMAT = "%,5d";//format of score
    public static final boolean RANDOMIZE_CHOICES = true; // randomize 8 answers when true

    public static MediaPlayer mp;
    public static AudioManager am;

    public static final int HIGH_SCORE_MAX_ENTRIES = 99;
    public static final int HIGH_SCORE_RECENT_DAYS = 14;

    public static int maxVolume;

    public static Random rand = null;  // Java random number generator for randomizing stuff

    public static DisplayMetrics metrics = null;

    public static boolean switchingScreens;    // true means don't kill the music in onPause()

    /**
     * Overwrites mp without releasing a previous player, so callers check mp == null first. If
     * create returns null, no music plays and mp stays null.
     */
    public static void startMusic (Context ctx) {
       mp = MediaPlayer.create (ctx, R.raw.music_mainmenu);
       if (mp != null) {
          mp.setLooping (true);
          setMusicVolume();
          mp.start();
       }
    }

    public static void setMusicVolume () {
       if (mp != null) {
          int currentVolume = am.getStreamVolume (AudioManager.STREAM_MUSIC);
          // Device music volume scaled by musicVal percent, as a fraction of the maximum. For
          // example, 10 of 15 at musicVal 60 gives 10 * 0.6 / 15 = 0.4. am and a nonzero maxVolume
          // must already be set.
          float vol = currentVolume * (Global.musicVal/100.0f) / Global.maxVolume;
          mp.setVolume (vol, vol);
       }
    }

    // Play a sound given resID; call runnable (e.g., is a sequencing handler) when done

    public static void playSound (Context ctx, int resid, final Runnable onDone) {
        // This local player shadows the static mp. Each sound gets its own player, which is
        // released when it completes.
        final MediaPlayer mp = MediaPlayer.create(ctx, resid);
        if (mp != null) {
	   // set completion listener, then sound volume, then start it up

           mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              public void onCompletion (MediaPlayer mp) {
                 mp.release();
                 if (onDone != null)
                    onDone.run();
              }
           });

           setSoundVolume (mp);
           mp.start();
        }
        else {
           Log.i ("MovieCat", "Failed MediaPlayer.create");
           // onDone still runs when no player could be created, so a chained sequence is not left
           // stuck.
           if (onDone != null)
              onDone.run();
        }
    }

    static void setSoundVolume (MediaPlayer mp) {
       if (mp != null) {
          int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
          float vol = currentVolume * (Global.soundEffectsVal / 100.0f) / Global.maxVolume;
          mp.setVolume (vol, vol);
       }
    }

    /**
     * A set switchingScreens flag is consumed once and keeps the music. Otherwise the music is
     * stopped and released.
     */
    public static void checkStopMusic () {
       if (Global.switchingScreens)
          Global.switchingScreens = false;
       else if (Global.mp != null) {
          Global.mp.stop();
          Global.mp.release();
          Global.mp = null;
       }
    }

    /**
     * reserve is only the initial capacity. readLine drops the line terminators, and every line,
     * including the last, gets a single '\n'. The bytes are decoded with the platform default
     * charset.
     */
    public static String inputStreamToString(InputStream inputStream, int reserve) 
            throws IOException {
        final StringBuilder outputBuilder = new StringBuilder(reserve);
        String string;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            for (;;) {
                string = reader.readLine();
                if (string == null) break;
                outputBuilder.append(string).append('\n');
            }
        } finally  {
            reader.close();
        }
        return outputBuilder.toString();
    }

    public static void setImageFile (Context context, ImageView view, String filename) {
       try {
          InputStream st = context.getAssets().open(filename);
          view.setImageBitmap (BitmapFactory.decodeStream(st));
          st.close();
       }
       catch (IOException e) {
          e.printStackTrace();
       }
    }

    public static int dpToPx (Context ctx, int dp) {
       Resources r = ctx.getResources();
       float px = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
       // Adding 0.5 before truncating rounds to nearest for positive values. For example, 3 dp at
       // density 1.5 is 4.5 px, which becomes 5.
       return (int) (px + 0.5);
    }

    public static boolean isNetworkAvailable (Context ctx) {
       ConnectivityManager cm =
          (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
       // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
       NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
       return activeNetwork != null &&  activeNetwork.isConnected();
    }

    public static void displayCurtains (View v, boolean closeCurtains, final Runnable onDone) {
       ImageView curtain1 = (ImageView) v.findViewById(R.id.imageView1);
       ImageView curtain2 = (ImageView) v.findViewById(R.id.imageView2);

       TranslateAnimation animationCurtain1, animationCurtain2;
       // Each curtain travels half the screen width. Closing moves them from off-screen in to
       // rest, and opening moves them back out. setFillAfter holds the end position.
       if (closeCurtains) {
          animationCurtain1 = new TranslateAnimation (-Global.screenWidth/2, 0, 0, 0);
          animationCurtain2 = new TranslateAnimation (Global.screenWidth/2, 0, 0, 0);
       }
       else {
          animationCurtain1 = new TranslateAnimation (0, -Global.screenWidth/2, 0, 0);
          animationCurtain2 = new TranslateAnimation (0, Global.screenWidth/2, 0, 0);
       }
       animationCurtain1.setDuration(500);
       animationCurtain1.setFillAfter (true);
       animationCurtain2.setDuration(500);
       animationCurtain2.setFillAfter (true);
       // Only the second curtain reports completion. Both run 500 ms, so onDone fires once when
       // both have finished.
       animationCurtain2.setAnimationListener (new Animation.AnimationListener () {
          public void onAnimationEnd (Animation animation) {
             if (onDone != null)
                onDone.run();
          }

          public void onAnimationRepeat (Animation animation) {}

          public void onAnimationStart (Animation animation) {}
       });

       curtain1.startAnimation (animationCurtain1);
       curtain2.startAnimation (animationCurtain2);
    }
}
