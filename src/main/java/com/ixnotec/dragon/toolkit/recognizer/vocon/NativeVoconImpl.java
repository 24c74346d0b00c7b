/*
 * Wraps a JNI library behind NativeVocon by keeping a single native handle, which is the first
 * argument to every native call. File lookups match regex patterns against the names FileManager
 * finds and need no native instance. createNative must succeed before addContext, deleteContext,
 * startRecognizing or getResult do anything. Those methods log an error and return false or null
 * while the handle is 0. destroyNative resets the handle, so a new instance can be created
 * afterwards.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.recognizer.NativeModelInfo;
import com.ixnotec.dragon.toolkit.recognizer.NbestList;
import com.ixnotec.dragon.toolkit.recognizer.RecogResult;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @private
 */

class NativeVoconImpl implements NativeVocon
{
    /**
     * Address of the native recognizer, where 0 means none exists; only createNative sets it and
     * only destroyNative clears it.
     */
    private long nativeHandle;
    FileManager fileManager;

    static
    {
        // Runs once when the class is initialized, before any native method can be reached; if the
        // library can't be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("dmt_vocon");
    }

    public NativeVoconImpl(FileManager fileManager)
    {
        this.fileManager = fileManager;
    }

    private native long nativeVoconCreate(FileManager fileManager, String acModFile, String secondaryAcModFile);

    private native void nativeVoconDestroy(long nativeHandle);

    private native int nativeVoconAddContext(long nativeHandle, FileManager fileManager, String contextId);

    private native int nativeVoconDeleteContext(long nativeHandle);

    private native int nativeVoconStartRecognizing(long nativeHandle, AudioSink<AudioChunk> audioSink, int flags);

    private native void nativeVoconStopRecognizing(long nativeHandle, int cancel);

    private native long nativeVoconGetChoiceCount(long nativeHandle);

    /**
     * getResult relies on this call to put the entry for the given choice into the supplied list;
     * a nonzero return means failure.
     */
    private native int nativeGetNbestListEntry(long nativeHandle, int choice, List<VoconEntry> nbest);

    @Override
    public final boolean listModels(List<NativeModelInfo> models)
    {
        // Requires "acmod", two numbers, a field of exactly three lowercase letters, two lowercase
        // fields, "f" plus a number, any suffix, and ".dat"; for example
        // "acmod1_2_xyz_ab_cd_f16.dat" matches but "acmod1_2_xy_ab_cd_f16.dat" does not.
        Pattern pattern = Pattern.compile("acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat");
        String[] files = this.fileManager.findFiles(pattern);
        if (files != null)
        {
            for (String file : files)
            {
                // Each name is matched again to get its capture groups, and any name that doesn't
                // match the whole pattern is skipped.
                Matcher m = pattern.matcher(file);
                if (m.matches())
                {
                    String language = AcModPatterns.getLanguage(m);
                    String frequency = AcModPatterns.getSampleRate(m);
                    if (language == null || frequency == null)
                    {
                        continue;
                    }
                    models.add(new NativeModelInfo(language, Integer.parseInt(frequency)));
                }
            }
        }
        // Returns true even when findFiles gave null or nothing matched, so callers learn what was
        // found only from the size of models.
        return true;
    }

    @Override
    public final String findFile(String language, int sampleRate)
    {
        Pattern pattern = Pattern.compile(AcModPatterns.buildFilePattern(language, sampleRate));
        String[] files = this.fileManager.findFiles(pattern);
        if (files != null && files.length > 0)
        {
            // With several matches, only the first name in the array FileManager returned is used.
            return files[0];
        }
        return null;
    }

    /**
     * @see com.ixnotec.dragon.toolkit.recognizer.vocon.NativeVocon#findFileMatching(String)
     */
    @Override
    public final String findFileMatching(String regexPattern)
    {
        Pattern pattern = Pattern.compile(AcModPatterns.buildPattern(regexPattern));
        String[] files = this.fileManager.findFiles(pattern);
        if (files != null && files.length > 0)
        {
            return files[0];
        }
        return null;
    }

