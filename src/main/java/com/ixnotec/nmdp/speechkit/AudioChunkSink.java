/*
 * Moves audio from a source into an Audio. chunksAvailable pulls as many chunks as the source
 * reports at that moment and hands each one to addChunk. sourceClosed calls the close listener,
 * which Audio.load uses to mark loading finished. Dropped frames are ignored.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;

final class AudioChunkSink extends AudioSink<AudioChunk> {
    private Audio audio;
    private SinkClosedListener listener;

    interface SinkClosedListener {
        void onClosed();
    }

    public AudioChunkSink(Audio audio, SinkClosedListener listener) {
        super(null);
        this.listener = listener;
        this.audio = audio;
    }

    public final void framesDropped(AudioSource<AudioChunk> audioSource) {
    }

    public final void chunksAvailable(AudioSource<AudioChunk> audioSource) {
        int chunks = audioSource.getChunksAvailable();
        for (int i = 0; i < chunks; i++) {
            this.audio.addChunk(audioSource.getAudioChunkForSink(this));
        }
    }

    public final void sourceClosed(AudioSource<AudioChunk> audioSource) {
        if (this.listener != null) {
            this.listener.onClosed();
        }
    }
}
