package com.melletor.MovieCat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

/**
 * State of a single game. saveGame and restoreGame persist most of these fields, but not
 * currentPuzzle or currentPuzzleTimeUsed.
 */
public class Game {
    // high-level game parameters set by user or randomly

    public int difficulty = 0;               // user choice; speed difficulty
    public int lives = Global.NUM_LIVES;     // current number of lives remaining
    public int currentRound = 0;             // 0-indexed round (0..NUM_ROUNDS-1)
    public int shuffle = Global.NUM_SHUFFLES;// current number of shuffle requests available
    public int score = 0;                    // running game score
    public int currentPuzzleIndex;           // index of current puzzle within levelsArray
    public int currentPuzzleTries;           // number of tries to correctly answer current puzzle
    public int currentPuzzleScore;           // current score for current puzzle
    public int currentPuzzleCorrectAnswerScore; // score awarded for a correct answer to the current puzzle
    public int currentPuzzleTimeUsed;        // seconds from start of current puzzle to correct answer
    public int levelCounter = 0;             // index of current level being worked on

    public int [] correctInTries;            // used to store number of correct on each try
    public int [] rndScore;                  // scores for each round
    public int [] rndDead;                   // dead penalty for each round
    public int notCompleted;                 // puzzles attempted but not correctly answered
    public boolean isFinished;               // true if the player has completed the game

    public String [] levelsArray;            // ordered set of puzzle names being worked on

    public JSONObject currentPuzzle;         // current puzzle JSONObject
    public boolean currentPuzzleCorrect;     // true if current puzzle was answered correctly

    Game () {
       // Initialize the per-try counters

       correctInTries = new int [Global.NUM_TRIES];
       correctInTries [2] = correctInTries [1] = correctInTries [0] = 0;
    
       // Initialize other arrays

       rndScore = new int [Global.NUM_ROUNDS];
       rndDead = new int [Global.NUM_ROUNDS];
       for (int i = 0; i < Global.NUM_ROUNDS; i++) {
          rndScore[i] = 0;
          rndDead[i] = 0;
       }
       notCompleted = 0;

       isFinished = false;

       // Setup levels array

       levelsArray = new String [Global.NUM_ROUNDS * Global.PUZZLES_PER_ROUND];

       currentRoundDone = new boolean [Global.NUM_ROUNDS];
       for (int i = 0; i < Global.NUM_ROUNDS; i++)
          currentRoundDone[i] = false;
    }

    boolean [] currentRoundDone;

    /**
     * The write order is the file format. restoreGame reads the same fields in the same order and
     * types, so any change must be made in both at the same position. A write exception is only
     * printed, and the previous save is kept.
     */
    void saveGame (Context c) {
	try {
           FileOutputStream f = c.openFileOutput ("game.tmp", Context.MODE_PRIVATE);
           try {
              ObjectOutputStream out = new ObjectOutputStream (f);

              out.writeInt (difficulty);
              out.writeInt (lives);
              out.writeInt (currentRound);
              out.writeObject (levelsArray);
              out.writeInt (score);
              out.writeInt (levelCounter);

              out.writeInt (shuffle);
              out.writeObject (rndScore);
              out.writeObject (rndDead);
              out.writeObject (correctInTries);
              out.writeInt (notCompleted);

              out.writeObject (currentRoundDone);
              out.writeInt (currentPuzzleIndex);
              out.writeBoolean (currentPuzzleCorrect);
              out.writeInt (currentPuzzleTries);
              out.writeInt (currentPuzzleCorrectAnswerScore);
              out.writeInt (currentPuzzleScore);

              out.close();
           }
           finally {
              f.close();
           }
	}
	catch (Exception ex) {
	   System.out.println ("Exception");
	   return;
	}

        // Rename the save to get rid of the temp

        File tmpGame = c.getFileStreamPath("game.tmp");
        File game = c.getFileStreamPath("game");

        // Replaces "game" with the temp file. A failed rename is only logged.
        if (! tmpGame.renameTo (game))
           Log.i ("Game", "Failed to rename game.tmp to game");
     }

     /**
      * Returns false if there is no "game" file or any read or cast fails. Fields read before a
      * failure keep their new values.
      */
     boolean restoreGame (Context c) {
	boolean ret = true;

	try {
           FileInputStream f;
           try {
              f = c.openFileInput ("game");
           }
           catch (FileNotFoundException ex) {
              // A missing save is the normal no-saved-game case and is not reported.
              return false;
           }

           try {
              ObjectInputStream in = new ObjectInputStream (f);
              difficulty = in.readInt();
              lives = in.readInt();
              currentRound = in.readInt();
              // These casts hold only if saveGame wrote the same array types at this position.
              levelsArray = (String []) in.readObject();
              score = in.readInt();
              levelCounter = in.readInt();

              shuffle = in.readInt();
              rndScore = (int []) in.readObject();
              rndDead = (int []) in.readObject();
              correctInTries = (int []) in.readObject();
              notCompleted = in.readInt();

              currentRoundDone = (boolean []) in.readObject();
              currentPuzzleIndex = in.readInt();
              currentPuzzleCorrect = in.readBoolean();
              currentPuzzleTries = in.readInt();
              currentPuzzleCorrectAnswerScore = in.readInt();
              currentPuzzleScore = in.readInt();
           }
           finally {
              f.close();
           }
	}
	catch (Exception ex) {
	   System.out.println ("Exception");
	   ret = false;
	}

	return ret;
    }

    /**
     * Only checks that "game" can be opened, not that restoreGame can read it.
     */
    boolean hasRestore (Context c) {
	boolean ret = false;

	try {
           FileInputStream f = c.openFileInput ("game");
           f.close();
           ret = true;
	}
	catch (IOException ex) {
	}

	return ret;
    }

    void deleteGame (Context c) {
	// Removes only "game"; a leftover "game.tmp" stays.
	c.deleteFile ("game");
    }
}
