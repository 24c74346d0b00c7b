package com.ixnotec.dragon.toolkit.grammar.content;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Word List that is loaded from, and saved to, a file.
 */
final class FileBackedWordList extends WordList {
	
	/**
	 * A state that is saved to disk 
	 *
	 */
	static final class SavedState {
		final List<WordAction> items;
		final int checksum;
		final String key;

		/**
		 * Create an object of this class. The object contains the necessary
		 * information to reconstruct a word list.
		 * 
		 * @param items
		 *            The words to save to disk.
		 * @param checksum
		 *            The checksum for the items being saved.
		 * @param key
		 *            The key for the word list for these words. This should be
		 *            used to avoid mixing the words from two different word
		 *            sources from being mixed on reload.
		 */
		SavedState(List<WordAction> items, int checksum, String key) {
			this.items = items;
			this.checksum = checksum;
			this.key = key;
		}
	}

	/**
	 * This number is written first in the file. A file with any other number is treated as having
	 * no cache.
	 */
	private static int fileVersion = 0;
	private final String fileName;
	private final FileManager fileManager;
	private ChangeTrackingIterator currentIterator;
	private final SerialExecutor executor;
	private final Object initLock = new Object();
	/**
	 * True from construction until the first load, so callers block until content exists.
	 */
	private boolean initializing;
	private boolean initialized;
	private final boolean ignoreCache;

	/**
	 * fullContent is every word from the source, and acceptedContent is what the last accepted
	 * iterator produced. modifiedContent holds the changes from accepted to full.
	 */
	List<WordAction> fullContent;
	List<WordAction> acceptedContent;
	List<WordAction> modifiedContent;
	/**
	 * These two lists are set only while an accept is queued but not yet committed, which is when
	 * hasPendingChanges is true.
	 */
	List<WordAction> pendingContent;
	List<WordAction> pendingModifications;
	String sourceKey;

	int acceptedChecksum;
	boolean hasPendingChanges;
	/**
	 * The owner supplies this lock, and it guards all of the content lists above.
	 */
	final Object contentLock;

	/**
	 * Creates a FileBackedWordList.
	 * @param loader handles reading and writing files
	 * @param fileName file name this list will be backed by
	 * @param ignoreCache if true, the cached content is never read
	 * @param contentLock lock guarding the content lists
	 */
	FileBackedWordList(FileManager loader, String fileName, boolean ignoreCache, Object contentLock) {
		this.fileManager = loader;
		this.fileName = fileName;
		this.ignoreCache = ignoreCache;
		this.executor = new SerialExecutor();
		this.contentLock = contentLock;
		synchronized (initLock) {
			initializing = true;
		}
	}

	/**
	 * Load initial content.
	 * @param loadedContent the content that is now in the list
	 * @param sourceKey some string used to identify the word list for differentiation across cache loading
	 * @param forceFull if true, the cached content is not read and the loaded content is a full update
	 * 
	 */
	final void load(List<WordAction> loadedContent, String sourceKey, boolean forceFull) {
		List<WordAction> fileContent = null;
		int fileChecksum = 0;

		this.sourceKey = sourceKey;

		SavedState state;
		// With forceFull or ignoreCache the file is never read, and it is deleted below.
		if (!forceFull && !ignoreCache) {
			// Load the cached content
			state = readCache();

			// The source key must match, so words saved for another source never become the
			// baseline.
			if (state != null && sourceKey.equals(state.key)) {
				fileContent = state.items;
				fileChecksum = state.checksum;
			}
		}

		List<WordAction> changes;
		// The stale file is deleted, so a later read cannot return content that no longer matches.
		if (fileContent == null) {
			// There is no cached content or this source does not match.
			fileContent = new ArrayList<WordAction>(0);

			// Clear any saved word list.
			fileManager.delete(fileName);

			// This is a full update.
			changes = loadedContent;
		} else {
			changes = computeChanges(loadedContent, fileContent);
		}

		synchronized (contentLock) {
			acceptedChecksum = fileChecksum;
			acceptedContent = fileContent;
			fullContent = loadedContent;
			modifiedContent = changes;
		}

		// Initialization is done
		synchronized (initLock) {
			// Only the first load releases waiting threads. Later loads just replace the content.
			if (!initialized) {
				initializing = false;
				initialized = true;
				initLock.notifyAll();
			}
		}
	}

	/**
	 * Replaces the full content and recomputes the changes against the
	 * accepted content on the task queue.
	 */
	final void updateContent(final List<WordAction> content) {
		// Runs on the task queue, after any queued accept has committed, so changes are computed
		// against the newest accepted content.
		executor.execute(new Runnable() {
			@Override
			public final void run() {
				synchronized (contentLock) {
					fullContent = content;
					modifiedContent = computeChanges(content, acceptedContent);
				}
			}
		});
	}

