package com.melletor.MovieCat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Puzzle screen with a header and eight answer buttons laid out directly on the screen.
 */
public class EightAnsActivity extends PuzzleActivity implements View.OnClickListener {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        Log.i("eightans", "onCreate");
        super.onCreate(savedInstanceState);

        // Build our own layout to contain the option "header" and the actual options

        root = new LinearLayout (this);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = getLayoutInflater();

        choices = (LinearLayout) inflater.inflate (R.layout.eightans2, root, false);
        choices.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100)); // full screen
        root.addView(choices);

        // For some of the puzzles, change the background color

        String currentLevel = Global.g.levelsArray[Global.g.currentPuzzleIndex];
        // The background colour depends on the prefix of the current level name. A name with none
        // of these prefixes keeps the layout's own background.
        if (currentLevel.startsWith ("SCIFI_"))
           choices.setBackgroundResource (R.drawable.background_gray);
        else if (currentLevel.startsWith ("ACTION_"))
           choices.setBackgroundResource (R.drawable.background_blue);
        else if (currentLevel.startsWith ("COMEDY_"))
           choices.setBackgroundResource (R.drawable.background_orange);
        else if (currentLevel.startsWith ("AWARD_"))
           choices.setBackgroundResource (R.drawable.background_red);
        else if (currentLevel.startsWith ("CHICK_"))
           choices.setBackgroundResource (R.drawable.background_pink);

        // Set-up the header and choice buttons

        JSONObject puzzle = Global.g.currentPuzzle;

        // Relies on the eightans2 layout order: child 0 is the header text and child 1 holds the
        // choice buttons.
        headerText = (TextView) choices.getChildAt(0);
        setupHeaderText (puzzle);

        setupChoiceButtons (choices.getChildAt(1), puzzle);

        answer = makeSimpleAnswer (puzzle);
        addScoreLine ();

        setContentView (root);

        // Check to see if the Show Choices popup is showing; if so, we want to pop it
        // up as late as possible i.e. after showPuzzleAnswer() does its processing.

        if (savedInstanceState != null && savedInstanceState.getBoolean("showingPopup"))
           showingAnswerPopup = true;

        // No per-tick action; the timer only counts this puzzle's 30 seconds.
        startTimer (Global.PUZZLE_TIME, null);
    }

    public void onClick (View view) {
        if (view == continueButton) {
           handleContinueButton();
        }
        else {
           // Assumes buttons holds 8 entries, matched by index against correctAnswer.
           for (int i = 0; i < 8; i++) {
              if (view == buttons[i]) {
                 handleChoiceButton (view, i == correctAnswer, Global.SCORE_CORRECT);
                 break;
              }
           }
        }
    }
}
