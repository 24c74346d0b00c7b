package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

/**
 * Plays queued utterances through a speaker sink, one new sink per utterance. The listener may be
 * null; every callback checks it first.
 */
public class SKVocalizer {
    private final Vocalizer vocalizer;
    private final Listener listener;

    /**
     * Utterances not yet handed to the vocalizer. The one being spoken is removed before
     * generation starts.
     */
    private final LinkedList<Utterance> queue;
    private PlayerSink player;
    /** The player that cancel() dropped: its onStopped still reports its utterance done. */
    private PlayerSink canceled;

    private static final class Utterance {
        final String text;
        final Object tag;

        public Utterance(String text, Object tag) {
            this.text = text;
            this.tag = tag;
        }
    }

    public static interface Listener {
        public void onSpeakingBegin(SKVocalizer vocalizer, Object tag);

        public void onSpeakingDone(SKVocalizer vocalizer, boolean hasMorePrompts, boolean canceled, Object tag);
    }

    /**
     * Package-private: instances come from SpeechKit.createVocalizer, which shares its single
     * Vocalizer with every SKVocalizer.
     */
    SKVocalizer(Vocalizer vocalizer, Listener listener) {
        this.vocalizer = vocalizer;
        this.listener = listener;
        this.queue = new LinkedList<Utterance>();
    }

    /**
     * This method will speak given {@code text }.
     * 
     * @param text
     *                The {@code text } to speak.
     * @param tag
     *                The tag which is used to check which utterance is used to vocalize given {@code text }.
     */
    public void speakString(String text, Object tag) {
        // Text must be non-null. The tag may be null and is passed back unchanged in the listener
        // callbacks.
        Checker.checkArgForNull("text", text);

        queue.add(new Utterance(text, tag));
        speakNext();
    }

    /**
     * This method will cancel the ongoing vocalization and clears any pending vocalizing jobs.
     */
    public void cancel() {
        queue.clear();
        canceled = player;
        stop();
    }

    /**
     * Order: cancel TTS generation, detach the source, then stop playback. Clearing player means
     * the next speakNext builds a fresh sink. With no player, only the TTS cancel takes effect.
     * The queue is kept, so the utterances still in it can be reported or spoken next.
     */
    private void stop() {
        if (vocalizer != null) {
            vocalizer.cancelTts();
        }
        if (player != null) {
            player.disconnectAudioSource();
            player.stopPlaying();
            player = null;
        }
    }

    private void speakNext() {
        // One utterance plays at a time; the next starts when its player stops.
        if (!queue.isEmpty() && player == null) {
            final Utterance utterance = queue.remove();
            final AudioSource ttsOutput = vocalizer.generateTts(utterance.text, new Vocalizer.TtsListener() {
                @Override
                public final void ttsStreamingStarted(String text, Object tag, Vocalizer vocalizer) {
                    // Events reported for any other Vocalizer instance are ignored.
                    if (SKVocalizer.this.vocalizer != vocalizer)
                        return;
                }

                @Override
                public final void ttsGenerationStarted(String text, Object tag, Vocalizer vocalizer) {
                    if (SKVocalizer.this.vocalizer != vocalizer)
                        return;
                }

                @Override
                public final void ttsStreamingFinished(String text, Object tag, Vocalizer vocalizer) {
                    if (SKVocalizer.this.vocalizer != vocalizer)
                        return;
                }

                @Override
                public final void ttsGenerationFinished(String text, Object tag, Vocalizer vocalizer, boolean available) {
                    if (SKVocalizer.this.vocalizer != vocalizer)
                        return;

                    // No audio could be produced. Playback is torn down and the current utterance
                    // is reported done and canceled, with hasMorePrompts false.
                    if (!available) {
                        // Under cancel(), the player that it stops reports the utterance.
                        if (canceled != null && canceled == player)
                            return;
                        stop();

                        if (listener != null) {
                            listener.onSpeakingDone(SKVocalizer.this, false, true, utterance.tag);
                            for (Utterance cancelledUtt : queue) {
                                listener.onSpeakingDone(SKVocalizer.this, false, true, cancelledUtt.tag);
                            }
                        }

                        queue.clear();
                    }
                }
            }, utterance.tag);

            // The sink takes its audio type from the TTS stream, so output format follows whatever
            // the vocalizer generates.
            player = new SpeakerPlayerSink(ttsOutput.getAudioType());
            player.connectAudioSource(ttsOutput);
            player.startPlaying(new PlayerSink.Listener() {
                @Override
                public final void onStarted(PlayerSink player) {
                    // Callbacks of a player that stop() already dropped are ignored.
                    if (SKVocalizer.this.player != player)
                        return;

                    if (listener != null) {
                        listener.onSpeakingBegin(SKVocalizer.this, utterance.tag);
                    }
                }

                @Override
                public final void onStopped(PlayerSink player) {
                    // Callbacks of a player that stop() already dropped are ignored, unless
                    // cancel() dropped it.
                    if (SKVocalizer.this.player == player)
                        stop();
                    else if (canceled == player)
                        canceled = null;
                    else
                        return;

                    if (listener != null) {
                        listener.onSpeakingDone(SKVocalizer.this, !queue.isEmpty(), false, utterance.tag);
                    }

                    // Does nothing once the queue is empty.
                    speakNext();
                }
            });
        }
    }
}
