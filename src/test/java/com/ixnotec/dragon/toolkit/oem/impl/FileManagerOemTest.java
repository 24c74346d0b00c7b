/*
 * Tests FileManagerOem for one folder under the app's files directory. A nested file is written,
 * then found, sized, read at an offset and deleted, and the test checks how a missing file is
 * reported.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerOemTest {

    /** An internal-dir manager writes under filesDir/dir, creating folders, and reads, sizes and deletes there. */
    @Test
    public void internalFilesAreWrittenFoundAndDeleted() throws Exception {
        Object context = RuntimeEnvironment.getApplication();
        // The manager's root is filesDir/persistent_downloader.
        FileManager files = new FileManagerOem(OemFactory.wrapObject(context), "persistent_downloader");
        // The "sub" folder doesn't exist yet, so opening the output has to create it.
        FileOutputStream out = files.openOutput("sub/rps.save");
        out.write(new byte[] {1, 2, 3});
        out.close();

        File onDisk = new File(OemFactory.wrapObject(context).getFilesDir(), "persistent_downloader/sub/rps.save");
        assertTrue(onDisk.exists());
        assertTrue(files.exists2("sub/rps.save"));
        assertEquals(3, files.length("sub/rps.save"));
        FileInputStream in = files.openInput("sub/rps.save");
        // Skipping the first two bytes leaves the byte holding 3 as the next read.
        assertEquals(2, in.skip(2));
        assertEquals(3, in.read());
        in.close();

        assertTrue(files.delete2("sub/rps.save"));
        assertFalse(files.exists2("sub/rps.save"));
        // Once the file is gone, openInput returns null and length returns -1; neither throws.
        assertNull(files.openInput("sub/rps.save"));
        assertEquals(-1, files.length("sub/rps.save"));
    }
}
