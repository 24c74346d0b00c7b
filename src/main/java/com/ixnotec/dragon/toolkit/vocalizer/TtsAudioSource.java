/*
 * Queues synthesized audio chunks for a single sink and reports the progress of one text to a
 * TtsListener. The producer calls startGeneration, then addChunk for each chunk, then close when
 * done, while the sink pulls chunks with getAudioChunk. cancel and a sink disconnect also end the
 * source through close. When minChunksBeforeStart is positive, chunks are held without notifying
 * the sink until that many have queued, and close flushes any that are still held.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;

import java.util.LinkedList;

/**
 * Represents a streaming TTS audio source.
 */
public class TtsAudioSource extends SingleSinkSource<AudioChunk> {
    private final Vocalizer vocalizer;
    final String text;
    /**
     * streamed, chunkSize, chunkBufferCount, speed, pitch and volume are kept for other classes in
     * the package; this class itself never reads them.
     */
    final boolean streamed;
    final int chunkSize;
    final int chunkBufferCount;
    final int minChunksBeforeStart;
    final int speed;
    final int pitch;
    final int volume;
    final Object userObject;
    private final Vocalizer.TtsListener listener;
    private final SourceCloseListener closeListener;
    /**
     * Set when the first chunk is handed out and cleared on sink disconnect, so each
     * ttsStreamingStarted is matched by at most one ttsStreamingFinished.
     */
    private boolean streamingStarted;
    /**
     * True while chunks are held back until minChunksBeforeStart is reached.
     */
    private boolean buffering;
    private boolean closed;
    private boolean generating;
    private final LinkedList<AudioChunk> chunks;

    interface SourceCloseListener {
        void onSourceClosed(TtsAudioSource ttsAudioSource);
    }

    TtsAudioSource(Vocalizer vocalizer, String text, boolean streamed, int speed, int pitch, int volume, int chunkSize, int chunkBufferCount, int minChunksBeforeStart, SourceCloseListener closeListener, Vocalizer.TtsListener listener, Object userObject) {
        this.vocalizer = vocalizer;
        this.text = text;
        this.streamed = streamed;
        this.speed = speed;
        this.pitch = pitch;
        this.volume = volume;
        this.chunkSize = chunkSize;
        this.chunkBufferCount = chunkBufferCount;
        this.minChunksBeforeStart = minChunksBeforeStart;
        this.closeListener = closeListener;
        this.listener = listener;
        this.userObject = userObject;
        this.chunks = new LinkedList<>();
    }

    public synchronized void cancel() {
        close(false);
    }

    /**
     * Runs only once; later calls return without effect. The listener, the flush and
     * notifySourceClosed run only if generation had started, while closeListener is always called
     * and so must be non-null. generating is cleared before the sink is told, so isActive already
     * reads false at that point.
     */
    final synchronized void close(boolean generationFinished) {
        if (!this.closed) {
            this.closed = true;
            if (this.generating) {
                if (this.listener != null) {
                    this.listener.ttsGenerationFinished(this.text, this.userObject, this.vocalizer, generationFinished);
                }
                this.generating = false;
                // Flush chunks that were still held back while buffering
                if (this.buffering && !this.chunks.isEmpty()) {
                    notifyChunksAvailable();
                }
                notifySourceClosed();
            }
            this.closeListener.onSourceClosed(this);
        }
    }

    final synchronized boolean isClosed() {
        return this.closed;
    }

    /**
     * Each call fires ttsGenerationStarted. With minChunksBeforeStart at 0, buffering stays off
     * and every chunk notifies the sink at once.
     */
    final void startGeneration() {
        boolean wasGenerating = this.generating;
        if (this.listener != null) {
            this.listener.ttsGenerationStarted(this.text, this.userObject, this.vocalizer);
        }
        this.generating = true;
        if (this.minChunksBeforeStart > 0) {
            this.buffering = true;
        }
    }

    final void addChunk(AudioChunk audio) {
        this.chunks.add(audio);
        // Example with minChunksBeforeStart 3: the first two chunks queue silently, the third
        // clears buffering and notifies, and every later chunk notifies on its own.
        if (this.buffering && this.chunks.size() >= this.minChunksBeforeStart) {
            this.buffering = false;
        }
        if (!this.buffering) {
            notifyChunksAvailable();
        }
    }

    @Override
    public AudioType getAudioType() {
        Vocalizer current = this.vocalizer;
        return this.vocalizer.getAudioType();
    }

    @Override
    public int getChunksAvailable() {
        return this.chunks.size();
    }

    @Override
    public boolean isActive() {
        return this.generating;
    }

    @Override
    public AudioChunk getAudioChunk() {
        // Returns null when the queue is empty; the first chunk handed out fires
        // ttsStreamingStarted once.
        if (this.chunks.isEmpty()) {
            return null;
        }
        if (!this.streamingStarted) {
            this.streamingStarted = true;
            if (this.listener != null) {
                this.listener.ttsStreamingStarted(this.text, this.userObject, this.vocalizer);
            }
        }
        return this.chunks.removeFirst();
    }

    @Override
    protected void onSinkDisconnected(AudioSink<AudioChunk> sink) {
        super.onSinkDisconnected(sink);
        if (this.streamingStarted) {
            this.streamingStarted = false;
            if (this.listener != null) {
                this.listener.ttsStreamingFinished(this.text, this.userObject, this.vocalizer);
            }
        }
        // A disconnected sink ends the source; if generation had started, the listener sees it as
        // an incomplete generation (completed false).
        cancel();
    }
}
