/*
 * Holds the alternative choices for one selection of an EditBufferImpl and applies a chosen one
 * back to that buffer. The constructor creates a fixed number of empty choices. Callers then feed
 * shared items to all of them through addItemToChoices and per-choice token runs through
 * setChoiceTokens. removeDuplicateChoices collapses choices whose text is identical. The stamp
 * taken at creation lets choose detect whether the buffer has changed since, and the merged flag
 * records whether deduplication is up to date.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoice;
import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoices;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

final class AlterChoicesImpl implements AlterChoices {
	private ArrayList<AlterChoice> choices;
	private EditBufferImpl buffer;
	private long start;
	private long end;
	/**
	 * Buffer version at creation, compared in choose.
	 */
	private final long stamp;
	/**
	 * True once duplicates have been removed; any later addition resets it so that
	 * removeDuplicateChoices runs again.
	 */
	private boolean merged;

	/**
	 * size must not be negative, or the ArrayList constructor throws. The selection bounds are
	 * stored unchecked and later passed to replaceItems.
	 */
	public AlterChoicesImpl(EditBufferImpl buffer, int size, long selectionStart, long selectionEnd, long stamp) {
		this.merged = false;
		this.stamp = stamp;
		this.choices = new ArrayList<AlterChoice>(size);
		for (int i = 0; i < size; ++i) {
			this.choices.add(i, new AlterChoiceImpl());
		}
		this.buffer = buffer;
		this.start = selectionStart;
		this.end = selectionEnd;
	}

	public final void choose(int index) {
		if (index < 0 || index >= this.choices.size()) {
			throw new IndexOutOfBoundsException("Index provided is not within range.");
		}
		AlterChoiceImpl choiceImpl = (AlterChoiceImpl)this.choices.get(index);
		// Replacement is allowed only while the buffer version still equals the stamp, because
		// after an edit the stored offsets may no longer point at the same text.
		if (this.buffer.isCurrentVersion(this.stamp)) {
			this.buffer.replaceItems(this.start, this.end, choiceImpl.getItems());
		} else {
			throw new IllegalStateException("The DictationEditBuffer has been modified since this AlterChoices object was created.");
		}
	}

	@Override
	public final String[] toStringArray() {
		// Reads through getChoiceAt, so after deduplication the array holds one entry per distinct
		// choice text.
		String[] ret = new String[this.size()];
		for (int i = 0; i < this.size(); ++i) {
			ret[i] = this.getChoiceAt(i).toString();
		}
		return ret;
	}

	@Override
	public final int size() {
		return this.choices.size();
	}

	public final AlterChoice getChoiceAt(int index) {
		if (index < 0 || index >= this.choices.size()) {
			return null;
		}
		return this.choices.get(index);
	}

	/**
	 * The same item instance is appended to every choice, so shared items are not copied per
	 * choice.
	 */
	public final void addItemToChoices(EditorItem item) {
		this.merged = false;
		for (AlterChoice choice : this.choices) {
			((AlterChoiceImpl)choice).addItem(item);
		}
	}

	public final void setChoiceTokens(int index, ArrayList<Token> tokens) {
		this.merged = false; // means that choice tokens have been updated and we need to regenerate choices
		// Unlike getChoiceAt, an out-of-range index throws IndexOutOfBoundsException from the
		// list.
		AlterChoiceImpl choice = (AlterChoiceImpl)this.choices.get(index);
		choice.mergeTokens(tokens);
	}

	/**
	 * Keeps the first choice of each distinct string, in order; for example "a b", "a c", "a b"
	 * become "a b", "a c". It returns early when already merged or when there is at most one
	 * choice.
	 */
	public final void removeDuplicateChoices() {
		if (this.merged || this.choices.size() <= 1) {
			return;
		}
		ArrayList<AlterChoice> distinctChoices = new ArrayList<AlterChoice>();
		ArrayList<String> strChoices = new ArrayList<String>();
		distinctChoices.add(this.choices.get(0));
		strChoices.add(this.choices.get(0).toString());
		for (int i = 1; i < this.choices.size(); ++i) {
			AlterChoice choice = this.choices.get(i);
			if (!strChoices.contains(choice.toString())) {
				distinctChoices.add(choice);
				strChoices.add(choice.toString());
			}
		}
		// Replacing the list shifts indices, so indices later passed to setChoiceTokens or choose
		// refer to the deduplicated order.
		this.choices = distinctChoices;
		this.merged = true;
	}
}
