/*
 * Lets the player enter a name and choose a difficulty before a game, and keeps both in shared
 * preferences. onCreate clears the previous game and restores the saved name and spinner position.
 * Each spinner selection updates the lives text and stores the position at once. The play button
 * releases the music and, after a sound, turns the stored position into Global.g.difficulty before
 * starting GameActivity. When GameActivity returns, this screen closes. onPause saves the typed
 * name and onResume restarts the music.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

public class NameActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	EditText nameText;
	SharedPreferences prefs;
	Spinner difficultySpinner;
	TextView difficultyText3;
	Button playButton;
	ImageButton homeButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.i("Name", "onCreate");
    	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.namescreen1);
		
		// --- g isn't set yet, return to CatActivity
		if( Global.g == null ) {
			Intent intent = new Intent(getApplicationContext(), CatActivity.class);
			startActivity(intent);
			this.finish();
			return;
		}

		// --- delete old game objects
		Global.g.deleteGame(getApplicationContext());
		Global.p.checkPuzzles(getApplicationContext());

		// --- get preferences
		prefs = getSharedPreferences(Global.GAME_PREFERENCES, MODE_PRIVATE);

		// --- get handles to views
		nameText = (EditText)findViewById(R.id.editText1);

		// --- set Name
		if( prefs.contains(Global.GAME_PREFERENCES_NAME) ) {
			nameText.setText(prefs.getString(Global.GAME_PREFERENCES_NAME, ""));
		}
		// Puts the cursor at the end of the restored name.
		nameText.setSelection(nameText.getText().length());
		
		// --- restrict input to letters, digits and spaces
		InputFilter filter = new InputFilter() {
		    // Returning "" discards the whole inserted text if any character is not a letter,
		    // digit or space, so pasting "ab-c" adds nothing; returning null keeps the input as
		    // typed.
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        for (int i = start; i < end; i++) { 
		            if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != ' ' ) { 
		                return ""; 
		            } 
		        } 
		        return null; 
		    } 
		}; 
		nameText.setFilters(new InputFilter[]{filter});

		// --- difficulty spinner
		difficultySpinner = (Spinner)findViewById(R.id.spinner1);
		difficultySpinner.setOnItemSelectedListener(this);
		
		// --- populate spinner
		String[] items = new String[]{"Easy", "Medium", "Hard"};
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

		// --- specify the layout to use when the list of choices appears
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// --- apply the adapter to the spinner
		difficultySpinner.setAdapter(aa);

		// --- set selection to stored value, or default to easy
		difficultySpinner.setSelection(prefs.getInt(Global.GAME_PREFERENCES_DIFFICULTY, 3-Global.EASY));

		// --- get handle to other views
		difficultyText3 = (TextView)findViewById(R.id.difficultyText3);
		homeButton = (ImageButton)findViewById(R.id.imageButton1);
		homeButton.setOnClickListener(this);
		playButton = (Button)findViewById(R.id.button1);
		playButton.setOnClickListener(this);
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Positions are compared as 3 minus each difficulty constant, the inverse of the 3 -
		// position conversion made when play starts.
		if( position == 3-Global.HARD ) {
			difficultyText3.setText(R.string.OfThreeCatLivesPerPuzzle);			
		}
		else if( position == 3-Global.MEDIUM ) {
			difficultyText3.setText(R.string.OfTwoCatLivesPerPuzzle);			
		}
		else {
			difficultyText3.setText(R.string.OfOneCatLifePerPuzzle);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Global.GAME_PREFERENCES_DIFFICULTY, position);
		editor.commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onClick(View view) {
		if( view == homeButton ) {
			// Both buttons are disabled so that a second tap cannot start another transition while
			// the sound plays.
			playButton.setEnabled(false);
			homeButton.setEnabled(false);
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				@Override
				public void run() {
					Global.switchingScreens = true;
					NameActivity.this.finish();
				}
			});
		}
		else if( view == playButton ) {
			homeButton.setEnabled(false);
			playButton.setEnabled(false);
			
			// --- stop music
			if(Global.mp != null) {
				// The menu music is released before the game starts and the reference cleared, so
				// onResume can tell that none is playing.
				Global.mp.release();
				Global.mp = null;
			}
	
			// --- play game!
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				@Override
				public void run() {
					// For example, Hard at position 2 gives difficulty 1, so MatchActivity takes a
					// life from the first miss; Easy gives 3.
					Global.g.difficulty = 3 - prefs.getInt(Global.GAME_PREFERENCES_DIFFICULTY, 3-Global.EASY);
					Intent intent = new Intent(getApplicationContext(), GameActivity.class);
		    		startActivityForResult(intent, 0);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen when the game returns, whatever its result.
		this.finish();
	}
	
	@Override
	protected void onStop() {
    	Log.i("Name", "onStop");
		super.onStop();
	}
	
	@Override
	protected void onStart() {
    	Log.i("Name", "onStart");
		super.onStart();		
	}
	
	@Override
    protected void onPause() {
    	Log.i("Name", "onPause");
    	super.onPause();
    	Global.checkStopMusic();

    	// --- views aren't set up when onCreate bailed out early
    	if( nameText == null || prefs == null ) {
    		return;
    	}
    	// Saves the name on every pause, so leaving by either button keeps what was typed.
    	String name = nameText.getText().toString();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Global.GAME_PREFERENCES_NAME, name);
		editor.commit();
    }

	@Override
    protected void onResume() {
    	Log.i("Name", "onResume");
		super.onResume();
		// Starts music only when no player exists.
		if( Global.mp == null ) {
			Global.startMusic(getApplicationContext());
		}
    }
}
