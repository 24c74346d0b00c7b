/*
 * Builds the dictionary for a grammar given inline: the id, the fixed type "instant_item_list",
 * and every item copied into a sequence in list order, duplicates included. The list is read only
 * when getDictionary runs, so later changes to it show up.
 */
package com.ixnotec.nmdp.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.List;

final class ClientGrammarDefinition implements GrammarDefinition {
    private List<String> items;
    private String id;

    ClientGrammarDefinition(List<String> items, String id) {
        this.items = items;
        this.id = id;
    }

    public final Data.Dictionary getDictionary() {
        Data.Dictionary dictionary = new Data.Dictionary();
        dictionary.put("id", this.id);
        dictionary.put("type", "instant_item_list");
        Data.Sequence item_list = new Data.Sequence();
        for (String item : this.items) {
            item_list.add(item);
        }
        dictionary.put("item_list", item_list);
        return dictionary;
    }
}
