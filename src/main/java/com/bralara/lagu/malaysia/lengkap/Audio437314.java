/*
 * Shows a playlist of audio tracks with player controls (play, pause, previous, next, seek,
 * shuffle, repeat) and a per-track context menu for track info, ringtone, notification and alarm
 * sounds, sharing and cache actions. The playlist is either built at once from resource arrays or,
 * when those arrays mark it as expandable, loaded or expanded by Audio437314_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers the receivers; onStop saves, unbinds and
 * unregisters them. When the player connection arrives, the activity and the service settle on one
 * shared Playlist object and any pending auto-play runs. From then on the UI follows the service's
 * broadcasts, but only while the service is playing this activity's playlist.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all user input arrives in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Audio437314 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user in this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    private static boolean enabledByDefault = true;
    /**
     * Returns "audio_event": the literal "Audio" lowercased, with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Builds share text for a track. Example: title "Radio X", genre "Pop", empty language,
     * country "MY" gives "Radio X (Pop, MY)". If the item is shareable, a space and its uri
     * follow. The result is then passed through the listening_to string resource. A title that is
     * null or empty skips the bracket logic entirely and uses the uri alone.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";

        if (trackItem != null) {
            String stationName = trackItem.title;

            if (stationName != null && stationName.length() > 0) {
                boolean haveGenre = trackItem.genre != null &&
                        trackItem.genre.length() > 0;
                boolean haveLanguage = trackItem.language != null &&
                        trackItem.language.length() > 0;
                boolean haveCountry = trackItem.country != null &&
                        trackItem.country.length() > 0;
                //Append the station details in brackets
                if (haveGenre || haveLanguage || haveCountry) {
                    // Only the fields that are present go inside the brackets, joined by ", ".
                    // Each branch starts with the first present field, so no leading comma can
                    // appear.
                    StringBuilder stationMetadata = new StringBuilder();
                    stationMetadata.append(stationName).append(" (");
                    if (haveGenre) {
                        stationMetadata.append(trackItem.genre);
                        if (haveLanguage) {
                            stationMetadata.append(", ").append(trackItem.language);
                        }
                        if (haveCountry) {
                            stationMetadata.append(", ").append(trackItem.country);
                        }
                    } else if (haveLanguage) {
                        stationMetadata.append(trackItem.language);
                        if (haveCountry) {
                            stationMetadata.append(", ").append(trackItem.country);
                        }
                    } else if (haveCountry) {
                        stationMetadata.append(trackItem.country);
                    }
                    stationMetadata.append(")");
                    stationName = stationMetadata.toString();
                }
                // With no genre, language or country, the plain title is kept unchanged, with no
                // empty brackets.
                nowPlayingText = stationName;
                // The uri is appended only for shareable items. Checking the length first avoids a
                // leading space, although a non-empty title always reaches this point.
                if (trackItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            } else {
                // A track without a title falls back to its uri. An empty or null uri leaves the
                // text empty, and no uri is appended for shareable items on this path.
                String trackUrl = trackItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }

        // Every path, including a null trackItem, goes through the listening_to format. An empty
        // nowPlayingText is still formatted, so callers must test their own fallback against the
        // returned string.
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Cache broadcasts need no handling here
        }

    }
    
    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop. onReceive reads only the intent's action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh
     * animation only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Update the adapter
                boolean doPlay;
                // doPlay must be computed before the playlist field is replaced, because it
                // compares the service's list with the old local list. It is true when the service
                // has no list or already plays this one, and false while the service is unbound.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    doPlay = (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist));
                } else {
                    doPlay = false;
                }

                //Make sure to retain the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes come from preferences before the field changes and are copied onto
                // the loaded list, so a reload never resets the user's shuffle or repeat choice to
                // what the file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // When getCurrentPlaylist returns null, nothing in this branch runs: the old list,
                // the adapter and the service stay as they were.
                Playlist loadedPlaylist = Audio437314_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the list first, so applyPlaylist can carry the service's
                    // current track selection into it before the adapter displays it.
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();

                    //Refresh the indicators
                    updateIndicators();

                    //Also save the updated playlist
                    savePlaylistFile();

                    // Only when the service had no list or already played this one does the
                    // service get the loaded list. Otherwise the service keeps playing the other
                    // list untouched.
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs after the hand-over, so isPlayingCurrentPlaylist inside it compares
                    // against the new list.
                    refreshPlayerControls();

                    //If the currently playing track was paused. Need to restart the blinker
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Expand the playlist again
                expandPlaylist();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the LOADED branch, except that the file is not saved here and the
                // player controls are not refreshed. expandPlaylist already asks the manager to
                // save after expanding. The refresh animation stops at the end whether or not a
                // list arrived.
                boolean doPlay;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    doPlay = (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist));
                } else {
                    doPlay = false;
                }


                //Make sure to retain the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio437314_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();

                    //Update the indicators.
                    updateIndicators();

                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                //Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Do nothing
            } else if ("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is parsed with valueOf. A name that is
                // not a PlaylistStatus constant throws IllegalArgumentException. Only
                // ERROR_EXPANDING has a visible effect, ending the spinner that expandPlaylist
                // started.
                String error = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors the player service's broadcasts into the controls: state changes switch the
     * play/pause buttons and the time blink, position changes move the seek bar, and text and
     * error broadcasts replace the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Broadcasts about another activity's playlist are dropped entirely, so this screen's
            // controls only ever reflect its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as a PlaybackState name. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its text, show the pause button, and reset the
                    // position to 0:00 before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared only when it is not already the no-track text, so a
                    // stop after refreshPlayerControls has shown no_track leaves that text in
                    // place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerControls also sets the seek bar maximum and restarts the
                        // one-second progress updater for the new track.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink until play
                        // resumes or the track stops.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                //Update the play icon for the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list rows are redrawn on every state change so that the playing or paused
                // icon moves to the right row.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0. The text is formatted from the same
                    // value, so the bar and the label always agree.
                    int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows no_track. A real text is blanked only when the
                // service is stopped and the title does not already read no_track.
                String stationName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                //If there was no broadcast extra, show the no track text.
                if (stationName == null || stationName.length() == 0) {
                    stationName = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        //Clear the on screen text if the service is stopped
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            stationName = "";
                        }
                    }
                }

                //Update the status text
                setTrackTitle(stationName);
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                //Do nothing
            } else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line. A null message leaves the current title.
                String error = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
        
    /**
     * Reconciles the cache service's per-track records with the cache files on disk and with the
     * player's current track, off the UI thread. The adapter is redrawn afterwards only if some
     * record changed. It reads the activity's playlist and services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio437314 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache record is rewritten, and returned so onPostExecute can skip the
            // list refresh when nothing changed.
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, every downloaded flag below is cleared even if the file still
                // exists.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean clearQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem serviceItem;

                    // For another playlist, an empty item is used, so sameTrack is false for every
                    // row and no row is marked as playing or paused.
                    if (isCurrentPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int totalTrackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it between tracks.
                    for (int i = 0; i < totalTrackCount && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String listId = listItem.uri;
                            boolean sameTrack = listItem.isSameAs(serviceItem);

                            // Downloaded-flag rules. A flagged item loses its flag when caching is
                            // off or its file is gone. An unflagged DOWNLOADED item gets the flag
                            // if its file exists, and is otherwise reset to NONE. Example: caching
                            // on and the file deleted, so the item is reset to NONE.
                            if (activity.audioCacheService.hasItem(listId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(listId);
                                if (cacheItem.downloaded) {
                                    if (!autoCache || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(listId, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = autoCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(listId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(listId, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are started only when they
                                // are cacheable and not live streams. Other queued items stay
                                // queued.
                                if (clearQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED, so
                                    // only one row can show a playing icon.
                                    if (!isCurrentPlaylist || !sameTrack) {
                                        //No longer playing this track. Make sure to clear the playing status
                                        activity.audioCacheService.setItemStatus(listId, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            //Update the state of the current and paused tracks.
                            if (isCurrentPlaylist && sameTrack) {
                                // The current track is set to STREAMING or PLAYING by where its
                                // audio comes from, or to PAUSED. Any other service state leaves
                                // the row's status as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        //The current track is streaming. Make sure to show the right icon
                                        activity.audioCacheService.setItemStatus(listId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        //The current track is playing from the cache
                                        activity.audioCacheService.setItemStatus(listId, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    //Update the state of the current paused track
                                    activity.audioCacheService.setItemStatus(listId, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-flag rules run. The continue
                    // statements skip the modified flag for records that already match the disk.
                    int totalTrackCount = activity.playlist.size();
                    for (int i = 0; i < totalTrackCount && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String listId = listItem.uri;
                            if (activity.audioCacheService.hasItem(listId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(listId);
                                if (cacheItem.downloaded) {
                                    if (!autoCache || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(listId, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = autoCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(listId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(listId, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always a Boolean from doInBackground. A cancelled task or an unchanged
            // set of records leaves the list as drawn.
            boolean modified = ((Boolean) result).booleanValue();
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }    
    /**
     * Cancelled and cleared in onStop so no sync runs while the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager delivers broadcasts only inside this app's process. The receivers
     * below are registered through it in onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Intent extra read only on a fresh start in onCreate. It gives the track index to play once
     * the service connects, or -1 when absent.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Keys in the shared preferences file from getPrefs, holding the names of the
     * Playlist.ShuffleMode and Playlist.RepeatMode constants.
     */
    private static final String PLAYLIST_MODE_STRING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_STRING = "REPEAT_MODE";

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Permission request codes. They also select the sound type in checkStoragePermissionAndSet
     * and onRequestPermissionsResult, and equal the context-menu group ids 1 to 3 used for the
     * same three actions.
     */
    private static final int PERMISSIONS_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs: showDialog with these ids reaches onCreateDialog and
     * onPrepareDialog.
     */
    private static final int MEDIAPLAYER_ACTION_SHOW_TRACK_INFO = 2;
    private static final int MEDIAPLAYER_ACTION_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * ringtone request when it returns with this code.
     */
    private static final int SHOW_PREFERENCE_ACTIVITY = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed to the playlist manager as the maximum age of
     * the saved playlist file.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * -1 means not resolved yet. onCreate fills it from AppNameResolver, and the share fallback
     * passes it on.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * The current status text so it is restored after a configuration change
     */
    private String statusText;

    /**
     * -1 in both fields means no ringtone request is waiting. They hold the request type and track
     * index across the permission dialogs and the settings screen, and every exit path resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * The audio playlist
     */
    private Playlist playlist;

    /**
     * The audio player service
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The audio cache service
     */
    private CacheServiceHolder cacheServiceRef;
    /**
     * Null while the cache service is unbound. Every use checks it or falls back to starting the
     * service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Used to display a toast of the service status
     */
    private Toast toast = null;

    /**
     * The music player controls
     */
    private SeekBar seekBar;
    /**
     * View references found lazily by the set* helpers. onStop nulls titleView and seekBar so they
     * are looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The active color for the buttons
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * The inactive color for the buttons
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested is set before bindService and cleared in onStop. It keeps onStart and
     * playTrack from binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Looked up in onCreate and used unchecked by several handlers, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu item for the refresh animation
     */
    private MenuItem refreshItem;

    /**
     * Allow the context menu items to be enabled or disabled
     */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Display the share button
     */
    private boolean showShareAction = true;
    
    /**
     * Flipped on every blinker tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Started for a paused track and stopped on play, prepare, stop and destroy. Each tick toggles
     * the time label once.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    //Set invisible so it still occupies the layout space
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar once per second. It reposts itself only while the service reports
     * playing, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    //Make sure the current file is still playing and update the progress
                    int currentProgress = audioService.getPosition();
                    // -1 means the service has no position. The seek bar clamps the value to its
                    // range, and the label shows 0:00.
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText(TimeFormatter.format(currentProgress));
                    } else {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        //Keep updating
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs when bindService succeeds. It stores the service, syncs the controls, and makes the
     * activity and the service share one playlist before any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder. Its reference can return null, and every use
            // below checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Must come after audioService is set, because refreshPlayerControls reads it to
            // decide whether the controls are enabled.
            refreshPlayerControls();

            //Restart the blinker if the current track is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // A service with no list or an empty one receives this activity's list without
            // starting playback. A service holding some other list keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //Use the service playlist when it is the same list
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the list and the service work on
                        // the same object from here on, including its current index and playback
                        // state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over the pending play-from-start.
                // Both are consumed here so they run at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redraws shuffle and repeat from preferences, which may differ from the service's
            // list if it was adopted above.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service connects. It sets the shared cache file first, then passes the
     * activity-specific file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437314_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * The orientation at creation time to know if the activity has been recreated
     */
    private int rotation = -1;

    /**
     * Flag to start the track on the current list when it has been created
     */
    private int autoPlayTrack = -1;

    /**
     * Flag to start the track on the expanded list when it has been created
     */
    private boolean autoPlayPending;

    /**
     * True when the resource arrays mark the playlist as expandable. It then chooses the manager's
     * load and expand path over building the list in place, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Flag for a refresh action present
     */
    private boolean needRefresh;

    /**
     * Set when the activity is being recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean refreshAnimating;

    /**
     * Returns true when there is no TelephonyManager at all. Only a manager reporting
     * PHONE_TYPE_NONE counts as no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view as the spinner. Without a menu item yet, it only records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            //Not ready
            refreshAnimating = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu creation does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-reads the seek bar and syncs every control with the service. The controls are live only
     * when the service is playing this playlist; otherwise they are disabled, reset to 0:00 and
     * titled no_track.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                //Enable the seek bar and buttons
                seekBar.setEnabled(true);

                //Update the times
                if (audioService.hasTrack()) {
                    //Set the total duration of the media file
                    int duration = audioService.getDuration();
                    // The seek bar range is the track length as reported by the service, so
                    // progress values and seekTo share the same units.
                    seekBar.setMax(duration);

                    //Get the currently playing track
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no view or text exists or it still reads
                        // no_track. An error or station text already on screen is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    //Get the current playback position
                    int currentrPosition = audioService.getPosition();
                    // -1 from getPosition means no position yet. It shows as 0 and 0:00.
                    if (currentrPosition != -1) {
                        seekBar.setProgress(currentrPosition);
                        setCurrentTimeText(TimeFormatter.format(currentrPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    //Set the total duration text
                    duration = audioService.getDuration();
                    // A duration of -1 means unknown, and the label shows 0:00. The seek bar
                    // maximum above was still set from the raw value.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int delayTime = 1000;
                        // Starts the one-second progress loop. progressUpdater reposts itself only
                        // while playing.
                        seekBar.postDelayed(progressUpdater, delayTime);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only moves made by the user are acted on. They seek only while the service plays
                // this playlist, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play or pause button by the service's current state. updatePlayPauseButtons
                // shows pause only for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                //Disable the controls
                seekBar.setEnabled(false);
                // Not playing this list: disable seeking, reset both times, show no_track and
                // redraw the rows so that no row shows a playing icon.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Track info">
    boolean showingTrackInfo;
    /**
     * Created with the track-info dialog in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description. It is saved in the instance state and restored by a post
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable so that a recreated
     * activity reopens the progress dialog for it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile, so a value written from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value that differs from the stored lastBadHtml. A stream uri
     * already stored there returns false, so its metadata is not fetched again.
     */
    private boolean hasNewLastBad(String lastBadHtml) {
        boolean newLastBad = false;
        if (lastBadHtml != null) {
            if (!lastBadHtml.equals(this.lastBadHtml)) {
                newLastBad = true;
            }
        }
        return newLastBad;
    }

    /**
     * Clears the fetch state at once, then shows the result through the handler. The dialog calls
     * then run on the UI thread's queue, not inside the caller's stack.
     */
    void showTrackInfoLater(final AudioItem item, final TrackMetadata trackInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            //Show the track information through the handler to avoid illegal state errors
            //and missing dialogs if the activity is paused
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(MEDIAPLAYER_ACTION_GET_TRACK_INFO);

                    showTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MEDIAPLAYER_ACTION_SHOW_TRACK_INFO);

                    hasNewLastBad(item.uri);
                }
            });
        }
    }
    //</editor-fold>

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name for messages. Any other type throws
        // IllegalArgumentException.
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Checks everything needed before handing the track to SetRingtoneService: mounted external
     * storage, a playlist, a valid index and a non-live track. Each failure shows a long toast
     * instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    //Make sure that a ringtone can be set for the current track
                    if (item.type.isLiveStream()) {
                        // Live streams have no fixed file, so they are rejected with a message
                        // naming the requested sound type.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio437314.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        //Only set the ringtone if the device has phone service
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Phone service is required only for TYPE_RINGTONE. Example: a device
                            // reporting PHONE_TYPE_NONE can still set notification and alarm
                            // sounds but gets the Wi-Fi message for a ringtone.
                            Intent serviceIntent = new Intent(Audio437314.this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(serviceIntent);
                        } else {
                            Toast.makeText(Audio437314.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio437314.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio437314.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio437314.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the active color (from the argument, or from the toolbar theme when it is -1) and
     * the inactive color derived from it, then tints the controls. Play, pause, previous, next and
     * the times get the active color. Shuffle and repeat start inactive until updateIndicators
     * recolors them.
     */
    private void applyToolbarInactiveColor(int useColor) {
        int actualColor = useColor;
        if (actualColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                actualColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                activeColor = actualColor;
            }
        } else {
            activeColor = actualColor;
        }
        inactiveColor = activeColor;

        // Without a toolbar theme, inactiveColor stays equal to activeColor, so the indicators
        // look the same in both modes.
        int defaultPopupId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultPopupId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, defaultPopupId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. The scroll position and
     * player state go to this activity's own getPreferences(0) file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    /**
     * Shuffle mode from preferences, defaulting to SEQUENTIAL when nothing is saved. The later
     * fallbacks are the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        //Get the current mode from preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The stored string is parsed with valueOf, so a value that is not a ShuffleMode name
            // throws IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_STRING, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        //See if a saved preference was found
        if (shuffleMode == null) {
            //Get the value from the current playlist if there is one
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Repeat mode from preferences, defaulting to OFF when nothing is saved. It falls back to the
     * playlist, then the service, then OFF, in the same pattern as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        //Get the current mode from preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // As in getShuffleMode, a stored name that is not a RepeatMode constant makes valueOf
            // throw.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_STRING, Playlist.RepeatMode.OFF.name()));
        }

        //See if a saved preference was found
        if (repeatMode == null) {
            //Get the value from the current playlist if there is one
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Hands a new playlist to the bound service while keeping the track the service is on. Nothing
     * happens without a service or a list. If the service holds a different playlist, one that is
     * neither equal to the current field nor the same list as newPlaylist, it returns early and
     * the service keeps its own list.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //Keep the track that the service is on selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri. A -1 result leaves the new list's selection unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so a paused or playing
                // service is drawn correctly right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 on every hand-over, here and elsewhere, so a new list
            // never resumes at an offset left from the previous track.
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards. It then scrolls to
     * the saved position and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437314));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaylistState. A first run has none and scrolls to 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on another list.
                // Example: the service is paused on this same list, so nothing starts and the
                // paused track is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it did not play, so a later refresh
                // cannot start it unexpectedly.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns here and autoPlayPending, already
                // false, is left alone.
                return;
            }
    
            autoPlayPending = false;
        }
    }

    /**
     * Selects the track, gives the service this playlist and sends the play action with the index.
     * The play only happens when the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
            startService(playerIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If still unbound, the same intent is used to bind. refreshPlayerControls then runs
            // from onServiceConnected, not here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * True only when the service is bound, a local list exists and the service's list is the same
     * list. Nearly every control and receiver decision keys on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for a non-empty file name whose path from the cache service exists on disk.
     * Without a bound cache service, the result is false.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Looks the seek bar up if needed, since onStop clears the reference, then resets the position
     * to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink cannot leave it hidden. Without a time
     * view, the blinker is not stopped.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the saved preferences, not from the playlist fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OK and Cancel share one listener, which tells them apart through the which argument. The
     * cancel listener covers back-press or touch-outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index from the adapter means no row and is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index, and the group id carries the action.
     * onContextItemSelected decodes both. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row's item exists. The sound and share
                // entries still appear under the generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user has returned from the write-settings screen. If the permission is now granted,
        // the pending ringtone request continues with the storage permission check; otherwise it
        // is dropped.
        if (requestCode == SHOW_PREFERENCE_ACTIVITY) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clicks on the control buttons. Play and pause go to the service as intents, previous and
     * next only move the local selection when the service is on another list, and the indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View sender) {
        if (sender != null) {
            switch (sender.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this playlist to the service first, so pressing play
                        // switches the service away from any other list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Plays the list's current index, or 0 without a list.
                        playerIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playerIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        startService(playerIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;
                case R.id.prev:
                    // The service's previous action is used only for this list. Otherwise the
                    // local selection moves back and the rows are redrawn, with no playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent playerIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio437314.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    } else {
                        if (playlist != null) {
                            // MANUAL marks the step as user-driven, as opposed to the end of a
                            // track.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio437314.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL, each with a toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Three-state cycle, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with
                    // a toast describing the new mode.
                    switch (repeatMode) {
                        case OFF:
                            //Change to one song
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            //Change to all songs
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            //Change to repeat off
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Stores the request first, so that the rationale dialog and onRequestPermissionsResult can
     * finish it. With storage permission already granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void checkStoragePermissionAndSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(Audio437314.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //Check for the storage permission
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, the rationale dialog comes first and
            // only OK leads to the request. Otherwise the system request is made directly with the
            // same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio437314.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingRequestCode holds the requestCode stored above, so
                                    // the result reaches onRequestPermissionsResult under the
                                    // matching sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Request the permission
                                        ActivityCompat.requestPermissions(Audio437314.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                //Request the permission
                ActivityCompat.requestPermissions(Audio437314.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //Set the ringtone
            switch (requestCode) {
                // Request codes 1 to 3 map to ringtone, notification and alarm. Any other code
                // sets nothing but still clears the pending request.
                case PERMISSIONS_REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_CODE_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Settings.System.canWrite exists from API 23 (M). Earlier versions grant the permission
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio437314.this);
        } else {
            // Can always write settings pre-Android M
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Decodes the context menu: the item id is the track index and the group id is the action.
     * Groups 1 to 3 go through the write-settings check, then the storage check.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Items without a track index (-1) belong to the base class's menu.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                //Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Storing the item and showing the progress dialog is all this step does.
                        // onPrepareDialog then picks the fetch task for the item type.
                        pendingItem = trackItem;
                        showDialog(MEDIAPLAYER_ACTION_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings permission, the request detours through the system
                    // settings screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        //Set as the ringtone
                        checkStoragePermissionAndSet(PERMISSIONS_REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_CODE_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        //Set as the notification sound
                        checkStoragePermissionAndSet(PERMISSIONS_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        //Set as alarm sound
                        checkStoragePermissionAndSet(PERMISSIONS_REQUEST_CODE_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    //Share the now playing text of the selected track
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            // Same share text as the options-menu share for a stopped player. An
                            // empty result is replaced by listening_to with the app name.
                            String nowPlayingText = buildNowPlayingText(trackItem);

                            if (nowPlayingText.length() == 0) {
                                String emptyText = AppNameResolver.getAppName(Audio437314.this, accentColor);
                                nowPlayingText = getString(R.string.listening_to, emptyText);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Audio437314.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio437314.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // The share chooser opens only when an intent was built. Errors fall through
                    // to the final return true after the toast.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11: {
                //Download the track and play it when done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Download-then-play is offered only for cacheable items that are not live
                    // streams.
                    if (trackItem != null && trackItem.isCacheable() &&
                            !trackItem.type.isLiveStream()) {
                        int autoPlayId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        // The play intent is wrapped in a PendingIntent and handed to the cache
                        // service. It names the track index, the playlist id, the playlist manager
                        // prefix and the title, so the track can be started when the download
                        // completes.
                        Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437314_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent loads this activity's playlist file through the
                        // playlist manager and travels inside the play intent.
                        Intent loadIntent = Audio437314_PlaylistManager.buildLoadIntent(this, "Audio437314_playlist.json");
                        playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // PendingIntents that differ only in extras match each other, so each one
                        // gets its own request code from IdGenerator.next().
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with the same data as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            } else {
                                //Start the service first then perform the download
                                Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(Audio437314.this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a plain download with no auto-play, using the same cacheable and non-live
            // check as case 11.
            case 12: {
                if (playlist != null) {
                    //Queue the download
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() &&
                            !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        //Start the service first then perform the queue
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service. Without it, the case falls through to
                // the final return true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both ids simply play the chosen track, the same as tapping the row.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause is sent only if the chosen row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    //Pause the current track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, Audio437314.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                // Same guard as pause: stop is sent only for the current track of this list.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    //Stop the current track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio437314.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 18: {
                // Resets a track's saved progress. For the current track, the player also seeks to
                // 0. For any other track, only the cache record is reset, which needs the cache
                // service. The rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        //Restart the current track from the beginning
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        modified = true;
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = Audio437314.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file. If the cache service is unbound, it is started with a
                // DELETE intent carrying the uri.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            //Remove the cached file and info
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        //Start the service first then perform the removal
                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the broadcast manager for communication between activities, services, and broadcast receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up first, because the receivers registered in onStart and the menu actions depend on
        // it.
        setToolbarTitle(R.string.Audio437314_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id it declares instead of
            // receiving a new one.
            musicControlsStub.setInflatedId(-1);

            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The same button fields are re-found lazily in updatePlayPauseButtons, so a null here is
        // tolerated.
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
        
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row size does not depend on the adapter's contents, so RecyclerView can skip full
        // relayouts when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameResolver.resolveId(Audio437314.this);
        }

        //See if this is the first load of the activity or a recreation with saved state
        boolean retained;
        if (savedInstanceState != null) {
            //Restore the current status
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // retained is true when a track-info dialog or fetch was in progress. It forces a
            // fresh playlist load (max age 0) below.
            retained = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A non-null item means a fetch was running. onPrepareDialog will start a new fetch
            // for it when the dialog is recreated.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                retained = true;
            }

            //Restore the track info
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            //Restore the status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is put back at once, so the screen does not flash no_track before
            // the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            retained = false;
        }

        //Special case for the launch intent
        Intent launchIntent = getIntent();
        // Auto-play from the launch intent applies only on a fresh start, never after recreation,
        // so a rotation cannot replay the track.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            launchIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is started here.
        if (!Audio437314_PlaylistManager.isLoadingOrExpanding(Audio437314.this)) {
            //Check if the resources are available
            playlistExpandable = Playlist.isExpandable(Audio437314.this, R.array.Audio437314_track_types,
                    R.array.Audio437314_track_files);

            //Load or expand the current list
            if (playlistExpandable) {
                needRefresh = true;
                //Load the playlist json file
                long maxAgeMilliSecs = ((showingTrackInfo || retained) ? 0L : MILLISECS_PER_DAY);
                // A one-day limit normally, or 0 after recreation with track-info state, so the
                // manager compares the saved file against that age.
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio437314.this);

                // The same storage key is built in expandPlaylist. Both must stay identical for
                // the two paths to refer to the same stored list.
                expander.storageKey = "Audio437314/" + "playlist" + "_" +
                        862328 + "_" + 245788 + "_" +
                        437314;

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio437314.this, R.array.Audio437314_track_files,
                        R.array.Audio437314_track_titles,
                        R.array.Audio437314_track_descriptions,
                        R.array.Audio437314_track_types);

                //Doing a regular load in the activity so always expand the playlist immediately
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved modes go onto the new list, so a rebuilt list keeps the user's shuffle
                // and repeat.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                // The playlist id is the activity's class name, the same value expandPlaylist
                // sets.
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags. After recreation, the saved
            // playlistExpandable and needRefresh are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(Audio437314.this,
                        R.array.Audio437314_track_types, R.array.Audio437314_track_files);
            }

            // An expansion already running shows the spinner, or queues it until the menu exists.
            if (Audio437314_PlaylistManager.isExpanding(Audio437314.this)) {
                startRefreshAnimation();
            }
        }

        //Hardware volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio437314.this, mainLayout);

        // The rotation at creation time is kept in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarInactiveColor to take the colors from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a resolved color.
        applyToolbarInactiveColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case (MEDIAPLAYER_ACTION_SHOW_TRACK_INFO):
                //Inflate the custom dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from reopening the
                                // dialog after a recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            case (MEDIAPLAYER_ACTION_GET_TRACK_INFO):
                // An indeterminate progress dialog shown while track info is fetched. It can be
                // cancelled by the user.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item, so no result dialog
                        // follows. Without a running task, the dialog stays until removed
                        // elsewhere.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            //Hide the dialog
                            removeDialog(MEDIAPLAYER_ACTION_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // refreshItem is stored so that the start and stop animation helpers can expand and
            // collapse it. A request made before the menu existed is honoured here.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action, refreshItem is null, so the animation helpers only clear
            // their flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service and asks it to
     * save the result to Audio437314_playlist.json. The outcome comes back as PLAYLIST_EXPANDED or
     * ERROR to PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        //Start expanding the playlist and save it for future loading
        Intent expandIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437314_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio437314.this);

        expander.storageKey = "Audio437314/" + "playlist" + "_" +
                862328 + "_" + 245788 + "_" +
                437314;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.playlistId = this.getClass().getName();

        // The manager's current playlist is set to the freshly built list before the EXPAND intent
        // is sent.
        Audio437314_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437314_track_files);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437314_track_titles);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437314_track_descriptions);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437314_track_types);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437314_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not save again.
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        //Start the progress display
        startRefreshAnimation();
    }

    /**
     * Loads the audio playlist from a json file.
     *
     * @param maxAgeMilliSecs The maximum age of the playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        //Load the current list
        Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.LOAD", null, this, Audio437314_PlaylistManager.class);

        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. NOT_LOADED makes the
        // receiver call expandPlaylist.
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437314_playlist.json");
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        // The intent carries only the file name. The playlist is passed through
        // setCurrentPlaylist, which is called before startService.
        Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.action.SAVE", null, this, Audio437314_PlaylistManager.class);

        saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437314_playlist.json");
        Audio437314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Receives info for a non-live track from AssetInfoTask or StreamInfoTask, stores it in the
     * activity's track-info fields and opens the info dialog.
     */
    private final class TrackInfoReceivedHandler implements TrackInfoCallback {
        private Audio437314 activity;
        private AudioItem item;

        TrackInfoReceivedHandler(Audio437314 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (activity != null) {
                // A null info is allowed: every field then falls back, with the title taken from
                // the playlist item and the rest left blank.
                String title = info != null ? info.title : null;
                String artist = info != null ? info.artist : null;
                String album = info != null ? info.album : null;
                String year = info != null ? info.year : null;
                activity.currentTask = null;
                activity.pendingItem = null;
                activity.removeDialog(MEDIAPLAYER_ACTION_GET_TRACK_INFO);

                // An empty reported title also falls back to the item's title. Artist, album and
                // year become empty strings, which onPrepareDialog hides.
                activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                activity.trackInfoArtist = artist != null ? artist : "";
                activity.trackInfoAlbum = album != null ? album : "";
                activity.trackInfoYear = year != null ? year : "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;

                //Show the track information
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(MEDIAPLAYER_ACTION_SHOW_TRACK_INFO);
            }
        }
    }

    /**
     * Fills the track-info fields for a live stream. With real metadata, the title gets the
     * current song after a blank line, and the listener statistics become their own text block.
     * The artist, album and year are always blank here.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata streamInfo) {
        //Set the station name and status text
        StringBuilder shoutcastText = new StringBuilder();

        //Display the station title, description, and shoutcast details.
        StringBuilder titleBuilder = new StringBuilder();

        // TrackMetadata.empty() is compared by reference, so only that exact object counts as no
        // metadata.
        if (streamInfo != null &&
                streamInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            String streamTitle = streamInfo.getSongTitle();
            if (streamTitle.length() > 0) {
                //Add the current track title if it is available
                titleBuilder.append(item.title).append(lineSeparator).
                        append(lineSeparator).append(streamTitle);
            } else {
                titleBuilder.append(item.title);
            }
            trackInfoTitle = titleBuilder.toString();

            int currentListeners = streamInfo.currentListeners;
            int totalListeners = streamInfo.uniqueListeners;
            int peakListeners = streamInfo.peakListeners;
            int maxListeners = streamInfo.maxListeners;
            int streamStatus = streamInfo.online;
            int streamBitrate = streamInfo.bitrate;

            // Any non-zero online value counts as online.
            if (streamStatus != 0) {
                shoutcastText.append(getString(R.string.metadata_status_online));
            } else {
                shoutcastText.append(getString(R.string.metadata_status_offline));
            }
            shoutcastText.append(lineSeparator);

            //Current listeners
            shoutcastText.append(getString(R.string.metadata_current_listeners, currentListeners, totalListeners)).append(lineSeparator);

            // Each statistic is followed by a line separator except the last (bitrate), so the
            // block has no trailing blank line.
            shoutcastText.append(getString(R.string.metadata_peak_listeners, peakListeners)).append(lineSeparator);

            shoutcastText.append(getString(R.string.metadata_max_listeners, maxListeners)).append(lineSeparator);

            shoutcastText.append(getString(R.string.metadata_bitrate, streamBitrate));
        } else {
            // Without metadata, the title is the item's title and the statistics text stays empty,
            // which hides that section.
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText.toString();

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    
    /**
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain repeat icon. Both use the
     * active color, while OFF uses the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * SHUFFLE only recolors the button and keeps the drawable it already shows. The other modes
     * set the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * mode in preferences. A null or empty message shows no toast, which the menu handlers rely
     * on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        //Change the mode of the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        //Update the indicator
        updateRepeatIndicator(mode);

        //Save the preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_STRING, mode.name());
                // commit writes synchronously, so a getRepeatMode right after already sees the new
                // value.
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            //Show a toast for the new mode
            showToast(toastMessage);
        }
    }
    
    /**
     * Reshuffles the local list when shuffle turns on. Turning shuffle off only changes the mode
     * and does not restore the original order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        //Change the mode of the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        

        //Change the mode of the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one. A list whose order already matches the local shuffle
                // is left as it is.
                if (playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        //Update the indicator
        updateShuffleIndicator(mode);

        //Save the preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_STRING, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            //Show a toast for the new mode
            showToast(toastMessage);
        }
    }
    
    /**
     * One Toast is reused, so rapid mode changes update its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service's list is this one. In every
        // other case, play shows.
        boolean show = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                //Change to pause when playing
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        //Update the pause/resume button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Looks the view up on first use, because onStop and the layout setup leave it null until
     * then.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            //Get the current time view
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            //Get the total time view
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, because it is the value saved and
        // restored across recreation.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Activity event handlers">
    @Override
    protected void onDestroy() {
        // A running info task is cancelled so it cannot touch dialogs of a destroyed activity. The
        // service reference is dropped, and the blinker is stopped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = true;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio437314.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle is set without a toast, and handled becomes false so the base class also
            // sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist. Without one, the base class
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                //Refresh the list by doing a manual expand. Save the current playlist status
                savePlaylistState();
                
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                //Share the current now playing text
                String nowPlayingText = "";

                // With a track in the service, the share text comes from the service's now-playing
                // text, unless that is the no-track text, followed by the uri for shareable items.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    //Get the now playing text from the service.
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += serviceItem.uri;
                    }
                } else {
                    // Without a service track, the list's current item is used through
                    // buildNowPlayingText. No current index (-1) leaves the text empty.
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(trackItem);
                        }
                    }
                }

                // Nothing to share falls back to listening_to with the app name, so the share
                // intent always carries text.
                if (nowPlayingText.length() == 0) {
                    String emptyText = AppNameResolver.getAppName(Audio437314.this, accentColor);
                    nowPlayingText = getString(R.string.listening_to, emptyText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Writes the first fully visible row, and with a playlist also its playback state name and
     * current index, to this activity's own preferences. Nothing is saved without a layout
     * manager.
     */
    private void savePlaylistState() {
        //Save the position of the first currently visible item
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty. Position 0 is
            // stored then.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    //Save the scroll position
                    editor.putInt("listIndex", position);

                    //Save the player state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Saving on every pause means the scroll position survives leaving and reopening the
        // activity.
        savePlaylistState();
        
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MEDIAPLAYER_ACTION_SHOW_TRACK_INFO: {
                // Filled only while showingTrackInfo is set, so a dialog restored after dismissal
                // keeps its views untouched.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title shows track_has_no_title instead of a blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View headingLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section follows the same rule: heading, divider and text are
                        // visible for a non-empty value and GONE otherwise, so empty sections take
                        // no space.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        headingLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        headingLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        headingLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // The scroll is restored in a post because the description has no
                                // height until the dialog lays out. Scrolling earlier would be
                                // clamped to 0.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            //Restore the saved scroll position
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (headingLine != null) {
                                headingLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case MEDIAPLAYER_ACTION_GET_TRACK_INFO: {
                // Starts the fetch for pendingItem. The task result arrives through a listener or
                // handler that closes this dialog and opens the info dialog.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        // Stream metadata is fetched only when the uri is not already stored in
                        // lastBadHtml. A stream stored there shows its info at once without
                        // metadata.
                        if (hasNewLastBad(item.uri)) {
                            pendingItem = item;

                            // The listener also records a failing stream in lastBadHtml.
                            Audio437314_MetadataListener resultHandler = new Audio437314_MetadataListener(Audio437314.this, item);
                            MetadataFetchTask currentTask = new MetadataFetchTask(resultHandler);
                            this.currentTask = currentTask;
                            currentTask.execute(new String[]{item.uri});
                        } else {
                            //Display the track info without stream metadata
                            showTrackInfoLater(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoReceivedHandler infoReceivedHandler = new TrackInfoReceivedHandler(this, item);
                        // Asset tracks are read through an AssetFileDescriptor. The playlist
                        // folder is prefixed when set. Example: folder "audio" and uri "song.mp3"
                        // open "audio/song.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask currentTask = new AssetInfoTask(infoReceivedHandler);
                            this.currentTask = currentTask;
                            try {
                                String filename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                currentTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An unreadable asset drops the fetch state and posts
                                // Audio437314_BasicInfoRunnable with the item in its place.
                                e.printStackTrace();
                                this.currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio437314_BasicInfoRunnable(this, item));
                                }
                            }
                        } else {
                            //Internet playlist item
                            StreamInfoTask currentTask = new StreamInfoTask(infoReceivedHandler);
                            // Any other track is neither live nor an asset, so its info is read by
                            // StreamInfoTask from its uri.
                            this.currentTask = currentTask;
                            currentTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, as after a cancel, the dialog is removed through the
                    // handler, with a notice.
                    if (handler != null) {
                        // With no pending item, Audio437314_InfoErrorRunnable is posted through
                        // the handler.
                        handler.post(new Audio437314_InfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                //Check the current shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem subItem = null;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                //Set the item state to checked
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                //Check the current repeat mode
                Playlist.RepeatMode mode = getRepeatMode();

                // Defaults to the OFF entry, so any unhandled mode still checks something.
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                //Set the item state to checked
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //</editor-fold>

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the pending track as the matching sound when the first result is
        // granted. An empty result array means the request was cancelled. The pending request is
        // cleared afterwards in every case.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the requested track
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the requested track
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_CODE_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the requested track
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //Reset the storage permissions test
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Stores the request and explains why write-settings permission is needed. OK opens the system
     * screen for this package, whose return reaches onActivityResult with
     * SHOW_PREFERENCE_ACTIVITY. Cancel and dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        //Save the request and ask for permission
        pendingRequestCode = requestType;
        pendingTrack = trackIndex;

        //Request the permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Start the settings page for the user to manually enable
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data uri opens the write-settings page for this
                                // package rather than the global list.
                                intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                                startActivityForResult(intent, SHOW_PREFERENCE_ACTIVITY);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //Clear any pending request
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //Clear any pending request
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. The manager's stored status decides
        // between expanding again and reloading the file.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437314_PlaylistManager.readStatus(Audio437314.this);
            // An EXPANDED status leads to a new expansion. A SAVED status reloads the file with
            // the one-day age limit, and any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                //Start expanding the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //Update the list if needed
                long maxAgeMilliSecs = MILLISECS_PER_DAY;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only during a configuration change, so the flag marks the recreation. onPause
        // clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        //Save the activity state
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is taken from the visible dialog. Otherwise no scroll key is
        // written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(REFRESH_ANIMATING, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when not bound and not already requested, so a restart after onStop
        // binds again, while a bind from playTrack is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            Intent requestIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, Audio437314.this, AudioService.class);
            requestIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            
            bindService(requestIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, Audio437314.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so a start always pairs with exactly one registration.
        if (audioReceiver == null) {
            //Setup the receiver filter
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");

            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437314.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        //Update the controls for the player
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The file is saved only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio437314_PlaylistManager.isSavingOrExpanding(Audio437314.this)) {
            //Update the previous list state
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next refresh look the views up again after the
        // activity restarts.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner goes into the same contentAdLayout container used in onCreate.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio437314.this, mainLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437314_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return Audio437314.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static parentChecker with the "material" argument.
        return parentChecker.isReachable(Audio437314.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchType, int appHeaderIcon) {
        if (swatchType != -1) {
            //Update the control background color
            toolbarColor = swatchType;

            LinearLayout adLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (adLayout != null) {
                adLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarInactiveColor(appHeaderIcon);
    }
}
