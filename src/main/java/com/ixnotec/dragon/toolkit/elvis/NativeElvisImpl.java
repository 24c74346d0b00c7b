/*
 * Wraps a native speech-recognition engine loaded through JNI, keeping the engine's address in a
 * long handle that is zero whenever no native instance exists. Most public methods first check
 * that handle, log and return a failure value when it is zero, and otherwise forward to a matching
 * native call whose integer status they turn into a boolean or a small code. Methods that change
 * grammar, class or pronunciation state set a dirty flag, and start() then destroys and recreates
 * the instance from the stored language, sample rate and bin file. Grammar, adaptation and wake-up
 * files are named by joining a base name, the stored language and the sample rate, and they are
 * opened through the FileManager. Wake-up handling is stateful: feedAudioAt records the last
 * status and timestamp, and getResult turns them into a result that later calls extend.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the recognizer interface by delegating to the native library, so one object owns at
 * most one native instance at a time.
 */
@SuppressWarnings("RedundantIfStatement")
class NativeElvisImpl implements ElvisRecognizer2 {
    /**
     * Zero means no native instance. addWord sets it, and stop, start (when dirty) and disableWord
     * destroy the instance and reset it to zero; addWord refuses to run while it is non-zero.
     */
    private long handle;
    /**
     * Passed to native creation and used to find, open, test and delete every grammar, adaptation
     * and log file this class names.
     */
    private final FileManager fileManager;
    /**
     * Recorded by a successful addWord, either as given or taken from the bin file; it is part of
     * every derived file name, so grammar "menu" with language "xx" and rate 16000 yields
     * "menuxx16000.psa".
     */
    private String language;
    private int sampleRate;
    /**
     * Set by methods that change native grammar state and reset by a successful addWord; start()
     * uses it to decide whether to rebuild the native instance.
     */
    private boolean dirty;
    /**
     * Bin file given to the last successful addWord, reused by start() and disableWord when they
     * recreate the instance.
     */
    private String binFileName;

    /**
     * Caller-supplied time of the last buffer passed to feedAudioAt; getResult turns native sample
     * offsets into absolute times by subtracting their duration from it.
     */
    private long wakeupTimestamp;
    /**
     * Status returned by the last wake-up audio call, or 0 when that call received a null buffer;
     * getResult switches on it.
     */
    private int wakeupMode;
    /**
     * Result of the previous getResult call; cases 3, 4 and 5 there build on it and return null
     * when it is absent.
     */
    private ElvisResult lastWakeupResult;

    /**
     * Static and shared by all instances; it starts true and turns false when the library fails to
     * load, and calling a native method of an unloaded library throws UnsatisfiedLinkError.
     */
    static boolean nativeLoaded = true;

    static {
        // Runs once when the class is initialized; catching the link error keeps class loading
        // alive so callers can check nativeLoaded instead of failing.
        try {
            System.loadLibrary("dmt_elvis");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(NativeElvisImpl.class, "Failed to load native library.", e);
            nativeLoaded = false;
        }
    }

