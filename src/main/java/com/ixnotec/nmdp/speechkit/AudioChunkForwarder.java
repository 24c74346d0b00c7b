/*
 * Collects the audio chunks that a TTS source produces into the transaction's shared Audio object.
 * It tells the listener about that object only once, when the first chunk arrives. Later chunks
 * are just appended, so the listener holds a buffer that keeps growing until the source closes and
 * the buffer is marked finished.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.util.ArrayList;
import java.util.List;

final class AudioChunkForwarder extends AudioSink<AudioChunk> {
    private Transaction.Listener listener;
    private TtsTransaction transaction;
    private TaskQueue dispatcher;
    /**
     * Starts true and flips on the first delivered chunk, so onAudio is posted at most once per
     * forwarder.
     */
    private boolean awaitingFirstChunk;
    private Audio audio;


    public AudioChunkForwarder(TtsTransaction transaction, Transaction.Listener listener) {
        super(null);
        this.dispatcher = new TaskRunnerImpl();
        this.transaction = transaction;
        this.listener = listener;
        this.audio = this.transaction.getAudio();
        this.awaitingFirstChunk = true;
    }

    @Override
    public final void chunksAvailable(AudioSource<AudioChunk> source) {
        // With no listener, chunks stay in the source and are not copied into the audio.
        if(listener == null) return;

        if (source.getChunksAvailable() > 0) {
            List<AudioChunk> chunks = new ArrayList<AudioChunk>();
            source.getAllAudioChunksForSink(this, chunks);
            for (AudioChunk chunk : chunks) {
                audio.addChunk(chunk);
                if(awaitingFirstChunk) {
                awaitingFirstChunk = false;
                // The listener call is posted to this forwarder's dispatcher rather than made
                // inline from the source callback.
                dispatcher.post(new Runnable() {
                    public void run() {
                        listener.onAudio(transaction, audio);
                    }
                });
                }
            }
        }
    }

    @Override
    public final void framesDropped(AudioSource<AudioChunk> source) {}

    @Override
    public final void sourceClosed(AudioSource<AudioChunk> source) {
        audio.markFinished();
    }
}
