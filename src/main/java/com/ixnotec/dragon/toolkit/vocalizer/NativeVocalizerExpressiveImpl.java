package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.TtsMarker;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the native Vocalizer object.
 * 
 * This class is an implementation of the NativeVocalizer interface backed by
 * the "dmt_vex" native library.
 */
class NativeVocalizerExpressiveImpl implements NativeVocalizer {

    /**
     * Vocalizer status return values
     */
    public class Status {
        /**
         * Native status codes. Only OK is treated as success.
         */
        public static final int OK = 0;
        public static final int OOM = 1;
        public static final int INVALID_MODEL = 2;
        public static final int FILE_ERROR = 3;
        public static final int OTHER_ERROR = 4;
    }

    /** Marker fields that can be queried with vocalizerGetMarkerValue() */
    public class MarkerInfo {
        /**
         * Field selectors for vocalizerGetMarkerValue(). Only SRC_POS and SRC_TEXT_LEN are read
         * here.
         */
        public static final int MRK_INFO = 0;
        public static final int MRK_TYPE = 1;
        public static final int SRC_POS = 2;
        public static final int SRC_TEXT_LEN = 3;
        public static final int DEST_POS = 4;
        public static final int DEST_LEN = 5;
        public static final int PHONEME = 6;
        public static final int MRK_ID = 7;
        public static final int PARAM = 8;
    }

    /** Interface to implement to receive audio data from the JNI layer. */
    public interface OutputDeviceListener {
        /**
         * Called by JNI when a chunk of TTS audio is received
         * 
         * @param samples
         *            The TTS samples; possibly null if no audio samples in the
         *            current buffer
         * @param markers
         *            The markers found in the text that was processed
         * @param lastChunk
         *            true if this is the last audio chunk for current TTS
         */
        public void notify(short[] samples, long[] markers, boolean lastChunk);
    }

    /**
     * Destroy a previously allocated native Vocalizer object
     * 
     * @handle [in]: The handle to the native Vocalizer object
     */
    public native void vocalizerDestroy(long handle);

    /**
     * Allocate and initialize a native Vocalizer object
     * 
     * @handle [out]: The handle to the native Vocalizer object
     * @filemgr [in] : The native Vocalizer file manager
     * @lang [in] : The desired language
     * @voice [in] : The desired voice
     * @quality [in] : The desired quality
     * @listener [in] : The listener that will handle audio data
     * @return Status
     */
    public native int vocalizerCreate(long handle[], FileManager filemgr, String lang, String voice, int quality,
            OutputDeviceListener listener);

    /**
     * Retrieve the installed Vocalizer models
     * 
     * @filemgr [in] : The native Vocalizer file manager
     * @voices [out] : The list of installed voices (destination)
     * @return Status
     */
    public native int getVocalizerModels(FileManager filemgr, List<VocalizerModelJni> voices);

    /**
     * Start a Text-to-Speech operation. Audio data will be produced
     * asynchronously by the TTS engine and sent to the OutputDeviceListener
     * listener
     * 
     * @handle []: The handle to the native Vocalizer object
     * @txt [in]: Text to speak
     * @htsMode [in]: HTS mode flag
     * @speed [in]: Speed rate
     * @volume [in]: Volume rate
     * @bit_rate [in]: Output bit rate
     * @buffer_len [in]: Output buffer size (milliseconds) for the
     *        OutputDeviceListener.notify() callback
     * @return Status
     */
    public native int vocalizerSpeak(long handle, String txt, boolean htsMode, int speed, int volume, int bit_rate,
            int buffer_len);

    /**
     * Halt previously initiated Text-to-Speech operation
     * 
     * @handle [in]: The handle to the native Vocalizer object
     * @return None
     */
    public native void vocalizerCancel(long handle);

    /**
     * Return the model's audio frequency for detecting source sample rate
     * 
     * @param handle
     *            [in]: The handle to the native Vocalizer object
     * @return int (the frequency in kHz)
     */
    public native int vocalizerGetAudioFrequency(long handle);

    /**
     * Reads the field chosen by type from one native marker handle.
     */
    public native int vocalizerGetMarkerValue(long hMarker, int type);

