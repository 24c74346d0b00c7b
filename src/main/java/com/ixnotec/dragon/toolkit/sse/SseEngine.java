/*
 * Contract that SseAudioFilter drives: create, then initialize, then process calls and queries,
 * then destroy. Processing returns one output channel, or null on failure; NativeSseImpl
 * implements it over JNI.
 */
package com.ixnotec.dragon.toolkit.sse;

public interface SseEngine {
    boolean create();

    void destroy();

    short[] getData(int dataType);

    int getFrameShift();

    byte[] getVoconConfiguration();

    String getVersion();

    boolean initialize(int frequency, int micNum, int refNum, int frameShift, boolean echoCancelOn, boolean noiseSuppressOn, boolean beamFormingOn, boolean bargeInSupportOn, boolean picOn, byte[] bsdData);

    short[] processPicture(short[][] refsBuffer);

    short[] processWithReference(short[][] refsBuffer, short[][] inputBuffer);

    int setData(int dataType, int dataVal, int dataLen);
}
