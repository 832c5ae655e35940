// Stand-in for the Wear support library's
// android.support.wearable.complications.ComplicationProviderService (not served by any
// registry). The system starts the provider with an activate, deactivate or update-request
// intent; the service turns each into the matching callback. Only the members this program calls.
package android.support.wearable.complications;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";
    public static final String ACTION_COMPLICATION_ACTIVATED =
            "android.support.wearable.complications.ACTION_COMPLICATION_ACTIVATED";
    public static final String ACTION_COMPLICATION_DEACTIVATED =
            "android.support.wearable.complications.ACTION_COMPLICATION_DEACTIVATED";
    public static final String EXTRA_COMPLICATION_IDS =
            "android.support.wearable.complications.EXTRA_COMPLICATION_IDS";
    public static final String EXTRA_COMPLICATION_ID =
            "android.support.wearable.complications.EXTRA_COMPLICATION_ID";
    public static final String EXTRA_DATA_TYPE =
            "android.support.wearable.complications.EXTRA_DATA_TYPE";

    private static final java.util.Map<String, Integer> sTypes = new java.util.HashMap<>();

    /**
     * Returns null, so nothing can bind. The library's service is driven by the system binding to
     * it, while here the system's calls arrive as start intents handled below.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        ComponentName me = new ComponentName(this, getClass());
        ComplicationManager manager = new ComplicationManager(me);
        if (ACTION_COMPLICATION_ACTIVATED.equals(action)) {
            int id = intent.getIntExtra(EXTRA_COMPLICATION_ID, 0);
            int type = intent.getIntExtra(EXTRA_DATA_TYPE, ComplicationData.TYPE_SHORT_TEXT);
            sTypes.put(me.flattenToString() + "#" + id, type);
            onComplicationActivated(id, type, manager);
            onComplicationUpdate(id, type, manager);
        } else if (ACTION_COMPLICATION_DEACTIVATED.equals(action)) {
            int id = intent.getIntExtra(EXTRA_COMPLICATION_ID, 0);
            sTypes.remove(me.flattenToString() + "#" + id);
            onComplicationDeactivated(id);
        } else if (ACTION_COMPLICATION_UPDATE_REQUEST.equals(action)) {
            int[] ids = intent.getIntArrayExtra(EXTRA_COMPLICATION_IDS);
            if (ids != null) {
                for (int id : ids) {
                    Integer type = sTypes.get(me.flattenToString() + "#" + id);
                    if (type != null) {
                        onComplicationUpdate(id, type, manager);
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public void onComplicationDeactivated(int complicationId) {
    }

    public abstract void onComplicationUpdate(int complicationId, int type,
            ComplicationManager manager);
}
