/*
 * Plays 16 kHz PCM audio through a native player. Incoming chunks are queued as sample arrays,
 * writePending pushes them into the player, and the timestamped chunks the player has played are
 * reported through handleChunksPlayed. Once started, a Handler on the calling thread's looper
 * polls every 200 ms to keep writing. After the input has drained, it polls every 400 ms instead
 * and checks whether the player has stalled; a stall ends playback. The flags playing, started and
 * drained belong to one play session and are reset when it stops.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class NativePlayerSink extends PlayerSink {
    private final NativeAudio nativeAudio;
    private NativeAudio.Player player;
    /**
     * Samples not yet accepted by the native player, in play order. A partly written array is
     * replaced at the head by its unwritten remainder.
     */
    private final LinkedList<short[]> pendingChunks;
    private boolean playing;
    private boolean started;
    /**
     * Set by checkStalled. From then on, an idle poll checks for a stall instead of only
     * rescheduling.
     */
    private boolean drained;

    NativePlayerSink(AudioType sinkType, NativeAudio nativeAudio, TaskQueue taskQueue) {
        super(sinkType, taskQueue);
        this.nativeAudio = nativeAudio;
        this.pendingChunks = new LinkedList();
    }

    protected final boolean isCodecSupported(AudioType codec) {
        return codec.encoding == AudioType.Encoding.PCM_16 && codec.frequency == 16000;
    }

    protected final boolean startPlayingInternal(AudioType codec) {
        // A sink has at most one native player; starting while one exists fails and leaves it
        // untouched.
        if (this.player != null) {
            return false;
        }
        this.player = this.nativeAudio.createPlayer(codec.frequency);
        if (this.player == null) {
            return false;
        }
        if (this.player.start()) {
            this.playing = true;
            // The poll loop stops rescheduling itself once playing is false, including when
            // writePending or checkStalled has ended playback.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    if (NativePlayerSink.this.player == null || !NativePlayerSink.this.playing) {
                        return;
                    }
                    boolean wrote = NativePlayerSink.this.writePending();
                    if (!NativePlayerSink.this.playing) {
                        return;
                    }
                    // Nothing was written, the input is drained and the queue is empty, so check
                    // for a stall and keep polling at the slower 400 ms rate while still playing.
                    if (!wrote && NativePlayerSink.this.drained && NativePlayerSink.this.pendingChunks.isEmpty()) {
                        NativePlayerSink.this.checkStalled();
                        if (NativePlayerSink.this.playing) {
                            handler.postDelayed(this, 400);
                            return;
                        }
                        return;
                    }
                    handler.postDelayed(this, 200);
                }
            });
            return true;
        }
        // The player failed to start, so it is released here and the sink is left ready for
        // another attempt.
        this.player.release();
        this.player = null;
        return false;
    }

    protected final void stopPlayingInternal() {
        if (this.playing) {
            this.player.stop();
            this.player.release();
            this.player = null;
            this.playing = false;
            this.started = false;
            this.drained = false;
            handleStopped();
        }
    }

    protected final void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk chunk : chunks) {
            // Empty chunks are dropped here. In writePending, a zero-length array would write 0
            // samples and end that write pass.
            if (chunk.audioShorts.length > 0) {
                this.pendingChunks.add(chunk.audioShorts);
            } else {
                Logger.d(this, "Skipping empty audio chunk");
            }
        }
        writePending();
    }

    protected final void noNewChunksInternal() {
        if (this.playing) {
            checkStalled();
        }
    }

    private boolean writePending() {
        if (!this.playing) {
            return false;
        }
        int written = 0;
        // Writes until the player accepts less than a whole array. Example: if 1200 of a
        // 3200-sample array are accepted, a 2000-sample array goes back at the head and the loop
        // ends. A result of 0 puts the array back unchanged.
        while (!this.pendingChunks.isEmpty()) {
            int stillPending;
            short[] next = this.pendingChunks.remove();
            int chunkWritten = this.player.write(next);
            if (chunkWritten < 0) {
                Logger.e(this, "Error writing audio buffer");
                break;
            } else if (chunkWritten == 0) {
                if (next.length > 0) {
                    this.pendingChunks.addFirst(next);
                }
                break;
            } else {
                written += chunkWritten;
                if (chunkWritten < next.length) {
                    stillPending = next.length - chunkWritten;
                    short[] newNext = new short[stillPending];
                    System.arraycopy(next, chunkWritten, newNext, 0, stillPending);
                    this.pendingChunks.addFirst(newNext);
                    break;
                }
            }
        }
        if (this.pendingChunks.isEmpty()) {
            // An empty queue triggers a request for more audio.
            handleAudioNeeded(400);
        }
        // handleStarted fires once per session, on the first pass that got samples into the
        // player.
        if (!this.started && written > 0) {
            this.started = true;
            handleStarted();
        }
        if (written > 0) {
            ArrayList<AudioChunk> played = new ArrayList();
            // Collects every chunk the player has stamped so far and reports them all in one call.
            while (true) {
                AudioChunk chunk = this.player.getPlayedAudio();
                if (chunk != null) {
                    played.add(chunk);
                }
                if (chunk == null) {
                    break;
                }
            }
            if (!played.isEmpty()) {
                handleChunksPlayed(played);
            }
        }
        if (written > 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks the input as drained. Playback stops only when the native player reports a stall and
     * no samples are left to write.
     */
    private void checkStalled() {
        this.drained = true;
        if (this.player.isStalled() && this.pendingChunks.isEmpty()) {
            stopPlayingInternal();
        }
    }
}
