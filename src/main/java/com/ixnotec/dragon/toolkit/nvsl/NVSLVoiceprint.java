/*
 * Holds one voiceprint's description: its voice tag, optional speaker id, config set name, the
 * voiceprint file path and the ordered list of training audio segment files, plus the one audio
 * type all segments must share. The first segment accepted through checkAudioType fixes that type,
 * and checkAudioType refuses any later segment of another type. Segment files are removed from
 * disk in one of two ways. Either they are deleted directly on the calling thread, or deletion
 * goes through a private serial queue, in which case the list entry goes at once and the file goes
 * later. toJSON and createFromJSON round-trip the descriptive fields, and equals and hashCode
 * compare all of them.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>NVSLVoiceprint</code> contains the information about a voiceprint.
 */
public class NVSLVoiceprint implements JSONCompliant {

    /**
     * Path of the voiceprint file; "" until setVpFileName is called, and again after deleteVpFile
     * removes the file.
     */
    private String vpFileName;
    /**
     * Flag kept for callers through isConsistencyChecked and setConsistencyChecked; it is not
     * serialized, so a voiceprint rebuilt from JSON starts with false.
     */
    private boolean consistencyChecked;
    /**
     * Segment paths in the order they were added; duplicates are allowed.
     */
    final private List<String> audioSegFiles;
    final private String voiceTag;
    final private String speakerId;
    /**
     * UNKNOWN until checkAudioType adopts the first segment's type; package-visible so
     * createFromJSON can restore it directly.
     */
    AudioType audioType;
    private String configSetName;
    /**
     * Runs the deletion tasks queued by scheduleAudioSegDeletion and removeAudioSegFile, one after
     * another.
     */
    final private SerialExecutor taskQueue;
    /**
     * Fixed at 30 and only reported through getMaxAudioSegNum.
     */
    final private int maxAudioSegNum;
    /** The group of the voiceprint's speaker, whose folder a new voiceprint file goes in; null if none. */
    String groupId;

    /**
     * <b>Context:</b> Public method accessible to developers to create a new voice tag.
     * 
     * @param voiceTag
     *            Voice tag to identify the voiceprint.
     */
    public NVSLVoiceprint(String voiceTag) {
        // A voiceprint made through the public constructor has no speaker id, which drops the
        // speaker part from generated file names.
        this(null, voiceTag);
    }

    NVSLVoiceprint(String speakerId, String voiceTag) {
        // The tag is checked before any field is set.
        Checker.checkArg("voicetag", voiceTag);

        this.voiceTag = voiceTag;
        this.speakerId = speakerId;
        this.audioSegFiles = new ArrayList<String>();
        this.audioType = AudioType.UNKNOWN;
        // configSetName and vpFileName start empty rather than null, so makeVpFileName adds a
        // config suffix from the start, e.g. tag "home" gives "home_.svm".
        this.configSetName = "";
        this.vpFileName = "";
        this.taskQueue = new SerialExecutor();
        this.maxAudioSegNum = 30;
    }

    final void setConfigSetName(String configSetName) {
        this.configSetName = configSetName;
    }

    /**
     * Returns the configset name.
     */
    public String getConfigSetName() {
        return this.configSetName;
    }

    /**
     * Returns the voice tag name.
     */
    public String getVoiceTag() {
        return this.voiceTag;
    }

    /**
     * Returns the speaker id.
     */
    public String getSpeakerId() {
        return this.speakerId;
    }

    /**
     * Returns the number of audio segment files in the training set.
     */
    public int getNumOfAudioSegFiles() {
        return audioSegFiles == null ? 0 : audioSegFiles.size();
    }

    /**
     * Returns a list of audio segment files that have been added.
     */
    public List<String> getAudioSegFiles() {
        // Callers get a ReadOnlyList wrapper around the internal list rather than the list itself.
        return new ReadOnlyList<String>(audioSegFiles);
    }

    /**
     * Returns the audio type for audio data in this voiceprint.
     */
    public AudioType getAudioType() {
        return this.audioType;
    }

    public int getMaxAudioSegNum() {
        return maxAudioSegNum;
    }

