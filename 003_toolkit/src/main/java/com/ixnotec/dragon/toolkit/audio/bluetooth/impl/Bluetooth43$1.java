package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

final class Bluetooth43$1 implements BluetoothHeadset_4_3.ServiceListener {
   final Bluetooth43 this$0;

		
		Bluetooth43$1(Bluetooth43 owner) {
			this.this$0 = owner;
		}		
		
		/**
		 * A false success is handled like a missing headset: the listener hears
		 * onServiceConnected(false) and mServiceConnected is left untouched.
		 */
		public void onServiceConnected(boolean success) {
			Bluetooth.logDebug("onServiceConnected(), BluetoothHeadset_4_3 service connected");
			Bluetooth.logDebug("onServiceConnected(), mHeadset = " + this.this$0.headset + ", mListener = " + this.this$0.mListener);
			if (this.this$0.headset == null || !success) {
				if (this.this$0.mListener != null) {
					this.this$0.mListener.onServiceConnected(false);
				}
				return;
			} else {
				// Flags are set before the listener runs, so its callbacks see the fresh state.
				this.this$0.mServiceConnected = true;
				this.this$0.mHeadsetConnected = this.this$0.headset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;

				if (this.this$0.mListener != null) {
					this.this$0.mListener.onServiceConnected(true);
					// This queries the headset again and refreshes mHeadsetConnected once more.
					this.this$0.mListener.onConnectionStateChanged(this.this$0.getHeadsetState());
				}
			}

		}

		public void onServiceDisconnected() {
			Bluetooth.logDebug("BluetoothHeadset_4_3 service disconnected");
			if (this.this$0.mListener != null)
				this.this$0.mListener.onServiceDisconnected();
			this.this$0.mServiceConnected = false;
		}
}
