/*
 * Decides whether uploading may proceed by combining connectivity and roaming flags, kept current
 * from broadcast intents, with a credential check on the network object. The flags start as
 * connected and not roaming, so until an intent arrives only credentials decide. why() reports the
 * first blocking reason, using the radio error for both disconnection and roaming. Wi-Fi state is
 * instead queried live from the connectivity service.
 */
package com.motorola.checkin.uploader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class BcsNetStateAndroid implements IBcsNetState {

    private ConnectivityManager _cm;
    IBcsNet _netWS;
    private Context _mContext;
    private volatile boolean _isConnected = true;
    private volatile boolean _isRoaming = false;

    public BcsNetStateAndroid(IBcsNet netForWS, Context ctxt) {
        _netWS = netForWS;
        _mContext = ctxt;
        _cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isWifiConnected() {
        // True when the active network is Wi-Fi and neither disconnected nor blocked, so a Wi-Fi
        // network that is still connecting also counts.
        NetworkInfo netInfo = _cm.getActiveNetworkInfo();
        if ((netInfo != null)
                && ((netInfo.getState() != NetworkInfo.State.DISCONNECTED) 
                && (netInfo.getDetailedState() != NetworkInfo.DetailedState.BLOCKED))
                && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            return true;
        }

        return false;
    }

    public boolean hasCreds() {
        return _netWS.hasCreds();
    }

    @Override
    public boolean isHappy() {
        return _isConnected && !_isRoaming && hasCreds();
    }

    @Override
    public CheckinUtils.Error why() {
        if (!_isConnected) {
            return CheckinUtils.Error.ERROR_RADIO;
        }

        if (_isRoaming) {
            return CheckinUtils.Error.ERROR_RADIO;
        }

        if (!hasCreds()) {
            return CheckinUtils.Error.ERROR_CREDS;
        }

        return CheckinUtils.Error.ERROR_OK;
    }

    /**
     * Connectivity intents overwrite the connected flag, which becomes false when the extra is
     * absent. Roaming intents set the roaming flag only when the device is roaming and data
     * roaming is off.
     */
    public void handleMessage(Intent msg) {
    if (msg.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
        _isConnected = msg.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
    } else if (msg.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
        boolean isRoaming = msg.getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
        boolean isDataRoaming = msg.getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false);
        if (isRoaming && !isDataRoaming) {
            _isRoaming = true;
        } else {
            _isRoaming = false;
        }    
}
}
}
