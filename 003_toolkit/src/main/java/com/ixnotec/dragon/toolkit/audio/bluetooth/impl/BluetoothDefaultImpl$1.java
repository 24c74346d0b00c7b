package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

final class BluetoothDefaultImpl$1 implements BluetoothHeadset.ServiceListener {
    final BluetoothDefaultImpl this$0;

    BluetoothDefaultImpl$1(BluetoothDefaultImpl outer) {
        this.this$0 = outer;
    }

    public final void onServiceConnected(boolean success) {
        Bluetooth.logDebug("onServiceConnected(), BluetoothHeadset service connected");
        Bluetooth.logDebug(new StringBuilder("onServiceConnected(), mHeadset = ").append(this.this$0.headset).append(
                ", " + "mListener" + " = ").append(this.this$0.mListener).toString());
        // A null headset or a failed connection reports false. In that case mServiceConnected and
        // mHeadsetConnected are left unchanged.
        if ((this.this$0.headset == null) || (success == false)) {
            if (this.this$0.mListener != null)
                this.this$0.mListener.onServiceConnected(false);
        } else {
            // Set before the listener is told. The headset state is read once here, and only
            // STATE_CONNECTED counts as connected.
            this.this$0.mServiceConnected = true;
            BluetoothDefaultImpl impl = this.this$0;
            int state = this.this$0.headset.getState();
            if (state != BluetoothHeadset.STATE_CONNECTED) {
                impl.mHeadsetConnected = false;
            } else {
                impl.mHeadsetConnected = true;
            }
            if (this.this$0.mListener != null) {
                this.this$0.mListener.onServiceConnected(true);
                // Sent after onServiceConnected(true), so the listener learns the initial headset
                // state right after the service is ready.
                this.this$0.mListener.onConnectionStateChanged(this.this$0.getHeadsetState());
            }
        }
    }

    public final void onServiceDisconnected() {
        Bluetooth.logDebug("BluetoothHeadset service disconnected");
        if (this.this$0.mListener != null)
            this.this$0.mListener.onServiceDisconnected();
        // Cleared after the listener call, so the flag still reads true during
        // onServiceDisconnected.
        this.this$0.mServiceConnected = false;
    }
}
