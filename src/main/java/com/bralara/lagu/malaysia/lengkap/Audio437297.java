/*
 * An Android screen that lists the tracks of one playlist in a RecyclerView and drives playback
 * through a bound AudioService. It also carries transport controls (play, pause, previous, next,
 * shuffle, repeat and a seek bar). In onStart it binds the player and cache services and registers
 * three local broadcast receivers; onStop undoes all of this, so the service fields are meant to
 * be used only between those two callbacks. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio437297_PlaylistManager, whose broadcasts
 * hand the result back through the manager's static current-playlist slot. Context-menu actions
 * chain write-settings and storage permission checks before setting a track as ringtone,
 * notification or alarm sound, and also share, download, delete and inspect tracks. Shuffle and
 * repeat choices persist in shared preferences and are mirrored into both the local and the
 * service playlists.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio437297 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog both
     * switch on them, so the two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending set-as request.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver, and the id is used to
     * name the app in share text when no track label is available.
     */
    int appTitleRes = -1;
    /**
     * Last text written to the track title; kept even when the view is missing so
     * onSaveInstanceState can store it and several checks can compare it with the no_track string.
     */
    private String statusText;
    /**
     * requestType holds the pending set-as request code (1 ringtone, 2 notification, 3 alarm) and
     * requestPosition its playlist index; -1 in either means nothing is pending, and each outcome
     * path resets both so a later callback cannot replay an old request.
     */
    private int requestType = -1;
    private int requestPosition = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so quick successive messages from showToast
     * overwrite each other instead of queueing.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcast;
    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255).
     * ringtoneColor tints the active controls and iconTint the inactive shuffle and repeat icons;
     * applyTheme recomputes both.
     */
    private int ringtoneColor = Color.WHITE & 0xDFFFFFFF;
    private int iconTint = Color.WHITE & 0xDFFFFFFF;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set while cacheConnection is connected; onStop unbinds and clears the service reference, so
     * callers must null-check audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog. showTrackInfo or the TrackInfoCallback fills these
     * before showDialog, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, and
     * onPrepareDialog starts the fetch from it; it is saved as a parcelable so a recreated screen
     * restarts the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * URI of a stream whose metadata lookup failed; isNewHtml returns false for it so that stream
     * is not queried again. volatile, so a write from another thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; consumed in
     * onServiceConnected or refreshList.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * serviceStarted stops onStart from binding a second time while a bind is still pending; both
     * flags are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches checked both when the context and options menus are built and again when
     * their items are handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSyncTask infoTask;
    /**
     * The refresh menu item, or null when the menu does not exist yet or has no refresh entry.
     * refreshSpinning records a spinner request that arrived before the menu existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the refresh entry is kept in the options menu; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be on screen; onPrepareDialog fills the dialog only
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Views looked up lazily through findViewById and cached; onStop drops trackTitleView and
     * seekBar so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so posted runnables run there;
     * showTrackInfo relies on this to touch dialogs from a background callback.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once the
     * service and playlist are both available and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder playbackInfoLoader;
    /**
     * Runnable driven by BlinkTimer that flashes the elapsed time while playback is paused; it is
     * started on the Paused state and stopped through resetTimeBlink.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet, in which case the tick does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after use, so with the initial false the first tick hides the text and
                // the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It re-posts itself only when
     * isPlaying() is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; the text then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posted through the seek bar so the next run happens on the UI thread, one
                    // second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Connection to AudioService. On connect it copies the service state into the UI, reconciles
     * the two playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; its get() may yield null, which is
            // why audioService is checked again below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // After a rebind to a service that is paused on this playlist, the blinking paused
            // indicator is restarted.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciles playlists. If the service holds a non-empty list that isSamePlaylist
            // matches, the service's instance is adopted so both sides share one current index and
            // state. If the service list is null or empty, this playlist is handed to the service.
            // A non-empty list from another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic autoplay of track 0;
                // both requests are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed because the connection may now supply the modes.
            updateShuffleAndRepeatIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file and passes this screen's own cache
            // file name to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437297_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the cache binding.
            playbackInfoLoader = null;
        }
    };

    /**
     * Returns "audio_event" (the lower-cased type name plus a suffix).
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: "title (album, artist, year)" with the empty parts left
     * out, then the item URI if it is shareable. Example: title "Song", no album, artist "Band",
     * year "1999", shareable with URI "song.mp3" gives "Song (Band, 1999) song.mp3". With no title
     * only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                // The brackets appear only when at least one of album, artist or year is present;
                // a bare title gets none.
                if (haveAlbum || haveArtist || haveYear) {
                    // Tracks whether a part has already been written, so a ", " goes only between
                    // parts.
                    boolean needSeparator = false;
                    text = text + " (";
                    if (haveAlbum) {
                        text = text + album;
                        needSeparator = true;
                    }
                    if (haveArtist) {
                        if (needSeparator) {
                            text = text + ", " + artist;
                        } else {
                            text = text + artist;
                            needSeparator = true;
                        }

                    }
                    if (haveYear) {
                        if (needSeparator) {
                            text = text + ", " + year;
                        } else {
                            text = text + year;
                        }

                    }
                    text = text + ")";
                }
                // Shareable items also append their URI after a single space.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of a set-as request, after write-settings access is in place. It stores the
     * request, then either asks for WRITE_EXTERNAL_STORAGE or, when that is already granted, sets
     * the sound at once and clears the pending request. A permission result arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestSetAsPermission(int requestCode, int itemId) {
        requestType = requestCode;
        requestPosition = itemId;
        // Flag indicating whether we have to ask for permission to write to external storage.
        boolean needPermission = false;
        if (ContextCompat.checkSelfPermission(Audio437297.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needPermission = true;
        }
        if (needPermission) {
            // After an earlier denial the system advises showing a reason first; the confirm
            // dialog asks again on OK and drops the pending request on Cancel or dismissal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio437297.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*. After the user sees the explanation,
                // try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  // requestType was set to requestCode at the top of
                                                  // the method, so the result comes back under the
                                                  // code for the chosen sound type.
                                                  ActivityCompat.requestPermissions(Audio437297.this,
                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      requestType);
                                                  // The callback method gets the
                                                  // result of the request.
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE: {
                                                  requestType = -1;
                                                  requestPosition = -1;
                                                  break;
                                              }
                                              default: {
                                                  requestType = -1;
                                                  requestPosition = -1;
                                                  break;
                                              }
                                          }
                                      }},
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          requestType = -1;
                                          requestPosition = -1;
                                      }
                                  });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio437297.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // Request codes match the context-menu group ids: 1 ringtone, 2 notification
                // sound, 3 alarm sound.
                case 1: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            requestType = -1;
            requestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if no
     * older than maxAgeInMillis. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 86400000 ms (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.action.LOAD", null,
                Audio437297.this, Audio437297_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437297_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with the files on
     * disk and, when the player service is present, with the live playback state. doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list. The fields it
     * reads belong to the activity object set in activity.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio437297 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();
                // With a player service, cache states are also matched to what is playing; the
                // else branch only checks files.
                if (activity.audioService != null) {

                    // See if current track is in current playlist.
                    boolean currentPlaylistIsPlaying
                        = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentPlaylistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item, so isSameAs below matches no row when another playlist is
                        // playing.
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    // isCancelled is tested on each step, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean cacheFileExists = false;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // An item flagged as downloaded keeps its flag only if caching is
                                // enabled, it has a file name and the file exists; otherwise the
                                // flag is cleared. With caching disabled, every downloaded item
                                // therefore loses its flag.
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                        // See if the media file for the item still exists.
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        cacheFileExists = file.exists();
                                    }
                                    if (!cacheFileExists) {

                                        // Mark as not locally cached, since even though it is
                                        // nominally flagged as cached, the file has been lost.
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Unflagged items in the DOWNLOADED state are settled either
                                    // way. An existing file restores the flag; a missing one
                                    // resets the state to NONE. Both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            // See if the media file for the item exists.
                                            File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            cacheFileExists = file.exists();
                                        }
                                        if (cacheFileExists) {

                                            // Mark as locally cached.
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        } else {

                                            // Mark as not downloaded, since even though it is
                                            // nominally flagged as downloaded, the file has
                                            // been lost.
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued items restart their download,
                                // except items that are not cacheable and live streams.
                                if (resumeDownloads && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING) {

                                    if (!currentPlaylistIsPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs even when the cache has no record for the item. The
                            // current item is marked STREAMING or PLAYING while playing, or PAUSED
                            // when paused.
                            if (currentPlaylistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only the file-existence checks run, with the same rules
                    // as above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                boolean cacheFileExists = false;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                        // See if the media file for the item still exists.
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        cacheFileExists = file.exists();
                                    }
                                    if (!cacheFileExists) {

                                        // Mark as not locally cached, since even though it is
                                        // nominally flagged as cached, the file has been lost.
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            // See if the media file for the item exists.
                                            File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            cacheFileExists = file.exists();
                                        }
                                        if (cacheFileExists) {

                                            // Mark as locally cached.
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        } else {

                                            // Mark as not downloaded, since even though it is
                                            // nominally flagged as downloaded, the file has
                                            // been lost.
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the adapter is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Fills the track-info dialog for a live stream from fetched metadata. The work is posted to
     * the handler, so dialog and view calls run on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // The task and track are cleared first, so the progress dialog's cancel listener no longer
        // finds a task to cancel.
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    String metadataString;
                    // The empty-metadata sentinel is compared by reference; for it, or for null,
                    // the dialog shows only the item's title and description.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line and the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =  track.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines separated by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        metadataString = "" + getString(metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        metadataString = "";
                    }
                    // Album, artist and year are blanked for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = metadataString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // The new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the one remembered as failing. Example: with lastBadHtml
     * null, any non-null URL returns true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows exactly one of play and pause. A playing state counts only when this screen's playlist
     * is the one loaded in the service, so playback of another playlist leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            if (!isPlaylistPlaying()) {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Brings the service's playlist in line with the given one, keeping its current track where possible.
    private void syncServicePlaylist(Playlist list) {
        // Does nothing unless both the service and the list exist; with no service playlist the
        // list is simply handed over.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list already equals this screen's playlist field, only the
                // playback state is copied before handing over. When it is a different playlist,
                // the method returns and the service keeps its own list.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the service's
                    // current item. Otherwise the current track is searched for in the new list,
                    // first as an item and then by URI, and -1 means not found.
                    int playIndex = serviceList.getCurrentIndex();
                    if (playIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            playIndex = list.indexOf(track);
                            if (playIndex == -1) {
                                playIndex = list.indexOfUri(track.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a missing track leaves the new list's own
                    // current index.
                    if (list.isValidIndex(playIndex)) {
                        list.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                list.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id carries the playlist position and the group id the action, as set by
        // onCreateItemContextMenu; id -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            // Groups 1–3 set a track as a sound. Without write-settings access the settings screen
            // is opened first, and onActivityResult continues into requestSetAsPermission; with
            // access the storage check runs at once.
            case 1: { // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the item's label as plain text; a missing playlist or item only shows an
            // error toast.
            case 4: { // Share
                if (shareItemEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String shareText = buildTrackLabel(currentItem);
                            if (shareText.length() == 0) {
                                String appName = AppNameResolver.getAppName(this, appTitleRes);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio437297.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(Audio437297.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the track and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6: { // Info
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        this.pendingTrack = item1;
                        this.showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Downloads a non-live cacheable track and plays it when the download completes. The
            // play request is wrapped in a PendingIntent for the cache service to fire, carrying
            // the playlist id and a further PendingIntent that reloads the playlist file.
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isCacheable()) {
                        if (!item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras are otherwise treated as
                            // the same one and would replace each other.
                            int id = IdGenerator.next();
                            final Playlist plist = playlist;
                            final String title = item1.title;
                            intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null,
                                    Audio437297.this, AudioService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                            if (plist != null) {
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
                                    plist.id);
                            }
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437297_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio437297_PlaylistManager.createLoadIntent(Audio437297.this,
                                "Audio437297_playlist.json");
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio437297.this, IdGenerator.next(),
                                    loadIntent, 0));
                            PendingIntent intentToSend = PendingIntent.getService(Audio437297.this, id, intent, 0);
                            if (intentToSend != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with an equivalent DOWNLOAD intent carrying
                                // the URI and the autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri,
                                        false, true, intentToSend);
                                } else {
                                    Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                    cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
                                        intentToSend);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(Audio437297.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                            analyticsEventName(); getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Download only. It uses the same direct-or-intent path as above, with autoplay off
            // and no play intent.
            case 12: { // Download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isCacheable()) {
                        if (!item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15: {
                playTrack(position);
                analyticsEventName(); getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the position is the current track of the playlist the
            // service is playing. startIndex and autoplay are reset first, as on the other paths
            // that drive the service.
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio437297.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio437297.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            }
            // Reset rewinds the service to 0 when the row is the current track, and clears its
            // stored progress in the cache. For any other row only the stored progress is cleared.
            // The list is redrawn when something changed.
            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    boolean refreshWidgets = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refreshWidgets = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refreshWidgets = true;
                    }
                    if (refreshWidgets) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file, directly or through a DELETE intent to the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the message. The service list is not shuffled again
     * when hasSameOrder says it already matches the local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes
                // synchronously.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service, local playlist, indicator, then the REPEAT_MODE preference
     * that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * First step of a set-as request on systems that gate system settings. After confirmation it
     * opens the write-settings screen for this package. The result returns to onActivityResult,
     * which reads the stored type and position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        requestType = type;
        requestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI selects this app's entry in the settings screen.
                            intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            requestType = -1;
                            requestPosition = -1;
                            break;
                        }
                        default: {
                            requestType = -1;
                            requestPosition = -1;
                            break;
                        }
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requestType = -1;
                    requestPosition = -1;
                }
            });
    }

    /**
     * Empty or null messages are ignored, and the single reused Toast shows the rest.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio437297.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // back or tapping outside goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio437297.this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
               .create().show();
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value; setAsRingtone only passes the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for the ringtone type, that the device has a phone. It then hands the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check ends with a toast.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Audio437297.this,
                getString(R.string.unable_to_set_no_external_storage,
                          typeName), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist list = playlist;
        if (list != null) {
            AudioItem currentItem = null;
            if (list.isValidIndex(itemId)) {
                currentItem = list.getItem(itemId);
            }
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(Audio437297.this,
                        getString(R.string.unable_to_set_live_stream,
                                  typeName), Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio437297.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio437297.this, SetRingtoneService.class);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio437297.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio437297.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this screen to the services; the receivers themselves are
        // registered in onStart.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437297_activity_title);
        // Inflates the music controls into the stub. NO_ID keeps the id declared in the inflated
        // layout, so later lookups by that id can find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleRes == -1) {
            appTitleRes = AppNameResolver.resolveId(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog, title, spinner and expandability state. The keys must match those
        // written in onSaveInstanceState, including the spelling of "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending info fetch also counts as restoring the dialog, which makes the playlist
            // load below accept only a fresh file.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreation after rotation does not
        // start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is not already loading, an expandable playlist is requested from the
        // manager and a fixed one is built from the resource arrays at once. Example: a fresh
        // start loads with a 24-hour maximum age (86400000 ms); when the info dialog is being
        // restored the age is 0.
        if (!Audio437297_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437297_track_types,
                    R.array.Audio437297_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437297/playlist_862328_245788_437297";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio437297_track_files,
                        R.array.Audio437297_track_titles,
                        R.array.Audio437297_track_descriptions,
                        R.array.Audio437297_track_types);
                // The resource-built list takes the stored shuffle and repeat modes, and the class
                // name becomes its playlist id.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio437297_track_types,
                        R.array.Audio437297_track_files);
            }
            if (Audio437297_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 is Color.WHITE (0xFFFFFFFF as an int), so applyTheme takes its toolbar-theme branch
        // here.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio437297.this,
                        audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName(); getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio437297.this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio437297.this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they just move the local playlist's cursor and redraw the list.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio437297.this,
                        audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio437297.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio437297.this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio437297.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. The list position and player
     * state go instead to the per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index. refreshList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The list goes into the manager's static current-playlist slot before the SAVE intent is
     * sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.action.SAVE", null,
            Audio437297.this, Audio437297_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
            "Audio437297_playlist.json");
        Audio437297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A configured but
     * unexpanded list goes into the manager's slot, and the EXPAND intent carries the array ids
     * and asks the manager to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio437297_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437297/playlist_862328_245788_437297";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        String id = this.getClass().getName();
        expander.playlistId = id;
        Playlist list = expander.build();
        Audio437297_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437297_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437297_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437297_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437297_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437297_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Moves the local cursor, then plays that position through the service if its adapter row
     * exists. Without a service reference only the cursor moves; onServiceConnected handles any
     * autoplay later.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) :
                null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the cached title view makes updatePlaybackUi take the title from the
                // service again.
                trackTitleView = null;
                // A service reference with no live binding, as after a disconnect, is rebound
                // using the play intent; onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Puts the seek bar, times, title and buttons in line with the service. The controls are live
     * only when the service plays this playlist; otherwise they show an idle, zeroed state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view is not cached, no status was set,
                    // or it shows no_track, so other status text such as an error message stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String formattedPosition;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00";
                    }
                    setCurrentTimeText(formattedPosition);
                    duration = audioService.getDuration();
                    String formattedTotalTime;
                    if (duration != -1) {
                        formattedTotalTime = TimeFormatter.format(duration);
                    } else {
                        formattedTotalTime = "0:00";
                    }
                    setTotalTimeText(formattedTotalTime);
                    // Starts the one-second position polling while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while this playlist is playing, though the
                // time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the value is still saved and
     * compared later.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default and the same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE tints the current icon with the active color; any other mode resets the shuffle icon
     * and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newValue) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                button.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
            } else if (newValue == Playlist.ShuffleMode.SEQUENTIAL) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            } else {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active color with the plain and repeat-one icons
     * respectively; OFF and anything else use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newValue) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            if (newValue == Playlist.RepeatMode.ALL_TRACKS) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
            } else if (newValue == Playlist.RepeatMode.ONE_TRACK) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
            } else if (newValue == Playlist.RepeatMode.OFF) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            } else {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateShuffleAndRepeatIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the active color and derives the inactive one, then tints every control. White,
     * including the -1 passed from onCreate, means use the text color of the toolbar theme;
     * without that theme attribute the active color is left as it was. iconTint equals the active
     * color unless the theme lets getInactiveColor derive a dimmer one.
     */
    private void applyTheme(int newColor) {
        if (newColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getThemeStyle(this, toolbarTheme);
                ringtoneColor = ThemeUtils.getTextColor(color);
            }
        } else {
            ringtoneColor = newColor;
        }
        iconTint = ringtoneColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getThemeStyle(this, toolbarTheme);
            iconTint = ThemeUtils.getInactiveColor(color, ringtoneColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(ringtoneColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(ringtoneColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(ringtoneColor);
        }
    }

    /**
     * True when the bound service's playlist is this screen's playlist according to
     * isSamePlaylist, whether or not audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio437297.this);
        } else {
            return true;
        }
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as a phone, and so does a missing
     * TelephonyManager.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Before the options menu exists, the request is only remembered; onCreateOptionsMenu calls
     * this again once the refresh item is known.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Handles the player service's local broadcasts. Every broadcast is ignored unless this
     * screen's playlist is the service's, so playback of another playlist leaves these controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the new title is shown, the pause button appears and the
                    // position is reset to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // A pause starts the blinking elapsed time; resetTimeBlink stops it again on
                    // the next state.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // On stop the bar is looked up if needed and zeroed. The title is blanked
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }
                // Every state change redraws the rows, since row appearance depends on playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one and is
     * synced into the service. A missing saved file triggers expansion from resources, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the new list may go to the service
                // only if it has no list or holds the old one.
                boolean goodOnTime = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read first and written onto the incoming list, so the
                // user's choices survive the replacement.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist list = Audio437297_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleAndRepeatIndicators();
                    // A loaded list is written back at once; the expanded branch below skips this
                    // because EXPAND was sent with save-after-expanding set.
                    savePlaylist();
                    if (goodOnTime) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist resumes the blinking time after the list
                    // is swapped.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean goodOnTime = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist list = Audio437297_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleAndRepeatIndicators();
                    if (goodOnTime) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one. It then restores the saved scroll position and
     * runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio437297.this,
                        Audio437297.this, Audio437297.this, playlist, R.layout.audio_list_row_audio437297));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (playlist != null && audioService != null) {
                // The intent's track plays only if the service is stopped, or is paused on another
                // playlist, and the request is cleared either way. Example: service paused on this
                // same playlist means no playback, and autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && differentPlaylist) {
                        int playIndex = autoPlayTrack;
                        playTrack(playIndex);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a pending autoplay the method returns here, leaving the flags as
                    // they are.
                    if (!pendingAutoPlay) {
                        return;
                    }
                    boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || audioService.isPaused() && differentPlaylist) {
                        int playIndex = 0;
                        playTrack(playIndex);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437297_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access was granted, the stored request moves on
        // to the storage-permission step; otherwise it is dropped.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (requestType != -1 && requestPosition != -1) {
                    requestSetAsPermission(requestType, requestPosition);
                }
            } else {
                requestType = -1;
                requestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight track is saved so onPrepareDialog can restart its fetch after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live from its scroll view, so it is restored where
        // the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The codes match requestSetAsPermission: 1 ringtone, 2 notification, 3 alarm. An empty
        // result array means the request was cancelled, and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        requestType = -1;
        requestPosition = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A white swatch leaves the controls background unchanged, but the title color is still
        // applied; a white title color makes applyTheme use the toolbar theme.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
            if(llay != null) {
                llay.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries of the shuffle and repeat submenus that match the stored modes;
        // any repeat mode besides ONE_TRACK and ALL_TRACKS checks Off.
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu shuffleSubMenu = shuffleOption.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatSubMenu = repeatOption.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
                // which fill and read it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(Audio437297.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops the dialog from being
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;
            }
            case DIALOG_GET_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(Audio437297.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards its track,
                // so no info dialog follows.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream details, description) shows its
                // heading, rule and text only when its text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    String text;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hr = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoArtist;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hr = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hr = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoShoutcast;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hr = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoDescription;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the view has
                            // been laid out, and only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO_PROGRESS: {
                // Starts the info fetch for the pending track. Live streams query stream metadata
                // unless their URI is the remembered failure; other tracks read their tags from
                // the asset or the stream. The result replaces this dialog with the info dialog.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String html = track.uri;
                        if (isNewHtml(html)) {

                            pendingTrack = track;
                            // The listener also records a failing stream in lastBadHtml.
                            MetadataFetchTask.ResultListener listener = new Audio437297MetadataListener(this, track);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[] { html });
                        } else {
                            // A stream that failed before is not queried again; the dialog shows
                            // with empty metadata.
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = track;
                        // Runs when tag reading finishes. It clears the task and the progress
                        // dialog, then fills the fields and shows the info dialog.
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Without tags the title, album, artist and year are all missing.
                                String title = info != null ? info.title : null;
                                String album = info != null ? info.album : null;
                                String artist = info != null ? info.artist : null;
                                String year = info != null ? info.year : null;
                                currentTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                                // A missing or empty tag title falls back to the playlist item's
                                // title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened from the playlist folder. Example: folder "audio" and
                        // URI "a.mp3" give "audio/a.mp3"; an empty or missing folder uses the URI
                        // alone.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String name = track.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                String filename;
                                if (dir != null && !"".equals(dir)) {
                                    filename = dir + "/" + name;
                                } else {
                                    filename = name;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // Shows the dialog with the item's own title and description.
                                    handler.post(new Audio437297FallbackTask(this, track));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { track.uri });
                        }
                    }
                } else {
                    // No track to look up, as after its fetch was discarded; the progress dialog
                    // is removed in a posted runnable, after preparation has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName(); getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave handled false, so the superclass also sees them and its answer
        // is returned. Repeat changes need a playlist, and without one they also go to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio437297.this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Share prefers the service's now-playing text plus the current item's URI when
            // shareable. Otherwise it uses the label of the local current item, and with nothing
            // found the app name goes into the listening_to string.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = buildTrackLabel(currentItem);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, appTitleRes);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio437297.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so refreshList can
                // return to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                analyticsEventName(); getActivityTitleForAnalytics();
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here, following the manager's stored status: an
        // expanded but unsaved list is expanded again, and a saved one is reloaded with a 24-hour
        // maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player and cache services once per start; onStop clears the flags so the next
        // start binds again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start registers every receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter stateChangeFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            stateChangeFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangeFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            stateChangeFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            stateChangeFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, stateChangeFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437297.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // The controls are shown in their idle state until onServiceConnected updates them.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports a save or expansion
        // in progress.
        if (playlistExpandable) {
            if (!Audio437297_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinding comes before the receivers are removed; audioService itself stays set until
        // onDestroy, while the cache service reference is cleared here.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again,
        // and the spinner state is reset.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not act on a destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, from a resource array.
        Resources r = getResources();
        int arrayId = R.array.activity_000_classes;
        return r.getStringArray(arrayId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
