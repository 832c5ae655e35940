package com.motorola.loop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.motorola.cloudstub.CloudServer;
import com.motorola.loop.ui.signin.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The program's start under Robolectric: the application from the manifest, then the launcher
 * opened by its MAIN intent, as Android would, with the cloud stand-in running. Prints the screen's texts and writes target/start.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Opens the launcher as the home screen does, with the cloud stand-in running. */
    public static Activity launch() throws Exception {
        CloudServer.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        for (String text : Screen.texts(root)) {
            System.out.println("screen: " + text);
        }
        File png = new File("target/start.png");
        Screen.png(root, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
