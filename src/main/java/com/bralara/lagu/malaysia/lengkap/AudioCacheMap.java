package com.bralara.lagu.malaysia.lengkap;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records of one cache file, by source URI. Safe to use from several threads.
 */
public class AudioCacheMap {

    /** Kept for AudioCacheService, which sets it; the map deletes no files, so it is never called. */
    public interface AudioCacheMapListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheMapListener deleteListener;
    public CacheServiceHolder.ItemStatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(AudioCacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Null when the key has no record. */
    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /** Creates the record if the key has none. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }

        final CacheServiceHolder.ItemStatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The file of the key's record; any other argument is taken to be a path already. */
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : key;
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** A path in getDirectory() for the key's download. */
    public String createPath(String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /** The app's own directory on external storage, which needs no permission. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bralara.lagu.malaysia.lengkap/files/audio").getPath();
    }

    /** Copies the records of src into this map; src wins where both hold a key. */
    public void mergeFrom(AudioCacheMap src) {
        final Map<String, CacheItem> copy;

        synchronized (src) {
            copy = new HashMap<>(src.items);
        }

        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Writes a count, then per record: key, file, downloaded flag, state name, progress. */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what write() wrote. */
    public synchronized void read(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }
}
