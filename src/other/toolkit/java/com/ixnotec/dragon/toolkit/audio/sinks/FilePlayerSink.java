/*
 * Writes incoming audio chunks to a file. A relative name is opened through the FileManager when
 * one is given; otherwise the name is used as a plain path. PCM_16 samples are serialized to bytes
 * in the chosen byte order. Each SPEEX frame is prefixed with a variable-length size, and other
 * encodings are written as received. The finished flag stops all writing after an open failure, a
 * write error or the end of input, and it makes closeFile close the stream and report stopped only
 * once.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * FilePlayerSink saves incoming audio to a file.
 */
public class FilePlayerSink extends PlayerSink {
    
    /**
     * Set at start; it chooses how each chunk is serialized and framed.
     */
    private AudioType audioType;
    private FileOutputStream outputStream = null;
    private String fileName;
    /**
     * Affects PCM_16 output only.
     */
    private boolean littleEndian;
    /**
     * Once true, new chunks are ignored and closeFile returns at once.
     */
    private boolean finished = false;
    /**
     * Null for the two shorter constructors, so they always open the name as a plain path.
     */
    private final FileManager fileManager;
    
    /**
     * Creates a FilePlayerSink instance that writes the audio to a file.
     */
    public FilePlayerSink(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian, Handler handler) {
        super(audioType, handler);
        this.fileName = fileName;
        this.littleEndian = littleEndian;
        this.fileManager = fileManager;
    }
    
    /**
     * Creates a FilePlayerSink instance that records the audio. 
     */
    public FilePlayerSink(AudioType audioType, String fileName, boolean littleEndian) {
        this(audioType, fileName, null, littleEndian, null);
    }
    
    /**
     * Operates the same as {@link #FilePlayerSink(AudioType, String, boolean)}, but defaults 
     * to little-endian recording.
     * 
     * @see #FilePlayerSink(AudioType, String, boolean)
     */
    public FilePlayerSink(AudioType audioType, String fileName) {
        this(audioType, fileName, null, true, null);
    }
    
    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        this.audioType = audioType;

        File fileToOpen = new File(fileName);
        boolean isAbsolute = fileToOpen.isAbsolute();

        // An absolute path bypasses the manager even when one is present.
        if ((this.fileManager != null) && !isAbsolute) {
            this.outputStream = this.fileManager.openFileForWriting(this.fileName);
            if (this.outputStream == null) {
                // Marked finished so later chunks are dropped and closeFile never touches the null
                // stream; handleStopped is not called on this path.
                this.finished = true;
                return false;
            }
        } else {
            try {
                this.outputStream = new FileOutputStream(new File(this.fileName));
            } catch (FileNotFoundException e) {
                this.finished = true;
                return false;
            }
        }

        // Start is reported and audio requested only after the file is open.
        handleStarted();
        handleAudioNeeded(1000);
        return true;
    }
    
    @Override
    protected void stopPlayingInternal() {
        closeFile();
    }
    
    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        if (finished) {
            return;
        }
        
        handleAudioNeeded(1000);
        for (AudioChunk c: chunks) {
            byte[] buffer = null;
            if (audioType.encoding == AudioType.Encoding.PCM_16) {
                short[] audio = c.audioShorts;
                // Each 16-bit sample becomes two bytes, so the buffer is twice the sample count.
                buffer = new byte[audio.length*2];
                for(int i = 0;i < audio.length; ++i){ 
                    short sample = audio[i];
                    if (this.littleEndian) {
                        // Example: sample 0x1234 gives bytes 0x34, 0x12 here and 0x12, 0x34 in the
                        // big-endian branch; the byte casts keep only the low 8 bits, so negative
                        // samples need no masking.
                        buffer[i*2]   = (byte) sample;   // 8 low bits
                        buffer[i*2+1] = (byte)(sample >> 8);   // 8 high bits 
                    } else {
                        buffer[i*2+1] = (byte) sample;   // 8 low bits 
                        buffer[i*2]   = (byte)(sample >> 8);   // 8 high bits 
                    }
                }    
            }
            else {
                // Non-PCM chunks are written from their byte array unchanged.
                buffer = c.audioBytes;
            }
            
            try {
                // Example: a 300-byte frame needs two length bytes, since 300 >> 7 is 2, giving
                // 0x82, and 300 & 0x7f is 44, giving 0x2C; a reader adds 7 bits per byte until it
                // finds a byte whose high bit is clear.
                if (audioType.encoding == AudioType.Encoding.SPEEX) {
                    // Each encoded frame is preceded by its length, written as
                    // 1 to 4 bytes of 7 bits each, most significant first.
                    // Every byte but the last has the high bit set.
                    if (buffer.length < 128) {
                        // 1 byte - set high bit to 0
                        outputStream.write(buffer.length & 0x7f);
                    }
                    else if (buffer.length < 16384) {
                        // 2 bytes
                        outputStream.write(((buffer.length >> 7) & 0x7f) | 0x80);
                        outputStream.write(buffer.length & 0x7f);
                    }
                    else if (buffer.length < 2097152) {
                        // 3 bytes
                        outputStream.write(((buffer.length >> 14) & 0x7f) | 0x80);
                        outputStream.write(((buffer.length >> 7) & 0x7f) | 0x80);
                        outputStream.write(buffer.length & 0x7f);
                    }
                    else if (buffer.length < 268435456) {
                        // 4 bytes
                        outputStream.write(((buffer.length >> 21) & 0x7f) | 0x80);
                        outputStream.write(((buffer.length >> 14) & 0x7f) | 0x80);
                        outputStream.write(((buffer.length >> 7) & 0x7f) | 0x80);
                        outputStream.write(buffer.length & 0x7f);
                    }
                    else {
                        // we don't support buffer sizes of this size or larger
                        Logger.error(this, "chunksAvailableInternal() buffer size is too big!!!");
                        // Frames of 2^28 bytes or more end the recording; the rest of the batch is
                        // dropped.
                        closeFile();
                        return;   // exit early
                    }
                }
            
                outputStream.write(buffer);
            } catch (IOException e) {
                Logger.error(this, "chunksAvailableInternal() exception thrown!!!");
                // Any write error closes the file and marks it finished, so the rest of this batch
                // and all later batches are ignored.
                closeFile();
                return;
            }
        }
    }
    
    @Override
    protected void noNewChunksInternal() {
        // The end of input closes the file and reports stopped.
        closeFile();
    }
    
    private void closeFile() {
        // Stop, end of input and write errors can each reach here, and this check makes the second
        // and later calls do nothing.
        if (finished) {
            return;
        }

        try {
            // A failure while closing is ignored; the sink is still marked finished and reports
            // stopped.
            outputStream.close();
        }
        catch (IOException e) {
            // Nothing here
        }
        
        this.finished = true;
        handleStopped();
    }
    
    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Every type is accepted; encodings other than PCM_16 and SPEEX are written as raw bytes.
        return true;
    }
}
