/*
 * Tracks a Bluetooth headset's connection and SCO audio state through BluetoothHeadsetLegacy and
 * AudioManager, and starts or stops SCO routing unless
 * AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH is set. createHeadset binds the headset service
 * with a ServiceConnectionListener, which seeds mHeadsetConnected once the service connects. After
 * that, the receiver from getStateReceiver follows the two actions that createFilter lists,
 * updates mHeadsetConnected and mAudioConnected, and notifies mListener only when a value changes.
 * The getters read those cached flags, and close unregisters the receiver and releases the
 * headset.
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

final class Bluetooth22 extends Bluetooth {

	/**
	 * Created on the first createHeadset call and reused for every later headset instance.
	 */
	private BluetoothHeadsetLegacy.ServiceListener serviceListener;
	private BroadcastReceiver stateReceiver;
	private AudioManager audioManager = null;
	BluetoothHeadsetLegacy headset;

	public Bluetooth22(Context context, HeadsetStateListener listener) {
		super(context, listener);

		audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		Log.d("DMT-Bluetooth", "Bluetooth 2.2 created"); 
	}

	// ********* pure virtual method implementations *********

	@Override
	public int getHeadsetState() {
		// Returns 1 when connected and 0 otherwise, from the cached flag, so the value is only as
		// fresh as the last broadcast or service-connect callback.
		return mHeadsetConnected ? 1 : 0;
	}

	@Override
	public int getAudioState() {
		return mAudioConnected ? 1 : 0;
	}

	@Override
	public int getPlaybackStream() {
		// With the flag set, playback goes over the music stream and
		// startBluetoothSco/stopBluetoothSco leave SCO untouched, so these two choices stay in
		// step.
		if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH){
			Log.d("DMT-Bluetooth", "Bluetooth 2.2 playback stream = MUSIC_STREAM");	
			return Audio.MUSIC_STREAM;
		}

		Log.d("DMT-Bluetooth", "Bluetooth 2.2 playback stream = VOICE_CALL_STREAM");	
		return Audio.VOICE_CALL_STREAM;

	}

	@Override
	public int getRecordingSource() {
		return Audio.DEFAULT_AUDIO_SOURCE;
	}

	@Override
	public boolean startBluetoothSco() {
		// Returns true even when nothing is started, because under the music-stream flag no SCO
		// link is opened.
		if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
		}

		return true;
	}

	@Override
	public void stopBluetoothSco() {
		if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
	}

	@Override
	public void close() {
		// The flag is cleared before unregistering, so a second close skips unregisterReceiver,
		// which Android rejects for a receiver that is not registered.
		if (mStateReceiverRegistered) {
			mStateReceiverRegistered = false;
			mContext.unregisterReceiver(stateReceiver);
		}

		if (headset != null) {
			// Any Throwable from releasing the headset is swallowed, so close still nulls the
			// field. A null headset also makes a later service-connect callback report failure.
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
		// Returns null, not an empty array, when there is no adapter or no bonded set.
		if (adapter == null)
			return null;

		Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();
		if (deviceSet == null)
			return null;

		String[] result = new String[deviceSet.size()];
		int index = 0;
		for (BluetoothDevice device : deviceSet) {
			String name = device.getName();
			// A device without a name falls back to its address. For example, one named device and
			// one unnamed device give the name and the address, in the set's iteration order.
			result[index++] = name == null ? device.getAddress() : name;
		}

		return result;
	}

	// ****** internal implementation methods *****

	@Override
	protected BroadcastReceiver getStateReceiver() {
		// Built lazily and kept, so registering and unregistering use the same receiver instance.
		if (stateReceiver == null) {
			stateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
						int newState = intent.getIntExtra(
								BluetoothHeadsetLegacy.EXTRA_STATE, -1);
						logDebug("Bluetooth state changed: " + newState);
						boolean connected = newState == BluetoothHeadsetLegacy.STATE_CONNECTED;
						// The listener fires only on a real change. Any state other than
						// STATE_CONNECTED counts as disconnected, including the -1 default when
						// the extra is missing.
						if (mHeadsetConnected != connected) {
							mHeadsetConnected = connected;
							if (mListener != null)
								mListener.onConnectionStateChanged(getHeadsetState());
						}
					} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
						int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						logDebug("Bluetooth audio state changed: " + audioState);
						// Only connected, disconnected and error are acted on, and error counts as
						// disconnected. Any other value, including the -1 default, is ignored and
						// leaves mAudioConnected as it is.
						if (	audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED || 
								audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || 
								audioState == AudioManager.SCO_AUDIO_STATE_ERROR) {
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
		// Each action added here needs a matching branch in the receiver, or its broadcasts are
		// dropped silently.
		IntentFilter filter = new IntentFilter(
				BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		return filter;
	}

	@Override
	protected void createHeadset() {
		if (serviceListener == null) {
			serviceListener = new ServiceConnectionListener(this);
		}
		 // Each call replaces the headset reference, and the previous instance is not closed here.
		 headset = new BluetoothHeadsetLegacy(mContext, serviceListener);
	}

	private static final class ServiceConnectionListener implements BluetoothHeadsetLegacy.ServiceListener {
		private final Bluetooth22 owner;

		ServiceConnectionListener(Bluetooth22 owner) {
			this.owner = owner;
		}

		public void onServiceConnected() {
			Bluetooth.logDebug("BluetoothHeadset service connected mHeadset = " + owner.headset);
			// With no headset (never assigned or already released by close), failure is reported
			// and no state is set.
			if (owner.headset == null) {
				if (owner.mListener != null) {
					owner.mListener.onServiceConnected(false);
				}
				return;
			}
			else {
				// Seeds the connection flag from the live headset state. The listener then hears
				// first that the service is up and then the current connection state.
				owner.mServiceConnected = true;
				owner.mHeadsetConnected = owner.headset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;

				if (owner.mListener != null) {
					owner.mListener.onServiceConnected(true);
					owner.mListener
							.onConnectionStateChanged(owner.getHeadsetState());
				}
			}
		}

		public void onServiceDisconnected() {
			Bluetooth.logDebug("BluetoothHeadset service disconnected");
			// The listener is told before mServiceConnected is cleared, so during the callback the
			// flag still reads true.
			if (owner.mListener != null)
				owner.mListener.onServiceDisconnected();
			owner.mServiceConnected = false;
		}
	}
  }
