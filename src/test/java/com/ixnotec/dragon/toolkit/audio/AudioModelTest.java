/*
 * Checks the audio data model: JSON round trips and equality of AudioType, the timing and
 * little-endian decoding of AudioChunk, and how MultiChannelAudioChunk lays out and splits
 * channels. Each test builds its values directly and shares no state with the others.
 */
package com.ixnotec.dragon.toolkit.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioModelTest {

    @Test
    public void audioTypeJsonRoundTrip() throws JSONException {
        AudioType type = new AudioType(AudioType.Encoding.OPUS, 8000);
        // The JSON goes through a string and is parsed again, so the test covers real
        // serialization rather than reuse of the same JSONObject.
        assertEquals(type, AudioType.fromJSON(new JSONObject(type.toJSON().toString())));
        // "No type yet" comes back as the same constant, since callers compare it with ==.
        assertSame(AudioType.UNKNOWN, AudioType.fromJSON(new JSONObject(AudioType.UNKNOWN.toJSON().toString())));
        // The SSE configuration is extra data, not another format.
        assertEquals(AudioType.PCM_16k, new AudioType(AudioType.Encoding.PCM_16, 16000, new byte[] {1}));
        // The frequency is part of equality: the same encoding at 8000 Hz is a different type from
        // PCM_16k at 16000 Hz.
        assertNotEquals(AudioType.PCM_16k, new AudioType(AudioType.Encoding.PCM_16, 8000));
    }

    @Test(expected = JSONException.class)
    public void audioTypeFromJsonRefusesAnUnknownEncoding() throws JSONException {
        // "WAV" is not an Encoding constant, so fromJSON must throw JSONException instead of
        // returning a type.
        AudioType.fromJSON(new JSONObject("{\"encoding\":\"WAV\",\"frequency\":16000}"));
    }

    @Test
    public void chunkTimesFollowTheSamples() {
        AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, new short[480], 1000);
        // At 16000 Hz, 480 samples last 480 / 16 = 30 ms, and the end timestamp is the start plus
        // that: 1000 + 30 = 1030.
        assertEquals(30, chunk.audioDuration);
        assertEquals(1030, chunk.audioEndTimestamp);
        // This is the inverse of the duration above: 30 ms at 16 kHz is 480 samples.
        assertEquals(480, AudioType.PCM_16k.getSampleCount(30));
        // PCM given as bytes is read little endian.
        AudioChunk bytes = new AudioChunk(AudioType.PCM_16k, new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, 0);
        // The low byte comes first: 0x34, 0x12 gives 0x1234, and 0xFE, 0xFF gives 0xFFFE, which is
        // -2 as a short.
        assertArrayEquals(new short[] {0x1234, -2}, bytes.audioShorts);
    }

    @Test
    public void multiChannelChunksArePlanar() {
        AudioChunk primary = new AudioChunk(AudioType.PCM_16k, new short[] {1, 2, 3}, 500);
        AudioChunk secondary = new AudioChunk(AudioType.PCM_16k, new short[] {-1, -2, -3}, 500);
        MultiChannelAudioChunk both = new MultiChannelAudioChunk(primary, secondary);
        // Planar means all of channel 0 comes first and then all of channel 1, not interleaved
        // pairs.
        assertArrayEquals(new short[] {1, 2, 3, -1, -2, -3}, both.audioShorts);
        assertEquals(2, both.channelCount);
        AudioChunk second = both.getSingleChannelChunk(1);
        assertArrayEquals(secondary.audioShorts, second.audioShorts);
        // A channel taken back out keeps the timestamp of the combined chunk.
        assertEquals(500, second.audioTimestamp);
    }
}
