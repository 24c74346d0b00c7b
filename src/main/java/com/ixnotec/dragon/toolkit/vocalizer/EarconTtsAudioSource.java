package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.QueuingAudioSource;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * An Audio Source that supports mixing generated Text and Audio from Audio Source objects.
 *
 * For example, given a text ([ESC] being the escape character):
 * "The last email is from [ESC]\earcon=sender\ and it is titled Plans for [ESC]\earcon=next\ lunch.  Please say a command."
 *
 * The TTS text to generate will become:
 * {"The last email is from ",            senderAudioSource,
 *    " and it is titled Plans for ",     nextAudioSource,
 *    " lunch.  Please say a command."}
 *
 * Currently limited to support TTS Models for Generating Audio and generate only one audio type (e.g. PCM_16_16000)
 * </pre>
 *
 */
public class EarconTtsAudioSource extends SingleSinkSource<AudioChunk> {

    /**
     * <pre>
     * Receive notification of Earcon TTS session events
     *
     *   on start, onStarted() is called.
     *   on stop(), onError() is called if a TTS generation failed, otherwise onStopped() is called.
     * </pre>
     */
    public interface Listener {

        /**
         * Called when the Earcon TTS Audio Source is ready to start generating audio
         *
         * @param source
         *            the Audio Source that started
         */
        void onStarted(EarconTtsAudioSource source);

        /**
         * Called when the Earcon TTS Audio Source stopped generating audio
         *
         * @param source
         *            the Audio Source that stopped
         */
        void onStopped(EarconTtsAudioSource source);

        /**
         * Called when the Earcon TTS Audio Source encountered an error
         *
         * @param source
         *            the Audio Source
         */
        void onError(EarconTtsAudioSource source);

    }

    private final AudioType audioType;

    private final Handler handler;

    private SessionState session;

    private boolean closed;

    private AudioSink<AudioChunk> sink; // The sink to use audio from

    /**
     * Relays events from the current session's queue to the downstream sink and reports this
     * object as the source. Events from any other source are ignored.
     */
    private final AudioSink<AudioChunk> sourceSink = new AudioSink<AudioChunk>() {
        public final void chunksAvailable(AudioSource<AudioChunk> source) {
            if (sink != null && session.queue == source) {
                sink.chunksAvailable(EarconTtsAudioSource.this);
            }
        }

        public final void framesDropped(AudioSource<AudioChunk> source) {
            if (sink != null && session.queue == source) {
                sink.framesDropped(EarconTtsAudioSource.this);
            }
        }

        public final void sourceClosed(AudioSource<AudioChunk> source) {
            if (sink != null && session.queue == source) {
                // The closed flag is set before notifying so a later stop() does not send a second
                // sourceClosed().
                closed = true;
                sink.sourceClosed(EarconTtsAudioSource.this);
            }
        }
    };

    /**
     * Creates a new Earcon TTS Audio Source
     *
     * @param audioType
     *            the audio type of the built TTS
     */
    public EarconTtsAudioSource(AudioType audioType) {
        Checker.checkArgForNull("audioType", audioType);

        this.closed = false;
        this.audioType = audioType;
        this.handler = new Handler();
    }

