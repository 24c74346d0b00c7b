package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

/**
 * Has the cloud server read a text: the audio of its results comes out of the source that
 * {@link #generateTts} returns, which closes after the final result or an error. After
 * {@link #cancel()} the listener hears nothing more. Texts are read one after another; callbacks of
 * an earlier text are dropped.
 */
public class CloudVocalizer {
	public interface Listener {
		void onProcessingStarted();

		void onSuccess();

		void onError(TransactionError error);
	}

	private static final int TIMEOUT_MS = 30000;

	private final CloudServices cloudServices;
	private Transaction transaction;
	private StreamingBufferAudioSource<AudioChunk> source;
	private boolean sourceStopped;
	private boolean canceled;

	public CloudVocalizer(CloudServices cloudServices) {
		Preconditions.checkNotNull("cloudServices", cloudServices);
		this.cloudServices = cloudServices;
	}

	/**
	 * Sends the spec's command with its params plus the audio codec and rate asked for, then the
	 * text. Each result's "audio" bytes become one chunk of the source.
	 */
	public AudioSource<AudioChunk> generateTts(final TtsSpec spec, final Listener listener) {
		Preconditions.checkNotNull("spec", spec);
		Preconditions.checkNotNull("listener", listener);
		// One at a time: a new text once the previous one ended or was cancelled.
		Preconditions.checkState(this, transaction == null || sourceStopped, "TTS already generated");
		canceled = false;
		sourceStopped = false;
		final AudioType audioType = spec.getAudioType();
		source = new StreamingBufferAudioSource<AudioChunk>(audioType, cloudServices.getMainThreadHandler());
		source.start(null);

		Data.Dictionary settings = new Data.Dictionary();
		if (spec.getParams() != null) {
			settings.putAll(spec.getParams());
		}
		settings.put("audio_codec", audioType.encoding.name());
		settings.put("audio_rate", audioType.frequency);
		transaction = new Transaction(spec.getCommand(), settings, new Transaction.Listener() {
			@Override
			public void onTransactionStarted(Transaction t) {
				if (t != transaction) {
					return;
				}
				if (!canceled) {
					listener.onProcessingStarted();
				}
			}

			@Override
			public void onTransactionResult(Transaction t, TransactionResult result, boolean initializeOnly) {
				if (t != transaction) {
					return;
				}
				if (canceled) {
					return;
				}
				Data.Bytes audio = result.getContents().getBytes("audio");
				if (audio != null && audio.value.length > 0) {
					source.pushAudio(toChunk(audioType, audio.value));
				}
				if (result.isFinal()) {
					stopSource();
					listener.onSuccess();
				}
			}

			@Override
			public void onTransactionError(Transaction t, TransactionError error) {
				if (t != transaction) {
					return;
				}
				stopSource();
				if (!canceled) {
					listener.onError(error);
				}
			}
		}, TIMEOUT_MS);
		transaction.addParam(new DictionaryParam(spec.getTextParam(), spec.getInput()));
		transaction.finish();
		cloudServices.addTransaction(transaction, 0);
		return source;
	}

	public void cancel() {
		if (transaction == null || canceled) {
			return;
		}
		canceled = true;
		transaction.cancel();
		stopSource();
	}

	private void stopSource() {
		if (!sourceStopped) {
			sourceStopped = true;
			source.stop();
		}
	}

	/** PCM comes as 16-bit little-endian samples; encoded audio as its bytes. */
	private static AudioChunk toChunk(AudioType type, byte[] bytes) {
		if (type.encoding != AudioType.Encoding.PCM_16) {
			return new AudioChunk(type, bytes, 0);
		}
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return new AudioChunk(type, samples);
	}
}
