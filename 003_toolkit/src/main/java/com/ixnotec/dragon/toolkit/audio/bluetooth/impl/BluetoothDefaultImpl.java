package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Set;

/**
 * Headset backend on the headset profile proxy ({@link BluetoothHeadset}); SCO audio is opened by
 * the headset's voice recognition. When AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH is set,
 * playback uses the music stream and voice recognition is never started.
 */
final class BluetoothDefaultImpl extends Bluetooth {

    // Set from createHeadset(), which the base constructor calls: these fields have no initializer.
    private BluetoothHeadset.ServiceListener serviceListener;
    private BroadcastReceiver stateReceiver;
    BluetoothHeadset headset;

    public BluetoothDefaultImpl(Context context, HeadsetStateListener listener) {
        super(context, listener);
    }

    // ********* pure virtual method implementations *********

    @Override
    public int getHeadsetState() {
        return mHeadsetConnected ? 1 : 0;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
    public int getPlaybackStream() {
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            return Audio.MUSIC_STREAM;
        }
        return Audio.BLUETOOTH_STREAM;
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            return true;
        }
        boolean success = headset.startVoiceRecognition();
        Log.d("DMT-Bluetooth", "mHeadset.startVoiceRecognition() returned " + success);
        return success;
    }

    @Override
    public void stopBluetoothSco() {
        // close() clears the headset, so stopping after close does nothing.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH && headset != null) {
            boolean success = headset.stopVoiceRecognition();
            Log.d("DMT-Bluetooth", "mHeadset.stopVoiceRecognition() returned " + success);
        }
    }

    @Override
    public void close() {
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(stateReceiver);
        }
        if (headset != null) {
            try {
                headset.close();
            } catch (Throwable e) {
            }
            headset = null;
        }
    }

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

    // ****** internal implementation methods *****

    @Override
    protected void createHeadset() {
        if (serviceListener == null)
            serviceListener = new BluetoothDefaultImpl$1(this);

        headset = new BluetoothHeadset(mContext, serviceListener);
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED)) {
                        int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        logDebug("Bluetooth state changed: " + newState);
                        boolean connected = newState == BluetoothHeadset.STATE_CONNECTED;
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null)
                                mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                        // Only CONNECTED and DISCONNECTED move the audio flag.
                        int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_AUDIO_STATE, -1);
                        logDebug("Bluetooth audio state changed: " + audioState);
                        if (audioState == BluetoothHeadset.AUDIO_STATE_CONNECTED
                                || audioState == BluetoothHeadset.AUDIO_STATE_DISCONNECTED) {
                            boolean connected = audioState == BluetoothHeadset.AUDIO_STATE_CONNECTED;
                            if (mAudioConnected != connected) {
                                mAudioConnected = connected;
                                if (mListener != null)
                                    mListener.onAudioStateChanged(getAudioState());
                            }
                        }
                    }
                }
            };
        }
        return stateReceiver;
    }

    @Override
    protected IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }
}
