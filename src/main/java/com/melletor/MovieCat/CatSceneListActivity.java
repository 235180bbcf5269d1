/*
 * Gallery of cat scenes: fills up to 15 slots with thumbnails of the scenes Global.p reports as
 * done. Tapping a filled slot plays a click sound, then stores that scene's puzzle number in
 * Global.currentCatScene and opens CatSceneShowActivity. The home button closes the screen after
 * the same sound. Pause and resume share the Global music handling with the other screens.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONObject;

public class CatSceneListActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Read from Global.p in onCreate and reused by onClick to scan the slots.
	 */
	int numCatScenes;
	ImageButton homeButton;
	/**
	 * Slot ids in cat scene order. numCatScenes must not exceed these 15 entries, or slotIds[i]
	 * throws.
	 */
	static int[] slotIds = new int[] {
		R.id.imageButton1,
		R.id.imageButton2,
		R.id.imageButton3,
		R.id.imageButton4,
		R.id.imageButton5,
		R.id.imageButton11,
		R.id.imageButton12,
		R.id.imageButton13,
		R.id.imageButton14,
		R.id.imageButton15,
		R.id.imageButton21,
		R.id.imageButton22,
		R.id.imageButton23,
		R.id.imageButton24,
		R.id.imageButton25,
		};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catscenelist);
        
        homeButton = (ImageButton) findViewById(R.id.homeButton);
		homeButton.setOnClickListener(this);
        
        numCatScenes = Global.p.numCatScenes();
        String name;
        
        // only unlocked cat scenes get a thumbnail and a click handler
        for (int i = 0; i < numCatScenes; i++) {
        	if (Global.p.isCatSceneDone(i)) {
        		JSONObject o = Global.p.getCatScene(i);
		        ImageButton ib = (ImageButton) findViewById(slotIds[i]);
		        name = o.optString("puzzleNumber");
		        // The thumbnail name drops the first five characters of the lowercased puzzle
		        // number, so "Scene12" becomes "thumb12_2x.png"; the number must have at least
		        // five characters.
		        name = "thumb" + name.toLowerCase().substring(5) + "_2x.png";
		        Global.setImageFile(getApplicationContext(), ib, name);
		        ib.setOnClickListener(this);
        	}
        }
    }

	@Override
	public void onClick(View v) {

		// Non-home taps are matched to a slot by view identity; locked slots have no listener and
		// never reach this method.
		if (v != homeButton) {
			for (int i = 0; i < numCatScenes; i++) {
				ImageButton ib = (ImageButton)findViewById(slotIds[i]);
				if (v == ib) {
	        		final int num = i;
	    			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
	    				public void run() {
	    					// The scene id is stored when the sound ends, just before
	    					// CatSceneShowActivity starts.
	    					Global.currentCatScene = Global.p.getCatScene(num).optString("puzzleNumber");
	    					Intent intent = new Intent(getApplicationContext(), CatSceneShowActivity.class);
	    					startActivity(intent);
	    				}
	    			});
	    			break;
				}
			}
			return;
		}
		
		// The home button closes the list only after the click sound completes.
		Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Raises the shared Global.switchingScreens flag before going back, ahead of onPause
		// calling Global.checkStopMusic.
		Global.switchingScreens = true;
		super.onBackPressed();
	}	

	@Override
	protected void onPause() {
		Log.i("CatSceneList", "onPause");
		super.onPause();
		Global.checkStopMusic();
	}

	@Override
	protected void onResume() {
		Log.i("CatSceneList", "onResume");
		super.onResume();
		// Music restarts only when no player is held in Global.mp.
		if (Global.mp == null) {
			Global.startMusic(getApplicationContext());
		}
	}


}
