/*
 * Main-thread result of a wake request: a failing code goes to onError wrapped in an EdrErrorImpl,
 * and SUCCESS calls onAwaken, on the listener of the WakeTask that posted it.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class WakeResultTask
    implements Runnable
{
    final EDRReturnCode code;
    final WakeTask owner;

    WakeResultTask(WakeTask outer, EDRReturnCode code)
    {
        this.owner = outer;
        this.code = code;
    }

    public final void run()
    {
        if (code != EDRReturnCode.EDRRETURNCODE_SUCCESS)
            owner.listener.onError(new EdrErrorImpl(code));
        else
            owner.listener.onAwaken();
    }
}