    /**
     * Start an Earcon TTS session with the Vocalizer
     *
     * You can only start a session if there is no ongoing session.
     *
     * @param vocalizer
     *            the {@link Vocalizer} with which to start a session
     * @param text
     *            the text to speak with embedded markers of audio segment insertion point
     * @param earconSourceMap
     *            the Map of audio segment names and their Audio Sources that can be used in this session
     * @param listener
     *            the listener, or null for none
     */
    public void start(Vocalizer vocalizer, String text, Map<String, AudioSource<AudioChunk>> earconSourceMap,
            Listener listener) {
        // Only one session at a time. stop() clears the session, which allows start() to be called
        // again.
        Checker.checkState(this, this.session == null, "There is an ongoing session.");
        Checker.checkArgForNull("vocalizer", vocalizer);
        Checker.checkArgForNull("text", text);
        Checker.checkArgForNull("earconSourceMap", earconSourceMap);

        // process the text to queue up audio sources
        Pattern pattern = Pattern.compile("\u001b\\\\(earcon)=([^\\\\]*)\\\\");
        // Each marker is ESC, backslash, "earcon=", a name without backslashes, and a closing
        // backslash. Group 2 is the name. For example, "Hi [ESC]\earcon=beep\ there" becomes "Hi
        // ", beep's source, " there".
        Matcher matcher = pattern.matcher(text);
        int start = 0;
        List<Segment> segments = new ArrayList<Segment>();
        while (matcher.find()) {
            // Text between two markers becomes a text segment. Adjacent markers, or a marker at
            // the very start, add no empty text segment.
            if (matcher.start() > start) {
                final String str = text.substring(start, matcher.start());
                if (str.length() > 0) {
                    segments.add(new Segment(str, null));
                }
            }
            final String audioName = matcher.group(2);
            final AudioSource<AudioChunk> source = earconSourceMap.get(audioName);
            // An unknown earcon name rejects the whole call before any session state changes.
            if (source == null) {
                throw new IllegalArgumentException(String.format(
                        "No Audio Source provided for Earcon Name [%s].", audioName));
            }
            segments.add(new Segment(null, source));
            start = matcher.end();
        }
        // Text after the last marker, or the whole text if there are no markers.
        if (text.length() > start) {
            final String str = text.substring(start);
            if (str.length() > 0) {
                segments.add(new Segment(str, null));
            }
        }

        // ensure eligiblity
        validateAudioTypes(vocalizer, segments);

        // Session state is created only after parsing and validation pass, so a rejected call
        // leaves the object idle.
        final QueuingAudioSource<AudioChunk> queue = new QueuingAudioSource<AudioChunk>(audioType, true);
        final SessionState newSession = new SessionState();
        this.session = newSession;
        this.session.listener = listener;
        this.session.queue = queue;
        session.failed = false;
        // The queue is connected before onStarted() and before any segment is queued, so no queue
        // events are missed.
        this.sourceSink.connectAudioSource(queue);
        closed = false;

        if (listener != null) {
            listener.onStarted(this);
        }

        // Segments are queued in text order. Text segments are generated by the vocalizer and
        // earcon sources are queued as given.
        for (Segment segment : segments) {
            AudioSource<AudioChunk> source = null;
            if (segment.text != null) {
                source = vocalizer.generateTts(segment.text, new Vocalizer.TtsListener() {

                    public void ttsStreamingFinished(String ttsId, Object payload, Vocalizer tts) {
                    }

                    public void ttsStreamingStarted(String ttsId, Object payload, Vocalizer tts) {
                    }

                    public void ttsGenerationStarted(String ttsId, Object payload, Vocalizer tts) {
                    }

                    // A failed generation marks the session failed. stop() is posted to the
                    // handler, which is bound to the thread that built this object, so onError()
                    // is reported there rather than from the TTS callback.
                    public void ttsGenerationFinished(String ttsId, Object payload, Vocalizer tts, boolean success) {
                        // Check if we encountered an error
                        if (!success && session == newSession) {
                            newSession.failed = true;
                            handler.post(new Runnable() {
                                public void run() {
                                    if (session == newSession) {
                                        stop();
                                    }
                                }
                            });
                        }
                    }
                }, null);
            } else if (segment.source != null) {
                source = segment.source;
            }
            if (source != null) {
                queue.queue(source);
            }
        }
    }

    /**
     * Canceling the Earcon TTS Audio Source
     */
    public void stop() {
        // Disconnects first so queue events stop being relayed. This method is safe to call with
        // no session. The listener gets onError() if any generation failed and onStopped()
        // otherwise.
        this.sourceSink.disconnectAudioSource();
        if (this.session != null) {
            if (session.listener != null) {
                if (session.failed) {
                    session.listener.onError(this);
                } else {
                    session.listener.onStopped(this);
                }
            }

            this.session = null;
        }
        // The downstream sink is told the source closed at most once per session.
        if (sink != null && !closed) {
            sink.sourceClosed(this);
            closed = true;
        }
    }

    @Override
    protected AudioChunk getAudioChunk() {
        if (session != null) {
            // Chunks are pulled through sourceSink, the sink registered on the queue.
            return session.queue.getAudioChunkForSink(this.sourceSink);
        }
        return null;
    }

    @Override
    protected void onSinkConnected(AudioSink<AudioChunk> sink) {
        this.sink = sink;
    }

    @Override
    protected void onSinkDisconnected(AudioSink<AudioChunk> sink) {
        // Losing the current downstream sink ends the session.
        if (this.sink == sink) {
            this.sink = null;
            this.stop();
        }
    }

    @Override
    public AudioType getAudioType() {
        return this.audioType;
    }

    @Override
    public boolean isActive() {
        // Reports active until the queue closes or stop() runs. A never-started source counts as
        // active.
        if (!closed) {
            return true;
        }
        return false;
    }

    @Override
    public int getChunksAvailable() {
        if (session != null) {
            return session.queue.getChunksAvailable();
        }
        return 0;
    }

    /**
     * The vocalizer and every earcon source must produce exactly this source's audio type.
     * Otherwise an argument error is thrown.
     */
    private void validateAudioTypes(final Vocalizer vocalizer, final List<Segment> segments) {
        Checker.checkArg("Vocalizer", "a supported audio type", audioType.equals(vocalizer.getAudioType()));

        for (Segment segment : segments) {
            if (segment.source != null) {
                Checker.checkArg("Recorder Source", "a supported audio type",
                        audioType.equals(segment.source.getAudioType()));
            }
        }
    }

    /**
     * Exactly one of text or source is non-null.
     */
    private final class Segment {

        String text;

        AudioSource<AudioChunk> source;

        Segment(String text, AudioSource<AudioChunk> source) {
            this.text = text;
            this.source = source;
        }
    }

    /**
     * Per-session data. failed decides whether stop() reports onError() or onStopped().
     */
    private final class SessionState {
        Listener listener;

        QueuingAudioSource<AudioChunk> queue;

        boolean failed;
    }
}
