package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * A sink that plays the audio of its source somewhere (speaker, file, native player): the counterpart
 * of RecorderSource. Between {@link #startPlaying} and the stop, the chunks of the connected source are
 * handed to {@link #newChunksInternal} as they come; once the source has closed and is drained, or
 * is disconnected, {@link #noNewChunksInternal} is called once. Without a source the sink waits for
 * one. The *Internal methods run on the
 * background queue, the listener on the callback queue.
 */
public abstract class PlayerSink extends AudioSink<AudioChunk> {

    /** Told when playing starts and stops. */
    public interface Listener {
        void onStarted(PlayerSink sink);

        void onStopped(PlayerSink sink);
    }

    private final AudioType audioType;
    private final TaskQueue bgQueue;
    private Listener listener;
    private volatile boolean playing;
    /** True until the playing has really started: a pull queued before then delivers nothing. */
    private volatile boolean ended = true;
    /** Set when the source is disconnected (not replaced): the audio has ended. */
    private volatile boolean sourceGone;
    /** Set when the connected source tells that it has closed: a source not yet started has not. */
    private volatile boolean sourceDone;
    private boolean connecting;

    private final Runnable pull = new Runnable() {
        @Override
        public void run() {
            deliver();
        }
    };

    protected PlayerSink(AudioType audioType, TaskQueue callbackQueue) {
        this(audioType, callbackQueue, null);
    }

    /**
     * @param callbackQueue queue for the listener; null for one on this thread
     * @param bgQueue queue for the *Internal methods; null for the callback queue
     */
    protected PlayerSink(AudioType audioType, TaskQueue callbackQueue, TaskQueue bgQueue) {
        super(callbackQueue);
        if (audioType == null) {
            throw new IllegalArgumentException("audioType must not be null");
        }
        if (!isCodecSupported(audioType)) {
            throw new IllegalArgumentException("audioType must be a type supported by this player");
        }
        this.audioType = audioType;
        this.bgQueue = bgQueue != null ? bgQueue : _mainThreadHandler;
    }

    public AudioType getAudioType() {
        return audioType;
    }

    /**
     * Starts playing the audio of the connected source.
     *
     * @throws IllegalStateException if already playing
     */
    public void startPlaying(Listener listener) {
        if (this.playing) {
            throw new IllegalStateException("Already playing");
        }
        this.listener = listener;
        this.playing = true;
        bgQueue.post(new Runnable() {
            @Override
            public void run() {
                ended = false;
                if (!startPlayingInternal(audioType)) {
                    Logger.error(PlayerSink.this, "Failed to start playing");
                    handleStopped();
                } else {
                    _mainThreadHandler.post(pull);
                }
            }
        });
    }

    /** Stops playing; the listener gets onStopped. */
    public void stopPlaying() {
        bgQueue.post(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    stopPlayingInternal();
                }
            }
        });
    }

    @Override
    public void chunksAvailable(AudioSource<AudioChunk> source) {
        _mainThreadHandler.post(pull);
    }

    @Override
    public void framesDropped(AudioSource<AudioChunk> source) {
        Logger.warn(this, "Frames dropped by the source");
    }

    @Override
    public void sourceClosed(AudioSource<AudioChunk> source) {
        this.sourceDone = true;
        _mainThreadHandler.post(pull);
    }

    /** A source connected while playing is played from its waiting chunks on. */
    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        this.connecting = true;
        this.sourceDone = false;
        try {
            super.connectAudioSource(source);
        } finally {
            this.connecting = false;
        }
        this.sourceGone = false;
        _mainThreadHandler.post(pull);
    }

    /** Disconnecting ends the audio: the player plays out what it has. */
    @Override
    public AudioSource<AudioChunk> disconnectAudioSource() {
        AudioSource<AudioChunk> old = super.disconnectAudioSource();
        if (old != null && !this.connecting) {
            this.sourceGone = true;
            _mainThreadHandler.post(pull);
        }
        return old;
    }

    /** Takes the chunks on the callback queue, where the source runs; plays them on the background queue. */
    private void deliver() {
        if (!playing || ended) {
            return;
        }
        AudioSource<AudioChunk> source = getConnectedSource();
        final List<AudioChunk> chunks = source != null ? source.getAllAudioChunksForSink(this) : new ArrayList<AudioChunk>();
        final boolean end = source == null ? sourceGone : sourceDone && source.isEmptyForSink(this);
        ended = end;
        bgQueue.post(new Runnable() {
            @Override
            public void run() {
                if (playing && !chunks.isEmpty()) {
                    newChunksInternal(chunks);
                }
                if (playing && end) {
                    noNewChunksInternal();
                }
            }
        });
    }

    protected abstract boolean isCodecSupported(AudioType audioType);

    /** @return true if playing could start. */
    protected abstract boolean startPlayingInternal(AudioType audioType);

    protected abstract void stopPlayingInternal();

    protected abstract void newChunksInternal(List<AudioChunk> chunks);

    /** The source has no more audio. */
    protected abstract void noNewChunksInternal();

    /** Subclasses call this when the audio really starts. */
    protected void handleStarted() {
        final Listener l = this.listener;
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onStarted(PlayerSink.this);
                }
            }
        });
    }

    /** Subclasses call this once playing has stopped. */
    protected void handleStopped() {
        this.playing = false;
        final Listener l = this.listener;
        this.listener = null;
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onStopped(PlayerSink.this);
                }
            }
        });
    }

    /** Subclasses call this when they can take about ms more audio. */
    protected void handleAudioNeeded(int ms) {
        _mainThreadHandler.post(pull);
    }

    /** Subclasses call this with the chunks that have reached the output. */
    protected void handleChunksPlayed(List<AudioChunk> chunks) {
    }
}
