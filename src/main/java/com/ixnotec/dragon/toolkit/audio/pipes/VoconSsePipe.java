/*
 * Adapts the SSE converter pipe so that any processor it sets up itself runs in Vocon ASR mode.
 * Each constructor only forwards to SsePipe, so the sole difference is initialize. It copies any
 * caller-supplied init parameters into a fresh builder with the Vocon flag forced on, then reads
 * back the Vocon configuration on success. A pipe built from an SseProxy skips setup and keeps the
 * configuration captured at construction.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.Hashtable;

public class VoconSsePipe extends SsePipe {

    public VoconSsePipe(Context context) {
        super(context);
    }

    public VoconSsePipe(Context context, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames) {
        super(context, configDataFileManager, configDataFileNames);
    }

    @Deprecated
    public VoconSsePipe(Context context, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames, SseTuningType tuningType) {
        super(context, configDataFileManager, configDataFileNames, tuningType);
    }

    public VoconSsePipe(Context context, SseInitParam initParam, FileManager configDataFileManager,
            Hashtable<AudioType, String> configDataFileNames) {
        super(context, initParam, configDataFileManager, configDataFileNames);
    }

    public VoconSsePipe(SseProxy sseProxy) {
        super(sseProxy);
    }

    @Override
    protected void initialize(AudioType audioType) {
        // Runs once per cycle; SsePipe.cleanup clears the flag so a later call sets up again.
        if (!_initialized) {
            if (_internalSse) {

                SseInitParam initParam = null;
                if (_initParam != null) {
                    // A new parameter object is built so the flag can be forced without changing
                    // _initParam; only the listed fields are carried over.
                    initParam = new SseInitParam.Builder().setMicrophoneNumber(_initParam.getMicNum())
                            .setFrameShift(_initParam.getFrameShift())
                            .setEchoCancelOnOff(_initParam.isEchoCancelOn())
                            .setNrOnOff(_initParam.isNrOn())
                            .setBeamFormingOnOff(_initParam.isBeamFormingOn())
                            .setSelfBeamOnOff(_initParam.isSelfBeamOn())
                            .setPicOnOff(_initParam.isPicOn())
                            .setVoconASR(true).build();

                } else {
                    initParam = new SseInitParam.Builder().setVoconASR(true).build();
                }

                // A missing map, or no entry for this audio type, gives a null name that is passed
                // on unchanged.
                String configDataName = _configDataFileNames != null ? _configDataFileNames.get(audioType) : null;
                if (_sse.initialize(audioType, initParam, _configDataFileManager,
                        configDataName))
                {
                    // The configuration is read without checking isForVoconASR because the flag
                    // was just set.
                    _voconConfiguration = _sse.getVoconConfig();
                } else {
                    Logger.error(this, "Failure initializing SSE");
                }
            }
            // Set even after a failure, so setup is not retried until cleanup.
            _initialized = true;
        }
    }
}
