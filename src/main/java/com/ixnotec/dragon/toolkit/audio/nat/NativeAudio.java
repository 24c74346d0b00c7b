package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Recording and playing of 16-bit PCM through the native audio library.
 */
interface NativeAudio {

    boolean initialize();

    void release();

    /** @return a recorder at the given rate, or null on failure. */
    Recorder createRecorder(int frequency);

    /** @return a player at the given rate, or null on failure. */
    Player createPlayer(int frequency);

    interface Recorder {
        boolean start();

        boolean stop();

        int getBufferSizeMs();

        /** @return the next recorded chunk, or null when none is ready. */
        AudioChunk read();

        void release();
    }

    interface Player {
        boolean start();

        boolean stop();

        /** @return samples accepted; 0 when full, below 0 on error. */
        int write(short[] audio);

        /** @return the next chunk that has been played, or null. */
        AudioChunk getPlayedAudio();

        boolean isStalled();

        void release();
    }
}
