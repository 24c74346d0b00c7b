/*
 * Runs a Vocon engine through a NativeVocon, with most engine calls and all callbacks on one
 * worker handler. Initialize loads the models and context, and sets a flag that a later start
 * checks. Start connects a RecognitionSink to the caller's source and hands it to the engine.
 * Stop, cancel, source closing and dropped frames all post to the worker, and the shared finish
 * step stops the engine, reads or skips the n-best list, disconnects the sink and reports. The
 * flag and the active sink are changed only inside posted runnables, so posts run in the order
 * they are made.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.recognizer.LangModelInfo;
import com.ixnotec.dragon.toolkit.recognizer.NMTLangSpecs;
import com.ixnotec.dragon.toolkit.recognizer.NMTLanguage;
import com.ixnotec.dragon.toolkit.recognizer.NativeModelInfo;
import com.ixnotec.dragon.toolkit.recognizer.RecogError;
import com.ixnotec.dragon.toolkit.recognizer.RecogResult;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * The legacy Vocon recognizer over a NativeVocon. Work and callbacks run on the worker handler. A
 * recognition hands the engine an audio sink connected to the caller's source; the engine takes the
 * audio from it, and its n-best list is read once the audio ends or the caller stops.
 */
abstract class VoconRecognizerBase extends VoconRecognizer {
    final NativeVocon vocon;
    final Handler workerHandler;
    /**
     * Read and written only on the worker handler's thread. activeSink is non-null from a
     * successful engine start until finish, so at most one recognition runs at a time.
     */
    private boolean initialized;
    private RecognitionSink activeSink;

    VoconRecognizerBase(NativeVocon vocon, Handler workerThreadHandler) {
        this.vocon = vocon;
        // getWorkerThreadHandler() counts one user of the shared thread, so it is called only without a handler.
        this.workerHandler = (workerThreadHandler != null) ? workerThreadHandler : getWorkerThreadHandler();
    }

    @Override
    public void initialize(VoconConfig config) {
        initialize(config, null);
    }