    /**
     * Creates no native instance; handle stays zero until addWord succeeds.
     */
    NativeElvisImpl(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * Each native method below except the verbose toggle and the bin-file reader takes the handle
     * first; callers in this class read an int status of 0 as success.
     */
    public native long elvisCreate(FileManager fileManager, String binfile, String language_code, int sample_rate);

    public native void elvisDestroy(long elvisPointer);

    public native int elvisSave(long elvisPointer, String filename);

    public native int elvisLoad(long elvisPointer, String psafile, String adpfile, boolean wakeUpModel);

    public native int elvisAddWordClass(long elvisPointer, String classname, int type, boolean onebest);

    public native int elvisAddClassMember(long elvisPointer, String classname, String surfaceForm, String spokenForm, int userid, boolean calculateDistance, int nOfPronunsToGenerate);

    public native boolean elvisRemoveClassMember(long elvisPointer, String classname, String surfaceForm);

    public native int elvisAddExternalPronunciation(long elvisPointer, String surfaceForm, String pronun);

    public native int elvisAddConstraint(long elvisPointer, String name, int nUserSlots, int nDictSlots, boolean placeInitialSpacePeriod, boolean bOneBestResults);

    public native int elvisDeleteConstraint(long elvisPointer, String name);

    public native int elvisClearGrammar(long elvisPointer);

    public native int elvisAddTransition(long elvisPointer, String grammarName, String fromState, String toState, int weight);

    public native int elvisStartRecognizing(long elvisPointer, String[] constraintnames, int numberofconstraints, boolean endpoint);

    public native int elvisStopRecognizing(long elvisPointer, boolean adapt);

    public native int elvisStartAdaptation(long elvisPointer, String wordpronun);

    public native int elvisProcessAdaptation(long elvisPointer);

    public native int elvisEndAdaptationSession(long elvisPointer, String adpfile, boolean useActivation);

    public native boolean elvisCheckAdaptationStatus(long elvisPointer);

    public native int elvisProcessAudio(long elvisPointer, short[] audioBuffer, int nsamples);

    public native int elvisStartWakeupMode(long elvisPointer, boolean localWakeUp, String[] constraintnames, int threshold, int wuwsens, int dsensD, int dsensW, int wuwSet, int wuwTimingSetting, boolean isEnglish);

    public native int elvisStopWakeupMode(long elvisPointer, String psafile);

    public native int elvisProcessWakeupAudio(long elvisPointer, short[] audioBuffer, int nsamples);

    public native int elvisGetSoundLevel(long elvisPointer);

    public native boolean elvisCheckWakeupPhrase(long elvisPointer, String filename);

    public native int elvisStartEndpointing(long elvisPointer, int beginPadding, int endPadding, boolean localWakeUp, String endpointConstraint);

    public native int elvisStopEndpointing(long elvisPointer);

    public native int elvisProcessEndpointingAudio(long elvisPointer, short[] audioBuffer, int nsamples);

    public native int elvisGetChoiceCount(long elvisPointer);

    public native int elvisGetGateConfidence(long elvisPointer);

    public native int elvisGetWakeupStartTime(long elvisPointer, boolean fromEnd);

    public native int elvisGetWakeupEndTime(long elvisPointer, boolean fromEnd);

    /**
     * Receives the list to add one entry into; recognize reads the gathered entries back from that
     * list afterwards.
     */
    public native int elvisGetChoiceListEntry(long elvisPointer, int index, List<NbestEntryJni> result);

    public native int elvisGetWakeupEntry(long elvisPointer, List<NbestEntryJni> result);

    public native void elvisEnableVerboseLogging(boolean enable);

    public native int elvisEnableRecognitionLogging(long elvisPointer, String echoRecoLog, int ulMaxPhone, String trueLabel);

    public native int elvisGetRecognitionLoggingStatus(long elvisPointer);

    public native int elvisReleaseUnusedMemory(long elvisPointer);

    public native int elvisGetMiscLoggingSize(long elvisPointer);

    public native int elvisGetMiscLogging(long elvisPointer, byte[] misc);

    public native boolean elvisLogMiscInfo(long elvisPointer, String tag, String value);

    public native int[] elvisCreateBlob(long elvisPointer, String[] words, int startLikelihood, int startProcessor, int keywordLimit, int allowPartialResults, int mDefaultPRFWt);

    public native int elvisSetTargetCPU(long elvisPointer, String targetCPU);

    public native int elvisForgetBlob(long elvisPointer);

    public native int elvisEvaluateWakeupPhrase(long elvisPointer, String targetWakeupPhrase);

    /**
     * Static, so it needs no native instance; addWord reads a return of 0 as meaning the params
     * object has been filled with the bin file's language and rate.
     */
    public static native int elvisGetParamsFromBinFile(FileManager fileManager, String binfile, BinFileParametersJni params);

    @Override
    public final boolean addWordEntries(List<ElvisBinFileInfo> wordEntries) {
        // The groups are name, language, version and rate, so "abc_xx_v2_16k.bin" gives language
        // "xx", version "v2" and rate string "16"; the rate keeps the digits before "k" and is not
        // scaled.
        Pattern binFilePattern = Pattern.compile("([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin");
        String[] elvisBinfiles = fileManager.findFiles(binFilePattern);
        // A null result and an empty result from findFiles both skip the loop.
        if (elvisBinfiles != null && elvisBinfiles.length > 0) {
            for (String filename : elvisBinfiles) {
                Matcher matcher = binFilePattern.matcher(filename);
                if (matcher.matches()) {
                    String languageCode = ElvisLanguages.getSecondGroup(matcher);
                    String version = ElvisLanguages.getThirdGroup(matcher);
                    String sampleRateString = ElvisLanguages.getFourthGroup(matcher);
                    // The rate group matches digits only, so parseInt succeeds unless the digit
                    // string is too long for an int, in which case it throws
                    // NumberFormatException.
                    if (languageCode != null && sampleRateString != null) {
                        wordEntries.add(new ElvisBinFileInfo(languageCode, version, Integer.parseInt(sampleRateString)));
                    }
                }
            }
        }
        return true;
    }


    @Override
    public final boolean addWord(String language_code, int sampleRate, String binfile) {

        if (handle != 0) {
            Logger.error(this, "createElvis: native Elvis already exists.");
            return false;
        }

        // With both binfile and language_code null nothing is created, so handle stays zero and
        // the check below reports failure.
        if (binfile == null) {
            if (language_code != null) {
                handle = this.elvisCreate(fileManager, null, new String(language_code), sampleRate);
            } else {
                Logger.error(this, "No binfile or language specified.");
            }
        } else {
            BinFileParametersJni binFileParams = new BinFileParametersJni();
            if (elvisGetParamsFromBinFile(fileManager, binfile, binFileParams) != 0) {
                // Nulling the params on a non-zero status sends control into the fallback branch
                // just below.
                binFileParams = null;
            }
            if (binFileParams == null) {
                Logger.warn(this, "createElvis: Elvis binfile not found: " + binfile);
                // With an unreadable bin file and no language, handle stays zero and the method
                // fails below.
                if (language_code != null) {
                    handle = this.elvisCreate(fileManager, null, new String(language_code), sampleRate);
                }
            } else {
                if (language_code != null) {
                    // Requesting "xx" at 16000 against a file holding "xx" at 8000 fails here and
                    // returns false before any native instance is created.
                    if (!language_code.equals(binFileParams._languageCode) || binFileParams._sampleRate != sampleRate) {
                        Logger.error(this, "createElvis: wrong language / sampling rate detected for Elvis bin file");
                        Logger.error(this, "Found " + binFileParams._languageCode + ":" + binFileParams._sampleRate + ", expected " + language_code + ":" + sampleRate);
                        Logger.error(this, "Unable to create native Elvis with requested language and frequency.");
                        return false;
                    }
                } else {
                    // The adopted values reach the fields below, so later file names use the bin
                    // file's language and rate.
                    language_code = binFileParams._languageCode;
                    sampleRate = binFileParams._sampleRate;
                }
                // Creation here passes only the bin file, with a null language and a fixed rate
                // literal; the checked or adopted language and rate are kept in the Java fields.
                handle = this.elvisCreate(fileManager, new String(binfile), null, 1234);
            }
        }

        // binFileName is stored even after a fallback from an unreadable bin file, so later
        // rebuilds try that file first again.
        if (handle != 0) {
            this.language = language_code;
            this.sampleRate = sampleRate;
            this.binFileName = binfile;
            this.dirty = false;
            return true;
        } else {
            Logger.error(this, "Unable to create native Elvis");
            return false;
        }
    }

    @Override
    public final boolean start() {
        if (dirty == true) {
            if (handle != 0) {
                elvisDestroy(handle);
                // Must be reset before addWord, which refuses to create while handle is non-zero.
                handle = 0;
            }
            return addWord(language, sampleRate, binFileName);
        }

        if (handle != 0) {
            return true;
        }

        return false;
    }

    @Override
    public final void stop() {
        if (0 == handle) {
            Logger.error(this, "destroyElvis: native Elvis does not exist!");
        } else {
            elvisDestroy(handle);
            handle = 0;
        }

    }

    @Override
    public final Grammar createGrammar(String grammarName) {
        Grammar newGrammar = null;
        String fileName = grammarName + language + sampleRate + ".psa";
        String gramFileName = grammarName + language + sampleRate + ".grm";

        if (0 == handle) {
            Logger.error(this, "loadGrammar(" + grammarName + "): native Elvis does not exist.");
            return null;
        }

        // A null stream leaves newGrammar null, which ends the method at the check below.
        FileInputStream gramFile = fileManager.openFileForReading(gramFileName);
        if (gramFile != null) {
            try {
                JSONObject json = JSONUtils.readFromStream(gramFile);
                // Closing happens before parsing so the stream is closed on the normal path; the
                // catch closes it again if reading or parsing throws.
                gramFile.close();
                newGrammar = Grammar.createFromJSON(json);
            } catch (Exception e) {
                Logger.error(this, "Error reading Elvis grm file", e);
                try {
                    gramFile.close();
                } catch (IOException closeEx) {
                    Logger.error(this, "Error closing file:" + closeEx.toString());
                }
            }
        }

        if (newGrammar == null) {
            return null;
        }

        // The ".psa" name goes in the grammar-file slot, with no adaptation file and the wake-up
        // flag false.
        int status = elvisLoad(this.handle, fileName, null, false);
        if (status != 0) {
            Logger.error(this, "loadGrammar (" + fileName + ") error loading Elvis: " + status);
            return null;
        }
        // Marking dirty here makes the next start() rebuild the native instance.
        this.dirty = true;
        return newGrammar;
    }

    @Override
    public final boolean addGrammar(String grammarName, Grammar gramObj) {
        String fileName = grammarName + language + sampleRate + ".psa";
        String gramFileName = grammarName + language + sampleRate + ".grm";

        if (0 == handle) {
            Logger.error(this, "saveGrammar(" + grammarName + "): native Elvis does not exist.");
            return false;
        }
        int status = elvisSave(handle, fileName);
        if (status != 0) {
            Logger.error(this, "saveGrammar (" + fileName + ") error saving native Elvis grammar: " + status);
            return false;
        }

        FileOutputStream gramFile = fileManager.openFileForWriting(gramFileName);
        if (gramFile != null) {
            try {
                JSONUtils.saveToStream(gramObj.toJSON(), gramFile);
                gramFile.close();
                return true;
            } catch (Exception e) {
                Logger.error(this, "Error saving Elvis grammar", e);
                try {
                    gramFile.close();
                } catch (IOException closeEx) {
                    Logger.error(this, "Error closing file:" + closeEx.toString());
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public final int startRecognition(String nativeId, int nUserPaths, int nDictPaths, boolean placeInitialSpacePeriod, boolean oneBestResults) {
        if (handle == 0) {
            Logger.error(this, "addConstraint (" + nativeId + "): native Elvis does not exist!");
            return 2;
        }
        this.dirty = true;
        return this.elvisAddConstraint(handle, nativeId, nUserPaths, nDictPaths, placeInitialSpacePeriod, oneBestResults);
    }

    @Override
    public final boolean removeGrammar(String nativeId) {
        if (handle == 0) {
            Logger.error(this, "deleteConstraint (" + nativeId + "): native Elvis does not exist!");
            return false;
        }
        if (0 == this.elvisDeleteConstraint(handle, nativeId)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isReady() {
        if (0 == handle) {
            Logger.error(this, "clearConstraints: native Elvis does not exist!");
            return false;
        }
        int status = this.elvisClearGrammar(handle);
        if (status != 0) {
            Logger.error(this, "Erroring Clearing Elvis constraints.");
            return false;
        }
        return true;
    }

    @Override
    public final int getSlotWordCount(WordSlot wordSlot) {
        if (null == wordSlot) {
            Logger.error(this, "addWordClass (): invalid WordSlot!");
            return 2;
        }
        String className = wordSlot.getId();
        if (0 == handle) {
            Logger.error(this, "addWordClass (" + className + "): native Elvis does not exist!");
            return 2;
        }
        boolean oneBest = wordSlot.getRebuildType() == 0;
        int status = this.elvisAddWordClass(handle, className, wordSlot.getType(), oneBest);
        if (status == 2) {
            Logger.error(this, "Error adding word class to native Elvis: " + className + ".");
        }
        this.dirty = true;
        return status;
    }

    @Override
    public final int addSlotWord(String className, Word word, boolean calculateDistance) {
        if (0 == handle) {
            Logger.error(this, "addWordClassMembers (Class " + className + "): native Elvis does not exist!");
            return 2;
        }
        if (null == word) {
            Logger.error(this, "addWordClassMembers (Class " + className + "): word list is null!");
            return 2;
        }
        String surfaceForm = word.getSurfaceForm();
        String spokenForm = word.getSpokenForm();
        int nOfPronunsToGenerate = 10;
        int status = this.elvisAddClassMember(handle, className, surfaceForm, spokenForm, word.getUserId(),
                calculateDistance, nOfPronunsToGenerate);
        // 6: no pronunciation could be found for the word
        if (status == 6) {
            Logger.warn(this, "No pronunciation found.  Cannot add member to word class (" + className + "): "
                    + surfaceForm + "," + spokenForm);
            return 1;
        } else if (status != 0) {
            Logger.error(this, "Could not add member to word class (" + className + "): " + surfaceForm + ","
                    + spokenForm);
            return 2;
        }
        return 0;
    }

    @Override
    public final boolean setSlotWord(String nativeId, Word word) {
        if (0 == handle) {
            Logger.error(this, "removeWordClassMember (Class " + nativeId + "): native Elvis does not exist!");
            return false;
        }
        if (null == word) {
            Logger.error(this, "removeWordClassMember (Class " + nativeId + "): word is null!");
            return false;
        }
        return this.elvisRemoveClassMember(handle, nativeId, word.getSurfaceForm());
    }

    @Override
    public final int getWordId(Word word) {
        if (null == word) {
            Logger.error(this, "addExternalPronunciation (): invalid word!");
            return 2;
        }
        if (handle == 0) {
            Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis does not exist!");
            return 2;
        }
        this.dirty = true;
        String surfaceForm = word.getSurfaceForm();
        String spokenForm = word.getSpokenForm();
        int status = this.elvisAddExternalPronunciation(this.handle, surfaceForm, spokenForm);
        if (status == 6) {
            Logger.warn(this, "addExternalPronunciation (" + word.toString() + "): no pronunciation found.");
            return 1;
        }
        if (status != 0) {
            Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis error.");
            return 2;
        }
        return 0;
    }

    @Override
    public final int addPronunciation(String nativeId, String fromState, String toState, int weight) {
        if (0 == handle) {
            Logger.error(this, "Error adding transitions to constraint (" + nativeId + "): " + fromState + "," + toState
                    + ": native Elvis does not exist.");
            return 1;
        }

        // A null endpoint is replaced by the class start or end state name, so passing both null
        // adds a start-to-end transition.
        if (null == fromState) {
            fromState = "_CONSTRAINT_CLASS_START";
        }
        if (null == toState) {
            toState = "_CONSTRAINT_CLASS_END";
        }

        if (0 != this.elvisAddTransition(handle, nativeId, fromState, toState, weight)) {
            Logger.error(this, "Error adding transitions to constraint (" + nativeId + "): " + fromState + "," + toState);
            return 1;
        }

        return 0;
    }

    @Override
    public final boolean beginAdaptation(List<String> activeConstraints) {
        if (handle == 0) {
            Logger.error(this, "Error starting recognize: native Elvis does not exist.");
            return false;
        }
        if (null == activeConstraints || activeConstraints.isEmpty()) {
            Logger.error(this, "Error starting recognize: empty active constraint list.");
            return false;
        }

        String[] constraintNames = new String[activeConstraints.size()];
        int idx = 0;
        for (String constraint : activeConstraints) {
            constraintNames[idx] = constraint;
            StringBuilder builder = new StringBuilder();
            builder.append("Constraint [").append(idx).append("]: ").append(constraintNames[idx]);
            idx++;
        }

        int status = this.elvisStartRecognizing(this.handle, constraintNames, idx, true);
        if (status != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean setAdaptationParams(List<String> wakeupPhrases, boolean prf, int wuwSensW, int wuwSensD, int outGoalSens, int threshold,
                                             int wuwSet, boolean isEnglish) {
        if (handle == 0) {
            Logger.error(this, "Error starting wakeup mode: native Elvis does not exist.");
            return false;
        }
        if (null == wakeupPhrases || wakeupPhrases.isEmpty()) {
            Logger.error(this, "Error starting wake-up: empty wake-up phrase list.");
            return false;
        }

        String[] constraintNames = new String[wakeupPhrases.size()];
        int idx = 0;
        for (String phrase : wakeupPhrases) {
            constraintNames[idx] = phrase;
            StringBuilder builder = new StringBuilder();
            builder.append("Phrase [").append(idx).append("]: ").append(constraintNames[idx]);
            idx++;
        }
        // Cleared before starting so a result chain from an earlier session cannot feed getResult
        // cases 3, 4 and 5 in this one.
        this.lastWakeupResult = null;
        int status = this.elvisStartWakeupMode(this.handle, prf, constraintNames, 0, wuwSensW, wuwSensD, outGoalSens, threshold, wuwSet, isEnglish);
        if (status != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean stopAdaptation(boolean captureAdaptationData) {
        if (handle != 0) {
            int status = this.elvisStopRecognizing(this.handle, captureAdaptationData);
            if (status != 0) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final boolean loadModel(String wakeupModelName) {
        String wakeupModelFullName;
        wakeupModelFullName = wakeupModelName + language + sampleRate + ".wuwadp";
        if (handle != 0) {
            int status = this.elvisStopWakeupMode(this.handle, wakeupModelFullName);
            if (status != 3) return true;
            else return false;
        } else {
            return false;
        }
    }

    @Override
    public final boolean setAudioParams(int paddingBegin, int paddingEnd, boolean echoSuppressionFlag, String callbackUtterance) {
        if (handle == 0) {
            Logger.error(this, "Error starting endpointing mode: native Elvis does not exist.");
            return false;
        }
        int status = this.elvisStartEndpointing(this.handle, paddingBegin, paddingEnd, echoSuppressionFlag, callbackUtterance);
        if (status != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int processAudio(short[] audioBuffer) {
        int status = 0;

        if (handle == 0) {
            Logger.error(this, "processEndpointingAudio: native Elvis does not exist.");
            return 3;
        }
        if (null != audioBuffer) {
            status = this.elvisProcessEndpointingAudio(this.handle, audioBuffer, audioBuffer.length);
        }

        return status;
    }

    @Override
    public final boolean isInitialized() {
        if (handle != 0) {
            int status = this.elvisStopEndpointing(this.handle);
            if (status != 0) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public final boolean activateGrammar(String wordpronun) {
        if (handle == 0) {
            Logger.error(this, "Error starting adaptation: native Elvis does not exist.");
            return false;
        }
        if (null == wordpronun || wordpronun.length() == 0) {
            Logger.error(this, "Error starting adaptation: invalid phrase.");
            return false;
        }
        int status = this.elvisStartAdaptation(this.handle, wordpronun);
        if (status != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final ElvisAdaptationResult getAdaptationResult() {
        boolean success = false;
        String miscLogging = null;

        if (handle != 0) {
            success = 0 == this.elvisProcessAdaptation(this.handle);
            miscLogging = readMiscLogging();
        }
        return new ElvisAdaptationResult(success, miscLogging);
    }

    @Override
    public final boolean enableWord(String grammarName, String extension, boolean wakeupModel) {
        String fileName = grammarName + language + sampleRate + extension;

        if (0 == handle) {
            Logger.error(this, "loadAdaptation(" + grammarName + "): native Elvis does not exist.");
            return false;
        }
        if (fileManager.exists(fileName)) {
            int status = elvisLoad(this.handle, null, fileName, wakeupModel);
            if (status != 0) {
                Logger.error(this, "loadAdaptation (" + fileName + ") error loading Elvis with adaptation data: " + status);
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean setGrammarActive(String grammarName, boolean usePlus2adaptation) {
        String fileName = grammarName + language + sampleRate + ".adp";
        if (handle != 0) {
            int status = this.elvisEndAdaptationSession(this.handle, fileName, usePlus2adaptation);
            if (status != 0) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isGrammarActive(String grammar) {
        if (handle == 0) {
            Logger.error(this, "Error checking adaptation status: native Elvis does not exist.");
            return false;
        }

        if (fileManager.exists(grammar + language + sampleRate + ".adp")) {
            return this.elvisCheckAdaptationStatus(handle);
        }

        return false;
    }

    @Override
    public final boolean disableWord(String grammarName, String searchPattern, boolean deleteAllMatching) {
        if (handle == 0) {
            Logger.error(this, "clearAdaptation: native Elvis does not exist!");
            return false;
        }
        elvisDestroy(handle);
        handle = 0;
        if (deleteAllMatching) {
            String[] allFiles = fileManager.findFiles(searchPattern);
            if (allFiles != null) {
                for (String filename : allFiles) {
                    fileManager.delete(filename);
                }
            }
        } else {
            String fileName = grammarName + language + sampleRate + searchPattern;
            fileManager.delete(fileName);
        }
        return addWord(language, sampleRate, binFileName);
    }

    @Override
    public final int feedAudio(short[] audioBuffer) {
        int status = 0;

        if (0 == handle) {
            Logger.error(this, "processAudio: native Elvis does not exist.");
            return 3;
        }

        if (null != audioBuffer) {
            status = this.elvisProcessAudio(this.handle, audioBuffer, audioBuffer.length);
        }

        return status;
    }

    @Override
    public final int feedAudioAt(short[] audioBuffer, long timeStamp) {
        int status = 0;

        if (0 == handle) {
            Logger.error(this, "processWakeupAudio: native Elvis does not exist.");
            return 3;
        }

        if (null != audioBuffer) {
            status = this.elvisProcessWakeupAudio(this.handle, audioBuffer, audioBuffer.length);
        }
        this.wakeupMode = status;
        this.wakeupTimestamp = timeStamp;
        return status;
    }

    @Override
    public final int getRecordedCount() {
        if (0 == handle) {
            Logger.error(this, "getSoundLevel: native Elvis does not exist.");
            return -1;
        }
        return this.elvisGetSoundLevel(handle);
    }

    @Override
    public final ElvisResult recognize(Grammar grammar) {
        ElvisResult result = null;

        if (0 == handle) {
            Logger.error(this, "getResult: native Elvis does not exist.");
            return null;
        }

        int nChoices = this.elvisGetChoiceCount(this.handle);
        int gateConfidence = this.elvisGetGateConfidence(this.handle);

        ElvisNbestList nbestList = null;

        if (nChoices < 0) {
            Logger.error(this, "getResult: error retrieving choices.");
        } else if (nChoices == 0) {
            //No results...treat as non-recognition
        } else {
            StringBuilder builder = new StringBuilder().append("getResult: ").append(nChoices).append(" choices.");
            // Filled by the native call for each index; the loop stops at the first non-zero
            // status.
            List<NbestEntryJni> nbestEntries = new ArrayList<NbestEntryJni>(nChoices);
            for (int i = 0; i < nChoices; i++) {
                if (0 != this.elvisGetChoiceListEntry(this.handle, i, nbestEntries)) {
                    Logger.error(this, "elvis result error.");
                    break;
                }
            }
            List<ElvisNbestList.Entry> entries = new ArrayList<ElvisNbestList.Entry>(nChoices);
            for (int i = 0; i < nbestEntries.size(); i++) {
                entries.add(nbestEntries.get(i).createRealEntry(grammar));
            }
            nbestList = new ElvisNbestList(entries);
        }

        // nbestList is still null when the count was zero or negative, and it is empty when every
        // fetch failed; both return null.
        if (null == nbestList || nbestList.isEmpty()) {
            Logger.warn(this, "No nbest results.");
        } else {
            // Timestamps are -1 because plain recognition has no wake-up timing; the misc logging
            // is read now, after the choices.
            ElvisResult rawResult = new ElvisResult(nbestList, gateConfidence, -1, -1, -1, -1, 1, readMiscLogging());
            result = new DefaultResultFilter().applyFilter(rawResult);
        }

        return result;
    }

    @Override
    public final ElvisResult getResult(boolean includeWakeupPhrase) {
        ElvisResult result = null;

        if (0 == handle) {
            Logger.error(this, "getWakeupResult: native Elvis does not exist.");
            return null;
        }

        int wakeupStartTimestamp;
        int wakeupEndTimestamp;
        long wakeupStart = -1;
        long wakeupEnd = -1;
        long commandStart = -1;
        long commandEnd = -1;
        AudioType audioType = new AudioType(AudioType.Encoding.PCM_16, sampleRate);
        ArrayList<NbestEntryJni> nbestEntries;

        // wakeupMode holds the status of the last wake-up audio processing call
        switch (this.wakeupMode) {
            case 2:
                // need to get wake-up phrase start and end information
                wakeupStartTimestamp = this.elvisGetWakeupStartTime(this.handle, false);
                wakeupEndTimestamp = this.elvisGetWakeupEndTime(this.handle, false);
                nbestEntries = new ArrayList<NbestEntryJni>(1);
                if (0 == this.elvisGetWakeupEntry(this.handle, nbestEntries) && !nbestEntries.isEmpty()) {
                    if (wakeupStartTimestamp != -1) {
                        // Offsets become absolute times by subtraction: a timestamp of 10000 and
                        // an offset whose duration is 500 give 9500. A -1 offset leaves the value
                        // at -1.
                        wakeupStart = this.wakeupTimestamp - audioType.getDuration(wakeupStartTimestamp);
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up start time.");
                    }
                    if (wakeupEndTimestamp != -1) {
                        wakeupEnd = this.wakeupTimestamp - audioType.getDuration(wakeupEndTimestamp);
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up end time.");
                    }

                    // The wake-up entry is converted with a null grammar, unlike recognize.
                    ElvisNbestList nbestList = new ElvisNbestList(nbestEntries.get(0).createRealEntry(null));
                    // The int argument is 0 when the wake-up phrase should be included and 1
                    // otherwise.
                    result = new ElvisResult(nbestList, -1, wakeupStart, wakeupEnd, -1, -1, includeWakeupPhrase ? 0 : 1, readMiscLogging());
                } else {
                    Logger.error(this, "elvis result error.");
                }
                break;
            case 4:
                if (lastWakeupResult != null) {
                    // Command end is read from the end of the audio and converted like the phrase
                    // times; it keeps the earlier result's command start.
                    commandEnd = this.elvisGetWakeupEndTime(this.handle, true);
                    if (commandEnd != -1) {
                        commandEnd = this.wakeupTimestamp - audioType.getDuration((int) commandEnd);
                    } else {
                        commandEnd = -1;
                        Logger.error(this, "getWakeupResult: error retrieving wake-up command end time.");
                    }
                    result = new ElvisResult(lastWakeupResult.getChoiceList(), lastWakeupResult.getGateConfidence(), lastWakeupResult.getWakeupStartTimestamp(), lastWakeupResult.getWakeupEndTimestamp(), lastWakeupResult.getWakeupCommandStartTimestamp(), commandEnd, 3, readMiscLogging());
                }
                break;
            case 3:
                if (lastWakeupResult != null) {
                    // Command start is converted the same way; command end stays -1 until a later
                    // case 4 call.
                    commandStart = elvisGetWakeupStartTime(this.handle, true);
                    if (commandStart != -1) {
                        commandStart = this.wakeupTimestamp - audioType.getDuration((int) commandStart);
                    } else {
                        commandStart = -1;
                        Logger.error(this, "getWakeupResult: error retrieving wake-up command start time.");
                    }
                    result = new ElvisResult(lastWakeupResult.getChoiceList(), lastWakeupResult.getGateConfidence(), lastWakeupResult.getWakeupStartTimestamp(), lastWakeupResult.getWakeupEndTimestamp(), commandStart, -1, 2, readMiscLogging());
                }
                break;
            case 5:
                if (lastWakeupResult != null) {
                    // Repeats every timing from the previous result unchanged, with fresh misc
                    // logging.
                    result = new ElvisResult(lastWakeupResult.getChoiceList(), lastWakeupResult.getGateConfidence(), lastWakeupResult.getWakeupStartTimestamp(), lastWakeupResult.getWakeupEndTimestamp(), lastWakeupResult.getWakeupCommandStartTimestamp(), lastWakeupResult.getWakeupCommandEndTimestamp(), 1, readMiscLogging());
                }
                break;
            default:
                break;
        }
        // Stored even when null, so a status that produces no result breaks the chain, and cases
        // 3, 4 and 5 return null until a case 2 result is built again.
        this.lastWakeupResult = result;
        return result;
    }

    @Override
    public final boolean hasModel(String targetWakeupPhrase) {
        if (handle == 0) {
            Logger.error(this, "Error checking wakeup phrase: native Elvis does not exist.");
            return false;
        }
        return this.elvisCheckWakeupPhrase(handle, targetWakeupPhrase);
    }

    @Override
    public final void release() {
        if (handle == 0) {
            Logger.error(this, "Error releasing unused memory: native Elvis does not exist.");
            return;
        }
        this.elvisReleaseUnusedMemory(handle);
    }

    @Override
    public final void setVerbose(boolean enable) {
        this.elvisEnableVerboseLogging(enable);
    }

    @Override
    public final boolean addPhrase(String echoRecoLog, int ulMaxPhone, String trueLabel) {
        if (handle == 0) {
            Logger.error(this, "Error enabling recognition logging: native Elvis does not exist.");
            return false;
        }
        if (0 != this.elvisEnableRecognitionLogging(this.handle, echoRecoLog, ulMaxPhone, trueLabel)) {
            return false;
        }
        return true;
    }

    @Override
    public final int getNumSlots() {
        if (handle == 0) {
            Logger.error(this, "Error getting logging status: native Elvis does not exist.");
            return 4;
        }
        return this.elvisGetRecognitionLoggingStatus(this.handle);
    }

    /**
     * Copies the logged recognition files to another folder.
     *
     * @param outputFolder Path of the folder to copy the logged files to.
     * @param prefix       Prefix of the files to be copied (there are four files: .psa, .rpr, .utt, and .sph)
     * @return
     *          <code>true</code>
     *          if the files are successfully copied
     *          <code>false</code>
     *          otherwise
     */
    @Override
    public final boolean replaceWord(String outputFolder, String prefix) {
        // four types of files - psa, rpr, utt, and sph
        String psaFileName = prefix + "elvisdump.psa";
        // Source names are resolved through the FileManager, while destination paths sit directly
        // under the output folder, so prefix "run1_" with folder "logs" copies
        // "run1_elvisdump.psa" to "logs" + separator + "run1_elvisdump.psa".
        String psaFile = outputFolder + File.separator + psaFileName;
        String rprFileName = prefix + "elvisdump.rpr";
        String rprFile = outputFolder + File.separator + rprFileName;
        String uttFileName = prefix + "elvisdump.utt";
        String uttFilePath = outputFolder + File.separator + uttFileName;
        String wavFileName = prefix + "elvisdump.sph";
        String wavFile = outputFolder + File.separator + wavFileName;

        File destFolder = new File(outputFolder);
        if (!destFolder.exists()) {
            // mkdir creates the last path level alone, so a folder whose parent does not exist
            // cannot be created and the method returns false.
            if (!destFolder.mkdir()) {
                Logger.error(this, "Destination folder cannot be created.");
                return false;
            }
        } else {
            if (!destFolder.isDirectory()) {
                Logger.error(this, "Destination folder is not a valid directory.");
                return false;
            }
        }

        // Copies stop at the first failure through short-circuiting, and files already copied stay
        // in place.
        if (!copyFile(psaFileName, psaFile) || !copyFile(rprFileName, rprFile) ||
                !copyFile(uttFileName, uttFilePath) || !copyFile(wavFileName, wavFile)) {
            return false;
        }

        return true;
    }

    /**
     * Copies a file opened through the FileManager to a plain file path, replacing any existing
     * destination. It returns false when the source cannot be opened, the destination cannot be
     * deleted or created, or an IOException occurs, closing whichever streams are open.
     */
    private boolean copyFile(String inputFileName, String outputFileName) {
        FileInputStream in = fileManager.openFileForReading(inputFileName);
        if (in == null) {
            Logger.error(this, "Unable to read file:" + inputFileName);
            return false;
        }
        FileOutputStream out = null;

        File outputFile = new File(outputFileName);
        try {
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    Logger.error(this, "Can't delete file: " + outputFileName);
                    in.close();
                    return false;
                }
            }
            if (!outputFile.createNewFile()) {
                Logger.error(this, "Could not create log output file:" + outputFileName);
                in.close();
                return false;
            }
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int bytes_read;
            // read returns -1 at end of stream, which ends the loop; each pass writes the bytes
            // actually read, up to 1024.
            while ((bytes_read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, bytes_read);
            }
            // Nulling each stream after closing it keeps the catch block from closing it a second
            // time.
            in.close();
            in = null;
            out.close();
            out = null;
        } catch (IOException e) {
            Logger.error(this, "Error copying file:" + e.toString());
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException inEx) {
                Logger.error(this, "Error closing file:" + inEx.toString());
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException outEx) {
                Logger.error(this, "Error closing file:" + outEx.toString());
            }
            return false;
        }

        return true;
    }

    /**
     * Asks the native side for the log size, fetches that many bytes, and decodes them as UTF-8 up
     * to the first zero byte. It returns null when the size is zero or negative or the fetch
     * returns a non-zero status. A 6-byte buffer holding "ab" then a zero decodes to "ab"; a
     * buffer with no zero byte is decoded whole.
     */
    private String readMiscLogging() {
        String value = null;
        int size = elvisGetMiscLoggingSize(this.handle);
        if (size > 0) {
            byte[] buffer = new byte[size];
            Arrays.fill(buffer, (byte) 0);
            if (elvisGetMiscLogging(handle, buffer) == 0) {
                try {
                    // the native buffer is zero-terminated
                    int end = 0;
                    for (; end < buffer.length; end++) {
                        if (buffer[end] == 0) {
                            break;
                        }
                    }
                    value = new String(buffer, 0, end, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(this, "Unable to get ELVIS misc. logging.", e);
                }
            }
        }
        return value;
    }

    @Override
    public final boolean removeWord(String tag, String value) {
        Checker.checkArgForNull("tag", tag);
        Checker.checkArgForNull("data", value);
        return elvisLogMiscInfo(handle, tag, value);
    }

    @Override
    public final int[] getWordTimings(List<String> wakewords, int startLikelihoodRatio, int startProcessorNum, int maximumNumberKws, boolean allowPartialResults, int mDefaultPRFWt) {

        if (handle == 0) {
            Logger.error(this, "createBlob: native Elvis does not exist.");
            return null;
        }
        if (null == wakewords || wakewords.isEmpty()) {
            Logger.error(this, "createBlob: empty phrase list.");
            return null;
        }

        String[] constraintNames = new String[wakewords.size()];
        int idx = 0;
        for (String phrase : wakewords) {
            constraintNames[idx] = phrase;
            StringBuilder builder = new StringBuilder();
            builder.append("Phrase [").append(idx).append("]: ").append(constraintNames[idx]);
            idx++;
        }

        return this.elvisCreateBlob(this.handle, constraintNames, startLikelihoodRatio, startProcessorNum, maximumNumberKws, allowPartialResults ? 1 : 0, mDefaultPRFWt);
    }

    @Override
    public final int getGrammarId(String targetCPU) {

        if (handle == 0) {
            Logger.error(this, "setTargetCPU: native Elvis does not exist.");
            return -1;
        }

        return this.elvisSetTargetCPU(this.handle, targetCPU);
    }

    @Override
    public final int getLastError() {

        if (handle == 0) {
            Logger.error(this, "forgetBlob: native Elvis does not exist.");
            return -1;
        }

        return this.elvisForgetBlob(this.handle);
    }

    @Override
    public final int getGrammarState(String targetWakeupPhrase) {

        if (handle == 0) {
            Logger.error(this, "evaluateWakeupPhrase: native Elvis does not exist.");
            return -1;
        }

        return this.elvisEvaluateWakeupPhrase(this.handle, targetWakeupPhrase);
    }
}
