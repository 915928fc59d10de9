package com.bralara.lagu.malaysia.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
    /**
     * The playlist a manager last loaded. A PLAY intent for a playlist the service no longer
     * holds fires its PLAYLIST_LOAD_INTENT and takes the result from here when the id matches.
     */
    static volatile Playlist loadedPlaylist;

    /** Called by the playlist managers on their worker thread after a fresh load. */
    static void onPlaylistLoaded(Playlist loaded)
    {
        loadedPlaylist = loaded;
    }

    /**
     * Called by the playlist managers with the playlist an expansion starts from: a loaded copy
     * of it is outdated.
     */
    static void onPlaylistExpanded(Playlist original)
    {
        if (original.isSamePlaylist(loadedPlaylist)) loadedPlaylist = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
