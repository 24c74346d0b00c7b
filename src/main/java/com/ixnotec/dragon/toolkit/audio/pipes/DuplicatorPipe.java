package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A pipe that hands the same chunks to every sink connected to it. A chunk is kept until every
 * connected sink has taken it; a sink that connects gets the chunks still kept. The pipe stays open
 * until its input closes or is disconnected.
 */
public class DuplicatorPipe<T extends AbstractAudioChunk> extends AudioPipe<T, T> {

    private final LinkedList<T> kept = new LinkedList<T>();
    /** Index (counted over all chunks since the input was connected) of kept.getFirst(). */
    private int first;
    /** Per sink, the index of the next chunk it takes. */
    private final Map<AudioSink<T>, Integer> positions = new LinkedHashMap<AudioSink<T>, Integer>();
    private boolean ended;

    public DuplicatorPipe() {
        super();
    }

    @Override
    public void connectAudioSource(AudioSource<T> source) {
        this.ended = false;
        super.connectAudioSource(source);
    }

    /** Ends the input: the sinks are told that this source closed. */
    @Override
    public AudioSource<T> disconnectAudioSource() {
        AudioSource<T> old = super.disconnectAudioSource();
        if (old != null) {
            end();
        }
        return old;
    }

    @Override
    public AudioType getAudioType() {
        return getAudioTypeFromSource();
    }

    @Override
    public int getChunksAvailable() {
        int most = 0;
        for (AudioSink<T> sink : positions.keySet()) {
            most = Math.max(most, getChunksAvailableForSink(sink));
        }
        return most;
    }

    @Override
    public boolean isActive() {
        return !ended;
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<T> sink) {
        Integer pos = positions.get(sink);
        return pos == null ? 0 : first + kept.size() - pos;
    }

    @Override
    public T getAudioChunkForSink(AudioSink<T> sink) {
        Integer pos = positions.get(sink);
        if (pos == null || pos >= first + kept.size()) {
            return null;
        }
        T chunk = kept.get(pos - first);
        positions.put(sink, pos + 1);
        trim();
        return chunk;
    }

    @Override
    protected void audioSinkConnected(AudioSink<T> sink) {
        positions.put(sink, first);
        if (!kept.isEmpty()) {
            sink.chunksAvailable(this);
        }
        if (ended) {
            sink.sourceClosed(this);
        }
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<T> sink) {
        positions.remove(sink);
        trim();
    }

    @Override
    protected void chunksAvailable(AudioSource<T> source, AudioSink<T> sink) {
        if (take(source, sink)) {
            for (AudioSink<T> s : sinks()) {
                s.chunksAvailable(this);
            }
        }
    }

    @Override
    protected void framesDropped(AudioSource<T> source, AudioSink<T> sink) {
        for (AudioSink<T> s : sinks()) {
            s.framesDropped(this);
        }
    }

    @Override
    protected void sourceClosed(AudioSource<T> source, AudioSink<T> sink) {
        if (take(source, sink)) {
            for (AudioSink<T> s : sinks()) {
                s.chunksAvailable(this);
            }
        }
        end();
    }

    private boolean take(AudioSource<T> source, AudioSink<T> sink) {
        int before = kept.size();
        source.getAllAudioChunksForSink(sink, kept);
        return kept.size() != before;
    }

    private void end() {
        if (!ended) {
            ended = true;
            for (AudioSink<T> s : sinks()) {
                s.sourceClosed(this);
            }
        }
    }

    /** Drops the chunks that every connected sink has taken. */
    private void trim() {
        if (positions.isEmpty()) {
            return;
        }
        int min = Integer.MAX_VALUE;
        for (int pos : positions.values()) {
            min = Math.min(min, pos);
        }
        while (first < min && !kept.isEmpty()) {
            kept.removeFirst();
            first++;
        }
    }

    /** A copy, since sinks may connect or disconnect while being told. */
    private ArrayList<AudioSink<T>> sinks() {
        return new ArrayList<AudioSink<T>>(positions.keySet());
    }
}
