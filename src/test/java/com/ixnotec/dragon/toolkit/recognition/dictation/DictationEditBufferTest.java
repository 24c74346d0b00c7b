/*
 * Tests for the dictation edit buffer, built from a two-sentence binary result whose words are
 * "hello world again" and "hallo word again". Each test edits the text by character offsets, then
 * checks the text, the word timings and the alternatives the buffer still offers for a range. The
 * buffer's items hold the separating spaces as well as the words, so word n of the text is item
 * 2n: item 0 is "hello", item 2 is "world" and item 4 is "again".
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

import static com.ixnotec.dragon.toolkit.recognition.dictation.DictationParseTest.BEST;
import static com.ixnotec.dragon.toolkit.recognition.dictation.DictationParseTest.SECOND;
import static com.ixnotec.dragon.toolkit.recognition.dictation.DictationParseTest.binary;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictationEditBufferTest {

    private DictationEditBuffer buffer;

    @Before
    public void setUp() {
        // "hello world again" / "hallo word again", no extra information
        buffer = DictationResultManager.createDictationEditBuffer(binary(null, BEST, SECOND), 100);
    }

    /**
     * Casts without checking, so it is only used at even indices, where the items are word tokens.
     */
    private Token token(int item) {
        return (Token) buffer.getItems()[item];
    }

    @Test
    public void mergesNewResultIntoSelection() {
        // Replaces characters 6 to 11 ("world", timed 400 to 900 ms) with a result whose one word
        // runs from 0 to 300 ms.
        buffer.merge(binary(Collections.singletonMap("InputAudioLength", "300"),
                new String[] {"0.8", "there/0/300/0.8"}, new String[] {"0.3", "their/0/300/0.3"}), 6, 11);
        assertEquals("hello there again", buffer.toString());
        // The merged word is placed at the start time of the word it replaces, so 0 ms in the new
        // result becomes 400 ms.
        assertEquals(400, token(2).getStartTime());
        // the 500 ms word became 300 ms, so the words after it move 200 ms earlier
        assertEquals(700, token(4).getStartTime());
        // "again" kept its 400 ms length: it was 900 to 1300 ms and is now 700 to 1100 ms.
        assertEquals(1100, token(4).getEndTime());
        // Both sentences of the merged result become the choices for the replaced range.
        assertArrayEquals(new String[] {"there", "their"}, buffer.getChoices(6, 11).toStringArray());
    }

    @Test
    public void appendsNewResultAtEnd() {
        // The appended word's 0 to 500 ms is moved past the buffer's last end time of 1300 ms;
        // item 5 is the new space and item 6 is "today".
        buffer.append(binary(null, new String[] {"0.6", "today/0/500/0.6"}));
        assertEquals("hello world again today", buffer.toString());
        assertEquals(1300, token(6).getStartTime());
        assertEquals(1800, token(6).getEndTime());
    }

    @Test
    public void editsKeepAlternativesByTime() {
        // Inserting four characters at offset 6 moves "world" to offsets 10 to 15.
        buffer.insert(6, "big ");
        assertEquals("hello big world again", buffer.toString());
        AlterChoices choices = buffer.getChoices(10, 15);
        assertArrayEquals(new String[] {"world", "word"}, choices.toStringArray());
        choices.choose(1);
        assertEquals("hello big word again", buffer.toString());
        // After the choice, item 4 is "word", and it still starts at 400 ms: text typed in takes
        // no time from the words around it.
        assertEquals(400, token(4).getStartTime());
        try {
            // The choose call just above changed the buffer, so these choices are stale and must
            // be refused.
            choices.choose(0);
            fail("choices of an older buffer");
        } catch (IllegalStateException expected) {
        }
        // Removes "big " again, which gives "hello word again" before "hello" becomes "hi".
        buffer.delete(6, 10);
        buffer.replace(0, 5, "hi");
        assertEquals("hi word again", buffer.toString());
    }

    @Test
    public void choicesWithinOneWordHoldTheSelectedCharacters() {
        // Offsets 1 to 3 lie inside "hello", so the only choice is those two characters and
        // choosing it changes nothing.
        AlterChoices choices = buffer.getChoices(1, 3);
        assertArrayEquals(new String[] {"el"}, choices.toStringArray());
        choices.choose(0);
        assertEquals("hello world again", buffer.toString());
    }

    @Test
    public void rejectsBadRanges() {
        // In order: an empty range, an insert far past the 17-character text, a range whose end
        // comes before its start, a merge into an empty range, and a choice index past the end of
        // the list.
        Runnable[] bad = {
            () -> buffer.getChoices(3, 3),
            () -> buffer.insert(100, "x"),
            () -> buffer.delete(4, 2),
            () -> buffer.merge(binary(null, BEST), 5, 5),
            () -> buffer.getChoices(0, 5).choose(3),
        };
        for (Runnable r : bad) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException | IndexOutOfBoundsException expected) {
            }
        }
    }
}
