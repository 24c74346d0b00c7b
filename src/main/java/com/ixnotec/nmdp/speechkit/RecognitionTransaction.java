/*
 * Builds an audio chain of recorder, energy calculator, Speex encoder and, optionally, an end
 * pointer, and hands its last stage to a CloudRecognizer with a RecogSpec. The transaction is its
 * own listener for the recorder, the recognizer, speech detection and energy. Two flags hold its
 * state: recordingStopped guards the stop path, and finished silences every later callback. Static
 * helpers turn the result's Data dictionaries into the public Recognition, interpretation and
 * service-response forms.
 */
package com.ixnotec.nmdp.speechkit;

import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.dictation.result.DictationResult;
import com.ixnotec.dragon.toolkit.dictation.result.Sentence;
import com.ixnotec.dragon.toolkit.dictation.result.Token;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud recognition of the microphone, or of the raw 16 kHz PCM behind a Uri, sent as Speex.
 * The recording ends at stopRecording(), at the end of speech unless the detection type is None,
 * or at the end of the Uri's audio; then the grammars and the service, if any, are sent and the
 * result is asked for. Callbacks run on the thread that created the transaction.
 */
final class RecognitionTransaction implements Transaction, CloudRecognizer.Listener, RecorderSource.Listener<AudioChunk>,
        SpeechDetectionListener, AudioEnergyListener {
    /**
     * The command name given to every RecogSpec this class builds.
     */
    static final String COMMAND = "NMDP_ASR_CMD";

    private final CloudSession session;
    private final Listener listener;
    private final RecorderSource<AudioChunk> recorder;
    private final AudioEnergyCalculatorPipe energyCalculator;
    private final SpeexEncoderPipe encoder;
    private final EndPointerPipe endPointer;
    private final CloudRecognizer recognizer;
    private float audioLevel;
    private boolean recordingStopped;
    private boolean finished;

    /**
     * A transaction with no service and no service data.
     */
    RecognitionTransaction(CloudSession session, Options options, Listener listener, Uri audio) throws RecognitionException {
        this(session, options, listener, null, null, audio);
    }

    /**
     * @param service the service that also handles the recognition, or null
     * @param audio the audio to recognize, or null for the microphone
     */
    RecognitionTransaction(CloudSession session, Options options, Listener listener, String service, JSONObject params, Uri audio)
            throws RecognitionException {
        this.session = session;
        this.listener = listener;
        // Built first, so bad service data throws RecognitionException before any audio is opened
        // or any recording starts.
        final Data.Dictionary requestInfo = requestInfo(options, service, params);
        if (audio != null) {
            InputStream in;
            try {
                in = session.getContext().getContentResolver().openInputStream(audio);
            } catch (FileNotFoundException e) {
                // The constructor throws instead of telling the listener, since nothing has been
                // started yet.
                throw new RecognitionException("No audio at " + audio);
            }
            recorder = new BurstFileRecorderSource(AudioType.PCM_16k, in);
        } else {
            recorder = new MicrophoneRecorderSource(AudioType.PCM_16k);
        }
        energyCalculator = new AudioEnergyCalculatorPipe(this);
        encoder = new SpeexEncoderPipe();
        // With DetectionType.None there is no end pointer, so recording ends only at
        // stopRecording, at the end of the Uri's audio or on an error.
        endPointer = options.getDetection() == DetectionType.None ? null : new EndPointerPipe(this);
        energyCalculator.connectAudioSource(recorder);
        encoder.connectAudioSource(energyCalculator);
        // The recognizer reads from the last stage of the chain: the end pointer when there is
        // one, otherwise the encoder.
        AudioSource<AudioChunk> sent = encoder;
        if (endPointer != null) {
            endPointer.connectAudioSource(encoder);
            sent = endPointer;
        }

        // dictation_type and model are added only when set, but the language is always read, so
        // options must carry one.
        Data.Dictionary settings = new Data.Dictionary();
        if (options.getRecognitionType() != null) {
            settings.put("dictation_type", options.getRecognitionType().toString());
        }
        settings.put("dictation_language", options.getLanguage().toString());
        if (options.getCoreLanguageModel() != null) {
            settings.put("model", options.getCoreLanguageModel());
        }
        // REQUEST_INFO is supplied through getDelayedParams rather than in the settings
        // dictionary.
        RecogSpec spec = new RecogSpec(COMMAND, settings, "AUDIO_INFO") {
            @Override
            public List<DataParam> getDelayedParams() {
                return Collections.<DataParam>singletonList(new DictionaryParam("REQUEST_INFO", requestInfo));
            }
        };
        recognizer = new CloudRecognizer(session.getCloudServices());
        // The recognizer is attached to the chain before the recorder starts.
        recognizer.startRecognition(spec, sent, this);
        recorder.startRecording(this);
    }

    /** The grammars' dictionaries under grammar_list, and the service with its data. */
    static Data.Dictionary requestInfo(Options options, String service, JSONObject params) throws RecognitionException {
        // grammar_list is added only for a non-empty grammar list, and service and data only when
        // a service is given. For example, a service with null params gives service plus an empty
        // data dictionary and no grammar_list.
        Data.Dictionary requestInfo = new Data.Dictionary();
        List<GrammarDefinition> grammars = options.getGrammars();
        if (grammars != null && !grammars.isEmpty()) {
            Data.Sequence list = new Data.Sequence();
            for (GrammarDefinition grammar : grammars) {
                list.add(grammar.getDictionary());
            }
            requestInfo.put("grammar_list", list);
        }
        if (service != null) {
            requestInfo.put("service", service);
            try {
                requestInfo.put("data", params == null ? new Data.Dictionary() : toData(params));
            } catch (JSONException e) {
                throw new RecognitionException("Service data can't be sent: " + e.getMessage());
            }
        }
        return requestInfo;
    }

    /** A plain JSON value as a Data value. */
    static Data toData(Object value) throws JSONException {
        // Objects and arrays are converted recursively, key by key and item by item, so nesting
        // depth is kept.
        if (value instanceof JSONObject) {
            Data.Dictionary dictionary = new Data.Dictionary();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();) {
                String key = keys.next();
                dictionary.put(key, toData(((JSONObject) value).get(key)));
            }
            return dictionary;
        }
        if (value instanceof JSONArray) {
            Data.Sequence sequence = new Data.Sequence();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                sequence.add(toData(((JSONArray) value).get(i)));
            }
            return sequence;
        }
        // A Long that fits in an int becomes an Integer: 5L gives Data.Integer 5, while
        // 5000000000L fails the check and becomes Data.Double 5.0E9.
        if (value instanceof Integer || (value instanceof Long && (Long) value == ((Long) value).intValue())) {
            return new Data.Integer(((Number) value).intValue());
        }
        if (value instanceof Number) {
            return new Data.Double(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return new Data.Boolean((Boolean) value);
        }
        // JSONObject.NULL becomes Data.Null; any other leftover value, such as a string, becomes a
        // Data.String of its toString.
        return value == JSONObject.NULL ? new Data.Null() : new Data.String(value.toString());
    }

    /**
     * Tells the listener what a result holds: its choices as a Recognition (best first), its
     * interpretation and its service response, each as plain JSON.
     */
    static void deliver(Transaction transaction, Listener listener, Data.Dictionary contents) {
        // onRecognition is sent only when there is at least one choice, and the choices keep their
        // order.
        Data.Sequence choices = contents.getSequence("choices");
        if (choices != null && choices.size() > 0) {
            ArrayList<Sentence> sentences = new ArrayList<Sentence>();
            for (int i = 0; i < choices.size(); i++) {
                Data.Dictionary choice = choices.getDictionary(i);
                Data.Integer score = choice.getInt("score");
                // The score is taken as a percentage: a score of 87 gives confidence 0.87, and a
                // missing score gives 0.
                double confidence = score == null ? 0 : score.value / 100.0;
                Sentence sentence = new Sentence();
                sentence.setConfidence(confidence);
                Data.Sequence pieces = choice.getSequence("pieces");
                // A choice without pieces becomes one token of its whole trans text with start and
                // end 0.
                if (pieces == null) {
                    sentence.addToken(new Token(choice.getString("trans").value, 0, 0, confidence));
                }
                // Each piece becomes a token with its own times but the choice's confidence, not a
                // per-piece one.
                for (int j = 0; pieces != null && j < pieces.size(); j++) {
                    Data.Dictionary piece = pieces.getDictionary(j);
                    sentence.addToken(new Token(piece.getString("trans").value, time(piece, "start"), time(piece, "end"), confidence));
                }
                sentences.add(sentence);
            }
            listener.onRecognition(transaction, new RecognitionImpl(new DictationResult(sentences, null)));
        }
        // format and version may be null, and a missing result gives an empty JSONObject.
        Data.Dictionary interpretation = contents.getDictionary("interpretation");
        if (interpretation != null) {
            InterpretationImpl impl = new InterpretationImpl();
            impl.format = text(interpretation, "format");
            impl.version = text(interpretation, "version");
            impl.result = toJSON(interpretation.getDictionary("result"));
            listener.onInterpretation(transaction, impl);
        }
        Data.Dictionary response = contents.getDictionary("service_response");
        if (response != null) {
            listener.onServiceResponse(transaction, toJSON(response));
        }
    }

    /**
     * Gives null instead of failing when the key is absent.
     */
    static String text(Data.Dictionary dictionary, String key) {
        return dictionary.getString(key) == null ? null : dictionary.getString(key).value;
    }

    /**
     * A missing time reads as 0.
     */
    private static long time(Data.Dictionary piece, String key) {
        return piece.getInt(key) == null ? 0 : piece.getInt(key).value;
    }

    private static JSONObject toJSON(Data.Dictionary dictionary) {
        JSONObject json = new JSONObject();
        if (dictionary != null) {
            try {
                dictionary.putInJSON(json, false);
            } catch (JSONException e) {
                // The entries that could be written are kept.
            }
        }
        return json;
    }

    /** The error a failed cloud transaction gives the listener, with the server's text if any. */
    static TransactionException toException(String errorText, String fallback) {
        // The fallback is used only when the server gave no text.
        return new ServerException(errorText != null ? errorText : fallback);
    }

    @Override
    public final void onResult(CloudRecognitionResult result) {
        if (finished) {
            return;
        }
        deliver(this, listener, result.getDictionary());
        // A listener callback inside deliver may have called cancel(), which sets finished; in
        // that case onSuccess is not sent.
        if (finished) {
            return;
        }
        // Results that are not final are delivered, and the transaction keeps waiting for more.
        if (result.isFinal()) {
            finish();
            listener.onSuccess(this, text(result.getDictionary(), "prompt"));
        }
    }

    @Override
    public final void onError(CloudRecognitionError error) {
        if (finished) {
            return;
        }
        // finish() comes before the listener is told, so a cancel() or stopRecording() from inside
        // the callback does nothing.
        finish();
        listener.onError(this, error.getPrompt(), toException(error.getErrorText(), "Error occured during the Recognition Transaction."));
    }

    @Override
    public final void onStarted(RecorderSource<AudioChunk> source) {
        // Suppressed after the transaction has ended, like every other callback.
        if (!finished) {
            listener.onStartedRecording(this);
        }
    }

    /** The Uri's audio has ended, or the recording was stopped. */
    @Override
    public final void onStopped(RecorderSource<AudioChunk> source) {
        // The end of the Uri's audio is handled like a manual stop. When this notice comes from
        // stopRecording's own recorder stop, the flags are already set and it returns at once.
        stopRecording();
    }

    @Override
    public final void onError(RecorderSource<AudioChunk> source) {
        if (finished) {
            return;
        }
        finish();
        // The recognition cannot finish without audio, so the cloud request is cancelled as well.
        recognizer.cancel();
        listener.onError(this, null, new AudioException("Recording failed"));
    }

    @Override
    public final void onStartOfSpeech() {
    }

    @Override
    public final void onEndOfSpeech() {
        // The end pointer's end of speech ends the recording just as a manual stop does.
        stopRecording();
    }

    @Override
    public final void onEnergyLevelAvailable(float level, boolean isSpeech) {
        // Keeps only the latest level; the speech flag is ignored.
        audioLevel = level;
    }

    /** Ends the recording and asks for the result; only the first call counts. */
    @Override
    public final void stopRecording() {
        if (recordingStopped || finished) {
            return;
        }
        // Set before recorder.stopRecording so that any onStopped it triggers returns without
        // acting.
        recordingStopped = true;
        recognizer.processResult();
        recorder.stopRecording();
        // onFinishedRecording is sent once per transaction, and never after finish().
        listener.onFinishedRecording(this);
    }

    /** Stops everything; the listener hears nothing more. */
    @Override
    public final void cancel() {
        // Since finished guards every callback, the listener hears nothing after this, even if the
        // recognizer or recorder still reports.
        if (!finished) {
            finish();
            recognizer.cancel();
        }
    }

    /**
     * Every caller checks finished first, so this runs at most once and the encoder is released
     * once.
     */
    private void finish() {
        finished = true;
        if (!recordingStopped) {
            recordingStopped = true;
            recorder.stopRecording();
        }
        encoder.release();
    }

    @Override
    public final float getAudioLevel() {
        // The last level from the energy calculator, or 0 before any audio has arrived.
        return audioLevel;
    }

    @Override
    public final Session getSession() {
        return session;
    }
}
