package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a cache file name to that file in app storage,
 * then broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.bralara.lagu.malaysia.lengkap.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }

        final Intent i = new Intent(BROADCAST + result);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Writes to a temporary file first, so a failed write leaves the old file whole. */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        final File tmp = context.getFileStreamPath(filename + ".tmp");

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE)))) {
            map.write(out);
        }

        if (!tmp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Cannot rename " + tmp);
        }
    }
}
