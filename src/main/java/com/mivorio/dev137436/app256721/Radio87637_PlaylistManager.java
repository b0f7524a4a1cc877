package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The playlist manager service, responsible for loading playlists from file, saving to file, and
 * expanding (which includes loading). Use startService() using an appropriate Intent to kick off
 * each action. Have your Activity register an appropriate Broadcast Receiver to listen for the
 * broadcasts sent by the service when each action finishes (or errors).
 */
public class Radio87637_PlaylistManager extends IntentService {

    // Broadcasts that this service sends out

    /**
     * Broadcast action: "&lt;package docs ref&gt;.PlaylistManager.broadcast.PLAYLIST_LOADED", this
     * is sent when the service has finished loading the playlist from file successfully.
     * The extras sent with the Intent are:
     * <ul>
     * <li><code>EXTRA_FILENAME</code></li>
     * <li><code>EXTRA_PLAYLIST_ID</code></li>
     * </ul>
     */
    public static final String
            BROADCAST_ACTION_PLAYLIST_LOADED
            = Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED",
            /**
             * This is sent when the service has finished saving the playlist to file successfully.
             * The extras sent with the Intent are:
             * <ul>
             * <li><code>EXTRA_FILENAME</code></li>
             * </ul>
             */
            BROADCAST_ACTION_PLAYLIST_SAVED
                    = Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_SAVED",
            /**
             * This is sent when the service has finished expanding the playlist successfully. The
             * expanded playlist is not automatically saved.
             * The extras sent with the Intent are:
             * <ul>
             * <li><code>EXTRA_PLAYLIST_ID</code></li>
             * </ul>
             */
            BROADCAST_ACTION_PLAYLIST_EXPANDED
                    = Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED",
            /**
             * This is sent when the service has failed to load the playlist from file, or has
             * found that the playlist is older than the allowed maximum age.
             * The extras sent with the Intent are:
             * <ul>
             * <li><code>EXTRA_FILENAME</code></li>
             * <li><code>EXTRA_STATUS</code></li>
             * </ul>
             */
            BROADCAST_ACTION_PLAYLIST_NOT_LOADED
                    = Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            /**
             * This is sent whenever an error occurs during one of the operations, or when the
             * operations are cancelled.
             * The extras sent with the Intent are:
             * <ul>
             * <li><code>EXTRA_FILENAME (if just attempted)</code></li>
             * <li><code>EXTRA_PLAYLIST_ID (if just attempted)</code></li>
             * <li><code>EXTRA_STATUS</code></li>
             * </ul>
             */
            BROADCAST_ACTION_ERROR
                    = Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.ERROR";

    // Extra keys for the extra items sent with broadcasts

    /**
     * Indicates the filename of the playlist file that the service has need interested in, or
     * is about to work with.
     */
    public static final String
            EXTRA_FILENAME = "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
            /**
             * Indicates the playlist_id that the service has need interested in, or is about to
             * work with.
             */
            EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app256721.PlaylistManager.extra.PLAYLIST_ID",
            /**
             * Indicates what the status of the service is when the broadcast was sent. This
             * corresponds to the <code>LoadStatus</code> enum value's name.
             * @see LoadStatus
             */
            EXTRA_STATUS = "com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS";

    // actions that we can accept    
    static final String
            ACTION_CANCEL = Radio87637_PlaylistManager.getPackagePrefix() + "action.CANCEL",
            ACTION_LOAD = Radio87637_PlaylistManager.getPackagePrefix() + "action.LOAD",
            ACTION_EXPAND = Radio87637_PlaylistManager.getPackagePrefix() + "action.EXPAND",
            ACTION_SAVE = Radio87637_PlaylistManager.getPackagePrefix() + "action.SAVE";

    // extra keys for the extra items expected in the Intent on which the service runs
    static final String
            KEY_FILENAME = "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
            KEY_MAX_AGE_IN_MILLISECS = "com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS",
            KEY_FILES_RES_ID = "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID",
            KEY_TITLES_RES_ID = "com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID",
            KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // shared preference name and key
    static final String
            SHARED_PREF_NAME = "com.mivorio.dev137436.app256721.Radio87637.PlaylistManager",
            KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives any one service instance and can be read through
     * getCurrentPlaylist() without an instance. Volatile because it is written on the worker
     * thread and read from other threads.
     */
    private static volatile Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private volatile Playlist.Loader fileStore;
    private volatile Playlist.Expander expander;

