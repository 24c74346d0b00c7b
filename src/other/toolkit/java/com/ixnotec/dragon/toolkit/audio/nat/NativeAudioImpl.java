/*
 * Wraps a native audio library through JNI: one audio engine handle per instance, from which 16
 * kHz PCM recorders and players are created. A recorder copies each native read into a new
 * AudioChunk that carries the native timestamp. A player takes sample arrays, queues the part the
 * native side accepted, and timestamps it once the native side reports a start time. initialize
 * must succeed before createRecorder or createPlayer return anything, and each recorder and player
 * owns a native handle that its release frees and zeroes.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.LinkedList;

class NativeAudioImpl implements NativeAudio
{
    static
    {
        // Loaded once when the class is initialized, before any native method below can be called.
        System.loadLibrary("dmt_audio");
    }

    private static final class NativeRecorder implements Recorder
    {
        /**
         * Native recorder handle, set to 0 by release.
         */
        private long                 handle;
        private final int            bufferDurationMs;

        /**
         * Reused for every native read and sized once from the native buffer size, so each read
         * copies it out before returning.
         */
        private final short[]        buffer;

        // sanity check for audio timestamps.
        private AudioChunk           lastChunk;

        private NativeRecorder(long handle)
        {
            this.handle = handle;
            this.buffer = new short[getRecorderBufferSize(this.handle)];
            this.bufferDurationMs = getRecorderBufferDuration(this.handle);
        }

        @Override
        public final boolean start()
        {
            // The native call reports success as 0.
            return (0 == recorderStart(this.handle));

        }

        @Override
        public final boolean stop()
        {
            return (0 == recorderStop(this.handle));
        }

        @Override
        public final int getBufferSizeMs()
        {
            return this.bufferDurationMs;
        }

        @Override
        public final AudioChunk read()
        {
            int audioTimestamp;
            // The native read fills buffer and returns the chunk's timestamp; 0 means no audio is
            // ready, so null is returned.
            if ((audioTimestamp = recorderRead(this.handle, this.buffer)) == 0)
            {
                return null;
            }

            // Copied because buffer is overwritten by the next read; each chunk therefore has the
            // full buffer length.
            short[] audioShorts = new short[this.buffer.length];
            System.arraycopy(this.buffer, 0, audioShorts, 0, audioShorts.length);

            AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, audioShorts, audioTimestamp);
            // Consecutive chunks are expected to abut, so a warning is logged when the new
            // timestamp differs from where the previous chunk ended.
            if (lastChunk != null && lastChunk.audioEndTimestamp != audioTimestamp)
            {
                Logger.warn(this, "Audio timestamp mismatch: " + lastChunk.audioTimestamp + " != " + audioTimestamp);
            }
            lastChunk = chunk;

            return chunk;
        }

        @Override
        public final void release()
        {
            recorderDestroy(this.handle);
            this.handle = 0;
        }
    }

    private static final class NativePlayer implements Player
    {
        private long             handle;

        /**
         * Accepted samples that wait here until the native start time is known and they can be
         * timestamped.
         */
        private final LinkedList<short[]> pendingBuffers;
        private boolean          started;
        /**
         * Native start time; each chunk timestamp is this plus elapsedMs.
         */
        private int              startTime;

        private int              elapsedMs;
        private final LinkedList<AudioChunk> playedChunks;

        private NativePlayer(long handle)
        {
            this.handle = handle;
            this.pendingBuffers = new LinkedList<short[]>();
            this.playedChunks = new LinkedList<AudioChunk>();
        }

        @Override
        public final boolean start()
        {
            return playerStart(this.handle);
        }

        @Override
        public final boolean stop()
        {
            return playerStop(this.handle);
        }

        @Override
        public final int write(short[] audioShorts)
        {
            // playerWrite returns how many samples the native player took, and only that prefix is
            // queued, copied when it is shorter than the input. For example, if 320 samples are
            // offered and 200 are taken, a new 200-sample array is queued.
            int written = playerWrite(this.handle, audioShorts);
            if (written > 0)
            {
                short[] buffer;
                if (written < audioShorts.length)
                {
                    buffer = new short[written];
                    System.arraycopy(audioShorts, 0, buffer, 0, written);
                }
                else
                {
                    buffer = audioShorts;
                }

                this.pendingBuffers.add(buffer);
            }

            if (!this.started)
            {
                // Timestamping starts only once the native player reports a start time, and
                // elapsedMs restarts at 0 from that point.
                if (playerHasStartTime(this.handle))
                {
                    this.started = true;
                    this.startTime = getPlayerStartTime(this.handle);
                    this.elapsedMs = 0;
                }
            }
            else
            {
                // if our start time has been voided, we reset.
                if (!playerHasStartTime(this.handle))
                {
                    // Pending buffers then wait for the next start time, and elapsedMs is reset
                    // when it arrives.
                    this.started = false;
                }
            }

            if (this.started)
            {
                // for each item in the pendingQueue, fill in the values.

                for (short[] pending : this.pendingBuffers)
                {
                    // Example: a startTime of 1000 and two pending 100 ms buffers give chunks
                    // stamped 1000 and 1100, leaving elapsedMs at 200.
                    AudioChunk audioChunk = new AudioChunk(AudioType.PCM_16k, pending, this.startTime + this.elapsedMs);
                    this.elapsedMs += audioChunk.audioDuration;
                    this.playedChunks.add(audioChunk);
                }
                this.pendingBuffers.clear();
            }

            return written;
        }

        @Override
        public final AudioChunk getPlayedAudio()
        {
            // Returns played chunks oldest first, or null when none are left.
            return this.playedChunks.isEmpty() ? null : this.playedChunks.remove();
        }

        @Override
        public final boolean isStalled()
        {
            return playerStalled(this.handle);
        }

        @Override
        public final void release()
        {
            playerDestroy(this.handle);
            this.handle = 0;
        }
    }

    private long handle;

    @Override
    public boolean initialize()
    {
        // Calling initialize again destroys the old engine first, so only one native engine is
        // held.
        if (this.handle != 0)
        {
            audioDestroy(this.handle);
        }
        this.handle = audioCreate();
        // Returns false when the native engine could not be created; the recorder and player
        // factories then return null.
        return (this.handle != 0);
    }

    @Override
    public void release()
    {
        if (this.handle != 0)
        {
            audioDestroy(this.handle);
            this.handle = 0;
        }
    }

    @Override
    public Recorder createRecorder(int frequency)
    {
        if (this.handle != 0)
        {
            // 400 is passed as the native bufferMs. Null comes back if the engine is not
            // initialized or the native create fails.
            long handle = recorderCreate(this.handle, frequency, 400);
            if (handle != 0)
            {
                return new NativeRecorder(handle);
            }
        }

        return null;
    }

    @Override
    public Player createPlayer(int frequency)
    {
        if (this.handle != 0)
        {
            long playerHandle = playerCreate(this.handle, frequency, 400);
            if (playerHandle != 0)
            {
                return new NativePlayer(playerHandle);
            }
        }
        return null;
    }

    // JNI methods.

    static native long audioCreate();

    static native void audioDestroy(long handle);

    static native long recorderCreate(long handle, int frequency, int bufferMs);

    static native int recorderStart(long recorderHandle);

    static native int recorderStop(long recorderHandle);

    static native int recorderRead(long recorderHandle, short[] buffer);

    static native int getRecorderBufferSize(long recorderHandle);

    static native int getRecorderBufferDuration(long recorderHandle);

    static native void recorderDestroy(long recorderHandle);

    static native long playerCreate(long handle, int frequency, int bufferMs);

    static native boolean playerStart(long playerHandle);

    static native boolean playerStop(long playerHandle);

    static native boolean playerStalled(long playerHandle);

    static native boolean playerHasStartTime(long playerHandle);

    static native int getPlayerStartTime(long playerHandle);

    static native int playerWrite(long playerHandle, short[] buffer);

    static native void playerDestroy(long playerHandle);

}
