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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand instead, so it takes effect while a job is still running. Every status change
 * is also persisted, so other components can poll it with readStatus.
 */
public class Audioplayer_1609831280_d6e711ecfd_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the persisted status.
	 */
	private static final String PACKAGE_NAME = "com.zenbera.djjalandatarviralfullbass.Audioplayer_1609831280_d6e711ecfd";
 	private static final String ACTION_BASE = 
				PACKAGE_NAME + ".PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String BROADCAST_BASE = 
			PACKAGE_NAME + ".PlaylistManager.broadcast."; 
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
			BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + "PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so getPrefix does not cover them.
	 */
	private static final String EXTRA_BASE =
			"com.zenbera.djjalandatarviralfullbass.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = 
			EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILENAME = 
			EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	// Flag passed to worker thread, indicating the task is cancelled.
	private volatile boolean cancelled;
	// The last successfully loaded Playlist.
	private static Playlist loadedPlaylist;
	
	/**
	 * Static factory method for ACTION_LOAD Intent
	 * @param context The Context to use.
	 * @param filename The filename of the playlist to load.
	 * @return The Intent set up for ACTION_LOAD.
	 */
	static Intent loadIntent(Context context, String filename) {
		// Create an Intent to "load" the given playlist file.
		Intent loadFile = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1609831280_d6e711ecfd_PlaylistManager.class);
		loadFile.putExtra(EXTRA_FILENAME, filename);
		// 0 milliseconds means "don't check playlist age".
		loadFile.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadFile;	
	}
	
	
	/**
	 * Returns the parsed playlist only when the load succeeds and the file is fresh enough;
	 * otherwise it returns null. A maxAgeMillisecs of zero or less skips the age test. With
	 * 86400000 (one day, the default onHandleIntent uses when the extra is absent), a file stamped
	 * 90000000 ms before now is STALE. A timestamp later than now gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long now;
		long fileTimestamp;
		long ageInMilliseconds;
		Playlist result = null;
	
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// measured age.
				now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// Stop if the task was cancelled or failed.
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					if (fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// The file loaded properly. Get its timestamp.
				fileTimestamp = fileTask.lastModified;
				// Check if the file is too old.
				ageInMilliseconds = now - fileTimestamp;
				if (maxAgeMillisecs <= 0 || 
						(ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeMillisecs)) {
					// The file is not too old.
					// Parse the file into a Playlist object.
					result = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Pass the Playlist to the AudioService.
					AudioService.onPlaylistLoaded(result);
				} else {
					// The file is too old.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, so a NOT_LOADED receiver can tell it apart
				// from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/** 
	 * Read the current PlaylistManager task status.
	 * @param callingActivity
	 * @return The current PlaylistManager task status.
	 */
	static PlaylistStatus readStatus(ContextWrapper callingActivity) {
		// Used when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			callingActivity.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Only names written by writeStatus are expected here. A stored string that is not
				// a PlaylistStatus constant makes valueOf throw IllegalArgumentException, so
				// renaming a constant breaks reading an earlier saved status.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * @return The prefix of this service's action and broadcast names.
	 */
	public static String getPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	
	/**
	 * Store the given Playlist in a static variable.
	 * @param loadedPlaylist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1609831280_d6e711ecfd_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	

	public Audioplayer_1609831280_d6e711ecfd_PlaylistManager() {
		super("Audioplayer_1609831280_d6e711ecfd_PlaylistManager");
	}


	@Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process. Created here so it exists before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a CANCEL is seen even while
    	// onHandleIntent is busy with an earlier job.
    	if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Update the cancellation flag.
				cancelled = true;
				if (fileTask != null) {
					// Cancel the PlaylistLoader task.
					fileTask.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}	
				if (expander != null) {
					// Also cancel the PlaylistExpander task.
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	// CANCEL is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only loading and expansion are interrupted.
    	if (status != PlaylistStatus.SAVING && fileTask != null) {
    		// Cancel the PlaylistLoader task, but don't interrupt while saving.
    		if (fileTask.isRunning() || fileTask.isWaiting()) {
    			fileTask.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		// Also cancel the PlaylistExpander task.
    		if (expander.isRunning() || expander.isWaiting()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist incompletePlaylist;
		Playlist completePlaylist;
		int filesResID;
		int titlesResID;
		int descriptionsResID;
		int trackTypesResID;
		Resources appResources;
		String[] filenames;
		String[] titles;
		String[] descriptions;
		String[] trackTypeStrings;
		String filename;
		Intent broadcastIntent;
		long maxAgeMillisecs;
		boolean saveAfterExpanding;
		String loadedPlaylistID;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update status.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename from the Intent.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum number of milliseconds the file is allowed to 
				// be old before it must be refreshed.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// Null and empty filenames fail before any file access, and the error broadcast
				// then carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					// We're done.
					return;
				}
				// Load the file.
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Checked only after loadPlaylist returns, because cancellation arrives from the
				// main thread while it runs.
				if (cancelled || 
						(fileTask != null && fileTask.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// We're done.
					return;
				}
				if (result != null) {
					if (result != null) {
						// Broadcast an Intent indicating the Playlist was loaded. 
						broadcastIntent = new Intent();
						// The playlist is stored before sending, so a receiver can fetch it with
						// getLoadedPlaylist.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store the successfully loaded playlist for later retrieval.
						loadedPlaylist = result;
						// Add extras to the Intent.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						// Broadcast.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast an Intent indicating the Playlist was NOT loaded.
					broadcastIntent = new Intent();
					// The status extra tells receivers why the load failed, for example STALE or
					// NOT_FOUND as set in loadPlaylist.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Add extras to the Intent.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcast.
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Store whether this expansion job should be saved to a file 
				// after the expansion is complete, along with the filename.
				saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the Playlist object created when the last successful playlist
				// file was loaded. 
				incompletePlaylist = loadedPlaylist;
				// Expansion needs a playlist stored by an earlier successful LOAD or by
				// setLoadedPlaylist, since loadedPlaylist is static.
				if (incompletePlaylist != null) {
					loadedPlaylistID = incompletePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Get resource IDs for the desired string arrays.
				filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				completePlaylist = null;
				if (!cancelled) {
					if (incompletePlaylist != null) {
						appResources = this.getResources();
						if (appResources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(incompletePlaylist.id, 
									incompletePlaylist.title);
							if (expander != null) {
								// Load the string arrays from the resources.
								filenames = appResources.getStringArray(filesResID);
								titles = appResources.getStringArray(titlesResID);
								descriptions = 
									appResources.getStringArray(descriptionsResID);
								trackTypeStrings = 
									appResources.getStringArray(trackTypesResID);
								
								// Copy the playlist's details to the expander.
								expander.date = incompletePlaylist.date;
								expander.publishedDate = incompletePlaylist.publishedDate;
								expander.link = incompletePlaylist.link;
								expander.imageUrl = incompletePlaylist.imageUrl;
								completePlaylist = 
									expander.addTracks(filenames, titles, descriptions, 
									trackTypeStrings).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, incompletePlaylist.id);
				}
				
				// A cancel from onStartCommand can arrive during addTracks, and the result is then
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistID);
					// We're done.
					return;
				}
				if (completePlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// All tracks were successfully expanded.
					// Notify the AudioService with the expanded Playlist.
					AudioService.onPlaylistExpanded(completePlaylist);
					
					if (completePlaylist != null) {
						// Broadcast an Intent indicating that all Track instances of 
						// the loaded Playlist were expanded. 
						broadcastIntent = new Intent();
						// Replacing loadedPlaylist below means a later SAVE writes the expanded
						// playlist.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store the expanded playlist for later retrieval.
						loadedPlaylist = completePlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								completePlaylist.id);
						// Broadcast.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				
					// Should we store the expanded Playlist in a file?
					// If so, save it.
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED before
						// SAVED or a save error.
						savePlaylist(completePlaylist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded. If nothing was, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore. Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException, ends in ERROR_SAVING and an error broadcast; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update status.
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in fileTask, where onDestroy finds it, but the SAVING status keeps onDestroy
			// from cancelling it.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				
				// Update status.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the code execution makes it here, something has gone wrong.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Every change is persisted so readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		}
	
	
	static boolean isExpanding(ContextWrapper callingActivity) {
		return readStatus(callingActivity) == PlaylistStatus.EXPANDING;
	}
	

	static boolean isLoading(ContextWrapper callingActivity) {
		PlaylistStatus status = readStatus(callingActivity);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isBusy(ContextWrapper callingActivity) {
		PlaylistStatus status = readStatus(callingActivity);
		// LOADING does not count as busy; only saving and expanding do.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	private void writeStatus(String key, PlaylistStatus value) {
		// Store the current status.
		SharedPreferences prefs = getSharedPreferences(
			PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step. That
				// is acceptable here because only the worker thread calls setStatus.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String loadedPlaylistID) {
		Intent broadcastIntent;
		// Broadcast an Intent indicating the task failed or was cancelled. 
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extras to the Intent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (loadedPlaylistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistID);
		}
		// Broadcast.
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

}
