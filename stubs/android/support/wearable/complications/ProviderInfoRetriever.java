// Stand-in for the Wear support library's
// android.support.wearable.complications.ProviderInfoRetriever (not served by any registry):
// reports which provider fills each slot of a watch face, by the provider's label (the system's
// own providers by the names the watch's system gives them).
// Only the members this program calls.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.concurrent.Executor;

public class ProviderInfoRetriever {
    public interface OnProviderInfoReceivedCallback {
        void onProviderInfoReceived(int watchFaceComplicationId, ComplicationProviderInfo info);
    }

    private final Context mContext;
    private final Executor mExecutor;
    private boolean mReady;

    public ProviderInfoRetriever(Context context, Executor executor) {
        mContext = context;
        mExecutor = executor;
    }

    public void init() {
        mReady = true;
    }

    public void release() {
        mReady = false;
    }

    public void retrieveProviderInfo(final OnProviderInfoReceivedCallback callback,
            final ComponentName watchFace, final int... ids) {
        if (!mReady) {
            throw new IllegalStateException("init() was not called");
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int id : ids) {
                    String provider = ComplicationSystem.getProvider(watchFace, id);
                    callback.onProviderInfoReceived(id,
                            provider == null ? null : new ComplicationProviderInfo(label(provider)));
                }
            }
        });
    }

    /** The names the watch's system gives its own providers ("system:<id>"), by id. */
    private static final String[] SYSTEM_PROVIDER_NAMES = {null, "Watch battery", "Date",
            "Time and date", "Step count", "World clock", "App shortcut",
            "Unread notifications count", null, "Next event"};

    private String label(String provider) {
        if (provider.startsWith("system:")) {
            int id = Integer.parseInt(provider.substring("system:".length()));
            return id < SYSTEM_PROVIDER_NAMES.length && SYSTEM_PROVIDER_NAMES[id] != null
                    ? SYSTEM_PROVIDER_NAMES[id] : provider;
        }
        ComponentName cn = ComponentName.unflattenFromString(provider);
        if (cn == null) {
            return provider;
        }
        try {
            ServiceInfo si = mContext.getPackageManager().getServiceInfo(cn, 0);
            return String.valueOf(si.loadLabel(mContext.getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
            return cn.getShortClassName();
        }
    }
}
