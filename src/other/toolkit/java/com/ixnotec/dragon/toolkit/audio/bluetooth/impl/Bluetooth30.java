/*
 * Tracks whether a Bluetooth headset is connected and whether its audio link is up, and reports
 * changes to one HeadsetStateListener. The first setHeadsetStateListener call builds the
 * BluetoothHeadset_3_0 wrapper, which calls back through serviceListener, and registers
 * stateReceiver for connection and audio broadcasts. Both paths update cached flags and notify the
 * listener only when a flag flips. close unregisters the receiver and drops the wrapper, so a
 * later setHeadsetStateListener starts over. SCO start and stop go through the wrapper's
 * voice-recognition calls, and the playback stream is looked up by reflection on each call.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Set;

final class Bluetooth30 extends Bluetooth
{
    /**
     * Set only after a successful bind with a non-null headset. It decides whether
     * setHeadsetStateListener pushes state at once, and is cleared on disconnect and in close.
     */
    private boolean serviceConnected;
    /**
     * Lets close unregister stateReceiver at most once per registration.
     */
    private boolean receiverRegistered;
    /**
     * Cached flags that incoming broadcasts are compared against, so the listener hears only
     * transitions and not repeats.
     */
    private boolean headsetConnected;
    private boolean audioConnected;
    private BluetoothHeadset_3_0 headset;
    private HeadsetStateListener headsetListener;
    private final BluetoothHeadset_3_0.ServiceListener serviceListener = new BluetoothHeadset_3_0.ServiceListener()
    {
        @Override
        public final void onServiceConnected(boolean isSuccessful)
        {
            Bluetooth.logDebug("onServiceConnected(), BluetoothHeadset_3_0 service connected");
            Bluetooth.logDebug("onServiceConnected(), mHeadset = " + headset + ", mListener = " + headsetListener);
            // Failure path: a null wrapper or an unsuccessful bind reports false and leaves
            // serviceConnected as it was.
            if (headset == null || !isSuccessful)
            {
                headsetListener.onServiceConnected(false);
            }
            else
            {
                serviceConnected = true;
                // Seeds the cached flag from the live state so the first broadcast is compared
                // against reality.
                headsetConnected = headset.getState() == BluetoothHeadset_3_0.STATE_CONNECTED;
                if (headsetListener != null)
                {
                    headsetListener.onServiceConnected(true);
                    // getHeadsetState queries the wrapper again, so the pushed value is current,
                    // not just the seed above.
                    headsetListener.onConnectionStateChanged(getHeadsetState());
                }
            }
        }

        @Override
        public final void onServiceDisconnected()
        {
            Bluetooth.logDebug("BluetoothHeadset_3_0 service disconnected");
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
            if (action.equals(BluetoothHeadset_3_0.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothHeadset_3_0.EXTRA_STATE, -1);
                Bluetooth.logDebug("Bluetooth state changed: " + state);
                // Every state other than STATE_CONNECTED, intermediate ones included, is folded
                // into "not connected"; a callback fires only when that folded value changes.
                final boolean connected = (state == BluetoothHeadset_3_0.STATE_CONNECTED);
                if (headsetConnected != connected)
                {
                    headsetConnected = connected;
                    if (headsetListener != null)
                    {
                        // getHeadsetState overwrites headsetConnected from the wrapper, so the
                        // reported value comes from headset.getState rather than from the
                        // broadcast extra.
                        headsetListener.onConnectionStateChanged(getHeadsetState());
                    }
                }
            }
            else if (action.equals(BluetoothHeadset_3_0.ACTION_AUDIO_STATE_CHANGED))
            {
                // The audio broadcast is read with the same EXTRA_STATE key as the connection
                // broadcast.
                final int state = intent.getIntExtra(BluetoothHeadset_3_0.EXTRA_STATE, -1);
                Bluetooth.logDebug("Bluetooth audio state changed: " + state);
                // Values outside these three are ignored. CONNECTING counts as offline:
                // DISCONNECTED then CONNECTING gives false twice and no callback, and a later
                // CONNECTED flips the flag to true and reports 1.
                if (state == BluetoothHeadset_3_0.AUDIO_STATE_DISCONNECTED
                        || state == BluetoothHeadset_3_0.AUDIO_STATE_CONNECTED
                        || state == BluetoothHeadset_3_0.AUDIO_STATE_CONNECTING)
                {
                    final boolean audioOnline = (state == BluetoothHeadset_3_0.AUDIO_STATE_CONNECTED);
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

    public Bluetooth30(Context c)
    {
        super(c);
    }

    @Override
    public boolean isEnabled()
    {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        return (ba != null ? ba.isEnabled() : false);
    }

    @Override
    public void setHeadsetStateListener(HeadsetStateListener listener)
    {
        // Stored before the wrapper is built, so the listener is already set when serviceListener
        // or stateReceiver first run.
        headsetListener = listener;

        // Setup runs only while headset is null. Repeated calls just swap the listener until close
        // resets headset.
        if (headset == null)
        {
            Log.d("DMT-Bluetooth", "setHeadsetStateListener(), mHeadset is null, initializing...");
            headset = new BluetoothHeadset_3_0(mContext, serviceListener);
            final IntentFilter filt = new IntentFilter(BluetoothHeadset_3_0.ACTION_STATE_CHANGED);
            filt.addAction(BluetoothHeadset_3_0.ACTION_AUDIO_STATE_CHANGED);
            mContext.registerReceiver(stateReceiver, filt);

            receiverRegistered = true;
        }

        Log.d("DMT-Bluetooth", "setHeadsetStateListener(), mServiceConnected = " + serviceConnected);
        // If the service is already bound, the new listener gets the current state now; otherwise
        // it gets it from onServiceConnected.
        if (serviceConnected)
        {
            headsetListener.onConnectionStateChanged(getHeadsetState());
        }
    }

    @Override
    public int getHeadsetState()
    {
        // Queries the wrapper and refreshes the cached flag, so headset must be non-null: after
        // setHeadsetStateListener and before close.
        headsetConnected = (headset.getState() == BluetoothHeadset_3_0.STATE_CONNECTED);
        return (headsetConnected ? 1 : 0);
    }

    @Override
    public int getAudioState()
    {
        // Cached flag written only by stateReceiver: 1 while the audio link is connected, 0
        // otherwise.
        return (audioConnected ? 1 : 0);
    }

    @Override
    public int getPlaybackStream()
    {
        // Fallback kept if the reflective lookup below fails.
        int stream = Audio.VOICE_CALL_STREAM;
        try
        {
            // STREAM_BLUETOOTH_SCO is a static int, so getInt takes a null receiver. Any exception
            // leaves the VOICE_CALL_STREAM default.
            Field field = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO");
            stream = field.getInt(null);
        }
        catch (final Exception e)
        {
            Log.d("DMT-Bluetooth", "getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
        }
        Log.d("DMT-Bluetooth", "getPlaybackStream returns = " + stream);
        return stream;
    }

    @Override
    public int getRecordingSource()
    {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco()
    {
        // Needs a live wrapper. The wrapper's result is logged and returned unchanged.
        final boolean ret = headset.startVoiceRecognition();
        Log.d("DMT-Bluetooth", "mHeadset.startVoiceRecognition() returned " + ret);
        return ret;
    }

    @Override
    public void stopBluetoothSco()
    {
        final boolean ret = headset.stopVoiceRecognition();
        Log.d("DMT-Bluetooth", "mHeadset.stopVoiceRecognition() returned " + ret);
    }

    @Override
    public void close()
    {
        if (receiverRegistered)
        {
            receiverRegistered = false;
            mContext.unregisterReceiver(stateReceiver);
        }

        if (headset != null)
        {
            try
            {
                // Any Throwable from closing the wrapper is swallowed, so headset is still nulled
                // and serviceConnected reset.
                headset.close();
            }
            catch (Throwable e)
            {
            }
            headset = null;
        }
        serviceConnected = false;
    }

    @Override
    public String[] getBondedDevices()
    {
        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // With no default adapter the method returns null rather than an empty array.
        final Set<BluetoothDevice> devices = (ba != null ? ba.getBondedDevices() : null);

        if (devices == null) { return null; }

        String[] result = new String[devices.size()];
        int i = 0;
        for (BluetoothDevice dev : devices)
        {
            final String devName = dev.getName();
            // Uses the hardware address when the device has no name. The array is sized to the
            // set, so each device fills one slot in iteration order.
            result[i++] = (devName != null ? devName : dev.getAddress());
        }

        return result;
    }
}
