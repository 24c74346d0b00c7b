/*
 * Defines an abstract transport that sends raw byte payloads and shuts down, with short codes for
 * failure kinds.
 */
package com.ixnotec.dragon.toolkit.core.calllog;

public abstract class CallLogTransport {
    public static final short CALLLOG_NETWORK_ERROR = 2;
    public static final short CALLLOG_INVALID_DATA = 3;
    public static final short CALLLOG_CONNECTION_FAILED = 4;

    public interface CallLogTransportListener {
    }

    public abstract void send(byte[] bytes);

    public abstract void shutdown();
}
