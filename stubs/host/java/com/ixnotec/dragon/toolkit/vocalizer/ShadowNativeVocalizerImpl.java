package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.file.FileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the native library dmt_vocalizer (the older Vocalizer engine): a Robolectric shadow
 * of NativeVocalizerImpl's native methods over VocalizerEngineStandIn, in buffers of 100 ms.
 */
@Implements(NativeVocalizerImpl.class)
public class ShadowNativeVocalizerImpl {

    @Implementation
    protected int getVocalizerModels(FileManager fileManager, List<VocalizerModelJni> modelNames) {
        return VocalizerEngineStandIn.listModels(fileManager, modelNames);
    }

    @Implementation
    protected int vocalizerCreate(long[] vocalizerHandle, FileManager fileManager, String language, String voice,
            int frequency, NativeVocalizerImpl.OutputDeviceListener listener) {
        return VocalizerEngineStandIn.create(vocalizerHandle, fileManager, language, voice, frequency, listener);
    }

    @Implementation
    protected int vocalizerLoadResource(long vocalizerHandle, String name, String data, long[] resourceHandle) {
        return VocalizerEngineStandIn.loadResource(vocalizerHandle, resourceHandle);
    }

    @Implementation
    protected int vocalizerSpeak(long vocalizerHandle, String text, int speed, int pitch, int volume) {
        final VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(vocalizerHandle);
        if (engine == null) {
            return VocalizerEngineStandIn.OTHER_ERROR;
        }
        return engine.speak(text, false, speed, pitch, volume, 100, new VocalizerEngineStandIn.Output() {
            public void buffer(short[] samples, long[] markers, boolean last) {
                ((NativeVocalizerImpl.OutputDeviceListener) engine.listener).notify(samples, last);
            }
        });
    }

    @Implementation
    protected int vocalizerGetAudioFrequency(long vocalizerHandle) {
        VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(vocalizerHandle);
        return engine == null ? 0 : engine.frequencyKhz;
    }

    @Implementation
    protected void vocalizerDestroy(long vocalizerHandle) {
        VocalizerEngineStandIn.destroy(vocalizerHandle);
    }

    @Implementation
    protected void vocalizerReleaseResource(long vocalizerHandle, long resourceHandle) {
    }

    @Implementation
    protected void vocalizerCancel(long vocalizerHandle) {
        VocalizerEngineStandIn engine = VocalizerEngineStandIn.get(vocalizerHandle);
        if (engine != null) {
            engine.cancel();
        }
    }
}
