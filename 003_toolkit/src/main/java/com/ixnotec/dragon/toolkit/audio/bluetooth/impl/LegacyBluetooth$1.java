package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

		/**
		 * Service callback tied to one LegacyBluetooth. It writes that owner's service and headset
		 * flags directly.
		 */
		final class LegacyBluetooth$1 implements BluetoothHeadsetLegacy.ServiceListener {
    final LegacyBluetooth this$0;	 
		
		LegacyBluetooth$1(LegacyBluetooth owner) {
			this.this$0 = owner;
		}
		
		public void onServiceConnected() {
			Bluetooth.logDebug("BluetoothHeadset service connected");
			// If headset is null when the service connects, the listener is told the connection
			// failed and no flag changes.
			if (this.this$0.headset == null) {
				if (this.this$0.mListener != null) {
					this.this$0.mListener.onServiceConnected(false);
				}
				
				return;
			}
			this.this$0.mServiceConnected = true;
			this.this$0.mHeadsetConnected = this.this$0.headset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
			if (this.this$0.mListener != null) {
				this.this$0.mListener.onServiceConnected(true);
				this.this$0.mListener.onConnectionStateChanged(this.this$0.getHeadsetState());
			}
		}
		public void onServiceDisconnected() {
			Bluetooth.logDebug("BluetoothHeadset service disconnected");
			if (this.this$0.mListener != null)
				this.this$0.mListener.onServiceDisconnected();
			// The flag is cleared after the listener runs, so the listener still sees the service
			// as connected.
			this.this$0.mServiceConnected = false;
	  }
}
