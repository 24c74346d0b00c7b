/*
 * Tests for the two forms a dictation result can arrive in, XML and a little-endian binary layout,
 * as read through DictationResultManager. The binary helper and the BEST and SECOND sentences are
 * shared with the edit-buffer and result tests in this package. The tests check the sentences,
 * word timings, confidence scores, homophones, extra information and alternatives by time, the
 * interpretation list made from the same XML, and the rejection of short, truncated and malformed
 * input.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnotec.dragon.toolkit.recognition.interpretation.DefaultInterpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictationParseTest {

    /**
     * Each word is "text/start/end/confidence" with times in milliseconds; the first entry is the
     * sentence's confidence.
     */
    static final String[] BEST = {"0.9", "hello/0/400/0.9", "world/400/900/0.8", "again/900/1300/0.7"};
    static final String[] SECOND = {"0.5", "hallo/0/400/0.5", "word/400/900/0.4", "again/900/1300/0.6"};

    /** The binary form read by BinaryResultParser; a sentence is {conf, "text/start/end/conf", ...}. */
    static byte[] binary(Map<String, String> extra, String[]... sentences) {
        // Layout: a 4-byte sentence count; per sentence a 2-byte confidence times 1000, a 2-byte
        // word count and, per word, a 4-byte start, a 4-byte end, a 2-byte confidence times 1000
        // and NUL-terminated UTF-8 text; then, only when extra is non-null, a 2-byte pair count
        // and NUL-terminated key and value strings.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, sentences.length, 4);
        for (String[] s : sentences) {
            // Confidences are sent as thousandths, so "0.9" is written as 900, which is 0x0384.
            put(out, Math.round(Double.parseDouble(s[0]) * 1000), 2);
            put(out, s.length - 1, 2);
            for (int i = 1; i < s.length; i++) {
                String[] w = s[i].split("/");
                put(out, Long.parseLong(w[1]), 4);
                put(out, Long.parseLong(w[2]), 4);
                put(out, Math.round(Double.parseDouble(w[3]) * 1000), 2);
                string(out, w[0]);
            }
        }
        // With no extra map the data simply ends after the last sentence.
        if (extra != null) {
            put(out, extra.size(), 2);
            for (Map.Entry<String, String> e : extra.entrySet()) {
                string(out, e.getKey());
                string(out, e.getValue());
            }
        }
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, long v, int bytes) {
        // Writes the lowest byte first; out.write keeps only the low 8 bits, so 900 over 2 bytes
        // becomes 0x84 then 0x03.
        for (int i = 0; i < bytes; i++) out.write((int) (v >> (8 * i)));
    }

    private static void string(ByteArrayOutputStream out, String s) {
        // The NUL after the bytes marks where the string ends.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        out.write(0);
    }

    /** One interpretation per sentence, words under a post-ITN input, as ResultHandler reads them. */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>"
            + "<NSS_Audio_Statistics><InputAudioLength>1300</InputAudioLength></NSS_Audio_Statistics>"
            + "<interpretation confidence=\"0.9\"><SLOT_TYPE>dictation</SLOT_TYPE><alternatives><input type=\"post-itn\">"
            + "<word start=\"0\" end=\"400\" confidence=\"0.9\">hello</word>"
            + "<word start=\"400\" end=\"900\" confidence=\"0.8\">world</word>"
            + "<word start=\"900\" end=\"1300\" confidence=\"0.7\">\\*no-space-before!</word>"
            + "<word_alternatives><word_alternative wordId=\"1\" type=\"homophone\">whirled</word_alternative></word_alternatives>"
            + "</input></alternatives></interpretation>"
            + "<interpretation confidence=\"0.5\"><alternatives><input type=\"post-itn\">"
            + "<word start=\"0\" end=\"400\" confidence=\"0.5\">hallo</word>"
            + "<word start=\"400\" end=\"1300\" confidence=\"0.4\">word</word>"
            + "</input></alternatives></interpretation></result>";

    @Test
    public void parsesXmlIntoSentencesTokensAndAlternatives() {
        DictationResult r = DictationResultManager.createDictationResult(XML.getBytes(StandardCharsets.UTF_8));
        // Each interpretation in the XML becomes one sentence.
        assertEquals(2, r.size());
        Sentence best = r.sentenceAt(0);
        // The word "\*no-space-before!" adds "!" with no space in front of it, so three words give
        // "hello world!".
        assertEquals("hello world!", best.toString());
        assertEquals(0.9, best.getConfidenceScore(), 1e-9);
        Token world = best.tokenAt(1);
        assertEquals(400, world.getStartTime());
        assertEquals(900, world.getEndTime());
        assertEquals(0.8, world.getConfidenceScore(), 1e-9);
        // The word_alternative with wordId 1 belongs to the second word, "world".
        assertEquals(Collections.singletonList("whirled"), world.getHomophones());
        assertTrue(best.tokenAt(2).hasNoSpaceBeforeDirective());
        // The XML's InputAudioLength value comes out under the key "IAL".
        assertEquals("1300", r.getExtraInformation().get("IAL"));

        // Alternatives are looked up by time: 400 to 900 ms covers "world" in the first sentence
        // and "word" in the second.
        Alternatives alts = r.getAlternatives(400, 900);
        assertEquals(2, alts.size());
        assertEquals("world", alts.getAlternativeAt(0).toString());
        assertEquals("word", alts.getAlternativeAt(1).toString());
        // 1300 ms is where the last word ends, so this span holds no word and the lookup gives
        // null.
        assertNull(r.getAlternatives(1300, 1400));
    }

    @Test
    public void parsesBinaryForm() {
        DictationResult r = DictationResultManager.createDictationResult(
                binary(Collections.singletonMap("utterance-length", "13"), BEST, SECOND));
        assertEquals(2, r.size());
        // Sentences keep the order of the binary data, so index 1 is SECOND.
        assertEquals("hallo word again", r.sentenceAt(1).toString());
        assertEquals(0.5, r.sentenceAt(1).getConfidenceScore(), 1e-9);
        Token again = r.sentenceAt(0).tokenAt(2);
        assertEquals(900, again.getStartTime());
        assertEquals(1300, again.getEndTime());
        assertEquals(0.7, again.getConfidenceScore(), 1e-9);
        assertEquals("13", r.getExtraInformation().get("utterance-length"));
        // 4 to 20 bytes always go to the binary parser: a zero count is an empty result
        assertEquals(0, DictationResultManager.createDictationResult(new byte[4]).size());
    }

    @Test
    public void parsesInterpretations() {
        InterpretationList list = DictationResultManager.createInterpretationResult(XML.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, list.getInterpretations().size());
        DefaultInterpretation first = (DefaultInterpretation) list.getInterpretations().get(0);
        // The rule name is read from the interpretation's SLOT_TYPE element.
        assertEquals("dictation", first.getRuleName());
        assertEquals("hello world!", first.toString());
        assertEquals(0.9, first.getConfidenceScore(), 1e-9);
    }

    @Test
    public void dropsAnInterpretationWithoutAlternatives() {
        // The first interpretation has only a details element and no alternatives, so it yields no
        // interpretation.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>"
                + "<interpretation confidence=\"0.9\"><details><fill>[city] Boston [/city]</fill></details></interpretation>"
                + "<interpretation confidence=\"0.5\"><alternatives><input type=\"post-itn\">"
                + "<word start=\"0\" end=\"400\" confidence=\"0.5\">hello</word></input></alternatives></interpretation></result>";
        InterpretationList list = DictationResultManager.createInterpretationResult(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, list.getInterpretations().size());
        assertEquals("hello", list.getInterpretations().get(0).toString());
    }

    @Test
    public void rejectsShortTruncatedAndMalformedInput() {
        byte[] truncated = binary(null, BEST);
        // Null, 3 bytes (too short for a 4-byte count), a binary result cut 3 bytes short inside
        // its last word, and XML whose interpretation element is never closed.
        byte[][] bad = {null, new byte[3], java.util.Arrays.copyOf(truncated, truncated.length - 3),
                "<?xml version=\"1.0\"?><result><interpretation></result>".getBytes(StandardCharsets.UTF_8)};
        for (byte[] b : bad) {
            try {
                DictationResultManager.createDictationResult(b);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // The interpretation parser is checked only against the too-short input and the broken
        // XML.
        for (byte[] b : new byte[][] {new byte[3], bad[3]}) {
            try {
                DictationResultManager.createInterpretationResult(b);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
