/*
 * The work runs on the IntentService worker thread, one intent at a time, and finishes with a
 * local broadcast that the caller listens for. The item comes in as a Parcelable extra, together
 * with the asset folder and the ringtone type. setAsDefault opens the source before the MediaStore
 * row exists, then copies the bytes into that row's file. The new sound becomes the default only
 * after the copy has finished.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: the file, copied from the
 * assets or downloaded, is written to external storage, registered in MediaStore and set with
 * RingtoneManager. Reports back with RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService
{
    static final String PREFIX = "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Result starts as ERROR, so a live stream or any exception (a null item included) ends in
        // the ERROR broadcast.
        String result = BROADCAST_ERROR;

        try
        {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);

            // A live stream is no finite file.
            if (!item.type.isLiveStream())
            {
                setAsDefault(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                result = BROADCAST_RINGTONE_SET;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** type is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    private void setAsDefault(AudioItem item, String folder, int type) throws IOException
    {
        // Any other type value falls through to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment, e.g. "songs/a.mp3" gives "a.mp3". A uri with no
        // slash is used whole, since lastIndexOf returns -1 and the substring starts at 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // With scoped storage MediaStore makes the file in the shared folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else
        {
            // Before Q the app writes the file itself at the path recorded in DATA, so the folder
            // has to exist.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }

        // Asset tracks live under the playlist folder; with no folder the uri is the path.
        InputStream in = item.isAsset() ? getAssets().open((folder != null) ? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream();

        try
        {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null)
            {
                throw new IOException("MediaStore refused " + name);
            }

            // file is set only on the pre-Q branch. On Q and later the bytes go through the
            // content resolver into the file that MediaStore made.
            OutputStream out = (file != null) ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);

            try
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            finally
            {
                out.close();
            }

            // This runs only after out is closed, so the default points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        finally
        {
            // The source stream is closed even when the insert or the copy throws.
            in.close();
        }
    }
}
