/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and controls playback through a bound AudioService. Playlist loading, expansion and saving are
 * delegated to the Radio28383_PlaylistManager service, which hands playlists over through its
 * static current playlist and reports results as local broadcasts caught by
 * PlaylistManagerReceiver. Playback state reaches the screen in two ways: AudioServiceReceiver
 * handles broadcasts, and a one-second progressUpdater polls the service. Both only act when the
 * service's playlist matches this activity's playlist. A per-row context menu covers track info
 * dialogs, cache downloads and deletes, and setting a track as ringtone, notification or alarm
 * sound after permission prompts. Play and repeat modes persist in shared preferences and survive
 * playlist reloads.
 */
package com.mivorio.dev137436.app256721;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio28383 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent is
     * reachable under the "material" theme name.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 and is resolved once in onCreate through AppInfo.getNameResId; the share
     * actions use it for the fallback "listening to" text when no track label can be built.
     */
    int appNameResId = -1;


    /**
     * Last text passed to setTrackTitle, set even when the title view is missing. It is saved and
     * restored under "StatusText". The receivers compare it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; almost every control
     * path checks it for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * When a task is present, onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask syncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info description; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, once the dialog has laid out.
     */
    int trackInfoScrollY;

    /**
     * This and the next five strings hold the text of the track info dialog rows; onPrepareDialog
     * hides any row whose string is null or empty, and all six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. The context menu sets it before showing the metadata
     * dialog, and onPrepareDialog reads it to start the fetch. showTrackInfo, a dialog cancel, or
     * onDestroy clear it; it is also saved as a parcelable so a rotation resumes the fetch.
     */
    AudioItem pendingItem;

    /**
     * Background fetch started by onPrepareDialog; cancelling the progress dialog or destroying
     * the activity cancels it with interruption allowed and clears the reference.
     */
    ItemInfoTask metadataTask;

    /**
     * Uri for which isNewHtml answers false, so onPrepareDialog skips the network fetch and shows
     * an empty result. Being volatile, a write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; in that
     * case the playlist comes from the manager service, is saved again in onStop, and onRestart
     * re-checks the manager status.
     */
    private boolean playlistExpandable;

    /**
     * Request to start playback at index 0 once both the playlist and the service exist;
     * refreshAdapter or onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;

    /**
     * Set true when a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, or null when the menu has not been created yet or
     * the action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that a refresh animation was requested while refreshMenuItem was null;
     * onCreateOptionsMenu starts it once the item exists. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressRunning;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting across a permission prompt,
     * paired with pendingItemIndex; -1 in either means nothing is pending, and every prompt
     * outcome resets both.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist index of the row waiting for a permission grant before it can be set as a sound; -1
     * when none.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick successive mode changes replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;


    /**
     * ARGB starting colors for the playback controls, replaced by applyToolbarTheme from the theme
     * or the toolbar swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarSecondaryColor = 0xdfffffff;
    private int toolbarSwatchColor;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * True only between onServiceConnected and an unbind or disconnect; while false, playTrack
     * binds again and onStart issues the first bind.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindingStarted = false;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries in
     * onCreateContextMenu and the matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = false;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an always-visible action
     * or removed.
     */
    private boolean shareInActionBar = false;

    /**
     * True while the track info dialog is up; cleared by its OK button or by cancel. It survives
     * recreation, and onCreate then asks for an immediate playlist load instead of allowing a
     * day-old one.
     */
    boolean showingTrackInfo;

    /**
     * Phase of the paused-time blink; each blinker run flips it, so the time view alternates
     * between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created during construction on the activity's main thread, so posted runnables (track info
     * display, dialog errors) run on the UI thread even when a background task posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track to auto-play, read from the "AutoPlayTrack" launch extra; -1 means none. It is
     * consumed once by refreshAdapter or onServiceConnected, whichever first has both a playlist
     * and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheService cacheState;

    // =========================
    // Broadcast receivers
    // =========================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         * Otherwise the action is mapped onto the controls: state changes toggle the play and
         * pause buttons and the blinker, positions move the seek bar, and text and error extras
         * replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState playerState;

            // Stops broadcasts from another screen's playlist from overwriting this screen's
            // controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is null or is not a constant name, so the
                // sender must put the exact PlaybackState name in the extra.
                playerState = AudioService.PlaybackState.valueOf(stateText);
                switch (playerState) {
                    // While preparing, the pause button is shown as if playing, the blinker is
                    // stopped with the time forced visible, and progress resets to 0 and "0:00"
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio28383.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it does not already say no_track, so a
                        // "no track" message stays on screen after stopping.
                        if ((statusText != null) && (!statusText.equals(Radio28383.this.getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlaying refreshes the time and re-posts the one-second progress
                        // ticker for the new playing state.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinker, which keeps
                        // toggling the time view until the next Preparing, Playing or Stopped
                        // state stops it.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so the row markers follow the player; this
                // relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION value feeds the seek bar progress and the formatted
                    // time; without a seek bar, only the text is updated.
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int time = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text is blanked
                // when the service is stopped and the title is not already no_track, which matches
                // what the Stopped branch shows.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app256721.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is received but causes
                // no update here. A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager service's results. LOADED and EXPANDED swap in the manager's current
         * playlist, keeping the stored play and repeat modes. NOT_LOADED falls back to expanding
         * from resources. An expansion ERROR stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThis is decided before the swap, against the old playlist. With a service
                // whose playlist is null it stays true; with no service or a different service
                // playlist it is false.
                boolean playingThis = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    playingThis = false;
                }
                // The modes are read first because the manager's playlist brings its own; copying
                // the stored ones back keeps the user's shuffle and repeat choices across reloads.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlayMode oldPlayMode = getPlaybackMode();
                Playlist newPlaylist = Radio28383_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playMode = oldPlayMode;

                    // The order matters. syncServicePlaylist must run while the playlist field
                    // still allows comparing against the service's copy. refreshAdapter then shows
                    // the new list and may consume a pending auto-play, and savePlaylist writes
                    // the result back through the manager.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // When this playlist was already the service's, the service is pointed at the
                    // new object again so later track changes use the reloaded items.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the title and time are refreshed, and the blinker is
                    // restarted if the service is paused on this playlist, because a new playlist
                    // object would not by itself restart it.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the track list is rebuilt from the
                // resource arrays through the manager's EXPAND action.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the LOADED branch but without a save here, because expandPlaylist
                // asks the manager to save after expanding. The refresh animation stops even when
                // no playlist came back.
                boolean playingThis = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    playingThis = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlayMode oldPlayMode = getPlaybackMode();
                Playlist newPlaylist = Radio28383_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playMode = oldPlayMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local statusText shadows the field of the same name, so an error status
                // never reaches the title. Only ERROR_EXPANDING has an effect, and valueOf throws
                // for a status name LoadStatus does not define.
                String statusText = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    LoadStatus status = LoadStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Track-info, description, and status
    private String buildTrackLabel(AudioItem item) {
        // Builds share text: the title, then album, artist and year in parentheses when present,
        // then the uri when shareable. For example, title "Song", album "A", no artist and year
        // "1999" gives "Song (A, 1999)". Without a title only the uri is used, and with neither
        // the result is "" instead of a listening_to string.
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean usableAlbum = ((album != null) && (album.length() > 0));
                boolean usableArtist = ((artist != null) && (artist.length() > 0));
                boolean usableYear = ((year != null) && (year.length() > 0));

                // Details are joined from the first usable part onward, so commas only appear
                // between parts that exist: artist and year alone give "(artist, year)".
                if (usableAlbum || usableArtist || usableYear) {
                    title += " (";

                    if (usableAlbum) {
                        title += album;
                        if (usableArtist) title += ", " + artist;
                        if (usableYear) title += ", " + year;
                    } else if (usableArtist) {
                        title += artist;
                        if (usableYear) title += ", " + year;
                    } else if (usableYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Polled ticker for the elapsed time. Each run reads the service position and re-posts itself
     * one second later only while the service is playing, so pausing or stopping ends the chain on
     * its own. A position of -1 shows "0:00" but is still passed to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posts on whichever view exists; onStop and updateNowPlaying remove
                        // callbacks from currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the time display on and off while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Each run flips the visibility of the time view and the phase flag; the BlinkController
        // decides how often it runs. Without a time view, the flag is left unchanged.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Clears the task and pending item at once, then posts the UI work to the main-thread handler
     * so it can be called from any thread. The progress dialog is removed, the fields read by
     * onPrepareDialog are filled, and only then is the info dialog shown.
     */
    void showTrackInfo(AudioItem item, FetchResult info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Radio28383.DIALOG_METADATA);
                    String details;
                    // Comparison with FetchResult.empty() is by reference, so only a result that
                    // is not that very object builds the listener statistics block.
                    if ((info != null) && (info != FetchResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line and the song title, using the platform line separator.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline from status (any non-zero value
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, each formatted by its string resource.
                        details =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        details = "";
                    }
                    trackInfoShoutcast = details;
                    // Artist, album and year rows are emptied so onPrepareDialog hides them; this
                    // dialog shows only the title, the statistics and the item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a new description opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which reads the fields set above; they must be assigned before this call.
                    showDialog(Radio28383.DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the one cached Toast gets the new text and
        // is shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is known and playing this playlist, so another screen's
        // playback leaves these controls untouched.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is only pushed while the view reference is null. playTrack and onStop
                // null it so that the next call refreshes the title from the service.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (currentTimeView != null) {
                        // Removing first keeps at most one pending ticker, even when this method
                        // runs many times in a row.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service's live playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up lazily, because broadcasts or restores can call this before any
        // other lookup.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setting_dialog_box(final String message, final DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener handles both buttons, so callers switch on the button code; back-press
        // or outside-tap cancellation goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(onCancelListener).create().show();
    }

    // =========================
    // Playlist helpers
    // =========================

    private void savePlaylist() {
        // The playlist is handed to the manager through its static current playlist, not through
        // the intent; only the file name travels as an extra. setCurrentPlaylist must run before
        // the service starts.
        Intent submitIntent = new Intent("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.action.SAVE", null, this, Radio28383_PlaylistManager.class);
        submitIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio28383_playlist.json");
        Radio28383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(submitIntent);
    }

    private void expandPlaylist() {
        // Uses the application context, so the expansion request is not tied to this activity
        // instance.
        Intent expanderIntent =
            new Intent("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28383_PlaylistManager.class);

        // The expander gets the path and modes but no resource arrays; the array ids travel as
        // intent extras for the manager, and the built playlist is only a placeholder published as
        // the current one.
        Playlist.Expander expander = new Playlist.Expander(this);

        expander.path = "Radio28383/radio_playlist_1";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getPlaybackMode();
        // Repeat starts OFF here, but the EXPANDED handler replaces it with the stored repeat
        // mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Playlist tempPlaylist = expander.build();
        Radio28383_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        expanderIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28383_track_files);
        expanderIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28383_track_titles);
        expanderIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28383_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28383_track_types);
        expanderIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio28383_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        expanderIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        // If the options menu is not built yet, this only records the request and
        // onCreateOptionsMenu starts the animation later.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Nothing can be shown before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click listener and context-menu
        // creator; later calls only swap its playlist so the list view keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio28383));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after every swap, so a refresh returns to the row saved by
        // saveListPosition.
        restoreListPosition();

        // Without both a playlist and a service, the auto-play flags are kept for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // Auto-play only starts when the service is stopped, or paused on another playlist, so it
        // never interrupts live playback. The request is dropped either way: with index 3 and the
        // service paused on this same playlist, nothing plays and autoPlayTrackIndex returns to
        // -1.
        if (autoPlayTrackIndex >= 0) {
            boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && isNewPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && isNewPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private Playlist.PlayMode getPlaybackMode() {
        Playlist.PlayMode playbackMode;
        // The stored name wins; valueOf throws if the preference holds a name PlayMode does not
        // define. Without a stored name it falls back to the playlist's mode, then the service's
        // mode, and finally SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        playbackMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.playMode;
            } else if (audioService != null) {
                playbackMode = audioService.getPlayMode();
            } else {
                playbackMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Missing preference reads as OFF; an unknown stored name makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    }

    private void playTrack(int index) {
        AudioItem item;
        Intent startIntent;

        if (playlist != null) {
            // The selection moves even if the method returns early below, so the list highlight
            // can change without playback starting.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without an adapter item or a bound service, nothing is started.
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // The service gets this playlist with auto-play off before the play intent, so the
        // TRACK_INDEX extra refers to this playlist's items.
        audioService.setAutoPlay(false);

        startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        startIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", index);

        // Started as well as bound, so playback can continue after this activity unbinds in
        // onStop.
        startService(startIntent);
        // Nulled so the next updateNowPlaying writes the new track's title.
        trackTitleView = null;
        if (!serviceBound) {
            bindingStarted = true;
            // The same intent is used to bind; onServiceConnected then refreshes the screen and
            // consumes any pending auto-play.
            bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    // =========================
    // Layout and list behavior
    // =========================

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, not from getPrefs, and defaults
        // to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstCompletelyVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
            }
        }
    }

    private void saveListPosition() {
        int firstCompletelyVisibleIndex;
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (nothing fully visible) is saved
            // as 0.
            firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (playlist != null) {
                        // The playlist state name and current index are stored next to the scroll
                        // row; commit writes synchronously, so the values are on disk before
                        // onPause returns.
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // Null input counts as not new; otherwise only an exact match with lastBadHtml is
        // rejected.
        if ((html == null) || (html.equals(lastBadHtml))) return false;
        return true;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", MODE_PRIVATE);
    }

    // =========================
    // Shuffle, repeat, and UI state
    // =========================

    private void setShuffleMode(Playlist.PlayMode mode, String toastMessage) {
        // Sets the mode on this screen's playlist and on the service's playlist, which may be the
        // same object after onServiceConnected adopted it. It is then persisted so getPlaybackMode
        // returns it later. A null or empty message shows no toast, which is how the options menu
        // calls it.
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through its own setter, the local playlist field is set directly,
        // and the name is committed so getRepeatMode and later reloads return it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean updatePlayed) {
        boolean playing;

        // Pause is shown only when the caller says playing and the service is on this playlist; in
        // every case exactly one of play or pause is visible, when both views exist.
        playing = updatePlayed && isPlayingThisPlaylist();

        // Views are looked up lazily because this runs from broadcasts that may arrive before or
        // after the layout is ready.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        // False whenever either side is missing; otherwise Playlist.matches decides.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.matches(servicePlaylist);
        }
        return isPlaying;
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is synced without a service. When the service has no playlist, the new one is
        // handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's copy is equivalent to the playlist being replaced, the new
                // list keeps its own index. Otherwise the new list must match the service's, or
                // the method returns without handing it over.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, if the current item moved from index 2 to
                    // index 5, indexOf returns 5.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            selectedIndex = newPlaylist.indexOf(serviceItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows playing
                // or paused correctly.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a file name; otherwise the service resolves the
        // name to a path and the file system is asked if it exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // =========================
    // Service binding
    // =========================

    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls and restarts the blinker if paused on this
        // playlist, then reconciles playlists. An empty service playlist receives this one; a
        // matching one is adopted so both share one object. Finally any pending auto-play runs,
        // which refreshAdapter could not do without a service. Unlike refreshAdapter, no
        // stopped-or-paused check is made here.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            boolean playingThis;
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the first refresh compares against
            // the service's existing playlist.
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    playingThis = playlist.matches(servicePlaylist);
                    if (playingThis) {
                        // Adopting the service's object means later index and mode changes on
                        // either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is given the adopted playlist so rows follow the service's
                        // index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the stale audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Selects the shared cache file first, then merges this screen's own cache file into
            // it; both names are fixed.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio28383_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Both flags are cleared, but audioCacheService itself is kept.
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Reconciles cache records with files on disk and with the player. The activity field must be
     * set before execute, because doInBackground dereferences it. The result is a Boolean that
     * tells onPostExecute whether to redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        // Activity reads the playlist and cache service; worker only updates cache/player state.

        Radio28383 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Returns false when there is nothing to check; the autoboxed value satisfies the
            // Boolean cast in onPostExecute.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return changed;
            }

            // Wi-Fi state is sampled once per run, so a network change during the loop does not
            // affect the run.
            boolean onWiFi = NetworkUtils.isOnWifi();

            // Without a player, only file existence is reconciled; no downloads start and no play
            // status is written.
            if (activity.audioService == null) {

                int itemCount = activity.playlist.size();
                // Each pass checks isCancelled, so onStop's cancel ends the scan between items.
                for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {

                    AudioItem item = activity.playlist.getItem(index);

                    if (item == null) {
                        continue;
                    }

                    String filename = item.uri;

                    // Items the cache service is not ready for are skipped without changes.
                    if (!activity.audioCacheService.isReady(filename)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                    // A cached flag whose file is gone is cleared. A DOWNLOADED record is promoted
                    // to cached when its file exists and reset to NONE when it does not, and
                    // either way counts as a change.
                    if (cacheItem.cached) {
                        boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                        if (!fileExists) {
                            activity.audioCacheService.setItemFlag(filename, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                        if (fileExists) {
                            activity.audioCacheService.setItemFlag(filename, true);
                        } else {

                            activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                }

            } else {

                boolean isPlayingOrPausedThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // The current item is taken from the service only when it plays this playlist;
                // otherwise AudioItem.empty() is used for the isSameAs checks.
                AudioItem currentItem = isPlayingOrPausedThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                for (int index = 0, itemCount = activity.playlist.size(); (index < itemCount) && (!isCancelled()); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String filename = item.uri;
                    boolean thisIsCurrentItem = item.isSameAs(currentItem);

                    if (activity.audioCacheService.isReady(filename)) {

                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                        if (cacheItem.cached) {
                            // Explicitly cached items depend on their backing file still existing.

                            boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(filename, false);
                                changed = true;
                            }

                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            // Plain cache items can be promoted into explicitly cached items.

                            boolean fileExists = activity.cachedFileExists(cacheItem.fileName);

                            if (fileExists) {
                                activity.audioCacheService.setItemFlag(filename, true);
                            } else {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                            }

                            changed = true;
                        }

                        // The status comes from the CacheItem fetched at the top of this
                        // iteration.
                        CacheItem.Status status = cacheItem.status;

                        // Queued items start downloading only on Wi-Fi, and only when they are
                        // downloadable and not live streams.
                        if (onWiFi && (status == CacheItem.Status.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (((status == CacheItem.Status.PLAYING) ||
                                (status == CacheItem.Status.STREAMING))
                                && (!isPlayingOrPausedThisPlaylist || !thisIsCurrentItem)) {
                            activity.audioCacheService.setItemStatus(filename, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }

                    // The current item's status follows the live player: STREAMING or PLAYING
                    // while playing, PAUSED while paused. A stopped player leaves it unchanged.
                    if (isPlayingOrPausedThisPlaylist && thisIsCurrentItem) {
                        boolean isPlaying = activity.audioService.isPlaying();

                        if (isPlaying) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.Status.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(filename, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object uncastedResult) {
            // A cancelled task never redraws; the result is cast to Boolean, so doInBackground
            // must always return one.
            if ((!isCancelled()) && ((Boolean) uncastedResult)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_METADATA = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the same string resource as the toolbar title.
        return getString(R.string.Radio28383_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answers through the shared themeHelper for the "material" theme name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen continues the ringtone flow only if the
        // permission is now granted and a type and index are still pending; a refusal drops the
        // pending pair.
        if (requestCode == RING_TYPE_REQUEST_CANWRITESETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches playback control clicks by view id. Play, pause and stop need a service. Previous
     * and next go through the service when it plays this playlist and otherwise only move the
     * local selection. Shuffle toggles between the two modes, and repeat cycles through its three
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play re-hands this playlist to the service before starting, with the current
                    // index (0 without a playlist) and PLAYER_TYPE 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;

            } else if (id == R.id.prev) {
                // With another playlist playing, previous only moves this list's selection and
                // redraws it; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is treated as on, so the toggle turns it back to
                // SEQUENTIAL.
                if (getPlaybackMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1) {

            int type = menuItem.getGroupId();

            switch (type) {

                // Setting a sound needs write-settings access first; without it, a prompt records
                // the pending type and index and the flow resumes in onActivityResult.
                case 1:
                    handled = true;
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    handled = true;
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    handled = true;
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                // Shares the row's label, or "listening to" with the app name when the label is
                // empty; a missing playlist or item gives an error toast instead.
                case 4:
                    handled = true;
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String subject = buildTrackLabel(item);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case 6:
                    // Only the pending item is recorded here; onPrepareDialog starts the fetch
                    // when the progress dialog appears.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(Radio28383.DIALOG_METADATA);
                        }
                    }
                    handled = true;
                    break;

                // Download with auto-play: a PLAY intent for the row (index, player type, playlist
                // id, manager prefs name, title) is wrapped in a PendingIntent and handed to the
                // cache service to fire after the download. A second PendingIntent lets the
                // playlist be reloaded from its file.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if ((item != null) && (item.isDownloadable() && !item.type.isLiveStream())) {
                            // Separate request codes from PendingIdGenerator keep the play and
                            // load PendingIntents from being matched to one another.
                            int intentId = PendingIdGenerator.next();

                            Playlist playlist = this.playlist;


                            String title = item.title;

                            Intent playIntent = new Intent("com.mivorio.dev137436.app256721.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_MANAGER_PREFIX", Radio28383_PlaylistManager.getPrefsName());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio28383_PlaylistManager.createLoadIntent(this, "Radio28383_playlist.json");
                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // goes through a DOWNLOAD intent with the same uri and auto-play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        // Same download without auto-play; live streams and non-downloadable items
                        // are skipped.
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // Cancel needs the bound cache service; without it the click does nothing.
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                case 15:
                    // Both groups play the row just like a tap.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        Playlist servicesPlaylist = this.audioService.getPlaylist();
                        // Pause only applies when this row is the current item of the playlist the
                        // service is playing.
                        boolean matchingTrackIsPlaying = this.playlist.matches(servicesPlaylist) && this.playlist.isCurrentIndex(itemIndex);
                        if (matchingTrackIsPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        Playlist servicesPlaylist = this.audioService.getPlaylist();
                        // Stop is sent only for the row the service is playing from this playlist.
                        boolean matchingTrackIsPlaying = this.playlist.matches(servicesPlaylist) && this.playlist.isCurrentIndex(itemIndex);
                        if (matchingTrackIsPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean updateUi = false;

                        Playlist servicesPlaylist = this.audioService.getPlaylist();
                        // Resets the row's stored progress to 0. If the row is playing, playback
                        // stops first. Without a cache service a non-playing row is left as is,
                        // and the list only redraws when something changed.
                        boolean matchingTrackIsPlaying = this.playlist.matches(servicesPlaylist) && this.playlist.isCurrentIndex(itemIndex);
                        if (matchingTrackIsPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                            }
                            updateUi = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    // Deletes the cached copy, directly through the bound cache service or through
                    // a DELETE intent.
                    if (this.playlist != null) {

                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteFile(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        // Unknown groups or an item id of -1 fall through to the base class.
        return handled || super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookups below need the content view, so they must follow super.onCreate.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio28383_activity_title);

        // The controls are inflated into the stub. Setting NO_ID as the inflated id keeps the id
        // from the inflated layout, and the stub is hidden if inflation returns nothing.
        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.radio_controls);
            playbackControls.setInflatedId(View.NO_ID);
            View inflatedControls = playbackControls.inflate();
            if (inflatedControls == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoPending = false;
        // Restores the dialog and status fields. A saved pending item or an open info dialog marks
        // track info as pending, which makes the load below skip the age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no explicit track to auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When no manager job is running: expandable playlists are loaded from the saved file,
        // accepting one up to 86400000 ms (one day) old, or passing 0 while track info is shown or
        // pending. Fixed playlists are built right away from the four resource arrays. While a job
        // runs, its broadcast brings the playlist and only the refresh state is set.
        if (!Radio28383_PlaylistManager.isLoadingOrExpanding(this)) {
            // Re-evaluate expansion needs when no manager job is active.
            playlistExpandable = Playlist.isExpandable(
                this,
                    R.array.Radio28383_track_types,
                    R.array.Radio28383_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long loadAge;
                if (!showingTrackInfo && (!trackInfoPending)) {
                    loadAge = 86400000L;
                } else {
                    loadAge = 0L;
                }
                requestPlaylistLoad(loadAge);
            } else {
                // The non-expandable path is synchronous: the playlist is built here, and
                // refreshAdapter shows it immediately.
                Playlist.Expander expander = new Playlist.Expander(this);

                expander.path = "Radio28383/radio_playlist_1";

                expander = expander.fromResources(this, R.array.Radio28383_track_files, R.array.Radio28383_track_titles, R.array.Radio28383_track_descriptions, R.array.Radio28383_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A fresh start during a running job still works out whether the refresh action is
            // needed; a restart keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio28383_track_types, R.array.Radio28383_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio28383_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        final Context context = this;

        switch (id) {
            // The track info dialog is created once and reused by showDialog. OK and cancel both
            // clear showingTrackInfo so a recreation does not reopen it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(context).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_METADATA:
                // Indeterminate progress while metadata loads. Cancelling stops the task and
                // removes the dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog starts a new fetch.
                ProgressDialog progress_dialog = new ProgressDialog(this);

                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));

                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(Radio28383.DIALOG_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item becomes an always-visible action with an icon, or is removed from the
        // menu.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a refresh requested before the menu
        // existed now starts its animation.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so it cannot post track info to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlayMode playMode;

        boolean handled = true;

        switch (item.getItemId()) {
            // The scroll row is saved before expanding so that refreshAdapter can return to it
            // when the EXPANDED broadcast arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; otherwise the item is passed on to super.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;

                    if (item.getItemId() == R.id.repeat_mode_off) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    } else if (item.getItemId() == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    } else {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:

                handled = false;
                if (item.getItemId() == R.id.shuffle_mode_off) {
                    playMode = Playlist.PlayMode.SEQUENTIAL;
                } else {
                    playMode = Playlist.PlayMode.SHUFFLE;
                }

                // Sets the chosen mode with no toast.
                setShuffleMode(playMode, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text, ignoring the no_track string, plus a
                // shareable uri. Without a service track it labels the playlist's current item,
                // and it falls back to the app name when everything is empty.
                String subject = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        subject = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sharingIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the list position and playlist state even if the process is later
        // killed.
        saveListPosition();
        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each dialog shows fresh data when it opens, whether it was just created or reused.
        super.onPrepareDialog(id, dialog);

        if (id == Radio28383.DIALOG_TRACK_INFO) {
            // Each row (heading, divider line and text) is hidden when its string is null or empty
            // and shown with the text otherwise; an empty title shows the track_has_no_title
            // string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == Radio28383.DIALOG_METADATA) {
            // Starts the fetch for the pending item. Live streams use a Fetcher unless their uri
            // is the one in lastBadHtml, which gets an empty result at once. Assets are read from
            // the APK through an AssetFileDescriptor. Other items go to ShoutcastInfoTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio28383FetchListener listener = new Radio28383FetchListener(this, item);
                        Fetcher task = new Fetcher(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Radio28383TrackInfoListener listener = new Radio28383TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask worker = new AssetInfoTask(listener);
                        metadataTask = worker;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prefixed to the uri: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if ((playlist.folder != null) && (!"".equals(playlist.folder))) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            worker.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio28383ShowUntaggedTrackInfo(this, item));
                            }
                        }
                    } else {
                        ShoutcastInfoTask worker = new ShoutcastInfoTask(listener);
                        metadataTask = worker;
                        worker.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item, an unavailable message is posted instead of starting a
                    // fetch.
                    handler.post(new Radio28383TrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone kind that checkStoragePermissionAndSet used, so 1, 2
        // and 3 map to ringtone, notification and alarm. Only a grant of the first permission sets
        // the sound.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to super.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LoadStatus status;

        // For expandable playlists, a restart follows the manager's last status: EXPANDED expands
        // again, and SAVED reloads the file, accepting a copy up to one day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            status = Radio28383_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true before the base class retains its instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every key that onCreate restores. The description scroll is only captured while the
     * info dialog is showing, so the last known offset is kept otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to the service once with the START action, registers the three local receivers
        // only if they are not registered yet, and refreshes the controls from any service already
        // known.
        super.onStart();

        Intent startIntent;
        streamType = PodcastPreferences.getPlayerType(this);

        // bindingStarted prevents a second bind while the first has not connected yet.
        if (!serviceBound) {
            if (!bindingStarted) {
                bindingStarted = true;
                startIntent = new Intent("com.mivorio.dev137436.app256721.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Local broadcasts only reach receivers in this process; all three receivers are
                // unregistered in onStop.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio28383_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Stopping the ticker here keeps it from updating views while the activity is not visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // bindingStarted is included so a bind that was issued but has not connected yet is still
        // released.
        if (serviceBound || bindingStarted) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped so the next setTrackTitle and state change look the
        // views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no swatch color; otherwise the controls bar takes it as its background. In both
        // cases the controls are recolored from the secondary color.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // toolbar

    private void applyToolbarTheme(int color) {
        // Without an explicit color, take it from the toolbar theme when one is set.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // The secondary color starts equal to the main one and is derived from the toolbar theme
        // when one exists. When color is -1 and no theme is set, toolbarColor keeps its previous
        // value.
        toolbarSecondaryColor = toolbarColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so only the icon shapes take the color; the
        // title and time texts get the same color.
        ImageView playBackground = (ImageView) findViewById(R.id.play);
        if (playBackground != null) {
            playBackground.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBackground = (ImageView) findViewById(R.id.pause);
        if (pauseBackground != null) {
            pauseBackground.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }

        ImageView stopBackground = (ImageView) findViewById(R.id.stop);
        if (stopBackground != null) {
            stopBackground.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ringtone
    private void setAudioAsRingtone(int index, int type) {
        // Checks in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and a phone present when setting a ringtone. Then the item, folder and type
        // go to SetRingtoneService. Each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only media does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackTitle(String title) {
        // statusText is set first so the title survives recreation even if the view is not found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Ringtone
    private String getRingtoneTypeName(int type) {
        int stringID;
        // Only the three RingtoneManager kinds have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(stringID);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the animation, and the deferred request is cleared too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRunning = false;
    }

    @Override
    public void onItemClick(int index) {

        // Negative indexes, for example a row without a position, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Remembers to start the progress once the refresh action exists.
    private void startRefreshAnimation() {
        // With the item present, the action view expands at once and any deferred request is
        // cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressRunning = false;
        } else {
            refreshProgressRunning = true;
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis) {

        // The LOAD request carries the file name and maximum age; the manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent requestIntent = new Intent(
                "com.mivorio.dev137436.app256721.Radio28383.PlaylistManager.action.LOAD",
                null, this, Radio28383_PlaylistManager.class
        );
        requestIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio28383_playlist.json");
        requestIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(requestIntent);

    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime write-settings permission, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Android have phone ?

    private boolean hasTelephony() {
        TelephonyManager teleMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
        // counts as no telephony.
        return (teleMan == null || teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the pending type and index, then explains the need. The positive button opens the
        // system write-settings screen for this package, and onActivityResult resumes from there.
        // Any other button or a cancel drops the pending pair.
        pendingPermissionType = type;
        pendingItemIndex = index;
        setting_dialog_box(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app256721"));
                                startActivityForResult(intent, RING_TYPE_REQUEST_CANWRITESETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Request code that onActivityResult matches when the write-settings screen returns.
     */
    private static final int RING_TYPE_REQUEST_CANWRITESETTINGS = 50;

    private void checkStoragePermissionAndSet(final int ringtoneType, final int itemIndex) {
        // Records the pending pair, then either asks for storage permission or sets the sound at
        // once. The request code is the ringtone kind, so onRequestPermissionsResult knows which
        // sound to set. With the permission already granted, 1, 2 and 3 map straight to ringtone,
        // notification and alarm, and the pending pair is cleared.
        pendingPermissionType = ringtoneType;
        pendingItemIndex = itemIndex;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                setting_dialog_box(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // the button is clicked, not from the ringtoneType
                                        // argument.
                                        ActivityCompat.requestPermissions(Radio28383.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }  else
        { switch (ringtoneType)
            {
                case 1:
                    setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clearing here ends the flow when no prompt was needed.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }
}
