/*
 * Reads an entire audio input (a file path, an asset opened through FileManager, an AppContext
 * resource, or a caller-supplied InputStream) in one pass as soon as recording starts, splitting
 * it into AudioChunk objects held in fileChunks. Constructors only record where the audio comes
 * from; startRecordingInternal opens the stream if needed, picks a chunk size per encoding, loops
 * until end of input, then signals new audio and source closure. Sinks later drain the queue
 * through getAudioChunk. The source reports itself active until finish() has run and the queue is
 * empty, so stopping has nothing to do.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.util.Mp3FrameReader;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;
import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.AssetFile;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <code>BurstFileRecorderSource</code> pulls in a recording from a file, stream or resource instead of from the
 * microphone.  The main difference between this and a regular file read is that the whole input is read greedily
 * as soon as recording starts.
 * <p/>
 * When RAW audio is read, the client can specify the byte order of the samples.
 */
public class BurstFileRecorderSource extends RecorderSource<AudioChunk> {

    /**
     * Consulted only for relative paths; when null, every path is opened directly with
     * FileInputStream.
     */
    private final FileManager assetOpener;

    /**
     * Filled entirely inside startRecordingInternal and drained one chunk at a time by
     * getAudioChunk.
     */
    private LinkedBlockingQueue<AudioChunk> fileChunks;
    private String filePath;
    private AudioType fileAudioType;
    private InputStream inputStream = null;
    /**
     * Set only by finish(); isActive needs both this and an empty queue before it reports false.
     */
    private boolean finished;

    /**
     * The value -1 means no resource; the path and stream constructors set it so
     * startRecordingInternal never takes the resource branch for them.
     */
    private final int resourceId;
    private final AppContext resourceProvider;
    private AssetFile resourceStream;
    private Mp3FrameReader mp3Decoder;
    /**
     * Affects only PCM_16 input, where it decides which byte of each pair is the high byte.
     */
    private boolean littleEndian;

    /**
     * Creates a new <code>BurstFileRecorderSource</code> with the specified parameters
     *
     * @param audioType
     *            The type of audio to read from the file
     * @param filePath
     *            The file from which to read the audio
     * @param assetOpener
     *            used to open the file when <code>filePath</code> is not absolute
     * @param littleEndian If <code>true</code>, assume the raw audio in byte order is little
     * endian.  Default is true if you use <code>BurstFileRecorderSource(AudioType, String)</code>
     */
    public BurstFileRecorderSource(AudioType audioType, String filePath, FileManager assetOpener, boolean littleEndian) {
        this(audioType, filePath, assetOpener, littleEndian, null);
    }

    public BurstFileRecorderSource(AudioType audioType, String filePath, FileManager assetOpener,
                                   boolean littleEndian, TaskQueue handler) {
        // The audioType is passed to the superclass before it is null-checked on the next line.
        super(audioType, null, handler);

        Preconditions.checkNotNull("audioType", audioType);

        this.fileAudioType = audioType;
        this.filePath = filePath;
        this.littleEndian = littleEndian;
        this.resourceId = -1;
        this.resourceProvider = null;
        this.assetOpener = assetOpener;

        fileChunks = new LinkedBlockingQueue<AudioChunk>();

        finished = false;
    }

    public BurstFileRecorderSource(AudioType audioType, String filePath, boolean littleEndian) {
        // With a null assetOpener, even a relative path goes through FileInputStream, so it
        // resolves against the process working directory.
        this(audioType, filePath, null, littleEndian);
    }

    public BurstFileRecorderSource(AudioType audioType, String filePath) {
        this(audioType, filePath, true);
    }


    /**
     * Creates a new <code>BurstFileRecorderSource</code> that reads audio from the specified InputStream
     *
     * @param audioType is the type of audio being read
     * @param is        containing the raw audio or compressed audio
     */
    public BurstFileRecorderSource(AudioType audioType, InputStream is) {
        this(audioType, is, true);
    }


