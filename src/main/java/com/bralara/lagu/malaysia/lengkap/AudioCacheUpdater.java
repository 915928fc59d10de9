package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file that is not the current one: in its registered map
 * if there is one, else in the map read from the file, and writes the file. Broadcasts SAVED with
 * the request's extras, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.bralara.lagu.malaysia.lengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bralara.lagu.malaysia.lengkap.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bralara.lagu.malaysia.lengkap.extra.KEY";
    private static final String EXTRA_PATH = "com.bralara.lagu.malaysia.lengkap.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (Exception e) {
            result = "ERROR";
        }

        final Intent i = new Intent(BROADCAST + result);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
