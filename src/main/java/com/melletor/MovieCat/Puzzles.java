/*
 * Loads two puzzle databases into per-category arrays, tracks which puzzles have been shown, picks
 * random unshown puzzles, and keeps local and online high-score lists. The constructor merges the
 * second database into the first and restores the seen flags and the separate done flags for
 * category 0 from private files. It then loads the score files, prunes stale recent scores and
 * indexes every puzzle by its puzzleNumber. getPuzzles only draws names; markSeen records one
 * puzzle and rewrites the seen file, and checkPuzzles resets all flags once fewer than 50 remain.
 * Scores flow through addLocalHighScore, addGlobalHighScore and getHighScores.
 */
package com.melletor.MovieCat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Holds the puzzle data, tracks which puzzles were seen and manages high scores

public class Puzzles {

	// The category number is used as an index into the arrays
	public final int CATSCENES = 0;
	public final int DOUBLEFEATURE = 1;
	public final int SCREENINGROOM = 2;
	public final int DRESSINGROOM = 3;
	public final int CATCHAT = 4;
	public final int WHICHTHREE = 5;
	public final int MATCHMAKER = 6;
	public final int CLUECARDS = 7;
	public final int DVDCHAPTER = 8;
	public final int MISC = 9;
	public final int ACTIONSUSPENSE = 10;
	public final int CHICKFLICKS = 11;
	public final int COMEDY = 12;
	public final int HORRORSCIFI = 13;
	public final int AWARDWINNERS = 14;

	/**
	 * Sizes every per-category array and bounds every category loop, so a new category needs a
	 * constant below this value, a key string and an append call in the constructor.
	 */
	public final int MAX_CATEGORIES = 15; // one-up of last category number
	public final int MAX_QUESTIONS = 65;

	/**
	 * Each string is the key of a category's array in both database objects passed to the
	 * constructor.
	 */
	public final String catscenes = "catscenes";
	public final String doublefeature = "doublefeature";
	public final String screeningroom = "screeningroom";
	public final String dressingroom = "dressingroom";
	public final String catchat = "catchat";
	public final String whichthree = "whichthree";
	public final String matchmaker = "matchmaker";
	public final String cluecards = "cluecards";
	public final String dvdchapter = "dvdchapter";
	public final String misc = "misc";
	public final String actionsuspense = "actionsuspense";
	public final String chickflicks = "chickflicks";
	public final String comedy = "comedy";
	public final String horrorscifi = "horrorscifi";
	public final String awardwinners = "awardwinners";

	/**
	 * The first database's category arrays are extended in place with the second's entries, so db
	 * ends up holding the merged lists.
	 */
	JSONObject db, db1;
	/**
	 * Indexed by the category constants above; entry order here is the order the seen flags
	 * follow.
	 */
	JSONArray[] dbarray;
	/**
	 * remaining[i] counts entries of category i whose seen flag is 0, and totalRemaining sums
	 * categories 1 through 14 only, leaving out category 0.
	 */
	int[] remaining;
	int totalRemaining;

	public final int UNSEEN = 0, SEEN = 1;
	/**
	 * seen[i][k] pairs with entry k of dbarray[i], and the whole table is saved as one serialized
	 * array per category.
	 */
	char[][] seen;

	/*
	 * Catscene puzzles have a separate "done" value associated with each
	 * puzzle.
	 */
	boolean[] catsceneDone;

	/**
	 * Format of the "Timestamp" strings written by addLocalHighScore and parsed back by
	 * removeOldScores.
	 */
	SimpleDateFormat df; 
	/**
	 * Indexed by difficulty, with only slots 1 to 3 filled; each list is kept highest score first
	 * by insertScore.
	 */
	JSONArray[] scores; 
	JSONArray[] recentScores;
	/**
	 * Maps puzzleNumber to the puzzle object across all categories, category 0 included.
	 */
	Hashtable<String, JSONObject> puzzlesByName;

