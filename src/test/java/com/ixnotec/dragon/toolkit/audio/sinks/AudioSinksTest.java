/*
 * Checks the player sinks FilePlayerSink and SpeakerPlayerSink. Each test connects a sink to a
 * source and starts it with an Events listener. It then checks both the started and stopped calls
 * and the bytes that reach a file, a stream or ShadowAudioTrack. One test writes Speex frames with
 * length prefixes and reads them back through BurstFileRecorderSource and a decoder. Two tests
 * cover the order of start and end: one source ends before its player starts, and one player
 * starts before its source.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.idle;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.ramp;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.startedSource;
import static com.ixnotec.dragon.toolkit.audio.AudioTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestSupport.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioSinksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetTrack() {
        // Clears ShadowAudioTrack's shared state, including added data listeners, so one test's
        // audio does not reach another's.
        ShadowAudioTrack.resetTest();
    }

    /** Notes the listener calls. */
    static class Events implements PlayerSink.Listener {
        /**
         * The calls are kept in order, so both their sequence and their count can be compared.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onStarted(PlayerSink sink) {
            calls.add("started");
        }

        @Override
        public void onStopped(PlayerSink sink) {
            calls.add("stopped");
        }
    }

    @Test
    public void filePlayerSinkWritesThePcmOfItsSource() throws IOException {
        File file = new File(folder.getRoot(), "out.pcm");
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        // The expected bytes show that false here writes each sample high byte first; with true,
        // as in a later test, the low byte comes first.
        FilePlayerSink sink = new FilePlayerSink(AudioType.PCM_16k, file.getAbsolutePath(), false);
        sink.connectAudioSource(source);
        Events events = new Events();
        sink.startPlaying(events);
        // 0x1234 is written as 12 34 and -2 as FF FE; the next chunk's 7 becomes 00 07.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[] {0x1234, -2}));
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[] {7}));
        source.stop();
        idle();

        assertEquals(List.of("started", "stopped"), events.calls);
        // Big endian, as asked.
        assertArrayEquals(new byte[] {0x12, 0x34, (byte) 0xFF, (byte) 0xFE, 0, 7}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void filePlayerSinkFramesSpeexThatBurstFileReadsBack() {
        // Microphone-like PCM, encoded, written with length prefixes to a stream...
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        // PCM is encoded to SPEEX_WB before it reaches the sink.
        SpeexEncoderPipe encoder = new SpeexEncoderPipe();
        encoder.connectAudioSource(source);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This sink writes to the stream instead of a file path, framing each encoded chunk with a
        // length prefix.
        FilePlayerSink sink = new FilePlayerSink(AudioType.SPEEX_WB, out);
        sink.connectAudioSource(encoder);
        Events events = new Events();
        sink.startPlaying(events);
        // ramp(640, -320) runs from -320 to 319, two 20 ms frames that cross zero.
        short[] samples = ramp(640, -320);
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, samples));
        source.stop();
        idle();
        assertEquals(List.of("started", "stopped"), events.calls);
        byte[] written = out.toByteArray();
        // Two 320-byte frames, each after the length 320 = 0x82 0x40.
        assertEquals(2 * (2 + 320), written.length);
        // With 2 × (2 + 320) = 644 bytes, the first frame's prefix starts the stream.
        assertEquals((byte) 0x82, written[0]);
        assertEquals(0x40, written[1]);

        // ...and read back from it and decoded.
        BurstFileRecorderSource reader = new BurstFileRecorderSource(AudioType.SPEEX_WB, new ByteArrayInputStream(written));
        // The reader parses the same bytes and hands frames to the decoder, which turns them back
        // into PCM.
        SpeexDecoderPipe decoder = new SpeexDecoderPipe();
        decoder.connectAudioSource(reader);
        CollectingSink<AudioChunk> pcm = new CollectingSink<AudioChunk>();
        pcm.connectAudioSource(decoder);
        reader.startRecording();
        waitUntil(() -> pcm.closed);
        short[] back = pcm.samples();
        assertEquals(samples.length, back.length);
        for (int i = 0; i < samples.length; i++) {
            // The tolerance grows with the sample's size: 4 + |s| / 8, so at -320 it is 44.
            assertEquals(samples[i], back[i], 4 + Math.abs(samples[i]) / 8);
        }
    }

    @Test
    public void filePlayerSinkThatCannotOpenItsFileStops() {
        // The no/dir folders do not exist, so the file cannot be opened.
        FilePlayerSink sink = new FilePlayerSink(AudioType.PCM_16k, new File(folder.getRoot(), "no/dir/x.pcm").getAbsolutePath());
        Events events = new Events();
        sink.startPlaying(events);
        idle();
        // A failed open reports only stopped, never started.
        assertEquals(List.of("stopped"), events.calls);
    }

    @Test
    public void playerSinkTakesNothingBeforeItHasStarted() throws IOException {
        // The source ended before the player starts (TTS made first): no chunk is handed on before the file is open.
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        // The source is filled and stopped before the sink connects.
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[] {1, 2}));
        source.stop();
        idle();
        File file = new File(folder.getRoot(), "late.pcm");
        FilePlayerSink sink = new FilePlayerSink(AudioType.PCM_16k, file.getAbsolutePath(), true);
        sink.connectAudioSource(source);
        Events events = new Events();
        sink.startPlaying(events);
        idle();
        assertEquals(List.of("started", "stopped"), events.calls);
        // With true each sample is written low byte first: 1 becomes 01 00.
        assertArrayEquals(new byte[] {1, 0, 2, 0}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void playerSinkWaitsForASourceThatHasNotStarted() {
        // Audio.save's order: the player starts before its source; a source not yet started has not ended.
        StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        // The source is created but not started.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FilePlayerSink sink = new FilePlayerSink(AudioType.PCM_16k, out, true);
        sink.connectAudioSource(source);
        Events events = new Events();
        sink.startPlaying(events);
        idle();
        // The player has started and keeps waiting, because a source that has not started has not
        // ended.
        assertEquals(List.of("started"), events.calls);
        source.start(null);
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[] {3}));
        source.stop();
        idle();
        assertEquals(List.of("started", "stopped"), events.calls);
        assertArrayEquals(new byte[] {3, 0}, out.toByteArray());
    }

    @Test
    public void speakerPlayerSinkPlaysThroughAudioTrack() {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to an AudioTrack; the lock guards the stream, which both the
        // listener and the assertions use.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        });
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        SpeakerPlayerSink speaker = new SpeakerPlayerSink(AudioType.PCM_16k);
        speaker.connectAudioSource(source);
        Events events = new Events();
        speaker.startPlaying(events);
        try {
            // A second startPlaying while playing must throw IllegalStateException.
            speaker.startPlaying(events);
            fail("started twice");
        } catch (IllegalStateException expected) {
        }
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[] {1, -1, 0x0102}));
        source.pushAudio(new AudioChunk(AudioType.PCM_16k, new short[] {300}));
        source.stop();
        waitUntil(() -> events.calls.contains("stopped"));

        assertEquals(List.of("started", "stopped"), events.calls);
        synchronized (played) {
            // Little-endian: 1 becomes 01 00, -1 becomes FF FF, 0x0102 becomes 02 01 and 300
            // (0x012C) becomes 44, 1.
            assertArrayEquals(new byte[] {1, 0, (byte) 0xFF, (byte) 0xFF, 2, 1, 44, 1}, played.toByteArray());
        }
    }

    @Test
    public void speakerPlayerSinkStopsWhenAsked() {
        StreamingBufferAudioSource<AudioChunk> source = startedSource(AudioType.PCM_16k);
        SpeakerPlayerSink speaker = new SpeakerPlayerSink(AudioType.PCM_16k);
        speaker.connectAudioSource(source);
        Events events = new Events();
        speaker.startPlaying(events);
        waitUntil(() -> events.calls.contains("started"));
        // stopPlaying ends the player, which reports stopped.
        speaker.stopPlaying();
        waitUntil(() -> events.calls.contains("stopped"));
        // Stopping the player leaves its source running.
        assertTrue(source.isActive());
    }

    @Test(expected = IllegalArgumentException.class)
    public void speakerPlayerSinkTakesOnlyPcm() {
        // A non-PCM type is refused when the sink is built.
        new SpeakerPlayerSink(AudioType.SPEEX_WB);
    }
}
