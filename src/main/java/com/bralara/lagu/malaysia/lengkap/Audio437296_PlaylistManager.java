/*
 * Loads, expands and saves one shared playlist on an IntentService worker, and reports each step
 * through local broadcasts and a status kept in shared preferences. LOAD, EXPAND and SAVE intents
 * run one at a time in onHandleIntent. onStartCommand sees a CANCEL first, on the main thread, and
 * flags the running loader or expander. A loaded or expanded playlist becomes the static current
 * playlist, which later EXPAND and SAVE requests work from. Every state change goes through
 * setStatus, so isLoading, isExpanding and isBusy can read progress from any component.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437296_PlaylistManager extends IntentService
{
    /**
     * Broadcast and request actions share the root returned by getActionPrefix; only the segment
     * after it tells them apart.
     */
    private static final String   BROADCAST_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.";
    private static final String     ACTION_PREFIX  = "com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.action.";

    /**
     * Extra keys use a root without the Audio437296 segment, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_PREFIX            = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
    /**
     * Age limit used when a LOAD intent has no age extra: 24 × 3600 × 1000 = 86,400,000 ms, one
     * day.
     */
    private static final long        MAX_DEFAULT_AGE_MS = 24L * 3600L * 1000L;

    private static final String PREFS_NAME     = "com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager";
    private static final String STATUS_PREF    = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are volatile so that onStartCommand and onDestroy, on the main
     * thread, see the objects the worker is using and can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean         cancelled;

    /**
     * Static, so it outlives the service instance. The loaded and expanded broadcasts or
     * setCurrentPlaylist set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;


    public Audio437296_PlaylistManager()
    {
        super("Audio437296_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent
            = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio437296_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // An age limit of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the limit is above 0, so a file of any age loads.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper caller)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }



    /**
     * Returns the common root of ACTION_PREFIX and BROADCAST_PREFIX, so one prefix matches both
     * the requests and the replies of this service.
     */
    public static String getActionPrefix()
    {
        return "com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the status is SAVING, a running or pending loader is marked cancelled; a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ((ACTION_PREFIX + "LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String  filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The largest accepted file age for loadPlaylist: one day when the extra is missing,
            // and 0 (no limit) from createLoadIntent.
            final long minimumAge
                = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MAX_DEFAULT_AGE_MS);

            if (filename!= null && !"".equals(filename))
            {

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns
                // null unless the file loaded within the age limit.
                final Playlist playlist = loadPlaylist(filename, minimumAge);

                // Cancellation is checked after loading, so a cancelled load overrides whatever
                // status loadPlaylist set and is reported as an error broadcast.
                if (cancelled || loader != null && loader.isCancelled() || builder!= null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // A null playlist is reported with the status loadPlaylist left, for example
                    // STALE or NOT_FOUND, so receivers can tell why.
                    if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
            }
            else
            {
                // A missing or empty filename fails at once, without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if ((ACTION_PREFIX + "EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String   playlistId = null;
            // Expansion needs a playlist that is already current; without one the request ends in
            // ERROR_EXPANDING with no playlist id.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist != null)
            {
                playlistId = oldPlaylist.id;
                final int filesArrayResId        =
                    intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesArrayResId       =
                    intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsArrayResId =
                    intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayResId   =
                    intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                                       0);
                String    filename      = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving is asked for only through the extra. A null filename still passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                                             && intent.getBooleanExtra(
                    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The new expander is stored in the field first, so a CANCEL that arrives
                        // during expand can reach it.
                        builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                        if (builder != null)
                        {
                            final String[] files        = res.getStringArray(filesArrayResId);
                            final String[] titles       = res.getStringArray(titlesArrayResId);
                            final String[] descriptions =
                                res.getStringArray(descriptionsArrayResId);
                            final String[] trackTypes   = res.getStringArray(trackTypesArrayResId);

                            // carry the current playlist's settings over to the expanded one
                            builder.storageKey = oldPlaylist.folder;
                            builder.shuffleMode         = oldPlaylist.shuffleMode;
                            builder.repeatMode          = oldPlaylist.repeatMode;

                            // expand takes the four arrays named by the intent's resource ids, and
                            // build makes the new playlist under the old playlist's id and name.
                            playlist = builder.expand(files,
                                                          titles,
                                                          descriptions,
                                                          trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins over any result, and the old playlist id is reported
                // so receivers know which playlist was affected.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. The broadcast then makes the result the current
                    // playlist, and only after that is it saved, if asked.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((ACTION_PREFIX + "SAVE").equals(action))
        {
            // SAVE writes whatever playlist is current; savePlaylist reports ERROR_SAVING when
            // there is none or the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ((ACTION_PREFIX + "CANCEL").equals(action))
        {
            // nothing to do, all work here is cancelled by onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // earlier work is still running on the worker instead of waiting its turn.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Audio437296_PlaylistManager.ACTION_PREFIX + "CANCEL").equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                // stopSelf asks the service to stop; onDestroy then cancels a loader or expander
                // that is still active.
                stopSelf();
            }
        }

        // The intent, CANCEL included, still goes on to the queue, where onHandleIntent does
        // nothing with a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long minimumAge)
    {
        Playlist ret = null;
        // The loader is kept in the field so a CANCEL or onDestroy can mark it cancelled during
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load matches neither branch, which leaves the status at LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age of the file in ms. For example, a timestamp two days old gives
                    // 172,800,000, which is above the 86,400,000 default, so the status becomes
                    // STALE and the result is null.
                    final long version = now - loader.timestamp;
                    // A negative age, from a timestamp later than now, also counts as stale; with
                    // a limit of 0, neither test runs.
                    if (minimumAge > 0 && (version < 0 || version > minimumAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        ret = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before the broader IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A loader that wraps the playlist does the writing. Keeping it in the field while the
            // status is SAVING is what makes onDestroy leave it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see it.
            Audio437296_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }



    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio437296_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before the call names the failure; the filename and playlist id are
        // added only when known.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        Audio437296_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Reads the stored status, so it works from any component; an expansion also counts as
     * loading.
     */
    static boolean isLoading(ContextWrapper caller)
    {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper caller)
    {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means a save or an expansion is in progress; a plain load does not count.
     */
    static boolean isBusy(ContextWrapper caller)
    {
        final PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