    /**
     * Set on the main thread in onStartCommand() and read on the worker thread in
     * onHandleIntent(). It is never cleared, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;

    public Radio87637_PlaylistManager() {
        super("Radio87637_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Radio87637_PlaylistManager.ACTION_LOAD,
                null, context, Radio87637_PlaylistManager.class);

        result.putExtra(Radio87637_PlaylistManager.KEY_FILENAME, filename);
        // Passing 0 turns the age check off. Leaving the extra out gives the one-day default used
        // in onHandleIntent().
        result.putExtra(Radio87637_PlaylistManager.KEY_MAX_AGE_IN_MILLISECS, 0L); // 0 = no age limit

        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        // A null newStatus leaves the status as already set. A load that was cancelled without
        // failing keeps LOADING, and onHandleIntent() later reports it as CANCELLED_LOADING.
        Playlist result = null;
        LoadStatus newStatus = null;

        fileStore = new Playlist.Loader();

        if (fileStore != null) {
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();

                // only load the file to check its status - no point in fully loading it yet
                fileStore.load(this, filename);

                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    // A maxAge of 0 or less means no limit. A negative age (a timestamp in the
                    // future) counts as stale. Example: maxAge 86,400,000 and a file written 2
                    // hours earlier gives age 7,200,000, which is fresh.
                    if (maxAgeInMillisecs <= 0 || !(age < 0 || age > maxAgeInMillisecs)) {
                        result = fileStore.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        newStatus = LoadStatus.STALE;
                    }
                } else if (fileStore.hasFailed()) {
                    newStatus = LoadStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = LoadStatus.ERROR_LOADING;
            }
        }

        if (newStatus != null) {
            setStatus(newStatus);
        }

        return result;
    }

    /**
     * Use this to get the current status of the <code>PlaylistManager</code> when you don't
     * have access to an instance of one. Pass the <code>PlaylistManager's</code> context in.
     *
     * @param context the caller's application context, so this method can get the stored status
     * @return the most recently set status
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // default: don't know what state we're in
        LoadStatus result = LoadStatus.UNKNOWN;

        // initialise the shared prefs used for storage
        SharedPreferences settings = context.getSharedPreferences(Radio87637_PlaylistManager.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            // Read out the last stored status
            if (settings.contains(KEY_STATUS)) {
                // valueOf() throws IllegalArgumentException if the stored string is no longer a
                // LoadStatus name, for example after a constant is renamed.
                result = LoadStatus.valueOf(settings.getString(KEY_STATUS,
                        LoadStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Every ACTION_ and BROADCAST_ACTION_ name is built from this prefix. The extra keys are not,
     * so EXTRA_FILENAME and KEY_FILENAME are the same string.
     */
    public static String getPackagePrefix() {

        return "com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.";
    }

    /**
     * @param playlist to set as the current playlist for this application
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio87637_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            fileStore = new Playlist.Loader(playlist);

            if (fileStore == null) {
                return;
            }

            try {
                fileStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // something went wrong, so ensure the error status is set
        setStatus(LoadStatus.ERROR_SAVING);

        sendErrorBroadcast(filename, null);
    }

    /**
     * The field feeds the broadcasts from this instance. The shared preference lets the static
     * readStatus() helpers see the status from elsewhere.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatus(Radio87637_PlaylistManager.KEY_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Radio87637_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, LoadStatus value) {
        // initialise the shared prefs used for storage of the status
        SharedPreferences settings = getSharedPreferences(Radio87637_PlaylistManager.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            // Write out the status
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus() call made after setStatus()
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Radio87637_PlaylistManager.BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Use this to get the currently loaded playlist when you don't have access to the instance of
     * the running <code>PlaylistManager</code>.
     *
     * @return the most recently loaded playlist; may be expanded
     */
    static Playlist getCurrentPlaylist() {
        return Radio87637_PlaylistManager.currentPlaylist;
    }

