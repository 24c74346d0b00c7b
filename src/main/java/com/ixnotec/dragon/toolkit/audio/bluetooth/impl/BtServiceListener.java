package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

/**
 * Receives the Bluetooth profile service callbacks that {@link BtListenerInvocationHandler} forwards.
 */
public interface BtServiceListener {

    void onServiceConnected(BtServiceListenerParams params);

    void onServiceDisconnected(BtServiceListenerParams params);
}
