/*
 * Package-private contract for the native TTS engines: create builds an engine and returns its
 * audio type, then speak streams chunks to a SpeakListener; release frees the engine and its
 * loaded resources.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

// package-private interface to the native Vocalizer engines
interface NativeVocalizer {

    interface SpeakListener {
        /**
         * last marks the final chunk of one speak call, which may hold zero samples.
         */
        void onNewChunk(AudioChunk chunk, boolean last);
    }

    boolean loadModels(List<VocalizerModelJni> models);
    /**
     * Both implementations return null when creation fails.
     */
    AudioType create(String lang, String voice, int quality, int gender);
    boolean speak(String txt, boolean htsMode, int speed, int volume, int bitRate, int bufferLen, SpeakListener listener);
    void    cancel();
    void    release();
    boolean loadResource(String target, String name);
    void    releaseResource(String target);
    void    setVerboseLogging(boolean enable);
}
