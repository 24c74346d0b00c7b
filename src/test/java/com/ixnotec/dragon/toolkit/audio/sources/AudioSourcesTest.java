/*
 * Exercises the audio sources under Robolectric: microphone recorders fed through the shadowed
 * AudioRecord, burst and streaming file readers, a buffer source fed by pushAudio, and a queue
 * that plays several sources in turn. Each test connects a CollectingSink to a source, starts it,
 * then waits with waitUntil or idle until chunks arrive or the sink closes. It then checks the
 * samples, chunk sizes, timestamps and listener flags. The microphone helper installs a capture
 * source that the @After hook removes again, and file audio is built in memory and written into a
 * TemporaryFolder in the byte order each test expects.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.idle;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.ramp;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioTestSupport.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class AudioSourcesTest {

    /**
     * Gives each test its own directory, removed after the test, for the PCM files written by
     * writeFile.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearMicrophone() {
        // Removes the provider installed by microphone(), so a later test cannot read samples from
        // this test's microphone.
        ShadowAudioRecord.clearSource();
    }

    /** Records started/stopped/error calls. */
    static class RecordingListener<T extends AbstractAudioChunk> implements RecorderSource.Listener<T> {
        boolean started;
        boolean stopped;
        boolean error;

        @Override
        public void onStarted(RecorderSource<T> source) {
            started = true;
        }

        @Override
        public void onStopped(RecorderSource<T> source) {
            stopped = true;
        }

        @Override
        public void onError(RecorderSource<T> source) {
            error = true;
        }
    }

    /** Microphone whose sample i is f(i), as many as asked for. */
    private static void microphone(final IntUnaryOperator f) {
        final int[] next = new int[1];
        final ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) f.applyAsInt(next[0]++);
                }
                return size;
            }
        };
        // The lambda ignores the record it is given, so every AudioRecord created during the test
        // shares the one counter.
        ShadowAudioRecord.setSourceProvider(record -> mic);
    }

    private static File writeFile(File f, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /**
     * Low byte first: 0x1234 becomes 0x34, 0x12, and -2 becomes 0xFE, 0xFF, because each cast to
     * byte keeps only the low eight bits.
     */
    private static byte[] littleEndian(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    @Test
    public void microphoneRecordsMonoChunksInOrder() {
        // Wrapping at 3000 keeps every value inside the short range, so the cast in the microphone
        // never changes a sample.
        microphone(i -> i % 3000);
        MicrophoneRecorderSource source = new MicrophoneRecorderSource(AudioType.PCM_16k);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        RecordingListener<AudioChunk> listener = new RecordingListener<AudioChunk>();

        source.startRecording(listener);
        // Three chunks are needed so that the timestamp check below crosses at least two chunk
        // boundaries.
        waitUntil(() -> sink.chunks.size() >= 3);
        source.stopRecording();
        // Sink closing and onStopped are separate signals, so the test waits for both before
        // checking the state.
        waitUntil(() -> sink.closed && listener.stopped);

        assertTrue(listener.started);
        assertFalse(listener.error);
        assertFalse(source.isActive());
        short[] all = sink.samples();
        // Indexes run over all chunks joined together, so a dropped or repeated read would shift
        // every later sample.
        for (int i = 0; i < all.length; i++) {
            assertEquals(i % 3000, all[i]);
        }
        // 20 ms reads at 16 kHz, stamped back to back.
        for (int i = 0; i < sink.chunks.size(); i++) {
            // 16000 samples a second times 0.020 s gives 320 samples a chunk.
            assertEquals(320, sink.chunks.get(i).audioShorts.length);
            if (i > 0) {
                // Each chunk starts exactly where the previous one ended, so there is no gap or
                // overlap in time.
                assertEquals(sink.chunks.get(i - 1).audioEndTimestamp, sink.chunks.get(i).audioTimestamp);
            }
        }
    }

    @Test
    public void stereoMicrophoneGivesPlanarChannels() {
        // Interleaved left, right: left counts up, right down.
        microphone(i -> i % 2 == 0 ? i / 2 : -(i / 2));
        // 400 ms buffer, 10 ms reads.
        StereoMicrophoneRecorderSource source = new StereoMicrophoneRecorderSource(400, AudioType.PCM_16k, 10, null);
        CollectingSink<MultiChannelAudioChunk> sink = new CollectingSink<MultiChannelAudioChunk>();
        sink.connectAudioSource(source);

        source.startRecording();
        waitUntil(() -> sink.chunks.size() >= 2);
        source.stopRecording();
        waitUntil(() -> sink.closed);

        // frame keeps counting across chunks, so de-interleaving is checked to continue across
        // chunk boundaries.
        int frame = 0;
        for (MultiChannelAudioChunk chunk : sink.chunks) {
            assertEquals(2, chunk.channelCount);
            assertEquals(10, chunk.audioDuration);
            short[] left = chunk.getSingleChannelChunk(0).audioShorts;
            short[] right = chunk.getSingleChannelChunk(1).audioShorts;
            // A 10 ms read at 16 kHz holds 160 frames, so each planar channel has 160 samples.
            assertEquals(160, left.length);
            for (int i = 0; i < left.length; i++, frame++) {
                assertEquals(frame, left[i]);
                assertEquals(-frame, right[i]);
            }
        }
    }

    @Test
    public void startingARecordingTwiceIsRefused() {
        RecorderSourceImpersonator source = new RecorderSourceImpersonator(AudioType.PCM_16k);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        RecordingListener<AudioChunk> listener = new RecordingListener<AudioChunk>();
        source.startRecording(listener);
        try {
            // The no-argument overload is refused too while the first recording is active, with an
            // IllegalStateException.
            source.startRecording();
            fail("second start accepted");
        } catch (IllegalStateException expected) {
        }
        // The impersonator gives 320 samples of silence every 100 ms until stopped.
        waitUntil(() -> sink.chunks.size() >= 2);
        assertTrue(listener.started);
        source.stopRecording();
        waitUntil(() -> sink.closed && listener.stopped);
        for (AudioChunk c : sink.chunks) {
            // new short[320] is all zeros, matching the silence the impersonator produces.
            assertArrayEquals(new short[320], c.audioShorts);
        }
    }

    @Test
    public void burstFileReadsBigEndianPcmInFourHundredMsBlocks() throws IOException {
        // The samples are written high byte first, which is big-endian order, and the source must
        // give them back unchanged.
        short[] samples = ramp(8000, -4000);
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) (samples[i] >> 8);
            bytes[2 * i + 1] = (byte) samples[i];
        }
        File file = writeFile(folder.newFile("a.pcm"), bytes);
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_16k, file.getAbsolutePath(), false);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        RecordingListener<AudioChunk> listener = new RecordingListener<AudioChunk>();

        source.startRecording(listener);
        waitUntil(() -> sink.closed && listener.stopped);

        assertArrayEquals(samples, sink.samples());
        // 400 ms at 16 kHz is 6400 samples, so the 8000 samples split into 6400 and a final 1600.
        assertEquals(2, sink.chunks.size());
        assertEquals(6400, sink.chunks.get(0).audioShorts.length);
        // The second block starts right after the first one's 400 ms.
        assertEquals(400, sink.chunks.get(1).audioTimestamp);
    }

    @Test
    public void burstFileSplitsLengthPrefixedFrames() {
        // Frames of 3 and 130 bytes; 130 needs a two-byte length (0x81 0x02).
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        out.write(new byte[] {1, 2, 3}, 0, 3);
        // With the top bit of 0x81 marking that another length byte follows, the length is 1 × 128
        // + 2 = 130.
        out.write(0x81);
        out.write(0x02);
        byte[] big = new byte[130];
        Arrays.fill(big, (byte) 7);
        out.write(big, 0, big.length);
        // For this encoding the source is expected to cut the stream at the length prefixes; each
        // chunk's audioBytes holds one frame without its prefix.
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.SPEEX_WB, new ByteArrayInputStream(out.toByteArray()));
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);

        source.startRecording();
        waitUntil(() -> sink.closed);

        assertEquals(2, sink.chunks.size());
        assertArrayEquals(new byte[] {1, 2, 3}, sink.chunks.get(0).audioBytes);
        assertArrayEquals(big, sink.chunks.get(1).audioBytes);
    }

    @Test
    public void burstFileSplitsMp3Frames() {
        // An ID3v2 tag of 5 bytes, then two MPEG 1 Layer III frames at 128 kbit/s, 44.1 kHz: 417
        // bytes each, the second padded to 418.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten header bytes, the last four giving a tag size of 5, followed by five tag bytes:
        // fifteen bytes in all.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 5, 9, 9, 9, 9, 9}, 0, 15);
        byte[] f1 = new byte[417];
        byte[] f2 = new byte[418];
        byte[][] frames = {f1, f2};
        for (byte[] f : frames) {
            // 0xFF 0xFB is the MPEG-1 Layer III frame sync. In the third header byte, 0x90 selects
            // 128 kbit/s at 44.1 kHz, and 0x92 also sets the padding bit. 144 × 128000 / 44100
            // rounds down to 417 bytes, and padding adds one byte to give 418.
            f[0] = (byte) 0xFF;
            f[1] = (byte) 0xFB;
            // Reference comparison picks out the second array, the only one given padding.
            f[2] = (byte) (f == f2 ? 0x92 : 0x90);
            out.write(f, 0, f.length);
        }
        BurstFileRecorderSource source = new BurstFileRecorderSource(new AudioType(AudioType.Encoding.MP3_128KBPS, 44100),
                new ByteArrayInputStream(out.toByteArray()));
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);

        source.startRecording();
        waitUntil(() -> sink.closed);

        assertEquals(2, sink.chunks.size());
        // The ID3 tag appears in no chunk; each chunk is exactly one frame.
        assertArrayEquals(f1, sink.chunks.get(0).audioBytes);
        assertArrayEquals(f2, sink.chunks.get(1).audioBytes);
    }

    @Test
    public void burstFileWithAMissingFileClosesEmpty() {
        // A path that cannot be opened must not throw here; the recording ends with no chunks and
        // still reports onStopped.
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_16k, "/no/such/file.pcm");
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        RecordingListener<AudioChunk> listener = new RecordingListener<AudioChunk>();
        source.startRecording(listener);
        waitUntil(() -> sink.closed);
        assertTrue(sink.chunks.isEmpty());
        assertTrue(listener.stopped);
    }

    @Test
    public void burstFileEndsWhenItsStreamFailsToRead() {
        // Every read fails, so the source must end the recording and close the sink without
        // delivering any chunk.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_16k, broken);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        source.startRecording();
        waitUntil(() -> sink.closed);
        assertTrue(sink.chunks.isEmpty());
    }

    @Test
    public void streamingFileDeliversChunksAtTheInterval() throws IOException {
        short[] samples = ramp(800, 100);
        File file = writeFile(folder.newFile("s.pcm"), littleEndian(samples));
        StreamingFileRecorderSource source = new StreamingFileRecorderSource(AudioType.PCM_16k, 20, file.getAbsolutePath(), true);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        RecordingListener<AudioChunk> listener = new RecordingListener<AudioChunk>();

        source.startRecording(listener);
        waitUntil(() -> sink.closed);

        assertTrue(listener.started);
        assertArrayEquals(samples, sink.samples());
        // 20 ms = 320 samples a read: 320, 320, 160.
        assertEquals(3, sink.chunks.size());
        // The third chunk starts after two 20 ms reads, at 40 ms.
        assertEquals(40, sink.chunks.get(2).audioTimestamp);
    }

    @Test
    public void streamingFileReadsPcmAtAnUnlistedRate() throws IOException {
        short[] samples = ramp(500, 100);
        File file = writeFile(folder.newFile("r.pcm"), littleEndian(samples));
        // 12000 Hz is built with the constructor rather than taken from a predefined constant;
        // only the samples are compared, so all 500 must come back in order whatever the read
        // sizes.
        AudioType pcm12k = new AudioType(AudioType.Encoding.PCM_16, 12000);
        StreamingFileRecorderSource source = new StreamingFileRecorderSource(pcm12k, 20, file.getAbsolutePath(), true);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);

        source.startRecording();
        waitUntil(() -> sink.closed);

        assertArrayEquals(samples, sink.samples());
    }

    @Test
    public void streamingBufferHoldsPushedAudioUntilStarted() {
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(source);
        // Audio is pushed once as a chunk and once as raw little-endian bytes before start; both
        // must be held back.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(160, 0)));
        source.pushAudio(littleEndian(ramp(160, 160)));
        // idle runs pending work, so any early delivery would show up before the emptiness check.
        idle();
        assertTrue(sink.chunks.isEmpty());

        source.start(null);
        idle();
        assertEquals(2, sink.chunks.size());
        // The byte push of 160 samples becomes a chunk of 160 / 16000 s = 10 ms.
        assertEquals(10, sink.chunks.get(1).audioDuration);
        source.stop();
        idle();
        assertTrue(sink.closed);
        // Output keeps push order: 0..159 from the chunk, then 160..319 from the bytes.
        assertArrayEquals(ramp(320, 0), sink.samples());

        // A chunk must carry the source's own type, and stop needs a start.
        try {
            source.pushAudio(new AudioChunk(new AudioType(AudioType.Encoding.PCM_16, 16000), new short[10]));
            fail("chunk of another type instance accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            source.stop();
            fail("stop without start accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void queuingSourcePlaysQueuedSourcesInOrder() {
        QueuingAudioSource<AudioChunk> queue = new QueuingAudioSource<AudioChunk>(AudioType.PCM_16k, true);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(queue);
        final List<Integer> remaining = new ArrayList<Integer>();
        // The listener receives the source and a count of queued sources; here it only records the
        // count.
        QueuingAudioSource.Listener listener = (AudioSource<? extends AbstractAudioChunk> s, int left) -> remaining.add(left);

        List<StreamingBufferAudioSource<AudioChunk>> sources = new ArrayList<StreamingBufferAudioSource<AudioChunk>>();
        for (int k = 0; k < 2; k++) {
            StreamingBufferAudioSource<AudioChunk> s = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
            // Each buffer is started and given 100 samples before it is queued, with values
            // continuing across sources (0..99, then 100..199).
            s.start(null);
            idle();
            s.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(100, k * 100)));
            sources.add(s);
            queue.queue(s, listener);
        }
        // The second source stops first, yet output keeps queue order because the queue plays its
        // sources one after another.
        sources.get(1).stop();
        sources.get(0).stop();
        waitUntil(() -> sink.closed);

        assertArrayEquals(ramp(200, 0), sink.samples());
        // One call per queued source in queue order, reporting 1 and then 0.
        assertEquals(Arrays.asList(1, 0), remaining);
        // Once every queued source has ended, the queue is inactive and closes the sink, and
        // queuing more is refused.
        assertFalse(queue.isActive());
        try {
            queue.queue(new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null));
            fail("queued after stop");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void queuingSourcePlaysAudioThatWaitedForItsTurn() {
        QueuingAudioSource<AudioChunk> queue = new QueuingAudioSource<AudioChunk>(AudioType.PCM_16k, true);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(queue);
        List<StreamingBufferAudioSource<AudioChunk>> sources = new ArrayList<StreamingBufferAudioSource<AudioChunk>>();
        for (int k = 0; k < 2; k++) {
            StreamingBufferAudioSource<AudioChunk> s = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
            s.start(null);
            idle();
            s.pushAudio(new AudioChunk(AudioType.PCM_16k, ramp(100, k * 100)));
            idle();
            queue.queue(s);
            sources.add(s);
        }
        // The second source's audio is all pushed before its turn; it stops only after the first.
        sources.get(0).stop();
        idle();
        sources.get(1).stop();
        waitUntil(() -> sink.closed);
        assertArrayEquals(ramp(200, 0), sink.samples());
    }

    @Test(expected = IllegalArgumentException.class)
    public void queuingSourceRefusesAnotherAudioType() {
        QueuingAudioSource<AudioChunk> queue = new QueuingAudioSource<AudioChunk>(AudioType.PCM_16k, false);
        // The buffer's SPEEX_WB type differs from the queue's PCM_16k, so queue() throws
        // IllegalArgumentException at once.
        queue.queue(new StreamingBufferAudioSource<AudioChunk>(AudioType.SPEEX_WB, null));
    }
}
