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
 * One instance serves as click listener for the control buttons and as both callbacks of
 * PlaylistAdapter, so row taps, row context menus and button presses all land in this class.
 */
public class Audio437299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //Handle load-save & expansion
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once the playlist and service are both ready;
     * refreshAdapter and the service connection read it and set it back to false after use, and
     * onCreate starts it at false.
     */
    private boolean autoPlayOnStart;
    /**
     * Obtained in onCreate and used for every receiver registration in onStart and every removal
     * in onStop, so these broadcasts stay within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered; onStart creates it only when null and onStop clears it
     * after unregistering, so a second onStart cannot register it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    //Screen rotation captured at creation
    private int rotation = -1;

    //Views-Layout controls
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshAdapter can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu is built and when the
     * refresh item is removed; starting and stopping the refresh animation expands or collapses
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists; onCreateOptionsMenu
     * replays the request, and the flag is saved with instance state so it survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows whether the playlist
     * is expandable and is saved with instance state.
     */
    private boolean needRefreshAction;

    //Views-Data
    private Playlist playlist;

    //Handle toolbar color change
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver.resolveId, and it is later
     * handed to AppNameResolver.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Carry a ringtone request across the permission dialogs and system screens: the code is 1, 2
     * or 3 for ringtone, notification or alarm sound, the index names the playlist row, and -1 in
     * both means nothing is pending. Each ending of the flow, whether granted, refused or
     * cancelled, puts both back to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //Handle set-as-ringtone
    private SetRingtoneReceiver ringtoneReceiver;

    //Handle AudioService
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor; themeColor tints active controls and text, while secondaryColor
     * tints the shuffle and repeat indicators when those modes are off.
     */
    private int themeColor = (int) 0xDFFFFFFF, secondaryColor = (int) 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect, and
     * serviceBindRequested stops onStart and playTrack from calling bindService again while a bind
     * is pending. The other four flags gate the ringtone, notification, alarm and share entries of
     * the row context menu and their handlers.
     */
    private boolean serviceBound = false, serviceBindRequested = false, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareTrackEnabled = true;
    /**
     * Keeps the share action in the options menu and makes it always show in the toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; the binder can also
     * yield null, so every caller tests it before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and cleared in onStop, with the same null-means-unregistered rule as
     * playlistReceiver.
     */
    private AudioServiceReceiver audioReceiver;

    //Handle local caching
    private boolean cacheBound;
    /**
     * Set while the cache service is bound and cleared in onStop; when it is null, the download
     * and delete actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder serviceHolder;
    /**
     * Cancelled and cleared in onStop, so no sync runs while the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    //Handle track info retrieval
    private View trackInfoView;
    /**
     * True while the track info dialog is shown; OK and cancel clear it, it is saved with instance
     * state, and on creation it makes the playlist load use a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's content. It is read from the view when state is saved,
     * reapplied each time the dialog is prepared, and reset to 0 by showTrackInfo for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides its section, and all of them are saved with instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose info is being fetched. It is set before showDialog(3), read when that dialog
     * is prepared, and cleared once the result is shown, on cancel, on a failed asset open and in
     * onDestroy. It is parcelled into instance state, so a fetch in progress counts as showing
     * info after recreation.
     */
    AudioItem pendingItem = null;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoLoader = null;
    /**
     * Uri of a stream whose metadata fetch failed, compared by isNewTrackInfoHtml; it is volatile
     * so a write from another thread is seen by the main thread, and it is saved with instance
     * state.
     */
    volatile String lastBadHtml = null;

    //Handle progress-bar and timer
    private String statusText;
    /**
     * Looked up again by refreshPlaybackUi and by the Stopped broadcast, because onStop sets it to
     * null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by the text helpers; trackTitleView is set back to null in playTrack and
     * onStop, so the next title update looks it up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Only one of the two is visible at a time; updatePlayButtons swaps them.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Flipped on each blink tick, so the current time alternates between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from other threads
     * run on the main thread, where views may be changed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Row to play once ready, read from the launching intent's AutoPlayTrack extra only on a fresh
     * start; -1 means none, and refreshAdapter or the service connection set it back to -1 after
     * acting on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Each time the timer runs this runnable, the current time view is toggled, so a paused
     * track's time blinks; the Paused state starts it, and resetBlink stops it and leaves the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // The view is found lazily, so a tick that comes before the first time update
                    // does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Polls the service once a second while it plays; it reposts itself only when isPlaying is
     * true, so a pause or stop ends the chain after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position, and the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The check ends the chain when playback ends; posting on the seek bar ties the
                // delay to the view that is being updated.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * then the uri for shareable items, all wrapped in the listening_to format. For the title
     * Song, no album, the artist Band, the year 1999 and a shareable uri a.mp3, the inner text is
     * "Song (Band, 1999) a.mp3". With no title only the uri is used, and a null item, or an empty
     * title and uri, formats an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                //Get stream info string
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of the three fields is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    // The fields keep the order album, artist, year and are joined by ", ", with
                    // absent ones skipped, so an album and a year alone give "(Album, 1999)".
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                //Append the track's address
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
                text = nowPlayingText;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path goes through the format string, so the result is never the bare title.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * First step of setting a track as a ringtone-type sound once write-settings access is in
     * hand. It stores the request, then either asks for WRITE_EXTERNAL_STORAGE (explaining first
     * if the user refused before) or, when the permission is already granted, calls setRingtoneFor
     * at once and clears the pending state. A request sent to the system comes back through
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestRingtonePermissionAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal, so the user first sees the reason in a confirm
            // dialog, and only the OK button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // showConfirmDialog attaches this one listener to both OK and Cancel, so the
                // button code in which decides between asking and giving up.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio437299.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel clears the pending request, so a later permission result
                                // cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a tap outside the dialog also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            }
            else {
                // No rationale is needed, so the system prompt is shown directly, with requestCode
                // as the code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {
            // The permission is already held: codes 1, 2 and 3 map to the ringtone, notification
            // and alarm types, and any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player broadcasts registered in onStart and updates the controls; every action
     * is ignored unless this screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must hold the exact name of a PlaybackState constant, since
                    // valueOf throws for a null or unknown name.
                    String stateString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                    intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the service's now-playing text and the pause button, and
                        // rewinds the bar and the time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            resetBlink();
                            // The title is blanked only if it is not already showing the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            // While paused, the current time blinks until a later state calls
                            // resetBlink.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            // Playing rebuilds the controls from the service, which also restarts
                            // the once-a-second progress polling.
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            resetBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so each row can show its playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    // A seek update moves the bar and the time label to the position in the extra,
                    // or to 0 if the extra is absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the player is stopped, a title not
                    // already showing no_track is blanked rather than replaced.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message; a null message leaves the
                    // title as it was.
                    String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives Audio437299_PlaylistManager results. Loaded and expanded playlists are taken from
     * the manager's static current playlist, given the saved shuffle and repeat modes, passed to
     * the service and shown, and a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before playlist is replaced: true when the service has no playlist, or
                // holds one that isSamePlaylist matches to the old one.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences, so the user's last choice overrides whatever
                // the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pending = Audio437299_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist still sees the previous service playlist, so it can
                    // carry the current track over before the service gets the new one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once, so the file holds the reapplied modes.
                    savePlaylist();
                    // When the old playlist was current, the service is given the new one here as
                    // well, and its startIndex is set to 0.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // After the swap, a paused track's time blinks again, as it does after
                    // binding.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing to load, the playlist is rebuilt from resources instead, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a load, but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding; the refresh spinner stops
                // whether or not a playlist came back.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pending = Audio437299_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only an expansion error stops
                // the spinner, and load or save errors change nothing on screen.
                String statusString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, carrying over the current track where it still matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before handing newPlaylist to the service, finds where the service's current track sits
        // in it. If the service's old playlist isEqualTo this screen's playlist (which callers
        // have already set to newPlaylist), only the playback state is copied. If the old playlist
        // is a different playlist altogether, the method returns and the service keeps its own.
        // Otherwise it tries the old current index, then the current item by identity, then by
        // uri.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: if the old index is 4 and its item is still the service's current
                    // item, the result is 4. If it no longer matches, and the item now sits at row
                    // 7, the result is 7, found by indexOf, or by indexOfUri when the item object
                    // differs but the uri is the same.
                    int newTrack = oldPlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = newPlaylist.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newTrack = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The new list inherits the service's playback state, so its rows can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the old one matched; every hand-over
            // sets startIndex back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist matches to this
     * screen's, whatever the playback state. The receivers, buttons and seek bar use it to tell
     * this screen's playback from another's.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available; it gates the ringtone menu entry and the ringtone type in setRingtoneFor.
     */
    private boolean isCellPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps one of the three RingtoneManager types to its display label for error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise it records the request
     * in progressWhenReady, so onCreateOptionsMenu can start the animation once the item is there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady in every case, so a later menu build does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service holds this screen's
     * playlist, it enables the bar, sets its maximum to the track duration, shows the position and
     * total time, restarts polling while playing and installs the seek listener; otherwise it
     * disables and zeroes everything and shows no_track. The bar is looked up on each call because
     * onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title has been shown yet, or the
                    // title still reads no_track, so an error or metadata title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    // A duration of -1 shows as 0:00.
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);
                    // Polling starts after a one-second delay; progressUpdater then keeps itself
                    // going while the track plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. Only user drags seek, and only
                // when the service holds this playlist, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // With no service, or with another playlist in it, everything goes back to its
                // idle look, and the list is redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks Audio437299_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds; onCreate passes 0 or 86400000, and onRestart passes 86400000. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.action.LOAD", null, this, Audio437299_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437299_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends an info fetch: it clears the loader and the pending item at once, then posts to
     * uiHandler, so the dialog work runs on the main thread whichever thread calls it. The
     * progress dialog is removed, the info texts are filled from the item (and, for streams, from
     * the listener statistics), and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // Empty metadata is recognised by reference, so only the instance returned
                        // by TrackMetadata.empty() skips the statistics.
                        if (metadata != null && metadata != TrackMetadata.empty()) {
                            String newLine = System.getProperty("line.separator");
                            String displayTitle = item.title;
                            String headline = metadata.getSongTitle();
                            // A non-empty song title from the metadata goes under the item title,
                            // after a blank line.
                            if (headline.length() > 0) {
                                displayTitle += newLine + newLine + headline;
                            }
                            // A non-zero online field picks the online text; the following lines
                            // give current and unique listeners, peak, maximum and bitrate, one
                            // per line.
                            String shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                            shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                            shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                            shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                            shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                            trackInfoTitle = displayTitle;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = shoutcastInfo;
                            trackInfoDescription = item.description;
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                        }
                        // A new dialog always opens at the top and is marked as shown, so it is
                        // restored after recreation.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog runs onPrepareDialog, which copies these fields into the
                        // views.
                        showDialog(2);
                        isNewTrackInfoHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Puts playlist into the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row saved by savePlaybackState. With both a playlist and a
     * service, it then handles auto-play: a requested row is played, or else track 0 when
     * autoPlayOnStart is set.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437299)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Per-activity preferences hold listIndex, separate from the shared file used for shuffle
        // and repeat; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts playback in progress or this playlist's own pause.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The request is used up even when it did not start playback.
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        }
        else {
            // With no request pending, autoPlayOnStart is left as it is.
            return;
        }
        autoPlayOnStart = false;
    }

    /**
     * A named preference file, unlike getPreferences, which is keyed to this activity class; it
     * holds the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, or OFF if none was saved. The file must hold an exact
     * RepeatMode name, because valueOf throws otherwise. The fallbacks to the playlist, then the
     * service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
            );
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            }
            else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistMode;
    }

    /**
     * Same as getRepeatMode, but for the shuffle mode, with SEQUENTIAL as both default and final
     * fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stops blinking and leaves the time visible, since the blink could stop on a hidden tick; it
     * does nothing before the time view has been found.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static setter before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.action.SAVE", null, this, Audio437299_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437299_playlist.json");
        Audio437299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connection, takes the service from the binder, rebuilds the controls and resumes the
     * blink if playback is paused. It then reconciles playlists: a service holding the same
     * playlist lends its instance to this screen, and an empty service gets this screen's
     * playlist. Pending auto-play runs afterwards, and the shuffle and repeat icons are set from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Taking the service's own instance makes this screen and the service share
                    // one object, so index and state changes made on either side show in the list.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's list,
                    // with auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike in refreshAdapter, auto-play here runs whatever the service was doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection, sets the service's file to the shared audio_cache.dat name, then calls
     * mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(PREF_AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio437299_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * True for a non-null uri other than the last one whose fetch failed; a null uri gives false.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Shows a message with OK and Cancel wired to the same listener, which tells them apart by the
     * button code, plus a separate listener for back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Reuses one Toast, so quick messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (!(text == null || text.length() <= 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows pause when the argument is true and this screen's playlist is in the service, and
     * shows play otherwise; for example, true with no service bound still shows play. Both buttons
     * are found lazily.
     */
    private void updatePlayButtons(boolean forcePlayVisible) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        boolean playing = forcePlayVisible && isPlaylistPlaying();
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the text in statusText even if the view is missing, since instance state, the
     * receivers and refreshPlaybackUi compare it against no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up on first use, and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the inactive colour and SHUFFLE with the theme
     * colour, keeping its drawable; any other mode resets the icon and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling each when SHUFFLE is
     * chosen, then updates the icon, saves the mode and shows message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the already
                // shuffled screen list; when both are the same object, as after binding, a second
                // shuffle would reorder it again.
                boolean isSameOrder = (playlist != null) && audioServicePlaylist.hasSameOrder(playlist);
                if (!isSameOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (!(message == null || message.length() <= 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the theme colour. In each of these three cases, the
     * SRC_IN filter after the switch sets the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist, updates the icon, saves the
     * mode name in preferences and shows message if it is non-empty; a null message, as sent by
     * the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (!(message == null || message.length() <= 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row in per-activity preferences for refreshAdapter, together
     * with the playlist's playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, so 0 is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu: each item's id is the row index and its group is the action, which
     * onContextItemSelected switches on. Group 6 (track info) appears when the row has an item;
     * groups 1 (ringtone, phones only), 2 (notification), 3 (alarm) and 4 (share) each sit behind
     * their flag. Long-pressing row 5 thus gives items with id 5 in groups 6, 1, 2, 3 and 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Marks index as current, gives the service this playlist and sends it a play intent carrying
     * the index. If the service is not bound yet, the same intent is used to bind, and the
     * connection callback refreshes the controls; otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, an item or a service, nothing is
        // sent, though the index has still been set.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces the title view to be looked up again on the next title change.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the player's state for every
     * row, off the main thread. It returns a Boolean telling whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every step reads this screen through this reference, so it must be set before execute.
         */
        Audio437299 activity;

        @Override protected final void onCancelled() {
        }

        @Override protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoCache gates the file-existence checks, and autoDownloadAll gates starting
                // queued downloads.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean autoDownloadAll = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    //grab these just once each, since they could conceivably change
                    //  while we're looping over the playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another screen's playlist, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // between rows.
                    for (int indexer = 0; indexer < playlistSize && !isCancelled(); ++indexer) {
                        AudioItem audioItem = activity.playlist.getItem(indexer);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked downloaded whose file is gone loses its flag.
                                // With caching turned off, isSaved stays false, so every such flag
                                // is cleared.
                                if (cacheItem.downloaded) {
                                    //check to see if this item still exists in the cache directory, in
                                    // case the user has deleted it manually.
                                    boolean isSaved = false;
                                    // The cache path is built from the recorded file name; a null
                                    // or empty name counts as not saved.
                                    if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFileUri);
                                        isSaved = cacheFile.exists();
                                    }
                                    if (!isSaved) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //check to see if this item still exists in the cache directory, in
                                    // case the user has deleted it manually.
                                    boolean isSaved = false;
                                    if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFileUri);
                                        isSaved = cacheFile.exists();
                                    }
                                    // A DOWNLOADED state without the flag is repaired either way:
                                    // the flag is set if the file exists, or the state drops to
                                    // NONE if it does not.
                                    if (isSaved) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued rows start downloading unless they
                                // are not cacheable or are live streams.
                                if (autoDownloadAll && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                //a playing or streaming state on any other track is stale, so it is reset.
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming state is reset to STOPPED unless this
                                    // row is the service's current track in the current playlist.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player; when the player is stopped, nothing is written and
                            // no change is counted.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                //no audio service, just check if items still exist and whether the
                //  list display needs updating.
                else {
                    // Without a player, only the file checks run.
                    int playlistSize = activity.playlist.size();
                    for (int indexer = 0; indexer < playlistSize && !isCancelled(); ++indexer) {
                        AudioItem audioItem = activity.playlist.getItem(indexer);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    //check to see if this item still exists in the cache directory, in
                                    // case the user has deleted it manually.
                                    boolean isSaved = false;
                                    if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFileUri);
                                        isSaved = cacheFile.exists();
                                    }
                                    // A downloaded record whose file still exists needs no change.
                                    if (isSaved) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //check to see if this item still exists in the cache directory, in
                                    // case the user has deleted it manually.
                                    boolean isSaved = false;
                                    if (autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cacheFileUri = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFileUri);
                                        isSaved = cacheFile.exists();
                                    }
                                    if (isSaved) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records that are neither flagged downloaded nor in the
                                    // DOWNLOADED state are left alone.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // A change on any row makes the result true.
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result leaves the list as it
         * is.
         */
        @Override protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Keys in the getPrefs file; audio_cache.dat is the shared cache file name given to the cache
     * service.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean active = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * The type and title reported for analytics; the same title string also names the toolbar in
     * onCreate.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437299_activity_title);
    }
    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] array = res.getStringArray(R.array.activity_000_classes);
        return array;
    }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * After the base class's delayed ad work, loads the banner into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }
    /**
     * Inflates the music controls, wires the buttons and the list, restores dialog and refresh
     * state from b, and reads an auto-play row only on a fresh start. Unless the manager is
     * already busy, it either loads an expandable playlist through the manager or builds a fixed
     * one from resources and shows it at once. It then sets the volume stream, the banner, the
     * cached rotation and the control colours.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437299_activity_title);
        // The stub is given the controls layout; an inflated id of -1, which is View.NO_ID, lets
        // the inflated view keep the id from its layout.
        ViewStub musicControlsRef = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsRef != null) {
            musicControlsRef.setLayoutResource(R.layout.music_controls);
            musicControlsRef.setInflatedId(-1);
            if (musicControlsRef.inflate() == null) {
                musicControlsRef.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so RecyclerView can skip resizing itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppNameResolver.resolveId(this);
        }
        //Restore state from a previous instance
        boolean showingTrackInfoRestored = false;
        // b is non-null only when the activity is recreated, such as after rotation.
        if (b != null) {
            showingTrackInfoRestored = b.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoRestored;
            lastBadHtml = b.getString("LastBad7Html");
            pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as showing info, so the playlist load below uses a
            // zero max age.
            if (pendingItem != null) {
                showingTrackInfoRestored = true;
            }
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");

            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Reading the extra only when b is null keeps a recreation from playing the row again.
        if (intent != null && b == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;
        //check if we need to load the playlist. 86400000 = 24h
        if (!Audio437299_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the resource track list is expandable decides between the manager and a
            // direct build.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio437299_track_types,
                    R.array.Audio437299_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when the info dialog is shown or a fetch was pending, otherwise 24 hours.
                long maxAge = (showingTrackInfo || showingTrackInfoRestored) ? 0 : 86400000;
                loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist is built right here from the file, title, description and type
                // arrays, with the saved modes and this class name as id, and shown without
                // waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437299/playlist_862328_245788_437299";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio437299_track_files,
                        R.array.Audio437299_track_titles,
                        R.array.Audio437299_track_descriptions,
                        R.array.Audio437299_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already working, and its broadcast will bring the playlist;
            // expandability is worked out again only on a fresh start, since a recreation restored
            // it from b.
            if (b == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437299_track_types, R.array.Audio437299_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or queues it until the menu exists.
            if (Audio437299_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.bralara.lagu.malaysia.lengkap.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        //Get the default display of the device we're running
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            //Cache the rotation
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }
    /**
     * Managed dialogs: 3 is the indeterminate progress shown while info is fetched, and 2 is the
     * info dialog. Each is created once and reused until removeDialog, and onPrepareDialog fills
     * it on every show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog loadDialog = null;
        AlertDialog d = null;
        switch (id) {
            case 3:
                loadDialog = new ProgressDialog(this);
                loadDialog.setMessage(getString(R.string.getting_track_info));
                loadDialog.setIndeterminate(true);
                loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and drops the dialog,
                        // so the next request builds a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loadDialog;
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing by OK or by back clears the flag, so the dialog is not restored
                        // after recreation.
                        @Override public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For dialog 2, copies the info fields into the view, showing each section's heading, divider
     * and text only when the text is non-empty. For dialog 3, starts the fetch for pendingItem:
     * stream metadata for live streams, tags from the asset file for assets, and a stream info
     * task for anything else.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // If the dialog is not marked as showing, or its view is gone, the views keep their
            // previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String displayTitle = trackInfoTitle;
                    // An empty title is replaced by the no-title text rather than hidden.
                    if (displayTitle == null || displayTitle.length() <= 0) {
                        displayTitle = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(displayTitle);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together; the album, year, stream
                // and description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog's content is laid out, since
                            // scrolling before layout has nothing to scroll into; it restores the
                            // saved offset.
                            scrollView.post(
                                new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                // A live stream whose uri last failed skips the network and goes straight to
                // showTrackInfo with empty metadata.
                if (currentItem.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        // A failed fetch is remembered in lastBadHtml, so the next request for
                        // this stream skips the fetch; the info then shows without metadata.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio437299_MetadataListener(this, currentItem));
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[] { currentItem.uri });
                    }
                    else {
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = currentItem;
                    // Shows the item with the artist, album and year from its tags.
                    TrackInfoCallback host = new Audio437299_TrackInfoListener(this, currentItem);
                    // Assets are opened from the app's assets, under the playlist folder when
                    // there is one: the folder music and the uri a.mp3 give music/a.mp3.
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(host);
                        trackInfoLoader = assetTask;
                        try {
                            String fromUri = currentItem.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            String filePath = fromUri;
                            if (directory != null && !"".equals(directory)) {
                                filePath = directory + '/' + fromUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // toast names the track.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = getString(R.string.could_not_get_track_info, currentItem.title);
                                            Toast.makeText(Audio437299.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        // Any other item goes by its uri to a stream info task.
                        StreamInfoTask streamTask = new StreamInfoTask(host);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[] { currentItem.uri });
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, and the toast shows an empty
                // track name.
                if (uiHandler != null) {
                    uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.could_not_get_track_info, "");
                                Toast.makeText(Audio437299.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Handles the control buttons. Play gives the service this playlist and plays its current row;
     * pause and stop forward to the service; previous and next go to the service when it holds
     * this playlist, and otherwise only move the selection in the list. Shuffle toggles and repeat
     * cycles their saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The playlist's current index is sent; without a playlist, the index is
                        // 0.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.prev) {
                // With this screen's playlist in the service, the request goes to the service;
                // otherwise only the selected row changes and nothing plays.
                if (isPlaylistPlaying()) {
                    Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The saved mode, not the playlist's field, decides which way the toggle goes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettingsAndSet.
     * If access is now granted and a request is still pending, the flow goes on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            int pendingCode = pendingRequestCode;
            int trackIndex = pendingTrackIndex;
            if (canWriteSettings()) {
                if (pendingCode != -1 && trackIndex != -1) {
                    requestRingtonePermissionAndSet(pendingCode, trackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * exists, that it is not a live stream and that a ringtone is set only on a phone, with a
     * toast for each failure. It then starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
        else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    boolean isCellPhone = isCellPhone();
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused.
                    if (!isCellPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from requestRingtonePermissionAndSet, and the row
     * comes from pendingTrackIndex. An empty result array, as from an interrupted request, counts
     * as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * A title colour of -1 means none was picked, so the controls keep their background; the
     * background colour still reaches applyThemeColor, which derives its own colour when that
     * value is -1 as well.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int backgroundColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(backgroundColor);
    }

    /**
     * Sets themeColor from color, or from the toolbar theme's text colour when color is -1, then
     * derives secondaryColor as the theme's inactive shade of it and tints every control. If the
     * theme attribute is missing, a -1 call keeps the previous themeColor, and secondaryColor
     * equals themeColor.
     */
    private void applyThemeColor(int color) {
        ImageView playImage = null;
        ImageView pauseImage = null;
        TextView titleText = null;
        TextView timeText = null;
        ImageView prevImage = null;
        ImageView nextImage = null;
        ImageView shuffleImage = null;
        ImageView repeatImage = null;
        TextView totalTimeText = null;
        if (color == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            int themeColorBias;
            if (styleId != 0) {
                themeColorBias = ThemeUtils.getThemeStyle(this, styleId);
                themeColorBias = ThemeUtils.getTextColor(themeColorBias);
                themeColor = themeColorBias;
            }
        }
        else {
            themeColor = color;
        }
        secondaryColor = themeColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        int themeColorBias;
        if (styleId != 0) {
            themeColorBias = ThemeUtils.getThemeStyle(this, styleId);
            themeColorBias = ThemeUtils.getInactiveColor(themeColorBias, themeColor);
            secondaryColor = themeColorBias;
        }
        playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to their
     * flags, and replays a refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be set before startRefreshAnimation runs, or the request would only
        // be recorded again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles stop, the repeat and shuffle sub-items, go-to-current, refresh and share; anything
     * not consumed goes to the base class, whose result is returned. The shuffle items are not
     * marked consumed, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            consumed = true;
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat items are handled only when there is a playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.goto_current_track) {
            // Go-to-current only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        else if (id == R.id.refresh) {
            // Saves the scroll row before re-expanding, so the list returns to it when
            // refreshAdapter runs.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        }
        else if (id == R.id.share) {
            // The text prefers the service's current track, even if it comes from another screen's
            // playlist, and adds its uri when shareable. Without a service track, it formats this
            // playlist's current item, and an empty result falls back to listening to the app
            // name.
            String sharedText = "";
            if (audioService != null && audioService.hasTrack()) {
                //Get stream title string
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (sharedText.length() > 0) {
                        sharedText += " ";
                    }
                    sharedText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                sharedText = formatNowPlaying(playlist.getCurrentItem());
            }
            if (sharedText.length() == 0) {
                sharedText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(sendIntent);
            consumed = true;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat sub-items that match the saved
     * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                MenuItem checkedItem = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs row menu actions: the item id is the row index, and the group selects the action, with
     * groups 1 to 4 and 6 coming from onCreateItemContextMenu. Handled groups return true, unknown
     * groups go to the base class, and an id of -1 goes there directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Each ringtone-type action first needs write-settings access: with it, the
                // storage step starts; without it, the user is sent to grant it first. Codes 3, 2
                // and 1 travel with the request.
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(3, index);
                        }
                        else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(2, index);
                        }
                        else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(1, index);
                        }
                        else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;
                case 4: // share
                    // Shares one row's formatted text, with a toast when the playlist or the row
                    // is missing.
                    if (shareTrackEnabled) {
                        Intent sendIntent = null;
                        int errorMessageId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMessageId = R.string.error_no_playlist;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                        else if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on the row that is the current track of this
                    // playlist in the service.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        // The current row is also seeked to 0 in the player; any other row only
                        // has its cached progress reset, which needs the cache service.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean reset = false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Non-cacheable items and live streams are never downloaded. Without a
                        // bound cache service, the download goes as an intent to AudioCacheService
                        // with autoplay off.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent svcIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent svcIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case 11: // download to cache, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Both PendingIntents get fresh request codes from IdGenerator, since
                            // with flags 0 an existing PendingIntent for an equal intent would be
                            // returned with its old extras.
                            int pendingRequestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            // The play intent names the row, the playlist id, the manager's action
                            // prefix and the title, and carries a PendingIntent for a manager load
                            // of the JSON playlist.
                            Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437299_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio437299_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio437299_playlist.json"
                            );
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                    this,
                                    loadRequestCode,
                                    loadIntent,
                                    0
                            );
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    pendingRequestCode,
                                    playIntent,
                                    0
                            );
                            // The cache service receives the play PendingIntent to fire after the
                            // download; without a bound service, the same PendingIntent goes in a
                            // download intent with autoplay on.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent svcIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(svcIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Asks for dialog 3, whose onPrepareDialog starts the fetch for pendingItem.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request and asks the user first; OK opens the system screen for this package's
     * write-settings access with request code 50, and onActivityResult takes the flow on from
     * there. Cancel and back drop the request.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionRequestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionRequestIntent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(permissionRequestIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    /**
     * Reads the player type, binds the player and cache services once per bind cycle, registers
     * the three receivers if they are not yet registered, and rebuilds the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The requested flag keeps a second onStart or a playTrack from binding again before the
        // first connection arrives; onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        filter
                );
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter
                );
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter
                );
            }
        }
        // While the service is not connected yet, this shows the controls in their idle look.
        refreshPlaybackUi();
    }

    /**
     * Returns "audio_event": the lower-cased type name plus a suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the info dialog state, the pending fetch item, the refresh flags and the title. The
     * scroll offset is read from the live dialog and written only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingItem != null) {
            b.putParcelable("GettingTrackInfo", pendingItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }
    /**
     * Only for expandable playlists: refreshes ads and reads the manager's saved status, expanding
     * again after EXPANDED and reloading with a 24-hour limit after SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio437299_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it after
     * expanding, then starts the refresh animation; the outcome arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437299.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio437299_PlaylistManager.class
        );
        // An expander with the storage key, automatic mode, the saved modes and this class name as
        // id is built and published through the manager's static setter before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437299/playlist_862328_245788_437299";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio437299_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437299_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437299_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437299_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437299_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437299_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and the playback state on every pause, so refreshAdapter can return
        // to the row.
        savePlaybackState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * Removing the receivers here means no broadcast updates this screen while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio437299_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and releases references, and stops the blinker before the
        // base teardown.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }
    /**
     * Set true when the system asks to retain state across a configuration change, and cleared in
     * onPause.
     */
    private boolean retainedInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
