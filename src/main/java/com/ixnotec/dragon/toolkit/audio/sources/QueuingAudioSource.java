package com.ixnotec.dragon.toolkit.audio.sources;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * An AudioSource that serves as a wrapper around helper AudioSources that are provided to it. The intent of this class is to provide a source that
 * allows other sources to be queued up. New audio sources can be appended to the end the queue as they are generated. The order of playback of items
 * on the queue is based on order of insertion.
 * <p>
 * Unless it was created to stop when done, the queuing source remains open/active even after the sources it has queued are closed. At any point, the
 * client of the queuing source can decide to close it. When the client closes the source, the source is cleared of queued items and becomes inactive.
 */
public class QueuingAudioSource<AudioChunkType extends AbstractAudioChunk> extends AudioSource<AudioChunkType> {

    private final AudioType audioType;
    private final boolean stopWhenDone;
    /**
     * Waiting sources in insertion order; the current source is removed from this list when it
     * starts.
     */
    private final LinkedList<Pair<AudioSource<AudioChunkType>, Listener>> pendingSources;
    private final AudioSink<AudioChunkType> internalSink;

    private boolean stopped;

    private AudioSink<AudioChunkType> sink;

    private AudioSource<AudioChunkType> currentSource;
    private Listener currentListener;

    /**
     * Constructor.
     */
    public QueuingAudioSource(AudioType audioType, boolean stopWhenDone) {
        super(null);
        Preconditions.checkNotNull("audioType", audioType);
        this.audioType = audioType;
        this.stopWhenDone = stopWhenDone;

        this.stopped = false;

        this.pendingSources = new LinkedList<Pair<AudioSource<AudioChunkType>, Listener>>();

        // The only sink connected to the current source. Events are forwarded only for the current
        // source, so late events from a replaced source are ignored.
        this.internalSink = new AudioSink<AudioChunkType>(_mainThreadHandler) {

            @Override
            public final void chunksAvailable(AudioSource<AudioChunkType> source) {
                if ((QueuingAudioSource.this.sink != null) && (QueuingAudioSource.this.currentSource == source)) {
                    QueuingAudioSource.this.sink.chunksAvailable(QueuingAudioSource.this);
                }
            }

            @Override
            public final void sourceClosed(AudioSource<AudioChunkType> source) {
                // Advances only when the closed source has nothing left for this sink. Otherwise
                // advancing happens in getAudioChunkForSink after the last chunk is taken.
                if ((QueuingAudioSource.this.currentSource == source) && source.isEmptyForSink(this)) {
                    QueuingAudioSource.this.advance();
                }
            }

            @Override
            public final void framesDropped(AudioSource<AudioChunkType> source) {
                if ((QueuingAudioSource.this.sink != null) && (QueuingAudioSource.this.currentSource == source)) {
                    QueuingAudioSource.this.sink.framesDropped(QueuingAudioSource.this);
                }
            }
        };
    }

    /**
     * Closes this QueuingAudioSource. If the queue is already closed, this does nothing.
     */
    public void stop() {

        // Repeated calls do nothing. Listeners hear onSourceDone from drainQueue before the sink
        // sees the close.
        if (!this.stopped) {
            Logger.debug(this, "Stopping queue");

            this.stopped = true;

            this.drainQueue();

            if (this.sink != null) {
                this.sink.sourceClosed(this);
            }
        }

    }

    /**
     * Queues an audio source for processing.
     * 
     * @param source
     *            The audio source to queue
     */
    public void queue(AudioSource<AudioChunkType> source) {
        this.queue(source, null);
    }

    /**
     * Queues an audio source for processing.
     * 
     * @param source
     *            The audio source to queue
     * @param listener
     *            The listener of source events
     */
    public void queue(AudioSource<AudioChunkType> source, Listener listener) {

        // Queuing after stop throws, and the source's audio type must equal the queue's.
        Preconditions.checkState(this, !this.stopped, "Source is closed");
        Preconditions.checkNotNull("audioSource", source);
        Preconditions.checkArgument("audioSource", "a supported audio type", this.audioType.equals(source.getAudioType()));

        Logger.debug(this, "Queuing audio source");

        pendingSources.add(new Pair<AudioSource<AudioChunkType>, Listener>(source, listener));

        // Starts at once when idle; otherwise the source waits behind the current one.
        if (this.currentSource == null) {
            this.advance();
        }
    }