	public Puzzles(Context c, JSONObject dbjson, JSONObject dbjson1) {

		this.db = dbjson;
		this.db1 = dbjson1;

		/*
		 * Append each category's array from the second database onto the one
		 * from the first. The order of the categories appears in the array
		 * below.
		 */
		dbarray = new JSONArray[MAX_CATEGORIES];
		// Each call returns the first database's array after pushing the second's entries onto it,
		// so the first file's puzzles keep the lower indexes.
		dbarray[CATSCENES] = append(db, db1, catscenes);
		dbarray[DOUBLEFEATURE] = append(db, db1, doublefeature);
		dbarray[SCREENINGROOM] = append(db, db1, screeningroom);
		dbarray[DRESSINGROOM] = append(db, db1, dressingroom);
		dbarray[CATCHAT] = append(db, db1, catchat);
		dbarray[WHICHTHREE] = append(db, db1, whichthree);
		dbarray[MATCHMAKER] = append(db, db1, matchmaker);
		dbarray[CLUECARDS] = append(db, db1, cluecards);
		dbarray[DVDCHAPTER] = append(db, db1, dvdchapter);
		dbarray[MISC] = append(db, db1, misc);
		dbarray[ACTIONSUSPENSE] = append(db, db1, actionsuspense);
		dbarray[CHICKFLICKS] = append(db, db1, chickflicks);
		dbarray[COMEDY] = append(db, db1, comedy);
		dbarray[HORRORSCIFI] = append(db, db1, horrorscifi);
		dbarray[AWARDWINNERS] = append(db, db1, awardwinners);

		/*
		 * Try to restore the "seen" information. If that doesn't work, start
		 * from scratch.
		 */
		remaining = new int[MAX_CATEGORIES];
		totalRemaining = 0;
		seen = new char[MAX_CATEGORIES][];

		// Must run after dbarray and seen exist, since restoreSeen fills seen rows and checks each
		// against its category length.
		boolean seenRestored = restoreSeen(c);

		for (int i = 0; i < MAX_CATEGORIES; i++) {
			int len = dbarray[i].length();
			if (seenRestored) {
				/*
				 * Compute how many questions are remaining based on which were
				 * seen in the last run of the app.
				 */
				remaining[i] = 0;
				for (int k = 0; k < len; k++) {
					if (seen[i][k] == 0) {
						remaining[i]++;
					}
				}
			} else {
				/*
				 * Start from scratch
				 */
				seen[i] = new char[len];
				remaining[i] = len;
				for (int k = 0; k < len; k++) {
					seen[i][k] = 0;
				}
			}
			// Ignore catscene puzzle count in totalRemaining
			if (i > CATSCENES) {
				totalRemaining += remaining[i];
			}
		}

		Log.i("Puzzle", "Puzzles remaining: " + totalRemaining);

		// On failure restoreCatScenes may already have stored a wrong-length array; the fresh
		// allocation here replaces it with all flags false.
		if (!restoreCatScenes(c)) {
			/*
			 * Start from scratch
			 */
			catsceneDone = new boolean[dbarray[CATSCENES].length()];
		}

		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Difficulty values 1 to 3 are used directly as indexes, leaving slot 0 unset.
		scores = new JSONArray[Global.MAX_DIFFICULTY];
		scores[1] = loadLocalHighScores(c, "scores1");
		scores[2] = loadLocalHighScores(c, "scores2");
		scores[3] = loadLocalHighScores(c, "scores3");

		Date now = Calendar.getInstance().getTime();
		recentScores = new JSONArray[Global.MAX_DIFFICULTY];
		recentScores[1] = loadLocalHighScores(c, "recentscores1");
		// A null result means no entry was stale, so the file is rewritten only when something was
		// dropped.
		JSONArray r = removeOldScores(recentScores[1], now);
		if (r != null) {
			recentScores[1] = r;
			saveLocalHighScores(c, "recentscores1", r);
		}

		recentScores[2] = loadLocalHighScores(c, "recentscores2");
		r = removeOldScores(recentScores[2], now);
		if (r != null) {
			recentScores[2] = r;
			saveLocalHighScores(c, "recentscores2", r);
		}

		recentScores[3] = loadLocalHighScores(c, "recentscores3");
		r = removeOldScores(recentScores[3], now);
		if (r != null) {
			recentScores[3] = r;
			saveLocalHighScores(c, "recentscores3", r);
		}

		// Scans each array until optJSONObject returns null; if two puzzles share a puzzleNumber,
		// the later one replaces the earlier.
		puzzlesByName = new Hashtable<String, JSONObject>(900);
		for (int i = 0; i < MAX_CATEGORIES; i++) {
			JSONArray j = dbarray[i];
			int k = 0;
			while (true) {
				JSONObject o = j.optJSONObject(k);
				if (o == null) {
					break;
				}
				puzzlesByName.put(getPuzzleName(o), o);
				k++;
			}
		}
	}

