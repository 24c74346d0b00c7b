package com.ixnotec.dragon.toolkit.recognizer.vocon;

import java.util.ArrayList;

/**
 * Holds the words of a single n-best entry for the native recognizer.
 */
class NBestEntryJni
{
    private final ArrayList<VoconEntry.VoconWord> words = null;
}
