/*
 * Holds the ordered AudioItems of one playlist plus a current index, and moves through them in
 * sequential or shuffled order under a repeat mode. Expander builds a playlist from parallel
 * string arrays of files, titles, descriptions and types, putting in place of each expandable
 * track the streams listed in a PLS file fetched over HTTP, and gives it ownerClassName as its id.
 * Loader writes a playlist with a save time to an app-private JSON file and reads it back. Both
 * nested classes track their work with FileStoreState, and their finish methods change only a
 * RUNNING state, so a CANCELLED or already finished state stays as it is.
 */
package com.mivorio.dev137436.app256721;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one screen, in order, with the current track and how to move through them.
 * Built by an {@link Expander}, stored by a {@link Loader}.
 */
public class Playlist {
    /**
     * PlayMode and RepeatMode are saved by name in the JSON file, so renaming a constant makes
     * older saved files fail to load.
     */
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Only COMPLETED lets ONE_TRACK repeat a track; MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by matches and isEquivalent; Expander sets it from ownerClassName.
     */
    public String id;
    public String name;
    /** Folder of the asset tracks. */
    public String folder;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; isValidIndex(-1) is false.
     */
    private int currentIndex = -1;
    /** The order SHUFFLE plays the indices in, made when first needed. */
    private List<Integer> shuffleOrder;

    /** Called by the screens before they compare playlists; the playlist types need no setup. */
    public static void ensureInitialized() {
    }

