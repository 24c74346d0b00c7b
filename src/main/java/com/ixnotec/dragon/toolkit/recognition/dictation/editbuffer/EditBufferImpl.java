/*
 * Keeps the dictation text as an ordered list of editor items (token items, plain words and
 * one-space white-space items) whose joined text is the buffer. Token items stay linked by their
 * times to a DictationResult. Every edit first maps character positions to an item index and an
 * offset through locatePosition or locateRange. insert, delete, replace and update edit the items
 * as text, while merge and append parse new recognition bytes, fold them into the result and
 * insert the matching tokens with the right spacing. buildChoices turns a character range into
 * alternatives by looking up, for each token item, every sentence's tokens in that token's time
 * span. Each change bumps a version, so choices built earlier can be checked with
 * isCurrentVersion.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.editbuffer;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoices;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationEditBuffer;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.List;

public final class EditBufferImpl implements DictationEditBuffer {
	
	/**
	 * Joining the items' toString values gives the buffer text, and all positions are character
	 * offsets into that text.
	 */
	private ArrayList<EditorItem> items;
	
	/**
	 * Read only by insertTokens, which stops inserting at the first token longer than this.
	 */
	private final long maxLength;
	
	private DictationResult result;

	/** 
	 * The version is incremented each time the buffer is changed by the user, so
	 * buffer is version 0 when initially constructed, version 1 after the first change, etc 
	 */
	private long version = 0;
	
	/**
	 * -1 in either field means no token time could be found for that end.
	 */
	public final class TimeRange {
		public long startTime = -1;
		public long endTime = -1;
	}
	
	/**
	 * index is a position in items and offset counts characters into that item. index equal to
	 * items.size() with offset 0 marks the end of the buffer.
	 */
	public final class Position {
		public int index = 0;
		public int offset = 0;
	}
	
	public final class Span {
		public Position start;
		public Position end;
		
		public Span() {
			start = new Position();
			end = new Position();
		}
	}

	public EditBufferImpl(long maxLength, DictationResultImpl result) {
		this.maxLength = maxLength;
		items = new ArrayList<EditorItem>();
		this.result = result;

		// Only the first sentence's tokens become items, with no leading space.
		if (this.result.size() > 0) {
			appendTokens(result.getSentence(0).getTokenList(), false);
		}
	}

	@Override
	public final long length() {
		// Rebuilds the whole text on each call, so checks that call it several times rebuild it
		// several times.
		return toString().length();
	}
	
	@Override
	public final AlterChoices getChoices(long start, long end)
			throws IndexOutOfBoundsException, IllegalArgumentException {

		if (start >= end) {
			throw new IllegalArgumentException("The indicated range is invalid. The range is treated as [start, end), "
					+ "therefore start cannot be greater or equal to end.");
		}

		if (start < 0 || start > length() || end < 0 || end > length()) {
			throw new IndexOutOfBoundsException("Indicated position is out of bounds.");
		}		
	    
	    return buildChoices(start, end);
	}

	@Override
	public final void insert(final long index, final char c)
			throws IndexOutOfBoundsException {

		if (index < 0 || index > length()) {
			throw new IndexOutOfBoundsException("Indicated position is out of bounds.");
		}

		// Bounds are checked here first; the String overload relies on locatePosition, which
		// throws for a position past the end.
		insert(index, Character.toString(c));
	}

	@Override
	public final void insert(long insertionPoint, String text)
			throws IndexOutOfBoundsException {

		int len;
		int curIndex;
		int nextIndex;
		String s;
		Position p;

		// Null or empty text returns before the version is bumped, leaving the buffer and its
		// version unchanged.
		if ((text == null) || (text.length() == 0)) {
            return;
        }
		
		incrementVersion();

		p = locatePosition(insertionPoint);
		curIndex = p.index;

		// At offset 0 the new text goes in before the item at p.index. Otherwise the item's text
		// is spliced around the new text and rebuilt as WORD items, so a split token loses its
		// token type.
		if (p.offset == 0) {
			s = text;
		} else {
			s = items.get(p.index).toString();
			s = (s.substring(0, p.offset)) + text + (s.substring(p.offset));
			// the split item is replaced by the items built from the combined text
			items.remove(p.index);
		}

		final String spaceString = " ";
		// The text is split at each single space, and every space becomes its own WHITE_SPACE
		// item. For example, "ab c" gives WORD "ab", a space and WORD "c": nextIndex 2 adds "ab"
		// and a space, len becomes 3, and the tail "c" is added after the loop.
		nextIndex = s.indexOf(spaceString);

		len = 0;
		while (nextIndex != -1) {
			// A space directly after another space, or at the start, adds only a space item and no
			// empty word.
			if (nextIndex == len) {
				items.add(curIndex++, new SimpleEditorItem(spaceString, EditorItem.Type.WHITE_SPACE));
			} else if (nextIndex > len) {
				items.add(curIndex++, new SimpleEditorItem(s.substring(len, nextIndex), EditorItem.Type.WORD));
				items.add(curIndex++, new SimpleEditorItem(spaceString, EditorItem.Type.WHITE_SPACE));
			}
			len = nextIndex + 1;
			nextIndex = s.indexOf(spaceString, len);
		}

		// The text after the last space is inserted at curIndex, ahead of the items that followed
		// the insertion point.
		if (len < s.length()) {
			items.add(curIndex, new SimpleEditorItem(s.substring(len), EditorItem.Type.WORD));
		}
	}

	@Override
	public final void delete(long index) throws IndexOutOfBoundsException {
		delete(index, index + 1);
	}

	@Override
	public final void delete(long start, long end)
			throws IndexOutOfBoundsException, IllegalArgumentException {

		if (start >= end) {
			throw new IllegalArgumentException("The indicated range is invalid. The range is treated as [start, end), "
					+ "therefore start cannot be greater or equal to end.");
		}

		// The version is bumped before locateRange can throw, so a rejected delete still changes
		// the version.
		incrementVersion();

		Span span = locateRange(start, end);
		
        // A start at the very end of the buffer leaves nothing to delete.
        if (span.start.index == items.size())
            throw new IndexOutOfBoundsException("Index out of bounds!");

        // When both ends fall in one item, that item is replaced by a WORD with the middle cut
        // out. For example, "hello" with offsets 1 and 3 becomes "h" + "lo" = "hlo".
        if (span.end.index == span.start.index) {
            String itemText = items.get(span.end.index).toString();
            items.set(span.end.index, new SimpleEditorItem(itemText.substring(0, span.start.offset) + itemText.substring(span.end.offset),
					EditorItem.Type.WORD));
        } else {
			// Whole items in [clearStart, clearEnd) are removed. A start item cut partway keeps
			// its head and is skipped. The end item keeps only the tail after end.offset; at
			// offset 0 its first character is outside the range, so it is kept whole.
			int clearStart = span.start.index;
			int clearEnd = span.end.index;

            EditorItem item = items.get(span.start.index);
            if (span.start.offset != 0) {
				String itemText = item.toString();
                items.set(span.start.index, new SimpleEditorItem(itemText.substring(0, span.start.offset),
						EditorItem.Type.WORD));
				clearStart++;
            }
            
            if (span.end.index != items.size()) {
                item = items.get(span.end.index);
                if (span.end.offset != 0) {
                    String itemText = item.toString();
					items.set(span.end.index, new SimpleEditorItem(itemText.substring(span.end.offset),
							EditorItem.Type.WORD));
                }
            }
            
            if (clearStart < clearEnd) {
                items.subList(clearStart, clearEnd).clear();
            }
        }
	}

	@Override
	public final void replace(final long insertionPoint, final long end,
			final String newText) throws IndexOutOfBoundsException {

		// Both ends are checked against the length before anything changes. delete still rejects
		// insertionPoint >= end with IllegalArgumentException, so a pure insertion cannot go
		// through replace.
		long bufferLen = length();

		if (insertionPoint < 0 || insertionPoint > bufferLen || end < 0 || end > bufferLen) {
			throw new IndexOutOfBoundsException("Indicated position is out of bounds.");
		}

		// delete and insert each bump the version again, so one replace adds three.
		incrementVersion();

		// Deleting first keeps insertionPoint valid, because text before it does not move.
		delete(insertionPoint, end);
		insert(insertionPoint, newText);
	}

	@Override
	public final void update(String text) throws IllegalArgumentException {

		if (null == text) throw new IllegalArgumentException("text cannot be null.");

		incrementVersion();

		String tmp = toString();
		CharSequence oldText = tmp.subSequence(0, tmp.length());
		CharSequence updatedText = text.subSequence(0, text.length());
		int oldTextLength = oldText.length();
		int updatedTextLength = updatedText.length();
		int lenUntilFirstDiff = Math.min(oldTextLength, updatedTextLength);
		int startIndexOfDiff = 0;
		int currentUpdateEnd = 0;
		int lenUntilLastDiff = Math.min(oldTextLength, updatedTextLength);
		int endIndexOfDiff = 0;
		int currentEndOld = 0;

		// Initialize the start diff index
		while (startIndexOfDiff < lenUntilFirstDiff) {
			if (oldText.charAt(startIndexOfDiff) == updatedText.charAt(startIndexOfDiff)) {
				startIndexOfDiff++;
			} else {
				break;
			}
		}

		// Initialize the end diff index

		// Start from the tail of inputs to find the end index of diff
		while (endIndexOfDiff < lenUntilLastDiff) {
			if (oldText.charAt(oldTextLength - endIndexOfDiff - 1) == updatedText.charAt(updatedTextLength
					- endIndexOfDiff - 1)) {
				endIndexOfDiff++;
			} else {
				break;
			}
		}
		// These are the last differing indices in each text; they can fall below startIndexOfDiff,
		// which is why the counts are clamped to 0 below.
		currentEndOld = oldTextLength - endIndexOfDiff - 1;
		currentUpdateEnd = updatedTextLength - endIndexOfDiff - 1;

		int oldText_NumOfReplaceCharacters = 0;
		int updatedText_NumOfReplaceCharacters = 0;

		oldText_NumOfReplaceCharacters = currentEndOld - startIndexOfDiff + 1;
		updatedText_NumOfReplaceCharacters = currentUpdateEnd - startIndexOfDiff + 1;

		if (oldText_NumOfReplaceCharacters < 0) {
			oldText_NumOfReplaceCharacters = 0;
		}

		if (updatedText_NumOfReplaceCharacters < 0) {
			updatedText_NumOfReplaceCharacters = 0;
		}

		// If the counts don't account for the length difference between old text and
		// updated text, derive the count of the longer text from that difference
		if (updatedTextLength != oldTextLength - oldText_NumOfReplaceCharacters + updatedText_NumOfReplaceCharacters) {
			if (oldTextLength > updatedTextLength) {
				oldText_NumOfReplaceCharacters = oldTextLength - updatedTextLength;
			} else {
				updatedText_NumOfReplaceCharacters = updatedTextLength - oldTextLength;
			}
		}

		// No update required
		if ((oldText_NumOfReplaceCharacters == 0) && (updatedText_NumOfReplaceCharacters == 0)) {
			return;
		}

		// Only old characters differ, so they are deleted.
		if (updatedText_NumOfReplaceCharacters == 0) {
			// Just delete

			delete(startIndexOfDiff, startIndexOfDiff + oldText_NumOfReplaceCharacters);

		} else {

			if (oldText_NumOfReplaceCharacters == 0) {
				// This is an insert operation

				String subUpadtedText =
						text.substring(startIndexOfDiff, startIndexOfDiff
								+ updatedText_NumOfReplaceCharacters);

				insert(startIndexOfDiff, subUpadtedText);
			} else {
				// This is a replace operation
				String subUpadtedText =
						text.substring(startIndexOfDiff, startIndexOfDiff
								+ updatedText_NumOfReplaceCharacters);

				// Both sides differ, so the old span is replaced by the new one.
				replace(startIndexOfDiff, startIndexOfDiff + oldText_NumOfReplaceCharacters, subUpadtedText);

			}

		}

	}

	@Override
	public final String toString() {
		if (items.size() == 0) {
            return "";
        } else {
			String res = new String();
            
            for (int i = 0; i < items.size(); i++) {
                res = res + items.get(i).toString();
            }

            return res;
        }
	}

	public final EditorItem[] getItems() {
		EditorItem[] ret = new EditorItem[items.size()];

		// The array is a snapshot of the list, but it holds the same item objects.
		ret = items.toArray(ret);

		return ret;
	}
	
	public final void merge(final byte[] dictationResults, long from, long to)
			throws IllegalArgumentException {
		
		// The range must be non-empty and lie within the buffer.
		if (from < 0 || to > length() || from >= to) {
			throw new IllegalArgumentException("Invalid start or end position");
		}
		
		incrementVersion();

		// The time range must be read before the delete, because the delete removes the token
		// items it is computed from.
		final TimeRange timeRange = getTimeRange(from, to);

		// If the range had no token and none came before it, startTime stays -1, and result.merge
		// below throws IllegalArgumentException after this text is already gone.
		delete(from, to);
		
		final DictationResult other = DictationResultManager.createDictationResult(dictationResults);
		if (other.size() > 0) {
			final long timingBegin = timeRange.startTime;
			// The new tokens are taken from startTime for as long as the new result's first
			// sentence; a start of 2000 and a sentence ending at 700 give the window 2000 to 2700.
			final long timingEnd = timeRange.startTime + other.sentenceAt(0).getEndTime();

			result.merge(other, timeRange.startTime, timeRange.endTime);
			final DictationSentence ds0 = (DictationSentence) result.sentenceAt(0);
			if (ds0.size() > 0) {
				final ArrayList<Token> toks = ds0.getTokens(timingBegin, timingEnd);

            	// The position is looked up again after the delete, so c is the item now at from,
            	// where the new tokens go in.
            	int c = locatePosition(from).index;

            	// avoid adding an extra space before the merged tokens
            	// if there is already a space
				if (c > 0) {
					final EditorItem item = items.get(c - 1);
					if (item.getType() != EditorItem.Type.WHITE_SPACE) {
						if (item.getType() == EditorItem.Type.TOKEN) {
							insertTokens(c, toks, !((Token) item).hasNoSpaceAfterDirective());
						} else {
							insertTokens(c, toks, true);
						}
					} else {
						insertTokens(c, toks, false);
					}
				} else {
					// this is the first item
					insertTokens(c, toks, false);
				}
			}
			
			if (timeRange.startTime == -1) {
				timeRange.startTime = result.sentenceAt(0).getStartTime();
			}
			
			if (timeRange.endTime == -1) {
				timeRange.endTime = result.sentenceAt(0).getEndTime();
			}
		} else {
			timeRange.startTime = 0;
			timeRange.endTime = 0;
		}
	}
	
	public final void append(final byte[] dictationResults) throws IllegalArgumentException {
		
		// The version is bumped even when the new result is empty and nothing changes.
		incrementVersion();

		final DictationResult other = DictationResultManager.createDictationResult(dictationResults);
		if (other.size() > 0) {
			long timingBegin = 0;
			// The first sentence's end time before the append marks where its new tokens begin;
			// tokens from there to its new end time are inserted.
			if (result.size() > 0) {
				timingBegin = result.sentenceAt(0).getEndTime();
			}

			result.append(other);
			final DictationSentence ds0 = (DictationSentence) result.sentenceAt(0);
			if (ds0.size() > 0) {
				final ArrayList<Token> toks = ds0.getTokens(timingBegin, ds0.getEndTime());

            	/* avoid adding an extra space before the appended tokens
            	 * if there is already a space
            	 */
				if (items.size() > 0) {
					final EditorItem item = items.get(items.size() - 1);
					if (item.getType() != EditorItem.Type.WHITE_SPACE) {
						if (item.getType() == EditorItem.Type.TOKEN) {
							appendTokens(toks, !((Token) item).hasNoSpaceAfterDirective());
						} else {
							appendTokens(toks, true);
						}
					} else {
						appendTokens(toks, false);
					}
				} else {
					appendTokens(toks, false);
				}
			}
		}
	}

	private Position locatePosition(long index)
			throws IndexOutOfBoundsException {
		
		long base = 0;
		int i;
		EditorItem item;

		if (index < 0) {
            throw new IndexOutOfBoundsException("Position is less than 0!");
        }

        Position result = new Position();
		
		// The scan adds up item lengths until it finds the item containing index. For items "ab",
		// " ", "cd", index 3 gives item 2 at offset 0, and index 5 (the full length) gives (3, 0).
		for (i = 0; i < items.size(); i++) {
			item = items.get(i);
			if ((index >= base) && (index < base + item.length())) {
                result.index = i;
				result.offset = (int) (index - base);
                return result;
            }
			base += item.length();
		}

        if (index == base) {
            result.index = items.size();
            result.offset = 0;
            return result;
        } else {
            throw new IndexOutOfBoundsException("Position is greater than buffer length!");
        }
	}
	
	/**
	 * Get beginning and ending position of a range. 
	 * The range begins with start (inclusive) and ends with end (exclusive).
	 * @param start  represents the begin character of the range.
	 * @param end  represents after the last character of the range.
	 * @return  the position object of the character
	 * @throws IndexOutOfBoundsException
	 */
	private Span locateRange(long start, long end)
			throws IndexOutOfBoundsException {
		
		long pos = 0;
		int i;
		EditorItem item;

		if (start < 0 || end < start) {
            throw new IndexOutOfBoundsException("start is less than 0 or end is less than start!");
        }
		
		Span span = new Span();
		// One pass finds both ends, returning as soon as end lies inside an item. Since start <=
		// end, start has been set by then. When end equals the total length, the checks after the
		// loop set both ends to items.size().
		for (i = 0; i < items.size(); i++) {
			item = items.get(i);
			if ((start >= pos) && (start < pos + item.length())) {
				span.start.index = i;
				span.start.offset = (int) (start - pos);
			}
			if ((end >= pos) && (end < pos + item.length())) {
				span.end.index = i;
				span.end.offset = (int) (end - pos);
                return span;
            }
			pos += item.length();
		}
		
		if (start == pos) {
            span.start.index = items.size();
            span.start.offset = 0;
        }

        if (end == pos) {
            span.end.index = items.size();
            span.end.offset = 0;
        }
        
		if (end > pos) {
            throw new IndexOutOfBoundsException("end is greater than buffer length!");
        }
		return span;
	}

	private TimeRange getTimeRange(long start, long end) {

		long pos = 0;
		int i;
		EditorItem item;

		if (start < 0 || end < start) {
            throw new IndexOutOfBoundsException("start is less than 0 or end is less than start!");
        }
		
		TimeRange timeRange = new TimeRange();
		// tokenBegin and tokenEnd are the last tokens beginning before start and before end.
		// tkBegin is the first token beginning in the range, and tkEnd the first at or after end.
		Token tkBegin = null, tokenBegin = null;
		Token tkEnd = null, tokenEnd = null;
		
		for (i = 0; i < items.size(); i++) {
			item = items.get(i);
			EditorItem.Type type = item.getType();
			// Only TOKEN items count; words and spaces only advance pos. The break leaves pos at
			// the first token at or after end, which is at least end, so the length check below
			// passes.
			if (type == EditorItem.Type.TOKEN) {
				if (pos < start) {
					tokenBegin = (Token) item;
				}
				if (pos >= start && pos < end && tkBegin == null) {
					tkBegin = (Token) item;
				}
				if (pos < end) {
					tokenEnd = (Token) item;
				}
				if (pos >= end) {
					tkEnd = (Token) item;
					break;
				}
			}

			pos += item.length();
		}
		
		if (end > pos) {
            throw new IndexOutOfBoundsException("end is greater than buffer length!");
        }

        // For example, with items "hi" (token 0 to 400), " " and "there" (token 500 to 900), the
        // range [3, 8) gives startTime 500 from "there" and endTime 900 from "there".
        if (tkBegin != null) {
            timeRange.startTime = tkBegin.getStartTime();
        } else if (tokenBegin != null) {
            timeRange.startTime = tokenBegin.getEndTime();
        }

        if (tokenEnd != null) {
            timeRange.endTime = tokenEnd.getEndTime();
        } else if (tkEnd != null) {
            timeRange.endTime = tkEnd.getStartTime();
        }

		return timeRange;
	}

	private void appendTokens(List<? extends Token> toks, boolean insertImplicitSpace) {
		int c = items.size();
		insertTokens(c, toks, insertImplicitSpace);		
	}

	/**
	 * Tokens must be TimedWord instances. A space is added between two tokens unless either side
	 * has a no-space directive. insertImplicitSpace sets this for the first token only.
	 */
	private void insertTokens(int c, List<? extends Token> toks, boolean insertImplicitSpace) {
		TimedWord t;
		// Negating insertImplicitSpace means false suppresses the space before the first token
		// only; later spacing follows each token's directives.
		boolean noSpaceAfterPrevious = !insertImplicitSpace;
		
        if (null != toks) {
            for (int i = 0; i < toks.size(); i++) {
                // A token that is not a TimedWord throws ClassCastException, after earlier tokens
                // were already inserted.
                t = (TimedWord) toks.get(i);
                boolean noSpaceBeforeToken = t.hasNoSpaceBeforeDirective();

                // a token longer than the maximum length stops the insertion
                if (t.length() > maxLength) {
                    return;
                }

                if (!noSpaceBeforeToken && !noSpaceAfterPrevious) {
                    items.add(c++, new SimpleEditorItem(" ", EditorItem.Type.WHITE_SPACE));
                }
                items.add(c++, t);
                noSpaceAfterPrevious = t.hasNoSpaceAfterDirective();
            }
        }
	}
	
	private void insertItems(int indx, ArrayList<EditorItem> otherItems) {
        items.addAll(indx, otherItems);
	}
	
	public final void replaceItems(long from, long to, ArrayList<EditorItem> toks) {
		// The position is found before the delete so the new items go where the deleted text
		// began.
		Position p = locatePosition(from);
		delete(from, to);
		if (p.offset == 0) {
			insertItems(p.index, toks);
		} else {
			String s = items.get(p.index).toString();
			// After a cut inside one item, the item holds head plus tail and is split at p.offset.
			// After a multi-item delete it holds only the head, so the length test skips the split
			// and the items go in right after it.
			if (s.length() > p.offset) {
				// head and tail were joined by delete, so split them again
				items.set(p.index, new SimpleEditorItem(s.substring(0, p.offset), EditorItem.Type.WORD));
				items.add(p.index + 1, new SimpleEditorItem(s.substring(p.offset), EditorItem.Type.WORD));
			}
			insertItems(p.index + 1, toks);
		}
	}

	private void incrementVersion() {
		version++;
	}

	public final boolean isCurrentVersion(final long candidateVersion) {
		// Choices built under an older version no longer match the items once any edit has bumped
		// the counter.
		if (candidateVersion == version) {
			return true;
		} else {
			return false;
		}
	}

	private AlterChoices buildChoices(long startPosition, long endPosition) {
		
		Position begin = locatePosition(startPosition);
		Position end = locatePosition(endPosition);
		// The current version is recorded in the choices, so they can later be checked against the
		// buffer.
		AlterChoicesImpl choices = new AlterChoicesImpl(this, result.size(), startPosition, endPosition,
				this.version);
		int i, idx;
		EditorItem item;
		EditorItem.Type type;

		// Retrieve alternatives of the first item
		if (begin.offset != 0 && begin.index != end.index) {
			idx = begin.index + 1;
			item = items.get(begin.index);
			String str = item.toString().substring(begin.offset);
			item = new SimpleEditorItem(str, EditorItem.Type.WORD);
			choices.addItemToChoices(item);
		} else {
            idx = begin.index;
        }

		// Retrieve alternatives of the middle part
		int j = end.index - 1;
		for (i = idx; i <= j; i++) {
			type = items.get(i).getType();
			switch (type) {
				case TOKEN:
				ArrayList<Token> temp;
				final Token t = (Token) items.get(i);
				// Each sentence of the result is one alternative numbered by its index. Its tokens
				// within the buffer token's start and end times become that alternative's choice,
				// unless it has none there.
				for (int alternativeNumber = 0; alternativeNumber < result.size(); alternativeNumber++) {
					temp = ((DictationSentence)result.sentenceAt(alternativeNumber)).getTokens(
							t.getStartTime(), t.getEndTime());
					if (!temp.isEmpty()) {
						choices.setChoiceTokens(alternativeNumber, temp);
					}
				}
				break;
				case WORD:
			case WHITE_SPACE:
				choices.addItemToChoices(items.get(i));
				break;
			
			}
		}

		// Retrieve alternatives of the last item
		if (end.offset != 0) {
			item = items.get(end.index);
			String str = item.toString().substring(end.index == begin.index ? begin.offset : 0, end.offset);
			item = new SimpleEditorItem(str, EditorItem.Type.WORD);
			choices.addItemToChoices(item);
		}

		choices.removeDuplicateChoices();

		return choices;
	}

}
