package com.ixnotec.dragon.toolkit.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.bluetooth.impl.Bluetooth;

/**
 * Provides an API for a Bluetooth headset and its audio connection.<br />
 * The manager is a singleton obtained through {@link #getInstance()}.<br />
 * <br />
 * {@link #initialize(Context, BluetoothAudioConnection, BluetoothListener)} must be called before
 * any other method, and {@link #release()} when the manager is no longer needed. State changes
 * and results are reported through the {@link BluetoothListener} passed at initialization.
 */
public class BluetoothManager implements Bluetooth.HeadsetStateListener {
    private static final boolean debug = Build.DEBUG;
    private static final String TAG = "DMT-BluetoothManager";
    /**
     * Initialization-on-demand holder. The JVM creates INSTANCE on the first getInstance() call,
     * and class initialization guarantees this happens once, even across threads.
     */
    private static final class BluetoothInstanceHolder {
        private static final BluetoothManager INSTANCE = new BluetoothManager();
    }

    public static BluetoothManager getInstance() {
        return BluetoothInstanceHolder.INSTANCE;
    }

    /**
     * Set by initialize() and nulled by release(). Methods that use it are guarded by
     * ensureInitialized(), which only passes after the implementation has reported a connected
     * service.
     */
    private Bluetooth bluetoothImpl;


    /**
     * Status of the operation.
     */
    public class Status {
        /**
         * Operation succeeded.
         */
        public static final int SUCCESS = 0;

        /**
         * Operation timed out waiting for some event.
         */
        public static final int TIMEOUT = 1;

        /**
         * Operation failed for unspecified reason.
         */
        public static final int UNSPECIFIED_REASON = 2;

        /**
         * The operation cannot be performed because the bluetooth device is not connected.
         */
        public static final int DEVICE_NOT_CONNECTED = 3;

        /**
         * The operation was aborted by the caller.
         */
        public static final int ABORTED_BY_CALLER = 4;
    }

    /**
     * Usage options for the Bluetooth audio connection.
     */
    public enum BluetoothAudioConnection {
        /**
         * Sets up SCO audio through Android's AudioManager.
         */
        AUDIO_MANAGER_SCO,

        /**
         * Sets up audio through the headset's voice recognition command.
         */
        VOICE_RECOGNITION_CMD,

        /**
         * Uses SCO mode by setting up a virtual voice call.
         */
        SCO_WITH_VIRTUAL_VOICE_CALL
    };

    /**
     * States of the audio connection.
     */
    private static class BluetoothAudioState {
        /**
         * The numeric values matter only for logging. Every switch below names each state and
         * treats any other value as a programming error.
         */
        private static final int DISCONNECTING = 3;
        private static final int CONNECTED = 2;
        private static final int CONNECTING = 1;
        private static final int DISCONNECTED = 0;
    };

    private BluetoothListener mListener;
    private BluetoothListener mReleasedListener;
    private Handler mHandler;
    /**
     * Becomes true only in onServiceConnected(true), not in initialize(). Until then, every
     * guarded method throws IllegalStateException and the connect timeout does nothing.
     */
    private boolean mInitialized;
    /**
     * In seconds, as passed to connectAudio(). Converted to milliseconds only when scheduling.
     */
    private int mConnectionTimeout;
    private int mAudioState = BluetoothAudioState.DISCONNECTED;

    /*
     * Class should be used only as singleton, so we have no public constructor
     */
    private BluetoothManager() {

    }

    /**
     * Initializes the BluetoothManager, choosing the Bluetooth implementation that suits the platform.<br />
     * <br />
     * This method must be called before any of the other manager methods are called.
     *
     * @param context Context object passed for bluetooth initialization
     * @param listener Listener callback
     */
    public void initialize(Context context, BluetoothListener listener) {

        if (debug) {
            Log.d(TAG, "initialize(), context = " + context);
        }

        if (context == null) {
            throw new IllegalArgumentException("The context argument is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The listener argument is null");
        }
        // mInitialized is set asynchronously by onServiceConnected(), so this only rejects a call
        // made after the service has connected.
        if (mInitialized) {
            throw new IllegalStateException("Attempt at double-initialization of Bluetooth manager, it has been "
                                            + "already initialized");
        }

        mListener = listener;
        // A Handler built without a Looper argument binds to the calling thread's Looper.
        // initialize() must therefore run on a thread with a Looper, and all timeout and release
        // callbacks run on that thread.
        mHandler = new Handler();

        // A null connection type lets createInstance() choose the implementation from the SDK
        // version. The implementation reports back through this object's HeadsetStateListener
        // methods.
        bluetoothImpl = Bluetooth.createInstance(context, null, this);
        mAudioState = BluetoothAudioState.DISCONNECTED;

        if (debug) {
            Log.d(TAG, "init(), returning mBluetoothImpl = " + bluetoothImpl);
        }
    }

