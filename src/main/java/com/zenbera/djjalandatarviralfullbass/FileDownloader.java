/*
 * Runs HTTP downloads queued as intents on the IntentService worker thread, writing each body to a
 * file and reporting progress and the outcome as local broadcasts. Cancelling is split across
 * threads: onStartCommand marks a uri cancelled as soon as the CANCEL intent arrives, the download
 * loop checks that set between reads, and the CANCEL intent itself, handled after every earlier
 * request, clears the mark. Every broadcast carries the request's uri, target path and cache
 * filename.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.zenbera.djjalandatarviralfullbass.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zenbera.djjalandatarviralfullbass.FileDownloader.broadcast.";
    static final String EXTRA = "com.zenbera.djjalandatarviralfullbass.extra.";

    /**
     * Uris whose download is to stop. Filled on the main thread, so that a CANCEL reaches the
     * download already running.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Fetched in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread as the intent arrives, ahead of the queue, so a running
            // download sees the mark at its next read.
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL has ended.
            cancelledUris.remove(fromUri);
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Starts as CANCELLED, so a uri already marked before its turn is reported CANCELLED
        // without any connection.
        String result = "CANCELLED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            if (!cancelledUris.contains(fromUri)) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // Anything but 200 is an error, with a message such as 404 Not Found.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                final String type = connection.getContentType();
                final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so audio/mpeg; charset=x
                // matches audio/mpeg.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // Sent only once the response has passed both checks.
                broadcastManager.sendBroadcast(newBroadcast(intent, "DOWNLOADING"));
                // -1 when the server sends no length; passed on as is in each PROGRESS broadcast.
                final long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[65536];
                    // Each read fills at most 64 KiB, and a PROGRESS broadcast follows each chunk
                    // written, so a 200000-byte body gives at least four.
                    for (int n; !cancelledUris.contains(fromUri) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        broadcastManager.sendBroadcast(newBroadcast(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
                // A cancel marked after the last read still turns the result into CANCELLED.
                if (!cancelledUris.contains(fromUri)) {
                    result = "DOWNLOADED";
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any result but DOWNLOADED removes the file, including a partly written one.
        if (!"DOWNLOADED".equals(result)) {
            file.delete();
        }
        // ERROR_MESSAGE is null unless an IOException occurred; the autoplay extras are passed on
        // for the receiver.
        broadcastManager.sendBroadcast(newBroadcast(intent, result)
                .putExtra(EXTRA + "ERROR_MESSAGE", errorMessage)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
    }

    /**
     * A broadcast of the request's uri, path and cache file.
     */
    private Intent newBroadcast(Intent request, String result) {
        final Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
