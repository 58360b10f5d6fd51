/*
 * Loads one serialized AudioCacheMap from app-private storage on the IntentService worker thread,
 * registers it under its filename with AudioCacheService, and reports the outcome as a local
 * broadcast. The static read is also called directly by AudioCacheUpdater, which reads a file
 * without registering it.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map in the file named by FILENAME from the app's files folder, registers it with
 * AudioCacheService and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = FileDownloader.EXTRA + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = FileDownloader.EXTRA + "MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays LOADED only if registering succeeded; each catch overwrites it, and it becomes the
        // action's last part, for example ...broadcast.ERROR.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the IOException multi-catch because it is a
            // subclass, so a missing file reports FILE_NOT_FOUND rather than ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // ClassCastException covers a file whose object is not an AudioCacheMap.
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zenbera.djjalandatarviralfullbass.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is passed on unchanged, or as false when the request lacked it, so the receiver
        // knows whether to merge and delete.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            final AudioCacheMap map = (AudioCacheMap) in.readObject();
            // A file holding a serialized null becomes an IOException, so nothing null is
            // registered and the caller sees ERROR.
            if (map == null) {
                throw new IOException("no cache map in " + filename);
            }
            return map;
        }
    }
}
