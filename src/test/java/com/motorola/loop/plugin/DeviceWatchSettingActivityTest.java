/*
 * Tests the phone's watch face editor against a WatchLink peer. open builds the editor with a
 * product name and peer id, then waits for the customise button; chooseLightTheme walks through
 * customise, light theme and Done. The tests check that: the customised face is sent with the
 * saved face name and light-theme XML; a face reported by the watch starts the update service and
 * reaches the GL renderer; the Cancel text colour differs from the toolbar colour; without a peer,
 * the dialog shows and the theme is still saved; and Share writes a screenshot and offers it
 * through a chooser. With no GL surface here, tests call the renderer's onSurfaceCreated and
 * onDrawFrame themselves.
 */
package com.motorola.loop.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.motorola.loop.MyGLRenderer;
import com.motorola.loop.R;
import com.motorola.loop.UpdateWatchFaceService;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.transport.TransportHandlerTest;
import com.motorola.transport.WatchLink;
import com.motorola.watchstub.WatchPeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceWatchSettingActivityTest {
    /**
     * One path for face messages sent to the watch and face reports received from it.
     */
    private static final String FACE_PATH = "/com.motorola.loop.watchface.inner";
    @Rule
    public final WatchLink link = new WatchLink();

    /** The editor as the watch's device detail opens it, past its first page. */
    private DeviceWatchSettingActivity open() throws Exception {
        // The peer id extra names the watch node; product_name is passed as the device detail
        // would pass it.
        Intent intent = new Intent(link.context, DeviceWatchSettingActivity.class)
                .putExtra("product_name", "moto360")
                .putExtra("android.support.wearable.watchface.extra.PEER_ID", WatchLink.NODE);
        DeviceWatchSettingActivity activity =
                Robolectric.buildActivity(DeviceWatchSettingActivity.class, intent).setup().get();
        // The first page loads asynchronously; callers rely on the customise button existing when
        // this returns.
        TransportHandlerTest.pump(() -> activity.findViewById(R.id.main_customize_button) != null);
        return activity;
    }

    /** Customise: the light theme (minimal is dark at first), then Done. */
    private static void chooseLightTheme(DeviceWatchSettingActivity activity) throws Exception {
        activity.findViewById(R.id.main_customize_button).performClick();
        // The customise page appears asynchronously, so the wait must come before the theme click.
        TransportHandlerTest.pump(() -> activity.findViewById(R.id.light_theme) != null);
        activity.findViewById(R.id.light_theme).performClick();
        activity.findViewById(R.id.action_done).performClick();
    }

    /** The face customised in the editor is saved and sent to the watch. */
    @Test
    public void customisedFaceIsSentToWatch() throws Exception {
        final WatchPeer watch = link.connect();
        DeviceWatchSettingActivity activity = open();
        // The wait after Done asks for at least two face-path messages, the opening ping and the
        // face; waiting for one would match the ping alone.
        chooseLightTheme(activity);
        // The screen pings the watch when it opens; the face follows.
        TransportHandlerTest.pump(() -> watch.messages.stream()
                .filter(m -> m.getPath().equals(FACE_PATH)).count() >= 2);

        MessageEvent sent = watch.lastMessage(FACE_PATH);
        assertNotNull(sent);
        DataMap map = DataMap.fromByteArray(sent.getData());
        // The watchface key must hold the saved selected face name, and the xml key a description
        // containing theme="light".
        assertEquals(DeviceWatchSettingPreference.loadSelectedWatchFace(link.context),
                map.getString("watchface"));
        assertTrue(map.getString("xml").contains("theme=\"light\""));
    }

    /** The face the watch reports reaches the open editor's preview. */
    @Test
    public void faceReportedByWatchReachesEditor() throws Exception {
        link.connect();
        DeviceWatchSettingActivity activity = open();
        DataMap face = new DataMap();
        face.putString("watchface", "dials2");
        // The report carries the face name and the description XML loaded for that same face.
        face.putString("xml", WatchFaceDescription.loadWatchFaceDescriptionXML(link.context, "dials2"));
        WearableNetwork.receiveMessage(link.context, WatchLink.NODE, FACE_PATH, face.toByteArray());
        Intent[] update = new Intent[1];
        // Started services are not run by Robolectric. The lambda drains them and keeps the
        // UpdateWatchFaceService intent in the one-slot array, since a lambda cannot assign a
        // local, returning true once one was seen.
        TransportHandlerTest.pump(() -> {
            Intent next;
            while ((next = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                if (UpdateWatchFaceService.class.getName().equals(next.getComponent().getClassName())) {
                    update[0] = next;
                }
            }
            return update[0] != null;
        });
        // Runs the update service's handler on that intent; the renderer then gets a
        // surface-created call and one frame before its description is read.
        Robolectric.buildIntentService(UpdateWatchFaceService.class, update[0]).create().handleIntent();
        MyGLRenderer renderer = ReflectionHelpers.getField(
                activity.findViewById(R.id.gl_surface_view), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertEquals("dials2", renderer.getWatchFaceDescription().watchface);
    }

    /** The editor's Cancel and Done stand out from the bar they sit on. */
    @Test
    public void editorActionsReadable() throws Exception {
        DeviceWatchSettingActivity activity = open();
        activity.findViewById(R.id.main_customize_button).performClick();
        TransportHandlerTest.pump(() -> activity.findViewById(R.id.action_cancel) != null);
        // The Cancel view is a group whose first child is the text; the toolbar background must be
        // a ColorDrawable or the cast throws.
        int text = ((TextView) ((ViewGroup) activity.findViewById(R.id.action_cancel))
                .getChildAt(0)).getCurrentTextColor();
        int bar = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
        assertNotEquals(bar, text);
    }

    /** Without a watch the dialog says so; the choice is kept for later. */
    @Test
    public void notConnectedShowsDialog() throws Exception {
        DeviceWatchSettingActivity activity = open();
        chooseLightTheme(activity);
        // Waits for any fragment to appear; the first one must be the not-connected dialog.
        TransportHandlerTest.pump(() -> activity.getFragmentManager().getFragments().size() > 0);

        assertTrue(activity.getFragmentManager().getFragments().get(0)
                instanceof WatchNotConnectedDialog);
        // The light theme is saved even though no watch was connected.
        assertEquals("light", DeviceWatchSettingPreference
                .loadWatchFaceDescriptionFromSavedDataSet(link.context).theme);
    }

    /** Share takes the next drawn frame, saves it on the watch's picture and offers it to apps. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareOffersScreenshotOfFace() throws Exception {
        // The test runs with native graphics so the captured frame is encoded to a real file that
        // BitmapFactory can decode.
        DeviceWatchSettingActivity activity = open();
        // The GL thread's part: no surface here, so the test runs the renderer's calls.
        MyGLRenderer renderer = ReflectionHelpers.getField(
                activity.findViewById(R.id.gl_surface_view), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // Order matters: the surface is created before Share is clicked, and the frame drawn after
        // the click is the one captured.
        shadowOf(activity).clickMenuItem(R.id.share);
        renderer.onDrawFrame(null);
        TransportHandlerTest.pump(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The shared image is wrapped in a chooser whose EXTRA_INTENT is an ACTION_SEND with the
        // image as EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from the app's file provider authority. The file is found by its
        // name under screenshots in the external files directory and must decode to a bitmap.
        assertEquals("com.motorola.targetnotif.provider", stream.getAuthority());
        File shot = new File(activity.getExternalFilesDir(null), "screenshots/"
                + new File(stream.getPath()).getName());
        assertNotNull(BitmapFactory.decodeFile(shot.getPath()));
    }
}
