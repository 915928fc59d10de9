/*
 * Rows are bound from the Playlist passed in or set later, and each row's cache text and menu
 * entries are read from the cache map that AudioCacheService returns for CACHE_FILE at the time of
 * binding or pressing. The window listener ties receiver registration to the RecyclerView's window
 * attachment. Every status broadcast rebinds all rows, so fresh cache state shows without the
 * adapter tracking which track changed. Taps and menu choices are passed to the screen by adapter
 * position.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen, in the screen's row layout (views row_indicator, row_title,
 * row_description, row_cache_status). The current track carries a play or pause mark after its
 * playlist's playback state, and a remote track shows its state in the shared audio cache.
 * Rows are redrawn on every change of a cache record, and when the cache file loads, while the
 * adapter is attached to its list. A tap goes to the ItemClickListener. A long press builds the
 * row's context menu: the screen's entries, then the playback and cache entries that fit the track
 * (item id = row, group = action).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every screen makes current when its cache connection comes up. */
    private static final String CACHE_FILE = "audio_cache.dat";

    // Context menu groups the screens handle in onContextItemSelected.
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_MENU = 18;
    private static final int DELETE_DOWNLOAD_MENU = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * The broadcast's contents are ignored: every row is rebound, and onBindViewHolder reads each
     * track's state from the cache map again.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            notifyDataSetChanged();
        }
    };

    /** Listens for cache changes while the list is in a window, so it never outlives its screen. */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener()
    {
        @Override
        public void onViewAttachedToWindow(View view)
        {
            // A single receiver gets both actions, per-record status and the cache file having
            // loaded.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            // An intent matches only if the filter holds all of its categories, so this lets
            // broadcasts that carry CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * A null playlist is allowed and shows an empty list, because getItemCount and getItem check
     * for it.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The attach callback fires only on later attachments, so a list that is already in a
        // window registers here instead.
        if (ViewCompat.isAttachedToWindow(recyclerView))
        {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // The listener is removed before unregistering, so a later window attach cannot register
        // the receiver again for a list this adapter has left.
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // RecyclerView binds only positions below getItemCount, so item is not null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up on every row.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // Only Paused shows the pause icon; Playing and Stopped both show play.
        holder.indicator.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        // Zero means no status text. A cached track shows as cached even if a record also says
        // downloading. While the cache map is null the text stays empty until the BROADCAST_LOADED
        // redraw.
        int status = 0;
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if ((cache != null) && cache.isCached(item.uri))
        {
            status = R.string.audio_cached;
        }
        else if ((cache != null) && isDownloading(cache, item.uri))
        {
            status = R.string.status_downloading;
        }
        holder.cacheStatus.setText((status != 0) ? context.getString(status) : "");
    }

    private static boolean isDownloading(AudioCacheMap cache, String uri)
    {
        // A queued download counts as downloading, so it too shows the downloading text and the
        // cancel entry.
        CacheItem.CacheState state = cache.getStatus(uri);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final ImageView indicator;
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        RowHolder(View view)
        {
            super(view);
            indicator = (ImageView) view.findViewById(R.id.row_indicator);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            cacheStatus = (TextView) view.findViewById(R.id.row_cache_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is -1 (RecyclerView.NO_POSITION) while the row is being removed,
            // and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The screen's entries are added first, so they come before the entries below.
            menuListener.onCreateItemContextMenu(menu, position);

            // Pause and stop act on the current track only; rewinding also resets a stored position.
            boolean current = (playlist != null) && playlist.isCurrentIndex(position);
            AudioService.PlaybackState state = (playlist != null) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
            // For example, the current row while Playing gets Pause, Stop and Reset, the current
            // row while Paused gets Play, Stop and Reset, and any other row gets Play and Reset.
            if (current && (state == AudioService.PlaybackState.Playing))
            {
                menu.add(PAUSE_MENU, position, 0, R.string.audio_context_menu_pause);
            }
            else
            {
                menu.add(PLAY_MENU, position, 0, R.string.audio_context_menu_play);
            }
            if (current && (state != AudioService.PlaybackState.Stopped))
            {
                menu.add(STOP_MENU, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(RESET_MENU, position, 0, R.string.audio_context_menu_reset);

            // Live streams and bundled tracks have no file to download.
            AudioItem item = getItem(position);
            if ((item == null) || !item.isCacheable())
            {
                return;
            }

            // Exactly one cache case applies: a cached file offers delete, a queued or running
            // download offers cancel, otherwise both download entries are offered. A null map
            // falls into the last case.
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            if ((cache != null) && cache.isCached(item.uri))
            {
                menu.add(DELETE_DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if ((cache != null) && isDownloading(cache, item.uri))
            {
                menu.add(CANCEL_DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(DOWNLOAD_AND_PLAY_MENU, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_MENU, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
