package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A sink that can store audio chunks to a file as they are received by this
 * pipe. It will stop attempting to write chunks if any error occurs during its
 * operation.
 * 
 */
public class FilePlayerSink extends PlayerSink
{
    private boolean littleEndian;
    private AudioType audioType;
    private String fileName;
    private OutputStream outputStream = null;
    private boolean failed = false;
    private final FileManager dataFileManager;
    

    /**
     * Creates a new instance of a FilePlayerSink, attached to a
     * FileManager to store audio chunks to a file.
     * 
     * @param fileManager
     *            A file manager for opening files.
     * @param fileName
     *            File to store chunks to, must be non-null.
     * @param littleEndian
     *            Indicates if 16 bit chunks will be stored as little endian.
     * @param callbackQueue
     *            TaskQueue on which to run the callback method for operation completion or failure.
     */
    public FilePlayerSink(AudioType audioType, String fileName, FileManager fileManager,
            boolean littleEndian, TaskQueue callbackQueue)
    {
        this(audioType, fileName, fileManager, littleEndian, callbackQueue, null);
    }
    
    /**
     * Creates a new instance of a FilePlayerSink, attached to a
     * FileManager to store audio chunks to a file.
     * 
     * @param fileManager
     *            A file manager for opening files.
     * @param fileName
     *            File to store chunks to, must be non-null.
     * @param littleEndian
     *            Indicates if 16 bit chunks will be stored as little endian.
     * @param callbackQueue
     *            TaskQueue on which to run the callback method for operation completion or failure.
     * @param bgQueue
     *            Background TaskQueue passed to the player sink; may be null.
     */
    public FilePlayerSink(AudioType audioType, String fileName, FileManager fileManager,
            boolean littleEndian, TaskQueue callbackQueue, TaskQueue bgQueue)
    {
        super(audioType, callbackQueue, bgQueue);
        this.fileName = fileName;
        this.littleEndian = littleEndian;
        this.dataFileManager = fileManager;
        
    }

    /**
     * Creates a new instance of a FilePlayerSink to store chunks to a file.
     * 
     * @param fileName
     *            File to store chunks to, must be non-null.
     * @param littleEndian
     *            Indicates if 16 bit chunks will be stored as little endian.
     */
    public FilePlayerSink(AudioType audioType, String fileName, boolean littleEndian)
    {
        this(audioType, fileName, null, littleEndian, null);
    }

    /**
     * Creates a new instance of a FilePlayerSink to store chunks to a file.
     * 
     * @param fileName
     *            File to store chunks to, must be non-null.
     */
    public FilePlayerSink(AudioType audioType, String fileName)
    {
        this(audioType, fileName, null, true, null);
    }

    /**
     * Creates a new instance of a FilePlayerSink.
     * 
     * @param stream
     *            stream to store chunks to.
     */
    public FilePlayerSink(AudioType audioType, OutputStream stream)
    {
        this(audioType, stream, true);
    }

    /**
     * Creates a new instance of a FilePlayerSink.
     * 
     * @param stream
     *            stream to store chunks to.
     * @param littleEndian
     *            Indicates if 16 bit chunks will be stored as little endian.
     */
    public FilePlayerSink(AudioType audioType, OutputStream stream, boolean littleEndian)
    {
        // The stream is set after construction, so startPlayingInternal() skips opening a file and
        // fileName stays null.
        this(audioType, (String) null, littleEndian);
        outputStream = stream;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType)
    {
        // Encoding decisions in newChunksInternal() use this type, the one given at start, not the
        // one passed to the constructor.
        this.audioType = audioType;
        
        if (outputStream == null)
        {
            File testFile = new File(fileName);
            boolean isAbsolute = testFile.isAbsolute();
            // Relative names go through the file manager when there is one; absolute names, or no
            // manager, open the file directly.
            if (dataFileManager != null && !isAbsolute)
            {
                outputStream = dataFileManager.openOutput(fileName);
                if(outputStream == null)
                {
                    // On an open failure, handleStarted() is never called. Setting failed makes
                    // later writes and closeOutput() do nothing.
                    failed = true;
                    return false;
                }
            }
            else
            {
                try
                {
                    outputStream = new FileOutputStream(new File(fileName));
                }
                catch (FileNotFoundException e)
                {
                    failed = true;
                    return false;
                }
            }
        }
        
        handleStarted();
        // Requests more audio once playback starts. newChunksInternal() repeats the request for
        // each batch until output fails.
        handleAudioNeeded(1000);
        return true;
    }

