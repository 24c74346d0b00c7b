/*
 * Stands in for a real recorder by producing silent audio on a timer. Only PCM_16k is accepted.
 * Starting marks the source active and schedules a repeating task on a new TaskRunnerImpl that
 * feeds 320-sample zero-filled chunks to the base class through handleNewAudio. A stop request
 * sets a flag that the next tick reads, and that tick ends the loop and closes the source.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;

/**Provides a Record Source impersonation class for testing.
 */
public class RecorderSourceImpersonator extends RecorderSource<AudioChunk>
{
    private volatile boolean stopRequested;
    private volatile boolean active;

    public RecorderSourceImpersonator(AudioType audioType)
    {
        // A non-null handler means the base never creates its own worker thread, so start and stop
        // tasks run on this TaskRunnerImpl.
        super(audioType, new TaskRunnerImpl(), null);
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType)
    {
        if (!audioType.equals(AudioType.PCM_16k))
        {
            return false;
        }
        
        this.active = true;
        
        // mimic a special thread with a short period.
        this.stopRequested = false;
        final TaskQueue queue = new TaskRunnerImpl();
        // Each tick posts one chunk and then reposts itself 100 ms later. Once a stop has been
        // requested, that tick's chunk is the last one, and it reports a normal close, so
        // onStopped fires rather than onError.
        queue.postDelayed(new Runnable()
        {
            public void run()
            {
                final AudioChunk audio = new AudioChunk(AudioType.PCM_16k, new short[320]);
                handleNewAudio(audio);

                if (!stopRequested)
                {
                    queue.postDelayed(this, 100L);
                }
                else
                {
                    Logger.debug(RecorderSourceImpersonator.this, "Source closed.");
                    stopRequested = false;
                    active = false;
                    handleSourceClosed();
                }
            }
        }, 100L);

        handleStarted();
        return true;
    }

    @Override
    protected void stopRecordingInternal()
    {
        this.stopRequested = true;
    }

    @Override
    public boolean isActive()
    {
        // Reports its own flag rather than closed, so it is false before the first start and
        // after the source closes.
        return this.active;
    }
    
    @Override
    protected boolean isCodecSupported(AudioType audioType)
    {
        if (audioType.equals(AudioType.PCM_16k))
        {
            return true;
        }
        
        return false;
    }
}
