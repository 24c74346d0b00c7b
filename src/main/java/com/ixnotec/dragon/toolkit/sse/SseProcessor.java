/*
 * Wraps a native speech signal enhancement engine: one of the two initialize methods creates and
 * configures it, optionally with the bytes of a tuning file, and the process methods then run
 * sample buffers through it and wrap the output in a new AudioChunk. The multi-channel methods
 * split each chunk into a microphone half and a reference half, and hold leftover samples in
 * micQueue and refQueue so the engine only receives whole multiples of frameShift. Those queues
 * and pendingSamples are shared by both multi-channel methods. frameShift is zero until an
 * initialize method has run, and the modulo in those methods needs it to be nonzero.
 */
package com.ixnotec.dragon.toolkit.sse;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SseTuningType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * SSE processor class do the real audio processing.
 */

public final class SseProcessor {
	public static final boolean nativeAvailable = NativeSseImpl.enabled;

	private final SseEngine engine;

	/**
	 * Fixed 20ms sound buffer
	 */
	public static int getFrameSize() {
		// Constant 20, independent of the frameShift read back from the engine, which is what the
		// queuing below uses.
		return 20;
	}

	/**
	 * Create empty SseProcessor, need to call initializeWithTuning to do real initialization.
	 */
	public SseProcessor() {
		// Only the engine object is built here; create and initialize are left to the initialize
		// methods.
		engine = new NativeSseImpl();

		micQueue = new LinkedList<short[]>();
		refQueue = new LinkedList<short[]>();
		pendingSamples = 0;
	}

	/**
	 * Kept in lockstep: each call adds equal-length arrays to both queues, so pendingSamples is
	 * the sample count held in each queue and takeSamples cuts both at the same points.
	 */
	private final LinkedList<short[]> micQueue;
	private final LinkedList<short[]> refQueue;
	private int pendingSamples;

	/**
	 * These flags are written only by initializeWithTuning, and only NONE clears them, so calling
	 * it twice adds up: ECHO_CANCEL and then NOISE_SUPPRESS leaves both on.
	 */
	private boolean echoCancel = false;
	private boolean noiseSuppress = false;
	private boolean beamForming = false;
	private byte[] voconConfig = null;
	private int frameShift;;

	/**
	 * Initialize the engine.
	 * 
	 * @param type
	 *            Format of audio signal for input and output
	 * @param audioProp
	 *            Which processing steps to enable
	 * @return True when successful; otherwise False.
	 */
	@Deprecated
	public boolean initializeWithTuning(AudioType type, FileManager bsdFile,
			String bsdFileName, SseTuningType audioProp, boolean generateVoconConfig) {

		// Any failure leaves userProgramBuff null, and the engine is then initialized without it:
		// no file manager or name, a stream that won't open, a size of zero, a short read or an
		// IOException.
		byte[] userProgramBuff = null;
		if (bsdFile != null && bsdFileName != null) {
			FileInputStream fin = bsdFile.openFileForReading(bsdFileName);
			if (fin != null) {
				int impulseSize = bsdFile.getSize(bsdFileName);
				if (impulseSize > 0) {
					userProgramBuff = new byte[impulseSize];
					try {
						int readBytes = fin.read(userProgramBuff);
						// The whole file must arrive in one read call, because
						// FileInputStream.read may return fewer bytes than were asked for.
						if (readBytes != impulseSize) {
							throw new IOException(".bsd file not read fully!");
						}
					} catch (IOException e) {
						Logger.error(this, ".bsd file:" + bsdFileName + " could not be read. e:" + e);
						userProgramBuff = null;
					}
				}
				closeQuietly(fin);
			}
		}

		switch (audioProp) {
		case NONE:
			echoCancel = false;
			noiseSuppress = false;
			beamForming = false;
			break;
		case ECHO_CANCEL:
			echoCancel = true;
			break;
		case NOISE_SUPPRESS:
			noiseSuppress = true;
			break;
		case BEAM_FORMING:
			beamForming = true;
			break;
		case ECHO_AND_NOISE:
			echoCancel = true;
			noiseSuppress = true;
			break;
		case ECHO_AND_BEAM:
			echoCancel = true;
			beamForming = true;
			break;
		case NOISE_AND_BEAM:
			noiseSuppress = true;
			beamForming = true;
			break;
		case ECHO_NOISE_BEAM:
			echoCancel = true;
			noiseSuppress = true;
			beamForming = true;
			break;
		// Any preset not listed above turns on echo cancel and noise suppression.
		default:
			echoCancel = true;
			noiseSuppress = true;
			break;
		}

		// If create fails, initialize is skipped and false is returned, but frameShift is still
		// read back.
		boolean rc = false;
		if (engine.create()) {
			// This path always passes one microphone, one reference and frame shift 0; the shift
			// actually in use is read back afterwards.
			rc = engine.initialize(type.frequency, 1, 1, 0, echoCancel, noiseSuppress,
					beamForming, false, false, userProgramBuff);
		}

		frameShift = engine.getFrameShift();
		if (rc && generateVoconConfig) {
			voconConfig = engine.getVoconConfiguration();
		}

		return rc;
	}

