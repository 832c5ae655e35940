/*
 * Full-screen alert shown over the lock screen. It loops raw audio on the alarm stream at maximum
 * volume, with a looping video, a random message and a two-minute progress timer. The screen
 * closes on timeout, any key press, a touch that reaches the activity, screen off, a CANCEL
 * intent, or the system UI becoming visible after the first second. Volume, ringer mode and audio
 * focus are taken in onResume and given back in onPause. onDestroy releases the player and
 * broadcasts FIND_FINISHED only to this package's receivers that hold the required permission.
 */
package com.motorola.loop.ui.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.motorola.loop.util.Log;
import com.motorola.targetnotif.R;

import java.io.IOException;
import java.util.Random;

public class FindActivity extends ActionBarActivity implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "LoopUI." + FindActivity.class.getSimpleName();
    private PowerManager mPowerManager;
    private VideoView mVideo;
    private ProgressBar mProgress;
    private MediaPlayer mPlayer;
    private CountDownTimer mCountDownTimer;
    private AssetFileDescriptor mFd;
    /**
     * -1 means there is no saved alarm volume to restore.
     */
    private int mCurrentVolume = -1;
    /**
     * -1 means there is no saved ringer mode to restore.
     */
    private int mCurrentRingerMode = -1;
    /**
     * Stays false during the first second, so that a system UI visibility change in that time is
     * only logged and does not close the screen.
     */
    private boolean mSystemUiToggleDone;
    private ScreenOffReceiver mScreenOffReceiver;

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Window state changes are reported as announcements; returning true without calling super
        // skips the default population of the event.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        String action = (getIntent() == null) ? null : getIntent().getAction();
        // A CANCEL at launch finishes before the window, player and receiver are set up; the null
        // checks in onDestroy cover the fields left unset.
        if ("com.motorola.findphone.action.CANCEL".equals(action)) {
            Log.v(TAG, "Cancel in oncreate");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // Lets the window show over the keyguard, turn the screen on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_find_view);

        mVideo = (VideoView) findViewById(android.R.id.background);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mFd = getResources().openRawResourceFd(R.raw.marine);
        mPlayer = new MediaPlayer();
        mPlayer.reset();
        mPlayer.setLooping(true);
        // Plays on the alarm stream, the same stream whose volume setMaxVolume raises.
        mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        try {
            mPlayer.setDataSource(mFd.getFileDescriptor(), mFd.getStartOffset(),
                    mFd.getDeclaredLength());
            // Prepares synchronously so that onResume can start playback directly; an IOException
            // is only logged.
            mPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, e.getStackTrace().toString());
        }

        View topView = getWindow().getDecorView();
        topView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int vis) {
                        // A value of 0 means that no system UI flags remain set, so the hidden
                        // navigation is visible again.
                        if (vis == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSystemUiToggleDone) {
                                        Log.d(TAG, "cleanUp: system touch");
                                        finish();
                                    } else {
                                        Log.d(TAG, "initial toggle not done");
                                    }
                                }
                            });
                        }
                    }
                });

        /* Show a random found message */
        TextView foundTextView = (TextView) findViewById(android.R.id.title);
        TypedArray ta = getResources().obtainTypedArray(R.array.array_found_message);
        // Picks a random index in [0, length) and shows the string resource stored at that index.
        int voicePromptResId = ta.getResourceId(new Random().nextInt(ta.length()), 0);
        foundTextView.setText(voicePromptResId);
        ta.recycle();

        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        mVideo.setVideoURI(Uri.parse("android.resource://" +
                getPackageName() + "/2131230726"));

        // finish when the screen turns off
        mScreenOffReceiver = new ScreenOffReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mScreenOffReceiver, mScreenOffReceiver.getFilter());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException e) {
                Log.e(TAG, e.getStackTrace().toString());
            }
        }
        Intent findfinishedIntent = new Intent("com.motorola.findphone.action.FIND_FINISHED");
        findfinishedIntent.setPackage(this.getApplicationContext().getPackageName());
        // Only receivers in this package that hold the named permission get the broadcast.
        sendBroadcast(findfinishedIntent, "com.motorola.targetnotif.permission.ACTION_FIND_FINISHED");

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: " + mPowerManager.isScreenOn());
        // The timer is restarted in each onStart and cancelled in onStop, so returning to the
        // screen starts a new two-minute window.
        startCountTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: " + mPowerManager.isScreenOn());
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: " + mPowerManager.isScreenOn());
        requestAudioFocus();
        // Takes focus and raises the volume before playback starts, and onPause undoes these in
        // reverse order.
        setMaxVolume();
        mVideo.start();
        mPlayer.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: " + mPowerManager.isScreenOn());
        mVideo.pause();
        mPlayer.pause();
        resumeVolume();
        abandonAudioFocus();
    }

    private void startCountTimer() {
        // Ticks every 100 ms over 120 s; progress is the elapsed percentage, so 30 s elapsed gives
        // 30000*100/120000 = 25.
        mCountDownTimer = new CountDownTimer(120000L, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                long timeDelta = 120000L - millisUntilFinished;
                int progressed = (int) ((timeDelta * 100) / 120000L);
                if (!isFinishing()) {
                    mProgress.setProgress(progressed);
                }
                // After one second of the timer, a system UI visibility change closes the screen.
                if (!mSystemUiToggleDone && timeDelta > 1000) {
                    mSystemUiToggleDone = true;
                }
            }

            @Override
            public void onFinish() {
                // Cleared before finish so that onStop does not cancel a timer that has already
                // ended.
                mCountDownTimer = null;
                if (!isFinishing()) {
                    mProgress.setProgress(100);
                }
                Log.d(TAG, "Timeout: cleanup");
                finish();
            }
        };
        mCountDownTimer.start();
    }

    private void setMaxVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saves the current volume only if it must be raised: a volume of 4 out of 7 is set to 7
        // and later restored to 4, while a volume already at maximum is marked -1. The ringer mode
        // is always saved and then forced to normal.
        mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        if (max != mCurrentVolume) {
            am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        } else {
            mCurrentVolume = -1;
        }

        mCurrentRingerMode = am.getRingerMode();
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private void resumeVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Restores only the saved values and marks them as restored, so a second pause does not
        // apply them again.
        if (mCurrentVolume >= 0) {
            am.setStreamVolume(AudioManager.STREAM_ALARM, mCurrentVolume, 0);
            mCurrentVolume = -1;
        }
        if (mCurrentRingerMode >= 0) {
            am.setRingerMode(mCurrentRingerMode);
            mCurrentRingerMode = -1;
        }
    }

    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for transient exclusive focus on the alarm stream; callers ignore the result.
        int result = am.requestAudioFocus(this, AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    private boolean abandonAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(this);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: perform cleanup");
        finish();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent: perform cleanup");
        finish();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        String action = (intent == null) ? null : intent.getAction();
        if ("com.motorola.findphone.action.CANCEL".equals(action)) {
            Log.v(TAG, "Cancel in new intent");
            finish();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange=" + focusChange);
    }

    /**
     * Closes the alert when the screen turns off; a new filter for that action is built on each
     * call.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        public ScreenOffReceiver() {
            super();
        }

        public IntentFilter getFilter() {
            return new IntentFilter(Intent.ACTION_SCREEN_OFF);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                finish();
            }
        }
    }
}