    @Override
    public final boolean createNative(String acModFile, String secondaryAcModFile)
    {
        // Refuses a second creation, so the handle of the existing native instance is not
        // overwritten.
        if (this.nativeHandle != 0)
        {
            Logger.error(this, "Error create vocon: native Vocon already exists.");
            return false;
        }
        // A null file leaves the handle at 0, so this reports failure. The secondary model may be null.
        if (acModFile != null)
        {
            nativeHandle = nativeVoconCreate(fileManager, acModFile, secondaryAcModFile);
        }
        if (nativeHandle != 0)
        {
            return true;
        }
        else
        {
            Logger.error(this, "Unable to create native Vocon");
            return false;
        }
    }

    @Override
    public final void destroyNative()
    {
        if (nativeHandle == 0)
        {
            Logger.error(this, "Error destroy Vocon: native Vocon does not exist!");
            return;
        }
        nativeVoconDestroy(nativeHandle);
        // Zeroing the handle makes later calls report that no instance exists and lets
        // createNative run again.
        nativeHandle = 0;
    }

    @Override
    public final boolean addContext(String contextId)
    {
        if (nativeHandle == 0)
        {
            Logger.error(this, "addContext (" + contextId + "): native Vocon does not exist!");
            return false;
        }
        // The native side returns 0 on success, and any other code becomes false without a log
        // message.
        if (0 != nativeVoconAddContext(nativeHandle, fileManager, contextId))
        {
            return false;
        }
        return true;

    }

    @Override
    public final boolean deleteContext()
    {
        if (nativeHandle == 0)
        {
            Logger.error(this, "deleteContext: native Vocon does not exist!");
            return false;
        }
        if (0 != nativeVoconDeleteContext(nativeHandle))
        {
            return false;
        }
        return true;
    }

    @Override
    public final boolean startRecognizing(Object audioSink, int flags)
    {
        if (nativeHandle == 0)
        {
            Logger.error(this, "Error starting recognizer: native Vocon does not exist.");
            return false;
        }
        // The interface types the sink as Object, so it is checked before the cast; only AudioSink
        // itself can be tested, since the AudioChunk type argument is erased at runtime.
        if (!(audioSink instanceof AudioSink))
        {
            Logger.error(this, "Error starting recognizer: invalid audio sink");
            return false;
        }
        if (0 != nativeVoconStartRecognizing(nativeHandle, (AudioSink<AudioChunk>) audioSink, flags))
        {
            return false;
        }
        return true;
    }

    @Override
    public final void stopRecognizing(boolean cancel)
    {
        // Unlike the other methods, stopping without a native instance is silently ignored.
        if (nativeHandle == 0)
            return;
        nativeVoconStopRecognizing(nativeHandle, cancel ? 1 : 0);
    }

    @Override
    public final RecogResult getResult()
    {
        if (nativeHandle == 0)
        {
            Logger.error(this, "getResult: native Vocon does not exist.");
            return null;
        }

        NbestList<VoconEntry> nbestList = null;
        // A negative count signals an error, 0 means no result, and a positive count is the number
        // of n-best choices to fetch.
        long choiceCount = nativeVoconGetChoiceCount(nativeHandle);
        if (choiceCount < 0)
        {
            Logger.error(this, "getResult: error retrieving choices.");
        }
        else if (choiceCount != 0 && choiceCount > 0)
        {
            List<VoconEntry> entries = new ArrayList<VoconEntry>((int) choiceCount);
            for (int i = 0; i < choiceCount; i++)
            {
                // The loop stops at the first failing choice and keeps whatever the list already
                // holds; for example, with 3 choices where choice 1 fails, choice 2 is never
                // requested.
                if (0 != nativeGetNbestListEntry(nativeHandle, i, entries))
                {
                    Logger.error(this, "vocon result error.");
                    break;
                }
            }
            nbestList = new NbestList<VoconEntry>(entries);
        }

        // Reached with a null list when the count was zero or negative, so an error, no choices
        // and an empty list all produce null.
        if (nbestList == null || nbestList.isEmpty())
        {
            Logger.warn(this, "No nbest results.");
            return null;
        }
        else
        {
            return new RecogResult(nbestList);
        }
    }
}
