/*
 * Shows a high-score table that the player filters by scope (global or local), period (all-time or
 * recent) and difficulty, and loads each selection off the UI thread. onClick changes one of the
 * three selection fields and calls displayWithLoading. That method shows a loading animation or a
 * network warning, fetches scores from Global.p on a background thread and hands the result back
 * to the UI thread. The shared state is hs and hslen: they are replaced only on the UI thread and
 * read by HAdapter when displayHighScores rebuilds the list. The paused flag keeps the animation
 * untouched between onPause and onResume.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HighScoreActivity extends Activity implements View.OnClickListener {
	ImageButton globalButton;
	ImageButton localButton;
	ImageButton allTimeButton;
	ImageButton recentButton;
	ImageButton hardButton;
	ImageButton mediumButton;
	ImageButton easyButton;
	ImageButton homeButton;
	View root;
	/**
	 * True selects global scores and false local ones; onClick sets it and a finished load
	 * compares against it.
	 */
	boolean global;
	boolean allTime;
	/**
	 * Holds one of Global.HARD, Global.MEDIUM or Global.EASY, as set by onCreate and onClick.
	 */
	int difficulty;
	/**
	 * Set in onPause and cleared in onResume; startAnimation and stopAnimation do nothing while it
	 * is true.
	 */
	boolean paused;
	/**
	 * globalDf parses the Timestamp string of each loaded score, and displayDf formats the result
	 * for the row's date text.
	 */
	SimpleDateFormat globalDf;
	SimpleDateFormat displayDf;
	/**
	 * Replaced on the UI thread when a load in displayWithLoading ends, and read by HAdapter when
	 * rows are drawn.
	 */
	JSONArray hs;
	/**
	 * Kept equal to hs.length() so HAdapter's row count and its blank-row test agree with hs.
	 */
	int hslen;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		root = getLayoutInflater().inflate(R.layout.highscore, null);
		setContentView(root);
		
		globalButton = (ImageButton) findViewById(R.id.globalButton);
		globalButton.setOnClickListener(this);
		localButton = (ImageButton) findViewById(R.id.localButton);
		localButton.setOnClickListener(this);
		allTimeButton = (ImageButton) findViewById(R.id.allTimeButton);
		allTimeButton.setOnClickListener(this);
		recentButton = (ImageButton) findViewById(R.id.recentButton);
		recentButton.setOnClickListener(this);
		hardButton = (ImageButton) findViewById(R.id.hardButton);
		hardButton.setOnClickListener(this);
		mediumButton = (ImageButton) findViewById(R.id.mediumButton);
		mediumButton.setOnClickListener(this);
		easyButton = (ImageButton) findViewById(R.id.easyButton);
		easyButton.setOnClickListener(this);
		homeButton = (ImageButton) findViewById(R.id.homeButton);
		homeButton.setOnClickListener(this);
		
		// The first load asks for global, all-time, hard scores.
		global = true;
		allTime = true;
		difficulty = Global.HARD;
		globalDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		displayDf = new SimpleDateFormat("MMMMMMMMMMMM d, yyyy 'at' HH:mm:ss");
		hs = new JSONArray();
		hslen = 0;
		
		// Draws six blank rows at once, so the frame is filled before the first load returns.
		displayHighScores();
		displayWithLoading();
	}

	public void warnNetworkUnavailable(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Internet connection is unavailable").setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		Global.playSound(context, R.raw.sfx_popup, null);
	}

	void displayWithLoading(){
		// Local scores skip the network check, so only a global selection can trigger the warning.
		final boolean networkAvailable = global ? Global.isNetworkAvailable(getApplicationContext()) : true;
		final Activity activity = this;
		ImageView iv = (ImageView) findViewById(R.id.loadingImage);
		// The warning dialog or the animation is queued onto the UI thread through the image view.
		iv.post(new Runnable() { 
			public void run() {  
				if (!networkAvailable)
					warnNetworkUnavailable(activity);
				else
					startAnimation();
			} 
		});
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Snapshot the selection when the thread runs, so the callback below can tell
				// whether it is still the current one.
				final boolean bGlobal = global;
				final boolean bAllTime = allTime;
				final int diff = difficulty;
				final JSONArray loaded;
				// Offline, the result is an empty array, which the adapter shows as six blank
				// rows.
				if (networkAvailable)
					loaded = Global.p.getHighScores(bGlobal, bAllTime, diff);
				else
					loaded = new JSONArray();
				// Views may only be changed on the UI thread, so the list and the hs and hslen that
				// its adapter reads are handed back to it.
				runOnUiThread(new Runnable() {
					  public void run() {
							// The selection changed while loading; a newer load will update the display
							if (bGlobal != global || bAllTime != allTime || diff != difficulty)
								return;
							hs = loaded;
							hslen = hs.length();
						  	displayHighScores();
							// The animation was started only when the network was available, so it
							// is stopped only then.
							if (networkAvailable)
								stopAnimation();
					  }
				});
			}
		});
		t.start();
	}
	
	/**
	 * Each filter button swaps the image of its group (GLButton, ARButton or HMEButton) and sets
	 * one field. Every path except home falls through to the sound and a reload.
	 */
	public void onClick(View view) {
		if (view == globalButton) {
			((ImageView) findViewById(R.id.GLButton)).setImageResource(R.drawable.button_globalhighscores_2x);
			global = true;
		} else if (view == localButton) {
			((ImageView) findViewById(R.id.GLButton)).setImageResource(R.drawable.button_localhighscores_2x);
			global = false;
		} else if (view == allTimeButton) {
			((ImageView) findViewById(R.id.ARButton)).setImageResource(R.drawable.button_scores_alltime_2x);
			allTime = true;
		} else if (view == recentButton) {
			((ImageView) findViewById(R.id.ARButton)).setImageResource(R.drawable.button_scores_recent_2x);
			allTime = false;
		} else if (view == hardButton) {
			((ImageView) findViewById(R.id.HMEButton)).setImageResource(R.drawable.button_scores_hard_2x);
			difficulty = Global.HARD;
		} else if (view == mediumButton) {
			((ImageView) findViewById(R.id.HMEButton)).setImageResource(R.drawable.button_scores_medium_2x);
			difficulty = Global.MEDIUM;
		} else if (view == easyButton) {
			((ImageView) findViewById(R.id.HMEButton)).setImageResource(R.drawable.button_scores_easy_2x);
			difficulty = Global.EASY;
		} else if (view == homeButton) {
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, null);
            finish();
			// Returning here skips the second sound and the reload, since the screen is closing.
			return;
		}
		Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, null);
		displayWithLoading();
	}
	
	/**
	 * Fetches on the calling thread and fills a ScrollView with one row per score, with no padding
	 * rows, medals or date formatting.
	 */
	void displayHighScores1(){
		ScrollView scroll = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(ll);
		
		LayoutInflater inflater = getLayoutInflater();
		JSONArray hs = Global.p.getHighScores(global, allTime, difficulty);
		int i;
		int len = hs.length();
		for (i = 0; i < len; i++) {
			JSONObject o = hs.optJSONObject(i);
			View v = inflater.inflate(R.layout.highscoreentry, null);
			TextView t = (TextView) v.findViewById(R.id.numberText);
			t.setText(String.valueOf(i + 1));
			t = (TextView) v.findViewById(R.id.nameText);
			t.setText(o.optString("Name"));
			t = (TextView) v.findViewById(R.id.scoreText);
			t.setText(String.format("%,d", o.optInt("Score")));
			t = (TextView) v.findViewById(R.id.dateText);
			t.setText(o.optString("Timestamp"));
			ll.addView(v);
		}
		FrameLayout f = (FrameLayout) root.findViewById(R.id.scoreFrame);
		f.removeAllViews();
		f.addView(scroll);
	}
	/**
	 * Replaces whatever scoreFrame holds with a new ListView whose HAdapter reads hs and hslen as
	 * rows are drawn, so it is called after those fields change.
	 */
	void displayHighScores(){
		Log.i("HighScore", "Starting display");
		HAdapter adapter = new HAdapter(this);
		ListView l = new ListView(getApplicationContext());
		l.setVerticalScrollBarEnabled(false);
		l.setAdapter(adapter);
		FrameLayout f = (FrameLayout) root.findViewById(R.id.scoreFrame);
		f.removeAllViews();
		f.addView(l);
		
	}

	void startAnimation(){
		if (!paused) {
			ImageView iv = (ImageView) findViewById(R.id.loadingImage);
			iv.setVisibility(ImageView.VISIBLE);
			iv.setBackgroundResource(R.drawable.background_blue);
			iv.setBackgroundResource(R.drawable.loading);
			// The cast needs R.drawable.loading to be an animation drawable; any other background
			// type makes it throw.
			AnimationDrawable loadingAnimation = (AnimationDrawable) iv.getBackground();
			loadingAnimation.start();
		}
	}

	void stopAnimation(){
		if (!paused) {
			ImageView iv = (ImageView) findViewById(R.id.loadingImage);
			iv.setVisibility(ImageView.INVISIBLE);
			AnimationDrawable loadingAnimation = (AnimationDrawable) iv.getBackground();
			loadingAnimation.stop();
		}
	}

	public void onBackPressed() {
		Global.switchingScreens = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		paused = true;
		Log.i("HighScore", "onPause");
		super.onPause();
		Global.checkStopMusic();
	}

	@Override
	protected void onResume() {
		Log.i("HighScore", "onResume");
		super.onResume();
		// Restarts the shared music if no player is held in Global.mp.
		if (Global.mp == null)
			Global.startMusic(getApplicationContext());
		paused = false;
	}

	
	/**
	 * Draws one score per row from hs. Rows past hslen take their layout space but hide every
	 * view.
	 */
	class HAdapter extends BaseAdapter {
		LayoutInflater inflater;
		HAdapter(Activity activity) {
			inflater = activity.getLayoutInflater();
		}
		// Always show at least six rows, padding with empty ones
		public int getCount() {
			// For example, hslen 3 gives 6 rows (three blank) and hslen 10 gives 10.
			return hslen < 6 ? 6 : hslen;
		}
		public Object getItem(int i) {
			return i;
		}
		public long getItemId(int i) {
			return i;
		}
		public View getView(int i, View cv, ViewGroup parent) {
			// cv is not reused, so every call inflates a fresh row.
			View v = inflater.inflate(R.layout.highscoreentry, null);
			if (i >= hslen) {
					v.findViewById(R.id.numberText).setVisibility(TextView.INVISIBLE);
					v.findViewById(R.id.nameText).setVisibility(TextView.INVISIBLE);
					v.findViewById(R.id.scoreText).setVisibility(TextView.INVISIBLE);
					v.findViewById(R.id.dateText).setVisibility(TextView.INVISIBLE);
					v.findViewById(R.id.imageView1).setVisibility(ImageView.INVISIBLE);
			} else {
				JSONObject o = hs.optJSONObject(i);
				TextView t = (TextView) v.findViewById(R.id.numberText);
				ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
				// The first three ranks show a gold, silver or bronze image in place of the
				// number. From the fourth on the image is hidden and the rank is i + 1, so i = 3
				// shows "4".
				if (i == 0) {
					iv.setImageResource(R.drawable.scores_cat_gold_2x);
					t.setVisibility(TextView.INVISIBLE);
				} else if (i == 1) {
					iv.setImageResource(R.drawable.scores_cat_silver_2x);
					t.setVisibility(TextView.INVISIBLE);
				} else if (i == 2) {
					iv.setImageResource(R.drawable.scores_cat_bronze_2x);
					t.setVisibility(TextView.INVISIBLE);
				} else {
					t.setText(String.valueOf(i + 1));
					iv.setVisibility(ImageView.INVISIBLE);
				}
				t = (TextView) v.findViewById(R.id.nameText);
				t.setText(o.optString("Name"));
				t = (TextView) v.findViewById(R.id.scoreText);
				// "%,d" adds grouping separators by the default locale, so 1234567 shows as
				// "1,234,567" in English locales.
				t.setText(String.format("%,d", o.optInt("Score")));
				t = (TextView) v.findViewById(R.id.dateText);
				String d = o.optString("Timestamp");
				// The timestamp is reparsed from the "yyyy-MM-dd HH:mm:ss" form into the long
				// month-name form. If parsing fails, the date text keeps whatever the layout gave
				// it.
				try {
					Date dt = globalDf.parse(d);
					t.setText(displayDf.format(dt));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return v;
		}
	}
	
}