	/**
	 * Both objects must hold an array under categ; the returned array is the first object's own
	 * array, now mutated.
	 */
	JSONArray append(JSONObject db, JSONObject db1, String categ) {
		JSONArray dst = db.optJSONArray(categ);
		JSONArray src = db1.optJSONArray(categ);
		int len = src.length();
		for (int i = 0; i < len; i++) {
			dst.put(src.optJSONObject(i));
		}
		return dst;
	}

	/**
	 * Deleting the file as well as clearing the arrays means a restart also begins with every
	 * puzzle unseen. The done flags for category 0 are not touched.
	 */
	void checkPuzzles(Context c) {
		/*
		 * Reset the seen puzzles when fewer than 50 remain
		 */
		if (totalRemaining < 50) {
			Log.i("Cat", String.format("Resetting seen puzzles: %d remaining",
					totalRemaining));
			// Delete "seen" file
			c.deleteFile("seen");
			// Reset data structures
			totalRemaining = 0;
			for (int i = 0; i < MAX_CATEGORIES; i++) {
				int len = dbarray[i].length();
				remaining[i] = len;
				for (int k = 0; k < len; k++) {
					seen[i][k] = 0;
				}
				// Ignore catscene puzzles in totalRemaining
				if (i > CATSCENES) {
					totalRemaining += remaining[i];
				}
			}
			Log.i("Puzzle", "Puzzles remaining: " + totalRemaining);
		}
	}

	/**
	 * Fills buffer[index] to buffer[index + len - 1] with distinct unseen puzzle names, without
	 * marking them seen. len must not exceed totalRemaining, since the loop only ends after len
	 * different numbers are drawn.
	 */
	public void getPuzzles(String[] buffer, int index, int len) {
		/*
		 * Make sure we don't duplicate a puzzle in this set of puzzles even
		 * though it will be randomly generated.
		 */
		int[] vals = new int[len];

		Assert.assertTrue(totalRemaining > 0);
		/*
		 * Loop generating questions. If there is a dup, pick again.
		 */
		for (int i = 0; i < len;) {
			// Draws a position in the combined pool of unseen puzzles; duplicates are detected on
			// this raw number, which works because the seen flags do not change during the call.
			int num = Global.rand.nextInt(totalRemaining);

			boolean dup = false;
			for (int k = 0; k < i; k++) {
				if (vals[k] == num) {
					dup = true;
					break;
				}
			}
			if (dup) {
				continue;
			}

			/*
			 * Keep track of number in order to avoid later duplication.
			 */
			vals[i] = num;

			/*
			 * Each category may have a different number of puzzles, and the
			 * numbers that have been seen can vary.
			 */
			int j;
			// Starts at 1 to skip category 0. Example: remaining[1] = 3, remaining[2] = 5, num =
			// 4; 4 is not below 3 so num becomes 1, then 1 < 5 selects category 2, position 1.
			for (j = 1; j < MAX_CATEGORIES; j++) {
				if (num < remaining[j]) {
					break;
				}
				num -= remaining[j];
			}
			Assert.assertTrue(j < MAX_CATEGORIES);

			/*
			 * Find the num-th unused element.
			 */
			boolean found = false;
			// Counts down num over unseen entries only; with num = 1 the second unseen entry in
			// the category is returned.
			for (int k = 0; k < dbarray[j].length(); k++) {
				String s = getPuzzleName(dbarray[j].optJSONObject(k));
				if (seen[j][k] == 0) {
					if (num == 0) {
						buffer[index + i] = s;
						found = true;
						break;
					}
					num--;
				}
			}
			Assert.assertTrue(found);
			i++;
		}
	}

