package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.util.List;

/**
 * Feed/stop wrapper over an ElvisEngine. Engine calls run on the worker handler (the one given,
 * else createHandler()); the listener is told on a handler of the creating thread.
 */
abstract class AbstractElvis
{
    interface Listener
    {
        void onDone(Task task, ElvisResult result, ElvisError error);
    }

    /** One listening session; batch sessions use recognizeAudio/getResult/commit. */
    static final class Task
    {
        final AbstractElvis elvis;
        boolean finished;
        final boolean batch;
        boolean aborted;
        Grammar grammar;

        Task(AbstractElvis elvis, boolean batch)
        {
            this.elvis = elvis;
            this.batch = batch;
        }
    }

    final ElvisEngine engine;
    final Handler handler;
    private final Handler workerHandler;
    Listener listener;
    private Task currentTask;
    /** The grammar of the saved state loaded by load(); worker thread. */
    private Grammar grammar;

    AbstractElvis(ElvisEngine engine, Handler handler)
    {
        this.engine = engine;
        this.handler = new Handler();
        this.workerHandler = handler != null ? handler : createHandler();
    }

    /** A native recognizer is driven through the engine operations it offers. */
    AbstractElvis(ElvisRecognizer2 impl, Handler handler)
    {
        this(new NativeElvisEngine(impl), handler);
    }

    protected abstract Handler createHandler();

    /**
     * Creates the engine for a language and sample rate, or from a bin file, and loads the state
     * saved under grammarName (see ElvisRecognizer.saveState), if any.
     */
    public void load(final String language, final int sampleRate, final String binFile, final String grammarName)
    {
        this.workerHandler.post(new Runnable() {
            @Override
            public void run()
            {
                engine.reset();
                boolean created = engine.setNamedParameter(language, sampleRate, binFile);
                grammar = created && grammarName != null ? engine.getGrammar(grammarName) : null;
            }
        });
    }

    /** Starts listening with the given grammars; a task still running is aborted first. */
    public Task start(final List<String> grammars, final boolean batch, Listener listener)
    {
        Checker.checkNotNull("listener", listener);
        if (this.currentTask != null)
            abort(this.currentTask);
        this.listener = listener;
        final Task task = new Task(this, batch);
        this.currentTask = task;
        this.workerHandler.post(new Runnable() {
            @Override
            public void run()
            {
                task.grammar = grammar;
                boolean started = batch ? engine.activateGrammars(grammars, 0) : engine.startListening(grammars);
                if (!started)
                {
                    task.finished = true;
                    onTaskDone();
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            task.elvis.listener.onDone(task, null, new ElvisError(ElvisError.Reason.CANT_START));
                        }
                    });
                }
            }
        });
        return task;
    }

    public void feed(Task task, short[] samples)
    {
        this.workerHandler.post(new ElvisFeedRunnable(task, samples));
    }

    /** Ends the task and reports its result. */
    public void stop(Task task)
    {
        this.workerHandler.post(new ElvisTaskRunnable(task, false));
    }

    /** Ends the task without a result. */
    public void abort(Task task)
    {
        task.aborted = true;
        this.workerHandler.post(new ElvisTaskRunnable(task, true));
    }

    /** Called on the worker when a task has ended. */
    void onTaskDone()
    {
        this.handler.post(new Runnable() {
            @Override
            public void run()
            {
                if (currentTask != null && currentTask.finished)
                    currentTask = null;
            }
        });
    }

    public void release()
    {
        if (this.currentTask != null)
            abort(this.currentTask);
        this.workerHandler.post(new Runnable() {
            @Override
            public void run()
            {
                engine.reset();
            }
        });
    }
}
