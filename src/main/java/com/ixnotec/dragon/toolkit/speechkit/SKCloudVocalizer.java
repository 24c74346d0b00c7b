package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Queues text-to-speech requests to the cloud vocalizer and plays the generated audio.
 * 
 * @hide
 */
public class SKCloudVocalizer {

    /** The prompt's voice value */
    public static final class Voice {
        /**
         * Voice and Language only wrap a name. speakString rejects a null name.
         */
        private final String name;

        /** @param name The name of the voice. */
        public Voice(final String name) {
            this.name = name;
        }
    }

    /** The prompt's language value */
    public static final class Language {
        private final String name;

        /** @param name Language of the speech. */
        public Language(final String name) {
            this.name = name;
        }
    }

    /** A listener for generating and playing TTS (text to speech) information. */
    public interface Listener {

        /**
         * The vocalized text string has started playing.
         * 
         * @param vocalizer The {@link SKCloudVocalizer} object.
         * @param userObject User specified object passed to {@link SKCloudVocalizer#speakString(String, boolean, Voice, Object)
         *            speakString(...)}
         */
        void onSpeakingBegin(SKCloudVocalizer vocalizer, Object userObject);

        /**
         * The vocalized text string has completed.
         * 
         * @param vocalizer The {@link SKCloudVocalizer} object.
         * @param playNext When called, this indicates that additional speakString (...) commands have been queued up and
         *            will be played shortly.
         * @param error The error information if applicable.
         * @param userObject User specified object passed to {@link SKCloudVocalizer#speakString(String, boolean, Voice, Object)
         *            speakString(...)}
         */
        void onSpeakingDone(SKCloudVocalizer vocalizer, boolean playNext, final TransactionError error,
                Object userObject);
    }

    private final Listener listener;

    /**
     * Requests wait here while another one is being generated or played.
     */
    private final LinkedList<SpeechRequest> pendingRequests;
    private SpeechRequest currentRequest;

    private SpeexDecoderPipe speexDecoder;

    private PlayerSink playerSink;

    /**
     * Non-null while a request is being generated or played. A new request starts at once only
     * when this is null.
     */
    private CloudVocalizer vocalizer;
    private final CloudServices cloudServices;
    private final CloudConfig cloudConfig;

    SKCloudVocalizer(final CloudServices cloudServices, final CloudConfig cloudConfig, final Listener listener) {
        this.cloudServices = cloudServices;
        this.cloudConfig = cloudConfig;
        this.listener = listener;

        this.pendingRequests = new LinkedList<SpeechRequest>();
    }

    /**
     * Get a voice output for a prompt based on text specified.
     * <p>
     * Specify a {@link Language} object to indicate the language of the prompt's text.
     * <p>
     * A call to {@link #speakString(String, boolean, Voice, Object) speakString(...)} is asynchronous, and will return
     * immediately. Calls to {@link #cancel() cancel(...)} will halt speech playing or generation of a pending text
     * prompt.
     * <p>
     * If this method is called while there is a prompt playing, the new text is queued and played after the current text
     * finishes playing.
     * <p>
     * After the speech has been generated and played, the Speech Kit application calls
     * {@link Listener#onSpeakingDone(SKCloudVocalizer, boolean, TransactionError, Object)
     * onSpeakingDone(...)}.
     * <p>
     * The application will call {@link Listener#onSpeakingBegin(SKCloudVocalizer, Object) onSpeakingBegin(...)}
     * before speaking begins.
     * 
     * @param text       The text string that you wish to convert to speech.
     * @param isSsml     Set to true to specify that the input prompt is in the Speech
     *                   Synthesis Markup Language (SSML) format.
     * @param language   The language to use in generating speech.
     * @param userObject A user-defined object that will be passed into the onSpeakingDone (...) method.
     */
    public void speakString(final String text, final boolean isSsml, final Language language, final Object userObject) {
        // Only the wrapped name is checked here; the text is checked in speakInternal.
        Checker.checkArgForNull("language", language.name);
        speakInternal(text, isSsml, language.name, null, userObject);
    }