	/**
	 * The category comes from the name prefix, so the name must carry one of the prefixes in
	 * getPuzzleCategory. Counts drop before the search, and the seen file is rewritten on every
	 * call.
	 */
	void markSeen(Context c, String s) {
		int category = getPuzzleCategory(s);
		JSONArray catlist = dbarray[category];
		int len = catlist.length();

		remaining[category]--;
		totalRemaining--;
		Log.i("Cat", "Puzzles remaining: " + totalRemaining);

		int i;
		for (i = 0; i < len; i++) {
			JSONObject o = catlist.optJSONObject(i);
			if (s.equals(getPuzzleName(o))) {
				seen[category][i] = 1;
				break;
			}
		}
		Assert.assertTrue(i < len);
		saveSeen(c);
	}

	// Even though the catscene puzzles don't appear in totalRemaining, we still
	// have to return
	// a random unused puzzle.
	JSONObject getCatScene() {
		// Picks uniformly among entries whose done flag is false, or among all entries once every
		// one is done. Flags are not changed here.
		int len = dbarray[CATSCENES].length();
		int numRemaining = 0;
		int i;

		for (i = 0; i < len; i++) {
			if (!catsceneDone[i]) {
				numRemaining++;
			}
		}

		/*
		 * If all the puzzles have been seen already, just return one of the
		 * already-seen puzzles.
		 */
		boolean allDone = numRemaining == 0;

		// Example: 4 entries with flags false, true, false, false gives numRemaining 3; index 2
		// skips the two undone entries at 0 and 2 and returns entry 3.
		int index = Global.rand.nextInt(allDone ? len : numRemaining);
		for (i = 0; i < len; i++) {
			if (allDone || !catsceneDone[i]) {
				if (index == 0) {
					return dbarray[CATSCENES].optJSONObject(i);
				}
				index--;
			}
		}

		Assert.assertTrue(false);
		return null;
	}

	/**
	 * Matches by puzzleNumber within category 0 only and rewrites the catscenes file after setting
	 * the flag.
	 */
	void markCatSceneDone(Context c, String s) {
		JSONArray catlist = dbarray[CATSCENES];
		int len = catlist.length();

		/*
		 * The catscene puzzles are not counted in "remaining".
		 */
		Log.i("Cat", "Puzzles remaining: " + totalRemaining);

		int i;
		for (i = 0; i < len; i++) {
			JSONObject o = catlist.optJSONObject(i);
			if (s.equals(getPuzzleName(o))) {
				catsceneDone[i] = true;
				break;
			}
		}
		Assert.assertTrue(i < len);
		saveCatScenes(c);
	}

	int numCatScenes() {
		return dbarray[CATSCENES].length();
	}

	/**
	 * Recounted on each call because category 0 has no running counter.
	 */
	int numCatScenesRemaining() {
		int len = dbarray[CATSCENES].length();
		int numRemaining = 0;

		for (int i = 0; i < len; i++) {
			if (!catsceneDone[i]) {
				numRemaining++;
			}
		}
		return numRemaining;
	}

	/**
	 * num is a position in category 0 and must be below numCatScenes.
	 */
	boolean isCatSceneDone(int num) {
		return catsceneDone[num];
	}

	JSONObject getCatScene(int num) {
		return dbarray[CATSCENES].optJSONObject(num);
	}

	/**
	 * Returns null after logging when the object lacks a "puzzleNumber" string or is null.
	 */
	String getPuzzleName(JSONObject o) {
		String name = null;
		try {
			/*
			 * Puzzle name is used as the key for looking up puzzles. Even the
			 * catscene puzzles have names.
			 */
			name = o.getString("puzzleNumber");
		} catch (Exception e) {
			Log.e("Cat", "exception: " + e.getMessage());
			Log.e("Cat", "exception: " + e.toString());
		}
		return name;
	}

