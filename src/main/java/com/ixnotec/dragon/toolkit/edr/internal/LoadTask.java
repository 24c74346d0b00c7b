/*
 * Worker-thread job posted by initialize after it claims the single-instance slot. If the native
 * libraries never loaded, it posts a failed callback and stops. Otherwise it registers the log
 * listener, creates the native recognizer and initializes it from the config's parameter map. The
 * outcome reaches the listener through InitializeSuccessTask.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrConfig;
import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.DictationRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringMap;

final class LoadTask
    implements Runnable
{
    final EdrRecognizerImpl recognizer;
    final EdrRecognizer.InitializeListener listener;
    final EdrConfig config;
    final EdrRecognizerImpl owner;

    LoadTask(EdrRecognizerImpl outer, EdrRecognizerImpl recognizer, EdrRecognizer.InitializeListener listener, EdrConfig config)
    {
        this.owner = outer;
        this.recognizer = recognizer;
        this.listener = listener;
        this.config = config;
    }

    public final void run()
    {
        if (!EdrRecognizerImpl.nativeLoaded)
        {
            owner.mainHandler.post(new InitializeSuccessTask(owner, listener, recognizer, false));
            return;
        }
        EdrRecognizerImpl.nativeLoader.register();
        owner.recognizer = new DictationRecognizer();

        EdrParamConfig paramConfig = (EdrParamConfig) config;

        StringMap nConfig = paramConfig.buildStringMap();
        EDRReturnCode result = owner.recognizer.init(nConfig);

        boolean success = result == EDRReturnCode.EDRRETURNCODE_SUCCESS;

        // Clearing the slot under instanceLock lets a later initialize proceed; after a success
        // the slot stays held until ReleaseTask frees it.
        if (!success)
        {
            EdrRecognizerImpl.instanceLock.lock();
            EdrRecognizerImpl.activeInstance = null;
            EdrRecognizerImpl.instanceLock.unlock();
        }

        if (listener != null)
            owner.mainHandler.post(new InitializeSuccessTask(owner, listener, recognizer, success));
    }
}
