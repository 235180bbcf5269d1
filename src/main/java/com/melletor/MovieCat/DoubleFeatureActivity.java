/*
 * Runs a double-feature puzzle. It shows one image named after the puzzle's "puzzleNumber" under a
 * header, and offers eight answer buttons in a popup. The answer view lists the puzzle's answer
 * together with the "movie1" and "movie2" titles. A correct choice always scores
 * Global.SCORE_CORRECT, and the puzzle runs on the standard puzzle time.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;

public class DoubleFeatureActivity extends PuzzleActivity implements
		View.OnClickListener {

	LinearLayout eightans;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = getLayoutInflater();
		eightans = (LinearLayout) inflater.inflate(R.layout.eightans3, root,
				false);
		eightans.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100));

		LinearLayout feature = (LinearLayout) inflater.inflate(
				R.layout.doublefeature2, root, false);
		feature.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100));
		root.addView(feature);

		JSONObject o = Global.g.currentPuzzle;

		headerText = (TextView)feature.findViewById(R.id.headerText);
		setupHeaderText(null);

		// fill in 8 answers
		setupChoiceButtons(eightans.getChildAt(0), o);

		String name = getString(o, "puzzleNumber");

		ImageView image = (ImageView) feature.findViewById(R.id.imageView1);
		// For example, a puzzleNumber of "DF12" loads "df12_2x.png".
		Global.setImageFile(getApplicationContext(), image, name.toLowerCase()
				+ "_2x.png");
		image.setBackgroundColor(Color.TRANSPARENT);

		// Inflated with no parent; it is stored in answer for PuzzleActivity's answer handling
		// rather than placed in root.
		answer = inflater.inflate(R.layout.doublefeatureanswer, null);
		((TextView) answer.findViewById(R.id.textView1)).setText(getString(o,
				"answer"));
		((TextView) answer.findViewById(R.id.textView2)).setText(getString(o,
				"movie1"));
		((TextView) answer.findViewById(R.id.textView3)).setText(getString(o,
				"movie2"));
		// Paired with the closeButton branch in onClick.
		hasCloseButton = true;

		showChoicesButton = (ImageButton) feature
				.findViewById(R.id.showchoices);
		showChoicesButton.setOnClickListener(this);

		choicesPopup = new PopupWindow(eightans, Global.screenWidth,
				Global.screenHeight * 4 / 5, true);
		choicesPopup.setFocusable(false);

		// transparent background
		eightans.setBackgroundColor(Color.TRANSPARENT);

		addScoreLine();
		setContentView(root);

		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("showingPopup")) {
				showingAnswerPopup = true;
			}
		}

		startTimer(Global.PUZZLE_TIME, null);
	}

	public void onClick(View v) {
		if (v == continueButton) {
			handleContinueButton();
		} else if (v == showChoicesButton) {
			handleShowChoicesButton();
		} else {
			// After the close button is handled, the choice loop below runs too and finds no
			// match.
			if (v == closeButton) {
				handleCloseButton();
			}

			for (int i = 0; i < 8; i++) {
				if (v == buttons[i]) {
					// The score is flat here: neither time nor clues reduce it.
					handleChoiceButton(v, i == correctAnswer, Global.SCORE_CORRECT);
					return;
				}
			}
		}
	}

}
