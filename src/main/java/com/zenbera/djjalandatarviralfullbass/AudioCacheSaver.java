/*
 * Writes one registered AudioCacheMap to app-private storage on an IntentService worker and
 * broadcasts the result locally. It enters the foreground in onCreate, and its startForeground
 * helper is shared with AudioCacheUpdater.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the service is in the foreground at
        // once.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // When no map is registered under the filename, write throws and the result becomes
            // ERROR.
            write(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zenbera.djjalandatarviralfullbass.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed so a receiver can tell which cache file the result is for.
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        if (map == null) {
            throw new IOException("no cache map for " + filename);
        }
        // MODE_PRIVATE replaces any earlier contents of the file; the stream is closed even when
        // writeObject fails.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    /**
     * A service started with startForegroundService calls this first, on the channel that
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // Uses a fixed notification id and the audio_cache channel id; the notification has only a
        // title and the system download-done icon.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }
}