    /**
     * Empties the segment list at once, while taskQueue deletes the files themselves later and in
     * order; after return getNumOfAudioSegFiles is 0 even though some files may still be on disk.
     */
    final void scheduleAudioSegDeletion(final FileManager fileManager) {
        for (; audioSegFiles.size() > 0;) {
            if (audioSegFiles == null || audioSegFiles.size() == 0 || 0 >= audioSegFiles.size()) {
                continue;
            }
            // The head is taken and then removed after its task is enqueued, so the list shrinks
            // by one per pass.
            final String fileName = audioSegFiles.get(0);

            Runnable o = new Runnable() {
                public final void run() {
                    // Existence is checked when the task runs, so a file already gone by then is
                    // skipped.
                    if (fileManager.exists(fileName)) {
                        fileManager.delete(fileName);
                    }
                }
            };
            taskQueue.enqueue(o);
            audioSegFiles.remove(0);
        }
    }

    /**
     * Delete all the audio segment files in the training sets associated with this voiceprint.
     */
    final void deleteAudioSegFiles(FileManager fileManager) {
        // Unlike scheduleAudioSegDeletion, this deletes on the calling thread before returning and
        // skips paths that no longer exist, then empties the list.
        for (String audioSegFile : audioSegFiles) {
            if (fileManager.exists(audioSegFile)) {
                fileManager.delete(audioSegFile);
            }
        }
        audioSegFiles.clear();
    }

    final void deleteVpFile(FileManager fileManager) {
        // The stored name is reset to "" only when the file existed and was deleted; otherwise it
        // is kept.
        if (vpFileName != null && fileManager.exists(vpFileName)) {
            fileManager.delete(vpFileName);
            vpFileName = "";
        }
    }

    final String generateAudioSegFileName() {
        // Use "yyyyMMddHHmmss" format
        Calendar cal = Calendar.getInstance();
        // Second resolution, so two calls in the same second give the same name. Example: speaker
        // "spk1" gives "spk1" followed by the 14 digits and ".pcm"; with no speaker id the name is
        // just the digits plus ".pcm".
        String datePrefix = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(cal.getTime());
        String currentSpeakerId = speakerId != null ? speakerId : "";
        return new String(currentSpeakerId + datePrefix + ".pcm");
    }

    /**
     * Builds [speakerId_]voiceTag[_configSetName.svm]. Example: speaker "bob", tag "home" and
     * config set "cfgA" give "bob_home_cfgA.svm"; with no speaker id the result is
     * "home_cfgA.svm", and a null config set name drops both the suffix and the ".svm" extension.
     */
    final String makeVpFileName() {
        StringBuilder builder = new StringBuilder();
        
        if (speakerId != null) {
            builder.append(speakerId + "_");
        }
        
        builder.append(voiceTag);
        
        if (configSetName != null) {
            builder.append("_" + configSetName + ".svm");
        }
        return builder.toString();
    }

    final void setVpFileName(String path) {
        this.vpFileName = path;
    }

    public String getVpFileName() {
        return this.vpFileName;
    }

    // Registers an audio segment file that has been created outside the NVSLVoiceprint
    final boolean addAudioSegFile(String path, AudioType audioType) {
        // A type mismatch is logged and the path is not added.
        if (!checkAudioType(audioType)) {
            // On a mismatch checkAudioType has already logged its own warning, so two warnings
            // appear.
            Logger.warn(this, "Unable to add audio segment file to voiceprint: frequency inconsistent");
            return false;
        }

        // The path is stored as given; nothing here checks that the file exists or is already
        // listed.
        audioSegFiles.add(path);
        return true;
    }

    final String getAudioSegFile(int index) {
        if (audioSegFiles == null || audioSegFiles.size() == 0) {
            return null;
        }
        // Any index outside 0..size-1 yields null rather than an exception.
        if (index < 0 || index >= audioSegFiles.size()) {
            return null;
        }
        return audioSegFiles.get(index);
    }

    final boolean isConsistencyChecked() {
        return this.consistencyChecked;
    }

    final void setConsistencyChecked(boolean b) {
        this.consistencyChecked = b;
    }

    // Adopts the given audio type if none is set yet, otherwise checks that it matches
    final boolean checkAudioType(AudioType audioType) {
        // The first call fixes the type: while audioType is UNKNOWN the argument is adopted and
        // true is returned, so a first segment is never refused. Later calls need an equal type;
        // once type A is set, a different type B returns false and the stored type stays A.
        if (this.audioType == AudioType.UNKNOWN) {
            this.audioType = audioType;
            return true;
        }
        if (!this.audioType.equals(audioType)) {
            Logger.warn(this, "Audio segment is inconsistent to voiceprint.");
            return false;
        }
        return true;
    }

