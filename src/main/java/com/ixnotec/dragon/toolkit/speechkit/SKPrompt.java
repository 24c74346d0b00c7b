package com.ixnotec.dragon.toolkit.speechkit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Vibrator;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

/**
 * SpeechKit prompt object.
 * <p>
 * A {@link SKCloudRecognizer} object can be associated with custom recognize event prompts. These prompts can be simple
 * sound prompts, or text-to-speech voice prompts. This class allows you specify custom prompts, and is used with
 * {@link SKCloudRecognizer#setPrompt(int, SKPrompt) SKCloudRecognizer.setPrompt(...)}.
 * <p>
 * You can implement your own prompts by creating a class that extends <code>SKPrompt</code>.
 * <p>
 * Alternatively, you can use one of the built-in classes:
 * <ul>
 * <li>The {@link SourceAudio} class plays the audio of an {@link AudioSource}.</li>
 * <li>The {@link MediaAudio} class is meant for audio files, but is not implemented yet.</li>
 * <li>The {@link Vibrate} class allows you to play a vibration instead of audio when a recognition task hits a
 * particular state.</li>
 * </ul>
 * Notes:
 * <ul>
 * <li>You can play nested prompts using the {@link Composite} class.</li>
 * <li>Prompts that are still playing are stopped by {@link SKCloudRecognizer#cancel() SKCloudRecognizer.cancel()}.</li>
 * </ul>
 *
 * @see MediaAudio
 * @see Vibrate
 * @see Composite
 */
public abstract class SKPrompt {
    /**
     * Called once when a started prompt completes. It is not called after cancel().
     */
    interface DoneListener {
        void onDone(SKPrompt prompt);
    }

    /**
     * Composite prompt type class.
     * <p>
     * A composite prompt is a group of prompts that will be played in series. This class is useful if two or more
     * prompts must be played in sequence for the same event.
     *
     * @see SKPrompt
     * @see MediaAudio
     * @see Vibrate
     */
    public static class Composite extends SKPrompt {
        /**
         * Children are removed as they play, so a composite plays its children only once.
         */
        private final LinkedList<SKPrompt> prompts;
        private SKPrompt currentPrompt;

        /**
         * Constructor for an empty prompt.
         */
        public Composite() {
            super();

            this.prompts = new LinkedList<SKPrompt>();
        }

        /**
         * Add a prompt to the prompt.
         *
         * @param prompt The audio prompt to add.
         */
        public void addPrompt(final SKPrompt prompt) {
            this.prompts.add(prompt);
        }

        @Override
        protected void onStart() {
            // An empty composite completes at once, inside start().
            if (this.prompts.isEmpty()) {
                Logger.warn(this, "Composite prompt is empty");
                done();
                return;
            }
            playNextPrompt();
        }

        @Override
        protected void onCancel() {
            // Remaining children are dropped so none starts after cancel. Cancelling the current
            // child drops its done listener, so the composite's done() is never reached.
            this.prompts.clear();
            if (this.currentPrompt != null) {
                this.currentPrompt.cancel();
                this.currentPrompt = null;
            }
        }

        private void playNextPrompt() {
            // The list is non-empty here: onStart checks for that, and the done callback only
            // calls this when prompts remain.
            this.currentPrompt = this.prompts.remove();
            this.currentPrompt.start(new DoneListener() {
                @Override
                public final void onDone(final SKPrompt prompt) {
                    Composite.this.currentPrompt = null;

                    if (Composite.this.prompts.isEmpty()) {
                        done();
                    } else {
                        playNextPrompt();
                    }
                }
            });
        }
    }

    /**
     * Audio file prompt type class.
     * <p>
     * Not implemented: starting this prompt logs an error and completes immediately.
     */
    public static class MediaAudio extends SKPrompt {
        /**
         * Encapsulate the audio file as prompt object.
         *
         * @param file The {@link AssetFileDescriptor} of the audio file.
         */
        public MediaAudio(final AssetFileDescriptor file) {
        }

        @Override
        protected void onStart() {
            Logger.error(this, "Audio prompts not implemented");
            done();
        }

        @Override
        protected void onCancel() {
        }
    }

    /**
     * Sound prompt type class.
     * <p>
     * Plays the audio of the given {@link AudioSource}. This allows you to play any audible signal, such as tones, PCM
     * format sounds, voice prompts, or pre-recorded speech.
     *
     * @see SKPrompt
     * @see MediaAudio
     * @see Vibrate
     */
    public static class SourceAudio extends SKPrompt {
        private final AudioSource<AudioChunk> source;
        private PlayerSink playerSink;

        /**
         * Encapsulate the source audio as prompt object.
         *
         * @param source The {@link AudioSource} of the audio stream.
         *
         */
        public SourceAudio(final AudioSource<AudioChunk> source) {
            this.source = source;

            // The sink is connected at construction; onStart reconnects it if playback ended or was cancelled.
            this.playerSink = new SpeakerPlayerSink(this.source.getAudioType());
            this.playerSink.connectAudioSource(this.source);
        }

