package com.belroria.android.g;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app under Robolectric as a phone would start it, from the manifest's
 * launcher, with the real service bound. Prints the screen's texts and saves its picture as a PNG
 * (-Dscreen=path, target/screen.png by default). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.bindRealService();
        Activity screen = AppHost.launchLauncher();
        for (Activity next = AppHost.followStartedActivity(); next != null; next = AppHost.followStartedActivity()) {
            screen = next;
        }
        File png = new File(System.getProperty("screen", "target/screen.png"));
        AppHost.savePng(screen, png);
        System.out.println("== " + screen.getClass().getName() + " ==");
        System.out.print(AppHost.screenText(screen));
        System.out.println("== picture: " + png.getAbsolutePath() + " ==");
    }
}
