/*
 * Feeds audio chunks to an SseEngine, which the constructor creates as a NativeSseImpl.
 * initialize, or the deprecated initWithTuning, reads optional .bsd bytes, creates and configures
 * the engine, and stores its frame shift in blockSize; any processing call made before that
 * divides by a zero blockSize. Multi-channel chunks hold each channel as one contiguous run of
 * samples, channel after channel. When a chunk is not a whole number of frames, samples are queued
 * per channel and only whole frames go to the engine, with pendingSamples counting what is still
 * queued. release destroys the native engine.
 */
package com.ixnotec.dragon.toolkit.sse;

import android.util.SparseArray;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SseLabels;
import com.ixnotec.dragon.toolkit.audio.pipes.SseTuningType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

public final class SseAudioFilter {
    /**
     * Engine frame shift in samples per channel; chunk lengths are checked against it.
     */
    private int blockSize;
    /**
     * Processing flags used only by initWithTuning; they persist between calls.
     */
    private boolean echoCancelOn;
    private final SseEngine engine;
    private boolean noiseSuppressOn;
    private int refNum;
    /**
     * Set only when initialization succeeded and the caller asked for it; otherwise it stays null.
     */
    private byte[] voconConfig;
    /**
     * Reading this first touches NativeSseImpl, so its static initializer has already tried to
     * load the library; false means that load failed.
     */
    public static final boolean nativeEnabled = NativeSseImpl.enabled;
    /**
     * Queues for processDualChannel: the microphone half and the reference half of each chunk.
     */
    private final LinkedList<short[]> micBuffers = new LinkedList<>();
    private final LinkedList<short[]> refBuffers = new LinkedList<>();
    /**
     * Per-channel queues for processMultiChannel, keyed by channel index and created on first use.
     */
    private final SparseArray<LinkedList<short[]>> micQueues = new SparseArray<>();
    private final SparseArray<LinkedList<short[]>> refQueues = new SparseArray<>();
    private int micNum = 1;
    /**
     * Samples per channel that are queued but not yet sent to the engine.
     */
    private int pendingSamples = 0;
    private boolean beamFormingOn = false;

    public SseAudioFilter() {
        this.echoCancelOn = false;
        this.noiseSuppressOn = false;
        this.voconConfig = null;
        this.refNum = 1;
        this.echoCancelOn = false;
        this.noiseSuppressOn = false;
        this.voconConfig = null;
        this.refNum = 1;
        this.engine = new NativeSseImpl();
    }

    public static int getFrameDurationMs() {
        return 20;
    }

    @Deprecated
    public final boolean initWithTuning(AudioType audioType, FileManager fileManager, String bsdFilePath, SseTuningType tuningType, boolean useVoconConfig) {
        int fileSize;
        FileInputStream stream;
        byte[] bsdData = null;
        // The .bsd data is loaded only when a file manager and path are given, the file size is
        // positive and the stream opens; otherwise the engine gets null.
        if (fileManager != null && bsdFilePath != null && (fileSize = fileManager.getSize(bsdFilePath)) > 0 && (stream = fileManager.openFileForReading(bsdFilePath)) != null) {
            bsdData = new byte[fileSize];
            try (FileInputStream bsdStream = stream) {
                int len = bsdStream.read(bsdData);
                // A single read returning fewer bytes is treated like an I/O error, so the engine
                // is initialized without .bsd data rather than with a partly filled array.
                if (len != bsdData.length) {
                    throw new IOException(".bsd file not read fully!");
                }
            } catch (IOException e) {
                Logger.error(this, ".bsd file:" + bsdFilePath + " could not be read. e:" + e);
                bsdData = null;
            }
        }
        // Only NONE clears flags; every other case only turns flags on, so flags set by an earlier
        // call stay on. Any value not listed falls to the default of echo cancel plus noise
        // suppression.
        switch (tuningType) {
            case NONE:
                this.echoCancelOn = false;
                this.noiseSuppressOn = false;
                this.beamFormingOn = false;
                break;
            case ECHO_CANCEL:
                this.echoCancelOn = true;
                break;
            case NOISE_SUPPRESS:
                this.noiseSuppressOn = true;
                break;
            case BEAM_FORMING:
                this.beamFormingOn = true;
                break;
            case ECHO_AND_NOISE:
                this.echoCancelOn = true;
                this.noiseSuppressOn = true;
                break;
            case ECHO_AND_BEAM:
                this.echoCancelOn = true;
                this.beamFormingOn = true;
                break;
            case NOISE_AND_BEAM:
                this.noiseSuppressOn = true;
                this.beamFormingOn = true;
                break;
            case ECHO_NOISE_BEAM:
                this.echoCancelOn = true;
                this.noiseSuppressOn = true;
                this.beamFormingOn = true;
                break;
            default:
                this.echoCancelOn = true;
                this.noiseSuppressOn = true;
                break;
        }
        boolean ret = this.engine.create();
        if (ret) {
            // One microphone, one reference and frame shift 0, so the engine chooses the frame
            // length; barge-in and pic are off.
            ret = this.engine.initialize(audioType.frequency, 1, 1, 0, this.echoCancelOn, this.noiseSuppressOn, this.beamFormingOn, false, false, bsdData);
        }
        // blockSize is taken from the engine even when initialization failed.
        this.blockSize = this.engine.getFrameShift();
        if (ret && useVoconConfig) {
            this.voconConfig = this.engine.getVoconConfiguration();
        }
        return ret;
    }

