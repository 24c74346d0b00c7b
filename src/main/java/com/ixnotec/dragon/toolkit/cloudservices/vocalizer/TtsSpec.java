package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * What a {@link CloudVocalizer} sends: the command with its params, the text to read under its
 * param name, and the type of the audio to answer with.
 */
public class TtsSpec {
	private final String command;
	private final Data.Dictionary params;
	private final String textParam;
	private final Data.Dictionary input;
	private final AudioType audioType;

	public TtsSpec(String command, Data.Dictionary params, String textParam, Data.Dictionary input, AudioType audioType) {
		this.command = command;
		this.params = params;
		this.textParam = textParam;
		this.input = input;
		this.audioType = audioType;
	}

	public String getCommand() {
		return command;
	}

	public Data.Dictionary getParams() {
		return params;
	}

	public String getTextParam() {
		return textParam;
	}

	public Data.Dictionary getInput() {
		return input;
	}

	public AudioType getAudioType() {
		return audioType;
	}
}
