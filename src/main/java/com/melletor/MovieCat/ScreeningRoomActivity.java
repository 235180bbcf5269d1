/*
 * Builds the screen for one puzzle from the screening room category: a vertical root holding the
 * header and puzzle image, while the eight-answer layout lives in a popup opened by a button.
 * onCreate wires the header, choice buttons, image, answer, score line and timer through
 * PuzzleActivity helpers, then starts the timer. onClick routes taps to the continue, show-choices
 * or close handlers, or scores the tapped choice button.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

//The difference between the screening room puzzle and the others is the 8 way arrangement of the buttons

public class ScreeningRoomActivity extends PuzzleActivity implements View.OnClickListener {

	/**
	 * Inflated with root as parent for its layout params but never added to root; it becomes the
	 * popup's content.
	 */
	LinearLayout eightans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundResource(R.drawable.background_screeningroom_2x);

		LayoutInflater inflater = this.getLayoutInflater();
		// The third argument false keeps the inflated layout out of root so it can be shown in the
		// popup instead.
		eightans = (LinearLayout) inflater.inflate(R.layout.eightans3, root, false);
		eightans.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 100f));

		/*
		 * Root group's first child is the relative layout, which has the
		 * puzzle image.
		 */
		RelativeLayout feature = (RelativeLayout) inflater.inflate(R.layout.screeningroom1, root, false);
		feature.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 100f));
		root.addView(feature);

		JSONObject puzzle = Global.g.currentPuzzle;

		/*
		 * Set up the header and the answer choices.
		 */
		headerText = (TextView) feature.findViewById(R.id.headerText);
		setupHeaderText(null);
		// The first child of the eight-answer layout holds the choice buttons.
		setupChoiceButtons(eightans.getChildAt(0), puzzle);
		/*
		 * Load the image.
		 */
		String puzzlenum = getString(puzzle, "puzzleNumber");
		ImageView image = (ImageView) feature.findViewById(R.id.imageView1);
		// The image file name is the lowercased puzzle number plus "_2x.png", so "SCREEN_12" loads
		// "screen_12_2x.png".
		Global.setImageFile(getApplicationContext(), image, puzzlenum.toLowerCase() + "_2x.png");

		answer = makeSimpleAnswer(puzzle);
		hasCloseButton = true;

		showChoicesButton = (ImageButton) feature.findViewById(R.id.showchoices);
		showChoicesButton.setOnClickListener(this);

		// The popup spans the full screen width and four fifths of its height, and is not
		// focusable so the activity keeps focus.
		choicesPopup = new PopupWindow(eightans, Global.screenWidth, Global.screenHeight * 4 / 5, true);
		choicesPopup.setFocusable(false);
		eightans.setBackgroundColor(Color.TRANSPARENT);

		addScoreLine();

		setContentView(root);

		/*
		 * Restore the popup state after screen rotation
		 */
		if ((savedInstanceState != null) && savedInstanceState.getBoolean("showingPopup") == true) {
			// Only sets the flag; the popup itself is reopened elsewhere from this state.
			showingAnswerPopup = true;
		}

		startTimer(Global.PUZZLE_TIME, null);
	}

	@Override
	public void onClick(View v) {
		if (v == continueButton) {
			handleContinueButton();
			return;
		}
		if (v == showChoicesButton) {
			handleShowChoicesButton();
			return;
		}

		if (v == closeButton) {
			handleCloseButton();
		}

		// The index of the tapped button is compared with correctAnswer to decide whether the
		// choice earns SCORE_CORRECT.
		for (int i = 0; i < 8; i++) {
			if (v == buttons[i]) {
				handleChoiceButton(v, (i == correctAnswer), Global.SCORE_CORRECT);
				break;
			}
		}
	}
}
