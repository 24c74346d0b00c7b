package com.ixnotec.dragon.toolkit.nvsl;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.List;

/**
 * <p>
 * The NVSLIdentifier class is the main interface to Nuance Voice Print Services, providing APIs for
 * building and using an NVSL identification system.
 * </p>
 */
public abstract class NVSLIdentifier {
    /**
     * Value used to indicate whether the NVSLIdentifier native library was loaded successfully or
     * not. if the library was loaded successfully, then this value will be set to true.
     */
    public static final boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeNVSLImpl.libraryLoaded;

    /**
     * Loads the NVSL engine without a listener.
     * 
     * @param config
     *            The configuration instructions for the NVSL engine.
     * @see NVSLConfig
     */
    public abstract void initialize(NVSLConfig config);

    /**
     * Loads the NVSL engine.
     * 
     * @param config
     *            The configuration instructions for the NVSL engine.
     * @param listener
     *            A listener which will be notified when the engine has been loaded.
     * @see InitializeListener
     * @see NVSLConfig
     */
    public abstract void initialize(NVSLConfig config, InitializeListener listener);

    /**
     * Releases NVSL engine from memory.
     */
    public abstract void release();

    /**
     * Releases NVSL engine from memory.
     * 
     * @param listener
     *            A listener which will be notified when the engine has been released.
     * @see ReleaseListener
     */
    public abstract void release(ReleaseListener listener);

    /**
     * Stops the ongoing recognition (enrollment, adaptation or identification).
     * 
     * @see ResultListener
     * @see EnrollmentListener
     */
    public abstract void stopListening();

    /**
     * Cancels all ongoing or scheduled operations.
     * 
     * @see ReleaseListener
     * @see InitializeListener
     */
    public abstract void cancel();

    /**
     * Starts the enrollment operation for the specified voiceprint.
     * <p>
     * A call to {@link #stopListening()} will stop the enrollment operation.
     * </p>
     * 
     * @param audioSrc
     *            The audio source to read from.
     * @param voiceprint
     *            The voiceprint to enroll.
     * @param sigListener
     *            A signal listener instance, which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance, which will be notified when the enrollment is complete or
     *            when an error has occured.
     * @see SignalListener
     * @see EnrollmentListener
     */
    public abstract void startEnrollment(AudioSource<AudioChunk> audioSrc, NVSLVoiceprint voiceprint,
            SignalListener sigListener, EnrollmentListener listener);

    /**
     * Starts the adaptation operation for the specified voiceprint.
     * <p>
     * A call to {@link #stopListening()} will stop the adaptation operation.
     * </p>
     * 
     * @param audioSrc
     *            The audio source that will be used to get the incoming audio.
     * @param voiceprint
     *            The voiceprint to adapt.
     * @param sigListener
     *            A signal listener instance which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance which will be notified when the adaptation is complete or when
     *            an error has occured.
     * @see SignalListener
     * @see EnrollmentListener
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audioSrc, NVSLVoiceprint voiceprint,
            SignalListener sigListener, EnrollmentListener listener);

    /**
     * Starts the identification operation on a list of voiceprints.
     * 
     * @param audioSrc
     *            The audio source to read from.
     * @param voiceprints
     *            A set of voiceprints to identify from.
     * @param sigListener
     *            A signal listener instance which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance which will be notified when the identification is complete and
     *            when an error occurs.
     * @deprecated Use the variant that takes an {@link IdentifyParam}.
     * @see SignalListener
     * @see ResultListener
     */
    @Deprecated
    public abstract void startIdentification(AudioSource<AudioChunk> audioSrc, List<NVSLVoiceprint> voiceprints,
            SignalListener sigListener, ResultListener listener);

    /**
     * Starts the identification operation on a group.
     * 
     * @param audioSrc
     *            The audio source to read from.
     * @param group
     *            A group to identify from.
     * @param sigListener
     *            A signal listener instance which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance which will be notified when the identification is complete.
     * @deprecated Use the variant that takes an {@link IdentifyParam}.
     * @see SignalListener
     * @see ResultListener
     */
    @Deprecated
    public abstract void startIdentification(AudioSource<AudioChunk> audioSrc, NVSLGroup group,
            SignalListener sigListener, ResultListener listener);

    /**
     * Starts the identification operation on a list of voiceprints.
     * 
     * @param audioSrc
     *            The audio source to read from.
     * @param voiceprints
     *            A set of voiceprints to identify from.
     * @param identifyParam
     *            A set of identify param.
     * @param sigListener
     *            A signal listener instance which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance which will be notified when the identification is complete and
     *            when an error occurs.
     * @see SignalListener
     * @see ResultListener
     */
    public abstract void startIdentification(AudioSource<AudioChunk> audioSrc, List<NVSLVoiceprint> voiceprints,
            IdentifyParam identifyParam, SignalListener sigListener, ResultListener listener);

    /**
     * Starts the identification operation on a group.
     * 
     * @param audioSrc
     *            The audio source to read from.
     * @param group
     *            A group to identify from.
     * @param identifyParam
     *            A set of identify param.
     * @param sigListener
     *            A signal listener instance which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance which will be notified when the identification is complete.
     * @see SignalListener
     * @see ResultListener
     */
    public abstract void startIdentification(AudioSource<AudioChunk> audioSrc, NVSLGroup group,
            IdentifyParam identifyParam, SignalListener sigListener, ResultListener listener);

