package com.ixnotec.dragon.toolkit.edr;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;

/**
 * Embedded dictation recognizer. Only one instance may be loaded at a time; the listeners are
 * called on the thread that created the recognizer.
 */
public abstract class EdrRecognizer {

    /** Loads the engine with the given configuration. */
    public abstract void initialize(EdrConfig config, InitializeListener listener);

    /** Unloads the engine, so that another recognizer may be initialized. */
    public abstract void release(ReleaseListener listener);

    /**
     * Starts recognizing the audio of the source (PCM 16 bits, 16 kHz). A null config keeps the
     * engine's settings.
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, EdrConfig config, RecognitionListener listener);

    /** Stops taking audio and finishes the recognition in progress. */
    public abstract void stopListening();

    /** Drops the recognition in progress. */
    public abstract void cancelRecognition();

    /** Replaces the word sets of the engine with those of the vocabulary and builds them. */
    public abstract void loadUserVocabulary(UserVocabulary userVocab, RebuildListener listener);

    /** Removes all the word sets of the engine. */
    public abstract void clearUserVocabulary(RebuildListener listener);

    public abstract void sleep(AwakeStateListener listener);

    public abstract void wake(AwakeStateListener listener);

    /** Forgets what the engine has learned of the speaker. */
    public abstract void resetSpeakerProfile(ProfileListener listener);

    public interface InitializeListener {
        void onLoaded(EdrRecognizer recognizer, boolean success);

        /** Initialization was refused: active is still loaded. */
        void onInstanceAlreadyLoaded(EdrRecognizer recognizer, EdrRecognizer active);
    }

    public interface ReleaseListener {
        void onRelease(EdrRecognizer recognizer);
    }

    public interface RecognitionListener {
        /** A result; the last one of a recognition is empty and at end of recognition. */
        void onResult(EdrResult result);

        void onError(EdrError error);
    }

    public interface RebuildListener {
        /** The vocabulary is null when the word sets were cleared. */
        void onComplete(UserVocabulary vocabulary);

        void onError(EdrError error);
    }

    public interface ProfileListener {
        void onSpeakerProfileReset();

        void onError(EdrError error);
    }

    public interface AwakeStateListener {
        void onAwaken();

        void onSleeping();

        void onError(EdrError error);
    }
}