	public JSONObject getPuzzleByName(String s) {
		return puzzlesByName.get(s);
	}

	/**
	 * No prefix maps to category 0; an unknown prefix fails the assertion, and 0 is returned when
	 * assertions do not stop execution.
	 */
	int getPuzzleCategory(String s) {
		if (s.startsWith("DOUBLE_")) {
			return DOUBLEFEATURE;
		}
		if (s.startsWith("SCREEN_")) {
			return SCREENINGROOM;
		}
		if (s.startsWith("DRESS_")) {
			return DRESSINGROOM;
		}
		if (s.startsWith("CHAT_")) {
			return CATCHAT;
		}
		if (s.startsWith("THREE_")) {
			return WHICHTHREE;
		}
		if (s.startsWith("MATCH_")) {
			return MATCHMAKER;
		}
		if (s.startsWith("CLUE_")) {
			return CLUECARDS;
		}
		if (s.startsWith("DVD_")) {
			return DVDCHAPTER;
		}
		if (s.startsWith("MISC_")) {
			return MISC;
		}
		if (s.startsWith("ACTION_")) {
			return ACTIONSUSPENSE;
		}
		if (s.startsWith("CHICK_")) {
			return CHICKFLICKS;
		}
		if (s.startsWith("COMEDY_")) {
			return COMEDY;
		}
		if (s.startsWith("SCIFI_")) {
			return HORRORSCIFI;
		}
		if (s.startsWith("AWARD_")) {
			return AWARDWINNERS;
		}

		// No other prefix is expected
		Assert.assertTrue(false);
		return 0;
	}

