package com.zenbera.djjalandatarviralfullbass;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache. Downloads and deletes report back later through
 * the AudioCache local broadcasts.
 */
public interface AudioCacheController {
    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemStatusWithProgress(String fromUri, int progress, CacheItem.Status status);

    void setItemProgress(String fromUri, int progress);

    void setItemFlag(String fromUri, boolean flag);

    String getCacheDirectory();

    /**
     * Merges the cache file's items into the current cache, then deletes the file.
     */
    void queueMergeAndDelete(String filename);

    /**
     * Saves the current cache to its file and switches to the one in the given file.
     */
    void setCurrentCache(String filename);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getCachedFilePath(String key);

    String getCachedFileName(String key);
}
