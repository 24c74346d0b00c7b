/*
 * Concrete vocalizer that chooses the native engine from the engine type, with
 * VOCALIZER_EXPRESSIVE getting the expressive implementation and any other value the automotive
 * one. When no worker handler is passed, it runs native work on its own worker thread.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

final class VocalizerImpl extends BaseVocalizer {
    /**
     * Assigned from the super constructor through getWorkerThreadHandler; an initializer on this
     * field would run after that and reset it to null.
     */
    private WorkerThread workerThread;

    public VocalizerImpl(Vocalizer.Engine engine, FileManager fileManager) {
        this(engine, fileManager, null);
    }

    public VocalizerImpl(Vocalizer.Engine engine, FileManager fileManager, Handler workerHandler) {
        super(engine == Vocalizer.Engine.VOCALIZER_EXPRESSIVE ? new NativeVocalizerExpressiveImpl(fileManager) : new NativeVocalizerAutomotiveImpl(fileManager), workerHandler);
        Checker.checkNotNull("fileManager", fileManager);
    }

    @Override
    public final void release() {
        super.release();
        if (this.workerThread != null) {
            this.workerThread.stop();
            this.workerThread = null;
        }
    }

    @Override
    protected final Handler getWorkerThreadHandler() {
        this.workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.vocalizer.VocalizerImpl");
        this.workerThread.start();
        return this.workerThread.getHandler();
    }
}
