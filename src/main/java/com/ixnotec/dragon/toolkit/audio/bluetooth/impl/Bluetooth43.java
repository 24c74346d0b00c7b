/*
 * Tracks a Bluetooth headset's connection and audio state through BluetoothHeadset_4_3. It opens
 * and closes the audio link by starting and stopping voice recognition on the headset rather than
 * through AudioManager SCO calls. createHeadset builds the headset with a
 * ServiceConnectionListener, which seeds mHeadsetConnected and notifies mListener on a successful
 * bind. After that, the receiver from getStateReceiver follows the connection and audio-state
 * broadcasts named in createFilter and notifies only on changes. Playback uses a stream constant
 * read by reflection, and close unregisters the receiver and releases the headset.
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

final class Bluetooth43 extends Bluetooth {

	private BluetoothHeadset_4_3.ServiceListener serviceListener;
	private BroadcastReceiver stateReceiver;
	/**
	 * Package-visible so the nested listener can read it. It stays null until createHeadset runs
	 * and again after close.
	 */
	BluetoothHeadset_4_3 headset;

	public Bluetooth43(Context context, HeadsetStateListener listener) {
		super(context, listener);
	}

	// ********* pure virtual method implementations *********

	@Override
	public int getHeadsetState() {
		// Unlike the other getters, this re-reads the headset on each call and rewrites
		// mHeadsetConnected, so headset must be non-null. The receiver and the service listener
		// both call it when reporting state.
		mHeadsetConnected = headset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;
		return mHeadsetConnected ? 1 : 0;
	}

	@Override
	public int getAudioState() {
		return mAudioConnected ? 1 : 0;
	}

	@Override
	public int getPlaybackStream() {
		// Defaults to the voice-call stream. The default is replaced only when AudioManager
		// exposes a static int STREAM_BLUETOOTH_SCO, and any failure in the lookup or read keeps
		// it.
		int result = Audio.VOICE_CALL_STREAM;
		try {
			Field streamMusicBTSCO = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO");
			// getInt(null) reads the static field's value, and no instance is needed.
			result = streamMusicBTSCO.getInt(null);
		} catch (Exception e) {
			Log.d("DMT-Bluetooth", "getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
		}

		Log.d("DMT-Bluetooth", "getPlaybackStream returns = " + result);

		return result;
	}

	

	@Override
	public int getRecordingSource() {
		return Audio.DEFAULT_AUDIO_SOURCE;
	}

	@Override
	public boolean startBluetoothSco() {
		// Success is whatever the headset's voice-recognition call returns, so false means the
		// audio link was not requested.
		boolean success = headset.startVoiceRecognition();
		Log.d("DMT-Bluetooth", "mHeadset.startVoiceRecognition() returned " + success);
		return success;
	}

	@Override
	public void stopBluetoothSco() {
		// The result is only logged, and callers get no failure signal.
		boolean success = headset.stopVoiceRecognition();
		Log.d("DMT-Bluetooth", "mHeadset.stopVoiceRecognition() returned " + success);
	}

	@Override
	public void close() {
		Log.d("DMT-Bluetooth", "close()");
		// Clearing the flag first makes a repeated close skip unregisterReceiver, which Android
		// rejects for an unregistered receiver.
		if (mStateReceiverRegistered) {
			mStateReceiverRegistered = false;
			mContext.unregisterReceiver(stateReceiver);
		}

		if (headset != null) {
			// Any Throwable from releasing the headset is swallowed, so the field is still nulled.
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
		// Returns null rather than an empty array when there is no adapter or no bonded set.
		if (adapter == null)
			return null;

		Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();
		if (deviceSet == null)
			return null;

		String[] result = new String[deviceSet.size()];
		int index = 0;
		for (BluetoothDevice device : deviceSet) {
			String name = device.getName();
			// An unnamed device is listed by its address, so every array slot holds a non-null
			// label as long as getAddress returns one.
			result[index++] = name == null ? device.getAddress() : name;
		}

		return result;
	}

	// ****** internal implementation methods *****

	@Override
	protected void createHeadset() {
		// One listener is created on first use and shared by every headset built afterwards.
		if (serviceListener == null)
			serviceListener = new ServiceConnectionListener(this);

		headset = new BluetoothHeadset_4_3(mContext, serviceListener);
	}

	@Override
	protected BroadcastReceiver getStateReceiver() {
		// Built lazily and kept, so registration and unregistration refer to the same instance.
		if (stateReceiver == null) {
			stateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (action.equals(BluetoothHeadset_4_3.ACTION_STATE_CHANGED)) {
						int newState = intent.getIntExtra(BluetoothHeadset_4_3.EXTRA_STATE, -1);
						logDebug("Bluetooth state changed: " + newState);
						boolean connected = newState == BluetoothHeadset_4_3.STATE_CONNECTED;
						// The -1 default and every state other than connected count as
						// disconnected, and mListener hears only real changes. The value it
						// receives comes from getHeadsetState re-reading the headset, not from the
						// intent.
						if (mHeadsetConnected != connected) {
							mHeadsetConnected = connected;
							if (mListener != null)
								mListener.onConnectionStateChanged(getHeadsetState());
						}
					} else if (action
							.equals(BluetoothHeadset_4_3.ACTION_AUDIO_STATE_CHANGED)) {
						int audioState = intent.getIntExtra(
								BluetoothHeadset_4_3.EXTRA_STATE, -1);
						logDebug("Bluetooth audio state changed: " + audioState);
						// CONNECTING is accepted and counts as not connected. For example, a
						// connected link that then reports CONNECTING clears mAudioConnected and
						// notifies 0. Other values, including the -1 default, are ignored.
						if (audioState == BluetoothHeadset_4_3.AUDIO_STATE_DISCONNECTED
								|| audioState == BluetoothHeadset_4_3.AUDIO_STATE_CONNECTED
								|| audioState == BluetoothHeadset_4_3.AUDIO_STATE_CONNECTING) {
							boolean connected = audioState == BluetoothHeadset_4_3.AUDIO_STATE_CONNECTED;
							if (mAudioConnected != connected) {
								mAudioConnected = connected;
								if (mListener != null)
									mListener
											.onAudioStateChanged(getAudioState());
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
		
		// Both actions come from BluetoothHeadset_4_3, and each one matches a branch in the
		// receiver.
		IntentFilter filter = new IntentFilter(BluetoothHeadset_4_3.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset_4_3.ACTION_AUDIO_STATE_CHANGED);
		return filter;
	}

	private static final class ServiceConnectionListener implements BluetoothHeadset_4_3.ServiceListener {
		private final Bluetooth43 owner;

		ServiceConnectionListener(Bluetooth43 owner) {
			this.owner = owner;
		}

		public void onServiceConnected(boolean success) {
			Bluetooth.logDebug("onServiceConnected(), BluetoothHeadset_4_3 service connected");
			Bluetooth.logDebug("onServiceConnected(), mHeadset = " + owner.headset + ", mListener = " + owner.mListener);
			// The bind is treated as failed when the service reports failure or no headset is
			// held. Only false is reported, and no state is touched.
			if (owner.headset == null || !success) {
				if (owner.mListener != null) {
					owner.mListener.onServiceConnected(false);
				}
				return;
			} else {
				// Marks the service up and seeds the connection flag. The listener then gets the
				// service result before the connection state.
				owner.mServiceConnected = true;
				owner.mHeadsetConnected = owner.headset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;

				if (owner.mListener != null) {
					owner.mListener.onServiceConnected(true);
					owner.mListener.onConnectionStateChanged(owner.getHeadsetState());
				}
			}

		}

		public void onServiceDisconnected() {
			Bluetooth.logDebug("BluetoothHeadset_4_3 service disconnected");
			// The listener runs before mServiceConnected is cleared, so it still sees the flag as
			// true.
			if (owner.mListener != null)
				owner.mListener.onServiceDisconnected();
			owner.mServiceConnected = false;
		}
	}
}
