/*
 * Android dictation recognizer that posts native recognizer work to one worker handler and
 * delivers listener callbacks on the main handler. initialize claims a process-wide
 * single-instance slot under instanceLock and loads the native recognizer on the worker; release
 * queues teardown that frees the slot. startRecognition, stopListening and cancelRecognition block
 * the caller in runAndAwait until their worker task signals through stateLock and stateChanged,
 * while vocabulary, sleep, wake and profile calls only post a task. During a recognition, the
 * RecognitionSink in activeSink queues source audio to the worker and turns native events into
 * posted results or errors.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.edr.EdrConfig;
import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.internal.jni.DictationRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRMutableRecognizerEvent;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRRecognizerEvent;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.Event;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EventResults;
import com.ixnotec.dragon.toolkit.edr.internal.jni.IDictationRecognizerListener;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringMap;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EdrRecognizerImpl extends EdrRecognizer
{
    /**
     * Shared by all instances: LoadTask registers it before creating a native recognizer, and
     * ReleaseTask calls the static unregister.
     */
    static EdrLogListener nativeLoader = new EdrLogListener();
    /**
     * True only if all four native libraries loaded in the static initializer; LoadTask checks it
     * and reports a failed load without touching native code.
     */
    public static final boolean nativeLoaded;

    /**
     * The slot is set by initialize and cleared by a failing LoadTask or by ReleaseTask of the
     * same instance; outside the static initializer it is accessed only while instanceLock is
     * held.
     */
    static Lock instanceLock;
    static EdrRecognizerImpl activeInstance;

    /**
     * new Handler() binds to the constructing thread's Looper, so that thread must have one, and
     * every listener callback is posted there.
     */
    final Handler mainHandler;
    /**
     * Non-null only when this instance started its own thread; release stops only that thread,
     * never a handler supplied by the caller.
     */
    private final WorkerThread workerThread;
    private final Handler workerHandler;

    /**
     * The sink of the recognition in progress, or null when there is none; it is guarded by this
     * object's monitor and compared by identity to drop audio from an older recognition.
     */
    RecognitionSink activeSink;

    /**
     * Created by LoadTask and deleted and nulled by ReleaseTask; tasks on the worker handler use
     * it.
     */
    DictationRecognizer recognizer;
    /**
     * runAndAwait handshake: pendingTask names the task being waited for, only that task sets done
     * and resultCode and signals, and all three are guarded by stateLock.
     */
    final Lock stateLock;
    final Condition stateChanged;
    EDRReturnCode resultCode;
    boolean done;
    Runnable pendingTask;

    public EdrRecognizerImpl()
    {
        this.mainHandler = new Handler();
        this.activeSink = null;
        this.recognizer = null;
        this.stateLock = new ReentrantLock();
        this.stateChanged = stateLock.newCondition();
        this.resultCode = EDRReturnCode.EDRRETURNCODE_FAILED;
        this.done = false;
        this.pendingTask = null;

        workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.edr.internal.EdrRecognizerImpl");
        workerThread.start();
        workerHandler = workerThread.getHandler();
    }

    /**
     * No thread is created here, so workerThread stays null and release leaves the supplied
     * handler running.
     */
    public EdrRecognizerImpl(Handler workerThread)
    {
        this.mainHandler = new Handler();
        this.activeSink = null;
        this.recognizer = null;
        this.stateLock = new ReentrantLock();
        this.stateChanged = stateLock.newCondition();
        this.resultCode = EDRReturnCode.EDRRETURNCODE_FAILED;
        this.done = false;
        this.pendingTask = null;

        Checker.checkArgForNull("workerThread", workerThread);
        this.workerThread = null;
        this.workerHandler = workerThread;
    }

    @Override
    public void initialize(EdrConfig config, InitializeListener callback)
    {
        Checker.checkArgForNull("config", config);

        // The slot is checked and claimed in one locked step, so two concurrent initialize calls
        // cannot both see null.
        instanceLock.lock();
        final EdrRecognizer previous = activeInstance;
        if (previous == null)
            activeInstance = this;
        instanceLock.unlock();

        // A refused instance never posts LoadTask and leaves the slot to the existing instance;
        // its listener gets onInstanceAlreadyLoaded instead of onLoaded.
        if (previous != null)
        {
            Logger.error(EdrRecognizerImpl.class, "A previous instance of the recognizer hasn't been released.");
            mainHandler.post(new AlreadyLoadedTask(this, callback, this, previous));
            return;
        }

        // The config must be an EdrParamConfig, so any other EdrConfig fails this cast; the
        // default below is written into the caller's own object.
        EdrParamConfig paramConfig = (EdrParamConfig) config;
        // log.level is set only when the caller did not supply one.
        if (!paramConfig.hasParam("log.level"))
        {
            paramConfig.setParam("log.level", "5");
        }

        // This is posted only after the slot is claimed; LoadTask frees the slot again if native
        // init fails.
        workerHandler.post(new LoadTask(this, this, callback, config));
    }

    @Override
    public void release(ReleaseListener callback)
    {
        // The handler runs posts in order, so work queued earlier runs before the native
        // recognizer is deleted.
        workerHandler.post(new ReleaseTask(this, callback));

        if (!(workerThread == null))
        {
            workerThread.stop();
        }
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final EdrConfig config, final RecognitionListener listener)
    {
        Checker.checkArgForNull("audioSource", audioSource);

        final AudioType type = audioSource.getAudioType();
        // Only 16-bit PCM at 16000 Hz is accepted. A 44100 Hz source, for example, is rejected
        // before any native call, and the error reaches the listener through the main handler
        // instead of being thrown.
        if ((type.encoding != AudioType.Encoding.PCM_16) || (type.frequency != 16000))
        {
            Logger.error(this, "Supports only PCM 16 kHz with 16 bits per samples format.");
            if (listener != null)
            {
                mainHandler.post(new Runnable()
                {
                    public final void run()
                    {
                        listener.onError(new EdrErrorImpl(EDRReturnCode.EDRRETURNCODE_FAILED));
                    }
                });
            }
            return;
        }

        StringMap nSettings = null;
        // With a null config, native start runs without a settings map; otherwise the map built
        // here is deleted by the start task after use.
        if (config != null)
            nSettings = ((EdrParamConfig) config).buildStringMap();

        // Blocks until the worker has created activeSink and called native start; a failed start
        // reports the error and nulls activeSink, so the check below does not connect audio.
        runAndAwait(createStartTask(nSettings, listener));

        // Audio is connected only after native start returns, so no chunk reaches the sink before
        // recognition is running.
        synchronized (this)
        {
            if (activeSink != null)
                activeSink.connectAudioSource(audioSource);
        }
    }

    @Override
    public void stopListening()
    {
        // Detaching first stops new chunks from being queued; chunks already posted still run
        // ahead of the stop task on the worker queue.
        synchronized (this)
        {
            if (activeSink != null)
            {
                activeSink.disconnectAudioSource();
            }

        }

        // With reportErrors true, a failed native stop is forwarded to the listener, unlike the
        // automatic stops from end of speech, dropped frames or a closed source.
        runAndAwait(createStopTask(true));
    }

    @Override
    public void cancelRecognition()
    {
        synchronized (this)
        {
            if (activeSink != null)
            {
                activeSink.disconnectAudioSource();
            }
        }

        // CancelTask also clears activeSink, so later audio callbacks for the cancelled sink are
        // ignored.
        runAndAwait(new CancelTask(this, this));
    }

    @Override
    public void loadUserVocabulary(UserVocabulary userVocab, RebuildListener listener)
    {
        Checker.checkArgForNull("userVocab", userVocab);

        // The rebuild runs on the worker, and its outcome reaches the listener through the main
        // handler.
        workerHandler.post(new RegisterVocabularyTask(this, listener, userVocab));
    }

    @Override
    public void clearUserVocabulary(RebuildListener listener)
    {
        workerHandler.post(new ClearVocabularyTask(this, listener));
    }

    @Override
    public void sleep(AwakeStateListener listener)
    {
        workerHandler.post(new SleepTask(this, listener));
    }

    @Override
    public void wake(AwakeStateListener listener)
    {
        workerHandler.post(new WakeTask(this, listener));
    }

    @Override
    public void resetSpeakerProfile(ProfileListener listener)
    {
        workerHandler.post(new ProfileResetTask(this, listener));
    }

    public void onStartOfSpeech()
    {
    }

    public void onEndOfSpeech()
    {
        // Stops recognition without waiting and without reporting a stop failure.
        workerHandler.post(createStopTask(false));
    }

    // Posts the task to the worker thread and blocks until that task reports its result code.
    private EDRReturnCode runAndAwait(Runnable task)
    {
        EDRReturnCode nResult = EDRReturnCode.EDRRETURNCODE_FAILED;

        stateLock.lock();

        try
        {
            // The task is recorded before it is posted so it can recognise itself when signalling;
            // it needs stateLock to signal, so it cannot signal before this thread starts waiting.
            done = false;
            pendingTask = task;
            workerHandler.post(task);

            // The loop on done guards against spurious wakeups of the condition.
            while (!done)
            {
                stateChanged.await();
            }

            nResult = resultCode;
            // After the reset, a task from this call that runs late is no longer pending and skips
            // signalling.
            done = false;
            pendingTask = null;
        }
        catch (InterruptedException oExc)
        {
            // Interrupted while waiting: report failure.
        }
        finally
        {
            stateLock.unlock();
        }

        return nResult;
    }

    /**
     * The sink is created and published as activeSink before native start, because the native
     * recognizer receives it as its listener.
     */
    private synchronized Runnable createStartTask(final StringMap settings, final RecognitionListener listener)
    {
        Runnable task = new Runnable()
        {
            public final void run()
            {
                synchronized (EdrRecognizerImpl.this)
                {
                    activeSink = new RecognitionSink(EdrRecognizerImpl.this, listener);
                }

                EDRReturnCode nResult = EDRReturnCode.EDRRETURNCODE_FAILED;

                if (settings != null)
                {
                    nResult = recognizer.startRecognition(settings, activeSink);
                    // The native settings map is freed as soon as start returns; the null-settings
                    // path has nothing to free.
                    settings.delete();
                }
                else
                {
                    nResult = recognizer.startRecognition(activeSink);
                }

                synchronized (EdrRecognizerImpl.this)
                {
                    // activeSink may already be null if an end-of-recognition event arrived; only
                    // a sink that is still active gets the error and is dropped.
                    if ((activeSink != null) && (nResult != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                    {
                        activeSink.reportError(nResult);
                        activeSink = null;
                    }
                }

                stateLock.lock();

                try
                {
                    if (pendingTask != this) return;

                    done = true;
                    resultCode = nResult;
                    stateChanged.signal();
                }
                finally
                {
                    stateLock.unlock();
                }
            }
        };
        return task;
    }

    /**
     * Shared by the blocking stopListening and by the stops posted for end of speech, dropped
     * frames and a closed source. A task posted directly never becomes pendingTask, so it signals
     * no waiter.
     */
    private Runnable createStopTask(final boolean reportErrors)
    {
        Runnable task = new Runnable()
        {
            public final void run()
            {
                EDRReturnCode result = recognizer.stopRecognition();

                synchronized (EdrRecognizerImpl.this)
                {
                    // Unlike cancel, stop leaves activeSink set, so later recognizer events can
                    // still reach it.
                    if (reportErrors && (activeSink != null) && (result != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                        activeSink.reportError(result);
                }

                stateLock.lock();

                try
                {
                    if (pendingTask != this) return;

                    done = true;
                    resultCode = result;
                    stateChanged.signal();
                }
                finally
                {
                    stateLock.unlock();
                }
            }
        };
        return task;
    }

    /**
     * A missing library is logged instead of thrown, so the class still loads; nativeLoaded is
     * then false and LoadTask reports a failed load.
     */
    static
    {
        boolean loaded = true;

        try
        {
            System.loadLibrary("mrec");
            System.loadLibrary("textproc");
            System.loadLibrary("server");
            System.loadLibrary("dmt_edr");
        }
        catch (UnsatisfiedLinkError link)
        {
            Logger.error(EdrRecognizerImpl.class, "Failed to load native library.", link);

            loaded = false;
        }
        nativeLoaded = loaded;

        instanceLock = new ReentrantLock();
        activeInstance = null;
    }

    /**
     * Per-recognition bridge: as an audio sink it queues chunks to the worker, and as the native
     * listener it turns recognizer events into results and errors posted on the main handler.
     */
    static final class RecognitionSink extends AudioSink<AudioChunk>
        implements IDictationRecognizerListener
    {
        private final EdrRecognizerImpl owner;
        private final EdrRecognizer.RecognitionListener listener;

        public RecognitionSink(EdrRecognizerImpl owner, EdrRecognizer.RecognitionListener listener)
        {
            this.owner = owner;
            this.listener = listener;
        }

        public final void chunksAvailable(AudioSource<AudioChunk> audioSource)
        {
            // Only the current sink forwards audio; once activeSink is cleared or replaced, it
            // warns and returns without draining the source.
            synchronized (owner)
            {
                if (owner.activeSink != this)
                {
                    Logger.warn(this, "Got audio for old recognition");
                    return;
                }

            }

            // Each non-empty chunk becomes its own worker task, so samples reach the native
            // recognizer in arrival order, in line with other queued work.
            List<AudioChunk> chunks = audioSource.getAllAudioChunksForSink(this);
            for (AudioChunk chunk : chunks)
            {
                short[] audio = chunk.audioShorts;
                if ((audio != null) && (audio.length > 0))
                    owner.workerHandler.post(new PushAudioTask(owner, audio));
            }
        }

        /**
         * Dropped frames, and likewise a closed source, end recognition with a posted stop whose
         * failure is not reported.
         */
        public final void framesDropped(AudioSource<AudioChunk> audioSource)
        {
            owner.workerHandler.post(owner.createStopTask(false));
        }

        public final void sourceClosed(AudioSource<AudioChunk> audioSource)
        {
            owner.workerHandler.post(owner.createStopTask(false));
        }

        public final void eventCallback(Event e)
        {
            EDRMutableRecognizerEvent eventType = new EDRMutableRecognizerEvent();

            e.getType(eventType);

            EDRRecognizerEvent cppEventType = eventType.toEDRRecognizerEvent();
            switch (cppEventType)
            {
            case EDRRECOGNIZEREVENT_END_OF_RECOGNITION:
                // End of recognition clears activeSink, so audio still arriving is ignored, and
                // posts a result made with the no-argument RecognitionResultImpl constructor.
                synchronized (owner)
                {
                    owner.activeSink = null;

                    RecognitionResultImpl result = new RecognitionResultImpl();
                    owner.mainHandler.post(new ResultTask(owner, listener, result));
                }
                break;
            case EDRRECOGNIZEREVENT_RESULTS:
                // A RESULTS event is an EventResults; the result is built from the native string
                // array before that array is deleted.
                EventResults evRs = (EventResults) e;
                StringArray results = new StringArray();
                evRs.getResults(results);

                RecognitionResultImpl result = new RecognitionResultImpl(results);
                results.delete();

                owner.mainHandler.post(new ResultTask(owner, listener, result));
                break;
            case EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION:

            }

        }

        /**
         * A SUCCESS code is never posted as an error, so callers may pass any return code.
         */
        public final void reportError(EDRReturnCode error)
        {
            if ((listener != null) && (error != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                owner.mainHandler.post(new ErrorTask(owner, listener, error));
        }
    }
}
