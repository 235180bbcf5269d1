/*
 * Shows a help screen with four tabs whose content is swapped into one frame: the overview text is
 * built in code, and the other three tabs are inflated from layouts. Each tab tap plays a click
 * sound, changes the tab-strip image and replaces the children of the frame. onPause and onResume
 * manage the shared background player in Global. The switchingScreens flag, set on a back press,
 * keeps the music playing; otherwise the player is released, and it is restarted on resume when
 * none exists.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity implements View.OnClickListener {
    ImageButton overviewButton;
    ImageButton difficultyButton;
    ImageButton puzzlesButton;
    ImageButton buttonsButton;
    ImageButton homeButton;
    FrameLayout helpFrame;
    /**
     * A single image that shows which tab is selected; each tab handler replaces its drawable.
     */
    ImageView tabs;

    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpscreen1);

        overviewButton = (ImageButton) findViewById(R.id.overviewButton);
        overviewButton.setOnClickListener(this);
        difficultyButton = (ImageButton) findViewById(R.id.difficultyButton);
        difficultyButton.setOnClickListener(this);
        buttonsButton = (ImageButton) findViewById(R.id.buttonsButton);
        buttonsButton.setOnClickListener(this);
        puzzlesButton = (ImageButton) findViewById(R.id.puzzlesButton);
        puzzlesButton.setOnClickListener(this);
        homeButton = (ImageButton) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(this);
        tabs = (ImageView) findViewById(R.id.tabImage);
        helpFrame = (FrameLayout) findViewById(R.id.helpFrame);

        // The overview tab is built in code without the inflater, so it can run before inflater is
        // assigned; the other tabs need inflater, which is set before onCreate returns.
        setOverviewTab();

        inflater = getLayoutInflater();
    }

    void setOverviewTab () {
        // Build the overview text in code, in white

        TextView tv = new TextView (this);

        tv.setText ("\nThe object of MovieCat is to complete five rounds of movie trivia, " +
                    "scoring points along the way.  In addition, each time you successfully " +
                    "complete a game, you will have the chance to unlock a bonus Cat Scene " +
                    "which may be emailed to friends or downloaded to your photo library " +
                    "to be used as wallpaper.\n\n" +
	            "You begin each game with nine Cat Lives, and the game ends when you either " +
                    "run out of Cat Lives  or successfully complete five rounds.  Cat Lives are " +
                    "lost when wrong answers are given.\n\n" +
                    "At the beginning of each round, you will be given a random assortment of " +
                    "puzzles to choose from.  Once you have successfully completed five puzzles, " +
                    "you will move on to the next round.");
        tv.setTextColor (Color.WHITE);
        
        // Clearing first keeps only one tab's content in the frame at a time, and every tab
        // handler does the same.
        helpFrame.removeAllViews();
        helpFrame.addView(tv);
    }

    @Override
    public void onClick(View v) {
       if (v == overviewButton) {
          Global.playSound (getApplicationContext(), R.raw.sfx_bloop_02_up, null);	
          tabs.setImageResource(R.drawable.htp_button_overview_2x);
          setOverviewTab();
       }
       else if (v == difficultyButton) {
          Global.playSound (getApplicationContext(), R.raw.sfx_bloop_02_up, null);
          tabs.setImageResource(R.drawable.htp_button_levels_2x);
          helpFrame.removeAllViews();
          // Inflated with no parent, so the layout's own root layout params are not applied and
          // addView gives it the frame's default ones.
          View difficulty = inflater.inflate(R.layout.difficulty, null);
          helpFrame.addView(difficulty);
       }
       else if (v == buttonsButton) {
          Global.playSound (getApplicationContext(), R.raw.sfx_bloop_02_up, null);
          tabs.setImageResource(R.drawable.htp_button_buttons_2x);
          helpFrame.removeAllViews();
          View buttons = inflater.inflate(R.layout.buttons, null);
          helpFrame.addView(buttons);
       }
       else if (v == puzzlesButton) {
          Global.playSound (getApplicationContext(), R.raw.sfx_bloop_02_up, null);
          tabs.setImageResource(R.drawable.htp_button_puzzle_2x);
          helpFrame.removeAllViews();
          View puzzles = inflater.inflate(R.layout.puzzles, null);
          helpFrame.addView(puzzles);
       }
       else if (v == homeButton) {
          // finish runs in the sound's completion callback, so the screen closes after the click
          // sound ends; if the player cannot be created, playSound runs it at once. This path does
          // not set switchingScreens, so the onPause that follows releases the music.
          Global.playSound (getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
             public void run () {
                finish();
             }
          });
       }
    }

    @Override
    public void onBackPressed () {
       // Set before leaving so that the onPause that follows keeps the shared music playing
       // instead of releasing it.
       Global.switchingScreens = true;
       super.onBackPressed();
    }

    @Override
    protected void onPause () {
        Log.i ("Help", "onPause");
        super.onPause();

        // The flag is consumed here. Without it the shared player is released, if there is one.
        if (Global.switchingScreens)
            Global.switchingScreens = false;
        else if (Global.mp != null) {
           Global.mp.release();
           Global.mp = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the menu music only when no player exists, for example after onPause released
        // it; a player kept by switchingScreens is left running.
        if (Global.mp == null)
           Global.startMusic (getApplicationContext());
    }
}
