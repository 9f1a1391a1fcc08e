package com.welviro.ringtonesmotorola;

/**
 * The audio cache as its users see it: the items kept per uri and the directory their files go to.
 * AudioCacheMap holds the data; AudioCacheService hands the calls on to its map.
 */
public interface CacheBinding {

    /** The item kept for the uri, or CacheItem.empty() when there is none. */
    CacheItem getItem(String fromUri);

    /** The directory cached files are stored in. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String toPath);

    void setItemCached(String fromUri, boolean setCached);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getDisplayName(String fromUri);

    /** A path under the cache directory for the uri's file, one that does not exist yet. */
    String assignFilePath(String fromUri);
}
