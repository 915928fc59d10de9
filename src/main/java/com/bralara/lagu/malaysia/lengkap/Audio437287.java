/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. onStart
 * binds both services and registers three local broadcast receivers. onStop saves the playlist
 * when needed, cancels the cache sync task, then unbinds and unregisters everything, so code that
 * uses a service must allow for it being missing. The playlist is built straight from resource
 * arrays, or, when expandable, comes from the playlist manager service, whose LOADED, NOT_LOADED
 * and EXPANDED broadcasts install it and copy it into the player. Player broadcasts and a
 * one-second poll keep the seek bar, time labels, title and play/pause buttons current. Context
 * menu items share a track, show its info dialog (filled by background metadata tasks), or set it
 * as ringtone, notification or alarm sound after write-settings and storage permission steps.
 */
package com.bralara.lagu.malaysia.lengkap;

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
 * Serves as the control bar's click listener and as PlaylistAdapter's row click and context menu
 * listener, so every row and button event comes back into this class.
 */
public class Audio437287 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch only when that colour is not -1, and then painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Other code compares it with the no_track string to decide
     * whether a title may be replaced or blanked, and it is saved across recreation under
     * "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set;
     * only onDestroy sets it to null, so most uses check for null rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects and set to null in onStop. While it is null, the cache
     * menu actions send start-service intents instead, or do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between tracks, so a cancel
     * ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Text and scroll position of the track info dialog. The metadata callbacks write them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them each time the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null the loading dialog is open; it is
     * parcelled on save so that onCreate treats the dialog as still open.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the loading dialog is cancelled or the activity
     * is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on another thread is visible on the UI thread.
     * isNewHtml fetches stream statistics only for a URI that differs from it.
     */
    volatile String lastHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * playlist is loaded from and saved to Audio437287_playlist.json rather than built in place,
     * and onStop and onRestart sync with the manager.
     */
    private boolean playlistExpandable;
    /**
     * Checked when the service connects and in refreshList. If it is set and no auto-play track is
     * given, track 0 is played and the flag is cleared.
     */
    private boolean refreshPending;
    /**
     * Set while a non-configuration instance is retained, and reset on every pause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item. It exists only while needRefresh is set and stays null until the
     * options menu has been created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved under "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and the bundle restores it.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; saved so a recreated activity can reopen it, and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheServiceHolder cacheHandle;

    /**
     * Views are looked up lazily on first use. onStop drops seekBar and trackTitleView so that
     * fresh ones are found after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1. onCreate replaces it with AppNameResolver.resolveId, and the share actions
     * pass it back to AppNameResolver.getAppName.
     */
    int defaultColor = -1;
    /**
     * Permission step (1 ringtone, 2 notification, 3 alarm) and track position kept while the user
     * goes through a dialog, the settings screen or a permission prompt. -1 in either field means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read again from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colours of the control bar's icons and text. applyThemeColors sets both; the mode indicators
     * use secondaryColor when their mode is off and primaryColor when it is on.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting stops onStart from binding a second time while the first connection is still
     * pending. onStop resets both flags when it unbinds the player.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Decide which context menu items are added, and are checked again when an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; when it is true, the next tick makes the time visible.
     */
    private boolean blinkVisible = false;
    /**
     * Built along with the activity on the UI thread, so runnables posted to it run there even
     * when they are posted from elsewhere.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra. It is played once both the playlist and
     * the service are ready, then reset to -1 so it fires only once.
     */
    int autoPlayTrack = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult picks up the pending
     * sound request when it sees this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed dialogs; the loading dialog's onPrepareDialog starts the fetch
     * that later opens the info dialog.
     */
    private static final int TRACK_INFO_LOADING_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Context menu group ids. Each item's id is the track position, so onContextItemSelected
     * chooses the action from the group and the track from the id.
     */
    private static final int AUDIO_INFO_MENU = 6;
    private static final int ALARM_SOUND_MENU = 3;
    private static final int NOTIFICATION_SOUND_MENU = 2;
    private static final int RINGTONE_MENU = 1;
    private static final int SHARE_MENU = 4;
    /**
     * Request codes for the storage permission. They are also stored in pendingPermissionType, and
     * each one matches a sound kind that onRequestPermissionsResult finishes.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_ALARM_SOUND_PERMISSION = 3;

    // Sound types passed on to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName maps exactly these three values to display names and throws
     * IllegalArgumentException for any other value.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Receives the bound AudioService and reconciles playlists. If the service holds a non-empty
     * playlist that isSamePlaylist accepts as ours, that object replaces our field so its current
     * index and state carry over. If it holds none, ours is handed to it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The later null checks allow for serviceRef yielding no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing before the playlist reconciliation makes the controls reflect whatever
            // the service was already doing.
            refreshPlayerUi();

            // A paused track of this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                // Use the service's playlist copy if it matches ours
                Playlist newPlaylist = audioService.getPlaylist();

                // A null or empty playlist in the service means it has nothing loaded, so the else
                // branch gives it ours.
                if ((newPlaylist != null) && (newPlaylist.size() != 0))
                {
                    // A non-empty playlist in the service that is not ours is left alone, so
                    // playback started from another screen keeps going.
                    if (playlist.isSamePlaylist(newPlaylist))
                    {
                        // From here on, our field refers to the playlist object the service
                        // returned, and the adapter is re-pointed to it.
                        playlist = newPlaylist;
                        // Each time a playlist moves between this screen and the service, this
                        // class sets startIndex to 0 and turns auto-play off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An auto-play request takes priority over a pending refresh. Either request is
                // consumed here, so it does not fire again from refreshList.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // The indicators are drawn from the stored modes only after the playlists are settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cached for the cache menu actions and for the sync task; cacheBound lets onStop know
            // that it must unbind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Runs on every connection to the cache service, not only the first one.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio437287_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            // cacheHandle is dropped along with the connection.
            cacheHandle = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time label's visibility. startBlinking and stopBlinking run the
            // timer, and stopBlinking forces the label visible, so it is not left hidden.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying
     * is true, so a pause or stop ends the loop, and refreshPlayerUi or a Playing broadcast starts
     * it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int currentPosition = audioService.getPosition();

                // A position of -1 means the service has none, so the label shows 0:00 rather than
                // a formatted -1.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // The next tick is posted 1000 ms later on the seek bar's message queue.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Background pass over the playlist. It makes each track's cache entry agree with the files on
     * disk and with what the player is doing, and returns Boolean.TRUE when any entry changed so
     * that the list is redrawn. doInBackground reads the activity field without checking it, so
     * the field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio437287 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by every branch that writes to the cache service; a pass that only reads returns
            // FALSE and causes no redraw.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both preferences are read once per pass, so a change during the pass takes
                // effect on the next one.
                boolean canCache = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                // With a player, the loop also reconciles play states; the else branch further
                // down checks only the files.
                if (activity.audioService != null)
                {
                    // When another playlist is playing, the empty item stands in for the current
                    // track, and the play-state checks below also require playingPlaylist.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int nTracks = activity.playlist.size();

                    // isCancelled is checked before each track, so a cancel from onStop stops the
                    // pass at the next item.
                    for (int i = 0; (i < nTracks) && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null)
                        {
                            String uri = ai.uri;
                            boolean currentlyPlaying = ai.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                                // An entry flagged as downloaded loses its flag unless caching is
                                // on and its file exists. For example, a present file with caching
                                // off still clears the flag, because both conditions must hold to
                                // keep it.
                                if (ci.downloaded)
                                {
                                    if (!(canCache && activity.cachedFileExists(ci.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unflagged entry in DOWNLOADED state gets its flag back
                                    // when caching is on and the file exists; otherwise its state
                                    // falls back to NONE. Either outcome counts as a change.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (canCache && activity.cachedFileExists(ci.fileName))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Start queued downloads or stop stale playing states - the current item is handled below
                                CacheItem.CacheState state = ci.state;
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Live streams and items that can't be cached stay queued; no
                                    // download is requested for them.
                                    if (ai.isCacheable() && !ai.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry is set to STOPPED unless it is
                                    // the current track of the playlist the player holds.
                                    if (!playingPlaylist || !currentlyPlaying)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state is rewritten on every pass from the
                            // player: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused; a stopped player leaves it as it is. This sits outside the
                            // hasItem check and always sets changed, so the list is redrawn after
                            // each pass during playback.
                            if (playingPlaylist && currentlyPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the downloaded flags are checked against the files;
                    // play states are left as they are.
                    int nTracks = activity.playlist.size();

                    for (int i = 0; (i < nTracks) && !isCancelled(); i++)
                    {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null)
                        {
                            String uri = ai.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                                if (ci.downloaded)
                                {
                                    if (!(canCache && activity.cachedFileExists(ci.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (canCache && activity.cachedFileExists(ci.fileName))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // Runs on the UI thread. A cancelled task or a pass that changed nothing skips the
            // redraw; otherwise the whole list is redrawn.
            Boolean changed = (Boolean)object;

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Class names of the possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Colours the control bar. primaryColor comes from the swatch text colour or, when that is -1,
     * from the toolbar theme's text colour. secondaryColor is the theme's inactive shade of
     * primaryColor, or primaryColor itself when the theme has no toolbar style. The buttons, title
     * and time labels use primaryColor; the shuffle and repeat indicators use secondaryColor until
     * updateModeIndicators recolours them.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar style; primaryColor then keeps
            // its previous value.
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = swatchTextColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps the icon's shape and replaces its colour with primaryColor; the other
            // icons below are tinted the same way.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio437287_activity_title);
    }

    /**
     * A swatch primary colour of -1 leaves the controls background as it is. The text colour is
     * passed on even when it is -1, and applyThemeColors then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Leaves the time label visible after the timer stops; before currentTimeView has been looked
     * up, it does nothing at all.
     */
    private void stopBlinking()
    {
        if ((blinkHandler != null) && (currentTimeView != null))
        {
            blinkHandler.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only while the service plays this
     * playlist, so playback from another screen shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both buttons share buttonListener, which tells them apart by its which argument.
     * cancelListener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist and has a
     * track, the bar's maximum is the duration, position and times come from the service, and the
     * poll restarts if it is playing. Otherwise everything resets to 0:00 and no_track and the
     * list is redrawn. A new seek listener is installed on every call.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Maximum and progress use the same units as getPosition and getDuration,
                    // which formatTime renders as text.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is used only when no title has been shown yet
                    // or the title is no_track; any other text already on screen, such as an error
                    // message, is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 means no position yet; the bar and label are set to zero instead.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        String currentTime = TimeFormatter.format(currentPosition);

                        setCurrentTimeText(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1)
                    {
                        String totalTime = TimeFormatter.format(duration);

                        setTotalTimeText(totalTime);
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Only a track that is playing needs the one-second poll, since a paused
                        // position does not move.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser excludes the setProgress calls made by the poll and by the
                        // broadcasts, which would otherwise seek the player to where it already
                        // is.
                        if (fromUser && (audioService != null))
                        {
                            // While another playlist is playing, dragging changes only the label.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            final String currentTime = formatTime(progress);

                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Reached only while the service holds this playlist, so audioService is known to
                // be non-null here.
                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Reload the list adapter to reflect changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE", and shows the toast when there is
     * one.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        Playlist serviceList;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled on its own only when hasSameOrder says it differs
                // from our freshly shuffled list, which keeps the two in one order.
                boolean differentPlaylists = (playlist == null) || !serviceList.hasSameOrder(playlist);

                if (differentPlaylists)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                // The shuffle mode is stored by its enum name; getPlaylistMode reads it back with
                // valueOf, so a renamed constant would make a stored value unreadable.
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call sees the new mode.
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and to our playlist, updates the indicator, stores
     * the name under "REPEAT_MODE", and shows the toast when there is one.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * True only when the service is known and holds a playlist that isSamePlaylist accepts as
     * ours. Most of the playback UI updates depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves the track info dialog's state and the refresh state for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A pending item means a fetch was running; onCreate counts it as an open dialog.
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is saved only while the info dialog is open; otherwise nothing is
        // stored and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();

                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the request flag lets a recreated menu resume the refresh animation.
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved state is read in onCreate; this only calls through.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void startRefreshAnimation()
    {
        // Deferred until the refresh menu item exists
        refreshing = (refreshMenuItem == null);

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears the request even when no menu item exists, so a menu created later will not start the
     * animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Builds a fresh playlist with the stored modes, hands it to the playlist manager through
     * setCurrentPlaylist, and asks the manager service to expand the track resource arrays into it
     * and save the result to the JSON file. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437287_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio437287/playlist_862328_245788_437287";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio437287_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437287_track_files);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437287_track_titles);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437287_track_descriptions);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437287_track_types);
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437287_playlist.json");
        expandIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh animation starts after the request; PLAYLIST_EXPANDED or ERROR_EXPANDING
        // stops it in PlaylistManagerReceiver.
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only when it is
     * not already done. It then refreshes the controls from what is known before the service
     * connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first connection is still pending. The
        // cache service is bound here along with the player, and onStop unbinds both.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and sets the
        // field to null, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Until the service connects this shows the reset state, because audioService may still be
        // null.
        refreshPlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Runs on every pause, so the list position survives the activity being killed later.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        // Undoes what onStart did. Playback started with startService keeps running after the
        // player is unbound.
        super.onStop();

        if (playlistExpandable)
        {
            // No save is requested while the manager is already saving or expanding, so two saves
            // are never asked for at once.
            if (!Audio437287_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // The background pass must not outlive the cache service connection that it reads.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);

            cacheBound = false;
            // Dropping the reference makes the cache menu actions fall back to intents until the
            // next bind.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so that the next refreshPlayerUi or setTrackTitle looks up the views again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch and stops the blink timer, so no callback touches the
        // activity after it is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        blinkHandler.stop();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen. If the grant is now present, the stored request
        // moves on to the storage permission step; otherwise it is dropped. resultCode is not
        // used; canWriteSettings decides.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    requestSoundSetting(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                // Otherwise the user has backed out
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound kind, so each case calls setTrackSound with the matching
        // sound type for the remembered track. For example, code 3 granted with
        // pendingPermissionTrack 5 sets track 5 as the alarm sound, which is type 4. A denied or
        // empty result does nothing.
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    final int track = pendingPermissionTrack;

                    setTrackSound(track, SOUND_TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    final int track = pendingPermissionTrack;

                    setTrackSound(track, SOUND_TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_SOUND_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    final int track = pendingPermissionTrack;

                    setTrackSound(track, SOUND_TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The request is finished, so clear the pending operation
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Remembers the request, explains why it is needed, and on OK opens the system write-settings
     * screen for this package; onActivityResult then resumes the request. The cancel button and
     * the back key both clear it.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app's own permission.
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // User clicked cancel so cancel any pending operation
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // User cancelled, so cancel any pending operation
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. Without it, the code either
     * shows a rationale first or asks directly, using the sound kind as the request code so
     * onRequestPermissionsResult knows what to finish. With it, the sound is set at once and the
     * pending state cleared.
     */
    private void requestSoundSetting(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                final String message = getString(R.string.file_save_permission_request);

                // Show an explanation to the user, then request the permission again
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionType still holds the type here, because only
                                // this dialog's cancel paths reset it before this click.
                                ActivityCompat.requestPermissions(Audio437287.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // User clicked cancel so cancel any pending operation
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // User cancelled, so cancel any pending operation
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else
        {
            // Values other than the three codes match no case and only clear the pending state.
            switch (type)
            {
                case SET_RINGTONE_PERMISSION:
                {
                    setTrackSound(position, SOUND_TYPE_RINGTONE);
                }
                break;
                case SET_NOTIFICATION_SOUND_PERMISSION:
                {
                    setTrackSound(position, SOUND_TYPE_NOTIFICATION);
                }
                break;
                case SET_ALARM_SOUND_PERMISSION:
                {
                    setTrackSound(position, SOUND_TYPE_ALARM);
                }
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a file no older than
     * maxOldMillis. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * a fresh expansion.
     */
    private void loadPlaylist(long maxOldMillis)
    {
        Intent loadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.LOAD", null, this, Audio437287_PlaylistManager.class);

        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437287_playlist.json");
        loadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldMillis);

        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager with
     * setCurrentPlaylist before the save starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.action.SAVE", null, this, Audio437287_PlaylistManager.class);

        saveIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437287_playlist.json");
        Audio437287_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the saved row. It then plays the auto-play track, or track 0 when a refresh is pending, but
     * only if the player is stopped or paused on another playlist, so a track that is playing is
     * never interrupted. An auto-play request is used up even when it starts nothing.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity serves as context, row click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437287));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) opens the same per-activity file that savePlaybackState writes with
        // MODE_PRIVATE, whose value is 0.
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean journeyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !journeyPlaying))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh nothing more happens, and the flag already reads
                // false.
                if (!refreshPending)
                {
                    return;
                }

                boolean journeyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !journeyPlaying))
                {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one item per allowed action, each in its own group and with the track position as its
     * id. The track info item needs an item at that position, and the ringtone item also needs
     * telephony. An invalid position or a missing playlist adds no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem ai = playlist.getItem(position);

            if (ai != null)
            {
                menu.setHeaderTitle(ai.title);
                menu.add(AUDIO_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track position set in onCreateItemContextMenu; -1 and any unknown
        // group go to the superclass.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case AUDIO_INFO_MENU:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();

                        // Stored before showDialog, because the loading dialog's onPrepareDialog
                        // reads pendingTrackItem to start the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(TRACK_INFO_LOADING_DIALOG_ID);
                    }
                }
            }
            break;
            case SHARE_MENU:
            {
                int toastId = 0;

                Intent intent = null;

                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);

                        if (ai != null)
                        {
                            String textToShare = buildNowPlayingText(ai);

                            if (textToShare.length() == 0)
                            {
                                // Fallback text names the app instead of a track.
                                textToShare = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                            }

                            // ACTION_SEND with text/plain lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                        {
                            toastId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        toastId = R.string.error_no_playlist;
                    }

                    // A missing item or playlist shows a toast, and the event still counts as
                    // handled.
                    if (toastId != 0)
                    {
                        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);

                        return true;
                    }
                }
            }
            break;
            case RINGTONE_MENU:
            {
                if (ringtoneAllowed)
                {
                    // From API 23, a sound needs the write-settings grant first; without it the
                    // user is sent to that screen before the storage permission is asked for.
                    if (canWriteSettings())
                    {
                        requestSoundSetting(SET_RINGTONE_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettings(SET_RINGTONE_PERMISSION, index);
                    }

                    return true;
                }
            }
            break;
            case NOTIFICATION_SOUND_MENU:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundSetting(SET_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSION, index);
                    }

                    return true;
                }
            }
            break;
            case ALARM_SOUND_MENU:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSoundSetting(SET_ALARM_SOUND_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettings(SET_ALARM_SOUND_PERMISSION, index);
                    }

                    return true;
                }
            }
            break;
            case 11:
            {
                // Download the track and play it when ready
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);

                    if ((ai != null) && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so it
                        // doesn't match an earlier one that has the same action.
                        int requestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = ai.title;
                        Intent playTrackIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                        {
                            playTrackIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", pl.id);
                        }
                        playTrackIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437287_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playTrackIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio437287_PlaylistManager.createLoadIntent(this, "Audio437287_playlist.json");
                        playTrackIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingActionIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                        // Without a PendingIntent the service can't be told to play later, so a
                        // toast is shown and the event is consumed.
                        if (pendingActionIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the same URI, the
                        // autoplay flag and the play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(ai.uri, false, true, pendingActionIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingActionIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
            }
            break;
            case 12:
            {
                // Download the track
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);

                    if ((ai != null) && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with autoplay off starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(ai.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", ai.uri);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            case 13:
            {
                // Cancel the download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null)
                    {
                        // Cancelling needs a bound cache service; without one the selection is
                        // still consumed at the end of the switch.
                        audioCacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
            }
            break;
            case 14:
            case 15:
            {
                // Both groups start the chosen track exactly as a row click does.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 16:
            {
                // Pause
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Only the current track of this playlist can be paused or stopped from its
                    // row; startIndex and auto-play are reset before the intent is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            case 17:
            {
                // Stop
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            case 18:
            {
                // Rewind to the start
                if ((audioService != null) && (playlist != null))
                {
                    boolean didSomething = false;

                    // For the current track of this playlist, the player seeks to 0 and the cached
                    // progress is reset. For any other track only the cached progress is reset,
                    // which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        didSomething = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);

                        didSomething = true;
                    }

                    if (didSomething)
                    {
                        // The rows are redrawn so the reset progress shows at once.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            case 19:
            {
                // Delete the cached copy
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(index);

                    if (ai != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(ai.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", ai.uri);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks out of the switch also ends here, so the selection counts as
        // handled even when nothing was done.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once per id. onPrepareDialog fills it every time it is shown, and
        // removeDialog forces a new creation.
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or cancel clears the flag, so a recreated activity
                                // won't reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case TRACK_INFO_LOADING_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // creates it again and starts a new fetch in onPrepareDialog. With no task
                        // set, the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Pins the share action with its icon, or removes it, and keeps the refresh item only
        // while needRefresh is set; a refresh asked for earlier starts its animation now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(showAsAction);

                if (item != null)
                {
                    item.setShowAsAction(showAsAction);

                    final int iconId = R.drawable.ic_share_black_24dp;

                    item.setIcon(iconId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // From now on startRefreshAnimation can expand the item directly instead of deferring.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens and checks the submenu items for the stored modes. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int itemId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }

                item = shuffleMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves repeat_mode_off
                // checked.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                item = repeatMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Decides whether the superclass also sees the item. The shuffle items leave it false, so
        // they are passed on after being applied; the repeat items count as handled only when a
        // playlist exists.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
            }
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
            }
            break;
            case R.id.stop:
            {
                // Stopping needs the service; the item is consumed either way.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position and play state are saved before the playlist is rebuilt.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.share:
            {
                String textToShare = "";

                // Prefers the service's now-playing text plus the track URI when it is shareable.
                // Without a service track it uses the playlist's current item, and if the text is
                // still empty, a listening_to line naming the app.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    // no_track is left out, so the placeholder is never shared as a title.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        textToShare = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if ((currentTrack != null) && currentTrack.isShareable())
                    {
                        if (textToShare.length() > 0)
                        {
                            // A space separates the text from the URI only when there is text
                            // before it.
                            textToShare += " ";
                        }
                        textToShare += currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // buildNowPlayingText already wraps the text in listening_to.
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0)
                {
                    textToShare = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(intent);

                handled = true;
            }
            break;
            default:
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view)
    {
        // Handles the control bar. Previous and next go through the service only while it holds
        // this playlist; otherwise they just move our playlist's current index and redraw, without
        // playing anything.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service and starts at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentTrackIndex = 0;

                    if (playlist != null)
                    {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", currentTrackIndex);

                    intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go to the service whichever playlist it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int errId = R.string.error_no_playlist;

                    Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int errId = R.string.error_no_playlist;

                    Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button switches between SEQUENTIAL and SHUFFLE, and the toast names
                // the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    setPlaylistMode(shuffleMode, toastText);
                }
                else
                {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    setPlaylistMode(shuffleMode, toastText);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        String toastText = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;

                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up on first use; a layout without this view makes the call a no-op.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so later comparisons see the latest
        // title.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTrackSound(int position, int type)
    {
        // Checks in order that external storage is mounted, that there is a playlist, that the
        // position is valid, that the track is not a live stream, and, for ringtones, that the
        // device has a phone. Each failure shows its own toast. On success SetRingtoneService gets
        // the item, the playlist folder and the sound type.
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem ai = null;

                if (playlist.isValidIndex(position))
                {
                    ai = playlist.getItem(position);
                }

                if (ai != null)
                {
                    boolean isStreamedFile = ai.type.isLiveStream();

                    if (!isStreamedFile)
                    {
                        boolean phoneAvailable = hasTelephony();

                        // Only ringtones need telephony; notification and alarm sounds can be set
                        // without a phone.
                        if (!phoneAvailable && (type == SOUND_TYPE_RINGTONE))
                        {
                            int errId = R.string.unable_to_set_ringtone_on_wifi;

                            Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else
                    {
                        // type always comes from the three constants here, so getSoundTypeName
                        // doesn't throw.
                        String typeName = getSoundTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int errId = R.string.error_could_not_get_selected_item;

                    Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int errId = R.string.error_no_playlist;

                Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message)
    {
        // Reuses one Toast, so quick toggles replace the message on screen instead of queueing
        // several toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored name wins. Because valueOf never returns null and throws IllegalArgumentException
     * for an unknown name, the playlist, service and OFF fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name; the fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        else
        {
            shuffleMode = null;
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A named file that holds only the two modes, kept apart from the per-activity preferences
     * that hold the list position and play state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the plain icon; the SRC_IN filter set last, in primaryColor, is the one that
     * shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor. SHUFFLE keeps whatever drawable is set
     * and only recolours it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are drawn from the stored modes, not from the playlist's own fields.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row, or 0 when there is none, and the playlist's state
        // name and current index, in the per-activity preferences. Nothing is written before the
        // layout manager exists.
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem trackItem)
    {
        // Formats the title followed by artist, album and year in parentheses, using only the
        // parts present, appends the URI when the item is shareable, and wraps the result in
        // listening_to. For example, title "T", no artist, album "B" and year "Y" give "T (B, Y)".
        // Without a title, the URI alone is used; a null item gives listening_to with empty text.
        String text = "";

        if (trackItem != null)
        {
            String title = trackItem.title;

            if ((title != null) && (title.length() > 0))
            {
                text = title;

                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;
                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            text += year;
                        }
                    }

                    text += ")";
                }

                if (trackItem.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            }
            else
            {
                String itemUri = trackItem.uri;

                if ((itemUri != null) && (itemUri.length() > 0))
                {
                    text = trackItem.uri;
                }
            }
        }

        String listeningToString = getString(R.string.listening_to, text);

        return listeningToString;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before API 23 there is no runtime grant for system settings, so the result stays true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
            {
                result = false;
            }
        }

        return result;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        boolean haveTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            haveTelephony = false;
        }

        return haveTelephony;
    }

    private static String getEventName()
    {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    private String getSoundTypeName(int type)
    {
        int stringId;

        // Maps each sound type to its display name; callers pass only the three constants.
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeName = getString(stringId);

        return typeName;
    }

    private boolean cachedFileExists(String path)
    {
        // False without the cache service, or for a null or empty name; otherwise the file at the
        // cache path must exist.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
            new File(audioCacheService.getCachePath(path)).exists();
    }

    private void resetProgress()
    {
        // Resets the bar and the elapsed label to zero, looking up the bar when onStop has dropped
        // it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track over into newPlaylist. The service list's own index
        // is used when it still points at the playing item; otherwise the playing item is found in
        // newPlaylist, first by object and then by URI. If the service holds an unrelated
        // playlist, the method returns without changing it; otherwise newPlaylist gets the
        // playback state and becomes the service's list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // A service list equal to ours needs no index transfer; only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int activeTrackIndex = servicePlaylist.getCurrentIndex();

                    // For example, if the service list's index is 3 but the item there is no
                    // longer the one playing, the index comes from newPlaylist.indexOf, or from
                    // indexOfUri when that gives -1.
                    if ((activeTrackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playedItem = audioService.getCurrentItem();

                        if (playedItem != null)
                        {
                            activeTrackIndex = newPlaylist.indexOf(playedItem);
                            if (activeTrackIndex == -1)
                            {
                                activeTrackIndex = newPlaylist.indexOfUri(playedItem.uri);
                            }
                        }
                        else
                        {
                            activeTrackIndex = -1;
                        }
                    }

                    // An index left at -1 or out of range keeps newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(activeTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no playlist of its own also gets the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's results. LOADED and EXPANDED install the manager's playlist
            // with the stored modes, sync it into the service and refresh the list; LOADED also
            // saves it and refreshes the controls, and EXPANDED stops the refresh animation.
            // NOT_LOADED falls back to expanding.
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or holds one matching the old list. In that case the new list is handed to it
                // below.
                boolean journeyPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio437287_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saving right after the load writes the applied modes back to the file.
                    savePlaylist();

                    // If playlist is current, update service interface
                    if (journeyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused track of the new playlist starts the blinking time, as when the
                    // service connects.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is built again from the resources.
                expandPlaylist();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED, except that nothing is saved here, since the expansion
                // request already asked the manager to save.
                boolean journeyPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio437287_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // If playlist is current, update service interface
                    if (journeyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action needed
            }
            else if ("com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // Only an expansion error needs handling here, to end the refresh animation.
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No action needed
            }
            else if ("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action))
            {
                // No action needed
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events are dropped before the action is read whenever the service holds another
            // playlist, so another screen's playback never changes this one's controls.
            boolean journeyPlaying = isPlayingPlaylist();

            if (!journeyPlaying)
            {
                return;
            }

            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // The extra must name an AudioService.PlaybackState constant; valueOf throws for any
                // other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A track that is preparing shows its title and the pause button, with its
                    // progress reset to zero.
                    case Preparing:
                    {
                        if (Audio437287.this.audioService != null)
                        {
                            setTrackTitle(Audio437287.this.audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (Audio437287.this.seekBar != null)
                        {
                            Audio437287.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    // A stopped player blanks the title unless it shows no_track, so the
                    // placeholder stays in place.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((Audio437287.this.statusText != null) &&
                            !Audio437287.this.statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // refreshPlayerUi also restarts the one-second poll for the track now playing.
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // A pause keeps the position shown and makes it blink until playback resumes
                    // or stops.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so their per-track state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio437287.this.seekBar != null)
                {
                    // Position broadcasts move the bar between poll ticks, for example right after
                    // a seek.
                    final int statusProgress = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);

                    Audio437287.this.seekBar.setProgress(statusProgress);

                    setCurrentTimeText(formatTime(statusProgress));
                }
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text that arrives while the player is
                // stopped is blanked unless the title shows no_track; for example, a title ""
                // stays blank, while a title of no_track gets replaced.
                String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (Audio437287.this.statusText != null) &&
                        !Audio437287.this.statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action needed
            }
            else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title, and refreshPlayerUi keeps it because it is
                // not no_track.
                String message = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a stream. When metadata is present, the title gets the current
     * song after a blank line, and the statistics text lists online state, listeners, peak,
     * maximum and bitrate, one per line. A null metadata, or the object TrackMetadata.empty()
     * returns, leaves only title and description. Artist, album and year are always cleared.
     */
    private void fillShoutcastInfo(AudioItem trackItem, TrackMetadata metaData)
    {
        String shoutcastText;

        if ((metaData != null) && (metaData != TrackMetadata.empty()))
        {
            String separator = System.getProperty("line.separator");

            if (metaData.getSongTitle().length() > 0)
            {
                trackInfoTitle = trackItem.title + separator + separator + metaData.getSongTitle();
            }
            else
            {
                trackInfoTitle = trackItem.title;
            }

            // An online value of 0 reads as offline; any other value reads as online.
            shoutcastText = getString((metaData.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + separator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + separator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + separator
                + getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
        }
        else
        {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    final void showTrackInfo(final AudioItem trackItem, final TrackMetadata metaData)
    {
        // Cleared at once so a new request can start. The dialog work is posted to the main
        // handler, so this may be called from any thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The loading dialog is removed before the info dialog opens, so the two are
                    // never shown together.
                    removeDialog(TRACK_INFO_LOADING_DIALOG_ID);

                    fillShoutcastInfo(trackItem, metaData);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437287_activity_title);

        // Inflates the controls into the stub. NO_ID as the inflated id keeps the id that the
        // controls layout sets itself.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            int stubLayoutId = R.layout.music_controls;

            controlsStub.setLayoutResource(stubLayoutId);
            controlsStub.setInflatedId(View.NO_ID);

            View view = controlsStub.inflate();

            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Any button that is missing from the layout is skipped; the rest send their clicks to
        // onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null)
        {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null)
        {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The layout must contain this view; later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppNameResolver.resolveId(this);
        }

        boolean dialogExists;

        if (savedInstanceState != null)
        {
            // A fetch that was running also counts as an open dialog, which changes the maximum
            // age passed to loadPlaylist below.
            dialogExists = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogExists;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                dialogExists = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            dialogExists = false;
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreation doesn't play the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        int nTrackTypesId = R.array.Audio437287_track_types;
        int nTrackFilesId = R.array.Audio437287_track_files;

        refreshPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Audio437287_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, nTrackTypesId, nTrackFilesId);

            if (playlistExpandable)
            {
                needRefresh = true;

                // 86,400,000 ms is 24 hours; while the info dialog is open or pending, the limit
                // passed is 0.
                long maxAgeMillis = (!showingTrackInfo && !dialogExists ? 86400000L : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Built from titles and files
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio437287/playlist_862328_245788_437287";
                // Built synchronously from the title, file, description and type arrays, so the
                // list can be filled straight away.
                final Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, R.array.Audio437287_track_files, R.array.Audio437287_track_titles, R.array.Audio437287_track_descriptions, nTrackTypesId);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else
        {
            // On recreation these two flags were already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, nTrackTypesId, nTrackFilesId);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows the refresh animation, started now or deferred until the
            // menu exists.
            if (Audio437287_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adMobLayout);

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // For the info dialog, fills the title (or track_has_no_title) and shows each of the
        // artist, album, year, statistics and description sections, with its heading and line,
        // only when its text is non-empty. For the loading dialog, starts the fetch for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String fallback = getString(R.string.track_has_no_title);

                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : fallback);
                }

                View artistViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistViewSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Empty or null text hides the heading, the separator line and the text together;
                // the sections below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistViewHeading != null)
                    {
                        artistViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistViewSeparator != null)
                    {
                        artistViewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistViewHeading != null)
                    {
                        artistViewHeading.setVisibility(View.GONE);
                    }
                    if (artistViewSeparator != null)
                    {
                        artistViewSeparator.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumViewHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumViewSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumViewHeading != null)
                    {
                        albumViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumViewSeparator != null)
                    {
                        albumViewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumViewHeading != null)
                    {
                        albumViewHeading.setVisibility(View.GONE);
                    }
                    if (albumViewSeparator != null)
                    {
                        albumViewSeparator.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearViewHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearViewSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearViewHeading != null)
                    {
                        yearViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearViewSeparator != null)
                    {
                        yearViewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearViewHeading != null)
                    {
                        yearViewHeading.setVisibility(View.GONE);
                    }
                    if (yearViewSeparator != null)
                    {
                        yearViewSeparator.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastViewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastViewHeading != null)
                    {
                        shoutcastViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastViewSeparator != null)
                    {
                        shoutcastViewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastViewHeading != null)
                    {
                        shoutcastViewHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastViewSeparator != null)
                    {
                        shoutcastViewSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionViewHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionViewSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionViewHeading != null)
                    {
                        descriptionViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionViewSeparator != null)
                    {
                        descriptionViewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so that it runs after layout, when the description's height
                            // is known; it brings back the saved scroll position after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionViewHeading != null)
                    {
                        descriptionViewHeading.setVisibility(View.GONE);
                    }
                    if (descriptionViewSeparator != null)
                    {
                        descriptionViewSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_LOADING_DIALOG_ID)
        {
            // Chooses the fetch by track kind: server statistics for live streams, embedded tags
            // for assets, and stream tags for anything else. With no item, the dialog just closes.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // Live streams only provide server statistics
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        // The listener also records a failing stream in lastHtml.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio437287_MetadataListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // A stream whose URI equals lastHtml skips the fetch and shows the dialog
                    // without statistics.
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = trackItem;

                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        removeDialog(TRACK_INFO_LOADING_DIALOG_ID);

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // Title falls back to the playlist value when info or its title is null.
                        // The other fields fall back only when info itself is null, so a non-null
                        // info with no artist shows no artist.
                        trackInfoTitle = ((info != null) && (info.title != null)) ? info.title : trackItem.title;
                        trackInfoArtist = (info != null) ? info.artist : trackItem.artist;
                        trackInfoAlbum = (info != null) ? info.album : trackItem.album;
                        trackInfoYear = (info != null) ? info.year : trackItem.year;

                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };

                // Asset paths are the URI, prefixed with the playlist folder and a slash when the
                // folder is non-empty. For example, folder "music" and URI "a.mp3" open
                // "music/a.mp3".
                if (trackItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try
                    {
                        String trackUri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + trackUri : trackUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that can't be opened still gets a dialog, with the title and
                        // description only.
                        e.printStackTrace();

                        trackInfoTask = null;

                        pendingTrackItem = null;

                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(TRACK_INFO_LOADING_DIALOG_ID);

                                    fillShoutcastInfo(trackItem, null);

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track has its tags read from its URI; the listener shows the result.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }

            // Nothing is pending, for example after a cancel, so the loading dialog is removed on
            // the next loop turn.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        // A null URL always reads as not new.
        boolean isNewHtml = (url != null) && !url.equals(lastHtml);

        return isNewHtml;
    }

    void playTrack(int index)
    {
        // Sets our current index. Then, when the adapter has an item at that index and a service
        // is known, it hands our playlist to the service and starts playing it. If the player is
        // not bound, the same intent binds it and the connection callback refreshes the UI.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem designatedTrack = (listAdapter != null) ? (AudioItem)listAdapter.getItem(index) : null;

        if ((designatedTrack != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so the title view is looked up again on the next update.
            trackTitleView = null;

            // A play started while unbound still runs through startService; the bind only restores
            // the connection.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner again once the delayed ad load is ready.
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adMobLayout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, coming back syncs with the manager. An EXPANDED status starts
        // another expansion, a SAVED status reloads a file up to 24 hours old, and other statuses
        // are left alone.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio437287_PlaylistManager.getStatus(this);

            if (status != PlaylistStatus.EXPANDED)
            {
                if (status == PlaylistStatus.SAVED)
                {
                    long maxOldMillis = 86400000L;

                    loadPlaylist(maxOldMillis);
                }
            }
            else
            {
                expandPlaylist();
            }
        }
    }
}