    /**
     * Initializes the BluetoothManager to get ready for use.<br />
     * <br />
     * This method must be called before any of the other manager methods are called.
     *
     * @param context Context object passed for bluetooth initialization
     * @param audioConnection Defines the type of Bluetooth connection to be used. Otherwise, full compatibility with
     *                        multitude of Bluetooth devices is not guaranteed.
     * @param listener Listener callback
     */
    public void initialize(Context context, BluetoothAudioConnection audioConnection, BluetoothListener listener) {

        if (debug) {
            Log.d(TAG, "initialize(), context = " + context);
        }

        if (context == null) {
            throw new IllegalArgumentException("The context argument is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The listener argument is null");
        }
        if (mInitialized) {
            throw new IllegalStateException("Attempt at double-initialization of Bluetooth manager, it has been "
                                            + "already initialized");
        }

        mListener = listener;
        mHandler = new Handler();

        // An explicit connection type makes createInstance() ignore the SDK version.
        bluetoothImpl = Bluetooth.createInstance(context, audioConnection, this);
        mAudioState = BluetoothAudioState.DISCONNECTED;

        if (debug) {
            Log.d(TAG, "init(), returning mBluetoothImpl = " + bluetoothImpl);
        }
    }

    /**
     * Method used to clean up any resources allocated by successful invocation of
     * {@link #initialize}, including calling stop on the audio
     * connection if necessary. An acknowledgement that the release is
     * completed, will be provided through callbacks in BluetoothListener
     * interface passed through initialize().
     */
    public void release() {

        if (debug) {
            Log.d(TAG, "release()");
        }


        if (mInitialized) {
            // Cleared first so that a connect timeout still queued on the handler finds the
            // manager inactive and does nothing.
            mInitialized = false;
            // Audio that is up or still coming up is stopped before the implementation is closed.
            // DISCONNECTING is left alone because disconnectAudio() already called
            // stopBluetoothSco().
            if (mAudioState == BluetoothAudioState.CONNECTED || mAudioState == BluetoothAudioState.CONNECTING) {
                Log.w(TAG, "release(), disconnecting audio: recommended to disconnect BT audio before calling release()");
                bluetoothImpl.stopBluetoothSco();
            }
            mAudioState = BluetoothAudioState.DISCONNECTED;
            // bluetoothImpl is null after this, so any further use needs a new initialize().
            bluetoothImpl.close();
            bluetoothImpl = null;
            if (mHandler != null) {
                // onBluetoothReleased is delivered later on the handler thread, never from inside
                // release().
                mReleasedListener = mListener;
                mHandler.post(finishRunnable);
            }
        } else {
            if (bluetoothImpl != null) {
                bluetoothImpl.close();
                bluetoothImpl = null;
            }
            // Calling release() twice, or before the service has connected, throws.
            throw new IllegalStateException("release() - BluetoothManager is not active.");
        }
    }

    /**
     * Determines whether the default Android BluetoothAdapter is enabled.
     * This method can be used before calling {@link #initialize}, since it requires no parameters or state.
     * @return  Returns true if the BluetoothAdapter is available and enabled, false otherwise.
     */
    public static boolean isAdapterEnabled() {

        // getDefaultAdapter() returns null on hardware without Bluetooth, which is reported as
        // disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean rv = false;
        if (bluetoothAdapter != null) {
            rv = bluetoothAdapter.isEnabled();
        }
        return rv;
    }

    /**
     * Checks whether the physical Bluetooth connection is in place or not.
     * Bluetooth manager must be active and initialized for this to work.
     * @see #initialize(Context, BluetoothAudioConnection, BluetoothListener)
     *
     * @return true if the physical Bluetooth connection is in place, false
     *         otherwise.
     */
    public boolean isDeviceConnected() {

        ensureInitialized();
        boolean rv = bluetoothImpl.getHeadsetState() == Bluetooth.HEADSET_STATE_CONNECTED;
        if (debug) {
            Log.d(TAG, "isDeviceConnected() returning " + rv);
        }
        return rv;
    }

