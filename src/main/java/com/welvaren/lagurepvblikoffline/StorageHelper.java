package com.welvaren.lagurepvblikoffline;

/**
 * TODO(cache) skeleton.
 */
public final class StorageHelper {
    public static boolean isAvailable() { return false; }
    public static boolean canDownload() { return false; }
}
