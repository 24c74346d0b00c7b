package com.ixnotec.dragon.toolkit.sse;

/**
 * Callers create, then initialize, then process. The native implementation returns null from
 * processing when no engine exists or on a native error.
 */
public interface SseEngine {
	/**
	 * Returns true when an engine instance exists afterwards. Calling it again replaces the
	 * previous instance.
	 */
	boolean create();

	void destroy();

	/**
	 * Initialize the sse engine with given parameters.
	 * 
	 * @param micNum
	 *            the number of microphones.
	 * @param frameShift
	 *            number of samples per frame.
	 * @param voconConfigBuff
	 *            a configuration block passed to the engine; may be null.
	 * @return true when the engine was initialized successfully.
	 */
	boolean initialize(int sampleRate, int micNum, int frameShift, boolean aecOn, boolean nrOn, boolean beamformingOn,
			boolean selfBeamOn, boolean picOn, byte[] voconConfigBuff);

	/**
	 * Process microphone samples, optionally with reference samples.
	 */
	short[] process(short[] mic, short[] ref);

	/**
	 * PIC processing
	 */
	short[] processPic(short[][] mics);

	/**
	 * Get vocon configuration (internal representation) from the audio engine. It should be called
	 * only after the engine instance is created successfully and is initialized.
	 */
	byte[] getVoconConfiguration();

	/**
	 * Get audio engine version
	 */
	String getVersion();
	
	/**
	 * Get Frame Shift
	 */
	int getFrameShift();
}
