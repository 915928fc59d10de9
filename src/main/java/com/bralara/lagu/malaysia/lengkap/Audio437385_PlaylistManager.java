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
 * Service to handle long-running Playlist loading, expansion and saving
 * operations in batch mode.
 */
public class Audio437385_PlaylistManager extends IntentService {

    /**
     * IntentService needs this no-argument constructor; the string passed only names its worker
     * thread.
     */
    public Audio437385_PlaylistManager() {
        super("Audio437385_PlaylistManager");
    } // Audio437385_PlaylistManager constructor


    /**
     * Getter for PlaylistStatus from shared preferences
     * @return PlaylistStatus -- Status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = PlaylistStatus.UNKNOWN.name();

        // Status is kept in SharedPreferences, not only in a field, so static callers can read it
        // without a service instance and it outlives the service. If nothing has been stored yet,
        // the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(Audio437385_PlaylistManager.PREFS_NAME,0);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS",statusName);
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;

    } // getStatus


    /**
     * Constant strings used for the actions, extras and broadcasts of this class.
     */
    private static final String ACTION_PREFIX = "com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.";
    /**
     * getStatus and setStatus both use this file name; changing it makes the previously stored
     * status unreadable.
     */
    private static final String PREFS_NAME = "com.bralara.lagu.malaysia.lengkap.Audio437385.PlaylistManager";
    
    // Possible values for the action code in the Intent
    public static final String ACTION_LOAD = Audio437385_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = Audio437385_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = Audio437385_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = Audio437385_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
 
    // Constant strings to identify various extras we can pass
    static final String EXTRA_FILENAME = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = Audio437385_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    // On-complete broadcast signals
    static final String BROADCAST_PLAYLIST_LOADED =
            Audio437385_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audio437385_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            Audio437385_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            Audio437385_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            Audio437385_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * A reference to the playlist that was most recently loaded or expanded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader and expander for the playlist currently being handled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * These fields are volatile because onHandleIntent assigns them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Used to set cancelled to true if the user presses CANCEL.
     */
    private volatile boolean cancelled;
    /**
     * Handle to a LocalBroadcastManager used to send messages of significance to
     * the main UI thread.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current status of the PlaylistManager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    
    /**
     * Getter for the currentPlaylist.
     * @return Playlist currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // This field is static, so it is shared by every instance of the service. EXPAND and SAVE
        // work on whatever it holds when their intent is handled, not when the intent was queued.
        return Audio437385_PlaylistManager.currentPlaylist;
    } // getCurrentPlaylist

    /**
     * Determine if a playlist is currently being expanded
     * @param context
     * @return true if we are currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio437385_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    } // isExpanding

    /**
     * Determine if a playlist is currently loaded or expanded 
     * @param context
     * @return true if we are currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio437385_PlaylistManager.getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    } // isLoadingOrExpanding

    /**
     * Determine if a playlist is currently saved or expanded 
     * @param context
     * @return true if we are currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audio437385_PlaylistManager.getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    } // isSavingOrExpanding

    /**
     * Getter for the Action prefix
     * @return Action Prefix
     */
    public static String getActionPrefix() {
        return Audio437385_PlaylistManager.ACTION_PREFIX;
    } // getActionPrefix


