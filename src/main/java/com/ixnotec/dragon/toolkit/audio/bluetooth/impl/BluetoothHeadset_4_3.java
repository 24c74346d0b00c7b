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
 * Wraps the Headset profile proxy through reflection. The headset and profile classes, their
 * methods and their constants are looked up by name in the static block.
 */
public class BluetoothHeadset_4_3 {
	/**
	 * EXTRA used by {@link #ACTION_STATE_CHANGED} that will contain one of
	 * {@link #STATE_DISCONNECTED}, {@link #STATE_CONNECTING} or
	 * {@link #STATE_CONNECTED} to indicate the
	 * new state of Bluetooth Headset connection
	 */
	public static final String EXTRA_STATE;

	/**
	 * BluetoothHeadset profile proxy object
	 */
	private Object mBluetoothHeadset;

	/**
	 * Intent action broadcast when the connection state of the Headset profile changes.
	 */
	public static final String ACTION_STATE_CHANGED;

	/**
	 * Bluetooth Headset is currently disconnected
	 */
	public static final int STATE_DISCONNECTED;

	/**
	 * Bluetooth Headset is currently attempting to connect
	 */
	public static final int STATE_CONNECTING;

	/**
	 * Bluetooth Headset is currently connected
	 */
	public static final int STATE_CONNECTED;

	/**
	 * Intent action broadcast when the connection state of the
	 * SCO audio channel changes.
	 */
	public static final String ACTION_AUDIO_STATE_CHANGED;

	/**
	 * EXTRA used by {@link #ACTION_AUDIO_STATE_CHANGED} that will contain
	 * one of {@link #AUDIO_STATE_DISCONNECTED},
	 * {@link #AUDIO_STATE_CONNECTED} or {@link #AUDIO_STATE_CONNECTING} to
	 * indicate the new state of SCO audio connection
	 */
	public static final String EXTRA_AUDIO_STATE;

	/**
	 * Audio is not routed via SCO.
	 */
	public static final int AUDIO_STATE_DISCONNECTED;

	/**
	 * Audio is routed via SCO.
	 */
	public static final int AUDIO_STATE_CONNECTED;

	/**
	 * An attempt is being made to route SCO channel.
	 */
	public static final int AUDIO_STATE_CONNECTING;

	/**
	 * Handler used to deliver listener callbacks on the thread that created this object
	 */
	Handler handler = new Handler(); 

	private BluetoothAdapter adapter;

	protected static final String LISTENER_CLASSNAME =
			"android.bluetooth.BluetoothProfile$ServiceListener";
	private static final Class<?> serviceListenerClass;

	protected static final String ADAPTER_CLASSNAME =
			"android.bluetooth.BluetoothAdapter";
	protected static final String DEVICE_CLASSNAME =
			"android.bluetooth.BluetoothDevice";
	protected static final String PROFILE_CLASSNAME =
			"android.bluetooth.BluetoothProfile";

	protected static final String HEADSET_CLASSNAME =
			"android.bluetooth.BluetoothHeadset";
	private static final Method connectMethod;
	private static final Method disconnectMethod;
	private static final Method getConnectedDevicesMethod;
	private static final Method connectionStateMethod;
	private static final Method startScoMethod;
	private static final Method stopScoMethod;
	private static final Method getProfileProxyMethod;
	private static final Method closeProfileProxyMethod;
	
	private static final int headsetProfileType;

