/*
 * Runs a DVD-style puzzle in which three chapter titles from the current puzzle slide in one at a
 * time while the puzzle timer advances, and the eight answer choices sit in a popup opened by a
 * button instead of on screen. onCreate builds the layout, wires the choice buttons through the
 * PuzzleActivity helpers, and gives startTimer a callback that reveals a chapter at set timeUsed
 * values. onClick routes taps to the continue, show-choices or choice handlers. Puzzle data comes
 * from Global.g.currentPuzzle, and the slide distance and popup size come from Global.screenWidth
 * and screenHeight.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;

public class DvdActivity extends PuzzleActivity implements View.OnClickListener {

    /**
     * Three title slots, indexed 0 to 2 to match chapt1 to chapt3; they are filled in onCreate
     * before startTimer is handed the callback that indexes them.
     */
    TextView [] dvdText; // dvd text strings
    /**
     * Choice layout shown only inside choicesPopup; it is never added to root, so the choices stay
     * out of view until the show-choices button opens the popup.
     */
    LinearLayout eightans;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new LinearLayout (this);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = getLayoutInflater();

        // Set up the eight answers layout

        eightans = (LinearLayout) inflater.inflate (R.layout.eightans3, root, false);
        eightans.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100)); // full screen

        // Inflate the DVD layout

        LinearLayout dvdLayout = (LinearLayout) inflater.inflate (R.layout.dvd1, root, false);
        dvdLayout.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100)); // full screen
        root.addView(dvdLayout);

        // Process the dvd puzzle

        JSONObject puzzle = Global.g.currentPuzzle;

        headerText = (TextView) dvdLayout.findViewById(R.id.headerText);
        setupHeaderText (null); // no header for DVD

        // The buttons come from the first child of the popup layout, so buttons[] refers to views
        // that are off screen until the popup shows.
        setupChoiceButtons (eightans.getChildAt(0), puzzle);

        dvdText = new TextView[3];
        dvdText[0] = (TextView) dvdLayout.findViewById(R.id.textView1);
        dvdText[1] = (TextView) dvdLayout.findViewById(R.id.textView2);
        dvdText[2] = (TextView) dvdLayout.findViewById(R.id.textView3);

        answer = makeSimpleAnswer(puzzle);

        showChoicesButton = (ImageButton) dvdLayout.findViewById(R.id.showchoices);
        showChoicesButton.setOnClickListener(this);

        // The popup spans the full screen width and four fifths of its height; for example, a
        // 480x800 screen gives a 480x640 popup.
        choicesPopup = new PopupWindow (eightans, Global.screenWidth, Global.screenHeight*4/5, true);
        choicesPopup.setFocusable (false);
        eightans.setBackgroundColor (Color.TRANSPARENT);

        addScoreLine();
        setContentView(root);

        // Check to see if the Show Choices popup is showing; if so, we want to pop it
        // up as late as possible i.e. after showPuzzleAnswer() does its processing.

        if (savedInstanceState != null && savedInstanceState.getBoolean("showingPopup"))
           showingAnswerPopup = true;

        // Each run checks timeUsed against 0, 5 and 10 and reveals chapt1, chapt2 or chapt3 into
        // slot 0, 1 or 2; any other value leaves currentSlot at -1, so nothing plays or moves.
        startTimer (Global.PUZZLE_TIME, new Runnable () {
           public void run () {
              // Show the next DVD chapter title.

              JSONObject puzzle = Global.g.currentPuzzle;
              int currentSlot = -1;
              String text = null;

              if (timeUsed == 0) {
                 text = getString (puzzle, "chapt1");
                 currentSlot = 0;
              }
              else if (timeUsed == 5) {
                 text = getString (puzzle, "chapt2");
                 currentSlot = 1;
              }
              else if (timeUsed == 10) {
                 text = getString (puzzle, "chapt3");
                 currentSlot = 2;
              }

              if (currentSlot >= 0) {
                 // start it
		
                 Global.playSound (getApplicationContext(), R.raw.sfx_slidein, null);

                 // build the animation

                 final Animation slide = new TranslateAnimation (Global.screenWidth, 0,0,0);
                 // The slide starts one screen width to the right (fromXDelta is screenWidth) and
                 // ends in place over 700 ms; fillAfter keeps the text at its end position.
                 slide.setDuration(700);
                 slide.setZAdjustment (Animation.ZORDER_TOP);
                 slide.setFillAfter (true);

                 // finally, set the text and start the animation (after a 3/10ths delay)

                 final String finalText = text;
                 // The text and slot are captured in finals for the delayed runnable; the text is
                 // set only when the 300 ms delay ends, so the slot stays blank until its slide
                 // begins.
                 final TextView t = dvdText[currentSlot];
                 Handler h = new Handler();
                 h.postDelayed (new Runnable () {
                    public void run () {
                       t.setText(finalText);
                       t.startAnimation(slide);
                    }
                 }, 300);
              }
           }
        });
    }

    public void onClick (View view) {
        if (view == continueButton) {
           handleContinueButton();
        }
        else if (view == showChoicesButton) {
           handleShowChoicesButton();
        }
        else {
           // Compares the eight buttons by identity; the first match reports whether its index
           // equals correctAnswer and passes SCORE_CORRECT as the score.
           for (int i = 0; i < 8; i++) {
              if (view == buttons[i]) {
                 handleChoiceButton (view, i == correctAnswer, Global.SCORE_CORRECT);
                 break;
              }
           }
        }
    }
}
