/*
 * Owns one NativeAudioImpl and a worker thread whose task queue runs native setup and teardown. It
 * also hands out recorder sources and player sinks bound to that queue. Sources and sinks are
 * tracked only through weak references, so release can stop those still alive without keeping
 * discarded ones from being collected. release stops them first, then queues the native release,
 * then stops the worker.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NativeAudioManager {
    private final WorkerThread log = OemFactory.wrapString("com.ixnotec.dragon.toolkit.audio.nat.NativeAudioManager");
    private final List<WeakReference<RecorderSource<AudioChunk>>> recorderSources = new ArrayList();
    private final NativeAudio nativeAudio = new NativeAudioImpl();
    private final ArrayList<WeakReference<PlayerSink>> playerSinks = new ArrayList();
    private final TaskQueue taskQueue;

    public NativeAudioManager() {
        this.log.start();
        this.taskQueue = this.log.getQueue();
        // Initialization runs on the worker thread, not on the constructor's caller. Until it has
        // run, createRecorder and createPlayer return null.
        this.taskQueue.post(new Runnable() {
            public final void run() {
                NativeAudioManager.this.nativeAudio.initialize();
            }
        });
    }

    public void release() {
        for (WeakReference<RecorderSource<AudioChunk>> sourceRef : this.recorderSources) {
            RecorderSource<AudioChunk> source = sourceRef.get();
            if (source != null) {
                source.stopRecording();
            }
        }
        for (WeakReference<PlayerSink> sinkRef : this.playerSinks) {
            PlayerSink sink = sinkRef.get();
            if (sink != null) {
                sink.stopPlaying();
            }
        }
        // The native release is queued on the worker thread only after every live source and sink
        // has been told to stop.
        this.taskQueue.post(new Runnable() {
            public final void run() {
                NativeAudioManager.this.nativeAudio.release();
            }
        });
        this.log.stop();
    }

    public RecorderSource<AudioChunk> createRecorderSource(AudioType codec) {
        NativeRecorderSource result = new NativeRecorderSource(AudioType.PCM_16k, this.nativeAudio, this.taskQueue);
        // Removes entries whose source has been collected. After a removal, i steps back so the
        // entry that shifted into slot i is not skipped.
        for (int i = 0; i < this.recorderSources.size(); i++) {
            if (((RecorderSource) ((WeakReference) this.recorderSources.get(i)).get()) == null) {
                this.recorderSources.remove(i);
                i--;
            }
        }
        this.recorderSources.add(new WeakReference(result));
        return result;
    }

    public PlayerSink createPlayerSink(AudioType codec) {
        NativePlayerSink result = new NativePlayerSink(codec, this.nativeAudio, this.taskQueue);
        // Same pruning as for recorder sources: a cleared reference is removed, and the index is
        // rechecked.
        for (int i = 0; i < this.playerSinks.size(); i++) {
            if (((PlayerSink) ((WeakReference) this.playerSinks.get(i)).get()) == null) {
                this.playerSinks.remove(i);
                i--;
            }
        }
        this.playerSinks.add(new WeakReference(result));
        return result;
    }
}