    @Override
    protected void stopPlayingInternal()
    {
        closeOutput();
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks)
    {
        // After any error or close, incoming chunks are dropped and no more audio is requested.
        if (failed)
        {
            return;
        }
        
        handleAudioNeeded(1000);
        
        for (AudioChunk chunk : chunks)
        {
            byte[] bytes;
    
            if (audioType.encoding == AudioType.Encoding.PCM_16)
            {
                short[] shorts = chunk.audioShorts;
                bytes = new byte[shorts.length * 2];
                for (int i = 0; i < shorts.length; i++)
                {
                    short item = shorts[i];
                    // Example: 0x1234 is written as 0x34, 0x12 when little endian and as 0x12,
                    // 0x34 otherwise.
                    if (littleEndian) // first byte is less significant
                    {
                        bytes[i * 2] = (byte) item;
                        bytes[i * 2 + 1] = (byte) (item >> 8);
                    }
                    else
                    {
                        bytes[i * 2 + 1] = (byte) item;
                        bytes[i * 2] = (byte) (item >> 8);
                    }
                }
            }
            else
            {
                bytes = chunk.audioBytes;
            }
    
            try
            {
                // framed data
                if (audioType.encoding == AudioType.Encoding.SPEEX || audioType.encoding == AudioType.Encoding.OPUS)
                {
                    // The length prefix is 1 to 4 bytes, so frames must be shorter than 0x10000000
                    // bytes.
                    if (bytes.length < 0x80)
                    {
                        outputStream.write(bytes.length & 0x7f);
                    }
                    else if (bytes.length < 0x4000)
                    {
                        outputStream.write(((bytes.length >> 7) & 0x7f) | 0x80);
                        outputStream.write(bytes.length & 0x7f);
                    }
                    else if (bytes.length < 0x200000)
                    {
                        outputStream.write(((bytes.length >> 14) & 0x7f) | 0x80);
                        outputStream.write(((bytes.length >> 7) & 0x7f) | 0x80);
                        outputStream.write(bytes.length & 0x7f);
                    }
                    else if (bytes.length < 0x10000000)
                    {
                        outputStream.write(((bytes.length >> 21) & 0x7f) | 0x80);
                        outputStream.write(((bytes.length >> 14) & 0x7f) | 0x80);
                        outputStream.write(((bytes.length >> 7) & 0x7f) | 0x80);
                        outputStream.write(bytes.length & 0x7f);
                    }
                    else
                    {
                        Logger.e(this, "chunksAvailableInternal() buffer size is too big!!!");
                        // The remaining chunks in this batch are dropped, and the failed flag
                        // stops every later batch.
                        closeOutput();
                        return;
                    }
                }
    
                // write encoded chunk directly
                outputStream.write(bytes);
            }
            catch (IOException e)
            {
                Logger.e(this, "chunksAvailableInternal() exception thrown!!!");
                closeOutput();
                return;
            }
        }
    }

    @Override
    protected void noNewChunksInternal()
    {
        closeOutput();
    }

    private void closeOutput()
    {
        // failed also marks the stream as closed. A repeated call, such as stop after end of
        // input, does not close twice or call handleStopped() again.
        if (failed)
        {
            return;
        }
        // Close errors are ignored. The sink is stopped whether or not the close succeeded.
        try
        {
            outputStream.close();
        }
        catch (IOException e)
        {
        }
        failed = true;
        handleStopped();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType)
    {
        return true;
    }

}
