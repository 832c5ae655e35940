package com.motorola.loop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;

import com.motorola.cloudstub.CloudServer;
import com.motorola.loop.ui.signin.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The program's start under Robolectric: the application from the manifest, then the launcher
 * opened by its MAIN intent, as Android would, with the cloud stand-in running. Prints the
 * screen's texts and writes target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The phone as the program finds it: its package signed (with a key that is not the release
     * key), and the cloud stand-in running and named by the cloud override file on the SD card
     * (blur.service.mmapi.url, one of the masters that validIndigoMasters allows).
     */
    public static void phone() throws IOException {
        CloudServer.start();
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the battery state that Android always holds
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        try (FileWriter out = new FileWriter(
                new File(Environment.getExternalStorageDirectory(), "cloud_override.prop"))) {
            out.write("blur.service.mmapi.url=127.0.0.1:" + CloudServer.PORT + "\n");
        }
    }

    /** Opens the launcher as the home screen does, on the phone(). */
    public static Activity launch() throws Exception {
        phone();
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
