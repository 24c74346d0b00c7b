/*
 * Exercises FileManager, which answers exists, size, open, rename, delete and find calls over
 * internal files, packaged assets and mounted expansion zips as one set of names. Before each
 * test, setUp packs a small stored apk holding two assets under assets/fm and wraps the
 * Robolectric application in AssetContext so the manager reads those assets. The zip helper builds
 * both that apk and the expansion files, with stored or deflated entries. The tests pin down name
 * mapping, findFiles ordering, the descriptor and offset handed to native code, and the status
 * codes a mount returns when a file cannot be used.
 */
package com.ixnotec.dragon.toolkit.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Set in setUp to an AssetContext, so every FileManager built here sees the test apk's assets
     * rather than the application's own.
     */
    private Context context;

    /** An application context whose assets are those packed in an apk the test makes. */
    public static final class AssetContext extends ContextWrapper {
        /**
         * Fixed at construction and returned instead of the base context's AssetManager.
         */
        private final AssetManager assets;

        public AssetContext(Context base, AssetManager assets) {
            super(base);
            this.assets = assets;
        }

        @Override
        public AssetManager getAssets() {
            return assets;
        }

        @Override
        public Context getApplicationContext() {
            // Returning this keeps the overridden getAssets in force for code that asks the given
            // context for its application context.
            return this;
        }
    }

    /** Writes a zip of name/content pairs; entries are stored, or deflated when compress is true. */
    public static File zip(File file, boolean compress, String... namesAndContents) throws IOException {
        // namesAndContents alternates entry name and content, so it must have even length; with an
        // odd count namesAndContents[i + 1] is out of bounds on the last pass.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            byte[] data = namesAndContents[i + 1].getBytes("UTF-8");
            ZipEntry e = new ZipEntry(namesAndContents[i]);
            // ZipOutputStream requires size and CRC before putNextEntry for a STORED entry and
            // throws otherwise; deflated entries get them computed on close. Stored entries keep
            // their bytes uncompressed in the file, which the descriptor check in the first test
            // relies on.
            if (!compress) {
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
            }
            out.putNextEntry(e);
            out.write(data);
            out.closeEntry();
        }
        out.close();
        return file;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Copies until read returns end of stream, then closes, so callers can pass a freshly
        // opened stream and drop it.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        AssetManager assets = new AssetManager();
        // The apk's assets/ folder is what the AssetManager serves, so "assets/fm/asset1.dat" is
        // reached as fm/asset1.dat; addAssetPath needs the path of a real file, hence writing it
        // into the files directory first.
        assets.addAssetPath(zip(new File(app.getFilesDir(), "test.apk"), false,
                "assets/fm/asset1.dat", "asset data", "assets/fm/other.txt", "not listed").getPath());
        context = new AssetContext(app, assets);
    }

    @Test
    public void filesAssetsAndExpansionAreOneNamespace() throws IOException {
        // With ".dat" and "fm" the manager shows fm/asset1.dat as asset1 and keeps fm/other.txt
        // out of sight, as the asserts below expect.
        FileManager fm = new FileManager(context, ".dat", "fm", "fmdata");

        // internal files: write, size, rename, read
        OutputStream out = fm.openFileForWriting("note1.bin");
        out.write("abc".getBytes("UTF-8"));
        out.close();
        assertTrue(fm.exists("note1.bin"));
        assertEquals(3, fm.getSize("note1.bin"));
        assertTrue(fm.rename("note1.bin", "memo1.bin"));
        assertFalse(fm.exists("note1.bin"));
        assertEquals("abc", read(fm.openFileForReading("memo1.bin")));

        // assets: named without their extension; others are not seen
        assertTrue(fm.exists("asset1"));
        assertFalse(fm.exists("other"));
        // "asset data" is 10 bytes in UTF-8.
        assertEquals(10, fm.getSize("asset1"));
        assertEquals("asset data", read(fm.openFileForReading("asset1")));

        // an expansion zip mounted under a sub path
        File obb = zip(new File(context.getFilesDir(), "main.1.obb"), false,
                "voice/x1.dat", "zip entry", "voice/deep/y1.dat", "deeper");
        // Mounted under the sub path "voice", the entry voice/x1.dat answers to x1.dat, while the
        // deeper entry is also reached by its full entry path below.
        assertEquals(FileManager.ExpansionStatus.OK, fm.mountExpansionFile(obb.getPath(), "voice"));
        assertTrue(fm.exists("x1.dat"));
        assertEquals(9, fm.getSize("x1.dat"));
        assertEquals("zip entry", read(fm.openFileForReading("x1.dat")));
        assertEquals("deeper", read(fm.openFileForReading("voice/deep/y1.dat")));

        // what native code gets: the zip's descriptor with the entry's offset and length
        FileJni jni = fm.getFileJni("x1.dat", FileManager.MODE_READ);
        assertEquals(9, jni.getLength());
        FileInputStream raw = new FileInputStream(jni.getFD());
        // The descriptor is that of the whole obb, so the stream has to be moved to the entry's
        // start; reading 9 bytes there yields the text only because the entry was stored, not
        // deflated.
        raw.getChannel().position(jni.getStartOffset());
        byte[] head = new byte[9];
        assertEquals(9, raw.read(head));
        assertEquals("zip entry", new String(head, "UTF-8"));
        jni.close();

        // expansions first (newest mount first), then assets, then internal files
        assertArrayEquals(new String[] {"x1.dat", "deep/y1.dat", "asset1", "memo1.bin"}, fm.findFiles("1"));

        fm.unmountExpansionFile(obb.getPath());
        assertFalse(fm.exists("x1.dat"));
        assertTrue(fm.delete("memo1.bin"));
        // A missing name gives size -1, a null stream, and findFiles returns null rather than an
        // empty array when nothing matches.
        assertEquals(-1, fm.getSize("memo1.bin"));
        assertNull(fm.openFileForReading("memo1.bin"));
        assertNull(fm.findFiles("1.bin"));
    }

    @Test
    public void aDefaultMountServesEntriesFromTheZipRoot() throws IOException {
        // The two-argument constructor plus a mount without a sub path serves entries by their
        // name at the zip root.
        FileManager fm = new FileManager(context, "fmdata");
        File obb = zip(new File(context.getFilesDir(), "root.obb"), false, "r.dat", "at the root");
        assertEquals(FileManager.ExpansionStatus.OK, fm.mountExpansionFile(obb.getPath()));
        // "at the root" is 11 bytes.
        assertEquals(11, fm.getSize("r.dat"));
        assertEquals("at the root", read(fm.openFileForReading("r.dat")));
    }

    @Test
    public void mountReportsWhyAnExpansionCannotBeUsed() throws IOException {
        FileManager fm = new FileManager(context, "fmdata");
        File dir = context.getFilesDir();

        File notZip = new File(dir, "bad.obb");
        FileOutputStream out = new FileOutputStream(notZip);
        out.write("this is no zip file at all, just some text".getBytes("UTF-8"));
        out.close();
        // A file that exists but is not a zip gives FILE_CORRUPTED; an absent file in an existing
        // directory gives FILE_NOT_FOUND; getExpansionFileStatus reports DIR_NOT_FOUND for a
        // missing parent directory without mounting anything.
        assertEquals(FileManager.ExpansionStatus.FILE_CORRUPTED, fm.mountExpansionFile(notZip.getPath()));
        assertEquals(FileManager.ExpansionStatus.FILE_NOT_FOUND, fm.mountExpansionFile(new File(dir, "none.obb").getPath()));
        assertEquals(FileManager.ExpansionStatus.DIR_NOT_FOUND,
                fm.getExpansionFileStatus(new File(dir, "nodir/main.obb").getPath()));

        // a compressed entry is found but can't be handed out in place
        File deflated = zip(new File(dir, "deflated.obb"), true, "z.dat", "compressed entry");
        // The deflated zip still mounts and its entry still exists, but with no stored bytes to
        // hand out in place the manager returns a null stream and size -1.
        assertEquals(FileManager.ExpansionStatus.OK, fm.mountExpansionFile(deflated.getPath()));
        assertTrue(fm.exists("z.dat"));
        assertNull(fm.openFileForReading("z.dat"));
        assertEquals(-1, fm.getSize("z.dat"));
    }
}
