/*
 * Splash screen that loads two raw JSON puzzle databases into a shared Puzzles object, then
 * records screen size, display density, saved sound levels and the audio manager in Global. After
 * 1.5 seconds it opens IntroActivity and finishes itself. The other screens read Global.p,
 * Global.screenWidth, Global.screenHeight and Global.metrics, so they depend on this activity
 * having run first.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;

import java.io.InputStream;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CatActivity extends Activity {

	JSONArray puzzleList = null;
	JSONObject puzzleJson;
	String puzzleText;
	Button startButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);


		// The shared random generator is created here, before any puzzle screen uses Global.rand.
		Global.rand = new Random();
		
		JSONObject dbjson = null;
		JSONObject dbjson1 = null;

		InputStream in = getApplicationContext().getResources().openRawResource(R.raw.database);
		try {
			// Any read or parse failure is swallowed by the empty catch, leaving dbjson null, and
			// that null is passed on to Puzzles.
			String dbstring = Global.inputStreamToString(in, 280000);
			dbjson = (JSONObject)new JSONTokener(dbstring).nextValue();
			// The stream is closed only when reading and parsing succeed.
			in.close();
		} catch (Exception e) {}
		
		in = getApplicationContext().getResources().openRawResource(R.raw.database1);
		try {
			String dbstring = Global.inputStreamToString(in, 100000);
			dbjson1 = (JSONObject)new JSONTokener(dbstring).nextValue();
			in.close();
		} catch (Exception e) {}

		// Puzzles receives both parsed databases, either of which may be null if its load failed.
		Global.p = new Puzzles(getApplicationContext(), dbjson, dbjson1);

		WindowManager window = getWindowManager();
		Display d = window.getDefaultDisplay();
		Global.screenWidth = d.getWidth();
		Global.screenHeight = d.getHeight();
		// Swapping keeps screenWidth as the larger side whatever the orientation: a portrait
		// 480x800 display is stored as width 800, height 480.
		if (Global.screenWidth < Global.screenHeight) {
			int z = Global.screenWidth;
			Global.screenWidth = Global.screenHeight;
			Global.screenHeight = z;
		}
		Global.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(Global.metrics);
		Log.i("MovieCat", "width = " + Global.screenWidth +
				" height = " + Global.screenHeight +
				" density = " + Global.metrics.density);
		
		SharedPreferences settings = getSharedPreferences(Global.GAME_PREFERENCES, MODE_PRIVATE);
		// Both levels default to 100 when no preference has been saved yet.
		Global.soundEffectsVal = settings.getInt(Global.GAME_PREFERENCES_SOUNDS_EFFECTS_LEVEL, 100);
		Global.musicVal = settings.getInt(Global.GAME_PREFERENCES_MUSIC_LEVEL, 100);
		Global.am = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		Global.maxVolume = Global.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The runnable runs 1500 ms later; finish() removes the splash from the back stack, so
		// pressing back from the intro does not return here.
		Handler handler = new Handler();
        handler.postDelayed(
            new Runnable() {
                public void run() {

                	Intent i = new Intent(getApplicationContext(), IntroActivity.class);
                	startActivity(i);
                	finish();
                	
                }
            },
            1500);		
	}
}
