/*
 * Handles headset audio through the BluetoothHeadset wrapper. createHeadset binds a wrapper whose
 * ServiceConnectionListener, once bound, sets mServiceConnected and mHeadsetConnected on this
 * object and reports both to mListener. The receiver from getStateReceiver, registered with
 * createFilter's two actions, turns state broadcasts into headsetStateChanged and
 * audioStateChanged calls. SCO is started and stopped through the headset's voice recognition, and
 * closeHeadset releases the wrapper and clears the field.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Headset backend on the headset profile proxy ({@link BluetoothHeadset}); SCO audio is opened by
 * the headset's voice recognition. When AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH is set,
 * playback uses the music stream and voice recognition is never started.
 */
final class BluetoothDefaultImpl extends HeadsetProfileBluetooth {

    // Set from createHeadset(), which the base constructor calls: these fields have no initializer.
    private BluetoothHeadset.ServiceListener serviceListener;
    private BroadcastReceiver stateReceiver;
    /**
     * Package-private so the static listener class can read it; null until createHeadset runs and
     * again after closeHeadset.
     */
    BluetoothHeadset headset;

    public BluetoothDefaultImpl(Context context, HeadsetStateListener listener) {
        super(context, listener);
    }

    // ********* pure virtual method implementations *********

    @Override
    public int getPlaybackStream() {
        // The flag is false in AndroidVersion, so as built this returns BLUETOOTH_STREAM.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            return Audio.MUSIC_STREAM;
        }
        return Audio.BLUETOOTH_STREAM;
    }

    @Override
    public boolean startBluetoothSco() {
        // In music-stream mode there is no SCO link to open, so success is reported without
        // touching the headset.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            return true;
        }
        // The caller's success value is what startVoiceRecognition returns; the audio link itself
        // is reported later through ACTION_AUDIO_STATE_CHANGED.
        boolean success = headset.startVoiceRecognition();
        Log.d("DMT-Bluetooth", "mHeadset.startVoiceRecognition() returned " + success);
        return success;
    }

    @Override
    public void stopBluetoothSco() {
        // The null check lets stop run after closeHeadset, or before any headset was created,
        // without effect.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH && headset != null) {
            boolean success = headset.stopVoiceRecognition();
            Log.d("DMT-Bluetooth", "mHeadset.stopVoiceRecognition() returned " + success);
        }
    }

    @Override
    void closeHeadset() {
        if (headset != null) {
            // Any Throwable from close is ignored, so the field below is cleared in every case.
            try {
                headset.close();
            } catch (Throwable e) {
            }
            headset = null;
        }
    }

    // ****** internal implementation methods *****

    @Override
    protected void createHeadset() {
        // One listener is kept across calls, so each new headset reports to the same object.
        if (serviceListener == null)
            serviceListener = new ServiceConnectionListener(this);

        headset = new BluetoothHeadset(mContext, serviceListener);
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        // Built once and cached, so every call returns the same receiver instance.
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED)) {
                        // A missing extra reads as -1, which is not STATE_CONNECTED, so it counts
                        // as a disconnect.
                        int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        logDebug("Bluetooth state changed: " + newState);
                        headsetStateChanged(newState == BluetoothHeadset.STATE_CONNECTED);
                    } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                        // Only CONNECTED and DISCONNECTED move the audio flag.
                        int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_AUDIO_STATE, -1);
                        logDebug("Bluetooth audio state changed: " + audioState);
                        // A missing extra (-1) matches neither state and is ignored.
                        if (audioState == BluetoothHeadset.AUDIO_STATE_CONNECTED
                                || audioState == BluetoothHeadset.AUDIO_STATE_DISCONNECTED) {
                            audioStateChanged(audioState == BluetoothHeadset.AUDIO_STATE_CONNECTED);
                        }
                    }
                }
            };
        }
        return stateReceiver;
    }

    @Override
    protected IntentFilter createFilter() {
        // The filter has to carry both actions that onReceive handles, or one of the branches
        // never runs.
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }

    private static final class ServiceConnectionListener implements BluetoothHeadset.ServiceListener {
        private final BluetoothDefaultImpl owner;

        ServiceConnectionListener(BluetoothDefaultImpl owner) {
            this.owner = owner;
        }

        public final void onServiceConnected(boolean success) {
            Bluetooth.logDebug("onServiceConnected(), BluetoothHeadset service connected");
            Bluetooth.logDebug(new StringBuilder("onServiceConnected(), mHeadset = ").append(owner.headset).append(
                    ", " + "mListener" + " = ").append(owner.mListener).toString());
            // A null headset means closeHeadset ran before the binding finished; failure is
            // reported and neither flag is set.
            if ((owner.headset == null) || (success == false)) {
                if (owner.mListener != null)
                    owner.mListener.onServiceConnected(false);
            } else {
                owner.mServiceConnected = true;
                BluetoothDefaultImpl impl = owner;
                // Read once here; later connection changes come through the state receiver.
                int state = owner.headset.getState();
                if (state != BluetoothHeadset.STATE_CONNECTED) {
                    impl.mHeadsetConnected = false;
                } else {
                    impl.mHeadsetConnected = true;
                }
                if (owner.mListener != null) {
                    owner.mListener.onServiceConnected(true);
                    // Sent after mHeadsetConnected is set above, so the listener sees the state
                    // that was just read.
                    owner.mListener.onConnectionStateChanged(owner.getHeadsetState());
                }
            }
        }

        public final void onServiceDisconnected() {
            Bluetooth.logDebug("BluetoothHeadset service disconnected");
            if (owner.mListener != null)
                owner.mListener.onServiceDisconnected();
            // Cleared after the listener has been told.
            owner.mServiceConnected = false;
        }
    }
}
