/*
 * Runs a clue-card puzzle. Six cards show category texts from the current puzzle's "categories",
 * and tapping a card reveals its face image and replaces its text with the matching "flipside"
 * entry. The eight answer buttons sit in a popup built from eightans3. A correct choice scores
 * less the more distinct cards were flipped, counted in numClues. Shared state such as root,
 * answer, buttons, correctAnswer and the popup comes from PuzzleActivity, whose helpers handle
 * choosing, scoring and timing.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClueCardsActivity extends PuzzleActivity implements
		View.OnClickListener {

	ImageButton clueButtons[];
	TextView clueText[];
	LinearLayout eightans;
	int numClues;
	/**
	 * Indexed by card position, so cardFaceIds[i] belongs with clueButtons[i] and clueText[i].
	 */
	static int[] cardFaceIds = new int[] { R.id.imageView1, R.id.imageView2,
			R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// CHOICES
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = getLayoutInflater();
		eightans = (LinearLayout) inflater.inflate(R.layout.eightans3, root,
				false);
		eightans.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100));

		LinearLayout feature = (LinearLayout) inflater.inflate(
				R.layout.cluecards, root, false);
		feature.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100));
		root.addView(feature);
		// Left null because this layout gets no header text.
		headerText = null;

		JSONObject o = Global.g.currentPuzzle;

		// fill in 8 answers
		setupChoiceButtons(eightans.getChildAt(0), o);

		// "categories": six clue texts shown face up;
		// "flipside": the six texts shown when a card is flipped
		JSONArray categories = o.optJSONArray("categories");
		clueText = new TextView[6];
		clueText[0] = (TextView)feature.findViewById(R.id.clue1);
		clueText[1] = (TextView)feature.findViewById(R.id.clue2);
		clueText[2] = (TextView)feature.findViewById(R.id.clue3);
		clueText[3] = (TextView)feature.findViewById(R.id.clue4);
		clueText[4] = (TextView)feature.findViewById(R.id.clue5);
		clueText[5] = (TextView)feature.findViewById(R.id.clue6);
		// Category i goes to card i, so the order in the JSON must match the card order.
		for (int i = 0; i < 6; i++) {
			clueText[i].setText(categories.optString(i));
		}

		// This order must match clueText and cardFaceIds, since all three arrays are read with the
		// same index.
		clueButtons = new ImageButton[6];
		clueButtons[0] = (ImageButton) feature.findViewById(R.id.creamcat);
		clueButtons[1] = (ImageButton) feature.findViewById(R.id.browncat);
		clueButtons[2] = (ImageButton) feature.findViewById(R.id.graycat);
		clueButtons[3] = (ImageButton) feature.findViewById(R.id.whitecat);
		clueButtons[4] = (ImageButton) feature.findViewById(R.id.blackcat);
		clueButtons[5] = (ImageButton) feature.findViewById(R.id.orangecat);
		for (int i = 0; i < 6; i++) {
			clueButtons[i].setOnClickListener(this);
		}

		answer = makeSimpleAnswer(o);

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

		// Only the showingPopup flag is carried over; numClues starts again at zero below.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("showingPopup")) {
				showingAnswerPopup = true;
			}
		}
		numClues = 0;
		// Uses the longer puzzle time with no per-tick callback.
		startTimer(Global.COMPLEX_PUZZLE_TIME, null);
	}

	public void onClick(View v) {
		if (v == continueButton) {
			handleContinueButton();
		} else if (v == showChoicesButton) {
			handleShowChoicesButton();
		} else {
			for (int i = 0; i < 6; i++) {
				// A card counts once, on its first flip; a repeat tap on a flipped card is free.
				if (v == clueButtons[i]) {
					// flip the card
					Global.playSound(getApplicationContext(),
							R.raw.sfx_bloop_05_up, null);
					JSONObject o = Global.g.currentPuzzle;
					// The card face's visibility doubles as the flipped flag, so it is read before
					// being set just below.
					if (findViewById(cardFaceIds[i]).getVisibility() != View.VISIBLE) {
						numClues++;
					}
					findViewById(cardFaceIds[i]).setVisibility(View.VISIBLE);
					String clue = getString(o.optJSONArray("flipside"), i);
					clueText[i].setText(clue);
					clueText[i].setTextColor(Color.BLACK);
					// Flipside text longer than 45 characters drops to 12 dip so that it fits the
					// card.
					if (clue.length() > 45) {
						clueText[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					}
				}
			}
			// A card tap also reaches this loop, which matches none of the choice buttons.
			for (int i = 0; i < 8; i++) {
				if (v == buttons[i]) {
					// 600 for zero or one clue, then 100 less for each clue after the first: 3
					// clues give 400, and all 6 give 100.
					int correctAnswerScore = Global.SCORE_CORRECT;
					if (numClues > 1) {
						correctAnswerScore -= 100*(numClues-1);
					}
					handleChoiceButton(v, i == correctAnswer, correctAnswerScore);
					return;
				}
			}
		}
	}
}