    /**
     * Writes the resource handle into resHandle[0]. A zero handle is treated as failure.
     */
    public native int vocalizerLoadResource(long handle, String resource, String name, long[] resHandle);

    public native void vocalizerReleaseResource(long handle, long resHandle);

    public native void vocalizerEnableVerboseLogging(boolean enable);

    /** Used to flag whether native libraries are loaded successfully or not */
    static boolean libraryLoaded = true;

    static {
        try {
            // A missing library leaves libraryLoaded false instead of failing class
            // initialization. Native calls then throw UnsatisfiedLinkError.
            System.loadLibrary("dmt_vex");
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

    /** Current TTS Text */
    private String text;

    /** The output buffer to accumulate audio in */
    private short[] outputBuffer;

    /** The output markers */
    private ArrayList<TtsMarker> markers;

    /** The target number of samples for the final AudioChunk */
    private int outputTarget;

    /** The current number of samples accumulated for the AudioChunk being built */
    private int outputFill;

    /**
     * Constructs a vocalizer.
     * 
     * @param fileManager
     *            the file manager to supply the data files.
     */
    NativeVocalizerExpressiveImpl(FileManager fileManager) {
        // No native object exists until create() succeeds.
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
        String expVoice = null;

        Logger.info(this, "DEBUG_ADR: init: " + lang + " - " + voice + " - " + quality + " - " + gender);

        /* Try to get the proper voice based on the gender (0: none, 1: male, otherwise female) */
        if (lang != null && gender != 0) {
            // Picks the first installed voice whose language and gender match, ignoring case. If
            // the model query fails or nothing matches, the caller's voice is used.
            List<VocalizerModelJni> loadedVoices = new ArrayList<VocalizerModelJni>();
            if (Status.OK == getVocalizerModels(fileManager, loadedVoices)) {
                for (VocalizerModelJni loadedVoice : loadedVoices) {
                    if(loadedVoice.language.equalsIgnoreCase(lang)) {
                        // 1 selects male. Any other non-zero value selects female.
                        String selectedGender = (gender == 1 ? "male" : "female");
                        if (loadedVoice.gender.equalsIgnoreCase(selectedGender)) {
                            expVoice = loadedVoice.voice;
                            break;
                        }
                    }
                }
            }
        }

        // An engine is created only if lang or voice is non-empty. Otherwise null is returned with
        // handle still 0.
        if ((lang != null && lang.length() > 0) || (voice != null && voice.length() > 0)) {
            long[] tmpHandle = new long[1];
            // A voice chosen by gender overrides the voice argument.
            int status = vocalizerCreate(tmpHandle, fileManager, lang, expVoice != null ? expVoice : voice, quality,
                    new OutputDeviceListener() {
                        // Regroups native buffers into chunks of outputBuffer.length samples and
                        // attaches the markers collected since the previous chunk.
                        public void notify(short[] samples, long[] markerHandles, boolean lastChunk) {
                            boolean bufferFull = false;
                            // Index of the first sample that did not fit into the buffer
                            int remainder = 0;

                            // Accumulate buffer until full or last chunk
                            if (samples != null) {
                                // remainder is the index of the first sample that did not fit. For
                                // example, with a 160-sample buffer holding 150 and 30 new
                                // samples, 20 samples carry over to the next chunk.
                                for (int i = 0; i < samples.length && !bufferFull; i++) {
                                    if (outputFill < outputBuffer.length) {
                                        outputBuffer[outputFill++] = samples[i];
                                    } else {
                                        bufferFull = true;
                                        remainder = i;
                                    }
                                }
                            }
                            if (markerHandles != null) {
                                for (int j = 0; j < markerHandles.length; j++) {
                                    // Marker positions refer to the text passed to speak().
                                    int pos = vocalizerGetMarkerValue(markerHandles[j], MarkerInfo.SRC_POS);
                                    int len = vocalizerGetMarkerValue(markerHandles[j], MarkerInfo.SRC_TEXT_LEN);
                                    TtsMarker tmp = new TtsMarker(text, pos, len);

                                    // Keep only non-empty markers that were not collected yet
                                    if (tmp.len > 0 && markers.contains(tmp) == false) {
                                        markers.add(tmp);
                                    }
                                }
                            }

                            if (bufferFull || lastChunk) {
                                // Filter out collapsed markers
                                List<TtsMarker> correlated = new ArrayList<TtsMarker>();
                                // A marker is kept only if it ends before the next one starts, or
                                // if it is the last. For example, from (0,5), (5,3), (10,2), the
                                // marker (0,5) is dropped because 0+5 is not less than 5. The
                                // result is (5,3), (10,2).
                                for (int j = 0; j < markers.size(); j++) {
                                    TtsMarker t1 = markers.get(j);
                                    TtsMarker t2 = null;

                                    if (j < markers.size() - 1) {
                                        t2 = markers.get(j + 1);
                                    }
                                    if (t2 == null || (t1.start + t1.len) < t2.start) {
                                        correlated.add(t1);
                                    }
                                }

                                // The samples are copied because outputBuffer is reused.
                                short[] chunkSamples = new short[outputFill];
                                System.arraycopy(outputBuffer, 0, chunkSamples, 0, chunkSamples.length);
                                AudioChunk c = new AudioChunk(audioType, chunkSamples,
                                        correlated.toArray(new TtsMarker[0]));

                                // Reset buffer and add remaining samples if necessary
                                outputFill = 0;
                                // Cleared so each marker goes out with only one chunk.
                                markers.clear();
                                if (samples != null && bufferFull) {
                                    for (int i = remainder; i < samples.length; i++) {
                                        outputBuffer[outputFill++] = samples[i];
                                    }
                                }
                                // With no listener the chunk and its markers are dropped.
                                if (listener != null) {
                                    listener.onNewChunk(c, lastChunk && outputFill == 0);
                                }
                                // The samples left over from a last buffer that overflowed go out
                                // as the final chunk.
                                if (lastChunk && outputFill > 0) {
                                    notify(null, null, true);
                                }
                            }
                        }
                    });
            // A non-OK status or a zero handle counts as failure. handle stays 0 and null is
            // returned.
            if (status != Status.OK || tmpHandle[0] == 0) {
                Logger.error(this, "Unable to create native Vocalizer (error status = " + status + ").");
            } else {
                handle = tmpHandle[0];
                // 11 and 22 kHz map to 11025 Hz and 22050 Hz.
                int freq = vocalizerGetAudioFrequency(handle);
                switch (freq) {
                    case 8:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 8000); // 8
                                                                                    // kHz
                        break;
                    case 11:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 11025); // 11
                                                                                     // kHz
                        break;
                    case 16:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 16000); // 16
                                                                                     // kHz
                        break;
                    case 22:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 22050); // 22
                                                                                     // kHz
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
    public final boolean speak(String txt, boolean htsMode, int speed, int volume, int bitRate, int bufferLen,
            SpeakListener listener) {
        // Requires a successful create(). Text, listener, buffer and marker list are set before
        // the native call because the callbacks read them.
        if (handle != 0) {
            // Allocate output buffer
            this.text = txt;
            this.listener = listener;
            this.outputFill = 0;
            this.outputTarget = audioType.getSampleCount(bufferLen);
            this.outputBuffer = new short[outputTarget];
            this.markers = new ArrayList<TtsMarker>();

            // Speak
            return (vocalizerSpeak(handle, txt, htsMode, speed, volume, bitRate, bufferLen) == Status.OK);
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
        // Resources are released before the engine they belong to. The map is cleared so they can
        // be loaded again.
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
        // Keyed by target. A second load for the same target is refused. Without an engine this
        // returns false with no warning.
        if (resourceHandles.containsKey(target) == false) {
            if (handle != 0) {
                long[] tmpHandle = new long[1];
                int status = vocalizerLoadResource(handle, target, name, tmpHandle);
                if (status == NativeVocalizerExpressiveImpl.Status.OK && tmpHandle[0] != 0) {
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
        vocalizerEnableVerboseLogging(enabled);
    }
}
