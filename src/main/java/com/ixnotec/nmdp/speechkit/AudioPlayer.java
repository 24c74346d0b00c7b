/*
 * Contract for playing Audio objects in queue order, with a Listener told when each one begins and
 * when it finishes.
 */
package com.ixnotec.nmdp.speechkit;

public interface AudioPlayer {

    public interface Listener {
        void onBeginPlaying(AudioPlayer audioPlayer, Audio audio);

        void onFinishedPlaying(AudioPlayer audioPlayer, Audio audio);
    }

    void enqueue(Audio audio);

    void pause();

    void play();

    void playAudio(Audio audio);

    void setListener(Listener listener);

    void stop();
}
