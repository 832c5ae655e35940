/*
 * Declares the platform abstraction. Nested interfaces cover logging, network state, configuration
 * values and device identity, and top-level getters return one of each along with the Android
 * Context and SharedPreferences. Callers reach configuration, network and device data through an
 * IPlatform instance instead of calling Android APIs directly.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;

public interface IPlatform {

    interface Logger {

        void registerTag(String logTag);

        void d(String tag, String msg);
        void v(String tag, String msg);
        void i(String tag, String msg);
        void w(String tag, String msg);
        void e(String tag, String msg);
        void e(String tag, String msg, Throwable tr);
    }

    interface Utilities {
    }

    interface Services {
    }

    interface Network {

        /**
         * The other network queries depend on this returning true; without an active connection,
         * the Android implementation answers "UNKNOWN".
         */
        boolean hasNetwork();

        String getNetworkType();

        String getNetworkSubType();
    }

    interface Configurations {

        String getCCEAppId();
        String getCCEAppSecret();

        Integer getWakelockTime();
        int[] getBackOffTimeValues();

        String getMMApiSessionToken();
        String getMMApiDeviceID();
        String getMmiApiBaseUrl();
        String getMMApiSettingsVersion();
        String getOAuthToken();
        String getOAuthSecret();
        Integer getSocketTimeout();

        Long getTimeSkew();

        String getProxyHost();
        int getProxyPort();

        Boolean getSendPersonalInfo();

        Integer getChunkSizeDefault();
        Integer getChunkSize();

        Boolean useIMEIAsUniqueIdentifier();

        Integer getThreadPoolSize();

        /**
         * Generic key-value access that the typed getters in the Android implementation build on.
         * setConfigValue reports success as a boolean.
         */
        String getConfigValue(String key);

        boolean setConfigValue(String key, String value);

        String getDeviceProvisionedTime();
    }

    interface DeviceInfo {

        String getCountry();
        String getCountryFromBlurVersion();
        String getCarrier();
        String getCarrierFromBlurVersion();
        String getChannelId();

        String getOSVersion();
        String getHardwareType();
        String getHardwareTypeFromBlurVersion();

        String getHardwareRevision();
        String getMEID();

        String getIMEI();
        /**
         * The int key selects a slot. The Android implementation treats 0 as the first slot and
         * any other value as the second.
         */
        String getIMEI(int key);

        String getIMSI(int key);
        String getIMSI();

        String getPhoneNumber(int key);
        String getPhoneNumber();

        String getSerialNumber();

        String getLanguage();

        String getBarcode();

        String getBotaConfigId();

        String getSWChksum();
        String getBuildNumber();

        String getBuildFingerprint();
    }

    Logger getLogger();

    /**
     * The Android implementation returns a new object on each call rather than a shared one.
     */
    Network getNetwork();

    Configurations getConfiguration();

    DeviceInfo getDeviceInfo();

    Context getContext();

    SharedPreferences getSharedPreferences();

}
