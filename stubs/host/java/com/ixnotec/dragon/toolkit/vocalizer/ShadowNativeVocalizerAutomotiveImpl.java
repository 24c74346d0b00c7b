package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.file.FileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the native library dmt_vfa (Vocalizer for Automotive): a Robolectric shadow of
 * NativeVocalizerAutomotiveImpl's native methods over VocalizerEngineStandIn. This engine takes no
 * volume or pitch (the stand-in speaks at volume 80, pitch 100); bit_rate is not used.
 */
@Implements(NativeVocalizerAutomotiveImpl.class)
public class ShadowNativeVocalizerAutomotiveImpl {

    @Implementation
    protected int getVocalizerModels(FileManager filemgr, List<VocalizerModelJni> voices) {
        return VocalizerEngineStandIn.listModels(filemgr, voices);
    }

    @Implementation
    protected int vocalizerCreate(long[] handle, FileManager filemgr, String lang, String voice, int quality,
            NativeVocalizerAutomotiveImpl.OutputDeviceListener listener) {
        return VocalizerEngineStandIn.create(handle, filemgr, lang, voice, quality, listener);
    }

    @Implementation
    protected void vocalizerDestroy(long handle) {
        VocalizerEngineStandIn.destroy(handle);
    }

    @Implementation
    protected int vocalizerSpeak(long handle, String txt, int speed, int bit_rate, int buffer_len) {
        final VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(handle);
        if (engine == null) {
            return VocalizerEngineStandIn.OTHER_ERROR;
        }
        return engine.speak(txt, false, speed, 100, 80, buffer_len, new VocalizerEngineStandIn.Output() {
            public void buffer(short[] samples, long[] markers, boolean last) {
                ((NativeVocalizerAutomotiveImpl.OutputDeviceListener) engine.listener).notify(samples, last);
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
