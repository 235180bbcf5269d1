/*
 * Runs a timed multiple-choice puzzle screen as a base activity: it fills eight shuffled choice
 * buttons, runs a one-second game clock, scores guesses, takes cat lives and shows a full-screen
 * answer popup. Control reaches showAnswer from three places: the clock running out,
 * handleChoiceButton (through a sound's completion callback), and onResume after the activity was
 * left mid-puzzle. The continue button then finishes the activity. Shared game state lives in
 * Global.g (lives, score, tries, difficulty and per-puzzle fields), which these methods read and
 * change. root and answer are never assigned here, so they must be set before addScoreLine,
 * killCatLife or showAnswer run.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PuzzleActivity extends Activity implements OnClickListener {
	LinearLayout scoreline;
	LinearLayout root;
	LinearLayout choices;
	/**
	 * When true, onPause and onResume skip the lost-life, time-saving and answer-frame
	 * bookkeeping.
	 */
	boolean isCatScene;
	View answer;
	TextView headerText;
	CircleTimer circleTimer;
	/**
	 * Eight choice buttons. correctAnswer holds the index into this array of the button showing
	 * the right answer.
	 */
	Button buttons[];
	int correctAnswer;
	/**
	 * Seconds elapsed on the clock. startTimer sets it to -1, so the first tick yields 0.
	 */
	int timeUsed;
	int timeLimit;
	Timer timer;
	/**
	 * paused and addedAnswer together make the runnable posted by onResume show the answer at most
	 * once, and not at all if the activity was paused again before it ran.
	 */
	boolean paused;
	boolean addedAnswer;
	ImageButton continueButton;
	ImageButton closeButton;
	ImageButton showChoicesButton;
	/**
	 * Set once the answer is shown or the puzzle is abandoned in onPause. It stops startTimer from
	 * starting a clock and is the only state in which back does anything.
	 */
	boolean showingAnswerPopup;
	boolean showingChoices;
	PopupWindow answerPopup;
	PopupWindow choicesPopup;
	/**
	 * Options a subclass sets for showAnswer: plural labels, a visible close button, and a wider
	 * answer box.
	 */
	boolean multipleAnswers;
	boolean hasCloseButton;
	boolean wideAnswer;

	/**
	 * Without game state in Global.g, the screen cannot run, so it opens CatActivity and finishes.
	 * Otherwise it resets the popup and button flags.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		if (Global.g == null) {
			Intent i = new Intent(getApplicationContext(), CatActivity.class);
			startActivity(i);
			finish();
		} else {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			paused = false;
			addedAnswer = false;
			showingAnswerPopup = false;
			showingChoices = false;
			showChoicesButton = null;
			choicesPopup = null;
			hasCloseButton = false;
			closeButton = null;
		}
	}
	
	/**
	 * super is never called, so back is ignored until the answer popup is up.
	 */
	public void onBackPressed() {
		if (showingAnswerPopup) {
			finish();
		}
	}
	
	/**
	 * Measures the question with a copy of the 18dp bold paint. If it is wider than 1.6 screen
	 * widths (768 px on a 480 px screen), the size drops to 17dp. With a null obj, only the style
	 * is applied.
	 */
	public void setupHeaderText(JSONObject obj) {
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		headerText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		if (obj != null) {
			
			String question = this.getString(obj, "question");
			Paint paint = new Paint();
			paint.set(headerText.getPaint());
			float width = paint.measureText(question);
			if (width > 1.6 * Global.screenWidth) {
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			}
			headerText.setText(question);
		}
	}
	
	/**
	 * The layout v must contain button1 to button8. The answer and seven options are spread by a
	 * random permutation, so the answer lands on buttons[map[0]]. With a null obj, texts and
	 * correctAnswer stay as they were, but listeners and styling are still applied.
	 */
	void setupChoiceButtons(View v, JSONObject obj) {		
		buttons = new Button[8];
		buttons[0] = (Button)v.findViewById(R.id.button1);
		buttons[1] = (Button)v.findViewById(R.id.button2);
		buttons[2] = (Button)v.findViewById(R.id.button3);
		buttons[3] = (Button)v.findViewById(R.id.button4);
		buttons[4] = (Button)v.findViewById(R.id.button5);
		buttons[5] = (Button)v.findViewById(R.id.button6);
		buttons[6] = (Button)v.findViewById(R.id.button7);
		buttons[7] = (Button)v.findViewById(R.id.button8);
		
		if (obj != null) {			
			int map[] = new int[8];
			randMap(map, 8);			
			
			buttons[map[0]].setText(getString(obj, "answer"));
			buttons[map[1]].setText(getString(obj, "option2"));
			buttons[map[2]].setText(getString(obj, "option3"));
			buttons[map[3]].setText(getString(obj, "option4"));
			buttons[map[4]].setText(getString(obj, "option5"));
			buttons[map[5]].setText(getString(obj, "option6"));
			buttons[map[6]].setText(getString(obj, "option7"));
			buttons[map[7]].setText(getString(obj, "option8"));		
						
			this.correctAnswer = map[0];
		}
		
		for (int i = 0; i < 8; i++) {
			buttons[i].setOnClickListener(this);
			buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			buttons[i].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
			buttons[i].setMinimumWidth(Global.dpToPx(getApplicationContext(), 226));
		}
	}
	
	/**
	 * Builds a random permutation of 0..len-1 in map. Each value i goes into the a-th still-free
	 * slot, with a chosen from the len-i free slots. Trace for len 3, i 0, a 1: j steps to slot 0
	 * (a becomes 0), then to slot 1 (a becomes -1), so map[1] = 0.
	 */
	void randMap(int map[], int len) {
		int i, j;
		
		for (i = 0; i < len; i++) {
			map[i] = -1;
		}
		
		for (i = 0; i < len; i++) {
			j = -1;
			
			// The outer loop runs a+1 times and the inner loop skips filled slots, so j ends on
			// the (a+1)-th free slot. A free slot always exists because len-i slots remain.
			int a = Global.rand.nextInt(len - i);
			while (a >= 0) {
				j++;
				while (map[j] != -1) {
					j++;
				}
				a--;
			}
						
			map[j] = i;
		}		
	}
						
	/**
	 * Inflates the score bar, puts a CircleTimer in its frame, marks lives from Global.g.lives up
	 * to NUM_LIVES-1 as dead cats, shows the current score and appends the bar to root.
	 */
	void addScoreLine() {
		LayoutInflater inflater = this.getLayoutInflater();
		scoreline = (LinearLayout)inflater.inflate(R.layout.scoreline1, root, false);
		
		circleTimer = new CircleTimer(this);
		
		FrameLayout timer = (FrameLayout)scoreline.findViewById(R.id.timerFrame);
		timer.addView(circleTimer);
		scoreline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		
		for (int i = Global.g.lives; i < Global.NUM_LIVES; i++) {
			ImageView l = GameActivity.getScoreLineLife(scoreline, i);
			l.setImageResource(R.drawable.score_cat_dead);
		}
		
		TextView scoreText = GameActivity.getScoreLineText(scoreline);
		scoreText.setText(String.format(Global.SCORE_FORMAT, Global.g.score));
		
		root.addView(scoreline);				
	}

	/**
	 * Does nothing if the answer is already showing, as after leaving mid-puzzle, although
	 * timeLimit is still recorded for scoring. The warning fires at three quarters of the limit,
	 * for example second 15 of 20. The TimerTask runs on a background thread, so UI work goes
	 * through runOnUiThread. The optional r runs on the UI thread each tick.
	 */
	void startTimer(final int time, final Runnable r) {
		timeLimit = time;

		if (!showingAnswerPopup) {
			final int warningTime = time * 3 / 4;

			// Reset timer
			timeUsed = -1;
			Global.g.currentPuzzleTimeUsed = -1;

			timer = new Timer("gameclock");
			TimerTask t = new TimerTask() {
	
				@Override
				public void run() {
					timeUsed++;
	
					// Integer division sweeps the circle: with time 20 and timeUsed 5, the angle
					// is 90.
					circleTimer.setAngle(0, timeUsed * 360 / time);
									
					if (r != null) {
						runOnUiThread(r);
					}
	
					int sound = 0;
	
					// At the limit, the clock stops, every button is disabled and lives are taken
					// with animation. The answer appears only when the times-up sound finishes.
					if (timeUsed == time) {
						sound = R.raw.sfx_timesup;
						timer.cancel();
						runOnUiThread(new Runnable() {
							public void run() {
								for (int i = 0; i < buttons.length; i++) {
									buttons[i].setEnabled(false);
								}
								if (showChoicesButton != null) {
									showChoicesButton.setEnabled(false);
								}
								
								killCatLife(true, true);
							}
						
						});
					} else if (timeUsed == warningTime) {
						sound = R.raw.sfx_timerunningout;
					}
	
					if (sound != 0) {
						Global.playSound(getApplicationContext(), sound, new Runnable() {
							public void run() {
								// This check stops the warning sound's completion from opening the
								// answer early.
								if (timeUsed >= time) {
									showAnswer(Global.OUT_OF_TIME);
								}
							}
						});					
					}
				}
			};
	
			// The first tick comes after 50 ms (timeUsed 0), then one tick every second.
			timer.schedule(t, 50, 1000);
		}		
	}
	
	// Return true if the puzzle is over
	boolean handleChoiceButton(View v, boolean correct, final int correctAnswerScore) {
		final int flag;
		
		if (correct) {
			if (timer != null) {
				timer.cancel();
			}
			
			if (showChoicesButton != null) {
				showChoicesButton.setEnabled(false);
			}

			Global.g.currentPuzzleCorrect = true;

			setColor(v, Color.GREEN);
			v.postInvalidate();
			
			if (Global.g.currentRound == 4 && Global.g.levelCounter == 4) {
				flag = Global.OH_YEAH;
			} else {
				flag = 0;
			}
			
			Global.playSound(getApplicationContext(), R.raw.sfx_answer_right, new Runnable() {

				@Override
				public void run() {
					Global.g.currentPuzzleCorrectAnswerScore = correctAnswerScore;
					showAnswer(flag);
				}
			});			

			for (int i = 0; i < 8; i++) {
				buttons[i].setEnabled(false);
			}
			return true;
		} else {
			setColor(v, Color.RED);
			v.postInvalidate();
			v.setEnabled(false);

			// Each wrong guess disables that button and counts a try. Once tries reach difficulty,
			// every further wrong guess costs a life: with difficulty 2, the first miss is free
			// and the second takes a life.
			Global.g.currentPuzzleTries++;

			// Too many wrong tries for this difficulty: lose a life
			if (Global.g.currentPuzzleTries >= Global.g.difficulty) {
				killCatLife(true, false);
				
				// The puzzle ends when tries reach NUM_TRIES or no lives remain, so every control
				// is locked.
				if (Global.g.currentPuzzleTries == Global.NUM_TRIES || Global.g.lives == 0) {
					timer.cancel();
					
					for (int i = 0; i < 8; i++) {
						buttons[i].setEnabled(false);
					}

					if (showChoicesButton != null) {
						showChoicesButton.setEnabled(false);
					}
				}				
			}
			
			if (Global.g.currentPuzzleTries < Global.NUM_TRIES && Global.g.lives > 0) {
				showGuessAgain();
			}
			
			// The voice depends on the outcome: the game is lost, a life was just taken, or it was
			// a plain miss.
			int wrongVoice;

			if (Global.g.lives == 0) {
				wrongVoice = R.raw.sfx_ohno;
			} else if (Global.g.currentPuzzleTries >= Global.g.difficulty) {
				wrongVoice = R.raw.sfx_angelcat_01;
			} else {
				wrongVoice = R.raw.sfx_answer_wrong;
			}
			
			// A finished puzzle shows the answer after the voice ends, marked GAME_OVER when lives
			// are gone, and returns true. Otherwise the player keeps guessing.
			if (Global.g.currentPuzzleTries == Global.NUM_TRIES || Global.g.lives == 0) {
				Global.playSound(getApplicationContext(), wrongVoice, new Runnable() {
					public void run() {
						showAnswer(Global.g.lives == 0 ? Global.GAME_OVER : 0);
					}
				});
				
				return true;
			} else {
				Global.playSound(getApplicationContext(), wrongVoice, null);
				return false;
			}			
		}
	}

	/**
	 * The hint image lives either in the inline choices layout or in the choices popup, whichever
	 * exists. fillAfter leaves it transparent after the 1.3 s fade.
	 */
	void showGuessAgain() {
		ImageView img = (ImageView)(choices != null ? choices : choicesPopup.getContentView()).findViewById(R.id.guessAgainImage);
		img.setVisibility(View.VISIBLE);
		AlphaAnimation a = new AlphaAnimation(1, 0);
		a.setDuration(1300);
		a.setFillAfter(true);
		img.startAnimation(a);
	}
	
	/**
	 * finish runs only after the beep completes.
	 */
	void handleContinueButton() {
		Global.playSound(getApplicationContext(), R.raw.sfx_buttonbeep_01, new Runnable() {

			public void run() {
				finish();
			}
		});
	}

	/**
	 * Hides just the answer box. The popup itself, with its continue button, stays.
	 */
	void handleCloseButton() {
		Global.playSound(getApplicationContext(), R.raw.sfx_buttonbeep_01, null);
		answerPopup.getContentView().findViewById(R.id.answerBox).setVisibility(View.INVISIBLE);
	}

	/**
	 * Toggles the choices popup and swaps the button image between show and hide. Nothing happens
	 * if no choices popup exists.
	 */
	void handleShowChoicesButton() {
		if (choicesPopup != null) {
			Global.playSound(getApplicationContext(), R.raw.sfx_showanswers, null);
			if (showingChoices) {
				choicesPopup.dismiss();
				showingChoices = false;
				showChoicesButton.setImageResource(R.drawable.button_showanswers);				
			} else {
				choicesPopup.setAnimationStyle(R.style.Animation_Popup);
				choicesPopup.showAtLocation(root, Gravity.CENTER, 0, Global.dpToPx(this, 10));
				choicesPopup.setTouchable(true);
				showingChoices = true;
				showChoicesButton.setImageResource(R.drawable.button_hideanswers);
				showChoicesButton.setEnabled(true);
			}
		}
	}	
	
	// Returns a plain TextView, or the extra-info layout when extra info is present
	View makeSimpleAnswer(JSONObject obj) {		
		String answerText = getString(obj, "answer");
		String extraInfo = getString(obj, "extrainfo"); 
		
		View v;

		if (extraInfo == null || extraInfo.length() == 0) {
			TextView t1 = new TextView(this);
			t1.setText(answerText);
			t1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);		
			t1.setTextColor(Color.GREEN);
			if (answerText.length() > 55) {
				t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				t1.setPadding(0, 3, 0, 3);
			} else if (answerText.length() > 35) {
				t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				t1.setPadding(0, 3, 0, 3);
			} else {
				t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				t1.setPadding(0, 18, 0, 18);
			}
			v = t1;
		} else {
			v = getLayoutInflater().inflate(R.layout.extraanswer, null);
			TextView t1 = (TextView)v.findViewById(R.id.textView1);
			t1.setText(answerText);
			TextView t2 = (TextView)v.findViewById(R.id.textView2);
			t2.setText(extraInfo);
		}
		
		return v;
	}
	
	/**
	 * Acts only while answerPopup is null. onPause clears it, so onResume can rebuild the popup.
	 * The choices popup is dismissed with animation style 0, so it vanishes at once.
	 */
	void showAnswer(int messageFlag) {
		if (answerPopup == null) {
			if (headerText != null) {
				headerText.setVisibility(View.INVISIBLE);
			}
			if (choices != null) {
				choices.getChildAt(1).setVisibility(View.INVISIBLE);
			}
			if (showChoicesButton != null) {
				showChoicesButton.setVisibility(View.INVISIBLE);
			}
			if (showingChoices) {
				choicesPopup.setAnimationStyle(0);
				choicesPopup.update();
				choicesPopup.dismiss();
				showingChoices = false;
				choicesPopup = null;
			}
			
			int answerScore = Global.g.currentPuzzleCorrectAnswerScore;			
			int timeScore = 0;
			
			if (Global.g.currentPuzzleCorrect) {
				// Rewards only a correct answer for time left. For example, a bonus of 100 with 5
				// of 20 seconds used gives 100*15/20 = 75. Each wrong try then subtracts
				// SCORE_INCORRECT.
				timeScore = Global.SCORE_TIME_BONUS * (timeLimit - timeUsed) / timeLimit;
			}
			
			int wrongScore = -Global.SCORE_INCORRECT * Global.g.currentPuzzleTries;
			int totalScore = answerScore + timeScore + wrongScore;
			
			TextView scoreText = GameActivity.getScoreLineText(scoreline);

			// The score bar previews Global.g.score plus this puzzle's total. Global.g.score
			// itself is not changed here.
			scoreText.setText(String.format(Global.SCORE_FORMAT, Global.g.score + totalScore));
						
			LayoutInflater inflater = getLayoutInflater();
			View v = inflater.inflate(R.layout.answer2, null, false);

			answerPopup = new PopupWindow(v, Global.screenWidth, Global.screenHeight, true);
			if (hasCloseButton) {
				closeButton = (ImageButton)v.findViewById(R.id.closeButton);
				closeButton.setVisibility(View.VISIBLE);
				closeButton.setOnClickListener(this);
			}
			if (wideAnswer) {
				Context c = getApplicationContext();
				View answerBox = v.findViewById(R.id.answerBox);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Global.dpToPx(c, 370), Global.dpToPx(c, 250));
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.setMargins(0, Global.dpToPx(c, 10), 0, 0);
				answerBox.setLayoutParams(lp);
				View continueButton = v.findViewById(R.id.continueButton);
				int dims = Global.dpToPx(c, 37);
				lp = new RelativeLayout.LayoutParams(dims, dims);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.answerBox);
				lp.setMargins(0, 0, Global.dpToPx(c, 12), 0);
				continueButton.setLayoutParams(lp);
			}
			if (multipleAnswers) {
				TextView correctAnswer = (TextView)v.findViewById(R.id.correctanswer);
				correctAnswer.setText("Correct Answers:");
			}
			FrameLayout f = (FrameLayout)v.findViewById(R.id.answerFrame);
			// The shared answer view is added to a freshly inflated frame. onPause empties the old
			// frame, so the view has no parent when it is added again.
			f.removeAllViews();
			Log.i("Puzzle", "Adding " + answer + " to frame " + f);
			f.addView(answer);
			
			TextView correctScore = (TextView)v.findViewById(R.id.correctScore);
			if (multipleAnswers) {
				correctScore.setText("   Correct Answers:");
			} else {
				correctScore.setText("   Correct Answer:");
			}
			TextView correctScoreVal = (TextView)v.findViewById(R.id.correctScoreVal);
			// Right-aligns the answer score in nine characters.
			correctScoreVal.setText(String.format("%9d", answerScore));
						
			TextView timeScoreVal = (TextView)v.findViewById(R.id.timeScoreVal);
			timeScoreVal.setText(String.format("%d", timeScore));
			
			TextView incorrectScoreVal = (TextView)v.findViewById(R.id.incorrectScoreVal);
			incorrectScoreVal.setText(String.format("%d", wrongScore));
			
			TextView totalScoreVal = (TextView)v.findViewById(R.id.totalScoreVal);
			totalScoreVal.setText("" + totalScore);
			             
			answerPopup.showAtLocation(root, Gravity.CENTER, 0, 0);
			continueButton = (ImageButton)v.findViewById(R.id.continueButton);
			continueButton.setOnClickListener(this);
			
			// Time-out and game-over banners fade out over 2 s and stay hidden afterwards.
			if (messageFlag == Global.OUT_OF_TIME || messageFlag == Global.GAME_OVER) {
				ImageView img = (ImageView)v.findViewById(R.id.outOfTimeImage);
				if (messageFlag == Global.OUT_OF_TIME) {
					img.setImageResource(R.drawable.text_outoftime_2x);
				} else {
					img.setImageResource(R.drawable.text_gameover_2x);
				}				
				img.setVisibility(View.VISIBLE);
				
				AlphaAnimation a = new AlphaAnimation(1, 0);
				a.setDuration(2000);
				a.setFillAfter(true);
				img.startAnimation(a);
			}

			if (messageFlag == Global.OH_YEAH) {
				Global.playSound(getApplicationContext(), R.raw.sfx_ohyeah, null);			
			}

			// Stores the total in Global.g.currentPuzzleScore. The flag set next unlocks back and
			// blocks later timers.
			Global.g.currentPuzzleScore = totalScore;
			
			showingAnswerPopup = true;
		}
	}

	/**
	 * A plain miss costs one life. A time-out costs the tries not yet used, capped at
	 * NUM_TRIES-(difficulty-1) and at the lives left. Say NUM_TRIES is 3, difficulty is 2 and one
	 * try is used: 2 lives go, or 1 if only 1 is left.
	 */
	void killCatLife(boolean animation, boolean timeUp) {
		int killLives = 1;
		
		if (timeUp) {
			killLives = Global.NUM_TRIES - Global.g.currentPuzzleTries;

			// If easy, only kill off one cat
			if (killLives > Global.NUM_TRIES - (Global.g.difficulty - 1)) {
				killLives = Global.NUM_TRIES - (Global.g.difficulty - 1);
			}

			// Can't kill what's not there
			if (killLives > Global.g.lives) {
				killLives = Global.g.lives;
			}			
		}
		
		// Lives are lost from the highest index down, livesBegin-1 first, which matches the child
		// order of the angel layout and the score bar.
		final int livesBegin = Global.g.lives;
		Global.g.lives -= killLives;
		
		if (animation) {
			RelativeLayout angel = (RelativeLayout)getLayoutInflater().inflate(R.layout.angel, null, false);
			
			// One non-touchable full-screen popup carries the rising angel cats and dismisses
			// itself when the shared 1.2 s animation ends.
			final PopupWindow popup = new PopupWindow(angel, Global.screenWidth, Global.screenHeight, true);
			popup.setTouchable(false);
			popup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
			
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -Global.screenHeight);
			anim.setDuration(1200);
			anim.setZAdjustment(Animation.ZORDER_TOP);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					popup.dismiss();
				}

				@Override
				public void onAnimationRepeat(
						Animation animation) {
				}				
			});
						
			for (int j = 0; j < killLives; j++) {
				ImageView cat = (ImageView)angel.getChildAt(livesBegin - 1 - j);
				cat.setVisibility(View.VISIBLE);
				cat.startAnimation(anim);
			}
		}
		
		// Updates both this screen's score bar and the one held in Global.scoreline.
		for (int j = 0; j < killLives; j++) {
			ImageView img = GameActivity.getScoreLineLife(scoreline, livesBegin - 1 - j);
			img.setImageResource(R.drawable.score_cat_dead);
			
			img = GameActivity.getScoreLineLife(Global.scoreline, livesBegin - 1 - j);
			img.setImageResource(R.drawable.score_cat_dead);
		}
	}
	
	/**
	 * optString returns "" for a missing key, so the result is never null. Markers are swapped for
	 * a double quote, an apostrophe, ®, é, ü and ¡.
	 */
	String getString(JSONObject obj, String key) {
		String text = obj.optString(key);
		
		return text.replace("**doubQ**", "\"")
				.replace("**singQ**", "'")
				.replace("**rrr**", "\u00AE")
				.replace("**eee**", "\u00E9")
				.replace("**uuu**", "\u00FC")
				.replace("**!!!**", "\u00A1");
	}
	
	/**
	 * Performs the same marker replacement as above for an element of a JSON array.
	 */
	String getString(JSONArray obj, int index) {
		String text = obj.optString(index);
		
		return text.replace("**doubQ**", "\"")
				.replace("**singQ**", "'")
				.replace("**rrr**", "\u00AE")
				.replace("**eee**", "\u00E9")
				.replace("**uuu**", "\u00FC")
				.replace("**!!!**", "\u00A1");
	}	

	/**
	 * Tints the view's background drawable with SRC_ATOP, keeping its shape. The view must have a
	 * background.
	 */
	void setColor(View v, int color) {
		Drawable d = v.getBackground();
		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		d.setColorFilter(filter);		
	}

	/**
	 * The popup is dismissed and dropped so onResume can rebuild it, and the frame is emptied so
	 * the answer view can be attached again.
	 */
	protected void onPause() {
		paused = true;
		addedAnswer = false;
		Log.i("Puzzle", "onPause");
		super.onPause();
		
		if (answerPopup != null) {
			answerPopup.dismiss();			
			if (!isCatScene) {
				((FrameLayout)answerPopup.getContentView().findViewById(R.id.answerFrame)).removeAllViews();
			}
			answerPopup = null;
		}
		
		// Leaving mid-puzzle counts as running out of time: lives go without animation, and the
		// flag makes onResume show the answer and keeps startTimer from starting the clock. A
		// puzzle already answered right, whose sound still plays, loses no lives.
		if (!isCatScene && !showingAnswerPopup) {
			if (!Global.g.currentPuzzleCorrect) {
				killCatLife(false, true);
			}
			showingAnswerPopup = true;
		}
		
		// Saves the elapsed seconds so onResume can restore them for the time bonus. The clock is
		// stopped.
		Global.g.currentPuzzleTimeUsed = timeUsed;
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * A non-cat puzzle gets its saved time back. If the puzzle had ended or been abandoned, the
	 * answer is posted to root so it is shown after onResume returns.
	 */
	protected void onResume() {
		Log.i("Puzzle", "onResume");
		super.onResume();
		if (!isCatScene) {
			timeUsed = Global.g.currentPuzzleTimeUsed;
		}

		if (showingAnswerPopup) {
			root.postDelayed(new Runnable() {
				public void run() {
					if (paused == false && addedAnswer == false) {
						showAnswer(0);
						addedAnswer = true;
					}
				}
			}, 0);
		}

		paused = false;
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("Puzzle", "onSavedInstanceState");
		super.onSaveInstanceState(outState);
		outState.putBoolean("showingPopup", showingAnswerPopup);
	}
}
