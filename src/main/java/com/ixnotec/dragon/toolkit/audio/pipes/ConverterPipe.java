package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.LinkedList;

/**
 * A pipe that turns each input chunk into zero or more output chunks. It is initialized with the
 * input's type when an input is connected, and cleaned up when the input ends: when it closes or is
 * disconnected. The pipe is open from its creation (or a new connection) until then; a sink that
 * connects later is told of the chunks still held and of the end.
 */
public abstract class ConverterPipe<I extends AbstractAudioChunk, O extends AbstractAudioChunk> extends SingleSinkPipe<I, O> {

    private final int maxChunks;
    private final LinkedList<O> output = new LinkedList<O>();
    private boolean ended;

    /**
     * @param maxChunks most output chunks kept for the sink (the oldest are dropped past it); 0 for
     *            no limit
     */
    protected ConverterPipe(int maxChunks) {
        this.maxChunks = maxChunks;
    }

    /** Prepares for input of the given type. */
    protected abstract void initialize(AudioType inputType);

    /** Frees what initialize took. */
    protected abstract void cleanup();

    /** @return the output for one input chunk; null or empty for none. */
    protected abstract O[] convert(I chunk);

    /** @return the output still held back when the input ends; null for none. */
    protected O[] flush() {
        return null;
    }

    /** Adds one chunk to the output. */
    protected void queueOutput(O chunk) {
        output.add(chunk);
        if (maxChunks > 0 && output.size() > maxChunks) {
            output.remove();
            notifyFramesDropped();
        }
    }

    @Override
    public void connectAudioSource(AudioSource<I> source) {
        if (source != null) {
            initialize(source.getAudioType());
        }
        this.ended = false;
        super.connectAudioSource(source);
    }

    /** Ends the input: what is held back is put out and the sink is told that this source closed. */
    @Override
    public AudioSource<I> disconnectAudioSource() {
        AudioSource<I> old = super.disconnectAudioSource();
        end();
        return old;
    }

    @Override
    public AudioType getAudioType() {
        return getAudioTypeFromSource();
    }

    @Override
    public int getChunksAvailable() {
        return output.size();
    }

    @Override
    public boolean isActive() {
        return !ended;
    }

    @Override
    protected O getAudioChunk() {
        return output.poll();
    }

    @Override
    protected void chunksAvailable(AudioSource<I> source, AudioSink<I> sink) {
        if (take(source, sink)) {
            notifyChunksAvailable();
        }
    }

    @Override
    protected void framesDropped(AudioSource<I> source, AudioSink<I> sink) {
        notifyFramesDropped();
    }

    @Override
    protected void sourceClosed(AudioSource<I> source, AudioSink<I> sink) {
        take(source, sink);
        end();
    }

    @Override
    protected void onSinkConnected(AudioSink<O> sink) {
        if (!output.isEmpty()) {
            notifyChunksAvailable();
        }
        if (ended) {
            notifySourceClosed();
        }
    }

    private boolean take(AudioSource<I> source, AudioSink<I> sink) {
        int before = output.size();
        for (I chunk : source.getAllAudioChunksForSink(sink)) {
            queueAll(convert(chunk));
        }
        return output.size() != before;
    }

    private void queueAll(O[] chunks) {
        if (chunks != null) {
            for (O chunk : chunks) {
                if (chunk != null) {
                    queueOutput(chunk);
                }
            }
        }
    }

    private void end() {
        if (ended) {
            return;
        }
        ended = true;
        queueAll(flush());
        cleanup();
        if (!output.isEmpty()) {
            notifyChunksAvailable();
        }
        notifySourceClosed();
    }
}
