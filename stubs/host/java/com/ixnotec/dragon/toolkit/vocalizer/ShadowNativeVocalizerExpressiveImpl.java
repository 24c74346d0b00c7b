package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.file.FileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the native library dmt_vex (Vocalizer Expressive): a Robolectric shadow of
 * NativeVocalizerExpressiveImpl's native methods over VocalizerEngineStandIn. The bit_rate
 * argument of vocalizerSpeak is not used; volume sets the amplitude.
 */
@Implements(NativeVocalizerExpressiveImpl.class)
public class ShadowNativeVocalizerExpressiveImpl {

    @Implementation
    protected int getVocalizerModels(FileManager filemgr, List<VocalizerModelJni> voices) {
        return VocalizerEngineStandIn.listModels(filemgr, voices);
    }

    @Implementation
    protected int vocalizerCreate(long[] handle, FileManager filemgr, String lang, String voice, int quality,
            NativeVocalizerExpressiveImpl.OutputDeviceListener listener) {
        return VocalizerEngineStandIn.create(handle, filemgr, lang, voice, quality, listener);
    }

    @Implementation
    protected void vocalizerDestroy(long handle) {
        VocalizerEngineStandIn.destroy(handle);
    }

    @Implementation
    protected int vocalizerSpeak(long handle, String txt, boolean htsMode, int speed, int volume, int bit_rate, int buffer_len) {
        final VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(handle);
        if (engine == null) {
            return VocalizerEngineStandIn.OTHER_ERROR;
        }
        return engine.speak(txt, htsMode, speed, 100, volume, buffer_len, new VocalizerEngineStandIn.Output() {
            public void buffer(short[] samples, long[] markers, boolean last) {
                ((NativeVocalizerExpressiveImpl.OutputDeviceListener) engine.listener).notify(samples, markers, last);
            }
        });
    }

    @Implementation
    protected void vocalizerCancel(long handle) {
        VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(handle);
        if (engine != null) {
            engine.cancel();
        }
    }

    @Implementation
    protected int vocalizerGetAudioFrequency(long handle) {
        VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(handle);
        return engine == null ? 0 : engine.frequencyKhz;
    }

    @Implementation
    protected int vocalizerGetMarkerValue(long hMarker, int type) {
        return VocalizerEngineStandIn.markerValue(hMarker, type);
    }

    @Implementation
    protected int vocalizerLoadResource(long handle, String resource, String name, long[] resHandle) {
        return VocalizerEngineStandIn.loadResource(handle, resHandle);
    }

    @Implementation
    protected void vocalizerReleaseResource(long handle, long resHandle) {
    }

    @Implementation
    protected void vocalizerEnableVerboseLogging(boolean enable) {
    }
}