    private void advance() {

        // After stop, advance leaves the state exactly as drainQueue set it.
        if (this.stopped) {
            Logger.warning(this, "Can't begin next source because queuing source is closed");
            return;
        }

        // if we have a current source, notify the listener that we're done
        if (this.currentSource != null) {
            Logger.debug(this, "Done with audio source");
            this.internalSink.disconnectAudioSource();
            if (this.currentListener != null) {
                // sourcesRemaining is the pending count, which excludes the finishing source.
                currentListener.onSourceDone(currentSource, this.pendingSources.size());
                this.currentListener = null;
            }
            this.currentSource = null;
        }

        // walk the pending queue until we find something alive that we can process
        while (!this.pendingSources.isEmpty()) {

            Pair<AudioSource<AudioChunkType>, Listener> pair = this.pendingSources.remove();
            // Sources that are both inactive and empty are dropped without a listener call.
            if (pair.first.isActive() || !pair.first.isEmpty()) {
                Logger.debug(this, "Starting next queued audio source");
                this.currentSource = pair.first;
                this.currentListener = pair.second;
                this.internalSink.connectAudioSource(currentSource);
                break;
            }
            Logger.debug(this, "Discarding dead audio source");
        }

        // if nothing alive was found and there is nothing on the pending queue then we're done
        if ((this.currentSource == null) && this.pendingSources.isEmpty()) {
            // With stopWhenDone the queue closes here; otherwise it idles, and a later queue()
            // call starts it again.
            if (this.stopWhenDone) {
                Logger.debug(this, "Finished playing final queued audio source, stopping queue");
                this.stop();
            } else {
                Logger.debug(this, "Finished playing final queued audio source, going idle");
            }
        }
    }

    @Override
    public AudioType getAudioType() {
        return this.audioType;
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink) {
        int result = 0;
        // Only the connected sink is served; requests reach the current source under
        // internalSink's identity.
        if ((this.sink == sink) && (this.currentSource != null)) {
            result = this.currentSource.getChunksAvailableForSink(internalSink);
        }
        return result;
    }

    @Override
    public int getChunksAvailable() {
        int result = 0;
        if (currentSource != null) {
            result = this.currentSource.getChunksAvailable();
        }
        return result;
    }

    @Override
    public boolean isActive() {
        return !this.stopped;
    }

    @Override
    public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink) {

        AudioChunkType audioChunk = null;

        if ((this.sink == sink) && (this.currentSource != null)) {

            audioChunk = this.currentSource.getAudioChunkForSink(this.internalSink);

            // Advancing is posted rather than called, so this chunk is returned before the source
            // is switched. The check in run() skips the advance if the current source changed
            // meanwhile.
            if (!currentSource.isActive() && currentSource.isEmptyForSink(internalSink)) {
                final AudioSource<AudioChunkType> source = currentSource;
                _mainThreadHandler.post(new Runnable() {
                    public final void run() {
                        if (QueuingAudioSource.this.currentSource == source) {
                            QueuingAudioSource.this.advance();
                        }
                    }
                });
            }
        }

        return audioChunk;
    }

    @Override
    protected void audioSinkConnected(AudioSink<AudioChunkType> sink) {
        // Holds a single sink; a new connection replaces the reference.
        this.sink = sink;
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
        if (this.sink == sink) {
            this.sink = null;
            // Losing the sink drains the queue but does not stop it, so queue() is still accepted.
            this.drainQueue();
        }
    }

    private void drainQueue() {

        // The current listener gets the full pending count, and each pending listener gets the
        // number behind it. For example, with 3 pending, the calls receive 3, then 2, 1, 0.
        int total = pendingSources.size();

        ArrayList<Pair<AudioSource<AudioChunkType>, Listener>> pendingArray = new ArrayList<Pair<AudioSource<AudioChunkType>, Listener>>(total);
        pendingArray.addAll(pendingSources);
        pendingSources.clear();

        if (this.currentSource != null) {

            AudioSource<AudioChunkType> source = this.currentSource;
            this.currentSource = null;

            if (this.currentListener != null) {
                this.currentListener.onSourceDone(source, total);
            }

            this.currentListener = null;
            this.internalSink.disconnectAudioSource();

            for (Pair<AudioSource<AudioChunkType>, Listener> pair : pendingArray) {
                total--;
                this.internalSink.disconnectAudioSource();
                if (pair.second != null) {
                    pair.second.onSourceDone(pair.first, total);
                }
            }
        }
    }

    /**
     * Called synchronously from advance and drainQueue on the thread that runs them.
     */
    public interface Listener {

        /**
         * Called when a source is done being processed, or when it is skipped because the queue is cleared before it reaches the front.
         * 
         * @param source
         *            The source that is done
         * @param sourcesRemaining
         *            How many sources are still waiting in the queue, not including the completed source
         */
        void onSourceDone(AudioSource<? extends AbstractAudioChunk> source, int sourcesRemaining);
    }
}
