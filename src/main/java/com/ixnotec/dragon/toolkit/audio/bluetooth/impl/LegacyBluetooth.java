/*
 * Tracks a Bluetooth headset's connection and SCO audio state through BluetoothHeadsetLegacy and
 * AudioManager, and routes audio over SCO with AudioManager calls that depend on no flag.
 * createHeadset binds the headset service using a ServiceConnectionListener, which seeds
 * mHeadsetConnected and notifies mListener. From then on, the receiver from getStateReceiver
 * handles the headset-state and SCO-audio broadcasts listed in createFilter and reports only
 * changes. Getters return the cached flags as 1 or 0, and close unregisters the receiver and drops
 * the headset.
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

final class LegacyBluetooth extends Bluetooth {
	/**
	 * Package-visible for the nested listener. It is null before createHeadset and after close.
	 */
	BluetoothHeadsetLegacy headset;

	private BluetoothHeadsetLegacy.ServiceListener serviceListener;
	private BroadcastReceiver stateReceiver;
	private AudioManager audioManager = null;

	public LegacyBluetooth(Context context, HeadsetStateListener listener) {
		super(context, listener);

		audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	// ********* pure virtual method implementations *********

	// ****** public API methods *****

	@Override
	public int getHeadsetState() {
		// Cached flag only; it is updated by the receiver and the service-connect callback.
		return mHeadsetConnected ? 1 : 0;
	}

	@Override
	public int getAudioState() {
		return mAudioConnected ? 1 : 0;
	}

	@Override
	public int getPlaybackStream() {
		// Fixed to the voice-call stream, matching the SCO link that startBluetoothSco opens.
		return Audio.VOICE_CALL_STREAM;
	}

	@Override
	public int getRecordingSource() {
		return Audio.DEFAULT_AUDIO_SOURCE;
	}

	@Override
	public boolean startBluetoothSco() {
		// Routing is switched on before the link is started. startBluetoothSco returns nothing, so
		// true is returned without knowing whether the link came up, and the outcome arrives later
		// as a SCO audio-state broadcast.
		audioManager.setBluetoothScoOn(true);
		audioManager.startBluetoothSco();
		Log.d("DMT-Bluetooth", "called void mAudioManager.startBluetoothSco");
		return true;
	}

	@Override
	public void stopBluetoothSco() {
		// Turns routing off and stops the link. The resulting state change reaches mAudioConnected
		// through the receiver.
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	@Override
	public void close() {
		// Resetting the flag before unregistering keeps a second close from calling
		// unregisterReceiver on an unregistered receiver, which Android rejects.
		if (mStateReceiverRegistered) {
			mStateReceiverRegistered = false;
			mContext.unregisterReceiver(stateReceiver);
		}

		if (headset != null) {
			// Errors from releasing the headset are swallowed, so the reference is cleared
			// regardless.
			try {
				headset.close();
			} catch (Throwable e) {
			}

			headset = null;
		}
	}

	@Override
	public String[] getBondedDevices() {
		// Null, not an empty array, signals that there is no adapter or no bonded set.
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
			// The address stands in for a missing name, so an unnamed device still gets an entry.
			result[index++] = name == null ? device.getAddress() : name;
		}

		return result;
	}

	// ****** internal implementation methods *****
	@Override
	protected BroadcastReceiver getStateReceiver() {
		// Created once and reused, so unregister in close gets the instance that was registered.
		if (stateReceiver == null) {
			stateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					// Every action is logged before matching, including ones that fit neither
					// branch.
					logDebug("onReceive(), action = " + action);
					if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
						int newState = intent.getIntExtra(
								BluetoothHeadsetLegacy.EXTRA_STATE, -1);
						logDebug("Bluetooth state changed: " + newState);
						boolean connected = newState == BluetoothHeadsetLegacy.STATE_CONNECTED;
						// Anything other than STATE_CONNECTED, including the -1 default, counts as
						// disconnected. The listener is called only on a flip.
						if (mHeadsetConnected != connected) {
							mHeadsetConnected = connected;

							if (mListener != null)
								mListener
										.onConnectionStateChanged(getHeadsetState());
						}
					} else if (action
							.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
						int audioState = intent.getIntExtra(
								AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
						logDebug("Bluetooth audio state changed: " + audioState);
						// Error is treated like disconnected. Other values, such as the -1
						// default, are ignored and leave the flag unchanged.
						if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED
								|| audioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
								|| audioState == AudioManager.SCO_AUDIO_STATE_ERROR) {
							boolean connected = audioState ==	AudioManager.SCO_AUDIO_STATE_CONNECTED;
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
	protected void createHeadset() {
		// The listener is built once and shared by any headset created later.
		if (serviceListener == null)
			serviceListener = new ServiceConnectionListener(this);

		headset = new BluetoothHeadsetLegacy(mContext, serviceListener);
	}

	@Override
	protected IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter(
				BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		return filter;
	}

	private static final class ServiceConnectionListener implements BluetoothHeadsetLegacy.ServiceListener {
		private final LegacyBluetooth owner;

		ServiceConnectionListener(LegacyBluetooth owner) {
			this.owner = owner;
		}

		public void onServiceConnected() {
			Bluetooth.logDebug("BluetoothHeadset service connected");
			// With no headset held, the connection is reported as failed and no flags change.
			if (owner.headset == null) {
				if (owner.mListener != null) {
					owner.mListener.onServiceConnected(false);
				}

				return;
			}
			// Marks the service up and reads the initial state from the headset. The listener
			// hears the service result first and the connection state second.
			owner.mServiceConnected = true;
			owner.mHeadsetConnected = owner.headset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
			if (owner.mListener != null) {
				owner.mListener.onServiceConnected(true);
				owner.mListener.onConnectionStateChanged(owner.getHeadsetState());
			}
		}
		public void onServiceDisconnected() {
			Bluetooth.logDebug("BluetoothHeadset service disconnected");
			// The listener is notified while mServiceConnected still reads true, and the flag is
			// cleared afterwards.
			if (owner.mListener != null)
				owner.mListener.onServiceDisconnected();
			owner.mServiceConnected = false;
		}
	}
}
