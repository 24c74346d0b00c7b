/*
 * Grammar contract whose only member yields a Data.Dictionary. The nested Factory returns a
 * ServerGrammarDefinition for an ID alone, or a ClientGrammarDefinition for an item list plus an
 * ID.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.List;

public interface GrammarDefinition {
    public static class Factory {
        public static GrammarDefinition serverDefinition(String grammarID) {
            return new ServerGrammarDefinition(grammarID);
        }

        public static GrammarDefinition clientDefinition(List<String> items, String grammarID) {
            return new ClientGrammarDefinition(items, grammarID);
        }
    }

    Data.Dictionary getDictionary();
}
