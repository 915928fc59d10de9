package com.bralara.lagu.malaysia.lengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed, one at a time, with MediaPlayer. The screens bind
 * it with ACTION_START, start it with the play, pause, stop, next and previous actions, and follow
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.bralara.lagu.malaysia.lengkap.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist a manager last loaded. A PLAY intent for a playlist the service no longer
     * holds fires its PLAYLIST_LOAD_INTENT and takes the result from here when the id matches.
     */
    static volatile Playlist loadedPlaylist;

    /**
     * The track a PLAY intent asked for while its playlist was still loading; auto-play starts
     * there once the load is done. Every hand-over of a playlist resets it.
     */
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;

    private final BroadcastReceiver loadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcaster.unregisterReceiver(this);
            Playlist loaded = loadedPlaylist;

            if (autoPlay && (loaded != null) && loaded.id.equals(pendingPlaylistId))
            {
                autoPlay = false;
                playlist = loaded;
                play(startIndex);
            }
        }
    };

    /** Called by the playlist managers on their worker thread after a fresh load. */
    static void onPlaylistLoaded(Playlist loaded)
    {
        loadedPlaylist = loaded;
    }

    /**
     * Called by the playlist managers with the playlist an expansion built: a loaded copy of the
     * same playlist is outdated.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        if (expanded.isSamePlaylist(loadedPlaylist)) loadedPlaylist = null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action) && (state == PlaybackState.Playing))
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && (playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))
        {
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action) && (playlist != null) && playlist.previous())
        {
            play(playlist.getCurrentIndex());
        }

        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (default: the current one) of the held playlist; a paused track asked for
     * again resumes. For a playlist the service does not hold, its manager is asked to load it.
     */
    private void onPlay(Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);

        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
        {
            startIndex = index;
            autoPlay = true;
            pendingPlaylistId = playlistId;
            IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.unregisterReceiver(loadReceiver);
            broadcaster.registerReceiver(loadReceiver, filter);

            try
            {
                ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
            }
            catch (PendingIntent.CanceledException ignored) {}
        }
        else if ((state == PlaybackState.Paused) && AudioItem.areSame(playlist.getItem(index), currentItem))
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (playlist != null)
        {
            play(index);
        }
    }

    /** Makes index the current track and starts preparing it. */
    private void play(int index)
    {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();

        if (currentItem == null)
        {
            stop();
            return;
        }

        nowPlayingText = (currentItem.title != null) ? currentItem.title : currentItem.uri;
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if (currentItem.isAsset())
            {
                // Asset tracks live under the playlist folder; with no folder the uri is the path.
                String path = (playlist.folder != null) ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                // A copy downloaded to the screens' shared audio cache is played instead.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                player.setDataSource(((cache != null) && cache.isCached(currentItem.uri)) ? cache.getPath(currentItem.uri) : currentItem.uri);
            }

            player.prepareAsync();
        }
        catch (IOException e)
        {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return true;
    }

    /** Stops, then reports the error, so the message stays shown after the stop clears the title. */
    private void fail()
    {
        stop();
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_open_asset)));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Records the new state on the playlist too, so its rows follow the player, and broadcasts it.
     * While playing the service runs in the foreground, with a notification that reopens the
     * playlist's screen.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) playlist.playbackState = state;
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, 0));

        if (state == PlaybackState.Playing)
        {
            Intent screen = new Intent().setClassName(this, playlist.id);
            screen.putExtra("fromNotification", true);
            screen.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(playlist.name)
                    .setContentText(nowPlayingText)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
            startForeground(NOTIFICATION_ID, builder.build());
        }
        else if (state != PlaybackState.Preparing)
        {
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    @Override
    public void onDestroy()
    {
        broadcaster.unregisterReceiver(loadReceiver);
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** When off, a playlist still loading for a PLAY intent is not played once it arrives. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded or loading. */
    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** True when the current track comes over the network rather than from the assets. */
    public boolean isStreaming()
    {
        return (currentItem != null) && !currentItem.isAsset();
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** In ms; -1 until a track is prepared. */
    public int getPosition()
    {
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }

    /** In ms; 0 until a track is prepared. */
    public int getDuration()
    {
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ? player.getDuration() : 0;
    }

    public void seekTo(int ms)
    {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))
        {
            player.seekTo(ms);
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }
}