    /**
     * Creates a new <code>BurstFileRecorderSource</code> that reads audio from the specified InputStream
     *
     * @param audioType is the type of audio being read
     * @param is        containing the raw audio or compressed audio
     * @param littleEndian If <code>true</code>, assume the raw audio in byte order is little
     *                     endian.  Default is true if you use <code>BurstFileRecorderSource(AudioType, InputStream)</code>
     */
    public BurstFileRecorderSource(AudioType audioType, InputStream is, boolean littleEndian) {
        // The String cast selects the path constructor; the stream is assigned afterwards, so
        // startRecordingInternal sees a non-null inputStream and skips opening anything.
        this(audioType, (String) null, littleEndian);
        this.inputStream = is;
    }

    /**
     * Constructs a new <code>BurstFileRecorderSource</code> with the specified parameters
     *
     * @param audioType
     *            The type of audio to read from the resource file
     * @param resourceId
     *            The resource id of the file from which to read the audio
     * @param resourceProvider
     *            used to read the specified resource file
     */
    public BurstFileRecorderSource(AudioType audioType, int resourceId, AppContext resourceProvider) {
        super(audioType, null, null);
        Preconditions.checkNotNull("audioType", audioType);
        // Always passes in this class because isCodecSupported returns true; a subclass overriding
        // it can narrow the accepted types.
        Preconditions.checkArgument("audioType", "a type supported by this player", this.isCodecSupported(audioType));
        Preconditions.checkNotNull("NMTContext", resourceProvider);
        this.fileAudioType = audioType;

        this.resourceId = resourceId;

        this.resourceProvider = resourceProvider;
        filePath = null;
        // Resource input has no byte-order option and is always decoded as little endian.
        this.littleEndian = true;

        fileChunks = new LinkedBlockingQueue<AudioChunk>();
        finished = false;
        this.assetOpener = null;
    }

    /**
     * Returns null instead of blocking when nothing is queued, so callers must handle a null
     * chunk.
     */
    protected AudioChunk getAudioChunk() {
        AudioChunk audioChunk = null;
        if (fileChunks.size() > 0) {

            audioChunk = fileChunks.poll();
        }
        return audioChunk;
    }

    public AudioType getAudioType() {
        return fileAudioType;
    }


    public boolean isActive() {
        boolean isActive = true;

        if (finished && (fileChunks.size() <= 0)) {
            isActive = false;
        }
        return isActive;
    }

    @Override
    public int getChunksAvailable() {
        return fileChunks.size();
    }

