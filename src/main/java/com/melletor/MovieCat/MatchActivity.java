/*
 * Runs a matching puzzle in which four left clues and four right clues sit on eight buttons and
 * the player pairs them with two taps. onCreate lays out the buttons and fills them through the
 * shuffled left and right index maps. It also fills the answer popup and starts the timer. onClick
 * keeps the current selection in currentPress and checks each pair against those maps. A match or
 * a miss updates the shared Global.g score, tries and lives, and a sound callback then resets the
 * buttons. While that sound plays, ignoreButtons holds back further taps.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MatchActivity extends PuzzleActivity implements View.OnClickListener {

	/**
	 * Button index for each left clue: left[k] is the button that shows clue k+1 of the left
	 * column, and its partner is right[k].
	 */
	int[] left;
	/**
	 * Button index for each right clue, shifted into the upper half of the eight buttons so that
	 * onClick can tell the two sides apart.
	 */
	int[] right;
	/**
	 * Index of the selected button, or -1 when nothing is selected; the next tap on the other side
	 * is tested against it.
	 */
	int currentPress;
	/**
	 * Pairs matched so far; at 4 the puzzle is solved.
	 */
	int numCorrect;
	/**
	 * Stays true while a match or miss sound plays, so no tap can change currentPress before the
	 * sound callback reads it.
	 */
	boolean ignoreButtons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// --- set up the view
    	root = new LinearLayout(this);
    	root.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = getLayoutInflater();
		
    	// --- load layout
    	choices = (LinearLayout)inflater.inflate(R.layout.eightans2, root, false);
    	choices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100));
    	choices.setBackgroundResource(R.drawable.background_purple);
    	root.addView(choices);
    	JSONObject puzzle = Global.g.currentPuzzle;

    	// --- get handles to our views
    	headerText = (TextView)choices.getChildAt(0);		// set up header text
    	setupHeaderText(puzzle);
    	setupChoiceButtons(choices.getChildAt(1), null);	// set up buttons with header text

    	// --- randomize left and right
    	left = new int[4];
    	right = new int[4];
    	randMap(left, 4);
    	randMap(right, 4);
    	// onClick treats indices below 4 as the left column and 4 to 7 as the right, so this loop
    	// moves the right map into that upper range.
    	for( int i = 0; i < 4; i++ ) right[i] += 4;
    	
    	// --- set up text on buttons
    	buttons[left[0]].setText(getString(puzzle, "left1"));
    	buttons[left[1]].setText(getString(puzzle, "left2"));
    	buttons[left[2]].setText(getString(puzzle, "left3"));
    	buttons[left[3]].setText(getString(puzzle, "left4"));
    	buttons[right[0]].setText(getString(puzzle, "right1"));
    	buttons[right[1]].setText(getString(puzzle, "right2"));
    	buttons[right[2]].setText(getString(puzzle, "right3"));
    	buttons[right[3]].setText(getString(puzzle, "right4"));

    	// --- set up answer popup
        answer = inflater.inflate(R.layout.matchanswer, null);

    	TextPaint tp = new TextPaint();
    	// Each popup label is cut to 160dp of text width with a trailing ellipsis, so a long title
    	// cannot overflow the popup. All eight labels are measured with the left1 label's paint.
    	int avail = Global.dpToPx(getApplicationContext(), 160);
    	tp.set(((TextView)answer.findViewById(R.id.left1)).getPaint());
    	((TextView)answer.findViewById(R.id.left1)).setText(TextUtils.ellipsize(getString(puzzle, "left1"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.left2)).setText(TextUtils.ellipsize(getString(puzzle, "left2"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.left3)).setText(TextUtils.ellipsize(getString(puzzle, "left3"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.left4)).setText(TextUtils.ellipsize(getString(puzzle, "left4"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.right1)).setText(TextUtils.ellipsize(getString(puzzle, "right1"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.right2)).setText(TextUtils.ellipsize(getString(puzzle, "right2"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.right3)).setText(TextUtils.ellipsize(getString(puzzle, "right3"), tp, avail, TextUtils.TruncateAt.END));
    	((TextView)answer.findViewById(R.id.right4)).setText(TextUtils.ellipsize(getString(puzzle, "right4"), tp, avail, TextUtils.TruncateAt.END));

    	// --- initialize gameplay variables
    	currentPress = -1;
    	numCorrect = 0;
    	ignoreButtons = false;
    	
    	// --- display to screen
    	wideAnswer = true;
    	multipleAnswers = true;
    	addScoreLine();
        setContentView(root);
        // When the activity is rebuilt while the answer popup was up, only the showingAnswerPopup
        // flag is set again here.
        if( savedInstanceState != null && savedInstanceState.getBoolean("showingPopup") ) {
			showingAnswerPopup = true;
        }
        startTimer(Global.PUZZLE_TIME, null);
	}
		
	@Override
	public void onClick(View view) {
		
		// --- continue button
		if( view == continueButton ) {
			handleContinueButton();
		}
		
		// --- ignore click
		else if(ignoreButtons) {
			return;
		}
		
		// --- a button
		else {
			for( int i = 0; i < 8; i++ ) {
				if( view == buttons[i] ) {
					
					// First pick: highlight it and remember its index.
					if( currentPress == -1 ) {
						Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, null);

						// --- set button color to selected
						setColor(view, this.getResources().getColor(R.color.greenyellow));
						view.postInvalidate();

						// --- update scene
						currentPress = i;
						return;
					}
					else if( currentPress == i ) {
						Global.playSound(getApplicationContext(), R.raw.sfx_bloop_01_down, null);

						// --- set button color to normal
						buttons[currentPress].getBackground().clearColorFilter();
						buttons[currentPress].setBackgroundResource(R.drawable.border1);
						buttons[currentPress].postInvalidate();
					
						// --- update scene
						currentPress = -1;
						return;
					}
					
					// --- same side clicked, move the selection to the new button
					if( (currentPress < 4 && i < 4) || (currentPress >= 4 && i >= 4) ) {
						Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, null);

						// --- set old button color to normal
						buttons[currentPress].getBackground().clearColorFilter();
						buttons[currentPress].setBackgroundResource(R.drawable.border1);
						buttons[currentPress].postInvalidate();
						
						// --- set new button color to selected
						setColor(view, this.getResources().getColor(R.color.greenyellow));
						view.postInvalidate();

						// --- update scene
						currentPress = i;
						return;
					}
					
					// --- make sure lesser button id is first
					int a,b;
					if( currentPress > i ) {
						a = i;
						b = currentPress;
					}
					else {
						a = currentPress;
						b = i;
					}
					
					// --- correct match
					if( (a == left[0] && b == right[0]) || (a == left[1] && b == right[1]) || (a == left[2] && b == right[2]) || (a == left[3] && b == right[3])  ) {

						ignoreButtons = true;
						
						// --- update numCorrect
						numCorrect++;
						
			        	// --- update session score
			        	Global.g.currentPuzzleCorrectAnswerScore += 150;
			        	
						// --- check for all correct
						if( numCorrect == 4 ) {
				        	// --- stop timer
				        	timer.cancel();

				        	// --- mark as successful
				        	Global.g.currentPuzzleCorrect = true;
						}
						
						// --- set button color to green
						setColor(view, Color.GREEN);
						setColor(buttons[currentPress], Color.GREEN);
						
						// --- disable buttons
						view.setEnabled(false);
						buttons[currentPress].setEnabled(false);
						
						// --- update scene 
						// --- when both sides are correct, hide buttons

						// --- set up callback for when sound is done
						int messageFlag = 0;
				    	// OH_YEAH is passed only for the last pair in round 4 at level counter 4;
				    	// otherwise the flag is 0.
				    	if( Global.g.currentRound == 4 && Global.g.levelCounter == 4 && numCorrect == 4 ) {
				    		messageFlag = Global.OH_YEAH;
				    	}
				    	final int flag = messageFlag;
				    	final boolean showAnswer = (numCorrect == 4);
						// After the sound, both matched buttons are hidden; the second one is
						// still reached through currentPress, which ignoreButtons has kept
						// unchanged. The answer popup opens only after the fourth pair.
						Global.playSound(getApplicationContext(), R.raw.sfx_answer_right, new Runnable() {
							@Override
							public void run() {
								setColor(view, Color.TRANSPARENT);
								((Button)view).setText("");
								view.setVisibility(View.INVISIBLE);
								view.postInvalidate();
								setColor(buttons[currentPress], Color.TRANSPARENT);
								buttons[currentPress].setText("");
								buttons[currentPress].setVisibility(View.INVISIBLE);
								buttons[currentPress].postInvalidate();
								
								// --- update scene
								currentPress = -1;
								
								// --- display answer popup
								if( showAnswer ) showAnswer(flag);
								
								ignoreButtons = false;
							}
						});
						return;
					}
					
					// --- error
					else {
						ignoreButtons = true;
	
						// --- set both buttons to red
						setColor(view, Color.RED);
						view.postInvalidate();
						setColor(buttons[currentPress], Color.RED);
						buttons[currentPress].postInvalidate();

						// A life is lost only once tries reach difficulty. With difficulty 2, the
						// first miss costs nothing, and each miss from the second on calls
						// killCatLife.
						Global.g.currentPuzzleTries++;
						if( Global.g.currentPuzzleTries >= Global.g.difficulty ) {
							killCatLife(true, false);
							// At NUM_TRIES misses or zero lives the puzzle ends: the timer stops
							// and all eight buttons are disabled.
							if( Global.g.currentPuzzleTries == Global.NUM_TRIES || Global.g.lives == 0 ) {
					        	// --- stop timer
					        	timer.cancel();

					        	// --- disable all buttons
					        	for( int j = 0; j < 8; j++ ) buttons[j].setEnabled(false);
							}
						}
						if( Global.g.currentPuzzleTries < Global.NUM_TRIES && Global.g.lives > 0 ) {
				    		// --- display guess again message
				        	showGuessAgain();
						}
						
						// --- set up callback for when sound is done
						int sound;
						// Picks the sound in order of severity: out of lives, a life just lost, or
						// a plain miss.
						if( Global.g.lives == 0 ) {
							sound = R.raw.sfx_ohno;
						}
						else if( Global.g.currentPuzzleTries >= Global.g.difficulty ) {
							sound = R.raw.sfx_angelcat_01;
						}
						else {
							sound = R.raw.sfx_answer_wrong;
						}
						Global.playSound(getApplicationContext(), sound, new Runnable() {
							@Override
							public void run() {
								// --- set both buttons back to normal
								view.setBackgroundResource(R.drawable.border1);
								view.getBackground().clearColorFilter();
								view.invalidate();
								buttons[currentPress].setBackgroundResource(R.drawable.border1);
								buttons[currentPress].getBackground().clearColorFilter();
								buttons[currentPress].invalidate();								
								
								// --- update scene
								currentPress = -1;

								// --- failed and no tries or lives left
								if( Global.g.currentPuzzleTries == Global.NUM_TRIES || Global.g.lives == 0 ) {
									// With no lives left the popup shows GAME_OVER; after all
									// tries are used it opens with flag 0.
									showAnswer((Global.g.lives == 0) ? Global.GAME_OVER : 0);
								}

								// --- re-enable button presses
								ignoreButtons = false;
							}
						});
						return;
					}
				}
			}
		}
		
	}
	
}
