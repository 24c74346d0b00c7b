/*
 * Wraps the platform headset profile object, reached entirely through reflection, so that no
 * headset profile type is named in the code. The static block resolves the headset methods, the
 * profile listener interface, the HEADSET profile id and the state and action constants once, when
 * the class loads. The constructor builds a dynamic proxy that implements the listener interface
 * and hands it to getProfileProxy. When the system calls back, the proxy stores the profile object
 * in headsetProxy and posts the outcome to the caller's listener through a Handler. The instance
 * methods then invoke the cached Method objects on headsetProxy, catch any exception and return a
 * default, and close releases the profile object.
 */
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

public class BluetoothHeadset_3_0 {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Profile object delivered to onServiceConnected; it is null until that callback and again
     * after onServiceDisconnected. Each instance method passes it as the receiver of a cached
     * Method, and invoking an instance Method on null throws NullPointerException, which those
     * methods catch and turn into their default result.
     */
    private Object headsetProxy;
    private ServiceListener serviceListener;

    public static interface ServiceListener {
        /**
         * Receives true when the system delivered a non-null profile object and false when it
         * delivered null.
         */
        void onServiceConnected(boolean z);

        void onServiceDisconnected();
    }

    /**
     * Shared by all instances and resolved in the static block; the ones looked up through
     * ReflectionFactory are null when the class or method cannot be found.
     */
    private static final Method connectMethod;
    private static final Method disconnectMethod;
    private static final Method getConnectedDevicesMethod;
    private static final Method getConnectionStateMethod;
    private static final Method getProfileProxyMethod;
    private static final Method closeProfileProxyMethod;
    private static final Method startVoiceRecognitionMethod;
    private static final Method stopVoiceRecognitionMethod;
    private static final Class<?> serviceListenerClass;

    /**
     * Value of BluetoothProfile.HEADSET, passed to both getProfileProxy and closeProfileProxy so
     * that opening and closing refer to the same profile.
     */
    private static final int headsetProfileId;

    protected static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";
    protected static final String DEVICE_CLASSNAME = "android.bluetooth.BluetoothDevice";
    protected static final String ADAPTER_CLASSNAME = "android.bluetooth.BluetoothAdapter";
    protected static final String PROFILE_CLASSNAME = "android.bluetooth.BluetoothProfile";
    protected static final String LISTENER_CLASSNAME = "android.bluetooth.BluetoothProfile$ServiceListener";

    /**
     * Copied from the platform classes at load time so callers can build intent filters and
     * compare states using these fields.
     */
    public static final String ACTION_STATE_CHANGED;
    public static final String ACTION_AUDIO_STATE_CHANGED;
    public static final String EXTRA_STATE;
    public static final String EXTRA_AUDIO_STATE;
    public static final int STATE_DISCONNECTED;
    public static final int STATE_CONNECTING;
    public static final int STATE_CONNECTED;
    public static final int AUDIO_STATE_DISCONNECTED;
    public static final int AUDIO_STATE_CONNECTED;
    public static final int AUDIO_STATE_CONNECTING;

    /**
     * Created with no Looper argument, so it is bound to the thread that runs the constructor;
     * listener callbacks run there rather than on whichever thread the system uses to call the
     * proxy.
     */
    Handler handler;
    /**
     * Each runnable forwards one outcome to serviceListener and reads that field only when it
     * runs.
     */
    private Runnable serviceConnectedRunnable;
    private Runnable serviceConnectFailedRunnable;
    private Runnable serviceDisconnectedRunnable;

