package com.bralara.lagu.malaysia.lengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a cursor. Items keep their list order; SHUFFLE plays them in the
 * order made by shuffle(). Built by PlaylistExpander, stored and read back by PlaylistLoader.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a skip by the user, COMPLETED the end of the playing track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning screen's class name. */
    public String id;
    public String name;
    /** Asset tracks live under this folder of assets/. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this list, shown on its current row and saved by the screens. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Item indexes in SHUFFLE play order; made by shuffle() when first needed. */
    private List<Integer> order;

    private Playlist(List<AudioItem> items)
    {
        this.items = items;
    }

    /**
     * True when a track is not a bundled asset, so the list is refreshed through its manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        for (String type : context.getResources().getStringArray(trackTypesResId))
        {
            if (AudioItem.TrackType.fromString(type) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    /** Called by the screens before they compare playlists; nothing needs preparing. */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when the list is empty. */
    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** Position of this very item, -1 if absent. */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. Past the end it wraps unless repeat is
     * OFF, then it stays and returns false. With ONE_TRACK a COMPLETED track is played again.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty()) return false;
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) return true;
        int position = position() + 1;
        if (position >= items.size())
        {
            if (repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** advance's counterpart: before the first track it wraps unless repeat is OFF. */
    public boolean previous()
    {
        if (items.isEmpty()) return false;
        int position = position() - 1;
        if (position < 0)
        {
            if (repeatMode == RepeatMode.OFF) return false;
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * New random play order. The current track leads, so advancing from it reaches every other
     * track once.
     */
    public void shuffle()
    {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        int current = getCurrentIndex();
        if (current != -1) Collections.swap(order, 0, order.indexOf(current));
    }

    private int position()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        if (order == null) shuffle();
        return order.indexOf(currentIndex);
    }

    private int trackAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** Same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /** Both play in the same shuffled order (always true for the same object). */
    public boolean hasSameOrder(Playlist other)
    {
        return other == this || (other != null && order != null && order.equals(other.order));
    }

    /**
     * Builds a playlist from the four parallel track arrays (the screen's resource arrays) and
     * the fields set on it.
     */
    public static class PlaylistExpander
    {
        /** Becomes Playlist.folder. */
        public String storageKey;
        /** Becomes Playlist.id. */
        public String playlistId;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** The screens set the fields themselves. */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Arrays are read index by index when build runs. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            pending = true;
            return this;
        }

        /** Null when cancelled. */
        public Playlist build()
        {
            pending = false;
            running = true;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(trackTypes[i])));
            }
            running = false;
            if (cancelled) return null;
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.name = name;
            playlist.folder = storageKey;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** May be called from another thread. */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        /** Tracks are given but not built yet. */
        public boolean isPending()
        {
            return pending;
        }
    }

    /**
     * Reads (load, then toPlaylist) or writes (save) a playlist as JSON in the app's private
     * files, with the time it was saved. Callers cancel it by setting state to CANCELLED.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; unreadable content sets hasFailed().
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled()) return;
            state = LoaderState.LOADING;
            InputStream in = context.openFileInput(filename);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                finish(LoaderState.FAILED);
            }
            finally
            {
                in.close();
            }
        }

        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            String text;
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("timestamp", System.currentTimeMillis())
                        .put("items", tracks).toString();
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            finish(LoaderState.DONE);
        }

        /** A cancel from another thread is kept. */
        private void finish(LoaderState result)
        {
            if (state != LoaderState.CANCELLED) state = result;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }
    }
}