    /**
     * Checks whether the audio part of the Bluetooth connection is in place or not.
     * Bluetooth manager must be active and initialized for this to work.
     * @see #initialize
     *
     * @return true if the audio part of the Bluetooth connection is in place, false
     *         otherwise.
     */
    public boolean isAudioConnected() {
        if (debug) {
            Log.d(TAG, "isAudioConnected(), mBluetoothImpl = " + bluetoothImpl);
        }
        ensureInitialized();
        boolean rv = bluetoothImpl.getAudioState() == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED;
        if (debug) {
            Log.d(TAG, "isAudioConnected() returning " + rv);
        }
        return rv;
    }

    /**
     * Attempts to establish audio connection to the bluetooth device.<br />
     * <br />
     * This method will start the audio connection procedure and return.
     * Once the audio connection has been established, a callback
     * {@link BluetoothListener#onAudioConnected(int)} will be received by the
     * app. Similarly, if audio connection procedure fails, that status will be
     * reported through {@link BluetoothListener#onAudioConnected(int)} callback.
     * <br />
     * audioConnectionTimeout parameter can be used to set time applicable to
     * the audio connection attempt. After it is expired, the connection attempt
     * is stopped and a callback with a timeout status will be received.
     * Calling disconnectAudio() is the way to interrupt earlier.<br />
     *
     * @param audioConnectionTimeout
     *        Time in seconds the app is willing to wait for audio
     *        connection to be established. After this time, the attempt is
     *        stopped and a callback with error code will be received.
     *        Until establishing audio is confirmed, disconnectAudio() can be
     *        used to stop it. audioConnectionTimeout must be more than 0.
     */
    public void connectAudio(int audioConnectionTimeout) {

        if (debug) {
            Log.d(TAG, "connectAudio()");
        }
        ensureInitialized();

        if (audioConnectionTimeout <= 0) {
            throw new IllegalArgumentException("Connection timeout cannot be 0 or negative");
        }

        // The delay below is mConnectionTimeout * 1000. For example, 5 s gives 5000 ms.
        mConnectionTimeout = audioConnectionTimeout;
        boolean connected = isDeviceConnected();
        boolean audioConnectedState = isAudioConnected();
        if (debug) {
            Log.d(TAG, "connectAudio(), deviceConnected = <" + connected + ">, audioConnected = <" + audioConnectedState
                       + ">");
        }

        // This check comes before the state switch. With no headset connected,
        // DEVICE_NOT_CONNECTED is reported synchronously, before connectAudio() returns, and
        // mAudioState is left unchanged.
        if (!connected) {
            notifyAudioConnected(BluetoothManager.Status.DEVICE_NOT_CONNECTED);
            return;
        }

        // Checks according to current state

        switch (mAudioState) {
            case BluetoothAudioState.DISCONNECTED:
                // Connect audio

                mAudioState = BluetoothAudioState.CONNECTING;
                // mAudioState is already CONNECTING here, so an audio-up report caused by this
                // call is matched in onAudioStateChanged().
                if (bluetoothImpl.startBluetoothSco()) {
                    // Wait for the audio state change, giving up after the connection timeout
                    mHandler.postDelayed(connectTimeoutRunnable, mConnectionTimeout * 1000);
                } else {
                    // Report the failure right away if the BT service call failed.
                    mHandler.post(connectTimeoutRunnable);
                }
                return;

            // Only one attempt or connection may exist at a time. The caller must wait for the
            // result or call disconnectAudio() first.
            case BluetoothAudioState.CONNECTING:
                throw new IllegalStateException("connectAudio() called twice");

            case BluetoothAudioState.CONNECTED:
                throw new IllegalStateException("connectAudio() called twice, already connected");

            case BluetoothAudioState.DISCONNECTING:
                throw new IllegalStateException("connectAudio() should not be called until the disconnectAudio() "
                                                + "has been acknowledged");

            default:
                // Programming error
                throw new IllegalStateException("connectAudio() - illegal audio state, mAudioState = "
                                                + mAudioState);
        }
    }

    /**
     * Attempts to establish audio connection to the bluetooth device.<br />
     * <br />
     * The connection timeout will be 5 seconds.<br />
     * This method will start the audio connection procedure and return.
     * Once the audio connection has been established, a callback
     * {@link BluetoothListener#onAudioConnected(int)} will be received by the
     * app. Similarly, if audio connection procedure fails, that status will be
     * reported through {@link BluetoothListener#onAudioConnected(int)} callback.
     */
    public void connectAudio() {
        connectAudio(5);
    }