    /**
     * A file config names the primary (and secondary) acoustic model; a language config takes the
     * language's 16 kHz model and adds the config's context.
     */
    @Override
    public void initialize(final VoconConfig config, final InitializeListener listener) {
        Checker.checkNotNull("config", config);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // createNative refuses while a handle exists, so a second initialize must destroy
                // the old instance first.
                if (initialized) {
                    vocon.destroyNative();
                }
                // A file config's name is used as a pattern, with ".dat" optional. A language
                // config takes the first 16 kHz model of that language, for example "enu" gives a
                // pattern ending in "_f16(.*)\\.dat".
                final String acMod = (config.getAcModFileName() != null)
                        ? vocon.findFileMatching(config.getAcModFileName())
                        : vocon.findFile(config.getLanguageName(), Frequencies.FREQ_16KHZ);
                final String secondary = (config.getSecondaryFileName() != null)
                        ? vocon.findFileMatching(config.getSecondaryFileName()) : null;
                // A secondary model that is named but not found fails the whole initialize.
                // Short-circuiting means createNative runs only when every lookup succeeded.
                initialized = acMod != null && (secondary != null || config.getSecondaryFileName() == null)
                        && vocon.createNative(acMod, secondary);
                // File configs have a null language and add no context. A language config with
                // context id 7 adds context "7". If that fails, the instance is destroyed so that
                // initialized false always means no native handle.
                if (initialized && config.getLanguageName() != null) {
                    initialized = vocon.addContext(String.valueOf(config.getContextId()));
                    if (!initialized) {
                        vocon.destroyNative();
                    }
                }
                if (listener != null) {
                    listener.onLoaded(VoconRecognizerBase.this, initialized);
                }
            }
        });
    }

    @Override
    public boolean addVoconContext(String contextId) {
        // Called directly on the caller's thread, not posted. It returns false when no native
        // instance exists.
        return vocon.addContext(contextId);
    }

    @Override
    public boolean removeVoconContext() {
        return vocon.deleteContext();
    }

    @Override
    public void startLocalRecognition(final AudioSource<AudioChunk> buffer, final SpeechDetectionListener evtListener,
                                      final ResultListener listener) {
        Checker.checkNotNull("buffer", buffer);
        // Connected at once, so the source keeps every chunk for the engine from now on.
        final RecognitionSink sink = new RecognitionSink(this, listener);
        sink.connectAudioSource(buffer);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new start first cancels any running recognition, whose listener gets
                // ERR_CODE_CANCELED.
                if (activeSink != null) {
                    finish(activeSink, true, RecogError.ERR_CODE_CANCELED);
                }
                // On either failure the sink is disconnected and activeSink stays null, so nothing
                // remains to stop later.
                if (!initialized) {
                    sink.disconnectAudioSource();
                    report(listener, null, RecogError.ERR_CODE_NOT_INITIALIZED);
                } else if (!vocon.startRecognizing(sink, 0)) {
                    sink.disconnectAudioSource();
                    report(listener, null, RecogError.ERR_CODE_CANT_START);
                } else {
                    activeSink = sink;
                }
            }
        });
    }

    @Override
    public void stopLocalRecognition() {
        // -1 means no error: finish reads the engine's result.
        post(null, false, -1);
    }

    @Override
    public void cancelLocalRecognition() {
        post(null, true, RecogError.ERR_CODE_CANCELED);
    }

    /** Ends the recognition of sink (the active one when null), if it is still active. */
    private void post(final RecognitionSink sink, final boolean cancel, final int errorCode) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null sink targets whatever is active. A request from a sink that is no longer
                // active is ignored, so a late close of an old source cannot end a newer
                // recognition.
                if (activeSink != null && (sink == null || sink == activeSink)) {
                    finish(activeSink, cancel, errorCode);
                }
            }
        });
    }

    /** Stops the engine; unless canceled or in error, its n-best list is the result. */
    private void finish(RecognitionSink sink, boolean cancel, int errorCode) {
        // Cleared first, so a stop posted from inside the listener call below finds nothing
        // active.
        activeSink = null;
        vocon.stopRecognizing(cancel);
        RecogResult result = null;
        // Only a plain stop reads the n-best list. A null result, whether empty or failed, becomes
        // ERR_CODE_NO_RESULT.
        if (errorCode == -1) {
            result = vocon.getResult();
            errorCode = (result == null) ? RecogError.ERR_CODE_NO_RESULT : -1;
        }
        sink.disconnectAudioSource();
        report(sink.listener, result, errorCode);
    }

    private static void report(ResultListener listener, RecogResult result, int errorCode) {
        // With a null listener the outcome is dropped. Otherwise there is exactly one onResult or
        // onError per finished recognition.
        if (listener != null) {
            if (result != null) {
                listener.onResult(result);
            } else {
                listener.onError(new RecogError(errorCode));
            }
        }
    }

    @Override
    public void release() {
        release(null);
    }

    @Override
    public void release(final ReleaseListener listener) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancels any running recognition before destroying. Afterwards a start reports
                // ERR_CODE_NOT_INITIALIZED until initialize runs again.
                if (activeSink != null) {
                    finish(activeSink, true, RecogError.ERR_CODE_CANCELED);
                }
                if (initialized) {
                    vocon.destroyNative();
                    initialized = false;
                }
                if (listener != null) {
                    listener.onReleased(VoconRecognizerBase.this);
                }
            }
        });
    }

    @Override
    public List<LangModelInfo> getAvailableModels() {
        // Runs on the caller's thread. Models whose language name matches no entry of
        // ALL_LANGUAGES are dropped, and the first match wins.
        final List<NativeModelInfo> models = new ArrayList<NativeModelInfo>();
        vocon.listModels(models);
        final List<LangModelInfo> result = new ArrayList<LangModelInfo>();
        for (NativeModelInfo model : models) {
            for (NMTLanguage language : NMTLangSpecs.ALL_LANGUAGES) {
                if (language.name.equals(model.getLanguage())) {
                    result.add(new LangModelInfo(language, model.getSampleRate()));
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<LangModelInfo> getAvailableModels(NMTLanguage language) {
        final List<LangModelInfo> result = new ArrayList<LangModelInfo>();
        for (LangModelInfo model : getAvailableModels()) {
            if (model.language.equals(language)) {
                result.add(model);
            }
        }
        return result;
    }

    @Override
    public List<LangModelInfo> getAvailableModels(int frequencyHz) {
        final List<LangModelInfo> result = new ArrayList<LangModelInfo>();
        for (LangModelInfo model : getAvailableModels()) {
            // Exact match in Hz, so 16000 selects the models whose file names carry f16.
            if (model.frequencyHz == frequencyHz) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * The sink handed to the engine, which reads the source's chunks for it. The end of the audio
     * ends the recognition with the engine's result; dropped frames end it with an error.
     */
    static final class RecognitionSink extends AudioSink<AudioChunk> {
        private final VoconRecognizerBase owner;
        final ResultListener listener;

        RecognitionSink(VoconRecognizerBase owner, ResultListener listener) {
            this.owner = owner;
            this.listener = listener;
        }

        /**
         * Left empty because the engine reads the chunks itself.
         */
        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            // Posted so the cancel runs on the worker thread, and ignored if this sink is no
            // longer active.
            owner.post(this, true, RecogError.ERR_CODE_AUDIO_FRAMES_DROPPED);
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            // The end of the audio is a normal stop, so the engine's n-best list becomes the
            // result.
            owner.post(this, false, -1);
        }
    }
}
