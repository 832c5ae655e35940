/*
 * Gathers the software version, device properties and device info from a metadata builder and
 * sends them as one data map through the application's transport handler. handle first asks
 * isVersionChanged, which reads the stored last version and the current one only to log them and
 * returns true on every call, so every call to handle builds and sends the properties. The map
 * also records whether the call came from the daily check or from activation.
 */
package com.motorola.checkin.collector;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.ICheckinMetaDataBuilder;
import com.motorola.loop.LoopApplication;
import com.motorola.loop.utils.Log;

public class CheckinVersionDetector {

    private static final String TAG = "CWCheckin";

    private static final boolean DEBUG_ENABLED = CheckinSettings.DEBUG_ENABLED;

    private Context mContext;

    /**
     * Private, so an instance can only be made with a Context.
     */
    private CheckinVersionDetector() {
    }

    public CheckinVersionDetector(Context context) {
        this.mContext = context;
    }

    /**
     * Collects the software version, device properties and device info and
     * sends them as checkin properties over the data transport.
     *
     * @param daily
     *            true if invoked by the daily check, false on activation
     */
    public boolean handle(boolean daily) {
        if (isVersionChanged()) {
            // A fresh builder for this call; isVersionChanged makes its own separate one.
            ICheckinMetaDataBuilder metadatabuilder = new CheckinMetaDataBuilder(mContext);
            String deviceProperties = metadatabuilder.buildDeviceProperties();
            if (DEBUG_ENABLED)
                Log.d(TAG, "CheckinVersionDetector: DEVICE_PROPERTIES=" + deviceProperties);
            String deviceInfo = metadatabuilder.buildDeviceInfo();
            if (DEBUG_ENABLED)
                Log.d(TAG, "CheckinVersionDetector: DEVICE_INFO=" + deviceInfo);
            // The version is read out of the device info, so it is known only after
            // buildDeviceInfo.
            String swVersion = metadatabuilder.getSwVersion();
            if (DEBUG_ENABLED) Log.d(TAG, "CheckinVersionDetector: SW_VERSION=" + swVersion);
            
            Uri.Builder ub = new Uri.Builder();
            ub.appendPath("com.motorola.motoproxy.APPS.CHECKIN_V1");
            Uri uri = ub.build();
            // The Uri builder serves only to turn the single segment into the data item path.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(uri.getPath());
            DataMap dm = putDataMapRequest.getDataMap();
            dm.putString("checkinDataType", "properties");
            // Keys are the Tag enum constant names, so renaming a constant changes the key that is
            // sent.
            dm.putString(Checkin.Properties.Tag.SW_VERSION.name(), swVersion);
            dm.putString(Checkin.Properties.Tag.DEVICE_PROPERTIES.name(), deviceProperties);
            dm.putString(Checkin.Properties.Tag.DEVICE_INFO.name(), deviceInfo);
            dm.putString("From", daily ? "Daily" : "Activation");
            // The map is turned into the request here, so every value must be put before this
            // line.
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            if (DEBUG_ENABLED) {
                Log.d(TAG, "CheckinVersionDetector: sending Checkin Properties via RDS: " + request);
                Log.d(TAG, "DumpPutDataRequest: data=" + dm.keySet());
            }
            LoopApplication.getTransportHandler().sendDataAsync(request, null);
        }
        // Returns true whether or not anything was sent.
        return true;
    }

    /** Logs the last and current versions; always reports a change. */
    private boolean isVersionChanged() {

        CheckinSettings cs = CheckinSettings.getInstance(mContext);

        // Read only for the log below; nothing here compares it with the current version or stores
        // a new one.
        String lastVersion = cs.getString("last_version");

        ICheckinMetaDataBuilder metadatabuilder = new CheckinMetaDataBuilder(mContext);
        String currentVersion = metadatabuilder.getSwVersion();

        if (DEBUG_ENABLED)
            Log.d(TAG, "CheckinVersionDetector.isVersionChanged: lastVersion="
                    + lastVersion + " currentVersion="
                    + currentVersion);

        return true;
    }

}
