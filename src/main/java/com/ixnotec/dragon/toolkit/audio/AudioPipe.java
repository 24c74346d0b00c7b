package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

/**
 * A source that takes its audio from another source: it reads through an internal sink and passes
 * each event on to the hooks below with that sink, from which the chunks are taken.
 *
 * @param <I> input chunk type
 * @param <O> output chunk type
 */
public abstract class AudioPipe<I extends AbstractAudioChunk, O extends AbstractAudioChunk> extends AudioSource<O> {

    private final AudioSink<I> inputSink;

    protected AudioPipe() {
        this(null);
    }

    protected AudioPipe(TaskQueue mainThreadHandler) {
        super(mainThreadHandler);
        this.inputSink = new AudioSink<I>(_mainThreadHandler) {
            @Override
            public void chunksAvailable(AudioSource<I> source) {
                AudioPipe.this.chunksAvailable(source, this);
            }

            @Override
            public void framesDropped(AudioSource<I> source) {
                AudioPipe.this.framesDropped(source, this);
            }

            @Override
            public void sourceClosed(AudioSource<I> source) {
                AudioPipe.this.sourceClosed(source, this);
            }
        };
    }

    /** Connects the input, replacing any previous one. */
    public void connectAudioSource(AudioSource<I> source) {
        this.inputSink.connectAudioSource(source);
    }

    /** @return the input that was connected, or null. */
    public AudioSource<I> disconnectAudioSource() {
        return this.inputSink.disconnectAudioSource();
    }

    /** @return the connected input, or null. */
    protected AudioSource<I> getConnectedSource() {
        return this.inputSink.getConnectedSource();
    }

    /** @return true while an input is connected and active. */
    protected boolean isSourceActive() {
        AudioSource<I> source = getConnectedSource();
        return source != null && source.isActive();
    }

    /** @return the input's audio type, or null with no input. */
    protected AudioType getAudioTypeFromSource() {
        AudioSource<I> source = getConnectedSource();
        return source != null ? source.getAudioType() : null;
    }

    protected abstract void chunksAvailable(AudioSource<I> source, AudioSink<I> sink);

    protected abstract void framesDropped(AudioSource<I> source, AudioSink<I> sink);

    protected abstract void sourceClosed(AudioSource<I> source, AudioSink<I> sink);
}
