/*
 * Shows two sliders, ranged 0 to 100, for the sound-effects and music levels. Their starting
 * positions come from the values held in Global, and those values are written back only when the
 * user lifts a finger off a slider. Both levels are saved to shared preferences whenever the
 * activity pauses. The home button plays a sound and closes the screen.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class SoundOptionsActivity extends Activity implements OnClickListener, OnSeekBarChangeListener{
	
	SeekBar soundEffectsSeekBar;
	SeekBar musicSeekBar;
	ImageButton homeButton;
	
    @Override
    public void onCreate(Bundle b)
    {
    	super.onCreate(b);
		setContentView(R.layout.soundoptions);
		homeButton = (ImageButton)findViewById(R.id.homeButton);
		homeButton.setOnClickListener(this);
		
		soundEffectsSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		soundEffectsSeekBar.setOnSeekBarChangeListener(this);
		soundEffectsSeekBar.setMax(100);
		// SeekBar clamps the stored level into the 0 to 100 range set just above.
		soundEffectsSeekBar.setProgress(Global.soundEffectsVal);
		
		musicSeekBar = (SeekBar)findViewById(R.id.seekBar2);
		musicSeekBar.setOnSeekBarChangeListener(this);
		musicSeekBar.setMax(100);
		musicSeekBar.setProgress(Global.musicVal);
    }

	@Override
	public void onClick(View v) {
		
		if(v == homeButton)
		{
			// finish is handed to Global.playSound inside a Runnable rather than being called here
			// directly.
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				
				@Override
				public void run() {
					finish();
					
				}
			});
			
		}
		
	}

	/**
	 * Left empty on purpose: levels are read only in onStopTrackingTouch, so dragging changes
	 * nothing until the finger is lifted.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(seekBar == soundEffectsSeekBar)
		{
			Global.soundEffectsVal = seekBar.getProgress();
		}
		else if(seekBar == musicSeekBar)
		{
			// Only the music level is applied at once through setMusicVolume; the effects level is
			// just stored.
			Global.musicVal = seekBar.getProgress();
			Global.setMusicVolume();
		}
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// The flag is set before super.onBackPressed, which finishes the activity.
		Global.switchingScreens = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
		Log.i("SoundOptions","onPause");
		super.onPause();
		// Saving in onPause keeps the levels even if the activity is never resumed; commit writes
		// them synchronously.
		SharedPreferences prefs = getSharedPreferences(Global.GAME_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(Global.GAME_PREFERENCES_SOUNDS_EFFECTS_LEVEL, Global.soundEffectsVal);
		ed.putInt(Global.GAME_PREFERENCES_MUSIC_LEVEL, Global.musicVal);
		ed.commit();
		Global.checkStopMusic();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Music is restarted only when Global.mp is null.
		if(Global.mp == null) Global.startMusic(getApplicationContext());
	}
	
}