	static {
		// Resolves every method and constant once per class load. The constants are read from the
		// running framework, so they always match its values.
		final Reflection reflector = new Reflection();

		Class<?> headsetClass = reflector.getClassForName(HEADSET_CLASSNAME);
		Class<?> proxyListenerClass = reflector.getClassForName(LISTENER_CLASSNAME);
		Class<?> profile = reflector.getClassForName("android.bluetooth.BluetoothProfile");
		connectionStateMethod = reflector.getMethod(headsetClass,
				"getConnectionState", BluetoothDevice.class);
		getConnectedDevicesMethod = reflector.getMethod(headsetClass,
				"getConnectedDevices");
		connectMethod = reflector.getMethod(headsetClass, "connect",
				BluetoothDevice.class);
		disconnectMethod = reflector.getMethod(headsetClass, "disconnect",
				BluetoothDevice.class);
		// These lookups name the device parameter type as a string, unlike the lookups above,
		// which pass BluetoothDevice.class.
		startScoMethod = ReflectionFactory.getMethodFromStrings("android.bluetooth.BluetoothHeadset", "startScoUsingVirtualVoiceCall", "android.bluetooth.BluetoothDevice");
		stopScoMethod = ReflectionFactory.getMethodFromStrings("android.bluetooth.BluetoothHeadset", "stopScoUsingVirtualVoiceCall", "android.bluetooth.BluetoothDevice");

		getProfileProxyMethod = ReflectionFactory.getMethodFromStrings("android.bluetooth.BluetoothAdapter", "getProfileProxy", "android.content.Context", "android.bluetooth.BluetoothProfile$ServiceListener", "int");
		// closeProfileProxy takes the profile type first and the proxy, typed as BluetoothProfile,
		// second. close() must pass arguments in that order.
		closeProfileProxyMethod = ReflectionFactory.getMethod("android.bluetooth.BluetoothAdapter", "closeProfileProxy", int.class, profile);

		serviceListenerClass = proxyListenerClass;
		// Assigning to an int field unboxes, so a null from getFieldValue throws here and class
		// initialisation fails. The String constants would simply stay null.
		headsetProfileType = (Integer)reflector.getFieldValue(profile, "HEADSET");

		ACTION_STATE_CHANGED = (String)reflector.getFieldValue(headsetClass, "ACTION_CONNECTION_STATE_CHANGED");
		ACTION_AUDIO_STATE_CHANGED = (String)reflector.getFieldValue(headsetClass, "ACTION_AUDIO_STATE_CHANGED");
		EXTRA_STATE = (String)reflector.getFieldValue(headsetClass, "EXTRA_STATE");

		EXTRA_AUDIO_STATE = (String)reflector.getFieldValue(headsetClass, "EXTRA_STATE");

		// Connection states come from BluetoothProfile, while the audio states below come from the
		// headset class.
		STATE_DISCONNECTED = (Integer)reflector.getFieldValue(profile, "STATE_DISCONNECTED");
		STATE_CONNECTING = (Integer)reflector.getFieldValue(profile, "STATE_CONNECTING");
		STATE_CONNECTED = (Integer)reflector.getFieldValue(profile, "STATE_CONNECTED");

		AUDIO_STATE_DISCONNECTED = (Integer)reflector.getFieldValue(headsetClass, "STATE_AUDIO_DISCONNECTED");
		AUDIO_STATE_CONNECTED = (Integer)reflector.getFieldValue(headsetClass,"STATE_AUDIO_CONNECTED");
		AUDIO_STATE_CONNECTING = (Integer)reflector.getFieldValue(headsetClass,"STATE_AUDIO_CONNECTING");
	}

