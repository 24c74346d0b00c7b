package com.ixnotec.dragon.toolkit.nvsl;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the identifiers. The native start calls run an operation to its end, pulling the audio
 * through the listeners of each runnable, so they run one after another on an engine thread of
 * their own; audio plumbing and every callback to the caller run on {@link #handler}.
 * <p>
 * Enrollment and adaptation: the caller's audio goes through the audio check, which writes it to a
 * new audio segment file; the consistency check compares it with the newest stored segment; the
 * segment is then added to the voiceprint, which is enrolled from all its segments (adapted with
 * the new one) into its <code>.svm</code> file.
 * </p>
 */
abstract class NVSLIdentifierBase extends NVSLIdentifier {

    /** Name of the file that {@link #saveGroup} writes in the group's folder. */
    static final String GROUP_FILE = "group.json";

    final FileManager fileManager;
    final Handler handler;
    final NativeNVSL nativeNvsl;
    /** The config set name of the loaded speaker ID file, the tag that voiceprint file names carry. */
    volatile String manager;
    /** The group whose folder new files of voiceprints of no group go in: the one last created. */
    volatile NVSLGroup group;
    private volatile NVSLConfig config;
    private final SerialExecutor engine = new SerialExecutor();
    private final List<VoiceprintOperation> operations = new ArrayList<VoiceprintOperation>();
    private boolean destroyed;

    NVSLIdentifierBase(FileManager fileManager, Handler handler) {
        this.fileManager = fileManager;
        this.nativeNvsl = new NativeNVSLImpl(fileManager);
        this.handler = handler != null ? handler : createHandler();
    }

    /** Gives the handler to use when none was given to the constructor. */
    protected abstract Handler createHandler();

    /** Callbacks of the audio check and the consistency check of a new audio segment. */
    interface VoiceprintListener {
        void onAudioCheckDone(NVSLVoiceprint voiceprint, String path);

        void onConsistencyCheckDone(NVSLVoiceprint voiceprint, String path);
    }

    @Override
    public void initialize(NVSLConfig config) {
        initialize(config, null);
    }

    @Override
    public void initialize(final NVSLConfig config, final InitializeListener listener) {
        // Set at once so that operations asked for next wait for the engine; the last create decides.
        this.config = config;
        this.manager = config == null ? null : config.getSpeakerIdBase();
        engine.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = nativeNvsl.create(config);
                NVSLIdentifierBase.this.config = ok ? config : null;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(NVSLIdentifierBase.this, ok);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        destroyEngine();
    }

    @Override
    public void release(final ReleaseListener listener) {
        destroyEngine();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReleased(NVSLIdentifierBase.this);
                }
            });
        }
        // Lets a subclass end what it owns (such as the handler's thread) after the listener.
        release();
    }

    /** Cancels all operations, destroys the native engine and ends the engine thread. */
    private void destroyEngine() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        cancel();
        config = null;
        final CountDownLatch done = new CountDownLatch(1);
        engine.execute(new Runnable() {
            @Override
            public void run() {
                nativeNvsl.destroy();
                done.countDown();
            }
        });
        engine.stop();
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stopListening() {
        for (final VoiceprintOperation op : operations()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    op.stopListening();
                }
            });
        }
    }

    @Override
    public void cancel() {
        nativeNvsl.cancel();
        for (VoiceprintOperation op : operations()) {
            op.cancel();
        }
    }

    private List<VoiceprintOperation> operations() {
        synchronized (operations) {
            return new ArrayList<VoiceprintOperation>(operations);
        }
    }

    @Override
    public void startEnrollment(AudioSource<AudioChunk> audioSrc, NVSLVoiceprint voiceprint,
            SignalListener sigListener, EnrollmentListener listener) {
        startVoiceprintOperation(audioSrc, voiceprint, sigListener, listener, false);
    }

    @Override
    public void startAdaptation(AudioSource<AudioChunk> audioSrc, NVSLVoiceprint voiceprint,
            SignalListener sigListener, EnrollmentListener listener) {
        startVoiceprintOperation(audioSrc, voiceprint, sigListener, listener, true);
    }

    private void startVoiceprintOperation(AudioSource<AudioChunk> audioSrc, NVSLVoiceprint voiceprint,
            SignalListener sigListener, EnrollmentListener listener, boolean adapt) {
        final VoiceprintOperation op = new VoiceprintOperation(this, audioSrc, voiceprint, adapt, sigListener,
                listener, null);
        if (config == null) {
            op.fail(NVSLError.Reason.NOT_INITIALIZED);
            return;
        }
        // A voiceprint trained under another speaker ID config can't be adapted by this one.
        String configSet = voiceprint.getConfigSetName();
        if (adapt && configSet != null && configSet.length() > 0 && !configSet.equals(manager)) {
            op.fail(NVSLError.Reason.CONFIG_NOT_COMPATIBLE);
            return;
        }
        op.currentPath = voiceprint.generateAudioSegFileName();
        op.start(new AudioCheckRunnable(op, audioSrc, op.currentPath, voiceprint, op));
    }

    @Override
    @Deprecated
    public void startIdentification(AudioSource<AudioChunk> audioSrc, List<NVSLVoiceprint> voiceprints,
            SignalListener sigListener, ResultListener listener) {
        startIdentification(audioSrc, voiceprints, new IdentifyParam.Builder().build(), sigListener, listener);
    }

    @Override
    @Deprecated
    public void startIdentification(AudioSource<AudioChunk> audioSrc, NVSLGroup group, SignalListener sigListener,
            ResultListener listener) {
        startIdentification(audioSrc, group, new IdentifyParam.Builder().build(), sigListener, listener);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSrc, List<NVSLVoiceprint> voiceprints,
            IdentifyParam identifyParam, SignalListener sigListener, ResultListener listener) {
        // Only enrolled voiceprints (those with a voiceprint file) take part.
        List<String> names = new ArrayList<String>();
        for (NVSLVoiceprint vp : voiceprints) {
            if (vp.getVpFileName() != null && vp.getVpFileName().length() > 0) {
                names.add(vp.getVpFileName());
            }
        }
        startIdentifying(audioSrc, names, identifyParam, sigListener, listener);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSrc, NVSLGroup group, IdentifyParam identifyParam,
            SignalListener sigListener, ResultListener listener) {
        List<NVSLVoiceprint> voiceprints = new ArrayList<NVSLVoiceprint>();
        for (NVSLSpeaker speaker : group.getSpeakers()) {
            voiceprints.addAll(speaker.getVoiceprints());
        }
        startIdentification(audioSrc, voiceprints, identifyParam, sigListener, listener);
    }

    @Override
    public void startLanguageDetection(AudioSource<AudioChunk> audioSrc, SignalListener sigListener,
            ResultListener listener) {
        NVSLConfig current = config;
        if (current != null && !current.isLangID()) {
            new VoiceprintOperation(this, audioSrc, null, false, sigListener, null, listener)
                    .fail(NVSLError.Reason.LANGID_NOT_SUPPORTED);
            return;
        }
        startIdentifying(audioSrc, null, new IdentifyParam.Builder().build(), sigListener, listener);
    }

    /** Identifies the speaker among the given voiceprint files, or the language when they are null. */
    private void startIdentifying(AudioSource<AudioChunk> audioSrc, List<String> voiceprintNames,
            IdentifyParam identifyParam, SignalListener sigListener, ResultListener listener) {
        VoiceprintOperation op = new VoiceprintOperation(this, audioSrc, null, false, sigListener, null, listener);
        if (config == null) {
            op.fail(NVSLError.Reason.NOT_INITIALIZED);
            return;
        }
        op.start(new IdentificationRunnable(op, voiceprintNames, identifyParam));
    }

    @Override
    public void createGroup(String groupName, final GroupListener listener) {
        final NVSLGroup created = new NVSLGroup(groupName);
        group = created;
        engine.execute(new Runnable() {
            @Override
            public void run() {
                notifyGroup(listener, created, fileManager.createDir(created.getGroupId()));
            }
        });
    }

    @Override
    public void deleteGroup(final NVSLGroup deleted, final GroupListener listener) {
        final String dir = deleted.getGroupId();
        engine.execute(new Runnable() {
            @Override
            public void run() {
                deleted.removeAllSpeakers(fileManager);
                if (group == deleted) {
                    group = null;
                }
                notifyGroup(listener, deleted, fileManager.deleteDir(dir));
            }
        });
    }

    @Override
    public void saveGroup(final NVSLGroup saved, final GroupListener listener) {
        final String path = saved.getGroupId() + File.separator + GROUP_FILE;
        engine.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                Writer out = fileManager.openFileForWritingChar(path);
                if (out != null) {
                    try {
                        out.write(saved.toJSON().toString());
                        out.close();
                        ok = true;
                    } catch (IOException e) {
                        Logger.error(NVSLIdentifierBase.this, "Unable to save group " + path, e);
                    } finally {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                            // Already closed or unable to close; the result is reported as is.
                        }
                    }
                }
                notifyGroup(listener, saved, ok);
            }
        });
    }

    private void notifyGroup(final GroupListener listener, final NVSLGroup target, final boolean success) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDone(target, success);
                }
            });
        }
    }

    @Override
    public void enableVerboseAndroidLogging(boolean enabled) {
        nativeNvsl.setVerboseLogging(enabled);
    }

    /**
     * One enrollment, adaptation, identification or language detection. It is the sink of the
     * caller's audio source and then of the recorders that replay the audio segment files; the
     * native side pulls the audio it holds through {@link #pullChunk(int)}. It reports to the
     * caller once.
     */
    static class VoiceprintOperation extends AudioSink<AudioChunk> implements VoiceprintListener {
        final NVSLIdentifierBase identifier;
        final AudioSource<AudioChunk> audioSource;
        final NVSLVoiceprint voiceprint;
        final boolean adapt;
        final SignalListener updateListener;
        private final EnrollmentListener enrollmentListener;
        private final ResultListener resultListener;
        /** The recorder replaying an audio segment file, on the handler's thread. */
        BurstFileRecorderSource recorder;
        /** The new audio segment file (enrollment, adaptation). */
        String currentPath;
        /** An {@link NVSLError.Reason} found while the audio was checked, 0 if none. */
        volatile int errorCode;
        private final ArrayDeque<AudioChunk> chunks = new ArrayDeque<AudioChunk>();
        private boolean audioEnded;
        /** The source whose audio is pulled now; a late call of an earlier source is not heard. */
        private AudioSource<AudioChunk> pulled;
        private OutputStream segment;
        private volatile boolean canceled;
        private volatile boolean finished;
        private boolean notified;

        VoiceprintOperation(NVSLIdentifierBase identifier, AudioSource<AudioChunk> audioSource,
                NVSLVoiceprint voiceprint, boolean adapt, SignalListener updateListener,
                EnrollmentListener enrollmentListener, ResultListener resultListener) {
            this.identifier = identifier;
            this.audioSource = audioSource;
            this.voiceprint = voiceprint;
            this.adapt = adapt;
            this.updateListener = updateListener;
            this.enrollmentListener = enrollmentListener;
            this.resultListener = resultListener;
        }

        /** Connects the caller's audio source and schedules the first step on the engine thread. */
        final void start(Runnable firstStep) {
            synchronized (identifier.operations) {
                identifier.operations.add(this);
            }
            identifier.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        connectAudioSource(audioSource);
                    }
                }
            });
            identifier.engine.execute(firstStep);
        }

        final void fail(final int reason) {
            identifier.handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyError(new NVSLError(reason));
                }
            });
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            // Taken under the lock: the source's queue and the connecting thread both announce.
            synchronized (chunks) {
                if (source != pulled) {
                    return;
                }
                chunks.addAll(source.getAllAudioChunksForSink(this));
                // A source that has read all its audio before it was connected never reports its
                // close to this sink.
                if (!source.isActive()) {
                    audioEnded = true;
                }
                chunks.notifyAll();
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            Logger.warn(this, "Audio frames dropped");
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            synchronized (chunks) {
                if (source != pulled) {
                    return;
                }
                chunks.addAll(source.getAllAudioChunksForSink(this));
                audioEnded = true;
                chunks.notifyAll();
            }
        }

        @Override
        public void connectAudioSource(AudioSource<AudioChunk> source) {
            synchronized (chunks) {
                pulled = source;
            }
            super.connectAudioSource(source);
        }

        /** Forgets the audio of the previous pull; a new audio starts. */
        final void resetAudio() {
            synchronized (chunks) {
                pulled = null;
                chunks.clear();
                audioEnded = false;
            }
        }

        final void endAudio() {
            synchronized (chunks) {
                audioEnded = true;
                chunks.notifyAll();
            }
        }

        /**
         * Waits for the next audio, at most maxSamples long; null once the audio has ended. While an
         * audio segment file is open, the audio is written to it.
         */
        final AudioChunk pullChunk(int maxSamples) {
            AudioChunk chunk;
            synchronized (chunks) {
                while (chunks.isEmpty() && !audioEnded && !finished && !canceled) {
                    try {
                        chunks.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                chunk = chunks.poll();
                if (chunk != null && chunk.audioShorts.length > maxSamples) {
                    short[] all = chunk.audioShorts;
                    chunks.addFirst(new AudioChunk(chunk.audioType, Arrays.copyOfRange(all, maxSamples, all.length)));
                    chunk = new AudioChunk(chunk.audioType, Arrays.copyOf(all, maxSamples));
                }
            }
            if (chunk != null && segment != null) {
                byte[] bytes = new byte[chunk.audioShorts.length * 2];
                for (int i = 0; i < chunk.audioShorts.length; i++) {
                    bytes[2 * i] = (byte) chunk.audioShorts[i];
                    bytes[2 * i + 1] = (byte) (chunk.audioShorts[i] >> 8);
                }
                try {
                    segment.write(bytes);
                } catch (IOException e) {
                    errorCode = NVSLError.Reason.FILE_ERROR;
                }
            }
            return chunk;
        }

        /** Starts writing the audio pulled to a new audio segment file (little endian PCM). */
        final void openSegment(String path) {
            segment = identifier.fileManager.openFileForWriting(path);
            if (segment == null) {
                errorCode = NVSLError.Reason.FILE_ERROR;
            }
        }

        final void closeSegment() {
            if (segment != null) {
                try {
                    segment.close();
                } catch (IOException e) {
                    errorCode = NVSLError.Reason.FILE_ERROR;
                }
                segment = null;
            }
        }

        /** Ends the caller's audio: the operation goes on with what it got. */
        final void stopListening() {
            if (audioSource != null && getConnectedSource() == audioSource) {
                disconnectAudioSource();
                endAudio();
            }
        }

        final void cancel() {
            // Posted before the engine is woken, so it comes before what the engine then reports.
            fail(NVSLError.Reason.CANCELED);
            canceled = true;
            endAudio();
        }

        /** Ends the operation: its audio is disconnected and a replaying recorder stopped. */
        final void finish(boolean failed) {
            if (finished) {
                return;
            }
            finished = true;
            endAudio();
            disconnectAudioSource();
            if (recorder != null) {
                recorder.stopRecording();
                recorder = null;
            }
            synchronized (identifier.operations) {
                identifier.operations.remove(this);
            }
            if (failed) {
                Logger.warn(this, "NVSL operation failed");
            }
        }

        final void notifyError(NVSLError error) {
            finish(true);
            if (notified) {
                return;
            }
            notified = true;
            if (enrollmentListener != null) {
                enrollmentListener.onError(error);
            } else if (resultListener != null) {
                resultListener.onError(error);
            }
        }

        final void notifyComplete() {
            finish(false);
            if (notified) {
                return;
            }
            notified = true;
            if (enrollmentListener != null) {
                enrollmentListener.onComplete();
            }
        }

        /** A final result ends the operation; partial ones come before it. */
        final void notifyResult(NVSLResult result) {
            if (notified) {
                return;
            }
            if (result.isFinal()) {
                finish(false);
                notified = true;
            }
            if (resultListener != null) {
                resultListener.onResult(result);
            }
        }

        @Override
        public void onAudioCheckDone(NVSLVoiceprint vp, String path) {
            if (notified || canceled) {
                identifier.fileManager.delete(path);
                return;
            }
            disconnectAudioSource();
            identifier.engine.execute(new ConsistencyCheckRunnable(this, vp, path, this));
        }

        @Override
        public void onConsistencyCheckDone(NVSLVoiceprint vp, String path) {
            if (notified || canceled) {
                identifier.fileManager.delete(path);
                return;
            }
            if (!vp.addAudioSegFile(path, audioSource.getAudioType())) {
                identifier.fileManager.delete(path);
                notifyError(new NVSLError(NVSLError.Reason.AUDIO_INCONSISTENT));
                return;
            }
            vp.setConfigSetName(identifier.manager);
            identifier.engine.execute(new EnrollmentRunnable(this, vp, adapt));
        }
    }
}
