package com.motorola.omni;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared set-up of the wellness tests: a watch, a fresh database, waiting for background work. */
public final class OmniTestSupport {
    private OmniTestSupport() {
    }

    /**
     * Sets the watch feature and gives the process a new wellness database; the profile values
     * kept in static fields start again from the (empty) preferences.
     */
    public static Database watch(Context context) throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        Field self = Database.class.getDeclaredField("sSelf");
        self.setAccessible(true);
        self.set(null, null);
        Field rmr = Utils.class.getDeclaredField("DAILY_RMR_CALORIES");
        rmr.setAccessible(true);
        rmr.set(null, -1f);
        HeartUtils.updateUserProfileAge(context);
        return Database.getInstance(context);
    }

    public static void stepsRow(Database db, long ts, int steps, int minutes, int freshBoot) {
        ContentValues v = new ContentValues();
        v.put("timestamp", ts);
        v.put("steps", steps);
        v.put("calories", steps / 20);
        v.put("distance", steps * 3 / 4);
        v.put("healthy_minutes", minutes);
        v.put("fresh_boot", freshBoot);
        db.insert("steps", v);
    }

    public static void heartRateRow(Database db, long ts, int bpm) {
        ContentValues v = new ContentValues();
        v.put("timestamp", ts);
        v.put("heart_rate", bpm);
        v.put("heart_rate_confidence", 3);
        db.insert("passive_data", v);
    }

    /** Runs background tasks and the main looper until done holds (at most 5 s). */
    public static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            CountDownLatch serial = new CountDownLatch(1);
            Utils.SERIAL_EXECUTOR.execute(serial::countDown);
            serial.await(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