    /**
     * Close failures are swallowed and finished is set regardless, so the source still winds down
     * after a bad close.
     */
    private void finish() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                // ignore close failures
            }
        }

        if (resourceStream != null) {
            resourceStream.close();
        }
        finished = true;
    }

    protected boolean isCodecSupported(AudioType codec) {
        return true;
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        handleStarted();
        int readSize = -1;
        byte[] readBuffer = null;
        int timeProgression = 0;
        int timeProgressionCount = 0;

        // A stream supplied to the constructor is used as is; no path or resource is consulted.
        if (inputStream == null) {
            boolean isAbsolutePath = false;
            if (filePath != null) {
                File file = new File(filePath);
                isAbsolutePath = file.isAbsolute();
            }

            try {
                if (filePath != null) {
                    if (assetOpener != null && !isAbsolutePath) {
                        inputStream = assetOpener.openInput(filePath);
                    } else {
                        inputStream = new FileInputStream(new File(filePath));
                    }
                } else if (resourceId != -1 && resourceProvider != null) {
                    resourceStream = resourceProvider.openAssetAt(resourceId);
                    if (resourceStream != null) {
                        inputStream = resourceStream.openStream();
                    } else {
                        // This exception is not caught by the FileNotFoundException handler below,
                        // so it propagates out of startRecordingInternal.
                        throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
                    }
                } else {
                    // With neither a path nor a usable resource, nothing is read, but the
                    // new-audio and closed notifications at the end still fire.
                    Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
                    inputStream = null;
                }
            } catch (FileNotFoundException e) {
                Logger.error(this, "prepareAudioChunks() FileNotFoundException!!!");
                inputStream = null;
            }
        }

        if (inputStream != null) {
            // bytes to read per chunk and the time step in milliseconds between raw chunks
            if (fileAudioType.encoding == AudioType.Encoding.PCM_16) {
                if (fileAudioType.frequency == 8000) {
                    readSize = 6400;
                    timeProgression = 400;
                } else if (fileAudioType.frequency == 11025) {
                    readSize = 8820;
                    timeProgression = 400;
                } else if (fileAudioType.frequency == 16000) {
                    readSize = 12800;
                    timeProgression = 400;
                } else if (fileAudioType.frequency == 22050) {
                    readSize = 17640;
                    timeProgression = 400;
                } else if (fileAudioType.frequency == 44100) {
                    readSize = 35280;
                    timeProgression = 400;
                } else if (fileAudioType.frequency == 48000) {
                    readSize = 38400;
                    timeProgression = 400;
                }
            } else if (fileAudioType.encoding == AudioType.Encoding.ULAW) {
                // For the non-PCM encodings below, chunk sizes are fixed byte counts;
                // timeProgression is set for them but only PCM chunks use it for timestamps.
                readSize = 3200;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.GSM_FR) {
                readSize = 650;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR0) {
                readSize = 260;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR1) {
                readSize = 280;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR2) {
                readSize = 320;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR3) {
                readSize = 360;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR4) {
                readSize = 400;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR5) {
                readSize = 420;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR6) {
                readSize = 540;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.AMR7) {
                readSize = 640;
                timeProgression = 400;
            } else if (fileAudioType.encoding == AudioType.Encoding.MP3_128KBPS) {
                // The frame reader is created once and wraps the same stream; readSize starts as
                // the size of the first frame.
                if (mp3Decoder == null) {
                    mp3Decoder = new Mp3FrameReader(inputStream);
                    mp3Decoder.init();
                }
                readSize = mp3Decoder.getNextFrameSize();
            }
            if (readSize > 0) {
                readBuffer = new byte[readSize];
            }
            boolean allDone = false;
            // SPEEX and OPUS need no preset buffer because each frame's size is read from its own
            // prefix; any other type without a size stops here.
            if (readBuffer == null && fileAudioType.encoding != AudioType.Encoding.SPEEX
                    && fileAudioType.encoding != AudioType.Encoding.OPUS) {
                Logger.error(this, "prepareAudioChunks() no chunk size for audio type " + fileAudioType);
                allDone = true;
                finish();
            }

            while (!allDone) {
                int readCount = -1;
                if (fileAudioType.encoding == AudioType.Encoding.SPEEX || fileAudioType.encoding == AudioType.Encoding.OPUS) {
                    // Each frame is preceded by its length, stored 7 bits per byte, with bit 7 set
                    // on every byte except the last one.
                    int seekIndex = 0;
                    byte[] buffer = new byte[1];
                    int speexBufferLen = 0;
                    boolean hasBit7 = true;
                    do {
                        try {
                            seekIndex = inputStream.read(buffer);
                        } catch (IOException e) {
                            Logger.error(this, "prepareAudioChunks() reading header _fis.read() threw " + e + "!!!");
                            seekIndex = 0;
                        }

                        // A read returning -1 or 0 bytes, or an IOException (mapped to 0), ends
                        // the input in the middle of a length prefix.
                        if (seekIndex != buffer.length) {
                            Logger.debug(this, "allDone 1");
                            allDone = true;
                            hasBit7 = false;
                            finish();
                        } else {
                            // Example: prefix bytes 0x81 0x05 give 1 after the first byte (bit 7
                            // set, so continue), then (1 << 7) | 5 = 133, and bit 7 is clear, so a
                            // 133-byte frame follows.
                            speexBufferLen = (speexBufferLen << (7)) | (0x7f & buffer[0]);
                            hasBit7 = (0x80 & buffer[0]) != 0;
                        }
                    }
                    while (hasBit7);

                    if (allDone) {
                        break;
                    }
                    // A decoded length of zero is treated as corrupt input and ends reading.
                    if (speexBufferLen > 0) {
                        readBuffer = new byte[speexBufferLen];
                    } else {
                        Logger.error(this, "prepareAudioChunks() Read file length error: speexBufferLen =" + speexBufferLen);
                        allDone = true;
                        finish();
                        break;
                    }
                }

                if (fileAudioType.encoding == AudioType.Encoding.MP3_128KBPS) {
                    // MP3 frames may differ in size, so the buffer is reallocated whenever the
                    // next frame's size changes; a non-positive size sets readCount to -1 and ends
                    // the loop.
                    int chunkSize = mp3Decoder.getNextFrameSize();
                    readCount = -1;
                    if (chunkSize > 0) {
                        if (readBuffer.length != chunkSize) {
                            readBuffer = new byte[chunkSize];
                        }
                        readCount = mp3Decoder.readFrame(readBuffer);
                    }
                } else {
                    try {
                        // The read may return fewer bytes than requested; the short chunk is kept
                        // as is.
                        readCount = inputStream.read(readBuffer, 0, readBuffer.length);
                    } catch (IOException e) {
                        Logger.error(this, "prepareAudioChunks() _fis.read() threw " + e + "!!!");
                        // An IOException is treated as end of input.
                        readCount = -1;
                    }
                }

                // A readCount of 0 neither ends the loop nor queues a chunk; only -1 stops
                // reading.
                if (readCount == -1) {
                    allDone = true;
                }
                if (readCount > 0) {
                    AudioChunk ac = null;
                    if (fileAudioType.encoding == AudioType.Encoding.PCM_16) {
                        // An odd trailing byte is dropped: readCount 5 yields 2 shorts, since the
                        // loop stops at i = 4.
                        short[] shorts = new short[readCount / 2];
                        for (int i = 0; i < readCount - 1; i += 2) {
                            if (littleEndian) {
                                // Little-endian example: bytes 0x34, 0x12 combine to 0x1234; the
                                // masks stop sign extension of the low byte from overwriting the
                                // high byte.
                                shorts[i / 2] = (short) (((readBuffer[i + 1] << 8) & 0xFF00) | (readBuffer[i] & 0xFF));
                            } else {
                                shorts[i / 2] = (short) (((readBuffer[i] << 8) & 0xFF00) | (readBuffer[i + 1] & 0xFF));
                            }
                        }
                        // Timestamps advance by 400 ms per chunk regardless of its length: the
                        // third PCM chunk gets 800.
                        ac = new AudioChunk(fileAudioType, shorts, timeProgression * (timeProgressionCount++));
                    } else {
                        int readSizeFinal = readCount;
                        // The bytes are copied because readBuffer is reused by the next iteration
                        // for fixed-size and MP3 reads.
                        byte[] final_bytes = new byte[readSizeFinal];
                        System.arraycopy(readBuffer, 0, final_bytes, 0, readSizeFinal);
                        // Every non-PCM chunk gets the same value, 100, as its third argument,
                        // unlike the increasing PCM timestamps.
                        ac = new AudioChunk(fileAudioType, final_bytes, 100);
                    }

                    fileChunks.add(ac);
                }

                if (allDone) {
                    // Closes the stream once end of input is reached; the SPEEX/OPUS error paths
                    // call finish themselves and break out before this point.
                    finish();
                }
            }
        }
        // Sinks are notified only after the whole input is queued, and this happens even when no
        // stream could be opened.
        handleNewAudio(null);
        handleSourceClosed();
        return true;
    }

    /**
     * Nothing to stop: all reading has already completed inside startRecordingInternal.
     */
    @Override
    protected void stopRecordingInternal() {

    }

    @Override
    protected void onSinkConnected(AudioSink<AudioChunk> sink) {
        super.onSinkConnected(sink);
        // A sink connecting after the burst read would otherwise miss the earlier notification, so
        // it is told directly that queued chunks are waiting.
        if (!this.isEmpty()) {
            sink.chunksAvailable(this);
        }
    }

}
