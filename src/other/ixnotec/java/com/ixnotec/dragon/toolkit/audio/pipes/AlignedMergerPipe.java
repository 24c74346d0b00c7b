/*
 * Merges two streams of the same audio type into two-channel chunks, shifting the secondary
 * stream's timestamps by a millisecond offset so both channels line up in time. Primary chunks
 * arrive through the inherited sink and secondary chunks through an inner sink. Both land in
 * queues with running sample counts, and each arrival ends in mergeAndNotify, which trims, aligns
 * and emits output in whole frames to a FIFO read by getAudioChunk. The offset is either fixed, or
 * estimated by a native cross-correlation on a background executor whose result is posted back to
 * the handler thread and matched against alignmentToken. Secondary chunks that arrive after a gap
 * wait in a delayed queue, and primary audio with no secondary partner is passed through as
 * single-channel chunks.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.util.BackgroundExecutor;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AlignedMergerPipe
  extends SingleSinkPipe<AudioChunk, MultiChannelAudioChunk>
{
  /**
   * Cleared by the static initializer when the native library fails to load; guessAudioAlignment
   * cannot run in that case.
   */
  public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;
  /**
   * Native estimate of the offset, in ms, between the two sample arrays, searched within
   * minOffsetMs..maxOffsetMs; it runs on the executor thread, and its result is checked against
   * that range before use.
   */
  static native int guessAudioAlignment(short[] primary, short[] secondary, int frequency, int minOffsetMs, int maxOffsetMs);
  /**
   * Buffered primary audio in timestamp order with no gaps or overlaps, which chunksAvailable
   * enforces; primarySamples is kept equal to the total sample count of these chunks.
   */
  private final LinkedList<AudioChunk> primaryChunks;
  private final BackgroundExecutor executor;
  /**
   * Merged chunks and most pass-through chunks are whole multiples of frameSize.sampleCount; the
   * final flush in alignAndMerge takes whatever primary audio remains.
   */
  private final Offset frameSize;
  /**
   * Created on the constructing thread, so estimate results are handled on that thread's looper,
   * in sequence with the pipe's other state changes.
   */
  final Handler handler;
  private long nextTimestamp;
  /**
   * Length of audio fed to the estimator; zero disables estimation and keeps currentOffset fixed
   * at maxOffset.
   */
  private final Offset correlationWindow;
  private final LinkedList<MultiChannelAudioChunk> outputChunks;
  /**
   * Contiguous secondary audio, where a chunk counts as contiguous if it starts at most 1 ms after
   * the previous end; secondarySamples tracks its total.
   */
  private final LinkedList<AudioChunk> secondaryChunks;
  private final AudioSink<AudioChunk> secondarySink;
  private AudioSource<AudioChunk> secondarySource;
  /**
   * Secondary chunks that arrived after a gap, held until promoteDelayedChunks finds one starting
   * exactly at the end of secondaryChunks.
   */
  private final LinkedList<AudioChunk> delayedSecondaryChunks;
  final AudioType audioType;
  /**
   * Bounds of the offset in ms that is added to secondary timestamps to map them onto the primary
   * timeline.
   */
  final Offset minOffset;
  final Offset maxOffset;
  /**
   * Offset used once alignmentReady is set; starts at maxOffset and is replaced by each estimate
   * result.
   */
  Offset currentOffset;
  /**
   * False until an estimate completes; meanwhile trimming uses maxOffset and pass-through uses
   * minOffset, the bound that drops or passes the least audio in each case.
   */
  boolean alignmentReady;
  /**
   * Identity of the pending estimate request, or null when none is pending; replacing or clearing
   * it makes the posted result be ignored.
   */
  Object alignmentToken;
  private int primarySamples;
  private int secondarySamples;

  /**
   * Fixed-offset form: minimum and maximum are equal and the window is 0, so no estimation runs
   * and secondary timestamps are always shifted by secondaryOffsetMs.
   */
  public AlignedMergerPipe(AudioType audioType, int frameSizeMs, int secondaryOffsetMs)
  {
    this(audioType, frameSizeMs, secondaryOffsetMs, secondaryOffsetMs, 0);
  }

  public AlignedMergerPipe(AudioType audioType, int frameSizeMs, int minimum, int maximum, int windowS)
  {
    super(null);
    Preconditions.checkNotNull("audioType", audioType);
    Preconditions.checkArgument("correlationWindowMs", "greater than or equal to 0", windowS >= 0);
    Preconditions.checkArgument("frameSizeMs", "greater than 0", frameSizeMs > 0);
    Preconditions.checkArgument("maxSecondaryOffsetMs", "greater than or equal to minSecondaryOffsetMs", maximum >= minimum);

    this.executor = new BackgroundExecutor();
    this.handler = new Handler();
    this.correlationWindow = new Offset(audioType, windowS);
    this.minOffset = new Offset(audioType, minimum);
    this.maxOffset = new Offset(audioType, maximum);
    // Before any estimate, the largest allowed offset is assumed.
    this.currentOffset = this.maxOffset;
    this.audioType = audioType;
    this.frameSize = new Offset(audioType, frameSizeMs);
    this.primaryChunks = new LinkedList<AudioChunk>();
    this.secondaryChunks = new LinkedList<AudioChunk>();
    this.delayedSecondaryChunks = new LinkedList<AudioChunk>();
    this.outputChunks = new LinkedList<MultiChannelAudioChunk>();
    // With no window the offset is never estimated, so merging may start at once.
    if (windowS == 0)
    {
      this.alignmentReady = true;
    }
    this.secondarySink = new AudioSink<AudioChunk>(_mainThreadHandler)
    {
      @Override
      public final void chunksAvailable(AudioSource<AudioChunk> source)
      {
        List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
        boolean added = false;
        Iterator<AudioChunk> iterator = chunks.iterator();
        while (iterator.hasNext())
        {
          AudioChunk chunk = iterator.next();
          int gap = 0;
          if (!secondaryChunks.isEmpty()) {
            // A first chunk, an exact continuation, a 1 ms gap or any overlap all count as
            // contiguous: previous end 1000 and new start 1001 give gap 1 and are accepted, while
            // 1002 goes to the delayed queue. Later chunks are still compared with the end of
            // secondaryChunks, so they follow a gap into the delayed queue too.
            gap = (int)(chunk.audioTimestamp - secondaryChunks.getLast().audioEndTimestamp);
          }
          if (gap <= 1) {
            AlignedMergerPipe.this.secondarySamples += chunk.audioShorts.length;
            AlignedMergerPipe.this.secondaryChunks.add(chunk);
          } else {
            // Logged only for the first chunk of a delayed run.
            if (AlignedMergerPipe.this.delayedSecondaryChunks.isEmpty()) {
              Logger.d(AlignedMergerPipe.this, "Got delayed secondary audio (" + gap + " missing)");
            }
            AlignedMergerPipe.this.delayedSecondaryChunks.add(chunk);
          }
          added = true;
        }
        if (added) {
          AlignedMergerPipe.this.mergeAndNotify();
        }
      }

      @Override
      public final void framesDropped(AudioSource<AudioChunk> source) {}

      @Override
      public final void sourceClosed(AudioSource<AudioChunk> source) {}
    };
  }

  @Override
  public void connectAudioSource(AudioSource<AudioChunk> source)
  {
    // A new primary connection starts with an empty primary buffer; the secondary buffers are
    // kept.
    this.primaryChunks.clear();
    this.primarySamples = 0;
    // With estimation enabled, forget the previous offset and any pending request so a fresh
    // estimate runs against the new primary stream; nulling the token makes an in-flight result be
    // dropped on arrival.
    if (this.correlationWindow.offsetMs != 0)
    {
      this.alignmentReady = false;
      this.alignmentToken = null;
      this.currentOffset = this.maxOffset;
    }
    super.connectAudioSource(source);
  }

  private boolean isSecondaryActive()
  {
    // A disconnected secondary counts as inactive, which lets merging pad or pass primary through
    // instead of waiting.
    return (this.secondarySource != null) && (this.secondarySource.isActive());
  }

  /**
   * Runs one merge pass and returns whether output chunks were added. It trims secondary audio,
   * may start an estimate, emits output, and calls itself again after using up the contiguous
   * secondary audio, so delayed chunks are used at once.
   */
  private boolean alignAndMerge()
  {
    boolean promoted;
    // Trim loop: drop secondary audio that, once shifted, starts before the primary head.
    do
    {
      promoted = false;
      if (this.secondarySamples > 0)
      {
        int samplesBefore = this.secondarySamples;
        int discarded = 0;
        if (!this.secondaryChunks.isEmpty()) {
          if (!this.primaryChunks.isEmpty())
          {
            long primaryTimestamp = this.primaryChunks.peek().audioTimestamp;
            long secondaryTimestamp = this.secondaryChunks.peek().audioTimestamp;
            // Before an estimate, maxOffset is used, which drops the least secondary audio.
            if (this.alignmentReady) {
              secondaryTimestamp += this.currentOffset.offsetMs;
            } else {
              secondaryTimestamp += this.maxOffset.offsetMs;
            }
            // E.g. primary head at 1000 ms, secondary head at 900 ms and offset 50 ms: the shifted
            // start is 950, so 50 ms of secondary audio is dropped.
            int excessMs = (int)(primaryTimestamp - secondaryTimestamp);
            if (excessMs > 0)
            {
              int excessSamples = this.audioType.getSampleCount(excessMs);
              // Cannot discard more than is buffered.
              if (excessSamples >= this.secondarySamples) {
                excessSamples = this.secondarySamples;
              }
              discarded = discardSamples(this.secondaryChunks, excessSamples);
              Logger.d(this, "Removing " + excessMs + "ms from secondary audio");
            }
          }
          else if (!isSourceActive())
          {
            // Primary closed with nothing buffered: keep only about the last max minus min ms of
            // secondary audio, measured to the end of the delayed audio if there is any. E.g. min
            // 0, max 200 and secondary spanning 0..1000 ms gives 800 ms dropped.
            int offsetRange = this.maxOffset.offsetMs - this.minOffset.offsetMs;
            long secondaryEnd;
            if (this.delayedSecondaryChunks.isEmpty()) {
              secondaryEnd = this.secondaryChunks.getLast().audioEndTimestamp;
            } else {
              secondaryEnd = this.delayedSecondaryChunks.getLast().audioEndTimestamp;
            }
            int excessMs = (int)(secondaryEnd - offsetRange - this.secondaryChunks.getFirst().audioTimestamp);
            if (excessMs > 0)
            {
              int excessSamples = this.audioType.getSampleCount(excessMs);
              discarded = discardSamples(this.secondaryChunks, excessSamples);
            }
          }
        }
        this.secondarySamples = (samplesBefore - discarded);
        // An emptied secondary queue pulls in delayed chunks, and the loop repeats so they are
        // trimmed too.
        if (this.secondarySamples == 0)
        {
          promoteDelayedChunks();
          promoted = true;
        }
      }
    } while (promoted);

    // Start an alignment estimate once enough audio of both streams is buffered.
    if ((!this.alignmentReady) && (this.alignmentToken == null) && (!this.secondaryChunks.isEmpty()) && (!this.primaryChunks.isEmpty()))
    {
      // token is the gap in ms between the primary and secondary heads, and the bounds are rebased
      // by it so the estimator searches offsets relative to the two heads. E.g. primary at 1000,
      // secondary at 980 and bounds 0..200 give token 20 and a search range of -20..180.
      int windowSamples = this.correlationWindow.sampleCount;
      final int token = (int)(this.primaryChunks.peek().audioTimestamp - this.secondaryChunks.peek().audioTimestamp);
      final int minOffsetMs = this.minOffset.offsetMs - token;
      final int maxOffsetMs = this.maxOffset.offsetMs - token;
      int primaryNeeded = windowSamples;
      int secondaryNeeded = windowSamples;
      // A negative lower bound lets the secondary lead, so it needs the window plus that lead; a
      // positive upper bound extends the primary likewise. In the example, the secondary needs the
      // window plus 20 ms and the primary needs it plus 180 ms.
      if (minOffsetMs < 0) {
        secondaryNeeded = windowSamples + this.audioType.getSampleCount(-minOffsetMs);
      }
      if (maxOffsetMs > 0) {
        primaryNeeded = windowSamples + this.audioType.getSampleCount(maxOffsetMs);
      }
      // A finished secondary stream will not grow, so its remaining audio is used instead of
      // waiting for more.
      if ((!isSecondaryActive()) && (this.secondarySamples > 0) && (this.secondarySamples < secondaryNeeded)) {
        secondaryNeeded = this.secondarySamples;
      }
      if ((this.primarySamples >= primaryNeeded) && (this.secondarySamples >= secondaryNeeded))
      {
        // Copies leave both queues intact, so no audio is consumed by the estimate; each copy
        // starts at its queue head.
        final AudioChunk audioChunk1 = copySamples(this.primaryChunks, primaryNeeded);
        final AudioChunk audioChunk2 = copySamples(this.secondaryChunks, secondaryNeeded);
        final short[] audioShorts1 = audioChunk1.audioShorts;
        final short[] audioShorts2 = audioChunk2.audioShorts;
        this.alignmentReady = false;
        // A fresh object identifies this request; the callback compares it with alignmentToken by
        // identity.
        final Object alignmentRequest = new Object();
        this.alignmentToken = alignmentRequest;
        this.executor.execute(new Runnable()
        {
          @Override
          public final void run()
          {
            // Runs on the executor thread; only the returned value is passed back through the
            // posted Runnable.
            final int alignment = AlignedMergerPipe.guessAudioAlignment(audioShorts1, audioShorts2, audioType.frequency, minOffsetMs, maxOffsetMs);
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                // Stale result: the state was reset or another request replaced this one.
                if (alignmentRequest != alignmentToken) {
                  return;
                }
                if ((alignment >= minOffsetMs) && (alignment <= maxOffsetMs))
                {
                  // Converts back to an absolute offset: with token 20 and alignment 30, secondary
                  // timestamps are shifted by 50 ms.
                  int adjustment = token + alignment;
                  Logger.info(AlignedMergerPipe.this, "New secondary adjustment: " + adjustment + "ms");
                  currentOffset = new Offset(audioType, adjustment);
                }
                else
                {
                  Logger.e(AlignedMergerPipe.this, "Got invalid alignment " + alignment + " (expected between " + minOffsetMs + " and " + maxOffsetMs + ")");
                  // An out-of-range result falls back to the middle of the search range; with
                  // token 20 and range -20..180 that is 20 + 80 = 100 ms.
                  currentOffset = new Offset(audioType, token + (minOffsetMs + maxOffsetMs) / 2);
                }
                alignmentReady = true;
                alignmentToken = null;
                AlignedMergerPipe.this.mergeAndNotify();
                // sourceClosed holds back its close notification while an estimate is pending, so
                // it is sent here after the result has been merged.
                if (!isSourceActive()) {
                  AlignedMergerPipe.this.notifySourceClosed();
                }
              }
            });
          }
        });
      }
    }

    boolean passed;
    // Output stage: nothing without primary audio, and nothing while an active secondary stream
    // has yet to deliver.
    if (this.primaryChunks.isEmpty()) {
      passed = false;
    } else if ((this.secondaryChunks.isEmpty()) && (isSecondaryActive())) {
      passed = false;
    } else if (this.secondaryChunks.isEmpty()) {
      // Secondary empty and inactive: emit primary alone in whole frames; 1000 samples with
      // 320-sample frames passes 960 and keeps 40.
      if ((this.primarySamples > 0) && ((this.primarySamples - this.primarySamples % this.frameSize.sampleCount) > 0))
      {
        final AudioChunk audioChunk1 = takeSamples(this.primaryChunks, this.primarySamples - this.primarySamples % this.frameSize.sampleCount);
        this.primarySamples -= audioChunk1.audioShorts.length;
        this.outputChunks.add(new MultiChannelAudioChunk(audioChunk1));
        passed = true;
        Logger.d(this, "Passing primary audio through due to empty secondary audio");
      }
      else
      {
        passed = false;
      }
    }
    else
    {
      passed = false;
      final long primaryTimestamp = this.primaryChunks.peek().audioTimestamp;
      int leadMs;
      if (this.alignmentReady) {
        // leadMs is how far the shifted secondary head lies after the primary head; that much
        // primary has no partner and goes out alone. Before an estimate, minOffset gives the
        // smallest lead.
        leadMs = (int)(this.secondaryChunks.peek().audioTimestamp + this.currentOffset.offsetMs - primaryTimestamp);
      } else {
        leadMs = (int)(this.secondaryChunks.peek().audioTimestamp + this.minOffset.offsetMs - primaryTimestamp);
      }
      if (leadMs > 0)
      {
        int leadSamples = this.audioType.getSampleCount(leadMs);
        // To keep the lead on a frame boundary, secondary samples are dropped to round it up: with
        // 320-sample frames and a 500-sample lead, 140 secondary samples are dropped and 640
        // primary samples pass.
        int remainder = leadSamples % this.frameSize.sampleCount;
        if ((remainder > 0) && (this.frameSize.sampleCount - remainder <= this.secondarySamples))
        {
          int dropped = discardSamples(this.secondaryChunks, this.frameSize.sampleCount - remainder);
          this.secondarySamples -= dropped;
          leadSamples += dropped;
        }
        // Never take more primary audio than is buffered, and then only whole frames.
        if (leadSamples > this.primarySamples) {
          leadSamples = this.primarySamples - this.primarySamples % this.frameSize.sampleCount;
        }
        if (leadSamples > 0)
        {
          AudioChunk excessChunk = takeSamples(this.primaryChunks, leadSamples);
          this.primarySamples -= excessChunk.audioShorts.length;
          this.outputChunks.add(new MultiChannelAudioChunk(excessChunk));
          passed = true;
          Logger.d(this, "Passing " + excessChunk.audioDuration + "ms excess primary audio through");
        }
      }
      if (this.alignmentReady)
      {
        // A finished secondary stream shorter than a frame is padded with silence after its last
        // chunk so the final frame can still merge.
        if ((this.secondarySamples < this.frameSize.sampleCount) && (!isSecondaryActive()))
        {
          int padding = this.frameSize.sampleCount - this.secondarySamples;
          this.secondaryChunks.add(new AudioChunk(this.audioType, new short[padding], this.secondaryChunks.getLast().audioEndTimestamp));
          this.secondarySamples = this.frameSize.sampleCount;
        }
        // Merge as many whole frames as both queues hold.
        int mergeSamples = this.primarySamples < this.secondarySamples ? this.primarySamples : this.secondarySamples;
        if (mergeSamples >= this.frameSize.sampleCount)
        {
          mergeSamples -= mergeSamples % this.frameSize.sampleCount;

          final AudioChunk audioChunk1 = takeSamples(this.primaryChunks, mergeSamples);
          // The secondary slice is stamped with the primary timestamp, so both channels of the
          // output share one time base.
          final AudioChunk audioChunk2 = takeSamplesAt(this.secondaryChunks, audioChunk1.audioType, mergeSamples, audioChunk1.audioTimestamp);

          this.primarySamples -= mergeSamples;
          this.secondarySamples -= mergeSamples;

          this.outputChunks.add(new MultiChannelAudioChunk(audioChunk1, audioChunk2));

          passed = true;
        }
      }
    }
    boolean flushed;
    // Primary source closed and no estimate pending: flush all remaining primary audio alone,
    // including any partial frame.
    if ((!isSourceActive()) && (!this.primaryChunks.isEmpty()) && (this.alignmentToken == null))
    {
      this.outputChunks.add(new MultiChannelAudioChunk(takeSamples(this.primaryChunks, this.primarySamples)));
      this.primarySamples = 0;
      flushed = true;
    }
    else
    {
      flushed = false;
    }
    boolean changed = passed || flushed;
    pruneDelayedChunks();
    // Once output has used up the contiguous secondary audio, promote delayed chunks and run
    // again, since they may now merge.
    if (passed && (this.secondarySamples == 0)) {
      promoteDelayedChunks();
      changed = alignAndMerge() || changed;
    }
    return changed;
  }

  final void mergeAndNotify()
  {
    // Sinks are notified only when the pass produced output.
    if (alignAndMerge()) {
      notifyChunksAvailable();
    }
  }

  /**
   * Moves delayed chunks, oldest first, into the secondary queue as long as the queue is empty or
   * the chunk starts exactly at its current end, updating secondarySamples; the first chunk that
   * does not fit stops the move.
   */
  private void promoteDelayedChunks()
  {
    LinkedList<AudioChunk> secondary = this.secondaryChunks;
    while (!this.delayedSecondaryChunks.isEmpty())
    {
      AudioChunk chunk = this.delayedSecondaryChunks.peek();
      if ((!this.secondaryChunks.isEmpty()) && (chunk.audioTimestamp != secondary.getLast().audioEndTimestamp)) {
        break;
      }
      this.secondaryChunks.add(this.delayedSecondaryChunks.removeFirst());
      this.secondarySamples += chunk.audioShorts.length;
    }
  }

  /**
   * After the primary source closes, drops delayed chunks that no longer fit; does nothing while
   * the primary is active.
   */
  private void pruneDelayedChunks()
  {
    if (isSourceActive()) {
      return;
    }
    if (this.delayedSecondaryChunks.isEmpty()) {
      return;
    }
    for (int i = 0; i < this.delayedSecondaryChunks.size(); i++)
    {
      AudioChunk chunk = this.delayedSecondaryChunks.get(i);
      // Distance in ms from this chunk's end to the end of the newest delayed chunk, compared with
      // the negated current offset.
      int gap = (int)(this.delayedSecondaryChunks.getLast().audioEndTimestamp - chunk.audioEndTimestamp);
      if (gap >= -this.currentOffset.offsetMs)
      {
        if (!this.primaryChunks.isEmpty())
        {
          // A chunk starting less than maxOffset ms after the buffered primary end is kept.
          gap = (int)(chunk.audioTimestamp - this.primaryChunks.getLast().audioEndTimestamp);
          if (gap < this.maxOffset.offsetMs) {
            continue;
          }
        }
        // Decrementing i makes the next iteration visit the element that moved into this index.
        this.delayedSecondaryChunks.remove(i--);
      }
    }
  }

  public void connectSecondarySource(AudioSource<AudioChunk> source)
  {
    // The secondary stream must share the primary audio type, since every sample count and
    // duration here is computed with one AudioType.
    Preconditions.checkArgument("source", "the correct audio type", source.getAudioType().equals(this.audioType));

    this.secondarySource = source;
    this.secondarySink.connectAudioSource(this.secondarySource);
  }

  public AudioSource<AudioChunk> disconnectSecondarySource()
  {
    // Clearing the reference makes isSecondaryActive false, so merging stops waiting for secondary
    // audio.
    this.secondarySource = null;
    return this.secondarySink.disconnectAudioSource();
  }

  @Override
  public AudioType getAudioType()
  {
    return this.audioType;
  }

  @Override
  public int getChunksAvailable()
  {
    return this.outputChunks.size();
  }

  @Override
  public boolean isActive()
  {
    // Activity follows the primary source only.
    return isSourceActive();
  }

  @Override
  protected MultiChannelAudioChunk getAudioChunk()
  {
    // FIFO order; null when empty.
    if (!this.outputChunks.isEmpty()) {
      return this.outputChunks.remove();
    }
    return null;
  }

  @Override
  protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink)
  {
    Iterator<AudioChunk> iterator = source.getAllAudioChunksForSink(sink).iterator();
    while (iterator.hasNext())
    {
      AudioChunk chunk = iterator.next();
      int gap;
      if (this.primaryChunks.isEmpty())
      {

          this.primaryChunks.add(chunk);
          this.primarySamples += chunk.audioShorts.length;
          continue;

      }
      else{
          long lastEnd = this.primaryChunks.getLast().audioEndTimestamp;
          gap = (int)(chunk.audioTimestamp - lastEnd);
          if (gap == 0){
              this.primaryChunks.add(chunk);
              this.primarySamples += chunk.audioShorts.length;
              continue;
          }else{
              if (gap > 0) {
                  Logger.d(this, "Inserting silence to preserve time alignment");
                  int silenceSamples = this.audioType.getSampleCount(gap);
                  this.primaryChunks.add(new AudioChunk(this.audioType, new short[silenceSamples], lastEnd));
                  this.primarySamples += silenceSamples;
                  this.primaryChunks.add(chunk);
                  this.primarySamples += chunk.audioShorts.length;
              }else{
                  Logger.e(this, "Discarding audio buffer because it overlaps previous buffer");
                  notifyFramesDropped();
              }
          }
      }

    }
    mergeAndNotify();
  }

  @Override
  protected void framesDropped(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink){}

  @Override
  protected void sourceClosed(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink)
  {
    boolean changed;
    int padSamples;
    // E.g. 1000 primary samples with 320-sample frames leave 40, so 280 zeros are appended.
    if ((padSamples = this.primarySamples % this.frameSize.sampleCount) > 0)
    {
      padSamples = this.frameSize.sampleCount - padSamples;
      AudioChunk padding = new AudioChunk(this.audioType, new short[padSamples], this.primaryChunks.getLast().audioEndTimestamp);
      this.nextTimestamp += padding.audioDuration;
      this.primaryChunks.add(padding);
      this.primarySamples += padSamples;
      changed = true;
    }
    else
    {
      changed = false;
    }
    if (!this.primaryChunks.isEmpty())
    {
      long primaryEnd = this.primaryChunks.getLast().audioEndTimestamp;
      int firstLate = 0;
      // Counts the leading secondary chunks that start at or before the primary end; the chunks
      // after them are moved.
      while ((firstLate < this.secondaryChunks.size()) && (this.secondaryChunks.get(firstLate).audioTimestamp - primaryEnd <= 0L)) {
        firstLate++;
      }
      // Move secondary audio beyond the end of the primary audio back to the delayed queue
      for (int index = this.secondaryChunks.size() - 1; index >= firstLate; index--)
      {
        // Walking from the tail and inserting each chunk at the head keeps the delayed queue in
        // timestamp order.
        AudioChunk chunk = this.secondaryChunks.remove(index);
        this.secondarySamples -= chunk.audioShorts.length;
        this.delayedSecondaryChunks.addFirst(chunk);
        changed = true;
      }
    }
    if (!this.primaryChunks.isEmpty()) {
      changed = true;
    }
    if (changed) {
      mergeAndNotify();
    }
    // Otherwise the estimate callback sends the close notification.
    if (this.alignmentToken == null) {
      notifySourceClosed();
    }
  }

  /**
   * Removes up to count samples from the head of chunkList and returns them as one chunk stamped
   * with startTimestamp. A chunk that is only partly used is split, and its rest goes back at the
   * head with its timestamp advanced by the taken duration. If the list runs out, the result is
   * shortened to the samples actually taken.
   */
  private static AudioChunk takeSamplesAt(LinkedList<AudioChunk> chunkList, AudioType audioType, int count, long startTimestamp)
  {
    short[] audio = new short[count];
    int loaded = 0;

    while ((!chunkList.isEmpty()) && (loaded < count))
    {
      int harvest = count - loaded;
      AudioChunk chunk = chunkList.remove();
      short[] audioShorts = chunk.audioShorts;
      if (audioShorts.length <= harvest)
      {
        System.arraycopy(audioShorts, 0, audio, loaded, audioShorts.length);
        loaded += audioShorts.length;
      }
      else
      {
        System.arraycopy(audioShorts, 0, audio, loaded, harvest);
        loaded = count;

        short[] residual = new short[audioShorts.length - harvest];
        System.arraycopy(audioShorts, harvest, residual, 0, audioShorts.length - harvest);
        chunkList.addFirst(new AudioChunk(chunk.audioType, residual, chunk.audioTimestamp + chunk.audioType.getDuration(harvest)));
      }
    }
    if (loaded < count)
    {
      short[] audio_ = new short[loaded];
      System.arraycopy(audio, 0, audio_, 0, audio_.length);
      audio = audio_;
    }
    return new AudioChunk(audioType, audio, startTimestamp);
  }

  /**
   * Like takeSamplesAt, using the head chunk's type and timestamp; the list must not be empty.
   */
  private static AudioChunk takeSamples(LinkedList<AudioChunk> chunkList, int count)
  {
    return takeSamplesAt(chunkList, chunkList.peek().audioType, count, chunkList.peek().audioTimestamp);
  }

  /**
   * Copies the first count samples across the chunks without removing them, stamped with the first
   * chunk's timestamp; the list must not be empty, and if it holds fewer than count samples the
   * rest of the result stays zero.
   */
  private static AudioChunk copySamples(List<AudioChunk> chunkList, int count)
  {
    short[] audio = new short[count];
    int loaded = 0;
    AudioChunk firstChunk = chunkList.get(0);

    for (AudioChunk chunk : chunkList)
    {
      int harvest = count - loaded;
      if (harvest > chunk.audioShorts.length) {
        harvest = chunk.audioShorts.length;
      }
      System.arraycopy(chunk.audioShorts, 0, audio, loaded, harvest);
      loaded += harvest;
      if (loaded >= count) break;
    }
    return new AudioChunk(firstChunk.audioType, audio, firstChunk.audioTimestamp);
  }

  /**
   * Drops up to count samples from the head, splitting a chunk the way takeSamplesAt does, and
   * returns how many were dropped, which is less than count only when the list runs out.
   */
  private static int discardSamples(LinkedList<AudioChunk> chunkList, int count)
  {
    int discarded = 0;
    while ((!chunkList.isEmpty()) && (discarded < count))
    {
      int remaining = count - discarded;
      AudioChunk chunk = chunkList.remove();
      short[] audioShorts = chunk.audioShorts;
      if (audioShorts.length <= remaining)
      {
        discarded += audioShorts.length;
      }
      else
      {
        discarded = count;
        short[] residual = new short[audioShorts.length - remaining];
        System.arraycopy(audioShorts, remaining, residual, 0, audioShorts.length - remaining);
        chunkList.addFirst(new AudioChunk(chunk.audioType, residual, chunk.audioTimestamp + chunk.audioType.getDuration(remaining)));
      }
    }
    return discarded;
  }

  static {
    try{
      // A failed load is logged and recorded in LOAD_NATIVE_LIBRARY_SUCCESS, so class
      // initialisation still completes.
      System.loadLibrary("dmt_native_utils");
    }catch (UnsatisfiedLinkError e){
      Logger.error(AlignedMergerPipe.class, "Failed to load native library.", e);
      LOAD_NATIVE_LIBRARY_SUCCESS = false;
    }
  }

  /**
   * A millisecond value paired with its sample count for the given audio type, computed once at
   * construction.
   */
  static final class Offset
  {
    final int offsetMs;
    final int sampleCount;

    Offset(AudioType audioType, int offset)
    {
      this.offsetMs = offset;
      this.sampleCount = audioType.getSampleCount(offset);
    }
  }
}
