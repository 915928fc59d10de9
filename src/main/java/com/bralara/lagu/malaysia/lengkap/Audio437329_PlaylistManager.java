/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader. An EXPAND builds a new playlist through Playlist.PlaylistExpander from
 * the shared currentPlaylist plus four string-array resources, and a SAVE writes currentPlaylist
 * back through a loader. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, so other components can read progress through the static helpers
 * without binding to the service. EXPAND and SAVE need a LOAD to have succeeded, or
 * setCurrentPlaylist to have been called, before they have anything to work on.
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

public class Audio437329_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast in this class.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader and expander of the job in progress; they are volatile because onStartCommand and
     * onDestroy run on the main thread and mark them cancelled while the worker thread is using
     * them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this class. Once it is set, every later LOAD
     * ends as CANCELLED_LOADING, and every later EXPAND that finds a current playlist ends as
     * CANCELLED_EXPANDING, for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; it is the input to EXPAND and SAVE, and
     * setCurrentPlaylist and getCurrentPlaylist share it.
     */
    private static Playlist currentPlaylist;

    public Audio437329_PlaylistManager() {
        super("Audio437329_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService with a max age of 0, which makes loadPlaylist skip the
     * staleness check. A LOAD intent built without that extra gets a one-day limit of 86400000 ms
     * in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.LOAD",
                null,
                context,
                Audio437329_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled, leaving the reason in status for onHandleIntent to broadcast. A fresh playlist is
     * handed to AudioService before onHandleIntent publishes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so age is measured from the start of
                // loading, not the end.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A positive limit rejects files older than the limit and files stamped in the
                    // future. With a limit of 86400000 and a timestamp 90000000 ms before now, the
                    // age of 90000000 exceeds the limit and the result is STALE. With a timestamp
                    // after now the age is negative, which is also STALE. A limit of zero or less
                    // accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any context, and returns UNKNOWN when
     * none is stored. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager",
                MODE_PRIVATE
        );
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, because savePlaylist reuses
        // playlistLoader for writing; the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A null or empty filename fails at once with ERROR_LOADING; a null name produces an
            // ERROR broadcast without a FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,
                        null);

                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename,
                    maxAgeMillis);
            // Cancellation is checked after loading finishes, so a cancel that arrives mid-load
            // wins: even a successfully loaded playlist is dropped and not published.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent intentB = new Intent();
                    intentB.setAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentB.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                    intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(intentB);
                }
            } else {
                // A null result without a cancel, whether STALE, NOT_FOUND or ERROR_LOADING, is
                // reported as PLAYLIST_NOT_LOADED with the status name, not through
                // broadcastError.
                Intent intentB = new Intent();
                intentB.setAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentB.addCategory(Intent.CATEGORY_DEFAULT);
                intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
                intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intentB);
            }
        } else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;

            // The static field is read once into a local, so a concurrent setCurrentPlaylist
            // cannot swap the playlist partway through the expand.
            Playlist workingPlaylist = currentPlaylist;
            if (workingPlaylist != null) {
                playlistId = workingPlaylist.id;
                Resources resources = null;
                // The four ids name string-array resources, and expand receives their arrays in
                // the order locations, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descsResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResId = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                String playlistFilename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so isSave can still be true;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean isSave = !"".equals(playlistFilename) && intent.getBooleanExtra(
                        "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (workingPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);

                        if (this.playlistExpander != null) {
                            String[] unexpandedPlaylistLocations = resources.getStringArray(
                                    filesResId);
                            String[] unexpandedPlaylistTitles = resources.getStringArray(
                                    titlesResId);
                            String[] unexpandedPlaylistDescriptions = resources.getStringArray(
                                    descsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);

                            // Copies the working playlist's metadata onto the expander, with its
                            // folder passed as storageKey, before expand and build run.
                            this.playlistExpander.description = workingPlaylist.description;
                            this.playlistExpander.artwork = workingPlaylist.artwork;
                            this.playlistExpander.author = workingPlaylist.author;
                            this.playlistExpander.category = workingPlaylist.category;
                            this.playlistExpander.storageKey = workingPlaylist.folder;

                            expandedPlaylist = this.playlistExpander
                                    .expand(unexpandedPlaylistLocations,
                                            unexpandedPlaylistTitles,
                                            unexpandedPlaylistDescriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancel is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist is replaced only
                // after this call.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // The broadcast carries only the id; the expanded playlist itself is reachable
                    // through getCurrentPlaylist once the assignment below has run.
                    Intent intentB = new Intent();
                    intentB.setAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentB.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intentB);
                }

                // The save runs after the EXPANDED broadcast, so one EXPAND request can be
                // followed by PLAYLIST_SAVED or by an ERROR with ERROR_SAVING.
                if (isSave) {
                    savePlaylist(expandedPlaylist,
                            playlistFilename);
                }
            } else {
                // With no current playlist there is nothing to expand, and the ERROR broadcast
                // carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds at this moment; when it holds nothing,
            // savePlaylist reports ERROR_SAVING.
            Playlist workingPlaylist = currentPlaylist;
            String filename = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");

            savePlaylist(workingPlaylist,
                    filename);
        } else if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it to filename, ending in either
     * PLAYLIST_SAVED or an ERROR broadcast with ERROR_SAVING. Because this replaces
     * playlistLoader, onDestroy checks for SAVING before cancelling the loader.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                    null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this,
                        filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,
                        null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the status in memory and commits it to preferences synchronously, so a getStatus call
     * from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so each caller sets the failure status
     * first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentB = new Intent();
        intentB.setAction("com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.broadcast.ERROR");
        intentB.addCategory(Intent.CATEGORY_DEFAULT);
        intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentB.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentB);
    }

    /**
     * Matches the start of every action and broadcast action string used here, but not the extra
     * keys, which lack the Audio437329 segment.
     */
    public static String getActionPrefix() {
        return "com.bralara.lagu.malaysia.lengkap.Audio437329.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE works on, without going
     * through a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio437329_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio437329_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for SAVING and also for EXPANDING; an EXPAND with SAVE_AFTER_EXPANDING switches
     * status to SAVING only when its save starts.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio437329_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
