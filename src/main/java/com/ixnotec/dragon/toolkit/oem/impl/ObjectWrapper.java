/*
 * Adapts an Android Context to AppContext. Raw resources and assets come back as AssetFile
 * wrappers around an AssetFileDescriptor, while the files directory and asset listings come
 * straight from the Context. Failures to open or list are logged and turned into null or an empty
 * array rather than thrown. getAppContext wraps the application context only when it is a
 * different object.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.AssetFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * AppContext over an android.content.Context. Raw resources and assets are opened as file
 * descriptors, so they must be stored uncompressed.
 */
public class ObjectWrapper implements AppContext {

    private final Context context;

    public ObjectWrapper(Object androidContext) {
        // A non-Context argument fails this cast at construction. A null is stored and fails at
        // first use.
        this.context = (Context) androidContext;
    }

    @Override
    public AssetFile openAssetAt(int index) {
        try {
            // index is a resource id. A missing id raises Resources.NotFoundException, a
            // RuntimeException, so it is caught here and logged.
            return wrap(context.getResources().openRawResourceFd(index));
        } catch (RuntimeException e) {
            Logger.error(this, "Unable to open resource " + index + ": " + e);
            return null;
        }
    }

    @Override
    public AssetFile openAsset(String name) {
        try {
            // openFd throws IOException for a missing or compressed asset; both cases are logged
            // and return null.
            return wrap(context.getAssets().openFd(name));
        } catch (IOException e) {
            Logger.error(this, "Unable to open asset " + name + ": " + e);
            return null;
        }
    }

    @Override
    public File getFilesDir() {
        return context.getFilesDir();
    }

    /**
     * @return the asset names under path; empty, never null, when there are none.
     */
    @Override
    public String[] listFiles(String path) {
        try {
            String[] names = context.getAssets().list(path);
            // AssetManager.list can return null, so it is normalized here.
            return names != null ? names : new String[0];
        } catch (IOException e) {
            Logger.error(this, "Unable to list assets in " + path + ": " + e);
            return new String[0];
        }
    }

    @Override
    public AppContext getAppContext() {
        Context app = context.getApplicationContext();
        // Returns this when the application context is absent or is the same object, so no second
        // wrapper is made.
        return app == null || app == context ? this : new ObjectWrapper(app);
    }

    @Override
    public Object getContext() {
        return context;
    }

    /**
     * The returned AssetFile owns the descriptor and its close releases it. Streams from
     * createInputStream read only this asset's byte range.
     */
    private static AssetFile wrap(final AssetFileDescriptor afd) {
        if (afd == null) {
            return null;
        }
        return new AssetFile() {
            @Override
            public FileInputStream openStream() {
                try {
                    return afd.createInputStream();
                } catch (IOException e) {
                    Logger.error(ObjectWrapper.class, "Unable to open asset stream: " + e);
                    return null;
                }
            }

            @Override
            public void close() {
                try {
                    afd.close();
                } catch (IOException e) {
                    Logger.warn(ObjectWrapper.class, "Unable to close asset: " + e);
                }
            }

            @Override
            public long length() {
                // The asset's byte count, or UNKNOWN_LENGTH when the descriptor runs to the end of
                // its file.
                return afd.getLength();
            }

            @Override
            public Object getContent() {
                return afd;
            }
        };
    }
}
