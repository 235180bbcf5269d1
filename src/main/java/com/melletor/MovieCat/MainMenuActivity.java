package com.melletor.MovieCat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * Routes each button to another screen and tracks whether a saved game can be resumed. onResume
 * builds a fresh Global.g, asks it for a saved game and stores the answer in hasResume, which
 * onClick reads when Start is tapped. With a save, a dialog offers to resume (restore, then
 * GameActivity) or to start a new game (NameActivity). Without one, NameActivity opens at once.
 * The other buttons open their screen from the Runnable handed to playSound. Music is started in
 * onCreate and onResume and checked through Global on pause.
 */
public class MainMenuActivity extends Activity implements View.OnClickListener {
	Button startButton;
	Button helpButton;
	Button highScoreButton;
	Button aboutButton;
	Button catSceneButton;
	Button soundButton;
	PopupWindow startPopup;
	Button popupStartButton = null;
	Button popupResumeButton = null;
	/**
	 * Set in onResume from Global.g.hasRestore and read only when Start is tapped.
	 */
	boolean hasResume;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Global.p == null) {
			Intent i = new Intent(getApplicationContext(), CatActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.mainmenu3);
			startButton = (Button) findViewById(R.id.startbutton);
			startButton.setOnClickListener(this);
			helpButton = (Button) findViewById(R.id.helpbutton);
			helpButton.setOnClickListener(this);
			highScoreButton = (Button) findViewById(R.id.highScoreButton);
			highScoreButton.setOnClickListener(this);
			aboutButton = (Button) findViewById(R.id.aboutButton);
			aboutButton.setOnClickListener(this);
			catSceneButton = (Button) findViewById(R.id.catSceneButton);
			catSceneButton.setOnClickListener(this);
			soundButton = (Button) findViewById(R.id.soundButton);
			soundButton.setOnClickListener(this);
			Global.startMusic(getApplicationContext());
		}
	}
	
	public void onClick(View view) {
		if (view == startButton) {
			// Stays disabled until onResume re-enables it, so repeated taps cannot open several
			// dialogs or screens.
			startButton.setEnabled(false);
			if (hasResume) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("There is a game in progress.  Would you like to resume that game or start a new game?  If you start a new game, the current game will be lost.")
				       .setCancelable(false)
				       .setPositiveButton("Resume Game", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        		Global.g.restoreGame(getApplicationContext());
								// Resuming passes false, so Global.switchingScreens is not set on
								// this path.
								doActivity(GameActivity.class, false);
				           }
				       })
				       .setNegativeButton("Start New Game", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   doActivity(NameActivity.class, true);
				           }
				       });
				AlertDialog alert = builder.create();
				Global.playSound(getApplicationContext(), R.raw.sfx_popup, null);
			    alert.show();
			} else {
				doActivity(NameActivity.class, true);
				return;
			}
		} else if (view == popupStartButton) {
			doActivity(NameActivity.class, true);
			return;
		} else if (view == popupResumeButton) {
			Global.g.restoreGame(getApplicationContext());
			doActivity(GameActivity.class, false);
			return;
		} else if (view == helpButton || view == highScoreButton || view == aboutButton || view == catSceneButton || view == soundButton) {
			// The nested conditional maps each button to its screen; soundButton is the last case.
			final Intent i = new Intent(getApplicationContext(), view == helpButton ? HelpActivity.class :
				view == highScoreButton ? HighScoreActivity.class :
					view == aboutButton ? AboutActivity.class :
						view == catSceneButton ? CatSceneListActivity.class :
						SoundOptionsActivity.class);
			// The screen is started inside the Runnable given to playSound rather than directly
			// after the call.
			Global.playSound(getApplicationContext(), R.raw.sfx_buttonbeep_01, new Runnable() {
				public void run() {
					Global.switchingScreens = true;
					startActivity(i);
				}
			});
			return;
		} 

	}

	/**
	 * Plays the button beep and starts cls without finishing the menu, so backing out of that
	 * screen returns here. Global.switchingScreens is set only when keepMusicOn is true.
	 */
	void doActivity(Class<?> cls, boolean keepMusicOn) {
		Intent i = new Intent(getApplicationContext(), cls);
		Global.playSound(getApplicationContext(), R.raw.sfx_buttonbeep_01, null);
		if (keepMusicOn)
			Global.switchingScreens = true;
		startActivity(i);
		return;
	}

	@Override
	protected void onStop() {
		Log.i("MainMenu", "onStop");
		super.onStop();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onPause() {
		super.onPause();
		Global.checkStopMusic();
	}

	protected void onResume() {
		super.onResume();
		if (Global.mp == null)
			Global.startMusic(getApplicationContext());
		startButton.setEnabled(true);
		// A new Game on every resume makes the saved-game check reflect what was stored while
		// another screen was open.
		Global.g = new Game();
		hasResume = true;
		if (!Global.g.hasRestore(getApplicationContext()))
			hasResume = false;
		if (startPopup != null) {
			startPopup.dismiss();
			startPopup = null;
		}
	}

	public void onBackPressed() {
		// Back finishes the menu directly without setting Global.switchingScreens.
		finish();
	}

}