    /**
     * Use this to check whether the <code>PlaylistManager</code> is currently expanding.
     *
     * @param context the caller's application context, so this method can get the stored status.
     * @return true if the expansion status is currently set to expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted value. If the process died mid-operation, a status such as
        // LOADING or EXPANDING remains stored.
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished work, but let a save in progress run on
        if (status != LoadStatus.SAVING) {
            if (fileStore != null
                    && (fileStore.isLoading() || fileStore.isSaving())) {
                fileStore.state = Playlist.Loader.FileStoreState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (Radio87637_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            // load from a local file
            final String filename = intent.getStringExtra(Radio87637_PlaylistManager.KEY_FILENAME);
            // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
            // extra is absent.
            final long maxAgeInMillisecs
                    = intent.getLongExtra(Radio87637_PlaylistManager.KEY_MAX_AGE_IN_MILLISECS, 86400000); // 1 day

            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

            // Cancellation is checked after the load returns, because ACTION_CANCEL arrives on the
            // main thread while the load runs. It takes priority over a null result.
            if (cancelled
                    || (fileStore != null && fileStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // The status here is STALE, NOT_FOUND or ERROR_LOADING, and receivers use EXTRA_STATUS
            // to tell these cases apart.
            if (loadedPlaylist == null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(Radio87637_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(Radio87637_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before sending, so receivers that call
                // getCurrentPlaylist() see the new playlist.
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_PLAYLIST_ID,
                        loadedPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (Radio87637_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);

            // This takes a local snapshot, so a concurrent setCurrentPlaylist() cannot change the
            // playlist partway through an expansion.
            Playlist workingPlaylist = currentPlaylist;

            if (workingPlaylist != null) {

                final String playlistId = workingPlaylist.id;

                final Resources resources = getResources();

                // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray() throws Resources.NotFoundException for it.
                final int filesResId
                        = intent.getIntExtra(Radio87637_PlaylistManager.KEY_FILES_RES_ID, 0);
                final int titlesResId
                        = intent.getIntExtra(Radio87637_PlaylistManager.KEY_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(Radio87637_PlaylistManager.KEY_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId
                        = intent.getIntExtra(Radio87637_PlaylistManager.KEY_TRACK_TYPES_RES_ID, 0);
                final String filename
                        = intent.getStringExtra(Radio87637_PlaylistManager.KEY_FILENAME);
                // A null filename passes this test. savePlaylist() then sets ERROR_SAVING and
                // sends an error broadcast.
                final boolean saveAfterExpanding
                        = (!"".equals(filename))
                        && intent.getBooleanExtra(Radio87637_PlaylistManager.KEY_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, workingPlaylist.id);
                } else if (workingPlaylist != null && resources != null) {

                    // The expander is stored in the field before expand() runs, so
                    // onStartCommand() and onDestroy() can cancel it while it works.
                    expander = new Playlist.Expander(workingPlaylist.id, workingPlaylist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);

                        String[] titles = resources.getStringArray(titlesResId);

                        String[] descriptions = resources.getStringArray(descriptionsResId);

                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata not taken by the constructor is copied across by hand.
                        expander.description = workingPlaylist.description;
                        expander.category = workingPlaylist.category;
                        expander.author = workingPlaylist.author;
                        expander.artwork = workingPlaylist.artwork;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // This is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(workingPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(Radio87637_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Radio87637_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
                    // broadcast. The final status is then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if (Radio87637_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // A null current playlist, or a missing filename, ends in ERROR_SAVING and an error
            // broadcast.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(Radio87637_PlaylistManager.KEY_FILENAME));
        } else if (Radio87637_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onStartCommand() on the main thread and onHandleIntent() on a single
        // worker thread. Handling the cancel here reaches work in progress instead of waiting
        // behind it in the queue.
        if (intent != null && Radio87637_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = Playlist.Loader.FileStoreState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service runs onDestroy(), which cancels the loader and expander again.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
