/*
 * Cat chat puzzle: shows four lines of dialogue between two cats in speech bubbles sized to each
 * line's measured text, revealing the lines one by one as the timer runs. It builds its own root
 * layout, reads the "speaker" and "lines" arrays of Global.g.currentPuzzle, and hands choice
 * buttons, the answer, the timer and scoring to PuzzleActivity methods. The eight choices sit in a
 * popup opened by the show-choices button. When handleChoiceButton returns true, or when the
 * activity is recreated with the answer popup showing, all four lines are filled at once.
 */
package com.melletor.MovieCat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatChatActivity extends PuzzleActivity implements
		View.OnClickListener {

	/**
	 * Inflated choice layout used as the content of choicesPopup; it is never added to root.
	 */
	LinearLayout eightans;

	/**
	 * Bubble image ids in display order. Bubble i is laid out below bubbleIds[i - 1].
	 */
	static int bubbleIds[] = new int[] { R.id.bubble1,
		R.id.bubble2,
		R.id.bubble3,
		R.id.bubble4,
	};
	/**
	 * Four quote views whose indices match those of the "lines" and "speaker" arrays.
	 */
	TextView chatText[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = getLayoutInflater();

		// Inflated with root only for layout params and not attached, since it becomes popup
		// content.
		eightans = (LinearLayout) inflater.inflate(R.layout.eightans3, root,
				false);
		eightans.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 100));

		LinearLayout feature = (LinearLayout) inflater.inflate(R.layout.catchat,
				root, false);
		feature.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(feature);
		
		JSONObject puzzle = Global.g.currentPuzzle;
		headerText = null;

		setupChoiceButtons(eightans.getChildAt(0), puzzle);

		chatText = new TextView[4];
		chatText[0] = (TextView) feature.findViewById(R.id.quote1);
		chatText[1] = (TextView) feature.findViewById(R.id.quote2);
		chatText[2] = (TextView) feature.findViewById(R.id.quote3);
		chatText[3] = (TextView) feature.findViewById(R.id.quote4);
		// Lines start blank; the timer callback or a restored state fills them in.
		for (int i = 0; i < 4; i++) {
			chatText[i].setText("");
		}
		
		// Each speaker code is read as a gender letter ('M' or 'F') followed by a side, where "1"
		// is the left cat and anything else the right; substring(1) needs the code to have at
		// least one character.
		JSONArray speakers = puzzle.optJSONArray("speaker");
		boolean found1 = false;
		boolean found2 = false;
		for (int i = 0; i < 4; i++) {
			String speaker = speakers.optString(i);
			// A side-1 'F' speaker recolours cat1 pink and any other-side 'M' speaker recolours
			// cat2 blue; the loop stops once both sides have been seen.
			if (speaker.substring(1).equals("1")) {
				found1 = true;
				if (speaker.startsWith("F")) {
					ImageView cat1 = (ImageView) feature.findViewById(R.id.cat1); 
					cat1.setImageResource(R.drawable.catchat_cat_pink_2x);
				}
			} else {
				found2 = true;
				if (speaker.startsWith("M")) {
					ImageView cat2 = (ImageView) feature.findViewById(R.id.cat2); 
					cat2.setImageResource(R.drawable.catchat_cat_blue_2x);
				}
			}
			if (found1 && found2) {
				break;
			}
		}
		
		JSONArray lines = puzzle.optJSONArray("lines");
		Bitmap bubble = null;
		String speaker;
		// Bubbles are drawn at 87.5% size, so a 400-px-wide bubble bitmap becomes 350 px.
		float scalingFactor = 0.875f;
		for (int i = 0; i < 4; i++) {
			speaker = speakers.optString(i);
			// getBubble picks the drawable from the line's text width, in blue when the speaker
			// code starts with 'M'.
			bubble = BitmapFactory.decodeResource(getApplicationContext().getResources(), getBubble(chatText[i], getString(lines, i), speaker.startsWith("M")));
			Matrix m = new Matrix();
			RelativeLayout.LayoutParams p =	new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (speaker.substring(1).equals("1")) {
				// The left speaker's bubble keeps its orientation and is pinned to the left edge.
				m.preScale(scalingFactor, scalingFactor);
				p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				// mirror the bubble for the right-hand speaker
				m.preScale(-scalingFactor, scalingFactor);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			// Every bubble after the first is laid out below the previous one, stacking the chat
			// from top to bottom.
			if (i > 0) {
				p.addRule(RelativeLayout.BELOW, bubbleIds[i - 1]);
			}
			// The matrix applies both the scale and, for the right speaker, the horizontal mirror
			// while copying the bitmap.
			Bitmap scaled = Bitmap.createBitmap(bubble, 0, 0, bubble.getWidth(), bubble.getHeight(), m, false);
			ImageView bubbleView = (ImageView) feature.findViewById(bubbleIds[i]);
			// A 10 dp margin is placed on the outer edge on the speaker's side.
			int margin = Global.dpToPx(getApplicationContext(), 10);
			if (speaker.substring(1).equals("1")) {
				p.setMargins(margin, 0, 0, 0);
			} else {
				p.setMargins(0, 0, margin, 0);
			}
			bubbleView.setLayoutParams(p);
			bubbleView.setImageBitmap(scaled);
		}

		answer = makeSimpleAnswer(puzzle);
		hasCloseButton = true;
		showChoicesButton = (ImageButton) feature.findViewById(R.id.showchoices);
		showChoicesButton.setOnClickListener(this);

		// The choices popup spans the full width and four fifths of the height, and is not
		// focusable.
		choicesPopup = new PopupWindow(eightans,
                Global.screenWidth,
                Global.screenHeight*4/5, true);
		choicesPopup.setFocusable(false);
		eightans.setBackgroundColor(Color.TRANSPARENT);
		
		addScoreLine();
		setContentView(root);

		// When recreated with the answer popup showing, all lines are shown immediately instead of
		// waiting for the timer.
		if (savedInstanceState != null && savedInstanceState.getBoolean("showingPopup")) {
			showingAnswerPopup = true;
			for (int i = 0; i < 4; i++) {
				chatText[i].setText(getString(lines, i));
			}
		}
		// reveal one chat line at a time as the timer runs
		startTimer(Global.COMPLEX_PUZZLE_TIME, new Runnable() {
			public void run() {
				int i = -1;
				if (timeUsed == 1) {
					i = 0;
				}
				else if (timeUsed == 5) {
					i = 1;
				}
				else if (timeUsed == 9) {
					i = 2;
				}
				else if (timeUsed == 13) {
					i = 3;
				}
				if (i >= 0) {
					JSONObject puzzle = Global.g.currentPuzzle;
					JSONArray lines = puzzle.optJSONArray("lines");
					chatText[i].setText(getString(lines, i));
				}
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		int i;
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
		for (i = 0; i < 8; i++) {
			if (v == buttons[i]) {
				// When handleChoiceButton returns true, all four lines are shown at once,
				// including any the timer has not reached yet.
				if (handleChoiceButton(v, i == correctAnswer, Global.SCORE_CORRECT)) {
					JSONObject puzzle = Global.g.currentPuzzle;
					JSONArray lines = puzzle.optJSONArray("lines");
					// i is reused for the inner loop; the return that follows stops the outer
					// button scan.
					for (i = 0; i < 4; i++) {
						chatText[i].setText(getString(lines, i));
					}
				}
				return;
			}
		}
		
	}
	
	/**
	 * Measures text with a copy of the TextView's paint, then divides by density/1.5 to normalise
	 * the width to a density of 1.5, and picks one of eight bubble sizes by threshold. Example: at
	 * density 2.0 a 600-px measurement becomes 600 / 1.333 = 450, which is above 410 but not above
	 * 520, so the 1e bubble is chosen.
	 */
	int getBubble(TextView t, String text, boolean boy) {
		int bubble;
		Paint p = new Paint();
		p.set(t.getPaint());
		float width = p.measureText(text);
		width /= Global.metrics.density / 1.5f;
		Log.i("CatChat", "Len = " + text.length() + " width = " + width +
				"density " + Global.metrics.density);
		if (width > 1280) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_3_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_3_2x;
			}
		} else if (width > 670) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_2_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_2_2x;
			}
		} else if (width > 520) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_1f_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_1f_2x;
			}
		} else if (width > 410) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_1e_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_1e_2x;
			}
		} else if (width > 300) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_1d_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_1d_2x;
			}
		} else if (width > 200) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_1c_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_1c_2x;
			}
		} else if (width > 120) {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_1b_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_1b_2x;
			}
		} else {
			if (boy) {
				bubble = R.drawable.catchat_bubble_blue_1a_2x;
			} else {
				bubble = R.drawable.catchat_bubble_pink_1a_2x;
			}
		}
		return bubble;
	}
}