    /**
     * Setter for the currentPlaylist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio437385_PlaylistManager.currentPlaylist = playlist;
    } // setCurrentPlaylist


    /**
     * Define an Intent to use to start this IntentService to load a Playlist from
     * a file.
     * Sample code to load a playlist using this service is:
     * <pre>
     * Intent intent = <code>Audio437385_PlaylistManager.createLoadIntent</code>(context,
     *              fileName);
     * </pre>
     * to cause the Playlist to be loaded from this file.
     * @param context
     * @param playlistFileName
     * @return Intent to use to start Audio437385_PlaylistManager
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(Audio437385_PlaylistManager.ACTION_LOAD,null,
                context,Audio437385_PlaylistManager.class);
        intent.putExtra(Audio437385_PlaylistManager.EXTRA_FILENAME,playlistFileName);
        // 0 turns off the age check in loadPlaylist, so a file of any age is accepted. Without
        // this extra, onHandleIntent falls back to 24 hours.
        intent.putExtra(Audio437385_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    } // createLoadIntent


    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager singleton used to send local broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    } // onCreate


    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses playlistLoader for
        // writing, so a running save is not marked cancelled.
        if (status != PlaylistStatus.SAVING  &&  playlistLoader != null  &&
                (playlistLoader.isRunning()  ||  playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null  &&
                (playlistExpander.isRunning()  ||  playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();

    } // onDestroy


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio437385_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(Audio437385_PlaylistManager.EXTRA_FILENAME);
                // The default, 86400000 ms, is 24 hours. createLoadIntent always passes 0 instead,
                // which means any age.
                final long maxAge = intent.getLongExtra(Audio437385_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000);
                // A null or empty name ends with ERROR_LOADING. broadcastError leaves out the
                // filename extra only when it is null.
                if (playlistFileName == null  ||  "".equals(playlistFileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFileName,null);
                    return;
                } // if any of the input parameters are null

                final Playlist playlist = this.loadPlaylist(playlistFileName,maxAge);
                // Cancellation overrides the load result: a playlist that finished loading just
                // before CANCEL is dropped, and CANCELLED_LOADING replaces whatever status
                // loadPlaylist set. Here && binds tighter than ||.
                if (cancelled || playlistLoader != null  &&  playlistLoader.isCancelled() ||
                        playlistExpander != null  &&  playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFileName,null);
                    return;
                } // if loading or expanding the Playlist was cancelled

                // A null playlist covers NOT_FOUND, STALE and I/O errors. The status loadPlaylist
                // left behind travels in EXTRA_STATUS.
                if (playlist != null) {
                    this.broadcastPlaylistLoaded(playlistFileName,playlist);
                } else {
                    this.broadcastPlaylistNotLoaded(playlistFileName);
                }

            } else if (Audio437385_PlaylistManager.ACTION_EXPAND.equals(action)) {   // case Audio437385_PlaylistManager.ACTION_LOAD

                this.setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read at handling time, so a LOAD queued before this EXPAND
                // decides which playlist gets expanded.
                final Playlist playlistToExpand = Audio437385_PlaylistManager.currentPlaylist;

                // Sanity check
                if (playlistToExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,null);
                    return;
                } // if the playlist to be expanded is null

                Playlist expandedPlaylist = null;
                // The id is captured now so that every error broadcast below can name the
                // playlist.
                final String playlistId = playlistToExpand.id;
                boolean saveAfterExpanding = false;

                // Get the extras identifying where the details of the
                // playlist to be expanded can be found
                final int filesResId
                        = intent.getIntExtra(Audio437385_PlaylistManager.EXTRA_FILES_RES_ID,0);
                final int titlesResId
                        = intent.getIntExtra(Audio437385_PlaylistManager.EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId
                        = intent.getIntExtra(Audio437385_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId
                        = intent.getIntExtra(Audio437385_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename
                        = intent.getStringExtra(Audio437385_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename is excluded here. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding
                        = !"".equals(filename)  &&
                        intent.getBooleanExtra(Audio437385_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                // This sees a CANCEL handled before this intent started. A cancel that arrives
                // during expansion is caught through the expander check below.
                if (this.cancelled) {    // Cancelled!!!
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,
                            playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Create an expander for the current Playlist
                        this.playlistExpander
                                = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);
                        if (this.playlistExpander != null) {

                            // All four resource ids must be supplied. A missing extra leaves 0,
                            // which getStringArray rejects with Resources.NotFoundException.
                            final String[] tracks = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions
                                    = res.getStringArray(descriptionsResId);
                            final String[] trackTypeStrings
                                    = res.getStringArray(trackTypesResId);

                            // Expand the Playlist
                            this.playlistExpander.author = playlistToExpand.author;
                            this.playlistExpander.description = playlistToExpand.description;
                            this.playlistExpander.artwork = playlistToExpand.artwork;
                            this.playlistExpander.storageKey = playlistToExpand.folder;
                            // The expander is built from the id and title only; creator, info,
                            // annotation and image are copied onto it before expand() runs.
                            expandedPlaylist = this.playlistExpander
                                    .expand(tracks,titles,descriptions,trackTypeStrings).build();

                        } // if this.playlistExpander != null

                    } // if res != null

                } // if playlistToExpand != null

                // This is checked even when expand() returned a playlist, so a cancel that lands
                // late still discards the result.
                if (this.playlistExpander != null  &&  this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,playlistId);
                    return;
                } // if the expander was cancelled

                if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,playlistId);
                    return;
                } // if an error occurred

                // AudioService receives the expanded playlist here. currentPlaylist is replaced by
                // the expanded one only inside broadcastPlaylistExpanded.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    this.broadcastPlaylistExpanded(expandedPlaylist);
                }

                // The save runs within the same intent after the EXPANDED broadcast, so receivers
                // get the expanded broadcast first and then either the saved broadcast or an
                // error.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist,filename);
                } // if we also need to save an expanded Playlist to disk

            } else if (Audio437385_PlaylistManager.ACTION_SAVE.equals(action)) {   // case Audio437385_PlaylistManager.ACTION_EXPAND
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio437385_PlaylistManager.EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds when the intent is reached. A null
                // playlist or a missing or empty filename ends in ERROR_SAVING.
                this.savePlaylist(Audio437385_PlaylistManager.currentPlaylist,filename); 
            } else if (Audio437385_PlaylistManager.ACTION_CANCEL.equals(action)) {   // case Audio437385_PlaylistManager.ACTION_SAVE
                // Do nothing
            } // case Audio437385_PlaylistManager.ACTION_CANCEL

        } // if this was a "real" Intent

    } // onHandleIntent


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent would only see
            // it after the running intent had finished.
            if (Audio437385_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                } 
                this.stopSelf();
            } // case Audio437385_PlaylistManager.ACTION_CANCEL

        }  // if intent != null

        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent,flags,startId);

    } // onStartCommand


    /**
     * Load a playlist from a local file
     * @param playlistFileName -- file containing the Playlist
     * @param maxAge -- maximum age of the cached Playlist in milliseconds, 0 or less for any age
     * @return new Playlist or null if unavailable
     */
    private Playlist loadPlaylist(String playlistFileName,long maxAge) {
        Playlist playlist = null;

            // The loader is stored in the field before load() so that a CANCEL arriving during the
            // load can reach it.
            playlistLoader = new Playlist.PlaylistLoader();
            if (playlistLoader != null) {
                try {
                    // now is taken before loading, so the time spent in load() does not add to the
                    // computed age.
                    final long now = System.currentTimeMillis();
                    playlistLoader.load(this, playlistFileName);
                    if (!playlistLoader.isCancelled()  &&  !playlistLoader.hasFailed()) {

                        final long age = now - playlistLoader.timestamp;

                        // Only use the cached Playlist if it isn't older than maxAge
                        if (maxAge <= 0  ||  (age >= 0  &&  age <= maxAge)) {
                            playlist = playlistLoader.toPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        } // if the cached Playlist is fresh enough to use
                    } else if (playlistLoader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    } // if loading wasn't cancelled

                } catch (final FileNotFoundException fileNotFoundException) {
                    // This catch must stay ahead of the IOException catch because
                    // FileNotFoundException is its subclass. A missing file yields NOT_FOUND
                    // rather than ERROR_LOADING.
                    this.setStatus(PlaylistStatus.NOT_FOUND);
                } catch (final IOException ioException) {
                    ioException.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                } 

            } // if playlistLoader != null

        return playlist;

    } // loadPlaylist


