/*
 * Tests DictationResult's text and JSON. The sentence helper builds tokens that are each 100 ms
 * long, back to back from time 0, with confidence 0.9. The first test covers no-space markers and
 * the JSON fields; the second covers line breaks inside a word and the missing "extra" block when
 * no extras are given.
 */
package com.ixnotec.dragon.toolkit.dictation.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictationResultJsonTest {

    private static Sentence sentence(double conf, String... words) {
        Sentence s = new Sentence();
        s.setConfidence(conf);
        // Token k spans k × 100 to k × 100 + 100 ms, so token 1 ends at 200, as checked below.
        long t = 0;
        for (String w : words) {
            s.addToken(new Token(w, t, t + 100, 0.9));
            t += 100;
        }
        return s;
    }

    /** No-space markers become flags that the sentence text honours; JSON carries the plain words. */
    @Test
    public void markersJoinTokensAndJsonCarriesWords() throws Exception {
        ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        // The marker prefixes and suffixes leave "," and "(" as token text with no-space flags, so
        // the text joins as "Hello, (world).".
        sentences.add(sentence(0.8, "Hello", "\\*no-space-before,", "(\\*no-space-after", "world", "\\*no-space-before)."));
        sentences.add(sentence(0.2, "yellow", "world"));
        DictationResult result = new DictationResult(sentences, Collections.singletonMap("lang", "eng-USA"));

        // Only the first sentence's text appears in toString.
        assertEquals("Hello, (world).", result.toString());
        assertEquals(2, result.sentenceCount());
        // An index past the last sentence gives null rather than throwing.
        assertNull(result.getSentence(2));
        assertTrue(result.getSentence(0).getToken(1).isNoSpaceBefore());
        assertEquals("(", result.getSentence(0).getToken(2).getText());

        JSONObject json = new JSONObject(result.toJSON().toString());
        assertEquals(",", json.getJSONArray("sentences").getJSONObject(0).getJSONArray("tokens").getJSONObject(1).getString("word"));
        assertEquals(200, json.getJSONArray("sentences").getJSONObject(0).getJSONArray("tokens").getJSONObject(1).getLong("end"));
        // JSON keeps each sentence's own confidence, here 0.2 for the second one.
        assertEquals(0.2, json.getJSONArray("sentences").getJSONObject(1).getDouble("conf"), 0);
        assertEquals("eng-USA", json.getJSONObject("extra").getString("lang"));
    }

    /** Line breaks inside a word become the platform separator, "\r\n" counted once. */
    @Test
    public void lineBreaksAreNormalized() throws Exception {
        ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        sentences.add(sentence(1, "a\r\nb\nc"));
        // A null extras map leaves no "extra" key in the JSON.
        DictationResult result = new DictationResult(sentences, null);
        String sep = System.getProperty("line.separator");
        assertEquals("a" + sep + "b" + sep + "c", result.getSentence(0).getToken(0).getText());
        assertTrue(!new JSONObject(result.toJSON().toString()).has("extra"));
    }
}
