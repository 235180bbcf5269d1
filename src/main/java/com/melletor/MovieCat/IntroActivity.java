/*
 * Plays an intro video on a SurfaceView and then moves to the main menu, either when playback
 * completes or when the continue button is tapped. If Global.p is null it forwards to CatActivity
 * instead and builds no player. The MediaPlayer is created in onCreate but prepared and started
 * only in surfaceCreated, once a surface exists to draw on. Both exits release the player and null
 * the field, so onPause does not touch a released player.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

public class IntroActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {
	ImageButton continueButton;
	VideoView vv;
	MediaPlayer mp;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video1);
		if (Global.p == null) {
			Intent i = new Intent(getApplicationContext(), CatActivity.class);
			startActivity(i);
			finish();
		} else {
			continueButton = (ImageButton) findViewById(R.id.continueButton);
			continueButton.setOnClickListener(this);
			mp = new MediaPlayer();
			mp.setOnCompletionListener(this);
			int musicVolume = Global.am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Scale the stream volume by the music setting into the 0.0 .. 1.0 range
			float vol = musicVolume * (Global.musicVal / 100f) / Global.maxVolume;
			// For example, stream volume 10 of a maximum of 15 with musicVal 60 gives 10 * 0.6 /
			// 15 = 0.4 for both channels.
			mp.setVolume(vol, vol);
			
			SurfaceView sv = (SurfaceView) findViewById(R.id.surfaceView1);
			SurfaceHolder holder = sv.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public void onClick(View view) {
		if (view == continueButton) {
            // Disabling the button keeps a second tap from starting the menu again.
            continueButton.setEnabled(false);
            if (mp != null) {
            	mp.stop();
            	mp.release();
            	mp = null;
            }
			Intent i = new Intent(getApplicationContext(), MainMenuActivity.class);
			startActivity(i);
			finish();
		}
	}

	public void onCompletion(MediaPlayer player) {
		mp.release();
		mp = null;
		Intent i = new Intent(getApplicationContext(), MainMenuActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Back is ignored, so the intro ends only through the continue button or the end of the video.
	 */
	public void onBackPressed() {
	}
	
	@Override
	protected void onPause() {
		Log.i("Intro", "onPause");
		super.onPause();
		if (mp != null)
			mp.pause();
	}

	@Override
	protected void onResume() {
		Log.i("Intro", "onResume");
		super.onResume();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	/**
	 * Playback is prepared here because setDisplay needs a surface that already exists. A surface
	 * made again on return from the background gets the display before setDataSource throws on the
	 * player that already has its source, and start resumes it.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Uri uri = Uri.parse("android.resource://"+getPackageName()+"/raw/pimptro");
		try {
			mp.setDisplay(holder);
	    	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		   mp.setScreenOnWhilePlaying(true);
	       mp.setDataSource(getApplicationContext(), uri);
		   mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    mp.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
}
