// Stand-in for the Wear support library's android.support.wearable.complications.ComplicationManager
// (not served by any registry): what a provider uses to send its data to the watch faces showing
// it. Only the members this program calls.
package android.support.wearable.complications;

import android.content.ComponentName;

public class ComplicationManager {
    private final ComponentName mProvider;

    public ComplicationManager(ComponentName provider) {
        mProvider = provider;
    }

    public void updateComplicationData(int complicationId, ComplicationData data) {
        ComplicationSystem.publish(mProvider, complicationId, data);
    }
}
