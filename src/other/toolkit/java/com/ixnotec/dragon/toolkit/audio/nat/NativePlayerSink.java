package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Queued audio in pendingShorts is pushed to the native player both on each new batch and by a
 * polling runnable.
 */
final class NativePlayerSink extends PlayerSink
{
    private final NativeAudio             nativeAudio;
    private boolean                       playing;
    private NativeAudio.Player            player;

    private final LinkedList<short[]>            pendingShorts;
    private boolean                       noNewChunks;
    private boolean                       started;

    NativePlayerSink(AudioType outputCodec, NativeAudio nativeAudio, Handler handler)
    {
        super(outputCodec, handler);
        this.nativeAudio = nativeAudio;
        this.pendingShorts = new LinkedList<short[]>();
    }

    @Override
    protected final boolean isCodecSupported(AudioType codec)
    {
        // Only 16-bit PCM at 16000 Hz is accepted.
        return (codec.encoding == AudioType.Encoding.PCM_16 && codec.frequency == 16000);
    }

    @Override
    protected final boolean startPlayingInternal(final AudioType outputCodec)
    {
        // Only one player may be active; starting again while one exists fails.
        if (this.player != null)
        {
            return false;
        }
        
        this.player = this.nativeAudio.createPlayer(outputCodec.frequency);
        if (this.player == null)
        {
            return false;
        }
        
        // If the native start fails, the player is released at once so a later start can try
        // again.
        if (!this.player.start())
        {
            this.player.release();
            this.player = null;
            return false;
        }

        this.playing = true;

        /*
         * This Runnable is called with the Handler at one of two frequencies.
         *  It is called every 200 ms while there is audio to write or more may arrive.
         *  Once no more audio is coming and the queue is empty, it is called every
         *   400 ms so that we can check the player to see if it is stalled or not.
         *
         * Once the player has stalled with nothing left to write, playing stops.
         */
        final Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // If the player has already been stopped, we can just return.
                if (NativePlayerSink.this.player == null || !playing)
                {
                    return;
                }

                boolean wrote = writePending();

                // writePending can actually cause playing to become false, so check it.
                if (!NativePlayerSink.this.playing)
                {
                    return;
                }

                if (!wrote && NativePlayerSink.this.noNewChunks && NativePlayerSink.this.pendingShorts.isEmpty())
                {
                    // If there is nothing left to write, we check if the
                    // player is stalled
                    handleStall();

                    // handleStall might cause NativePlayerSink.this.playing to become false.
                    if (NativePlayerSink.this.playing)
                    {
                        // Also, back off in our polling:
                        handler.postDelayed(this, 400);
                    }
                }
                else
                {
                    // Otherwise, maybe we played some audio, so rerun quickly
                    handler.postDelayed(this, 200);
                }
            }
        });

        return true;
    }

    @Override
    protected final void stopPlayingInternal()
    {
        // Returning early when not playing means the player is stopped and released only once.
        if (!this.playing)
        {
            return;
        }

        // Stop the player.
        this.player.stop();

        // The player will no longer play any other chunks.
        this.player.release();
        this.player = null;

        this.playing = false;
        this.started = false;
        this.noNewChunks = false;

        // handleStopped is reported only after player is null and playing is false.
        handleStopped();
    }


    @Override
    protected final void newChunksInternal(List<AudioChunk> chunks)
    {
        for (AudioChunk chunk : chunks)
        {
            // Empty chunks are dropped, since a zero-length write would return zero, which
            // writePending treats as a full player.
            if (chunk.audioShorts.length > 0)
            {
                this.pendingShorts.add(chunk.audioShorts);
            }
            else
            {
                Logger.warn(this, "Skipping empty audio chunk");
            }
        }
        writePending();
    }

    @Override
    protected final void noNewChunksInternal()
    {
        if(!this.playing) {
            return;
        }
        handleStall();
    }

    private boolean writePending()
    {
        // newChunksInternal calls this even when not playing; the queue is then left untouched.
        if(!this.playing) {
            return false;
        }

        int samplesWritten = 0;

        // try to empty the pending buffer queue.
        while (!this.pendingShorts.isEmpty())
        {
            short[] toWrite = this.pendingShorts.remove();
            int written;

            if ((written = this.player.write(toWrite)) < 0)
            {
                // Bad.
                Logger.error(this, "Error writing audio buffer");
                break;
            }
            else if (written == 0)
            {
                // The player took nothing, so put the buffer back on the
                // queue and abort.
                if (toWrite.length > 0)
                {
                    this.pendingShorts.addFirst(toWrite);
                }
                break;
            }
            else
            {
                samplesWritten += written;
            }

            // With a 320-sample buffer and 200 written, the 120-sample remainder goes back to the
            // head so order is kept, and the loop stops.
            if (written < toWrite.length)
            {
                // create a partial out of toWrite. the player was unable to
                // consume the entire buffer
                short[] pending = new short[toWrite.length - written];
                System.arraycopy(toWrite, written, pending, 0, pending.length);
                this.pendingShorts.addFirst(pending);
                break;
            }
        }

        // Ask for more audio once the queue has been drained.
        if (this.pendingShorts.isEmpty())
        {
            // More audio is requested whenever the queue drains, even if nothing was written.
            handleAudioNeeded(400);
        }

        // If we actually played some audio,
        if (!this.started && samplesWritten > 0)
        {
            this.started = true;
            handleStarted();
        }

        // Played chunks are collected only after a successful write, polling getPlayedAudio until
        // it returns null.
        if (samplesWritten > 0)
        {
            ArrayList<AudioChunk> played = new ArrayList<AudioChunk>();
            AudioChunk pchunk;
            do
            {
                if ((pchunk = this.player.getPlayedAudio()) != null)
                {
                    played.add(pchunk);
                }
            } while (pchunk != null);

            if (!played.isEmpty())
            {
                handleChunksPlayed(played);
            }
        }
        
        // Report whether any samples were written.
        if (samplesWritten > 0)
        {
            return true;
        }
        
        return false;
    }
    
    private void handleStall()
    {
        // noNewChunks is set even when the player has not stalled, which moves polling to the 400
        // ms path.
        this.noNewChunks = true;
        // Playback stops only when the player reports a stall and nothing is pending;
        // stopPlayingInternal then clears playing, ending the poll.
        if (this.player.isStalled() && this.pendingShorts.isEmpty())
        {
            stopPlayingInternal();
        }
    }
}
