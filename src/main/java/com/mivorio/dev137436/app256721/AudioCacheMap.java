/*
 * Keeps the audio cache's index in an access-ordered LinkedHashMap from URL to CacheItem. Each get
 * and put moves an entry to the newest end, and an insertion past capacity evicts the least
 * recently used entry, deleting its file if it was cached and telling the delete listener. The
 * public accessors are synchronized on the map object. Setters create an item on first use through
 * item, while getters fall back to the shared empty CacheItem without adding one. save and load
 * write and read one binary record per entry in iteration order, and load merges into the existing
 * items.
 */
package com.mivorio.dev137436.app256721;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's index: URL -> CacheItem, least recently used first. When it grows past its capacity
 * the eldest item goes, and its downloaded file with it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String fileName, boolean success);
    }

    /**
     * With capacity 0 every insertion is evicted at once (size 1 > 0), so this map stays empty
     * even when written to.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    /**
     * Told only when setStatus really changes an item's status; null means nobody listens.
     */
    CacheService.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so the first entry in iteration is the
        // least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion and removes at most one entry. With capacity 2,
                // putting a third distinct URL evicts the eldest.
                if (size() <= capacity) {
                    return false;
                }
                // Items never marked downloaded have no file, so only cached ones get a delete;
                // the entry is removed either way.
                if (eldest.getValue().cached) {
                    String path = getDirectory() + eldest.getValue().fileName;
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Unlike getItem, this inserts a fresh item for an unknown key, which can evict the eldest
     * entry. Its callers are all synchronized methods.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For an unknown key the one shared empty item is returned, so a change made to it would
        // be seen for every unknown key.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // A status equal to the current one is ignored, so repeating it does not notify the
        // listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev137436.app256721/cache/";
    }

    /** The cached file of a URL; a bare file name (not a key) is taken as a file in the cache directory. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For an unknown key the key itself is used as the file name, e.g. getFilePath("a.mp3")
        // gives the cache directory plus a.mp3.
        return getDirectory() + (item != null ? item.fileName : key);
    }

    /** The URL whose download is the given file name, or "". */
    public synchronized String getFileUrl(String fileName) {
        // Linear scan over all items; iteration is not an access, so it does not change the
        // eviction order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** A file name for the URL's download that no file in the cache and no other item has. */
    public synchronized String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, like .mp3, whole as the base with no
        // extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // Tries the plain name first, then numbered names with the counter in four hex digits. If
        // song.mp3 is taken, it tries song_0001.mp3, song_0002.mp3 and so on, and 10 gives
        // song_000a.mp3.
        for (int i = 1; new File(getDirectory(), fileName).exists() || !getFileUrl(fileName).isEmpty(); i++) {
            fileName = String.format(Locale.US, "%s_%04x%s", base, i, extension);
        }
        return fileName;
    }

    /** Copies the other map's items into this one; they replace items of the same URL. */
    public synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so merged entries count as accesses and can evict this map's
        // eldest items once past capacity.
        items.putAll(other.items);
    }

    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // The format is the item count, then per entry the URL, status name, file name, cached
            // flag and progress. load reads the same fields in the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        }
    }

    /** Adds the items of a saved file; FileNotFoundException when there is none. */
    public synchronized void load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Each record goes through item, so a URL already present keeps its entry but takes
            // the saved values. An unknown status name makes valueOf throw
            // IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.progress = in.readInt();
            }
        }
    }
}
