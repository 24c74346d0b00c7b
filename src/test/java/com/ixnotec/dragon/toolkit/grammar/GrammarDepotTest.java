/*
 * Tests GrammarDepot and NcsGrammarDepot: building them from a JSON config plus named content
 * managers, round-tripping through toJSON, switching language, and uploading, refusing and
 * clearing word lists against a local CloudServerStandIn. setUp installs a ContentProviderStandIn
 * with one visible contact and two music titles, so the contact list holds "Ann Lee" and the song
 * list "Help" and "Let It Be", and connects CloudServices to the server's port on the loopback
 * address; tearDown releases both. Reports collects listener callbacks from either depot as
 * "id:status" strings, and tests await them one at a time in arrival order. Most upload calls
 * report asynchronously, while refusals are checked right after the call returns.
 */
package com.ixnotec.dragon.toolkit.grammar;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.waitUntil;
import static com.ixnotec.dragon.toolkit.grammar.content.ContentProviderStandIn.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServerStandIn;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.GrammarDepot.ContentManagerEntry;
import com.ixnotec.dragon.toolkit.grammar.GrammarDepot.GrammarUploadStatus;
import com.ixnotec.dragon.toolkit.grammar.content.ContactManager;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.grammar.content.ContentProviderStandIn;
import com.ixnotec.dragon.toolkit.grammar.content.SongManager;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrammarDepotTest {
    Context context;
    FileManager fileManager;
    ContentManager contacts;
    ContentManager songs;
    /**
     * Holds the uploaded word lists by id; getList returns a list's words, or null once cleared.
     */
    CloudServerStandIn server;
    CloudServices cloudServices;

    /** One grammar set per language: a scenario with a contact list and a custom word list, and both engines' grammars. */
    static JSONObject config(String... languages) throws Exception {
        // Builds one grammars entry per language, identical except for the language code.
        StringBuilder grammars = new StringBuilder();
        for (String lang : languages) {
            // The template uses single quotes to avoid escaping and LANG as the slot for each
            // code; a comma precedes every entry after the first. The "call" scenario refers to
            // the "songs" list through grammarList and to "contacts" through contactlistid, and
            // the elvis slot and vocon dynamic slot carry the same two ids.
            grammars.append(grammars.length() == 0 ? "" : ",").append(("{'language':'LANG',"
                    + "'scenarios':{'call':{'name':'call','cmd':{'grammarid':'dial','language':'LANG','dictationtype':'dictation',"
                    + "'grammarList':[{'id':'songs','info':{'type':'custom_words'}}],'contactlistid':'contacts'}}},"
                    + "'elvis_grammar':{'slots':[{'id':'contacts','slot_type':1,'rebuild_mode':0,'requires_wordlist':true,'words':[]}],"
                    + "'constraints':[{'id':'call','from':['_CONSTRAINT_CLASS_START','contacts'],'to':['contacts','_CONSTRAINT_CLASS_END'],'pen':[0,0]}]},"
                    + "'vocon_grammar':{'contexts':[{'id':'play','slotids':['songs']}],"
                    + "'dynmslot':[{'id':'songs','domain':'normal','rebuildmode':2,'words':[{'customform':false,'userid':-1,'surface':'Help'}]}]}}")
                    .replace("LANG", lang));
        }
        // Every single quote becomes a double quote to form JSON, so the template must contain no
        // apostrophe meant as data.
        return new JSONObject(("{'grammars':[" + grammars + "]}").replace('\'', '"'));
    }

    /** The "id:status" reports of a depot. */
    static final class Reports implements GrammarDepot.GrammarUploadListener, NcsGrammarDepot.GrammarUploadListener {
        /**
         * Filled by the listener callbacks and polled by await on the test thread.
         */
        final List<String> got = new ArrayList<String>();

        public void onComplete(String id, int status) {
            got.add(id + ":" + status);
        }

        /**
         * The retry time is dropped, so reports from both depot kinds read alike.
         */
        public void onComplete(String id, int status, long retryTimeMs) {
            got.add(id + ":" + status);
        }

        /**
         * Blocks until at least one report exists, then removes the oldest, so successive calls
         * return reports in the order they arrived.
         */
        String await() throws InterruptedException {
            waitUntil(() -> !got.isEmpty());
            return got.remove(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        fileManager = new FileManager(context, "grammar");
        // Installed before the managers are built so they read these rows; the contact row carries
        // the name mimetype and in_visible_group 1, which makes it count.
        ContentProviderStandIn provider = ContentProviderStandIn.install();
        provider.setRows(ContactsContract.Data.CONTENT_URI, row("mimetype", "vnd.android.cursor.item/name", "lookup", "k1",
                "display_name", "Ann Lee", "in_visible_group", 1));
        provider.setRows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row("title", "Help", "is_music", 1),
                row("title", "Let It Be", "is_music", 1));
        // The ".cm" names are the managers' cache files in the shared FileManager.
        contacts = new ContactManager("contacts.cm", fileManager, context);
        songs = new SongManager("songs.cm", fileManager, context);
        server = new CloudServerStandIn();
        cloudServices = CloudServices.createCloudServices(context,
                new SKCloudConfig("127.0.0.1", server.getPort(), "test-app", new byte[] { 1, 2, 3 }, false));
    }

    @After
    public void tearDown() {
        cloudServices.release();
        server.close();
    }

    GrammarDepot depot(JSONObject json) throws Exception {
        // The names "contacts" and "songs" must match the list ids used in config, as the next
        // test shows.
        return GrammarDepot.createFromJSON(json, fileManager, new ContentManagerEntry("contacts", contacts),
                new ContentManagerEntry("songs", songs));
    }

    @Test
    public void depotFromJsonConfigSavedAndReloaded() throws Exception {
        GrammarDepot depot = depot(config("eng-USA", "fra-FRA"));
        // Languages come back in config order: eng-USA maps to UNITED_STATES_ENGLISH and fra-FRA
        // to EUROPEAN_FRENCH.
        assertEquals(Arrays.asList(Languages.UNITED_STATES_ENGLISH, Languages.EUROPEAN_FRENCH), depot.getAvailableLanguages());

        // Going through a string yields a new JSONObject, so equality shows toJSON keeps
        // everything the depot's equals compares.
        GrammarDepot reloaded = depot(new JSONObject(depot.toJSON().toString()));
        assertEquals(depot, reloaded);

        reloaded.setLanguage(Languages.EUROPEAN_FRENCH);
        assertEquals(Languages.EUROPEAN_FRENCH, reloaded.getLanguage());
        Scenario call = reloaded.getScenario("call");
        assertNotNull(call.getCloudRecogSpec());
        assertTrue(reloaded.getElvisGrammar().getWordSlotByName("contacts").hasWordList());
        assertNotNull(reloaded.getVoconGrammar());
        // A language missing from the config is rejected with IllegalArgumentException and the
        // current language stays.
        try {
            reloaded.setLanguage(Languages.GERMAN);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(Languages.EUROPEAN_FRENCH, reloaded.getLanguage());
        }
    }

    @Test
    public void configMustNameAManagerForEveryListAndUseEveryManager() throws Exception {
        try {
            // The config uses "contacts" but only a "songs" manager is given, so creation fails
            // naming the missing id.
            GrammarDepot.createFromJSON(config("eng-USA"), fileManager, new ContentManagerEntry("songs", songs));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("named: contacts"));
        }
        try {
            // An extra manager no list refers to, here "albums", is refused as well.
            GrammarDepot.createFromJSON(config("eng-USA"), fileManager, new ContentManagerEntry("contacts", contacts),
                    new ContentManagerEntry("songs", songs), new ContentManagerEntry("albums", songs));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("GrammarDepot: albums"));
        }
    }

    @Test
    public void depotsWithoutContentManagersHaveNoWordLists() throws Exception {
        // Takes the first grammar entry apart to build depots by hand, with no content managers
        // attached.
        JSONObject g = config("eng-USA").getJSONArray("grammars").getJSONObject(0);
        JSONObject call = g.getJSONObject("scenarios").getJSONObject("call");
        com.ixnotec.dragon.toolkit.elvis.Grammar elvis = com.ixnotec.dragon.toolkit.elvis.Grammar.createFromJSON(g.getJSONObject("elvis_grammar"));
        com.ixnotec.dragon.toolkit.vocon.Grammar vocon = com.ixnotec.dragon.toolkit.vocon.Grammar.createFromJSON(g.getJSONObject("vocon_grammar"));
        GrammarDepot depot = new GrammarDepot(Arrays.asList(new GrammarDepot.GrammarEntry(Languages.UNITED_STATES_ENGLISH,
                Arrays.asList(Scenario.createFromJSON(call)), elvis, vocon)));
        // Built this way, the depot yields null for the scenario and the elvis grammar even though
        // both were passed in.
        assertNull(depot.getScenario("call"));
        assertNull(depot.getElvisGrammar());
        Reports reports = new Reports();
        depot.uploadServerWordLists(cloudServices, reports);
        // Checked right after the call without awaiting: the single report arrives before the call
        // returns, naming the contacts list as invalid.
        assertEquals(Arrays.asList("contacts:" + GrammarUploadStatus.INVALID_WORD_LIST_ID), reports.got);
        NcsGrammarDepot ncs = new NcsGrammarDepot(Arrays.asList(new NcsGrammarDepot.GrammarEntry(Languages.UNITED_STATES_ENGLISH,
                Arrays.asList(NcsScenario.createFromJSON(call)), elvis, vocon)));
        // The NCS depot behaves the same: null scenario and vocon grammar, and an invalid-id
        // report for a single upload.
        assertNull(ncs.getScenario("call"));
        assertNull(ncs.getVoconGrammar());
        reports.got.clear();
        ncs.uploadServerWordList("contacts", cloudServices, false, reports);
        assertEquals(Arrays.asList("contacts:" + NcsGrammarDepot.GrammarUploadStatus.INVALID_WORD_LIST_ID), reports.got);
    }

    @Test
    public void ncsDepotGivesNoScenarioThatItsLanguageLacks() {
        // An empty scenario list and null grammars give null for an unknown scenario rather than
        // an exception.
        NcsGrammarDepot ncs = new NcsGrammarDepot(Arrays.asList(new NcsGrammarDepot.GrammarEntry(Languages.UNITED_STATES_ENGLISH,
                new ArrayList<NcsScenario>(), null, null)));
        assertNull(ncs.getScenario("call"));
    }

    @Test
    public void uploadWordListsToCloudAndClearThem() throws Exception {
        GrammarDepot depot = depot(config("eng-USA"));
        Reports reports = new Reports();
        // Asked before the content managers have loaded: queued, then run.
        depot.uploadServerWordLists(cloudServices, reports);
        // The batch upload reports once, under the id "unknown", for all lists together.
        assertEquals("unknown:" + GrammarUploadStatus.SUCCESS, reports.await());
        assertEquals(Arrays.asList("Help", "Let It Be"), server.getList("songs"));
        assertEquals(Arrays.asList("Ann Lee"), server.getList("contacts"));
        // After a successful upload the accepted checksum of the songs list is no longer 0.
        assertNotEquals(0, depot.getAcceptedWordListChecksum("songs"));

        depot.uploadServerWordList("songs", cloudServices, false, reports);
        // Nothing changed since the batch, so re-uploading songs sends nothing; an id with no list
        // is reported invalid.
        assertEquals("songs:" + GrammarUploadStatus.NOTHING_TO_UPLOAD, reports.await());
        depot.uploadServerWordList("albums", cloudServices, false, reports);
        assertEquals("albums:" + GrammarUploadStatus.INVALID_WORD_LIST_ID, reports.await());

        depot.clearServerWordLists(cloudServices, reports);
        // Like the batch upload, the clear reports once under "unknown".
        assertEquals("unknown:" + GrammarUploadStatus.SUCCESS, reports.await());
        assertNull(server.getList("songs"));
        // The local lists start over, so the next upload is a full one.
        assertEquals(0, depot.getAcceptedWordListChecksum("songs"));
    }

    @Test
    public void languageChangeClearsServerLists() throws Exception {
        GrammarDepot depot = depot(config("eng-USA"));
        Reports reports = new Reports();
        depot.uploadServerWordLists(cloudServices, reports);
        reports.await();

        // A one-slot holder the lambda can write; null means the callback has not run yet.
        final Boolean[] done = new Boolean[1];
        depot.onApplicationLanguageChange(cloudServices, success -> done[0] = success);
        waitUntil(() -> done[0] != null);
        assertTrue(done[0]);
        assertNull(server.getList("contacts"));
        try {
            // A callback argument that is not a CloudServices throws IllegalArgumentException, and
            // the callback must not be called.
            depot.onApplicationLanguageChange("not cloud services", success -> fail());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uploadWithoutListIdLeavesDepotFree() throws Exception {
        GrammarDepot depot = depot(config("eng-USA"));
        Reports reports = new Reports();
        // A single upload works before any batch upload has run.
        depot.uploadServerWordList("songs", cloudServices, false, reports);
        assertEquals("songs:" + GrammarUploadStatus.SUCCESS, reports.await());
        depot.uploadServerWordList(null, cloudServices, false, reports);
        // A null id reports NOTHING_TO_UPLOAD under "unknown", and the batch upload after it still
        // succeeds, so the call left no upload marked as running.
        assertEquals("unknown:" + GrammarUploadStatus.NOTHING_TO_UPLOAD, reports.await());
        depot.uploadServerWordLists(cloudServices, reports);
        assertEquals("unknown:" + GrammarUploadStatus.SUCCESS, reports.await());
    }

    @Test
    public void singleUploadIsRefusedWhileAClearRuns() throws Exception {
        GrammarDepot depot = depot(config("eng-USA"));
        Reports reports = new Reports();
        depot.uploadServerWordLists(cloudServices, reports);
        reports.await();

        depot.clearServerWordLists(cloudServices, reports);
        // Issued while the clear is still running, the single upload is refused at once; got holds
        // only that refusal at this point, and clearing it lets await return the clear's own
        // result.
        depot.uploadServerWordList("songs", cloudServices, false, reports);
        assertEquals(Arrays.asList("songs:" + GrammarUploadStatus.UPLOAD_IN_PROGRESS), reports.got);
        reports.got.clear();
        assertEquals("unknown:" + GrammarUploadStatus.SUCCESS, reports.await());
    }

    @Test
    public void ncsDepotFromJsonUploadsThroughCloud() throws Exception {
        // Built once from config, then again from its own toJSON output, to compare the two.
        NcsGrammarDepot loaded = NcsGrammarDepot.createFromJSON(config("eng-USA", "fra-FRA"), fileManager,
                new NcsGrammarDepot.ContentManagerEntry("contacts", contacts), new NcsGrammarDepot.ContentManagerEntry("songs", songs));
        NcsGrammarDepot depot = NcsGrammarDepot.createFromJSON(new JSONObject(loaded.toJSON().toString()), fileManager,
                new NcsGrammarDepot.ContentManagerEntry("contacts", contacts), new NcsGrammarDepot.ContentManagerEntry("songs", songs));
        assertEquals(loaded, depot);
        depot.setLanguage(Languages.EUROPEAN_FRENCH);

        Reports reports = new Reports();
        // The NCS batch upload takes an extra flag, passed here as true, before the listener.
        depot.uploadServerWordLists(cloudServices, true, reports);
        assertEquals("unknown:" + NcsGrammarDepot.GrammarUploadStatus.SUCCESS, reports.await());
        assertEquals(Arrays.asList("Help", "Let It Be"), server.getList("songs"));
        assertEquals(Arrays.asList("Ann Lee"), server.getList("contacts"));
        assertNotEquals(0, depot.getAcceptedWordListChecksum("contacts"));
        // Once the lists are uploaded under the French language, the call scenario has a cloud
        // recognition spec.
        assertNotNull(depot.getScenario("call").getCloudRecogSpec());

        // An upload without a list id starts nothing and leaves the depot free.
        depot.uploadServerWordList(null, cloudServices, false, reports);
        assertEquals("unknown:" + NcsGrammarDepot.GrammarUploadStatus.NOTHING_TO_UPLOAD, reports.await());
        final Boolean[] done = new Boolean[1];
        // A language change clears the server lists and resets the accepted checksums to 0.
        depot.onApplicationLanguageChange(cloudServices, success -> done[0] = success);
        waitUntil(() -> done[0] != null);
        assertTrue(done[0]);
        assertNull(server.getList("songs"));
        assertEquals(0, depot.getAcceptedWordListChecksum("contacts"));
        depot.clearServerWordLists(cloudServices, reports);
        depot.uploadServerWordList("songs", cloudServices, false, reports);
        // Unlike the GrammarDepot test, both reports are awaited in turn: the refusal arrives
        // first, then the clear's success.
        assertEquals("songs:" + NcsGrammarDepot.GrammarUploadStatus.UPLOAD_IN_PROGRESS, reports.await());
        assertEquals("unknown:" + NcsGrammarDepot.GrammarUploadStatus.SUCCESS, reports.await());
    }

    @Test
    public void wordJsonAndActionRules() throws Exception {
        Data.Dictionary name = new Data.Dictionary();
        name.put("full_name", "Ann Lee");
        // A word built from an id and a dictionary, and below one built from an id and two
        // strings; both must survive a toJSON and createFromJSON round trip.
        Word custom = new Word(7, name);
        assertEquals(custom, Word.createFromJSON(new JSONObject(custom.toJSON().toString())));
        Word plain = new Word(3, "Ann", "an");
        assertEquals(plain, Word.createFromJSON(new JSONObject(plain.toJSON().toString())));

        WordAction add = new WordAction(plain, true);
        // The boolean constructor with true equals the one given WordAction.ADD, and true and
        // false actions on the same word differ.
        assertEquals(new WordAction(plain, WordAction.ADD), add);
        assertFalse(add.equals(new WordAction(plain, false)));
        // equals matches neither a String nor the bare Word, so contains finds nothing.
        assertFalse(Arrays.asList((Object) "Ann", plain).contains(add));
    }
}
