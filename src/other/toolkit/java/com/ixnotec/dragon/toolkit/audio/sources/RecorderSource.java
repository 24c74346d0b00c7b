package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.LinkedList;
import java.util.List;

/**
 * Common base class for all recorder sources.
 * Recorded chunks are queued and handed to the single connected sink; start, stop and error events are
 * reported to an optional {@link Listener} on the handler of the constructing thread.
 */

public abstract class RecorderSource<AudioChunkType extends AbstractAudioChunk> extends SingleSinkSource<AudioChunkType> {

    /**
     * Callback for events related to starting/stopping the microphone
     */
    public interface Listener<AudioChunkType extends AbstractAudioChunk> {
        /**
         * Invoked when the microphone has started
         */
        void onStarted(RecorderSource<AudioChunkType> microphone);

        /**
         * Invoked when the microphone has stopped
         */
        void onStopped(RecorderSource<AudioChunkType> microphone);

        /**
         * Invoked when the microphone has stopped with an error
         */
        void onError(RecorderSource<AudioChunkType> microphone);
    }

    /**
     * Only used when this source owns its worker. A new thread is created for each recording and
     * stopped when the source closes.
     */
    private WorkerThread workerThread;

    private Listener<AudioChunkType> listener;

    private Handler handler;
    /**
     * Bound to the constructing thread's looper. Listener callbacks, queueing of chunks and sink
     * notifications all run on it, whatever thread records.
     */
    private final Handler mainHandler;

    private boolean started;
    private boolean stopRequested;

    private boolean closed;

    private final AudioType audioType;

    /**
     * Chunks are appended only from runnables posted to mainHandler.
     */
    private final List<AudioChunkType> audioChunks;

    private boolean ownsWorkerThread;

    /**
     * @param toStreamType
     *            Output stream type; must be supported by {@link #isCodecSupported(AudioType)}.
     * @param worker
     *            Handler on which recording is started and stopped. If {@code null}, a worker thread is created
     *            for each recording.
     */

    public RecorderSource(final AudioType toStreamType, final Handler worker) {
        Checker.checkArgForNull("audioType", toStreamType);

        final boolean codecSupported = isCodecSupported(toStreamType);
        Checker.checkArg("audioType", "a type supported by this player", codecSupported);
        this.audioType = toStreamType;

        this.audioChunks = new LinkedList<AudioChunkType>();

        // Without a worker, handler stays null until startRecording creates the thread.
        if (worker == null) {
            this.ownsWorkerThread = true;
            this.workerThread = null;
        } else {
            this.workerThread = null;
            this.handler = worker;
        }

        this.mainHandler = new Handler();
        this.closed = false;
    }

    @Override
    public AudioType getAudioType() {
        return this.audioType;
    }

    @Override
    public int getChunksAvailable() {
        return this.audioChunks.size();
    }

    @Override
    protected AudioChunkType getAudioChunk() {
        AudioChunkType result = null;

        if (!this.audioChunks.isEmpty()) {
            result = this.audioChunks.remove(0);
        }

        return result;
    }

    /**
     * 
     * @param listener
     *            Used for notification of start and stop events
     */
    public void startRecording(final Listener<AudioChunkType> listener) {
        // started is cleared only when the close runnable runs, so starting again before the close
        // has been delivered throws.
        Checker.checkState(this, !this.started, "Already started");

        // A new thread is needed each time because the previous one was stopped and cleared on
        // close.
        if (this.ownsWorkerThread) {
            this.workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.audio.sources.RecorderSource");
            this.workerThread.start();
            this.handler = this.workerThread.getHandler();
        }

        this.listener = listener;

        this.started = true;
        this.stopRequested = false;

        // Reset so that the next close notifies the sink and stops the thread again.
        this.closed = false;

        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                final boolean success = RecorderSource.this.startRecordingInternal(RecorderSource.this.audioType);

                // A failed start goes through the normal close path: started is cleared, the sink
                // is told the source closed, and the listener gets onError.
                if (!success) {
                    RecorderSource.this.handleSourceClosed(success);
                }
            }
        });

    }

    public void startRecording() {
        this.startRecording(null);
    }

    public void stopRecording() {
        // Repeated calls post the stop only once per recording. stopRequested is reset by the next
        // start.
        if (this.started && !this.stopRequested) {
            this.stopRequested = true;

            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    RecorderSource.this.stopRecordingInternal();
                }
            });
        }
    }

    protected abstract boolean isCodecSupported(AudioType inputCodec);

    protected abstract boolean startRecordingInternal(AudioType inputCodec);

    protected abstract void stopRecordingInternal();

    /**
     * Subclasses will call this to acknowledge audio recording has started.
     */
    protected void handleStarted() {
        // Notify listeners asynchronously
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RecorderSource.this.listener != null) {
                    RecorderSource.this.listener.onStarted(RecorderSource.this);
                }
            }
        });
    }

    /**
     * Subclasses should call this to indicate a new chunk of audio.
     * 
     * @param audio
     *            The new chunk, queued for the sink.
     */
    protected void handleNewAudio(final AudioChunkType audio) {
        new StringBuilder("[LATCHK] handleNewAudio() audio:").append(audio);

        // Queued on mainHandler so that the queue and the sink notification stay on one thread,
        // even when this is called from the worker.
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                RecorderSource.this.audioChunks.add(audio);
                RecorderSource.this.notifyChunksAvailable();
            }
        });
    }

    /**
     * Subclasses will call this method to indicate the closure of this source with assumption that it wasn't an
     * error.
     */
    protected void handleSourceClosed() {
        this.handleSourceClosed(true);
    }

    /**
     * Subclasses will call this method to indicate the closure of this source.
     * 
     * @param success
     *            Flag to say whether this closure was as a result of a successful recording or an error.
     */
    protected void handleSourceClosed(final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (RecorderSource.this.started) {
                    RecorderSource.this.started = false;
                }

                // Guarded so that a second close report neither notifies the sink again nor stops
                // the thread twice.
                if (!RecorderSource.this.closed) {
                    RecorderSource.this.closed = true;
                    // Notify the AudioSink that the source is closed..
                    RecorderSource.this.notifySourceClosed();

                    if (RecorderSource.this.workerThread != null) {
                        RecorderSource.this.workerThread.stop();
                        RecorderSource.this.workerThread = null;
                    }

                }

                if (RecorderSource.this.listener != null) {
                    if (success) {
                        RecorderSource.this.listener.onStopped(RecorderSource.this);
                    } else {
                        RecorderSource.this.listener.onError(RecorderSource.this);
                    }
                    // Cleared so that each listener gets at most one onStopped or onError, even if
                    // the close is reported more than once.
                    RecorderSource.this.listener = null;
                }
            }
        });
    }

    protected void handleFramesDropped() {
        // Notify listeners asynchronously
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                RecorderSource.this.notifyFramesDropped();
            }
        });
    }

    @Override
    public boolean isActive() {
        // This is true before the first start as well, because closed starts out false.
        return !this.closed;
    }
}
