package com.evraro.laguqosidahlengkapoffline;

import android.os.Environment;

/** The state of external storage, where the cached audio files live. */
public final class StorageHelper {

    private StorageHelper() {}

    /** True while external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
