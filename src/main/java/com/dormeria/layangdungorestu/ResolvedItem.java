package com.dormeria.layangdungorestu;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * What the player opens for a track: a file on the device when its name is a path, else a file in
 * the app's assets.
 */
public class ResolvedItem {
    public final String fileName;

    public ResolvedItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @throws java.io.FileNotFoundException when the file is not there
     */
    public AssetFileDescriptor openFd(Context context) throws IOException {
        // A name that starts with the separator is an absolute path. Any other name is looked up
        // in the assets.
        if (fileName.startsWith(File.separator)) {
            File file = new File(fileName);
            // The descriptor covers the whole file, from offset 0 to its length.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        }
        // Throws for a missing asset, and also for one stored compressed.
        return context.getAssets().openFd(fileName);
    }
}
