/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus goes into a volatile field and into private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. Load reads a file with
 * Playlist.PlaylistLoader and checks its age. Expand rebuilds the static loadedPlaylist from four
 * string-array resources with Playlist.PlaylistExpander and can then save the result. Outcomes go
 * out as local broadcasts carrying the status name, file name or playlist id, while cancel intents
 * act in onStartCommand on the worker objects currently held.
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

/**
 * {@link android.app.IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1609832716_e6f0a939a4_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_PREFIX = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832716_e6f0a939a4.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Parameters
	private static final String EXTRA_PREFIX = "com.zenbera.djjalandatarviralfullbass.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extras
	private static final String EXTRA_PLAYLIST_ID = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.STATUS";
	

	// Shared Prefs
	private static final String PREFS = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609832716_e6f0a939a4.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Holds the loader for the current load or save and is replaced on each call. It is volatile
	 * because onStartCommand and onDestroy read it on the main thread while onHandleIntent writes
	 * it on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never reset here, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance. It is set when a load or expand
	 * result is broadcast, and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist;

    public Audioplayer_1609832716_e6f0a939a4_PlaylistManager() {
        super("Audioplayer_1609832716_e6f0a939a4_PlaylistManager");
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Works from any ContextWrapper and returns UNKNOWN when no status has been stored yet.
	 * valueOf needs the stored string to be an exact PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609832716_e6f0a939a4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an old file still
		// counts as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a running save is not cancelled through this
		// path.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isWaiting())) {
			playlistStore.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loaded = null;
				if (fileName != null && !"".equals(fileName)) {
					loaded = loadPlaylist(fileName, maxAge);
					// Cancellation is checked only after loading returns, and CANCELLED_LOADING
					// overwrites whatever status loadPlaylist set.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						// loaded is null after a stale, missing or failed load, and the not-loaded
						// broadcast reports that status name.
						if (loaded != null) {
							broadcastPlaylistLoaded(loaded, fileName);
						}
						else {
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expansion uses the statically held playlist, not data in the intent, so a load
				// must have set it first; otherwise the ERROR_EXPANDING branch below runs.
				Playlist compressed = getLoadedPlaylist();
				String playlistId = null;
				if (compressed != null) {
					playlistId = compressed.id;	// before expanding
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Only an empty file name turns off saving. A null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressed.id);
					}
					else {
						if (compressed != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(compressed.id, compressed.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
				
									// Reads the volatile field once, so the steps below all use
									// the same expander.
									Playlist.PlaylistExpander expander = playlistExpander;
									// Metadata is copied from the compressed playlist, and the
									// tracks come from the four resource arrays.
									expander.description = compressed.description;
									expander.category = compressed.category;
									expander.author = compressed.author;
									expander.version = compressed.version;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancelled request still falls through to the checks below.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded != null) {
							// Order matters: AudioService is told first, then the broadcast
							// replaces loadedPlaylist with the expanded one, then the optional
							// save runs.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							broadcastPlaylistExpanded(expanded);
							if (save) {
								savePlaylist(expanded, fileName);
							}
						}
						else if (!cancelled) {
							// When the cancel flag is set but the expander was not cancelled and
							// nothing was built, no status or broadcast is sent.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now. A null playlist or a missing file name
				// gives ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null unless the load succeeds and is fresh. For example, with maxAge 86400000 and a
	 * file modified two days ago, the age is 172800000, which is above maxAge, so the status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loaded = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, and an age below zero (a modification time in
				// the future) also counts as stale.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed()) {
					long age = now - playlistStore.lastModified;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Success returns early. Invalid arguments and an IOException both fall through to
	 * ERROR_SAVING and an error broadcast. The new loader is the one onDestroy checks while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist expanded, String fileName) {
		if (expanded != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(expanded);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is updated first, because broadcasts sent later on this thread read status.name().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread before the next step runs.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist loaded, String fileName) {
		if (loaded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stores the playlist before sending, so receivers calling getLoadedPlaylist see it.
			loadedPlaylist = loaded;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = expanded;
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included, while file name and playlist id are added only when not
		// null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
