/*
 * Callback contract for Bluetooth lifecycle events: setup and release, device links and audio
 * links, each reporting an int status.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth;

public interface BluetoothListener {

    void onAudioConnected(int status);
    
    void onAudioDisconnected(int status);
    
    void onBluetoothInitialized(int status);
    
    void onBluetoothReleased(int status);

    void onDeviceConnected(int status);

    void onDeviceDisconnected(int status);
}
