package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

/**
 * Headset backend for platforms below SDK 8 and for devices flagged AndroidVersion.IS_BROKEN_HTC:
 * the headset state comes from {@link BluetoothHeadsetLegacy}, SCO is routed with
 * AudioManager.setBluetoothScoOn, and started with AudioManager.startBluetoothSco where the platform
 * has it (SDK 8 on). The audio state follows AudioManager's SCO broadcasts.
 */
final class BluetoothFallbackImpl extends Bluetooth {

    // Set from createHeadset(), which the base constructor calls: these fields have no initializer.
    BluetoothHeadsetLegacy headset;
    private BluetoothHeadsetLegacy.ServiceListener serviceListener;
    private BroadcastReceiver stateReceiver;
    private AudioManager audioManager;

    public BluetoothFallbackImpl(Context context, HeadsetStateListener listener) {
        super(context, listener);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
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
        return Audio.VOICE_CALL_STREAM;
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        audioManager.setBluetoothScoOn(true);
        if (AndroidVersion.SDK >= 8) {
            audioManager.startBluetoothSco();
        }
        return true;
    }

    @Override
    public void stopBluetoothSco() {
        audioManager.setBluetoothScoOn(false);
        if (AndroidVersion.SDK >= 8) {
            audioManager.stopBluetoothSco();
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
            serviceListener = new BluetoothFallbackImpl$1(this);

        headset = new BluetoothHeadsetLegacy(mContext, serviceListener);
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        int newState = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        logDebug("Bluetooth state changed: " + newState);
                        boolean connected = newState == BluetoothHeadsetLegacy.STATE_CONNECTED;
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null)
                                mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        logDebug("Bluetooth audio state changed: " + audioState);
                        if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                                || audioState == AudioManager.SCO_AUDIO_STATE_ERROR) {
                            boolean connected = audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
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
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }
}
