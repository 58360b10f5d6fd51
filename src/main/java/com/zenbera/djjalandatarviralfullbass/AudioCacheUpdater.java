package com.zenbera.djjalandatarviralfullbass;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and broadcasts SAVED, or ERROR, with KEY, PATH and the AUTOPLAY extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = FileDownloader.EXTRA;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // A map still registered for the file is the one a later switch to it takes.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setItemFilePath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zenbera.djjalandatarviralfullbass.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
