package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Headset connection state for the implementations that run SCO through AudioManager. Platforms
 * before SDK 11 have the hidden BluetoothHeadset API (a constructor taking a ServiceListener, and
 * getState()), which is reached through reflection; later platforms have only the headset profile
 * proxy, which {@link BluetoothHeadset} wraps and this class then hands on to.
 */
public class BluetoothHeadsetLegacy {

    /** Told when the headset service is bound and when it goes away. */
    public interface ServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    private static final String TAG = "BluetoothHeadsetLegacy";

    private static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";

    /** The hidden API's constructor (Context, BluetoothHeadset.ServiceListener); null where it is gone. */
    private static final Constructor<?> legacyConstructor;
    private static final Class<?> legacyListenerClass;
    private static final Method legacyGetStateMethod;
    private static final Method legacyCloseMethod;

    /** Broadcast sent when the headset connection state changes */
    public static final String ACTION_STATE_CHANGED;

    /** Extra of {@link #ACTION_STATE_CHANGED} holding the new state */
    public static final String EXTRA_STATE;

    /** Headset connection state: connected */
    public static final int STATE_CONNECTED;

    static {
        Reflection reflection = new Reflection();
        Class<?> headsetClass = reflection.getClassForName(HEADSET_CLASSNAME);
        legacyListenerClass = reflection.getClassForName(HEADSET_CLASSNAME + "$ServiceListener");
        Constructor<?> constructor = null;
        if (headsetClass != null && legacyListenerClass != null) {
            try {
                constructor = headsetClass.getConstructor(Context.class, legacyListenerClass);
            } catch (NoSuchMethodException e) {
                // not the legacy API
            }
        }
        legacyConstructor = constructor;
        legacyGetStateMethod = reflection.getMethod(headsetClass, "getState");
        legacyCloseMethod = reflection.getMethod(headsetClass, "close");

        if (legacyConstructor != null) {
            ACTION_STATE_CHANGED = (String) reflection.getFieldValue(headsetClass, "ACTION_STATE_CHANGED");
            EXTRA_STATE = (String) reflection.getFieldValue(headsetClass, "EXTRA_STATE");
            STATE_CONNECTED = (Integer) reflection.getFieldValue(headsetClass, "STATE_CONNECTED");
        } else {
            ACTION_STATE_CHANGED = BluetoothHeadset.ACTION_STATE_CHANGED;
            EXTRA_STATE = BluetoothHeadset.EXTRA_STATE;
            STATE_CONNECTED = BluetoothHeadset.STATE_CONNECTED;
        }
    }

    /** The hidden API's headset object, or null on later platforms */
    private Object legacyHeadset;

    /** The profile proxy wrapper on later platforms, or null */
    private BluetoothHeadset profileHeadset;

    /**
     * Binds to the headset service; the listener is told when it is bound.
     *
     * @throws RuntimeException if the platform refuses the binding
     */
    public BluetoothHeadsetLegacy(Context context, final ServiceListener serviceListener) {
        if (legacyConstructor == null) {
            profileHeadset = new BluetoothHeadset(context, new BluetoothHeadset.ServiceListener() {
                public void onServiceConnected(boolean status) {
                    if (status) {
                        serviceListener.onServiceConnected();
                    }
                }

                public void onServiceDisconnected() {
                    serviceListener.onServiceDisconnected();
                }
            });
            return;
        }

        Object callback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {legacyListenerClass},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onServiceConnected")) {
                            serviceListener.onServiceConnected();
                        } else if (method.getName().equals("onServiceDisconnected")) {
                            serviceListener.onServiceDisconnected();
                        }
                        return null;
                    }
                });
        try {
            legacyHeadset = legacyConstructor.newInstance(context, callback);
        } catch (Exception e) {
            throw new RuntimeException("Failed to bind the BT headset service", e);
        }
    }

    /**
     * @return the headset connection state, comparable with {@link #STATE_CONNECTED}; disconnected when
     *         it can't be read
     */
    public int getState() {
        if (profileHeadset != null) {
            return profileHeadset.getState();
        }
        try {
            return (Integer) legacyGetStateMethod.invoke(legacyHeadset);
        } catch (Exception e) {
            Log.d(TAG, "getState() failed: " + e);
            return 0; // STATE_DISCONNECTED of the legacy API
        }
    }

    /** Unbinds from the headset service. */
    public void close() {
        if (profileHeadset != null) {
            profileHeadset.close();
            return;
        }
        try {
            legacyCloseMethod.invoke(legacyHeadset);
        } catch (Exception e) {
            Log.d(TAG, "close() failed: " + e);
        }
    }
}
