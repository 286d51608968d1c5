package com.welvaren.lagurepvblikoffline;

import android.os.Environment;

/**
 * Tells whether the shared external storage, where downloads are kept, can be written now.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload() {
        return isAvailable();
    }
}
