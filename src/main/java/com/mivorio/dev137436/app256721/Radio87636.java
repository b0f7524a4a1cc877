/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. It mirrors the service's state back into the controls through local broadcasts.
 * The playlist is loaded, expanded and saved by asking the Radio87636_PlaylistManager service,
 * whose results come back as broadcasts and are read from that manager's static current playlist.
 * A context menu on each row offers ringtone setting behind permission checks, sharing, cache
 * downloads and a track info dialog filled by background tasks. The playlist, audioService and
 * audioCacheService fields are shared by nearly every method. onCreate builds the views and starts
 * loading, onStart binds the service and registers the receivers, and onStop undoes both.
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

/**
 * The three interfaces route control button clicks into onClick, and row taps and row context
 * menus from PlaylistAdapter into onItemClick and onCreateContextMenu.
 */
@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal", "PointlessBooleanExpression", "RedundantCast", "RedundantIfStatement", "RedundantSuppression", "RedundantTypeArguments", "UnnecessaryLocalVariable", "deprecation", "unchecked", "unused"})
public class Radio87636 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    // A value of -1 means the app name resource has not been looked up yet; onCreate fills it from
    // AppInfo, and the share actions use it for their fallback text.
    int appNameResId = -1;
    // Read together with autoPlayIndex in refreshPlaylistView and onServiceConnected, and cleared
    // once either of those has handled it; onCreate sets it to false.
    private boolean autoPlayPending;
    // Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no request,
    // and it takes precedence over autoPlayPending.
    private int autoPlayIndex = -1;
    // onStart overwrites this from PodcastPreferences; the intents and service calls in this class
    // pass the literal 3 instead of this field.
    private PlayerType playerType = PlayerType.STREAM;
    // The visibility the blink runnable applies on its next tick, flipped after each tick.
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
    // and saved across recreation.
    private boolean needRefresh;
    // Remembers that the refresh spinner was requested before the menu item existed, so
    // onCreateOptionsMenu can start it once the menu is built.
    private boolean startProgressWhenReady;
    // Holds the refresh item only while needRefresh is true; null otherwise, which makes the
    // spinner calls fall back to startProgressWhenReady.
    private MenuItem refreshMenuItem;

    // Static, so one checker serves every instance of this activity.
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    // True from onRetainCustomNonConfigurationInstance until the next onPause.
    private boolean retainingInstance;
    // True when the track resource arrays need expanding by the playlist manager; it decides
    // whether onStop saves and onRestart reloads.
    private boolean playlistExpandable;
    // The list shown and pushed to the service; broadcasts and the service connection can replace
    // it with another instance, so other code should not hold a reference to it.
    private Playlist playlist;
    // These flags start false and gate both the context menu entries added and the handlers run in
    // onContextItemSelected.
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean shareOptionVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Set from the binder in onServiceConnected and cleared in onDestroy; most callers check it
    // for null first.
    private AudioService audioService;
    // True between a successful connection and onStop or a disconnect.
    private boolean serviceBound = false;
    // Marks a bindService call whose connection has not arrived yet, so onStart does not bind
    // twice and onStop still unbinds it.
    private boolean bindPending = false;
    // The seek bar and the two text views are looked up lazily and cached; onStop drops seekBar
    // and titleView so they are found again later.
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private int toolbarColor;
    // The last text put into the title view; saved in instance state and compared against the
    // no_track string to decide when a stopped state may clear the title.
    private String statusText;

    // Each receiver field is non-null only while it is registered, from onStart until onStop.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private static boolean isFirstLaunch = true;
    // Cancelled and cleared in onStop.
    private Radio87636.CacheSyncTask cacheTask;
    // Filled by cacheServiceConnection; download and delete actions use it directly when set and
    // fall back to starting the cache service with an intent when null.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Cleared when the cache service disconnects.
    private CacheService pendingSession;

    // Starting colour that applyThemeColors replaces with the toolbar theme's text colour or the
    // swatch colour.
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // The no-argument Handler binds to the looper of the thread that constructs the activity, so
    // posted track info work runs there.
    private final android.os.Handler handler = new android.os.Handler();
    // One Toast is reused so a new mode message replaces the text of the one on screen instead of
    // queuing another.
    private Toast toast = null;

    // Display rotation recorded in onCreate.
    private int lastRotation = -1;

    // True while the track info dialog should be shown; saved and restored so the dialog comes
    // back after recreation.
    boolean showingTrackInfo;

    // Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
    // applied again in onPrepareDialog.
    int trackInfoScrollY;
    // The trackInfo strings are what onPrepareDialog writes into the dialog; an empty or null
    // value hides that section.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose info is being fetched; non-null while the progress dialog is up, and saved so
    // the fetch restarts after recreation.
    AudioItem gettingTrackInfo;
    // The running fetch, cancelled when the progress dialog is cancelled or the activity is
    // destroyed.
    ItemInfoTask trackInfoTask;
    // isNewBadHtml compares a stream URI against this value to decide whether a live stream's info
    // is fetched again.
    volatile String lastBadHtml;

    private View trackInfoView;

    // Request code and row index of a ringtone action waiting on a permission dialog or the
    // settings screen; -1 in both means nothing is pending.
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK = 3;

    // Resolves the cache service from the binder's reference and points it at its data file before
    // merging this screen's cache file into it; the merge depends on selectFile having run first.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; any other binder type throws
            // ClassCastException here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio87636_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and the pending session when the cache service goes away.
            cacheBound = false;
            pendingSession = null;
            isCacheEnabled();
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been found; with blinkVisible false the
            // first tick hides the text and the next one shows it again.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // From API 23 writing system settings needs a separate user grant checked here; on older
    // releases the normal manifest permission is enough, so it returns true.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Turns a RingtoneManager type into the label used in toasts; any other type throws
    // IllegalArgumentException, so callers pass only the three constants.
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Setting a ringtone is refused with a toast unless the external storage state is exactly
    // MEDIA_MOUNTED.
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Treats a missing TelephonyManager as having a radio; false only when the manager reports
    // PHONE_TYPE_NONE, which hides the ringtone menu entry and blocks ringtone setting.
    private boolean hasCellularRadio() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }
    // Both buttons share one click listener, which tells them apart by the which argument; the
    // cancel listener covers back presses and taps outside the dialog.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Stores the pending action, then asks whether to open the system page for granting settings
    // access; the answer returns in onActivityResult with request code 50, which resumes through
    // setMediaWithPermission.
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // go to the settings page
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the settings screen at this package's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app256721"));
                                startActivityForResult(intent, 50);
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending action so a later
                                // settings result does not replay it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    // Request codes 1, 2 and 3 are the context menu group ids and map to ringtone, notification
    // and alarm types; the index comes from the pending field because the callback does not carry
    // it.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this screen did not issue go to the base class, yet the pending fields
                // below are still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or not, so one permission answer ends the pending
        // action.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    // Second gate after settings access: without storage permission it shows a rationale or
    // requests the permission and finishes in onRequestPermissionsResult; with it, the action runs
    // at once.
    private void setMediaWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog re-requests with pendingRequestCode, which holds the same value
            // as requestCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // re-request the permission
                                        ActivityCompat.requestPermissions(Radio87636.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The system dialog's answer arrives in onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the pending fields are still cleared
            // afterwards.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    // Checks storage, playlist, index and item type in turn, showing a toast at the first failure;
    // otherwise SetRingtoneService gets the item, the playlist folder and the type as extras.
    private void setRingtoneForItem(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                // An invalid index leaves item null and falls through to the could-not-get-item
                // toast.
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused for all
                    // three types.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds still go through.
                        if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Puts the time text back to visible after stopping, so playback never continues with it
    // hidden mid-blink.
    private void stopBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // Started when playback pauses; stopped on preparing, playing and stopped states.
    private void startBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; it reads
    // the action and changes no views.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app256721.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Turns AudioService broadcasts into changes to the title, time text, seek bar, buttons and
    // list rows.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is playing a different playlist, so another
            // screen's playback does not move these controls.
            if (!playlistMatchesService()) {
                return;
            }
            if ("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a name that is not a PlaybackState constant
                // throws IllegalArgumentException, and a null one throws NullPointerException.
                switch(AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the pause button and resets the position to zero before any
                    // position broadcast arrives.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, which is
                    // kept as the stopped message.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the once-per-second progress updates through
                    // syncPlaybackState and keeps the time text solid.
                    case Playing:
                        hasVideoSupport();
                        showsProgressText();
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can show the new current
                // track and state; recyclerView is set in onCreate and is expected here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until resetProgressDisplay looks it up, so only the
                // time text is updated then.
                if(seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                } else {
                    showsProgressText();
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(seekPos));
                }
            } else if("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; for example, a new title arriving while the
                // service is stopped and the screen shows a real title becomes blank instead.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if(!"com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app256721.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }
    // Reacts to the playlist manager's load, expand and error broadcasts by taking the manager's
    // current playlist into this screen.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is pushed to the service unless there is no service or the service
                // holds a different non-null playlist; a service with no playlist still receives
                // it.
                boolean syncServer = true;
                if(audioService == null) {
                    syncServer = false;
                } else {
                    Playlist serverList = audioService.getPlaylist();
                    if(serverList != null && !serverList.matches(playlist)) {
                        syncServer = false;
                    }
                }
                // Modes are read from preferences before the swap so the user's shuffle and repeat
                // choices override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist newList = Radio87636_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Service sync runs before the view refresh so the current track chosen from
                    // the service's playback is what the adapter draws; the result is then saved.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if(syncServer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasVideoSupport();
                    showsProgressText();
                    syncPlaybackState();
                    if (audioService != null && playlistMatchesService()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    // Called only for its result, which this class defines as false.
                    isCacheEnabled();
                }
            } else if("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays instead.
                loadExpandedPlaylist();
            } else if("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the loaded case, without a save here; the expand request itself
                // asks the manager to save after expanding.
                boolean syncServer = true;
                if(audioService == null) {
                    syncServer = false;
                } else {
                    Playlist serverList = audioService.getPlaylist();
                    if(serverList != null && !serverList.matches(playlist)) {
                        syncServer = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlaylistMode();
                Playlist newList = Radio87636_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if(syncServer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner is hidden whether or not the manager had a playlist to hand over.
                hideRefreshSpinner();
            } else if(!"com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The status travels as an enum name, and an unknown name throws
                    // IllegalArgumentException.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // Asks the manager to load the saved playlist file if it is no older than the given age; the
    // outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.LOAD", null, this, Radio87636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio87636_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    // Builds an empty playlist with the current shuffle mode and repeat off, registers it with the
    // manager, and sends the ids of the four resource arrays it should be filled from.
    private void loadExpandedPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87636_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Radio87636/radio_playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // Registered before the service starts, so the manager has this playlist as its current
        // one when the intent is handled.
        Radio87636_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87636_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87636_track_titles);
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87636_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87636_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio87636_playlist.json");
        // Asks the manager to write the file itself once expanded, which is why the
        // PLAYLIST_EXPANDED branch does not save.
        serviceIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }
    // The manager reads the list through its static holder, so it is set before the save request
    // goes out.
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.action.SAVE", null, this, Radio87636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio87636_playlist.json");
        Radio87636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands a new list to the service while keeping whatever it is playing; callers pass the
    // playlist field, which is why isEquivalent checks the field while matches checks the
    // argument.
    private void syncPlaylistWithService(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serverList = audioService.getPlaylist();
            if (serverList != null) {
                // Called before any playlist comparison in this method.
                Playlist.ensureInitialized();
                if (!serverList.isEquivalent(playlist)) {
                    // A service busy with an unrelated list is left untouched and receives
                    // nothing.
                    if (!serverList.matches(list)) {
                        // The playlists are different; leave the service's playback alone.
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current; otherwise the item is searched for in the new
                    // list.
                    int index = serverList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serverList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays an item at index 2 of its list that sits
                            // at index 5 of the new one, so indexOf gives 5; if indexOf fails, a
                            // match on URI alone is tried.
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Keep the service's current track in the new playlist.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which the adapter and
                // saveScrollPosition read.
                list.state = audioService.getState();
            }
            // Reached also when the service holds no playlist at all, so the list is installed
            // there as well.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }
    // Creates the adapter on first use and afterwards only swaps its playlist, then restores the
    // saved scroll row and runs any pending autoplay once a service is bound.
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu creator for the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87636));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if(playlist == null || audioService == null) {
            return;
        }
        // Example: with autoPlayIndex 3 the track plays if the service is stopped, or paused on
        // another list; paused on this list keeps the user's pause, and the index is cleared
        // either way.
        if(autoPlayIndex >= 0) {
            boolean serverHasThisList = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !serverHasThisList)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else {
            // Without a specific index, a pending autoplay starts at the first track under the
            // same rule.
            if(!autoPlayPending) {
                return;
            }
            boolean serverHasThisList = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !serverHasThisList)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    // True only when a service and a playlist both exist and the service's playlist matches this
    // one; it guards broadcast handling and the service-side controls.
    private boolean playlistMatchesService() {
        if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    // On connecting, the service either receives this screen's playlist or provides its own
    // matching one, and any pending autoplay runs.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called only for its result; this class defines it as true.
            showsProgressText();
            syncPlaybackState();
            if(audioService != null && playlistMatchesService()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist serverList = audioService.getPlaylist();
                // An empty service takes this screen's list; autoplay is set from isCacheEnabled,
                // which returns false here.
                if(serverList == null || serverList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } else {
                    if(playlist.matches(serverList)) {
                        // The service is playing a list that matches ours.  Use theirs, because
                        // of the current track and playback state.
                        playlist = serverList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // recyclerView is set in onCreate, before any binding can complete.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serverList);
                        }
                    }
                }
                isCacheEnabled();
                // A specific track request wins over the general autoplay flag, and both are
                // cleared after it plays.
                if(autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept, so later calls still reach the old reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    // The pause button shows only when the service is playing this screen's playlist; playback of
    // another list shows play, so the buttons never reflect someone else's track.
    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        boolean playing = false;
        if(serviceIsPlaying && playlistMatchesService()) {
            playing = true;
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // Looks the view up on first use; a layout without it makes this a no-op.
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    // statusText is updated even when the view is missing, so the last title survives in saved
    // state.
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(titleText);
        }
    }

    // Also performs the first seekBar lookup, which other code depends on after onStop cleared it.
    private void resetProgressDisplay() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    // Marks the chosen track current, hands the whole list to the service and sends a play intent
    // with the index; autoplay is turned off so the service plays only what was asked.
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Rows come from the adapter; with no adapter or no item at that index nothing is sent,
        // although the playlist's current index was already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes syncPlaybackState set the title again from the
                // service's now-playing text.
                titleView = null;
                // If the service is not bound yet, the play intent also serves as the bind intent
                // and syncing waits for onServiceConnected.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }
    // Copies the service's title, position and playing state into the controls when it is playing
    // this playlist, and restarts the per-second ticker while playing.
    private void syncPlaybackState() {
        if (audioService == null || !playlistMatchesService()) {
            return;
        }
        if(audioService.hasTrack()) {
            if(titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none, shown as "0:00".
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if(audioService.isPlaying() && currentTimeView != null) {
                // Removing first keeps a single ticker chain; without it each call would add
                // another one-second loop.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
    // Updates the seek bar and time once, then reposts itself after 1000 ms while the service is
    // playing, so the loop ends on pause or stop.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A missing position of -1 is passed to the seek bar as is and shown as
                    // "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the next tick is posted on
                    // the time view instead.
                    showsProgressText();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(formatTime(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Handles the control buttons: play, pause and stop go to the service as intents; previous and
    // next go to the service only when it plays this list, otherwise they just move this list's
    // cursor.
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        int id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // Handing over the list before play lets the service start this screen's playlist
                // even if it held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // The service handles previous for its own list; otherwise only the local cursor moves
            // and the rows are redrawn, with no playback started.
            if(playlistMatchesService()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(playlistMatchesService()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved or derived mode.
            if(getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
        }
    }

    // Writes the mode into the local list, the service's list and preferences, so getPlaylistMode
    // returns it from then on; commit writes synchronously before the toast.
    private void setShuffleMode(Playlist.PlayMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.playMode = mode;
        }
        Playlist serverPlaylist = null;
        if(audioService != null) {
            serverPlaylist = audioService.getPlaylist();
        }
        if(serverPlaylist != null) {
            serverPlaylist.playMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Repeat goes through the service method rather than its playlist object, then into the local
    // list and preferences.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // A null or empty message shows nothing.
    private void showToast(String toastMessage) {
        if(toastMessage == null || toastMessage.length() == 0) {
            return;
        }
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    // Builds share text from an item's tags. Example: title "Song", artist "A", no album, year
    // "1999" gives "Song (A, 1999)"; with a shareable URI that URI follows after a space, and the
    // result is wrapped in the listening_to string.
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String track = item.title;
            if(track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackInfo = track;
                if(hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if(hasArtist) {
                        trackInfo += artist;
                        if(hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if(hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if(hasAlbum) {
                        trackInfo += album;
                        if(hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if(hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if(item.hasShareableUri()) {
                    if(trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
                nowPlaying = trackInfo;
            } else {
                // An item with no title falls back to its URI as the text, with no tags added.
                String filename = item.uri;
                if(filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result stays empty, so callers can detect it and substitute the app name text.
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    // These four return fixed values, which makes the checks built on them constant for this
    // screen: no video, progress and now-playing text shown, cache off.
    private static boolean hasVideoSupport() {
        return false;
    }

    private static boolean showsProgressText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    // Fallback for getRepeatMode when no repeat mode has been saved.
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Negative positions from the adapter are ignored; any other tap plays that row.
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    // Each entry's group id selects the action in onContextItemSelected and its item id carries
    // the row position; the track info entry needs an item, and the ringtone entry also needs a
    // cellular radio.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(canSetRingtone && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // A saved name wins; without one the mode comes from the playlist, then the service, then
    // SEQUENTIAL. A saved name that is not a PlayMode constant throws IllegalArgumentException.
    private Playlist.PlayMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.playMode;
            } else if(audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // A stored name that is not a RepeatMode constant throws IllegalArgumentException.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
    }

    // Returns "radio_event"; the callers here discard the result.
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Shuffle and repeat live in this named file, separate from the per-activity preferences that
    // hold the scroll position.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", MODE_PRIVATE);
    }

    // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    // state name and current index; the state is expected to be non-null here.
    private void saveScrollPosition() {
        if(layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", position);
                if(playlist != null) {
                    String stateName = playlist.state.name();
                    editor.putString("playerState", stateName);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    // Scrolls to the saved row, 0 when none was saved.
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Returns true for the actions it handled; the shuffle items do not set handled, so they are
    // also passed to the base class after their mode is set.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if(id == R.id.refresh) {
            // The scroll row is saved before the list is rebuilt so the refresh lands on the same
            // row.
            saveScrollPosition();
            loadExpandedPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if(id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if(id == R.id.shuffle_mode_off) {
            Playlist.PlayMode newMode = Playlist.PlayMode.SEQUENTIAL;
            setShuffleMode(newMode, null);
        } else if(id == R.id.shuffle_mode_on) {
            Playlist.PlayMode newMode = Playlist.PlayMode.SHUFFLE;
            setShuffleMode(newMode, null);
        } else if(id == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one they fall through to the base class
            // unhandled.
            if(playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_single) {
            if(playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_all) {
            if(playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                handled = true;
            }
        } else if(id == R.id.share) {
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the current item's URI when it can be shared; otherwise uses the playlist's
            // current item.
            String nowPlaying = "";
            if(audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0) {
                    if(!title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasShareableUri()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Empty text is replaced by the listening_to string filled with the app name.
            nowPlaying = nowPlaying.length() != 0 ? nowPlaying : getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // With the menu item available the spinner starts now; otherwise the request is remembered and
    // applied in onCreateOptionsMenu.
    private void showRefreshSpinner() {
        boolean show = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }
        startProgressWhenReady = show;
    }

    // Also clears the remembered request, so a later menu build does not start a spinner.
    private void hideRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // The item id is the row position set in onCreateContextMenu and the group id chooses the
    // action; an id of -1 and unknown groups go to the base class.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 use the same two gates: settings access first through the settings
                // screen, then storage permission inside setMediaWithPermission.
                case 1:
                    if(canSetRingtone) {
                        if(canWriteSettings()) {
                            setMediaWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if(canSetNotificationSound) {
                        if(canWriteSettings()) {
                            setMediaWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if(canSetAlarmSound) {
                        if(canWriteSettings()) {
                            setMediaWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Builds share text for the chosen row; a missing playlist or item shows an error
                // toast and nothing is shared.
                case 4: {
                    Intent shareIntent = null;
                    if (canShare) {
                        int errorResId = -1;
                        String nowPlaying = "";
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                nowPlaying = buildNowPlayingText(item1);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (errorResId != -1) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        } else {
                            nowPlaying = nowPlaying.length() != 0 ? nowPlaying : getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            gettingTrackInfo = item1;
                            showDialog(DLG_GETTING_TRACK);
                        }
                    }
                    break;

                // Downloads the row and plays it when done: the play intent carries the index,
                // playlist id and manager prefix, plus a PendingIntent that reloads the playlist
                // file first.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // PendingIdGenerator, so the reload and play intents do not overwrite
                            // each other as one PendingIntent.
                            int autoplayId = PendingIdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app256721.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_MANAGER_PREFIX", Radio87636_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TITLE", title);
                            }
                            // Lets the service re-load the playlist before playing the downloaded item.
                            Intent playlistLoadIntent = Radio87636_PlaylistManager.createLoadIntent(this, "Radio87636_playlist.json");
                            playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.next(), playlistLoadIntent, 0));
                            // Flag 0 lets the system return an existing matching PendingIntent or
                            // create a new one.
                            PendingIntent onComplete = PendingIntent.getService(this, autoplayId, playIntent, 0);
                            if (onComplete != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // cache service is started with the same URI and completion intent
                                // as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, onComplete);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT", onComplete);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without autoplay; live streams and items that cannot be downloaded are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(item1.uri);
                            }
                        }
                    }
                    break;

                // Cancelling requires a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                // Both groups simply play the row, like a tap on it.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing applies only when this row is the current track of the list the service
                // is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlistMatchesService() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlistMatchesService() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stops the row if it is playing and rewinds its stored progress to 0, redrawing
                // rows only when something changed.
                case 18: {
                    boolean needsRefresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlistMatchesService() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file through the bound service or, without one, by
                // starting the cache service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // False for null; otherwise true when the value differs from lastBadHtml.
    private boolean isNewBadHtml(String html) {
        if(html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }
    // True only when the cache service is bound, the name is non-empty and the file it resolves to
    // exists.
    private boolean isFileCached(String cacheFileName) {
        if(audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
            File file = new File(audioCacheService.getFilePath(cacheFileName));
            if(file.exists()) {
                return true;
            }
        }
        return false;
    }

    // Fills the dialog strings for a stream; the empty result is recognised by reference to
    // FetchResult.empty(), and status, listener counts and bitrate are joined with line
    // separators.
    private void setTrackInfoFields(AudioItem item, FetchResult result) {
        String sep = System.getProperty("line.separator");
        if(result == null || result == FetchResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            trackInfoTitle = item.title;
            // Example: title "Station" and song "Tune" give "Station", two line breaks, then
            // "Tune".
            if(result.getSongTitle().length() > 0) {
                trackInfoTitle += sep + sep + result.getSongTitle();
            }
            int id = 0;
            // Any non-zero status counts as online.
            if (result.status != 0) {
                id = R.string.metadata_status_online;
            } else {
                id = R.string.metadata_status_offline;
            }
            String statusLine = getString(id);
            String currentLine = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakLine = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxLine = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrateLine = getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = statusLine + sep + currentLine + sep + peakLine + sep + maxLine + sep + bitrateLine;
        }
        // Artist, album and year are blanked for streams, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    // Called by the fetch listeners; the dialog work is posted to the handler so it runs on the
    // activity's thread after the progress dialog is removed.
    void showTrackInfo(AudioItem item, FetchResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if(handler != null) {
            final AudioItem theItem = item;
            final FetchResult theResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so the next track info request
                    // builds a fresh one.
                    removeDialog(Radio87636.DLG_GETTING_TRACK);
                    setTrackInfoFields(theItem, theResult);
                    // A new dialog starts at the top rather than at a previous scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio87636.DLG_TRACK_INFO);
                    isNewBadHtml(theItem.uri);
                }
            });
        }
    }

    // Builds each managed dialog once; later showDialog calls reuse it until removeDialog drops
    // it, and onPrepareDialog refreshes its contents every time.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way of closing clears the flag, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DLG_GETTING_TRACK:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the running fetch and drops the dialog; without a running task
                // the dialog stays cached.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            Radio87636.this.removeDialog(DLG_GETTING_TRACK);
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
    // For the info dialog it shows each section that has text and hides the rest; for the progress
    // dialog it starts the fetch that later calls showTrackInfo.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DLG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    String title = null;
                    // An empty title is replaced by the track_has_no_title text.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                int visibility;
                final View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if(artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(visibility);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if(artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(visibility);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(visibility);
                    }
                }
                final View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visibility = View.VISIBLE;
                    if(albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(visibility);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if(albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(visibility);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(visibility);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(visibility);
                    }
                }
                final View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    visibility = View.VISIBLE;
                    if(yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(visibility);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if(yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(visibility);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(visibility);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(visibility);
                    }
                }
                final View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                    if(shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(visibility);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if(shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(visibility);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(visibility);
                    }
                }
                final View descHeadingLine = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visibility = View.VISIBLE;
                    if(descHeadingLine != null) {
                        descHeadingLine.setVisibility(visibility);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(visibility);
                    }
                    if(descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(visibility);
                        // Posted so the scroll happens after layout; scrolling earlier would be
                        // clamped to the unmeasured content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if(descHeadingLine != null) {
                        descHeadingLine.setVisibility(visibility);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(visibility);
                    }
                    if(descText != null) {
                        descText.setVisibility(visibility);
                    }
                }
            }
        } else if(id == DLG_GETTING_TRACK) {
            AudioItem item = gettingTrackInfo;
            if(item != null) {
                // A live stream is fetched only when its URI differs from lastBadHtml; otherwise
                // the dialog opens at once with the empty result.
                if(item.type.isLiveStream()) {
                    if(isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        Radio87636FetchListener trackInfoListener = new Radio87636FetchListener(this, item);
                        Fetcher task = new Fetcher(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, FetchResult.empty());
                    return;
                }
                gettingTrackInfo = item;
                Radio87636TrackInfoListener trackInfoListener = new Radio87636TrackInfoListener(this, item);
                // Assets are read through a file descriptor under the playlist folder. Example:
                // folder "f" and file "t" give "f/t"; with no folder the file name is used alone.
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if(handler != null) {
                            handler.post(new Radio87636ShowUntaggedTrackInfo(this, item));
                        }
                    }
                } else {
                    ShoutcastInfoTask task = new ShoutcastInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else if(handler != null) {
                handler.post(new Radio87636TrackInfoUnavailable(this));
            }
        }
    }

    // The check is made by the shared static checker with the "material" argument.
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    // Binds to AudioService once, registers the three receivers that are not already registered,
    // and syncs the controls; every step here is undone in onStop.
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindPending) {
                bindPending = true;
                // This local value shadows the field just read from preferences; the bind intent
                // carries 3.
                int playerType = 3;
                Intent intent = new Intent("com.mivorio.dev137436.app256721.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", playerType);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, so repeated starts do not
        // register it twice.
        if(audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev137436.app256721.Radio87636.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }
        // The service is usually not connected yet, so this mostly takes effect on later starts;
        // onServiceConnected syncs again.
        syncPlaybackState();
    }

    // Saves an expandable playlist unless the manager is already saving, cancels the cache task
    // and ticker, unbinds, unregisters the receivers and drops the cached views.
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio87636_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // A bind still pending also needs unbinding, since bindService already registered the
        // connection.
        if(serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The two views are looked up again after a restart, and the spinner is hidden so it is
        // not left running.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Radio87636 activity;
        @Override
        protected final void onCancelled() {
        }
        /**
         * Walks the playlist on a background thread and brings each item's cache flags in line
         * with the files on disk and the player; returns true if any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean hasWifiAccess = NetworkUtils.isOnWifi();
                if(activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty(), so none counts as playing.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for(int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean itemIsPlaying = item.isSameAs(currentItem);
                            // A cached flag without its file is cleared; a DOWNLOADED item is
                            // flagged when its file exists and reset to NONE when it does not.
                            if(activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if(cacheItem.cached) {
                                    boolean fileExists = activity.isFileCached(cacheItem.fileName);
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = activity.isFileCached(cacheItem.fileName);
                                        if(fileExists) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only on Wi-Fi and only for downloadable
                                // items that are not live streams.
                                if(hasWifiAccess && status == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingPlaylist || !itemIsPlaying )) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item playing gets STREAMING, PLAYING or PAUSED from the
                            // service's current state.
                            if(playingPlaylist && itemIsPlaying) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run, so playback statuses stay as
                    // they are.
                    for(int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if(cacheItem.cached) {
                                    boolean fileExists = activity.isFileCached(cacheItem.fileName);
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = activity.isFileCached(cacheItem.fileName);
                                        if(fileExists) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Request code 50 is the settings screen opened by requestWriteSettingsPermission; if access
    // was granted the stored action continues, otherwise it is dropped.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setMediaWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // For expandable playlists it reloads from the manager: an expanded state expands again, a
    // saved one loads the file if it is under 86400000 ms old.
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status = Radio87636_PlaylistManager.getStatus(this);
            if(status == LoadStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if(status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    // A value of -1 means the swatch has no colour; the controls strip then keeps its background,
    // while the text colour still goes through applyThemeColors.
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    // With -1 the primary colour comes from the toolbar theme, or stays as it was if the theme
    // attribute is missing; the secondary colour is derived from the theme and primary, and the
    // controls are tinted.
    private void applyThemeColors(int textColor) {
        if(textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), primaryColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if(stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        // Saving here keeps the scroll row current before the activity may be stopped or
        // recreated.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }
    // The flag is reset in onPause.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // Keeps the share item as an always-shown icon or removes it, and keeps the refresh item only
    // when needRefresh is set, starting a spinner that was requested earlier.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false to the base class's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // The keys written here are the ones onCreate reads back, so a change to one side needs the
    // same change on the other.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if(scrollContainer != null) {
                // The scroll offset is read live from the dialog so the restored dialog opens at
                // the same place.
                trackInfoScrollY = scrollContainer.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Inflates the controls, wires the buttons and list, restores saved state, reads the autoplay
    // extra, then starts or waits for the playlist load and applies the theme colours.
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showTrackInfoDialog = false;
        setToolbarTitle(R.string.Radio87636_activity_title);
        // The stub is replaced by the radio controls layout; with NO_ID the inflated view keeps
        // its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // recyclerView must exist in the layout; it is dereferenced here and by the receivers
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was under way, both ask for the info
            // dialog to come back.
            showTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null) {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // A value of -1 means no track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading a request is already under way, so none is started
        // and its broadcast will deliver the list.
        boolean playlistLoading = Radio87636_PlaylistManager.isLoading(this);
        if(!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87636_track_types, R.array.Radio87636_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Example: when a track info dialog is coming back the maximum age is 0, forcing a
                // fresh result; otherwise a saved file up to 86400000 ms old is used.
                loadPlaylist((showingTrackInfo || showTrackInfoDialog) ? 0L : 86400000L);
            } else {
                // A playlist that needs no expanding is built straight from the resource arrays
                // with the saved shuffle mode and repeat off.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = "Radio87636/radio_playlist_4";
                Playlist.Expander loaded = expander.fromResources(this, R.array.Radio87636_track_files, R.array.Radio87636_track_titles, R.array.Radio87636_track_descriptions, R.array.Radio87636_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch during a load the flags are worked out here, since there is no
            // saved state to restore them from.
            if(savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio87636_track_types, R.array.Radio87636_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            if(Radio87636_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    // Stops a running info fetch and drops the item and service references before the base class
    // tears down.
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

}