    /**
     * Method disconnectAudio() can be used to close any established audio
     * connection to the bluetooth device or to close audio connection attempt,
     * that has not been confirmed yet.<br />
     * disconnectAudio() must be called only when audio connection was
     * established or is being established, otherwise an IllegalStateException
     * is thrown. The callbacks handling audio connection status changed should be used
     * to detect connection state.
     *
     */
    public void disconnectAudio() {

        if (debug) {
            Log.d(TAG, "disconnectAudio()");
        }
        ensureInitialized();

        switch (mAudioState) {
            case BluetoothAudioState.DISCONNECTED:
                throw new IllegalStateException("disconnectAudio() - audio already disconnected");
 
            // The listener first gets onAudioConnected(ABORTED_BY_CALLER) for the pending attempt,
            // and later onAudioDisconnected for the teardown.
            case BluetoothAudioState.CONNECTING:
                // Report the pending connection as aborted.
                mHandler.removeCallbacks(connectTimeoutRunnable);
                notifyAudioConnected(Status.ABORTED_BY_CALLER);
                mAudioState = BluetoothAudioState.DISCONNECTING;
                break;

            case BluetoothAudioState.CONNECTED:
                // Normal disconnect
                mAudioState = BluetoothAudioState.DISCONNECTING;
                break;

            case BluetoothAudioState.DISCONNECTING:
                throw new IllegalStateException("calling disconnectAudio() twice");

            default:
                // Programming error
                throw new IllegalStateException("disconnectAudio() - illegal audio state, mAudioState = "
                                            + mAudioState);
        }

        // Called only after the state has moved to DISCONNECTING, so the resulting audio-down
        // report completes with SUCCESS.
        bluetoothImpl.stopBluetoothSco();

        // Report the disconnection after one second unless the audio state change arrives first.
        mHandler.postDelayed(disconnectTimeoutRunnable, 1000);	        
    }

    /**
     * Gets the stream to be used for playback.
     * @return The playback stream to be used.
     */
    public int getPlaybackStream() {

        if (debug) {
            Log.d(TAG, "getPlaybackStream(), mBluetoothImpl = " + bluetoothImpl);
        }
        ensureInitialized();
        return bluetoothImpl.getPlaybackStream();
    }


    /**
     * Shared by the real timeout and the immediate failure path in connectAudio(), so both report
     * TIMEOUT. It is removed from the handler when an audio-up report arrives.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        public void run() {
            // After release() a stale run must not touch bluetoothImpl, which may already be null.
            if (BluetoothManager.this.mInitialized) {
                bluetoothImpl.stopBluetoothSco();
                mAudioState = BluetoothAudioState.DISCONNECTED;
                notifyAudioConnected(BluetoothManager.Status.TIMEOUT);
            }
        }
    };

    /**
     * Scheduled 1000 ms after disconnectAudio(). If the audio-down report arrives first, this is
     * removed and SUCCESS is reported instead.
     */
    private Runnable disconnectTimeoutRunnable = new Runnable() {
        public void run() {
            mAudioState = BluetoothAudioState.DISCONNECTED;

            // The audio state change did not arrive in time, so a timeout is reported
            notifyAudioDisconnected(BluetoothManager.Status.TIMEOUT);
        }
    };

    /**
     * Posted by release(). Clears the handler and the listener, unless initialize() has run again,
     * before calling onBluetoothReleased.
     */
    private Runnable finishRunnable = new Runnable() {
        public void run() {
            if (BluetoothManager.debug) Log.d(BluetoothManager.TAG, "finish()");

            BluetoothListener l = mReleasedListener;
            mReleasedListener = null;
            // A later initialize() sets bluetoothImpl again; its handler and listener are kept.
            if (bluetoothImpl == null) {
                // clear handler
                mHandler = null;
                mListener = null;
            }

            if (l != null) {
                // The listener is copied to a local and cleared before the call. A listener that
                // calls initialize() from onBluetoothReleased therefore keeps its new
                // registration.
                l.onBluetoothReleased(BluetoothManager.Status.SUCCESS);
            }
        }
    };

    private void ensureInitialized() {
        if (!mInitialized) {
            throw new IllegalStateException("Attempt at using uninitialized BluetoothManager");
        }
    }

    /**
     * The listener is null after finishRunnable has run, unless initialize() has run again, and
     * notifications are then dropped.
     */
    private void notifyAudioDisconnected(int status) {

        if (mListener != null) {
            mListener.onAudioDisconnected(status);
        }
    }

