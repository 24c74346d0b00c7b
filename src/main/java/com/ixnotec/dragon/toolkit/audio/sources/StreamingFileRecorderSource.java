package com.ixnotec.dragon.toolkit.audio.sources;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio source that streams a file or raw resource. It does not read the whole file into memory; instead it
 * reads the file in chunks {@code (defined in milliseconds)} and hands each chunk on as it is read.
 */

public class StreamingFileRecorderSource extends RecorderSource<AudioChunk> {
    /**
     * The input stream for the file
     */
    private FileInputStream inputStream = null;

    /**
     * Set once reading has finished or a stop was requested
     */
    private boolean finished = false;

    /**
     * The interval between reading file chunks
     */
    private final int intervalMs;

    /**
     * For PCM_16 this is allocated once per start and sized from the interval. SPEEX and OPUS
     * replace it with a new array for each frame.
     */
    private byte[] buffer;

    private Handler handler;
    private final Context context;
    private final int resourceId;

    private Runnable readTask;
    private int chunkIndex = 0;
    private String fileName;
    private final FileManager fileManager;
    private boolean littleEndian;
    private AssetFileDescriptor assetFd;

    /**
     * Creates a {@link StreamingFileRecorderSource} with a default interval value of 400ms, little endian
     * samples and the given file.
     * 
     * @param toStreamType
     *            The type of the audio in the file.
     * @param fileName
     *            The name of the file to stream.
     */
    public StreamingFileRecorderSource(AudioType toStreamType, String fileName) {
        this(toStreamType, 400, fileName, true);
    }

    /**
     * Creates a {@link StreamingFileRecorderSource} with a default interval value of 400ms and the given file.
     * 
     * @param toStreamType
     *            The type of the audio in the file.
     * @param fileName
     *            The name of the file to stream.
     * @param littleEndian
     *            Set to true if your file has little endian encoding
     */
    public StreamingFileRecorderSource(AudioType toStreamType, String fileName, boolean littleEndian) {
        this(toStreamType, 400, fileName, littleEndian);
    }

    public StreamingFileRecorderSource(AudioType toStreamType, int intervalMs, String fileName, boolean littleEndian) {
        this(toStreamType, intervalMs, fileName, null, littleEndian);
    }

    /**
     * A relative file name is opened through the given {@link FileManager}, if any; otherwise it is opened as a
     * plain {@link File}.
     */
    public StreamingFileRecorderSource(AudioType toStreamType, int intervalMs, String fileName,
            FileManager fileManager, boolean littleEndian) {
        // A null worker makes the base create a worker thread for each recording. handler is
        // created on that thread in startRecordingInternal, so reads run there as well.
        super(toStreamType, null);

        this.fileName = fileName;
        this.littleEndian = littleEndian;
        // -1 marks file mode. The resource path is taken only when fileName is null.
        this.resourceId = -1;
        this.context = null;

        this.intervalMs = intervalMs;
        this.fileManager = fileManager;
    }

    public StreamingFileRecorderSource(AudioType audioType, int intervalMs, int resourceId, Context context) {
        super(audioType, null);

        this.resourceId = resourceId;
        this.context = context;
        this.fileName = null;
        this.littleEndian = true;

        this.intervalMs = intervalMs;
        this.fileManager = null;
    }

