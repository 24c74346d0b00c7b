/*
 * Runs audio chunks through an SseEngine, always the native implementation, and wraps the results
 * as new audio chunks. Both init methods read an optional tuning file into bytes, open and
 * configure the engine, and may cache the engine's configuration for getConfiguration.
 * Multi-channel chunks hold the mic samples in the first half and the second channel in the second
 * half. For PCM_22k, processMultiChannel and processChannelArray queue both halves and hand the
 * engine only whole multiples of 220 samples, carrying any remainder into the next call. Other
 * audio types are processed chunk by chunk. An init method must succeed first; otherwise every
 * processing call returns null.
 */
package com.ixnotec.dragon.toolkit.sse;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SseTuningType;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Speech Signal Engine. Orchestrate Speech Signal Processing like Acoustic Echo Cancellation, Noise Reduction, etc.
 */
public final class SseProcessor {

    private final SseEngine engine;
    /**
     * These three flags are written only by initWithTuning and persist across calls on the same
     * instance.
     */
    private boolean echoCancel = false;
    private boolean noiseReduction = false;
    private boolean beamForming = false;
    /**
     * Null until an init succeeds with configuration requested; a later init that does not request
     * it keeps the old value.
     */
    private byte[] configuration = null;

    // Buffered microphone data awaiting processing
    private final LinkedList<short[]> micAudioBuffers;
    // Buffered reference data awaiting processing
    private final LinkedList<short[]> refAudioBuffers;

    /**
     * Samples queued in micAudioBuffers and not yet drained. refAudioBuffers always holds the same
     * count, because each call appends equal-length arrays to both queues.
     */
    private int lengthOfBuffersInSamples = 0;

    /**
     * Instantiates a new SSE processor.
     */
    public SseProcessor() {
        engine = new NativeSseImpl();
        micAudioBuffers = new LinkedList<short[]>();
        refAudioBuffers = new LinkedList<short[]>();
        lengthOfBuffersInSamples = 0;
    }

    public final boolean initWithParams(AudioType audioType, SseInitParam initParam, FileManager fileManager, String fileName) {
        // initParam is required; fileManager and fileName may be null, in which case no tuning
        // data is sent.
        Preconditions.checkNotNull("initParam", initParam);
        byte[] tuningData = null;
        // If the stream can't be opened or the reported length is zero or less, tuningData stays
        // null and configure receives null.
        if (fileManager != null && fileName != null) {
            FileInputStream fis = fileManager.openInput(fileName);
            if (fis != null) {
                int length = fileManager.length(fileName);
                if (length > 0) {
                    tuningData = new byte[length];
                    try {
                        // A single read must return the full file length; anything shorter is
                        // treated as a read failure and drops the tuning data without aborting
                        // initialization.
                        int bytesRead = fis.read(tuningData);
                        if (bytesRead != length) {
                            throw new IOException(".bsd file not read fully!");
                        }
                    } catch (IOException e) {
                        Logger.warn(this, ".bsd file:" + fileName + " could not be read. e:" + e);
                        tuningData = null;
                    }
                }
                // The stream is closed whether or not the read succeeded; a close failure is only
                // logged.
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.warn(this, ".bsd file:" + fileName + " could not be closed. e:" + e);
                }
            }
        }
        // Short-circuit: configure runs only if open succeeds. Because open destroys any earlier
        // handle, calling init again re-creates the engine.
        boolean retVal = engine.open()
                && engine.configure(audioType.frequency, initParam.getMicNum(), initParam.isEchoCancelOn(), initParam.isNrOn(),
                        initParam.isBeamFormingOn(), initParam.isPicOn(), tuningData);

