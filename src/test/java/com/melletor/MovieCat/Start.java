package com.melletor.MovieCat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game on Robolectric as a phone would: `mvn -q test -Dtest=Start`.
 * Launches the splash, follows each screen the program opens, skips the intro with Continue
 * and prints the main menu's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Device.powerOn();
        Activity a = Device.launch();
        System.out.println("Screen: " + a.getClass().getSimpleName());
        Device.idle(1600);
        a = Device.follow(a);
        System.out.println("Screen: " + a.getClass().getSimpleName());
        a.findViewById(R.id.continueButton).performClick();
        a = Device.follow(a);
        System.out.println("Screen: " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    static void print(View v) {
        if (v instanceof Button)
            System.out.println("  [" + ((Button) v).getText() + "]");
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
