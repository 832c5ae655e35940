// Stand-in for the Wear support library's
// android.support.wearable.complications.ProviderUpdateRequester (not served by any registry):
// asks the system to call the provider's onComplicationUpdate for active complications.
// Only the members this program calls.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProviderUpdateRequester {
    private final Context mContext;
    private final ComponentName mProvider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        mContext = context;
        mProvider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        Intent intent = new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST);
        intent.setComponent(mProvider);
        intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_IDS, complicationIds);
        mContext.startService(intent);
    }
}
