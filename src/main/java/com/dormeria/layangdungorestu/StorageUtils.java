package com.dormeria.layangdungorestu;

import android.os.Environment;

public class StorageUtils {

    /**
     * @return whether external storage is mounted writable
     */
    public static boolean isWritable() {
        // A read-only mount reports a different state, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
