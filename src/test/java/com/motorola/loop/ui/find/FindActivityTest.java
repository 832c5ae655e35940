/*
 * Tests the whole find-phone round trip: a request from the key fob opens the alarm screen, and a
 * touch ends it. The test starts with the ringer silent and a fake three-second alarm sound. It
 * then checks the intent the launcher sends and the message and video the screen shows. While the
 * screen is up, the ringer must be normal and the alarm stream at full volume. After the touch and
 * teardown, the ringer must be back to silent, a find-finished broadcast must have been sent, and
 * a new request must open the screen again.
 */
package com.motorola.loop.ui.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.motorola.loop.FindPhoneLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    @Test
    public void fobRequestRingsUntilTouchedThenReportsFindFinished() {
        Application app = RuntimeEnvironment.getApplication();
        // the alarm sound, as Robolectric's media player plays it: 3 s long, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A silent ringer at the start lets the test see the screen force it to normal and then
        // put it back.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // The launcher starts the screen through an intent with the SHOW action rather than
        // building the activity itself.
        FindPhoneLauncher.LaunchFind(app);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals("com.motorola.findphone.action.SHOW", show.getAction());
        // The activity is built from the intent the launcher sent, so it sees the same action and
        // extras.
        ActivityController<FindActivity> controller =
                Robolectric.buildActivity(FindActivity.class, show).setup();
        FindActivity activity = controller.get();

        // The title is picked from these three messages, so the test accepts any one of them and
        // prints the shown one on failure.
        List<String> messages = Arrays.asList("Here I am!", "You found me!", "Over here!");
        String shown = ((TextView) activity.findViewById(android.R.id.title)).getText().toString();
        assertTrue(shown, messages.contains(shown));
        // the background clip that the screen plays is one of the program's resources
        String video = shadowOf((VideoView) activity.findViewById(android.R.id.background)).getVideoURIString();
        // The video URI ends in the numeric resource id, so a URI ending in /N yields id N. That
        // id is then resolved back to its resource name.
        int videoId = Integer.parseInt(Uri.parse(video).getLastPathSegment());
        assertEquals("com.motorola.targetnotif:raw/find_video", activity.getResources().getResourceName(videoId));
        // A length above zero shows the raw clip is really packaged, not just named.
        assertTrue(activity.getResources().openRawResourceFd(videoId).getLength() > 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) is enough to end the alarm; no ACTION_UP is needed.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(activity.isFinishing());
        // The activity is driven through to destroy, and the main looper is idled, so teardown
        // work such as restoring audio and sending the broadcast has run before the checks.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Only the last broadcast is checked, so any broadcasts sent earlier in the run are
        // ignored.
        Intent finished = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.motorola.findphone.action.FIND_FINISHED", finished.getAction());
        // the finish resets the launcher, so the next request opens the screen again
        FindPhoneLauncher.LaunchFind(app);
        assertEquals("com.motorola.findphone.action.SHOW", shadowOf(app).getNextStartedActivity().getAction());
    }
}
