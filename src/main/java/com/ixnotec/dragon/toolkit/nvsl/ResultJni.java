/*
 * Collects identification and language detection results that the native side adds piece by piece,
 * then turns them into an NVSLResult. addSpeakers must run first, because the speaker-indexed
 * methods address existing entries and throw IndexOutOfBoundsException for an index outside them.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.nvsl.NVSLResult.IdentEntry;
import com.ixnotec.dragon.toolkit.nvsl.NVSLResult.Interval;
import com.ixnotec.dragon.toolkit.nvsl.NVSLResult.Language;
import com.ixnotec.dragon.toolkit.nvsl.NVSLResult.Speaker;

import java.util.ArrayList;

class ResultJni {

    private final ArrayList<Language> languages = new ArrayList<Language>();
    private final ArrayList<Speaker> speakers = new ArrayList<Speaker>();
    private final boolean detailed;

    ResultJni(boolean detailed) {
        this.detailed = detailed;
    }

    void addSpeakers(int numSpeakers) {
        for (int i = 0; i < numSpeakers; i++) {
            speakers.add(new Speaker());
        }
    }

    void setGenderResult(int speaker_idx, char gender, int confidence) {
        speakers.get(speaker_idx).setGender(gender, confidence);
    }

    void addLanguage(String voiceId, String model, int confidence) {
        languages.add(new Language(voiceId, model, confidence));
    }

    void addEntry(int speaker_idx, String voiceId, int match, int confidence) {
        speakers.get(speaker_idx).addIdentEntry(new IdentEntry(voiceId, match, confidence));
    }

    void addInterval(int speaker_idx, float startTime, float endTime) {
        speakers.get(speaker_idx).addInterval(new Interval(startTime, endTime));
    }

    NVSLResult createNVSLResult(String contextTag) {
        // Null means no speaker and no language was added.
        if (speakers.isEmpty() && languages.isEmpty()) return null;
        NVSLResult r = new NVSLResult(detailed);
        for (Speaker speaker : speakers) {
            for (IdentEntry entry : speaker.getIdentEntryList()) {
                // Removes every occurrence of "_" plus the context tag from each voice id, in
                // place. Example: tag "cfgA" turns "bob_home_cfgA" into "bob_home".
                entry.voiceId = entry.voiceId.replace("_" + contextTag, "");
            }
            r.addSpeaker(speaker);
        }

        for (Language language : languages) {
            r.addLanguage(language);
        }
        return r;
    }
}
