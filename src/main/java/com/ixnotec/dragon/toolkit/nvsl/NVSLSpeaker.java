package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.json.CompliantJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NVSLSpeaker class represents a NVSL speaker.
 * <p>
 * NVSLSpeaker contains a list of voiceprints.
 * </p>
 */
public class NVSLSpeaker implements JSONCompliant {
    private final String speakerId;
    private final List<NVSLVoiceprint> voiceprints;
    /** The group this speaker is in, whose folder its new voiceprint files go in; null if none. */
    private String groupId;

    NVSLSpeaker(String speakerId) {
        // The id is checked once here. It is final, so it cannot change afterwards.
        Checker.checkArg("speakerId", speakerId);
        this.speakerId = speakerId;
        this.voiceprints = new ArrayList<NVSLVoiceprint>();
    }

    /**
     * Gets the NVSLSpeaker id. Note the Speaker ID cannot be changed.
     * 
     * @return the NVSLSpeaker id
     */
    public String getSpeakerId() {
        return this.speakerId;
    }

    /**
     * Creates a voiceprint by the given voice tag, or returns the existing one with that tag.
     * 
     * @param vpTag
     *            the voice tag which is unique in this speaker context
     * @return a created or retrieved NVSLVoiceprint instance
     */
    public NVSLVoiceprint createVoiceprint(String vpTag) {
        // Tags are unique per speaker only through this method. A second call with the same tag
        // returns the existing instance instead of adding a duplicate.
        Checker.checkArg("vpTag", vpTag);
        NVSLVoiceprint vp = getVoiceprint(vpTag);
        if (vp != null) {
            return vp;
        }
        vp = new NVSLVoiceprint(this.speakerId, vpTag);
        vp.groupId = groupId;
        this.voiceprints.add(vp);
        return vp;
    }

    final void setGroupId(String groupId) {
        this.groupId = groupId;
        for (NVSLVoiceprint vp : voiceprints) {
            vp.groupId = groupId;
        }
    }

    /**
     * Gets a voiceprint by the given voice tag.
     * 
     * @param vpTag
     *            the voice tag to search for
     * @return an NVSLVoiceprint instance; null if the given voice tag does not retrieve any
     *         voiceprint.
     */
    public NVSLVoiceprint getVoiceprint(String vpTag) {
        Checker.checkArg("vpTag", vpTag);
        if (this.voiceprints.size() == 0) {
            return null;
        }
        for (NVSLVoiceprint vp : this.voiceprints) {
            // Matching uses String.equals, so it is exact and case-sensitive. The first voiceprint
            // in list order with that tag wins.
            if (vp.getVoiceTag().equals(vpTag)) {
                return vp;
            }
        }
        return null;
    }

    /**
     * Removes a voiceprint by the given voice tag and deletes its files.
     * 
     * @param base
     *            the FileManager of this voiceprint to remove
     * @param vpTag
     *            the voice tag to remove
     * @return true for successful operation; false for no changes in this speaker context
     */
    public boolean removeVoiceprint(FileManager base, String vpTag) {
        if (this.voiceprints.size() == 0) {
            return false;
        }
        NVSLVoiceprint vp = getVoiceprint(vpTag);
        if (vp == null) {
            return false;
        }
        // The files are deleted before the voiceprint is removed from the list. The result is true
        // here because vp was just found in the list.
        vp.scheduleAudioSegDeletion(base);
        vp.deleteVpFile(base);
        return this.voiceprints.remove(vp);
    }

    /**
     * Removes all voiceprints.
     */
    public void removeAllVoiceprints(FileManager base) {
        // Always terminates. The head's own tag finds the head first, since getVoiceprint returns
        // the earliest match, so each pass removes one element even when tags repeat.
        while (this.voiceprints.size() > 0) {
            removeVoiceprint(base, voiceprints.get(0).getVoiceTag());
        }
    }

    /**
     * Gets the voiceprints of this speaker.
     * 
     * @return a list of voiceprints
     */
    public List<NVSLVoiceprint> getVoiceprints() {
        // Returns the live list. Changes made by the caller alter this speaker and its hashCode.
        return voiceprints;
    }

    /**
     * The hash depends on the voiceprint list, so it changes whenever voiceprints are added or
     * removed.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((speakerId == null) ? 0 : speakerId.hashCode());
        result = prime * result + ((voiceprints == null) ? 0 : voiceprints.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NVSLSpeaker)) {
            return false;
        }
        NVSLSpeaker other = (NVSLSpeaker) obj;
        if (speakerId == null) {
            if (other.speakerId != null)
                return false;
        } else if (!speakerId.equals(other.speakerId))
            return false;
        if (voiceprints == null) {
            if (other.voiceprints != null)
                return false;
        } else if (!voiceprints.equals(other.voiceprints))
            return false;
        return true;
    }

    @Override
    public JSONObject toJSON() {
        CompliantJSONObject root = new CompliantJSONObject();
        root.tryPut("speakerid", speakerId);

        JSONArray vpJSON = new JSONArray();
        for (NVSLVoiceprint vp : voiceprints) {
            vpJSON.put(vp.toJSON());
        }

        root.tryPut("voiceprints", vpJSON);
        return root;
    }

    public static NVSLSpeaker createFromJSON(JSONObject root) throws JSONException {
        String speakerId = root.getString("speakerid");
        NVSLSpeaker speaker = new NVSLSpeaker(speakerId);

        JSONArray vps = root.getJSONArray("voiceprints");
        NVSLVoiceprint vp;
        for (int i = 0; i < vps.length(); i++) {
            vp = NVSLVoiceprint.createFromJSON(vps.getJSONObject(i));
            // Adds directly to the list, bypassing createVoiceprint, so duplicate tags in the JSON
            // are kept as they are.
            speaker.voiceprints.add(vp);
        }
        return speaker;
    }
}
