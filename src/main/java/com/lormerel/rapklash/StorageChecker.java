/*
 * Reports whether external storage is mounted, through the Environment state string.
 */
package com.lormerel.rapklash;

import android.os.Environment;

public class StorageChecker {
    /**
     * True when shared storage is mounted and writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
