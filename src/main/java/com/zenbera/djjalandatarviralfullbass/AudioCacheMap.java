package com.zenbera.djjalandatarviralfullbass;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri, at most size of them. Past that the least recently used item is
 * dropped and its downloaded file deleted. A cache file holds one map, in Java serialization.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient FileDeleteListener deleteListener;
    transient StatusListener statusListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for the uri, added as the most recently used one when there is none.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    private void evict() {
        final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size && eldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            final CacheItem item = entry.getValue();
            if (item.downloaded && item.filePath.length() > 0) {
                final boolean ok = new File(item.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), item.filePath, ok);
                }
            }
        }
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getCacheItem(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getItemStatus(String uri) {
        return getCacheItem(uri).status;
    }

    public boolean isCached(String uri) {
        return getCacheItem(uri).downloaded;
    }

    public String getCachedFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    public String getCachedFileName(String uri) {
        return new File(getCachedFilePath(uri)).getName();
    }

    /**
     * Tells the status listener when the status changes.
     */
    public void setItemStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        setItemProgress(uri, progress);
        setItemStatus(uri, status);
    }

    public synchronized void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setItemFlag(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setItemFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    /**
     * Takes in the other map's items, replacing this map's items for the same uris.
     */
    public synchronized void update(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        evict();
    }

    /**
     * The shared Music folder, where downloads go.
     */
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the uri's last segment, with a number added before
     * its extension where a file or another item already uses that path.
     */
    public synchronized String getUniqueFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), uri); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