    public final boolean initialize(AudioType audioType, SseInitParam initParam, FileManager fileManager, String bsdFilePath) {
        int fileSize;
        FileInputStream stream;
        Checker.checkArgForNull("initParam", initParam);
        // A frame shift of 0 skips validation and leaves the choice to the engine.
        if (initParam.getFrameShift() != 0) {
            int frameShift = initParam.getFrameShift();
            // Allowed pairs are 8000 Hz with 80; 11025 Hz with 118 or 128; 16000 Hz with 160 or
            // 256; and 22050 Hz with 220, 236 or 256. Any other sample rate fails the check.
            Checker.checkArg("frameShift", "sample rate and frame shift must be right combination", audioType.frequency == 8000 ? frameShift == 80 : audioType.frequency == 11025 ? frameShift == 118 || frameShift == 128 : audioType.frequency == 16000 ? frameShift == 160 || frameShift == 256 : audioType.frequency == 22050 ? frameShift == 220 || frameShift == 236 || frameShift == 256 : false);
        }
        byte[] bsdData = null;
        if (fileManager != null && bsdFilePath != null && (fileSize = fileManager.getSize(bsdFilePath)) > 0 && (stream = fileManager.openFileForReading(bsdFilePath)) != null) {
            bsdData = new byte[fileSize];
            try (FileInputStream bsdStream = stream) {
                int len = bsdStream.read(bsdData);
                if (len != bsdData.length) {
                    throw new IOException(".bsd file not read fully!");
                }
            } catch (IOException e) {
                Logger.error(this, ".bsd file:" + bsdFilePath + " could not be read. e:" + e);
                bsdData = null;
            }
        }
        // Channel counts are kept because processMultiChannel sizes its buffers and queues from
        // them.
        this.micNum = initParam.getMicNum();
        this.refNum = initParam.getRefNum();
        StringBuilder micNumMessage = new StringBuilder("Sse: _micNum = ");
        micNumMessage.append(this.micNum);
        StringBuilder refNumMessage = new StringBuilder("Sse: _refNum = ");
        refNumMessage.append(this.refNum);
        boolean ret = this.engine.create();
        if (ret) {
            // isSelfBeamOn fills the engine's bargeInSupportOn slot, which NativeSseImpl passes on
            // as selfBeamOn.
            ret = this.engine.initialize(audioType.frequency, initParam.getMicNum(), initParam.getRefNum(), initParam.getFrameShift(), initParam.isEchoCancelOn(), initParam.isNrOn(), initParam.isBeamFormingOn(), initParam.isSelfBeamOn(), initParam.isPicOn(), bsdData);
        }
        this.blockSize = this.engine.getFrameShift();
        // The Vocon configuration is fetched only after a successful setup and only when the
        // parameters ask for it.
        if (ret && initParam.isForVoconASR()) {
            this.voconConfig = this.engine.getVoconConfiguration();
        }
        return ret;
    }

    public final void release() {
        this.engine.destroy();
    }