    final boolean removeAudioSegFile(final FileManager fileManager, String audioFilename) {
        // Returns false, leaving the file alone, when the path is not in the list.
        if (audioSegFiles == null || audioSegFiles.size() == 0 || !audioSegFiles.contains(audioFilename)) {
            return false;
        }

        final String fileName = audioFilename;

        Runnable o = new Runnable() {
            public final void run() {
                if (fileManager.exists(fileName)) {
                    fileManager.delete(fileName);
                }
            }
        };
        // The deletion is queued before the list entry is removed and runs later on taskQueue; the
        // result is that of removing the first matching entry.
        taskQueue.enqueue(o);
        return audioSegFiles.remove(audioFilename);

    }
    
    @Override
    public final int hashCode() {
        // Covers the same six fields as equals, including the changing segment list and file name,
        // so a voiceprint's hash changes as segments are added or its file name is set.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((voiceTag == null) ? 0 : voiceTag.hashCode());
        result = prime * result + ((speakerId == null) ? 0 : speakerId.hashCode());
        result = prime * result + ((configSetName == null) ? 0 : configSetName.hashCode());
        result = prime * result + ((audioSegFiles == null) ? 0 : audioSegFiles.hashCode());
        result = prime * result + ((vpFileName == null) ? 0 : vpFileName.hashCode());
        result = prime * result + ((audioType == null) ? 0 : audioType.hashCode());

        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;
        
        if (!(obj instanceof NVSLVoiceprint))
            return false;

        NVSLVoiceprint vp = (NVSLVoiceprint) obj;
        if (voiceTag == null) {
            if (vp.voiceTag != null) {
                return false;
            }
        } else if (!voiceTag.equals(vp.voiceTag)) {
            return false;
        }

        if (speakerId == null) {
            if (vp.speakerId != null) {
                return false;
            }
        } else if (!speakerId.equals(vp.speakerId)) {
            return false;
        }

        if (configSetName == null) {
            if (vp.configSetName != null) {
                return false;
            }
        } else if (!configSetName.equals(vp.configSetName)) {
            return false;
        }

        if (vpFileName == null) {
            if (vp.vpFileName != null) {
                return false;
            }
        } else if (!vpFileName.equals(vp.vpFileName)) {
            return false;
        }

        if (audioType == null) {
            if (vp.audioType != null) {
                return false;
            }
        } else if (!audioType.equals(vp.audioType)) {
            return false;
        }

        // Segment lists compare element by element in order, so the same files added in another
        // order make two voiceprints unequal.
        if (audioSegFiles == null) {
            if (vp.audioSegFiles != null) {
                return false;
            }
        } else if (!audioSegFiles.equals(vp.audioSegFiles)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixnotec.dragon.toolkit.util.JSONCompliant#toJSON()
     */
    public JSONObject toJSON() {
        CompliantJSONObject json = new CompliantJSONObject();
        json.putEntry("voicetag", voiceTag);
        json.putEntry("speakerid", speakerId);
        json.putEntry("confsetname", configSetName);
        json.putEntry("vpfilename", vpFileName);
        json.putEntry("audiotype", audioType);
        // Paths are written in list order, which createFromJSON keeps when rebuilding.
        JSONArray array = new JSONArray();
        for (String path : audioSegFiles) {
            array.put(path);
        }
        json.putEntry("audiosegfiles", array);
        return json;
    }

    /**
     * Instances an <code>NVSLVoiceprint</code> object from its JSON equivalent.
     * 
     * @param json
     *            The JSON object that represents an <code>NVSLVoiceprint</code>.
     * @return The NVSLVoiceprint instance represented.
     * @throws JSONException
     *             If the JSON object does not represent an NVSLVoiceprint object.
     */
    public static NVSLVoiceprint createFromJSON(JSONObject json) throws JSONException {
        // Each key written by toJSON is read with a getter that throws JSONException when the key
        // is absent.
        String voiceTag = json.getString("voicetag");
        String speakerId = json.getString("speakerid");

        NVSLVoiceprint voiceprint = new NVSLVoiceprint(speakerId, voiceTag);
        voiceprint.setConfigSetName(json.getString("confsetname"));
        voiceprint.setVpFileName(json.getString("vpfilename"));
        // The type is restored before the segments are added, so each addAudioSegFile call checks
        // its path against the type the voiceprint was saved with.
        voiceprint.audioType = AudioType.fromJSON(json.getJSONObject("audiotype"));
        JSONArray array = json.getJSONArray("audiosegfiles");
        for (int i = 0; i < array.length(); i++) {
            voiceprint.addAudioSegFile(array.getString(i), voiceprint.audioType);
        }
        
        return voiceprint;
    }
}
