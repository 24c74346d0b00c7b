/*
 * Main-thread half of a speaker-profile reset: a SUCCESS code calls onSpeakerProfileReset on the
 * posting task's listener, and any other code calls onError. ProfileResetTask posts it only when
 * that listener is non-null.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;

final class ProfileResetResultTask
    implements Runnable
{
    final EDRReturnCode code;
    final ProfileResetTask owner;

    ProfileResetResultTask(ProfileResetTask outer, EDRReturnCode code)
    {
        this.owner = outer;
        this.code = code;
    }

    public final void run()
    {
        if (code == EDRReturnCode.EDRRETURNCODE_SUCCESS)
            owner.listener.onSpeakerProfileReset();
        else
            owner.listener.onError(new EdrErrorImpl(code));
    }
}
