/*
 * Holds one alternative choice as an ordered list of editor items, with tokens interleaved with
 * single-space white-space items. Items are appended one at a time through addItem, or as a
 * recognized token run through mergeTokens. mergeTokens skips a run already present in the list
 * and inserts spaces according to no-space directives. toString concatenates the items' strings,
 * and getItems returns the live list itself.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoice;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

final class AlterChoiceImpl
implements AlterChoice {
	private ArrayList<EditorItem> items;

	public AlterChoiceImpl() {
		this.items = new ArrayList<EditorItem>();
	}

	public final String toString() {
		if (this.items == null || this.items.size() == 0) {
			return "";
		}
		String str = new String();
		for (int i = 0; i < this.items.size(); ++i) {
			str = String.valueOf(str) + this.items.get(i).toString();
		}
		return str;
	}

	public final int size() {
		return this.items.size();
	}

	public final EditorItem editorItemAt(int position) {
		// An out-of-range position yields null instead of throwing.
		if (position < 0 || position >= this.items.size()) {
			return null;
		}
		return this.items.get(position);
	}

	public final void addItem(EditorItem item) {
		this.items.add(item);
	}

	public final void mergeTokens(ArrayList<Token> newTokens) {
		// eliminate common tokens, i.e. what user said for every choice...
		int mergeIndex = this.items.lastIndexOf(newTokens.get(0));
		int increment = 0; // number of matched tokens, reset to 0 on mismatch
		if (mergeIndex != -1) {
			while (mergeIndex < this.items.size()) {
				EditorItem element = this.items.get(mergeIndex);
				// White space between tokens is skipped without consuming a new token.
				if (element.getType() == EditorItem.Type.WHITE_SPACE) {
					++mergeIndex;
					continue;
				}
				// A WORD item, or more existing tokens than new ones, ends the match and resets
				// the count, so that all new tokens get appended.
				if (element.getType() == EditorItem.Type.WORD || increment >= newTokens.size()) {
					increment = 0;
					break;
				}
				if (!element.equals(newTokens.get(increment))) {
					increment = 0;
					break;
				}
				++mergeIndex;
				++increment;
			}
			// When every new token already matched, a trailing space after a token is dropped. For
			// example, items [A, ' ', B, ' '] with new tokens [A, B] match fully, so the final
			// space is removed and nothing is appended.
			if (increment == newTokens.size() && this.items.size() > 1) {
				if (this.items.get(this.items.size() - 1).getType() == EditorItem.Type.WHITE_SPACE && this.items.get(this.items.size() - 2).getType() == EditorItem.Type.TOKEN) {
					this.items.remove(this.items.size() - 1);
				}
			}
		}
		// Starts true so that no space is put before the first token of an empty choice, or after
		// a trailing non-token item. Otherwise it follows the last token's no-space-after flag.
		boolean hasAddedNospaceAfterDirective = true;
		if (this.items.size() > 0) {
			EditorItem lastItem = this.items.get(this.items.size() - 1);
			if (lastItem.getType() == EditorItem.Type.TOKEN) {
				hasAddedNospaceAfterDirective = ((Token)lastItem).hasNoSpaceAfterDirective();
			}
		}
		while (increment < newTokens.size()) {
			// Each new token is cast to TimedWord, so a token of another Token implementation
			// throws ClassCastException.
			Token curToken = (TimedWord)newTokens.get(increment);
			// A space goes in only when neither this token forbids a space before it nor the
			// previous token forbids one after it.
			if (!curToken.hasNoSpaceBeforeDirective() && !hasAddedNospaceAfterDirective) {
				this.items.add(new SimpleEditorItem(" ", EditorItem.Type.WHITE_SPACE));
			}
			this.items.add(curToken);
			hasAddedNospaceAfterDirective = curToken.hasNoSpaceAfterDirective();
			++increment;
		}
	}

	public final ArrayList<EditorItem> getItems() {
		return this.items;
	}
}
