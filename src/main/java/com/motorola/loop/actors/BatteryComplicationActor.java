/*
 * A progress-ring complication showing battery charge as a percentage. Once a minute it reads the
 * sticky battery broadcast, sets the ring text to the value plus a localised percent sign, and
 * fills the ring against a fixed goal of 100. A touch opens the system Settings screen.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.Resources;

public class BatteryComplicationActor extends ProgressRingComplicationActor {
    private String mPercent;
    private Context mContext;

    public BatteryComplicationActor() {
        super();
        setName("BatteryComplicationActor");
    }

    @Override
    public Actor createActor() {
        return new BatteryComplicationActor();
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        setIconLabel("battery_icon");
        // A goal of 100 makes the progress value equal to the percentage.
        setGoal(100);
        mContext = context;

        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);

        // The localised sign is loaded once and appended to every reading.
        mPercent = context.getString(Resources.percent);
    }

    public String getPercentSign() {
        return mPercent;
    }

    /**
     * Scales the raw level to a whole percent, truncating: level 37 of scale 50 gives 0.74, so 74.
     */
    private int getBatteryLevel(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = (float) level / (float) scale;
        return (int) (batteryPct * 100);
    }

    @Override
    public void update(Event event) {
        super.update(event);
        switch (event.getType()) {
            case TIME_CHANGE_MINUTE:
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Passing a null receiver registers nothing and only returns the last sticky
                // ACTION_BATTERY_CHANGED intent.
                Intent batteryStatus = mContext.registerReceiver(null, iFilter);
                int level = getBatteryLevel(batteryStatus);
                setText(Integer.toString(level) + mPercent);
                setProgress(level);
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        // NEW_TASK is needed to start an activity from a non-Activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
