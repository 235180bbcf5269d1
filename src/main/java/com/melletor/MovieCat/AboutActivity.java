package com.melletor.MovieCat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {
	ImageButton homeButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

		TextView copyrightText = (TextView)findViewById(R.id.copyrightText);
		copyrightText.setText("© Copyright 2011");

		homeButton = (ImageButton)findViewById(R.id.homeButton);
		homeButton.setOnClickListener(this);
    }    
    
	@Override
	public void onClick(View v) {
		// finish() is passed as the sound's completion callback, so the screen closes only when
		// Global.playSound runs it.
		if (v == homeButton) {
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up,
					new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Raises the shared Global.switchingScreens flag before the back navigation, ahead of
		// onPause calling Global.checkStopMusic.
		Global.switchingScreens = true;
		super.onBackPressed();
	}	

	@Override
	protected void onPause() {
		Log.i("About", "onPause");
		super.onPause();
		Global.checkStopMusic();
	}

	@Override
	protected void onResume() {
		Log.i("About", "onResume");
		super.onResume();
		// Music restarts only when no player is held in Global.mp.
		if (Global.mp == null) {
			Global.startMusic(getApplicationContext());
		}
	}


}
