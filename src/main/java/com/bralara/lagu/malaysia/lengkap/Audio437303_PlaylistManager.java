/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * picking the work from the intent action under a shared prefix. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through the static status helpers. Results go out as local broadcasts, and
 * successful loads and expansions first replace the static current playlist. That playlist is also
 * the input for EXPAND and SAVE. A cancel intent is handled in onStartCommand before it is queued:
 * it sets a flag and cancels any live loader or expander, and the handlers check these after their
 * work.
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

/**
 * Loads, expands and saves playlists on the IntentService worker thread and
 * reports the outcome through local broadcasts.
 */
public class Audio437303_PlaylistManager extends IntentService {

    // Mark the loader and expander so we can cancel them later if necessary.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and read by the load and expand handlers; it
     * stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to updateStatus; onDestroy reads it to decide whether to leave
     * the loader alone, and broadcastError puts its name in the error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate; every broadcast in this class goes through it, so those methods rely on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so other components can reach it through getCurrentPlaylist; broadcastResult sets it
     * before sending loaded or expanded broadcasts, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio437303_PlaylistManager() {
        super("Audio437303_PlaylistManager");
    }

    // ===============================================
    // Public Methods
    // ===============================================
    public static String getActionPrefix() {
        // The prefix ends with a dot so that action and broadcast names can be appended directly;
        // readStatus and updateStatus drop that last dot to name the preferences file, so both use
        // the same file.
        return "com.bralara.lagu.malaysia.lengkap." +
                "Audio437303" + ".PlaylistManager.";
    }

    /**
     * An intent with no age extra is treated by onHandleIntent as allowing one day, so this one,
     * unlike such an intent, accepts a saved playlist of any age.
     */
    static Intent buildLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null, context,
                Audio437303_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check when loading.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Reads the status from the same preferences file that updateStatus writes, so the result
     * reflects the worker's progress even when called from another component.
     */
    static PlaylistStatus readStatus(final android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context
                .getSharedPreferences(getActionPrefix().substring(0,
                                getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // updateStatus always stores status.name(), which valueOf maps back to the same
            // constant; when the key is absent the method returns UNKNOWN.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio437303_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * LOADING and EXPANDING count as busy here; every call reads preferences again instead of
     * caching.
     */
    static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy here, since an expansion may be followed by a save.
     */
    static boolean isSavingOrExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    // ===============================================
    // Overridden Methods
    // ===============================================
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent; the cancel intent is still passed to
        // super and reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                // The loader is cancelled by writing its state directly, while the expander has
                // its own cancel method.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone on destroy;
        // a pending or running expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age is 3600 × 24 × 1000 = 86,400,000 ms,
                // that is one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600l * 24 * 1000);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped as cancelled if the service flag is set, the loader
                    // was cancelled, or an expander still in the field from an earlier EXPAND was
                    // cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Success! broadcast result.
                            broadcastResult(PlaylistStatus.FRESH, playlist, filename);
                        } else {
                            // A null result uses the NOT_FOUND branch, which sends
                            // PLAYLIST_NOT_LOADED carrying whatever status loadPlaylist left, for
                            // example STALE.
                            broadcastResult(PlaylistStatus.NOT_FOUND, null, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none loaded, the outer else
                // reports ERROR_EXPANDING with neither file name nor id.
                final Playlist original = currentPlaylist;
                Playlist playlist = null;
                if (original != null) {
                    // The local named folder holds the playlist id, not original.folder; it serves
                    // as the id in the error broadcasts below.
                    String folder = original.id;
                    // Each of the four resource ids defaults to 0 when absent and is passed to
                    // getStringArray as it is.
                    final int filesResId = intent.getIntExtra(
                            "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not empty; a null name passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before the expander is built, so a cancel that arrived earlier skips
                    // reading resources altogether.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while it expands.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                expander.storageKey = original.folder;
                                // expand returns the expander itself, and build then produces the
                                // expanded playlist.
                                final Playlist.PlaylistExpander expanderMethodCall = expander.expand(files, titles, descriptions, types);
                                playlist = expanderMethodCall.build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built by an expander
                    // cancelled in the meantime is discarded.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, folder);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Replaces the current playlist with the expanded one and notifies listeners.
                        broadcastResult(PlaylistStatus.EXPANDED, playlist, filename);
                        // The save runs after the broadcast on the same worker thread, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, folder);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME");
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
                // loaded or the name is missing.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }

    }


    // ===============================================
    // Private Methods
    // ===============================================
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        // Each load creates a new loader and stores it in the field so a cancel can reach it
        // during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now = 0l;
            long diff = 0l;
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    diff = now - loader.timestamp;
                    // With the one-day limit, a timestamp 1,000 ms before now gives diff 1,000 and
                    // passes, while one 2,000 ms after now gives diff −2,000 and is STALE; with
                    // maxAgeMS 0 neither test applies.
                    if (maxAgeMS > 0l && (diff < 0l || diff > maxAgeMS)) { // If negative its in the future so stale.
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // The playlist is pushed to AudioService here, before onHandleIntent
                        // broadcasts it and stores it as current.
                        Playlist playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // Push into the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    // Cancel returns null, leaving LOADING; failure sets ERROR_LOADING.
                    if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }


    private void savePlaylist(final Playlist playlist, final String filename) {
        // Requires a playlist and a name that is not empty; otherwise nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader field is reused with a loader wrapping the playlist, which is why onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is written first, then preferences with commit, which writes synchronously, so a
     * readStatus call made right after returns this value.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Only FRESH, STALE, NOT_FOUND and EXPANDED send anything; any other status falls through the
     * switch silently.
     */
    private void broadcastResult(final PlaylistStatus status, final Playlist playlist, final String filename) {
        switch (status) {
            case FRESH:
                if (playlist != null) {
                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist; // Save in the static prop prior to notification.
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                break;
            case STALE:
            case NOT_FOUND:
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // This uses the stored status, not the argument: a load that set STALE arrives
                // here as NOT_FOUND but broadcasts STALE.
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", this.status.name());
                intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                break;
            case EXPANDED:
                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist; // Save in the static prop prior to notification.
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                break;
        }
    }

    /**
     * The file name and id are added only when not null, so receivers must allow either to be
     * missing; the status comes from the field.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(intent);
    }

}
