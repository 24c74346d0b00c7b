package com.ixnotec.nmdp.speechkit;

import android.os.ConditionVariable;
import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays queued Audio one at a time. Public calls are posted to workerHandler so they run in order;
 * run() is the loop on loopThread; sinks are built and stopped on setupThread. Audio still loading
 * is streamed as chunks arrive.
 */
final class AudioPlayerImpl implements PlayerSink.Listener, StreamingBufferAudioSource.Listener<AudioChunk>, Audio.AudioDataListener, AudioPlayer, Runnable {
    private AudioPlayer.Listener listener;
    StreamingBufferAudioSource<AudioChunk> bufferSource;

    PlayerSink playerSink;

    private LinkedBlockingQueue<Audio> queue;

    private com.ixnotec.dragon.toolkit.oem.platform.WorkerThread handlerThread;

    private com.ixnotec.dragon.toolkit.oem.platform.WorkerThread loopThread;

    private Object queueLock;
    /**
     * pauseCondition open means not paused; loadedCondition opens on new chunks or on the end of
     * data; completionCondition opens when the speaker sink stops.
     */
    private ConditionVariable stopCondition = null;
    private ConditionVariable pauseCondition = null;
    private ConditionVariable loadedCondition = null;
    private ConditionVariable completionCondition = null;
    private boolean completed = false;
    /**
     * Set by onDataFinished once the current audio has no more chunks coming; read under loadLock
     * and cleared after each item completes.
     */
    private boolean loadFailed = false;
    private Object loadLock = null;
    private Object stopLock = null;
    Object setupLock = null;
    /** Set under setupLock and stopLock when the notice is given, so a wait started late still sees it. */
    private boolean setupDone = false;
    private boolean loopDone = false;
    private com.ixnotec.dragon.toolkit.oem.platform.TaskQueue setupThread;
    com.ixnotec.dragon.toolkit.oem.platform.TaskQueue workerHandler;

    private Audio currentAudio = null;
    private int chunkOffset = 0;
    private volatile boolean playing = false;

    /**
     * Both threads start here, so calls made right after construction are served.
     */
    public AudioPlayerImpl() {
        this.playerSink = null;
        this.bufferSource = null;
        this.queue = new LinkedBlockingQueue();
        this.setupThread = new com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl();
        this.handlerThread = com.ixnotec.dragon.toolkit.oem.platform.OemFactory.wrapString("com.ixnotec.nmdp.speechkit.AudioPlayerImpl");
        this.workerHandler = this.handlerThread.getQueue();
        this.handlerThread.start();
        this.loopThread = com.ixnotec.dragon.toolkit.oem.platform.OemFactory.wrapString("com.ixnotec.nmdp.speechkit.AudioPlayerImpl");
        this.loopThread.start();
        this.pauseCondition = new ConditionVariable();
        this.queueLock = new Object();
        this.stopCondition = new ConditionVariable();
        this.loadedCondition = new ConditionVariable();
        this.completed = false;
        this.completionCondition = new ConditionVariable();
        this.loadFailed = false;
        this.loadLock = new Object();
        this.stopLock = new Object();
        this.setupLock = new Object();
        this.currentAudio = null;
        this.chunkOffset = 0;
    }

    private void setPaused(boolean paused) {
        if (paused) {
            this.pauseCondition.close();
        } else {
            this.pauseCondition.open();
        }
    }

    /**
     * Unpauses and posts the loop at most once; the playing flag keeps a second loop from being
     * posted.
     */
    public final void play() {
        this.workerHandler.post(new Runnable() {
            public final void run() {
                AudioPlayerImpl.this.setPaused(false);
                if (!AudioPlayerImpl.this.playing) {
                    AudioPlayerImpl.this.playing = true;
                    AudioPlayerImpl.this.loopThread.getQueue().post(AudioPlayerImpl.this);
                }
            }
        });
    }