    /**
     * Get a voice output for a prompt based on text specified.
     * <p>
     * Specify a {@link Voice} object to indicate the voice to generate prompt.
     * <p>
     * A call to {@link #speakString(String, boolean, Voice, Object) speakString(...)} is asynchronous, and will return
     * immediately. Calls to {@link #cancel() cancel(...)} will halt speech playing or generation of a pending text
     * prompt.
     * <p>
     * If this method is called while there is a prompt playing, the new text is queued and played after the current text
     * finishes playing.
     * <p>
     * After the speech has been generated and played, the Speech Kit application calls
     * {@link Listener#onSpeakingDone(SKCloudVocalizer, boolean, TransactionError, Object)
     * onSpeakingDone(...)}.
     * <p>
     * The application will call {@link Listener#onSpeakingBegin(SKCloudVocalizer, Object) onSpeakingBegin(...)}
     * before speaking begins.
     * 
     * @param text       The text string that you wish to convert to speech.
     * @param isSsml     Set to true to specify that the input prompt is in the Speech
     *                   Synthesis Markup Language (SSML) format.
     * @param voice   The voice to use in generating speech.
     * @param userObject A user-defined object that will be passed into the onSpeakingDone (...) method.
     */
    public void speakString(final String text, final boolean isSsml, final Voice voice, final Object userObject) {
        Checker.checkArgForNull("voice", voice.name);
        speakInternal(text, isSsml, null, voice.name, userObject);
    }

    private void speakInternal(final String text, final boolean isSsml, final String language, final String voice,
            final Object userObject) {
        // This single check covers both the Voice and the Language overloads.
        Checker.checkArgForNull("text", text);

        final Data.Dictionary input = new Data.Dictionary();
        input.put("tts_input", text);
        input.put("tts_type", isSsml ? "ssml" : "text");

        final Data.Dictionary params = new Data.Dictionary();
        // Callers pass exactly one of voice or language. The other is null.
        if (voice != null) {
            params.put("tts_voice", voice);
        } else {
            params.put("tts_language", language);
        }
        // The audio type must equal the config's playerCodec, or the check in speakString(TtsSpec,
        // Object) rejects it. SKCloudConfig sets Speex wideband.
        speakString(new TtsSpec("NVC_TTS_CMD", params, "TEXT_TO_READ", input, AudioType.SPEEX_WB), userObject);
    }

    /**
     * Get a voice output for a specified prompt.
     * <p>
     * A call to {@link #speakString(String, boolean, Language, Object) speakString(...)} is asynchronous, and will
     * return immediately. Calls to {@link #cancel() cancel(...)} will halt speech playing or generation of a pending text
     * prompt.
     * <p>
     * If this method is called while there is a prompt playing, the new text is queued and played after the current text
     * finishes playing.
     * <p>
     * After the speech has been generated and played, the Speech Kit application calls
     * {@link Listener#onSpeakingDone(SKCloudVocalizer, boolean, TransactionError, Object)
     * onSpeakingDone(...)}.
     * <p>
     * The application will call {@link Listener#onSpeakingBegin(SKCloudVocalizer, Object) onSpeakingBegin(...)}
     * before speaking begins.
     * 
     * @param ttsSpec A {@link TtsSpec} object that specifies the prompt for which
     *                you want to receive a voice output.
     * @param userObject A user-defined object that will be passed into the onSpeakingDone (...) method.
     */
    public void speakString(final TtsSpec ttsSpec, final Object userObject) {
        Checker.checkArgForNull("ttsSpec", ttsSpec);
        Checker.checkArg("ttsSpec", "have the same audio output type of the SpeechKit object",
                ttsSpec.getAudioType().equals(this.cloudConfig.playerCodec));

        // Requests are queued in call order. Playback begins now only if nothing is in flight.
        // Otherwise onStopped starts the next one.
        this.pendingRequests.add(new SpeechRequest(ttsSpec, userObject));
        if (this.vocalizer == null) {
            playNext();
        }
    }

    /**
     * Stop the current TTS transaction and the audio playback.
     */
    public void cancel() {
        stopAll();
    }

    /**
     * Each field is nulled after release, so repeat calls do nothing further. The pending queue is
     * left as it is.
     */
    private void stopAll() {
        if (this.vocalizer != null) {
            this.vocalizer.cancel();
        }

        if (this.playerSink != null) {
            this.playerSink.disconnectAudioSource();
            this.playerSink.stopPlaying();
            this.playerSink = null;
        }

        if (this.speexDecoder != null) {
            this.speexDecoder.disconnectAudioSource();
            this.speexDecoder.release();
            this.speexDecoder = null;
        }
    }

