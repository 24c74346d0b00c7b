/*
 * Tracks a headset's connection state and its SCO audio state for one listener. The first
 * setHeadsetStateListener call creates a BluetoothHeadset wrapper, registers a receiver for
 * headset-state and SCO-audio-state broadcasts, and fetches the AudioManager. The wrapper's
 * service callback sets the initial headsetConnected value. After that, broadcasts update
 * headsetConnected and audioConnected and notify the listener only when a value changes. The flags
 * are reported as 1 or 0, and close unregisters the receiver and releases the wrapper.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.Set;

final class BluetoothHeadsetImpl extends Bluetooth
{

   /**
    * Null before the first listener is set and again after close, so a later
    * setHeadsetStateListener creates a new wrapper and registers the receiver again.
    */
   private BluetoothHeadset headset;
   /**
    * Set by the service callback and cleared on disconnect and by close; it decides whether
    * setHeadsetStateListener reports the state immediately.
    */
   private boolean serviceConnected;
   private boolean headsetConnected;
   private boolean audioConnected;
   /**
    * Guards unregisterReceiver, so close can run twice, or before any listener is set, without
    * unregistering a receiver that is not registered, which would throw IllegalArgumentException.
    */
   private boolean receiverRegistered;
   private Bluetooth.HeadsetStateListener headsetListener;
   private AudioManager audioManager;
   
   public BluetoothHeadsetImpl(Context context)
   {
      super(context);
   }


   /**
    * The listener is replaced on every call, but setup happens only while headset is null. If the
    * service is already connected, the new listener gets the current state at once; otherwise it
    * waits for onServiceConnected.
    */
   public final void setHeadsetStateListener(Bluetooth.HeadsetStateListener listener)
   {
      this.headsetListener = listener;
      if (this.headset == null)
      {
         this.headset = new BluetoothHeadset(this.mContext, this.serviceListener);
         IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
         filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
         this.mContext.registerReceiver(this.stateReceiver, filter);
         this.receiverRegistered = true;
         this.audioManager = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
      }
      if (this.serviceConnected) this.headsetListener.onConnectionStateChanged(getHeadsetState());
   }


   public final int getHeadsetState()
   {
      if (this.headsetConnected)
      {
         return 1;
      }
      else
      {
         return 0;
      }
   }


   public final int getAudioState()
   {
      if (this.audioConnected)
      {
         return 1;
      }
      else
      {
         return 0;
      }
   }


   public final int getPlaybackStream()
   {
      return Audio.VOICE_CALL_STREAM;
   }


   public final int getRecordingSource()
   {
      return Audio.DEFAULT_AUDIO_SOURCE;
   }


   /**
    * Relies on audioManager from setHeadsetStateListener, so that call must come first. It returns
    * true without waiting; the SCO outcome arrives later as a broadcast handled by stateReceiver.
    */
   public final boolean startBluetoothSco()
   {
	   audioManager.startBluetoothSco(); 
	   Log.d("DMT-Bluetooth","called void mAudioManager.startBluetoothSco");
	   return true;
   }


   public final void stopBluetoothSco()
   {
	   audioManager.stopBluetoothSco();
   }


   /**
    * The receiver is unregistered first, so no broadcast changes the flags during teardown. Any
    * Throwable from the wrapper's close is swallowed, so the reference is still cleared.
    */
   public final void close()
   {
      if (this.receiverRegistered)
      {
         this.receiverRegistered = false;
         this.mContext.unregisterReceiver(this.stateReceiver);
      }
      if (this.headset != null)
      {
         try
         {
            this.headset.close();
         }
         catch (Throwable t)
         {
         }
         this.headset = null;
      }
      this.serviceConnected = false;
   }

   /**
    * Field initializers run before the constructor body finishes, so this listener already exists
    * when setHeadsetStateListener passes it to the wrapper.
    */
   private final BluetoothHeadset.ServiceListener serviceListener = new BluetoothHeadset.ServiceListener() {
		
		
		public final void onServiceConnected()
		 {
		    logDebug("BluetoothHeadset service connected");
		    // Reports failure when no wrapper is held at the time of the callback.
		    if (BluetoothHeadsetImpl.this.headset == null)
		    {
		       BluetoothHeadsetImpl.this.headsetListener.onServiceConnected(false);
		    }
		    else
		    {
		       BluetoothHeadsetImpl.this.serviceConnected = true;
		       // Sets the initial connection flag from the wrapper's state; later broadcasts
		       // notify only when they differ from it.
		       BluetoothHeadsetImpl.this.headsetConnected = (BluetoothHeadsetImpl.this.headset.getState() == BluetoothHeadset.STATE_CONNECTED);
		       if (BluetoothHeadsetImpl.this.headsetListener != null)
		       {
		          BluetoothHeadsetImpl.this.headsetListener.onServiceConnected(true);
		          BluetoothHeadsetImpl.this.headsetListener.onConnectionStateChanged(BluetoothHeadsetImpl.this.getHeadsetState());
		       }
		    }
		 }


		public final void onServiceDisconnected()
	    {
	       logDebug("BluetoothHeadset service disconnected");
	       BluetoothHeadsetImpl.this.headsetListener.onServiceDisconnected();
	       BluetoothHeadsetImpl.this.serviceConnected = false;
	    }
	};
	   
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		    		  
		public final void onReceive(Context context , Intent intent)
	    {
	       String action = intent.getAction();
	       logDebug("onReceive(), action = " + action);
	       if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED))
	       {
	          // A missing extra yields -1. Any state other than STATE_CONNECTED, including
	          // connecting, counts as not connected.
	          int headsetState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
	          logDebug("Bluetooth state changed: " + headsetState);
	          boolean connected = headsetState == BluetoothHeadset.STATE_CONNECTED;
	          if (BluetoothHeadsetImpl.this.headsetConnected != connected)
	          {
	             BluetoothHeadsetImpl.this.headsetConnected = connected;
	             if (BluetoothHeadsetImpl.this.headsetListener != null) BluetoothHeadsetImpl.this.headsetListener.onConnectionStateChanged(getHeadsetState());
	          }
	       }
	       else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED))
	       {
	          int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
	          logDebug("Bluetooth audio state changed: " + audioState);
	          // Only connected, disconnected and error change audioConnected, and error counts as
	          // disconnected. Any other value, such as connecting or -1, is ignored. For example,
	          // connecting followed by connected leaves the flag alone on the first broadcast,
	          // then sets it and reports 1 on the second.
	          if ((audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) || (audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) || (audioState == AudioManager.SCO_AUDIO_STATE_ERROR))
	          {
	             boolean connected = audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
	             if (BluetoothHeadsetImpl.this.audioConnected != connected)
	             {
	                BluetoothHeadsetImpl.this.audioConnected = connected;
	                if (BluetoothHeadsetImpl.this.headsetListener != null) BluetoothHeadsetImpl.this.headsetListener.onAudioStateChanged(getAudioState());
	             }
	          }
	       }
	    }
	};


	public final boolean isEnabled() {
		BluetoothAdapter bluetoothAdapter;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}


	/**
	 * Returns null when there is no adapter or no bonded set. Each device is listed by name,
	 * falling back to its address when the name is null, in the set's iteration order.
	 */
	public String[] getBondedDevices() {
		BluetoothAdapter bluetoothAdapter;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) return null;
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		if (bondedDevices == null) return null;

		final String[] retVal = new String[bondedDevices.size()];
		int idx = 0;
		for (BluetoothDevice device : bondedDevices)
		{
			String name = device.getName();
			if (name == null) name = device.getAddress();
			retVal[idx++] = name;
		}
		return retVal;
	}

}
