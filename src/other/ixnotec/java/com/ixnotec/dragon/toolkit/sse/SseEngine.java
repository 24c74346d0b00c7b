/*
 * Contract for a speech signal engine with the lifecycle open, configure, process or read
 * configuration, then close; failures come back as false or null.
 */
package com.ixnotec.dragon.toolkit.sse;

public interface SseEngine {

    public boolean open();

    public void close();

    public boolean configure(int samplingRate, int micNumber, boolean echoCancel, boolean noiseReduction, boolean beamForming, boolean pic,
            byte[] tuningData);

    public short[] processAudio(short[] mic, short[] ref);

    public short[] processChannels(short[][] mic);

    public byte[] getConfiguration();

    public String getVersion();

}