    /**
     * enqueue posts its own task, so the audio is added after this one ends; the loop waits on
     * queueLock until then.
     */
    public final void playAudio(final Audio audio) {
        this.workerHandler.post(new Runnable() {
            public final void run() {
                synchronized (AudioPlayerImpl.this.queueLock) {
                    AudioPlayerImpl.this.queue.clear();
                }
                AudioPlayerImpl.this.enqueue(audio);
                AudioPlayerImpl.this.setPaused(false);
                if (!AudioPlayerImpl.this.playing) {
                    AudioPlayerImpl.this.playing = true;
                    AudioPlayerImpl.this.loopThread.getQueue().post(AudioPlayerImpl.this);
                }
            }
        });
    }

    public final void pause() {
        this.workerHandler.post(new Runnable() {
            public final void run() {
                AudioPlayerImpl.this.setPaused(true);
            }
        });
    }

    /**
     * Clears the queue, stops the current sink (its onStopped ends the item), opens the pause and
     * load waits and wakes a queue wait, then waits on stopLock for the loop's exit notice. This
     * blocks workerHandler until the loop leaves; the loop never needs workerHandler.
     */
    public final void stop() {
        this.workerHandler.post(new Runnable() {
            public final void run() {
                synchronized (AudioPlayerImpl.this.queueLock) {
                    AudioPlayerImpl.this.queue.clear();
                }
                if (AudioPlayerImpl.this.playing) {
                    AudioPlayerImpl.this.playing = false;
                    // Under setupLock, so a sink being built is stopped only once started.
                    synchronized (AudioPlayerImpl.this.setupLock) {
                        if (AudioPlayerImpl.this.playerSink != null) AudioPlayerImpl.this.playerSink.stopPlaying();
                    }
                    AudioPlayerImpl.this.setPaused(false);
                    AudioPlayerImpl.this.loadedCondition.open();
                    AudioPlayerImpl.this.stopCondition.open();
                    synchronized (AudioPlayerImpl.this.queueLock) {
                        AudioPlayerImpl.this.queueLock.notify();
                    }
                    // Wait until the playback loop has left
                    synchronized (AudioPlayerImpl.this.stopLock) {
                        try {
                            while (!AudioPlayerImpl.this.loopDone) AudioPlayerImpl.this.stopLock.wait();
                            AudioPlayerImpl.this.loopDone = false;
                        } catch (InterruptedException e) {
                            Log.e("SpeechKit", "Timed out waiting for the Audio Player loop to cancel");
                        }
                    }
                }
            }
        });
    }

    /**
     * Put and notify happen under queueLock so a loop waiting on an empty queue wakes; the notify
     * in finally runs even if put is interrupted. The loop listens to an audio's loading only once
     * it is the current item, so a queued one's notices can't end the item playing.
     */
    public final void enqueue(final Audio audio) {
        com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions.checkNotNull("audio", audio);
        this.workerHandler.post(new Runnable() {
            public final void run() {
                synchronized (AudioPlayerImpl.this.queueLock) {
                    try {
                        AudioPlayerImpl.this.queue.put(audio);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        AudioPlayerImpl.this.queueLock.notify();
                    }
                }
            }
        });
    }

    public final void setListener(AudioPlayer.Listener listener) {
        this.listener = listener;
    }

