// Stand-in for the Wear support library's android.support.wearable.watchface.WatchFaceService
// (not served by any registry). The system talks to a watch face engine through wallpaper
// commands (ambient on/off, unread count, peek card, taps); the engine turns each into its
// callback, gets minute ticks while visible, and receives complication data for the slots it
// activated. Only the members this program calls.
package android.support.wearable.watchface;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationSystem;

public abstract class WatchFaceService extends WallpaperService {
    /** Command extras: "ambient_mode" (boolean), "unread_count" (int). */
    public static final String COMMAND_BACKGROUND_ACTION =
            "com.google.android.wearable.action.BACKGROUND_ACTION";
    /** Command extras: "left", "top", "right", "bottom" (ints) of the peeking card. */
    public static final String COMMAND_PEEK_CARD_POSITION =
            "com.google.android.wearable.action.PEEK_CARD_POSITION";
    public static final String COMMAND_TOUCH = "android.wallpaper.touch";
    public static final String COMMAND_TOUCH_CANCEL = "android.wallpaper.touch_cancel";
    public static final String COMMAND_TAP = "android.wallpaper.tap";

    public static final int TAP_TYPE_TOUCH = 0;
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    public static final int TAP_TYPE_TAP = 2;

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine implements ComplicationSystem.Slot {
        private boolean mInAmbientMode;
        private int mUnreadCount = -1;
        private WatchFaceStyle mStyle;
        private int[] mActiveIds = new int[0];
        private boolean mTickRegistered;

        private final BroadcastReceiver mTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimeTick();
            }
        };

        @Override
        public void onDestroy() {
            setTickReceiver(false);
            deactivate();
            ComplicationSystem.unregister(this);
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            setTickReceiver(visible);
        }

        private void setTickReceiver(boolean on) {
            if (on && !mTickRegistered) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                WatchFaceService.this.registerReceiver(mTickReceiver, filter);
                mTickRegistered = true;
            } else if (!on && mTickRegistered) {
                WatchFaceService.this.unregisterReceiver(mTickReceiver);
                mTickRegistered = false;
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            if (COMMAND_BACKGROUND_ACTION.equals(action) && extras != null) {
                if (extras.containsKey("ambient_mode")) {
                    boolean ambient = extras.getBoolean("ambient_mode");
                    if (ambient != mInAmbientMode) {
                        mInAmbientMode = ambient;
                        onAmbientModeChanged(ambient);
                    }
                }
                if (extras.containsKey("unread_count")) {
                    int count = extras.getInt("unread_count");
                    if (count != mUnreadCount) {
                        mUnreadCount = count;
                        onUnreadCountChanged(count);
                    }
                }
            } else if (COMMAND_PEEK_CARD_POSITION.equals(action) && extras != null) {
                onPeekCardPositionUpdate(new Rect(extras.getInt("left"), extras.getInt("top"),
                        extras.getInt("right"), extras.getInt("bottom")));
            } else if (COMMAND_TOUCH.equals(action)) {
                // Touch, cancel and tap commands reach onTapCommand whatever the style says. The
                // library forwards taps only when the watch face's style accepts tap events.
                onTapCommand(TAP_TYPE_TOUCH, x, y, SystemClock.uptimeMillis());
            } else if (COMMAND_TOUCH_CANCEL.equals(action)) {
                onTapCommand(TAP_TYPE_TOUCH_CANCEL, x, y, SystemClock.uptimeMillis());
            } else if (COMMAND_TAP.equals(action)) {
                onTapCommand(TAP_TYPE_TAP, x, y, SystemClock.uptimeMillis());
            }
            return null;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            // The style is only stored in this stub and changes nothing on screen. The library
            // sends it to the system, which draws its own UI over the face to match.
            mStyle = style;
        }

        public final boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onTimeTick() {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        public void onUnreadCountChanged(int count) {
        }

        public void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData data) {
        }

        @Override
        public ComponentName getWatchFace() {
            return new ComponentName(WatchFaceService.this, WatchFaceService.this.getClass());
        }

        @Override
        public void deliver(int slotId, ComplicationData data) {
            for (int id : mActiveIds) {
                if (id == slotId) {
                    onComplicationDataUpdate(slotId, data);
                }
            }
        }

        /** Slots keep the provider already chosen for them; the default fills empty ones. */
        public void setDefaultComplicationProvider(int watchFaceComplicationId,
                ComponentName provider, int type) {
            if (ComplicationSystem.getProvider(getWatchFace(), watchFaceComplicationId) == null) {
                ComplicationSystem.setProvider(getWatchFace(), watchFaceComplicationId,
                        provider.flattenToString());
                mTypes.put(watchFaceComplicationId, type);
                activate(watchFaceComplicationId);
            }
        }

        public void setDefaultSystemComplicationProvider(int watchFaceComplicationId,
                int systemProvider, int type) {
            if (ComplicationSystem.getProvider(getWatchFace(), watchFaceComplicationId) == null) {
                // A system provider is only recorded here, as "system:<id>". That string has no
                // "/", so providerComponent gives null for it, and no activation is ever sent. In
                // the library the system's own provider supplies the slot's data.
                ComplicationSystem.setProvider(getWatchFace(), watchFaceComplicationId,
                        "system:" + systemProvider);
                mTypes.put(watchFaceComplicationId, type);
            }
        }

        private final java.util.Map<Integer, Integer> mTypes = new java.util.HashMap<>();

        public void setActiveComplications(int... watchFaceComplicationIds) {
            deactivate();
            mActiveIds = watchFaceComplicationIds.clone();
            ComplicationSystem.register(this);
            for (int id : mActiveIds) {
                activate(id);
            }
        }

        private void activate(int id) {
            boolean active = false;
            for (int a : mActiveIds) {
                active |= a == id;
            }
            ComponentName provider = providerComponent(id);
            if (active && provider != null) {
                Integer type = mTypes.get(id);
                Intent intent = new Intent(ComplicationProviderService.ACTION_COMPLICATION_ACTIVATED);
                intent.setComponent(provider);
                intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, id);
                intent.putExtra(ComplicationProviderService.EXTRA_DATA_TYPE,
                        type != null ? type : ComplicationData.TYPE_SHORT_TEXT);
                WatchFaceService.this.startService(intent);
            }
        }

        private void deactivate() {
            for (int id : mActiveIds) {
                ComponentName provider = providerComponent(id);
                if (provider != null) {
                    Intent intent =
                            new Intent(ComplicationProviderService.ACTION_COMPLICATION_DEACTIVATED);
                    intent.setComponent(provider);
                    intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, id);
                    WatchFaceService.this.startService(intent);
                }
            }
            mActiveIds = new int[0];
        }

        private ComponentName providerComponent(int id) {
            String p = ComplicationSystem.getProvider(getWatchFace(), id);
            return p == null ? null : ComponentName.unflattenFromString(p);
        }
    }
}
