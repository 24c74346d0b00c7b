/*
 * Tests for DictationResultImpl, the concrete result returned for binary input: a JSON round trip,
 * appending one result to another with merging of their extra information, and the checks on merge
 * timings and on a null append. Results are built with the binary helper and the shared sentences
 * from DictationParseTest and cast to the concrete class.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

import static com.ixnotec.dragon.toolkit.recognition.dictation.DictationParseTest.BEST;
import static com.ixnotec.dragon.toolkit.recognition.dictation.DictationParseTest.SECOND;
import static com.ixnotec.dragon.toolkit.recognition.dictation.DictationParseTest.binary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer.DictationResultImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictationResultImplTest {

    /**
     * Gives both extra keys whose merging the append test checks.
     */
    private static Map<String, String> extra(String utteranceLength, String audioLength) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("utterance-length", utteranceLength);
        m.put("InputAudioLength", audioLength);
        return m;
    }

    private static DictationResultImpl parse(byte[] b) {
        return (DictationResultImpl) DictationResultManager.createDictationResult(b);
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        DictationResultImpl r = parse(binary(extra("13", "1300"), BEST, SECOND));
        // The JSON is turned into text and parsed again, so the round trip goes through a real
        // string and not the same object.
        DictationResultImpl back = DictationResultImpl.fromJSON(new JSONObject(r.toJSON().toString()));
        assertEquals(r, back);
        assertEquals("hallo word again", back.sentenceAt(1).toString());
        assertEquals(900, back.sentenceAt(0).tokenAt(2).getStartTime());
    }

    @Test
    public void appendMergesExtraInformation() throws Exception {
        DictationResultImpl r = parse(binary(extra("13", "1300"), BEST));
        r.append(parse(binary(extra("7", "500"), new String[] {"0.6", "today/0/500/0.6"})));
        assertEquals("hello world again today", r.toString());
        // "utterance-length" is summed when appending: 13 plus 7 gives 20.
        assertEquals("20", r.getExtraInformation().get("utterance-length"));
        // "InputAudioLength" is not summed: the appended result's 500 replaces 1300.
        assertEquals("500", r.getExtraInformation().get("InputAudioLength"));

        // a result read from JSON without "extra" has none; appending either way must work
        DictationResultImpl plain = DictationResultImpl.fromJSON(
                new JSONObject("{\"sentences\":[{\"conf\":0.5,\"words\":[{\"word\":\"hi\",\"start\":0,\"end\":100,\"conf\":0.5}]}]}"));
        // The JSON has no "extra" key, so the extra information is null and not an empty map.
        assertNull(plain.getExtraInformation());
        // Appending a result without extra information to one that has it must not throw.
        r.append(plain);
        // In the other direction, a result with null extra information takes on the appended
        // result's map.
        plain.append(parse(binary(extra("7", "500"), new String[] {"0.6", "there/0/300/0.6"})));
        assertEquals("hi there", plain.toString());
        assertEquals("500", plain.getExtraInformation().get("InputAudioLength"));
    }

    @Test
    public void mergeRejectsBadTimings() {
        DictationResultImpl r = parse(binary(null, BEST));
        DictationResultImpl other = parse(binary(null, SECOND));
        // A negative start, a start after the end, and an end of 2000 ms past the result's last
        // word at 1300 ms.
        long[][] bad = {{-1, 0}, {900, 400}, {0, 2000}};
        for (long[] t : bad) {
            try {
                r.merge(other, t[0], t[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            r.append(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
