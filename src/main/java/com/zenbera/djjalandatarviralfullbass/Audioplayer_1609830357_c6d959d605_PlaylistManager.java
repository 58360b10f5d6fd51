/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose extras carry the filename, playlist id or
 * status name. Each step goes through setStatus, which stores the status both in a field and in
 * private shared preferences, so the static getStatus and is...-checks can read it from any
 * context without an instance. A load or expand leaves its result in the static loadedPlaylist,
 * which later expand and save requests work on. Cancel intents are acted on in onStartCommand on
 * the main thread, so they can reach a request that is already running.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1609830357_c6d959d605_PlaylistManager extends IntentService {
    /**
     * Latest status of this instance. broadcastError and the not-loaded broadcast send its name,
     * so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing in this class sets it back to false, so once set it holds for
     * every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, kept so that onStartCommand and onDestroy can set its
     * mode to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the current expand request, kept so that onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a service instance and is shared with the static getter and
     * setter. It is set after a successful load or expand.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFIX = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609830357_c6d959d605.PlaylistManager.";
    private static final String PREFS_NAME = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609830357_c6d959d605.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name; getStatus reads it back with valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String BASE_ACTION = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609830357_c6d959d605.PlaylistManager.action.";
    private static final String BASE_BROADCAST_ACTION = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609830357_c6d959d605.PlaylistManager.broadcast.";
    private static final String BASE_EXTRA = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.";
    private static final String ACTION_LOAD = BASE_ACTION + "LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION + "EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + "SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_ACTION + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_ACTION + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BASE_BROADCAST_ACTION + "ERROR";
    private static final String EXTRA_FILENAME = BASE_EXTRA + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = BASE_EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = BASE_EXTRA + "STATUS";
    private static final long TWENTY_FOUR_HOURS_MILLISECS = 1000L*60*60*24;

    public Audioplayer_1609830357_c6d959d605_PlaylistManager() {
        super("Audioplayer_1609830357_c6d959d605_PlaylistManager");
    }

    /**
     * Creates and initializes an Intent to load a playlist.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609830357_c6d959d605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist requested this way
        // loads whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads an external playlist.
     *
     * @param filename        the name of the playlist file
     * @param maxAgeMillisecs the maximum accepted age of the playlist; 0 or less accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist plist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load runs, so the time load itself takes is not counted in the
                // playlist's age.
                long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                // When the loader reports failed or cancelled, nothing is parsed and the status
                // stays as the caller set it. onHandleIntent then reports the load as cancelled.
                if (!this.loader.hasFailed() && !this.loader.isCancelled()) {
                    // This is the age of the stored playlist when this load began. For example,
                    // lastModified 5,000 ms before start gives 5,000.
                    long age = start - this.loader.lastModified;
                    // With a max age set, a negative age (lastModified later than start) counts as
                    // stale, the same as an over-age one. For example, a max of 86,400,000 and an
                    // age of 90,000,000 give STALE and a null result.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built, and AudioService hears of it before
                        // onHandleIntent broadcasts it.
                        plist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(plist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the stored preference, not the status field, so it works from any context with no
        // running service. A missing key gives UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1609830357_c6d959d605_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist held by this class.
     *
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param plist the playlist
     * @param filename the name of the file to save the playlist to
     */
    private void savePlaylist(Playlist plist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips the save, which then ends in
        // ERROR_SAVING with an error broadcast.
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, which onStartCommand and onDestroy look at; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(plist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else error = true;
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference hold the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatusPref(String id, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                // commit writes synchronously, so a getStatus call right after setStatus returns
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the error status before calling this.
        // Filename and playlist id are added only when they are not null.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the playlist held by this class.
     *
     * @return the playlist held by this class; may be null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the stored status through getStatus, so these checks work from any context without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and requests are handled only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or waiting loader is marked CANCELLED unless the status is SAVING, so
        // destroying the service does not mark a save in progress as cancelled.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null && (this.loader.isRunning() || this.loader.isWaiting()))
            this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isWaiting()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * Called by Android to handle a service request.
     *
     * @param intent       the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the load starts, so isLoadingOrExpanding reports true
                // while it runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the intent has no max age extra, this falls back to 86,400,000 ms (24
                // hours); loadIntent always puts 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist plist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel request, a failed loader or a cancelled expander each give
                    // CANCELLED_LOADING, even when loadPlaylist returned a playlist.
                    if (this.cancelled
                            || (this.loader != null && this.loader.hasFailed())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (plist != null) {
                            if (plist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Kept so that a later EXPAND or SAVE request works on this
                                // playlist.
                                loadedPlaylist = plist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // With no cancel and no playlist, the broadcast carries the status
                            // loadPlaylist left, for example STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as an error without any load being
                    // tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist kept by the last load, expand or
                // setLoadedPlaylist. With none, the request ends in ERROR_EXPANDING and the
                // broadcast has no playlist id.
                Playlist current = loadedPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist plist = null;
                    // A cancel that came before this request started skips building the expander
                    // altogether.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander is given the current playlist's files, track
                                    // types, descriptions and titles before addTracks receives the
                                    // four resource arrays.
                                    this.expander.files = current.files;
                                    this.expander.trackTypes = current.trackTypes;
                                    this.expander.descriptions = current.descriptions;
                                    this.expander.titles = current.titles;
                                    plist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives while addTracks() runs takes precedence over its result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (plist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the expanded playlist before the broadcast
                            // goes out and before any save.
                            AudioService.onPlaylistExpanded(plist);
                            if (plist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = plist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving comes after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            if (saveAfterExpanding) {
                                savePlaylist(plist, filename);
                            }
                        } else if (!this.cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel - nothing to do; handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, while onHandleIntent may
            // still be busy with an earlier request, so the cancel reaches the running loader or
            // expander.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // After stopSelf, onDestroy again cancels any loader or expander that is still
                // running or waiting.
                stopSelf();
            }
        }
        // Every intent, a cancel included, is passed on to IntentService, which queues it for
        // onHandleIntent; there the cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
