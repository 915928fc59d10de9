/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. Every state change goes through setStatus, which stores the
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as readStatus, isLoading and isSaving can query it from any ContextWrapper. The playlist from
 * the last successful load or expansion is kept in a static field, and EXPAND and SAVE read it as
 * their input. Cancel intents are acted on in onStartCommand on the main thread, because
 * IntentService would otherwise queue them behind the work they are meant to stop.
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

public class Audio437402_PlaylistManager extends IntentService {

  /**
   * Static, so it lives for the process rather than the service instance; it is set by successful
   * LOAD and EXPAND and by setLastPlaylist, and it is the base for EXPAND and the source for SAVE.
   */
  private static Playlist lastPlaylist;
  /**
   * These fields are written on the worker thread and read on the main thread in onStartCommand
   * and onDestroy, which is why they are volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Nothing in this class resets this flag, so once it is set, each later LOAD or EXPAND handled
   * by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read it to tell
   * receivers which step ended the work.
   */
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio437402_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audio437402_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever its
   * timestamp; without the extra, the one-day default would apply.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio437402_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Serves both as the preferences file name and as the root of action names, so ACTION_LOAD
   * becomes PREFS_NAME plus ".action.LOAD".
   */
  private static final String PREFS_NAME =
      "com.bralara.lagu.malaysia.lengkap.Audio437402.PlaylistManager";

  private static final String ACTION_PREFIX =
      PREFS_NAME + '.';
  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Extras use their own prefix, unrelated to PREFS_NAME, so senders and receivers must use these
   * constants rather than rebuilding the keys.
   */
  private static final String EXTRA_PREFIX =
      "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Broadcast actions sit under ACTION_PREFIX, which actionPrefix() exposes so receivers can match
   * them.
   */
  private static final String BROADCAST_ACTION_PREFIX =
      ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_ERROR =
      BROADCAST_ACTION_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  // One day.
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or in error. If the loader
   * reports cancellation, the status the caller set is left as it is; an error sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // The loader is stored in the field before loading starts, so onStartCommand or onDestroy can
    // mark it cancelled while load runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try {
        // The time is taken before the load, so a file's age is measured from the start of the
        // request.
        long tCurrentTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileAgeMillis = tCurrentTime - loader.timestamp;
          // A max age of zero or less skips this check; a negative age, meaning a timestamp in the
          // future, counts as stale. Example: with a max age of 86400000 and a file written
          // 90000000 ms earlier, the age exceeds the limit, the status becomes STALE and null is
          // returned.
          if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ignored) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when the key is absent. The stored string is always written by setStatus
   * through name(), so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String actionPrefix() {
    return ACTION_PREFIX;
  }

  static void setLastPlaylist(Playlist playlist) {
    Audio437402_PlaylistManager.lastPlaylist = playlist;
  }

  /**
   * The parameter shadows the static field. Callers pass either the newly expanded playlist or the
   * static one. A null playlist or a null or empty filename goes straight to ERROR_SAVING.
   */
  private void savePlaylist(final Playlist lastPlaylist, final String filename) {
    if (lastPlaylist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader with one wrapping the playlist, while the status is SAVING, makes
      // onDestroy leave it running instead of marking it cancelled.
      this.loader = new Playlist.PlaylistLoader(lastPlaylist);
      if (loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is set before the preferences write, so broadcastError sees the new value at once.
   * commit() is synchronous, so a readStatus right after this returns sees it too.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        String name = status.name();
        prefsEditor.putString(KEY_STATUS, name);
        prefsEditor.commit();
      }
    }
  }

  /**
   * Filename and playlist id are added only when non-null, so receivers must expect either to be
   * missing.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctxWrapper) {
    return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and in isSaving as saving, because an expansion can end with
   * a save. Example: with status EXPANDING, isExpanding, isLoading and isSaving all return true.
   */
  static boolean isLoading(ContextWrapper ctxWrapper) {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctxWrapper) {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone during SAVING, so only a load is interrupted when the service is
    // destroyed.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread while onHandleIntent may be busy. The intent still goes to
      // super, so it is also queued and later reaches onHandleIntent, where CANCEL does nothing.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so a missing name moves the status from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeInMillis =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist =
              loadPlaylist(filename, maxAgeInMillis);
          // Cancellation wins even when a playlist was loaded: the status becomes
          // CANCELLED_LOADING and lastPlaylist keeps its old value.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a cancelled
            // loader, which leaves LOADING, apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot of the static field, so the whole expansion works on one base playlist.
        final Playlist basePlaylist = lastPlaylist;
        String playlistId = null;
        if (basePlaylist != null) {
          playlistId = basePlaylist.id;
          final int i_FilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int i_TitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int i_DescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int i_TrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the save; a null one passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;
          // A cancel that arrived before the expansion started returns early, without touching
          // resources or building a playlist.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander goes in the field so a cancel can reach it mid-expansion; it takes
              // its id, name and metadata from the base playlist, with the folder as its storage
              // key.
              this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(i_FilesResId);
                String[] titles = resources.getStringArray(i_TitlesResId);
                String[] descriptions = resources.getStringArray(i_DescriptionsResId);
                String[] trackTypes = resources.getStringArray(i_TrackTypesResId);
                this.expander.author = basePlaylist.author;
                this.expander.description = basePlaylist.description;
                this.expander.artwork = basePlaylist.artwork;
                this.expander.storageKey = basePlaylist.folder;
                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion takes precedence over any result built.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService hears of the new playlist before the broadcast is sent and before
            // lastPlaylist is replaced.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs on this same worker thread after EXPANDED is set, moving the status on
            // to SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylist.id);
          }
        } else {
          // Without a base playlist, playlistId is still null, so the error broadcast carries no
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING when lastPlaylist is null or the
        // filename is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
}
