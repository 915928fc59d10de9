package com.bralara.lagu.malaysia.lengkap;

import android.os.Environment;

/** The audio cache lives on external storage (see AudioCacheMap.getDirectory). */
public final class Storage {

    private Storage() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
