/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast that carries a
 * status name plus a filename and/or playlist id. After construction, each status change goes
 * through setStatus, which updates the instance field and writes the name to a private
 * SharedPreferences file, so the static readStatus helpers can answer from any ContextWrapper,
 * even after the service has stopped. A successful load or expand stores its playlist in a static
 * field, and EXPAND and SAVE read that field, so they need an earlier load or setCurrentPlaylist
 * call. CANCEL is handled on the main thread in onStartCommand: it sets the volatile cancelled
 * flag and cancels the active loader or expander, and the worker checks these after each step.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609832088_69c2178aae_PlaylistManager extends IntentService
{
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread may be
     * writing it. broadcastError also reads it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds whichever loader ran last, either for a load or for a save. A new one replaces it on
     * each call, and the main thread may mark it cancelled at any time.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent. It is checked after a load, before an expand builds,
     * and before reporting an expand error.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, and every broadcast goes through it, so onCreate must run before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. A successful LOAD, a successful EXPAND or
     * setCurrentPlaylist sets it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when the file has no STATUS key. Otherwise it parses the stored name with
     * valueOf, which matches what saveStatus writes through status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences namedPreferences = cw.getSharedPreferences("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager", MODE_PRIVATE);
        if (namedPreferences != null && namedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(namedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Ends with a dot, and every action string handled in onHandleIntent is this prefix followed
     * by "action.". Extra keys use a shorter prefix without the class part, so they are not built
     * from this value.
     */
    public static String getPackagePrefix() {
        return "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist inputCurrentPlaylist) {
        currentPlaylist = inputCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1609832088_69c2178aae_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field. For example, after a load ends in
     * ERROR_LOADING, isLoadingOrExpanding returns false until the next request sets LOADING again.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to super becomes the worker thread's name. The status is set to UNKNOWN
     * without persisting it, so the preferences still hold whatever status was last written.
     */
    public Audioplayer_1609832088_69c2178aae_PlaylistManager() {
        super("Audioplayer_1609832088_69c2178aae_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader holds a save and is left untouched. In every
        // other state, a loader that is waiting or running is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isWaiting() || this.loader.isRunning())) {
            this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isWaiting() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.action.LOAD".equals(action)) {
                // The status is persisted before the load starts, so isLoadingOrExpanding reports
                // true while the load runs.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to one day. loadIntent passes 0,
                // which disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, so a playlist that did load is still
                    // dropped if the flag or either worker is cancelled. The expander checked here
                    // is whatever an earlier EXPAND in this instance left behind.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is set before sendBroadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist. The status stays FRESH, as
                            // loadPlaylist set it.
                            Audioplayer_1609832088_69c2178aae_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // Reached when no playlist came back. The status extra tells receivers
                        // why: NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // This is the last status loadPlaylist set.
                        notLoadedIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename. The error broadcast then carries the
                    // filename only if it is non-null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // When no playlist is current, the branch at the end reports ERROR_EXPANDING with
                // neither a filename nor an id.
                final Playlist originalPlaylist = Audioplayer_1609832088_69c2178aae_PlaylistManager.currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalId = originalPlaylist.id;
                    // Each id must name a string-array resource. The arrays go to addTracks in the
                    // order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. If saving was requested, savePlaylist then
                    // sets ERROR_SAVING and broadcasts an error.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A cancel that arrived before expanding skips the build and broadcasts with
                    // the original id. Because expanded stays null, the later checks send no
                    // second error.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylist.id);
                    }
                    else if (originalPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander replaces any earlier one, so onStartCommand and
                            // onDestroy cancel the one in use. It copies the original's id, title,
                            // author, image URL, description and category.
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeKeys = resources.getStringArray(trackTypesResId);
                                this.expander.author = originalPlaylist.author;
                                this.expander.imageUrl = originalPlaylist.imageUrl;
                                this.expander.description = originalPlaylist.description;
                                this.expander.category = originalPlaylist.category;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypeKeys).build();
                            }
                        }
                    }
                    // A CANCEL on the main thread can cancel the expander during the build, and
                    // that takes priority over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalId);
                    }
                    else if (expanded != null) {
                        // The steps run in this order: set EXPANDED, notify AudioService, replace
                        // the static playlist, broadcast, then optionally save. A save then
                        // changes the status to SAVING and on to SAVED or ERROR_SAVING, and it
                        // sends its own broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1609832088_69c2178aae_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (doSave) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else if (!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist validates both arguments, so a missing current playlist or filename
                // ends as ERROR_SAVING.
                this.savePlaylist(Audioplayer_1609832088_69c2178aae_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect without
     * waiting behind the job in progress. The CANCEL intent is still passed to super and queued,
     * and it does nothing when onHandleIntent reaches it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * within maxAge. Otherwise it returns null, and the status tells why. If the load was
     * cancelled without failing, the status stays LOADING and the caller's cancel check takes
     * over.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started. For example, with maxAge equal to DAY_IN_MILLIS (86400000) and a file
                // modified two hours earlier, age is 7200000, which is within maxAge, so the
                // result is FRESH.
                final long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTime - this.loader.lastModified;
                    // A max age of zero or less accepts a file of any age
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING without touching the loader.
     * Otherwise the loader is replaced by one that wraps the playlist, which is the loader
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            // SAVING is set again here because the EXPAND path reaches this method while the
            // status is EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first, and broadcastError reads the field, so callers must call setStatus
     * before broadcastError.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences namedPreferences = this.getSharedPreferences("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager", MODE_PRIVATE);
        if (namedPreferences != null) {
            final SharedPreferences.Editor sharedPrefsEditor = namedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                sharedPrefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The filename and id are added only when non-null, so receivers must allow either extra to be
     * missing. For example, an EXPAND with no current playlist sends only STATUS.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832088_69c2178aae.PlaylistManager.action.LOAD", null, context, Audioplayer_1609832088_69c2178aae_PlaylistManager.class);
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file at any age.
        intent.putExtra("com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