	public boolean initialize(AudioType type, SseInitParam sseParam, FileManager bsdFile,
			String bsdFileName) {

		Checker.checkArgForNull("initParam", sseParam);
		// The rate and shift pair is checked only when a shift is given; for example 16000 Hz
		// allows only 160 or 256, and any other rate fails whenever the shift is nonzero.
		if (sseParam.getFrameShift() != 0) {
			Checker.checkArg("frameShift", "sample rate and frame shift must be right combination",
				(type.frequency == 8000 && sseParam.getFrameShift() == 80)
					|| (type.frequency == 11025 && (sseParam.getFrameShift() == 118 || sseParam.getFrameShift() == 128))
					|| (type.frequency == 16000 && (sseParam.getFrameShift() == 160 || sseParam.getFrameShift() == 256))
					|| ((type.frequency == 22050 && (sseParam.getFrameShift() == 220 || sseParam.getFrameShift() == 236 || sseParam.getFrameShift() == 256)))
				);
		}

		byte[] userProgramBuff = null;
		if (bsdFile != null && bsdFileName != null) {
			FileInputStream fin = bsdFile.openFileForReading(bsdFileName);
			if (fin != null) {
				int impulseSize = bsdFile.getSize(bsdFileName);
				if (impulseSize > 0) {
					userProgramBuff = new byte[impulseSize];
					try {
						int readBytes = fin.read(userProgramBuff);
						if (readBytes != impulseSize) {
							throw new IOException(".bsd file not read fully!");
						}
					} catch (IOException e) {
						Logger.error(this, ".bsd file:" + bsdFileName + " could not be read. e:" + e);
						userProgramBuff = null;
					}
				}
				closeQuietly(fin);
			}
		}

		boolean rc = false;
		if (engine.create()) {
			rc = engine.initialize(type.frequency, sseParam.getMicNum(), sseParam.getRefNum(), sseParam.getFrameShift(),
					sseParam.isEchoCancelOn(), sseParam.isNrOn(), sseParam.isBeamFormingOn(),
					sseParam.isSelfBeamOn(),sseParam.isPicOn(),
					userProgramBuff);
		}

		frameShift = engine.getFrameShift();
		// The configuration is fetched only when initialization succeeded and the parameters ask
		// for it for recognition.
		if (rc && sseParam.isForVoconASR()) {
			voconConfig = engine.getVoconConfiguration();
		}

		return rc;
	}


	public void release() {
		// Frees the native instance; a later initialize call creates a new one.
		engine.destroy();
	}

	/**
	 * Audio processing with single audio chunk
	 */
	public AudioChunk processChunk(AudioChunk src) {
		/* Make a copy of the input samples */
		short[] bufferIn = new short[src.audioShorts.length];
		// The engine gets its own copy of the samples; this path passes no reference and does no
		// queuing, so a chunk of any length goes straight through.
		System.arraycopy(src.audioShorts, 0, bufferIn, 0, bufferIn.length);

		short[] result = engine.processWithReference(new short[][] {bufferIn}, null);

		if (result != null) {
			// The output keeps the input's audio type and timestamp; null means the engine
			// reported a failure.
			return new AudioChunk(src.audioType, result, src.audioTimestamp);
		} else {
			return null;
		}
	}

