/*
 * Tracks headset connection and audio link state for one HeadsetStateListener, using a
 * BluetoothHeadset wrapper plus a broadcast receiver. The first setHeadsetStateListener call
 * creates the wrapper and registers stateReceiver; service and broadcast callbacks update cached
 * flags and notify the listener only on a change. The headset state is served from the cached
 * flag, not queried again. Playback stream choice and SCO start/stop both follow
 * AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH. close unregisters the receiver, drops the wrapper
 * and clears the bound flag.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

final class BluetoothBasic extends Bluetooth
{
    /**
     * True only between a successful bind and disconnect or close; gates the immediate push in
     * setHeadsetStateListener.
     */
    private boolean serviceConnected;
    private boolean receiverRegistered;
    /**
     * Cached flags that broadcasts are compared against, so repeated states cause no callback.
     */
    private boolean headsetConnected;
    private boolean audioConnected;
    private BluetoothHeadset headset;
    private HeadsetStateListener headsetListener;
    private final BluetoothHeadset.ServiceListener serviceListener = new BluetoothHeadset.ServiceListener()
    {
        @Override
        public final void onServiceConnected()
        {
            Bluetooth.logDebug("BluetoothHeadset service connected");
            // A null wrapper reports a failed bind and leaves serviceConnected unchanged.
            if (headset == null)
            {
                headsetListener.onServiceConnected(false);
            }
            else
            {
                serviceConnected = true;
                // Seeds the cache from the wrapper's live state; getHeadsetState below returns
                // exactly this value.
                headsetConnected = (headset.getState() == BluetoothHeadset.STATE_CONNECTED);
                if (headsetListener != null)
                {
                    headsetListener.onServiceConnected(true);
                    headsetListener.onConnectionStateChanged(getHeadsetState());
                }
            }

        }

        @Override
        public final void onServiceDisconnected()
        {
            Bluetooth.logDebug("BluetoothHeadset service disconnected");
            headsetListener.onServiceDisconnected();
            serviceConnected = false;
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                Bluetooth.logDebug("Bluetooth state changed: " + state);

                // Anything but STATE_CONNECTED counts as disconnected; only a flip of that value
                // is reported.
                final boolean connected = (state == BluetoothHeadset.STATE_CONNECTED);
                if (headsetConnected != connected)
                {
                    headsetConnected = connected;
                    if (headsetListener != null)
                    {
                        headsetListener.onConnectionStateChanged(getHeadsetState());
                    }
                }
            }
            else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
            {
                // Audio state comes from EXTRA_AUDIO_STATE. Only CONNECTED and DISCONNECTED are
                // acted on; any other value leaves audioConnected as it was.
                final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_AUDIO_STATE, -1);
                Bluetooth.logDebug("Bluetooth audio state changed: " + state);
                if (state == BluetoothHeadset.AUDIO_STATE_CONNECTED
                        || state == BluetoothHeadset.AUDIO_STATE_DISCONNECTED)
                {
                    final boolean audioOnline = (state == BluetoothHeadset.AUDIO_STATE_CONNECTED);
                    if (audioConnected != audioOnline)
                    {
                        audioConnected = audioOnline;
                        if (headsetListener != null)
                        {
                            headsetListener.onAudioStateChanged(getAudioState());
                        }
                    }
                }
            }
        }
    };

    public BluetoothBasic(Context c)
    {
        super(c);
    }

    @Override
    public boolean isEnabled()
    {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        return ba != null ? ba.isEnabled() : false;
    }

    @Override
    public void setHeadsetStateListener(HeadsetStateListener listener)
    {
        // One-time setup while headset is null; close sets it back to null so a later call sets up
        // again.
        if (headset == null)
        {
            headset = new BluetoothHeadset(mContext, serviceListener);
            final IntentFilter filt = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
            filt.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            mContext.registerReceiver(stateReceiver, filt);
            receiverRegistered = true;
        }

        // Assigned after setup; a later call only replaces the listener.
        headsetListener = listener;
        // A listener added after the bind gets the current state at once; before the bind it waits
        // for onServiceConnected.
        if (serviceConnected == true)
        {
            headsetListener.onConnectionStateChanged(getHeadsetState());
        }
    }

    @Override
    public int getHeadsetState()
    {
        // Returns the cached flag without querying the wrapper, so it also works after close.
        return (headsetConnected ? 1 : 0);
    }

    @Override
    public int getAudioState()
    {
        return (audioConnected ? 1 : 0);
    }

    @Override
    public int getPlaybackStream()
    {
        // With the flag set the music stream is used and startBluetoothSco and stopBluetoothSco
        // skip voice recognition; otherwise BLUETOOTH_STREAM is used.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH)
        {
            return Audio.MUSIC_STREAM;
        }

        return Audio.BLUETOOTH_STREAM;
    }

    @Override
    public int getRecordingSource()
    {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco()
    {
        // Reports true in both branches without reading the wrapper's result. The
        // voice-recognition branch needs a non-null headset.
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH)
        {
            headset.startVoiceRecognition();
        }

        return true;
    }

    @Override
    public void stopBluetoothSco()
    {
        if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH)
        {
            // The null check lets stop be called after close.
            if (headset != null)
            {
                headset.stopVoiceRecognition();
            }
        }
    }

    @Override
    public String[] getBondedDevices()
    {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        final Set<BluetoothDevice> devices = (ba != null ? ba.getBondedDevices() : null);

        // No adapter gives null, not an empty array.
        if (devices == null) { return null; }

        String[] result = new String[devices.size()];
        int i = 0;
        for (BluetoothDevice dev : devices)
        {
            final String devName = dev.getName();
            // Falls back to the address when the name is null; one slot per bonded device.
            result[i++] = (devName != null ? devName : dev.getAddress());
        }

        return result;
    }

    @Override
    public void close()
    {
        if (receiverRegistered)
        {
            receiverRegistered = false;
            // The flag is cleared first, so a second close skips unregistering.
            mContext.unregisterReceiver(stateReceiver);
        }

        if (headset != null)
        {
            try
            {
                // Throwables from the wrapper are swallowed so headset is still nulled and
                // serviceConnected reset.
                headset.close();
            }
            catch (Throwable e)
            {
            }
            headset = null;
        }
        serviceConnected = false;
    }
}
