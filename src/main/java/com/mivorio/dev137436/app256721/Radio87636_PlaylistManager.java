/*
 * Runs a background service that loads a playlist from a file, expands the current playlist from
 * four string-array resources, and saves it. It handles the LOAD, EXPAND and SAVE actions one at a
 * time on the IntentService worker thread. Each step records its LoadStatus both in a volatile
 * field and in private SharedPreferences, so the static getStatus and isLoading queries can read
 * progress from any context. Results go out as local broadcasts, and a successful load or expand
 * replaces the static current playlist and notifies AudioService. CANCEL is intercepted in
 * onStartCommand on the main thread, which flags the running loader and expander so the worker
 * sees it.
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

/**
 * An {@link IntentService} subclass for managing the loading and storing of playlists in a background thread.
 */
public class Radio87636_PlaylistManager extends IntentService
{
	// The current Playlist
	private static volatile Playlist currentPlaylist;

	// Reader/writer of the playlist file currently being handled
	private volatile Playlist.Loader playlistIo;
	
	// Expander of the current playlist
	private volatile Playlist.Expander expander;
	
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it, so later LOAD and EXPAND requests on the same instance also report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every result broadcast goes through it, so results stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; sendError and the PLAYLIST_NOT_LOADED broadcast
	 * report it as the STATUS extra.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Radio87636_PlaylistManager() 
	{
		super("Radio87636_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 * A max age of 0 means the file is never treated as stale.
	 * <p>
	 * Broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.LOAD", null, context, Radio87636_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", filename);
		// An explicit 0 overrides the one-day default that onHandleIntent uses when this extra is
		// absent, so loads started here skip the staleness check.
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * @return currently loaded playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted copy written by putStatus rather than the instance field, so callers
	 * without a reference to the service still see the last state; a missing key yields UNKNOWN.
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final String key = "STATUS";

			if (prefs.contains(key))
			{
				status = LoadStatus.valueOf(prefs.getString(key, LoadStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * EXPANDING is reported as true by isLoading, isSaving and isExpanding alike.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final LoadStatus status = getStatus(context);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final LoadStatus status = getStatus(context);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final LoadStatus status = getStatus(context);

		return status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in status (ERROR_LOADING,
	 * STALE or NOT_FOUND), except for a cancelled load, which sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeLimitMs)
	{
		Playlist playlist = null;

		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// loader cancelled while load runs on the worker thread.
		playlistIo = new Playlist.Loader();

		if (playlistIo != null)
		{
			try
			{
		    	// Taken before reading, so the time spent loading does not add to the file's
		    	// computed age.
		    	final long now = System.currentTimeMillis();

		    	// Failure and cancellation are read back from the loader's flags after this
		    	// returns; only I/O problems arrive as exceptions.
		    	playlistIo.load(this, filename);

		    	if (playlistIo.isCancelled() || playlistIo.hasFailed())
		    	{
		    		if (playlistIo.hasFailed())
		    			setStatus(LoadStatus.ERROR_LOADING);
		    	}
		    	else
		    	{
			    	final long age = now - playlistIo.timestamp;
	
			    	// A limit of 0 or less disables the check, and a negative age (timestamp ahead
			    	// of the clock) counts as stale. Example: with the default limit of 86,400,000
			    	// ms, a file stamped 90,000,000 ms ago gives age > limit, so STALE is set and
			    	// null is returned.
			    	if (0 < maxAgeLimitMs && (0 > age || age > maxAgeLimitMs))
			    	{
			    		setStatus(LoadStatus.STALE);
			    	}
			    	else
			    	{
			    		playlist = playlistIo.getPlaylist(this);

			    		setStatus(LoadStatus.FRESH);
			    		// AudioService is told here, before onHandleIntent replaces
			    		// currentPlaylist and broadcasts PLAYLIST_LOADED.
			    		AudioService.onPlaylistLoaded(playlist);
			    	}
		    	}
			}
			catch (FileNotFoundException nfe)
			{
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first to report NOT_FOUND separately.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(LoadStatus.ERROR_LOADING);
			}		
		}

		return playlist;
	}

	/**
	 * A successful save returns early after broadcasting PLAYLIST_SAVED; a null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (null != playlist && null != playlistFilename && !"".equals(playlistFilename))
		{
			setStatus(LoadStatus.SAVING);

			// Kept in the field so a CANCEL can reach it; onDestroy leaves it alone while status
			// is SAVING.
			playlistIo = new Playlist.Loader(playlist);

			if (playlistIo != null)
			{
				try
				{
					playlistIo.save(this, playlistFilename);

					setStatus(LoadStatus.SAVED);
					sendPlaylistSaved(playlistFilename);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}				
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		sendError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, unlike apply, so the value is persisted before the worker moves
	 * on to its next step.
	 */
	private void putStatus(String key, LoadStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Updates both copies together: the field, which this instance's broadcasts report, and the
	 * preference, which the static queries read.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra always comes from the field, so setStatus must run before this for
	 * receivers to get the right reason; filename and playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every action and broadcast name in this class begins with this string; the extra keys use a
	 * different, shorter prefix.
	 */
	public static String getPackagePrefix()
	{
		// must be last and separated by '.'
		return "com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.";
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the manager exists before the first
		// result is broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so an in-progress write is not
		// interrupted; an expander that is running or pending is still cancelled.
		if (status != LoadStatus.SAVING)
		{
			if (null != playlistIo && (playlistIo.isLoading() || playlistIo.isSaving()))
			{
				playlistIo.state = Playlist.Loader.FileStoreState.CANCELLED;
			}
		}

		if (null != expander && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			// Status stays LOADING during the read. Afterwards the outcome is CANCELLED_LOADING
			// with an ERROR broadcast, PLAYLIST_LOADED with filename and playlist id, or
			// PLAYLIST_NOT_LOADED with the status that loadPlaylist left.
			if ("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.LOAD".equals(action)) 
			{	
				setStatus(LoadStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit defaults to 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (null == filename || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Checked after loadPlaylist returns because cancellation arrives from another
					// thread; an expander left cancelled by an earlier request also counts.
					if (cancelled || (null != playlistIo && playlistIo.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (null != newPlaylist)
					{
						if (newPlaylist != null)
						{

							Intent localIntent = new Intent();

							localIntent.setAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on success, so a failed, missing or stale load keeps
							// the previous playlist.
							currentPlaylist = newPlaylist;

							localIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						Intent localIntent = new Intent();

						localIntent.setAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						localIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if ("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.EXPAND".equals(action)) 
			{
				// Builds a new playlist from the current one's metadata plus four string arrays
				// named by resource ID, publishes it, and optionally saves it.
				setStatus(LoadStatus.EXPANDING);

				Playlist mPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if (null != mPlaylist)
				{
					final String playlistId = mPlaylist.id;
					// Callers must supply all four IDs: with the default 0, getStringArray throws
					// Resources.NotFoundException, which nothing here catches.
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int categoryOfTypeResourceId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME");

					// A null filename still passes this test; in that case savePlaylist rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendError(null, mPlaylist.id);
					}
					else if (mPlaylist != null)
					{
						Resources resources = this.getResources();

						if (resources != null)
						{
							// The id and name are passed here and the description, author, artwork
							// and category are copied below, so the built playlist keeps the
							// current one's metadata.
							expander = new Playlist.Expander(mPlaylist.id, mPlaylist.name);

						    if (null != expander)
							{
							    final String[] files = resources.getStringArray(filesResourceId);
							    final String[] titles = resources.getStringArray(titlesResourceId);
							    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							    final String[] categoriesOfType = resources.getStringArray(categoryOfTypeResourceId);

								expander.description = mPlaylist.description;
			    				expander.author = mPlaylist.author;
			    				expander.artwork = mPlaylist.artwork;
			    				expander.category = mPlaylist.category;

								newPlaylist = expander.expand(files, titles, descriptions, categoriesOfType).build();
							}
						}
					}

					// Cancellation takes precedence: if the expander was cancelled, any built
					// playlist is discarded and currentPlaylist is kept.
					if (expander != null && expander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(mPlaylist);

						if (newPlaylist != null)
						{
							Intent localIntent = new Intent();

							localIntent.setAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;

							localIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(localIntent);
						}

						// The save runs after the broadcast, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendError(null, playlistId);

						// We don't save the playlist
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the ERROR broadcast
					// carries neither filename nor id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendError(null, null);					
				}
			}
			else if ("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Writes whatever currentPlaylist holds when this intent reaches the front of the
				// queue, not when it was sent.
				setStatus(LoadStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.CANCEL".equals(action)) 
			{
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
	 * takes effect while another intent is still being handled on the worker; the CANCEL intent
	 * itself is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;

				if (null != playlistIo)
				{
					// The worker sees this through isCancelled once load returns, in loadPlaylist
					// and onHandleIntent.
					playlistIo.state = Playlist.Loader.FileStoreState.CANCELLED;
				}

				if (null != expander)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
