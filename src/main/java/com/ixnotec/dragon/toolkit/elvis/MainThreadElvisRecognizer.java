/*
 * Pairs a NullElvisRecognizer with a Handler bound to the Looper of the thread calling
 * createHandler.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

final class MainThreadElvisRecognizer extends ElvisRecognizerBase
{
    public MainThreadElvisRecognizer()
    {
        super(new NullElvisRecognizer(), null);
    }

    @Override
    protected final Handler createHandler()
    {
        return new Handler();
    }
}
