/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status in a field and also commits it to shared preferences, so the static readStatus
 * helpers can query it from any context. A loaded or expanded playlist becomes the static
 * currentPlaylist, and later expand and save requests work on it, so those requests need an
 * earlier successful load. Cancel requests arrive through onStartCommand on the main thread and
 * set flags that the worker checks after loading or expanding.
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

public class Radio28383_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are appended to this prefix, so ACTION_LOAD reads
	 * "com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.action.LOAD"; the preference
	 * file name below has no trailing period.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.";  // Note period at end! 

	private static final String SHARED_PREFS_FILE = "com.mivorio.dev137436.app256721.Radio28383.PlaylistManager";

	/**
	 * Used when a load intent has no max-age extra: 86,400,000 ms, widened to long by
	 * getLongExtra.
	 */
	private static final int DEFAULT_LOAD_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours
	
	public static final String ACTION_LOAD	= PREFS_NAME + "action.LOAD";
	public static final String ACTION_SAVE	= PREFS_NAME + "action.SAVE";
	public static final String ACTION_CANCEL= PREFS_NAME + "action.CANCEL";
	public static final String ACTION_EXPAND= PREFS_NAME + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED		= PREFS_NAME + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= PREFS_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= PREFS_NAME + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= PREFS_NAME + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= PREFS_NAME + "broadcast.ERROR";

	public static final String EXTRA_FILENAME 				= "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 			= "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= "com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS					= "com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID			= "com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PREFS_KEY_STATUS					= "STATUS";
	
	private LocalBroadcastManager broadcaster; 

	/**
	 * Static, so it outlives each service instance; successful loads, expansions and
	 * setCurrentPlaylist set it, and expand and save read it.
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * The zero max age reaches loadPlaylist, whose <= 0 test accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio28383_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// no maximum age
		
		return intent;
	}

	public static String getPrefsName() {
		return PREFS_NAME; 
	}
	
	/**
	 * Returns UNKNOWN when the preference file or key is absent; otherwise valueOf maps the stored
	 * name back, matching the value.name() that saveStatusPref writes.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_KEY_STATUS))
				result = LoadStatus.valueOf(settings.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These helpers read only the persisted status, so they report the last setStatus of any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		if (readStatus(context) == LoadStatus.EXPANDING)
			result = true;
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		LoadStatus status = readStatus(context);
		if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING)
			result = true;
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		LoadStatus status = readStatus(context);
		if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING)
			result = true;
		
		return result;
	}
	
	public Radio28383_PlaylistManager() {
		super(Radio28383_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtain a LocalBroadcastManager reference (from Android Support Library)
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so destroying the service
		// doesn't flag a running save; loads and expansions in flight are cancelled.
		if (status != LoadStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.Loader.FileStoreState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough; other outcomes return null with the reason in status, except a cancelled load
	 * that didn't fail, which leaves status at LOADING for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String iFileName, long iMaxAgeMillisecs) {
		Playlist result = null;

		playlistLoader = new Playlist.Loader();
		if (playlistLoader != null) {
			try {
				// now is taken before the load, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, iFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // not cancelled or unmounted
					long loadAge = now - playlistLoader.timestamp;
					// A max age of zero or less accepts any age. With the 24-hour default, a
					// timestamp 25 hours old gives loadAge 90,000,000, which is above 86,400,000,
					// so the file is STALE; a timestamp after now gives a negative age and is also
					// STALE.
					if (iMaxAgeMillisecs <= 0 || (loadAge >= 0 && loadAge <= iMaxAgeMillisecs)) {// fresh
						result = playlistLoader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						
						// Set this loaded playlist as pending
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist iPlaylist, String iFileName) {
		// A null playlist or a null or empty name is rejected at once with ERROR_SAVING and an
		// error broadcast, and never reaches a loader.
		if (iPlaylist == null || iFileName == null || "".equals(iFileName)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(iFileName, null);
		} else {
			setStatus(LoadStatus.SAVING);

			// Replacing playlistLoader lets a cancel request from onStartCommand reach this save
			// as well.
			playlistLoader = new Playlist.Loader(iPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, iFileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(iFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(iFileName, null);
				}
			}
		}
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to 24 hours; createLoadIntent always sends 0,
				// meaning any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over a finished load: even a loaded playlist is dropped,
					// currentPlaylist stays as it was, and the error broadcast reports
					// CANCELLED_LOADING.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The loaded playlist becomes the one that later EXPAND and SAVE
							// requests use.
							currentPlaylist = playlist;
							mIntent.putExtra(EXTRA_FILENAME, fileName);
							mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(mIntent);
						} else {
			        		Intent mIntent = new Intent();
							mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// status here is the reason that loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							mIntent.putExtra(EXTRA_STATUS, status.name());
							mIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(mIntent);
						}
					}
				}
				return;
			} 
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Resources resources;
				
				String expandingPlaylistId = null;
				Playlist playlist = null;
				// Copied to a local so the whole request works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist expandingPlaylist = currentPlaylist;
				
				if (expandingPlaylist != null) {
					expandingPlaylistId = expandingPlaylist.id;
					// All four array resource ids must be supplied; they are read with
					// getStringArray and passed side by side to expand.
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name also passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(fileName) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? 
											true : false;
	
					if (cancelled) {
						playlist = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else if (expandingPlaylist != null && (resources = getResources()) != null) {
						// The expander starts from the source's id and name, and the next lines
						// copy its description, category, author and artwork so the built playlist
						// keeps them.
						playlistExpander = new Playlist.Expander(expandingPlaylist.id, expandingPlaylist.name);
						if (playlistExpander != null) {
							String[] trackFiles = resources.getStringArray(trackFilesResId);
							String[] trackTitles = resources.getStringArray(trackTitlesResId);
							String[] trackDescriptions = resources.getStringArray(trackDescriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
	
							playlistExpander.description = expandingPlaylist.description;
							playlistExpander.category = expandingPlaylist.category;
							playlistExpander.author = expandingPlaylist.author;
							playlistExpander.artwork = expandingPlaylist.artwork;
							
							playlist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}

					// An expander cancelled by onStartCommand is reported as CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							// Ensure the playlist being expanded is not pending
							AudioService.onPlaylistExpanded(expandingPlaylist);
							
							if (playlist != null) {
								Intent mIntent = new Intent();
								mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								mIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the source as currentPlaylist
								// before listeners hear of it.
								currentPlaylist = playlist;
								mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(mIntent);
							}
							// The save runs after the expanded broadcast, so listeners get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error, and status
							// ends at SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, expandingPlaylistId);
						}
					}
				} else {
					// Without a loaded currentPlaylist there is nothing to expand, so the error
					// carries neither a file name nor a playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} 
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation managed in onStartCommand
				return;
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion already running on the worker thread; the cancel intent
			// itself is still queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this stays set, so every later load or expand handled by this instance
				// reports as cancelled; a service instance created later starts with it false.
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.Loader.FileStoreState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every state change goes through here so the field used in broadcasts and the persisted value
	 * read by readStatus agree; broadcastError reads status, so setStatus must come before it.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREFS_KEY_STATUS, newStatus);
	}
	
	private void saveStatusPref(String key, LoadStatus value) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio28383_PlaylistManager.currentPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(mIntent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_ERROR);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Each extra is added only when given, so listeners must allow for either one being
		// absent.
		if (fileName != null)
			mIntent.putExtra(EXTRA_FILENAME, fileName);
		
		if (playlistId != null)
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(mIntent);
	}
}
