/*
 * Plays the tracks of a Playlist through one MediaPlayer, driven by start intents whose actions
 * come from the get...Action methods, and reports each change as a local broadcast. A PLAY names a
 * playlist by id; when neither the current playlist nor the one a manager last reported loaded has
 * that id, the intent is parked in waitingPlay and the load PendingIntent it carries is sent, and
 * onPlaylistLoaded replays it later on the main thread. Each track gets a new player that is
 * prepared asynchronously: onPrepared starts it, onCompletion moves on through the playlist, and
 * onError or a setup failure stops playback and broadcasts an error. The static instance field is
 * how the static callbacks reach the running service.
 */
package com.mivorio.dev137436.app256721;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/** Plays the items of the playlist the screens give it, one shared player for all six screens. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in the STATE extra of STATE_CHANGED, so renaming a constant changes what
     * receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Each intent action, extra key and broadcast action is one of these prefixes plus a suffix,
     * for example ACTION + "PLAY", and senders and receivers must build the same strings.
     */
    private static final String ACTION = "com.mivorio.dev137436.app256721.audio.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app256721.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app256721.broadcast.";

    /** The running service, for the managers' static reports. */
    private static AudioService instance;
    /** The playlist a manager loaded last, until one expanded anew replaces it. */
    private static volatile Playlist pendingPlaylist;

    /**
     * Taken from the PLAYER_TYPE extra of each start command, keeping the old value when the extra
     * is absent, and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem item;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * When false, a track that ends stops playback instead of advancing.
     */
    private boolean autoPlay = true;
    /** A PLAY waiting for its playlist to be loaded by its manager. */
    private Intent waitingPlay;

    /** A manager loaded this playlist: a PLAY waiting for it starts now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Stored before the post, so a PLAY that arrives meanwhile already finds the playlist in
        // play(Intent); the post moves the replay onto the main thread.
        pendingPlaylist = loaded;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Replays only a waiting PLAY for this playlist's id; if onPlaylistExpanded has
                // cleared pendingPlaylist in between, the replay waits again and sends the load
                // intent once more.
                if (instance != null && instance.waitingPlay != null && loaded != null
                        && TextUtils.equals(loaded.id, instance.waitingPlay.getStringExtra(EXTRA + "PLAYLIST_ID")))
                    instance.play(instance.waitingPlay);
            }
        });
    }

    /** A manager expanded this playlist anew: what was loaded of it before is out of date. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // Clears only a pending playlist with the same id, so the next PLAY for that id sends its
        // load intent again instead of using the old copy.
        if (expanded != null && expanded.matches(pendingPlaylist))
            pendingPlaylist = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static callbacks reach this service; onDestroy releases the player before
        // clearing it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Read before dispatching, so the state broadcasts this command triggers carry the new
            // value.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction()))
                play(intent);
            else if (action.equals(getPauseAction()))
                pause();
            else if (action.equals(getStopAction()))
                stopPlayback();
            else if (action.equals(getNextAction()))
                next(Playlist.AdvanceReason.MANUAL);
            else if (action.equals(getPreviousAction()) && playlist != null) {
                // PREVIOUS is ignored with no playlist; otherwise the index moves first and the
                // track restarts from its beginning.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it, so
        // commands are not replayed.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // Only the latest PLAY can wait; an earlier one is dropped here.
        waitingPlay = null;
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // pendingPlaylist is read once, so the id check and the assignment below see the same
        // object.
        Playlist pending = pendingPlaylist;
        // A PLAY without a playlist id keeps the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            if (pending == null || !playlistId.equals(pending.id)) {
                waitingPlay = intent;
                // Without a load intent the PLAY just waits for onPlaylistLoaded; a cancelled load
                // intent drops it.
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null)
                        load.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingPlay = null;
                }
                return;
            }
            playlist = pending;
        }
        // Resumes instead of restarting only when paused on this index with the same item (same
        // uri and title): PLAY of index 2 while paused on 2 continues at the paused position, PLAY
        // of index 3 starts track 3.
        if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(item, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else
            play(index);
    }

    /**
     * No playlist or an out-of-range index is ignored silently, leaving state and player as they
     * were.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Only one player exists at a time; the old one is released before the new one is made.
        release();
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks live at folder + "/" + uri, so folder "x" and uri "a.mp3" open
                // "x/a.mp3"; the descriptor closes as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else
                player.setDataSource(item.uri);
            // Returns at once; onPrepared starts playback when the data is ready.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            // The return skips the TRACK_CHANGED and Preparing broadcasts; fail has already
            // reported the stop.
            return;
        }
        // Broadcast after player is set, so getNowPlayingText already gives the new title.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Preparing, Paused or Stopped ignore PAUSE.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Receivers get the paused position in milliseconds.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
        }
    }

    private void next(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.advance(reason))
            play(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    public void stopPlayback() {
        // Always releases, but broadcasts only a real change, so repeated stops send nothing; with
        // player null the text becomes the no_track string.
        release();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
        }
    }

    private void release() {
        if (player != null)
            player.release();
        player = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (autoPlay)
            next(Playlist.AdvanceReason.COMPLETED);
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void fail() {
        String title = item.title;
        stopPlayback();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, title)));
    }

    private void setState(PlaybackState newState) {
        // Set before the broadcast, so receivers that call getState see the new value.
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // Every receiving filter must list CATEGORY_DEFAULT, since a filter matches only when it
        // holds all of the intent's categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player or the current item.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return hasTrack() ? item.title : getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return player != null;
    }

    /** Milliseconds into the current item, -1 when unknown. */
    public int getPosition() {
        // The player is only queried while Playing or Paused; while Preparing or Stopped the
        // answer is -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return hasTrack() && !item.isAsset();
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.PlayMode getPlayMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when there is no playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }
}
