/*
 * Runs one text-to-speech request. The constructor builds the request dictionaries from the text
 * and options, asks the vocalizer to generate speech with this object as its listener, and plugs
 * the resulting audio source into an AudioChunkForwarder that fills the shared Audio. Success and
 * error callbacks from the vocalizer are reposted through this transaction's dispatcher to the
 * caller's listener.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

final class TtsTransaction implements CloudVocalizer.Listener, Transaction {

    private Transaction.Listener listener;
    private Audio audio;
    private CloudVocalizer vocalizer;
    private TaskQueue dispatcher;
    private CloudSession session;
    private AudioChunkForwarder audioSink;

    public TtsTransaction(CloudSession session, String ttsText, boolean ttsIsMarkup, Transaction.Options options, Transaction.Listener activityListener) {
        vocalizer = new CloudVocalizer(session.getCloudServices());
        audio = new Audio();
        this.session = session;
        this.listener = activityListener;
        // This must come after audio is created, because the forwarder reads getAudio in its
        // constructor and would otherwise hold null.
        this.audioSink = new AudioChunkForwarder(this, listener);
        this.dispatcher = new TaskRunnerImpl();

        // Create and fill the CONTEXT part of the TTS request.
        Data.Dictionary context = new Data.Dictionary();
        context.put("tts_input", ttsText);
        // The markup flag selects the ssml input type; plain text is sent as text.
        context.put("tts_type", ttsIsMarkup ? "ssml" : "text");

        // Create and fill the PARAMETER part of the TTS request.
        Data.Dictionary parameter = new Data.Dictionary();
        // Language and voice are added only when they are set in the merged options.
        if (options.getLanguage() != null)
            parameter.put("tts_language", options.getLanguage().toString());
        if (options.getVoice() != null)
            parameter.put("tts_voice", options.getVoice().toString());

        // Build the NMT version SpeechKit label
        parameter.put("nmt_version_build", "SpeechKit 2.0.0-B013");

        // Prepare Vocalizer and create the TTS Transaction.
        TtsSpec spec = new TtsSpec("NMDP_TTS_CMD", parameter, "TEXT_TO_READ", context, AudioType.PCM_16k);

        // This object receives the vocalizer's success and error callbacks.
        AudioSource source = vocalizer.generateTts(spec, this);
        audioSink.connectAudioSource(source);
    }

    final Audio getAudio() {
        return audio;
    }

    @Override
    public final void cancel() {
        vocalizer.cancel();
    }

    /**
     * A TTS transaction records nothing, so there is nothing to stop here, and the audio level
     * likewise reports 0.
     */
    @Override
    public final void stopRecording() {
    }

    @Override
    public final Session getSession() {
        return session;
    }

    @Override
    public final float getAudioLevel() {
        return 0;
    }

    @Override
    public final void onProcessingStarted() {
    }

    @Override
    public final void onSuccess() {
        if(listener != null) {
        dispatcher.post(new Runnable() {
            public void run() {
                // A TTS result carries no recognition data, so the result argument is null; the
                // audio reaches the listener through onAudio instead.
                listener.onSuccess(TtsTransaction.this, null);
            }
        });
        }
    }

    @Override
    public final void onError(final TransactionError error) {

        if(listener != null) {
            dispatcher.post(new Runnable() {
                public void run() {
                    // Fallback message used when the server supplies no error text; the prompt is
                    // passed through unchanged.
                    String errorMsg = "Error occured during the TTS Transaction.";
                    String errorText = error.getErrorText();
                    if (errorText != null) {
                        errorMsg = errorText;
                    }
                    listener.onError(TtsTransaction.this, error.getPrompt(), new ServerException(errorMsg));
                }
            });
        }
    }
}
