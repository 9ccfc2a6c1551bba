package com.larvalabs.slidescreen.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.ui.StatusBar;

/**
 * Shows the cell signal (0 to 4 bars) and the data network type in the status bar.
 */
public class SignalStrengthReceiver extends PhoneStateListener {

    private StatusBar statusBar;

    private SignalStrengthReceiver(StatusBar statusBar) {
        this.statusBar = statusBar;
    }

    /**
     * Must be called on the UI thread: the callbacks arrive on the thread that made the listener.
     */
    public static SignalStrengthReceiver getInstance(StatusBar statusBar, Context context) {
        return new SignalStrengthReceiver(statusBar);
    }

    /**
     * The events to pass to TelephonyManager.listen for this listener.
     */
    public int getListenConstant() {
        return LISTEN_SIGNAL_STRENGTHS | LISTEN_DATA_CONNECTION_STATE;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        statusBar.setCellSignalStrength(signalStrength.getLevel());
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        statusBar.setCellNetworkName(getNetworkName(networkType));
    }

    private static String getNetworkName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return Constants.NETWORK_NAME_GRPS;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return Constants.NETWORK_NAME_EDGE;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return Constants.NETWORK_NAME_3G;
            default:
                return Constants.NETWORK_NAME_UNKNOWN;
        }
    }
}
