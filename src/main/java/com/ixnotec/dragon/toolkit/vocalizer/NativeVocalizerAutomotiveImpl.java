package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the native Vocalizer object.
 * 
 * This class is an implementation of the NativeVocalizer interface backed by the "dmt_vfa" native library.
 */
class NativeVocalizerAutomotiveImpl implements NativeVocalizer {
    
    /**
     * Vocalizer status return values
     */
    public class Status {
        /**
         * Native status codes. Only OK is treated as success.
         */
        public static final int OK            = 0;
        public static final int OOM           = 1;
        public static final int INVALID_MODEL = 2;
        public static final int FILE_ERROR    = 3;
        public static final int OTHER_ERROR   = 4;
    }
    
    /** Interface to implement to receive audio data from the JNI layer. */
    public interface OutputDeviceListener {
        /**
         * Called by JNI when a chunk of TTS audio is received
         * @param samples     The TTS samples; possibly null if no audio samples in the current buffer
         * @param lastChunk   true if this is the last audio chunk for current TTS
         */
        public void notify(short[] samples, boolean lastChunk);
    }
    
    /**
     * Destroy a previously allocated native Vocalizer object
     * @handle      [in]: The handle to the native Vocalizer object
     */
    public native void vocalizerDestroy(long handle);
    
    /**
     * Allocate and initialize a native Vocalizer object
     * @handle      [out]: The handle to the native Vocalizer object
     * @filemgr     [in] : The native Vocalizer file manager
     * @lang        [in] : The desired language
     * @voice       [in] : The desired voice
     * @quality     [in] : The desired quality
     * @listener    [in] : The listener that will handle audio data
     * @return Status
     */
    public native int vocalizerCreate(long handle[], FileManager filemgr,
                                      String lang, String voice, int quality,
                                      OutputDeviceListener listener);
    
    /**
     * Retrieve the installed Vocalizer models
     * @filemgr     [in] : The native Vocalizer file manager
     * @voices      [out]: The list of installed voices (destination)
     * @return Status
     */
    public native int getVocalizerModels(FileManager filemgr, List<VocalizerModelJni> voices);
    
    /**
     * Start a Text-to-Speech operation. Audio data will be produced asynchronously
     * by the TTS engine and sent to the OutputDeviceListener listener
     * @handle      []: The handle to the native Vocalizer object
     * @txt         [in]: Text to speak
     * @speed       [in]: Speed rate
     * @bit_rate    [in]: Output bit rate
     * @buffer_len  [in]: Output buffer size (milliseconds) for the OutputDeviceListener.notify() callback
     * @return Status
     */
    public native int vocalizerSpeak(long handle, String txt, int speed, int bit_rate, int buffer_len);

    /**
     * Halt previously initiated Text-to-Speech operation
     * @handle      [in]: The handle to the native Vocalizer object
     * @return None
     */
    public native void vocalizerCancel(long handle);
    
    /**
     * Return the model's audio frequency for detecting source sample rate
     * @param handle    [in]: The handle to the native Vocalizer object
     * @return int (the frequency in kHz)
     */
    public native int vocalizerGetAudioFrequency(long handle);
    
    /**
     * Writes the resource handle into resHandle[0]. A zero handle is treated as failure even when
     * the status is OK.
     */
    public native int vocalizerLoadResource(long handle, String resource, String name, long[] resHandle);
    
    public native void vocalizerReleaseResource(long handle, long resHandle);
    
    public native void vocalizerEnableVerboseLogging(boolean enable);

    /** Used to flag whether native libraries are loaded successfully or not */
    static boolean libraryLoaded = true;

