/*
 * Runs a radio-style playlist screen. It builds a Playlist of tracks or loads one, shows it in a
 * RecyclerView through PlaylistAdapter, and turns play, pause, stop, previous and next into action
 * intents started on AudioService. Playback state comes back two ways: through the service object
 * captured in playConnection, and through local broadcasts that AudioServiceReceiver turns into
 * title, time text, play/pause button and blink updates. Loading, expanding and saving the
 * playlist are sent to Radio87635_PlaylistManager as service intents, and the resulting playlist
 * returns through PlaylistManagerReceiver, which reconciles it with the service's copy. The
 * binding and the three receivers are created in onStart and released in onStop, so code that
 * touches audioService checks it for null first.
 */
package com.mivorio.dev137436.app256721;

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

public class Radio87635 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator,
        View.OnClickListener {
    /**
     * Playlist file name passed to the playlist manager for LOAD, EXPAND and SAVE alike, so all
     * three requests read and write the same stored playlist.
     */
    private static final String loadFilename = "Radio87635_playlist.json";
    /**
     * Merged into the cache service's data in cacheConnection, after the service has been pointed
     * at its main cache file.
     */
    private final static String cacheFilename = "Radio87635_cache.dat";

    private static boolean enabledByDefault = true;

    /**
     * These values serve as context-menu group ids, permission request codes and
     * pendingPermissionType values at once. A menu choice, the permission callback and
     * setTrackAsSound therefore all agree on which sound type is meant.
     */
    private final static int
            ACTION_SET_RINGTONE = 1,
            ACTION_SET_NOTIFICATION = 2,
            ACTION_SET_ALARM = 3;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    // user interface and data members
    protected RecyclerView recyclerView;
    /**
     * Lays out the list and also reports the first fully visible row, which saveScrollPosition
     * stores and restoreScrollPosition scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    private TextView titleText;
    private TextView timeText;

    private View trackInfoView;
    /**
     * Holds the content of the track info dialog. showTrackInfo fills these fields and
     * onSaveInstanceState saves them, so onPrepareDialog can rebuild the dialog after the activity
     * is recreated. The scroll offset keeps the description at the same spot.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while track info is being fetched. A non-null value stands for the progress-dialog
     * phase, is saved under "GettingTrackInfo", and is cleared once showTrackInfo runs or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    ItemInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a uri against this value. A live-stream uri equal to it is not fetched
     * again; the dialog opens straight away with empty stream details.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each of these flags controls both the menu entry added in onCreateContextMenu and the
     * matching handler in onContextItemSelected, so an entry that is not offered is also not acted
     * on.
     */
    private boolean alarmEnabled = false;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * When true, the first track plays once both the service and the playlist are available. It is
     * cleared after a single attempt, whether or not playback started.
     */
    private boolean autoStartPending;
    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh menu item. It is null before the options menu exists and whenever the refresh
     * action is removed, so the spinner helpers test it first.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu was built; onCreateOptionsMenu replays it
     * through showRefreshSpinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. onCreate sets it from whether the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private String statusText;

    /**
     * Action type and track index kept while the asynchronous permission flow runs, across
     * dialogs, the settings screen and the permission callback. -1 in either field means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever runs first,
     * onServiceConnected or refreshPlaylistView, uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBinding is set as soon as bindService is requested, so a second onStart does not bind
     * again before the connection arrives. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheService loader;

    private CacheSyncTask cacheSyncTask;

    /**
     * Flips on each blinker tick, which alternates the time text between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Created along with the activity and so tied to the main thread's looper. Runnables posted
     * here, such as dialog updates after an info fetch, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is up. It is cleared by the dialog's OK button or by
     * cancelling, and is saved and restored so the dialog survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Resolved lazily in onCreate and used for the app name in share text when no track
     * description is available.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Starting tints, overwritten by applyToolbarTheme once onCreate or onToolbarSwatchReady runs.
     */
    private int toolbarTint = -536870913;
    private int toolbarTextTint = -536870913;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // dialog identifiers
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * One Toast is reused, so a new message replaces the text of the current toast instead of
     * queueing another.
     */
    private Toast toast = null;

    private ServiceConnection playConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // audioService may be null after this line, and the checks below test it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and button state from the service as soon as it can be
            // reached.
            updateNowPlaying();

            // If the service is paused on this playlist, the blinker restarts so the time display
            // flashes as it would after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists. If the service has none or an empty one, it gets ours. If it
            // holds a matching one, the activity adopts the service's instance so both share one
            // object with the same index and state. Any other playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // if there is no service playlist, set one up

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(
                            false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack takes precedence over autoStartPending. Both are cleared after
                // use, so auto-play fires at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
                    .serviceRef.get();

            cacheBound = true;

            // The cache file is selected first and then merged with this screen's cache file; the
            // merge relies on the selection already made.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the loader together with the binding.
            loader = null;
        }
    };

    // toggles the time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The blinker may tick before the layout is in place, so a missing time view is
            // skipped.
            if (timeText != null) {
                // Example: with blinkState false the text turns invisible and blinkState becomes
                // true, so the next tick shows it again.
                timeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position. The time text then reads 0:00 while
                    // the seek bar receives the raw value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar in this branch and on the time
                        // text in the other, whichever view is present.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the next tick is
                    // posted on it.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title with any artist, album and year in parentheses,
     * then the uri if it is shareable, all wrapped in the listening_to string. It returns "" when
     * nothing is known, so callers fall back to the app name.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // Missing parts are skipped without leaving extra commas.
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

                if (audioItem.hasShareableUri()) {
                    // The title is non-empty in this branch, so a single space always separates it
                    // from the uri.
                    trackDescription = title.length() > 0 ? title + " " : title;
                    trackDescription += audioItem.uri;
                } else {
                    trackDescription = title;
                }
            } else {
                // Without a title, the bare uri is used even when it is not marked shareable.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // An empty description stays empty instead of producing a bare "listening to" phrase.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Records the pending action, then either asks for storage permission or, if it is already
     * granted, applies the sound at once. When asking, the action type is the request code, and
     * onRequestPermissionsResult maps it back to the sound type.
     */
    private void requestStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one is due. OK repeats the
            // request with the stored type. Cancel, back or any other button clears the pending
            // state, so a stale track index is never used.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87635.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale needed: the request goes out directly, with the type as the request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set immediately. Any other type value
            // falls through without action, but the pending fields are still cleared below.
            switch (type) {
                case ACTION_SET_RINGTONE:
                    setTrackAsSound(track, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;

                case ACTION_SET_NOTIFICATION:
                    setTrackAsSound(track, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ACTION_SET_ALARM:
                    setTrackAsSound(track, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file if it is no older than the given
     * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.action.LOAD",
                null,
                this,
                Radio87635_PlaylistManager.class
        );
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", loadFilename);
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Fills the track info fields from the item and any stream details, then swaps the progress
     * dialog for the info dialog. The work is posted to the handler so it runs on the UI thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final FetchResult shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcastText = "";

                    // FetchResult.empty() is compared by identity; that sentinel and null both
                    // mean there are no stream details.
                    if (shoutcastInfo != null && shoutcastInfo != FetchResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = audioItem.title;

                        // A current song title from the stream is added below the station title
                        // after a blank line.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }

                        // A non-zero status reads as online. Each following line adds listener
                        // counts, peak, maximum and bitrate through formatted string resources.
                        shoutcastText = getString(
                                shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineSeparator;
                        shoutcastText += getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; the saved offset applies only
                    // when the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the play mode to the activity's playlist and to the service's playlist (often the
     * same object once adopted). It saves the mode under PLAYLIST_MODE, which getShuffleMode reads
     * back first, and shows the message only if one is given.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = (mode);
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playMode = (mode);
        }

        SharedPreferences audioPrefs = getPrefs();

        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service, the local playlist and the REPEAT_MODE preference
     * that getRepeatMode reads. onClick uses that stored value to cycle to the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences audioPrefs = getPrefs();

        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id. Dismissing
     * with back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist. In every
     * other case the play button shows, including playback of another playlist. Button views are
     * looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean needsUpdate = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (needsUpdate) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (needsUpdate) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cached entry counts only if the cache service is reachable, the name is non-empty and a
     * file exists at the path the service resolves for it.
     */
    private static boolean isCachedFile(Radio87635 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for null or for the uri recorded as lastBadHtml; onPrepareDialog then skips
     * the network fetch.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why system-settings write access is needed, then opens the system screen for this
     * app. The result returns to onActivityResult under request code 50, which goes on to the
     * storage-permission step with the pending type and track.
     */
    private void requestSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev137436.app256721"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // moves the service's current track into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // If the service already plays an equivalent of the current playlist, no index
                // work is needed. Otherwise the new playlist must match the service's one, or the
                // method returns and leaves unrelated playback alone.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the current item is looked up in the new playlist, first as the
                    // same item and then by uri. Example: index 2 whose item no longer matches the
                    // current one leads to a search, which may find it at 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the playback state so the list rows show the right playing or paused
                // markers.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A tint of -1 means the tint is resolved from the toolbar_theme attribute; if that attribute
     * is missing, the previous tint stays. A secondary text tint is then derived from the same
     * theme, and the play, pause and stop icons and the title and time text get the main tint.
     */
    private void applyToolbarTheme(int tint) {
        if (tint == -1) {
            int resourceId = ThemeUtils.resolveThemeAttribute(
                    this,
                    R.attr.toolbar_theme);

            if (resourceId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(
                        this,
                        resourceId));
            }
        } else {
            toolbarTint = tint;
        }

        toolbarTextTint = toolbarTint;

        int themeResource = ThemeUtils.resolveThemeAttribute(
                this,
                R.attr.toolbar_theme);

        if (themeResource != 0) {
            toolbarTextTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainTheme(
                            this,
                            themeResource),
                    toolbarTint);
        }

        ImageView onView = (ImageView) findViewById(R.id.play);

        if (onView != null) {
            onView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        onView = (ImageView) findViewById(R.id.pause);

        if (onView != null) {
            onView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView onText = (TextView) findViewById(R.id.track_title);

        if (onText != null) {
            onText.setTextColor(toolbarTint);
        }

        onText = (TextView) findViewById(R.id.time_current);

        if (onText != null) {
            onText.setTextColor(toolbarTint);
        }

        onView = (ImageView) findViewById(R.id.stop);

        if (onView != null) {
            onView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone additionally needs telephony. Each failure shows
     * its own toast. On success SetRingtoneService gets the item, the playlist folder and the
     * sound type.
     */
    private void setTrackAsSound(int trackPosition, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackPosition)
                        ? playlist.getItem(trackPosition)
                        : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily, because onStop and the ViewStub inflation mean it may not
     * be cached yet.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Stores the text in statusText as well, so it is saved with the instance state and can be
     * compared against the no_track placeholder later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(trackTitle);
        }
    }

    /**
     * Sets the current index, then reads the item from the adapter. Playback starts only if an
     * item exists there and the service is reachable, in which case the whole playlist goes to the
     * service before the play intent carries the index.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(trackPosition);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // Clearing the cached title view makes updateNowPlaying fetch the service's
            // now-playing text again; updateNowPlaying sets the title only when this field is
            // null.
            titleText = null;

            // If the service is not yet bound, binding with the play intent makes
            // onServiceConnected refresh the UI. Otherwise the UI refreshes right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Any other value throws, so
     * callers pass only the three types used in this class.
     */
    private String getSoundTypeLabel(int soundType) {
        String label = "";

        switch (soundType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell carrying the saved play mode and repeat OFF, and registers it
     * as the manager's current playlist. It then sends EXPAND with the resource array ids that
     * describe the tracks. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio87635_PlaylistManager.class
        );

        Playlist.Expander ex = new Playlist.Expander(this);

        ex.path = ("Radio87635/radio_playlist_3");
        ex.expandMode = (Playlist.ExpandMode.AUTOMATIC);
        ex.playMode = (getShuffleMode());
        ex.repeatMode = (Playlist.RepeatMode.OFF);
        ex.ownerClassName = (getClass().getName());

        Radio87635_PlaylistManager.setCurrentPlaylist(ex.build());

        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87635_track_files
        );

        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87635_track_titles
        );

        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87635_track_descriptions
        );

        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87635_track_types
        );

        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
                loadFilename
        );

        // Asks the manager to write the expanded result to the same file that loadPlaylist reads.
        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context-menu
     * creator, and otherwise swaps in the current playlist. It then restores the saved scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio87635));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView
                    .getAdapter();

            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so music already playing from this list is not restarted. Example: service
            // paused on this same list, autoPlayTrack 3: nothing plays, but the request is still
            // consumed.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    /**
     * Preferences file for play and repeat modes. It is separate from the activity-private
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Without one, the local playlist's mode is used, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored text is not a PlayMode name.
     */
    private Playlist.PlayMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored; as with play mode, an unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Scrolls to the row stored under "listIndex", or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, for example with an empty or not yet laid
     * out list, is stored as 0. The playlist's state and current track are written alongside.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that matches this screen's.
     * Broadcasts and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as telephony available. Only a reported PHONE_TYPE_NONE
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telman =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telman == null
                || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()));
    }

    /**
     * Expands the refresh item's action view as the spinner. If the menu is not built yet, the
     * request is deferred through startProgressWhenReady.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any deferred request, so a later onCreateOptionsMenu does not start the
     * spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with what
     * the audio service is playing. The background pass returns true if any record changed, and
     * onPostExecute then redraws the list. Each loop checks isCancelled, so onStop can end a pass
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87635 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once per pass; queued downloads start only when this is true.
                boolean cacheOnWifi = NetworkUtils.isOnWifi();
                String path;

                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so no row counts as now playing.
                    AudioItem playingItem = sameList
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    for (int ix = 0, sz = owner.playlist.size(); ix < sz && !isCancelled(); ++ix) {
                        AudioItem item = owner.playlist.getItem(ix);

                        if (item != null) {
                            path = item.uri;
                            boolean nowPlaying = item.isSameAs(playingItem);

                            if (owner.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);

                                // A record flagged cached whose file is gone loses the flag. A
                                // DOWNLOADED record is reset to NONE if its file is missing, or
                                // gets the cached flag if the file is present.
                                if (cacheItem.cached) {
                                    if (!isCachedFile(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (!isCachedFile(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    }

                                    result = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // On Wi-Fi, queued items start downloading, but only downloadable
                                // tracks that are not live streams.
                                if (cacheOnWifi && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // current track are reset to STOPPED.
                                    if (!sameList || !nowPlaying) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves it as it
                            // is.
                            if (sameList && nowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.Status.PLAYING);
                                    }

                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file-consistency part of the pass runs.
                    for (int ix = 0, sz = owner.playlist.size(); ix < sz && !isCancelled(); ++ix) {
                        AudioItem item = owner.playlist.getItem(ix);

                        if (item != null) {
                            path = item.uri;

                            if (owner.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);

                                if (cacheItem.cached) {
                                    if (!isCachedFile(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (!isCachedFile(owner, cacheItem.fileName)) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    } else {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground always returns a boolean, so this cast and the unboxing below never
            // see another type.
            Boolean anyChanged = (Boolean) resultObject;

            if (!isCancelled() && anyChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Refreshes the player bar only when the service plays this screen's playlist. The title is
     * taken from the service only if the cached title view was cleared, and the time comes from
     * the current position.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                setTimeText(pos != -1
                        ? TimeFormatter.format(pos)
                        : "0:00");

                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        // Removing before posting keeps a single progressUpdater loop running,
                        // even when this method is called many times while playing.
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is filled
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.action.SAVE",
                null,
                this,
                Radio87635_PlaylistManager.class
        );

        intent.putExtra(
                "com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME",
                loadFilename
        );

        Radio87635_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions, for example from a row that is no longer bound, are ignored.
        if (track >= 0) {
            playTrack(track);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action and its item id is the row position, which
        // onContextItemSelected reads back. Positions outside the playlist get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry handled in onContextItemSelected.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs telephony, the same rule setTrackAsSound enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(ACTION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ACTION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // Group 4 is the share entry.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio87635_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when requestSettingsPermission opens the system settings
        // screen. If write access was granted, the flow goes on to the storage permission with the
        // stored type and track; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service as action intents.
     * Previous and next go through the service only when it plays this playlist, and otherwise
     * move the local playlist's cursor. The shuffle and repeat indicators toggle or cycle their
     * stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this screen's playlist first, so pressing play
                    // switches playback to this list from any other.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    intent.putExtra(
                            "com.mivorio.dev137436.app256721.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );

                    intent.putExtra(
                            "com.mivorio.dev137436.app256721.extra.PLAYER_TYPE",
                            3
                    );

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayMode playMode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as shuffle on, so a press turns it off.
                if (playMode == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on the stored mode
                // and not on the playlist field.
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
                }
            }
        }
    }

    // context menu methods

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set in
        // onCreateContextMenu. A position of -1 passes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int actionType = item.getGroupId();

            switch (actionType) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // The item is stored before the progress dialog opens; onPrepareDialog
                            // picks it up and starts the matching fetch.
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                case ACTION_SET_RINGTONE: {
                    // When system settings cannot yet be written, the settings grant comes first.
                    // onActivityResult then continues to the storage permission for the same
                    // action and track.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_SET_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(ACTION_SET_RINGTONE, trackIndex);
                        }
                    }

                    break;
                }

                case ACTION_SET_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestSettingsPermission(ACTION_SET_NOTIFICATION, trackIndex);
                        }
                    }

                    break;
                }

                case ACTION_SET_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ACTION_SET_ALARM, trackIndex);
                        } else {
                            requestSettingsPermission(ACTION_SET_ALARM, trackIndex);
                        }
                    }

                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);

                                // With no describable track, the share text names the app instead,
                                // as in the share menu item.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

                // Group 11 downloads a non-live track and plays it when the download ends. The
                // play intent carries the track index, playlist id, manager prefix, title and a
                // PendingIntent that reloads the playlist file first. Separate request codes from
                // PendingIdGenerator keep these PendingIntents from being merged with earlier ones
                // that differ only in extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = PendingIdGenerator.next();

                            Playlist pl = playlist;

                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev137436.app256721.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );

                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra(
                                    "com.mivorio.dev137436.app256721.extra.PLAYER_TYPE",
                                    3
                            );

                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_ID", pl.id);
                            }

                            playIntent.putExtra(
                                    "com.mivorio.dev137436.app256721.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio87635_PlaylistManager.getPrefix()
                            );

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio87635_PlaylistManager.createLoadIntent(this, loadFilename);

                            playIntent.putExtra(
                                    "com.mivorio.dev137436.app256721.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            PendingIdGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );

                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0
                            );

                            if (playPendingIntent != null) {
                                // With a live cache service the download is requested directly.
                                // Otherwise a DOWNLOAD intent with the same autoplay intent starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent
                                    );
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Group 12 downloads without autoplay, either directly through the service or
                // through a DOWNLOAD intent when it is not available.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );

                                serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling needs the live cache service; without it the choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                    // Groups 14 and 15 both simply play the selected row.
                    playTrack(trackIndex);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop (groups 16 and 17) act only when the service plays this
                        // playlist and the chosen row is its current track.
                        boolean isNowPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                            startService(intent);
                        }
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                            startService(intent);
                        }
                    }

                    break;
                }

                // Group 18 resets the saved playback progress of a track to 0. If that track is
                // playing it is stopped first. The list is redrawn only if something actually
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean isNowPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(trackIndex), 0);
                            }

                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(trackIndex), 0);

                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Group 19 deletes the cached file, directly through the service or through a
                // DELETE intent when it is not available.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev137436.app256721.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );

                                serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above reports the item as consumed, even when its checks stopped
            // it from doing anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen. It inflates the player controls, wires the buttons and list,
        // restores dialog and spinner state from the bundle, reads the auto-play extra, and then
        // chooses how to get the playlist: load it through the manager, build it from resources,
        // or wait for work the manager already has running.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87635_activity_title);

        ViewStub playStub = (ViewStub) findViewById(R.id.music_controls);

        if (playStub != null) {
            // The stub is replaced by the radio controls; setting NO_ID keeps the stub's id off
            // the inflated layout.
            playStub.setLayoutResource(R.layout.radio_controls);
            playStub.setInflatedId(View.NO_ID);
            View inflated = playStub.inflate();

            if (inflated == null) {
                playStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean gettingTrackInfo;

        // Keys match those written in onSaveInstanceState. A saved pending item means the info
        // fetch was in progress, so it counts as getting track info even if ShowingTrackInfo was
        // false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack",
                    -1
            );
            intent.getBooleanExtra(
                    "fromNotification",
                    false
            );
        }

        // Auto-start is never armed at creation; only an explicit track from the intent plays
        // automatically.
        autoStartPending = false;

        // While the info dialog is shown or being fetched, the playlist is loaded with no age
        // allowance instead of the one-day one.
        boolean needLoad = !showingTrackInfo && !gettingTrackInfo;

        // If the manager is already loading, this block is skipped and the result arrives by
        // broadcast, so no second load starts.
        if (!Radio87635_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio87635_track_types,
                    R.array.Radio87635_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a stored playlist up to one day old is
                // accepted.
                loadPlaylist(needLoad ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with the saved play mode and repeat OFF, and shown without involving the
                // manager.
                Playlist.Expander ex = new Playlist.Expander(this);

                ex.path = ("Radio87635/radio_playlist_3");

                ex = ex.fromResources(
                        this,
                        R.array.Radio87635_track_files,
                        R.array.Radio87635_track_titles,
                        R.array.Radio87635_track_descriptions,
                        R.array.Radio87635_track_types
                );

                ex.expandMode = (Playlist.ExpandMode.AUTOMATIC);
                ex.playMode = (getShuffleMode());
                ex.repeatMode = (Playlist.RepeatMode.OFF);
                ex.ownerClassName = (getClass().getName());

                playlist = ex.build();

                refreshPlaylistView();
            }
        } else {
            // On first creation the expandable flags are worked out here; after recreation they
            // come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio87635_track_types,
                        R.array.Radio87635_track_files);
            }

            if (Radio87635_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its tint from the theme until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two dialogs. The info dialog's view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll offset. Both ways of closing it
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflator = LayoutInflater.from(this);

                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);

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

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog builds a fresh one and onPrepareDialog starts a new
                // fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item moves into the action bar when shareAsAction is set and is removed otherwise.
     * The refresh item is kept only when the playlist can be expanded, and a spinner request
     * deferred before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate your menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Play-mode items update the mode but leave handled false, so the item is still offered to the
     * superclass. Repeat items apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.PlayMode playMode = null;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                playMode = Playlist.PlayMode.SHUFFLE;
                setPlaylistMode(playMode, null);

                break;

            case R.id.shuffle_mode_off:
                playMode = Playlist.PlayMode.SEQUENTIAL;
                setPlaylistMode(playMode, null);

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expansion so refreshPlaylistView can restore it
            // when the expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Prefers the service's now-playing text unless it is the no_track placeholder,
            // followed by the current item's uri if shareable. Without a service track it
            // describes the playlist's current item, and failing that it names the app.
            case R.id.share: {
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += ' ';
                        }

                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the screen leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog section by section. Each section's heading, divider and text show only
     * when the value is non-empty and are hidden otherwise. For the progress dialog it starts the
     * fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling straight away could be clamped to the old height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // A live stream gets a stream-metadata fetch unless its uri is the one recorded as
            // lastBadHtml, in which case the dialog opens with empty stream data. Other tracks get
            // a tag read: from the asset file for bundled tracks, or a ShoutcastInfoTask on the
            // uri.
            AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        PlaylistTrackListener playlistListener =
                                new PlaylistTrackListener(this, trackItem);

                        Fetcher trackTask = new Fetcher(playlistListener);

                        trackInfoTask = trackTask;
                        trackTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, FetchResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    TrackDetailsListener detailsListener = new TrackDetailsListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask trackTask = new AssetInfoTask(detailsListener);

                        trackInfoTask = trackTask;

                        try {
                            String path = trackItem.uri;
                            String folder = playlist.folder;

                            // A playlist folder prefixes the asset path. Example: folder "tracks"
                            // and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !("".equals(folder))) {
                                path = folder + '/' + path;
                            }

                            trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio87635ShowUntaggedTrackInfo(this, trackItem));
                            }
                        }
                    } else {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(detailsListener);

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so an "unavailable" message is
                // posted.
                if (handler != null) {
                    handler.post(new Radio87635TrackInfoUnavailable(this));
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
        // The request code is the action type chosen in requestStoragePermission. The sound is set
        // only if the first result is a grant, and the pending fields are cleared in every case
        // afterwards.
        switch (requestCode) {
            case ACTION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case ACTION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ACTION_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the manager's last status decides the step on return:
        // EXPANDED starts a fresh expansion, SAVED reloads the file with the one-day age
        // allowance.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            LoadStatus status = Radio87635_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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
        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate treats its presence as "still
        // fetching info".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view so it can be restored after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollV = trackInfoView.findViewById(R.id.scrollview);

            if (scrollV != null) {
                trackInfoScrollY = scrollV.getScrollY();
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
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so changes made in preferences elsewhere take
        // effect here.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START intent; the serviceBinding flag stops a duplicate bind
        // while a connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent(
                    "com.mivorio.dev137436.app256721.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            playIntent.putExtra(
                    "com.mivorio.dev137436.app256721.extra.PLAYER_TYPE",
                    3
            );

            bindService(playIntent, playConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent, and onStop unregisters it and
        // sets it to null, so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256721.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plmf =
                    new IntentFilter("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_LOADED");

            plmf.addAction("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmf.addAction("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmf.addAction("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmf.addAction("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.ERROR");
            plmf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plmf);
            }
        }

        // Updates the player bar from an already bound service. A new binding updates it again in
        // onServiceConnected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio87635_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stops the one-second progress loop scheduled on the time view.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (serviceBound || serviceBinding) {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next lookup finds them again; a cleared title also makes
        // updateNowPlaying reload the text.
        titleText = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A colour of -1 leaves the controls' background as it was; the text colour still goes to
     * applyToolbarTheme, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorRGB, int textColorRGB) {
        if (colorRGB != -1) {
            toolbarColor = colorRGB;

            LinearLayout controlsLay = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLay != null) {
                controlsLay.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColorRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes on the saved repeat and play modes, and is reconciled with the service. A failed
     * load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service takes the new playlist
                // below only if it had none or was playing the old one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                Playlist pl = Radio87635_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // After a load, the playlist with its modes applied is written back to the
                    // file.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // After a load the blinker restarts if the service is paused on this
                        // playlist, as in onServiceConnected.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                Playlist pl = Radio87635_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager has no current playlist to hand over.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app256721.Radio87635.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the status text is not a LoadStatus name; any status other
                    // than ERROR_EXPANDING is ignored.
                    LoadStatus playlistStatus = LoadStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into player bar updates. Broadcasts are dropped unless
     * the service plays this screen's playlist, so playback from another list does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // time visible, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // When stopped, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused switches back to the play button and starts the time display
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // Every state change redraws the rows so their playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.mivorio.dev137436.app256721.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text that arrives while
                // the service is stopped blanks the title, unless the placeholder is already
                // shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app256721.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");

                // Service errors replace the title text, and that text is saved as statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
