package com.ixnotec.dragon.toolkit.recognizer.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.recognizer.IRecognizer;

/**
 * Creates Vocon recognizers.
 */

public abstract class VoconRecognizer implements IRecognizer
{
    /**
     * Instantiates a Vocon recognizer.
     *
     * @param fileManager
     *            The file manager or file group to use for loading all Vocon models.
     * @param handler
     *            - A handler from the app thread to be used by all calls into the recognizer and subsequent callbacks.
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileManager, Handler handler)
    {
        // The given handler is used for the recognizer's work. This overload leaves the worker
        // thread to the caller.
        return new VoconRecognizerImpl(fileManager, handler);
    }

    /**
     * Instantiates a Vocon recognizer.
     *
     * @param fileManager
     *            - The file manager or file group to use for loading all Vocon models.
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileManager)
    {
        // Passes a null handler, so the implementation uses, and counts itself on, a shared worker
        // thread.
        return new VoconRecognizerImpl(fileManager);
    }

    /**
     * Initializes the Vocon recognizer with the provided configuration. <br/>
     * The listener is called when the initialization is done.
     * 
     * @param config
     *            - The configuration of Vocon recognizer.
     * @param listener
     *            - A callback listener for this method invocation.
     */
    abstract public void initialize(VoconConfig config, InitializeListener listener);

    /**
     * Initializes the Vocon recognizer with the provided configuration.
     * 
     * @param config
     *            - The configuration of Vocon recognizer.
     */
    abstract public void initialize(VoconConfig config);

    /**
     * Adds the context specified by this ID to the recognizer.
     * 
     * @param contextId
     *            The ID of the context to add to the recognizer.
     * @return True if successful, false if an error occurs.
     */
    abstract public boolean addVoconContext(String contextId);

    /**
     * Removes all contexts from the recognizer.
     * 
     * @return True if successful, false if an error occurs.
     */
    abstract public boolean removeVoconContext();

    /**
     * In VoconRecognizerImpl each call counts one more user of the shared thread. release() takes
     * back only one count, and only when no handler was given.
     */
    abstract protected Handler getWorkerThreadHandler();

    /**
     * Sample rates in Hz.
     */
    public static final class Frequencies
    {
        /**
         * The 16kHz frequency.
         */
        public static final int FREQ_16KHZ = 16000;
    }

    /**
     * Language name constants for the Vocon recognizer.
     */
    public static final class Languages extends AcModPatterns
    {
    }

}