        @Override
        protected void onStart() {
            if (this.playerSink == null) {
                this.playerSink = new SpeakerPlayerSink(this.source.getAudioType());
                this.playerSink.connectAudioSource(this.source);
            }
            this.playerSink.startPlaying(new PlayerSink.Listener() {
                @Override
                public final void onStarted(final PlayerSink playerSink) {
                    // do nothing here
                }

                @Override
                public final void onStopped(final PlayerSink playerSink) {
                    // Cleared when playback ends, so a later onCancel has nothing to disconnect.
                    SourceAudio.this.playerSink = null;
                    done();
                }
            });
        }

        @Override
        protected void onCancel() {
            if (this.playerSink != null) {
                this.playerSink.disconnectAudioSource();
                this.playerSink = null;
            }
        }
    }

    /**
     * Vocal prompt type class.
     * <p>
     * Generates the prompt's text with a {@link Vocalizer} and plays it.
     *
     * @see SKPrompt
     */

    static final class VocalizerPrompt extends SKPrompt {
        /** @hide */
        private final String text;

        /** @hide */
        private final Vocalizer vocalizer;

        /** @hide */
        private PlayerSink playerSink;

        /**
         * Constructor with text prompt specified.
         */
        VocalizerPrompt(final Vocalizer vocalizer, final String text) {
            super();

            this.vocalizer = vocalizer;
            this.text = text;
        }

        @Override
        protected final void onStart() {
            final AudioSource source = this.vocalizer.generateTts(this.text, null, null);

            this.playerSink = new SpeakerPlayerSink(source.getAudioType());
            this.playerSink.connectAudioSource(source);
            this.playerSink.startPlaying(new PlayerSink.Listener() {
                @Override
                public final void onStarted(final PlayerSink playerSink) {
                    // do nothing here
                }

                @Override
                public final void onStopped(final PlayerSink playerSink) {
                    VocalizerPrompt.this.playerSink = null;
                    done();
                }
            });
        }

        @Override
        protected final void onCancel() {
            if (this.playerSink != null) {
                this.playerSink.disconnectAudioSource();
                this.playerSink = null;
            }
        }
    }

    /**
     * Vibrate prompt type class.
     * <p>
     * The prompt vibrates the user's device. The duration parameter specifies the length of the vibration in
     * milliseconds. Use this prompt if it is not useful to receive or play audio, or if it is useful to play an audio
     * prompt, but the user doesn't have headphones.
     * <p>
     * The phone must have the VIBRATE permission set for the vibrate prompt to work.
     *
     * @see SKPrompt
     * @see MediaAudio
     * @see SourceAudio
     */
    public static class Vibrate extends SKPrompt {
        private final int duration;

        private Vibrator vibrator;
        private Handler handler;
        private Runnable stopTask;

        /**
         * Use the context and vibration duration to build a vibrate prompt.
         *
         * @param context  The application context.
         * @param duration The duration of the vibration in milliseconds.
         */
        public Vibrate(final Context context, final int duration) {
            super();

            // getSystemService can return null. onStart handles that by completing immediately.
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            this.duration = duration;
        }

        @Override
        protected void onStart() {
            if (this.vibrator == null) {
                Logger.error(this, "Unable to get vibrator service");
                done();
                return;
            }

            // The vibration and the completion timer use the same duration in milliseconds. For
            // example, 500 vibrates for 500 ms and calls done() 500 ms after start.
            this.vibrator.vibrate(this.duration);
            // new Handler() binds to the calling thread's Looper, so onStart must run on a thread
            // that has one.
            this.handler = new Handler();
            this.stopTask = new Runnable() {
                @Override
                public final void run() {
                    Vibrate.this.handler = null;
                    Vibrate.this.stopTask = null;
                    done();
                }
            };
            this.handler.postDelayed(this.stopTask, this.duration);
        }

        @Override
        protected void onCancel() {
            // Clearing the vibrator means a later start on this prompt takes the missing-service
            // path and completes at once.
            if (this.vibrator != null) {
                this.vibrator.cancel();
                this.vibrator = null;
            }

            if (this.handler != null) {
                // Removing the pending task keeps done() from firing after cancel.
                this.handler.removeCallbacks(this.stopTask);
                this.handler = null;
                this.stopTask = null;
            }
        }
    }

    private DoneListener doneListener;

    SKPrompt() {
        // do nothing here
    }

    /**
     * The listener is stored before onStart() because some prompts call done() synchronously
     * inside onStart(): an empty Composite, MediaAudio, or a Vibrate with no service.
     */
    final void start(final DoneListener listener) {
        DoneListener wasListener = this.doneListener;
        this.doneListener = listener;
        onStart();
    }

    /**
     * The listener is cleared before onCancel(), so a done() triggered during cancellation is not
     * delivered.
     */
    final void cancel() {
        this.doneListener = null;
        onCancel();
    }

    protected abstract void onStart();

    protected abstract void onCancel();

    /**
     * Completion is delivered at most once per start. Later calls, or calls after cancel(), find
     * no listener and do nothing.
     */
    protected final void done() {
        final DoneListener listener = this.doneListener;
        if (listener != null) {
            this.doneListener = null;
            listener.onDone(this);
        }
    }
}