    /** Whether the types of the track arrays name a track that must be expanded (fetched and resolved). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        // types must have at least as many entries as the files array, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        String[] types = resources.getStringArray(typesRes);
        int count = resources.getStringArray(filesRes).length;
        for (int i = 0; i < count; i++) {
            if (TrackType.fromString(types[i]).isExpandable()) {
                // Stops at the first expandable type.
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against the list; play order and shuffleOrder are left as they are.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by uri and title, returning the first match or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by uri alone; TextUtils.equals lets a null uri match a null item uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track plays again with RepeatMode.ONE_TRACK;
     * past the last track the list starts again unless RepeatMode is OFF.
     * @return false when there is no next track
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track with ONE_TRACK keeps the same index, so the caller plays it again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so next is 0 and advancing starts at the first
        // track in play order.
        int next = order.indexOf(currentIndex) + 1;
        // Example: three tracks in sequence, current 2: next is 3, the size, so OFF ends with
        // false and the other modes wrap to index 0.
        if (next == order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /** Moves to the track before in play order; at the first track it stays there unless RepeatMode is on. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        // From the first track, or from no track (-1 gives -2), the index is out of range and is
        // fixed below.
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0) {
            // Example: three tracks, current 0: OFF stays on 0, the other modes go to the last
            // index, 2.
            previous = repeatMode == RepeatMode.OFF ? 0 : order.size() - 1;
        }
        currentIndex = order.get(previous);
    }

    private List<Integer> playOrder() {
        // A new identity order on every call, returned as is for SEQUENTIAL.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playMode == PlayMode.SEQUENTIAL) {
            return order;
        }
        // The shuffle is made once and kept, so switching PlayMode away and back reuses the same
        // order.
        if (shuffleOrder == null) {
            Collections.shuffle(order);
            if (isValidIndex(currentIndex)) {
                // the current track starts the shuffled order, so every other one is still to come
                order.remove(Integer.valueOf(currentIndex));
                // remove(Integer) removes by value, not by position, before the index moves to the
                // front.
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** The same playlist: the same id. */
    public boolean matches(Playlist other) {
        // Two null ids also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks. */
    public boolean isEquivalent(Playlist other) {
        if (other == this) {
            return true;
        }
        // Same id and size, then the tracks compared position by position by uri and title.
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String readText(InputStream in) throws IOException {
        // Read as UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // readLine drops line endings, including a carriage return, so each line is ended with
            // '\n' again for the split in addStreams.
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types). Expanding
     * fetches each expandable track (a PLS file) and puts the streams it names in its place.
     */
    public static class Expander {
        /**
         * Becomes the playlist's folder of asset tracks.
         */
        public String path;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        public String name;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loop in expand.
         */
        private volatile Loader.FileStoreState state = Loader.FileStoreState.PENDING;

        public Expander(Context context) {
            // Each screen class gets its own playlist id, its class name.
            ownerClassName = context.getClass().getName();
        }

        public Expander(String id, String name) {
            ownerClassName = id;
            this.name = name;
        }

        public Expander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds the tracks; fetches each expandable one over HTTP. Stops at the first failure or on cancel. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING, so after a cancel, or a second call after DONE, the
            // loop never runs and nothing is added.
            if (state == Loader.FileStoreState.PENDING) {
                state = Loader.FileStoreState.RUNNING;
            }
            try {
                // Cancel is checked between tracks; a PLS fetch already under way runs to its end.
                for (int i = 0; i < files.length && state == Loader.FileStoreState.RUNNING; i++) {
                    // titles, descriptions and types must have at least files.length entries.
                    TrackType type = TrackType.fromString(types[i]);
                    if (type.isExpandable()) {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
                // finish leaves a CANCELLED state as it is.
                finish(Loader.FileStoreState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // The first failed fetch ends the whole expansion; build then returns null
                // although items added so far remain.
                finish(Loader.FileStoreState.ERROR);
            }
            return this;
        }

        /** Adds the streams File1=, File2=... of the PLS at url, with their Title1=... or the given title. */
        private void addStreams(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                Map<String, String> entries = new HashMap<>();
                for (String line : readText(connection.getInputStream()).split("\n")) {
                    int equals = line.indexOf('=');
                    // Lines without a key before '=', such as a "[playlist]" header, are skipped;
                    // a repeated key keeps its last value.
                    if (equals > 0) {
                        entries.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                    }
                }
                // Numbering stops at the first gap: with File1, File2 and File4 only the first two
                // are added.
                for (int n = 1; entries.containsKey("File" + n); n++) {
                    String streamTitle = entries.get("Title" + n);
                    items.add(new AudioItem(streamTitle != null ? streamTitle : title, entries.get("File" + n),
                            description, TrackType.STREAM));
                }
            } finally {
                connection.disconnect();
            }
        }

        private void finish(Loader.FileStoreState end) {
            if (state == Loader.FileStoreState.RUNNING) {
                state = end;
            }
        }

        public void cancel() {
            // Overrides any state, even DONE, so build returns null after a late cancel.
            state = Loader.FileStoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.FileStoreState.CANCELLED;
        }

        public boolean isRunning() {
            return state == Loader.FileStoreState.RUNNING;
        }

        public boolean isPending() {
            return state == Loader.FileStoreState.PENDING;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and DONE all build; during RUNNING the playlist holds only the
            // tracks added so far.
            if (state == Loader.FileStoreState.ERROR || state == Loader.FileStoreState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            playlist.folder = path;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            // The items are copied, so later additions to the expander do not reach this playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Saves a playlist as JSON to an app-private file, with the time it was saved, and loads it back. */
    public static class Loader {
        public enum FileStoreState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so other threads see state changes from load and save.
         */
        public volatile FileStoreState state = FileStoreState.PENDING;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private boolean saving;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String fileName) throws IOException {
            state = FileStoreState.RUNNING;
            // openFileInput throws FileNotFoundException when the file does not exist.
            try (InputStream in = context.openFileInput(fileName)) {
                JSONObject json = new JSONObject(readText(in));
                // A missing key throws JSONException, which is rethrown below as an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(FileStoreState.DONE);
            } catch (JSONException e) {
                // The file name becomes the exception message, with the JSON error as its cause.
                throw new IOException(fileName, e);
            } finally {
                // Runs after success too, but finish only changes a RUNNING state, so success
                // stays DONE and any exception leaves ERROR.
                finish(FileStoreState.ERROR);
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds, unless the Loader was made with a playlist.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Set so isLoading and isSaving can tell the two kinds of RUNNING apart.
            saving = true;
            state = FileStoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Taken just before writing, and the same value goes into the file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist));
                out.write(json.toString().getBytes("UTF-8"));
                finish(FileStoreState.DONE);
            } catch (JSONException e) {
                throw new IOException(fileName, e);
            } finally {
                finish(FileStoreState.ERROR);
            }
        }

        private void finish(FileStoreState end) {
            if (state == FileStoreState.RUNNING) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == FileStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileStoreState.ERROR;
        }

        public boolean isLoading() {
            return state == FileStoreState.RUNNING && !saving;
        }

        public boolean isSaving() {
            return state == FileStoreState.RUNNING && saving;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value leaves the key out; fromJson turns missing keys
                // back into null.
                items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("description", playlist.description)
                    .put("author", playlist.author).put("artwork", playlist.artwork)
                    .put("category", playlist.category).put("playMode", playlist.playMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // Missing keys become null through the null fallback.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.category = json.optString("category", null);
            // An unknown name throws IllegalArgumentException, which load does not wrap in
            // IOException, though its finally block still sets ERROR.
            playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("uri", null),
                        entry.optString("description", null), TrackType.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