    public BluetoothHeadset_3_0(Context context, ServiceListener listener) {
        handler = new Handler();
        serviceConnectedRunnable = new Runnable() {
            public final void run() {
                BluetoothHeadset_3_0.this.serviceListener.onServiceConnected(true);
            }
        };
        serviceConnectFailedRunnable = new Runnable() {
            public final void run() {
                BluetoothHeadset_3_0.this.serviceListener.onServiceConnected(false);
            }
        };
        serviceDisconnectedRunnable = new Runnable() {
            public final void run() {
                BluetoothHeadset_3_0.this.serviceListener.onServiceDisconnected();
            }
        };
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Set before the profile proxy is requested, so any posted runnable finds the listener in
        // place.
        this.serviceListener = listener;

        // Every call on the dynamic listener lands here, and dispatch is by method name only. Any
        // other method invoked on the proxy returns null.
        InvocationHandler invocationHandler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Log.i("BluetoothHeadset_3_0", "onService_Callback: method.getName() is <" + method.getName() + ">");
                if (method.getName().equals("onServiceConnected")) {
                    // The listener signature is onServiceConnected(int profile, BluetoothProfile
                    // proxy), so index 1 holds the profile object. It is stored before the post,
                    // so headsetProxy is already set when the listener runs.
                    headsetProxy = args[1];

                    Log.i("BluetoothHeadset_3_0", "onServiceConnected: mBluetoothHeadset<" + headsetProxy
                            + ">");

                    if (headsetProxy != null)
                        handler.post(serviceConnectedRunnable);
                    else
                        handler.post(serviceConnectFailedRunnable);
                } else if (method.getName().equals("onServiceDisconnected")) {
                    // Cleared so that later instance calls fall back to their defaults instead of
                    // using the released profile object.
                    headsetProxy = null;

                    Log.i("BluetoothHeadset_3_0", "onServiceDisconnected: mBluetoothHeadset<" + headsetProxy
                            + ">");
                    handler.post(serviceDisconnectedRunnable);
                }
                return null;
            }
        };

        // Creates the listener implementation at runtime from the interface class resolved in the
        // static block.
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { serviceListenerClass },
                invocationHandler);
        try {
            // A false return means the request was refused; the profile object itself arrives
            // later through the invocation handler.
            boolean success = (Boolean) getProfileProxyMethod.invoke(bluetoothAdapter, context, proxy, headsetProfileId);
            if (!success) {
                throw new RuntimeException("Failed to get BT profile proxy");
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException calling sGetProfileProxy");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("InvocationTargetException calling sGetProfileProxy");
        }
    }

    static {
        // Runs once per class load. The classes are resolved first because the method lookups and
        // field reads below depend on them.
        Reflection reflection = new Reflection();
        Class<?> bluetoothHeadsetClass = reflection.getClassForName(HEADSET_CLASSNAME);
        Class<?> listenerClass = reflection.getClassForName(LISTENER_CLASSNAME);
        Class<?> profileClass = reflection.getClassForName(PROFILE_CLASSNAME);

        getConnectionStateMethod = reflection.getMethod(bluetoothHeadsetClass, "getConnectionState",
                new Class<?>[] { BluetoothDevice.class });
        getConnectedDevicesMethod = reflection.getMethod(bluetoothHeadsetClass, "getConnectedDevices",
                new Class<?>[0]);
        connectMethod = reflection.getMethod(bluetoothHeadsetClass, "connect",
                new Class<?>[] { BluetoothDevice.class });
        disconnectMethod = reflection.getMethod(bluetoothHeadsetClass, "disconnect",
                new Class<?>[] { BluetoothDevice.class });
        startVoiceRecognitionMethod = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME,
                "startVoiceRecognition", DEVICE_CLASSNAME);
        stopVoiceRecognitionMethod = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "stopVoiceRecognition",
                DEVICE_CLASSNAME);
        getProfileProxyMethod = ReflectionFactory.getMethodFromStrings(ADAPTER_CLASSNAME, "getProfileProxy",
                "android.content.Context", LISTENER_CLASSNAME, "int");

        // The parameter types are the primitive int and the resolved BluetoothProfile class,
        // matching closeProfileProxy(int, BluetoothProfile).
        closeProfileProxyMethod = ReflectionFactory.getMethod(ADAPTER_CLASSNAME, "closeProfileProxy", new Class<?>[] {
                int.class, profileClass });
        serviceListenerClass = listenerClass;
        // Read from a static field of BluetoothProfile, then unboxed from Integer.
        headsetProfileId = (Integer) reflection.getFieldValue(profileClass, "HEADSET");

        ACTION_STATE_CHANGED = (String) reflection.getFieldValue(bluetoothHeadsetClass,
                "ACTION_CONNECTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED = (String) reflection.getFieldValue(bluetoothHeadsetClass,
                "ACTION_AUDIO_STATE_CHANGED");
        EXTRA_STATE = (String) reflection.getFieldValue(bluetoothHeadsetClass, "EXTRA_STATE");
        // Reads the same EXTRA_STATE field as the line above, so EXTRA_AUDIO_STATE and EXTRA_STATE
        // hold the same key.
        EXTRA_AUDIO_STATE = (String) reflection.getFieldValue(bluetoothHeadsetClass, "EXTRA_STATE");
        // Connection states come from BluetoothProfile, while the audio states below come from
        // BluetoothHeadset.
        STATE_DISCONNECTED = (Integer) reflection.getFieldValue(profileClass, "STATE_DISCONNECTED");
        STATE_CONNECTING = (Integer) reflection.getFieldValue(profileClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer) reflection.getFieldValue(profileClass, "STATE_CONNECTED");
        AUDIO_STATE_DISCONNECTED = (Integer) reflection.getFieldValue(bluetoothHeadsetClass,
                "STATE_AUDIO_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer) reflection.getFieldValue(bluetoothHeadsetClass, "STATE_AUDIO_CONNECTED");
        AUDIO_STATE_CONNECTING = (Integer) reflection.getFieldValue(bluetoothHeadsetClass, "STATE_AUDIO_CONNECTING");
    }

    /**
     * Returns false when the method is unresolved or the call throws, including while headsetProxy
     * is still null; otherwise it returns the platform's answer.
     */
    public boolean connectHeadset(BluetoothDevice device) {
        boolean success = false;
        try {
            if (connectMethod != null)
                success = (Boolean) connectMethod.invoke(headsetProxy, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Disconnects whatever getConnectedDevice returns, which is the first connected device; when
     * there is none, null is passed as the device.
     */
    public void disconnectHeadset() {
        try {
            if (disconnectMethod != null)
                disconnectMethod.invoke(headsetProxy, getConnectedDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectHeadset(BluetoothDevice device) {
        try {
            if (disconnectMethod != null)
                disconnectMethod.invoke(headsetProxy, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns element 0 of the connected list. With two connected headsets, only the first listed
     * one is ever returned. Returns null when there is no profile object, the method is
     * unresolved, the list is empty, or the call throws.
     */
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = null;
        try {
            if (headsetProxy != null && getConnectedDevicesMethod != null) {
                List<BluetoothDevice> list = (List<BluetoothDevice>) getConnectedDevicesMethod.invoke(headsetProxy);
                if (list != null && list.size() > 0) {
                    device = list.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Starts from STATE_DISCONNECTED and queries getConnectionState only for the device found by
     * getConnectedDevice. With no connected device, no platform call is made and
     * STATE_DISCONNECTED is returned.
     */
    public int getState() {
        int state = STATE_DISCONNECTED;
        BluetoothDevice device = null;
        try {
            device = getConnectedDevice();
            if (headsetProxy != null && device != null) {
                state = (Integer) getConnectionStateMethod.invoke(headsetProxy, device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("BluetoothHeadset_3_0", "getState: state = <" + state + ">, device = <" + device
                + ">, mBluetoothHeadset = <" + headsetProxy + ">");
        return state;
    }

    /**
     * Targets the first connected device. Returns false on any exception, including a null profile
     * object or an unresolved method.
     */
    public boolean startVoiceRecognition() {
        boolean success = false;
        try {
            success = (Boolean) startVoiceRecognitionMethod.invoke(headsetProxy, getConnectedDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public boolean stopVoiceRecognition() {
        boolean success = false;
        try {
            success = (Boolean) stopVoiceRecognitionMethod.invoke(headsetProxy, getConnectedDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Hands the profile object back to the adapter under the same profile id used to obtain it;
     * when none was ever delivered, nothing is called.
     */
    public void close() {
        Log.d("BluetoothHeadset_3_0", "close()");
        try {
            if (headsetProxy != null) {
                Log.d("BluetoothHeadset_3_0", "close(), calling closeProfileProxy()");
                closeProfileProxyMethod.invoke(bluetoothAdapter, headsetProfileId, headsetProxy);
            }
        } catch (Exception e) {
            Log.d("BluetoothHeadset_3_0", "close(), exception()");
            e.printStackTrace();
        }
    }
}
