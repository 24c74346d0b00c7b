package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

/**
 * Service callback tied to one Bluetooth22. It writes the owner's service and headset flags
 * directly.
 */
final class Bluetooth22$1 implements BluetoothHeadsetLegacy.ServiceListener {
	final Bluetooth22 this$0;
	
	Bluetooth22$1(Bluetooth22 owner) {
			this.this$0 = owner;
    }
    		
		
		public void onServiceConnected() {
			  Bluetooth.logDebug("BluetoothHeadset service connected mHeadset = " + this.this$0.headset);
	      // If headset is null when the service connects, the listener hears
	      // onServiceConnected(false) and mServiceConnected is not set.
	      if (this.this$0.headset == null) {
	            if (this.this$0.mListener != null) {
	              this.this$0.mListener.onServiceConnected(false);
	            }
	        return;
	      } 
	      else {
	        this.this$0.mServiceConnected = true;
	        // The headset state is read before the listener is told, so the connection-state call
	        // reports the fresh value.
	        this.this$0.mHeadsetConnected = this.this$0.headset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
	        
	        if (this.this$0.mListener != null) {
	          this.this$0.mListener.onServiceConnected(true);
	          this.this$0.mListener
	              .onConnectionStateChanged(this.this$0.getHeadsetState());
	        }
	      }
		}
		
      public void onServiceDisconnected() {
        Bluetooth.logDebug("BluetoothHeadset service disconnected");
        if (this.this$0.mListener != null)
          this.this$0.mListener.onServiceDisconnected();
        // Cleared after notifying, so the listener still sees the service as connected.
        this.this$0.mServiceConnected = false;
      }
	}
