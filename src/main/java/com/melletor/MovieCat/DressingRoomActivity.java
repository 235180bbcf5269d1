/*
 * Runs a dressing-room puzzle in which three images slide in one at a time as the timer runs. The
 * images are named after "puzzleNumber" with _1, _2 or _3. The timer callback shows image 1, 2 and
 * 3 when timeUsed is 0, 5 and 10, and a correct choice slides in any image not yet shown. When
 * restored with the answer popup showing, all three images are set at once without animation.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;

public class DressingRoomActivity extends PuzzleActivity implements
		View.OnClickListener {

	LinearLayout eightans;
	ImageView dress1;
	ImageView dress2;
	ImageView dress3;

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
				R.layout.dressingroom2, root, false);
		feature.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100));
		root.addView(feature);

		JSONObject o = Global.g.currentPuzzle;

		headerText = (TextView)feature.findViewById(R.id.headerText);
		setupHeaderText(null);

		// fill in 8 answers
		setupChoiceButtons(eightans.getChildAt(0), o);

		dress1 = (ImageView) feature.findViewById(R.id.imageView1);
		dress2 = (ImageView) feature.findViewById(R.id.imageView2);
		dress3 = (ImageView) feature.findViewById(R.id.imageView3);
		answer = makeSimpleAnswer(o);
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

		// When restored with the answer popup showing, all three images are set directly, with no
		// slide.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("showingPopup")) {
				showingAnswerPopup = true;
				String name = getString(o, "puzzleNumber");
				Global.setImageFile(getApplicationContext(), dress1, name
						.toLowerCase()
						+ "_1_2x.png");
				Global.setImageFile(getApplicationContext(), dress2, name
						.toLowerCase()
						+ "_2_2x.png");
				Global.setImageFile(getApplicationContext(), dress3, name
						.toLowerCase()
						+ "_3_2x.png");
			}
		}

		startTimer(Global.COMPLEX_PUZZLE_TIME, new Runnable() {
			public void run() {
				ImageView iv = null;
				int index = -1;
				// Each reveal fires only on the tick where timeUsed equals 0, 5 or 10; for
				// example, at 5 index 1 loads "_2_2x.png" into dress2.
				if (timeUsed == 0) {
					index = 0;
					iv = dress1;
				} else if (timeUsed == 5) {
					index = 1;
					iv = dress2;
				} else if (timeUsed == 10) {
					index = 2;
					iv = dress3;
				}

				if (iv != null) {
					JSONObject o = Global.g.currentPuzzle;
					String name = getString(o, "puzzleNumber");
					Global.playSound(getApplicationContext(), R.raw.sfx_slidein, null);
					slideInImage(iv, index, name);
				}
			}
		});
	}

	void slideInImage(ImageView iv, int index, String name) {
		// Moves from 500 px right of its place back to it; setFillAfter keeps the final position
		// after the 400 ms run.
		Animation slide = new TranslateAnimation(500.0f, 0.0f, 0.0f, 0.0f);
		slide.setDuration(400);
		slide.setZAdjustment(Animation.ZORDER_TOP);
		slide.setFillAfter(true);
		// The drawable is set at once, so the getDrawable checks in onClick skip this image even
		// before it becomes visible.
		Global.setImageFile(getApplicationContext(), iv, name.toLowerCase()
				+ "_" + (index + 1) + "_2x.png");
		// Kept hidden for 350 ms, then shown as the slide starts, so the image does not flash in
		// place first.
		iv.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				iv.setVisibility(View.VISIBLE);
				iv.startAnimation(slide);
			}
		}, 350);
	}

	public void onClick(View v) {
		if (v == continueButton) {
			handleContinueButton();
		} else if (v == showChoicesButton) {
			handleShowChoicesButton();
		} else {
			if (v == closeButton) {
				handleCloseButton();
			}

			for (int i = 0; i < 8; i++) {
				if (v == buttons[i]) {
					// When handleChoiceButton returns true, every dress image still without a
					// drawable slides in, so the full set ends up shown.
					if (handleChoiceButton(v, i == correctAnswer, Global.SCORE_CORRECT)) {
						JSONObject o = Global.g.currentPuzzle;
						String name = getString(o, "puzzleNumber");
						if (dress1.getDrawable() == null) {
							slideInImage(dress1, 0, name);
						}
						if (dress2.getDrawable() == null) {
							slideInImage(dress2, 1, name);
						}
						if (dress3.getDrawable() == null) {
							slideInImage(dress3, 2, name);
						}
					}
					return;
				}
			}
		}
	}

}
