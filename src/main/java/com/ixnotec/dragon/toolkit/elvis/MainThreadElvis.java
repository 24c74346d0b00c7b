/*
 * Elvis bound to NoOpElvisEngine, whose handler uses the constructing thread's Looper.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

final class MainThreadElvis extends AbstractElvis {

    public MainThreadElvis() {
        super(new NoOpElvisEngine(), null);
    }

    @Override
    protected final Handler createHandler() {
        return new Handler();
    }
}