    /**
     * Starts the language detection.
     * 
     * @param audioSrc
     *            The audio source to read from.
     * @param sigListener
     *            A signal listener instance which will be notified when there is an update on the
     *            signal.
     * @param listener
     *            A listener instance which will be notified when the language detection is
     *            complete.
     * @see SignalListener
     * @see ResultListener
     */
    public abstract void startLanguageDetection(AudioSource<AudioChunk> audioSrc, SignalListener sigListener,
            ResultListener listener);

    /**
     * Creates a new group.
     * 
     * @param groupName
     *            Group name
     * @param listener
     *            GroupListener instance which will be called when the group is created or when the
     *            operation fails.
     * @see NVSLIdentifier.GroupListener
     */
    public abstract void createGroup(String groupName, GroupListener listener);

    /**
     * Deletes the specified group from the engine.
     * 
     * @param group
     *            The group to delete.
     * @param listener
     *            GroupListener instance which will be called when the group is deleted or when the
     *            operation fails.
     * @see NVSLIdentifier.GroupListener
     */
    public abstract void deleteGroup(NVSLGroup group, GroupListener listener);

    /**
     * Saves the specified group.
     * 
     * @param group
     *            The group to save / update.
     * @param listener
     *            GroupListener instance which will be called when the group is updated or when the
     *            operation fails.
     * @see NVSLIdentifier.GroupListener
     */
    public abstract void saveGroup(NVSLGroup group, GroupListener listener);

    /**
     * To enable/disable logging message in Android logcat.
     * 
     * @param enabled
     *            Enable/disable verbose logging
     */
    public abstract void enableVerboseAndroidLogging(boolean enabled);

    /**
     * Creates an NVSLIdentifier instance.
     * 
     * @param base
     *            The FileManager to be used as file system base.
     * @param handler
     *            A handler instance to use for performing operations on the specified thread.
     * @return a new NVSLIdentifier instance.
     */
    public static NVSLIdentifier createNVSLIdentifier(FileManager base, Handler handler) {
        // Each call builds a new, separate SharedThreadNVSLIdentifier; nothing here caches or shares
        // instances. The handler is passed through so that operations run on that handler's
        // thread, as the parameter doc states. Callers that need results on a specific thread
        // should use this variant rather than the one without a handler.
        return new SharedThreadNVSLIdentifier(base, handler);
    }

    /**
     * Creates an NVSLIdentifier instance.
     * 
     * @param base
     *            The FileManager to be used as file system base.
     * @return a new NVSLIdentifier instance.
     */
    public static NVSLIdentifier createNVSLIdentifier(FileManager base) {
        // This variant takes no handler, so the choice of thread is left to SharedThreadNVSLIdentifier.
        // Like the other factory, it returns a fresh instance on every call, so two calls never
        // share engine state.
        return new SharedThreadNVSLIdentifier(base);
    }

    /**
     * Callback interface that is notified on resolution of
     * {@link NVSLIdentifier#initialize(NVSLConfig, InitializeListener)} call.
     */
    public static interface InitializeListener {
        /**
         * Notifies that the NVSLIdentifier has been loaded.
         * 
         * @param id
         *            the loaded NVSLIdentifier
         * @param success
         *            if the NVSLIdentifier was loaded successfully
         */
        public void onLoaded(NVSLIdentifier id, boolean success);
    }

    /**
     * Callback interface that is notified when {@link NVSLIdentifier#release(ReleaseListener)} is
     * complete.
     */
    public static interface ReleaseListener {
        /**
         * Notifies that the NVSLIdentifier has been released.
         * 
         * @param idInstance
         *            the NVSLIdentifier instance.
         */
        void onReleased(NVSLIdentifier idInstance);
    }

    /**
     * Callback interface that is notified on resolution of enrollment operation call.
     */
    public static interface EnrollmentListener {
        /**
         * Notifies that the enrollment operation has completed successfully.
         */
        public void onComplete();

        /**
         * Notifies that the enrollment operation has stopped due to errors.
         * 
         * @param error
         *            an error encountered during the enrollment
         */
        public void onError(NVSLError error);
    }

    /**
     * Callback interface that is notified on receiving updates about the audio signal.
     */
    public static interface SignalListener {
        /**
         * Notifies the listener of current status of audio.
         * 
         * @param info
         *            the audio status.
         */
        public void onUpdate(NVSLAudioInfo info);
    }

    /**
     * Callback interface that is notified on resolution of identification operation call.
     */
    public static interface ResultListener {
        /**
         * Notifies that a result is available.
         * 
         * @param result
         *            a complete or partial result instance.
         * @see NVSLResult
         */
        void onResult(NVSLResult result);

        /**
         * Notifies that the operation stopped because of an error. Both startIdentification and
         * startLanguageDetection report through ResultListener, so this can come from either kind
         * of operation.
         */
        void onError(NVSLError error);
    }

    /**
     * Callback to be notified when a group admin op has finished.
     * 
     * @see NVSLGroup
     */
    public static interface GroupListener {
        /**
         * To notify the group admin op has finished.
         * 
         * @param group
         *            The NVSLGroup instance.
         * @param success
         *            Determines whether admin op is successful
         * @see NVSLGroup
         */
        public void onDone(NVSLGroup group, boolean success);
    }
}