	@Override
	public final boolean fullUpdateRequired() {
		waitForInitialization();

		synchronized (contentLock) {
			// While an accept is queued, the modified iterator serves the pending lists, which are
			// never a full update.
			if (hasPendingChanges) { return false; } // Pending changes are
			                                         // never a full update.

			// If the accepted list is empty and the full content is not empty
			// this must be a full update because the changes should just be the
			// full content.
			if (acceptedContent.isEmpty() && !fullContent.isEmpty()) { return true; }

			// If the number of changes in the modified list is more than the
			// number of items in the full list then we saved nothing when we
			// computed the modified list. This modification is the effectively
			// the same as a full update.
			return (modifiedContent.size() > fullContent.size());
		}
	}

	@Override
	public final int getAcceptedChecksum() {
		waitForInitialization();

		synchronized (contentLock) {
			return acceptedChecksum;
		}
	}

	@Override
	public final WordList.WordIterator getFullIterator() {
		return createIterator(true);
	}

	@Override
	public final WordList.WordIterator getModifiedIterator() {
		return createIterator(false);
	}

	private WordList.WordIterator createIterator(boolean full) {
		waitForInitialization();

		synchronized (contentLock) {
			if (full) {
				// The full iterator starts from an empty base, so accepting it makes the accepted
				// content equal to fullContent.
				currentIterator = new ChangeTrackingIterator(new ArrayList<WordAction>(0), fullContent);
			} else if (hasPendingChanges) {
				currentIterator = new ChangeTrackingIterator(pendingContent, pendingModifications);
			} else {
				currentIterator = new ChangeTrackingIterator(acceptedContent, modifiedContent);
			}

			// Only the newest iterator may accept. Creating another one makes earlier ones stale.
			return currentIterator;
		}
	}
	
	/**
	 * Waits until the content has been loaded, unless loading never started.
	 */
	private void waitForInitialization() {
		synchronized (initLock) {
			while (!initialized) {
				if (initializing) {
					try {
						// An interrupt does not end the wait. The loop waits again until the
						// content is initialized.
						initLock.wait();
					} catch (InterruptedException e) {}
				} else {
					Logger.error(this, "Not initialized or initializing!");
					break;
				}
			}
		}
	}
	
	/**
	 * Computes the changes that turn the accepted content into the total
	 * content. Items of the total content that are not accepted are added;
	 * accepted items missing from the total content are marked as removed.
	 * If nothing is accepted the total content is returned as is.
	 * 
	 * @param totalContent the complete list of words valid for the list
	 * @param acceptedChanges
	 *        a list of modifications already accepted
	 * @return The list of modifications
	 */
	static List<WordAction> computeChanges(List<WordAction> totalContent, List<WordAction> acceptedChanges) {
		// Returns the same list instance, not a copy.
		if (acceptedChanges.isEmpty()) return totalContent;
		
		List<WordAction> modifications = new ArrayList<WordAction>();
		List<WordAction> removeContent = new ArrayList<WordAction>(acceptedChanges);

		// Items that are already present are skipped, and items that have 
		// not already been accepted are kept.
		for (WordAction action : totalContent) {
			// Uses WordAction.equals, and each match consumes one accepted copy, so duplicates are
			// counted. Example: total [a,b,c] against accepted [b,d] gives [+a, +c, -d].
			if (removeContent.contains(action)) {
				removeContent.remove(action);
			} else {
				modifications.add(action);
			}
		}

		// Any items that are left in the accepted changes should be removed from the accepted changes
		for (WordAction action : removeContent) {
			modifications.add(new WordAction(action.getWord(), false));
		}

		return modifications;
	}

	/**
	 * @param state
	 *            The words, checksum and source key to write to disk.
	 * @return true if the content was written
	 */
	private boolean writeCache(SavedState state) {
		boolean error = true;

		Logger.info(this, "Writing to file " + fileName);

		ObjectOutputStream oos = ContentManager.openWriteStream(fileManager, fileName);
		if (oos != null) {
			try {
				// The order is version, key, checksum, then items. readCache reads them back in
				// exactly this order.
				oos.writeInt(fileVersion);
				oos.writeUTF(state.key);
				oos.writeInt(state.checksum);
				WordAction.writeListTo(state.items, oos);

				new StringBuilder("Saved ").append(state.items.size()).append(" items");

				error = false;
			} catch (IOException e) {
				Logger.error(this, "Error reading to file " + fileName, e);
			}

			try {
				// The stream is closed whether or not the write succeeded.
				oos.close();
			} catch (IOException e) {}
		}

		return !error;
	}

