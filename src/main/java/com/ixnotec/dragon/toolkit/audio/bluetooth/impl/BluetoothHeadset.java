package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Provides access to the platform's BluetoothHeadset profile through reflection.
 */
public class BluetoothHeadset {
    /**
     * Interface for the listener which the user will implement. It contains only methods to be called at service
     * establishment (onServiceConnected) and disruption (onServiceDisconnected).
     *
     *
     */
    public interface ServiceListener {

        /**
         * Callback invoked when the headset profile proxy has connected or failed to connect
         * @param status If the BT service has been connected
         */
        void onServiceConnected(boolean status);

        /**
         * Callback invoked when the headset profile proxy has disconnected
         */
        void onServiceDisconnected();
    }

    /** Logcat tag */
    private static final String TAG = "BluetoothHeadset";

    /** SDK class used for communications with the BT service */
    private BluetoothAdapter bluetoothAdapter;

    /** Name of the platform's BluetoothHeadset class */
    protected static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";

    /** Names of the classes used by the reflected methods */
    protected static final String DEVICE_CLASSNAME = "android.bluetooth.BluetoothDevice";
    /**
     * Platform classes are named as strings and resolved by reflection, so nothing here links to
     * them directly.
     */
    protected static final String ADAPTER_CLASSNAME = "android.bluetooth.BluetoothAdapter";
    protected static final String PROFILE_CLASSNAME = "android.bluetooth.BluetoothProfile";

    /** Listener passed by the user */
    private ServiceListener serviceListener;

    /** BT profile service listener interface */
    protected static final String LISTENER_CLASSNAME = "android.bluetooth.BluetoothProfile$ServiceListener";
    /**
     * Implemented at runtime through java.lang.reflect.Proxy in the constructor.
     */
    private static final Class<?> serviceListenerClass;

    // start headset voice recognition
    private static final Method startVoiceRecognitionMethod;
    // stop headset voice recognition
    private static final Method stopVoiceRecognitionMethod;
    // get the headset profile proxy
    private static final Method getProfileProxyMethod;
    // close the headset profile proxy
    private static final Method closeProfileProxyMethod;

    /**
     * Connects a headset device
     */
    private static final Method connectMethod;

    /**
     * Disconnects a headset device
     */
    private static final Method disconnectMethod;

    private static final Method getConnectedDevicesMethod;

    private static final Method getConnectionStateMethod;

    /**
     * Profile id of the headset profile
     */
    private static final int headsetProfileId;

    static {
        // All reflective lookups run once, when this class is initialized.
        Reflection reflection = new Reflection();
        Class<?> headsetClass = reflection.getClassForName(BluetoothHeadset.HEADSET_CLASSNAME);

        Class<?> listenerClass = reflection.getClassForName(BluetoothHeadset.LISTENER_CLASSNAME);

        Class<?> profileClass = reflection.getClassForName(BluetoothHeadset.PROFILE_CLASSNAME);

        getConnectionStateMethod = reflection
                .getMethod(headsetClass, "getConnectionState", BluetoothDevice.class);

        getConnectedDevicesMethod = reflection.getMethod(headsetClass, "getConnectedDevices");

        connectMethod = reflection.getMethod(headsetClass, "connect", BluetoothDevice.class);

        disconnectMethod = reflection.getMethod(headsetClass, "disconnect", BluetoothDevice.class);

        // Looked up from class-name strings, parameter types included.
        startVoiceRecognitionMethod = ReflectionFactory.getMethodFromStrings(
                BluetoothHeadset.HEADSET_CLASSNAME, "startVoiceRecognition", BluetoothHeadset.DEVICE_CLASSNAME);

        stopVoiceRecognitionMethod = ReflectionFactory.getMethodFromStrings(
                BluetoothHeadset.HEADSET_CLASSNAME, "stopVoiceRecognition", BluetoothHeadset.DEVICE_CLASSNAME);

        // "int" names the primitive parameter. It receives headsetProfileId as the third argument.
        getProfileProxyMethod = ReflectionFactory.getMethodFromStrings(
                BluetoothHeadset.ADAPTER_CLASSNAME, "getProfileProxy", "android.content.Context",
                BluetoothHeadset.LISTENER_CLASSNAME, "int");

        closeProfileProxyMethod = ReflectionFactory.getMethod(
                BluetoothHeadset.ADAPTER_CLASSNAME, "closeProfileProxy", Integer.TYPE,
                profileClass);

        serviceListenerClass = listenerClass;

        // The cast result is unboxed into an int, so a null field value fails class initialization
        // with ExceptionInInitializerError. The same holds for every int constant below.
        headsetProfileId = (Integer) reflection.getFieldValue(profileClass, "HEADSET");

        // Broadcast intent actions and extras

        ACTION_STATE_CHANGED = (String) reflection.getFieldValue(
                headsetClass,
                "ACTION_CONNECTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED = (String)  reflection.getFieldValue(
                headsetClass,
                "ACTION_AUDIO_STATE_CHANGED");

        EXTRA_STATE = (String)  reflection.getFieldValue(headsetClass, "EXTRA_STATE");
        // Reads the same EXTRA_STATE field as above, so connection and audio broadcasts use one
        // extra key and are told apart only by their action.
        EXTRA_AUDIO_STATE = (String)  reflection.getFieldValue(headsetClass,
                                                               "EXTRA_STATE");

        // Connection states
        STATE_DISCONNECTED = (Integer)  reflection.getFieldValue(profileClass,
                                                                 "STATE_DISCONNECTED");
        // Connection states come from BluetoothProfile, while audio states come from the headset
        // class.
        STATE_CONNECTING = (Integer)  reflection
                .getFieldValue(profileClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer)  reflection
                .getFieldValue(profileClass, "STATE_CONNECTED");

        // Audio states
        AUDIO_STATE_DISCONNECTED = (Integer)  reflection.getFieldValue(headsetClass,
                                                                       "STATE_AUDIO_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer)  reflection.getFieldValue(headsetClass,
                                                                    "STATE_AUDIO_CONNECTED");
        AUDIO_STATE_CONNECTING = (Integer)  reflection.getFieldValue(headsetClass,
                                                                     "STATE_AUDIO_CONNECTING");

    }

