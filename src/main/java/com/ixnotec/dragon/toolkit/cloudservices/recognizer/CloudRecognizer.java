package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.AudioParam;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.util.List;

/**
 * Runs one cloud recognition: the command of a {@link RecogSpec}, the audio of a source streamed
 * under the spec's audio param until the source closes, any params sent with
 * {@link #sendParam(Param)}, and once {@link #processResult()} asks for the result, the spec's
 * delayed params. Results and errors reach
 * the listener; after {@link #cancel()} nothing more does.
 */
public class CloudRecognizer {
	public interface Listener {
		void onResult(CloudRecognitionResult result);

		void onError(CloudRecognitionError error);

		default void onTransactionIdGenerated(String transactionId) {
		}
	}

	private static final int TIMEOUT_MS = 30000;
	private static final int AUDIO_END_WAIT_MS = 2000;

	private final CloudServices cloudServices;
	private Transaction transaction;
	private RecogSpec spec;
	private Listener listener;
	private AudioForwarder forwarder;
	private boolean audioEnded;
	private boolean resultRequested;
	private boolean resultSent;
	private boolean canceled;

	public CloudRecognizer(CloudServices cloudServices) {
		Preconditions.checkNotNull("cloudServices", cloudServices);
		this.cloudServices = cloudServices;
	}

	/** A recognizer runs one recognition. */
	public void startRecognition(RecogSpec spec, AudioSource<AudioChunk> audioSource, Listener listener) {
		Preconditions.checkNotNull("spec", spec);
		Preconditions.checkNotNull("audioSource", audioSource);
		Preconditions.checkNotNull("listener", listener);
		Preconditions.checkState(this, transaction == null, "Recognition already started");
		this.spec = spec;
		this.listener = listener;
		this.transaction = new Transaction(spec.getCommand(), spec.getSettings(), new Transaction.Listener() {
			@Override
			public void onTransactionStarted(Transaction t) {
			}

			@Override
			public void onTransactionResult(Transaction t, TransactionResult result, boolean initializeOnly) {
				if (!canceled) {
					CloudRecognizer.this.listener.onResult(new CloudRecognitionResult(result.getContents(), result.isFinal()));
				}
			}

			@Override
			public void onTransactionError(Transaction t, TransactionError error) {
				disconnectAudio();
				if (!canceled) {
					CloudRecognizer.this.listener.onError(new CloudRecognitionError(error));
				}
			}
		}, TIMEOUT_MS);
		this.forwarder = new AudioForwarder(audioSource);
		this.forwarder.connectAudioSource(audioSource);
		cloudServices.addTransaction(transaction, 0);
	}

	/** Adds a param to the request, until the result is asked for. */
	public void sendParam(Param param) {
		Preconditions.checkState(this, transaction != null, "Recognition not started");
		if (!resultSent && !canceled) {
			transaction.addParam(param);
		}
	}

	/**
	 * Asks for the final result: the audio ends when its source closes (at the latest
	 * {@value #AUDIO_END_WAIT_MS} ms from now), then the delayed params are sent.
	 */
	public void processResult() {
		Preconditions.checkState(this, transaction != null, "Recognition not started");
		if (resultRequested || canceled) {
			return;
		}
		resultRequested = true;
		if (audioEnded || forwarder == null) {
			requestResult();
		} else {
			forwarder.forwardChunks();
			cloudServices.getMainThreadHandler().postDelayed(audioEndTimeout, AUDIO_END_WAIT_MS);
		}
	}

	private final Runnable audioEndTimeout = new Runnable() {
		@Override
		public void run() {
			if (!canceled) {
				endAudio();
				requestResult();
			}
		}
	};

	private void requestResult() {
		cloudServices.getMainThreadHandler().removeCallbacks(audioEndTimeout);
		if (resultSent) {
			return;
		}
		resultSent = true;
		List<DataParam> delayedParams = spec.getDelayedParams();
		if (delayedParams == null) {
			// The spec could not build its params, so the request is incomplete.
			canceled = true;
			transaction.cancel();
			listener.onError(new CloudRecognitionError(new TransactionError(transaction, TransactionError.REQUEST_ERROR)));
			return;
		}
		for (DataParam param : delayedParams) {
			transaction.addParam(param);
		}
		transaction.finish();
	}

	public void cancel() {
		if (transaction == null || canceled) {
			return;
		}
		canceled = true;
		cloudServices.getMainThreadHandler().removeCallbacks(audioEndTimeout);
		disconnectAudio();
		transaction.cancel();
	}

	private void endAudio() {
		if (!audioEnded) {
			audioEnded = true;
			disconnectAudio();
			transaction.addParam(new AudioParam(spec.getAudioParam(), null));
		}
	}

	private void disconnectAudio() {
		if (forwarder != null) {
			AudioForwarder f = forwarder;
			forwarder = null;
			f.disconnectAudioSource();
		}
	}

	/** Sends each chunk of the source as it comes, and the end of the audio when the source closes. */
	private final class AudioForwarder extends AudioSink<AudioChunk> {
		private final AudioSource<AudioChunk> source;

		AudioForwarder(AudioSource<AudioChunk> source) {
			this.source = source;
		}

		@Override
		public void chunksAvailable(AudioSource<AudioChunk> source) {
			forwardChunks();
		}

		void forwardChunks() {
			AudioChunk chunk;
			while (!audioEnded && (chunk = source.getAudioChunkForSink(this)) != null) {
				transaction.addParam(new AudioParam(spec.getAudioParam(), chunk));
			}
		}

		@Override
		public void framesDropped(AudioSource<AudioChunk> source) {
		}

		@Override
		public void sourceClosed(AudioSource<AudioChunk> source) {
			forwardChunks();
			if (!canceled) {
				endAudio();
				if (resultRequested) {
					requestResult();
				}
			}
		}
	}
}
