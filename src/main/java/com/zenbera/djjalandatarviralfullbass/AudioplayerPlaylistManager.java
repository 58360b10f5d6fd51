/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each status change is kept in a field and also
 * written to shared preferences under one key, so other components can query it through readStatus
 * without holding the service. The playlist that was loaded or expanded last is kept in a static
 * field. EXPAND and SAVE work on whatever that field holds, so a LOAD or setCurrentPlaylist must
 * come first. A CANCEL intent is acted on in onStartCommand on the main thread: it sets a volatile
 * flag and cancels the current loader and expander while a queued job may still be running.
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

public class AudioplayerPlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * and cancel them on the main thread; each keeps the object from the last load, save or expand
	 * handled by this instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Serves both as the prefix of the request and broadcast actions and as the name of the
	 * shared-preferences file that holds the status.
	 */
	private static final String NAMESPACE = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609833558_65c1dcf5b5.PlaylistManager";
	private static Playlist currentPlaylist;
	public static final String ACTION_EXPAND = NAMESPACE + ".action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS = "STATUS";
	public static final String ACTION_LOAD = NAMESPACE + ".action.LOAD";
	public static final String ACTION_SAVE = NAMESPACE + ".action.SAVE";
	public static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";
	public static final String EXTRA_FILENAME = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error and not-loaded broadcasts send this value's name, so setStatus must run before they
	 * are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1609833558_65c1dcf5b5_PlaylistManager");
	}

	public static String getActionPrefix() {
		return NAMESPACE + ".";
	}

	/**
	 * EXPANDING counts as loading, and isSaving also counts it as saving, so during an expand all
	 * three queries return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// The flag, the loader and a leftover expander from an earlier EXPAND can each
					// mark this load as cancelled, and the result is then dropped.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())){
						if (playlist != null){
							broadcastLoadedPlaylist(filename, playlist);
						} else {
							// A null playlist means STALE, NOT_FOUND or ERROR_LOADING; the
							// broadcast carries that status.
							broadcastNotLoadedPlaylist(filename);
						}
					}else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static playlist, so a playlist replaced during
				// expansion does not change what is expanded here.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// All four extras must name string-array resources; an absent extra reads as
					// 0, which getStringArray rejects by throwing Resources.NotFoundException.
					int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the extra still decides; savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point means no expander is built and no
					// resources are read.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source playlist's id and title, and the
							// assignments below copy its metadata; build() yields the expanded
							// playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null){
								String[] filesArray = resources.getStringArray(filesArrayResourceId);
								String[] titlesArray = resources.getStringArray(titlesArrayResourceId);
								String[] descriptionsArray = resources.getStringArray(descriptionsArrayResourceId);
								String[] trackTypesArray = resources.getStringArray(trackTypesArrayResourceId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Checked before the result, so an expander cancelled partway reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}else if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below then makes it
						// current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastExpandedPlaylist(currentPlaylist, expandedPlaylist);
						}
						// The save runs after the broadcast, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding){
							savePlaylist(expandedPlaylist, filename);
						}
					}else if (!cancelled){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
				} else {
					// With no current playlist the error carries neither a filename nor a playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or a missing name ends
				// as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a new PlaylistLoader that wraps the playlist, and stores it in the shared
	 * field so a CANCEL can reach it. Any IOException, or a null playlist or name, ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null){
				try {
					playlistLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastExpandedPlaylist(Playlist formerPlaylist, Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes current before the broadcast goes out, so receivers
			// calling getCurrentPlaylist see it.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can fetch the loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoadedPlaylist(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null unless the file loaded and is young enough. If the loader failed, the status is
	 * ERROR_LOADING; if it was cancelled, it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null){
			try {
				// Age is measured from before the read starts. With the one-day default of
				// 86,400,000 ms, a file modified two hours earlier has an age of 7,200,000 and is
				// FRESH. A lastModified later than the start time gives a negative age and counts
				// as STALE.
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = loadStartTime - playlistLoader.lastModified;
					// a maximum age of zero or less accepts a file of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist here, before the caller sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The worker thread also replaces this field when it broadcasts a load or an expansion.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a loader that is writing a
		// save keeps its mode.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isWaiting())){
			playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isWaiting())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(NAMESPACE, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; the stored name must match an enum constant,
	 * or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(NAMESPACE, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes intents one at a time, so a CANCEL queued
			// behind a long load would be seen only after that load ends. The intent is still
			// passed to super and queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