    private void playNext() {
        if (!this.pendingRequests.isEmpty()) {
            // Each request gets its own CloudVocalizer. Callbacks compare against currentVocalizer
            // so events from an older request are ignored.
            this.vocalizer = new CloudVocalizer(this.cloudServices);
            final CloudVocalizer currentVocalizer = this.vocalizer;

            final SpeechRequest request = this.pendingRequests.remove();

            final AudioSource source = this.vocalizer.generateTts(request.spec,

                    new CloudVocalizer.Listener() {
                        @Override
                        public final void onProcessingStarted() {
                        }

                        @Override
                        public final void onError(final TransactionError error) {
                            if (SKCloudVocalizer.this.vocalizer != currentVocalizer) {
                                return;
                            }
                            // Cleared before stopAll() so that stopAll() does not cancel the
                            // transaction that just reported the error.
                            SKCloudVocalizer.this.vocalizer = null;

                            // Every queued request is reported as done with the same error.
                            // playNext tells whether more reports follow: with 2 queued, the calls
                            // get true (2 > 0), true (1 > 0), then false (0 > 0).
                            int pendingCount = SKCloudVocalizer.this.pendingRequests.size();
                            // Keep the dropped requests so that each of them is reported as done
                            final ArrayList<SpeechRequest> _pendingRequests = new ArrayList<SpeechRequest>(SKCloudVocalizer.this.pendingRequests);
                            // The queue is emptied, so nothing further plays after an error.
                            SKCloudVocalizer.this.pendingRequests.clear();

                            stopAll();

                            if (SKCloudVocalizer.this.listener != null) {
                                SKCloudVocalizer.this.listener.onSpeakingDone(SKCloudVocalizer.this, pendingCount-- > 0, error, request.userObject);
                                for (final SpeechRequest _currentRequest : _pendingRequests) {
                                    SKCloudVocalizer.this.listener.onSpeakingDone(SKCloudVocalizer.this, pendingCount-- > 0, error, _currentRequest.userObject);
                                }
                            }
                        }

                        @Override
                        public final void onSuccess() {
                        }
                    });

            // Speex output is decoded before it reaches the speaker. Other encodings are played
            // directly.
            if (request.spec.getAudioType().encoding == AudioType.Encoding.SPEEX) {
                this.speexDecoder = new SpeexDecoderPipe();
                this.speexDecoder.connectAudioSource(source);

                this.playerSink = new SpeakerPlayerSink(this.speexDecoder.getAudioType());
                this.playerSink.connectAudioSource(this.speexDecoder);
            } else {
                this.playerSink = new SpeakerPlayerSink(source.getAudioType());
                this.playerSink.connectAudioSource(source);
            }

            this.playerSink.startPlaying(new PlayerSink.Listener() {
                @Override
                public final void onStarted(final PlayerSink _playerSink) {
                    // Ignore events from a player whose request was superseded or failed.
                    if (currentVocalizer != SKCloudVocalizer.this.vocalizer) {
                        return;
                    }
                    if (SKCloudVocalizer.this.listener != null) {
                        SKCloudVocalizer.this.listener.onSpeakingBegin(SKCloudVocalizer.this, request.userObject);
                    }
                }

                @Override
                public final void onStopped(final PlayerSink _playerSink) {
                    if (currentVocalizer != SKCloudVocalizer.this.vocalizer) {
                        return;
                    }
                    // Cleared before stopAll() so the completed transaction is not cancelled, and
                    // so playNext() below can start a new one.
                    SKCloudVocalizer.this.vocalizer = null;
                    stopAll();

                    if (SKCloudVocalizer.this.listener != null) {
                        // The playNext flag reflects the queue at this moment.
                        SKCloudVocalizer.this.listener.onSpeakingDone(SKCloudVocalizer.this, !SKCloudVocalizer.this.pendingRequests.isEmpty(),
                                null, request.userObject);
                    }

                    // Does nothing when the queue is empty, which leaves the vocalizer idle.
                    playNext();
                }
            });
        }
    }

    private static final class SpeechRequest {
        final TtsSpec spec;
        final Object userObject;

        public SpeechRequest(final TtsSpec _ttsSpec, final Object _userObject) {
            this.spec = _ttsSpec;
            this.userObject = _userObject;
        }
    }
}
