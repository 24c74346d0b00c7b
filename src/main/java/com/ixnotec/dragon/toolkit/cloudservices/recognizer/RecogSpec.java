package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a {@link CloudRecognizer} sends: the command with its settings, the name the audio is
 * streamed under, and the params sent after the audio.
 */
public class RecogSpec {
	private final String command;
	private final Data.Dictionary settings;
	private final String audioParam;

	public RecogSpec(String command, Data.Dictionary settings, String audioParam) {
		this.command = command;
		this.settings = settings;
		this.audioParam = audioParam;
	}

	public String getCommand() {
		return command;
	}

	public Data.Dictionary getSettings() {
		return settings;
	}

	public String getAudioParam() {
		return audioParam;
	}

	/**
	 * The params sent once the audio has ended, built when they are needed; null when they cannot
	 * be built, which fails the recognition.
	 */
	public List<DataParam> getDelayedParams() {
		return new ArrayList<DataParam>(0);
	}
}
