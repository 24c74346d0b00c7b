package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.util.JSONCompliant;

import java.util.Set;

/**
 * A cloud recognition's grammar: a static grammar and the word lists (contacts, custom words,
 * structured content) it draws on, from which it builds the {@link RecogSpec}.
 */
public abstract class AsrSpec implements JsonSerializable, JSONCompliant {
	public abstract String getGrammarType(String id);

	public abstract String getGrammarCategory(String id);

	public abstract void setContactListId(String contactListId);

	public abstract String getContactListId();

	public abstract void addRequiredCustomWordListIds(Set<String> wordListIds);

	public abstract Set<String> getRequiredCustomWordListIds();

	public abstract void addStructuredContent(String id, String structuredContentCategory);

	public abstract Set<String> getStructuredContentIds();

	public abstract boolean attachWordList(WordList wordList, String id);

	public abstract void attachSettings(Data.Dictionary settings);

	public abstract void setDictationType(String type);

	public abstract RecogSpec createRecogSpec();
}