	/**
	 * Load saved dictionary contents from disk.
	 * 
	 * @return A SavedState containing the contents of the list as they were
	 *         when last saved to disk. This includes the checksum and source
	 *         key.
	 */
	private SavedState readCache() {
		int checksum = 0;
		String key = null;
		List<WordAction> loadedContent = null;

		Logger.info(this, "Reading from file " + fileName);

		ObjectInputStream ois = ContentManager.openReadStream(fileManager, fileName);
		if (ois != null) {
			try {
				int version = ois.readInt();
				// Any other version is ignored, so this returns null and the caller treats it as
				// no cache.
				if (version == fileVersion) {
					key = ois.readUTF();
					checksum = ois.readInt();
					loadedContent = WordAction.readListFrom(ois);
					new StringBuilder("Loaded ").append(loadedContent.size()).append(" items");
				}
			} catch (IOException e) {
				Logger.error(this, "Error reading from file " + fileName, e);
			}

			try {
				ois.close();
			} catch (IOException e) {}
		}

		if (loadedContent == null) { return null; }

		return new SavedState(loadedContent, checksum, key);
	}
	
	/**
	 * A ChangeTrackingIterator applies the iterated changes to the base content.
	 * When accepted, the resulting content is committed to the
	 * FileBackedWordList's content lists and written to the local file using
	 * FileBackedWordList's writeCache.
	 */
	private final class ChangeTrackingIterator implements WordList.WordIterator {
		private final List<WordAction> baseContent;
		private final List<WordAction> changes;
		private final List<WordAction> addedChanges;
		private final Iterator<WordAction> changeIterator;
		private final int count;
		private int position;
		private int checksum;
		private boolean accepted;

		/**
		 * Creates a ChangeTrackingIterator.
		 * @param baseContent the base content of the word list
		 * @param changes the modifications to that base content
		 */
		ChangeTrackingIterator(List<WordAction> baseContent, List<WordAction> changes) {
			this.changes = changes;
			this.baseContent = baseContent;
			// Starts as a copy of the base and grows into the resulting content as changes are
			// read.
			addedChanges = new ArrayList<WordAction>(changes.size() + baseContent.size());
			addedChanges.addAll(this.baseContent);
			position = 0;
			changeIterator = this.changes.iterator();
			this.count = this.changes.size();
		}

		/**
		 * Finish iterating over the content list. If changed, the resulting
		 * content becomes pending and is accepted and saved on the task queue.
		 * 
		 * @param changed
		 *            True if the resulting content should be accepted.
		 */
		private void finish(boolean changed) {
			// Each iterator finishes at most once. A second accept or discard fails this check.
			Checker.checkState(this, !accepted);
			accepted = true;

			// Discarding, or accepting with nothing read, leaves the content unchanged. It still
			// ends this iterator's turn as the current one.
			final List<WordAction> newContent = changed ? addedChanges : null;
			final int newChecksum = getChecksum();

			synchronized (contentLock) {
				if (this != currentIterator) {
					Logger.error(FileBackedWordList.this, "Can't accept changes on old iterator");
					return;
				}

				currentIterator = null;

				if (newContent != null) {
					hasPendingChanges = true;
					pendingContent = newContent;
					pendingModifications = computeChanges(fullContent, newContent);
					acceptedChecksum = newChecksum;

					// The commit and the disk write run on the task queue. Until they do,
					// createIterator serves the pending lists.
					executor.execute(new Runnable() {
						@Override
						public final void run() {
							synchronized (contentLock) {
								if (!hasPendingChanges) {
									Logger.error(FileBackedWordList.this, "Accepting unexpectedly interrupted");
									return;
								}

								// A later accept is queued and will commit its own content.
								if (pendingContent != newContent) {
									return;
								}

								acceptedChecksum = newChecksum;
								acceptedContent = newContent;
								// Recomputed against fullContent, so updates that arrive after the
								// accept still count as changes.
								modifiedContent = computeChanges(fullContent, newContent);
								pendingContent = null;
								pendingModifications = null;
								hasPendingChanges = false;
							}

							// The write happens outside the lock, so file I/O does not block
							// readers of contentLock.
							writeCache(new SavedState(newContent, newChecksum, sourceKey));
						}
					});
				}
			}
		}

		@Override
		public final void acceptChanges() {
			// Only changes read so far are accepted. With none read, nothing is accepted.
			finish(position > 0);
		}

		@Override
		public final void discardChanges() {
			finish(false);
		}

		@Override
		public final boolean hasNext() {
			return changeIterator.hasNext();
		}

		@Override
		public final WordAction next() {
			WordAction action = changeIterator.next();

			position += 1;

			// The checksum adds the hashCode of each added word and subtracts it for each removal
			// that matched. Adding a (5) and b (7) and then removing a gives 7. Overflow wraps.
			if (action.isAdded()) {
				checksum += action.getWord().hashCode();
				addedChanges.add(action);
			} else {
				Word targetWord = action.getWord();
				// Removing a word that is not present changes neither the content nor the
				// checksum.
				if (addedChanges.remove(new WordAction(targetWord, true))) {
					checksum -= targetWord.hashCode();
				}
			}

			return action;
		}

		@Override
		public final void remove() {}

		@Override
		public final int getCount() {
			return count;
		}

		@Override
		public final int getChecksum() {
			return checksum;
		}
	}
}
