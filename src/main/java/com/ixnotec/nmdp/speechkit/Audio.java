/*
 * Holds audio as a queue of PCM_16k chunks that load() fills from a content URI or an app asset,
 * and that save() writes to a URI. load() posts to a worker thread, which builds a
 * BurstFileRecorderSource and connects an AudioChunkSink that passes each chunk to addChunk. When
 * that source closes, markFinished runs and onFileLoaded is posted. addChunk, markFinished and
 * setDataListener share one lock, so a data listener attached mid-load gets a replay of what it
 * missed. save() pushes the stored chunks through a streaming buffer source into a file sink and
 * posts onFileSaved when that sink stops.
 */
package com.ixnotec.nmdp.speechkit;

import android.content.Context;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.FilePlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class Audio {
    private Context context;
    private Uri uri;
    private String assetPath;
    /**
     * Package-visible and unbounded; chunks stay in arrival order until the next load() clears
     * them.
     */
    LinkedBlockingQueue<AudioChunk> chunks;
    /**
     * True once the source has closed; load() clears it, and it is replayed to a data listener set
     * late.
     */
    private boolean finished;
    private AudioListener listener;
    private AudioDataListener dataListener;
    /**
     * Guards each chunk or finished update together with its data-listener notice.
     */
    private Object lock;
    /**
     * AudioListener callbacks are posted here rather than run on the worker thread.
     */
    private com.ixnotec.dragon.toolkit.oem.platform.TaskQueue callbackExecutor;
    /**
     * Started by the first load() or save(); both post their work to its queue.
     */
    private com.ixnotec.dragon.toolkit.oem.platform.WorkerThread workerThread;

    public interface AudioListener {
        void onFileLoaded(Audio audio);

        void onFileSaved(Audio audio);

        void onError();
    }

    interface AudioDataListener {
        void onDataAvailable();

        void onDataFinished();
    }

    Audio() {
        chunks = new LinkedBlockingQueue();
        finished = false;
        lock = new Object();
        callbackExecutor = new com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl();
        workerThread = com.ixnotec.dragon.toolkit.oem.platform.OemFactory.wrapString("com.ixnotec.nmdp.speechkit.Audio");
    }

    public Audio(Context appContext, int resourceId, AudioListener audioListener) {
        this(appContext, Uri.parse("android.resource://" + appContext.getPackageName() + "/" + resourceId), audioListener);
    }

    public Audio(Context appContext, Uri uri, AudioListener audioListener) {
        this();
        com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions.checkNotNull("context", appContext);
        com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions.checkNotNull("uri", uri);
        this.context = appContext;
        this.listener = audioListener;
        if ("assets".equals(uri.getScheme())) {
            this.assetPath = uri.getPath();
        } else {
            this.uri = uri;
        }
    }

    public void load() {
        // Reset first, so a reload replaces the chunks instead of appending to them; the data
        // listener is kept.
        this.chunks.clear();
        this.finished = false;
        // A thread can be started only once, so it is started only while its state is still NEW.
        if (this.workerThread.getThread().getState() == Thread.State.NEW) {
            this.workerThread.start();
        }
        this.workerThread.getQueue().post(new Runnable() {
            public final void run() {
                RecorderSource source;
                if (Audio.this.uri != null) {
                    InputStream in;
                    try {
                        in = Audio.this.context.getContentResolver().openInputStream(Audio.this.uri);
                    } catch (FileNotFoundException ex) {
                        // An unopenable URI ends the task with onError and no chunks loaded.
                        Audio.this.notifyError();
                        return;
                    }
                    source = new BurstFileRecorderSource(AudioType.PCM_16k, in);
                } else {
                    // The path needs a '.' and a '/', or substring throws. E.g. "/sounds/beep.pcm"
                    // gives extension ".pcm" (dot kept), root "sounds" (asset paths are relative)
                    // and name "beep".
                    int lastDot = Audio.this.assetPath.lastIndexOf(".");
                    int lastSlash = Audio.this.assetPath.lastIndexOf("/");
                    String extension = Audio.this.assetPath.substring(lastDot, Audio.this.assetPath.length());
                    String assetRoot = Audio.this.assetPath.substring(0, lastSlash).replaceFirst("^/", "");
                    // The base name is the text between the last slash and the last dot, which is
                    // "beep" in the example above.
                    source = new BurstFileRecorderSource(AudioType.PCM_16k, Audio.this.assetPath.substring(lastSlash + 1, lastDot), new FileManagerOem(OemFactory.wrapObject(Audio.this.context), extension, assetRoot), true);
                }
                // The sink hands each chunk to addChunk; on close, markFinished runs first and
                // onFileLoaded is then posted to the callback executor.
                new AudioChunkSink(Audio.this, new AudioChunkSink.SinkClosedListener() {
                    @Override
                    public final void onClosed() {
                        Audio.this.markFinished();
                        Audio.this.callbackExecutor.post(new Runnable() {
                            public final void run() {
                                if (Audio.this.listener != null) {
                                    Audio.this.listener.onFileLoaded(Audio.this);
                                }
                            }
                        });
                    }
                }).connectAudioSource(source);
                // Recording starts only after the sink is connected, so a receiver is attached
                // before any chunk arrives.
                source.startRecording();
            }
        });
    }

    public void save(final Context androidContext, final Uri saveUri) {
        com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions.checkNotNull("androidContext", androidContext);
        com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions.checkNotNull("saveUri", saveUri);
        if (this.workerThread.getThread().getState() == Thread.State.NEW) {
            this.workerThread.start();
        }
        this.workerThread.getQueue().post(new Runnable() {
            public final void run() {
                OutputStream out;
                try {
                    // The output stream is opened on the worker thread; a target that can't be
                    // opened is reported through onError.
                    out = androidContext.getContentResolver().openOutputStream(saveUri);
                } catch (FileNotFoundException ex) {
                    Audio.this.notifyError();
                    return;
                }
                final FilePlayerSink sink = new FilePlayerSink(AudioType.PCM_16k, out);
                final StreamingBufferAudioSource source = new StreamingBufferAudioSource(AudioType.PCM_16k, null);
                sink.connectAudioSource(source);
                sink.startPlaying(new PlayerSink.Listener() {
                    public final void onStarted(PlayerSink playerSink) {
                    }

                    public final void onStopped(PlayerSink playerSink) {
                        Audio.this.callbackExecutor.post(new Runnable() {
                            public final void run() {
                                if (Audio.this.listener != null) {
                                    Audio.this.listener.onFileSaved(Audio.this);
                                }
                            }
                        });
                    }
                });
                source.start(null);
                // Pushes the chunks held at this moment; the queue's iterator is weakly
                // consistent, so chunks added during the loop may or may not be written.
                for (AudioChunk chunk : Audio.this.chunks) {
                    source.pushAudio(chunk);
                }
                // Ends the input; onFileSaved is posted only from the sink's onStopped above.
                source.stop();
            }
        });
    }

    /**
     * Posted callbacks read this field when they run, so they reach whichever listener is set at
     * that moment.
     */
    public void setAudioListener(AudioListener listener) {
        this.listener = listener;
    }

    /**
     * Adding and notifying under the lock means setDataListener can't miss a chunk: the new
     * listener either sees it in its replay or is called here.
     */
    final void addChunk(AudioChunk chunk) {
        synchronized (this.lock) {
            this.chunks.add(chunk);
            notifyDataAvailable();
        }
    }

    /**
     * Walks the whole queue and copies the chunks at index offset and beyond; e.g. five chunks
     * with offset 3 give chunks 3 and 4, and an offset of 5 or more gives an empty list.
     */
    final List<AudioChunk> getChunksFrom(int offset) {
        List<AudioChunk> list = new ArrayList();
        int i = 0;
        for (AudioChunk chunk : this.chunks) {
            if (i >= offset) {
                list.add(chunk);
            }
            i++;
        }
        return list;
    }

    /**
     * Replays state to a listener set late: one onDataAvailable for any number of stored chunks,
     * then onDataFinished if loading has already ended.
     */
    final void setDataListener(AudioDataListener dataListener) {
        synchronized (this.lock) {
            this.dataListener = dataListener;
            if (!this.chunks.isEmpty()) {
                notifyDataAvailable();
            }
            if (this.finished) {
                notifyDataFinished();
            }
        }
    }

    /**
     * Under the lock, so a listener set at the same moment gets the finished notice either here or
     * from its replay.
     */
    final void markFinished() {
        synchronized (this.lock) {
            this.finished = true;
            notifyDataFinished();
        }
    }

    private void notifyDataAvailable() {
        if (this.dataListener != null) {
            this.dataListener.onDataAvailable();
        }
    }

    private void notifyDataFinished() {
        if (this.dataListener != null) {
            this.dataListener.onDataFinished();
        }
    }

    /**
     * Posted like the other AudioListener callbacks; when no listener is set, nothing is posted.
     */
    final void notifyError() {
        if (this.listener != null) {
            this.callbackExecutor.post(new Runnable() {
                public final void run() {
                    Audio.this.listener.onError();
                }
            });
        }
    }
}
