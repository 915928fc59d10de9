/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar), and drives playback by sending intents to AudioService, which
 * it also binds to so it can read the playback state. The playlist is either built from resource
 * arrays right away or loaded and expanded by Audio437300_PlaylistManager, whose broadcasts hand
 * the result back through PlaylistManagerReceiver; the adapter and the service's playlist are then
 * brought into line. Both services are bound in onStart and unbound in onStop, together with three
 * local broadcast receivers, and AudioServiceReceiver updates the controls as the state changes. A
 * per-track context menu offers track info dialogs, sharing, caching actions, and setting a track
 * as ringtone, notification or alarm sound after write-settings and storage permission steps.
 * Shuffle and repeat modes are persisted in SharedPreferences and read back from there whenever
 * they are needed.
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
 * The Activity that shows an audio playlist and its player controls.
 */
public class Audio437300 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Brings the cache state of the playlist's items in line with the cache
     * files and the AudioService's current track.
     */
    final class PlaylistCacheTask extends AsyncTask
    {

        /**
         * Owning activity whose playlist, cacheService, audioService and recyclerView the task
         * reads from its worker thread; every callback dereferences it, so it has to be assigned
         * before execute is called.
         */
        Audio437300 activity;
        /**
         * Runs on the UI thread with the Boolean built by doInBackground. The list is redrawn only
         * when that pass changed at least one cache entry and the task was not cancelled, so a
         * task cancelled in onStop does not touch the views.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean)result;
            if( !isCancelled() && changed )
            {
                if( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled( )
        {
        }

        /**
         * Walks every playlist item that has a cache entry and makes the entry's downloaded flag
         * agree with whether its file really exists. When AudioService is bound it also starts
         * queued downloads, marks stale PLAYING or STREAMING entries as STOPPED, and stamps the
         * service's current item as STREAMING, PLAYING or PAUSED. Without the service only the
         * file checks run. Returns whether anything was changed so onPostExecute knows whether to
         * redraw.
         */
        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean changed = false;
            // Nothing is checked until both the playlist and the bound cache service exist; in
            // that case the task returns false and the list is left alone.
            if( activity.playlist != null
                    && activity.cacheService != null )
            {
                // When caching is turned off, every hasCachedFile test below is false, so each
                // entry flagged as downloaded has its flag cleared even if its file is still on
                // disk.
                boolean cacheEnabled = CachePreferences.isCacheEnabled( );
                // Holds the auto-download preference; when true, entries sitting in the QUEUED
                // state are handed to the cache service for download during this pass.
                boolean deleteHardwareQueue =
                        CachePreferences.isAutoDownloadEnabled( );
                if( activity.audioService != null )
                {
                    // Decides whether the service is playing this same list of tracks; only then
                    // can the service's current item be matched against these items.
                    boolean isSamePlaylist =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist( ) );
                    // With a different playlist the empty item stands in, so no item here is
                    // treated as the one the service is playing.
                    AudioItem currentServiceItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem( )
                            : AudioItem.empty( );
                    int count = activity.playlist.size( );
                    // The cancel flag is checked on each step, so cancelling in onStop stops the
                    // walk early; changes already written to the cache service stay in place.
                    for( int i = 0; i < count && !isCancelled( ); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;
                            // Whether this item is the one the service currently holds; it only
                            // counts together with isSamePlaylist further down.
                            boolean sameItem = item.isSameAs( currentServiceItem );
                            if( activity.cacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( uri );

                                // An entry flagged as downloaded is trusted only if caching is on,
                                // the entry names a non-empty file and that file exists under the
                                // cache path; otherwise the flag is cleared.
                                if( cacheItem.downloaded )
                                {
                                    // The conditions short-circuit left to right, so a null or
                                    // empty fileName is never passed to getCachePath and no File
                                    // is created for it.
                                    boolean hasCachedFile =
                                            cacheEnabled
                                                    && activity.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length( ) > 0
                                                    && ( new File( activity.cacheService.getCachePath( cacheItem.fileName ) ) ).exists( );
                                    if( !hasCachedFile )
                                    {
                                        activity.cacheService.setItemFlag( uri,
                                                false );
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // The opposite mismatch: the flag is clear but the state says
                                    // DOWNLOADED. A present file restores the flag; a missing one
                                    // sets the state back to NONE. Either way the list needs a
                                    // redraw.
                                    if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        boolean hasCachedFile =
                                                cacheEnabled
                                                        && activity.cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length( ) > 0
                                                        && ( new File( activity.cacheService.getCachePath( cacheItem.fileName ) ) ).exists( );
                                        if( hasCachedFile )
                                        {
                                            activity.cacheService.setItemFlag( uri, true );
                                        } else
                                        {
                                            activity.cacheService.setItemStatus( uri,
                                                            CacheItem.CacheState.NONE );
                                        }
                                        changed = true;
                                    }
                                }

                                // The auto-download and stale-playback decisions below both use
                                // the state held on the cacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is started only for cacheable items that are not
                                // live streams, because a live stream has no finite file to store.
                                if( deleteHardwareQueue && state == CacheItem.CacheState.QUEUED )
                                {
                                    if( item.isCacheable( ) && !item.type.isLiveStream( ) )
                                    {
                                        activity.cacheService.download( item.uri );
                                    }
                                }
                                else if( state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING )
                                {
                                    //  If the playlist is different, or the item isn't the current one
                                    if( !isSamePlaylist || !sameItem )
                                    {
                                        // An entry still marked as playing or streaming that the
                                        // service is no longer playing is set to STOPPED, so the
                                        // list does not show two tracks as active.
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }
                            //  If the item is in the same playlist and is the current item,
                            //  set the state to playing, streaming, or paused
                            if( isSamePlaylist && sameItem )
                            {
                                // Runs for the service's current item even when it has no cache
                                // entry. Playing maps to STREAMING or PLAYING depending on the
                                // service's streaming flag; paused maps to PAUSED; a stopped
                                // current item is left untouched.
                                if( activity.audioService.isPlaying( ) )
                                {
                                    if( activity.audioService.isStreaming( ) )
                                    {
                                        activity.cacheService.setItemStatus( uri,
                                                CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING );
                                    }
                                    changed = true;

                                }
                                else if( activity.audioService.isPaused( ) )
                                {
                                    activity.cacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without AudioService there is no current item to compare with, so only the
                    // downloaded-flag and file checks from the branch above are repeated.
                    int count = activity.playlist.size( );
                    for( int i = 0; i < count && !isCancelled( ); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;
                            if( activity.cacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
                                if( cacheItem.downloaded )
                                {
                                    boolean hasCachedFile =
                                            cacheEnabled
                                                    && activity.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length( ) > 0
                                                    && ( new File( activity.cacheService.getCachePath( cacheItem.fileName ) ) ).exists( );
                                    if( !hasCachedFile )
                                    {
                                        activity.cacheService.setItemFlag( uri,
                                                false );
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        boolean hasCachedFile =
                                                cacheEnabled
                                                        && activity.cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length( ) > 0
                                                        && ( new File( activity.cacheService.getCachePath( cacheItem.fileName ) ) ).exists( );
                                        if( hasCachedFile )
                                        {
                                            activity.cacheService.setItemFlag( uri,
                                                    true );
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus( uri,
                                                    CacheItem.CacheState.NONE );
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can cast the untyped AsyncTask result back to Boolean.
            return Boolean.valueOf( changed );
        }
    }

    /**
     * The dialog ID for displaying track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The dialog ID for displaying track info is still being downloaded
     */
    private static final int DIALOG_TRACK_INFO_DOWNLOADING = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker( );
    /**
     * Stays at -1 until onCreate resolves it through AppNameResolver.resolveId; it is later passed
     * to AppNameResolver.getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * The requested sound type (context menu group 1 ringtone, 2 notification, 3 alarm), which is
     * also used as the permission request code; -1 means no request is in progress. Every outcome
     * of the permission flow resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist index that the pending ringtone request refers to, or -1; it is read back in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Registered in onStart and unregistered in onStop; null whenever it is not registered, which
     * is how onStart knows to create and register it again.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that a reconcile pass does not outlive the visible
     * activity.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied after the
     * dialog is laid out; reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by the info callbacks before DIALOG_TRACK_INFO is shown
     * and are saved in the instance state, so the dialog can be rebuilt with the same content
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The AudioItem currently having track info requested.
     */
    AudioItem pendingItem;

    /**
     * The task that retrieves track info.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against an item's uri by isNotLastBadHtml; when equal, the live-stream metadata
     * fetch is skipped and a dialog with the title and description alone is shown. It is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the PlaylistManager to load or expand them; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Whether the first track should be played once the playlist and the
     * AudioService are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    /**
     * The RecyclerView for the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * The LinearLayoutManager used by the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the options menu keeps it, or null; startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it once the item is created. It is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; it is saved in the instance state and makes
     * onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It can be replaced by a resource-built list, by a list loaded
     * or expanded by the PlaylistManager, or by the service's own list when both hold the same
     * tracks.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheServiceHolder pendingCacheBinding;

    /**
     * The control views are looked up lazily and cached; onStop sets seekBar and trackTitleView to
     * null so that they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color last applied to the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing; several places
     * compare it with the no_track string to decide whether a title is already shown. It is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Colors for the active controls and the inactive indicators; applyToolbarColors replaces
     * these starting values as soon as onCreate runs.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set when the binding connects and cleared in onDestroy; every use is guarded by a null check
     * or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound tracks a live binding and serviceStarting a bind that is in flight, so onStart
     * and playTrackAtIndex do not bind twice; both are reset when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The cache service while bound, or null; onStop clears it after unbinding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;

    private boolean showShareAction = true;

    /**
     * Toggled by each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkState = false;

    /**
     * Created during construction on the main thread, so posted runnables run there; it is used to
     * show dialogs from the info callbacks.
     */
    private final Handler handler = new Handler( );
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
     * at most once, by onServiceConnected or setupRecyclerAdapter, whichever finds both the
     * playlist and the service first.
     */
    private int autoPlayIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The connection that manages the AudioService.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection( )
            {
                // Caches the service from the binder, sets up the seek bar, starts blinking if our
                // playlist is paused, then reconciles playlists. If the service holds the same
                // tracks, its playlist object is adopted so the current index and state shown here
                // match; if it holds no tracks, it is given ours; if it holds different tracks,
                // neither list is changed. Finally a pending autoplay runs and the indicators are
                // redrawn from the stored modes.
                @Override
                public final void onServiceConnected( ComponentName name,
                                                      IBinder binder )
                {
                    // The following null checks cover the case where get() yields no service
                    // object.
                    audioService = (AudioService)( (ServiceBinder)binder ).serviceRef.get( );
                    serviceBound = true;

                    setupSeekBar( );
                    if( audioService != null
                            && isPlayingCurrentPlaylist( )
                            && audioService.getPlaybackState( ) ==
                            AudioService.PlaybackState.Paused )
                    {
                        if( blinker != null )
                        {
                            blinker.start( );
                        }
                    }

                    //  If we have a playlist and the audio service exists
                    if( playlist != null && audioService != null )
                    {
                        //  Get the audio service's playlist
                        Playlist servicePlaylist =
                                audioService.getPlaylist( );
                        //  If the audio service has tracks
                        if( servicePlaylist != null
                                && servicePlaylist.size( ) != 0 )
                        {
                            //  If our playlist has the same tracks
                            if( playlist.isSamePlaylist( servicePlaylist ) )
                            {
                                //  Start at the first track
                                playlist = servicePlaylist;
                                // Reached only when both lists hold the same tracks; startIndex 0
                                // and autoplay off let the service prepare the list without
                                // starting playback on its own.
                                audioService.startIndex = 0;

                                //  Set the service to prepare but not start
                                //  playback
                                audioService.setAutoPlay( false );

                                // Tell the list to reflect changes...
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if( adapter != null )
                                {
                                    adapter.setPlaylist( servicePlaylist );
                                }
                            }
                        }
                        else
                        {
                            //  Set the audio service to use our playlist
                            audioService.setPlaylist( playlist );

                            //  Start at the first track
                            audioService.startIndex = 0;

                            //  Set the service to prepare but not start
                            //  playback
                            audioService.setAutoPlay( false );
                        }
                        // An explicit index from the launching intent wins over a pending autoplay
                        // of track 0; both are cleared so autoplay happens only once. If the
                        // playlist is still loading, this block is skipped and
                        // setupRecyclerAdapter performs the autoplay later.
                        if( autoPlayIndex >= 0 )
                        {
                            playTrackAtIndex( autoPlayIndex );
                            autoPlayIndex = -1;
                            autoPlayPending = false;
                        }
                        else if( autoPlayPending )
                        {
                            playTrackAtIndex( 0 );
                            autoPlayPending = false;
                        }
                    }

                    // Indicators are drawn from the modes stored in preferences, not from the
                    // service's own modes.
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );
                }

                // Only the bound flag is reset; the audioService reference stays until onDestroy
                // clears it.
                @Override
                public final void onServiceDisconnected( ComponentName name )
                {
                    serviceBound = false;
                }
            };

    /**
     * The connection that manages the AudioCacheService.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection( )
            {
                // Caches the cache service, selects "audio_cache.dat" as its current file and then
                // merges "Audio437300_cache.dat" into it; the merge call runs on every connection.
                @Override
                public final void onServiceConnected( ComponentName name,
                                                      IBinder binder )
                {
                    cacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceRef.get( );
                    cacheBound = true;

                    cacheService.setCurrentFile( "audio_cache.dat" );
                    cacheService.mergeAndDelete( "Audio437300_cache.dat" );
                }

                @Override
                public final void onServiceDisconnected( ComponentName name )
                {
                    cacheBound = false;
                    // A new binding has to be made before any pending cache binding can apply
                    // again.
                    pendingCacheBinding = null;
                }
            };

    /**
     * Runs on each tick of the timer started while playback is paused, flipping the current-time
     * text between visible and invisible; resetTimeBlink and onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable( )
            {
                @Override
                public final void run( )
                {
                    if( currentTimeView != null )
                    {
                        currentTimeView.setVisibility(
                                blinkState ? View.VISIBLE : View.INVISIBLE );
                        blinkState = !blinkState;
                    }
                }
            } );

    /**
     * Refreshes the seek bar and current time from the service once, then reposts itself one
     * second later only while the service is still playing, so the loop ends by itself on pause or
     * stop. setupSeekBar starts the first run.
     */
    private Runnable seekUpdater =
            new Runnable( )
            {
                @Override
                public final void run( )
                {
                    if( audioService != null )
                    {
                        if( seekBar != null )
                        {
                            int position = audioService.getPosition( );
                            // A position of -1 marks an ended track. ProgressBar clamps
                            // setProgress(-1) to its minimum, and the time text is reset to 0:00.
                            if( position != -1 )
                            {
                                seekBar.setProgress( position );
                                setCurrentTimeText(
                                        TimeFormatter.format( position ) );
                            }
                            //  If the track has ended, reset the position
                            else
                            {
                                seekBar.setProgress( position );
                                setCurrentTimeText( "0:00" );
                            }

                            //  If the audio is still playing
                            if( audioService.isPlaying( ) )
                            {
                                //  Ask for another update in a second
                                seekBar.postDelayed( seekUpdater, 1000L );
                            }
                        }
                    }
                }
            };

    /**
     * Formats an item for sharing: the title, then artist, album and year in parentheses joined by
     * ", " and skipping empty parts, then the uri when the item is shareable; an item without a
     * title yields its uri alone. The result is wrapped in the listening_to string, so a null item
     * still gives that string with an empty argument. For example, title "Song", artist "A", album
     * "B", with no year and not shareable, gives "Song (A, B)".
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlaying = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length( ) > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length( ) > 0;
                boolean hasAlbum = album != null && album.length( ) > 0;
                boolean hasYear = year != null && year.length( ) > 0;
                if( hasArtist || hasAlbum || hasYear )
                {
                    // The parentheses are added only when at least one of artist, album or year is
                    // non-empty; a title without any of them is used as is.
                    title += " (";
                    if( hasArtist )
                    {
                        title += artist;
                        if( hasAlbum )
                        {
                            title += ", " + album;
                        }
                        if( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if( hasAlbum )
                        {
                            title += album;
                            if( hasYear )
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if( hasYear )
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                nowPlaying = title;
                // The uri is appended only on the titled path; an untitled item already uses its
                // uri as the whole text.
                if( item.isShareable() )
                {
                    if( nowPlaying.length() > 0 )
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 )
                {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString( R.string.listening_to, nowPlaying );
        return nowPlaying;
    }

    /**
     * Records the request, then makes sure external storage may be written before a track is set
     * as a sound. Without permission it either shows a rationale dialog or asks at once, using the
     * type (1 to 3) as request code so that onRequestPermissionsResult can choose the sound kind.
     * With permission already granted it acts at once and clears the pending values.
     */
    private void requestStoragePermissionForRingtone( int type, int track )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // The rationale dialog's OK button asks for the permission with the stored type as
                // request code; Cancel, any other button and a cancelled dialog all clear the
                // pending request.
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener( )
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions( Audio437300.this,
                                        new String[]
                                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType );
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;

                        }
                    }
                }, new DialogInterface.OnCancelListener( )
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                } );
            }
            else
            {
                // The request code is the type, matching cases 1, 2 and 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this,
                        new String[]
                                { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
        } else
        {
            //  The type is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (type) {
                case 1:
                    // Types 1 to 3 map to the RingtoneManager constants; any other value falls
                    // through, and the pending values are cleared either way.
                    setAsRingtoneOrSound( track, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAsRingtoneOrSound(track,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast is created on first
     * use and its text replaced, so a fast second message replaces the first instead of waiting
     * behind it.
     */
    private void showToast( String message )
    {
        if( message != null && message.length( ) > 0 )
        {
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null )
            {
                toast.setText( message );
                toast.show( );
            }
        }
    }

    /**
     * Shows one of play and pause and hides the other. A playing state is treated as not playing
     * when the service's playlist is not ours, so playback of another list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean keepPlaying = playing;

        if( keepPlaying && !isPlayingCurrentPlaylist( ) )
        {
            keepPlaying = false;
        }

        if( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setVisibility( keepPlaying ? View.GONE : View.VISIBLE );
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setVisibility( keepPlaying ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Records the text in statusText even when the view is missing, because later code compares
     * statusText with the no_track string.
     */
    private void setTrackTitle( String message )
    {
        statusText = message;
        if( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if( trackTitleView != null )
        {
            trackTitleView.setText( message );
        }
    }

    private void setCurrentTimeText( String message )
    {
        if( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if( currentTimeView != null )
        {
            currentTimeView.setText( message );
        }
    }

    private void setTotalTimeText( String message )
    {
        if( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if( totalTimeView != null )
        {
            totalTimeView.setText( message );
        }
    }

    /**
     * Picks the color for active controls and a dimmer color for the shuffle and repeat
     * indicators. A color of -1 means "use the toolbar theme's text color"; if the theme attribute
     * is also missing, the previous primaryColor is kept. The inactive color is derived from the
     * primary color through the theme, or equals it when there is no theme. For example, a call
     * with -1 and no toolbar theme leaves both the starting values in place.
     */
    private void applyToolbarColors( int color )
    {
        if( color != -1 )
        {
            primaryColor = color;
        }
        else
        {
            int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if( theme != 0 )
            {
                primaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemeStyle( this, theme ) );
            }
        }
        // The secondary color starts equal to the primary one so that it still has a value when
        // the theme lookup below finds nothing.
        secondaryColor = primaryColor;


        int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if( theme != 0 )
        {
            secondaryColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemeStyle( this, theme ), primaryColor );
        }

        ImageView play = (ImageView)findViewById( R.id.play );
        if( play != null )
        {
            play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView)findViewById( R.id.pause );
        if( pause != null )
        {
            pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitle = (TextView)findViewById( R.id.track_title );
        if( trackTitle != null )
        {
            trackTitle.setTextColor( primaryColor );
        }
        TextView currentTime = (TextView)findViewById( R.id.time_current );
        if( currentTime != null )
        {
            currentTime.setTextColor( primaryColor );
        }
        ImageView prev = (ImageView)findViewById( R.id.prev );
        if( prev != null )
        {
            prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView)findViewById( R.id.next );
        if( next != null )
        {
            next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView indicatorShuffle = (ImageView)findViewById( R.id.indicator_shuffle );
        if( indicatorShuffle != null )
        {
            indicatorShuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView indicatorRepeat = (ImageView)findViewById( R.id.indicator_repeat );
        if( indicatorRepeat != null )
        {
            indicatorRepeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalTime = (TextView)findViewById( R.id.time_total );
        if( totalTime != null )
        {
            totalTime.setTextColor( primaryColor );
        }
    }

    /**
     * Shows the given shuffle mode on the shuffle indicator.
     *
     * @param mode The current shuffle mode.
     */
    private void updateShuffleIndicator(
            Playlist.ShuffleMode mode )
    {
        // SHUFFLE tints the indicator with the active color and keeps the current drawable;
        // SEQUENTIAL and any other mode reset the shuffle icon and tint it with the inactive
        // color.
        ImageButton indicatorShuffle =
                (ImageButton)findViewById( R.id.indicator_shuffle );
        if( indicatorShuffle != null )
        {
            switch( mode )
            {
                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(
                            getResources( )
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp ) );
                    indicatorShuffle.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;

                case SHUFFLE:
                {
                    indicatorShuffle.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;

                default:
                {
                    indicatorShuffle.setImageDrawable(
                            getResources( )
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp ) );
                    indicatorShuffle.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;
            }
        }
    }


    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, redraws the indicator,
     * persists the mode under "PLAYLIST_MODE" and shows the message when it is non-empty.
     * Switching to SHUFFLE reorders our list; the service's list is reshuffled only when our list
     * is missing or its order differs after that, so a shared list is not shuffled twice.
     */
    private void setPlaylistMode( final Playlist.ShuffleMode mode,
                                   final String message )
    {
        if( playlist != null )
        {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist( )
                : null;
        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // If the playlist is null or has
                // different tracks, reshuffle
                if( playlist == null
                        || !servicePlaylist.hasSameOrder( playlist ) )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        // commit writes synchronously, so getShuffleMode reads the new mode right after this call.
        SharedPreferences prefs = getPreferences( );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit( );
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name( ) );
                editor.commit( );
            }
        }

        if( message != null )
        {
            if( message.length() > 0 )
            {
                showToast( message );
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the active color; other modes look like OFF.
     */
    private void updateRepeatIndicator(
            Playlist.RepeatMode mode )
    {
        ImageView indicatorRepeat =
                (ImageView)findViewById( R.id.indicator_repeat );
        if( indicatorRepeat != null )
        {
            switch( mode )
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(
                            getResources( ).getDrawable(
                                    R.drawable.ic_repeat_black_24dp ) );
                    indicatorRepeat.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;

                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(
                            getResources( ).getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp ) );
                    indicatorRepeat.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;

                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(
                            getResources( ).getDrawable(
                                    R.drawable.ic_repeat_black_24dp ) );
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary ) );
                    indicatorRepeat.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;

                default:
                {
                    indicatorRepeat.setImageDrawable(
                            getResources( ).getDrawable(
                                    R.drawable.ic_repeat_black_24dp ) );
                    indicatorRepeat.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN );
                }
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to our playlist, redraws the indicator,
     * persists the mode under "REPEAT_MODE" and shows the message when it is non-empty. The
     * options menu passes null so that no toast appears.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode,
                                 final String message )

    {
        if( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }
        if( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPreferences( );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit( );
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name( ) );
                editor.commit( );
            }
        }

        if( message != null )
        {
            if( message.length() > 0 )
            {
                showToast( message );
            }
        }
    }

    /**
     * Sets current play index, hands the playlist to the audio service and
     * asks it to play that track.
     *
     * @param index Current play index.
     */
    private void playTrackAtIndex( int index )
    {
        //  Set the track index
        if( playlist != null )
        {
            // The index is recorded even when the service is not bound, so the list highlights the
            // chosen row; playback itself starts only on the branch below.
            playlist.setCurrentIndex( index );
        }
        // The track comes from the adapter, so recyclerView must be set (onCreate does this). When
        // there is no track at that index or no service, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter( );
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
        if( track != null && audioService != null )
        {
            // The whole playlist is handed over with startIndex 0 and autoplay off; the play
            // intent's TRACK_INDEX extra is what selects the track to start.
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            //  Intent to start/resume playback
            Intent intent = new Intent( audioService.getPlayAction( ),
                    null, this, audioService.getClass( ) );
            intent.putExtra(
                    "com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                    index );
            // Starting the service as well as binding keeps it running after this activity unbinds
            // in onStop.
            startService( intent );

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // While unbound, the intent is also used to bind, and onServiceConnected sets up the
            // seek bar; when bound, the seek bar is set up directly for the new track.
            if( !serviceBound )
            {
                serviceStarting = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                setupSeekBar( );
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the
     * "listIndex" saved by savePlaybackState, then runs a pending autoplay. Autoplay starts a
     * track only when the service is stopped, or paused on another list, so a list the user is
     * already playing or has paused is not restarted. The pending values are cleared either way.
     */
    private void setupRecyclerAdapter( )
    {
        if( recyclerView != null )
        {
            if( recyclerView.getAdapter( ) == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio437300 ) );
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter( );
                if( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            // This is the Activity's own preference file, not the named file returned by the
            // no-argument getPreferences helper; savePlaybackState writes to the same file.
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                int scrollPosition = prefs.getInt( "listIndex", 0 );
                if( layoutManager != null )
                {
                    layoutManager.scrollToPosition( scrollPosition );
                }
            }

            //  If we have a playlist and the audio service exists
            if( playlist != null && audioService != null )
            {
                //  If we have a valid index to play
                if( autoPlayIndex >= 0 )
                {
                    // A paused service counts as free only when it holds a different list; a
                    // paused copy of this list keeps its position.
                    boolean samePlaylist =
                            playlist.isSamePlaylist( audioService.getPlaylist( ) );
                    if( audioService.isStopped( ) ||
                            (
                                    audioService.isPaused( ) &&
                                            !samePlaylist
                            )
                            )
                    {
                        //  Play the track at this index
                        playTrackAtIndex( autoPlayIndex );
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                //  Otherwise, if autoplay is pending
                else if( autoPlayPending )
                {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist( ) );
                    if( audioService.isStopped( ) ||
                            (
                                    audioService.isPaused( ) &&
                                            !samePlaylist
                            )
                            )
                    {
                        playTrackAtIndex( 0 );
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager service to build the full playlist from the track resources and to
     * save it afterwards. The expander with the current shuffle and repeat modes is handed over
     * through the static setCurrentPlaylist before the intent is sent, and the refresh spinner
     * starts; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist( )
    {
        //  Intent to expand the playlist
        Intent intent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.action.EXPAND",
                null, getApplicationContext( ),
                Audio437300_PlaylistManager.class );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander( this );
        expander.storageKey =
                "Audio437300/playlist_862328_245788_437300";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode( );
        expander.repeatMode = getRepeatMode( );
        expander.playlistId = getClass( ).getName( );

        Audio437300_PlaylistManager.setCurrentPlaylist( expander.build( ) );

        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437300_track_files );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437300_track_titles );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437300_track_descriptions );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437300_track_types );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437300_playlist.json" );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );

        startService( intent );
        startRefreshSpinner( );
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file, accepting it only if it is no
     * older than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter starts an expansion. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylistService( long maxAge )
    {
        Intent intent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.action.LOAD",
                null, this, Audio437300_PlaylistManager.class );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437300_playlist.json" );
        //  Highest allowed age
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge );

        startService( intent );
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write it
     * to the same file that loadPlaylistService reads.
     */
    private void savePlaylist( )
    {
        //  Intent to save the playlist
        Intent intent = new Intent(
                "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.action.SAVE",
                null, this, Audio437300_PlaylistManager.class );
        intent.putExtra(
                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME",
                "Audio437300_playlist.json" );
        Audio437300_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * Hands a freshly loaded playlist to the AudioService, keeping the
     * service's current track selected when both lists hold the same tracks.
     */
    private void syncServicePlaylist( Playlist loadedPlaylist )
    {
        // Nothing happens without a bound service or a loaded list. When the service holds no list
        // it simply gets the loaded one. When it holds a list that is not equal to ours but has
        // different tracks, the method returns without touching the service. Otherwise the loaded
        // list gets the service's current index and playback state before being handed over.
        if( audioService != null && loadedPlaylist != null )
        {
            //  Get the audio service's playlist
            Playlist servicePlaylist =
                    audioService.getPlaylist( );
            if( servicePlaylist != null )
            {
                Playlist.prepare( );

                if( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if( !servicePlaylist.isSamePlaylist( loadedPlaylist ) )
                    {
                        return;
                    }
                    //  Set the loaded playlist's current index so
                    //  that the seek bar won't get reset
                    int newIndex = servicePlaylist.getCurrentIndex( );
                    //  If the index is bad or the items don't
                    //  match
                    if(
                            newIndex == -1
                            ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(
                                            newIndex ),
                                    audioService.getCurrentItem( ) )
                            )
                    {
                        // When the service's index is -1 or no longer points at its current item,
                        // the current item is looked up in the loaded list, first by item and then
                        // by uri. For example, a current item found at index 5 of the loaded list
                        // gives newIndex 5; one found nowhere gives -1, and the loaded list's
                        // index is left as is.
                        AudioItem currentItem =
                                audioService.getCurrentItem( );
                        if( currentItem != null )
                        {
                            newIndex = loadedPlaylist.indexOf(
                                    currentItem );
                            if( newIndex == -1 )
                            {
                                newIndex = loadedPlaylist.indexOfUri(
                                        currentItem.uri );
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    if( loadedPlaylist.isValidIndex( newIndex ) )
                    {
                        loadedPlaylist.setCurrentIndex( newIndex );
                    }
                }
                // Copying the playback state lets list rows and controls reflect what the service
                // is doing after the swap.
                loadedPlaylist.playbackState =
                        audioService.getPlaybackState( );
            }
            audioService.setPlaylist( loadedPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the track info fields from a stream's SHOUTcast metadata.
     */
    private void setShoutcastTrackInfo( AudioItem item, TrackMetadata metadata )
    {
        // Builds the dialog fields for a live stream. Only a real metadata object (not the shared
        // empty instance) adds the current song under the station title, separated by a blank
        // line, plus a five-line summary: online state, current and unique listeners, peak
        // listeners, maximum listeners and bitrate. Artist, album and year are cleared because
        // streams have none here.
        String shoutcastText;
        if( metadata != null && metadata != TrackMetadata.empty( ) )
        {
            String lineSeparator = System.getProperty( "line.separator" );
            trackInfoTitle = metadata.getSongTitle( ).length( ) > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle( )
                    : item.title;
            shoutcastText = new StringBuilder( )
                    .append( getString( metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_current_listeners,
                            Integer.valueOf( metadata.currentListeners ),
                            Integer.valueOf( metadata.uniqueListeners ) ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_peak_listeners,
                            Integer.valueOf( metadata.peakListeners ) ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_max_listeners,
                            Integer.valueOf( metadata.maxListeners ) ) ).append( lineSeparator )
                    .append( getString( R.string.metadata_bitrate,
                            Integer.valueOf( metadata.bitrate ) ) ).toString( );
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callable from a worker callback: it drops the pending fetch state at once and posts the
     * dialog switch to the main thread, where the progress dialog is removed and the info dialog
     * opened.
     */
    void showShoutcastTrackInfo( final AudioItem item,
                                 final TrackMetadata metadata )
    {
        pendingTask = null;
        pendingItem = null;
        if( handler != null )
        {
            handler.post( new Runnable( )
            {
                @Override
                public final void run( )
                {
                    removeDialog( DIALOG_TRACK_INFO_DOWNLOADING );
                    setShoutcastTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    isNotLastBadHtml( item.uri );
                }
            } );
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url returns false, so its
     * metadata is never fetched.
     */
    private boolean isNotLastBadHtml( String url )
    {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName( )
    {
        return "Audio".toLowerCase( ) + "_event";
    }


    /**
     * Each entry uses its group id as the action (6 track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound, 4 share) and the row position as its item id, which onContextItemSelected
     * reads back. Track info is offered only for a non-null item, and the ringtone entry only when
     * the device reports telephony.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu,
                                                int position )
    {
        if( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0,
                        R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title );
            }

            if( canSetRingtone )
            {
                if( hasTelephony( ) )
                {
                    menu.add( 1, position, 0,
                            R.string.audio_context_menu_ringtone );
                }
            }
            if( canSetNotificationSound )
            {
                menu.add( 2, position, 0,
                        R.string.audio_context_menu_notification_sound );
            }
            if( canSetAlarmSound )
            {
                menu.add( 3, position, 0,
                        R.string.audio_context_menu_alarm_sound );
            }
            if( canShare )
            {
                menu.add( 4, position, 0,
                        R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. Sound entries go
     * through the write-settings step first and then the storage step; share builds a text intent;
     * track info opens the progress dialog that starts the fetch. Groups 11 to 19 act on the cache
     * service or the audio service for that row. Handled groups return true; an id of -1 or an
     * unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        final int position = menuItem.getItemId( );
        if( position == -1 )
        {
            return super.onContextItemSelected( menuItem );
        }
        switch( menuItem.getGroupId( ) )
        {
            case 1:
            {
                if( canSetRingtone )
                {
                    // On Android M and newer the app must be allowed to change system settings
                    // before any sound can be assigned; when it may not, the settings screen is
                    // offered first and the flow continues in onActivityResult.
                    if( canWriteSettings( ) )
                    {
                        requestStoragePermissionForRingtone( 1, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, position );
                    }
                }
            }
            break;

            case 2:
            {
                if( canSetNotificationSound )
                {
                    if( canWriteSettings( ) )
                    {
                        requestStoragePermissionForRingtone( 2, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 2, position );
                    }
                }
            }
            break;

            case 3:
            {
                if( canSetAlarmSound )
                {
                    if( canWriteSettings( ) )
                    {
                        requestStoragePermissionForRingtone( 3, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, position );
                    }
                }
            }
            break;

            case 4:
            {
                if( canShare )
                {
                    Intent shareIntent = null;
                    if( playlist != null )
                    {
                        AudioItem item = playlist.getItem( position );
                        if( item != null )
                        {
                            // Share text comes from buildNowPlayingText, with a fallback to the
                            // app's name when that text is empty.
                            String nowPlaying = buildNowPlayingText( item );
                            if( nowPlaying.length( ) == 0 )
                            {
                                nowPlaying = getString(
                                        R.string.listening_to,
                                        AppNameResolver.getAppName( this, accentColor ) );
                            }
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        }
                        else
                        {
                            Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show( );
                        }
                    }
                    else
                    {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show( );
                    }

                    if( shareIntent != null )
                    {
                        startActivity( shareIntent );
                    }
                }
            }
            break;

            case 6:
            {
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( position );
                    if( item != null )
                    {
                        // The track info request is stored before showDialog, because
                        // onPrepareDialog reads pendingItem to start the fetch.
                        item.type.isLiveStream( );
                        //  Set the item to query, then show the progress dialog
                        //  that starts the query
                        pendingItem = item;
                        showDialog( DIALOG_TRACK_INFO_DOWNLOADING );
                    }
                }
            }
            break;

            case 11:
            {
                //  Download the track, then play it once it's cached
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( position );
                    if( item != null && item.isCacheable( ) && !item.type.isLiveStream( ) )
                    {
                        // A fresh request code keeps each track's PendingIntent separate;
                        // PendingIntents with the same code and an equal intent would otherwise be
                        // reused.
                        final int requestCode = IdGenerator.next( );
                        final Playlist trackGroup = playlist;
                        String trackTitle = item.title;

                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title, plus a PendingIntent that reloads the playlist file,
                        // so the service has what it needs to play this track once the download
                        // finishes.
                        Intent notificationIntent =
                                new Intent(
                                        "com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
                                        null, this,
                                        AudioService.class );
                        notificationIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                                position );
                        notificationIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
                                0 );
                        if( trackGroup != null )
                        {
                            notificationIntent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID",
                                    trackGroup.id );
                        }
                        notificationIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437300_PlaylistManager.getPrefix( ) );
                        //  If the item has a title
                        if( trackTitle != null && !trackTitle.isEmpty( ) )
                        {
                            //  Put the title in an extra
                            notificationIntent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.TITLE",
                                    trackTitle );
                        }

                        //  Create intents for data load service and broadcast handler
                        Intent loadService = Audio437300_PlaylistManager.createLoadIntent(
                                this, "Audio437300_playlist.json" );
                        notificationIntent.putExtra(
                                "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next( ), loadService, 0 ) );

                        PendingIntent playIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        notificationIntent,
                                        0 );
                        // With no PendingIntent the download is not started; the error toast is
                        // shown and the menu event still counts as handled.
                        if( playIntent == null )
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG )
                                    .show( );
                            return true;
                        }
                        //  Download, sending the play intent to be started when
                        //  the download completes
                        if( cacheService != null )
                        {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes through a DOWNLOAD intent carrying the uri, the
                            // autoplay flag and the play intent.
                            cacheService.download( item.uri, false, true, playIntent );
                        }
                        else
                        {
                            Intent intent = new Intent(
                                            "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext( ),
                                            AudioCacheService.class );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    item.uri );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
                                    true );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT",
                                    playIntent );

                            startService( intent );
                        }
                        buildEventName( );
                        getActivityTitleForAnalytics( );
                    }
                }
            }
            break;

            case 12:
            {
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( position );
                    // Downloads without playing, and only for cacheable items that are not live
                    // streams.
                    if( item != null && item.isCacheable( ) && !item.type.isLiveStream( ) )
                    {
                        if( cacheService != null )
                        {
                            cacheService.download( item.uri );
                        }
                        else
                        {
                            Intent intent =
                                    new Intent(
                                            "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext( ),
                                            AudioCacheService.class );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    item.uri );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY",
                                    false );

                            startService( intent );
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; with it unbound, nothing happens.
                if( playlist != null && cacheService != null )
                {
                    AudioItem item = playlist.getItem( position );
                    if( item != null )
                    {
                        cacheService.cancelDownload( item.uri );
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                playTrackAtIndex( position );
                buildEventName( );
                getActivityTitleForAnalytics( );
            }
            break;

            case 16:
            {
                // Pause and stop act only when the chosen row is the service's current track in
                // our playlist; other rows are ignored.
                if( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist( ) )
                        && playlist.isCurrentIndex( position ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    // Call audio service to pause
                    Intent intent = new Intent(
                            audioService.getPauseAction( ), null,
                            this, audioService.getClass( ) );
                    startService( intent );
                }
            }
            break;

            case 17:
            {
                if( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist( ) )
                        && playlist.isCurrentIndex( position ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    // Call audio service to stop
                    Intent intent = new Intent(
                            audioService.getStopAction( ), null,
                            this, audioService.getClass( ) );
                    startService( intent );
                }
            }
            break;

            case 18:
            {
                // For the track the service is playing, the playback is sought to 0 and the stored
                // progress reset; for any other row only the stored progress is reset, which needs
                // the cache service. The list is redrawn only when something changed.
                if( audioService != null && playlist != null )
                {
                    boolean handled = false;
                    if( playlist.isSamePlaylist( audioService.getPlaylist( ) )
                            && playlist.isCurrentIndex( position ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if( cacheService != null )
                        {
                            cacheService.setItemProgress(
                                    playlist.getUri( position ), 0 );
                        }
                        handled = true;
                    }
                    else if( cacheService != null )
                    {
                        cacheService.setItemProgress(
                                playlist.getUri( position ), 0 );
                        handled = true;
                    }

                    if( handled )
                    {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter( );
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged( );
                        }
                    }
                }
            }
            break;

            case 19:
            {
                if( playlist != null )
                {
                    AudioItem item = playlist.getItem( position );
                    if( item != null )
                    {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if( cacheService != null )
                        {
                            cacheService.deleteCachedFile( item.uri );
                        }
                        else
                        {
                            Intent intent =
                                    new Intent(
                                            "com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext( ),
                                            AudioCacheService.class );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI",
                                    item.uri );

                            startService( intent );
                        }
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected( menuItem );
            }
        }
        return true;
    }

    /**
     * Negative positions such as the adapter's "no position" value are ignored.
     */
    @Override
    public final void onItemClick( int position )
    {
        if( position >= 0 )
        {
            playTrackAtIndex( position );

            buildEventName( );
            getActivityTitleForAnalytics( );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics( )
    {
        return getString( R.string.Audio437300_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics( )
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor( )
    {
        return false;
    }

    /**
     * Class names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray( )
    {
        return getResources( ).getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled( )
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity( )
    {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, the storage step follows with the
     * stored type and track; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if( requestCode == 50 )
        {
            if( canWriteSettings( ) )
            {
                if( pendingPermissionType != -1 && pendingPermissionTrack != -1 )
                {
                    requestStoragePermissionForRingtone( pendingPermissionType, pendingPermissionTrack );
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed( )
    {
        super.onBackPressed( );
    }

    /**
     * Play gives the service our playlist and starts the current index (0 without a playlist).
     * Pause and stop go straight to the service. Previous and next go to the service only while it
     * plays our list; otherwise they just move our playlist's index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick( View view )
    {
        if( view == null )
        {
            return;
        }
        int id = view.getId( );
        if( id == R.id.play )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                Intent intent = new Intent( audioService.getPlayAction( ),
                        null, this, audioService.getClass( ) );
                intent.putExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex( ) : 0 );
                intent.putExtra(
                        "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
                        0 );
                startService( intent );
                buildEventName( );
                getActivityTitleForAnalytics( );
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction( ), null,
                        this, audioService.getClass( ) ) );
            }
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
            {
                startService( new Intent( audioService.getStopAction( ), null,
                        this, audioService.getClass( ) ) );
            }
        }
        else if( id == R.id.prev )
        {
            // When the service holds another list, only our own index moves, and no track starts.
            if( isPlayingCurrentPlaylist( ) )
            {
                startService( new Intent( audioService.getPrevAction( ), null,
                        this, audioService.getClass( ) ) );
            }
            else if( playlist != null )
            {
                playlist.previous( );
                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged( );
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show( );
            }
        }
        else if( id == R.id.next )
        {
            if( isPlayingCurrentPlaylist( ) )
            {
                startService( new Intent( audioService.getNextAction( ), null,
                        this, audioService.getClass( ) ) );
            }
            else if( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged( );
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show( );
            }
        }
        else if( id == R.id.indicator_shuffle )
        {
            // The toggle reads the stored mode, so it follows the last persisted choice.
            if( getShuffleMode( ) == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if( id == R.id.indicator_repeat )
        {
            switch( getRepeatMode( ) )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the controls bar and the list, restores saved dialog and refresh state, reads the
     * autoplay index from the launching intent, and picks the playlist source. When the manager is
     * not busy, an expandable playlist is loaded through the manager; otherwise the list is built
     * at once from resources and shown. While the manager is busy only the flags and spinner are
     * set, and its broadcast later delivers the playlist.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio437300_activity_title );
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            // The controls layout is inflated into the stub; if inflation yields nothing, the stub
            // is hidden.
            if( stub.inflate( ) == null )
            {
                stub.setVisibility( View.GONE );
            }
        }
        if( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prev = (ImageButton)findViewById( R.id.prev );
        if( prev != null )
        {
            prev.setOnClickListener( this );
        }
        ImageButton next = (ImageButton)findViewById( R.id.next );
        if( next != null )
        {
            next.setOnClickListener( this );
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
        if( indicatorShuffle != null )
        {
            indicatorShuffle.setOnClickListener( this );
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById( R.id.indicator_repeat );
        if( indicatorRepeat != null )
        {
            indicatorRepeat.setOnClickListener( this );
        }
        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        if( accentColor == -1 )
        {
            accentColor = AppNameResolver.resolveId( this );
        }
        boolean restoringTrackInfo;
        if( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            // An info fetch in progress at save time also counts as restoring, so the playlist
            // load below uses a zero max age.
            if( pendingItem != null )
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null )
            {
                setTrackTitle( statusText );
            }
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent( );
        if( intent != null && savedInstanceState == null )
        {
            // Autoplay is read only on first creation; after recreation the saved state is used
            // and the intent is not read again.
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;
        if( !Audio437300_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio437300_track_types,
                    R.array.Audio437300_track_files );
            if( playlistExpandable )
            {
                needRefresh = true;
                // 86400000 ms is 24 hours; while a track info dialog is shown or restored, 0 is
                // passed instead.
                loadPlaylistService( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.storageKey = "Audio437300/playlist_862328_245788_437300";
                // For a non-expandable playlist the list is built synchronously from the four
                // resource arrays with the stored modes, so the adapter can be set up at once.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources( this,
                        R.array.Audio437300_track_files,
                        R.array.Audio437300_track_titles,
                        R.array.Audio437300_track_descriptions,
                        R.array.Audio437300_track_types );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode( );
                resourceExpander.repeatMode = getRepeatMode( );
                resourceExpander.playlistId = getClass( ).getName( );
                playlist = resourceExpander.build( );
                setupRecyclerAdapter( );
            }
        }
        else
        {
            // The manager is already loading, so no new request is sent. The expandable flag is
            // recomputed only on first creation, since a restored instance has it from the bundle,
            // and the spinner shows if an expansion is running.
            if( savedInstanceState == null )
            {
                needRefresh = playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio437300_track_types,
                        R.array.Audio437300_track_files );
            }
            if( Audio437300_PlaylistManager.isExpanding( this ) )
            {
                startRefreshSpinner( );
            }
        }
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
        Display defaultDisplay = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay( );
        if( defaultDisplay != null )
        {
            displayRotation = defaultDisplay.getRotation( );
        }
        // -1 selects the theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors( -1 );
    }

    /**
     * Builds the two managed dialogs. The track info dialog is an AlertDialog around an inflated
     * layout whose fields onPrepareDialog fills on each show; OK and cancel both clear
     * showingTrackInfo. The downloading dialog is an indeterminate progress dialog; cancelling it
     * cancels the running fetch and drops the request.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch( id )
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from( this )
                        .inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title ).setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( )
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener( )
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } ).create( );
            }
            // The case above returns, so it does not fall through into this one.
            case DIALOG_TRACK_INFO_DOWNLOADING:
            {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener( )
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        // The dialog is removed here only when a fetch is running; the pending
                        // task and item are cleared with it.
                        if( pendingTask != null )
                        {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog( DIALOG_TRACK_INFO_DOWNLOADING );
                        }
                    }
                } );
                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Pins the share item to the toolbar when sharing is on and removes it otherwise. The refresh
     * item is kept only for expandable playlists, and a spinner requested earlier is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater( );
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );
        if( showShareAction )
        {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        if( needRefresh )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if( refreshSpinning )
            {
                startRefreshSpinner( );
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad( )
    {
        super.onDelayedAdLoad( );
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Cancels any info fetch, clears the request and the service reference, and stops the blinker
     * so its timer does not keep running.
     */
    @Override
    protected void onDestroy( )
    {
        if( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop( );
        super.onDestroy( );
    }

    /**
     * Handles the options menu. Shuffle items change the mode but report false, so those items are
     * also passed to super. The repeat items need a playlist; without one they go to super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        switch( item.getItemId( ) )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show( );
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is rebuilt, so
                // setupRecyclerAdapter can return to it.
                savePlaybackState( );
                expandPlaylist( );
                buildEventName( );
                getActivityTitleForAnalytics( );
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // Uses the service's now-playing text while it has a track, skipping the no_track
                // placeholder and appending the uri of a shareable current item. Without a service
                // track it uses our playlist's current item. An empty result falls back to
                // "listening to" plus the app name.
                String nowPlaying = "";
                if( audioService != null && audioService.hasTrack( ) )
                {
                    String title = audioService.getNowPlayingText( );
                    if( title != null && title.length( ) > 0
                            && !title.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlaying = getString( R.string.listening_to, title );
                    }
                    AudioItem currentItem = audioService.getCurrentItem( );
                    if( currentItem != null && currentItem.isShareable( ) )
                    {
                        if( nowPlaying.length( ) > 0 )
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex( ) != -1 )
                {
                    nowPlaying = buildNowPlayingText( playlist.getCurrentItem( ) );
                }
                String shareText = nowPlaying.length( ) == 0
                        ? getString( R.string.listening_to,
                        AppNameResolver.getAppName( this, accentColor ) ) : nowPlaying;
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.stop:
                if( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction( ), null,
                            this, audioService.getClass( ) ) );
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if( !handled )
        {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }

    @Override
    protected void onPause( )
    {
        super.onPause( );
        // Saving here records the scroll position and playback state each time the activity leaves
        // the foreground.
        savePlaybackState( );
        retaining = false;
    }

    /**
     * For the track info dialog, fills each section from the trackInfo fields and hides any
     * section whose text is empty. For the downloading dialog, starts the fetch that fits
     * pendingItem: SHOUTcast metadata for live streams, asset file info for bundled assets, or
     * stream info for other uris. Each path ends by opening the info dialog; with no pending item,
     * only the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if( id == DIALOG_TRACK_INFO )
        {
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                if( titleText != null )
                {
                    // An empty or missing title is shown as the track_has_no_title text.
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length( ) > 0
                            ? trackInfoTitle
                            : getString( R.string.track_has_no_title ) );
                }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length( ) > 0 )
                {
                    if( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }
                    if( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length( ) > 0 )
                {
                    if( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }
                    if( albumText != null )
                    {
                        albumText.setVisibility( View.GONE );
                    }
                }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length( ) > 0 )
                {
                    if( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }
                    if( yearText != null )
                    {
                        yearText.setVisibility( View.GONE );
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length( ) > 0 )
                {
                    if( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if( shoutcastText != null )
                    {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length( ) > 0 )
                {
                    if( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        //  Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            scrollView.post( new Runnable( )
                            {
                                @Override
                                public final void run( )
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if( descriptionText != null )
                    {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if( id == DIALOG_TRACK_INFO_DOWNLOADING )
        {
            // The saved request may come from a restored instance, so a rotation during a fetch
            // starts a new fetch for the same item.
            final AudioItem item = this.pendingItem;
            if( item != null )
            {
                if( item.type.isLiveStream( ) )
                {
                    // A live stream whose uri matches lastBadHtml is not fetched again; the dialog
                    // opens with the title and description only.
                    if( isNotLastBadHtml( item.uri ) )
                    {
                        this.pendingItem = item;
                        // The listener also records a failing stream in lastBadHtml.
                        MetadataFetchTask task = new MetadataFetchTask( new ItemLoadCallback( this, item ) );
                        pendingTask = task;
                        task.execute( new String[]{ item.uri } );
                        return;
                    }
                    showShoutcastTrackInfo( item, TrackMetadata.empty( ) );
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and stream paths; a null info falls back to the item's own
                // title with empty artist, album and year.
                TrackInfoCallback listener = new TrackInfoCallback( )
                {
                    @Override
                    public void onTrackInfo( TrackInfo info )
                    {
                        pendingTask = null;
                        pendingItem = null;
                        // A null result still opens the dialog, showing only the title and description.
                        trackInfoTitle = info != null && info.title != null && info.title.length( ) > 0 ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        removeDialog( DIALOG_TRACK_INFO_DOWNLOADING );
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( DIALOG_TRACK_INFO );
                    }
                };
                if( item.isAsset( ) )
                {
                    AssetInfoTask task = new AssetInfoTask( listener );
                    pendingTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri; folder "music" and
                        // uri "a.mp3" give "music/a.mp3", while a null or empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the asset cannot be opened; the catch
                        // then shows what the item itself knows.
                        task.execute( new AssetFileDescriptor[]{ getAssets( ).openFd( path ) } );
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace( );
                        pendingTask = null;
                        this.pendingItem = null;
                        if( handler != null )
                        {
                            //  Show what the item itself knows
                            handler.post( new Runnable( )
                            {
                                @Override
                                public final void run( )
                                {
                                    removeDialog( DIALOG_TRACK_INFO_DOWNLOADING );
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( DIALOG_TRACK_INFO );
                                }
                            } );
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask( listener );
                pendingTask = task;
                task.execute( new String[]{ item.uri } );
                return;
            }
            // With no pending item, the progress dialog is closed from a posted runnable because
            // it is still being prepared.
            if( handler != null )
            {
                handler.post( new Runnable( )
                {
                    @Override
                    public final void run( )
                    {
                        removeDialog( DIALOG_TRACK_INFO_DOWNLOADING );
                    }
                } );
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu( );
            if( subMenu != null )
            {
                MenuItem checkedItem = subMenu.findItem( getShuffleMode( ) == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on );
                if( checkedItem != null )
                {
                    checkedItem.setChecked( true );
                }
            }
        }
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu( );
            if( subMenu != null )
            {
                int checkedId = R.id.repeat_mode_off;
                switch( getRepeatMode( ) )
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem( checkedId );
                if( checkedItem != null )
                {
                    checkedItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Request codes 1 to 3 are the sound types set by requestStoragePermissionForRingtone. A grant
     * applies the matching sound to pendingPermissionTrack; a denial does nothing. Other codes go
     * to super, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneOrSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneOrSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtoneOrSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, refreshes ads and resynchronises with the manager: an EXPANDED
     * status expands again, and a SAVED status reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart( )
    {
        super.onRestart( );
        if( playlistExpandable )
        {
            AdManager.refresh( );
            PlaylistStatus status = Audio437300_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist( );
                return;
            }
            if( status == PlaylistStatus.SAVED )
            {
                loadPlaylistService( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( )
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance( );
    }

    /**
     * Stores everything onCreate restores: the fetch in progress, lastBadHtml, the track info
     * fields and scroll, the refresh flags and the status text. The scroll offset is read from the
     * live dialog view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if( pendingItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY( );
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds the audio and cache services once per start, registers the three local receivers that
     * are not yet registered, and draws the seek bar. Before the audio binding connects,
     * setupSeekBar shows the idle "no track" state.
     */
    @Override
    protected void onStart( )
    {
        super.onStart( );
        playerType = PodcastPreferences.getPlayerType( this );
        // serviceStarting stops a second bind while the first connection is still pending.
        if( !serviceBound && !serviceStarting )
        {
            serviceStarting = true;
            Intent intent = new Intent( "com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            // The cache service is bound with the player and unbound with it in onStop.
            bindService( new Intent( "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this,
                    AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }
        if( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver( );
            if( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }
        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver( );
            if( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }
        if( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver( );
            if( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }
        setupSeekBar( );
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters the receivers, drops the cached title and seek bar views,
     * and stops the spinner. Every step is guarded, so a stop after a failed bind is harmless.
     */
    @Override
    protected void onStop( )
    {
        super.onStop( );
        if( playlistExpandable && !Audio437300_PlaylistManager.isSaving( this ) )
        {
            savePlaylist( );
        }
        if( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }
        if( serviceBound )
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceStarting = false;
        }
        if( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheService = null;
        }
        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner( );
    }

    /**
     * A background of -1 leaves the controls bar color as it is; the content color goes to
     * applyToolbarColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int contentColor )
    {
        if( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;

            LinearLayout audioControls =
                    (LinearLayout)findViewById( R.id.music_controls );
            if( audioControls != null )
            {
                audioControls.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarColors( contentColor );
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable( )
    {
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * The receiver that gets messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service holds a different playlist, so another
         * screen's playback does not change these controls. State changes update the title,
         * buttons, seek bar and blinker, then redraw the rows; position changes move the seek bar;
         * now-playing text replaces the title; errors show their message as the title.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );
            //  If it's not active, we don't care
            if( !isPlayingCurrentPlaylist( ) ) return;

            //  If the state changed
            if( "com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateText = intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.extra.STATE" );
                intent.getIntExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0 );

                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
                switch( AudioService.PlaybackState.valueOf( stateText ) )
                {
                    case Preparing:
                    {
                        if( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText( ) );
                        }
                        updatePlayPauseButtons( true );

                        resetTimeBlink( );
                        if( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                    }
                    break;

                    // Stopping resets the seek bar and time, shows the play button and clears the
                    // title, unless the title is already the no_track placeholder.
                    case Stopped:
                    {
                        if( seekBar == null )
                        {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );

                        resetTimeBlink( );
                        if( statusText != null &&
                                !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                    }
                    break;

                    case Playing:
                    {
                        // setupSeekBar reads the new duration and position and restarts the
                        // one-second updater.
                        setupSeekBar( );
                        updatePlayPauseButtons( true );
                        resetTimeBlink( );
                    }
                    break;

                    // While paused the blinker flashes the current time; resetTimeBlink stops it
                    // when playback resumes or stops.
                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        if( blinker != null )
                        {
                            blinker.start( );
                        }
                    }
                    break;

                    default:
                    break;
                }

                //  If the adapter exists
                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if( adapter != null )
                {
                    //  Notify it the state has changed
                    adapter.notifyDataSetChanged( );
                }
            }
            //  Otherwise, if the position changed
            else if( "com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Only a seek bar already looked up is moved; the position extra defaults to 0.
                if( seekBar != null )
                {
                    final int position = intent.getIntExtra(
                            "com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            //  Otherwise, if the now playing text changed
            else if( "com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText =
                        intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes the no_track placeholder; while the service is stopped and a
                // real title is shown, the text is blanked instead.
                if( nowPlayingText == null || nowPlayingText.length( ) == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if( audioService != null &&
                        audioService.getPlaybackState( ) ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else if( "com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if( "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE" );
                if( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }
    /**
     * The receiver that gets messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );
            if( !"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's answers. A loaded or expanded playlist replaces ours, keeps the
         * stored shuffle and repeat modes, is synchronised with the service and shown. A failed
         * load starts an expansion, and an expansion error stops the spinner; saves and other
         * errors are ignored.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            //  If the playlist loaded successfully
            if( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Whether the service was playing our list is decided before the playlist is
                // replaced, because the check compares with the old list. It can be true only with
                // a bound service, which makes the later audioService call safe.
                boolean sameAsServiceList = false;
                if( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    if( servicePlaylist == null )
                    {
                        sameAsServiceList = true;
                    }
                    else
                    {
                        sameAsServiceList =
                                servicePlaylist.isSamePlaylist(
                                        playlist );
                    }
                }

                // The stored modes are read first so the loaded list's own modes are overwritten
                // by the user's last choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode( );
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode( );
                //  Fetch the loaded playlist
                Playlist loadedPlaylist =
                        Audio437300_PlaylistManager.getCurrentPlaylist( );
                //  If the data is valid
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist( playlist );

                    //  Set up the recycler's adapter
                    setupRecyclerAdapter( );
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );

                    // Saving right after loading writes back the list with the stored modes and
                    // synchronised index.
                    savePlaylist( );

                    if( sameAsServiceList )
                    {
                        // When the service held no list or the same tracks, it is pointed at the
                        // new list object so both share one list.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    setupSeekBar( );

                    if( audioService != null &&
                            isPlayingCurrentPlaylist( ) &&
                            audioService.getPlaybackState( ) ==
                                    AudioService.PlaybackState.Paused )
                    {
                        if( blinker != null )
                        {
                            blinker.start( );
                        }
                    }
                }
            }
            //  Otherwise, if we couldn't load the playlist
            else if( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                //  Tell the playlist manager service to expand the playlist
                expandPlaylist( );
            }
            //  Otherwise, the playlist was expanded
            else if( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same steps as a load, except that nothing is saved here, since the expansion
                // intent asked the manager to save, and the spinner stops whether or not a list
                // arrived.
                boolean sameAsServiceList = false;
                if( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist( );
                    if( servicePlaylist == null )
                    {
                        sameAsServiceList = true;
                    }
                    else
                    {
                        sameAsServiceList =
                                servicePlaylist.isSamePlaylist(
                                        playlist );
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode( );
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode( );
                //  Fetch the expanded playlist
                Playlist loadedPlaylist =
                        Audio437300_PlaylistManager.getCurrentPlaylist( );
                //  If the data is valid
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist( playlist );

                    //  Set up the recycler's adapter
                    setupRecyclerAdapter( );
                    updateShuffleIndicator( getShuffleMode( ) );
                    updateRepeatIndicator( getRepeatMode( ) );

                    if( sameAsServiceList )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner( );
            }
            //  Otherwise, if the playlist was saved
            else if( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            //  Otherwise, if the manager service had an error
            else if( "com.bralara.lagu.malaysia.lengkap.Audio437300.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String code =
                        intent.getStringExtra(
                                "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS" );
                if( code != null )
                {
                    // valueOf needs the STATUS extra to be the exact name of a PlaylistStatus
                    // constant; only ERROR_EXPANDING has an effect.
                    switch( PlaylistStatus.valueOf( code ) )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                        break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner( );
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The receiver that gets messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }


    /**
     * Determines if the AudioService is playing the playlist we have set up.
     *
     * @return Whether the AudioService is playing the playlist.
     */
    private boolean isPlayingCurrentPlaylist( )
    {
        // True only when the service is bound, we have a playlist, and the service's list holds
        // the same tracks as ours.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist( ) );
    }

    @Override
    protected void setContentView( )
    {
        setContentView( R.layout.audio_main );
    }
    /**
     * Sets up the SeekBar and its time readouts.
     */
    private void setupSeekBar( )
    {
        //  Get the seek bar
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        //  If we have a seek bar
        if( seekBar != null )
        {
            // Without a bound service playing our list, the seek bar is disabled and reset, the
            // times read 0:00, the title shows no_track, the blinker stops and the rows redraw.
            // Otherwise the bar is enabled and filled from the service.
            if( audioService == null ||
                !isPlayingCurrentPlaylist( ) )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );

                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );

                setTrackTitle( getString( R.string.no_track ) );

                resetTimeBlink( );

                RecyclerView.Adapter adapter = recyclerView.getAdapter( );
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged( );
                }
            }
            else
            {
                seekBar.setEnabled( true );
                if( audioService.hasTrack( ) )
                {
                    // The seek bar's range is the track duration as reported by the service, so
                    // positions from the service and the bar share one unit.
                    int duration = audioService.getDuration( );
                    //  Set the seek bar's maximum to the duration
                    seekBar.setMax( duration );

                    // The service's text replaces the title only when nothing real is shown yet,
                    // so a title set by a broadcast is not overwritten.
                    if(
                            trackTitleView == null
                            ||
                            statusText == null
                            ||
                            statusText.equals( getString( R.string.no_track ) )
                            )
                    {
                        setTrackTitle( audioService.getNowPlayingText( ) );
                    }

                    int position = audioService.getPosition( );
                    if( position != -1 )
                    {
                        //  Set the seek bar's progress to the position
                        seekBar.setProgress( position );

                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    if( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    //  If the audio is still playing
                    if( audioService.isPlaying( ) )
                    {
                        //  Post a runnable to update the seek bar and time in
                        //  one second
                        seekBar.postDelayed( seekUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener( )
                        {
                            /**
                             * Changes the current position in the AudioService
                             * if the user dragged the seek bar AND it's the
                             * same playlist playing, otherwise sets the time
                             * text only.
                             *
                             * @param seekBar  The seek bar that generated the
                             *                 call.
                             * @param position The new position.
                             * @param user     True if the position came from
                             *                 user interaction.
                             */
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int position, boolean user )
                            {
                                //  If it was the user and the audioService
                                //  exists
                                if( user && audioService != null )
                                {
                                    // User drags seek only when the service is playing our list;
                                    // the time text follows the thumb either way.
                                    if( isPlayingCurrentPlaylist( ) )
                                    {
                                        //  Set the audioService's current
                                        //  position to the value chosen by
                                        //  the user
                                        audioService.seekTo( position );
                                    }
                                    setCurrentTimeText( TimeFormatter.format( position ) );
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar )
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar )
                            {
                            }
                        } );
                // The buttons reflect the service's playing state, which updatePlayPauseButtons
                // again limits to our list.
                updatePlayPauseButtons( audioService.isPlaying( ) );
            }
        }
    }

    /**
     * Resets the audio current time blink and leaves the time visible.
     */
    private void resetTimeBlink( )
    {
        // Has no effect until currentTimeView has been looked up by setCurrentTimeText.
        if( blinker != null && currentTimeView != null )
        {
            //  Stop the blinker
            blinker.stop( );
            //  Show the time text that blinks
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Asks SetRingtoneService to install the track at index as the given RingtoneManager type. It
     * refuses, with a toast, when external storage is not mounted, there is no playlist or item,
     * the item is a live stream, or a ringtone is asked for on a device without telephony. The
     * service reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtoneOrSound( int index, int type )
    {
        String state = Environment.getExternalStorageState( );
        if( !( Environment.MEDIA_MOUNTED ).equals( state ) )
        {
            Toast.makeText( this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel( type ) ),
                    Toast.LENGTH_LONG ).show( );
        }
        else
        {
            if( playlist != null )
            {
                AudioItem item = null;
                if( playlist.isValidIndex( index ) )
                {
                    item = playlist.getItem( index );
                }
                if( item != null )
                {
                    if( item.type.isLiveStream( ) )
                    {
                        Toast.makeText( this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel( type ) ),
                                Toast.LENGTH_LONG ).show( );
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony( );
                        if( !hasTelephony && type == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText( this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG ).show( );
                        }
                        else
                        {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM",
                                    item );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder );
                            intent.putExtra(
                                    "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE",
                                    type );

                            startService( intent );
                        }
                    }
                }
                else
                {
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show( );
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show( );
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and callers pass only these three.
     */
    private String getRingtoneTypeLabel( int type )
    {
        int labelResId;
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelResId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelResId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                labelResId = R.string.alarm_sound;
            }
            break;

            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }

        return getString( labelResId );
    }

    /**
     * The named file that stores the shuffle and repeat modes; it is a different file from the
     * Activity's own preferences, which hold the scroll position.
     */
    private SharedPreferences getPreferences( )
    {
        return getSharedPreferences(
                "com.bralara.lagu.malaysia.lengkap.AudioActivity",
                MODE_PRIVATE );
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default. valueOf either returns a constant or
     * throws for an unknown name, so the playlist, service and SEQUENTIAL fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode( )
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs;
        prefs = getPreferences( );
        if( prefs != null )
        {
            String value = prefs.getString( "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name( ) );
            mode = Playlist.ShuffleMode.valueOf( value );
        }
        if( mode == null )
        {
            if( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if( audioService != null )
            {
                mode = audioService.getShuffleMode( );
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same pattern for "REPEAT_MODE" with OFF as default: the playlist, service and OFF fallbacks
     * are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode( )
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs;
        prefs = getPreferences( );
        if( prefs != null )
        {
            String value = prefs.getString( "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name( ) );
            mode = Playlist.RepeatMode.valueOf( value );
        }
        if( mode == null )
        {
            if( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                mode = audioService.getRepeatMode( );
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }
    /**
     * Save the current scroll position of the list and the playback state.
     */
    private void savePlaybackState( )
    {
        // Stores the first fully visible row under "listIndex" (0 when none is fully visible),
        // plus the playlist's playback state and current index when a playlist exists. Nothing is
        // saved without a layout manager.
        if( layoutManager != null )
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition( );
            if( position == -1 )
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit( );
                if( editor != null )
                {
                    editor.putInt( "listIndex", position );
                    if( playlist != null )
                    {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name( )
                        );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex( ) );
                    }
                    editor.commit( );
                }
            }
        }
    }

    /**
     * Before Android M no permission is needed to change system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings( )
    {
        boolean canWriteSettings = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWriteSettings = Settings.System.canWrite( this );
        }
        return canWriteSettings;
    }

    /**
     * Records the pending type and track, then offers the system's write-settings screen for this
     * package. OK opens it with request code 50, and onActivityResult continues the flow; Cancel,
     * any other button and a cancelled dialog clear the request.
     */
    private void requestWriteSettingsPermission( int type, int index )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;


        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener( )
        {
            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        intent.setData( Uri.parse( "package:com.bralara.lagu.malaysia.lengkap" ) );
                        startActivityForResult( intent, 50 );
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;

                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;

                }
            }
        }, new DialogInterface.OnCancelListener( )
        {
            @Override
            public final void onCancel( DialogInterface dialog )
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        } );

    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this ).
                setMessage( message ).
                setPositiveButton( android.R.string.ok, listener ).
                setNegativeButton( android.R.string.cancel, listener ).
                setOnCancelListener( cancelListener ).
                create().
                show( );
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of NONE,
     * such as on a device without a cellular radio, returns false.
     */
    private boolean hasTelephony( )
    {
        boolean canUseTelephony = false;
        TelephonyManager telephony =
                (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        if( telephony == null )
        {
            canUseTelephony = true;
        }
        else if( telephony.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE )
        {
            canUseTelephony = true;
        }
        return canUseTelephony;
    }

    /**
     * With a refresh item present, its action view is expanded and nothing is left pending;
     * without one, refreshSpinning is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner( )
    {
        boolean animate = true;
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            animate = false;
        }
        refreshSpinning = animate;
    }

    /**
     * Collapses the spinner if the refresh item exists, and in any case clears a pending spin
     * request.
     */
    private void stopRefreshSpinner( )
    {
        if( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        refreshSpinning = false;
    }

}
