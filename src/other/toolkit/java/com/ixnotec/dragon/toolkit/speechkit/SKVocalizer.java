/*
 * Speaks queued text one utterance at a time. speakString queues text and starts work only when no
 * player exists. startNext has the Vocalizer generate a TTS audio source and plays it through a
 * new speaker player; when playback stops, it reports the utterance as done and starts the next. A
 * non-null player marks an utterance in progress. If generation fails, the current utterance and
 * every queued one are reported as failed, and everything is stopped and cleared.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

public class SKVocalizer {
    /**
     * May be null; every callback checks before use.
     */
    private final Listener listener;
    /**
     * Non-null while an utterance is being generated or played.
     */
    private PlayerSink player;
    /**
     * Utterances not yet started; startNext removes the head before generating it.
     */
    private final LinkedList<QueuedUtterance> queue;
    private final Vocalizer vocalizer;

    public interface Listener {
        void onSpeakingBegin(SKVocalizer vocalizer, Object context);

        void onSpeakingDone(SKVocalizer vocalizer, boolean hasMore, boolean failed, Object context);
    }

    SKVocalizer(Vocalizer vocalizer, Listener listener) {
        this.vocalizer = vocalizer;
        this.listener = listener;
        this.queue = new LinkedList<>();
    }

    public void speakString(String str, Object context) {
        // Null text is rejected before anything is queued.
        ArgChecker.checkArgForNull("text", (Object) str);
        this.queue.add(new QueuedUtterance(str, context));
        // While a player exists the text only waits; the onStopped chain reaches it later.
        if (this.player == null) {
            startNext();
        }
    }

    public void cancel() {
        reset();
    }

    /**
     * Stops TTS and playback and empties the queue without calling the listener, so cancelled
     * utterances get no onSpeakingDone.
     */
    private void reset() {
        if (this.vocalizer != null) {
            this.vocalizer.cancelTts();
        }
        if (this.player != null) {
            this.player.disconnectAudioSource();
            this.player.stopPlaying();
            this.player = null;
        }
        this.queue.clear();
    }

    private void startNext() {
        // With an empty queue nothing starts and player stays null, so the next speakString starts
        // playback again.
        if (!this.queue.isEmpty()) {
            final Vocalizer current = this.vocalizer;
            final QueuedUtterance utterance = this.queue.remove();
            AudioSource source = this.vocalizer.generateTts(utterance.text, new Vocalizer.TtsListener() {
                @Override
                public final void ttsGenerationStarted(String text, Object context, Vocalizer vocalizer) {
                    if (SKVocalizer.this.vocalizer == vocalizer) {
                    }
                }

                @Override
                public final void ttsGenerationFinished(String text, Object context, Vocalizer vocalizer, boolean success) {
                    if (SKVocalizer.this.vocalizer != vocalizer) {
                        return;
                    }
                    // A failure reports the current utterance and then each queued one with failed
                    // true and hasMore false, before everything is cleared. Success does nothing
                    // here, since completion is reported when playback stops.
                    if (!success) {
                        if (SKVocalizer.this.listener != null) {
                            SKVocalizer.this.listener.onSpeakingDone(SKVocalizer.this, false, true, utterance.payload);
                            for (QueuedUtterance pending : SKVocalizer.this.queue) {
                                SKVocalizer.this.listener.onSpeakingDone(SKVocalizer.this, false, true, pending.payload);
                            }
                        }
                        SKVocalizer.this.queue.clear();
                        SKVocalizer.this.reset();
                    }
                }

                @Override
                public final void ttsStreamingStarted(String text, Object context, Vocalizer vocalizer) {
                    if (SKVocalizer.this.vocalizer == vocalizer) {
                    }
                }

                @Override
                public final void ttsStreamingFinished(String text, Object context, Vocalizer vocalizer) {
                    if (SKVocalizer.this.vocalizer != vocalizer) {
                    }
                }
            }, utterance.payload);
            // The player is set before playback starts, so speakString calls made during playback
            // only queue.
            this.player = new SpeakerPlayerSink(source.getAudioType());
            this.player.connectAudioSource(source);
            this.player.startPlaying(new PlayerSink.Listener() {
                @Override
                public final void onStarted(PlayerSink playerSink) {
                    if (current == SKVocalizer.this.vocalizer && SKVocalizer.this.listener != null) {
                        SKVocalizer.this.listener.onSpeakingBegin(SKVocalizer.this, utterance.payload);
                    }
                }

                @Override
                public final void onStopped(PlayerSink playerSink) {
                    if (current == SKVocalizer.this.vocalizer) {
                        // reset clears the queue, so pending utterances are copied and restored to
                        // survive the teardown of the finished player.
                        LinkedList<QueuedUtterance> remaining = new LinkedList<>(SKVocalizer.this.queue);
                        SKVocalizer.this.reset();
                        SKVocalizer.this.queue.addAll(remaining);
                        if (SKVocalizer.this.listener != null) {
                            Listener listener = SKVocalizer.this.listener;
                            SKVocalizer owner = SKVocalizer.this;
                            // hasMore tells the listener whether another utterance will follow.
                            boolean hasMore = !SKVocalizer.this.queue.isEmpty();
                            QueuedUtterance queuedUtterance = utterance;
                            listener.onSpeakingDone(owner, hasMore, false, queuedUtterance.payload);
                        }
                        // Continues with the next utterance; an empty queue leaves the vocalizer
                        // idle.
                        SKVocalizer.this.startNext();
                    }
                }
            });
        }
    }

    /**
     * Pairs text with the caller's context, which is handed back as the payload argument of
     * listener callbacks.
     */
    private static final class QueuedUtterance {
        final Object payload;
        final String text;

        public QueuedUtterance(String text, Object payload) {
            this.text = text;
            this.payload = payload;
        }
    }
}
