package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app storage into a new map, registers the map with AudioCacheService
 * and then broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.bralara.lagu.malaysia.lengkap.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bralara.lagu.malaysia.lengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";

        try {
            AudioCacheService.registerMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }

        final Intent i = new Intent(BROADCAST + result);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Reads the named cache file of app storage; throws FileNotFoundException if there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }

        return map;
    }
}
