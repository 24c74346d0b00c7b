/*
 * Main-thread result of a sleep request: a non-SUCCESS code goes to onError and SUCCESS calls
 * onSleeping, on the listener of the posting SleepTask, which posts only when that listener is
 * non-null.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class SleepResultTask
    implements Runnable
{
    final EDRReturnCode code;
    final SleepTask owner;

    SleepResultTask(SleepTask outer, EDRReturnCode code)
    {
        this.owner = outer;
        this.code = code;
    }

    public final void run()
    {
        if (code != EDRReturnCode.EDRRETURNCODE_SUCCESS)
            owner.listener.onError(new EdrErrorImpl(code));
        else
            owner.listener.onSleeping();
    }
}
