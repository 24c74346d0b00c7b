package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.ResamplerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

/**
 * 
 * This class coordinates hybrid text-to-speech. Calling
 * {@link #generateTts(HybridTtsSpec, Listener)} tells the Vocalizer to start generating TTS
 * based on the TTS specifications in {@link HybridTtsSpec}. Given a cloud specification, a cloud
 * {@link CloudVocalizer} will perform TTS and return it via {@link CloudServices}. Given a local
 * specification, a local {@link Vocalizer} will perform TTS if cloud TTS fails or no cloud
 * specification is given.
 * 
 */
public class HybridVocalizer {

    private final Vocalizer localVocalizer;
    private final CloudVocalizer cloudVocalizer;

    /**
     * Fixed at PCM_16k, so callers always receive this format whether the cloud or the local
     * engine produced the audio; the local fallback is resampled to it.
     */
    private final AudioType audioType;

    /**
     * Requests not yet started. At most one request is active (current); the others wait here in
     * FIFO order.
     */
    private final LinkedList<PendingTts> pendingQueue;
    private PendingTts current;

    private SpeexDecoderPipe speexDecoder;
    private ResamplerPipe resampler;

    /**
     * Creates a HybridVocalizer using a local {@link Vocalizer} and {@link CloudServices}
     * 
     * @param localVocalizer
     *            instance of {@link Vocalizer}.
     * @param cloudServices
     *            instance of {@link CloudServices}.
     */
    public HybridVocalizer(Vocalizer localVocalizer, CloudServices cloudServices) {
        Checker.checkArgForNull("localVocalizer", localVocalizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        this.localVocalizer = localVocalizer;
        this.cloudVocalizer = new CloudVocalizer(cloudServices);
        this.pendingQueue = new LinkedList<PendingTts>();
        this.audioType = AudioType.PCM_16k;
    }

    /**
     * Starts TTS generation for the given {@link HybridTtsSpec}.
     * 
     * @param hybridTtsSpec
     *            a {@link HybridTtsSpec} containing the text to be synthesized.
     * @param listener
     *            a listener which will be notified of TTS progress and management events.
     * @return an {@link AudioSource} that will provide the synthesized result as the audio streams
     *         in.
     */
    public AudioSource<AudioChunk> generateTts(HybridTtsSpec hybridTtsSpec, Listener listener) {
        Checker.checkArgForNull("hybridTtsSpec", hybridTtsSpec);
        // The caller gets this pipe at once. Audio is connected into it only later, when the cloud
        // succeeds or the local fallback starts.
        BufferingPipe bufferingPipe = new BufferingPipe(this.audioType);
        this.pendingQueue.add(new PendingTts(hybridTtsSpec, bufferingPipe, listener));
        startNext();
        return bufferingPipe;
    }

    /**
     * Starts the oldest queued request unless one is already active. Every completion path clears
     * current before calling this, which is how the queue drains.
     */
    private void startNext() {
        if (current != null) {
            // Already synthesizing something
            return;
        }

        if (pendingQueue.isEmpty()) {
            // Nothing to synthesize
            return;
        }

        // Grab first thing from the queue
        final PendingTts pending = this.pendingQueue.remove();
        final TtsSpec cloudSpec = pending.spec.getCloudSpec();
        final Data.Dictionary localSpec = pending.spec.getLocalSpec();
        // This check runs when the request is dequeued, not when it is queued. If another request
        // is active, it runs inside that request's completion callback.
        Checker.checkNotBothNull("Cloud and local TTS specs ", cloudSpec, localSpec);

        // Prepare cloud pipeline and listener
        AudioType audioType;
        // The intermediate pipe takes the cloud format. Without a cloud spec it gets the local
        // format but is never fed.
        if (cloudSpec != null) {
            audioType = cloudSpec.getAudioType();
        } else {
            audioType = this.localVocalizer.getAudioType();
        }
        final BufferingPipe cloudTtsPipe = new BufferingPipe(audioType);

        // Used only on the local fallback path. ttsGenerationFinished completes the request; its
        // flag decides between success and error.
        final Vocalizer.TtsListener localTtsListener = new Vocalizer.TtsListener() {

            @Override
            public void ttsStreamingStarted(String playbackString, Object appContext,
                    Vocalizer sourceVocalizer) {
            }

            @Override
            public void ttsStreamingFinished(String playbackString, Object appContext,
                    Vocalizer sourceVocalizer) {
            }

            @Override
            public void ttsGenerationStarted(String playbackString, Object appContext,
                    Vocalizer sourceVocalizer) {
            }

            @Override
            public void ttsGenerationFinished(String playbackString, Object appContext,
                    Vocalizer sourceVocalizer, boolean playbackTtsLaterFlag) {
                // cancelTts clears current, so callbacks arriving after a cancel are dropped here.
                if (current == null) {
                    return;
                }
                final Listener listener = current.listener;
                // A true flag is reported as success, with generatedByCloud false.
                if (playbackTtsLaterFlag) {
                    if (listener != null) {
                        listener.onSuccess(false);
                    }
                } else {
                    // Local generation failed - disconnect so that the main pipeline does not
                    // wait for this audio
                    current.pipe.disconnectAudioSource();
                    if (listener != null) {
                        listener.onError(new HybridTtsError(null, true));
                    }
                }
                // Must be cleared before startNext, or startNext would see an active request and
                // do nothing.
                current = null;

                // Start the next one
                startNext();
            }
        };

        // Prepare main pipeline and listener
        final CloudVocalizer.Listener mtsListener = new CloudVocalizer.Listener() {
            @Override
            public void onProcessingStarted() {
            }

            @Override
            public void onSuccess() {
                if (current == null) {
                    return;
                }

                final Listener listener = current.listener;

                // Connect new speex decoder
                releaseFilters();
                if (cloudTtsPipe.getAudioType().encoding == AudioType.Encoding.SPEEX) {
                    speexDecoder = new SpeexDecoderPipe();
                    // Until onSuccess the cloud output has no path to the caller's pipe, so a
                    // failed cloud request never leaks partial audio.
                    speexDecoder.connectAudioSource(cloudTtsPipe);

                    // Connect the decoded output to the main pipeline (the one where the resulting
                    // TTS is expected)
                    current.pipe.connectAudioSource(speexDecoder);
                } else {
                    // Non-Speex cloud audio is converted to this class's fixed audioType
                    resampler = new ResamplerPipe(HybridVocalizer.this.audioType);
                    resampler.connectAudioSource(cloudTtsPipe);
                    current.pipe.connectAudioSource(resampler);
                }

                // Stop tracking this TTS
                current = null;

                // Notify listener
                if (listener != null) {
                    // current is already null, so a listener that calls generateTts here starts
                    // the new request immediately.
                    listener.onSuccess(true);
                }

                // Start the next one
                startNext();
            }

            @Override
            public void onError(TransactionError cloudTransactionError) {
                if (current == null) {
                    return;
                }

                final Listener listener = current.listener;

                // Try alternative if available
                if (localSpec != null) {
                    releaseFilters();
                    // Converts the local engine's output to this class's fixed audioType before it
                    // reaches the caller.
                    resampler = new ResamplerPipe(HybridVocalizer.this.audioType);
                    resampler.connectAudioSource(localVocalizer.generateTts(localSpec,
                            localTtsListener, null));

                    // Connect the output of resampler to the main pipeline
                    current.pipe.connectAudioSource(resampler);
                } else {
                    // Disconnect main pipeline so that the user's receiveAudio goes away
                    current.pipe.disconnectAudioSource();

                    // Stop tracking this TTS - there's nothing else we can do
                    current = null;

                    // Notify listener
                    if (listener != null) {
                        listener.onError(new HybridTtsError(cloudTransactionError, false));
                    }

                    // Start the next one
                    startNext();
                }
            }
        };

        // Set before the cloud call, so listener callbacks that fire synchronously still find the
        // request.
        current = pending;
        if (cloudSpec != null) {
            AudioType.Encoding encoding = cloudTtsPipe.getAudioType().encoding;
            AudioType.Encoding speexEncoding = AudioType.Encoding.SPEEX;
            cloudTtsPipe.connectAudioSource(this.cloudVocalizer.generateTts(cloudSpec,
                    mtsListener));
        } else {
            // Without a cloud spec, the local path is entered directly through the error handler
            // with a null cloud error. The check above guarantees that localSpec is non-null here.
            mtsListener.onError(null);
        }
    }

    /**
     * Cancels TTS generation.
     */
    public void cancelTts() {
        // Active and queued requests are all ended with onError, and their pipes are disconnected
        // so no further audio arrives.
        releaseFilters();

        // Cancel local and cloud TTS
        this.localVocalizer.cancelTts();
        this.cloudVocalizer.cancel();

        // Disconnect and notify active TTS
        if (this.current != null) {
            this.current.pipe.disconnectAudioSource();
            if (this.current.listener != null) {
                this.current.listener.onError(new HybridTtsError(null, true));
            }
            this.current = null;
        }

        // Stop TTS requests in the queue
        LinkedList<PendingTts> cancelled = new LinkedList<PendingTts>(this.pendingQueue);
        this.pendingQueue.clear();
        for (PendingTts pending : cancelled) {
            pending.pipe.disconnectAudioSource();
            if (pending.listener != null) {
                pending.listener.onError(new HybridTtsError(null, true));
            }
        }
    }

    /**
     * Safe to call repeatedly. Each filter is disconnected, then released, and its field is
     * nulled.
     */
    private void releaseFilters() {
        if (this.speexDecoder != null) {
            this.speexDecoder.disconnectAudioSource();
            this.speexDecoder.release();
            this.speexDecoder = null;
        }
        if (this.resampler != null) {
            this.resampler.disconnectAudioSource();
            this.resampler.release();
            this.resampler = null;
        }
    }

    /**
     * Listener is notified of Hybrid TTS events.
     */
    public interface Listener {
        /**
         * Called when the TTS was successfully generated.
         * 
         * @param generatedByCloud
         *            flag to indicate if the TTS was successfully generated in the Cloud. If false,
         *            the TTS was generated on the phone.
         */
        public void onSuccess(boolean generatedByCloud);

        /**
         * Called when TTS generation has failed.
         * 
         * @param error
         *            {@link HybridTtsError} containing information about cloud and local TTS
         *            errors.
         */
        public void onError(HybridTtsError error);
    }

    /**
     * One TTS request. pipe is the BufferingPipe already handed to the caller.
     */
    private static final class PendingTts {
        final HybridTtsSpec spec;
        final AudioPipe<AudioChunk, AudioChunk> pipe;
        final Listener listener;

        public PendingTts(HybridTtsSpec spec, AudioPipe<AudioChunk, AudioChunk> pipe,
                Listener listener) {
            this.spec = spec;
            this.pipe = pipe;
            this.listener = listener;
        }
    }
}
