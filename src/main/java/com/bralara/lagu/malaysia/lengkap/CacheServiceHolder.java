package com.bralara.lagu.malaysia.lengkap;

/** Implemented by AudioCacheService; the screens keep a field of this type. */
public interface CacheServiceHolder {

    /** Told of every status change of a cache item, keyed by the item's URI. */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
