/*
 * Checks that the two ASR spec builders produce a RecogSpec with the right command, audio
 * parameter and language setting. They must also add one delayed REQUEST_INFO parameter whose
 * grammar and checksum lists depend on the dictation type and on which declared word lists are
 * attached. Each test then turns the spec into JSON and back to confirm that ids, types and
 * categories survive while attached word lists do not.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.MemoryWordList;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NcsAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NvcAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudAsrSpecTest {
	/**
	 * Fails the test unless exactly one delayed parameter, named REQUEST_INFO, is present, then
	 * returns its dictionary.
	 */
	private static Data.Dictionary requestInfo(RecogSpec spec) {
		List<DataParam> params = spec.getDelayedParams();
		assertEquals(1, params.size());
		assertEquals("REQUEST_INFO", params.get(0).name);
		return params.get(0).getData();
	}

	@Test
	public void nvcSpecListsEachGrammarOnceWithChecksumsAndRoundTrips() throws Exception {
		NvcAsrSpec spec = new NvcAsrSpec("dial", "eng-USA");
		spec.setDictationType("grammar");
		spec.setContactListId("contacts1");
		spec.addRequiredCustomWordListIds(Collections.singleton("words1"));
		spec.addStructuredContent("songs1", "song");
		MemoryWordList contacts = new MemoryWordList("anna");
		spec.attachWordList(contacts, "contacts1");
		spec.attachWordList(new MemoryWordList("hello"), "words1");
		spec.attachWordList(new MemoryWordList("help"), "songs1");

		// Three ids are declared in three ways (contact list, required custom words, structured
		// content), and each has a list attached, giving three grammar entries and three checksums
		// with the contact list first.
		RecogSpec recogSpec = spec.createRecogSpec();
		assertEquals("NVC_ASR_CMD", recogSpec.getCommand());
		assertEquals("AUDIO_INFO", recogSpec.getAudioParam());
		assertEquals("eng-USA", recogSpec.getSettings().getString("dictation_language").value);
		Data.Dictionary info = requestInfo(recogSpec);
		Data.Sequence grammars = info.getSequence("grammar_list");
		Data.Sequence checksums = info.getSequence("checksum_list");
		assertEquals(3, grammars.size());
		assertEquals(3, checksums.size());
		assertEquals("contacts1", grammars.getDictionary(0).getString("id").value);
		assertEquals("contacts", grammars.getDictionary(0).getString("type").value);
		// The checksum is sent as the decimal string of the attached list's accepted checksum.
		assertEquals("" + contacts.getAcceptedChecksum(), checksums.getDictionary(0).getString("checksum").value);

		// Printing and re-parsing the JSON makes the copy go through the text form rather than
		// sharing objects.
		NvcAsrSpec copy = NvcAsrSpec.createFromJSON(new JSONObject(spec.toJSON().toString()));
		assertEquals(spec.getContactListId(), copy.getContactListId());
		assertEquals(Collections.singleton("words1"), copy.getRequiredCustomWordListIds());
		assertEquals(Collections.singleton("songs1"), copy.getStructuredContentIds());
		assertEquals("song", copy.getGrammarCategory("songs1"));
		// Word lists are not part of the JSON: the copy needs them attached again.
		assertNull(copy.createRecogSpec().getDelayedParams());
	}

	@Test
	public void ncsSpecOneshotAsksForStaticGrammarOnlyAndRoundTrips() throws Exception {
		NcsAsrSpec spec = new NcsAsrSpec("dial", "eng-USA");
		// In OneShot mode the request lists only the predefined static grammar, even though a
		// contact list is attached.
		spec.setDictationType("OneShot");
		spec.setContactListId("contacts1");
		spec.attachWordList(new MemoryWordList("anna"), "contacts1");

		RecogSpec recogSpec = spec.createRecogSpec();
		assertEquals("NCS_ASR_CMD", recogSpec.getCommand());
		Data.Sequence grammars = requestInfo(recogSpec).getSequence("grammar_list");
		assertEquals(1, grammars.size());
		assertEquals("predefined_static_grammars", grammars.getDictionary(0).getString("type").value);

		// Switching the same spec to grammar mode replaces that entry with the attached contact
		// list.
		spec.setDictationType("grammar");
		grammars = requestInfo(spec.createRecogSpec()).getSequence("grammar_list");
		assertEquals(1, grammars.size());
		assertEquals("contacts1", grammars.getDictionary(0).getString("id").value);

		NcsAsrSpec copy = NcsAsrSpec.createFromJSON(spec.toJSON());
		assertEquals("contacts", copy.getGrammarType("contacts1"));
		assertTrue(copy.getRequiredCustomWordListIds().isEmpty());
		// attachWordList returns false for an id the spec never declared.
		assertFalse(copy.attachWordList(new MemoryWordList(), "unknown"));
	}
}
