/*
 * Defines the public text-to-speech engine API: constants for frequencies, genders, languages and
 * voices, listener callbacks, abstract operations for loading models, tuning output and generating
 * speech, and static factories. Each factory returns a VocalizerImpl and defaults to the
 * VOCALIZER_EXPRESSIVE engine when none is named. generateTts returns a TtsAudioSource, which
 * drives the TtsListener callbacks as audio is produced and consumed.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.List;

public abstract class Vocalizer {
    /**
     * Both flags copy the libraryLoaded fields of the two native implementation classes, read once
     * when Vocalizer is initialized.
     */
    public static final boolean LOAD_NATIVE_VFA_LIBRARY_SUCCESS = NativeVocalizerAutomotiveImpl.libraryLoaded;
    public static final boolean LOAD_NATIVE_VEX_LIBRARY_SUCCESS = NativeVocalizerExpressiveImpl.libraryLoaded;

    /**
     * Sample rates in kHz. VocalizerConfig's rate check passes exactly these five values, with 0
     * leaving the rate unspecified.
     */
    public static final class Frequencies {
        public static final int FREQ_11KHZ = 11;
        public static final int FREQ_16KHZ = 16;
        public static final int FREQ_22KHZ = 22;
        public static final int FREQ_8KHZ = 8;
        public static final int UNKNOWN = 0;
    }

    public enum Engine {
        VOCALIZER_EXPRESSIVE,
        @Deprecated
        VOCALIZER_FOR_AUTOMOTIVE
    }

    /**
     * VocalizerConfig's gender check passes only 0, 1 and 2, and a config defaults to 0 when no
     * gender is given.
     */
    public static final class Genders {
        public static final int FEMALE = 2;
        public static final int MALE = 1;
        public static final int UNKNOWN = 0;
    }

    /**
     * An empty subclass that exposes LanguageRegistry's constants publicly, for example
     * Vocalizer.Languages.GERMAN.
     */
    public static final class Languages extends LanguageRegistry {
    }

    public interface LoadListener {
        void onLoaded(Vocalizer vocalizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(Vocalizer vocalizer);
    }

    public interface ResourceLoadListener {
        void onLoaded(Vocalizer vocalizer, boolean success);
    }

    public interface ResourceReleaseListener {
        void onReleased(Vocalizer vocalizer);
    }

    /**
     * TtsAudioSource calls these as follows: generation started on startGeneration; streaming
     * started when the sink takes its first chunk; streaming finished when a sink that had taken
     * chunks disconnects; generation finished on close, with completed true only for close(true).
     */
    public interface TtsListener {
        void ttsGenerationFinished(String text, Object userObject, Vocalizer vocalizer, boolean completed);

        void ttsGenerationStarted(String text, Object userObject, Vocalizer vocalizer);

        void ttsStreamingFinished(String text, Object userObject, Vocalizer vocalizer);

        void ttsStreamingStarted(String text, Object userObject, Vocalizer vocalizer);
    }

    public static final class Voices extends VocalizerVoices {
    }

    public abstract void cancelTts();

    public abstract void enableVerboseAndroidLogging(boolean enable);

    public abstract AudioType getAudioType();

    public abstract List<VocalizerLanguage> getAvailableLanguages(int freqKhz);

    public abstract List<VocalizerModelInfo> getAvailableModels();

    public abstract List<VocalizerModelInfo> getAvailableModels(int freqKhz);

    public abstract List<VocalizerVoice> getAvailableVoices(int freqKhz);

    public abstract List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage vocalizerLanguage);

    public abstract void load(VocalizerConfig vocalizerConfig);

    public abstract void load(VocalizerConfig vocalizerConfig, LoadListener loadListener);

    public abstract void loadResource(String resourceName, String resourcePath, ResourceLoadListener resourceLoadListener);

    public abstract void release();

    public abstract void release(ReleaseListener releaseListener);

    public abstract void releaseResource(String resourceName, ResourceReleaseListener resourceReleaseListener);

    public abstract void setAudioChunkBufferCount(int count);

    public abstract void setAudioChunkSize(int chunkSize);

    public abstract void setTtsPitch(int pitch);

    public abstract void setTtsSpeed(int speed);

    public abstract void setTtsVolume(int volume);

    public abstract TtsAudioSource generateTts(String text, TtsListener ttsListener, Object userObject);

    public abstract TtsAudioSource generateTts(Data.Dictionary dictionary, TtsListener ttsListener, Object userObject);

    public static Vocalizer createVocalizer(FileManager fileManager) {
        return new VocalizerImpl(Engine.VOCALIZER_EXPRESSIVE, fileManager);
    }

    public static Vocalizer createVocalizer(FileManager fileManager, Handler uiHandler) {
        return new VocalizerImpl(Engine.VOCALIZER_EXPRESSIVE, fileManager, uiHandler);
    }

    public static Vocalizer createVocalizer(Engine engineType, FileManager fileManager) {
        return new VocalizerImpl(engineType, fileManager);
    }

    public static Vocalizer createVocalizer(Engine engineType, FileManager fileManager, Handler uiHandler) {
        return new VocalizerImpl(engineType, fileManager, uiHandler);
    }
}
