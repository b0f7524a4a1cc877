/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. onStartCommand runs on the main thread and
 * catches cancel requests before queuing, so it can flag the running Loader or Expander while
 * onHandleIntent is still busy. Each step records a LoadStatus both in a field and in
 * SharedPreferences, so other components can poll it with readStatus and its helpers without
 * binding. A successful load or expansion is published through the static currentPlaylist, which
 * expand and save then read, so a load must succeed before either of them has anything to work on.
 */
package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87635_PlaylistManager extends IntentService {

	private static final String INTENT_PREFIX = "com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL	= INTENT_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev137436.app256721.PlaylistManager.extra.";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_FILE = "com.mivorio.dev137436.app256721.Radio87635.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives a single service instance; other classes read it through
	 * getCurrentPlaylist, and it is written by the two success broadcasts and by
	 * setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Mirrors the value last persisted by setStatus; broadcasts copy its name into EXTRA_STATUS,
	 * and onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel request and read on the worker thread; nothing in this
	 * class resets it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the operation in progress so that onStartCommand and onDestroy, on the main thread, can
	 * cancel it.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Radio87635_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Radio87635_PlaylistManager() {
		super("Radio87635_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.Loader.FileStoreState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String playlistFilename = 
				intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DEFAULT_MAX_AGE_MILLISECS);
				
				// With no filename no extra is attached, so the error broadcast carries only the
				// ERROR_LOADING status.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(playlistFilename, 
						maxAgeMillisecs);
				// Cancellation is checked after loading and overrides the result, so a playlist
				// loaded just before a cancel is reported as an error and never published.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
				} else {
					// The reason (NOT_FOUND, STALE or ERROR_LOADING) was already set by
					// loadPlaylist and travels in EXTRA_STATUS.
					broadcastPlaylistNotLoaded(playlistFilename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist loadedPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					expandedPlaylist = null;
					// A missing extra defaults to 0, which is not a valid resource id, so callers
					// must supply all four array ids for getStringArray to succeed.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when the flag is set.
					boolean saveAfterExpanding = 
							(!"".equals(saveFilename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					

					// Don't expand if PlaylistManager has been cancelled in 
					// the meantime
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = 
									new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] filenames = 
										res.getStringArray(filesResId);
								String[] titles =
										res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] trackTypes = 
										res.getStringArray(trackTypesResId);

								// Copies the loaded playlist's metadata so the expanded playlist
								// keeps it; only the track lists come from the resource arrays.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								expander.category = loadedPlaylist.category;
								
								expandedPlaylist =
										expander.expand(filenames, 
												titles, 
												descriptions,
												trackTypes).build();
							}
						}
					}

					// As with loading, a cancel noticed after expansion overrides any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Runs after the broadcast has replaced currentPlaylist, so the expanded
						// playlist is saved and the status moves on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With nothing loaded there is neither a filename nor an id to report.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				// Saves whatever is current; a null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, saveFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when loading is cancelled, fails, finds the file stale or missing, or hits an
	 * IOException, setting the matching status in each case except cancellation, where LOADING
	 * stays until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, 
			final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
			
				if (loader.isCancelled() || loader.hasFailed()) {
					// Don't use the playlist if loading was cancelled
					// or failed
					if (loader.hasFailed()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				
				// With the default max age of 86,400,000, a timestamp 90,000,000 ms old is stale;
				// a timestamp in the future gives a negative age and is stale as well.
				final long playlistAge = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || 
						playlistAge > maxAgeMillisecs)) {
					setStatus(LoadStatus.STALE);
					return null;
				}

				// currentPlaylist is not set here; the caller's broadcastPlaylistLoaded does that.
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			} 
		} 
		return loadedPlaylist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so a later cancel or onDestroy
	 * targets the save; success returns early, and every other path falls through to ERROR_SAVING
	 * with the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		if (playlistToSave != null && saveFilename != null && 
				!"".equals(saveFilename)) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.Loader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFilename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(saveFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
		return;
	}

	@Override
	public void onDestroy() {
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.Loader.FileStoreState.CANCELLED;
			}	
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running, and it reports whatever the last run left behind; expanding counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || 
				status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// Also true while expanding.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string must be a LoadStatus constant name,
	 * because valueOf throws otherwise.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences savedStatePrefs = 
				context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (savedStatePrefs != null) {
			if (savedStatePrefs.contains(PREF_STATUS)) {
				status = LoadStatus.valueOf(savedStatePrefs.getString(
						PREF_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending, so receivers that call getCurrentPlaylist when the broadcast
		// arrives see the new playlist.
		currentPlaylist = loadedPlaylist;
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String saveFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String errorFilename, String errorPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (errorFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
		}
		if (errorPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Keeps the field and the preference in step; every status change goes through here.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(String key, LoadStatus value) {
		SharedPreferences savedStatePrefs = 
				getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (savedStatePrefs != null) {
			SharedPreferences.Editor editor = 
					savedStatePrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the shared playlist without sending any broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return INTENT_PREFIX;
	}
}
