package com.zenbera.djjalandatarviralfullbass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every controller query or status write is delegated to currentCache and guarded against a null
 * map, because onDestroy sets currentCache to null while bound callers may still call in.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the private SharedPreferences file that holds the not-found marks, written by
     * markNotFound and read by queueMergeAndDelete.
     */
    private static final String SP_KEY = "AudioCacheService";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to every map that becomes current, so a file deleted by that map is reported
     * through onDeleteResult as a DELETED broadcast or an error message.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean ok) {
            AudioCacheService.this.onDeleteResult(key, path, ok);
        }
    };

    /**
     * Attached to each map that becomes current; through onStatusChanged every item status change
     * stamps lastChangeTime, which is what marks the map as needing a save.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.onStatusChanged(key, status);
        }
    };

    /**
     * Created at field initialisation, before onCreate; onCreate replaces it only when it is null
     * or AudioCacheMap.EMPTY, and in both cases attaches statusCallback there.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Uris whose download request has been issued and whose outcome has not yet been handled. Kept
     * as null rather than empty: every removal site sets it to null once it empties, so each read
     * must check for null first, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that currentCache belongs to; empty until setCurrentCache or a load
     * switches it. Each download is tagged with this value, so its later results can be matched
     * against the file that is current then.
     */
    private String currentFilename = "";
    /**
     * File a save is running for; startSaver drops a second save of the same name while it is set,
     * and the saver receiver clears it on SAVED, CANCELLED or ERROR. onCreate sets it to "" when
     * the saver receiver is registered.
     */
    private String savingFilename;
    /**
     * File a load is running for; startLoader skips a second load of the same name, and the loader
     * receiver clears it when the matching result arrives.
     */
    private String loadingFilename;
    /**
     * A load held back until the running save ends; the saver receiver starts it on any of the
     * save's three outcomes.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond time of the last change to the current map: status changes, a completed load of
     * the current file and a completed merge.
     */
    private long lastChangeTime;
    /**
     * Set only when a save of the file that is current at that moment completes. isSaveRequired
     * compares the two times, so a change at 1000 after a save at 900 makes the map count as
     * unsaved.
     */
    private long lastSaveTime;
    /**
     * Number of foreground references taken by startForegroundNotification. Each pending download
     * that finishes, is cancelled or fails releases one; reaching zero saves the current map and
     * leaves the foreground. It is clamped to 0, so extra releases cannot drive it negative.
     */
    private int foregroundCount;

    /**
     * Optional second listener, called by onStatusChanged after the STATUS_CHANGE broadcast; null
     * means only the broadcast goes out.
     */
    private StatusListener statusListener;

    /**
     * Registry from cache filename to map, created lazily as a ConcurrentHashMap by
     * registerCacheMap. Being static, it is shared by every instance of this service in the
     * process and outlives each of them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles AudioCacheLoader results in two modes: a merge-and-delete load started by
     * queueMergeAndDelete, marked by the MERGE_AND_DELETE extra, and an ordinary load of a cache
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A result with a null or empty filename is ignored in both modes.
            if ("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Check for merge instruction.
                    if (intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.MERGE_AND_DELETE", false)) {
                        // ok stays false unless the named file is not the current one and its map
                        // is found in the registry; without that nothing is deleted, marked or
                        // broadcast.
                        boolean ok = false;

                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap targetCache = getCacheMap(filename);

                            if (targetCache != null) {
                                ok = true;

                                if (targetCache != null) {
                                    targetCache.deleteListener = deleteCallback;
                                    targetCache.statusListener = statusCallback;
                                    // update is called on the loaded map with the current map as
                                    // argument before the loaded map replaces it, so the current
                                    // map's state is carried into the map that becomes current.
                                    if (targetCache != currentCache && currentCache != null) {
                                        targetCache.update(currentCache);
                                    }
                                    currentCache = targetCache;
                                    // Swap.
                                    registerCacheMap(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted on a background task and
                                // its result is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // Do nothing with this.
                                        }
                                    }).execute(path);
                                }

                                // Marking the file stops queueMergeAndDelete from asking for it
                                // again, because its content now lives in the current file.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (ok) {
                            // Stamping the change time makes isSaveRequired true, so the merged
                            // map is written by the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                        // Merge results never fall through to the ordinary-load branches below.
                        return;
                    }
                    // Switch to the loaded cache map.
                    else if (filename.equals(currentFilename)) {
                        // With save true, if the registry now holds a map for this file that
                        // differs from the placeholder that was current during the load, it is
                        // updated from the placeholder before it replaces it, so changes made
                        // during the load carry over.
                        switchCache(filename, true);
                        // A load of this file that was queued behind a save is no longer needed
                        // once the file has loaded.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                // Only the load being tracked is reported; a late result for another file leaves
                // loadingFilename alone.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                // In merge mode a missing file is only marked, so later queueMergeAndDelete calls
                // skip it; no error is broadcast.
                if (intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                // Merge errors are dropped without marking the file, so a later
                // queueMergeAndDelete may ask for it again.
                if (intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes of the tracked save clears
     * savingFilename and then starts the load queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Only a save of the current file covers the current map's changes.
                    if (filename.equals(currentFilename)) {
                        // Example: setCurrentCache from "a" to "b" saves a's map as "a"; when
                        // SAVED for "a" arrives, currentFilename is "b", so lastSaveTime stays put
                        // and b's map still counts as changed.
                        lastSaveTime = System.currentTimeMillis();
                    }
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader already clears queuedFilename when the names match; the
                        // clear below covers the case where startLoader skipped because that file
                        // was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded to a
     * non-current cache file. SAVED fires the autoplay intent and broadcasts DOWNLOADED; every
     * outcome for a pending uri also releases its foreground reference.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.PATH");

                    // Autoplay is sent whether or not the uri is pending here.
                    if (intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent is gone; nothing to start.
                            }
                        }
                    }

                    // Only a pending uri took a foreground reference in startDownload, so only a
                    // pending uri may release one.
                    if (isPendingDownload(key)) {
                        // It was a pending download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // Reaching zero saves the current map if it has changed and leaves the
                        // foreground; stopForeground(true) also removes the download notification.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // A uri that is not pending is still announced, but the foreground count
                        // is left unchanged.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update is not broadcast; only the pending and foreground
                    // bookkeeping is released.
                    if (isPendingDownload(key)) {
                        // It was a pending download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same handling as the cancelled case: no broadcast, only the release for a
                    // pending uri.
                    if (isPendingDownload(key)) {
                        // It was a pending download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each download carries the cache filename it was started
     * under; an event updates the current map when that name is the current file or when the
     * current map already holds the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String targetFilename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a" that reports while "b" is current has active
            // false, so its status only lands in b's map if that map contains the uri.
            final boolean active = targetFilename != null && targetFilename.equals(currentFilename);

            if ("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH");
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so a uri that startDownload already added
                        // stays a single entry.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH");
                        // The flag is set true on a completed download and set false by
                        // deleteCachedFile once the file is gone.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent is gone; nothing to start.
                                }
                            }
                        }

                        // holdsForeground must be read before the uri leaves pendingDownloads below,
                        // or isPendingDownload would always be false here.
                        boolean holdsForeground = active || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // A completed download of the current file, or one still pending, gives
                        // back the foreground reference that startDownload took.
                        if (holdsForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is handed to
                    // AudioCacheUpdater, which records it there; its outcome returns through
                    // AudioCacheUpdaterReceiver. The current map may also have been updated above
                    // when it holds the uri.
                    if (!active) {
                        // Let the updater record the download in the cache file it belongs to.

                        final String path = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH");

                        // All three values are needed to address the item in the other file; if
                        // any is missing, the download is not recorded anywhere else.
                        if (targetFilename != null && !targetFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra is copied, including the autoplay flag
                                // and intent; the three keys set next then override the copied
                                // values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.AUDIO_CACHE_FILENAME",
                                    targetFilename);
                            updaterIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.PATH", path);

                            // On API 26 and above, a service started this way must call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.containsItem(fromUri)) {
                        // Both counts default to 0 when the extra is missing.
                        long progressBytes = intent.getLongExtra("com.zenbera.djjalandatarviralfullbass.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.zenbera.djjalandatarviralfullbass.extra.TOTAL_BYTES", 0L);
                        final String path = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH");

                        // The label is the last path segment: "/files/audio/song.mp3" gives
                        // "song.mp3"; a backslash is used only when the path has no '/', and a
                        // path with neither is used whole.
                        String label = "";

                        if (path != null) {
                            label = path;
                            int index = label.lastIndexOf('/');
                            if (index < 0) {
                                index = label.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                label = label.substring(index + 1);
                            }
                        }

                        // The builder and notification id are the ones used for the foreground
                        // notification, so each progress event updates that notification in place,
                        // and setOnlyAlertOnce keeps repeated updates quiet.
                        Notification notification = getNotificationBuilder()
                                .setContentText(label)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.containsItem(fromUri)) {
                        // Cancelled status goes only into a map that owns the uri; the release
                        // below does not depend on that.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Released even when the map has been switched to one without the uri.
                    if (active || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || currentCache.containsItem(fromUri)) {
                        // The item is marked ERROR, and the downloader's message is forwarded when
                        // it has one; otherwise a generic error with an empty item goes out.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        final String errorMsg = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMsg);
                        } else {
                            broadcastError();
                        }
                    }
                    // Released even when the map has been switched to one without the uri.
                    if (active || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Size argument passed to every AudioCacheMap constructed by this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The count is raised before startForeground; each call also reposts the notification under
     * the shared id, and the receivers' releases undo one call each.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Local registry for cache map instances:

    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename is ignored; a null map removes the filename's entry instead of
        // storing it.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, or when the
        // name is unknown.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Not-found keys are this prefix followed by the filename, for example "notfound_cache.dat".
     */
    private static final String NF_KEY_PREFIX = "notfound_";

    /**
     * apply writes to disk in the background, but the in-memory preferences hold the new value at
     * once, so an immediately following queueMergeAndDelete already sees the mark.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SP_KEY, MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(NF_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // The map is registered under the filename before the saver starts, and the saver is given
        // only the filename. A request for a name that is already saving is dropped, so changes
        // made meanwhile wait for a later save.
        if (filename != null && filename.length() > 0 &&
                cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * If no map is registered for the file, a fresh empty map is made current and registered and a
     * load is started; the loader receiver later calls this again with save true. If a map is
     * registered, it gets both listeners and, when save is true, is updated from the outgoing map.
     */
    private void switchCache(String filename, boolean save) {
        AudioCacheMap targetCache = getCacheMap(filename);

        if (targetCache == null) {
            // The constructor attaches deleteCallback; statusCallback has to be attached
            // separately on the next line.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            targetCache.deleteListener = deleteCallback;
            targetCache.statusListener = statusCallback;
            if (save && currentCache != null && targetCache != currentCache) {
                targetCache.update(currentCache);
            }
            currentCache = targetCache;
        }

        // The name is switched after the map in both branches, so between the two assignments
        // currentCache already belongs to the new file.
        currentFilename = filename;
    }

    final void startLoader(String filename) {
        // A request for a file that is already loading is skipped; loadingFilename is set before
        // the service starts, so the loader's result can be matched to it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Starting the queued file directly makes its queued entry redundant.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private void saveCurrentCache() {
        // Nothing is saved when no change has happened since the last completed save of the
        // current file.
        if (isSaveRequired()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        // Saves currentCache under the given name whether or not it has changed; setCurrentCache
        // relies on currentCache still holding the old file's map at this point.
        startSaver(filename, currentCache);
    }

    final void broadcastLoaded(String filename) {
        // Every AudioCache broadcast below adds CATEGORY_DEFAULT; an IntentFilter matches only
        // when it lists each category the intent carries.
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onStatusChanged(String key, CacheItem.Status status) {
        // This timestamp is what makes isSaveRequired true after any item status change in an
        // attached map.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name and the item key under the FILE extra.
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.STATUS", status.name());
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onDeleteResult(String uri, String path, boolean ok) {
        // Called through deleteCallback for deletions made by a map; deleteCachedFile reports its
        // own deletions directly.
        if (ok) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI", uri);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the uri is cached and its file exists, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zenbera.djjalandatarviralfullbass.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra and no message, unlike broadcastErrorMessage, which names
        // the item and includes the text.
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isSaveRequired() {
        // Example: a change at 1500 after a save at 1200 returns true; a save completing at 1600
        // makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the foreground and progress notifications on the channel that
        // onCreate creates on API 26 and above. Because the builder is shared and mutated, values
        // set by a progress update remain on later builds unless they are overwritten.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        // The set is created lazily, and adding a uri that is already present changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    // Implementation of AudioCacheController interface.

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        // Status writes go to whichever map is current at call time; with no map they are dropped.
        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public void setItemStatusWithProgress(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemStatusWithProgress(fromUri, progress, status);
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(fromUri, flag);
        }
    }

    @Override
    public String getCacheDirectory() {
        // Returns "" when there is no current map.
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }

        return "";
    }

    @Override
    public void queueMergeAndDelete(String filename) {
        // filename must not be null, because its length is read before any check.
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SP_KEY, MODE_PRIVATE);

                if (prefs != null) {
                    // A file never marked reads as false, so it is eligible for merging.
                    markedNotFound = prefs.getBoolean(NF_KEY_PREFIX + filename, false);
                }
            }

            // Marked files and the current file are skipped; otherwise the loader is started in
            // merge mode, and its result is handled by the merge branch of
            // AudioCacheLoaderReceiver.
            if (!markedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME", filename);
                intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public void setCurrentCache(String filename) {
        // An empty filename does nothing.
        if (filename.length() > 0) {
            // Without a cache there is nothing to save first.
            if (currentCache != null) {
                // Asking for the file that is already current does nothing, and in particular does
                // not trigger a save.
                if (filename.equals(currentFilename)) {
                    // Already the current cache.
                    return;
                }

                // Example: current "a", request "b": a's map is registered and saved as "a", then
                // switchCache("b", false) switches to b's map without updating it from a's. With
                // no current name yet, switchCache("b", true) carries the unnamed map's state into
                // b's map when b is registered.
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, currentCache);
                    // Start saving the old cache file.
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }

            // Switch to the new cache.
            switchCache(filename, false);
        }
    }

    @Override
    public boolean download(String fromUri) {
        // Plain download: a cached copy is reused, there is no autoplay, and no intent is passed.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent intent) {
        // Never initiate a download for one that is already pending.
        if (isPendingDownload(fromUri)){
            // True is returned for a pending uri without starting anything, and no second
            // foreground reference is taken.
            return true;
        }
        // Returns true when the uri is pending, already cached with its file present, or a request
        // was issued; false when there is no map, the uri is empty, or there is no connectivity.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Check if the file is already available locally.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String cachedFilePath = currentCache.getCachedFilePath(fromUri);
                if (new File(cachedFilePath).exists()) {
                    currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachedFilePath);
                    return true;
                }
            }
            // If the device has network connectivity, issue the download request
            if (ConnectivityChecker.checkConnectivityNow()) {
                currentCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                File parentDir = new File(currentCache.getCacheDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                parentDir.mkdirs();

                // The unique path is stored in the map first, and the TO_PATH sent to the
                // downloader is read back from the map.
                final String toPath = currentCache.getUniqueFilePath(fromUri);
                currentCache.setItemFilePath(fromUri, toPath);

                String fileName = currentCache.getCachedFilePath(fromUri);

                Intent downloadFileIntent =
                        new Intent(AudioCacheService.this, FileDownloader.class);
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI", fromUri);
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TO_PATH", fileName);
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.ACCEPT_HEADER", "audio/*");
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY", autoplay);
                // The download is tagged with the file that is current now; FileDownloaderReceiver
                // compares this tag with the current file when results arrive.
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY_INTENT", intent);
                }
                // The overwrite argument only decides whether a cached copy is reused above; this
                // extra is sent as false either way.
                downloadFileIntent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.OVERWRITE", false);
                ArrayList<String> rejectedMimeTypes = new ArrayList<String>();
                rejectedMimeTypes.add("text/html");
                // Responses with a text/html MIME type are listed as unacceptable for the
                // downloader.
                downloadFileIntent.putStringArrayListExtra("com.zenbera.djjalandatarviralfullbass.extra.UNACCEPTABLE_MIME_TYPES",
                        rejectedMimeTypes);
                // The foreground reference is taken only when the download request is issued.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Each issued request pairs one foreground reference with one pending uri; the
                // receivers release the reference when they take the uri out of the set.
                startService(downloadFileIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean deleteCachedFile(String fromUri) {
        // Deleting also requires connectivity; without it, or without a map or uri, false is
        // returned and nothing changes.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityChecker.checkConnectivityNow()) {
            if (currentCache.isCached(fromUri)) {
                // Get the downloaded file path
                final String filePath = currentCache.getCachedFilePath(fromUri);

                if (filePath != null && filePath.length() > 0) {
                    // An existing file is deleted on a background task, and its result is reported
                    // by broadcast rather than through the return value.
                    if (new File(filePath).exists()) {
                        // The result goes to the map the file belongs to, which onDestroy or a
                        // switch may have let go of by then.
                        final AudioCacheMap cache = currentCache;
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean ok) {
                                if (ok) {
                                    // On success the item is unflagged and set READY in the
                                    // captured map, and then the deletion is broadcast.
                                    cache.setItemFlag(fromUri, false);
                                    cache.setItemStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // Just set the item into the ready state.
                        currentCache.setItemFlag(fromUri, false);
                        // With the file already gone, the item is only reset, and no DELETED
                        // broadcast is sent.
                        currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                // True is returned for every cached uri, even when the path is empty or the later
                // deletion fails.
                return true;
            }
        }

        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getItemStatus(fromUri);
            // Only queued or downloading items are cancelled; the pending and foreground
            // bookkeeping is released when FileDownloader broadcasts CANCELLED.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.zenbera.djjalandatarviralfullbass.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.TIMESTAMP", System.currentTimeMillis());
                // The cancel request carries the current filename, so the downloader can tell
                // which cache file the download belongs to.
                intent.putExtra("com.zenbera.djjalandatarviralfullbass.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getCacheItem(key);
        }

        // Without a map an empty item is returned rather than null.
        return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.containsItem(key);
        }

        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }

        return false;
    }

    @Override
    public String getCachedFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getCachedFilePath(key);
        }

        return "";
    }

    @Override
    public String getCachedFileName(String key) {
        if (currentCache != null) {
            return currentCache.getCachedFileName(key);
        }

        return "";
    }

    // Is a download for this uri pending?
    final boolean isPendingDownload(String fromUri) {
        // False for a null uri or while no download is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Set in onCreate; every broadcast and receiver here goes through it, so the traffic stays
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connectivity checker is initialised before any download can ask
        // checkConnectivityNow.
        ConnectivityChecker.init(getApplicationContext());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Set up the notification channel for downloads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used by getNotificationBuilder; on API 26 and
            // above a notification on a channel that does not exist is not shown.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally leaves a map in place; this replaces it only when it is
        // null or the shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        // Broadcast receivers:

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // Downloader results are taken only through the local broadcast manager, matching the
            // local broadcasts the receiver handles.
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is tracked once the receiver is registered, so the first startSaver for
                // any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is tracked, so the first startLoader for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent must not be null, because its action is read straight away.
        final String action = intent.getAction();

        if ("com.zenbera.djjalandatarviralfullbass.AudioCache.action.START".equals(action)) {
            // Nothing to do besides keeping the service running.
        } else if ("com.zenbera.djjalandatarviralfullbass.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

            // An empty name falls back to the current file; when both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
            // isSaveRequired is true.
            if (!intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.ONLY_IF_CHANGED", false) ||
                    isSaveRequired()) {
                saveCache(filename);
            }
        } else if ("com.zenbera.djjalandatarviralfullbass.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // An empty name reaching startLoader does nothing.
            startLoader(filename);
        } else if ("com.zenbera.djjalandatarviralfullbass.AudioCache.action.SET_ITEM".equals(action)) {
            // Nothing to do for this action.
        } else if ("com.zenbera.djjalandatarviralfullbass.AudioCache.action.DOWNLOAD".equals(action)) {
            final String fromUri = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenbera.djjalandatarviralfullbass.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if ("com.zenbera.djjalandatarviralfullbass.AudioCache.action.DELETE".equals(action)) {
            deleteCachedFile(intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, a process killed by the system does not restart the service until
        // a new start request arrives, so no null intent is delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach the map after it is detached
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save of the current map if it has changed; its outcome is not tracked because
        // the saver receiver is already unregistered.
        saveCurrentCache();

        if (currentCache != null) {
            // The map may remain in the static registry, so its listeners are cleared to stop it
            // calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }
}
