/*
 * Runs the main game board of the movie puzzle game: a scrolling column of round rows, each a row
 * of puzzle icons, with shuffle and home buttons beside it and a score line below. onCreate
 * rebuilds the board from the shared game state in Global.g and Global.p. Tapping an icon starts
 * the matching puzzle activity, and onActivityResult folds the outcome back into the score,
 * dead-cat count and round progress. A solved round opens an end-of-round popup that adds a bonus
 * for living cats; its continue button moves to the next row. After the last round the cat-scene
 * button opens the final scene, whose return shows the results panel.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public class GameActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	LinearLayout root;
	ScrollView scroll;
	LinearLayout top;
	ImageButton shuffleButton;
	ImageButton homeButton;
	ImageButton postScoreButton;
	ImageButton catSceneButton;
	ImageButton continueButton;
	CheckBox checkBox;
	/**
	 * One entry per round: textRow holds the round label, points and dead-cat images, and imageRow
	 * holds the puzzle buttons and the wrong-answer overlays. Both are filled in onCreate and
	 * indexed by round number.
	 */
	RelativeLayout[] textRow;
	RelativeLayout[] imageRow;
	Game g;
	Puzzles p;
	/**
	 * Set at the start of every handled click and cleared only once that action's animation,
	 * dialog or child activity has finished. This stops a second tap from starting overlapping
	 * work.
	 */
	boolean disableClick;
	boolean showingQuickStartPopup;
	boolean postScoreDone;
	boolean showingEndOfRoundPopup;
	/**
	 * Set in onPause and cleared in onResume, so the delayed start-up runnable in onCreate can
	 * skip its work while the activity is in the background.
	 */
	boolean paused;
	View endround;
	PopupWindow endPopup;
	PopupWindow quickStartPopup;
	/**
	 * Nine view ids used in two layouts: the dead-cat images in a round's text row, and the
	 * surviving-cat images in the end-of-round popup. Entry i is the (i+1)th cat in both.
	 */
	static int[] catImageIds = new int[] {
		R.id.imageView1, R.id.imageView2, R.id.imageView3,
		R.id.imageView4, R.id.imageView5, R.id.imageView6,
		R.id.imageView7, R.id.imageView8, R.id.imageView9
	};
	static int[] endOfRoundBackgrounds = new int[] {
		R.drawable.background_endround_01_2x,
		R.drawable.background_endround_02_2x,
		R.drawable.background_endround_03_2x,
		R.drawable.background_endround_04_2x,
		R.drawable.background_endround_05_2x
	};
	/**
	 * One overlay id per puzzle slot, indexed by the slot number within a round, i %
	 * PUZZLES_PER_ROUND.
	 */
	static int[] wrongImageIds = new int[] {
		R.id.wrongView1, R.id.wrongView2, R.id.wrongView3, R.id.wrongView4, R.id.wrongView5
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no game in memory the board cannot be built, so the else branch at the bottom sends
        // the user to CatActivity and closes this screen.
        if (Global.g != null) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = getLayoutInflater();
            // Scroll view.
            scroll = new ScrollView(this);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setVerticalFadingEdgeEnabled(false);            
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            inflater.inflate(R.layout.results, content);
            // Child 0 of content is the results panel. It stays hidden until showResults fills it,
            // so child i+1 is round i and the cat-scene row comes after the last round.
            content.getChildAt(0).setVisibility(View.GONE);
            for (int i = 0; i < Global.NUM_ROUNDS; i++ ) {
                inflater.inflate(R.layout.gameround2, content);
            }
            inflater.inflate(R.layout.catsceneround, content);
            textRow = new RelativeLayout[Global.NUM_ROUNDS];
            imageRow = new RelativeLayout[Global.NUM_ROUNDS];
            for (int i = 0; i < Global.NUM_ROUNDS; i++) {
                LinearLayout round = (LinearLayout) content.getChildAt(1 + i);
                textRow[i] = (RelativeLayout)round.getChildAt(1);
                TextView tv = (TextView) textRow[i].findViewById(R.id.roundText);
                tv.setText("ROUND " + (i + 1));
                imageRow[i] = (RelativeLayout)round.getChildAt(2);
            }
            // Fixed child index 6 lands on the cat-scene row only when there are five rounds, one
            // results panel and then the rows.
            catSceneButton = (ImageButton) content.getChildAt(6).findViewById(R.id.catSceneButton);
            scroll.addView(content);
            // Top-level horizontal sub-layout.
            top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setBackgroundResource(R.drawable.background_maroon);
            // Layout parameters for the scroll view.
            scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 100));
            int pad = Global.dpToPx(getApplicationContext(), 3);
            scroll.setPadding(pad, 0, pad, 0);
            top.addView(scroll);
            // Layout for shuffle icon + home icon.
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            // Shuffle icon.
            shuffleButton = new ImageButton(this);
            shuffleButton.setBackgroundColor(Color.TRANSPARENT);
            shuffleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int size = Global.dpToPx(getApplicationContext(), 93);
            shuffleButton.setLayoutParams(new LinearLayout.LayoutParams(size, size, 100));
            shuffleButton.setOnClickListener(this);
            // Home icon.
            homeButton = new ImageButton(this);
            homeButton.setImageResource(R.drawable.button_home_2x);
            homeButton.setBackgroundColor(Color.TRANSPARENT);
            homeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            homeButton.setLayoutParams(new LinearLayout.LayoutParams(size, size, 100));
            homeButton.setOnClickListener(this);
            ll.addView(shuffleButton);
            View v = new View(this);
            v.setLayoutParams(new LinearLayout.LayoutParams(Global.dpToPx(getApplicationContext(), 100), Global.dpToPx(getApplicationContext(), 200), 100));
            ll.addView(v);
            ll.addView(homeButton);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 30);
            ll.setLayoutParams(lp);
            // The negative left margin pulls the button column 17dp over the right edge of the
            // scroll view.
            lp.setMargins(-Global.dpToPx(getApplicationContext(), 17), 0, 0, 0);
            top.addView(ll);
            top.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            root.addView(top);
            // Score line.
            View scoreLine = inflater.inflate(R.layout.scoreline1, root, false);
            CircleTimer circleTimer = new CircleTimer(this);
            FrameLayout timerFrame = (FrameLayout) scoreLine.findViewById(R.id.timerFrame);
            timerFrame.addView(circleTimer);
            scoreLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
            root.addView(scoreLine);
            // Kept in Global so getScoreLineLife and getScoreLineText can reach the score line
            // from elsewhere.
            Global.scoreline = (LinearLayout) scoreLine;
            // Misc
            continueButton = null;
            p = Global.p;
            g = Global.g;
            // The game counts as new when its puzzle slots have not been filled yet;
            // animateCurrentRow fills them through p.getPuzzles.
            boolean newgame = g.levelsArray[0] == null;
            // Every finished round is repainted with its icons off and disabled, and with its
            // points and dead cats restored from g.rndScore and g.rndDead.
            for (int i = 0; i < g.currentRound; i++ ) {
                for (int j = 0; j < Global.PUZZLES_PER_ROUND; j++) {
                    setIconImage(i * Global.PUZZLES_PER_ROUND + j, false);
                    getButton(imageRow[i], j).setBackgroundColor(Color.TRANSPARENT);
                    getButton(imageRow[i], j).setEnabled(false);
                    updateRoundScore(i);
                    updateRoundDeadCats(i);
                }
            }
            setShuffleImage();
            // A new game leaves the icons of the current row for animateCurrentRow to reveal, so
            // only their backgrounds are cleared here.
            if (newgame) {
                for (int j = 0; j < Global.PUZZLES_PER_ROUND; j++) {
                    // Clear the background of the current row's buttons.
                    getButton(imageRow[g.currentRound], j).setBackgroundColor(Color.TRANSPARENT);
                }
            } else if (g.isFinished) {
                // A finished game is shown with results only. showResults(false) does not record
                // another local high score.
                catSceneButton.setImageResource(R.drawable.icon_catscene_off_2x);
                catSceneButton.setAlpha(170);
                showResults(false);
            } else if (g.currentRound == Global.NUM_ROUNDS) {
                // All rounds are done but the cat scene has not been played, so shuffling stops
                // and the cat-scene button is switched on.
                shuffleButton.setEnabled(false);
                shuffleButton.setAlpha(170);
                catSceneButton.setEnabled(true);
                catSceneButton.setImageResource(R.drawable.icon_catscene_2x);
                catSceneButton.setOnClickListener(this);
            } else {
                // Resuming mid-round: slots still marked unsolved in currentRoundDone come back
                // lit and clickable, and solved ones come back off.
                for (int i = 0; i < Global.PUZZLES_PER_ROUND; i++) {
                    setIconImage(g.currentRound * Global.PUZZLES_PER_ROUND + i, !g.currentRoundDone[i]);
                }
                updateRoundScore(g.currentRound);
                updateRoundDeadCats(g.currentRound);
            }
            // Rounds not yet reached show no points and have their buttons disabled, so only the
            // current row can be tapped.
            for (int i = g.currentRound + 1; i < Global.NUM_ROUNDS; i++) {
                TextView tv = (TextView) textRow[i].findViewById(R.id.pointsText);
                tv.setText("");
                for (int j = 0; j < Global.PUZZLES_PER_ROUND; j++) {
                    getButton(imageRow[i], j).setBackgroundColor(Color.TRANSPARENT);
                    getButton(imageRow[i], j).setEnabled(false);
                }
            }
            updateTotalScore();
            // Lives already lost are drawn as dead cats in the score line. For example, with 9
            // lives at the start and g.lives of 7, icons 7 and 8 are switched to the dead image.
            for (int i = g.lives; i < Global.NUM_LIVES; i++) {
                ImageView iv = getScoreLineLife(Global.scoreline, i);
                iv.setImageResource(R.drawable.score_cat_dead);
            }
            // The end-of-round popup is reopened either when the saved state says it was showing,
            // or when the whole current round has been solved (levelCounter equals
            // PUZZLES_PER_ROUND) but continue has not been pressed.
            if (savedInstanceState != null && savedInstanceState.getBoolean("showingEndOfRound") || g.levelCounter == Global.PUZZLES_PER_ROUND) {
                showingEndOfRoundPopup = true;
            }
            if (savedInstanceState != null && savedInstanceState.getBoolean("showingQuickStartPopup")) {
                showingQuickStartPopup = true;
            }
            if (savedInstanceState != null && savedInstanceState.getBoolean("postScoreDone")) {
                postScoreDone = true;
            }
            setContentView(root);
            // Looked up only after setContentView, because the button lives in the inflated
            // results layout.
            this.postScoreButton = (ImageButton) this.findViewById(R.id.postScoreButton);
            postScoreButton.setOnClickListener(this);
            if (postScoreDone) {
                postScoreButton.setEnabled(false);
                postScoreButton.setAlpha(170);
            }
            // Show the current round.
            if (!g.isFinished) {
                final SharedPreferences prefs = getSharedPreferences(Global.GAME_PREFERENCES, Context.MODE_PRIVATE);
                if (newgame) {
                    // The quick-start popup appears only on the first new game since
                    // Global.afterFirstGame was last cleared, and only while the user has not
                    // ticked the box that turns it off.
                    boolean useQuickStart = newgame && !Global.afterFirstGame && !prefs.getBoolean(Global.GAME_PREFERENCES_NO_QUICKSTART, false);
                    // Each new game adds one to the stored count of games played. commit writes
                    // the change synchronously.
                    int numberOfGames = prefs.getInt(Global.GAME_PREFERENCES_NUMBER_OF_GAMES, 0);
                    numberOfGames++;
                    Log.i("Game", "Number of games: " + numberOfGames);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(Global.GAME_PREFERENCES_NUMBER_OF_GAMES, numberOfGames);
                    editor.commit();
                    // The popup waits until the row animation has finished, so it covers the board
                    // only once the icons are shown. It takes the size of the top layout, which
                    // has been laid out by then.
                    animateCurrentRow(new Runnable() {
                        @Override
                        public void run() {
                            if (useQuickStart) {
                                LayoutInflater inflater = getLayoutInflater();
                                View v = inflater.inflate(R.layout.quickstart, null, false);
                                continueButton = (ImageButton) v.findViewById(R.id.continueButton);
                                continueButton.setOnClickListener(new View.OnClickListener() {
									@Override
                                    public void onClick(View v) {
                                        quickStartPopup.dismiss();
                                        quickStartPopup = null;
                                        showingQuickStartPopup = false;
                                        if (checkBox.isChecked()) {
                                            SharedPreferences prefs = getSharedPreferences(Global.GAME_PREFERENCES, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean(Global.GAME_PREFERENCES_NO_QUICKSTART, true);
                                            editor.commit();
                                        }
                                    }
                                	
                                });
                                checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
                                // The popup is focusable, so it takes touches until its continue
                                // button dismisses it. Its listener is its own and does not pass
                                // through onClick.
                                quickStartPopup = new PopupWindow(v, top.getWidth(), top.getHeight(), true);
                                quickStartPopup.showAtLocation(root, Gravity.TOP, 0, 0);
                                showingQuickStartPopup = true;
                            }
                        }
                    });
                }
                // Set even when resuming, so a quick-start popup only ever follows the first game
                // this flag sees.
                Global.afterFirstGame = true;
                Handler h = new Handler();
                // The 100 ms delay lets the first layout pass run, so showCurrentRound and
                // showEndOfRound read real heights and widths instead of zeros.
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Skipped if the activity was paused during the delay, so no popup is
                        // attached to a screen that is not showing.
                        if (!paused) {
                            showCurrentRound(true);
                            if (!paused && showingEndOfRoundPopup) {
                                // Passing false redraws the end-of-round popup without the
                                // counting animation, so the cat bonus is not added to the score a
                                // second time.
                                showEndOfRound(false);
                            }
                        }
                    }
                    
                }, 100);
            }
        } else {
            Intent i = new Intent(getApplicationContext(), CatActivity.class);
            startActivity(i);
            this.finish();
        }
	}
    
	/**
	 * Draws fresh puzzles into the current round's slots of g.levelsArray, clears their done
	 * flags, and then reveals the icons one by one. Shuffle and home stay disabled until the last
	 * icon has landed, after which onDone, if any, runs.
	 */
	void animateCurrentRow(final Runnable onDone) {
        disableShuffleAndHome();
        p.getPuzzles(g.levelsArray, g.currentRound * Global.PUZZLES_PER_ROUND, Global.PUZZLES_PER_ROUND);
        for (int k = 0; k < Global.PUZZLES_PER_ROUND; k++) {
            getButton(imageRow[g.currentRound], k).setEnabled(true);
            g.currentRoundDone[k] = false;
        }
        displayPuzzleIcon(null, g.currentRound * Global.PUZZLES_PER_ROUND, Global.PUZZLES_PER_ROUND, new Runnable() {
            @Override
            public void run() {
                reenableShuffleAndHome();
                if (onDone != null) {
                    onDone.run();
                }
            }
        });		
	}

	@Override
	public void onClick(View view) {
		// Clicks that arrive while an earlier action is still running are dropped.
		if (!disableClick) {
			disableClick = true;
			if (view == this.postScoreButton) {
	            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setCancelable(false)
	            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });
	            if (Global.isNetworkAvailable(getApplicationContext())) {
	                SharedPreferences prefs = getSharedPreferences(Global.GAME_PREFERENCES, Context.MODE_PRIVATE);
	                String name = prefs.getString(Global.GAME_PREFERENCES_NAME, "");
	                // The stored player name, or an empty string if none has been saved, is sent
	                // with the score and difficulty. Only a true result disables the button, so a
	                // failed post can be retried.
	                if (p.addGlobalHighScore(getApplicationContext(), name, g.score, g.difficulty)) {
	                    postScoreButton.setEnabled(false);
	                    postScoreButton.setAlpha(170);
	                    postScoreDone = true;
	                    builder.setMessage("Completed!  Your score has been posted!");
	                } else {
	                    builder.setMessage("No internet connection or host is not reachable");
	                }
	            } else {
	                builder.setMessage("Internet connection is unavailable");
	            }
	            Global.playSound(getApplicationContext(), R.raw.sfx_popup, null);
	            builder.create().show();
	            // The dialog does not block here, so clicks are accepted again as soon as it is
	            // shown.
	            disableClick = false;
			} else if (view == this.homeButton) {
				// The activity finishes from the sound's completion callback, so the bloop plays
				// out first. disableClick stays set so nothing else starts meanwhile.
				Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
					@Override
					public void run() {
						GameActivity.this.finish();
					}
		        });
			} else if (view == shuffleButton) {
                // The button is disabled when no shuffles remain, so the count should be positive
                // here. setShuffleImage then redraws it for the new count.
                Assert.assertTrue(g.shuffle > 0);
                --g.shuffle;
                setShuffleImage();
                disableShuffleAndHome();
                
                // Only unsolved slots get new puzzles. list collects their absolute indexes for
                // the reveal animation. For example, with five slots per round, in round 2 with
                // slots 0 and 3 solved, list becomes 11, 12, 14 and num is 3.
                int[] list = new int[Global.PUZZLES_PER_ROUND];
                int num = 0;
                for (int i = 0; i < Global.PUZZLES_PER_ROUND; i++) {
                    if (!g.currentRoundDone[i]) {
                        p.getPuzzles(g.levelsArray, g.currentRound * Global.PUZZLES_PER_ROUND + i, 1);
                        list[num] = g.currentRound * Global.PUZZLES_PER_ROUND + i;
                        ++num;
                    }
                }
                // Each new icon pops in one after another through displayPuzzleIcon. Clicks and
                // the side buttons come back only when the last one has finished.
                GameActivity.this.displayPuzzleIcon(list, 0, num, new Runnable() {
                    @Override
                    public void run() {
                        disableClick = false;
                        reenableShuffleAndHome();
                    }
                });
			} else if (view == continueButton) {
				// Only the end-of-round popup sends its continue button here. The quick-start
				// button has its own listener.
				endPopup.dismiss();
				endPopup = null;
				continueButton = null;
				showingEndOfRoundPopup = false;
				top.setVisibility(View.VISIBLE);
				// Clears the round background that showEndOfRound put behind the popup.
				root.setBackgroundDrawable(null);
				// The next round starts with no puzzles solved, so levelCounter goes back to zero.
				++g.currentRound;
	            g.levelCounter = 0;
				// After the last round there is no row to fill, so the cat-scene button is enabled
				// instead of starting a row animation.
				if (g.currentRound == Global.NUM_ROUNDS) {
					shuffleButton.setEnabled(false);
					shuffleButton.setAlpha(170);
					catSceneButton.setEnabled(true);
					catSceneButton.setImageResource(R.drawable.icon_catscene_2x);
					catSceneButton.setOnClickListener(this);
					showCurrentRound(false);
					disableClick = false;
				} else {
					Assert.assertTrue(g.currentRound < Global.NUM_ROUNDS);
					updateRoundScore(g.currentRound);
					showCurrentRound(false);
					// Clicks stay blocked until the new row's icons have all been revealed.
					animateCurrentRow(new Runnable() {
                         @Override
                         public void run() {
                                 disableClick = false;
                         }
                     });
				}
			} else if (view == catSceneButton) {
	            LayoutInflater inflater = getLayoutInflater();
	            View v = inflater.inflate(R.layout.curtains, null, false);
	            // A full-screen focusable curtain covers the board while the curtain animation
	            // plays. It is dismissed only after CatSceneActivity has been started.
	            final PopupWindow curtains = new PopupWindow(v, Global.screenWidth, Global.screenHeight, true);
	            curtains.showAtLocation(root, Gravity.BOTTOM, 0, 0);
				Global.playSound(getApplicationContext(), R.raw.sfx_curtains, null);
	    		Global.displayCurtains(v, true, new Runnable() {
	                @Override
	                public void run() {
	                    // The cat scene is stored as the current puzzle before the activity
	                    // starts.
	                    g.currentPuzzle = p.getCatScene();
	    				disableClick = false;
	    	            Intent i = new Intent(getApplicationContext(), CatSceneActivity.class);
	                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    				startActivityForResult(i, 0);
	    				curtains.dismiss();
	                }
	    		});
			} else {
    			// Any other view is matched against the current row's buttons. The slot's absolute
    			// index, round * PUZZLES_PER_ROUND + slot, picks the puzzle name in g.levelsArray.
    			for (int i = 0; i < Global.PUZZLES_PER_ROUND; i++) {
    				if (view == getButton(imageRow[g.currentRound], i)) {
                        g.currentPuzzleIndex = g.currentRound * Global.PUZZLES_PER_ROUND + i;
    					String puzzleName = g.levelsArray[g.currentRound * Global.PUZZLES_PER_ROUND + i];
    					g.currentPuzzle = p.getPuzzleByName(puzzleName);
    					p.markSeen(getApplicationContext(), puzzleName);
 	    				// Per-puzzle results are reset here, before the puzzle activity starts.
 	    				// onActivityResult reads them back after it returns.
 	    				g.currentPuzzleCorrect = false;
 	    				g.currentPuzzleTries = 0;
 	                    g.currentPuzzleCorrectAnswerScore = 0;
        	            // The puzzle activity starts from onCompletion once the beep ends. If the
        	            // player could not be created, onCompletion is called at once with null so
        	            // the puzzle still opens.
        	            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.sfx_buttonbeep_01);
        	            if (mp != null) {
        	                mp.setOnCompletionListener(this);
	        	            Global.setSoundVolume(mp);
	        	            mp.start();
        	            } else {
        	                this.onCompletion(mp);
        	            }
    					break;
    				}
    			}
			}
		}
	}

	@Override
    public void onCompletion(MediaPlayer mp) {
	    // null is passed when no MediaPlayer was created, so there is nothing to release.
	    if (mp != null) {
	        mp.release();
	    }
		Intent i;
		String s = g.levelsArray[g.currentPuzzleIndex];
		// The puzzle name's prefix picks the activity that plays it.
		if (s.startsWith("THREE_")) {
			i = new Intent(getApplicationContext(), WhichThreeActivity.class);
		} else if (s.startsWith("MATCH_")) {
			i = new Intent(getApplicationContext(), MatchActivity.class);
		} else if (s.startsWith("DVD_")) {
			i = new Intent(getApplicationContext(), DvdActivity.class);
		} else if (s.startsWith("DOUBLE_")) {
			i = new Intent(getApplicationContext(), DoubleFeatureActivity.class);
		} else if (s.startsWith("SCREEN_")) {
			i = new Intent(getApplicationContext(), ScreeningRoomActivity.class);
		} else if (s.startsWith("DRESS_")) {
			i = new Intent(getApplicationContext(), DressingRoomActivity.class);
		} else if (s.startsWith("CLUE_")) {
			i = new Intent(getApplicationContext(), ClueCardsActivity.class);
		} else if (s.startsWith("CHAT_")) {
			i = new Intent(getApplicationContext(), CatChatActivity.class);
		} else {
			// Any other prefix, such as the category prefixes that setIconImage also handles,
			// opens EightAnsActivity.
			i = new Intent(getApplicationContext(), EightAnsActivity.class);
		}
		// Every puzzle and the cat scene use request code 0. onActivityResult tells them apart by
		// whether g.currentRound has reached NUM_ROUNDS.
		startActivityForResult(i, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the cat scene ends the game: the button is switched off and the results
		// are shown and recorded.
		if (g.currentRound == Global.NUM_ROUNDS) {
			catSceneButton.setImageResource(R.drawable.icon_catscene_off_2x);
			catSceneButton.setEnabled(false);
			catSceneButton.setAlpha(170);
			showResults(true);
			disableClick = false;
		} else {
			// The puzzle's score is added to both the game total and the current round, and both
			// labels are redrawn.
			g.score += g.currentPuzzleScore;
			updateTotalScore();
			g.rndScore[g.currentRound] += g.currentPuzzleScore;
			updateRoundScore(g.currentRound);
			if (!g.currentPuzzleCorrect) {
				// Cats lost on a puzzle are the tries beyond the free ones the difficulty allows,
				// difficulty minus one. For example, at difficulty 2 with 3 tries, 3 - 1 = 2 cats
				// die; fewer tries than that lose none.
				g.rndDead[g.currentRound] += Math.max(0, g.currentPuzzleTries - (g.difficulty - 1));
				updateRoundDeadCats(g.currentRound);
				g.notCompleted++;
			} else {
				// Same rule as for a failed puzzle, but a non-positive count is skipped here. For
				// example, at difficulty 3, one try gives 1 - 2 = -1, so no cat is lost.
				int ndead = g.currentPuzzleTries - (g.difficulty - 1);
				if (ndead > 0) {
					g.rndDead[g.currentRound] += ndead;
					updateRoundDeadCats(g.currentRound);
				}
				// Indexed by the try count. showResults reads entries 0, 1 and 2 as correct on the
				// first, second and third try.
				g.correctInTries[g.currentPuzzleTries]++;
			}
			// Checked before the correct/incorrect branches, so running out of lives ends the game
			// even if the last puzzle was solved.
			if (g.lives == 0) {
				// A cat died and we're out of lives.
				showResults(true);
				disableClick = false;
			} else if (g.currentPuzzleCorrect) {
			    // Correct.  Show icon to be "off"; at the end of the round show the end-of-round popup.
			    ++g.levelCounter;
			    int i = g.currentPuzzleIndex;
                setIconImage(i, false);
                // The slot within the round is recorded as solved, so shuffle and a later resume
                // skip it.
                g.currentRoundDone[i % Global.PUZZLES_PER_ROUND] = true;
			    if (g.levelCounter == Global.PUZZLES_PER_ROUND) {
	                showEndOfRound(true);
			    }
                disableClick = false;
			} else {
			    // Not correct.  Fade out the button, then show the icon of a new puzzle.
				int i = g.currentPuzzleIndex;
				// A replacement puzzle is written into the same slot before the animation, so the
				// icon redrawn at the end shows the new puzzle type.
				p.getPuzzles(g.levelsArray, i, 1);
				disableShuffleAndHome();
				// The wrong-answer overlay for this slot is shown, then fades out over 750 ms,
				// while the button fades over 800 ms. The button's animation, being the longer
				// one, triggers the redraw.
				ImageView iv = (ImageView)imageRow[i / Global.PUZZLES_PER_ROUND].findViewById(wrongImageIds[i % Global.PUZZLES_PER_ROUND]);
				iv.setVisibility(View.VISIBLE);
				AlphaAnimation aa1 = new AlphaAnimation(1.0f, 0.0f);
				aa1.setDuration(750);
				aa1.setFillAfter(true);
				AlphaAnimation aa2 = new AlphaAnimation(1.0f, 0.0f);
				aa2.setDuration(800);
				aa2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// g.currentPuzzleIndex is read when the fade ends, not captured. Clicks
						// stay blocked until then, so it still names the failed slot.
						displayPuzzleIcon(null, g.currentPuzzleIndex, 1, new Runnable() {
						    @Override
						    public void run() {
				                reenableShuffleAndHome();
		                        disableClick = false;
						    }
						});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				aa2.setFillAfter(true);
		        ImageButton ib = getButton(imageRow[i / Global.PUZZLES_PER_ROUND], i % Global.PUZZLES_PER_ROUND);
		        iv.startAnimation(aa1);
		        ib.startAnimation(aa2);
			}
		}
	}

	/**
	 * Formats with locale grouping, so 12345 points reads "12,345 POINTS" in an English locale.
	 */
	void updateRoundScore(int round) {
		TextView t = (TextView) textRow[round].findViewById(R.id.pointsText);
		t.setText(String.format("%,d", g.rndScore[round]) + " POINTS");
	}

	void updateRoundDeadCats(int round) {
		// One dead-cat image is shown per cat lost this round. catImageIds has nine ids.
		for (int i = 0; i < g.rndDead[round]; i++) {
			View v = textRow[round].findViewById(catImageIds[i]);
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scrolls so the current row is near the top. Each row is taken as one sixth of the content
	 * height, and 70dp is held back so the row above peeks in. For example, with a 1200 px content
	 * height and round 2, y is 400 px, less 70dp.
	 */
	void showCurrentRound(boolean resume) {
		LinearLayout ll = (LinearLayout) scroll.getChildAt(0);
		int y;
		if (g.currentRound == Global.NUM_ROUNDS) {
			y = (ll.getHeight() / 6) * g.currentRound;
		} else {
			y = (ll.getHeight() / 6) * g.currentRound;
			if (y > Global.dpToPx(getApplicationContext(), 70)) {
				y -= Global.dpToPx(getApplicationContext(), 70);
			}
		} 
		scroll.scrollTo(0, y);
	}

	/**
	 * Shows one of four images for the remaining shuffles, 3 down to 0. At 0 the button is also
	 * disabled and dimmed.
	 */
	void setShuffleImage() {
		if (g.shuffle == 3) {
			shuffleButton.setImageResource(R.drawable.button_shuffle3_2x);
		} else if (g.shuffle == 2) {
			shuffleButton.setImageResource(R.drawable.button_shuffle2_2x);
		} else if (g.shuffle == 1) {
			shuffleButton.setImageResource(R.drawable.button_shuffle1_2x);
		} else {
		    Assert.assertTrue(g.shuffle == 0);
			shuffleButton.setEnabled(false);
			shuffleButton.setAlpha(170);
			shuffleButton.setImageResource(R.drawable.button_shuffle0_2x);
		}
	}

	/**
	 * Plays a shuffle sound that matches the number of icons to reveal: 1 to 5, with any other
	 * count falling back to the single sound. After 500 ms, doIcon starts the reveal chain.
	 */
	void displayPuzzleIcon(final int[] list, final int index, final int len, final Runnable onDone) {
	    int sound;
	    switch(len) {
	    case 1: sound = R.raw.sfx_shuffle_01; break;
	    case 2: sound = R.raw.sfx_shuffle_02; break;
	    case 3: sound = R.raw.sfx_shuffle_03; break;
	    case 4: sound = R.raw.sfx_shuffle_04; break;
	    case 5: sound = R.raw.sfx_shuffle_05; break;
	    default: sound = R.raw.sfx_shuffle_01; break;
	    }
	    Global.playSound(getApplicationContext(), sound, null);
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doIcon(list, index, len, onDone);                
            }
        }, 500);
	}

	/**
	 * Reveals one icon by scaling it from 1.5 down to 1 over 200 ms, then calls itself for the
	 * next one with index + 1 and len - 1 until len reaches 1. Then it runs onDone. With list
	 * null, the icons are index, index+1, and so on; otherwise they are list[index],
	 * list[index+1], and so on.
	 */
	void doIcon(final int[] list, final int index, final int len, final Runnable onDone) {
	    int i = (list == null) ? index : list[index];
        ImageButton ib = setIconImage(i, true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1, 1.5f, 1);
        scaleAnimation.setDuration(200);
        // No listener is needed for a single icon with no callback. With len above 1 the listener
        // keeps the chain going.
        if ((len > 1) || (onDone != null)) {
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
         
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
         
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (len == 1) {
                        onDone.run();
                    } else {
                        doIcon(list, index + 1, len - 1, onDone);
                    }
                }             
            });
        }
        ib.startAnimation(scaleAnimation);	    
	}
	
	/**
	 * Maps the puzzle name prefix at absolute index i to its category icon, lit or off. Lit icons
	 * are enabled; off icons are disabled and drawn at alpha 155. The listener is attached here
	 * each time, so every icon routes taps to onClick.
	 */
	ImageButton setIconImage(int i, boolean on) {
		String s = g.levelsArray[i];
		ImageButton ib = getButton(imageRow[i / Global.PUZZLES_PER_ROUND], i % Global.PUZZLES_PER_ROUND);
		ib.setOnClickListener(this);
		if (s.startsWith("DOUBLE_")) {
			ib.setImageResource(on ? R.drawable.icon_doublefeature_2x : R.drawable.icon_doublefeature_off_2x);
		} else if (s.startsWith("SCREEN_")) {
			ib.setImageResource(on ? R.drawable.icon_screeningroom_2x : R.drawable.icon_screeningroom_off_2x);
		} else if (s.startsWith("DRESS_")) {
			ib.setImageResource(on ? R.drawable.icon_dressingroom_2x : R.drawable.icon_dressingroom_off_2x);
		} else if (s.startsWith("CHAT_")) {
			ib.setImageResource(on ? R.drawable.icon_catchat_2x : R.drawable.icon_catchat_off_2x);
		} else if (s.startsWith("THREE_")) {
			ib.setImageResource(on ? R.drawable.icon_whichthree_2x : R.drawable.icon_whichthree_off_2x);
		} else if (s.startsWith("MATCH_")) {
			ib.setImageResource(on ? R.drawable.icon_matchmaker_2x : R.drawable.icon_matchmaker_off_2x);
		} else if (s.startsWith("CLUE_")) {
			ib.setImageResource(on ? R.drawable.icon_cluecards_2x : R.drawable.icon_cluecards_off_2x);
		} else if (s.startsWith("DVD_")) {
			ib.setImageResource(on ? R.drawable.icon_dvdchapters_2x : R.drawable.icon_dvdchapters_off_2x);
		} else if (s.startsWith("MISC_")) {
			ib.setImageResource(on ? R.drawable.icon_moviemisc_2x : R.drawable.icon_moviemisc_off_2x);
		} else if (s.startsWith("ACTION_")) {
			ib.setImageResource(on ? R.drawable.icon_actionsuspense_2x : R.drawable.icon_actionsuspense_off_2x);
		} else if (s.startsWith("CHICK_")) {
			ib.setImageResource(on ? R.drawable.icon_chickflicks_2x : R.drawable.icon_chickflicks_off_2x);
		} else if (s.startsWith("COMEDY_")) {
			ib.setImageResource(on ? R.drawable.icon_comedy_2x : R.drawable.icon_comedy_off_2x);
		} else if (s.startsWith("SCIFI_")) {
			ib.setImageResource(on ? R.drawable.icon_horrorscifi_2x : R.drawable.icon_horrorscifi_off_2x);
		} else if (s.startsWith("AWARD_")) {
			ib.setImageResource(on ? R.drawable.icon_awardwinners_2x : R.drawable.icon_awardwinners_off_2x);
		} else {
			// Fails on any name without a known prefix.
			Assert.assertTrue(false);
		}
        ib.setEnabled(on);
		ib.setBackgroundColor(Color.TRANSPARENT);
		if (!on) ib.setAlpha(155);
		return ib;
	}

    void updateTotalScore() {
		TextView t = getScoreLineText(Global.scoreline);
		t.setText(String.format(Global.SCORE_FORMAT, g.score));
	}
	/**
	 * Dims the board behind the round's own background and opens a popup the size of the top
	 * layout, showing the surviving cats, the cat bonus and a continue button. With animate true,
	 * the bonus is counted up one cat at a time and added to the score at the end. With animate
	 * false, only the final bonus text is shown.
	 */
	void showEndOfRound(boolean animate) {
        LayoutInflater inflater = getLayoutInflater();
        endround = inflater.inflate(R.layout.roundend, null, false);
        // endOfRoundBackgrounds has one end-of-round background for each of the five rounds.
        root.setBackgroundResource(endOfRoundBackgrounds[g.currentRound]);
		top.setVisibility(View.INVISIBLE);
        TextView t = (TextView) endround.findViewById(R.id.roundText);
        t.setText(String.format("ROUND %d COMPLETE!", g.currentRound + 1));
        // Cats beyond the remaining lives are removed from the popup, so only surviving cats can
        // appear.
        for (int i = g.lives; i < Global.NUM_LIVES; i++) {
            endround.findViewById(catImageIds[i]).setVisibility(View.GONE);
        }
        continueButton = (ImageButton) endround.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        endPopup = new PopupWindow(endround, top.getWidth(), top.getHeight(), true);
        endPopup.showAtLocation(root, Gravity.TOP, 0, 0);
        showingEndOfRoundPopup = true;
        // The surviving cats and the continue button start hidden and are revealed by the timer.
        // The player cannot continue before the bonus has been added.
        if (animate) {
            for (int i = 0; i < g.lives; i++) {
                endround.findViewById(catImageIds[i]).setVisibility(View.INVISIBLE);
            }
            continueButton.setVisibility(View.INVISIBLE);
            // The timer fires every 300 ms after a 300 ms delay on its own thread. Each tick hops
            // to the UI thread, because it changes views and game state.
            timer = new Timer("gameclock");
            nlives = 0;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // nlives counts ticks. mylives freezes the current count for the sound
                            // callback, which may run after later ticks.
                            nlives++;
                            if (nlives <= g.lives) {
                                final int mylives = nlives;
                                Global.playSound(getApplicationContext(), R.raw.sfx_buttonbeep_01, new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("GameActivity", "mylives " + mylives);
                                        endround.findViewById(catImageIds[mylives-1]).setVisibility(View.VISIBLE);
                                        TextView t = (TextView)endround.findViewById(R.id.bonusText);
                                        // The bonus text shows a running total. For example, with
                                        // 3 lives and a bonus of B per cat, it reads B, 2B, then
                                        // 3B.
                                        t.setText(String.format("CAT BONUS: %3d", mylives * Global.SCORE_LIVES_BONUS));
                                    }
                                });
                                // On the last surviving cat, the full bonus is added to the total
                                // and to this round, continue is shown, and the timer stops.
                                if (nlives == g.lives) {
                                    g.score += Global.SCORE_LIVES_BONUS * g.lives;
                                    g.rndScore[g.currentRound] += Global.SCORE_LIVES_BONUS * g.lives;
                                    updateTotalScore();
                                    updateRoundScore(g.currentRound);
                                    continueButton.setVisibility(View.VISIBLE);
                                    timer.cancel();
                                }
                            }
                        }
                    });
                }
            }, 300, 300);
        } else {
            TextView t1 = (TextView) endround.findViewById(R.id.bonusText);
            t1.setText(String.format("CAT BONUS: %3d", g.lives * Global.SCORE_LIVES_BONUS));
        }
	}
	/**
	 * Drives the bonus count in showEndOfRound and is cancelled once every surviving cat has been
	 * shown.
	 */
	Timer timer;
	/**
	 * Number of surviving cats revealed so far by the bonus animation.
	 */
	int nlives;
    
    /**
     * Ends the game: the saved game is deleted, the game is marked finished and the results panel
     * at the top of the scroll view is filled. A local high score with the current time is stored
     * only when postResults is true, so a finished game reopened from onCreate is not recorded
     * twice.
     */
    void showResults(boolean postResults) {
        g.deleteGame(getApplicationContext());
        g.isFinished = true;
        if (postResults) {
            SharedPreferences prefs = getSharedPreferences(Global.GAME_PREFERENCES, Context.MODE_PRIVATE);
            String name = prefs.getString(Global.GAME_PREFERENCES_NAME, "");
            p.addLocalHighScore(getApplicationContext(), name, g.score, Calendar.getInstance().getTime(), g.difficulty);
        }
        // After the cat scene, currentRound equals NUM_ROUNDS and there is no row left to disable.
        if (g.currentRound < Global.NUM_ROUNDS) {
        	for (int j = 0; j < Global.PUZZLES_PER_ROUND; j++) {
        		getButton(imageRow[g.currentRound], j).setEnabled(false);
        	}
        }
        shuffleButton.setEnabled(false);
        shuffleButton.setAlpha(170);
		LinearLayout t = (LinearLayout) scroll.getChildAt(0);
		t = (LinearLayout) t.getChildAt(0);
		TextView t1 = (TextView) t.findViewById(R.id.finalScoreVal);
		t1.setText(String.format("%,d", g.score));
		TextView t2 = (TextView) t.findViewById(R.id.roundsCompletedVal);
		t2.setText(Integer.toString(g.currentRound));
		t2 = (TextView) t.findViewById(R.id.survivingCatsVal);
		t2.setText(Integer.toString(g.lives));
		t2 = (TextView) t.findViewById(R.id.puzzlesPlayedVal);
		// Puzzles played is the puzzles in finished rounds, plus those solved in the current
		// round, plus every failed one. For example, with five per round, after 2 rounds, 3 solved
		// now and 4 failures, that is 10 + 3 + 4 = 17.
		t2.setText(Integer.toString(g.currentRound * Global.PUZZLES_PER_ROUND + g.levelCounter + g.notCompleted));
		t2 = (TextView) t.findViewById(R.id.correctOn1stTryVal);
		t2.setText(Integer.toString(g.correctInTries[0]));
		t2 = (TextView) t.findViewById(R.id.correctOn2ndTryVal);
		t2.setText(Integer.toString(g.correctInTries[1]));
		t2 = (TextView) t.findViewById(R.id.correctOn3rdTryVal);
		t2.setText(Integer.toString(g.correctInTries[2]));
		t2 = (TextView) t.findViewById(R.id.puzzlesNotCompletedVal);
		t2.setText(Integer.toString(g.notCompleted));
		t.setVisibility(View.VISIBLE);
		scroll.scrollTo(0, 0);
    }
    
	void disableShuffleAndHome() {
        shuffleButton.setEnabled(false);
        shuffleButton.setAlpha(170);
        homeButton.setEnabled(false);
        homeButton.setAlpha(170);
	}
	
	/**
	 * Shuffle returns only while shuffles remain. Otherwise it stays dimmed as setShuffleImage
	 * left it.
	 */
	void reenableShuffleAndHome() {
	    if (g.shuffle > 0) {
            shuffleButton.setEnabled(true);
            shuffleButton.setAlpha(255);
	    }
        homeButton.setEnabled(true);
        homeButton.setAlpha(255);
	}
	
	/**
	 * A row's puzzle buttons are its first children in slot order, so slot i is child i.
	 */
	ImageButton getButton(RelativeLayout t, int i) {
		return (ImageButton) t.getChildAt(i);
	}
	
	/**
	 * Child 0 of the score line holds the life icons from its second child on, so life i is child
	 * 1 + i.
	 */
	public static ImageView getScoreLineLife(LinearLayout t, int i) {
		RelativeLayout lives = (RelativeLayout) t.getChildAt(0);
		return (ImageView) lives.getChildAt(1 + i);
	}
	
	public static TextView getScoreLineText(LinearLayout t) {
		return (TextView) t.findViewById(R.id.score);
	}

    /**
     * The game is saved on every pause unless it has ended, since showResults has already deleted
     * its save.
     */
    @Override
    protected void onPause() {
        paused = true;
        Log.i("Game", "onPause");
        super.onPause();
        if (!g.isFinished) {
            g.saveGame(getApplicationContext());
        }
    }
    @Override
    protected void onResume() {
        Log.i("Game", "onResume");
        super.onResume();
        paused = false;
    }
    /**
     * These three flags are read back in onCreate to restore the popups and the posted-score state
     * after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showingEndOfRound", showingEndOfRoundPopup);
        outState.putBoolean("showingQuickStartPopup", showingQuickStartPopup);
        outState.putBoolean("postScoreDone", postScoreDone);
    }
}
