/*
 * Compares the current external storage state string with MEDIA_MOUNTED, so a read-only mount or
 * any other state gives false.
 */
package com.brirelin.athanbri;

import android.os.Environment;

public class StorageUtil {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
