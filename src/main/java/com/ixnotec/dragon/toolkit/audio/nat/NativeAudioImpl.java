/*
 * Wraps a native audio library through JNI. initialize creates a device-level handle and release
 * frees it; createRecorder and createPlayer use that handle to open native recorder and player
 * handles, wrapped in RecorderImpl and PlayerImpl. RecorderImpl turns each native buffer read into
 * a timestamped PCM_16k chunk. PlayerImpl feeds samples to the native player and, once the player
 * reports a start time, timestamps the accepted audio by adding up chunk durations. Each wrapper
 * sets its handle to 0 in its own release.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

import java.util.LinkedList;

class NativeAudioImpl implements NativeAudio {
    /**
     * Native handle of the audio device. 0 means not initialized or already released, and
     * createRecorder and createPlayer return null in that state.
     */
    private long handle;

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any instance can call them.
        System.loadLibrary("dmt_audio");
    }

    NativeAudioImpl() {
    }

    private static final class RecorderImpl implements Recorder {
        private long handle;
        /**
         * Reused for every native read. Its length comes from the native buffer size at
         * construction, and it sets the sample count of every chunk that read returns.
         */
        private final short[] buffer;
        private final int bufferDurationMs;
        private AudioChunk lastChunk;

        private RecorderImpl(long handle) {
            this.handle = handle;
            this.buffer = new short[getRecorderBufferSize(this.handle)];
            this.bufferDurationMs = getRecorderBufferDuration(this.handle);
        }

        public final boolean start() {
            return recorderStart(this.handle) == 0;
        }

        public final boolean stop() {
            return recorderStop(this.handle) == 0;
        }

        public final int getBufferSizeMs() {
            return this.bufferDurationMs;
        }

        public final AudioChunk read() {
            // The native read returns the timestamp of the audio it filled in, or 0 when nothing is available
            int timestamp = recorderRead(this.handle, this.buffer);
            if (timestamp == 0) {
                return null;
            }
            // The shared buffer is overwritten by the next read, so each returned chunk gets its
            // own copy.
            short[] audio = new short[this.buffer.length];
            System.arraycopy(this.buffer, 0, audio, 0, audio.length);
            AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, audio, timestamp);
            // Each chunk is expected to start where the previous one ended. A different timestamp
            // is only logged; the chunk is still returned.
            if (this.lastChunk != null && this.lastChunk.audioEndTimestamp != timestamp) {
                Logger.d(this, "Audio timestamp mismatch: " + this.lastChunk.audioEndTimestamp + " != " + timestamp);
            }
            this.lastChunk = chunk;
            return chunk;
        }

        public final void release() {
            recorderDestroy(this.handle);
            this.handle = 0;
        }
    }

    private static final class PlayerImpl implements Player {
        private long handle;
        private boolean hasStartTime;
        /**
         * Playback time, reported by the native player, at which the first stamped chunk of the
         * current run begins.
         */
        private int startTime;
        // Audio handed to the native player that has no playback time yet
        private final LinkedList<short[]> unstampedAudio;
        private final LinkedList<AudioChunk> playedAudio;
        /**
         * Total duration of the chunks stamped since startTime was taken. Each new chunk is
         * stamped with startTime plus this offset.
         */
        private int playedOffset;

        private PlayerImpl(long handle) {
            this.handle = handle;
            this.unstampedAudio = new LinkedList<>();
            this.playedAudio = new LinkedList<>();
        }

        public final boolean start() {
            return playerStart(this.handle);
        }

        public final boolean stop() {
            return playerStop(this.handle);
        }

        public final int write(short[] audio) {
            int written = playerWrite(this.handle, audio);
            if (written > 0) {
                // Only the prefix the player accepted is kept, so stamped durations match what was
                // actually taken. After a full write the caller's array itself is queued.
                if (written < audio.length) {
                    short[] part = new short[written];
                    System.arraycopy(audio, 0, part, 0, written);
                    audio = part;
                }
                this.unstampedAudio.add(audio);
            }
            // When a native start time first appears, the offset restarts at 0. When the native
            // player no longer reports one, stamping pauses until a new start time arrives.
            if (!this.hasStartTime) {
                if (playerHasStartTime(this.handle)) {
                    this.hasStartTime = true;
                    this.startTime = getPlayerStartTime(this.handle);
                    this.playedOffset = 0;
                }
            } else if (!playerHasStartTime(this.handle)) {
                this.hasStartTime = false;
            }
            // Example: a startTime of 1000 with queued chunks lasting 100 and 200 gives timestamps
            // 1000 and 1100, and leaves playedOffset at 300.
            if (this.hasStartTime) {
                for (short[] unstamped : this.unstampedAudio) {
                    AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, unstamped, this.startTime + this.playedOffset);
                    this.playedOffset += chunk.audioDuration;
                    this.playedAudio.add(chunk);
                }
                this.unstampedAudio.clear();
            }
            return written;
        }

        /**
         * Hands out stamped chunks oldest first, and null once none remain.
         */
        public final AudioChunk getPlayedAudio() {
            if (!this.playedAudio.isEmpty()) {
                return this.playedAudio.remove();
            }
            return null;
        }

        public final boolean isStalled() {
            return playerStalled(this.handle);
        }

        public final void release() {
            playerDestroy(this.handle);
            this.handle = 0;
        }
    }

    static native long audioCreate();

    static native void audioDestroy(long audioHandle);

    static native long playerCreate(long audioHandle, int frequency, int bufferMs);

    static native void playerDestroy(long playerHandle);

    static native int playerWrite(long playerHandle, short[] audio);

    static native boolean playerStop(long playerHandle);

    static native boolean playerStart(long playerHandle);

    static native boolean playerHasStartTime(long playerHandle);

    static native int getPlayerStartTime(long playerHandle);

    static native boolean playerStalled(long playerHandle);

    static native long recorderCreate(long audioHandle, int frequency, int bufferMs);

    static native void recorderDestroy(long recorderHandle);

    static native int getRecorderBufferSize(long recorderHandle);

    static native int getRecorderBufferDuration(long recorderHandle);

    static native int recorderRead(long recorderHandle, short[] buffer);

    static native int recorderStop(long recorderHandle);

    static native int recorderStart(long recorderHandle);

    /**
     * A repeated call destroys the existing native handle before creating a new one. If native
     * creation fails, it returns false and the handle stays 0.
     */
    public boolean initialize() {
        if (this.handle != 0) {
            audioDestroy(this.handle);
        }
        this.handle = audioCreate();
        if (this.handle != 0) {
            return true;
        }
        return false;
    }

    public void release() {
        if (this.handle != 0) {
            audioDestroy(this.handle);
            this.handle = 0;
        }
    }

    public Recorder createRecorder(int frequency) {
        if (this.handle == 0) {
            return null;
        }
        // 400 is passed to the native recorder as its buffer length in milliseconds. Null is
        // returned when the device is not initialized or the native side returns no handle.
        long recorderHandle = recorderCreate(this.handle, frequency, 400);
        if (recorderHandle != 0) {
            return new RecorderImpl(recorderHandle);
        }
        return null;
    }

    public Player createPlayer(int frequency) {
        if (this.handle == 0) {
            return null;
        }
        long playerHandle = playerCreate(this.handle, frequency, 400);
        if (playerHandle != 0) {
            return new PlayerImpl(playerHandle);
        }
        return null;
    }
}