    public final void run() {
        while (this.playing) {
            // Closed at the top of each pass so an earlier open cannot release this item's wait.
            this.completionCondition.close();
            synchronized (this.queueLock) {
                while (this.playing && this.queue.isEmpty()) {
                    try {
                        this.queueLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // peek, not poll: the item stays at the head until it finishes. It can be null
                // after stop() wakes an empty queue; the loop then rechecks playing. The lock is
                // not held while the item plays, so enqueue and stop can run meanwhile.
                this.currentAudio = this.queue.peek();
            }
            if (this.currentAudio != null) {
                this.currentAudio.setDataListener(this);
                this.chunkOffset = 0;
                // A fresh speaker sink and buffer source for each item, built on setupThread
                // while this thread waits on setupLock. The source runs on setupThread too, so
                // its start, push and stop never wait for workerHandler.
                this.setupThread.post(new Runnable() {
                    public final void run() {
                        synchronized (AudioPlayerImpl.this.setupLock) {
                            AudioPlayerImpl.this.playerSink = new SpeakerPlayerSink(AudioType.PCM_16k);
                            AudioPlayerImpl.this.bufferSource = new StreamingBufferAudioSource(AudioType.PCM_16k, AudioPlayerImpl.this.setupThread);
                            AudioPlayerImpl.this.playerSink.connectAudioSource(AudioPlayerImpl.this.bufferSource);
                            AudioPlayerImpl.this.bufferSource.start(AudioPlayerImpl.this);
                            AudioPlayerImpl.this.playerSink.startPlaying(AudioPlayerImpl.this);
                            AudioPlayerImpl.this.setupDone = true;
                            AudioPlayerImpl.this.setupLock.notify();
                        }
                    }
                });
                synchronized (this.setupLock) {
                    try {
                        while (!this.setupDone) this.setupLock.wait();
                        this.setupDone = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Feed chunks to the player as they arrive until the audio has been fully loaded
                boolean done = false;
                // Each pass waits out a pause, then up to 5000 ms for a data or end notice; on
                // timeout it still pushes whatever is new. The pass that sees the end pushes
                // the last chunks and exits. E.g. 4 pushed and 7 held: chunks 4 to 6 go out
                // and chunkOffset becomes 7.
                while (!done) {
                    this.pauseCondition.block();
                    // After stop() the item is fed no more; its sink was stopped.
                    if (!this.playing) break;
                    if (!this.loadedCondition.block(5000)) {
                        Log.e("AudioPlayer", "Timed out waiting for Audio to be fully loaded.");
                    } else {
                        synchronized (this.loadLock) {
                            if (this.loadFailed) {
                                done = true;
                            }
                            this.loadedCondition.close();
                        }
                    }
                    List<AudioChunk> chunks = this.currentAudio.getChunksFrom(this.chunkOffset);
                    for (AudioChunk chunk : chunks) {
                        this.bufferSource.pushAudio(chunk);
                    }
                    this.chunkOffset += chunks.size();
                }
                // Stopped on setupThread, the thread that started it.
                this.setupThread.post(new Runnable() {
                    public final void run() {
                        AudioPlayerImpl.this.bufferSource.stop();
                    }
                });
                // Released by onStopped, also after stop() stopped the sink; only an item that
                // finished playing is removed and its flags reset.
                this.completionCondition.block();
                if (this.completed) {
                    this.queue.remove(this.currentAudio);
                    this.loadFailed = false;
                    this.completed = false;
                } else {
                    Log.e("SpeechKit", "Audio should already be completed!");
                }
            }
        }
        // On exit the load wait is left closed and stop() is woken from its stopLock wait.
        this.loadedCondition.close();
        synchronized (this.stopLock) {
            this.loopDone = true;
            this.stopLock.notify();
        }
    }

    public final void onAudioSourceStarted(AudioSource<AudioChunk> source) {
    }

    public final void onAudioSourceStopped(AudioSource<AudioChunk> source) {
    }

    public final void onAudioSourceError(AudioSource<AudioChunk> source, int errorCode, String errorMsg) {
    }

    /**
     * The condition stays open until the loop closes it, so a notice between waits is not lost.
     */
    @Override
    public final void onDataAvailable() {
        this.loadedCondition.open();
    }

    @Override
    public final void onDataFinished() {
        // Flag and open under loadLock, so the loop reads the flag and closes the condition as one
        // step.
        synchronized (this.loadLock) {
            this.loadFailed = true;
            this.loadedCondition.open();
        }
    }

    public final void onStarted(PlayerSink sink) {
        if (this.listener != null) {
            this.listener.onBeginPlaying(this, this.currentAudio);
        }
    }

    public final void onStopped(PlayerSink sink) {
        // Captured before the open, since the loop may move to the next item once completion
        // opens.
        Audio finishedAudio = this.currentAudio;
        this.completed = true;
        this.completionCondition.open();
        if (this.listener != null) {
            this.listener.onFinishedPlaying(this, finishedAudio);
        }
    }
}