    private void notifyAudioConnected(int status) {

        if (mListener != null) {
            mListener.onAudioConnected(status);
        }
    }

    /**
     * Only the two final headset states are forwarded; any other value is ignored. A disconnect is
     * always reported with UNSPECIFIED_REASON because the cause is not known here.
     */
    public void onConnectionStateChanged(int state) {

        if (debug) {
            Log.d(TAG, "onConnectionStateChanged(), state = " + state);
        }
        if ((state == Bluetooth.HEADSET_STATE_CONNECTED) && (mListener != null)) {
            mListener.onDeviceConnected(BluetoothManager.Status.SUCCESS);
        }

        if ((state == Bluetooth.HEADSET_STATE_DISCONNECTED) && (mListener != null)) {
            mListener.onDeviceDisconnected(BluetoothManager.Status.UNSPECIFIED_REASON);
        }
    }

    /**
     * Drives the audio state machine. An audio-up report completes only a pending connect. An
     * audio-down report either completes a requested disconnect or, when audio was up or coming
     * up, signals an unrequested drop.
     */
    public void onAudioStateChanged(int state) {

        if (debug) {
            Log.d(TAG, "onAudioStateChanged(), state = " + state + ", mListener = " + mListener);
        }

        // The connect timeout is removed whatever the current state is.
        if (state == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED) {
            // The up call is reported

            mHandler.removeCallbacks(connectTimeoutRunnable);

            switch (mAudioState) {
                case BluetoothAudioState.CONNECTING:
                    mAudioState = BluetoothAudioState.CONNECTED;
                    notifyAudioConnected(BluetoothManager.Status.SUCCESS);
                    break;

                // Unexpected audio-up reports are only logged; state and listener are left
                // untouched.
                case BluetoothAudioState.DISCONNECTED:
                case BluetoothAudioState.CONNECTED:
                case BluetoothAudioState.DISCONNECTING:
                    Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = "
                               + mAudioState);
                    break;

                default:
                    // Programming error
                    throw new IllegalStateException("onAudioConnected() - illegal audio state, mAudioState = "
                                                + mAudioState);
            }
        }

        if (state == Bluetooth.HEADSET_AUDIO_STATE_DISCONNECTED) {
            // The down call is reported
            mHandler.removeCallbacks(disconnectTimeoutRunnable);

            switch (mAudioState) {
                case BluetoothAudioState.DISCONNECTING:
                    mAudioState = BluetoothAudioState.DISCONNECTED;
                    notifyAudioDisconnected(BluetoothManager.Status.SUCCESS);
                    break;

                // Audio went down without disconnectAudio(). SCO is stopped so it is not left
                // requested, and the listener gets UNSPECIFIED_REASON.
                case BluetoothAudioState.CONNECTING:
                case BluetoothAudioState.CONNECTED:
                    bluetoothImpl.stopBluetoothSco();
                    mHandler.removeCallbacks(connectTimeoutRunnable);

                    mAudioState = BluetoothAudioState.DISCONNECTED;
                    notifyAudioDisconnected(BluetoothManager.Status.UNSPECIFIED_REASON);
                    break;

                case BluetoothAudioState.DISCONNECTED:
                    // Nothing to do
                    break;

                default:
                    // Programming error
                    throw new IllegalStateException("onAudioDisconnected() - illegal audio state, mAudioState = "
                                                + mAudioState);
            }
        }
    }

    /**
     * Only here does the manager become usable. A failed service connection leaves mInitialized
     * false and is reported as UNSPECIFIED_REASON through onBluetoothInitialized.
     */
    public void onServiceConnected(boolean connected) {

        if (connected) {
            mInitialized = true;
            if (mListener != null) {
                mListener.onBluetoothInitialized(BluetoothManager.Status.SUCCESS);
            }
        } else {
            mInitialized = false;
            if (mListener != null) {
                mListener.onBluetoothInitialized(BluetoothManager.Status.UNSPECIFIED_REASON);
            }
        }
    }

    /**
     * Losing the service marks the manager inactive and reports it as a release, but keeps
     * bluetoothImpl and the listener. A later release() call then throws because mInitialized is
     * false.
     */
    public void onServiceDisconnected() {

        mInitialized = false;
        if (mListener != null) {
            mListener.onBluetoothReleased(BluetoothManager.Status.SUCCESS);
        }
    }

}
