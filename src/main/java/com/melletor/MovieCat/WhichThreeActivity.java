/*
 * Runs a puzzle that puts six answers from the current puzzle JSON on shuffled buttons, three of
 * them correct. Each press disables its button. Correct presses add score, and the third one ends
 * the puzzle. Wrong presses count tries and start costing lives once the try count reaches the
 * difficulty. The puzzle ends when tries reach NUM_TRIES or lives reach zero. Sounds play through
 * Global.playSound, and the end-of-puzzle answer popup is shown from the Runnable passed with
 * them.
 */
package com.melletor.MovieCat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class WhichThreeActivity extends PuzzleActivity implements OnClickListener {

	
	/**
	 * Number of distinct correct buttons pressed; reaching 3 ends the puzzle.
	 */
	int numCorrect;
	/**
	 * Button indices that hold answer1 to answer3.
	 */
	int ans1, ans2, ans3;
	
	@Override
    public void onCreate(Bundle b)
    {
      	super.onCreate(b);
      	showingAnswerPopup = false;
      	root = new LinearLayout(this);
      	root.setOrientation(LinearLayout.VERTICAL);
      	final LayoutInflater inflater = getLayoutInflater();
      	choices = (LinearLayout)inflater.inflate(R.layout.sixans1, root, false);
      	// A weight of 100 lets the choices block take the spare height of the vertical root.
      	choices.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 100));
      	root.addView(choices);
      	
      	final JSONObject puzzle = Global.g.currentPuzzle;
      	
      	headerText = (TextView)choices.getChildAt(0);
      	setupHeaderText(null);
     
      	headerText.setText(getString(puzzle,"question"));

      	buttons = new Button[6];
      	
      	buttons[0] = (Button)choices.findViewById(R.id.button1);
      	buttons[1] = (Button)choices.findViewById(R.id.button2);
      	buttons[2] = (Button)choices.findViewById(R.id.button3);
      	buttons[3] = (Button)choices.findViewById(R.id.button4);
      	buttons[4] = (Button)choices.findViewById(R.id.button5);
      	buttons[5] = (Button)choices.findViewById(R.id.button6);
      	
      	// shuffle which button gets which answer; the first three slots hold the correct ones
      	int[] map = new int[6]; 
      	randMap(map, 6);
      	
      	// map[k] is the button index for answer slot k. For example, if map[0] is 4, then button6
      	// (index 4 is button5) shows answer1, and ans1 becomes 4.
      	buttons[map[0]].setText(getString(puzzle,"answer1")); 
     	buttons[map[1]].setText(getString(puzzle,"answer2"));
     	buttons[map[2]].setText(getString(puzzle,"answer3"));
     	buttons[map[3]].setText(getString(puzzle,"wrong1"));
     	buttons[map[4]].setText(getString(puzzle,"wrong2"));
     	buttons[map[5]].setText(getString(puzzle,"wrong3"));
     	
     	for(int i=0; i<6; ++i)
     	{
     		buttons[i].setOnClickListener(this);
     		buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
     		buttons[i].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
     		buttons[i].setMinimumWidth(Global.dpToPx(getApplicationContext(), 226));
     	}
     	
     	ans1 = map[0];
     	ans2 = map[1];
     	ans3 = map[2];
     	
        // Popup content listing the three correct answers, passed later to showAnswer.
        answer = inflater.inflate(R.layout.whichthreeanswer, null);
        ((TextView)answer.findViewById(R.id.textView1)).setText(getString(puzzle,"answer1"));
        ((TextView)answer.findViewById(R.id.textView2)).setText(getString(puzzle,"answer2"));
        ((TextView)answer.findViewById(R.id.textView3)).setText(getString(puzzle,"answer3"));
        
        numCorrect = 0;
        multipleAnswers = true;
        addScoreLine();
        setContentView(root);
        
        // Only the flag is restored from the saved state here.
        if(b != null && b.getBoolean("showingPopup"))
		{ 
        	showingAnswerPopup = true;
		}	
        
        startTimer(Global.PUZZLE_TIME, null);
    }
	
	@Override
	public void onClick(View v) 
	{   
		// The continue button shares this listener, so it is checked first.
		if(v == continueButton)
		{
			handleContinueButton();
			return;
		}
				
		for(int i=0;i<6;i++)
		{
		  if(v == buttons[i])
		  {
			  // Disabling the pressed button stops a repeat tap from counting twice, so numCorrect
			  // reaches 3 only with three different correct buttons.
			  buttons[i].setEnabled(false);
			  if(i != ans1 && i!= ans2 && i!=ans3)
			  {
				  setColor(v,Color.RED);
				  v.postInvalidate();
				  Global.g.currentPuzzleTries++;
				  
				  
				  // Wrong tries below the difficulty are free. With difficulty 2, the first miss
				  // costs nothing and the second calls killCatLife.
				  if(Global.g.currentPuzzleTries >= Global.g.difficulty)
				  {
					  killCatLife(true,false);
					  // If tries are used up or no lives are left, the timer stops and every
					  // button is locked.
					  if(Global.g.currentPuzzleTries == Global.NUM_TRIES || Global.g.lives == 0)
					  {
						 timer.cancel();
						 for(int j=0; j<6; ++j) buttons[j].setEnabled(false);
					  }
					 
				  }
				  
				  if(Global.g.currentPuzzleTries < Global.NUM_TRIES && Global.g.lives > 0)
				  {
					  showGuessAgain();
				  }
				 
				  // Computed before the sound plays so the Runnable captures the final state.
				  final boolean showAnswer = Global.g.currentPuzzleTries == Global.NUM_TRIES || Global.g.lives == 0;
				
				  int sound;
				
				  // Sound priority: game over first, then a lost life, then a plain wrong answer.
				  if(Global.g.lives == 0)
				  {
					  sound = R.raw.sfx_ohno;
				  }
				  else if(Global.g.currentPuzzleTries >= Global.g.difficulty)
				  {
					  sound = R.raw.sfx_angelcat_01;
				  }
				  else
				  {
					  sound = R.raw.sfx_answer_wrong;
				  }
				  
				  Global.playSound(getApplicationContext(), sound, new Runnable()
				  {
					  // GAME_OVER is passed when no lives remain; otherwise the flag is 0.
					  public void run() { if(showAnswer) showAnswer(Global.g.lives == 0 ? Global.GAME_OVER : 0); }
				  });
			  }
			  else
			  {
				  numCorrect++;
				  // Each correct pick adds 200, so finding all three adds 600.
				  Global.g.currentPuzzleCorrectAnswerScore += 200;
				  if(numCorrect == 3) { timer.cancel();  Global.g.currentPuzzleCorrect = true; for(int j=0; j<6; ++j) buttons[j].setEnabled(false); }
				  
				  setColor(v,Color.GREEN);
				  v.postInvalidate();
				  
				  int sound;
				  int messageFlag = 0;
				  sound = R.raw.sfx_answer_right;
				  // OH_YEAH is passed only on the third correct pick when both currentRound and
				  // levelCounter are 4.
				  if(Global.g.currentRound == 4 && Global.g.levelCounter == 4 && numCorrect == 3) { messageFlag = Global.OH_YEAH; }
				  
				  final boolean showAnswer = numCorrect == 3;
				  final int messageFlagValue = messageFlag;
				  Global.playSound(getApplicationContext(), sound, new Runnable()
				  {
					  public void run() { if(showAnswer) showAnswer(messageFlagValue); }
				  });
			  }
		  }
		}		
	}
}
