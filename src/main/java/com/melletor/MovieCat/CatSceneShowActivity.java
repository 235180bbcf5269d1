/*
 * Shows one unlocked scene image, loaded from an asset named after Global.currentCatScene, and
 * lets the player enlarge it, save it to the device gallery or send it through an e-mail chooser.
 * Each button press plays a sound and does its real work in the Runnable passed to
 * Global.playSound. Download and e-mail grey their button with a colour filter while working and
 * clear it when done. The lifecycle hooks hand music to Global: pausing calls checkStopMusic, and
 * resuming starts music when no player exists.
 */
package com.melletor.MovieCat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CatSceneShowActivity extends Activity implements View.OnClickListener {

	ImageButton imageButton;
	ImageButton closeButton;
	ImageButton emailButton;
	ImageButton downloadButton;
	ImageButton returnButton;
	String fileName;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catsceneshow);

		imageButton = (ImageButton) findViewById(R.id.imageButton1);
		imageButton.setOnClickListener(this);
		// Download and e-mail reopen this same asset name; for example, a currentCatScene of
		// "Scene1" gives "scene1_2x.png".
		fileName = Global.currentCatScene.toLowerCase() + "_2x.png";
		Global.setImageFile(getApplicationContext(), imageButton, fileName);

		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this);

		downloadButton = (ImageButton) findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(this);

		emailButton = (ImageButton) findViewById(R.id.emailButton);
		emailButton.setOnClickListener(this);

		returnButton = (ImageButton) findViewById(R.id.returnButton);
		returnButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		// The image tap plays two sounds, and only the second carries the callback that reveals
		// relativeLayout1, which closeButton hides again.
		if (v == imageButton) {
			Global.playSound(getApplicationContext(), R.raw.sfx_popup, null);
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				public void run() {
					findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);
				}
			});
			
		} else if (v == closeButton) {
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				public void run() {
					findViewById(R.id.relativeLayout1).setVisibility(View.INVISIBLE);
				}
			});
			
		} else if (v == returnButton) {
			// The grey multiply filter marks the button as pressed; it is never cleared here
			// because the callback finishes the activity.
			returnButton.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				public void run() {
					finish();
				}
			});
			
		} else if (v == downloadButton) {
			downloadButton.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				public void run() {
					ContentResolver cr = getContentResolver();
					String saved = null;
					try {
						// The asset is decoded fully before its stream closes, and insertImage
						// runs only if opening and decoding did not throw.
						InputStream is = getAssets().open(fileName);
						Bitmap b = BitmapFactory.decodeStream(is);
						is.close();
						// The image is stored in the gallery with a fixed title and description;
						// insertImage gives null when the gallery does not take it.
						saved = MediaStore.Images.Media.insertImage(cr, b, "name", "now");
					} catch (IOException e) {
						e.printStackTrace();
					}
					// saved also stays null when opening the asset threw, so both kinds of failure
					// show the same dialog.
					if (saved == null) {
						new AlertDialog.Builder(CatSceneShowActivity.this).setMessage("The scene could not be saved to the gallery").setNeutralButton("OK", null).show();
					}
					// Cleared on success and failure alike, so the button does not stay grey after
					// a save attempt.
					downloadButton.clearColorFilter();
				}
			});
			
		} else if (v == emailButton) {
			emailButton.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
			Global.playSound(getApplicationContext(), R.raw.sfx_bloop_02_up, new Runnable() {
				public void run() {
					/*
					 * copy scene to temporary file 
					 * attach to intent
					 * start email activity
					 */
					String tmpFile = Environment.getExternalStorageDirectory() +"/Android/data/MovieCat";
					File f = new File(tmpFile);
					try {		
						InputStream is = getAssets().open(fileName);
						// Nested try/finally closes the output before the input, and each stream
						// is closed even when copyFile throws.
						try {
							OutputStream os = new FileOutputStream(tmpFile);
							try {
								copyFile(is, os);
							} finally {
								os.close();
							}
						} finally {
							is.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
						// Without a whole copy there is nothing to attach, so no chooser opens.
						new AlertDialog.Builder(CatSceneShowActivity.this).setMessage("The scene could not be copied for e-mail").setNeutralButton("OK", null).show();
						emailButton.clearColorFilter();
						return;
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/png");
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MovieCat!");
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Look at this scene I unlocked with MovieCat!");
					startActivity(Intent.createChooser(sendIntent, "Choose e-mail client"));
					// deleteOnExit removes the copy only when the VM ends, so the file is still
					// there while the chosen client reads it.
					f.deleteOnExit();
					emailButton.clearColorFilter();
				}
			});
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, and leaves closing to the caller; for
	 * example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public void onBackPressed() {
		// Set before super.onBackPressed so the flag is already in place when onPause later calls
		// Global.checkStopMusic.
		Global.switchingScreens = true;
		super.onBackPressed();
	}

	protected void onPause() {
		Log.i("CatSceneShow", "onPause");
		super.onPause();
		Global.checkStopMusic();
	}

	protected void onResume() {
		super.onResume();
		// Music is started only when Global holds no player, so returning to this screen does not
		// start a second one.
		if (Global.mp == null) {
			Global.startMusic(getApplicationContext());
		}
	}

}
