/*
 * An Android service that keeps a cache of downloaded audio for one document at a time and
 * coordinates helper services through local broadcasts. Public methods such as download,
 * cancelDownload, deleteFile, selectFile and mergeCacheFile start FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or FileDeleteTask work. Four inner receivers handle the
 * broadcasts those helpers send back: they update the current AudioCacheMap, re-broadcast
 * AudioCache events to the app and track pending URLs. Each download started by download() raises
 * activeDownloads and posts the foreground notification; when the count falls back to zero the
 * cache is saved if it changed and the foreground state is dropped. The receivers are registered
 * in onCreate and unregistered in onDestroy, which also saves one last time.
 */
package com.mivorio.dev137436.app256721;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One live AudioCacheMap is held in cache, belonging to the document named by currentFile; other
 * documents' maps can stay registered in the static cachesByName registry.
 */
public class AudioCacheService extends Service implements CacheService {
    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when its AUDIO_CACHE_FILENAME
     * equals currentFile or its URL is already in the current map; a DOWNLOADED for another
     * document is also forwarded to AudioCacheUpdater so that document's stored cache can record
     * it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set when this broadcast finishes a download this service is tracking, so
            // activeDownloads is decremented at most once per broadcast.
            boolean save = false;
            String action = intent.getAction();

            // Check the audio cache file name to see if this is for the current
            // document.
            String file = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. Example: a download started while document "a" was
            // current carries "a"; if "b" is current when the reply arrives, current is false and
            // only cache membership decides.
            boolean current = file != null && file.equals(currentFile);