    public final AudioChunk processChunk(AudioChunk chunk) {
        // The single channel is copied into a one-channel array and sent without reference data;
        // nothing is queued here, so the chunk reaches the engine at whatever length it has.
        short[][] inputBuffer = new short[1][];
        inputBuffer[0] = new short[chunk.audioShorts.length];
        System.arraycopy(chunk.audioShorts, 0, inputBuffer[0], 0, inputBuffer[0].length);
        short[] inProcess = this.engine.processWithReference(inputBuffer, null);
        if (inProcess != null) {
            return new AudioChunk(chunk.audioType, inProcess, chunk.audioTimestamp);
        }
        return null;
    }

    public final AudioChunk processMultiChannel(MultiChannelAudioChunk dualChannelChunk) {
        int micNum = this.micNum;
        int refNum = this.refNum;
        short[][] micBuf = new short[micNum][];
        short[][] refBuf = new short[refNum][];
        int channelCount = dualChannelChunk.channelCount;
        // Per-channel length: for example, 640 shorts over 2 channels gives 320, with channel 0 at
        // 0..319 and channel 1 at 320..639.
        int mChunkSize = dualChannelChunk.audioShorts.length / channelCount;
        for (int i = 0; i < this.micNum; i++) {
            micBuf[i] = new short[mChunkSize];
            System.arraycopy(dualChannelChunk.audioShorts, i * micBuf[i].length, micBuf[i], 0, micBuf[i].length);
        }
        // Every reference slot starts as silence, so the engine always gets refNum channels even
        // when the chunk carries fewer.
        for (int i = 0; i < refNum; i++) {
            refBuf[i] = new short[mChunkSize];
            Arrays.fill(refBuf[i], (short) 0);
        }
        // Channels after the microphones fill the reference slots in order. With micNum 1, refNum
        // 2 and 2 channels, reference 0 is channel 1 and reference 1 stays silent. Channels beyond
        // micNum plus refNum are ignored.
        for (int i = 0; i < channelCount - this.micNum && i < refNum; i++) {
            refBuf[i] = new short[mChunkSize];
            System.arraycopy(dualChannelChunk.audioShorts, (this.micNum + i) * refBuf[i].length, refBuf[i], 0, refBuf[i].length);
        }
        short[] outBuf = null;
        // Chunks that are not a multiple of the frame shift, and any chunk while samples are still
        // queued, are queued until whole frames are available
        if (micBuf[0].length % this.blockSize != 0 || this.pendingSamples > 0) {
            // Every channel is queued, so each queue holds the number of samples that
            // pendingSamples counts.
            for (int i = 0; i < this.micNum; i++) {
                if (this.micQueues.get(i) == null) {
                    this.micQueues.put(i, new LinkedList<>());
                }
                this.micQueues.get(i).add(micBuf[i]);
            }
            for (int i = 0; i < refNum; i++) {
                if (this.refQueues.get(i) == null) {
                    this.refQueues.put(i, new LinkedList<>());
                }
                this.refQueues.get(i).add(refBuf[i]);
            }
            // Example with blockSize 160: a chunk of 100 samples processes nothing and returns
            // an empty chunk; a second chunk of 100 processes 160 and leaves 40 queued.
            this.pendingSamples += micBuf[0].length;
            // Rounding down to whole frames is what keeps the remainder queued for the next chunk.
            int numProcessedSamples = this.pendingSamples - (this.pendingSamples % this.blockSize);
            if (numProcessedSamples > 0) {
                short[][] mic = new short[this.micNum][];
                short[][] ref = new short[refNum][];
                for (int i = 0; i < this.micNum; i++) {
                    // Each channel drains the same count, which keeps microphone and reference
                    // channels aligned in time.
                    mic[i] = drainSamples(this.micQueues.get(i), numProcessedSamples);
                }
                for (int i = 0; i < refNum; i++) {
                    ref[i] = drainSamples(this.refQueues.get(i), numProcessedSamples);
                }
                this.pendingSamples -= numProcessedSamples;
                outBuf = this.engine.processWithReference(mic, ref);
            } else {
                outBuf = new short[0];
            }
        } else {
            // Whole frames with nothing queued go straight to the engine without touching the
            // queues.
            outBuf = this.engine.processWithReference(micBuf, refBuf);
        }
        if (outBuf != null) {
            return new AudioChunk(dualChannelChunk.audioType, outBuf, dualChannelChunk.audioTimestamp);
        }
        // Null when the engine failed; an empty chunk when samples were only buffered.
        return null;
    }