    /** Broadcast message when the headset state changes */
    public static final String ACTION_STATE_CHANGED;

    /** Broadcast message when the headset audio state changes */
    public static final String ACTION_AUDIO_STATE_CHANGED;

    /** Broadcast extra indicating the type of state change */
    public static final String EXTRA_STATE;

    /**
     * BT extra state to indicate an audio state change Broadcast message when the headset audio state changes
     */
    public static final String EXTRA_AUDIO_STATE;

    /** BT connection state disconnected */
    public static final int STATE_DISCONNECTED;

    /** BT connection state connecting */
    public static final int STATE_CONNECTING;

    /** BT connection state connected */
    public static final int STATE_CONNECTED;

    /** BT audio state disconnected */
    public static final int AUDIO_STATE_DISCONNECTED;

    /** BT audio state connected */
    public static final int AUDIO_STATE_CONNECTED;

    /** BT audio state connecting */
    public static final int AUDIO_STATE_CONNECTING;

    /** Handler to run the user's service listener calls on the thread that created this object */
    Handler handler = new Handler();

    /** Used to query the headset state */
    private Object bluetoothHeadset;

    // ------------------------------ Listener callbacks
    private Runnable onServiceConnectedRunnable = new Runnable() {
        // Posted through handler so the user's listener always runs on the thread that constructed
        // this object, not on the thread that delivered the profile callback.
        public void run() {
            BluetoothHeadset.this.serviceListener.onServiceConnected(true);
        }
    };

    private Runnable onServiceConnectFailedRunnable = new Runnable() {
        public void run() {
            BluetoothHeadset.this.serviceListener.onServiceConnected(false);
        }
    };

    private Runnable onServiceDisconnectedRunnable = new Runnable() {
        public void run() {
            BluetoothHeadset.this.serviceListener.onServiceDisconnected();
        }
    };

    /**
     * Creates an object wrapping BT services.<br />
     * <br />
     * Requests the headset profile proxy; the callbacks in the BT listener interface
     * report when the proxy is connected or disconnected.
     *
     * @param context
     *        The context client application is run within
     * @param serviceListener
     *        Allows this class to notify the ServiceListener client about proxy
     *        object state
     */
    public BluetoothHeadset(Context context, ServiceListener serviceListener) {

        // May be null on hardware without Bluetooth, in which case the constructor throws below.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Set the listener interface that Dragon can use to notify the user about the connection state
        this.serviceListener = serviceListener;

        // Create the low level callback the Bluetooth service will call at events when connecting and disconnecting
        InvocationHandler serviceCallback = new InvocationHandler() {
            /**
             * Triggered to notify the listener of changes in the connection state
             *
             * @param proxy
             * @param method
             *        The listener method called by the Bluetooth service
             * @param args
             * @return Always null
             * @throws Throwable
             *         If any
             */
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                Log.i(TAG, "onService_Callback: method.getName() is <" + method.getName() + ">");

                // The proxy routes every interface method here. Only the two service callbacks are
                // acted on; any other method returns null without effect.
                if (method.getName().equals("onServiceConnected")) {
                    // The profile proxy is the second argument; the first is the profile id.
                    bluetoothHeadset = args[1];
                    Log.i(TAG, "onServiceConnected: mBluetoothHeadset<" + bluetoothHeadset
                               + ">");
                    // A null proxy is reported as a failed connection.
                    if (bluetoothHeadset != null) {
                        handler.post(onServiceConnectedRunnable);
                    } else {
                        handler.post(onServiceConnectFailedRunnable);
                    }
                } else if (method.getName().equals("onServiceDisconnected")) {
                    // Cleared so the query methods below fall back to their defaults until the
                    // service connects again.
                    bluetoothHeadset = null;
                    Log.i(TAG, "onServiceDisconnected: " + "mBluetoothHeadset<" + bluetoothHeadset
                               + ">");
                    handler.post(onServiceDisconnectedRunnable);
                }

                return null;
            }
        };

