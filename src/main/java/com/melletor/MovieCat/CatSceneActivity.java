/*
 * Cat scene puzzle: plays a curtain animation over a scene image named from the puzzle number and
 * offers ten shuffled titles in a popup. The first tap on a title ends guessing; a correct guess
 * marks the scene done in Global.p, a right or wrong sound plays, and when it ends a full-screen
 * answer popup appears whose continue button goes to handleContinueButton. It overrides
 * PuzzleActivity's setupChoiceButtons and showAnswer to handle ten buttons and the cat-scene
 * answer screen. onSaveInstanceState records "wasRunning", so a recreated instance skips the
 * curtains.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;

public class CatSceneActivity extends PuzzleActivity implements
		View.OnClickListener {

	/**
	 * Inflated ten-choice layout used as the content of choicesPopup.
	 */
	LinearLayout tenans;

	/**
	 * Set on the first choice tap; after that only the continue button is handled, so each scene
	 * allows one guess.
	 */
	boolean guessDone;
    /**
     * Hides the inherited field of the same name. It starts as the catscene layout's button and is
     * replaced in showAnswer by the answer popup's button.
     */
    ImageButton continueButton;
    /**
     * Hides the inherited field of the same name; holds the puzzle's "answer" text, which is shown
     * only after a correct guess.
     */
    String answer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = getLayoutInflater();

		LinearLayout feature = (LinearLayout) inflater.inflate(R.layout.catscene,
				root, false);
		root.addView(feature);

		setContentView(root);
		continueButton = (ImageButton)feature.findViewById(R.id.continueButton);
		
		// Inflated without attaching, since it serves only as popup content.
		tenans = (LinearLayout) inflater.inflate(R.layout.tenans, root,
				false);
		tenans.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 100));
		JSONObject puzzle = Global.g.currentPuzzle;
		setupChoiceButtons(tenans.getChildAt(0), puzzle);

		String name = getString(puzzle, "puzzleNumber");
        ImageView imageView = (ImageView) feature.findViewById(R.id.imageView1);
        // The image file is the lowercased puzzle number plus "_2x.png", so "Scene7" loads
        // "scene7_2x.png".
        Global.setImageFile(getApplicationContext(), imageView, name.toLowerCase() + "_2x.png");
        isCatScene = true;
		answer = getString(puzzle, "answer");
		hasCloseButton = true;
		showChoicesButton = (ImageButton) feature.findViewById(R.id.showchoices);
		showChoicesButton.setOnClickListener(this);

		choicesPopup = new PopupWindow(tenans,
                Global.screenWidth,
                Global.screenHeight*4/5, true);
		choicesPopup.setFocusable(false);
		tenans.setBackgroundColor(Color.TRANSPARENT);
		
		// Set only from a saved state, which onSaveInstanceState always marks "wasRunning".
		boolean wasRunning = false;
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("showingPopup")) {
				showingAnswerPopup = true;
			}
			if (savedInstanceState.getBoolean("wasRunning")) {
				wasRunning = true;
			}
		}
		
		// skip the curtain animation when the activity is being recreated
		final View curtains = root.findViewById(R.id.include1);
		if (wasRunning) {
			curtains.setVisibility(View.GONE);
		} else {
			// A fresh start plays the curtain sound together with the curtain animation.
			Global.playSound(getApplicationContext(), R.raw.sfx_curtains, null);
			Global.displayCurtains(curtains, false, null);
		}
	}

	@Override
	void setupChoiceButtons(View eightans, JSONObject puzzle) {
		buttons = new Button[10];
		buttons[0] = (Button) eightans.findViewById(R.id.button1);
		buttons[1] = (Button) eightans.findViewById(R.id.button2);
		buttons[2] = (Button) eightans.findViewById(R.id.button3);
		buttons[3] = (Button) eightans.findViewById(R.id.button4);
		buttons[4] = (Button) eightans.findViewById(R.id.button5);
		buttons[5] = (Button) eightans.findViewById(R.id.button6);
		buttons[6] = (Button) eightans.findViewById(R.id.button7);
		buttons[7] = (Button) eightans.findViewById(R.id.button8);
		buttons[8] = (Button) eightans.findViewById(R.id.button9);
		buttons[9] = (Button) eightans.findViewById(R.id.button10);
		if (puzzle != null) {
			int[] map = new int[10];
			randMap(map, 10);
			buttons[map[0]].setText(getString(puzzle, "answer"));
			buttons[map[1]].setText(getString(puzzle, "option2"));
			buttons[map[2]].setText(getString(puzzle, "option3"));
			buttons[map[3]].setText(getString(puzzle, "option4"));
			buttons[map[4]].setText(getString(puzzle, "option5"));
			buttons[map[5]].setText(getString(puzzle, "option6"));
			buttons[map[6]].setText(getString(puzzle, "option7"));
			buttons[map[7]].setText(getString(puzzle, "option8"));
			buttons[map[8]].setText(getString(puzzle, "option9"));
			buttons[map[9]].setText(getString(puzzle, "option10"));
			correctAnswer = map[0];
		}
		for (int i = 0; i < 10; i++) {
			buttons[i].setOnClickListener(this);
			// Every button gets 15 dip bold text and a minimum width of 226 dp converted to
			// pixels.
			buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			buttons[i].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
			buttons[i].setMinimumWidth(Global.dpToPx(getApplicationContext(), 226));
		}
	}

	@Override
	public void onClick(View v) {
		// The continue button is handled even after the guess, because it lives on the answer
		// popup.
		if (v == continueButton) {
			handleContinueButton();
		} else if (!guessDone) {
			if (v == showChoicesButton) {
				handleShowChoicesButton();
			} else {
				for (int i = 0; i < 10; i++) {
					if (v == buttons[i]) {
						int sound;
						// guessDone is set before the sound plays, so further taps are ignored
						// while it is playing.
						guessDone = true;
						if (i == correctAnswer) {
							Global.g.currentPuzzleCorrect = true;
							// Only a correct guess unlocks the scene; a wrong one leaves it
							// locked.
							Global.p.markCatSceneDone(getApplicationContext(), getString(Global.g.currentPuzzle, "puzzleNumber"));
							sound = R.raw.sfx_answer_right;
						} else {
							Global.g.currentPuzzleCorrect = false;
							sound = R.raw.sfx_answer_wrong;
						}
						// The answer popup opens only when the sound's completion callback runs.
						Global.playSound(getApplicationContext(), sound, new Runnable() {
							@Override
							public void run() {
								showAnswer(0);
							}
						});
						
						return;
					}
				}
			}
		}
	}
	
	@Override
	void showAnswer(int messageFlag) {
		if (showChoicesButton != null) {
			showChoicesButton.setVisibility(View.INVISIBLE);
		}
		if (showingChoices) {
			// Animation style 0 followed by update() makes the popup close without an exit
			// animation; choicesPopup is then nulled and showingChoices cleared.
			choicesPopup.setAnimationStyle(0);
			choicesPopup.update();
			choicesPopup.dismiss();
			choicesPopup = null;
			showingChoices = false;
		}
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.catsceneanswer, null, false);
		answerPopup = new PopupWindow(popupView,
                Global.screenWidth,
                Global.screenHeight, true);
		TextView answerText = (TextView)popupView.findViewById(R.id.answer);
		if (Global.g.currentPuzzleCorrect) {
			answerText.setText(answer);
			answerText.setTextColor(Color.GREEN);
			// The scene has already been marked done, so a count of zero means this was the last
			// locked scene.
			if (Global.p.numCatScenesRemaining() == 0) {
				TextView m = (TextView)popupView.findViewById(R.id.msg1);
				m.setText("Congratulations!  You have unlocked all of your Cat Scenes!");
			}
		} else {
			answerText.setVisibility(View.GONE);
			TextView incorrect = (TextView)popupView.findViewById(R.id.correctanswer);
			incorrect.setText("INCORRECT!");
			TextView m = (TextView)popupView.findViewById(R.id.msg1);
			// Even after a wrong guess, the congratulation text replaces the retry message when no
			// scenes remain.
			if (Global.p.numCatScenesRemaining() == 0) {
				m.setText("Congratulations!  You have unlocked all of your Cat Scenes!");
			} else {
				m.setText("\n\nThis Cat Scene will be put back into the pool of locked Cat Scenes so that you will get another chance to unlock it at a later date.");
				TextView m2 = (TextView)popupView.findViewById(R.id.msg2);
				m2.setText("");
			}
		}
		answerPopup.showAtLocation(root, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		// Pointing continueButton at the popup's button lets onClick send its tap to
		// handleContinueButton.
		continueButton = (ImageButton)popupView.findViewById(R.id.continueButton);
		continueButton.setOnClickListener(this);
		showingAnswerPopup = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("CatScene", "onSavedInstanceState");
		super.onSaveInstanceState(outState);
		// Always true once saved, so any recreation skips the curtain animation.
		outState.putBoolean("wasRunning", true);
	}
	
}
