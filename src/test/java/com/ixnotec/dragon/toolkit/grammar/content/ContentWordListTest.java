/*
 * Tests the content managers that turn Android provider rows for contacts, songs, albums, artists
 * and playlists into WordLists. It checks which rows become words, how a provider change reaches a
 * list as a delta after a debounce, how the accepted state and checksum come back from the list
 * file after a restart, and that only the newest iterator may commit. ContentProviderStandIn
 * supplies rows per URI; drain reads an iterator into "+word" and "-word" strings and then accepts
 * or discards its changes; checksumOf gives the checksum expected for a set of accepted words.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static com.ixnotec.dragon.toolkit.grammar.content.ContentProviderStandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.audio.AudioTestSupport;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentWordListTest {
    /**
     * The provider URIs the managers read, each filled by the tests with rows in the columns that
     * manager uses.
     */
    private static final Uri CONTACTS = ContactsContract.Data.CONTENT_URI;
    private static final Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri ALBUMS = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    private static final Uri ARTISTS = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    private Context context;
    private FileManager fileManager;
    private ContentProviderStandIn provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        fileManager = new FileManager(context, "grammar");
        provider = ContentProviderStandIn.install();
    }

    /**
     * A name-type data row; visible 0 puts the contact outside visible groups, which leaves it out
     * of the list.
     */
    static Object[] contact(String lookup, String name, int visible) {
        return new Object[] { "mimetype", "vnd.android.cursor.item/name", "lookup", lookup, "display_name", name,
                "in_visible_group", visible };
    }

    /** The words of the iterator as "+word" / "-word", and whether its changes are accepted. */
    static List<String> drain(WordList.WordIterator it, boolean accept) {
        List<String> out = new ArrayList<String>();
        while (it.hasNext()) {
            WordAction a = it.next();
            out.add((a.isAdded() ? "+" : "-") + a.getWord().getSurfaceForm());
        }
        // Accepting commits the iterated changes as the list's accepted state; discarding leaves
        // that state as before, as the discard test expects with a checksum still 0.
        if (accept) {
            it.acceptChanges();
        } else {
            it.discardChanges();
        }
        return out;
    }

    /**
     * A sum of Word hash codes, so the order of words does not matter and overflow simply wraps;
     * checksumOf("Let It Be", "Yesterday") equals checksumOf("Yesterday", "Let It Be").
     */
    static int checksumOf(String... words) {
        int sum = 0;
        for (String w : words) {
            sum += new com.ixnotec.dragon.toolkit.grammar.Word(w, null).hashCode();
        }
        return sum;
    }

    private ContentManager[] managers() {
        // New managers on each call with the same cache names, which is how the first test brings
        // a list back as if after a restart; the order matches the files array there.
        return new ContentManager[] { new ContactManager("contacts.cm", fileManager, context),
                new SongManager("songs.cm", fileManager, context), new AlbumManager("albums.cm", fileManager, context),
                new ArtistManager("artists.cm", fileManager, context),
                new PlaylistManager("playlists.cm", fileManager, context) };
    }

    private void waitForFile(String name) throws InterruptedException {
        // The file can appear before its write has ended, so a short sleep lets the write finish
        // before the list is read back.
        waitUntil(() -> fileManager.exists(name));
        Thread.sleep(100);
    }

    @Test
    public void wordListsFollowProviderAndSurviveRestart() throws Exception {
        provider.setRows(CONTACTS, row(contact("k1", "Ann Lee", 1)), row(contact("k2", "Bob Hidden", 0)),
                row(contact("k3", "Carl Diaz", 1)),
                row("mimetype", "vnd.android.cursor.item/phone_v2", "lookup", "k1", "display_name", "555", "in_visible_group", 1));
        provider.setRows(SONGS, row("title", "Help", "is_music", 1), row("title", "Ringtone", "is_music", 0),
                row("title", "Let It Be", "is_music", 1));
        provider.setRows(ALBUMS, row("album", "Abbey Road"), row("album", ""));
        provider.setRows(ARTISTS, row("artist", "The Beatles"));
        provider.setRows(PLAYLISTS, row("name", "Morning"));

        ContentManager[] managers = managers();
        String[] files = { "contacts.lst", "songs.lst", "albums.lst", "artists.lst", "playlists.lst" };
        List<List<String>> full = new ArrayList<List<String>>();
        WordList[] lists = new WordList[5];
        for (int i = 0; i < 5; i++) {
            // false keeps any existing list file; a list with none requires a full update first.
            lists[i] = managers[i].createWordList(fileManager, files[i], false);
            assertTrue(lists[i].fullUpdateRequired());
            full.add(drain(lists[i].getFullIterator(), true));
        }
        // Hidden contacts, other mime types, non-music and unnamed rows are left out.
        assertEquals(Arrays.asList(Arrays.asList("+Ann Lee", "+Carl Diaz"), Arrays.asList("+Help", "+Let It Be"),
                Arrays.asList("+Abbey Road"), Arrays.asList("+The Beatles"), Arrays.asList("+Morning")), full);
        // After accepting the full iterator, the checksum covers exactly the two music titles.
        assertEquals(checksumOf("Help", "Let It Be"), lists[1].getAcceptedChecksum());

        // A change on the device reaches the list after the 10 s debounce as a delta.
        provider.setRows(SONGS, row("title", "Let It Be", "is_music", 1), row("title", "Yesterday", "is_music", 1));
        // Advancing the main looper by 10 s passes the debounce; the refresh itself then finishes
        // on its own, so the test polls until the delta shows up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        final WordList songs = lists[1];
        waitUntil(() -> songs.getModifiedIterator().hasNext());
        assertFalse(songs.fullUpdateRequired());
        // Against the accepted "Help" and "Let It Be", the new rows add "Yesterday" and remove
        // "Help".
        assertEquals(Arrays.asList("+Yesterday", "-Help"), drain(songs.getModifiedIterator(), true));
        // The new checksum is that of the words now accepted.
        assertEquals(checksumOf("Let It Be", "Yesterday"), songs.getAcceptedChecksum());
        waitForFile("songs.lst");

        // After a restart the accepted state comes back from the cache: nothing to send.
        WordList again = managers()[1].createWordList(fileManager, "songs.lst", false);
        assertEquals(checksumOf("Let It Be", "Yesterday"), again.getAcceptedChecksum());
        assertFalse(again.fullUpdateRequired());
        // Discarded, so even if the iterator had changes the accepted state would stay as
        // reloaded.
        assertEquals(new ArrayList<String>(), drain(again.getModifiedIterator(), false));

        // Replacing the cache (the depot's reset) starts over with a full update.
        WordList reset = managers()[1].createWordList(fileManager, "songs.lst", true);
        assertEquals(0, reset.getAcceptedChecksum());
        assertTrue(reset.fullUpdateRequired());
        // Compared as sets because the full iterator's order is not part of what is checked.
        assertEquals(new HashSet<String>(Arrays.asList("+Let It Be", "+Yesterday")),
                new HashSet<String>(drain(reset.getFullIterator(), false)));
    }

    @Test
    public void discardedOrStaleIteratorsLeaveTheAcceptedState() throws Exception {
        provider.setRows(ARTISTS, row("artist", "Queen"), row("artist", "Abba"));
        WordList list = new ArtistManager("a.cm", fileManager, context).createWordList(fileManager, "a.lst", false);

        // A discarded full iteration leaves the checksum at 0 and still requires a full update.
        drain(list.getFullIterator(), false);
        assertEquals(0, list.getAcceptedChecksum());
        assertTrue(list.fullUpdateRequired());

        // Only the newest iterator may commit.
        WordList.WordIterator old = list.getFullIterator();
        WordList.WordIterator current = list.getFullIterator();
        // The older iterator's accept is ignored because a newer one exists.
        drain(old, true);
        assertEquals(0, list.getAcceptedChecksum());
        drain(current, true);
        assertEquals(checksumOf("Queen", "Abba"), list.getAcceptedChecksum());
    }

    @Test
    public void aRefreshWhileTheSourceCannotBeReadKeepsLaterRefreshesWorking() throws Exception {
        provider.setRows(ARTISTS, row("artist", "Queen"));
        // The source can't be read at the first refresh, the second call.
        final int[] calls = { 0 };
        // The override returns null on the second call only; every other call reads the provider
        // as usual.
        ArtistManager manager = new ArtistManager("r.cm", fileManager, context) {
            @Override
            protected PlatformFullIterator getPlatformFullIterator() {
                return ++calls[0] == 2 ? null : super.getPlatformFullIterator();
            }
        };
        final WordList list = manager.createWordList(fileManager, "r.lst", false);
        drain(list.getFullIterator(), true);
        final int[] refreshed = { 0 };
        // Counts update reports from the manager, so the test can wait for the second refresh.
        manager.setUpdateListener(m -> refreshed[0]++);

        // The first refresh meets the unreadable source; the rows change, and the second refresh
        // must still run and report.
        manager.forceRefresh();
        provider.setRows(ARTISTS, row("artist", "Queen"), row("artist", "Abba"));
        manager.forceRefresh();
        AudioTestSupport.waitUntil(() -> refreshed[0] == 1);
        // "Queen" was already accepted, so the delta holds only the added "Abba".
        assertEquals(Arrays.asList("+Abba"), drain(list.getModifiedIterator(), true));
    }
}