    public final AudioChunk processDualChannel(MultiChannelAudioChunk chunk) {
        if (chunk.channelCount != 1) {
            int channelCount = chunk.channelCount;
        }
        short[][] micRefBuffer = new short[2][];
        // A mono chunk becomes the microphone channel in full, paired with an equally long silent
        // reference.
        if (chunk.channelCount == 1) {
            micRefBuffer[0] = new short[chunk.audioShorts.length];
            micRefBuffer[1] = new short[chunk.audioShorts.length];
            Arrays.fill(micRefBuffer[1], (short) 0);
            Logger.warn(this, "Single channel obtained, reference set to silence");
        } else {
            // Otherwise the samples are split into two equal halves: the first half is the
            // microphone and the second the reference.
            micRefBuffer[0] = new short[chunk.audioShorts.length / 2];
            micRefBuffer[1] = new short[chunk.audioShorts.length / 2];
            System.arraycopy(chunk.audioShorts, micRefBuffer[0].length, micRefBuffer[1], 0, micRefBuffer[1].length);
        }
        // Both layouts share this microphone copy, which takes the first micRefBuffer[0].length
        // samples.
        System.arraycopy(chunk.audioShorts, 0, micRefBuffer[0], 0, micRefBuffer[0].length);
        short[] outBuf = null;
        // Same buffering as processMultiChannel, but with the two flat queues and the engine's pic
        // path instead of processWithReference.
        if (micRefBuffer[0].length % this.blockSize != 0 || this.pendingSamples > 0) {
            this.micBuffers.add(micRefBuffer[0]);
            this.refBuffers.add(micRefBuffer[1]);
            this.pendingSamples += micRefBuffer[0].length;
            int numProcessedSamples = this.pendingSamples - (this.pendingSamples % this.blockSize);
            if (numProcessedSamples > 0) {
                short[][] blocks = new short[2][];
                blocks[0] = drainSamples(this.micBuffers, numProcessedSamples);
                blocks[1] = drainSamples(this.refBuffers, numProcessedSamples);
                this.pendingSamples -= numProcessedSamples;
                outBuf = this.engine.processPicture(blocks);
            } else {
                outBuf = new short[0];
            }
        } else {
            outBuf = this.engine.processPicture(micRefBuffer);
        }
        if (outBuf != null) {
            return new AudioChunk(chunk.audioType, outBuf, chunk.audioTimestamp);
        }
        return null;
    }

    public final byte[] getVoconConfig() {
        return this.voconConfig;
    }

    public final short[] getData(int dataType) {
        return this.engine.getData(dataType);
    }

    public final int setLabelValue(SseLabels.SseLabel sseLabel, int value) {
        // The label's type goes into the engine's dataLen argument.
        return this.engine.setData(sseLabel.getLabel(), value, sseLabel.getType());
    }

    public final String getVersion() {
        return this.engine.getVersion();
    }

    // Takes up to numSamplesToDrain samples from the queued buffers; any leftover part is pushed back to the front
    private static short[] drainSamples(LinkedList<short[]> buf, int numSamplesToDrain) {
        // If the queue runs out first, the rest of outBuf stays zero.
        short[] outBuf = new short[numSamplesToDrain];
        int offset = 0;
        while (!buf.isEmpty() && offset < numSamplesToDrain) {
            short[] inBuf = buf.remove();
            int remainedSamples = numSamplesToDrain - offset;
            // Example: with queued arrays of 100 and 100 and a drain of 160, the first array is
            // copied whole, 60 samples come from the second, and its last 40 go back to the front.
            if (inBuf.length <= remainedSamples) {
                System.arraycopy(inBuf, 0, outBuf, offset, inBuf.length);
                offset += inBuf.length;
            } else {
                System.arraycopy(inBuf, 0, outBuf, offset, remainedSamples);
                offset = numSamplesToDrain;
                short[] inNew = new short[inBuf.length - remainedSamples];
                System.arraycopy(inBuf, remainedSamples, inNew, 0, inBuf.length - remainedSamples);
                // Putting the leftover at the front keeps the sample order for the next drain.
                buf.addFirst(inNew);
            }
        }
        return outBuf;
    }
}
