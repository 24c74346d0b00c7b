/*
 * Binds the voiceprint engine operations to the "dmt_nvsl" native library, which is loaded once
 * when the class is first used. create builds a native instance and gives it one bridge listener
 * whose methods read the audioListener and resultListener fields at call time. Each start method
 * requires a nonzero nativeHandle and then stores its own listeners in those fields, so native
 * callbacks reach the listeners of the most recent start call. A start returns true only when the
 * native call reports Status.OK, and destroy sets the handle back to 0.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.List;

class NativeNVSLImpl implements NativeNVSL {

    /**
     * Read by the bridge listener on every callback and replaced by each start method.
     */
    private NVSLAudioListener audioListener;
    /**
     * Set to null by enrollment, adaptation, consistency check and audio check, so the bridge
     * drops identification results during those operations.
     */
    private NVSLResultListener resultListener;

    /**
     * Handle of the native instance; 0 means none exists, and the start methods refuse to run
     * while it is 0.
     */
    private long nativeHandle;
    private FileManager fileManager;
    /**
     * Set to false only when the static loader fails; the failure is logged rather than thrown.
     */
    static boolean libraryLoaded = true;

    /**
     * Return codes of the native calls; the methods here compare only against OK, so any other
     * value counts as failure.
     */
    public class Status {
        public static final int OK = 0;
        public static final int ARGUMENT_ERROR = 1;
        public static final int MEMORY_ERROR = 2;
        public static final int FILE_ERROR = 3;
        public static final int CALLFLOW_ERROR = 4;
        public static final int SYSTEMCALL_ERROR = 5;
        public static final int HANDLE_ERROR = 6;
        public static final int INTERNAL_ERROR = 7;
        public static final int AUDIO_ERROR = 8;
        public static final int CONF_ERROR = 9;
        public static final int OTHER_ERROR = 10;
    }

    public class TaskType {
        public static final int SPK_ID_TASK = 0;
        public static final int SPK_ENR_TASK = 1;
        public static final int SPK_ID_CALIBRATION_TASK = 2;
        public static final int SPK_SEGME_TASK = 3;

        public static final int MULTI_SPK_ID_TASK = 4;

        public static final int LANGUAGE_ID_TASK = 5;
        public static final int LANGUAGE_ID_PREPROCESSING_TASK = 6;
    }

    /**
     * Callbacks the native library makes into Java; create implements them by forwarding to the
     * current listeners.
     */
    public interface InputDeviceListener {
        void onStartAudio(String audioName);

        void onStopAudio(String audioName);

        void onProcessedAudio(AudioInfoJni audioInfo);

        int onGetAudio(short[] shortarray);

        void onIdentificationResult(ResultJni result);

        void onCanceled();
    }

    // native methods exposed by NVSL native library
    private native int nvslCreate(long[] handle, FileManager fileManager, NVSLConfig config,
            InputDeviceListener inputListener);

    private native void nvslDestroy(long handle);

    private native int nvslStartEnrolling(long handle, String Vp, String audiofiles[], int noise_option);

    private native int nvslStartAdapting(long handle, String inputVp, String outputVp, int timeout);

    private native int nvslStartIdentifying(long handle, String[] Vp, int numSpeakers, int maxAudioDurationMS,
            boolean refineSegments, int noiseOption);

    private native int nvslStartDetectingLanuage(long handle, int audioDurationMS);

    private native void nvslCancel(long handle);

    private native int nvslStartCheckConsistency(long handle, String[] audiofiles, int timeout);

    private native int nvslStartAudioCheck(long handle, int minLeadingSilenceMS, int timeout);

    private native void nvslEnableVerboseLogging(boolean enable);

    static {
        try {
            // Runs once per class load, before any instance exists; the UnsatisfiedLinkError is
            // caught so the class still loads, although calling a native method without the
            // library then throws.
            System.loadLibrary("dmt_nvsl");

        } catch (UnsatisfiedLinkError ex) {
            libraryLoaded = false;
            Logger.error(NativeNVSLImpl.class, "Failed to load native library.", ex);
        }
    }

    public NativeNVSLImpl(FileManager fileManager) {

        this.fileManager = fileManager;
    }

    @Override
    public final boolean create(NVSLConfig config) {
        boolean ok = false;
        // even if the native NVSL already exists, destroy it first
        destroy();

        if (config != null) {
            // The native side writes the new handle into this one-element array.
            long[] handleArray = new long[1];
            int err = nvslCreate(handleArray, fileManager, config, new InputDeviceListener() {

                @Override
                public final void onStartAudio(String name) {
                    if (audioListener != null) {
                        audioListener.onStartAudioPull(name);
                    }
                }

                @Override
                public final void onStopAudio(String name) {

                    if (audioListener != null) {
                        audioListener.onStopAudioPull(name);
                    }
                }

                @Override
                public final void onProcessedAudio(AudioInfoJni audioInfo) {

                    if (audioListener != null) {
                        audioListener.onSignalUpdate(audioInfo);
                    }
                }

                @Override
                public final int onGetAudio(short[] shortarray) {
                    int retval = 0;

                    if (audioListener != null) {
                        AudioChunk audioChunk = audioListener.onGetAudioChunk(shortarray.length);
                        if (audioChunk != null) {
                            retval = audioChunk.audioShorts.length;
                            System.arraycopy(audioChunk.audioShorts, 0, shortarray, 0, retval);
                        }
                    }
                    return retval;
                }

                @Override
                public final void onIdentificationResult(ResultJni result) {
                    if (resultListener != null) {
                        resultListener.onIdentificationResult(result);
                    }
                }

                @Override
                public final void onCanceled() {
                    if (audioListener != null) {
                        audioListener.onCanceled();
                    }
                }

            });
            // Both a zero status and a nonzero handle are required; otherwise nativeHandle is not
            // updated and false is returned. A null config returns false without any native call.
            if (err == Status.OK && handleArray[0] != 0) {
                nativeHandle = handleArray[0];
                ok = true;
            } else {

                Logger.error(this, "Unable to create native NVSL (error status = " + err + ").");
            }
        }
        return ok;
    }

    @Override
    public final void destroy() {
        if (nativeHandle == 0) {
            Logger.warn(this, "Error destroy NVSL: native NVSL does not exist!");
            return;
        }

        nvslDestroy(nativeHandle);
        // Clearing the handle makes later start calls see no instance and refuse to run.
        nativeHandle = 0;

    }

    @Override
    public final boolean startEnrollment(String voiceprintName, List<String> audioFileNames, int noiseOption,
            NVSLAudioListener audioListener) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }

        int count = 1;
        // The asserts only run when assertions are enabled; otherwise a null list throws
        // NullPointerException at toArray.
        assert audioFileNames != null;
        assert !audioFileNames.isEmpty();

        String[] audioFileNamesArray = audioFileNames.toArray(new String[audioFileNames.size()]);

        for (String name : audioFileNamesArray) {
            StringBuilder builder = new StringBuilder();
            builder.append("audio file [").append(count++).append("]: ").append(name);
        }
        // Listeners are installed before the native start, so callbacks triggered by it reach
        // them.
        this.audioListener = audioListener;
        resultListener = null;
        int status = nvslStartEnrolling(nativeHandle, voiceprintName, audioFileNamesArray, noiseOption);
        if (Status.OK == status) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean startAdaptation(String inputVpName, String outputVpName, int timeout,
            NVSLAudioListener audioListener) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }

        this.audioListener = audioListener;
        resultListener = null;
        int status = nvslStartAdapting(nativeHandle, inputVpName, outputVpName, timeout);
        if (Status.OK == status) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean startIdentification(List<String> vps, int numSpeakers, int maxAudioDurationMS,
            boolean refineSegments, int enrollType, final NVSLAudioListener audioListener,
            NVSLResultListener resultListener) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }

        int count = 1;
        assert vps != null;

        // An empty voiceprint list is refused before any listener is installed.
        if (vps.isEmpty()) {
            Logger.warn(this, "To start identification against no voiceprint");
            return false;
        }

        String[] vpArray = vps.toArray(new String[vps.size()]);

        for (String name : vpArray) {
            StringBuilder builder = new StringBuilder();
            builder.append("Voiceprint [").append(count++).append("]: ").append(name);
        }
        this.audioListener = audioListener;
        this.resultListener = resultListener;
        int status = nvslStartIdentifying(nativeHandle, vpArray, numSpeakers, maxAudioDurationMS, refineSegments,
                enrollType);
        if (Status.OK == status) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean startLanguageDetection(int audioDurationMS, NVSLAudioListener audioListener,
            NVSLResultListener resultListener) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting nvsl language detection: native NVSL does not exist.");
            return false;
        }

        this.audioListener = audioListener;
        this.resultListener = resultListener;
        int status = nvslStartDetectingLanuage(nativeHandle, audioDurationMS);
        if (Status.OK == status) {
            return true;
        }
        return false;
    }

    @Override
    public final void setVerboseLogging(boolean enable) {
        // Needs no handle, so it can be called before create.
        nvslEnableVerboseLogging(enable);
    }

    @Override
    public final void cancel() {
        // Does nothing when no native instance exists.
        if (nativeHandle != 0) {
            nvslCancel(nativeHandle);
        }

    }

    @Override
    public final boolean startConsistencyCheck(List<String> audioFileNames, int timeout, NVSLAudioListener audioListener) {
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting nvsl consistency check: native NVSL does not exist.");
            return false;
        }

        // Listeners are replaced before the single-file check below, so even the early return
        // changes them.
        this.audioListener = audioListener;
        resultListener = null;
        
        int count = 0;

        assert audioFileNames != null;
        assert !audioFileNames.isEmpty();
        // With only one file there is nothing to compare, so true is returned without calling the
        // native check.
        if (audioFileNames.size() == 1) {
            Logger.warn(this, "To check consistency based on only one file");
            return true;
        }
        String[] audioFileNamesArray = audioFileNames.toArray(new String[audioFileNames.size()]);

        for (String name : audioFileNamesArray) {
            StringBuilder builder = new StringBuilder();
            builder.append("audio file [").append(count++).append("]: ").append(name);
        }

        int status = nvslStartCheckConsistency(nativeHandle, audioFileNamesArray, timeout);
        if (Status.OK == status) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean startAudioCheck(int timeout, int audioFileter, NVSLAudioListener audioListener) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error starting nvsl audio check: native NVSL does not exist.");
            return false;
        }

        this.audioListener = audioListener;
        this.resultListener = null;
        int status = nvslStartAudioCheck(this.nativeHandle, audioFileter, timeout);
        if (Status.OK == status) {
            return true;
        }
        return false;

    }

}