	/**
	 * Audio processing with multiple-channel audio chunk
	 */
	public AudioChunk processMultiChannel(MultiChannelAudioChunk src) {
		short[] bufferIn;
		short[] refIn = null;

		// A single channel is used whole as microphone input, paired with a silent reference of
		// the same length.
		if (src.channelCount == 1) {
			bufferIn = new short[src.audioShorts.length];
			refIn = new short[src.audioShorts.length];
			Arrays.fill(refIn, (short) 0);
			Logger.warn(this, "Single channel obtained, reference set to silence");
		} else {
			// Otherwise the first half is the microphone and the second half is the reference: 640
			// shorts give mic 0 to 319 and reference 320 to 639.
			bufferIn = new short[src.audioShorts.length / 2];
			refIn = new short[src.audioShorts.length / 2];
			System.arraycopy(src.audioShorts, bufferIn.length, refIn, 0, refIn.length);
		}

		/* Copy the first channel into the mic buffer */
		System.arraycopy(src.audioShorts, 0, bufferIn, 0, bufferIn.length);

		short[] result = null;
		// Chunks that are an exact multiple of frameShift go straight to the engine without
		// passing through the queues, unless samples are still queued (they go first).
		if (bufferIn.length % frameShift != 0 || pendingSamples > 0) {
			// queue the samples and process only whole frames
			micQueue.add(bufferIn);
			refQueue.add(refIn);

			pendingSamples += bufferIn.length;
			// Worked example with frameShift 160: a chunk of 250 leaves pending at 250, so 160 are
			// processed and 90 wait. The next chunk of 250 makes pending 340, so 320 are processed
			// and 20 stay queued.
			int toProcess = pendingSamples - (pendingSamples % frameShift);
			// With less than one frame queued, result stays null, so a null return can mean the
			// samples were only buffered.
			if (toProcess > 0) {
				bufferIn = takeSamples(micQueue, toProcess);
				refIn = takeSamples(refQueue, toProcess);
				pendingSamples -= toProcess;

				result = engine.processWithReference(new short[][] {bufferIn}, new short[][] {refIn});
			}
		} else {
			result = engine.processWithReference(new short[][] {bufferIn}, new short[][] {refIn});
		}

		if (result != null) {
			// The timestamp is the current chunk's, even when the output begins with samples
			// queued from earlier chunks.
			return new AudioChunk(src.audioType, result, src.audioTimestamp);
		} else {
			return null;
		}
	}
	
	/**
	 * Audio processing with multiple-channel audio chunk, for PIC only dll
	 */
	public AudioChunk processMultiChannelPic(MultiChannelAudioChunk src) {
		// Same split and queuing as processMultiChannel, but both halves go to the engine together
		// in one two-row array.
		short[][] bufferIn = new short[2][];

		if (src.channelCount == 1) {
			bufferIn[0] = new short[src.audioShorts.length];
			bufferIn[1] = new short[src.audioShorts.length];
			Arrays.fill(bufferIn[1], (short) 0);
			Logger.warn(this, "Single channel obtained, reference set to silence");
		} else {
			bufferIn[0] = new short[src.audioShorts.length / 2];
			bufferIn[1] = new short[src.audioShorts.length / 2];
			System.arraycopy(src.audioShorts, bufferIn[0].length, bufferIn[1], 0, bufferIn[1].length);
		}

		/* Copy the first channel into the mic buffer */
		System.arraycopy(src.audioShorts, 0, bufferIn[0], 0, bufferIn[0].length);

		short[] result = null;
		// Because this method shares the queues with processMultiChannel, calling both on one
		// instance mixes their leftover samples.
		if (bufferIn[0].length % frameShift != 0 || pendingSamples > 0) {
			// queue the samples and process only whole frames
			micQueue.add(bufferIn[0]);
			refQueue.add(bufferIn[1]);

			pendingSamples += bufferIn[0].length;
			int toProcess = pendingSamples - (pendingSamples % frameShift);
			if (toProcess > 0) {
				bufferIn[0] = takeSamples(micQueue, toProcess);
				bufferIn[1] = takeSamples(refQueue, toProcess);
				pendingSamples -= toProcess;

				result = engine.processPicture(bufferIn);
			}
		} else {
			result = engine.processPicture(bufferIn);
		}

		if (result != null) {
			return new AudioChunk(src.audioType, result, src.audioTimestamp);
		} else {
			return null;
		}
	}

	/**
	 * Get current vocon configuration
	 */
	public byte[] getVoconConfig() {
		// Null until an initialize call that asked for it succeeds; the field itself is returned.
		return voconConfig;
	}

	public String getVersion() {
		return engine.getVersion();
	}

	private static void closeQuietly(FileInputStream fin) {
		try {
			// A failed close is ignored, because the bytes have already been read or discarded.
			fin.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}

	/**
	 * When buffer size is not multiple of SSE processing size, the leftover is put into queue.
	 * Will take specified size sample from queue
	 */
	private static short[] takeSamples(LinkedList<short[]> queue, int size) {
		// Example: with queued arrays of 100 and 150 and size 160, it takes all 100, then 60 of
		// the 150, and puts the other 90 back at the front. If the queue runs out first, the rest
		// of the result stays zero.
		short[] result = new short[size];
		int processed = 0;

		short[] samples;
		int remaining;
		while (!queue.isEmpty() && processed < size) {
			remaining = size - processed;

			samples = queue.remove();
			if (samples.length <= remaining) {
				System.arraycopy(samples, 0, result, processed, samples.length);
				processed += samples.length;
			} else {
				// put back remaining samples
				System.arraycopy(samples, 0, result, processed, remaining);
				processed = size;

				short[] newQueue = new short[samples.length - remaining];
				System.arraycopy(samples, remaining, newQueue, 0, samples.length - remaining);

				// Putting the remainder at the front keeps the samples in order for the next call.
				queue.addFirst(newQueue);

			}
		}

		return result;
	}
}
