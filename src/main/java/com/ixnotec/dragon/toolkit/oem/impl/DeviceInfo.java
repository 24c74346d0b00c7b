/*
 * Reads identity and network details from Android each time a getter is called, using a Context
 * taken once from the given AppContext. Only the model comes from Build and needs no Context.
 * Every other getter returns null when no Context was supplied.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixnotec.dragon.toolkit.oem.platform.AppContext;

/**
 * Identity and network values of the device, read from Android when asked. Any value that can't be
 * read is null.
 */
public final class DeviceInfo {

    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context;
    }

    public static DeviceInfo from(AppContext appContext) {
        // A null appContext gives an instance whose Context-based getters all return null. The
        // cast expects getContext() to return an android Context.
        return new DeviceInfo(appContext == null ? null : (Context) appContext.getContext());
    }

    /** The application's package name. */
    public String getClientId() {
        return context == null ? null : context.getPackageName();
    }

    /** The device's Android id. */
    public String getUserId() {
        if (context == null) return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getCarrier() {
        if (context == null) return null;
        // A device without telephony can return no manager, which is reported as null rather than
        // thrown.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    @SuppressWarnings("deprecation")
    public String getNetworkType() {
        if (context == null) return null;
        // Reading the active network needs the network-state permission. Without it, the
        // SecurityException becomes null like any other unreadable value.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // getTypeName gives a label such as WIFI or MOBILE. No active network also gives null.
            return info == null ? null : info.getTypeName();
        } catch (SecurityException e) {
            return null;
        }
    }
}
