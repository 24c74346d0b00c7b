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
 * Represents a group of speakers, which can be one or more speaker.
 */
public class NVSLGroup implements JSONCompliant {

	private final String groupId;
	/**
	 * Kept in insertion order. createSpeaker keeps the IDs unique, but createFromJSON adds
	 * speakers without that check.
	 */
	private final List<NVSLSpeaker> speakers;

	NVSLGroup(String groupId) {
		Checker.checkNotNull("groupId", groupId);
		this.groupId = groupId;
		this.speakers = new ArrayList<>();
	}

	/** Returns the group ID for this voiceprint group. */		
	public String getGroupId() {
		return groupId;
	}

	/** Create (and add) a speaker to this group. If the speaker with the given ID has already existed in the group, then this returns the existing speaker. */	
	public NVSLSpeaker createSpeaker(String speakerId) {
		// If the speaker doesn't exist, then create a new speaker.
		NVSLSpeaker speaker = getSpeaker(speakerId);
		if (speaker != null) {
			return speaker;
		}
		
		// speakerId has already passed the not-null check in getSpeaker.
		speaker = new NVSLSpeaker(speakerId);
		speaker.setGroupId(groupId);
		this.speakers.add(speaker);		
		return speaker;
	}
	
	/** Get the speaker with the given ID. Can return null if there is no such a speaker created. */
	public NVSLSpeaker getSpeaker(String speakerId) {
		// Rejects a null ID before scanning. createSpeaker and removeSpeaker also reach this check
		// through getSpeaker.
		Checker.checkNotNull("speakerId", speakerId);
		
		// If the speaker doesn't exist, then returns null
		if (this.speakers.size() == 0) {
			return null;
		}
		
		for (NVSLSpeaker speaker : speakers) {
			if (speaker.getSpeakerId().equals(speakerId)) {
				return speaker;
			}
		}
		return null;
	}	
	
	/** 
	 * Remove a voiceprint speaker from this group.
	 * Returns false if the group doesn't have any speaker or there is no speaker with the same ID in the group.
	 * @return Whether a voiceprint speaker has been removed from this group.
	 */
	public boolean removeSpeaker(FileManager fileManager, String speakerId) {
		// On an empty group this returns false before getSpeaker, so a null speakerId is not
		// rejected in that case.
		if (speakers.size() == 0) {
			return false;
		}
		
		NVSLSpeaker speaker = getSpeaker(speakerId);
		if (speaker == null) {
			return false;
		}
		
		// The speaker's voiceprints are removed through the file manager before the speaker leaves
		// the list.
		speaker.removeAllVoiceprints(fileManager);
		return speakers.remove(speaker);
	}
	
	/** Remove all the voiceprint speakers from this group. */
	public void removeAllSpeakers(FileManager fileManager) {
		while (speakers.size() > 0) {
			// Always get from the index 0, for the one at index 0 will be removed by removeSpeaker().
			this.removeSpeaker(fileManager, speakers.get(0).getSpeakerId());
		}
	}
	
	/** Get all speakers in the group.*/
	public List<NVSLSpeaker> getSpeakers() {
		// Returns the live list, so changes made by the caller alter this group.
		return speakers;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// The speaker list is part of the hash and of equality, so groups with the same speakers
		// in a different order differ.
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result
				+ ((speakers == null) ? 0 : speakers.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NVSLGroup))
			return false;
		NVSLGroup other = (NVSLGroup) obj;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		if (speakers == null) {
			if (other.speakers != null)
				return false;
		} else if (!speakers.equals(other.speakers))
			return false;
		return true;
	}
	
	/**
	 * Represents this object in JSON format.
	 * @return This object in JSON format.
	 */
	public JSONObject toJSON() {
		CompliantJSONObject root = new CompliantJSONObject();
		root.tryPut("groupid", this.groupId);
		
		JSONArray speakersJson = new JSONArray();		
		for (NVSLSpeaker speaker : speakers) {
			speakersJson.put(speaker.toJSON());
		}
		root.tryPut("speakers", speakersJson);

		return root;
	}
	
	/**
	 * Creates an NVSLGroup object from the given JSON.
	 * @param json The JSON to create the object from.
	 * @return An NVSLGroup object initialized with the values from the JSON.
	 * @throws JSONException if there are missing or invalid JSON values.
	 */
	public static NVSLGroup createFromJSON(JSONObject json) throws JSONException {
		// getString and getJSONArray throw JSONException when a key is missing. Speakers are added
		// directly, so duplicate IDs in the JSON are kept.
		String groupId = json.getString("groupid");
		NVSLGroup group = new NVSLGroup(groupId);
		
		JSONArray speakersJson = json.getJSONArray("speakers");
		for (int i = 0; i < speakersJson.length(); i++) {
			NVSLSpeaker speaker = NVSLSpeaker.createFromJSON(speakersJson.getJSONObject(i));
			speaker.setGroupId(groupId);
			group.speakers.add(speaker);
		}

		return group;

	}
	
}
