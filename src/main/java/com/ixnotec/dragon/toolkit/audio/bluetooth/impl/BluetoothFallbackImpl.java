/*
 * Handles headset audio for the SDK and device cases that skip the profile proxy. The connection
 * state comes from a BluetoothHeadsetLegacy bound in createHeadset, whose listener sets
 * mServiceConnected and mHeadsetConnected and reports them to mListener. SCO is switched with
 * AudioManager calls rather than through the headset. The audio flag follows AudioManager's SCO
 * broadcasts, caught by the receiver that createFilter subscribes.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Headset backend for platforms below SDK 8 and for devices flagged AndroidVersion.IS_BROKEN_HTC:
 * the headset state comes from {@link BluetoothHeadsetLegacy}, SCO is routed with
 * AudioManager.setBluetoothScoOn, and started with AudioManager.startBluetoothSco where the platform
 * has it (SDK 8 on). The audio state follows AudioManager's SCO broadcasts.
 */
final class BluetoothFallbackImpl extends HeadsetProfileBluetooth {

    // Set from createHeadset(), which the base constructor calls: these fields have no initializer.
    BluetoothHeadsetLegacy headset;
    private BluetoothHeadsetLegacy.ServiceListener serviceListener;
    private BroadcastReceiver stateReceiver;
    private AudioManager audioManager;

    public BluetoothFallbackImpl(Context context, HeadsetStateListener listener) {
        super(context, listener);
        // Fetched once super returns; start and stop of SCO go through it.
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    // ********* pure virtual method implementations *********

    @Override
    public int getPlaybackStream() {
        // Always the voice call stream, with no music-stream option.
        return Audio.VOICE_CALL_STREAM;
    }

    @Override
    public boolean startBluetoothSco() {
        // The route flag is set on every SDK; startBluetoothSco exists only from SDK 8, so older
        // platforms get the flag alone.
        audioManager.setBluetoothScoOn(true);
        if (AndroidVersion.SDK >= 8) {
            audioManager.startBluetoothSco();
        }
        // Always true: whether the link came up is learnt later from the SCO broadcast.
        return true;
    }

    @Override
    public void stopBluetoothSco() {
        // Mirrors startBluetoothSco: the flag is cleared on every SDK, and the SCO link is stopped
        // from SDK 8 on.
        audioManager.setBluetoothScoOn(false);
        if (AndroidVersion.SDK >= 8) {
            audioManager.stopBluetoothSco();
        }
    }

    @Override
    void closeHeadset() {
        if (headset != null) {
            try {
                // Any Throwable from close is ignored, so the field below is cleared in every
                // case.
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

        headset = new BluetoothHeadsetLegacy(mContext, serviceListener);
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // These constants hold the hidden API's values where it exists, else
                    // BluetoothHeadset's, so they match whichever headset was bound.
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        int newState = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        logDebug("Bluetooth state changed: " + newState);
                        headsetStateChanged(newState == BluetoothHeadsetLegacy.STATE_CONNECTED);
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        logDebug("Bluetooth audio state changed: " + audioState);
                        // SCO_AUDIO_STATE_ERROR is treated like a disconnect: audioStateChanged
                        // receives false. Other states, and a missing extra (-1), are ignored.
                        if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                                || audioState == AudioManager.SCO_AUDIO_STATE_ERROR) {
                            audioStateChanged(audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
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
        // The audio state comes from AudioManager's SCO broadcast, not from a headset action.
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }

    private static final class ServiceConnectionListener implements BluetoothHeadsetLegacy.ServiceListener {
        private final BluetoothFallbackImpl owner;

        ServiceConnectionListener(BluetoothFallbackImpl owner) {
            this.owner = owner;
        }

        public void onServiceConnected() {
            Bluetooth.logDebug("BluetoothHeadset service connected");
            // A null headset means closeHeadset ran before the binding finished; failure is
            // reported and no flag changes.
            if (owner.headset == null) {
                if (owner.mListener != null) {
                    owner.mListener.onServiceConnected(false);
                }
                return;
            }
            else {
                owner.mServiceConnected = true;
                // A failed read in getState yields its fallback value, which is compared like any
                // other state.
                owner.mHeadsetConnected = owner.headset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;

                if (owner.mListener != null) {
                    owner.mListener.onServiceConnected(true);
                    owner.mListener.onConnectionStateChanged(owner.getHeadsetState());
                }

            }
        }

        public void onServiceDisconnected() {
            Bluetooth.logDebug("BluetoothHeadset service disconnected");
            if (owner.mListener != null)
                owner.mListener.onServiceDisconnected();
            // Cleared after the listener has been told.
            owner.mServiceConnected = false;
        }
    }
}
