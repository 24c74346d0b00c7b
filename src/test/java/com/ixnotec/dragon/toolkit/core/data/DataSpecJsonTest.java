/*
 * Tests Data trees and DataSpec through JSON. sample() builds one tree with a nested dictionary, a
 * sequence of dictionaries, bytes, a boolean, a double and a null, and each test processes or
 * serializes a fresh copy. The tests cover the tagged JSON round trip and the plain JSON form of
 * the tree. They also cover specs that keep, rename, wrap, discard and merge values, and a spec
 * read back from its own JSON must give the same output as the original.
 */
package com.ixnotec.dragon.toolkit.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSpecJsonTest {

    private static Data.Dictionary sample() {
        Data.Dictionary person = new Data.Dictionary();
        person.put("name", "Ada");
        person.put("age", 36);
        Data.Sequence phones = new Data.Sequence();
        Data.Dictionary home = new Data.Dictionary();
        home.put("number", "555-1234");
        home.put("kind", "home");
        phones.add(home);
        Data.Dictionary root = new Data.Dictionary();
        root.put("person", person);
        root.put("phones", phones);
        // Three bytes including a negative one, checked by length after the round trip.
        root.put("raw", new byte[] {-1, 0, 10});
        root.put("ok", new Data.Boolean(true));
        root.put("score", new Data.Double(0.5));
        root.put("nothing", new Data.Null());
        return root;
    }

    /** The tagged JSON form of a tree, through text, reads back to an equal tree. */
    @Test
    public void dataTreeRoundTripsThroughJson() throws Exception {
        Data.Dictionary root = sample();
        String text = root.toJSON().toString();
        Data back = Data.createFromJSON(new JSONObject(text));
        // The whole tree must compare equal after passing through tagged JSON text.
        assertEquals(root, back);
        assertEquals("Ada", ((Data.Dictionary) back).getDictionary("person").getString("name").value);
        assertEquals(3, ((Data.Dictionary) back).getBytes("raw").value.length);
    }

    /** Plain JSON has no type tags and leaves out bytes and nulls. */
    @Test
    public void plainJsonDropsTagsBytesAndNulls() throws Exception {
        JSONObject plain = new JSONObject();
        // false selects the plain form that has no type tags.
        sample().putInJSON(plain, false);
        assertEquals(36, plain.getJSONObject("person").getInt("age"));
        assertEquals("home", plain.getJSONArray("phones").getJSONObject(0).getString("kind"));
        assertEquals(false, plain.has("raw"));
        assertEquals(false, plain.has("nothing"));
    }

    /** A spec keeps, renames and wraps what it names, and survives its own JSON round trip. */
    @Test
    public void specFiltersAndRoundTripsThroughJson() throws Exception {
        // "contact" becomes the key the processed tree is placed under, as
        // out.getDictionary("contact") shows.
        DataSpec spec = new DataSpec(Data.TYPE_DICT, "contact", true);
        DataSpec person = spec.addDictContent("person", Data.TYPE_DICT, null);
        // The alias renames "name" to "fullName" in the output.
        person.addDictContent("name", Data.TYPE_STRING, "fullName");
        DataSpec phones = spec.addDictContent("phones", Data.TYPE_SEQ, null);
        // Each dictionary in the sequence is wrapped under "phone" and keeps only its "number".
        phones.setSequenceContent(Data.TYPE_DICT, "phone").addDictContent("number", Data.TYPE_STRING, null);

        Data.Dictionary out = (Data.Dictionary) spec.process(sample());
        Data.Dictionary contact = out.getDictionary("contact");
        assertEquals("Ada", contact.getDictionary("person").getString("fullName").value);
        // Keys the spec does not name (age, kind, raw) are left out of the output.
        assertNull(contact.getDictionary("person").get("age"));
        Data.Dictionary phone = contact.getSequence("phones").getDictionary(0).getDictionary("phone");
        assertEquals("555-1234", phone.getString("number").value);
        assertNull(phone.get("kind"));
        assertNull(contact.get("raw"));

        // The spec goes through its own JSON text and must give output equal to the original
        // spec's.
        DataSpec back = DataSpec.createFromJSON(new JSONObject(spec.toJSON().toString()));
        assertEquals(out, back.process(sample()));
    }

    /** A spec that discards a value still discards it after its JSON round trip. */
    @Test
    public void discardingSpecRoundTripsThroughJson() throws Exception {
        DataSpec spec = new DataSpec(Data.TYPE_DICT, null, true);
        // Names "raw" as a bytes value to drop; after the spec's JSON round trip it must still be
        // missing from the output.
        spec.addDictContentToDiscard("raw", Data.TYPE_BYTES);

        DataSpec back = DataSpec.createFromJSON(new JSONObject(spec.toJSON().toString()));
        assertNull(((Data.Dictionary) back.process(sample())).get("raw"));
    }

    /** Keys sharing an alias merge their dictionaries; a wrong type matches nothing. */
    @Test
    public void specMergesSharedAliasAndRejectsWrongType() {
        Data.Dictionary a = new Data.Dictionary();
        a.put("x", 1);
        Data.Dictionary b = new Data.Dictionary();
        b.put("y", 2);
        Data.Dictionary in = new Data.Dictionary();
        in.put("a", a);
        in.put("b", b);
        DataSpec spec = new DataSpec(Data.TYPE_DICT, null, true);
        // Both "a" and "b" carry the alias "both", so their kept contents end up in one dictionary
        // holding x = 1 and y = 2.
        spec.addDictContent("a", Data.TYPE_DICT, "both").addDictContent("x", Data.TYPE_INT, null);
        spec.addDictContent("b", Data.TYPE_DICT, "both").addDictContent("y", Data.TYPE_INT, null);
        Data.Dictionary both = ((Data.Dictionary) spec.process(in)).getDictionary("both");
        assertEquals(1, both.getInt("x").value);
        assertEquals(2, both.getInt("y").value);

        // The root spec expects a dictionary, so a sequence gives null.
        assertNull(spec.process(new Data.Sequence()));
    }
}