	@SuppressWarnings("javadoc")
	public BluetoothHeadset_4_3(Context context,
			final ServiceListener listener) {
		// getDefaultAdapter returns null on a device without Bluetooth. The constructor checks for
		// that before requesting the proxy.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.listener = listener;

		// A dynamic proxy implements BluetoothProfile.ServiceListener, so this class never names
		// that interface at compile time.
		Object proxyListener = Proxy.newProxyInstance(getClass()
				.getClassLoader(), new Class[] {
						serviceListenerClass
				}, new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						Log.i("BluetoothHeadset_4_3", "onService_Callback: method.getName() is <" + method.getName() + ">");
						if (method.getName()
								.equals("onServiceConnected")) {
							// In onServiceConnected(int, BluetoothProfile), args[0] is the profile
							// type and args[1] is the profile proxy object.
							mBluetoothHeadset = args[1];
							Log.i("BluetoothHeadset_4_3", "onServiceConnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
							// Results are posted through the Handler, so the listener runs on the
							// thread that created this object. new Handler() needs a Looper on
							// that thread, or construction throws.
							if (mBluetoothHeadset != null)
								handler.post(connectedNotifier);
							else
								handler.post(connectFailedNotifier);
						} else if (method.getName().equals("onServiceDisconnected")) {
							mBluetoothHeadset = null;
							Log.i("BluetoothHeadset_4_3", "onServiceDisconnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
							handler.post(disconnectedNotifier);
						}
						// Every other method called on the proxy returns null.
						return null;
					}
				});
		try {
			// A missing adapter or a false result from getProfileProxy throws. No object is
			// returned without a pending proxy request.
			if (this.adapter == null ||
					!(Boolean) getProfileProxyMethod.invoke(adapter, context,
							proxyListener, headsetProfileType)) {
				throw new RuntimeException("Failed to get BT profile proxy");
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(
					"IllegalAccessException calling sGetProfileProxy");
		} catch (InvocationTargetException e) {
			throw new RuntimeException(
					"InvocationTargetException calling sGetProfileProxy");
		}
	}
	/**
	 * onServiceConnected(false) is sent when the service connects but delivers a null proxy.
	 */
	public interface ServiceListener {
		void onServiceConnected(boolean success);
		void onServiceDisconnected();
	}
	/**
	 * Set before getProfileProxy is called, so it is in place before any callback can be posted.
	 */
	private ServiceListener listener;

	private Runnable connectedNotifier = new Runnable() {
		@Override
		public void run() {
			listener.onServiceConnected(true);
		}
	};
	private Runnable connectFailedNotifier = new Runnable() {
		@Override
		public void run() {
			listener.onServiceConnected(false);
		}
	};
	private Runnable disconnectedNotifier = new Runnable() {
		@Override
		public void run() {
			listener.onServiceDisconnected();
		}
	};

	/**
	 * Initiates a connection of the Headset profile to the remote device
	 */
	public boolean connectHeadset(BluetoothDevice device) {
		// Stays false when the method is missing or when the call throws. Invoking on a null
		// mBluetoothHeadset, before the service connects, also throws.
		boolean connectStatus = false;
		try {
			if (connectMethod != null)
				connectStatus = (Boolean) connectMethod.invoke(mBluetoothHeadset, device);
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return connectStatus;
	}

	public void disconnectHeadset() {
		try {
			if (disconnectMethod != null)
				disconnectMethod.invoke(mBluetoothHeadset, getConnectedDevice());
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}

	public void disconnectHeadset(BluetoothDevice device) {
		try {
			if (disconnectMethod != null)
				disconnectMethod.invoke(mBluetoothHeadset, device);
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the first of possibly several connected devices. Returns null when there is no
	 * proxy, when the list is null or empty, or when the call fails.
	 */
	public BluetoothDevice getConnectedDevice() {
		BluetoothDevice connectedDevice = null;
		try {
			if (mBluetoothHeadset != null && getConnectedDevicesMethod != null) {
				List<BluetoothDevice> connectedDevices = (List<BluetoothDevice>) getConnectedDevicesMethod.invoke(mBluetoothHeadset);
				if (connectedDevices != null) {
					if (connectedDevices.size() > 0)
						connectedDevice = connectedDevices.get(0);
				}
			}
		} catch (Exception e ) {
			e.printStackTrace();
		}

		return connectedDevice;
	}

	/**
	 * Gets the current state of the Bluetooth Headset connection. You can keep
	 * yourself notified of changes in state by listening for the broadcast
	 * ACTION_STATE_CHANGED.
	 */
	public int getState() {
		// Stays STATE_DISCONNECTED when there is no proxy or connected device, or when the call
		// fails.
		int state = STATE_DISCONNECTED;
		BluetoothDevice connectedDevice = null;
		try {
			connectedDevice = getConnectedDevice(); // assume the first connected device
			if (mBluetoothHeadset != null && connectedDevice != null) {
				state = (Integer) connectionStateMethod.invoke(mBluetoothHeadset, connectedDevice);
			}
		} catch (Exception e ) {
			e.printStackTrace();
		}
		Log.i("BluetoothHeadset_4_3", "getState: state = <" + state + ">"
				+ ", device = <" + ((connectedDevice != null) ? connectedDevice.getName() : null) + ">"
				+ ", mBluetoothHeadset = <" + mBluetoothHeadset + ">");
		return state;
	}

	/**
	 * Routes a 'voice recognition' connection between the phone and the current Bluetooth
	 * Headset.
	 * @return the result of startScoUsingVirtualVoiceCall, or false if the call failed.
	 */
	public boolean startVoiceRecognition() {
		try {
			// With no connected device, null is passed as the device. Any exception, including
			// unboxing a null result, yields false.
			return (Boolean) startScoMethod.invoke(mBluetoothHeadset, getConnectedDevice());
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return false;	    
	}

	/**
	 * Stops routing of a 'voice recognition' connection between the phone and the current Bluetooth Headset.
	 */
	public boolean stopVoiceRecognition() {
		try {
			// Same argument and failure handling as startVoiceRecognition.
			return (Boolean) stopScoMethod.invoke(mBluetoothHeadset, getConnectedDevice());
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes the headset profile proxy
	 */
	public void close() {
		Log.d("BluetoothHeadset_4_3", "close()");

		try {
			// Skipped when the service never connected or has disconnected. mBluetoothHeadset is
			// left as is after closing.
			if (mBluetoothHeadset != null && this.adapter != null) {
				Log.d("BluetoothHeadset_4_3", "close(), calling closeProfileProxy()");
				closeProfileProxyMethod.invoke(adapter, headsetProfileType, mBluetoothHeadset);
			}
		} catch (Exception e) {
			Log.d("BluetoothHeadset_4_3", "close(), exception()");
			e.printStackTrace();
		}
	}

}
