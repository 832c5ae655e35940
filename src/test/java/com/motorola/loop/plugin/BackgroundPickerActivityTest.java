/*
 * Exercises the background picker in native graphics mode. The first test clicks the gallery tile
 * and answers the pick request with a media URI. It then acts as the crop app, writing a 320 by
 * 320 red PNG to the granted output and returning OK. After the reload, it expects the activity to
 * finish with an existing file's path, and the kept image to be red at its centre and transparent
 * at its corner. The second test opens the curated picker from the third tile, clicks a folder,
 * and expects that folder's name in the spinner.
 */
package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.Spinner;

import com.motorola.loop.R;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;

/**
 * Native graphics mode makes bitmaps really encode, decode and mask, which the pixel checks depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundPickerActivityTest {

    /** A gallery photo is cropped, masked round at the crop's size, kept and handed back. */
    @Test
    public void galleryPhotoBecomesBackground() throws Exception {
        BackgroundPickerActivity activity =
                Robolectric.buildActivity(BackgroundPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // Position 1 is the tile that starts a gallery pick; the id passed equals the position.
        grid.performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with RESULT_OK and a media URI makes the activity request a crop
        // next.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop activity, another app, writes its square to the output it is granted.
        Uri output = crop.getParcelableExtra("output");
        // The output is a content URI, listed in the clip data and granted for writing, so another
        // app may write to it.
        assertEquals("content", output.getScheme());
        assertEquals(output, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Bitmap square = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // The test writes the crop result itself through the activity's resolver; PNG is lossless,
        // so the red pixels come back exact.
        try (OutputStream os = activity.getContentResolver().openOutputStream(output)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The list reloads in the background, then the new background is picked.
        TransportHandlerTest.pump(activity::isFinishing);

        // pump has returned once the activity is finishing, after the background reload.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("SELECTED_PATH_NAME");
        assertNotNull(path);
        assertTrue(new File(path).exists());
        Bitmap kept = CropOption.loadSelectBrackgroundImage(activity);
        // Width 320 shows the kept image has the crop's size. The centre (160,160) is still red,
        // while corner (0,0) has alpha 0 from the round mask.
        assertEquals(320, kept.getWidth());
        assertEquals(Color.RED, kept.getPixel(160, 160));
        assertEquals(0, Color.alpha(kept.getPixel(0, 0)));
    }

    /** The curated backgrounds open from the picker; a folder's name shows in the filter. */
    @Test
    public void curatedBackgroundsOpen() throws Exception {
        BackgroundPickerActivity picker =
                Robolectric.buildActivity(BackgroundPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((GridView) picker.findViewById(R.id.grid_view)).performItemClick(null, 2, 2);
        // The click at position 2 starts the curated picker for a result; that started intent is
        // used to build it.
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        CuratedBackgroundPickerActivity curated =
                Robolectric.buildActivity(CuratedBackgroundPickerActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        GridView folders = (GridView) curated.findViewById(R.id.folder_grid_view);
        // Folder position 1 should set the spinner's selected item to Patterns.
        folders.performItemClick(null, 1, 1);

        assertEquals("Patterns", ((Spinner) curated.findViewById(R.id.spinner)).getSelectedItem());
    }
}