        // Runtime implementation of the reflected ServiceListener interface, so it can be passed
        // to getProfileProxy without naming that interface at compile time.
        Object listenerProxy =
                Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class[] {serviceListenerClass},
                        serviceCallback);

        try {
            // Stays false when there is no adapter, which is handled the same way as
            // getProfileProxy refusing the request.
            Boolean rv = false;

            if (bluetoothAdapter != null) {
                // Bind to BT services by retrieving the BT service handler.
                rv = (Boolean) getProfileProxyMethod.invoke(bluetoothAdapter,
                                                            context,
                                                            listenerProxy,
                                                            BluetoothHeadset.headsetProfileId);
            }
            // The constructor throws RuntimeException rather than returning an object that would
            // never receive a proxy.
            if (rv == false) {
                throw new RuntimeException("Failed to get BT profile proxy");
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException calling sGetProfileProxy");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("InvocationTargetException calling sGetProfileProxy");
        }
    }

    /**
     * Connects a headset device.
     *
     * @return True if connection service completed successfully
     */
    public boolean connectHeadset(BluetoothDevice device) {

        boolean connectState = false;

        try {
            // Call BT API
            if (connectMethod != null) {
                // bluetoothHeadset is null until the service connects. Invoking an instance method
                // on a null target throws NullPointerException, which is caught here, so the
                // result is false.
                connectState = (Boolean) connectMethod.invoke(bluetoothHeadset, device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return connectState;
    }

    /**
     * Invokes the disconnect method on an instance of BluetoothHeadset using reflection, for the first connected device.
     * If any step of the reflection invocation fails, an exception is caught and printed.
     */
    public void disconnectHeadset() {
        try {
            // Call BT API
            if (disconnectMethod != null) {
                disconnectMethod.invoke(bluetoothHeadset, getConnectedDevice());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disconnects a connected device
     * 
     * @param device the connected device
     */
    public void disconnectHeadset(BluetoothDevice device) {
        try {
            // Call BT API
            if (disconnectMethod != null) {
                disconnectMethod.invoke(bluetoothHeadset, device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets the first device that is in the connected state.
     * 
     * @return The first connected {@link BluetoothDevice}, or null if there is none
     */
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = null;
        try {
            // Without a proxy the lookup is skipped and null is returned.
            if (bluetoothHeadset != null && getConnectedDevicesMethod != null) {
                // Call BT API
                List<?> rv = (List<?>) getConnectedDevicesMethod.invoke(bluetoothHeadset);
                // Only the first connected device is used, even when several are connected.
                if (rv != null && rv.size() > 0) {
                    device = (BluetoothDevice) rv.get(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return device;
    }

    /**
     * Gets the connection state of the connected device.
     * 
     * @return The connection state, e.g. {@link #STATE_CONNECTED}, {@link #STATE_CONNECTING}
     *         or {@link #STATE_DISCONNECTED}
     */
    public int getState()
    {
        // This default is returned when there is no proxy or connected device, or when the call
        // fails.
        int state = BluetoothHeadset.STATE_DISCONNECTED;
        BluetoothDevice device = null; // Log

        try {
            device = getConnectedDevice();
            if (bluetoothHeadset != null && device != null) {
                // Call BT API for querying the headset state
                state = (Integer) getConnectionStateMethod.invoke(bluetoothHeadset, device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "getState: state = <" + state + ">, device = <"
                   + (device == null ? null : device.getName()) + ">, mBluetoothHeadset = <"
                   + bluetoothHeadset + ">");

        return state;
    }

    /**
     * Starts headset voice recognition on the connected device.
     *
     * @return True if the call succeeded
     */
    public boolean startVoiceRecognition() {
        // Any reflective failure is caught, including a missing proxy or device, so every failure
        // yields false.
        boolean connectState = false;

        try {
            // Call BT API
            connectState =
                    (Boolean) startVoiceRecognitionMethod.invoke(bluetoothHeadset, getConnectedDevice());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return connectState;
    }

    /**
     * Stops headset voice recognition on the connected device
     */
    public boolean stopVoiceRecognition() {
        // Failures are handled the same way as in startVoiceRecognition(): any exception yields
        // false.
        boolean disconnectState = false;

        try {
            // Call BT API
            disconnectState =
                    (Boolean)  stopVoiceRecognitionMethod.invoke(bluetoothHeadset, getConnectedDevice());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return disconnectState;
    }

    /**
     * Closes service connection, as logical cleanup after
     * bluetooth service is done.<br />
     * If the headset profile proxy has been obtained, it is closed
     * through the closeProfileProxy api.
     */
    public void close() {
        Log.d(TAG, "close()");

        try {
            // Only a proxy actually obtained is closed. bluetoothHeadset is not cleared here.
            if (bluetoothHeadset != null && bluetoothAdapter != null) {
                Log.d(TAG, "close(), calling closeProfileProxy()");

                closeProfileProxyMethod.invoke(bluetoothAdapter,
                                               BluetoothHeadset.headsetProfileId,
                                               bluetoothHeadset);

            }
        } catch (Exception ex) {
            Log.d(TAG, "close(), exception()");
            ex.printStackTrace();
        }
    }
}