            // An intent carries a single action, so at most one of the following branches runs
            // even though this first test is a plain if.
            if ("com.mivorio.dev137436.app256721.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cache.contains(url))) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.TO_PATH");
                    // Recording the URL as pending lets the later DOWNLOADED, CANCELLED or ERROR
                    // for it take the counting path even if the document has changed in between.
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);

                    // Tells the app the download is under way, using the same FROM_URI and TO_PATH
                    // extras the downloader sent.
                    broadcastDownloading(url, fileName);
                }
            }
            if ("com.mivorio.dev137436.app256721.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (current || cache.contains(url)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.TO_PATH");
                        // The downloaded flag is set before the status so anything reacting to the
                        // status change already sees the item as present.
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // Autoplay is honoured only when the caller passed a PendingIntent; a
                        // cancelled PendingIntent is ignored so the bookkeeping below still runs.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Only a URL belonging to the current document, or one this service marked
                        // pending, counts as finishing a foreground download.
                        if (current || isPending(url)) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    // pendingUrls goes back to null when empty; addPendingUrl and
                                    // isPending both accept null.
                                    pendingUrls = null;
                                }
                            }
                            save = true;
                        }
                        // Sent for every matching URL, whether or not it was counted as pending.
                        broadcastDownloaded(url, fileName);

                        if (save) {
                            // Example: two downloads started gives activeDownloads 2; the first
                            // completion brings it to 1 and nothing else happens; the second
                            // brings it to 0, saves the cache if it changed and removes the
                            // foreground notification. Clamping at 0 keeps an extra completion
                            // from leaving a negative count.
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This branch runs for any DOWNLOADED whose document is not current, including
                    // URLs that are also in the current map; it needs the document name, URL and
                    // path all non-empty.
                    if (!current) {
                        String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && url != null && !url.isEmpty()
                                && fileName != null && !fileName.isEmpty()) {

                            Intent updateIntent = new Intent("com.mivorio.dev137436.app256721.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, such as AUTOPLAY
                                // and AUTOPLAY_INTENT; the three puts below then add or overwrite
                                // the keys named there.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("com.mivorio.dev137436.app256721.extra.KEY", url);
                            updateIntent.putExtra("com.mivorio.dev137436.app256721.extra.PATH", fileName);

                            // A service started with startForegroundService has to call
                            // startForeground within the platform's time limit on API 26 and
                            // later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (current || cache.contains(url)) {
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev137436.app256721.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev137436.app256721.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.TO_PATH");
                        String tickerText = "";
                        if (fileName != null) {
                            tickerText = fileName;
                            // Keeps the last path component as the text. Example:
                            // "/data/audio/clip.mp3" becomes "clip.mp3"; a backslash is looked for
                            // only when there is no slash.
                            int nPos = tickerText.lastIndexOf('/');
                            if (nPos < 0) nPos = tickerText.lastIndexOf('\\');
                            if (nPos >= 0) {
                                tickerText = tickerText.substring(nPos + 1);
                            }
                        }
                        // The byte counts are cast to int for setProgress; with both extras
                        // missing the values are 0 and 0, which shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(tickerText)
                                .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the content of the
                        // foreground notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (current || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.Status.CANCELLED);

                        if (current || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            save = true;
                        }

                        if (save) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (current || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.Status.ERROR);

                        String error = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed through; otherwise
                        // broadcastError sends the same action with an empty FILE extra.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE", error);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (current || isPending(url)) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            save = true;
                        }
                        if (save) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, only for the file in savingFile, which startSaving sets.
     * Every outcome clears savingFile so another save of that name can start, then loads a
     * document waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime forward, so after a cancelled or
                    // failed save hasChangedSinceSave stays true and the next saveIfChanged tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);

                        // loadFile clears pendingFile itself when it starts the load; this also
                        // clears it when loadFile skipped because that file was already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);

                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: merge loads, marked by
     * MERGE_AND_DELETE and started by mergeCacheFile, and normal loads started by loadFile, which
     * are accepted only for the file in loadingFile or currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.MERGE_AND_DELETE", false);
                    if( mergeAndDelete )
                    {
                        // Returns true only when a map for fileName is registered in cachesByName
                        // and fileName is not the current document; otherwise nothing is
                        // broadcast.
                        boolean mergedAndDeleted = mergeAudioCacheFileByName(fileName);
                        if( mergedAndDeleted )
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile)) {
                        // With bPrevious true, the map that was current before the load is merged
                        // into the registered map for fileName when they differ.
                        switchCurrentFile(fileName, true);

                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Marking a change makes the next saveIfChanged write the loaded state for
                        // this document.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared last, so a later loadFile for the same name is no longer
                        // skipped.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.MERGE_AND_DELETE", false);
                if( mergeAndDelete )
                {
                    // A missing merge source is remembered in preferences so mergeCacheFile skips
                    // it from then on; a null name is ignored inside markNotFound.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    // Cancellation is reported only for the load this service is waiting on.
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if( !mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another document was
     * current. SAVED fires any autoplay intent and broadcasts DOWNLOADED; every action finishes a
     * URL still pending here and counts it off activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.KEY");
                if (url != null && url.length() > 0) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);

                     if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // A URL is pending only if download() started it or a DOWNLOADING broadcast
                    // matched it in this service, so an updater result for a URL it never tracked
                    // leaves the counter alone.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, fileName);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // The app is told about the download even when this service was not
                        // tracking the URL.
                        broadcastDownloaded(url, fileName);
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.KEY");
                if (url != null && url.length() > 0) {

                    // Cancellation and errors from the updater send no app broadcast; they only
                    // release the pending URL and the foreground count.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }            } else if ("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.KEY");
                if (url != null && url.length() > 0) {

                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Empty until a document is chosen; used as the key in cachesByName, as the name given to
     * saver and loader, and as AUDIO_CACHE_FILENAME on downloads.
     */
    private String currentFile = "";
    private String pendingFile = "";

    /**
     * Given to every map this service creates or adopts, so deletions from whichever map is
     * current come back as a DELETED broadcast or a localised error naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener  = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String fileName, boolean bSuccess) {
            if (bSuccess) {
                broadcastDeleted(url, fileName);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * The field initializer runs before onCreate; onCreate replaces this map only when it is null
     * or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), this.deleteListener);
    private CacheService.StatusListener listener;

    /**
     * Installed on whichever map is current. Each status change moves lastChangeTime forward,
     * which hasChangedSinceSave compares, then broadcasts STATUS_CHANGE and forwards the change to
     * listener when one is set.
     */
    private CacheService.StatusListener statusListener  = new CacheService.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Count of downloads that posted the foreground notification and have not finished; raised
     * only in startForegroundNotification and lowered, clamped at zero, by the receivers.
     */
    private int activeDownloads;
    /**
     * Milliseconds of the last cache change and of the last confirmed save; both start at 0, so a
     * fresh service reports no unsaved change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file a normal load is running for, or empty; null until onCreate sets it. It
     * stops a second load of the same file and filters loader replies.
     */
    private String loadingFile;

    private android.app.NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs whose download is in progress for this service; null instead of empty.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the file being saved, or empty; stops a second save of the same name and filters
     * saver replies.
     */
    private String savingFile;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Every call counts one more download; repeated calls reuse the same notification id, so one
     * notification stays up however many downloads run.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registry of maps by document name, static so it outlives a service instance within the
     * process; created on first putCache as a ConcurrentHashMap.
     */
    static private Map<String, AudioCacheMap> cachesByName;

    /**
     * A null map removes the entry for name; a null or empty name is ignored and does not create
     * the registry.
     */
    public static void putCache(String name, AudioCacheMap cache)
    {
        if( name != null && name.length() > 0 )
        {
            if( cachesByName == null )
            {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if( cachesByName != null )
            {
                if( cache != null )
                {
                    cachesByName.put(name, cache);
                }
                else
                {
                    cachesByName.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or before any putCache has created
     * the registry.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap cache = null;

        if( name != null && name.length() > 0 && cachesByName != null )
        {
            cache = cachesByName.get(name);
        }

        return cache;
    }

    /**
     * Writes "notfound_" plus the file name as true to the private preferences read by
     * mergeCacheFile; apply commits in memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String prefKey = "notfound_" + file;
                    editor.putBoolean(prefKey, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the registered map for fileName as the current cache, first merging the previous
     * current map into it, re-registers it under currentFile, deletes fileName's stored cache
     * file, marks fileName not found and drops its registry entry.
     */
    private boolean mergeAudioCacheFileByName(String fileName) {
        boolean mergedAndDeleted =  false;

        if( fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            AudioCacheMap otherCache =  AudioCacheService.getCache(fileName);
            if( otherCache != null ) {
                {
                    if (otherCache != null) {
                        // The adopted map gets this service's listeners so its deletions and
                        // status changes are reported like the current map's.
                        otherCache.deleteListener = this.deleteListener;
                        otherCache.statusListener = this.statusListener;

                        if (otherCache != cache && cache != null) {
                            // merge is called on the adopted map with the previous current map as
                            // its argument; the adopted map then replaces it.
                            otherCache.merge(cache);
                        }

                        cache = otherCache;

                        // Put the current cache to the cache list
                        AudioCacheService.putCache(currentFile, cache);
                    }
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(fileName);
                final String cachePath = cacheFile.getAbsolutePath();
                if( cacheFile.exists() ) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean bSuccess) {
                            // Only a failed deletion is reported, with the absolute path as both
                            // the FILE extra and the message argument.
                            if (!bSuccess) {
                                broadcastErrorMessage(cachePath, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(new String[]{cachePath});
                }
                // Marked even when no file existed, so later mergeCacheFile calls for this name
                // stop at the preference check.
                markNotFound(AudioCacheService.this, fileName);

                if( fileName.length() > 0 && cachesByName != null ) {
                 cachesByName.remove( fileName);
                }

                mergedAndDeleted = true;
            }
        }

        return mergedAndDeleted;
    }

    /**
     * Registers the map under fileName before starting AudioCacheSaver, so getCache(fileName)
     * returns it while the save runs. Skipped for a null or empty name, a null map, or a name
     * already being saved.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev137436.app256721.extra.FILENAME", fileName);

            putCache(fileName, cache);

            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName the current document. If no map is registered for it, an empty map is
     * created, registered and a load is started; otherwise the registered map is adopted. Example:
     * selectFile("b") with nothing registered for "b" creates an empty map for "b" and starts
     * loading "b".
     */
    private void switchCurrentFile(String fileName, boolean bPrevious) {
        AudioCacheMap fileCache = getCache(fileName);
        if (fileCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = statusListener;

            putCache(fileName, cache);

            loadFile(fileName);
        } else {
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = statusListener;

            // With bPrevious true the previous map's entries are merged into the adopted one;
            // selectFile passes false after saving the old document, so its entries stay with it.
            if (bPrevious && cache != null && fileCache != cache) {
                fileCache.merge(cache);
            }
            cache = fileCache;
        }
        // currentFile changes only after cache has been swapped, so both always name the same
        // document when this returns.
        currentFile = fileName;
    }

    /**
     * Saves the current map under currentFile only when something changed after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFile, cache);
        }
    }

    private void broadcastAlreadyInCache(String url, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app256721.extra.TO_PATH", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // Example: lastChangeTime 1000 and lastSaveTime 900 gives true; a SAVED at 1200 makes it
        // false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; it posts to the "audio_cache" channel created in onCreate on API 26
     * and later. Callers set the content text before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            int icon = android.R.drawable.stat_sys_download;

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(icon)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The app-facing broadcasts below all carry CATEGORY_DEFAULT and go only through the local
     * broadcast manager, inside this process.
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app256721.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app256721.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app256721.extra.TO_PATH", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, so receivers cannot tie it to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds whatever identifier the caller passes, a URL in some callers and a path in
     * others.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev137436.app256721.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels as its enum name, and FILE holds the item key.
        intent.putExtra("com.mivorio.dev137436.app256721.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app256721.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app256721.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app256721.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * ArraySet holds each URL once, so marking an already pending URL again changes nothing.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Starts a normal load with startService; skipped for a null or empty name or a file already
     * loading. The reply is handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app256721.extra.FILENAME", fileName);

            loadingFile = fileName;
            startService(intent);

            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * These setters write to whichever map is current and do nothing once onDestroy has cleared
     * cache.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * A plain download: no forced redownload and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already downloaded with its file present, or a
     * new download was started; false when cache is null, the URL is empty, or there is no
     * network. A URL marked downloaded whose file is gone falls through to a new download.
     */
    public final boolean download(String fromUri, boolean redownload, boolean autoplay, PendingIntent autoplayIntent) {
        boolean startedDownload = false;

        if( isPending(fromUri))
        {
            startedDownload = true;
        }
        else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                if (!redownload && cache.isDownloaded(fromUri)) {
                    String fileName = cache.getFilePath(fromUri);

                    File cacheFile = new File(fileName);
                    if (cacheFile.exists()) {
                        // The file is still on disk, so the item becomes READY and the app is
                        // told, without a notification or a new download.
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, fileName);

                        startedDownload = true;
                    }
                }

                if (!startedDownload) {

                    // Offline requests return false without touching the item's status or the
                    // notification.
                    if (NetworkUtils.isNetworkAvailable()) {
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The foreground notification and count come before the download starts,
                        // so the count already includes this download when the downloader replies.
                        startForegroundNotification(notification);

                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                        // mkdirs does nothing when the directory exists.
                        new File(cache.getDirectory()).mkdirs();

                        String fileName = cache.createFileName(fromUri);
                        // The generated name is stored first so getFilePath below returns the path
                        // the downloader writes to, the same path the cache later reports.
                        cache.setFileName(fromUri, fileName);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.TO_PATH", cache.getFilePath(fromUri));
                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", autoplay);
                        // Stamps the current document so replies arriving after a switch can still
                        // be matched by FileDownloaderReceiver.
                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUDIO_CACHE_FILENAME", currentFile);

                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.OVERWRITE", false);

                        // Responses of type text/html are listed as unacceptable to the
                        // downloader.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app256721.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        startService(downloadIntent);

                        // Marked pending after the start so a second request for the same URL
                        // returns true at the isPending check instead of starting again.
                        addPendingUrl(fromUri);
                        startedDownload = true;
                    }
                }
            }
        }

        return startedDownload;
    }

    // Loads another cache file to merge it into the current one, unless it was marked as not found.
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;

            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            // No load is requested for the current document or for names already marked not found;
            // the reply takes the merge path in AudioCacheLoaderReceiver.
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app256721.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev137436.app256721.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Same name: nothing happens. No current document yet: the name is adopted with bPrevious
     * true, so entries gathered before any document was chosen move into it. Otherwise the old
     * document is registered and saved, then the switch happens with bPrevious false. With cache
     * null the switch runs directly.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrentFile( fileName, true);
                    return;
                }

                putCache(currentFile, cache);
                saveCache(currentFile);
            }

            switchCurrentFile( fileName, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the result comes back later as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app256721.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app256721.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.mivorio.dev137436.app256721.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns false when cache is null, the URL is empty, there is no network or the item is not
     * downloaded; otherwise true, even though the actual deletion finishes later and is reported
     * by broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !cache.isDownloaded(fromUri)) {
            return false;
        } else {

            final String fileName = cache.getFilePath(fromUri);
            if (fileName != null && fileName.length() > 0) {

                File cacheFile = new File(fileName);
                if (cacheFile.exists()) {
                    FileDeleteTask.DeleteResultListener listener = new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean bSuccess) {
                            if (bSuccess) {
                                // cache is read when the callback runs, so this updates whichever
                                // map is current at that moment.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);

                                broadcastDeleted(fromUri, fileName);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
                            }
                        }
                    };
                    (new FileDeleteTask(listener)).execute( new String[] { fileName });
                }
                else {
                    // A file that is already gone is marked not downloaded at once, without a
                    // DELETED broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // A placeholder item instead of null after onDestroy.
        return CacheItem.empty();
    }

    /**
     * Ready means only that the map has an entry for the URL, not that the file is present.
     */
    public final boolean isReady(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final boolean hasFile(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileUrl(String fileName) {
        if (cache != null) {
            return cache.getFileUrl(fileName);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils is initialised here because download and deleteFile query it.
        NetworkUtils.init(this);

        // Prepare the notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // The low-importance, secret channel keeps download progress quiet and off the lock
            // screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCapacity(), this.deleteListener);
        }
        // Set outside the check so a map created by the field initializer also reports status
        // changes.
        this.cache.statusListener = this.statusListener;

        // Register the downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app256721.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app256721.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register the saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Each state string starts empty when its receiver is registered, so replies are
                // compared against "" rather than null.
                savingFile = "";
            }
        }

        // Register the loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Register the updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so helper replies stop arriving while the cache is torn
     * down. The final saveIfChanged still registers the map in the static cachesByName, but its
     * SAVED reply is no longer received.
     */
    @Override
    public void onDestroy() {

        // Unregister the downloader receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        // Unregister the loader receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        // Unregister the updater receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners keeps a map that stays registered in cachesByName from
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null every public accessor returns its empty default.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without a null check.
        String action = intent.getAction();

        // START only makes sure the service is running.
        if (action.equals("com.mivorio.dev137436.app256721.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev137436.app256721.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaving ignores the empty name.
            if ( (fileName == null || fileName.length() == 0) &&
                 (currentFile != null && currentFile.length() > 0) ) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when hasChangedSinceSave is true; without it
            // the save always starts.
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.ONLY_IF_CHANGED", false);

            if (!ifChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev137436.app256721.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores an empty name.
            if ( (fileName == null || fileName.length() == 0) &&
                 (currentFile != null && currentFile.length() > 0) ) {
                fileName = currentFile;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev137436.app256721.AudioCache.action.SET_ITEM"))
        {
            // Action not used
        }
        else if (action.equals("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");
            // The OVERWRITE extra of this command becomes download's redownload flag.
            boolean redownload = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT");
            download(fromUri, redownload, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev137436.app256721.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // START_NOT_STICKY: after the process is killed the service is not recreated unless new
        // start commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
}
