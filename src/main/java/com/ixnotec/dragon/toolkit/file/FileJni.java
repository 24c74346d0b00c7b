/*
 * Wraps either a plain file or an asset file descriptor and exposes what a caller needs to open
 * it: an absolute path for a file, or a descriptor, start offset and declared length for an asset.
 * Each getter returns a fallback (null, 0 or -1) when its source was not supplied.
 */
package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

final class FileJni {
    private final File file;
    /**
     * Not final because close() clears it; null when built from a File.
     */
    private AssetFileDescriptor assetFileDescriptor;

    public FileJni(File file) {
        this.assetFileDescriptor = null;
        this.file = file;
    }

    public FileJni(AssetFileDescriptor assetFileDescriptor) {
        this.assetFileDescriptor = assetFileDescriptor;
        this.file = null;
    }

    /**
     * This method returns the FileDescriptor, You must not close it. use close().
     */
    public final FileDescriptor getFD() {
        FileDescriptor fileDescriptor = null;

        if (this.assetFileDescriptor != null)
            fileDescriptor = this.assetFileDescriptor.getFileDescriptor();

        return fileDescriptor;
    }

    public final String getFileName() {
        String fileName = null;

        if (this.file != null)
            fileName = file.getAbsolutePath();

        return fileName;
    }

    public final int getStartOffset() {
        int startOffset = 0;

        if (this.assetFileDescriptor != null)
            startOffset = (int) this.assetFileDescriptor.getStartOffset();

        return startOffset;
    }

    public final int getLength() {
        // The -1 fallback matches the value AssetFileDescriptor uses for an unknown declared
        // length.
        int length = -1;

        if (this.assetFileDescriptor != null)
            length = (int) this.assetFileDescriptor.getDeclaredLength();

        return length;
    }

    public final void close() {
        if (this.assetFileDescriptor != null) {
            try {
                this.assetFileDescriptor.close();

            } catch (IOException e) {
                // A failed close is logged, not rethrown, and the field is still cleared below.
                Logger.error(this, "Error closing file", e);
            }

            // Clearing makes a second close() do nothing and makes the asset getters return their
            // fallbacks.
            this.assetFileDescriptor = null;
        }
    }
}
