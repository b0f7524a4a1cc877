/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. It talks to the playlist manager and cache services through intents. The
 * playlist is built from resource arrays in onCreate or delivered by the playlist manager's LOADED
 * and EXPANDED broadcasts. Either way it is handed to the service, so this screen and the service
 * can work on the same Playlist object. onStart binds the service and registers three local
 * broadcast receivers, and onStop saves, cancels background work and undoes both, so receivers and
 * the connection exist only between those calls. State changes flow back through the service's
 * broadcasts, and sound-setting menu entries walk a write-settings then storage permission chain,
 * keeping the pending request in two fields until a result arrives.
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
import android.content.res.Resources;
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

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so taps and long presses on list rows come back here carrying the row's
 * position.
 */
public class Radio87637 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * One checker shared by every instance; isParentReachable asks it, with the key "material",
     * whether a parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /// A SeekBar to display audio progress
    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current by setCurrentTimeText. It is also the view the
     * blinker toggles and the view progressRunnable reposts itself on when no seek bar is present.
     */
    private TextView currentTimeView;

    /// Playlist to be played
    private Playlist playlist;

    /**
     * Resource id of the app name, resolved in onCreate only while it is still -1. It feeds the
     * fallback "listening to" text for sharing when a track yields no text of its own.
     */
    int appNameResId = -1;

    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission; -1 in both means nothing is pending. They are set when the permission chain
     * starts and cleared by the cancel paths, by setAsSound and at the end of
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Local broadcast manager obtained in onCreate; onStart registers the receivers with it and
     * onStop unregisters them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cached title view. playTrack and onStop set it back to null, and updatePlaybackUi rewrites
     * the title only while it is null, so nulling it forces one fresh title from the service on
     * the next update.
     */
    private TextView trackTitleView;

    /**
     * Overwritten in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, so a rapid series of mode changes replaces the visible
     * message instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Each receiver field is non-null only while registered. onStart creates and registers a
     * receiver when its field is null, and onStop unregisters it and nulls the field, which keeps
     * registration to once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * bindPending marks a bindService call whose connection has not arrived yet; serviceBound is
     * set by onServiceConnected. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also released.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;

    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries. They are checked
     * both when the menu is built and again when an entry is chosen, so an entry cannot act while
     * its gate is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays, shown as an always-visible
     * action, or is removed from the menu.
     */
    private boolean showShareAction = false;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate goes through the manager, and whether onRestart reloads and onStop saves.
     * It is saved in instance state so a recreated activity keeps it without checking again.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track-list refresh starts track 0 if the service
     * is idle. Each of those paths clears it once it has acted, and auto-play takes priority over
     * it.
     */
    private boolean refreshPending;

    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text written to the title, kept even when the title view is missing. It is saved in
     * instance state and compared with the no-track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Running track-info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it when a result is delivered.
     */
    ItemInfoTask infoTask;

    /**
     * True while track info dialog 2 is meant to be visible. Both of that dialog's close paths
     * clear it. Its saved value makes onCreate load the playlist with no age limit.
     */
    boolean showingTrackInfo;

    /**
     * Section texts rendered by onPrepareDialog for dialog 2. A null or empty value hides that
     * section's heading, divider and text. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Whether the options menu keeps its refresh item; it is set true in the paths where the
     * playlist is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed. The
     * refresh animation is shown by expanding and collapsing this item's action view.
     */
    private MenuItem refreshItem;

    /**
     * Records a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
     * start it once the item is available; it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Content view of dialog 2. onSaveInstanceState reads the scroll offset of its scroll view
     * into trackInfoScrollY, and onPrepareDialog scrolls back to that offset after layout.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Uri stored under "LastBad7Html" in instance state. A live stream whose uri equals it skips
     * the network fetch and shows an empty result instead.
     */
    volatile String lastBadHtml;

    /**
     * Created on the thread that constructs the activity. showTrackInfo posts through it to swap
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Colours for the control icons and texts. applyThemeColor replaces them from the toolbar
     * theme or from a swatch colour passed in.
     */
    private int toolbarColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Background colour last applied to the music controls from the toolbar swatch.
     */
    private int swatchColor;

    /**
     * Item whose info is being fetched or about to be fetched. Dialog 3's prepare step reads it to
     * pick a fetch task. A non-null saved value makes onCreate treat track info as still needed.
     */
    AudioItem trackInfoItem;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The service
     * connection or refreshTrackList, whichever handles it first, plays that track and resets the
     * field to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Playback service taken from the binder on connection and cleared in onDestroy. Because
     * binding is asynchronous, nearly every action null-checks it before use.
     */
    private AudioService audioService;

    /**
     * Cache service reached through cacheConnection. When it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent carrying the track uri.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheService cacheMonitor;

    /**
     * Visibility the blinker applies on its next tick. It flips on each run, so the time text
     * flashes while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * On connect, adopts the service's playlist when it matches this screen's, or hands this
     * screen's playlist to a service that has none. It then honours a pending auto-play or
     * refresh.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference is read from the binder's serviceRef and may come back null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // show Play if audio is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // if we are starting this playlist first and the service is playing another,
            // attach the current list to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: a non-empty service playlist that matches is adopted; a
                // non-empty one that does not match is left playing untouched; an empty or missing
                // one is replaced with this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Taking the service's own object lets later index and state changes made
                        // through the field be seen by the service directly, and the adapter is
                        // pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // set to service playlist
                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play takes priority over a refresh and clears both flags, returning early
                // so track 0 is not also started afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                // These checks run only when both a playlist and a service exist. A connection
                // that arrives before the playlist leaves the flags for refreshTrackList to
                // handle.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at "audio_cache.dat" first, then passes it this screen's
            // own cache file name to merge.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio87637_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the connection also drops cacheMonitor, so nothing keeps using a monitor
            // tied to the lost service.
            cacheMonitor = null;
        }
    };

    /**
     * Each tick toggles the time text. Callers that stop the blinker set the view back to VISIBLE
     * themselves, because the last tick may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once per second while the service reports playing and stops rescheduling itself as soon
     * as it does not. With a seek bar it updates both bar and text. Without one it updates only
     * the elapsed time. A position of -1 means none is available and is shown as "0:00"; the
     * progress bar clamps -1 to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // simple elapsed time display for radio
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(getTimeText(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Updates the play/pause buttons to reflect the playback state.
     * @param isPlaying - true if audio is playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is on and the service is playing this playlist; in every
        // other case Play shows. Example: the service plays another screen's list, so isPlaying
        // true still shows Play here.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that has gone away, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id carries the playlist position. -1 is not a position, so such items go to the
        // superclass.
        if (itemId == -1) { return super.onContextItemSelected(item); }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    // If the app may already write system settings it goes straight to the
                    // storage-permission step; otherwise it asks first, carrying the sound code
                    // and position in the pending fields through the settings screen.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // An empty result from buildNowPlayingText falls back to "listening
                            // to" with the app name. A missing track or playlist shows a long
                            // toast and no share sheet.
                            String nowPlaying = buildNowPlayingText(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // The item is stored before showing progress dialog 3 because
                        // onPrepareDialog for id 3 reads trackInfoItem to choose and start the
                        // fetch.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams. The PLAY intent for AudioService carries the index, player type,
                    // playlist id, manager prefix and title, plus a pending intent that makes the
                    // playlist manager load the saved JSON.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int pendingId = PendingIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        Intent intent = new Intent("com.mivorio.dev137436.app256721.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // prefix so AudioService can find PlaylistManager
                        intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87637_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev137436.app256721.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio87637_PlaylistManager.createLoadIntent(this,
                                "Radio87637_playlist.json");
                        intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.next(), playlistIntent, 0));

                        // A fresh request code from PendingIdGenerator keeps this PendingIntent
                        // from matching an existing one. Intents that differ only in extras would
                        // otherwise be treated as the same pending intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, pendingId, intent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the uri
                            // and the same autoplay pending intent.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item1.uri);
                                download.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Plain download without playing. The intent fallback sets AUTOPLAY to
                            // false so the cache service only stores the file.
                            cacheService.downloadFile(item1.uri);
                        } else {
                            Intent download = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item1.uri);
                            download.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one there is no intent fallback
                // and the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups simply play the chosen position.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause acts only when the chosen row is the service's current track in this
                // playlist, so pausing from another row does not stop unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // Resetting progress on the current track stops playback first and then zeroes
                    // the saved progress. For any other track only the progress is zeroed, and
                    // that step needs a bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        progressReset = true;
                    }

                    // Rows are redrawn only when the progress was actually zeroed, so a stop
                    // without a cache service leaves the list as it was.
                    if (progressReset) {
                        // update list if we reset cache progress
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        if (cacheService != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            cacheService.deleteFile(item1.uri);
                        } else {
                            Intent delete = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item1.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group consumes the event; only unknown groups reach the superclass.
        return true;
    }

    /**
     * Clears the fetch task and item at once, then swaps dialogs through the handler. removeDialog
     * discards the progress dialog so it is rebuilt fresh next time. The fields are filled and the
     * scroll reset before dialog 2 is shown, because onPrepareDialog renders from them.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    updateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null result, or the object returned by FetchResult.empty() compared by reference, gives
     * just the item title and no stream section. Otherwise a non-empty song title is appended
     * after a blank line; example, "Jazz FM" and "Blue" give "Jazz FM", an empty line, then
     * "Blue". The stream section lists status, listeners, peak, maximum and bitrate one per line.
     * Artist, album and year are emptied so those sections hide.
     */
    private void updateTrackInfo(AudioItem item, FetchResult result) {
        String shoutcast;
        if (result != null && result != FetchResult.empty()) {
            String cr = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + cr + cr + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = getString(
                    result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);

            shoutcast = status + cr
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + cr
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + cr
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners) + cr
                    + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system's write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel, back or an
     * outside tap clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Prompt the user for permission.
        DialogInterface.OnClickListener clickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent changeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:"
                                + "com.mivorio.dev137436.app256721");
                        changeSettingsIntent.setData(uri);
                        startActivityForResult(changeSettingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Maps the sound codes 1, 2 and 3 to RingtoneManager types. An unknown code does nothing but
     * still clears the pending request.
     */
    private void setAsSound(int requestCode, int itemId) {
        switch (requestCode) {
            case 1: {
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Second step of the chain, after write-settings access. The permission request code is the
     * sound code, so onRequestPermissionsResult can map it back to a ringtone type. The pending
     * fields stay set until that result arrives. The rationale dialog reads pendingRequestCode at
     * click time.
     */
    private void setAsSoundWithPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted, explain first if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio87637.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio87637.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio87637.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            setAsSound(requestCode, itemId);
        }
    }

    /**
     * The intent carries only the file name, so the Playlist object itself is handed to the
     * manager through its static setter before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.action.SAVE",
                null, this, Radio87637_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
                "Radio87637_playlist.json");
        Radio87637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; 0 is passed
     * when fresh data is wanted. The reply arrives as a LOADED or NOT_LOADED broadcast, and
     * NOT_LOADED leads to expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.action.LOAD",
                null, this, Radio87637_PlaylistManager.class);

        load.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
                "Radio87637_playlist.json");
        load.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Seeds the manager with a playlist carrying only path, modes and owner, then passes the
     * resource array ids to expand from. The manager saves after expanding. The animation started
     * here is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87637_PlaylistManager.class);
        Playlist.Expander builder = new Playlist.Expander(this);
        builder.path = "Radio87637/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio87637_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87637_track_files);
        expand.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87637_track_titles);
        expand.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87637_track_descriptions);
        expand.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87637_track_types);
        expand.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
                "Radio87637_playlist.json");
        expand.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshAnimation();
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

    /**
     * Returns the localised sound-type name used in error toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the type is a ringtone. The first failing check shows a long
     * toast and stops. Only when all pass is SetRingtoneService started with the item, folder and
     * type.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(itemId)) {
                track = playlist.getItem(itemId);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_ITEM",
                            track);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * "Radio" lowercased gives "radio", plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Radio".toLowerCase();
        return eventName + "_event";
    }

    /**
     * A saved mode wins; otherwise the current playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that is not a PlayMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlayMode getPlayMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlayMode();
                } else {
                    mode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is saved; valueOf throws on a stored name that is not a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Before the menu exists the request is only remembered; onCreateOptionsMenu replays it once
     * the refresh item is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // item not ready yet, save flag
            startProgressWhenReady = true;
        }
    }

    /**
     * Scrolls to the saved first-visible index, 0 when none is saved, so the list reopens where it
     * was left.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION (nothing fully visible,
     * such as an empty list) saved as 0, plus the playlist state and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) { return; }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps the
     * view's scroll state. Auto-play or refresh start a track only when the service is stopped, or
     * paused on a different playlist, so they do not interrupt this list's own paused track.
     * Auto-play is cleared whichever way that test goes.
     */
    private void refreshTrackList() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio87637);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is pending, so there is nothing to clear.
                return;
            }
            refreshPending = false;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The attach decision compares the service's playlist with the old field, so it
                // must run before the field is replaced. It attaches only when the service is
                // known and either has no playlist or plays one that matches.
                boolean attachToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    attachToService = false;
                }

                // Modes are read before the swap, so getPlayMode's fallback uses the old playlist
                // rather than the freshly loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();
                Playlist newPlaylist = Radio87637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // hang on to repeat and shuffle modes for now
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    // Copies the service's current index and state into the new list and installs
                    // it in the service when the two still describe the same playlist.
                    setPlaylistFromService(playlist);

                    refreshTrackList();

                    // Writes the loaded list straight back through the manager.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist resumes the time blink, matching what the
                    // connection callback does on bind.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy within the age limit was found, so the playlist is built again
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();
                Playlist newPlaylist = Radio87637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // hang on to repeat and shuffle modes for now
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    setPlaylistFromService(playlist);
                    refreshTrackList();

                    // make Now Playing list consistent with service if needed
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the status
                String value = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    /**
     * Collapsing the action view ends the animation. The flag is cleared even without a menu item,
     * so a later menu creation does not restart a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // reset to false because we are done refreshing
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. The service can be
     * driving another list, and its updates must not overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, Pause shows, the blink stops with the time made
                        // visible, and bar and time restart from zero.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop, while the no-track text is left in
                        // place. Example: "Song A" becomes "", and the no-track string stays.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the once-per-second progress loop and
                        // refreshes the title and time.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                    }
                }

                // Every state change redraws the rows so the per-row playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED".equals(action)) {
                // update the time view
                if (seekBar != null) {
                    // A missing position extra reads as 0 and is shown as "0:00".
                    int controlsPosition = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(controlsPosition);
                    setCurrentTimeText(getTimeText(controlsPosition));
                } else {
                    // simple elapsed time display for radio
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(getTimeText(pos));
                }
            } else if ("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped blanks a real title instead of showing it.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && (audioService.getState()
                                    == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if (!"com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app256721.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87637_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which skips a full relayout on each row update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean needTrackInfo;

        if (savedInstanceState != null) {
            // Track info counts as needed if dialog 2 was showing, or if a fetch was in progress
            // when the state was saved.
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no auto-play extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is already loading or expanding, no second request is started. On a
        // fresh start only the expandable flags are recomputed, since saved state already holds
        // them. The animation resumes if an expansion is running, and the result arrives by
        // broadcast once onStart has registered the receiver.
        if (!Radio87637_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87637_track_types,
                    R.array.Radio87637_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1 day if track info isn't being shown, otherwise force update
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built directly from the resource arrays
                // and shown at once, with no manager round trip.
                Playlist.Expander builder = new Playlist.Expander(this);
                builder.path = "Radio87637/radio_playlist_5";
                builder = builder.fromResources(this,
                        R.array.Radio87637_track_files,
                        R.array.Radio87637_track_titles,
                        R.array.Radio87637_track_descriptions,
                        R.array.Radio87637_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87637_track_types,
                        R.array.Radio87637_track_files);
            }

            if (Radio87637_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme rather than from a swatch.
        applyThemeColor(-1);
    }

    private void updatePlaybackUi() {
        // Runs only when the service is playing this playlist, so another list's playback does not
        // change these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // -1 means the service has no position and is shown as "0:00".
                setCurrentTimeText(position != -1 ? getTimeText(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing pending callbacks before posting keeps to one loop; a second
                    // updatePlaybackUi would otherwise start two loops and tick twice a second.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Formatting is left to TimeFormatter; -1 positions are turned into "0:00" by the callers
     * before it is reached.
     */
    private static String getTimeText(int position) {
        return TimeFormatter.format(position);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String name) {
        // Recorded first so saved state keeps the text even when the view is missing.
        statusText = name;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    /**
     * Handles three cases. With no service playlist, the new list is installed directly. With one
     * equivalent to the current field, only the state is copied. With one that matches the new
     * list, the service's track position is carried over. A service playlist that matches neither
     * is left untouched and nothing is installed.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEquivalent(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still names the service's current item;
                    // otherwise that item is searched for in the new list, first as an item, then
                    // by uri. Example: index 4 points at X, but the service plays Y, now at
                    // position 2, so the new index is 2. An index of -1 leaves the new list's
                    // current index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // change index to the track the service is using
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // State is copied so the new list reports the same playing, paused or stopped
                // state as the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the service, the local list and the saved preference. getRepeatMode reads the
     * preference, so the repeat toggle cycles from the saved value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be the same object, then
     * saves it for getPlayMode to read.
     */
    private void setPlayMode(Playlist.PlayMode mode, String msg) {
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

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        // An empty or null message shows nothing, so callers can pass null to change a mode
        // silently.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE for getPlayMode and
     * getRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev137436.app256721.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses matches rather than identity, so a reloaded copy of the same playlist still counts as
     * the one the service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        // must be same playlist
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The current index is changed before anything else, so even when the adapter, item or service
     * is missing the highlighted position moves. Playback starts only when the adapter returns an
     * item and a service exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", index);
            startService(intent);

            // set to null so updatePlaybackUi will set correct title
            trackTitleView = null;

            // When not yet bound, binds with the same intent and returns; the connection callback
            // refreshes the UI once the bind completes.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True only when a bound cache service maps the non-empty name to a path whose file exists on
     * disk.
     */
    private boolean cachedFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with the service's current track.
     * activity must be set before execute, because doInBackground reads all its state through it.
     * The Boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87637 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are started only while on Wi-Fi.
                boolean autoQueue = NetworkUtils.isOnWifi();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist
                            = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands as the current
                    // item, so no row here counts as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // sync flags first
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached whose file has vanished loses the
                                // flag. A DOWNLOADED record without the flag gains it if the file
                                // exists, or drops back to NONE if it does not.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri
                                                , CacheItem.Status.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                if (autoQueue && (state == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    activity.cacheService.setItemStatus(uri
                                            , CacheItem.Status.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service skips the
                            // item without marking an update.
                            if (playingThisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri
                                                , CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri
                                                , CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri
                                            , CacheItem.Status.PAUSED);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flags are synced; continue skips items that are
                    // already consistent, so needUpdate is set only when a record changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // sync flags first
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri
                                                , CacheItem.Status.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return needUpdate;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The Boolean from doInBackground decides whether rows are redrawn; a cancelled task
            // or a missing list skips the redraw.
            boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColor(int swatchRgb) {
        // -1 takes the text colour of the toolbar theme when that attribute resolves. Otherwise
        // toolbarColor keeps its previous value. Any other value is used as given.
        if (swatchRgb == -1) {
            int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchRgb = ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, resId));
                toolbarColor = swatchRgb;
            }
        } else {
            toolbarColor = swatchRgb;
        }

        tintColor = toolbarColor;
        int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // tintColor starts as toolbarColor and is replaced with the theme's secondary text
            // colour when the theme resolves.
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), toolbarColor);
        }

        // now update local icons with swatchRgb
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's alpha shape but paints it entirely in toolbarColor.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        // -1 means no swatch was found, and the controls background is left as it was; the icons
        // are still re-tinted with the body text colour.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        // tint the icons
        applyThemeColor(bodyTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so refreshTrackList
                // can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Uses the service's now-playing text unless it is the no-track string, followed
                // by the current item's shareable uri. Without a service track it uses the
                // playlist's current item. If the text is still empty it falls back to "listening
                // to" with the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0)
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            // The shuffle cases set the mode and leave handled false, so the superclass also
            // receives these items.
            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }

        // Items handled here do not reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // BIND_AUTO_CREATE creates the service if needed. bindPending stays true until the
            // connection arrives or onStop unbinds.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev137436.app256721.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app256721.Radio87637.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once for a service that was already bound.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list is refreshed: EXPANDED status re-expands,
        // SAVED reloads a copy up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status = Radio87637_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an in-progress fetch item is saved; its presence makes onCreate treat track info as
        // needed.
        if (trackInfoItem != null) {
            // only save if we have an item
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining the instance for config changes
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here, and not only in onStop, keeps the list position when the activity is left
        // without stopping.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is idle, so the write does not race an in-flight save or
        // expansion.
        if (playlistExpandable && !Radio87637_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Releases a pending bind as well as a completed one, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are nulled so the next start looks them up again through findViewById.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen's request code. If access was granted the chain moves on
        // to the storage permission with the pending values; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound codes passed from setAsSoundWithPermission. A grant goes
        // straight to setAsRingtone; a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes this screen does not
        // own.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87637_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Adds artist, album and year in brackets after the title, skipping the empty ones; example,
     * title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A shareable uri is
     * appended after a space. An empty title falls back to the uri alone. Non-empty text is
     * wrapped in the listening_to string; empty text stays "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if ((uri != null ) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are delegated to it;
                // otherwise only the local index moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle
                if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlayMode(Playlist.PlayMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle repeat modes off -> current -> all -> off
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        // repeat current track only
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        // repeat all tracks
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        // turn off repeat
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is kept, as an always-visible action with its own icon, only when showShareAction
        // is set. Refresh is kept only for expandable playlists, and a deferred refresh animation
        // starts here once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // not showing the share action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activity classes, read from the string-array resource
        // R.array.activity_000_classes.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops references before the activity is torn down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is the track info view. Both OK and cancel clear showingTrackInfo so a
            // later recreation does not reopen it.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the fetch and
                // removes the dialog, so the next request builds a new one.
                int messageId = R.string.getting_track_info;
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(messageId));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section shows when its text is non-empty and is GONE otherwise; the title falls
            // back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                int visibility = View.VISIBLE;

                // title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = "";
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the new text is laid out; an
                            // immediate scrollTo would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream info only when their uri differs from lastBadHtml;
            // otherwise the existing data is shown with an empty result. Asset items read tags
            // from an asset file descriptor, and any other item goes to ShoutcastInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio87637FetchListener callback = new Radio87637FetchListener(this, item);

                        // stream info task
                        Fetcher streamTask = new Fetcher(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // update with our existing data
                    showTrackInfo(item, FetchResult.empty());
                    return;
                }

                trackInfoItem = item;
                Radio87637TrackInfoListener callback = new Radio87637TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            // A non-empty playlist folder is prefixed; example, folder "music" and
                            // uri "a.mp3" open "music/a.mp3".
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // forget this item
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio87637ShowUntaggedTrackInfo(this, item));
                        }
                    }
                    return;
                }
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                infoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, a runnable reporting that track info is unavailable is
            // posted.
            if (handler != null) {
                handler.post(new Radio87637TrackInfoUnavailable(this));
            }
        }
    }

    private boolean isDifferentFromLastHtml(String link) {
        // A null link counts as not different, so it never starts a stream fetch.
        return link != null && !link.equals(lastBadHtml);
    }
}
