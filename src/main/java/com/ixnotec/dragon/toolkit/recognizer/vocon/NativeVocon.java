/*
 * Declares the operations on a native Vocon recognizer: finding acoustic model files, creating and
 * destroying the native instance, managing contexts, and starting, stopping and reading
 * recognition results, each reporting success as a boolean or a null result.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.recognizer.NativeModelInfo;
import com.ixnotec.dragon.toolkit.recognizer.RecogResult;

import java.util.List;

interface NativeVocon
{
    boolean listModels(List<NativeModelInfo> models);

    String findFile(String language, int sampleRate);

    String findFileMatching(String regexPattern);

    boolean createNative(String acModFile, String secondaryAcModFile);

    void destroyNative();

    boolean addContext(String contextId);

    boolean deleteContext();

    boolean startRecognizing(Object audioSink, int flags);

    void stopRecognizing(boolean cancel);

    RecogResult getResult();
}
