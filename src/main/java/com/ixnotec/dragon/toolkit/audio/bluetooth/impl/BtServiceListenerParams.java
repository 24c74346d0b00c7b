/*
 * Holds the arguments of a profile listener callback, taken by position from a varargs array:
 * index 0 is the profile id and index 1 is the profile object.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

/**
 * onServiceConnected(int profile, BluetoothProfile proxy)
 * onServiceDisconnected(int profile)
 */
public class BtServiceListenerParams {
    private int profile;
    private Object proxy;

    /**
     * A shorter or null array leaves profile at 0 and proxy at null. For example,
     * onServiceDisconnected's single argument sets only profile.
     */
    BtServiceListenerParams(Object...params)
    {
        if (params != null)
        {
            if (params.length > 1) proxy = params[1];
            if (params.length > 0) profile = (Integer)params[0];
        }
    }

    public int getProfile() { return profile; }

    public Object getProxy() { return proxy; };

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BtServiceListenerParams{").append(profile).append(", ").append(proxy).append("}");
        return builder.toString();
    }
}
