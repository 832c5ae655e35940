/*
 * Runs upload work on the IntentService worker thread for each intent it receives. It waits until
 * the proxy helper is ready, uploads step data and passive data through it, cleans the database
 * only if both uploads succeed, and then schedules the next upload, flagging a retry on failure.
 * Three notifications are cleared at the end. The helper is obtained in onCreate and released in
 * onDestroy.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.motoproxylib.MotoProxyHelper;

public class UploaderService extends IntentService {

    /**
     * Poll interval and poll limit together give up after 60 × 500 ms, about 30 seconds.
     */
    private static final long MP_RETRY = 500L;
    private static final int MP_MAX_RETRIES = 60;
    private MotoProxyHelper mMotoProxy = null;

    public UploaderService() {
        super(UploaderService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMotoProxy = MotoProxyHelper.getInstance(this);
        Utils.LogD("Uploader service powerup", null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = true;
        int numRetries = 0;
        // Sleeping here blocks only the IntentService worker thread, not the main thread.
        while (!mMotoProxy.isReady()) {
            try {
                Utils.LogE("MotoProxy is not ready, check again in " + MP_RETRY + "ms", null);
                Thread.sleep(MP_RETRY);
            } catch (InterruptedException ignore) {
                Utils.LogE("UploaderService interrupted while waiting for MotoProxy", ignore);
                // Returning on interrupt skips the upload, the cleanup and the rescheduling.
                return;
            }
            // The counter is checked after each sleep, so the wait ends with success false after
            // the 60th sleep without the helper becoming ready.
            if (++numRetries >= MP_MAX_RETRIES) {
                Utils.LogE("MotoProxy failure", null);
                success = false;
                break;
            }
        }
        if (success) {
            Utils.LogD("Executing upload tasks", null);
            success = Utils.uploadStepsData(this, mMotoProxy);
            // &= still runs the passive upload when the step upload failed, but a failure in
            // either one leaves success false.
            success &= Utils.uploadPassiveData(this, mMotoProxy);
        }
        if (success) {
            Utils.LogD("Upload tasks successful, cleaning up DB", null);
            Utils.cleanUpDB(this);
        } else {
            Utils.LogD("Upload failed, will retry later", null);
        }
        // !success is true after a failure, so the next scheduled upload is marked as a retry.
        Utils.scheduleUpload(this, !success);
        NotificationUtils.clearNotification(this, 100);
        NotificationUtils.clearNotification(this, 101);
        NotificationUtils.clearNotification(this, 102);
    }

    @Override
    public void onDestroy() {
        Utils.LogD("Uploader service shutdown", null);
        if (mMotoProxy != null) {
            mMotoProxy.release();
            mMotoProxy = null;
        }
        super.onDestroy();
    }
}
