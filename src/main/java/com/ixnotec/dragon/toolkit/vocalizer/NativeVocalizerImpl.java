/*
 * Wraps a native text-to-speech engine through JNI, keeping at most one engine handle plus the
 * handles of resources loaded into it. create() releases any earlier engine, then builds a new one
 * with a callback. The callback copies each block of samples into an AudioChunk tagged with the
 * current audioType and passes it to the listener that the latest speak() installed. create() then
 * maps the engine's reported frequency to a PCM-16 AudioType. Resource, speak and cancel calls act
 * only while the handle is nonzero. release() frees every resource before it destroys the engine.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NativeVocalizerImpl implements NativeVocalizer{

    /**
     * Maps each resource name to its native handle. Entries exist only while an engine does,
     * because release() frees and clears all of them.
     */
    private final HashMap<String, Long> loadedResources;
    private final FileManager fileManager;
    /**
     * The native engine pointer. A value of 0 means there is no engine, and every native call that
     * needs a handle is guarded on it.
     */
    private long vocalizerHandle;
    /**
     * Stays null until create() succeeds. The output callback reads it when it wraps samples, so
     * chunks carry the format of the current engine.
     */
    private AudioType audioType;
    /**
     * Written by speak() and read on each callback. When it is null, the engine's output is
     * dropped.
     */
    private SpeakListener speakListener;

    static {
        // Runs once, when the class is initialized, so every native method below is bound before
        // first use.
        System.loadLibrary("dmt_vocalizer");
    }
    NativeVocalizerImpl(FileManager fileManager) {
        this.fileManager = fileManager;
        loadedResources = new HashMap<String, Long>();
    }

    @Override
    public final boolean loadModels(List<VocalizerModelJni> modelNames) {
        // Needs no engine handle. The native call fills modelNames, and the result is true only
        // for Status.OK.
        return (getVocalizerModels(this.fileManager, modelNames) == Status.OK);
    }

    @Override
    public final boolean loadResource(String name, String data) {
        // A duplicate name is rejected before any native call, so an existing handle is never
        // overwritten in the map.
        if (loadedResources.containsKey(name)) {
            Logger.warn(this, "This resource is already loaded.");
            return false;
        }
        boolean success = false;
        if (vocalizerHandle != 0) {
            // A one-element array serves as an out-parameter that the native side fills with the
            // new resource handle.
            long[] handlePtr = new long[1];
            int status = vocalizerLoadResource(vocalizerHandle, name, data, handlePtr);
            // A zero handle counts as failure even when the status is OK, so the map never stores
            // 0.
            if ((status == Status.OK) && (handlePtr[0] != 0)) {
                loadedResources.put(name, handlePtr[0]);
                success = true;
            }
            else {
                Logger.warn(this, "Unable to load resource (error status = "+status+").");
            }
        }
        return success;
    }

    @Override
    public final void releaseResource(String name) {
        // With no engine this is a no-op. Resources cannot outlive the engine anyway, since
        // release clears them.
        if (vocalizerHandle != 0) {
            // remove() returns null for a name that is unknown or was already released. That case
            // only logs and makes no native call.
            Long resourceHandle = loadedResources.remove(name);
            if (resourceHandle != null) {
                vocalizerReleaseResource(vocalizerHandle, resourceHandle);
            }
            else {
                Logger.warn(this, "The vocalizer resource was never loaded or has already been released: "+name);
            }
        }
    }

    @Override
    public final AudioType create(String language, String voice, int frequency, int gender) {
        // Any previous engine and its resources are released first. audioType is reset so every
        // failure path below returns null. gender is not used by this engine.
        release();
        audioType = null;
        // An engine is built only if the language or the voice is non-empty. If both are null or
        // empty, the method returns null and leaves no engine.
        if (((language != null) && (language.length() > 0)) || ((voice != null) && (voice.length() > 0))) {
            long[] handlePtr = new long[1];
            int status = vocalizerCreate(handlePtr, fileManager, language, voice, frequency,
                    new OutputDeviceListener() {
                        @Override
                        public final void notify(short[] samples, boolean isFinal) {
                            if (speakListener != null) {
                                AudioChunk audioChunk = null;
                                if ((samples != null) && (samples.length > 0)) {
                                    // The chunk wraps a fresh copy rather than the array that came
                                    // from native code. Null or empty samples give a null chunk,
                                    // which is still forwarded with isFinal.
                                    final short[] newSamples = new short[samples.length];
                                    System.arraycopy(samples, 0, newSamples, 0, newSamples.length);
                                    audioChunk = new AudioChunk(audioType, newSamples);
                                }
                                speakListener.onNewChunk(audioChunk, isFinal);
                            }
                        }

                    });

            if ((status == Status.OK) && (handlePtr[0] != 0)) {
                vocalizerHandle = handlePtr[0];
                // The rate is taken from the created engine, not from the requested frequency
                // argument. For example, FREQ_22KHZ gives PCM_16 at 22050 Hz.
                switch (vocalizerGetAudioFrequency(vocalizerHandle)) {
                    case Vocalizer.Frequencies.FREQ_8KHZ:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 8000);
                        break;
                    case Vocalizer.Frequencies.FREQ_11KHZ:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 11025);
                        break;

                    case Vocalizer.Frequencies.FREQ_16KHZ:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 16000);
                        break;

                    case Vocalizer.Frequencies.FREQ_22KHZ:
                        audioType = new AudioType(AudioType.Encoding.PCM_16, 22050);
                        break;

                    default:
                        Logger.error(this, "Unable to create native Vocalizer (invalid model frequency).");
                        // For an unrecognised rate, the engine is destroyed and the handle zeroed.
                        // audioType stays null, and later calls do nothing.
                        vocalizerDestroy(vocalizerHandle);
                        vocalizerHandle = 0;
                        break;
                }
            }
            else {
                Logger.error(this, "Unable to create native Vocalizer (error status = "+status+").");
            }
        }
        return audioType;
    }

    @Override
    public final boolean speak(String text, boolean htsMode, int speed, int volume, int pitch, int bufferLen, SpeakListener listener) {
        boolean success = false;
        if (vocalizerHandle != 0) {
            // The listener is replaced on each call, so chunks from the engine go to the most recent
            // caller. This engine takes no htsMode or buffer length; the bitRate slot carries the pitch.
            speakListener = listener;
            // Without an engine, the listener is not replaced and the method returns false.
            success = (vocalizerSpeak(vocalizerHandle, text, speed, pitch, volume) == Status.OK);
        }
        return success;
    }


    @Override
    public final void cancel() {
        if (vocalizerHandle != 0) {
            vocalizerCancel(vocalizerHandle);
        }

    }

    @Override
    public final void release() {
        if (vocalizerHandle != 0) {
            // Each resource is freed while the engine handle is still valid, because the native
            // release takes that handle. The engine is destroyed only after the map is cleared.
            for (Map.Entry<String, Long> entry : loadedResources.entrySet()) {
                vocalizerReleaseResource(vocalizerHandle, entry.getValue());

            }
            loadedResources.clear();
            vocalizerDestroy(vocalizerHandle);
            vocalizerHandle = 0;
        }
    }

    @Override
    public final void setVerboseLogging(boolean enable) {
        // this engine has no verbose logging switch
    }

    /**
     * Passed to vocalizerCreate, and invoked from native code with each block of output samples.
     */
    public interface OutputDeviceListener {
        void notify(short[] samples, boolean isFinal);
    }

    /**
     * Only OK is tested here. Any other code is just logged as a failure.
     */
    public class Status {
        public static final int OK = 0;
        public static final int OOM = 1;
        public static final int INVALID_MODEL = 2;
        public static final int FILE_ERROR = 3;
        public static final int OTHER_ERROR = 4;
    }

    public native int getVocalizerModels(FileManager fileManager, List<VocalizerModelJni> modelNames);

    /**
     * Each long[] parameter is a one-element array that the native side fills with the new handle.
     */
    public native int vocalizerCreate(long[] vocalizerHandle, FileManager fileManager, String language, String voice,
                                      int frequency, OutputDeviceListener listener);

    public native int vocalizerLoadResource(long vocalizerHandle, String name, String data, long[] resourceHandle);

    public native int vocalizerSpeak(long vocalizerHandle, String text, int speed, int pitch, int volume);

    public native int vocalizerGetAudioFrequency(long vocalizerHandle);

    public native void vocalizerDestroy(long vocalizerHandle);

    public native void vocalizerReleaseResource(long vocalizerHandle, long resourceHandle);

    public native void vocalizerCancel(long vocalizerHandle);
}
