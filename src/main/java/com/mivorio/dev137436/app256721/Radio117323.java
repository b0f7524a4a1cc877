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
import android.text.format.DateUtils;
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
 * The activity itself handles clicks on the transport buttons, and the PlaylistAdapter calls back
 * into it for row taps and to build each row's context menu.
 */
public class Radio117323 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
	/**
	 * Used as the analytics activity type, and also as the base of buildEventName, which
	 * lowercases it and appends "_event" to give "radio_event".
	 */
	private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

	/**
	 * Names the SharedPreferences file used by getPrefs for the PLAYLIST_MODE and REPEAT_MODE
	 * keys. It is separate from the activity-private preferences that hold the scroll position.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app256721.AudioActivity";
	/**
	 * Keys written by saveScrollPosition into the activity's own preferences. The list index is
	 * read back by restoreScrollPosition.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

	// The media file manifest.
	private static final int MIVORIO_MEDIA_FILES = R.array.Radio117323_track_files;

	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism.
	 * GETTING_TRACK_INFO is the indeterminate progress shown while a fetch runs, and TRACK_INFO
	 * shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes, one per ringtone kind.
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These values serve both as ActivityCompat permission request codes and as the selector in
	 * handleStoragePermission, so each must map to exactly one RingtoneManager type in both
	 * switches.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen. It is matched in onActivityResult and
	 * kept apart from the 1 to 3 permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups.
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu group ids select the action in onContextItemSelected, while each menu item's id
	 * carries the playlist position it was created for.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_AND_CACHE = 11;
	private static final int MENU_CACHE = 12;
	private static final int MENU_STOP_CACHING = 13;
	private static final int MENU_PLAY_FROM_CACHE = 14;
	private static final int MENU_PLAY_STREAM = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_STOP_AND_REMOVE_FROM_CACHE = 18;
	private static final int MENU_REMOVE_FROM_CACHE = 19;

	/**
	 * The ringtone action waiting on a permission answer: its request code and its row. -1 in
	 * either means nothing is pending; every cancel, denial and completion path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private static boolean initialized = true;
	/**
	 * Shared across instances and consulted only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Reused by showToast so that a quick series of mode changes replaces the visible message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Fallback tint values that stay in effect until applyThemeColor resolves a color from the
	 * toolbar theme or the toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * playerBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even when the
	 * connection has not arrived yet.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;

    /**
     * These flags gate both which context menu entries are added and whether the matching action
     * runs when it is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;
	/**
	 * Flipped by the blink runnable on every tick, so the time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each receiver is registered in onStart and unregistered in onStop, then set to null there; a
	 * null field means the receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last text passed to setTrackTitle. It is saved with the instance state and
	 * compared against the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Created with the activity on the main thread. It is used to post dialog changes from task
	 * callbacks back onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled from each service's binder when its connection comes up; null means the service is
	 * not connected.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheService syncTask;
	private boolean cacheBound;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Replaced in every onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
	 * state.
	 */
	private boolean refreshNeeded;
	/**
	 * The refresh menu item, or null while the menu does not exist or has no refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Remembers that the refresh spinner should expand as soon as the menu item exists, which
	 * covers a request made before onCreateOptionsMenu ran.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the track arrays need the playlist manager service to load or expand them, rather
	 * than being built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Resolved lazily in onCreate; -1 means it has not been looked up yet.
	 */
	int appNameResId = -1;
	private int rotation = -1;

	/**
	 * Records the first fully visible row so the list reopens at the same place. NO_POSITION,
	 * which occurs for example with an empty list, is stored as 0. When a playlist exists, its
	 * state and current index are written too. commit writes synchronously, so the values are on
	 * disk before onPause returns.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, listPosition);

					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listPosition = preferences.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Saves the track-info flow field by field, so onCreate can restore it and onPrepareDialog can
	 * rebuild the dialog contents after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Present only while a fetch is in progress. On recreation, onCreate treats its presence
		// as a reason to reload the playlist with no age limit.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// The URL whose last fetch failed, so the same stream is not fetched again after
		// recreation.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing. Otherwise the last
		// value kept in trackInfoScrollY stays in memory and is not written.
		if (showingTrackInfo && trackInfoView != null) {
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

		// The refresh spinner state is saved so it can be shown again once the menu is recreated.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Dialog model: filled by showTrackInfo and the tag-reading listener, read by onPrepareDialog,
	 * and saved by onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The running fetch or tag-reading task; it is cancelled from the progress dialog's cancel
	 * handler and from onDestroy.
	 */
	ItemInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * Declared volatile so a write from the fetch failure callback is visible to later reads on
	 * any thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Looks up the title view lazily because it is cleared in onStop and playTrack. If the layout
	 * has no such view, only statusText changes.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle; // saved with the instance state
		if (trackTitleView == null) {
			trackTitleView = (TextView) Radio117323.this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle, applied to the elapsed-time view.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) Radio117323.this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Moves the local selection first, so the index is updated even when no row or no service is
	 * available. It then starts playback with startService so playback continues beyond the
	 * binding, and binds when needed. Whichever runs first, onServiceConnected or
	 * updateProgressUi, brings the controls up to date.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The track index travels as an intent extra because the service receives the request
			// through onStartCommand rather than through a direct call.
			final Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null; // force lookup by text change actions

			// Binding with the same play intent makes onServiceConnected refresh the UI later. If
			// already bound, the UI is refreshed now.
			if (!playerBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * One-shot autoplay requests. autoPlayTrack takes a row taken from the launching intent, and
	 * -1 means none. Whichever of onServiceConnected or refreshPlaylistView first sees both a
	 * playlist and a service consumes them.
	 */
	private boolean autoPlayPending = false;
	private int autoPlayTrack = -1;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as an adapter's NO_POSITION, are ignored, so playTrack is never
		// asked for a missing row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = buildEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Adds nothing when the playlist is null or the position is out of range. Every entry uses the
	 * position as its item id, which is how onContextItemSelected finds the row again. The
	 * ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist row that onCreateContextMenu stored, not a resource id.
		final int position = menuItem.getItemId();
		// The item id is the playlist index; -1 means no index,
		// so only super's handling applies.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		// Ringtone, notification and alarm follow the same sequence: on API 23 and later,
		// write-settings access is obtained first, and then the storage permission. The
		// write-settings path resumes in onActivityResult.
		case MENU_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					handleStoragePermission(REQUEST_RINGTONE, position);
				} else {
					handleWriteSettingsPermission(REQUEST_RINGTONE, position);
				}
			}
			break;
		case MENU_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					handleStoragePermission(REQUEST_NOTIFICATION, position);
				} else {
					handleWriteSettingsPermission(REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case MENU_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					handleStoragePermission(REQUEST_ALARM, position);
				} else {
					handleWriteSettingsPermission(REQUEST_ALARM, position);
				}
			}
			break;
		case MENU_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// buildNowPlayingText returns an empty string when the item has neither a
						// title nor a URI. In that case the share text names the app instead.
						String nowPlayingText = buildNowPlayingText(item);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
		// starts the actual fetch.
		case MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingTrackItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Builds a play request wrapped in a PendingIntent that the cache service fires once the
		// download finishes. It includes a PendingIntent to reload this playlist, so playback can
		// start even if the activity has gone.
		case MENU_PLAY_AND_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				// Live streams and items that cannot be downloaded are skipped without any
				// message.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent takes a fresh request code from PendingIdGenerator, so
					// the system does not treat two of them as the same PendingIntent and replace
					// one with the other.
					int requestCode = PendingIdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev137436.app256721.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_MANAGER_PREFIX",
							Radio117323_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TITLE", title);
					}
					Intent loadIntent = Radio117323_PlaylistManager.createLoadIntent(this, "Radio117323_playlist.json");
					playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
					PendingIntent playResult = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A bound cache service is called directly. Otherwise the service is started
					// with a download intent that carries the same autoplay PendingIntent.
					if (playResult != null) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, playResult);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT", playResult);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Downloads without playing. The path through startService is used when the cache service
		// is not bound.
		case MENU_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it, this choice does nothing.
		case MENU_STOP_CACHING:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Both choices go through playTrack with the chosen row.
		case MENU_PLAY_FROM_CACHE:
		case MENU_PLAY_STREAM:
			playTrack(position);
			break;
		// Pause acts only when the service is playing this playlist and the chosen row is its
		// current track. Any other row leaves playback alone.
		case MENU_PAUSE:
			if (audioService != null && playlist != null) {
				boolean isCorrectPlaylist = playlist.matches(audioService.getPlaylist());
				if (isCorrectPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null) {
				boolean isCorrectPlaylist = playlist.matches(audioService.getPlaylist());
				if (isCorrectPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
			}
			break;
		// When the chosen row is the one playing, playback is stopped. In either case the row's
		// cache progress is reset to 0. The list is redrawn only if something changed; for
		// example, an unbound cache service and a row that is not current change nothing.
		case MENU_STOP_AND_REMOVE_FROM_CACHE:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean isCorrectPlaylist = playlist.matches(audioService.getPlaylist());
				if (isCorrectPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_REMOVE_FROM_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteFile(item.uri);
					}
				}
			}
			break;
		// Groups not handled here go to the base class.
		default:
			return super.onContextItemSelected(menuItem);
		}

		String eventName = buildEventName();
		String activityTitle = getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons, dispatched by view id. Play, pause and stop do nothing until the
	 * AudioService is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play resumes at the playlist's current index, or at 0 when there is no playlist. It
			// also passes this playlist to the service first, so the index refers to the right
			// list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					String eventName = buildEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next drive the service when it is playing this playlist. Otherwise they
				// only move the local selection and redraw the list.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
	}

	/**
	 * Connection to AudioService. The binder is expected to be a ServiceBinder that holds a
	 * reference to the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			playerBound = true;

			// Refresh the progress display and sync the playlist with the service.
			updateProgressUi();
			// A session that is already paused on this playlist starts the blinking time display
			// straight away.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// A service with no playlist or an empty one receives ours. A service playing a
			// matching playlist gives us its instance, so the activity and the service share one
			// current index and state. A different playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Pending autoplay is consumed at most once. An explicit track takes precedence
				// over the generic start at row 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared here.
			playerBound = false;
		}
	};

	/**
	 * Checks the cached files of the playlist against the cache service,
	 * updates the stored cache states and refreshes the list when
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are inspected. doInBackground reads it without
		 * a null check, so it must be assigned before execute.
		 */
		Radio117323 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateUi = false; // until we know otherwise

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Whether queued downloads may restart in this pass.
				boolean onWifi = NetworkUtils.isOnWifi();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is used, so no row counts
					// as the current one.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							boolean current = item.isSameAs(currentItem);
							// Rows that the cache service does not know yet are left untouched.
							if (activity.audioCacheService.isReady(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// Reconciles the cached flag with the disk. A flagged entry whose
								// file is missing loses the flag. A DOWNLOADED entry without the
								// flag gains it if the file exists, and is reset to NONE
								// otherwise.
								if (cacheItem.cached) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, false);
										updateUi = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
									updateUi = true;
								}
								// Check for status mismatch
								CacheItem.Status status = cacheItem.status;
								// Queued downloads resume only on Wi-Fi and only for downloadable
								// items that are not live streams.
								if (onWifi && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!playingThisPlaylist || !current) {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
										updateUi = true;
									}
								}
							}
							// The current row takes the service's live state: for example, a
							// streaming current row becomes STREAMING, a paused one PAUSED, and in
							// either case a redraw is requested.
							if (playingThisPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
									}
									updateUi = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Without playback only the disk checks apply, because no row can be current.
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isReady(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, false);
										updateUi = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
									updateUi = true;
								}
							}
						}
					}
				}
			}

			return updateUi;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateUi = (Boolean) result;
			if (!isCancelled() && updateUi) {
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
	 * False for a missing cache service or an empty or null name. Otherwise it checks the path
	 * that the cache service resolves for the name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Connection to AudioCacheService. The cache data file is selected first, and this activity's
	 * own cache file is then merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio117323_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			syncTask = null;
		}
	};

	/**
	 * Applies the mode to both the local playlist and the service's playlist, which may be the
	 * same object, and stores it under PLAYLIST_MODE. A null or empty toastText keeps the change
	 * silent, which the options menu relies on.
	 */
	private void setShuffleMode(
			Playlist.PlayMode playMode, String toastText) {
		if (playlist != null) {
			playlist.playMode = playMode;
		}
		Playlist servicePlaylist =
				audioService != null
						? audioService.getPlaylist()
						: null;
		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						playMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter, to the local playlist field, and to the
	 * REPEAT_MODE preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers may pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as having
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in this order: external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and the device has telephony when the type is a ringtone. Each
	 * failure shows a toast. On success the item, its folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtone.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtone);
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

	/**
	 * Records the pending pair first, so the asynchronous permission answer can resume it. When
	 * the permission is already granted, the action runs at once and the pair is cleared.
	 * Otherwise the answer arrives in onRequestPermissionsResult.
	 */
	private void handleStoragePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// Requests with pendingRequestCode rather than the parameter,
									// so the dialog always uses the pair recorded most recently.
									ActivityCompat.requestPermissions(
											Radio117323.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Only the three ringtone codes lead to an action; any other code just clears the
			// pending pair.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so access counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio117323.this);
		} else {
			return true;
		}
	}

	/**
	 * Records the pending pair, then asks the user to open the system screen for this package. On
	 * return, onActivityResult checks canWriteSettings again rather than reading the result code.
	 */
	private void handleWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent pendingPermissionResponse = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							pendingPermissionResponse.setData(Uri.parse("package:com.mivorio.dev137436.app256721"));

							startActivityForResult(pendingPermissionResponse, REQUEST_WRITE_SETTINGS);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * The same click listener serves both buttons, and the button argument decides between
	 * requesting and abandoning. A back press or a touch outside the dialog goes to cancelListener
	 * instead.
	 */
	private void showPermissionDialog(String message,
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
	 * Builds share text from the item's fields. For example, title "Song", no album, artist "A"
	 * and year "1999" give "Song (A, 1999)", followed by " " and the URI when it can be shared.
	 * With no title the URI alone is used, and the result is wrapped in the listening_to string or
	 * is "" when nothing is available.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				boolean album = trackAlbum != null && trackAlbum.length() > 0;
				boolean artist = trackArtist != null && trackArtist.length() > 0;
				boolean year = trackYear != null && trackYear.length() > 0;
				if (album || artist || year) {
					trackTitle += " (";
					if (album) {
						trackTitle += trackAlbum;
						if (artist) {
							trackTitle += ", " + trackArtist;
						}
						if (year) {
							trackTitle += ", " + trackYear;
						}
					} else if (artist) {
						trackTitle += trackArtist;
						if (year) {
							trackTitle += ", " + trackYear;
						}
					} else if (year) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				boolean shareUri = item.hasShareableUri();
				if (shareUri) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				nowPlayingText = trackTitle;
			} else {
				// No title, use Uri instead.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the age
	 * limit. For example, 24 * HOUR_IN_MILLIS is 24 × 3,600,000 = 86,400,000 ms. The outcome
	 * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.action.LOAD",
				null, Radio117323.this, Radio117323_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio117323_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
	}

	/**
	 * A stored mode name wins; valueOf throws if the stored text is not a PlayMode name. Without
	 * one, the local playlist is used, then the service, and finally SEQUENTIAL.
	 */
	private Playlist.PlayMode getPlaylistMode() {
		final Playlist.PlayMode DEFAULT_PLAYLIST_MODE =
				Playlist.PlayMode.SEQUENTIAL;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlayMode playMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = DEFAULT_PLAYLIST_MODE;
			}
		}
		return playMode;
	}

	/**
	 * Defaults to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
	}

	/**
	 * Self-rescheduling progress tick: it reposts itself every 1000 ms while the service reports
	 * playing, and stops once it does not. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Toggles the time view on each tick. It is started when playback pauses and stopped, with the
	 * view forced visible, on every other state change.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(
								blinkVisible
										? View.VISIBLE
										: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * True only when both the service and a local playlist exist and the service's playlist
	 * matches ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is fetched only when the
	 * title view has been cleared, since setTrackTitle looks the view up again. Calling
	 * removeCallbacks before postDelayed keeps a single progress loop running.
	 */
	private void updateProgressUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are shown exclusively. Playing counts only when it is this playlist, so
	 * another list's playback still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playlistPlaying = playing && isPlayingThisPlaylist();

		// Hide play when already playing
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Show pause when already playing
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String buildEventName() {
		return (ANALYTICS_ACTIVITY_TYPE).toLowerCase() + "_event";
	}

	/**
	 * After the write-settings screen, a granted permission continues with the storage step for
	 * the recorded pair. A denial clears the pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    handleStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // Write Settings permission denied.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
            break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses pendingPosition, recorded before the request, because the grant callback carries no
	 * row. The pair is cleared afterwards on every path, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(
						pendingPosition,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(
						pendingPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(
						pendingPosition,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;

	}


	/**
	 * Creates the adapter once and later only swaps its playlist. It then restores the scroll
	 * position and consumes any pending autoplay request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this, this, playlist,
					R.layout.audio_list_row_radio117323);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSelf = playlist.matches(audioService.getPlaylist());
				// The && binds tighter than ||, so autoplay happens when the service is stopped,
				// or when it is paused on a different playlist. The request is dropped either way.
				if (audioService.isStopped()
						|| audioService.isPaused() && !playingSelf) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playingSelf = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !playingSelf) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * For playlists handled by the manager service, the status decides what happens on return.
	 * EXPANDED starts a fresh expansion, and SAVED reloads the saved copy if it is no older than
	 * 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			LoadStatus playlistLoadStatus =
					Radio117323_PlaylistManager.getStatus(this);
			if (playlistLoadStatus == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistLoadStatus == LoadStatus.SAVED) {
				loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * The base class calls this to install the layout.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, and reads the
	 * autoplay request from the launching intent. It then either hands the playlist to the manager
	 * service or builds it synchronously from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio117323_activity_title);

        // Replaces the stub with the radio controls; NO_ID keeps the inflated layout's own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if(viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		boolean refreshActionInitiallyVisible = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was in progress when the activity was destroyed makes the reload below
			// ignore the playlist's age.
			refreshActionInitiallyVisible = pendingTrackItem != null;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the launching intent carries no track.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// With no manager running, expandable playlists are loaded, with age limit 0 when the
		// dialog or a fetch was active and 24 hours otherwise. Other playlists are built from the
		// resource arrays here and shown at once.
		if (!Radio117323_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio117323_track_types,
					R.array.Radio117323_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || refreshActionInitiallyVisible
						? 0L
						: 24 * DateUtils.HOUR_IN_MILLIS);
			} else {
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.path = "Radio117323/radio_playlist_6";
				Playlist.Expander resourceExpander = expander.fromResources(this,
						R.array.Radio117323_track_files,
						R.array.Radio117323_track_titles,
						R.array.Radio117323_track_descriptions,
						R.array.Radio117323_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.playMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A manager that is already running means a load or expansion is under way. The
			// expandable flag is recomputed only on a fresh start, because restored state already
			// holds it, and the spinner is shown while expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio117323_track_types,
						R.array.Radio117323_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio117323_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor resolve the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch so its callback does not post dialog work to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Binds to AudioService unless a bind is already bound or pending, and registers the three
	 * broadcast receivers. The final updateProgressUi covers a service that is still connected
	 * from before.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !bindRequested) {
			bindRequested = true;

			final Intent startIntent = new Intent("com.mivorio.dev137436.app256721.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter in = new IntentFilter("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET");
            in.addAction("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, in);
            }
		}

		if (playlistReceiver == null) {
			IntentFilter in = new IntentFilter("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_LOADED");
			in.addAction("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			in.addAction("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_SAVED");
			in.addAction("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			in.addAction("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.ERROR");
			in.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, in);
			}
		}
		updateProgressUi();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Saves the list position every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Saves an expandable playlist unless a save is already running, and stops the cache task and
	 * the progress loop. It then unbinds and unregisters, and drops cached views so they are
	 * looked up again after the next onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio117323_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Unbinds also when only a bind was requested, because bindService registered the
		// connection even before it connected.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Managed dialogs are built once per id and reused until removeDialog. The progress dialog is
	 * removed after each use, so each request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton){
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
		case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running task and removes the dialog. With
            // no task running, the cancel changes nothing here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For TRACK_INFO, each section (artist, album, year, stream stats, description) is shown only
	 * when its text is non-empty; otherwise its heading, line and text are hidden. For
	 * GETTING_TRACK_INFO, this is where the fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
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
						// The scroll is restored in a posted runnable, so it runs after the new
						// text has been laid out and the saved offset can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
			break;
		// Live streams are fetched with Fetcher unless the URL is the one that failed last time,
		// in which case the dialog shows only the item's own data. Other items have their tags
		// read by AssetInfoTask for bundled assets or ShoutcastInfoTask otherwise.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						Fetcher.FetchListener listener = new Fetcher.FetchListener() {
							@Override
							public void onFetched(FetchResult fetchResult) {
								showTrackInfo(item, fetchResult);
							}
							@Override
							public void onFetchFailed(String url, int code) {
								// Records the failing URL, so the next request for it skips the
								// network.
								lastBadHtml = url;
							}
						};
						Fetcher fetcher = new Fetcher(listener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, FetchResult.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result clears artist, album and year, so stale values from an
							// earlier item are not shown.
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							showTrackInfo(item, FetchResult.empty());
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							// Asset names are relative to the playlist folder. For example, folder
							// "radio" and URI "a.mp3" open "radio/a.mp3".
							String folderPath = playlist.folder;
							if (folderPath != null && !"".equals(folderPath)) {
								fileName = folderPath
										+ "/"
										+ fileName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onTrackInfo(null);
									}
								});
							}
						}
					} else {
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without an item, for example after a cancel, the progress dialog is closed. The
				// removal is posted rather than done inside onPrepareDialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		default:
		}
	}

	/**
	 * A null URL is never new, and a URL equal to the last failure is skipped.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the task state immediately, then on the main thread replaces the progress dialog with
	 * the info dialog. A null result, or the FetchResult.empty() instance (compared by identity),
	 * gives title only. Otherwise the song title is appended after a blank line, for example
	 * "Station", empty line, "Song", and a block of listener and bitrate lines is built.
	 */
	private void showTrackInfo(final AudioItem item, final FetchResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					if (result == null || result == FetchResult.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineSeparator
									+ lineSeparator
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online and zero as offline.
						shoutcast = getString(
								result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
								R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_peak_listeners,
								result.peakListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_max_listeners,
								result.maxListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_bitrate,
								result.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Live streams have no tag fields, so values left over from a previous item
					// are cleared.
					if (item.type.isLiveStream()) {
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoDescription = item.description;
					// A newly shown dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Ignores null or empty messages, and reuses one Toast object by replacing its text.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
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
	 * The share item stays only when shareActionVisible is set, and the refresh item only when
	 * refreshNeeded is set. A spinner requested before the menu existed is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload, which finishes building the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The playlist is passed to the manager through its static setter before the service starts,
	 * so the SAVE action has it to write.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				"com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.action.SAVE",
				null, Radio117323.this, Radio117323_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio117323_playlist.json");
		Radio117323_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Gives the manager a newly built playlist along with the resource array ids to expand, and
	 * asks it to save afterwards. The spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio117323_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.path = "Radio117323/radio_playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio117323_PlaylistManager.setPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID", MIVORIO_MEDIA_FILES);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117323_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117323_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117323_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio117323_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		this.showRefreshAction();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.PlayMode playMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String text = "";
			// With a track in the service, the share text uses its now-playing text, except the
			// no_track placeholder, followed by the shareable URI. Otherwise it uses the local
			// current item, and finally the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else
			if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			}
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
		}
		break;
		// Only shows a toast.
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

        case R.id.stop:
            if (audioService != null) {
                Intent playIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            }
            handled = true;
            break;

        // Saves the position first, so the list can return to it after the expanded playlist
        // replaces the adapter contents.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
			String eventName = buildEventName();
			String activityTitle = getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle choices leave handled false, so the item is also passed to the base class.
		case R.id.shuffle_mode_off:
			playMode = Playlist.PlayMode.SEQUENTIAL;
			setShuffleMode(playMode, null);
			break;
		case R.id.shuffle_mode_on:
			playMode = Playlist.PlayMode.SHUFFLE;
			setShuffleMode(playMode, null);
			break;
		// Repeat choices take effect only when a playlist exists; without one, the item goes to
		// the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Collapses the spinner and clears the deferred request, so a later menu rebuild does not
	 * expand it again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * If the menu item is not there yet, the request is remembered in progressWhenReady, which
	 * onCreateOptionsMenu acts on later.
	 */
	private void showRefreshAction() {
		boolean progressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		this.progressWhenReady = progressWhenReady;
	}

	/**
	 * Handles AudioService broadcasts and ignores every one of them unless the service is playing
	 * this playlist. State names are converted with valueOf, so an unknown name throws.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev137436.app256721.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing resets the time and the seek bar to 0 and shows the pause button
				// before the track has actually started.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					updateProgressUi();
					updatePlayPauseButtons(true);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Stopped clears the title, unless it already reads the no_track placeholder, and
				// stops any blinking.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is shown even when no seek bar exists, in which case only the
				// time text changes.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. New text that arrives while stopped
				// is blanked, unless the current title is the placeholder, so a stopped screen
				// stays clear.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev137436.app256721.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");
				// Errors replace the track title; a missing message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Nothing to do.
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio117323_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a resource array of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return Radio117323.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means the swatch provided no toolbar color, and the controls keep their background. The
	 * text color is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(bodyTextColor);
	}

	/**
	 * -1 means the text color is resolved from the toolbar theme attribute. If that attribute is
	 * unset, primaryColor keeps its previous value. The play, pause and stop icons, the title and
	 * the time then take that color.
	 */
	private void applyThemeColor(int textColor) {

		if (textColor == -1) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(
						ThemeUtils.obtainTheme(this, theme));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.obtainTheme(this, theme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * current track selected when the service plays a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// An equivalent playlist already in the service needs no index mapping. Otherwise
				// the service's playlist must match the new one, or the sync stops here without
				// replacing anything.
				if (!audioPlaylist.isEquivalent(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// looked up in the new playlist, first as an item and then by URI, so the
					// selection survives a reload that reordered or rebuilt the items.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Couldn't find the item, match URI instead.
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state, so rows render as
				// playing or paused at once.
				newPlaylist.state = audioService.getState();
			}
			// Reached whenever the service has no playlist or the checks above passed, so the
			// service then plays from the new object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED both adopt the manager's playlist,
	 * apply the stored modes, sync with the service and redraw; NOT_LOADED triggers an expansion
	 * instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist servicePlaylist;
			if ("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or its playlist matches the old local one.
				boolean playingSelf = true;
				if (audioService == null) {
					playingSelf = false;
				} else {
					final Playlist playlist =
							audioService.getPlaylist();
					if (playlist != null && !playlist.matches(Radio117323.this.playlist)) {
						playingSelf = false;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				servicePlaylist = Radio117323_PlaylistManager.getPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving right after a load refreshes the stored copy and its age.
					savePlaylist();
					if (playingSelf) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSelf = true;
				if (audioService == null) {
					playingSelf = false;
				} else {
					final Playlist playlist =
							audioService.getPlaylist();
					if (playlist != null && !playlist.matches(Radio117323.this.playlist)) {
						playingSelf = false;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				servicePlaylist = Radio117323_PlaylistManager.getPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingSelf) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Collapses the spinner even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app256721.Radio117323.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on,
					// by collapsing the spinner.
					LoadStatus status = LoadStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
