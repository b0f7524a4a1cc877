/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService for playback, streaming
 * and track metadata. onStart binds the service and registers three local broadcast receivers, and
 * onStop undoes both. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Radio117324_PlaylistManager service. That service hands its result back through
 * a static shared playlist plus a broadcast, and the activity then pushes it into AudioService.
 * Transport buttons, options items and context-menu entries become intents to the audio, cache,
 * ringtone and playlist services. Shuffle mode, repeat mode and list scroll position persist in
 * SharedPreferences, and track-info dialog state persists in the instance-state bundle.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and, through PlaylistAdapter, receives row
 * clicks and builds row context menus; context item ids carry the row index while group ids select
 * the action.
 */
public class Radio117324 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * One static checker shared by every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
	 * in instance state and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a reconciliation pass never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The trackInfo fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2;
	 * onSaveInstanceState saves them so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose metadata is being fetched; set before showDialog(3), cleared when the fetch ends
	 * or is cancelled, and parceled as "GettingTrackInfo" so a fetch in progress survives
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	ItemInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by differsFromLastHtml; when they are equal, dialog 3
	 * skips the network fetch and shows info built from FetchResult.empty(). Persisted under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe an expandable playlist; it gates the manager-driven
	 * load, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, updateAdapter and the service connection start track 0; onCreate resets it to
	 * false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu honours it once the item is inflated.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and share text uses it for the
	 * app name.
	 */
	int appNameResId = -1;
	private Playlist playlist;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheService loadTask;
	/**
	 * One Toast reused by showToast, so a quick series of announcements replaces the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Starting tint for the control icons and texts until applyToolbarColor resolves the theme's
	 * colors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStop unbinds when either is set, so a bind still pending is also
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context-menu entries and their handlers; all start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareAlwaysShown = false;
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
	 * reach the dialog's fields and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Toggled on each blink tick; it controls the visibility of currentTimeView.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper;
	 * used to defer dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Carry the sound type (1 ringtone, 2 notification, 3 alarm) and row index across the
	 * permission and settings round trips; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is consumed
	 * once by updateAdapter or by the service connection.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's broadcasts; the loaded or expanded playlist is read from
	 * Radio117324_PlaylistManager.getSharedPlaylist(), not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays true only when the service exists and either has no playlist or has one
			// matching ours; only then is the service's playlist replaced again directly below.
			boolean actionReady = true;
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this is false when the service is missing, or when
				// it holds a playlist that does not match the current one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					actionReady = false;
				}
				// Repeat and play modes come from preferences before the swap, so the user's
				// choices survive replacing the playlist object.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio117324_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					// The playlist field is already the new object here, so syncServicePlaylist
					// can carry the service's current index over before the list redraws.
					syncServicePlaylist(playlist);
					Radio117324.this.updateAdapter();
					// A freshly loaded playlist is written back to the same file through the
					// manager.
					Radio117324.this.savePlaylist();
					if (actionReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					Radio117324.this.updatePlayerViews();
					// If the reloaded playlist is the one the service has paused, restart the
					// blinking time display.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, fall back to a full expansion.
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					actionReady = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio117324_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					Radio117324.this.updateAdapter();
					if (actionReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a shared playlist was available.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// no-op
			} else if ("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// LoadStatus.valueOf throws IllegalArgumentException for a name that is not a
					// constant, so the extra must carry an exact enum name.
					final LoadStatus playlistStatus = LoadStatus.valueOf(statusString);
					switch (playlistStatus) {
						// Only ERROR_EXPANDING ends the refresh spinner; every other status leaves
						// the UI unchanged.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No-op
			} else if ("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR".equals(action)) {
				// No-op
			}
		}
	}

	/**
	 * Reflects AudioService broadcasts in the controls; it acts only while this activity's
	 * playlist is the one loaded in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlaylistActive()) {
				// Ignore
				return;
			}

			if ("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, since Enum.valueOf rejects
				// anything else.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Playing stops the blink and forces the time visible, because the last blink
					// tick may have left it invisible.
					case Playing:
						updatePlayerViews();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Stopped resets the seek bar and the time to 0:00 and blanks the title unless
					// it currently shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null) && !statusText.equals((Radio117324.this.getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
					// Paused starts blinking the current-time text.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

				// Redraws every row so per-track state indicators follow the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					final int seekPos = intent.getIntExtra("com.mivorio.dev137436.app256721.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title shows
				// something other than no_track, the title is blanked instead of taking the new
				// text.
				if (text == null || text.length() == 0) {
					text = Radio117324.this.getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				Radio117324.this.setTrackTitleText(text);
			} else if ("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app256721.broadcast.ERROR".equals(action)) {
				// The error message takes the title slot and, through setTrackTitleText, also
				// becomes statusText.
				final String errMsg = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					Radio117324.this.setTrackTitleText(errMsg);
				}
			}

		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback state in the background,
	 * reading everything through its activity field, which must be set before execute. It returns
	 * a Boolean that tells whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio117324 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;

			// Nothing happens unless both the playlist and the bound cache service exist.
			if (activity.playlist != null && activity.audioCacheService != null) {

				// Queued downloads are started only while NetworkUtils reports wifi.
				final boolean allowDownload = NetworkUtils.isOnWifi();

				if (activity.audioService != null) {
					// When this playlist is not the service's, currentItem is AudioItem.empty(),
					// so no row is treated as the current track.
					final boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						// Checked on every iteration so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String trackUri = item.uri;
							final boolean trackIsCurrent = item.isSameAs(currentItem);
							// Only tracks the cache service knows about are reconciled.
							if (activity.audioCacheService.isReady(trackUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								// A cached flag whose file is gone is cleared; a DOWNLOADED record
								// without the flag gets the flag if the file exists, or is reset
								// to NONE if it does not.
								if (cacheItem.cached) {
									if (!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (activity.isCachedFilePresent(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(trackUri, true);
										} else {
											activity.audioCacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
								// Status is read from the record fetched above, before this pass's
								// own updates for the current track.
								final CacheItem.Status status = cacheItem.status;
								if (allowDownload && status == CacheItem.Status.QUEUED) {
									// Live streams and items that are not downloadable are never
									// queued for download here.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!isCurrent || !trackIsCurrent) {
										// No longer playing/streaming
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isCurrent && trackIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file-versus-flag reconciliation runs;
					// playback marks are left alone.
					final int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String trackUri = item.uri;
							if (activity.audioCacheService.isReady(trackUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.cached) {
									if (!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (activity.isCachedFilePresent(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(trackUri, true);
										} else {
											activity.audioCacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// no-op
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;

			// The list redraws only when the task was not cancelled, something changed and the
			// recycler view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * False for a null or empty name or when no cache service is bound; otherwise true only if the
	 * file exists at the cache service's path for that name.
	 */
	private boolean isCachedFilePresent(final String cacheFilename) {
		return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
				&& new File(audioCacheService.getFilePath(cacheFilename)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping its position. Example: the service playlist
	 * is at index 2 and its item equals the service's current item; the index is still 2 in
	 * newPlaylist. If the stored index is -1 or stale, the current item is looked up in
	 * newPlaylist first by identity and then by uri, and an index that is still invalid leaves
	 * newPlaylist's own index untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Compares with the playlist field; the receiver assigns that field to newPlaylist
				// first, so both names refer to the same object there.
				if (!servicePlaylist.isEquivalent(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// When the service holds an unrelated playlist, the service keeps its own
						// and nothing is handed over.
						return;
					}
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the adapter show the current track as playing,
				// paused or stopped.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service holds no playlist yet.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			final AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio117324_activity_title);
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
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Re-check permission
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						checkStoragePermissionAndSet(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always pushes this playlist into the service first, so it applies here
					// even when the service held another playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, Radio117324.this, audioService.getClass());
					// The track index is the playlist's current index, or 0 with no playlist.
					intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio117324.this, audioService.getClass()));
				}
				return;
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio117324.this, audioService.getClass()));
				}
				return;
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist the service moves; otherwise only the
				// local cursor moves and the list redraws, with no playback started.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio117324.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio117324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, Radio117324.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio117324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle flips between SEQUENTIAL and SHUFFLE, and every other mode is treated as
				// shuffle on.
				if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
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
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int trackId = item.getItemId();
		if (trackId != -1) {
			Intent intent = null;

			switch (item.getGroupId()) {
				// Stashes the row's item and opens the progress dialog, whose onPrepareDialog
				// starts the metadata fetch.
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Groups 1 to 3 share one path: with WRITE_SETTINGS the storage check runs at
				// once; without it a rationale dialog leads to the system settings screen and back
				// through onActivityResult(50).
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(1, trackId);
						} else {
							requestWriteSettingsPermission(1, trackId);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(2, trackId);
						} else {
							requestWriteSettingsPermission(2, trackId);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(3, trackId);
						} else {
							requestWriteSettingsPermission(3, trackId);
						}
					}
					break;

				// An item with no usable title or uri shares the generic listening_to text built
				// from the app name.
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							audioItem = playlist.getItem(trackId);
							if (audioItem != null) {
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getName(Radio117324.this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Radio117324.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio117324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				default:
					// Groups 11 to 19 are handled below, any other group goes to the superclass,
					// and logEvent marks the actions that play or download.
					boolean logEvent = false;
					switch (item.getGroupId()) {
						// Download then autoplay: the play intent is wrapped in a PendingIntent
						// that the cache service receives to fire later, together with a second
						// PendingIntent that reloads this playlist file. Each takes a fresh
						// request code from PendingIdGenerator, because with flags 0 an equal
						// existing PendingIntent would be returned with its old extras.
						case 11:
							if (playlist != null) {
								audioItem = playlist.getItem(trackId);
								if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									final int intentRequestCode = PendingIdGenerator.next();
									final Playlist oldPlaylist = playlist;
									final String title = audioItem.title;
									intent = new Intent("com.mivorio.dev137436.app256721.audio.action.PLAY", null, Radio117324.this, AudioService.class);
									intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", trackId);
									intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
									if (oldPlaylist != null) {
										intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_ID", oldPlaylist.id);
									}
									intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_MANAGER_PREFIX", Radio117324_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										intent.putExtra("com.mivorio.dev137436.app256721.extra.TITLE", title);
									}
									final Intent loadIntent = Radio117324_PlaylistManager.createLoadIntent(Radio117324.this, "Radio117324_playlist.json");
									intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio117324.this, PendingIdGenerator.next(), loadIntent, 0));
									final PendingIntent pendingIntent = PendingIntent.getService(Radio117324.this, intentRequestCode, intent, 0);
									if (pendingIntent != null) {
										if (audioCacheService != null) {
											// With the cache service bound the call is direct;
											// otherwise the service is started with a DOWNLOAD
											// intent that carries the same PendingIntent.
											audioCacheService.download(audioItem.uri, false, true, pendingIntent);
										} else {
											intent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(intent);
										}
										logEvent = true;
									} else {
										Toast.makeText(Radio117324.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;

						// Plain download without autoplay, through the bound service or a started
						// one.
						case 12:
							if (playlist != null) {
								audioItem = playlist.getItem(trackId);
								if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.uri);
									} else {
										intent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev137436.app256721.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
							break;

						// Cancelling a download needs the bound cache service; without it nothing
						// happens.
						case 13:
							if (playlist != null && audioCacheService != null) {
								audioItem = playlist.getItem(trackId);
								if (audioItem != null) {
									audioCacheService.cancelDownload(audioItem.uri);
								}
							}
							break;

						case 14:
						case 15:
							playTrack(trackId);
							logEvent = true;
							break;

						// Pause and stop act only when the chosen row is the service's current
						// track on this playlist.
						case 16:
							if (audioService != null && playlist != null) {
								boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);
								if (isCurrentTrack) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getPauseAction(), null, Radio117324.this, audioService.getClass());
									startService(intent);
								}
							}
							break;

						case 17:
							if (audioService != null && playlist != null) {
								boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);
								if (isCurrentTrack) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getStopAction(), null, Radio117324.this, audioService.getClass());
									startService(intent);
								}
							}
							break;

						// Resets the row's saved progress to 0; if the row is the track now
						// playing, playback is stopped first.
						case 18:
							if (audioService != null && playlist != null) {
								boolean changed = false;
								if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									audioService.stopPlayback();
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getItemUri(trackId), 0);
									}
									changed = true;
								} else if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemUri(trackId), 0);
									changed = true;
								}
								if (changed) {
									final RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;

						// Deletes the cached file, through the bound service or a started DELETE
						// intent.
						case 19:
							if (playlist != null) {
								audioItem = playlist.getItem(trackId);
								if (audioItem != null) {
									if (audioCacheService != null) {
										audioCacheService.deleteFile(audioItem.uri);
									} else {
										intent = new Intent("com.mivorio.dev137436.app256721.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev137436.app256721.extra.FROM_URI", audioItem.uri);
										startService(intent);
									}
								}
							}
							break;

						default:
							return super.onContextItemSelected(item);
					}

					if (logEvent) {
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(Radio117324.this);

		setToolbarTitle(R.string.Radio117324_activity_title);

		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id given in its own
			// layout.
			placeholder.setInflatedId(View.NO_ID);
			View layout = placeholder.inflate();
			if (layout == null) {
				placeholder.setVisibility(View.GONE);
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

		boolean needTrackInfo;

		if (savedInstanceState != null) {
			needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time counts as needing track info, which changes the max
			// age used for loading below.
			if (pendingTrackItem != null) {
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
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves -1, so no track autoplays.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A manager load already in progress, for instance from before recreation, is left to
		// finish and report through the receiver.
		if (!Radio117324_PlaylistManager.isLoading(Radio117324.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio117324_track_types, R.array.Radio117324_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;	// Show 'refresh' action
				// The max age is 86400000 ms, that is 24 * 60 * 60 * 1000, or one day; 0 is passed
				// instead while the track info dialog is showing or pending.
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the adapter can be filled at once.
				Playlist.Expander builder = new Playlist.Expander(this);
				builder.path = "Radio117324/radio_playlist_2";
				builder = builder.fromResources(this, R.array.Radio117324_track_files, R.array.Radio117324_track_titles, R.array.Radio117324_track_descriptions, R.array.Radio117324_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			// On a recreation the flags come from the bundle; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio117324_track_types, R.array.Radio117324_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio117324_PlaylistManager.isExpanding(Radio117324.this)) {
				startRefreshAnimation();	// Playlist expansion in progress, show progress wheel
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(Radio117324.this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog pdlg = new ProgressDialog(this);
				dialog = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				// Cancelling aborts the fetch, clears the pending item and removes dialog 3, so
				// the next showDialog(3) builds and prepares it again; nothing happens when no
				// task is running.
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio117324.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAlwaysShown) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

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
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio117324.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so updateAdapter can restore it after the
				// expanded playlist arrives.
				saveScrollPosition();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share text prefers the service's now-playing title plus the current item's shareable
			// uri, then the local current item, then the generic app-name text.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getName(Radio117324.this, appNameResId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and the playlist cursor while the activity is still intact.
		saveScrollPosition();
		retainingInstance = false;

	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring trackInfoScrollY
						// saved across recreation.
						final ScrollView scroll = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use Fetcher unless their uri equals lastBadHtml, in which case empty
			// info is shown at once; assets use AssetInfoTask on a descriptor from the asset
			// folder; any other item uses ShoutcastInfoTask.
			final AudioItem pendingItem = pendingTrackItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (differsFromLastHtml(pendingItem.uri)) {
						pendingTrackItem = pendingItem;
						final Radio117324FetchListener callback = new Radio117324FetchListener(this, pendingItem);
						final Fetcher shoutcastInfoTask = new Fetcher(callback);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[]{
								pendingItem.uri
						});
					} else {
						showTrackInfo(pendingItem, FetchResult.empty());
					}
				} else {
					pendingTrackItem = pendingItem;
					final Radio117324TrackInfoListener callback = new Radio117324TrackInfoListener(this, pendingItem);
					if (pendingItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = pendingItem.uri;
							String folder = playlist.folder;
							// Example: folder "x" and uri "a.mp3" give "x/a.mp3"; a null or empty
							// folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio117324ShowUntaggedTrackInfo(this, pendingItem));
							}
						}
					} else {
						final ShoutcastInfoTask remoteInfoTask = new ShoutcastInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { pendingItem.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Radio117324TrackInfoUnavailable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			LoadStatus status = Radio117324_PlaylistManager.getStatus(Radio117324.this);
			if (status == LoadStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(24 * 60 * 60L * 1000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app256721.audio.action.START", null, Radio117324.this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app256721.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; state arrives later in
			// onServiceConnected.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app256721.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Before the service connects this does nothing, because audioService is still null.
		updatePlayerViews();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio117324_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner and clears any deferred request.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Syncs title, time, progress updates and play/pause buttons with the service, but only while
	 * this playlist is active.
	 */
	private void updatePlayerViews() {
		if (audioService != null) {
			if (isPlaylistActive()) {
				if (audioService.hasTrack()) {
					// The title is refreshed only when the cached view is null, which onStop and
					// playTrack arrange in order to force a refresh.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int curPosition = audioService.getPosition();
					setCurrentTimeText((curPosition != -1) ? TimeFormatter.format(curPosition) : "0:00");
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							// Any pending updater is removed first, so the one-second loop never
							// runs twice at once.
							currentTimeView.postDelayed(progressUpdater, 1000L);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}

		}
	}

	/**
	 * Moves the cursor and, when the adapter has that row and the service exists, sends a play
	 * intent for the index. If the service is not bound, the same intent is used to bind again and
	 * the view refresh waits for the connection.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app256721.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerViews();
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, unlike getPreferences, which
	 * holds the scroll position privately for this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The manager uses maxAge to decide whether the saved file is recent enough and answers with a
	 * LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.LOAD", null, this, Radio117324_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio117324_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the shared playlist with the expansion settings, passes the resource array ids to the
	 * manager and asks it to save after expanding; the spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio117324_PlaylistManager.class);
		Playlist.Expander builder = new Playlist.Expander(this);
		builder.path = "Radio117324/radio_playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio117324_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117324_track_files);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117324_track_titles);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117324_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117324_track_types);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio117324_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates or updates the adapter, restores the scroll position, then handles autoplay. An
	 * explicit track wins over autoPlayPending, and either one plays only when the service is
	 * stopped or paused on a different playlist. autoPlayTrack is consumed even when nothing
	 * plays.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Radio117324.this, Radio117324.this, playlist, R.layout.audio_list_row_radio117324));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean onCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !onCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean onCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !onCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}

	}

	/**
	 * Stores the first fully visible row, falling back to 0 when none is, along with the playlist
	 * state and current index; commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	}

	/**
	 * Falls back from the saved preference to the playlist's mode, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.PlayMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlayMode playMode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;

		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	/**
	 * Defaults to OFF; the stored string must be a RepeatMode name for valueOf to accept it.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The playlist travels to the manager through the static shared slot rather than the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app256721.Radio117324.PlaylistManager.action.SAVE",
				null,
				this,
				Radio117324_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app256721.PlaylistManager.extra.FILENAME", "Radio117324_playlist.json");
		Radio117324_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio117324.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up lazily, because onStop drops the cached references and the controls come
	 * from an inflated stub.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found yet.
	 */
	private void setTrackTitleText(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Pause shows only while playing on this active playlist; in every other case play shows. The
	 * stop button is not touched.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean active = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Example: with textColor -1 and a resolvable toolbar theme, primaryColor becomes the theme's
	 * text color; if the theme attribute resolves to 0, primaryColor keeps its earlier value. The
	 * secondary color is derived from the primary through the theme.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			final int themeResId = ThemeUtils.resolveThemeAttribute(Radio117324.this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(Radio117324.this, themeResId));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;

		final int themeResId = ThemeUtils.resolveThemeAttribute(Radio117324.this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(Radio117324.this, themeResId), primaryColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then the
	 * uri is appended if shareable, then the whole is wrapped in listening_to. With no title the
	 * uri alone is used, and with neither the result is "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String someArtist = item.artist;
				String someAlbum = item.album;
				String someYear = item.year;
				boolean haveAnyData = false;
				boolean haveArtist = (someArtist != null && someArtist.length() > 0);
				haveAnyData |= haveArtist;
				boolean haveAlbum = (someAlbum != null && someAlbum.length() > 0);
				haveAnyData |= haveAlbum;
				boolean haveYear = (someYear != null && someYear.length() > 0);
				haveAnyData |= haveYear;
				if (haveAnyData) {
					nowPlayingText = title + " (";
					if (haveArtist) {
						nowPlayingText += someArtist;
						if (haveAlbum) {
							nowPlayingText += ", ";
							nowPlayingText += someAlbum;
							if (haveYear) {
								nowPlayingText += ", ";
								nowPlayingText += someYear;
							}
						} else if (haveYear) {
							nowPlayingText += ", ";
							nowPlayingText += someYear;
						}
					} else if (haveAlbum) {
						nowPlayingText += someAlbum;
						if (haveYear) {
							nowPlayingText += ", ";
							nowPlayingText += someYear;
						}
					} else if (haveYear) {
						nowPlayingText += someYear;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (item.hasShareableUri()) {
					nowPlayingText += (nowPlayingText.length() > 0) ? " " : "";
					nowPlayingText += item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * Applies the mode to the service, the playlist and the preferences; menu paths pass null so
	 * no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	/**
	 * Also changes the service's own playlist object, so a shuffle change takes effect even when
	 * that playlist is not ours.
	 */
	private void setShuffleMode(Playlist.PlayMode shuffleMode, String announcement) {
		if (playlist != null) {
			playlist.playMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Records the pending request and, without storage permission, shows a rationale dialog or
	 * asks at once, with the result arriving in onRequestPermissionsResult under the same code.
	 * With permission already granted the sound is set immediately and the pending pair cleared.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio117324.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(rationale, listener, cancelListener);
			} else {
				// Can go ahead and ask now.
				ActivityCompat.requestPermissions(Radio117324.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		switch (requestCode) {
			case 1:
				setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Positive opens the system write-settings page for this package, returning through
	 * onActivityResult with code 50; negative or cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app256721"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);

	}

	/**
	 * Rejects the request when storage is not mounted, there is no playlist, the index is invalid,
	 * the item is a live stream, or a ringtone is asked for on a device without telephony;
	 * otherwise SetRingtoneService receives the item, the folder and the type.
	 */
	private void setAsRingtone(int pendingId, int type) {
		final boolean available = isExternalStorageMounted();
		if (!available) {
			Toast toast = Toast.makeText(Radio117324.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		final Playlist oldPlaylist = playlist;
		if (oldPlaylist == null) {
			Toast toast = Toast.makeText(Radio117324.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		AudioItem audioItem = null;
		if (oldPlaylist.isValidIndex(pendingId)) {
			audioItem = oldPlaylist.getItem(pendingId);
		}
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast toast = Toast.makeText(Radio117324.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
				toast.show();
			} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast toast = Toast.makeText(Radio117324.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
				toast.show();
			} else {
				Intent intent = new Intent(Radio117324.this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.AUDIO_FOLDER", oldPlaylist.folder);
				intent.putExtra("com.mivorio.dev137436.app256721.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		} else {
			Toast toast = Toast.makeText(Radio117324.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; every caller in this
	 * class passes one of them.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no telephony.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) Radio117324.this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M no runtime grant exists for this, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio117324.this);
		} else {
			return true;
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A null uri gives false, so a live stream without a uri shows empty info instead of fetching.
	 */
	private boolean differsFromLastHtml(String pageUri) {
		return pageUri != null && !pageUri.equals(lastBadHtml);
	}

	/**
	 * Clears the task state at once, then posts the dialog work to the handler. Listener numbers
	 * appear only for a non-empty result, which is compared by identity with FetchResult.empty();
	 * artist, album and year are always blanked.
	 */
	void showTrackInfo(final AudioItem audioItem, final FetchResult shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastInfoText = "";
					if (shoutcastInfo != null && shoutcastInfo != FetchResult.empty()) {
						final String lineSep = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Any nonzero status is shown as online, and 0 as offline.
						int statusId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcastInfoText = getString(statusId) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep;
						shoutcastInfoText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(audioItem.uri);
				}
			});
		}

	}

	/**
	 * Without a refresh item yet, the request is deferred through progressWhenReady until
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * On connect, takes the service from the binder's reference, refreshes the controls and
	 * resumes blinking if paused. It then shares one playlist object with the service, adopting
	 * the service's non-empty matching playlist or handing ours over when the service has none,
	 * and finally runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerViews();
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
						if (playlist.matches(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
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
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file and merges this screen's own cache file into it; a disconnect
	 * clears the bound flag and loadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio117324_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time every 1000 ms and reposts itself only while the service is
	 * playing; a position of -1 shows 0:00. onStop and updatePlayerViews remove it through
	 * currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
			} else if (seekBar != null) {
				final int curPosition = audioService.getPosition();
				if (curPosition != -1) {
					seekBar.setProgress(curPosition);
					setCurrentTimeText(TimeFormatter.format(curPosition));
				} else {
					seekBar.setProgress(curPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				final int curPosition = audioService.getPosition();
				if (curPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(curPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

}
