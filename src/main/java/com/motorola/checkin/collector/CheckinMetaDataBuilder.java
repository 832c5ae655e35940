/*
 * Supplies checkin meta data from the device properties kept by the Checkin provider, the ones
 * CheckinDataHandler stores. Device info is the stored JSON with this device's serial added as
 * hostserialnumber. The software version is cached while that JSON is parsed, so getSwVersion
 * returns null until a buildDeviceInfo call has succeeded.
 */
package com.motorola.checkin.collector;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.ICheckinMetaDataBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A facade to build the meta data for Checkin Service.
 *
 */
public final class CheckinMetaDataBuilder implements ICheckinMetaDataBuilder {

    private Context mContext;

    private String mSwVersion;

    /**
     * Right now, there's no point to have a default constructor 
     */
    @SuppressWarnings("unused")
    private CheckinMetaDataBuilder() { }

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public CheckinMetaDataBuilder(Context context) {
        mContext = context;
    }

    @Override
    public String buildDeviceProperties() {
        return Checkin.getProperty(mContext.getContentResolver(),
                Checkin.Properties.Tag.DEVICE_PROPERTIES);
    }

    @Override
    public String buildDeviceInfo() {

        String deviceInfo = null;
        final String jsonDeviceInfo = Checkin.getProperty(mContext.getContentResolver(),
                Checkin.Properties.Tag.DEVICE_INFO);
        if (jsonDeviceInfo == null) {
            Log.e("CWCheckin", "DeviceInfo of xClock is not available!");
        } else {
            try {
                JSONObject jsObjDeviceInfo = new JSONObject(jsonDeviceInfo);
                jsObjDeviceInfo.put("hostserialnumber", getSerialNumber());
                // getString throws JSONException when softwareVersion is absent. deviceInfo then
                // stays null even though the serial was added, and mSwVersion keeps its earlier
                // value.
                mSwVersion = jsObjDeviceInfo.getString("softwareVersion");
                deviceInfo = jsObjDeviceInfo.toString();
            } catch (JSONException e) {
                Log.e("CWCheckin", "Failed to create JSON object for DeviceInfo" + e);
            }
        }
        return deviceInfo;
    }

    @Override
    public String getSwVersion() {
        return mSwVersion;
    }

    private String getSerialNumber() {

        String serialNumber = Build.SERIAL;
        // An empty or null Build.SERIAL is replaced by a fixed placeholder, so the JSON field is
        // never empty.
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = "SERIAL_NUMBER_NOT_AVAILABLE";
        }
        return serialNumber;
    }
}
