package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

/**
 * Service callback tied to one BluetoothFallbackImpl. It reads and writes that owner's headset,
 * listener and flags directly.
 */
final class BluetoothFallbackImpl$1 implements BluetoothHeadsetLegacy.ServiceListener {
	final BluetoothFallbackImpl this$0;
	
	BluetoothFallbackImpl$1(BluetoothFallbackImpl owner) {
			this.this$0 = owner;
    }
    
  	  public void onServiceConnected() {
  	  	Bluetooth.logDebug("BluetoothHeadset service connected");
  			// A null headset at connect time is reported as a failed connection, and
  			// mServiceConnected keeps its previous value.
  			if (this.this$0.headset == null) {
  			    if (this.this$0.mListener != null) {
  			      this.this$0.mListener.onServiceConnected(false);
  			    }
  			    return; 
  			} 
  			else {
  				  this.this$0.mServiceConnected = true;
  			    this.this$0.mHeadsetConnected =  this.this$0.headset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
  			    
  			    	if (this.this$0.mListener != null) {
  					    this.this$0.mListener.onServiceConnected(true);
  					    this.this$0.mListener.onConnectionStateChanged(this.this$0.getHeadsetState());
  				    }
  				    
  			}
    	}
    	
		  public void onServiceDisconnected() {
		    	Bluetooth.logDebug("BluetoothHeadset service disconnected");
		      if (this.this$0.mListener != null)
		        this.this$0.mListener.onServiceDisconnected();
		      // The flag is cleared only after the listener is notified, so the listener still
		      // sees the service as connected.
		      this.this$0.mServiceConnected = false;
			}
	  }
