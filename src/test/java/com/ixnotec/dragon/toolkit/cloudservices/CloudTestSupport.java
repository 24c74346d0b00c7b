/*
 * Shared helpers for the cloud service tests. connect points CloudServices at a CloudServerStandIn
 * on loopback, with app id "test-app" and a three-byte key. waitUntil polls a condition while
 * running the main looper. MemoryWordList keeps words in memory and the snapshot the server last
 * accepted, and it gives either a full iterator or one with only the changes since that snapshot.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The server stand-in, cloud services pointed at it, and a word list kept in memory. */
public final class CloudTestSupport {
	private CloudTestSupport() {
	}

	static CloudServices connect(CloudServerStandIn server) {
		return CloudServices.createCloudServices(RuntimeEnvironment.getApplication(),
				new SKCloudConfig("127.0.0.1", server.getPort(), "test-app", new byte[] { 1, 2, 3 }, false));
	}

	/** Runs the main looper until done, without moving its clock. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is 10 s of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle() runs tasks already due without moving the looper clock, so looper-timed
			// timeouts never fire while polling; the short sleep lets background threads make
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
	}

	/** Words in memory; the server has accepted the last snapshot whose changes were accepted. */
	static final class MemoryWordList extends WordList {
		final List<String> words = new ArrayList<String>();
		/**
		 * Stays null until an upload accepts a snapshot, which makes fullUpdateRequired true and
		 * the accepted checksum 0.
		 */
		private List<String> accepted;

		MemoryWordList(String... words) {
			this.words.addAll(Arrays.asList(words));
		}

		@Override
		public WordIterator getFullIterator() {
			List<WordAction> actions = new ArrayList<WordAction>();
			for (String word : words) {
				actions.add(new WordAction(new Word(word), true));
			}
			return new Iterator(actions);
		}

		@Override
		public WordIterator getModifiedIterator() {
			List<WordAction> actions = new ArrayList<WordAction>();
			for (String word : accepted) {
				if (!words.contains(word)) {
					actions.add(new WordAction(new Word(word), false));
				}
			}
			for (String word : words) {
				if (!accepted.contains(word)) {
					actions.add(new WordAction(new Word(word), true));
				}
			}
			return new Iterator(actions);
		}

		@Override
		public boolean fullUpdateRequired() {
			return accepted == null;
		}

		@Override
		public int getAcceptedChecksum() {
			// List.hashCode of the accepted snapshot, which equals getChecksum of the iterator
			// that produced it, because both hash a list with the same words in the same order.
			return accepted == null ? 0 : accepted.hashCode();
		}

		private final class Iterator implements WordIterator {
			private final List<WordAction> actions;
			/**
			 * Copied when the iterator is made, so words edited during an upload do not change
			 * what acceptChanges records.
			 */
			private final List<String> snapshot = new ArrayList<String>(words);
			private int next;

			Iterator(List<WordAction> actions) {
				this.actions = actions;
			}

			public boolean hasNext() {
				return next < actions.size();
			}

			public WordAction next() {
				return actions.get(next++);
			}

			public int getCount() {
				return actions.size();
			}

			public int getChecksum() {
				return snapshot.hashCode();
			}

			public void acceptChanges() {
				// Only an accepted upload moves the snapshot; discardChanges leaves the previous
				// one in place.
				accepted = snapshot;
			}

			public void discardChanges() {
			}
		}
	}
}
