/*
 * Checks the Languages table. A language found from a Locale's grammar language maps to the
 * expected cloud code and to each engine's language constant. Each of those keys leads back to the
 * identical Language object. The second test covers an entry that lacks engine languages and
 * lookups that find nothing, which return null.
 */
package com.ixnotec.dragon.toolkit.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @Test
    public void localeAndEngineLanguagesLeadToTheSameLanguage() {
        // Locale.US goes through Language.getGrammarLanguage first, then through the
        // grammar-language lookup.
        Language us = Languages.lookupFromGrammarLanguage(Language.getGrammarLanguage(Locale.US));
        assertEquals("eng-USA", us.getCloudLanguage());
        assertSame(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH, us.getElvisLanguage());
        assertSame(Vocalizer.Languages.UNITED_STATES_ENGLISH, us.getVocalizerLanguage());
        assertSame(VoconRecognizer.Languages.UNITED_STATES_ENGLISH, us.getVoconLanguage());

        // and back: each engine's language finds it
        assertSame(us, Languages.lookupFromElvisLanguage(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH));
        assertSame(us, Languages.lookupFromVocalizerLanguage(Vocalizer.Languages.UNITED_STATES_ENGLISH));
        assertSame(us, Languages.lookupFromVoconLanguage(VoconRecognizer.Languages.UNITED_STATES_ENGLISH));
        assertSame(us, Languages.lookupFromCloudLanguage("eng-USA"));

        // every language of the table is found again by each of its own keys
        for (Language l : Languages.ALL_LANGUAGES) {
            assertSame(l, Languages.lookupFromCloudLanguage(l.getCloudLanguage()));
            if (l.getElvisLanguage() != null) {
                assertSame(l, Languages.lookupFromElvisLanguage(l.getElvisLanguage()));
            }
            if (l.getVocalizerLanguage() != null) {
                assertSame(l, Languages.lookupFromVocalizerLanguage(l.getVocalizerLanguage()));
            }
            if (l.getVoconLanguage() != null) {
                assertSame(l, Languages.lookupFromVoconLanguage(l.getVoconLanguage()));
            }
        }
    }

    @Test
    public void languagesAnEngineLacksAreSkippedNotFailed() {
        // Canadian English has no Elvis or Vocon language; lookups past it must not fail
        assertEquals("Canadian English", Languages.lookupFromCloudLanguage("eng-CAN").toString());
        assertNull(Languages.lookupFromCloudLanguage("eng-CAN").getVoconLanguage());
        assertEquals("kor-KOR", Languages.lookupFromVoconLanguage(VoconRecognizer.Languages.KOREAN).getCloudLanguage());
        // UNSPECIFIED, a null Elvis language and an unknown cloud code each give null instead of
        // throwing.
        assertNull(Languages.lookupFromVoconLanguage(VoconRecognizer.Languages.UNSPECIFIED));
        assertNull(Languages.lookupFromElvisLanguage(null));
        assertNull(Languages.lookupFromCloudLanguage("xxx-XXX"));
    }
}