        // The engine configuration is cached only for Vocon ASR use.
        if (retVal && initParam.isForVoconASR()) {
            configuration = engine.getConfiguration();
        }
        return retVal;
    }

    /**
     * Instantiates and configures a new SSE processor.
     * 
     * @param audioType
     *            the audio type
     * @param tuningType
     *            the type of tuning for this SSE processor
     * @param returnConfiguration
     *            true if configuration should be saved for this instance, false otherwise
     * @return true if the SSE was successfully initialized, false otherwise
     */
    @Deprecated
    public final boolean initWithTuning(AudioType audioType, FileManager fileManager, String fileName, SseTuningType tuningType,
            boolean returnConfiguration) {

        // The tuning file is read exactly as in initWithParams.
        byte[] tuningData = null;
        // Read BSD file into byte array
        if (fileManager != null && fileName != null) {
            FileInputStream fis = fileManager.openInput(fileName);
            if (fis != null) {
                int length = fileManager.length(fileName);
                if (length > 0) {
                    tuningData = new byte[length];
                    try {
                        int bytesRead = fis.read(tuningData);
                        if (bytesRead != length) {
                            throw new IOException(".bsd file not read fully!");
                        }
                    } catch (IOException e) {
                        Logger.warn(this, ".bsd file:" + fileName + " could not be read. e:" + e);
                        tuningData = null;
                    }
                }
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.warn(this, ".bsd file:" + fileName + " could not be closed. e:" + e);
                }
            }
        }

        // Maps the tuning type to the three flags; a type not listed falls to default, which turns
        // on echo cancel and noise reduction.
        switch (tuningType) {
        case NONE:
            echoCancel = false;
            noiseReduction = false;
            beamForming = false;
            break;
        case ECHO_CANCEL:
            echoCancel = true;
            break;
        case NOISE_SUPPRESS:
            noiseReduction = true;
            break;
        case BEAM_FORMING:
            beamForming = true;
            break;

        case ECHO_AND_NOISE:
            echoCancel = true;
            noiseReduction = true;
            break;
        case ECHO_AND_BEAM:
            echoCancel = true;
            beamForming = true;
            break;
        case NOISE_AND_BEAM:
            noiseReduction = true;
            beamForming = true;
            break;
        case ECHO_NOISE_BEAM:
            echoCancel = true;
            noiseReduction = true;
            beamForming = true;
            break;
        default:
            echoCancel = true;
            noiseReduction = true;
            break;
        }

        // This path always configures one microphone and no circular array.
        boolean retVal = engine.open() && engine.configure(audioType.frequency, 1, echoCancel, noiseReduction, beamForming, false, tuningData);

        // if initialization succeeded and it was requested, save configuration
        if (retVal && returnConfiguration) {
            configuration = engine.getConfiguration();
        }

        return retVal;

    }

    /**
     * Releases the SSE processor.
     */
    public final void release() {
        // After closing, processing returns null until an init method opens the engine again.
        engine.close();
    }

    /**
     * Processes an AudioChunk synchronously.
     * 
     * @param audioChunk
     *            the audio chunk
     * @return the processed data as audio chunk on success, null otherwise
     */
    public final AudioChunk processChunk(final AudioChunk audioChunk) {

        // The engine gets a copy, so the caller's chunk array is never passed to native code.
        short[] mic = new short[audioChunk.audioShorts.length];
        System.arraycopy(audioChunk.audioShorts, 0, mic, 0, mic.length);

        // No reference is given, so the engine's no-reference path is used, and the input
        // timestamp is carried to the result.
        short[] audio = engine.processAudio(mic, null);
        if (audio != null) {
            return new AudioChunk(audioChunk.audioType, audio, audioChunk.audioTimestamp);
        }
        return null;

    }

    /**
     * Perform Signal Processing on a multiple channel of audio chunk Synchronously.
     *
     * @param audioChunk
     *            The audio chunk
     * @return one chanel audio chunk
     */
    public final AudioChunk processMultiChannel(MultiChannelAudioChunk audioChunk) {

        // PCM_22k input is buffered and processed in fixed blocks; every other type is processed
        // immediately.
        if (audioChunk.audioType == AudioType.PCM_22k) {

            short[] mic;
            short[] ref;
            // For a single channel the reference is a zero-filled array of the same length.
            // Otherwise the samples are split in half: with 880 shorts, samples 0-439 are the mic
            // and 440-879 the reference, and an odd final sample is dropped by the integer
            // division.
            if (audioChunk.channelCount == 1) {
                mic = new short[audioChunk.audioShorts.length];
                ref = new short[audioChunk.audioShorts.length];
                Arrays.fill(ref, (short) 0);
                Logger.debug(this, "Single channel obtained, reference set to silence");
            } else {
                mic = new short[audioChunk.audioShorts.length / 2];
                ref = new short[audioChunk.audioShorts.length / 2];
                System.arraycopy(audioChunk.audioShorts, mic.length, ref, 0, ref.length);
            }
            System.arraycopy(audioChunk.audioShorts, 0, mic, 0, mic.length);

            // So far, we have only valid mic and valid Reference Buffers
            micAudioBuffers.add(mic);
            refAudioBuffers.add(ref);
            lengthOfBuffersInSamples += mic.length;

            short[] micArray = null;
            short[] refArray = null;
            // Rounds the buffered count down to a multiple of 220. For example, 300 buffered
            // samples give size 220 and leave 80 queued; 150 give size 0, so the call returns null
            // while keeping the data.
            int size = lengthOfBuffersInSamples - lengthOfBuffersInSamples % 220;
            if (size > 0) {
                micArray = drain(micAudioBuffers, size);
                refArray = drain(refAudioBuffers, size);
                // The counter is reduced by exactly what drain removed from each queue, keeping
                // both queues equal to it.
                lengthOfBuffersInSamples -= size;

                short[] audio = engine.processAudio(micArray, refArray);
                if (audio != null) {
                    // The output can combine samples from several input chunks, so no single input
                    // timestamp is attached.
                    return new AudioChunk(audioChunk.audioType, audio);
                }

            }

            return null;
        } else {
            short[] mic;
            short[] ref;
            if (audioChunk.channelCount == 1) {
                mic = new short[audioChunk.audioShorts.length];
                // A single channel passes a null reference, which selects the engine's
                // no-reference path rather than a silent reference.
                ref = null;
            } else {
                mic = new short[audioChunk.audioShorts.length / 2];
                ref = new short[audioChunk.audioShorts.length / 2];
                System.arraycopy(audioChunk.audioShorts, mic.length, ref, 0, ref.length);

            }
            System.arraycopy(audioChunk.audioShorts, 0, mic, 0, mic.length);
            short[] audio = engine.processAudio(mic, ref);
            if (audio != null) {
                return new AudioChunk(audioChunk.audioType, audio, audioChunk.audioTimestamp);
            }

            return null;
        }

    }

    /**
     * Splits the input the same way as processMultiChannel but passes both halves as a two-row
     * array to processChannels. For PCM_22k it uses the same queues and counter as
     * processMultiChannel, so calls to the two methods share buffered data.
     */
    public final AudioChunk processChannelArray(MultiChannelAudioChunk audioChunk) {

        if (audioChunk.audioType == AudioType.PCM_22k) {
            short[][] mic = new short[2][];
            if (audioChunk.channelCount == 1) {
                mic[0] = new short[audioChunk.audioShorts.length];
                mic[1] = new short[audioChunk.audioShorts.length];
                Arrays.fill(mic[1], (short) 0);
                Logger.debug(this, "Single channel obtained, reference set to silence");
            } else {
                mic[0] = new short[audioChunk.audioShorts.length / 2];
                mic[1] = new short[audioChunk.audioShorts.length / 2];
                System.arraycopy(audioChunk.audioShorts, mic[0].length, mic[1], 0, mic[1].length);
            }
            System.arraycopy(audioChunk.audioShorts, 0, mic[0], 0, mic[0].length);

            // So far, we have only valid mic and valid Reference Buffers
            micAudioBuffers.add(mic[0]);
            refAudioBuffers.add(mic[1]);
            lengthOfBuffersInSamples += mic[0].length;

            short[][] micArray = null;

            // Same rounding down to a multiple of 220 as in processMultiChannel, applied to both
            // rows together.
            int size = lengthOfBuffersInSamples - lengthOfBuffersInSamples % 220;
            if (size > 0) {
                micArray = new short[2][];
                micArray[0] = drain(micAudioBuffers, size);
                micArray[1] = drain(refAudioBuffers, size);
                lengthOfBuffersInSamples -= size;

                short[] audio = engine.processChannels(micArray);
                if (audio != null) {
                    return new AudioChunk(audioChunk.audioType, audio);
                }

            }

            return null;
        } else {
            short[][] micArray = new short[2][];

            // Unlike processMultiChannel, a single channel here gets a zero-filled second row
            // instead of null, so the engine always receives two rows.
            if (audioChunk.channelCount == 1) {
                micArray[0] = new short[audioChunk.audioShorts.length];
                micArray[1] = new short[audioChunk.audioShorts.length];
                Arrays.fill(micArray[1], (short) 0);
                Logger.debug(this, "Single channel obtained, reference set to silence");
            } else {
                micArray[0] = new short[audioChunk.audioShorts.length / 2];
                micArray[1] = new short[audioChunk.audioShorts.length / 2];
                System.arraycopy(audioChunk.audioShorts, micArray[0].length, micArray[1], 0, micArray[1].length);
            }
            System.arraycopy(audioChunk.audioShorts, 0, micArray[0], 0, micArray[0].length);

            short[] audio = engine.processChannels(micArray);
            if (audio != null) {
                return new AudioChunk(audioChunk.audioType, audio, audioChunk.audioTimestamp);
            }

            return null;
        }

    }

    /**
     * Returns SSE Configuration to be sent as part of voice session.
     * 
     * @return the configuration if enabled, null otherwise
     */
    public final byte[] getConfiguration() {
        return this.configuration;
    }

    /**
     * Returns the SSE library version.
     * 
     * @return the version
     */
    public final String getVersion() {
        return engine.getVersion();
    }

    /**
     * Removes exactly size samples from the front of the queue in order, splitting a chunk when
     * needed and pushing its remainder back to the front. Example: with queued chunks of 300 and
     * 200 and size 440, the first chunk supplies 300, the second supplies 140, and a 60-sample
     * remainder goes back to the head. Callers pass a size no larger than the queued count, so the
     * result is fully filled.
     */
    private static short[] drain(LinkedList<short[]> buffers, int size) {

        short[] audio = new short[size];
        int count = 0;
        while (!buffers.isEmpty() && count < size) {
            int needed = size - count;
            short[] head = buffers.remove();
            if (head.length <= needed) {
                System.arraycopy(head, 0, audio, count, head.length);
                count += head.length;
            } else {
                System.arraycopy(head, 0, audio, count, needed);
                count = size;
                short[] overflow = new short[head.length - needed];
                System.arraycopy(head, needed, overflow, 0, head.length - needed);
                buffers.addFirst(overflow);
            }

        }

        return audio;
    }

}
