/*
 * Holds a single call log engine, assigned through a setter that rejects a null argument before
 * storing the reference.
 */
package com.ixnotec.dragon.toolkit.core.calllog;

import com.ixnotec.dragon.toolkit.core.calllog.impl.CallLogEngine;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

public final class CallLogController {

    private CallLogEngine callLogImpl;

    public final void setCallLogImpl(CallLogEngine engine) {
        Preconditions.checkNotNull("calllogImpl", engine);
        this.callLogImpl = engine;
    }

    public interface CallLogControllerObserver {
    }
}