    @Override
    protected boolean startRecordingInternal(AudioType inputCodec) {
        finished = false;
        chunkIndex = 0;
        handler = new Handler();
        try {
            if (fileName != null) {
                boolean isInputFileUsingAbsolutePath = (new File(fileName)).isAbsolute();
                if (fileManager != null && !isInputFileUsingAbsolutePath) {
                    inputStream = fileManager.openFileForReading(fileName);
                } else {
                    inputStream = new FileInputStream(new File(fileName));
                }
            } else {
                // A resource needs both an id and a context. Otherwise the start returns false,
                // which the base reports as an error close.
                if (resourceId != -1 && context != null) {
                    assetFd = context.getResources().openRawResourceFd(resourceId);
                    if (assetFd == null) {
                        throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
                    }
                    inputStream = assetFd.createInputStream();
                } else {
                    Logger.error(this, "startRecordingInternal() FileInputStream has not been created!!!");
                    return false;
                }
            }
        }
        catch (FileNotFoundException e) {
            // finished is set so that a later stopRecordingInternal returns at once.
            Logger.error(this, "startRecordingInternal() FileNotFoundException!!!");
            this.finished = true;
            return false;
        }
        catch (IOException e) {
            Logger.error(this, "startRecordingInternal() IOException!!!");
            this.finished = true;
            return false;
        }

        // Started is reported before the buffer is sized and before the first read, which happens
        // one interval later.
        this.handleStarted();
        int totalBytesPerInterval = -1;
        if (inputCodec.encoding == AudioType.Encoding.PCM_16) {
            if (inputCodec.frequency == 8000) {
                // Mono 16-bit means 2 bytes per sample. For example, at 16000 Hz and 400 ms this
                // is 16000*2*400/1000 = 12800 bytes, or 6400 samples. At 48000 Hz the int product
                // exceeds range above 22369 ms.
                totalBytesPerInterval = 8000 * 2 * intervalMs / 1000;
            } else if (inputCodec.frequency == 11025) {
                totalBytesPerInterval = 11025 * 2 * intervalMs / 1000;
            } else if (inputCodec.frequency == 16000) {
                totalBytesPerInterval = 16000 * 2 * intervalMs / 1000;
            } else if (inputCodec.frequency == 22050) {
                totalBytesPerInterval = 22050 * 2 * intervalMs / 1000;
            } else if (inputCodec.frequency == 44100) {
                totalBytesPerInterval = 44100 * 2 * intervalMs / 1000;
            } else if (inputCodec.frequency == 48000) {
                totalBytesPerInterval = 48000 * 2 * intervalMs / 1000;
            } else if (inputCodec.frequency > 0) {
                totalBytesPerInterval = inputCodec.frequency * 2 * intervalMs / 1000;
            }
        }

        // Other encodings and non-positive sizes leave buffer as it was.
        if (totalBytesPerInterval > 0) {
            this.buffer = new byte[totalBytesPerInterval];
        }

        final AudioType type = inputCodec;
        readTask = new Runnable() {
            @Override
            public void run() {
                // A read that was already queued when the stream finished or was stopped does
                // nothing.
                if (finished) {
                    return;
                }
                int bytesRead = 0;
                if (type.encoding == AudioType.Encoding.SPEEX || type.encoding == AudioType.Encoding.OPUS) {
                    // Frame length is stored as a 7-bit varint before each frame
                    byte[] headerBuf = new byte[1];
                    int speexBufferLen = 0;
                    do {

                        try {
                            bytesRead = inputStream.read(headerBuf);
                        }
                        catch (IOException e) {
                            Logger.error(this,
                                    "TimerRunnable.run() reading header _fis.read() threw " + e + "!!!");
                            bytesRead = 0;
                        }
                        // A short header read, at end of stream or after an IOException, closes
                        // the source as a normal stop, not an error.
                        if (bytesRead != headerBuf.length) {
                            finished = true;
                            releaseResources();
                            handleSourceClosed();
                            return;
                        }
                        // Big-endian varint with a 0x80 continuation bit. For example, the bytes
                        // 0x81 0x05 give (1<<7)|5 = 133.
                        speexBufferLen = speexBufferLen << 7;
                        speexBufferLen = speexBufferLen | (headerBuf[0] & 0x7f);
                    } while ((headerBuf[0] & 0x80) != 0);
                    // A zero length, or one that overflowed into the sign bit, is reported as
                    // dropped frames and then closes the source.
                    if (speexBufferLen <= 0) {
                        Logger.error(this, "Read file length error: speexBufferLen =" + speexBufferLen);
                        handleFramesDropped();
                        finished = true;
                        releaseResources();
                        handleSourceClosed();
                        return;
                    }
                    buffer = new byte[speexBufferLen];
                }
                if (buffer == null) {
                    Logger.error(this, "No read buffer for audio type " + type);
                    finished = true;
                    releaseResources();
                    handleSourceClosed();
                    return;
                }


                try {
                    // A short read is delivered as it is. Nothing refills the rest of the buffer.
                    bytesRead = inputStream.read(buffer, 0, buffer.length);
                }
                catch (IOException e) {
                    Logger.error(this, "TimerRunnable.run() _fis.read() threw " + e + "!!!");
                    bytesRead = 0;
                }

                boolean fileEnd = false;
                // Only -1 ends the stream. An IOException gives 0 bytes, so no chunk is sent and
                // the next read is still scheduled.
                if (bytesRead == -1) {
                    fileEnd = true;
                }

                if (bytesRead > 0) {
                    AudioChunk audio;
                    if (type.encoding == AudioType.Encoding.PCM_16) {
                        // An odd trailing byte is dropped: 5 bytes give 2 samples.
                        short[] chunkOfData = new short[bytesRead / 2];
                        for (int i = 0; i < bytesRead - 1; i += 2) {
                            if (littleEndian) {
                                // The low byte comes first: the bytes 0x34 0x12 give 0x1234.
                                chunkOfData[i / 2] = (short) ((((buffer[i + 1]) << 8) & 0xFF00) | ((buffer[i]) & 0xFF));
                            } else {
                                chunkOfData[i / 2] = (short) ((((buffer[i]) << 8) & 0xFF00) | ((buffer[i + 1]) & 0xFF));
                            }
                        }
                        // The timestamp is the interval times the chunk number. With 400 ms chunks
                        // this gives 0, 400, 800 and so on.
                        audio = new AudioChunk(type, chunkOfData, intervalMs * chunkIndex ++);
                    } else {
                        // Send the current buffer straight down the pipe.
                        byte[] localCopy = new byte[bytesRead];
                        System.arraycopy(buffer, 0, localCopy, 0, bytesRead);
                        audio = new AudioChunk(type, localCopy, 100);
                    }

                    handleNewAudio(audio);
                }

                if (fileEnd == false) {
                    // Start the next run.
                    handler.postDelayed(readTask, intervalMs);
                } else {
                    finished = true;
                    releaseResources();
                    handleSourceClosed();
                }
            }
        };
        // Run first read.
        handler.postDelayed(readTask, intervalMs);
        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        // Makes a stop after end of stream or after a failed start do nothing, so the close is
        // reported only once.
        if (finished)
            return;

        this.finished = true;
        releaseResources();
        this.handleSourceClosed();
    }

    private void releaseResources() {
        if (handler != null) {
            // Removes a pending read so that nothing touches the stream after it is closed.
            handler.removeCallbacks(readTask);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                // NOOP
            }
        }
        if (assetFd != null) {
            try {
                assetFd.close();
            }
            catch (IOException e) {
                // NOOP
            }
        }
        // The base posts stopRecordingInternal only once per recording. That call then returns at
        // once because finished is already true.
        stopRecording();
    }

    @Override
    protected boolean isCodecSupported(AudioType inputCodec) {
        // Every type is accepted, but only PCM_16 gets a buffer sized here.
        return true;
    }
}