    private void savePlaylist(Playlist playlist,String playlistFileName) {
        if (playlist != null  &&  playlistFileName != null  &&  !"".equals(playlistFileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here is the case onDestroy's SAVING check guards.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            } // if playlistLoader == null
            try {
                this.playlistLoader.save(this,playlistFileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(playlistFileName);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        } // if all input parameters are non-null

        // Reached on invalid input or after an IOException; the successful path returns above.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFileName,null);

    } // savePlaylist


    /**
     * Update the status held in SharedPreferences and the class's status variable
     * @param nextStatus
     */
    private void setStatus(PlaylistStatus nextStatus) {
        this.status = nextStatus;

        final SharedPreferences prefs = this.getSharedPreferences(Audio437385_PlaylistManager.PREFS_NAME,0);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                    prefsEditor.putString("STATUS",nextStatus.name());
                    // commit() writes synchronously, so getStatus sees the new value as soon as
                    // this returns.
                    prefsEditor.commit();
            } // if prefsEditor != null
        } // if prefs != null
    } // setStatus


    /**
     * Send a local broadcast message to the main application thread warning
     * it of an error or cancellation.
     */
    private void broadcastError(String playlistFileName,String playlistId) {
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio437385_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from an error state.
        broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_STATUS,this.status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_FILENAME, playlistFileName); 
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
        
    } // broadcastError


    /**
     * Send a local broadcast message to the main application thread warning
     * it that the Playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(String playlistFileName,Playlist loadedPlaylist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio437385_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (loadedPlaylist != null) {

            // The load broadcast also installs the playlist as currentPlaylist, which later EXPAND
            // and SAVE intents use as input.
            Audio437385_PlaylistManager.currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_FILENAME, playlistFileName);
            broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

        } // if we really loaded a Playlist

        this.broadcastManager.sendBroadcast(broadcastIntent);
    } // broadcastPlaylistLoaded


    /**
     * Send a local broadcast message to the main application thread warning
     * it that the Playlist HASN'T been loaded.
     */
    private void broadcastPlaylistNotLoaded(String playlistFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio437385_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_STATUS,this.status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_FILENAME, playlistFileName); 
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
        
    } // broadcastPlaylistNotLoaded


    /**
     * Send a local broadcast message to the main application thread warning
     * it that the Playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio437385_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (expandedPlaylist != null) {
            // Expansion replaces currentPlaylist here, after AudioService has been given the
            // expanded playlist.
            Audio437385_PlaylistManager.currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
        } // if we really expanded a Playlist

        this.broadcastManager.sendBroadcast(broadcastIntent);

    } // broadcastPlaylistExpanded


    /**
     * Send a local broadcast message to the main application thread warning
     * it that the Playlist has been saved.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio437385_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio437385_PlaylistManager.EXTRA_FILENAME, playlistFileName); 
        this.broadcastManager.sendBroadcast(broadcastIntent);
    } // broadcastPlaylistSaved

} // Class Audio437385_PlaylistManager
