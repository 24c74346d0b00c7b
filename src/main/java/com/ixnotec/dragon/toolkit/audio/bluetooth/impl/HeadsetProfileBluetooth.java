package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

/**
 * What {@link BluetoothDefaultImpl} and {@link BluetoothFallbackImpl} do alike: states read from
 * the cached flags, which only the state receiver and the service listener update, the bonded
 * device names, and close().
 */
abstract class HeadsetProfileBluetooth extends Bluetooth {

    HeadsetProfileBluetooth(Context context, HeadsetStateListener listener) {
        super(context, listener);
    }

    @Override
    public int getHeadsetState() {
        return mHeadsetConnected ? 1 : 0;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public void close() {
        // Registered only after getStateReceiver() made the receiver, so this is the same one.
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(getStateReceiver());
        }
        closeHeadset();
    }

    /** Closes the headset proxy, swallowing failures, and drops it; nothing once it is dropped. */
    abstract void closeHeadset();

    @Override
    public String[] getBondedDevices() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null)
            return null;

        Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();
        if (deviceSet == null)
            return null;

        String[] result = new String[deviceSet.size()];
        int index = 0;
        for (BluetoothDevice device : deviceSet) {
            String name = device.getName();
            result[index++] = name == null ? device.getAddress() : name;
        }
        return result;
    }

    /** From the state receiver: the listener hears only real changes of the headset connection. */
    void headsetStateChanged(boolean connected) {
        if (mHeadsetConnected != connected) {
            mHeadsetConnected = connected;
            if (mListener != null)
                mListener.onConnectionStateChanged(getHeadsetState());
        }
    }

    /** From the state receiver: the listener hears only real changes of the audio connection. */
    void audioStateChanged(boolean connected) {
        if (mAudioConnected != connected) {
            mAudioConnected = connected;
            if (mListener != null)
                mListener.onAudioStateChanged(getAudioState());
        }
    }
}
