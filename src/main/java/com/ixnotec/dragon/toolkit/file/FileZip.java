package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A zip file (an APK expansion file) whose entries are read in place. Its directory is read
 * once when it is opened. An entry stored without compression is handed out as a descriptor of
 * the zip file with the entry's offset and length, as native code reads assets.
 */
final class FileZip {

    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int END_SIZE = 22;
    private static final int MAX_COMMENT = 0xffff;
    private static final int METHOD_STORED = 0;

    /**
     * An entry of the zip.
     */
    static final class ZipEntryRO {
        /** The entry's path inside the zip, with '/' separators. */
        final String mFileName;
        final int mMethod;
        final long mCompressedLength;
        final long mUncompressedLength;
        /** Where the entry's data begin in the zip file. */
        final long mOffset;

        ZipEntryRO(String fileName, int method, long compressedLength, long uncompressedLength, long offset) {
            mFileName = fileName;
            mMethod = method;
            mCompressedLength = compressedLength;
            mUncompressedLength = uncompressedLength;
            mOffset = offset;
        }
    }

    private final File file;
    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();

    /**
     * Opens the zip and reads its directory.
     *
     * @throws IOException when the file cannot be read or is no zip
     */
    FileZip(String path) throws IOException {
        this.file = new File(path);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            readDirectory(raf);
        } finally {
            raf.close();
        }
    }

    private void readDirectory(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        if (length < END_SIZE) {
            throw new IOException("Too short to be a zip: " + file);
        }

        // The end record is at the end of the file, followed only by the zip comment.
        int tail = (int) Math.min(length, END_SIZE + MAX_COMMENT);
        byte[] buf = new byte[tail];
        raf.seek(length - tail);
        raf.readFully(buf);
        int end = -1;
        for (int i = tail - END_SIZE; i >= 0; --i) {
            if (readInt(buf, i) == END_SIGNATURE) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            throw new IOException("No zip end record: " + file);
        }
        int count = readShort(buf, end + 10);
        long dirSize = readInt(buf, end + 12) & 0xffffffffL;
        long dirOffset = readInt(buf, end + 16) & 0xffffffffL;
        if (dirOffset + dirSize > length) {
            throw new IOException("Bad zip directory: " + file);
        }

        byte[] dir = new byte[(int) dirSize];
        raf.seek(dirOffset);
        raf.readFully(dir);
        byte[] local = new byte[30];
        Charset utf8 = Charset.forName("UTF-8");
        int pos = 0;
        for (int n = 0; n < count; ++n) {
            if (pos + 46 > dir.length || readInt(dir, pos) != CENTRAL_SIGNATURE) {
                throw new IOException("Bad zip directory entry: " + file);
            }
            int method = readShort(dir, pos + 10);
            long compressed = readInt(dir, pos + 20) & 0xffffffffL;
            long uncompressed = readInt(dir, pos + 24) & 0xffffffffL;
            int nameLength = readShort(dir, pos + 28);
            int extraLength = readShort(dir, pos + 30);
            int commentLength = readShort(dir, pos + 32);
            long localOffset = readInt(dir, pos + 42) & 0xffffffffL;
            String name = new String(dir, pos + 46, nameLength, utf8);
            pos += 46 + nameLength + extraLength + commentLength;

            // The data follow the local header, whose extra field may differ from the directory's.
            raf.seek(localOffset);
            raf.readFully(local);
            if (readInt(local, 0) != LOCAL_SIGNATURE) {
                throw new IOException("Bad zip local header: " + name);
            }
            long dataOffset = localOffset + 30 + readShort(local, 26) + readShort(local, 28);
            if (!name.endsWith("/")) {
                entries.put(name, new ZipEntryRO(name, method, compressed, uncompressed, dataOffset));
            }
        }
    }

    private static int readShort(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int i) {
        return readShort(b, i) | readShort(b, i + 2) << 16;
    }

    /**
     * @param path a directory inside the zip ending with '/', or "" for the root
     * @return the files below that directory, at any depth, in the zip's order
     */
    ZipEntryRO[] getEntriesInPath(String path) {
        List<ZipEntryRO> found = new ArrayList<ZipEntryRO>();
        for (ZipEntryRO entry : entries.values()) {
            if (entry.mFileName.startsWith(path)) {
                found.add(entry);
            }
        }
        return found.toArray(new ZipEntryRO[found.size()]);
    }

    /**
     * @return a descriptor of the zip file limited to the entry's data, or null when there is no
     *         such entry or it is compressed (compressed data cannot be read in place)
     */
    AssetFileDescriptor getAssetFileDescriptor(String name) {
        ZipEntryRO entry = entries.get(name);
        if (entry == null) {
            return null;
        }
        if (entry.mMethod != METHOD_STORED) {
            Logger.warn(this, "Compressed entry can't be opened in place: " + name);
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mUncompressedLength);
        } catch (FileNotFoundException e) {
            Logger.error(this, "Unable to open " + file, e);
            return null;
        }
    }
}
