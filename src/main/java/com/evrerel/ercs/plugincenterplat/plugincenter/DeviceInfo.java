/*
 * Reads the IMEI and GSM cell id from the telephony service, logging and answering null when the
 * system refuses with a SecurityException. The OS release and model come straight from Build and
 * need no context.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evrerel.ercs.util.MyLogger;

/**
 * Device facts sent with plug-in queries; values the system withholds come back null.
 */
public class DeviceInfo {

    private final TelephonyManager mTelephonyManager;

    public DeviceInfo(Context context) {
        // This may be null on a device without telephony; both instance getters check for that
        // before calling it.
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getIMEI() {
        try {
            return mTelephonyManager == null ? null : mTelephonyManager.getDeviceId();
        } catch (SecurityException e) {
            MyLogger.getLogger("all").e("", e);
            return null;
        }
    }

    /** the cell id of a GSM network, else null */
    public String getCellID() {
        try {
            // getCellLocation can also return a CDMA location or null; only a GsmCellLocation
            // yields a value, so every other case falls through to null.
            CellLocation location = mTelephonyManager == null ? null : mTelephonyManager.getCellLocation();
            if (location instanceof GsmCellLocation) {
                return String.valueOf(((GsmCellLocation) location).getCid());
            }
        } catch (SecurityException e) {
            MyLogger.getLogger("all").e("", e);
        }
        return null;
    }

    /** the OS version, e.g. "4.4.2" */
    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
