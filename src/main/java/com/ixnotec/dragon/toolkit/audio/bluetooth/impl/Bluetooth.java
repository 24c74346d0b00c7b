package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.bluetooth.BluetoothManager;

/**
 * Common base for all the Bluetooth implementations.
 * {@link #createInstance} picks the backing implementation depending on the Android OS SDK version
 * or on the requested audio connection type.
 */
public abstract class Bluetooth {

    /**
     * Creates an instance of {@link Bluetooth} suitable for the Android OS version.
     *
     * @param context          Application context.
     * @param bluetoothConnection Requested audio connection type, or null to choose by SDK version.
     * @param stateListener    Listener for headset state changes.
     * @return An instance of {@link Bluetooth} which works with the provided SDK. Otherwise a fall-back implementation.
     */
    public static Bluetooth createInstance(Context context,
                                           BluetoothManager.BluetoothAudioConnection bluetoothConnection,
                                           HeadsetStateListener stateListener) {
        Bluetooth bluetoothImpl;

        int sdk = AndroidVersion.SDK;
        if (bluetoothConnection == null) {
            // With no connection type, the SDK version decides. For example, SDK 8 gives
            // Bluetooth22, SDK 9 or 10 gives LegacyBluetooth, and SDK 11 and above gives
            // BluetoothDefaultImpl. IS_BROKEN_HTC forces the fallback on any version.
            if (sdk < 8 || AndroidVersion.IS_BROKEN_HTC) {
                bluetoothImpl = new BluetoothFallbackImpl(context, stateListener);
            } else if (sdk < 9) {
                bluetoothImpl = new Bluetooth22(context, stateListener);
            } else if (sdk < 11) {
                bluetoothImpl = new LegacyBluetooth(context, stateListener);
            } else {
                bluetoothImpl = new BluetoothDefaultImpl(context, stateListener);
            }
        } else if (bluetoothConnection == BluetoothManager.BluetoothAudioConnection.AUDIO_MANAGER_SCO) {
            // An explicit connection type bypasses the SDK check entirely.
            bluetoothImpl = new Bluetooth22(context, stateListener);
        } else if (bluetoothConnection == BluetoothManager.BluetoothAudioConnection.SCO_WITH_VIRTUAL_VOICE_CALL) {
            bluetoothImpl = new Bluetooth43(context, stateListener);
        } else {
            // VOICE_RECOGNITION_CMD, the only remaining value, lands here.
            bluetoothImpl = new BluetoothDefaultImpl(context, stateListener);
        }

        Log.i(Bluetooth.LOG_TAG, "createInstance() returns " + bluetoothImpl + "> for SDK version " + sdk);

        return bluetoothImpl;
    }

    /** Logcat tag */
    private static final String LOG_TAG = "DMT-Bluetooth";

    /** Headset state: disconnected */
    public static final int HEADSET_STATE_DISCONNECTED = 0;

    /** Headset state: connected */
    public static final int HEADSET_STATE_CONNECTED = 1;

    /** Headset audio state: disconnected */
    public static final int HEADSET_AUDIO_STATE_DISCONNECTED = 0;

    /** Headset audio state: connected */
    public static final int HEADSET_AUDIO_STATE_CONNECTED = 1;

    /**
     * Common methods handling the state of the Headset.
     * 
     */
    public static interface HeadsetStateListener {
        /**
         * Callback invoked when connecting to the Bluetooth service has finished
         * 
         * @param result True if the service connected, or false if the service failed to connect
         */
        public abstract void onServiceConnected(boolean result);

        /**
         * Callback invoked when the Bluetooth service has been disconnected
         */
        public abstract void onServiceDisconnected();

        /**
         * Callback invoked at connection state changes
         * 
         * @param state The new state
         */
        public abstract void onConnectionStateChanged(int state);

        /**
         * Callback invoked at audio state changes
         * 
         * @param state The new state
         */
        public abstract void onAudioStateChanged(int state);
    }

    /** Android context */
    protected Context mContext;
    protected HeadsetStateListener mListener;
    /**
     * Only createHeadset() can have set this before the check at the end of the constructor. If it
     * did, the current headset state is reported at once.
     */
    protected boolean mServiceConnected;
    protected boolean mStateReceiverRegistered;
    protected boolean mHeadsetConnected;
    protected boolean mAudioConnected;

    /**
     * Creates an instance and registers the state receiver.
     * 
     * @param context Android context
     * @param stateListener Connection state changes listener
     */
    protected Bluetooth(Context context, HeadsetStateListener stateListener) {
        // createHeadset(), createFilter() and getStateReceiver() are called from this superclass
        // constructor. This happens before the subclass's field initializers and constructor body
        // run, so overrides must not depend on them.
        mContext = context;
        mListener = stateListener;

        createHeadset();

        IntentFilter filter = createFilter();
        BroadcastReceiver receiver = getStateReceiver();
        mContext.registerReceiver(receiver, filter);
        mStateReceiverRegistered = true;
        // If the service is already connected, tell the state
        if (mServiceConnected) {
            mListener.onConnectionStateChanged(getHeadsetState());
        }
    }

    /**
     * Gets the Bluetooth state receiver
     * 
     * @return Return the receiver
     */
    protected abstract BroadcastReceiver getStateReceiver();

    /**
     * Creates the intent filter
     * 
     * @return Return the created intent filter
     */
    protected abstract IntentFilter createFilter();

    /**
     * Whether the default Bluetooth device of the platform is enabled
     * 
     * @return True if the default device is enabled
     */
    public boolean isEnabled() {
        // A null adapter, as on hardware without Bluetooth, reads as disabled.
        boolean enabled = false;
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null) {
            enabled = adapter.isEnabled();
        }
        return enabled;
    }

    /**
     * @return BluetoothAdapter default adapter
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Creates the backing Bluetooth headset
     */
    protected abstract void createHeadset();

    /**
     * Gets the headset state.
     * 
     * @return The state. One of {@link #HEADSET_STATE_CONNECTED} or
     *         {@link #HEADSET_STATE_DISCONNECTED}.
     */
    public abstract int getHeadsetState();

    /**
     * Gets the audio state.
     * 
     * @return The state. One of {@link #HEADSET_AUDIO_STATE_CONNECTED} or
     *         {@link #HEADSET_AUDIO_STATE_DISCONNECTED}.
     */
    public abstract int getAudioState();

    /**
     * Returns false when the request could not be made. BluetoothManager then reports the failure
     * at once instead of waiting for the timeout.
     */
    public abstract boolean startBluetoothSco();

    /**
     * BluetoothManager calls this for requested disconnects, for unrequested audio drops, for
     * timeouts and on release, so it can be reached when audio is already down.
     */
    public abstract void stopBluetoothSco();

    /**
     * @return The audio stream to be used for playback
     */
    public abstract int getPlaybackStream();

    /**
     * @return The audio source to be used for recording
     */
    public abstract int getRecordingSource();

    /**
     * @return Bonded bluetooth devices names
     */
    public abstract String[] getBondedDevices();

    /**
     * Closes service connection, as logical cleanup after
     * bluetooth service is done.
     */
    public abstract void close();

    static void logDebug(String str) {
        Log.d(Bluetooth.LOG_TAG, str);
    }

}
