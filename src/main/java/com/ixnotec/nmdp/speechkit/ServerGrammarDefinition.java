package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A grammar the server already holds, named by its id alone.
 */
final class ServerGrammarDefinition implements GrammarDefinition {
    private String id;

    ServerGrammarDefinition(String id) {
        this.id = id;
    }

    /**
     * Builds id and type "predefined_static_grammars", the type a static grammar has in a cloud
     * request's grammar_list.
     */
    public final Data.Dictionary getDictionary() {
        Data.Dictionary dictionary = new Data.Dictionary();
        dictionary.put("id", this.id);
        dictionary.put("type", "predefined_static_grammars");
        return dictionary;
    }
}
