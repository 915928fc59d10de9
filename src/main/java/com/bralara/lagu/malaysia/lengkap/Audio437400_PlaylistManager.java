package com.bralara.lagu.malaysia.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistExpander;
import com.bralara.lagu.malaysia.lengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves the shared playlist, one intent at a time. Each
 * step writes its outcome to shared preferences and sends a local broadcast whose action starts
 * with getActionPrefix().
 */
public class Audio437400_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file that stores the current status.
     */
    private static final String PREFERENCES_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager";

    /**
     * Last status written by persistStatus. It is volatile because onDestroy and onStartCommand
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager used to send status broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Actions supported by this class, to be used with Intents.
     */
    private static class Action {

        /**
         * Action name for an Intent for loading a playlist file.
         */
        public static final String LOAD = "action.LOAD";
        /**
         * Action name for an Intent for expanding a playlist.
         */
        public static final String EXPAND = "action.EXPAND";
        /**
         * Action name for an Intent for saving the loaded playlist.
         */
        public static final String SAVE = "action.SAVE";
        /**
         * Action name for an Intent for cancelling a service action.
         */
        public static final String CANCEL = "action.CANCEL";

    }

    /**
     * Events supported by this class, to be used for broadcast receivers.
     */
    private static class Broadcast {

        /**
         * Action name for Intents sent to broadcast receivers when a playlist is loaded successfully.
         */
        public static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

        /**
         * Action name for Intents sent to broadcast receivers when a playlist is not loaded.
         */
        public static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

        /**
         * Action name for Intents sent to broadcast receivers when a playlist is expanded successfully.
         */
        public static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

        /**
         * Action name for Intents sent to broadcast receivers when a playlist is saved successfully.
         */
        public static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

        /**
         * Action name for Intents sent to broadcast receivers when an error occurs.
         */
        public static final String ERROR = "broadcast.ERROR";

    }

    /**
     * Intent extras support by this class.
     */
    private static class Extra {

        /**
         * The resource id of the string array with the types of the tracks being expanded.
         */
        public static final String TRACK_TYPES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * The resource id of the string array with the titles of the tracks being expanded.
         */
        public static final String TITLES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID";

        /**
         * The resource id of the string array with the descriptions of the tracks being expanded.
         */
        public static final String DESCRIPTIONS_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        /**
         * The resource id of the string array with the files of the tracks being expanded.
         */
        public static final String FILES_RES_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID";

        /**
         * The string identifier of the playlist being loaded or created.
         */
        public static final String PLAYLIST_ID = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID";

        /**
         * The name of the file to load from or save to, as a String value.
         */
        public static final String FILENAME = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME";

        /**
         * Maximum age in milliseconds for considering a playlist file fresh enough to "not be expired".
         */
        public static final String MAX_AGE_MILLISECS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * Boolean extra. When true and the filename is not empty, EXPAND saves the expanded
         * playlist right after broadcasting it.
         */
        public static final String SAVE_AFTER_EXPANDING = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Name of a PlaylistStatus constant, put on error and not-loaded broadcasts so receivers
         * can tell why the action failed.
         */
        public static final String STATUS = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS";

    }

    /**
     * Replaced on every load or save. It is volatile so a cancel from the main thread reaches the
     * loader the worker is using.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance and can be read through
     * getLoadedPlaylist. It is set whenever a load or expand succeeds.
     */
    private static Playlist loadedPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio437400_PlaylistManager()
    { super(Audio437400_PlaylistManager.class.getSimpleName()); }

    /**
     * Prepares an Intent to send to this intent service to load a playlist into memory.
     * @param context the application context.
     * @param filename the name of the file to load the playlist from.
     * @return the Intent to send to this service (using Context#startService).
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent();
        // onHandleIntent matches actions with the same prefix, so both sides must build the action
        // string the same way.
        intent.setAction(getActionPrefix() + Action.LOAD);
        intent.setClass(context, Audio437400_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // load disregarding age of the file
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads filename and checks its age against maxAgeMillisecs; 0 or less skips the age check.
     * Returns null when cancelled, stale, missing or unreadable, leaving the reason in status.
     * Example: a 24 h limit (86400000) and a file modified 25 h ago gives an age of 90000000, so
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // get time since epoch as a long
                long now = System.currentTimeMillis();
                loader.load(
                        this,  /* context */
                        filename  /* filename */
                );
                // A failure that is not a cancel is recorded as ERROR_LOADING; onHandleIntent then
                // decides whether this counts as cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        persistStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // loading was interrupted
                    return result;
                }
                // find file last modified timestamp
                long lastModified = loader.timestamp;
                // get file age using the delta
                long age = now - lastModified;
                // the file is stale when older than the maximum age or dated in the future
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // the file is not fresh
                    persistStatus(PlaylistStatus.STALE);
                } else {
                    // Only this fresh branch hands the playlist to AudioService; a stale file is
                    // never delivered.
                    result = loader.toPlaylist(this);
                    persistStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e0) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Retrieve the current status of any playlist loading, expanding, or saving occurring for
     * this application instance, if any such activity is occurring.
     * @param context the context object to use to read shared preferences.
     * @return the current status of any running activity, or UNKNOWN if no such activity can be determined.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The stored text must be the name of an existing PlaylistStatus constant, which is
            // what persistStatus writes with value.name().
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Example: for this package the prefix is
     * "com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.", and LOAD becomes that
     * prefix plus "action.LOAD".
     */
    public static String getActionPrefix() {
        return Audio437400_PlaylistManager.class.getPackage().getName() + ".Audio437400.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }

    /**
     * Writes data to desiredFilename and broadcasts PLAYLIST_SAVED on success. Null data or a null
     * or empty name is reported as ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist data, String desiredFilename) {
        if (data == null || desiredFilename == null || "".equals(desiredFilename)) {
            // malformed request.
            persistStatus(PlaylistStatus.ERROR_SAVING);
            // status must be set before broadcastError, because that method copies status into the
            // broadcast.
            broadcastError(desiredFilename, null);
        } else {
            persistStatus(PlaylistStatus.SAVING);
            // create a loader holding the playlist to save
            loader = new PlaylistLoader(data);
            if (loader != null) {
                try {
                    loader.save(this, desiredFilename);
                    persistStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + Broadcast.PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Extra.FILENAME, desiredFilename);
                    broadcaster.sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    persistStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(desiredFilename, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the preferences. commit writes synchronously, so readStatus from
     * another component sees the new value once this returns.
     */
    private void persistStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", value.name());
                edit.commit();
            }
        }
    }

    /**
     * A null file name or playlist id is left out of the broadcast rather than sent as an extra.
     */
    private void broadcastError(String failedFileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + Broadcast.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extra.STATUS, status.name());
        if (failedFileName != null) {
            i.putExtra(Extra.FILENAME, failedFileName);
        }
        if (playlistId != null) {
            i.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * A null result sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist result, String filename) {
        if (result != null) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + Broadcast.PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending so receivers can read it through
            // getLoadedPlaylist when the broadcast arrives.
            setLoadedPlaylist(result);
            i.putExtra(Extra.FILENAME, filename);
            i.putExtra(Extra.PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist result) {
        if (result != null) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + Broadcast.PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(result);
            i.putExtra(Extra.PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(i);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Checks if the current status of any background activity in this application instance is "expanding".
     * @param context the context object to use to read shared preferences.
     * @return true if the overall status of the instance is "expanding", false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the current status of any background activity in this application instance is loading or expanding.
     * @param context the context object to use to read shared preferences.
     * @return true if the overall status of the instance is "loading" or "expanding", false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the current status of any background activity in this application instance is saving or expanding.
     *
     * @param context the context object to use to read shared preferences.
     * @return true if the overall status of the instance is "saving" or "expanding", false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast relies on broadcaster, which is created here before any intent is
        // handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // don't interrupt a running save
        // if loading, cancel the loader
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // also cancel the expander, if present
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // propagate the destroy signal upstream
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // malformed request for background work, do nothing
            return;
        }
        String action = intent.getAction();
        // Each intent runs exactly one branch; an unrecognised action does nothing.
        if ((getActionPrefix() + Action.LOAD).equals(action)) {
            persistStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Extra.FILENAME);
            // A missing age extra defaults to 24 h (24 × 60 × 60 × 1000 = 86400000 ms);
            // buildLoadIntent passes 0 to skip the check.
            long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L /*24 hours*/);
            if (filename != null && !"".equals(filename)) {
                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                // Loading counts as cancelled if a cancel was requested or the loader or
                // expander was cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    broadcastPlaylistLoaded(loaded, filename);
                } else {
                    // failed to load (or file is stale)
                    Intent intent1 = new Intent();
                    intent1.setAction(getActionPrefix() + Broadcast.PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // status captures the exact reason
                    intent1.putExtra(Extra.STATUS, status.name());
                    intent1.putExtra(Extra.FILENAME, filename);
                    broadcaster.sendBroadcast(intent1);
                }
            } else {
                // malformed action
                persistStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((getActionPrefix() + Action.EXPAND).equals(action)) {
            persistStatus(PlaylistStatus.EXPANDING);
            // Works on a local copy of the reference, so a later setLoadedPlaylist does not change
            // which playlist is expanded.
            Playlist original = loadedPlaylist;
            if (original != null) {
                String playlistId = original.id;
                Playlist expanded = null;
                // Missing ids default to 0, and getStringArray throws Resources.NotFoundException
                // for id 0, so all four array ids must be supplied.
                int fileUriArrayResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                int titleArrayResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                int descriptionArrayResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                int trackTypeArrayResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                String desiredFilename = intent.getStringExtra(Extra.FILENAME);
                // A save is requested only when SAVE_AFTER_EXPANDING is true and the filename is
                // not empty; savePlaylist then rejects a null name.
                boolean saveRequested = (!"".equals(desiredFilename)
                        && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander is made for each EXPAND so that onDestroy and CANCEL
                        // reach the run in progress.
                        expander = new PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            String[] fileUris = res.getStringArray(fileUriArrayResId);
                            String[] titles = res.getStringArray(titleArrayResId);
                            String[] descriptions = res.getStringArray(descriptionArrayResId);
                            String[] trackTypes = res.getStringArray(trackTypeArrayResId);
                            // copy extra fields from current (loaded) playlist
                            expander.author = original.author;
                            expander.description = original.description;
                            expander.artwork = original.artwork;
                            expander.storageKey = original.folder;
                            // add the desired resources and then call expand
                            expanded = expander.expand(fileUris, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may have been cancelled while it was running.
                if (expander != null && expander.isCancelled()) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // expansion succeeded, set the expanded playlist as the new loaded playlist
                    persistStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saveRequested) {
                        // The save follows the EXPANDED broadcast, so status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, desiredFilename);
                    }
                } else {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // expansion failed, no playlist to expand
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + Action.SAVE).equals(action)) {
            persistStatus(PlaylistStatus.SAVING);
            String desiredFilename = intent.getStringExtra(Extra.FILENAME);
            // Saves whatever loadedPlaylist holds now; with nothing loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, desiredFilename);
        } else if ((getActionPrefix() + Action.CANCEL).equals(action)) {
            // cancel requests are handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits its turn,
     * so CANCEL takes effect here. The CANCEL intent is still queued afterwards, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = "";
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + Action.CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