	/*
	 * Save state of seen puzzles.
	 */
	void saveSeen(Context c) {
		// Writes to a temporary file and renames it over "seen", so the previous file is replaced
		// only after a complete write. Write errors leave the old file in place.
		try {
			FileOutputStream fos = c.openFileOutput("seen.tmp", Context.MODE_PRIVATE);
			try {
				ObjectOutputStream out = new ObjectOutputStream(fos);
				for (int i = 0; i < MAX_CATEGORIES; i++) {
					out.writeObject(seen[i]);
				}
				out.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			System.out.println("Exception");
			return;
		}

		File oldf = c.getFileStreamPath("seen.tmp");
		File newf = c.getFileStreamPath("seen");
		if (!oldf.renameTo(newf)) {
			Log.i("Game", "Failed to rename seen.tmp to seen");
		}
	}

	/*
	 * Restore state of seen puzzles.
	 */
	boolean restoreSeen(Context c) {
		// Returns false when the file is missing, unreadable or holds a row whose length differs
		// from its category, as happens when the databases change size.
		try {
			FileInputStream fis;
			try {
				fis = c.openFileInput("seen");
			} catch (FileNotFoundException e) {
				return false;
			}
			try {
				ObjectInputStream in = new ObjectInputStream(fis);

				for (int i = 0; i < MAX_CATEGORIES; i++) {
					seen[i] = (char[]) in.readObject();
					if (seen[i].length != dbarray[i].length()) {
						Log.i("Puzzle", "Mismatched puzzles seen");
						return false;
					}
				}
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			System.out.println("Exception");
			return false;
		}
		return true;
	}

	/*
	 * Save state of seen catscene puzzles.
	 */
	void saveCatScenes(Context c) {
		// Same temporary-file-then-rename scheme as saveSeen, for the done flags of category 0.
		try {
			FileOutputStream fos = c.openFileOutput("catscenes.tmp", Context.MODE_PRIVATE);
			try {
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(catsceneDone);
				out.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			System.out.println("Exception");
			return;
		}

		File oldf = c.getFileStreamPath("catscenes.tmp");
		File newf = c.getFileStreamPath("catscenes");
		if (!oldf.renameTo(newf)) {
			Log.i("Game", "Failed to rename catscenes.tmp to catscenes");
		}
	}

	/*
	 * Restore state of seen catscene puzzles.
	 */
	boolean restoreCatScenes(Context c) {
		// The length check runs after the stream is closed, so a mismatch still leaves the loaded
		// array in catsceneDone until the caller replaces it.
		try {
			FileInputStream fis;
			try {
				fis = c.openFileInput("catscenes");
			} catch (FileNotFoundException e) {
				return false;
			}
			try {
				ObjectInputStream in = new ObjectInputStream(fis);

				catsceneDone = (boolean[]) in.readObject();
			} finally {
				fis.close();
			}
			if (catsceneDone.length != dbarray[CATSCENES].length()) {
				Log.i("Puzzle", "Mismatched catscenes seen");
				return false;
			}
		} catch (Exception e) {
			Log.i("restoreCatScenes", "exception");
			return false;
		}
		return true;
	}

	/*
	 * Functions for high scores, local and global.
	 */

	JSONArray loadLocalHighScores(Context c, String file) {
		// A missing file, a read error or content that is not a JSON array all yield an empty list
		// instead of an error.
		JSONArray r;

		FileInputStream fis;
		try {
			fis = c.openFileInput(file);
		} catch (FileNotFoundException e) {
			return new JSONArray();
		}

		try {
			/*
			 * Read the file contents
			 */
			String dbstring = Global.inputStreamToString(fis, 10000);

			/*
			 * Now convert the string into a JSON array
			 */
			r = (JSONArray) new JSONTokener(dbstring).nextValue();
			fis.close();
		} catch (Exception e) {
			Log.i("loadLocalHighScores", "exception");
			return new JSONArray();
		}
		return r;
	}

	/**
	 * Puts o at the first slot whose score is lower or equal and shifts later entries down one.
	 * Example: list 90, 70, 50 with new 70 and a limit of 3 becomes 90, new 70, old 70, and the 50
	 * is dropped.
	 */
	void insertScore(JSONArray a, JSONObject o) {
		boolean inserted = false;
		int len = a.length();
		int newscore = o.optInt("Score");
		for (int i = 0; i < len; i++) {
			JSONObject elt = a.optJSONObject(i);

			/*
			 * Once we inserted, just shift elements.
			 */
			if (inserted) {
				try {
					// Put elt in o so that the loop can repeat cleanly
					a.put(i, o);
					o = elt;
				} catch (JSONException e) {
					break;
				}
				continue;
			}

			int escore = elt.optInt("Score");
			if (newscore >= escore) {
				try {
					a.put(i, o);
					// o is now elt
					o = elt;
				} catch (JSONException e) {
					break;
				}
				inserted = true;
			}
		}
		// After the loop o holds the displaced last entry, or the new entry if it ranked below
		// all; it is kept only while the list was shorter than the limit.
		if (len < Global.HIGH_SCORE_MAX_ENTRIES) {
			a.put(o);
		}
		Log.i("insertScore", "New high score list " + a.toString());
	}

	/**
	 * The same JSONObject is inserted into both the all-time and recent lists for that difficulty,
	 * and both files are rewritten.
	 */
	void addLocalHighScore(Context c, String name, int score, Date d,
			int difficulty) {
		JSONObject o = new JSONObject();
		String dstring = df.format(d);
		try {
			o.put("Name", name);
			o.put("Score", score);
			o.put("Timestamp", dstring);
		} catch (JSONException e) {
			Log.i("addLocalHighScore", "exception");
		}

		insertScore(scores[difficulty], o);
		insertScore(recentScores[difficulty], o);
		saveLocalHighScores(c, "scores" + difficulty, scores[difficulty]);
		saveLocalHighScores(c, "recentscores" + difficulty,
				recentScores[difficulty]);
	}

	/**
	 * The JSON text replaces the file only after the temporary copy is fully written.
	 */
	void saveLocalHighScores(Context c, String file, JSONArray o) {
		String tmpfile = file + ".tmp";
		try {
			FileOutputStream fos = c.openFileOutput(tmpfile, Context.MODE_PRIVATE);
			try {
				fos.write(o.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.i("saveLocalHighScores", "exception");
			return;
		}

		File oldf = c.getFileStreamPath(tmpfile);
		File newf = c.getFileStreamPath(file);
		if (!oldf.renameTo(newf)) {
			Log.i("Game", "Failed to rename " + tmpfile + " to " + file);
		}
	}

	/**
	 * First pass looks for any entry older than the limit or with an unparsable timestamp and
	 * returns null if none exists. Otherwise the second pass copies only fresh, parsable entries
	 * into a new array.
	 */
	JSONArray removeOldScores(JSONArray a, Date now) {
		/*
		 * Figure out if there are any old scores to remove. Two weeks is
		 * represented by 2*7*24*60*60*1000 ms = 1,209,600,000 ms.
		 */
		long timeNow = now.getTime();
		int len = a.length();

		int i = 0;
		while (i < len) {
			JSONObject entry = a.optJSONObject(i);
			try {
				Date dOld = df.parse(entry.optString("Timestamp"));
				if (timeNow - dOld.getTime() > Global.HIGH_SCORE_RECENT_DAYS * 24L * 60L * 60L * 1000L) {
					Log.i("MovieCat", "Found old score");
					break;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				break;
			}
			i++;
		}

		if (i == len) {
			return null;
		}

		JSONArray r = new JSONArray();
		for (i = 0; i < len; i++) {
			JSONObject entry = a.optJSONObject(i);
			try {
				Date dOld = df.parse(entry.optString("Timestamp"));
				if (timeNow - dOld.getTime() > Global.HIGH_SCORE_RECENT_DAYS * 24L * 60L * 60L * 1000L) {
					Log.i("MovieCat", "Removing old score");
					continue;
				}
			} catch (ParseException e) {
				Log.e("MovieCat", "Bad date: " + entry.optString("Timestamp"));
				e.printStackTrace();
				continue;
			}
			r.put(a.optJSONObject(i));
		}
		return r;
	}

	/**
	 * Returns the body only for status 200 with an entity; any other status, a missing entity or
	 * an exception gives null.
	 */
	String httpRequest(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		String responseText = null;

		try {
			response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					responseText = Global.inputStreamToString(responseEntity
							.getContent(), 20000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseText;
	}

	/*
	 * Both local and global high score lists consist of a JSON Array of
	 * key-value maps.
	 */
	JSONArray getHighScores(boolean global, boolean allTime, int difficulty) {
		JSONArray array;

		// gameID is 4 - difficulty, so difficulty 1 maps to 3 and 3 to 1; scoreType 1 is all-time
		// and 2 is recent. A null or invalid reply becomes an empty array.
		if (global) {
			String urlString = "http://scores.example/api/getScores.php?gameID="
					+ (4 - difficulty) + "&scoreType=";
			urlString += allTime ? "1" : "2";

			String s = httpRequest(urlString);
			if (s == null) {
				array = new JSONArray();
			} else {
				try {
					array = new JSONArray(s);
				} catch (JSONException e) {
					e.printStackTrace();
					array = new JSONArray();
				}
			}
		} else {
			// Returns the live local list, not a copy.
			array = allTime ? scores[difficulty] : recentScores[difficulty];
		}
		return array;
	}

	/*
	 * Return true on success, false on failure.
	 */
	boolean addGlobalHighScore(Context c, String name, int score, int difficulty) {
		/*
		 * Encode the name for URL transmission, spaces become %20
		 */
		try {
			// URLEncoder turns spaces into "+", which is replaced with %20, so "Big Cat" is sent
			// as "Big%20Cat".
			name = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			name = name.replace(" ", "%20");
		}
		String url = String.format(
				"http://scores.example/api/addScore.php?gameID=%d&name=%s&score=%d",
				4 - difficulty, name, score);
		Log.i("Puzzles", "Url " + url);

		// Success means only that the request returned status 200 with a body; the body itself is
		// not checked.
		return httpRequest(url) != null;
	}
}
