/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file, EXPAND builds a full playlist from the shared playlist and string-array resources
 * named in the intent and can save it, and SAVE writes the shared playlist to a file. Each step
 * goes through setStatus, which keeps an in-memory status for broadcast extras and persists its
 * name so the static getStatus and is-checks work from other components. Results leave as local
 * broadcasts, and loaded or expanded playlists become the shared playlist before their broadcast
 * is sent. CANCEL is acted on in onStartCommand on the main thread.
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

public class Radio117324_PlaylistManager extends IntentService
{

    /**
     * Expander for the current EXPAND intent; volatile because onStartCommand and onDestroy read
     * and cancel it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.Expander playlistExpander;

    /**
     * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call and
     * flagged CANCELLED from the main thread.
     */
    private volatile Playlist.Loader playlistLoader;

    /**
     * In-memory copy of the last status set; it supplies the STATUS extra of error and not-loaded
     * broadcasts and the SAVING test in onDestroy, while the persisted copy serves the static
     * queries.
     */
    private volatile LoadStatus status;

    /**
     * Local broadcaster created in onCreate, so every result broadcast stays inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Once a CANCEL intent sets this it stays true for the rest of this instance, so any LOAD or
     * EXPAND the same instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Playlist handed between components: EXPAND and SAVE read it, and successful loads and
     * expansions replace it before broadcasting.
     */
    private static volatile Playlist sharedPlaylist;

    public Radio117324_PlaylistManager()
    {
        // UNKNOWN is held in memory only; nothing is persisted until the first setStatus.
        super("Radio117324_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent addressed to this service that carries the file name.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.LOAD", null, context, Radio117324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets a one-day limit from onHandleIntent instead.
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the named file through a fresh loader and returns the playlist or null; the missing,
     * unreadable, stale and failed cases each set their own status, while a cancelled load leaves
     * the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        playlistLoader = new Playlist.Loader();
        Playlist.Loader loader = playlistLoader;
        Playlist playlist = null;
        if (loader != null)
        {
            LoadStatus failureStatus;
            try
            {
                // The time is taken before loading, so the age is measured against when the load
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with the limit of 86400000 ms, a file stamped two days earlier has
                    // an age of 172800000 and is STALE, and one stamped 1000 ms ahead has an age
                    // of -1000 and is STALE as well.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // a positive maximum age rejects saved playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    // The playlist reaches the audio service only after passing the age check, and
                    // FRESH is set before it is handed over.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
                // A cancelled load falls through here with null and no status change, leaving
                // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                return playlist;
            }
            catch (FileNotFoundException notFound)
            {
                // A missing file gets its own NOT_FOUND status, which callers receive in the
                // not-loaded broadcast.
                failureStatus = LoadStatus.NOT_FOUND;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                failureStatus = LoadStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Prefix shared by this service's action and broadcast names; extra keys use a prefix without
     * the Radio117324 segment, so it does not match them.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so any component with a context can see what the service is
     * doing; UNKNOWN when nothing has been saved.
     */
    static LoadStatus getStatus(ContextWrapper wrapper)
    {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Enum.valueOf throws for a stored name that is not a LoadStatus constant, so only
            // names written by saveStatus belong under this key.
            if (preferences.contains("STATUS"))
                loadStatus = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    /**
     * Every status change goes through here so the in-memory and persisted copies stay equal.
     */
    private void setStatus(LoadStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, LoadStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status set on the worker thread is visible to
                // getStatus callers as soon as this returns.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        LoadStatus loadStatus = getStatus(wrapper);
        return (loadStatus == LoadStatus.LOADING) || (loadStatus == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        LoadStatus loadStatus = getStatus(wrapper);
        return (loadStatus == LoadStatus.SAVING) || (loadStatus == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because IntentService calls onCreate before any onHandleIntent, so every
        // broadcast helper can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still loading or saving is marked cancelled on shutdown unless the last status
        // is SAVING, so a save in progress is not flagged.
        if ((status != LoadStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving())))
            playlistLoader.state = Playlist.Loader.FileStoreState.CANCELLED;
        // Only an expander that is running or pending is cancelled.
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending())))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would see the intent only after the current one finishes.
        if ((intent != null) && ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.Loader.FileStoreState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The intent is still passed to super below, so it also reaches onHandleIntent, where
            // it does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist last published by a load, an expansion or another caller of
     * setSharedPlaylist; null until then.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the file name is checked, so every LOAD intent
                // replaces it with a later status.
                setStatus(LoadStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME");
                // Intents without a max age, unlike those from createLoadIntent, reject saved
                // playlists older than one day (86400000 ms).
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancellation signal outranks the load result: the service flag, the
                    // loader's state, or an expander left over from an earlier EXPAND.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist != null)
                        onPlaylistLoaded(loadedPlaylist, fileName);
                    else
                        onPlaylistNotLoaded(fileName);
                }
                else
                {
                    // A null or empty file name is reported as ERROR_LOADING with whatever name
                    // was given.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(LoadStatus.EXPANDING);
                // EXPAND works only on the shared playlist, so a load or setSharedPlaylist must
                // publish one first.
                Playlist source = sharedPlaylist;
                if (source == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the cancel and error broadcasts below still name the source
                // playlist.
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // The four ids name string-array resources holding the files, titles, descriptions
                // and track types passed to the expander.
                int filesResId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a name that is not empty; a null name passes this
                // check, but savePlaylist then reports ERROR_SAVING.
                if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                    saveAfterExpanding = true;
                Playlist expandedPlaylist;
                // A CANCEL that arrived before this point skips the expansion and reports the
                // source id.
                if (cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expandedPlaylist = null;
                }
                else if (source != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new expander replaces any earlier one so onStartCommand and
                        // onDestroy cancel the current run.
                        playlistExpander = new Playlist.Expander(source.id, source.name);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source before expand, so the built
                            // playlist keeps its description, author, artwork and category.
                            Playlist.Expander localExpander = playlistExpander;
                            localExpander.description = source.description;
                            localExpander.author = source.author;
                            localExpander.artwork = source.artwork;
                            localExpander.category = source.category;
                            expandedPlaylist = localExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;
                }
                else
                    expandedPlaylist = null;
                // A cancel during expand wins over its result: the built playlist is dropped and
                // the shared one kept.
                if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // The audio service is told with the source playlist, then the expanded one
                    // replaces the shared playlist and is broadcast, and only after that is it
                    // saved.
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                    onPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again and reports a null shared playlist or a null or
                // empty name as ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED; a null playlist, a
     * null or empty name or an IOException ends in ERROR_SAVING and an error broadcast with the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(LoadStatus.SAVING);
            // Replacing the loader field lets a CANCEL intent reach this save as well.
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, fileName);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Tells listeners which file was written.
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void onPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is published before the broadcast, so receivers that call
            // getSharedPlaylist get this playlist.
            setSharedPlaylist(playlist);
            intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void onPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra carries the reason set during loadPlaylist, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Works like onPlaylistLoaded but sends only the playlist id, with no file name.
     */
    private void onPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            setSharedPlaylist(playlist);
            intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Shared error broadcast for every operation; the STATUS extra tells them apart, so callers
     * set the status first, and the file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
