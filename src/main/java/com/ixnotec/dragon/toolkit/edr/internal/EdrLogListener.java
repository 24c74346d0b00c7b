/*
 * Forwards log messages from the native engine to the toolkit Logger once register has passed this
 * object as the native log callback; unregister clears the callback by passing null. Trace and
 * debug messages are dropped, fatal ones are logged as errors, and a source of "S2" is passed on
 * as null.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRLogLevel;
import com.ixnotec.dragon.toolkit.edr.internal.jni.ILogListener;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;
import com.ixnotec.dragon.toolkit.util.Logger;

public final class EdrLogListener implements ILogListener {
    public final void register() {
        edr.EDRRegisterLogCallback(this);
    }

    public static void unregister() {
        edr.EDRRegisterLogCallback(null);
    }

    public final void log(String source, int logLevel, String message) {
        EDRLogLevel level = EDRLogLevel.intToEnum(logLevel);
        if (source.equals("S2")) {
            source = null;
        }
        switch (level) {
            case EDRLOGLEVEL_TRACE:
                return;
            case EDRLOGLEVEL_DEBUG:
                return;
            case EDRLOGLEVEL_INFO:
                Logger.info(source, message);
                return;
            case EDRLOGLEVEL_WARNING:
                Logger.warn(source, message);
                return;
            case EDRLOGLEVEL_ERROR:
                Logger.error(source, message);
                return;
            case EDRLOGLEVEL_FATAL:
                Logger.error(source, message);
                return;
            default:
                return;
        }
    }
}
