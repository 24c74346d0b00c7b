/*
 * Merges audio chunks from a primary source with chunks from a secondary source of the same audio
 * type into multi-channel chunks. The secondary stream is shifted by a lag that is either fixed or
 * estimated once per primary connection by the native guessAudioAlignment routine. Primary chunks
 * arrive through the inherited sink callbacks and secondary chunks through an inner sink. Both
 * paths buffer audio in linked lists with running sample counts, then call processAndNotify, whose
 * processAudio trims stale secondary audio, may start a correlation, and emits whole frames.
 * Primary audio that no secondary audio lines up with passes through on its own. Correlation
 * results run on a serial executor and come back through a Handler, applied only while their
 * pending token is still current.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;

import java.util.LinkedList;
import java.util.List;

public class AlignedMergerPipe extends SingleSinkPipe<AudioChunk, MultiChannelAudioChunk> {
    /**
     * Public, mutable flag cleared when the static loader fails; if it is false, any call to
     * guessAudioAlignment throws UnsatisfiedLinkError because the native method has no
     * implementation bound.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;

    static {
        try {
            System.loadLibrary("dmt_native_utils");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(AlignedMergerPipe.class, "Failed to load native library.", e);
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * Called only from processAudio with copies of the buffered primary and secondary samples, the
     * sample rate, and offset bounds relative to the current timestamp difference; its result is
     * range-checked against those same bounds before use.
     */
    static native int guessAudioAlignment(short[] audio1, short[] audio2, int sampleRate,
            int minOffsetMs, int maxOffsetMs);

    /**
     * Runs the native correlation off the calling thread, one task after another.
     */
    private final SerialExecutor executor;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the pipe; correlation results are applied there.
     */
    final Handler handler;

    private final LinkedList<AudioChunk> primaryChunks;
    private final LinkedList<AudioChunk> secondaryChunks;
    /**
     * Secondary chunks that arrived after a gap in the secondary chain; they wait here until
     * moveDelayedChunks finds them contiguous, or pruneDelayedChunks drops them.
     */
    private final LinkedList<AudioChunk> delayedSecondaryChunks;
    /**
     * Finished chunks in output order, handed out one at a time by getAudioChunk.
     */
    private final LinkedList<MultiChannelAudioChunk> outputChunks;

    private long silenceTimestamp;
    /**
     * Running totals of the audioShorts lengths held in primaryChunks and secondaryChunks; every
     * add, take or discard must adjust them, because processAudio decides on the counts rather
     * than walking the lists.
     */
    private int primarySampleCount;
    private int secondarySampleCount;

    private final AlignmentOffset frameSize;
    private final AlignmentOffset correlationWindow;
    final AlignmentOffset minOffset;
    final AlignmentOffset maxOffset;
    /**
     * Lag applied to secondary timestamps once aligned; starts at maxOffset and is replaced by the
     * correlation result.
     */
    AlignmentOffset currentOffset;
    final AudioType audioType;
    /**
     * False while a correlation is still required; until it turns true, processAudio emits only
     * primary-only chunks and never paired frames.
     */
    boolean aligned;
    /**
     * Identity token for the correlation in flight; the posted result is applied only while this
     * field still holds the same object, so clearing or replacing it cancels the result.
     */
    Object pendingAlignment;

    private final AudioSink<AudioChunk> secondarySink;
    private AudioSource<AudioChunk> secondarySource;

    /**
     * Creates a new aligned merger pipe without any automatic alignment.
     * 
     * @param audioType
     *            The audio type for this pipe.
     * @param frameSizeMs
     *            The length of each frame in milliseconds.
     * @param secondaryOffsetMs
     *            The number of milliseconds that the secondary channel lags the primary channel by.
     */
    public AlignedMergerPipe(AudioType audioType, int frameSizeMs, int secondaryOffsetMs) {
        // Passing the same value as minimum and maximum with a zero correlation window makes the
        // pipe aligned from the start, with the fixed lag as currentOffset.
        this(audioType, frameSizeMs, secondaryOffsetMs, secondaryOffsetMs, 0);
    }

    /**
     * Creates a new aligned merger pipe with automatic alignment.
     * 
     * @param audioType
     *            The audio type for this pipe.
     * @param frameSizeMs
     *            The length of each frame in milliseconds.
     * @param minSecondaryOffsetMs
     *            The minimum number of milliseconds that the secondary channel lags the primary channel by.
     * @param maxSecondaryOffsetMs
     *            The maximum number of milliseconds that the secondary channel lags the primary channel by.
     * @param correlationWindowMs
     *            The length of audio in milliseconds to correlate the primary channel with the secondary channel.
     */
    public AlignedMergerPipe(AudioType audioType, int frameSizeMs, int minSecondaryOffsetMs,
            int maxSecondaryOffsetMs, int correlationWindowMs) {
        Checker.checkNotNull("audioType", audioType);
        Checker.checkArg("correlationWindowMs", "greater than or equal to 0", correlationWindowMs >= 0);
        Checker.checkArg("frameSizeMs", "greater than 0", frameSizeMs > 0);
        Checker.checkArg("maxSecondaryOffsetMs", "greater than or equal to minSecondaryOffsetMs", maxSecondaryOffsetMs >= minSecondaryOffsetMs);

        // The executor and the Handler are both created here, so this constructor has to run on a
        // thread that has a Looper.
        this.executor = new SerialExecutor();
        this.handler = new Handler();

        this.correlationWindow = new AlignmentOffset(audioType, correlationWindowMs);
        this.minOffset = new AlignmentOffset(audioType, minSecondaryOffsetMs);
        this.maxOffset = new AlignmentOffset(audioType, maxSecondaryOffsetMs);
        // Until a correlation finishes, the widest allowed lag is assumed.
        this.currentOffset = this.maxOffset;

        this.audioType = audioType;
        this.frameSize = new AlignmentOffset(this.audioType, frameSizeMs);

        this.primaryChunks = new LinkedList<AudioChunk>();
        this.secondaryChunks = new LinkedList<AudioChunk>();
        this.delayedSecondaryChunks = new LinkedList<AudioChunk>();
        this.outputChunks = new LinkedList<MultiChannelAudioChunk>();

        // With no correlation window there is nothing to measure, so the pipe starts aligned and
        // never schedules guessAudioAlignment.
        if (correlationWindowMs == 0) {
            this.aligned = true;
        }

        // Receives secondary chunks and sorts each one into the main chain or the delayed list
        // before triggering processing.
        this.secondarySink = new AudioSink<AudioChunk>() {
            @Override
            public void chunksAvailable(AudioSource<AudioChunk> source) {
                boolean foundChunks = false;
                List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
                for (AudioChunk chunk : chunks) {
                    int missedFrames = 0;

                    if (!secondaryChunks.isEmpty()) {
                        // Gap between this chunk's start and the end of the last buffered
                        // secondary chunk; it stays 0 when the chain is empty, so the first chunk
                        // always joins the main chain.
                        missedFrames = (int) (chunk.audioTimestamp - secondaryChunks.getLast().audioEndTimestamp);
                    }

                    // A gap of at most 1, including an overlap (negative value), counts as
                    // contiguous; anything larger goes to the delayed list. Once that list is
                    // non-empty, later chunks are still measured against the main chain, so they
                    // usually follow into the delayed list too.
                    if (missedFrames <= 1) {
                        secondarySampleCount += chunk.audioShorts.length;
                        secondaryChunks.add(chunk);
                    } else {
                        // Warns only for the first chunk of a delayed run.
                        if (delayedSecondaryChunks.isEmpty()) {
                            Logger.warn(AlignedMergerPipe.this, "Got delayed secondary audio (" + missedFrames + " missing)");
                        }

                        delayedSecondaryChunks.add(chunk);
                    }

                    foundChunks = true;
                }

                if (foundChunks) {
                    AlignedMergerPipe.this.processAndNotify();
                }
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> source) {
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> source) {
            }
        };
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> audioSource) {
        // A new primary connection drops the old primary audio; the secondary buffers are kept.
        this.primaryChunks.clear();
        this.primarySampleCount = 0;

        // With a correlation window, alignment restarts: nulling pendingAlignment makes any result
        // still in flight be ignored when its Handler post runs.
        if (this.correlationWindow.offsetMs != 0) {
            this.aligned = false;
            this.pendingAlignment = null;
            this.currentOffset = this.maxOffset;
        }

        super.connectAudioSource(audioSource);
    }

    private boolean isSecondaryActive() {
        // False after disconnectSecondarySource, and also while no secondary source was ever
        // connected.
        return this.secondarySource != null && this.secondarySource.isActive();
    }

    /**
     * Runs one processing pass over the buffers and returns whether any chunk was added to
     * outputChunks, including a final flush. It may recurse once more after moving delayed
     * secondary chunks in.
     */
    private boolean processAudio() {
        boolean hasProcessedAudio = false;

        // Discard unusable secondary audio, pulling in delayed chunks whenever
        // the secondary buffer runs dry.
        boolean processingSecondary = false;
        // Loops only while a trim empties the secondary buffer, so that moved-in delayed chunks
        // are trimmed too; if nothing moves in, the count stays 0 and the next pass exits.
        do {
            processingSecondary = false;

            if (this.secondarySampleCount > 0) {

                int removedSamples = 0;

                if (!this.secondaryChunks.isEmpty()) {
                    int primaryRemaining = 0;

                    if (this.primaryChunks.isEmpty()) {
                        // No primary audio to take.

                        if (!isSourceActive()) {
                            // Throw out any audio that will not be used due to correlation window alignment.

                            final int offsetRange = this.maxOffset.offsetMs - this.minOffset.offsetMs;

                            long lastTimestamp;

                            if (this.delayedSecondaryChunks.isEmpty()) {
                                lastTimestamp = this.secondaryChunks.getLast().audioEndTimestamp;
                            } else {
                                lastTimestamp = this.delayedSecondaryChunks.getLast().audioEndTimestamp;
                            }

                            // Keeps only the last offsetRange of secondary audio. Example: min 0
                            // ms, max 200 ms, last end at 5000 and first start at 4000 gives a
                            // cutoff of 4800, so 800 ms worth of samples is discarded from the
                            // head.
                            long startDiscardTimestamp = lastTimestamp - offsetRange;

                            primaryRemaining = (int) (startDiscardTimestamp - this.secondaryChunks.getFirst().audioTimestamp);

                            if (primaryRemaining > 0) {
                                removedSamples = discardSamples(this.secondaryChunks, this.audioType.getSampleCount(primaryRemaining));
                            }
                        } else {
                            // Keep all the audio, as it will either be used for
                            // correlation or checked for excess.
                        }
                    } else {
                        // Primary audio exists, so use it to check for excess.
                        long primaryRemainingTimestamp = this.primaryChunks.peek().audioTimestamp;
                        long secondaryTimestamp = this.secondaryChunks.peek().audioTimestamp;

                        // Before alignment the largest lag is assumed, so that no secondary audio
                        // a later, smaller lag might still need is discarded.
                        if (this.aligned) {
                            secondaryTimestamp += this.currentOffset.offsetMs;
                        } else {
                            secondaryTimestamp += this.maxOffset.offsetMs;
                        }

                        primaryRemaining = (int) (primaryRemainingTimestamp - secondaryTimestamp);

                        if (primaryRemaining > 0) {
                            int bytesToTake = this.audioType.getSampleCount(primaryRemaining);

                            // Caps the discard at what is buffered; the name aside, the value is a
                            // sample count.
                            if (bytesToTake >= this.secondarySampleCount) {
                                bytesToTake = this.secondarySampleCount;
                            }

                            removedSamples = discardSamples(this.secondaryChunks, bytesToTake);
                            Logger.warn(this, "Removing " + primaryRemaining + "ms from secondary audio");
                        }
                    }
                }

                this.secondarySampleCount -= removedSamples;

                if (this.secondarySampleCount == 0) {
                    // The secondary buffer is empty, so delayed chunks that now continue the chain
                    // (or start it) become usable.
                    moveDelayedChunks();

                    // Get more secondary audio chunks.
                    processingSecondary = true;
                }
            }
        } while (processingSecondary);

        // Start the correlation if it is needed.
        if (!this.aligned && this.pendingAlignment == null && !this.secondaryChunks.isEmpty() && !this.primaryChunks.isEmpty()) {
            final int windowSampleCount = this.correlationWindow.sampleCount;

            // Timestamp difference between the two buffer heads. Subtracting it turns the absolute
            // lag bounds into bounds relative to the buffered audio. Example: min 0, max 500 and
            // delayMs 100 give a search range of -100 to 400 ms.
            final int delayMs = (int) (this.primaryChunks.peek().audioTimestamp - this.secondaryChunks.peek().audioTimestamp);
            final int minOffsetMs = this.minOffset.offsetMs - delayMs;
            final int maxOffsetMs = this.maxOffset.offsetMs - delayMs;

            int primaryCorrelationBytes = windowSampleCount;
            int secondaryCorrelationBytes = windowSampleCount;

            // A negative lower bound needs that much extra secondary audio beyond the window, and
            // a positive upper bound needs extra primary audio. In the example above, with a 1000
            // ms window, primary needs 1400 ms of samples and secondary needs 1100 ms.
            if (minOffsetMs < 0) {
                secondaryCorrelationBytes += this.audioType.getSampleCount(-minOffsetMs);
            }

            if (maxOffsetMs > 0) {
                primaryCorrelationBytes += this.audioType.getSampleCount(maxOffsetMs);
            }

            // Once the secondary source has stopped, no more audio will come, so correlation runs
            // on whatever secondary audio remains instead of waiting.
            if (!isSecondaryActive() && this.secondarySampleCount > 0 && this.secondarySampleCount < secondaryCorrelationBytes) {
                secondaryCorrelationBytes = this.secondarySampleCount;
            }

            // Correlation starts only once both buffers hold enough samples; otherwise it is
            // retried on a later pass.
            if (this.primarySampleCount >= primaryCorrelationBytes && this.secondarySampleCount >= secondaryCorrelationBytes) {

                // The correlation audio is copied; the buffered chunks stay in place.
                final AudioChunk primaryCorrelationChunk = copySamples(this.primaryChunks, primaryCorrelationBytes);
                final AudioChunk secondaryCorrelationChunk = copySamples(this.secondaryChunks, secondaryCorrelationBytes);

                final short[] primaryAudio = primaryCorrelationChunk.audioShorts;
                final short[] secondaryAudio = secondaryCorrelationChunk.audioShorts;

                this.aligned = false;

                // A fresh object per run, so a later run or a reconnect can tell its own result
                // apart from a stale one.
                final Object pending = new Object();
                this.pendingAlignment = pending;

                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor thread and reads only the copied arrays and final
                        // locals, never the live buffers.
                        final int correlatedOffset = AlignedMergerPipe.guessAudioAlignment(primaryAudio, secondaryAudio,
                                AlignedMergerPipe.this.audioType.frequency, minOffsetMs, maxOffsetMs);

                        // pass back to the handler's thread
                        AlignedMergerPipe.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reconnect or a newer correlation has replaced the token, so
                                // this result is stale and is dropped.
                                if (pending != AlignedMergerPipe.this.pendingAlignment) {
                                    return;
                                }

                                if (correlatedOffset >= minOffsetMs && correlatedOffset <= maxOffsetMs) {
                                    // The result is relative to the buffer heads, so delayMs is
                                    // added back to get the absolute lag. Example: delayMs 100 and
                                    // result 150 give a lag of 250 ms.
                                    int finalDelay = delayMs + correlatedOffset;

                                    if (AlignedMergerPipe.this.minOffset.offsetMs <= finalDelay) {
                                        int upperLimit = AlignedMergerPipe.this.maxOffset.offsetMs;
                                    }

                                    new StringBuilder("New secondary adjustment: ").append(finalDelay).append("ms");
                                    AlignedMergerPipe.this.currentOffset = new AlignmentOffset(AlignedMergerPipe.this.audioType, finalDelay);

                                } else {
                                    Logger.error(AlignedMergerPipe.this, "Got invalid alignment " + correlatedOffset
                                            + " (expected between " + minOffsetMs + " and " + maxOffsetMs + ")");
                                    // An out-of-range result falls back to the integer midpoint of
                                    // the searched range, converted back to an absolute lag.
                                    AlignedMergerPipe.this.currentOffset = new AlignmentOffset(AlignedMergerPipe.this.audioType,
                                            delayMs + (minOffsetMs + maxOffsetMs) / 2);
                                }

                                AlignedMergerPipe.this.aligned = true;
                                AlignedMergerPipe.this.pendingAlignment = null;

                                // Buffered audio was held back while the correlation was pending,
                                // so it is processed now.
                                AlignedMergerPipe.this.processAndNotify();

                                // sourceClosed skips the close notification while a correlation is
                                // pending, so it is sent here instead.
                                if (!isSourceActive()) {
                                    notifySourceClosed();
                                }
                            }
                        });
                    }
                });
            }
        }

        boolean mergedFrames = false;

        // Merge and do events here...
        if (!this.primaryChunks.isEmpty() && !(this.secondaryChunks.isEmpty() && isSecondaryActive())) {
            if (this.secondaryChunks.isEmpty()) {
                // No secondary audio.
                if (this.primarySampleCount > 0) {
                    int sampleCount = this.primarySampleCount;
                    // Only whole frames are emitted. Example: a 160-sample frame with 500 primary
                    // samples passes 480 through and keeps 20.
                    sampleCount -= (sampleCount % this.frameSize.sampleCount);

                    if (sampleCount > 0) {
                        AudioChunk primaryChunk = takeSamples(this.primaryChunks, sampleCount);
                        this.primarySampleCount -= primaryChunk.audioShorts.length;
                        this.outputChunks.add(new MultiChannelAudioChunk(primaryChunk));
                        mergedFrames = true;

                        Logger.warn(this, "Passing primary audio through due to empty secondary audio");
                    }
                }
            } else {
                // Get timestamps of first chunks.
                long primaryTimestamp = this.primaryChunks.peek().audioTimestamp;
                long secondaryTimestamp = this.secondaryChunks.peek().audioTimestamp;

                if (this.aligned) {
                    secondaryTimestamp += this.currentOffset.offsetMs;
                } else {
                    // Before alignment the smallest lag is used, so only primary audio that
                    // precedes the secondary stream under every allowed lag is passed through
                    // unpaired.
                    secondaryTimestamp += this.minOffset.offsetMs;
                }

                // Positive when the primary stream starts before the shifted secondary audio; that
                // leading primary stretch has no partner and goes out as primary-only chunks.
                int primaryAheadBy = (int) (secondaryTimestamp - primaryTimestamp);

                if (primaryAheadBy > 0) {
                    int excessSampleCount = this.audioType.getSampleCount(primaryAheadBy);
                    int frameOffset = excessSampleCount % this.frameSize.sampleCount;

                    // Rounds the unpaired stretch up to whole frames and drops the same number of
                    // secondary samples, keeping the two heads in step. Example: frame 160, excess
                    // 400 leaves a remainder of 80, so 80 secondary samples are discarded and 480
                    // primary samples pass through.
                    if (frameOffset > 0) {
                        // Grab additional secondary audio to fill up a whole
                        // number of frames.
                        int extraSamplesNeeded = this.frameSize.sampleCount - frameOffset;

                        if (extraSamplesNeeded <= this.secondarySampleCount) {
                            int removed = discardSamples(this.secondaryChunks, extraSamplesNeeded);
                            this.secondarySampleCount -= removed;
                            excessSampleCount += removed;
                        }
                    }

                    if (excessSampleCount > this.primarySampleCount) {
                        // Not all the data was available, so just grab all of
                        // it.
                        excessSampleCount = this.primarySampleCount - (this.primarySampleCount % this.frameSize.sampleCount);
                    }

                    if (excessSampleCount > 0) {
                        AudioChunk primaryChunk = takeSamples(this.primaryChunks, excessSampleCount);
                        this.primarySampleCount -= primaryChunk.audioShorts.length;
                        final int remainingSamples = this.primarySampleCount;
                        this.outputChunks.add(new MultiChannelAudioChunk(primaryChunk));
                        mergedFrames = true;

                        Logger.warn(this, "Passing " + primaryChunk.audioDuration + "ms excess primary audio through");
                    }
                }

                if (this.aligned) {
                    // The secondary source has stopped and less than a frame remains, so zeros are
                    // appended, timestamped at the end of the last secondary chunk, to complete
                    // one frame.
                    if (this.secondarySampleCount < this.frameSize.sampleCount && !isSecondaryActive()) {
                        // The correlation window can chew up a lot of data from
                        // the secondary source. So if the secondary channel is
                        // inactive and there isn't a whole frame of data
                        // available, fill in the difference with 0's.

                        int bytesToFill = this.frameSize.sampleCount - this.secondarySampleCount;
                        long timestamp = this.secondaryChunks.getLast().audioEndTimestamp;
                        this.secondaryChunks.add(new AudioChunk(this.audioType, new short[bytesToFill], timestamp));
                        this.secondarySampleCount = this.frameSize.sampleCount;
                    }

                    // Pairs as many whole frames as both buffers can supply.
                    int samplesAvailable = this.primarySampleCount < this.secondarySampleCount ? this.primarySampleCount : this.secondarySampleCount;

                    if (samplesAvailable >= this.frameSize.sampleCount) {
                        samplesAvailable -= (samplesAvailable % this.frameSize.sampleCount);

                        AudioChunk primaryChunk = takeSamples(this.primaryChunks, samplesAvailable);

                        long timestamp = primaryChunk.audioTimestamp;

                        // The secondary samples are relabelled with the primary's type and start
                        // time, so both channels of the output chunk share one timestamp.
                        AudioChunk secondaryChunk = takeSamplesTyped(this.secondaryChunks, primaryChunk.audioType, samplesAvailable,
                                timestamp);

                        short[] primaryAudio = primaryChunk.audioShorts;
                        short[] secondaryAudio = secondaryChunk.audioShorts;

                        this.primarySampleCount -= samplesAvailable;
                        this.secondarySampleCount -= samplesAvailable;

                        this.outputChunks.add(new MultiChannelAudioChunk(primaryChunk, secondaryChunk));
                        mergedFrames = true;
                    }

                    int bytes2 = this.secondarySampleCount;
                    int bytes1 = this.primarySampleCount;
                }
            }

            hasProcessedAudio = mergedFrames;
        }
        // End events and merging...

        boolean closedBuffer = false;

        // Once the primary source has closed, all remaining primary audio is flushed as a
        // primary-only chunk, but not while a correlation is pending, because the Handler callback
        // will process the buffers again.
        if (!isSourceActive() && !this.primaryChunks.isEmpty() && this.pendingAlignment == null) {
            // The primary source is closed, so flush the remaining primary audio.
            this.outputChunks.add(new MultiChannelAudioChunk(takeSamples(this.primaryChunks, this.primarySampleCount)));
            this.primarySampleCount = 0;
            closedBuffer = true;
        }

        hasProcessedAudio = hasProcessedAudio || closedBuffer;

        // Once the primary source is closed, drop delayed secondary chunks
        // that can no longer be used.
        pruneDelayedChunks();

        // Frames were merged and the secondary buffer ran dry, so delayed chunks may now be usable.
        if (mergedFrames && this.secondarySampleCount == 0) {
            // Start the process over again.
            moveDelayedChunks();
            // The recursive call runs first, so its work happens even when this pass already
            // produced output.
            hasProcessedAudio = processAudio() || hasProcessedAudio;
        }

        return hasProcessedAudio;
    }

    final void processAndNotify() {
        // Listeners are notified only when this pass added output.
        if (processAudio()) {
            notifyChunksAvailable();
        }
    }

    /**
     * Moves chunks from the head of the delayed list into the main chain while each one starts
     * exactly where the chain ends, or while the chain is empty; a chunk stops the move at the
     * first gap, even a gap of 1 that the secondary sink would have accepted.
     */
    private void moveDelayedChunks() {
        // Check if any delayed secondary chunks can now be moved to the secondary chain.
        LinkedList<AudioChunk> mainChain = this.secondaryChunks;

        while (!this.delayedSecondaryChunks.isEmpty()) {
            AudioChunk delayedChunk = this.delayedSecondaryChunks.peek();

            if (mainChain.isEmpty() || delayedChunk.audioTimestamp == mainChain.getLast().audioEndTimestamp) {
                // The first delayed chunk continues the secondary chain, so it
                // can be moved there.
                this.secondaryChunks.add(this.delayedSecondaryChunks.removeFirst());
                this.secondarySampleCount += delayedChunk.audioShorts.length;
                continue;
            }
            break;
        }
    }

    /**
     * Acts only after the primary source has closed. A delayed chunk is dropped when no primary
     * audio is buffered, or when it starts at least maxOffset ms after the last buffered primary
     * sample, since it can no longer be paired.
     */
    private void pruneDelayedChunks() {
        if (!isSourceActive() && !this.delayedSecondaryChunks.isEmpty()) {
            for (int index = 0; index < this.delayedSecondaryChunks.size(); ++index) {
                AudioChunk delayedChunk = this.delayedSecondaryChunks.get(index);

                int timeDiff = (int) (this.delayedSecondaryChunks.getLast().audioEndTimestamp - delayedChunk.audioEndTimestamp);
                if (timeDiff >= -this.currentOffset.offsetMs) {
                    if (this.primaryChunks.isEmpty() || (int) (delayedChunk.audioTimestamp - this.primaryChunks.getLast().audioEndTimestamp) >= this.maxOffset.offsetMs) {
                        // The index is stepped back after a removal so the chunk that shifts into
                        // this slot is checked too.
                        this.delayedSecondaryChunks.remove(index--);
                        continue;
                    }
                }
            }
        }
    }

    public void connectSecondarySource(AudioSource<AudioChunk> audioSource) {
        // The secondary stream must have exactly the pipe's audio type, because its samples are
        // paired one for one with the primary's.
        Checker.checkArg("source", "the correct audio type", audioSource.getAudioType().equals(this.audioType));

        this.secondarySource = audioSource;
        this.secondarySink.connectAudioSource(this.secondarySource);
    }

    public AudioSource<AudioChunk> disconnectSecondarySource() {
        // The field is cleared first, so isSecondaryActive turns false and any later merge passes
        // primary audio through instead of waiting for secondary audio.
        this.secondarySource = null;
        return this.secondarySink.disconnectAudioSource();
    }

    @Override
    public AudioType getAudioType() {
        return this.audioType;
    }

    @Override
    public int getChunksAvailable() {
        return this.outputChunks.size();
    }

    @Override
    public boolean isActive() {
        // Tracks only the primary source; the secondary source's state has no effect on it.
        return isSourceActive();
    }

    @Override
    protected MultiChannelAudioChunk getAudioChunk() {
        if (!this.outputChunks.isEmpty()) {
            // Hands out output chunks in the order they were produced, or returns null when none
            // are queued.
            return this.outputChunks.remove();
        }

        return null;
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        List<AudioChunk> chunks = source.getAllAudioChunksForSink(sink);
        for (AudioChunk chunk : chunks) {
            // The first chunk after an empty buffer is accepted as-is; later chunks are checked
            // against the end of the last buffered chunk.
            if (this.primaryChunks.isEmpty()) {
                this.primaryChunks.add(chunk);
                this.primarySampleCount += chunk.audioShorts.length;
                continue;
            }

            long endTimestamp = this.primaryChunks.getLast().audioEndTimestamp;
            int gap = 0;

            if ((gap = (int) (chunk.audioTimestamp - endTimestamp)) == 0) {
                this.primaryChunks.add(chunk);
                this.primarySampleCount += chunk.audioShorts.length;
                continue;
            }

            // A forward gap is filled with zeros so sample positions stay tied to time. Example: a
            // previous end at 1000 and a new start at 1040 insert 40 ms of silence stamped at
            // 1000.
            if (gap > 0) {
                Logger.warn(this, "Inserting silence to preserve time alignment");

                int byteCount = this.audioType.getSampleCount(gap);
                AudioChunk padding = new AudioChunk(this.audioType, new short[byteCount], endTimestamp);

                this.primaryChunks.add(padding);
                this.primarySampleCount += byteCount;

                this.primaryChunks.add(chunk);
                this.primarySampleCount += chunk.audioShorts.length;
                continue;
            }

            // A chunk that starts before the buffered audio ends is dropped whole, and listeners
            // are told that frames were dropped.
            Logger.error(this, "Discarding audio buffer because it overlaps previous buffer");
            notifyFramesDropped();
        }

        processAndNotify();
    }

    @Override
    protected void framesDropped(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        boolean hasChunks = false;

        // Pad the leftover primary audio with silence.
        if (this.primarySampleCount % this.frameSize.sampleCount > 0) {

            int finalTimeSlot = this.frameSize.sampleCount - this.primarySampleCount % this.frameSize.sampleCount;

            AudioChunk endChunk = new AudioChunk(this.audioType, new short[finalTimeSlot], this.primaryChunks.getLast().audioEndTimestamp);
            this.silenceTimestamp += endChunk.audioDuration;

            this.primaryChunks.add(endChunk);
            this.primarySampleCount += finalTimeSlot;
            hasChunks = true;
        }

        if (!this.primaryChunks.isEmpty()) {
            long lastTimestamp = this.primaryChunks.getLast().audioEndTimestamp;

            // Find our cutoff point.
            int secondaryStartIndex;
            // Finds the first secondary chunk that starts after the last primary sample; from
            // there on nothing can pair with primary audio.
            for (secondaryStartIndex = 0; secondaryStartIndex < this.secondaryChunks.size(); ++secondaryStartIndex) {
                if (this.secondaryChunks.get(secondaryStartIndex).audioTimestamp - lastTimestamp > 0) {
                    break;
                }
            }

            int samplesToSave = this.secondarySampleCount;

            // Walking backwards while adding each chunk to the front moves these chunks to the
            // head of the delayed list in their original order, and their samples leave the
            // running count.
            for (int index = this.secondaryChunks.size() - 1; index >= secondaryStartIndex; index--) {
                AudioChunk delayedChunk = this.secondaryChunks.remove(index);
                samplesToSave -= delayedChunk.audioShorts.length;
                this.delayedSecondaryChunks.addFirst(delayedChunk);
                hasChunks = true;
            }

            this.secondarySampleCount = samplesToSave;
        }

        hasChunks = hasChunks || !this.primaryChunks.isEmpty();

        if (hasChunks) {
            processAndNotify();
        }

        // While a correlation is pending, the close notification is left to the Handler callback.
        if (this.pendingAlignment == null) {
            notifySourceClosed();
        }
    }

    /**
     * Removes up to count samples from the head of the list, splitting the last chunk it touches
     * and putting the rest back at the front with its timestamp advanced by the duration of the
     * samples taken. Example: chunks of 100 and 100 samples with a count of 150 leave a 50-sample
     * chunk behind. If the list runs out, the result is shorter than count.
     */
    private static AudioChunk takeSamplesTyped(LinkedList<AudioChunk> list, AudioType sampleType, int count, long timestamp) {
        short[] sampleData = new short[count];
        int writeIndex = 0;

        while (!list.isEmpty() && writeIndex < count) {
            int remainingSpace = count - writeIndex;

            AudioChunk currentChunk = list.remove();
            short[] audioData = currentChunk.audioShorts;

            if (audioData.length <= remainingSpace) {
                System.arraycopy(audioData, 0, sampleData, writeIndex, audioData.length);
                writeIndex += audioData.length;
            } else {
                System.arraycopy(audioData, 0, sampleData, writeIndex, remainingSpace);
                writeIndex = count;

                short[] extraSamplesData = new short[audioData.length - remainingSpace];
                System.arraycopy(audioData, remainingSpace, extraSamplesData, 0, audioData.length - remainingSpace);

                list.addFirst(new AudioChunk(currentChunk.audioType, extraSamplesData, currentChunk.audioTimestamp
                        + currentChunk.audioType.getDuration(remainingSpace)));
            }
        }

        if (writeIndex < count) {
            short[] trimmedSampleData = new short[writeIndex];
            System.arraycopy(sampleData, 0, trimmedSampleData, 0, trimmedSampleData.length);
            sampleData = trimmedSampleData;
        }

        return new AudioChunk(sampleType, sampleData, timestamp);
    }

    /**
     * Takes samples labelled with the head chunk's type and start time; the list must not be
     * empty.
     */
    private static AudioChunk takeSamples(LinkedList<AudioChunk> list, int count) {
        return takeSamplesTyped(list, list.peek().audioType, count, list.peek().audioTimestamp);
    }

    /**
     * Copies up to count samples from the front of the list without removing anything, stamped
     * with the first chunk's time. If the list holds fewer samples, the rest of the array stays
     * zero; the list must not be empty.
     */
    private static AudioChunk copySamples(List<AudioChunk> list, int count) {
        short[] sampleData = new short[count];

        int readIndex = 0;

        AudioChunk resultChunk = list.get(0);

        for (AudioChunk chunk : list) {
            int length = count - readIndex;

            if (length > chunk.audioShorts.length) {
                length = chunk.audioShorts.length;
            }

            System.arraycopy(chunk.audioShorts, 0, sampleData, readIndex, length);
            readIndex += length;

            if (readIndex >= count) {
                break;
            }
        }

        return new AudioChunk(resultChunk.audioType, sampleData, resultChunk.audioTimestamp);
    }

    /**
     * Drops up to count samples from the head of the list, splitting a chunk where needed and
     * putting its remainder back with an advanced timestamp. It returns the number actually
     * dropped, which is lower than count when the list runs out, so callers subtract this value
     * rather than count.
     */
    private static int discardSamples(LinkedList<AudioChunk> list, int count) {
        int samplesRemoved = 0;

        while (!list.isEmpty() && samplesRemoved < count) {
            int samplesLeft = count - samplesRemoved;

            AudioChunk chunk = list.remove();
            short[] audioData = chunk.audioShorts;

            if (audioData.length <= samplesLeft) {
                samplesRemoved += audioData.length;
            } else {
                samplesRemoved = count;

                short[] extraSamplesData = new short[audioData.length - samplesLeft];
                System.arraycopy(audioData, samplesLeft, extraSamplesData, 0, audioData.length - samplesLeft);

                list.addFirst(new AudioChunk(chunk.audioType, extraSamplesData, chunk.audioTimestamp
                        + chunk.audioType.getDuration(samplesLeft)));
            }
        }

        return samplesRemoved;
    }

    /**
     * Pairs a duration in milliseconds with its sample count under the pipe's audio type, so the
     * merge logic can work in time or in samples without converting again.
     */
    static final class AlignmentOffset {
        final int offsetMs;
        final int sampleCount;

        AlignmentOffset(AudioType audioType, int offsetMs) {
            this.offsetMs = offsetMs;
            this.sampleCount = audioType.getSampleCount(offsetMs);
        }
    }
}