    static {
        // A missing library leaves libraryLoaded false instead of failing class initialization.
        // Any native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("dmt_vfa");
        } catch (UnsatisfiedLinkError e) {
            // Signal that native libraries were not loaded successfully
            libraryLoaded = false;
        }
    }
    
    /** The "file manager" that will handle file loading and access */
    private final FileManager fileManager;
    
    /** The handle to the native vocalizer object */
    private long handle;
    
    /** Mapping from resource names to their handles */
    private final HashMap<String, Long> resourceHandles;
    
    /** The audio type produced by the native vocalizer */       
    private AudioType audioType;
    
    /** The listener that will receive processed audio data */
    private SpeakListener listener;
    
    /** The output buffer to accumulate audio in */
    private short[] outputBuffer;
    
    /** The target number of samples for the final AudioChunk */
    private int outputTarget;
    
    /** The current number of samples accumulated for the AudioChunk being built */
    private int outputFill;
    
    /**
     * Constructs a vocalizer.
     * @param fileManager the file manager to supply the data files.
     */
    NativeVocalizerAutomotiveImpl(FileManager fileManager) {
        // No native object exists until create() succeeds, so handle stays 0 until then.
        this.fileManager = fileManager;
        this.resourceHandles = new HashMap<String, Long>();
    }
    
    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#loadModels(java.util.List)
     */
    public final boolean loadModels(List<VocalizerModelJni> models) {
        // Fills the caller's list. Returns true only for Status.OK.
        return (getVocalizerModels(fileManager, models) == Status.OK);
    }
    
    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#create(java.lang.String, java.lang.String, int, int)
     */
    public final AudioType create(String lang, String voice, int quality, int gender) {
        // Release previous native vocalizer handle
        release();
        
        // Create native vocalizer object
        audioType = null;
        // An engine is created only if lang or voice is non-empty. Otherwise null is returned and
        // handle stays 0 from release(). gender is ignored in this implementation.
        if ((lang != null && lang.length() > 0) || (voice != null && voice.length() > 0)) {
            long[] tmpHandle = new long[1];
            // Regroups native buffers into chunks of outputBuffer.length samples, the size set by
            // speak().
            int status = vocalizerCreate(tmpHandle, fileManager, lang, voice, quality, new OutputDeviceListener() {
                public void notify(short[] samples, boolean lastChunk) {
                    boolean bufferFull = false;
                    // Index of the first sample that did not fit into the buffer
                    int remainder = 0;
                    
                    // Accumulate buffer until full or last chunk
                    if (samples != null) {
                        // Copies until the buffer is full. remainder is the index of the first
                        // sample that did not fit. For example, with a 160-sample buffer holding
                        // 150 and 30 new samples, 10 are copied, remainder is 10, a 160-sample
                        // chunk is sent and 20 samples carry over. A buffer that is filled exactly
                        // is sent only when the next sample arrives.
                        for (int i = 0; i < samples.length && !bufferFull; i++) {
                            if (outputFill < outputBuffer.length) {
                                outputBuffer[outputFill++] = samples[i];
                            } else {
                                bufferFull = true;
                                remainder = i;
                            }
                        }
                    }
                    
                    // The last chunk is always sent, even if it is partial or empty.
                    if (bufferFull || lastChunk) {
                        // The samples are copied because outputBuffer is reused for the next
                        // chunk.
                        short[] chunkSamples = new short[outputFill];
                        System.arraycopy(outputBuffer, 0, chunkSamples, 0, chunkSamples.length);
                        AudioChunk c = new AudioChunk(audioType, chunkSamples);
                        
                        // Reset buffer and add remaining samples if necessary
                        outputFill = 0;
                        if (samples != null && bufferFull) {
                            for (int i = remainder; i < samples.length; i++) {
                                outputBuffer[outputFill++] = samples[i];
                            }
                        }
                        // With no listener the chunk is dropped, but the buffer is still reset.
                        if (listener != null) {
                            listener.onNewChunk(c, lastChunk && outputFill == 0);
                        }
                        // The samples left over from a last buffer that overflowed go out as the
                        // final chunk.
                        if (lastChunk && outputFill > 0) {
                            notify(null, true);
                        }
                    }
                }
            });
            // A non-OK status or a zero handle counts as failure. handle stays 0, so speak()
            // returns false and create() returns null.
            if (status != Status.OK || tmpHandle[0] == 0) {
                Logger.error(this, "Unable to create native Vocalizer (error status = " + status + ").");
            } else {
                handle = tmpHandle[0];
                // The engine reports a whole kHz value. 11 and 22 map to 11025 Hz and 22050 Hz.
                int freq = vocalizerGetAudioFrequency(handle);
                switch (freq) {
                    case 8:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 8000); // 8   kHz
                        break;
                    case 11:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 11025); // 11  kHz
                        break;
                    case 16:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 16000); // 16  kHz
                        break;
                    case 22:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 22050); // 22  kHz
                        break;
                    // An unsupported rate destroys the new engine and leaves audioType null.
                    default:
                        Logger.error(this, "Unable to create native Vocalizer (invalid model frequency).");
                        vocalizerDestroy(handle);
                        handle = 0;
                }
            }
        }
        return audioType;
    }
    
    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#speak(java.lang.String, boolean, int, int, int, int, com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer.SpeakListener)
     */
    public final boolean speak(String txt, boolean htsMode, int speed, int volume, int bitRate, int bufferLen, SpeakListener listener) {
        // Requires a successful create(). htsMode and volume are not used by this engine.
        if (handle != 0) {
            // Allocate output buffer
            this.listener = listener; 
            // Chunking state is reset before the native call because callbacks use it.
            this.outputFill = 0;
            this.outputTarget = audioType.getSampleCount(bufferLen);
            this.outputBuffer = new short[outputTarget];

            // Speak
            return (vocalizerSpeak(handle, txt, speed, bitRate, bufferLen) == Status.OK);
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#cancel()
     */
    public final void cancel() {
        // Does nothing without an engine.
        if (handle != 0) {
            vocalizerCancel(handle);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#release()
     */
    public final void release() {
        // Resources are released before the engine they were loaded into. The map is cleared so
        // the same targets can be loaded again later.
        if (handle != 0) {
            for (Map.Entry<String, Long> entry : resourceHandles.entrySet()) {
                vocalizerReleaseResource(handle, entry.getValue());
            }
            resourceHandles.clear();
            vocalizerDestroy(handle);
            handle = 0;
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#loadResource(java.lang.String, java.lang.String)
     */
    public final boolean loadResource(String target, String name) {
        // Entries are keyed by target. A second load for the same target is refused whatever the
        // name. Without an engine this returns false with no warning.
        if (resourceHandles.containsKey(target) == false) {
            if (handle != 0) {
                long[] tmpHandle = new long[1];
                int status = vocalizerLoadResource(handle, target, name, tmpHandle);
                if (status == NativeVocalizerAutomotiveImpl.Status.OK && tmpHandle[0] != 0) {
                    resourceHandles.put(target, tmpHandle[0]);
                    return true;
                } else {
                    Logger.warn(this, "Unable to load resource (error status = " + status + ").");
                }
            }
        } else {
            Logger.warn(this, "This resource is already loaded.");
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#releaseResource(java.lang.String)
     */
    public final void releaseResource(String target) {
        // Without an engine this does nothing. release() has already freed every resource.
        if (handle != 0) {
            Long resHandle = resourceHandles.remove(target);
            if (resHandle != null) {
                vocalizerReleaseResource(handle, resHandle);
            } else {
                Logger.warn(this, "The vocalizer resource was never loaded or has already been released: " + target);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocalizer.NativeVocalizer#setVerboseLogging(boolean)
     */
    public final void setVerboseLogging(boolean enabled) {
        // Does not need an engine handle.
        vocalizerEnableVerboseLogging(enabled);
    }
}
