/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService and AudioCacheService to play it. onCreate builds
 * currentPlaylist straight from resource arrays, or, for an expandable playlist, asks the playlist
 * manager service to load or expand a saved copy, which comes back through PlaylistManagerReceiver
 * and the manager's shared playlist slot. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the expandable playlist, unbinds the services and
 * unregisters the receivers. Playback broadcasts update the seek bar, title and buttons only while
 * the service plays the same playlist as currentPlaylist. Shuffle and repeat modes are kept in
 * SharedPreferences and take priority over the modes stored on the playlist or the service.
 */
package com.ixlerel.dev354025.app687698;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.SubMenu;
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
 * Acts as the click listener for the control buttons, as the adapter's row-tap listener through
 * onTrackSelected, and as its context-menu builder through onCreateContextMenu.
 */
public class Audioplayer_1587436571_f8af4fb042 extends AndromoActivity

	implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentNavHelper parentChecker = new AndromoActivity.ParentNavHelper();
	private static boolean autoStartEnabled = true;
	/**
	 * Set only in onToolbarSwatchReady, when the swatch supplies a color other than -1, and then
	 * used as the background of the music controls bar.
	 */
	private int toolbarColor;

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// The base activity uses this resource array of class names to work out which screens
		// count as parents.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The track info dialog's text fields. setTrackInfoFields fills them and onPrepareDialog reads
	 * them, and they go through the saved instance state so an open dialog can be refilled after
	 * recreation. setTrackInfoFields sets artist, album and year to empty strings, which hides
	 * those sections unless restored values say otherwise.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Mirrors the text last passed to setTrackTitle. Several handlers compare it with
	 * R.string.no_track to decide whether a title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most controls do nothing while it is
	 * null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheControl cacheControl;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * The playlist shown in the list. It is replaced by the service's instance when both hold the
	 * same playlist, and by the manager's shared playlist after a load or expand broadcast.
	 */
	private Playlist currentPlaylist;
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference is read first. getSavedRepeatMode falls back to OFF when nothing is
		// stored, so it returns null only when no preferences object is available, and only then
		// are the playlist, the service and finally OFF consulted.
		Playlist.RepeatMode mode = getSavedRepeatMode();

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Works like getRepeatMode, with SEQUENTIAL as the default. A stored value is used even
		// while the playlist or the service holds a different mode.
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Starts as STREAM and is overwritten in each onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart and to true in onServiceConnected. onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;

	private SharedPreferences getPreferences() {
		// This private file holds REPEAT_MODE and PLAYLIST_MODE. saveScrollPosition instead uses
		// Activity.getPreferences(int), which is a separate file named after the activity class.
		return (getSharedPreferences("com.ixlerel.dev354025.app687698.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences();

		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a name that is not a RepeatMode
			// constant. setRepeatMode writes the value with name(), so stored values round-trip.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return (mode);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences();

		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same round-trip rule as the repeat mode: setShuffleMode stores ShuffleMode.name()
			// under PLAYLIST_MODE.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return (mode);
	}

	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. It is saved in
	 * onSaveInstanceState, reset to 0 whenever new info is shown, and applied through a posted
	 * scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private static String getAnalyticsEventName() {
		// Lower-cases "Audio" and appends the suffix, giving "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Flipped by the blink runnable on each tick. Its current value decides the visibility that
	 * tick applies, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound to the thread that constructs the activity, so runnables posted from track info
	 * callbacks run on that thread, where dialogs may be shown.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The item whose track info is being fetched. It is saved as a parcelable so a recreated
	 * activity knows a lookup was in progress, and it is cleared when the info is shown, the
	 * lookup is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * A URL compared by lastBadHtmlDiffers. When a live stream's uri equals it, onPrepareDialog
	 * skips StreamInfoTask and shows the dialog with empty metadata. It is kept across recreation
	 * through LAST_BAD7_HTML.
	 */
	volatile String lastBadHtml;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service instance, and audioService is null-checked below
			// before each use.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;

			// Syncs the seek bar, buttons and title with whatever the service is doing right after
			// binding.
			updateSeekBar();

			// A paused service on this playlist restarts the blinking time label, so the paused
			// state stays visible after the activity reconnects.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// Reconciles the two playlists. An empty service is handed currentPlaylist. If the
			// service already holds the same playlist, the activity adopts the service's instance
			// so its current index and state match what plays, and passes it to the adapter. A
			// service holding a different playlist is left alone.
			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist playlist = audioService.getPlaylist();
				if ((playlist == null) || (playlist.size() == 0)) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (currentPlaylist.isSamePlaylist(playlist)) {
					currentPlaylist = playlist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// A pending auto-play index from the launch intent is consumed exactly once here.
				// For example, AutoPlayTrack 2 plays index 2 and then resets the field to -1.
				// Otherwise a pending refresh plays index 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				} else if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
			// now fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// serviceBinding is left as it is, and onStop unbinds when either flag is set.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;
			// Once bound, the cache service is given its working file and then asked to preload
			// this activity's cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Audioplayer_1587436571_f8af4fb042_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheControl = null;
		}

	};

	// toggles the current time display while playback is paused
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			// currentTimeView stays null until setCurrentTime first looks it up, so early ticks do
			// nothing.
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the "listening to" text. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", with " " and the URL appended when item.isWebLink() holds.
	 * Without a title the URL alone is used, and with neither an empty string is formatted.
	 */
	private String getTrackLabel(AudioItem item) {
		// label stays empty when item is null or has neither a title nor a uri, but the empty
		// string is still formatted into R.string.listening_to.
		String label = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parentheses are added only when at least one of artist, album or year is
				// present, and the parts are joined with ", " in that order. For example, album
				// "B" and year "2000" without an artist give "Song (B, 2000)".
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				label = title;

				// For web links the uri follows the label after one space. Without a title the uri
				// is used alone, and no web-link check applies.
				if (item.isWebLink()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					label = item.uri;
				}
			}
		}

		return (this.getString(R.string.listening_to, label));
	}

	/**
	 * Codes 1 to 3 serve both as permission request codes and as the selector of the ringtone
	 * type. Code 50 marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These two fields carry a ringtone request across the write-settings screen and the
	 * permission prompts. -1 means nothing is pending, and every accept, decline or cancel path
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After the write-settings screen returns, the permission is checked again. If it is now
		// granted, the stored request continues to the storage-permission step. Otherwise it is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermissionForRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * position is the list position from the context menu. It is stored so that the permission
	 * callbacks can resume with it.
	 */
	private void checkStoragePermissionForRingtone(int requestCode, int position) {
		// Both values are stored before any prompt appears, because the dialog listeners and
		// onRequestPermissionsResult read the fields and not these parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		// There are three paths. If permission is missing and a rationale is due, an explanation
		// dialog appears first. If permission is missing and no rationale is due, the system
		// prompt appears at once and its result reaches onRequestPermissionsResult with the same
		// requestCode. If permission is already granted, the ringtone is set immediately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is read because this listener runs later. By
										// then the request may have been reset to -1 by another
										// path.
										ActivityCompat
												.requestPermissions(Audioplayer_1587436571_f8af4fb042.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps the request code to the RingtoneManager type: 1 is a ringtone, 2 a notification
			// sound and 3 an alarm sound. Any other code sets nothing.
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
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array counts as a denial, and nothing is set.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Codes this activity does not own go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including ones passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here so that the receivers registered in onStart and unregistered in onStop all
        // use the same manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1587436571_f8af4fb042_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(View.NO_ID) makes the inflated controls keep the id set in their own
			// layout file, and the lookups below depend on that.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility repeatedly.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		View prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		View nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		View repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// recyclerview
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// using a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once from ThemeResolver.getDefaultSourceId. It is later passed to
		// ThemeResolver.getSourceName for the share fallback text.
		if (sourceId == -1) {
			sourceId = ThemeResolver.getDefaultSourceId(this);
		}

		// Set when a pending track-info item was saved. It then forces the stored-playlist load to
		// use a maximum age of 0 rather than one day.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			AudioItem item = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (item != null) {
				restoringTrackInfo = true;
			}
			pendingTrackInfoItem = item;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			// The default 0 puts the restored dialog at its top when no offset was saved, as
			// happens when the dialog was not showing.
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// restore status text
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The saved status is applied at once, so the title shows before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play. A value of 0 or more is played once, by onServiceConnected or
			// refreshTrackList, whichever first sees the bound service.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistRefresh = false;

		// initialize playlist
		boolean isLoadingOrExpanding = Audioplayer_1587436571_f8af4fb042_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			// Whether the playlist can be expanded is decided from the track types and track files
			// arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1587436571_f8af4fb042_track_types,
					R.array.Audioplayer_1587436571_f8af4fb042_track_files);

			// expandable playlists are loaded from the saved copy
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a stored copy up to one day old. While track info is
				// shown or being restored, the request carries 0 as the maximum age instead.
				long maxStaleStoredPlaylist = MAX_STALE_STORED_PLAYLIST;
				if (showingTrackInfo || restoringTrackInfo) {
					maxStaleStoredPlaylist = 0;
				}
				loadPlaylist(maxStaleStoredPlaylist);
			} else {

				// A non-expandable playlist is built at once from the four resource arrays and
				// shown through refreshTrackList, with no broadcast round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audioplayer_1587436571_f8af4fb042/playlist_1";
				builder = builder.withResources(this,
						R.array.Audioplayer_1587436571_f8af4fb042_track_files,
						R.array.Audioplayer_1587436571_f8af4fb042_track_titles,
						R.array.Audioplayer_1587436571_f8af4fb042_track_descriptions,
						R.array.Audioplayer_1587436571_f8af4fb042_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				currentPlaylist = builder.build();

				refreshTrackList();
			}
		} else {
			// On a fresh start while the manager is busy, only the flags are worked out. A
			// restored launch keeps the flags it saved.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1587436571_f8af4fb042_track_types,
						R.array.Audioplayer_1587436571_f8af4fb042_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu has not been created yet, startRefreshAnimation only sets
			// startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
			if (Audioplayer_1587436571_f8af4fb042_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation time in lastRotation.
			lastRotation = display.getRotation();
		}
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Repeats the content ad load when the base class reports a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Ids for the activity's managed dialogs: 2 is the finished track info dialog and 3 the
	 * progress dialog shown while info is fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_TASK_DIALOG = 3;
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * One file name serves save, load and expand requests, and the reload intent given to the
	 * service on download and play.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1587436571_f8af4fb042_playlist.json";
	/**
	 * The maximum age of a stored playlist copy in normal loads: one day in milliseconds.
	 */
	private static final long MAX_STALE_STORED_PLAYLIST = DateUtils.DAY_IN_MILLIS;

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

		// The task and pending item are cleared on the calling thread. The dialog swap is posted
		// to mainHandler, so it runs on the handler's thread whatever thread calls this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					// The order matters. The progress dialog goes first, then the fields and flag
					// are set, because showDialog calls onPrepareDialog, which fills views only
					// when showingTrackInfo is true and reads the fields just set.
					removeDialog(TRACK_INFO_TASK_DIALOG);
					setTrackInfoFields(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					lastBadHtmlDiffers(item.uri);
				}

			});
		}
	}

	private void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
		String status;

		// Metadata is compared by identity with the StreamMetadata.empty() instance. With real
		// metadata the title gains the server title after a blank line, so "Radio" with server
		// title "Hits" becomes "Radio", an empty line, then "Hits".
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = (metadata.getServerTitle().length() > 0) ? (item.title + newLine + newLine + metadata.getServerTitle()) : item.title;
			// The status text is online or offline depending on whether status is non-zero,
			// followed on separate lines by listener counts, peak, maximum and bitrate.
			status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		// The status goes into the shoutcast section. An empty string, as for non-stream items,
		// hides that section.
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
    protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK or cancel stops the dialog from being refilled or
					// reopened after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		case TRACK_INFO_TASK_DIALOG:
			ProgressDialog infoDialog = new ProgressDialog(this);
			dialog = infoDialog;
			infoDialog.setMessage(this.getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog interrupts the running lookup. removeDialog
					// drops the cached dialog, so the next showDialog builds a new one and starts
					// a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(TRACK_INFO_TASK_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			// The same pattern repeats for each of the five sections: heading, divider and text
			// are shown when the value is non-empty and set to GONE otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {

					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						// A missing or empty title shows the placeholder string instead of blank
						// text.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description text has been laid
						// out. An earlier scrollTo could be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
			break;
		case TRACK_INFO_TASK_DIALOG:
			// onPrepareDialog runs on every showDialog, so each time the progress dialog is shown
			// a new lookup starts for the pending item.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// Live streams are probed for stream metadata unless their uri matches
				// lastBadHtml. In that case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (lastBadHtmlDiffers(item.uri)) {
						pendingTrackInfoItem = item;

						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public void setInfo(Object info) {
								showTrackInfo(item, (StreamMetadata)info);
							}

						};

						// this is thought to be a live stream -- check it first for any metadata
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// For other items the listener ignores the info it is given, so the dialog
					// always opens with empty metadata once the task reports back.
					pendingTrackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void setInfo(Object info) {
							showTrackInfo(item, StreamMetadata.empty());
						}

					};

					// Assets are opened relative to the playlist folder. For example, folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						String url = item.uri;

						String folder = currentPlaylist.folder;
						if ((folder != null) && (!"".equals(folder))) {
							url = folder + "/" + url;
						}
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						AssetManager assets = getAssets();
						AssetFileDescriptor afd;
						try {
							afd = assets.openFd(url);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(TRACK_INFO_TASK_DIALOG);
										showTrackInfo(item, StreamMetadata.empty());
									}

								});
							}
						}
					} else {
						// look up the track to see if we have any info available
						NetworkInfoTask task = new NetworkInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// If no item was pending, for example after a restore without one, the progress
				// dialog is removed and an error toast appears.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(TRACK_INFO_TASK_DIALOG);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}

					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {

		// onCreateContextMenu adds each entry with the action as its group id and the list
		// position as its item id.
		int groupId = item.getGroupId();
		int position = item.getItemId();

		// RecyclerView.NO_POSITION is -1, so a missing position goes to the base class.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		Intent serviceIntent = null;
		boolean logEvent = false;
		switch (groupId) {
		// Groups 1 to 3 follow the same flow. When system settings are writable, the request goes
		// straight to the storage-permission step. Otherwise the write-settings dialog comes first
		// and the request resumes in onActivityResult.
		case 1:
			// ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionForRingtone(REQUEST_RINGTONE, position);
				} else {
					requestWriteSettingsForRingtone(REQUEST_RINGTONE, position);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionForRingtone(REQUEST_NOTIFICATION, position);
				} else {
					requestWriteSettingsForRingtone(REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionForRingtone(REQUEST_ALARM, position);
				} else {
					requestWriteSettingsForRingtone(REQUEST_ALARM, position);
				}
			}
			break;
		case 4:
			// share
			if (shareEnabled) {
				// Shares the row's label through a plain-text ACTION_SEND. Missing items or a
				// missing playlist show a toast instead.
				AudioItem file = null;

				if (currentPlaylist != null) {
					file = currentPlaylist.getItem(position);
					if (file != null) {
						String shareText = getTrackLabel(file);
						if (shareText.length() == 0) {
							shareText = this.getString(R.string.listening_to, ThemeResolver.getSourceName(this, sourceId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			// track info
			if (currentPlaylist != null) {
				AudioItem file = currentPlaylist.getItem(position);
				if (file != null) {
					pendingTrackInfoItem = file;
					showDialog(TRACK_INFO_TASK_DIALOG);
				}
			}
			break;
		case 11:
			// download and play
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(position);
				if ((track != null) && track.isCacheable() && (!track.type.isLiveStream())) {
					int requestCode = RequestCodeGenerator.next();
					Playlist playlist = currentPlaylist;
					String trackName = track.title;

					Intent startPlayingIntent = new Intent("com.ixlerel.dev354025.app687698.audio.action.PLAY", null, this,
							AudioService.class);
					startPlayingIntent.putExtra("com.ixlerel.dev354025.app687698.extra.TRACK_INDEX", position);
					// Player type 0 is the value this activity passes in every play or start
					// intent it builds.
					startPlayingIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						startPlayingIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYLIST_ID", playlist.playlistId);
					}
					startPlayingIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1587436571_f8af4fb042_PlaylistManager.getPrefix());
					if ((trackName != null) && !trackName.isEmpty()) {
						startPlayingIntent.putExtra("com.ixlerel.dev354025.app687698.extra.TITLE", trackName);
					}

					// The inner PendingIntent lets the service reload the saved playlist file. A
					// fresh RequestCodeGenerator request code keeps it from matching an earlier
					// PendingIntent with an equal intent, whose extras flags 0 would keep.
					Intent requestPlaylistIntent = Audioplayer_1587436571_f8af4fb042_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
					startPlayingIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), requestPlaylistIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startPlayingIntent, 0);

					if (pendingIntent != null) {
						// A bound cache service takes the request directly. Otherwise
						// AudioCacheService is started with a DOWNLOAD action carrying the uri,
						// autoplay true and the PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(track.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev354025.app687698.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(downloadIntent);
						}

						logEvent = true;
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// download
			if (currentPlaylist != null) {
				AudioItem file = currentPlaylist.getItem(position);
				if ((file != null) && file.isCacheable() && (!file.type.isLiveStream())) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.ixlerel.dev354025.app687698.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", file.uri);
						downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", false);

						serviceIntent = downloadIntent;
					} else {
						audioCacheService.queueDownload(file.uri);
					}
				}
			}
			break;
		case 13:
			// cancel download
			if ((currentPlaylist != null) && (audioCacheService != null)) {
				AudioItem file = currentPlaylist.getItem(position);
				if (file != null) {
					audioCacheService.cancelDownload(file.uri);
				}
			}
			break;
		// Both groups play the row at position.
		case 14:
		case 15:
			// play
			playTrackAt(position);
			logEvent = true;
			break;
		case 16:
			// pause
			if ((audioService != null) && (currentPlaylist != null)) {
				// Pause, stop and rewind only act on the service when it plays a matching playlist
				// and the chosen row is the current track.
				boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);

				if (isCurrentTrack) {
					// Before pausing, the service's start position is reset and auto-resume is
					// turned off, the same reset as for stop.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
				}
			}
			break;
		case 17:
			// stop
			if ((audioService != null) && (currentPlaylist != null)) {
				boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
				}
			}
			break;
		case 18:
			// rewind
			if ((audioService != null) && (currentPlaylist != null)) {
				boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
				// Rewind seeks to 0 only for the current track on this playlist. In both branches
				// the cache item's limit for the track key is reset to 0 when the cache service is
				// bound, and the list is redrawn only if something changed.
				boolean playlistModified = false;

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemLimit(currentPlaylist.getTrackKey(position), 0);
					}
					playlistModified = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemLimit(currentPlaylist.getTrackKey(position), 0);
					playlistModified = true;
				}

				if (playlistModified) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete
			if (currentPlaylist != null) {
				AudioItem file = currentPlaylist.getItem(position);
				if (file != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.ixlerel.dev354025.app687698.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", file.uri);

						serviceIntent = deleteIntent;
					} else {
						audioCacheService.deleteCachedFile(file.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Cases 12 and 19 set serviceIntent when the cache service is unbound; pause and stop
		// (16, 17) set it to the bound audio service's action.
		if (serviceIntent != null) {
			startService(serviceIntent);
		}

		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		// Every known group reports the item as handled, even when a guard stopped any action.
		return (true);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands currentPlaylist to the service and starts the playlist's current index, or 0
		// when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev354025.app687698.extra.TRACK_INDEX",
						(currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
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
			// When the service plays this playlist, prev and next are sent to it. Otherwise only
			// the playlist's own cursor moves and the list is redrawn, and nothing plays.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.PlaylistTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, with a toast naming the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. For example, a tap while
			// in ONE_TRACK selects ALL_TRACKS.
			switch (getRepeatMode()) {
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

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop. Every
	 * broadcast is ignored unless the service is playing currentPlaylist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev354025.app687698.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);

				// The STATE extra carries the name of an AudioService.PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
				// Playing refreshes the seek bar, which also schedules progressUpdater, shows the
				// pause button and stops the blinking.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					showCurrentTimeAndStopBlink();
					break;
				// Stopped resets the bar and time. The title is cleared unless it already shows
				// the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					showCurrentTimeAndStopBlink();
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				// Preparing shows the service's now-playing text and the pause button, so the
				// track reads as started before audio begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTimeAndStopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Paused shows the play button and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}

				// The list is redrawn after every state broadcast so each row's play state follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev354025.app687698.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev354025.app687698.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlerel.dev354025.app687698.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. A stopped service blanks the text
				// unless the title already reads no-track, which matches the Stopped handling
				// above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.ixlerel.dev354025.app687698.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev354025.app687698.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Set in onCreateOptionsMenu when a refresh action is needed, and null before the menu exists
	 * or when the action was removed. While it is null, startRefreshAnimation only records that
	 * the animation is due.
	 */
	private MenuItem refreshMenuItem;

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService while the first connection is still pending.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;

				// BIND_AUTO_CREATE creates the service if it is not running. The START action and
				// player type 0 travel with the binding intent.
				Intent service = new Intent("com.ixlerel.dev354025.app687698.audio.action.START", null, this, AudioService.class);
				service.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);

				this.bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it to null, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev354025.app687698.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev354025.app687698.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev354025.app687698.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev354025.app687698.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev354025.app687698.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service has not connected yet, this shows the no-track state until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	private void startRefreshAnimation() {
		// The action view expands at once if the menu item exists. Otherwise the request is kept
		// in startProgressWhenReady, which is saved with the instance state.
		boolean startWhenReady = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startWhenReady = true;
		}

		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. After an expand the playlist is expanded
        // again, after a save it is reloaded with the one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
	        AdLoader.refresh();

			// refresh playlist automatically
	        PlaylistStatus playlistStatus = Audioplayer_1587436571_f8af4fb042_PlaylistManager.readStatus(this);
	        if (playlistStatus == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
	            loadPlaylist(MAX_STALE_STORED_PLAYLIST);
	        }
        }
    }

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.action.SAVE", null,
				this, Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The shared slot is filled before the SAVE request is sent, since the manager reads the
		// playlist from there rather than from the intent.
		Audioplayer_1587436571_f8af4fb042_PlaylistManager.setSharedPlaylist(currentPlaylist);
		startService(savePlaylistIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1587436571_f8af4fb042_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return ("Audio"); }

	@Override
    public void onStop() {
        super.onStop();

		// The save is skipped while the manager is already saving or expanding, so the two
		// operations do not overlap.
		if (playlistExpandable) {
			boolean savingOrExpanding = Audioplayer_1587436571_f8af4fb042_PlaylistManager.isSavingOrExpanding(this);

			if (!savingOrExpanding) {
				savePlaylist();
			}
		}

		// Cancelled with interruption. onPostExecute checks isCancelled and skips the list redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still waiting for onServiceConnected, or one whose service disconnected, is
		// released too. Both flags are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next setTrackTitle and updateSeekBar look the views up again.
		// While seekBar is null, progressUpdater stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
    }

	@Override
    public void onDestroy() {

		// Stops any running info lookup so its callback cannot show a dialog for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

        super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// signal that we are retaining the instance
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingInstance;

	@Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

		retainingInstance = false;
    }

	/**
	 * -1 means the source id has not been resolved yet. onCreate fills it once.
	 */
	int sourceId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private void saveScrollPosition() {
		int listIndex;

		if (layoutManager != null) {
			// The first fully visible row is stored. A NO_POSITION result, as for an empty list,
			// becomes 0. Playback state and current track are saved with it when a playlist
			// exists.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
		        	// commit writes synchronously, so the values are on disk before onPause
		        	// returns.
		        	editor.commit();
		        }
			}
		}
	}

	private void restoreScrollPosition() {
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing stored, the list scrolls to row 0.
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's adapter instance.
		boolean needsAdapter = (recyclerView.getAdapter() == null);
		if (needsAdapter) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_audioplayer_1587436571_f8af4fb042);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreScrollPosition();

		// Auto-play and pending-refresh handling needs both a playlist and a bound service.
		// Without the service these requests stay pending for onServiceConnected.
		if ((currentPlaylist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// An auto-play request only starts playback when the service is stopped, or
				// paused on another playlist. The request is consumed either way, so it never
				// fires later.
				if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentPlaylist))) {
					// play the requested track
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending refresh the method returns here, so pendingPlaylistRefresh
				// stays false.
				if (!pendingPlaylistRefresh) {
					return;
				}

				boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentPlaylist))) {
					// play first track
					playTrackAt(0);
				}
			}

			pendingPlaylistRefresh = false;
		}
	}

    private void expandPlaylist() {
		// initiate resource collection
		Intent expandPlaylistIntent = new Intent("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);

        // The shared playlist is seeded with only id, source, modes and owner. The track
        // resource ids travel as extras for the manager to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1587436571_f8af4fb042/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
		Audioplayer_1587436571_f8af4fb042_PlaylistManager.setSharedPlaylist(builder.build());

		// Track files, titles, descriptions and types travel as resource ids for the manager to
		// read.
		int resId = R.array.Audioplayer_1587436571_f8af4fb042_track_files;
		expandPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILES_RES_ID", resId);
		resId = R.array.Audioplayer_1587436571_f8af4fb042_track_titles;
		expandPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.TITLES_RES_ID", resId);
		resId = R.array.Audioplayer_1587436571_f8af4fb042_track_descriptions;
		expandPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
		resId = R.array.Audioplayer_1587436571_f8af4fb042_track_types;
		expandPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
		expandPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so later starts
		// can load it.
		boolean saveAfterExpanding = true;
		expandPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		startService(expandPlaylistIntent);

		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops
		// it.
		startRefreshAnimation();
	}

    private void loadPlaylist(long maxAgeMillis) {
		// initiate playlist load
		Intent loadPlaylistIntent = new Intent("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.action.LOAD", null,
				this, Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager answers with PLAYLIST_LOADED, which adopts the shared playlist, or
		// PLAYLIST_NOT_LOADED, which starts an expand.
		loadPlaylistIntent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev354025.app687698.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

    private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound is true after onServiceConnected. serviceBinding is true from the bind request
	 * until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Starting colors for the controls, replaced by applyThemeColors in onCreate and again when
	 * the toolbar swatch arrives.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Each flag controls both the entry onCreateContextMenu adds and the matching handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Records that the refresh animation is due before the menu item exists. It is saved with the
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean showShareAction = false;
	/**
	 * Keeps the refresh menu item. It is set for expandable playlists and saved with the instance
	 * state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog should show its content. It is saved with the instance
	 * state.
	 */
	boolean showingTrackInfo;
	private int autoPlayTrack = -1;
	/**
	 * Asks the next refreshTrackList or onServiceConnected to start playing index 0.
	 */
	private boolean pendingPlaylistRefresh;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * Reconciles cache records with files on disk. Usable entries whose file is gone, or whose
	 * caching is disallowed, lose usable. DOWNLOADED entries become usable if the file
	 * exists and NONE if not. The item being played gets PLAYING, STREAMING or PAUSED, and other
	 * items left PLAYING or STREAMING become STOPPED. It returns whether any row changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audioplayer_1587436571_f8af4fb042 activity;

		@Override
	    protected Boolean doInBackground(Void... args) {
			boolean modifiedPlaylist = false;

			// Nothing is checked without both a playlist and the cache service, and the result is
			// then false.
			if ((currentPlaylist != null) && (audioCacheService != null)) {
				boolean allowCache = NetworkState.isCacheAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different playlist, the empty item stands in as the
					// current file, so isSameItem matches no row.
					AudioItem currentFile = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					AudioItem item;
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isCurrentFileAtIndex = item.isSameItem(currentFile);

						// Only URLs the cache service tracks are reconciled. Untracked rows can
						// still be marked as playing below.
						if (audioCacheService.isTracked(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.usable) {
								boolean isCached = false;
								if (allowCache && (audioCacheService != null)) {
									if ((cacheItem.path != null) && (cacheItem.path.length() > 0)) {
										String filepath = audioCacheService.getCacheDirOf(cacheItem.path);
										File file = new File(filepath);
										isCached = file.exists();
									}
								}
								if (!isCached) {
									audioCacheService.setDownloaded(url, false);
									modifiedPlaylist = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									boolean isCached = false;
									if (allowCache && (audioCacheService != null)) {
										if ((cacheItem.path != null) && (cacheItem.path.length() > 0)) {
											String filepath = audioCacheService.getCacheDirOf(cacheItem.path);
											File file = new File(filepath);
											isCached = file.exists();
										}
									}
									if (isCached) {
										audioCacheService.setDownloaded(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
									}
									modifiedPlaylist = true;
								}
							}

							CacheItem.CacheItemStatus status = cacheItem.status;
							// With downloads allowed, QUEUED rows that are cacheable and not live
							// are queued again. Otherwise any PLAYING or STREAMING row that is not
							// the service's current item becomes STOPPED.
							if (allowDownload && (status == CacheItem.CacheItemStatus.QUEUED)) {
								// queue downloads as needed
								if (item.isCacheable() && (!item.type.isLiveStream())) {
									audioCacheService.queueDownload(item.uri);
								}
							} else {
								if ((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) {
									if (!playingCurrentPlaylist || (!isCurrentFileAtIndex)) {
										audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
										modifiedPlaylist = true;
									}
								}
							}
						}

						// The current row's status is set on every pass and counts as a change
						// even when it already had that status.
						if (playingCurrentPlaylist && (isCurrentFileAtIndex)) {
							if (audioService.isPlaying()) {
								CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PLAYING;
								if (audioService.isStreaming()) {
									status =  CacheItem.CacheItemStatus.STREAMING;
								}
								audioCacheService.setStatus(url, status);
								modifiedPlaylist = true;
							} else if (audioService.isPaused()) {
								CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PAUSED;
								audioCacheService.setStatus(url, status);
								modifiedPlaylist = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and no playback statuses
					// are set.
					int count = currentPlaylist.size();
					AudioItem item;
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;

						if (audioCacheService.isTracked(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.usable) {
								boolean isCached = false;
								if (allowCache && (audioCacheService != null)) {
									if ((cacheItem.path != null) && (cacheItem.path.length() > 0)) {
										String filepath = audioCacheService.getCacheDirOf(cacheItem.path);
										File file = new File(filepath);
										isCached = file.exists();
									}
								}
								if (!isCached) {
									audioCacheService.setDownloaded(url, false);
									modifiedPlaylist = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									boolean isCached = false;
									if (allowCache && (audioCacheService != null)) {
										if ((cacheItem.path != null) && (cacheItem.path.length() > 0)) {
											String filepath = audioCacheService.getCacheDirOf(cacheItem.path);
											File file = new File(filepath);
											isCached = file.exists();
										}
									}
									if (isCached) {
										audioCacheService.setDownloaded(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
									}
									modifiedPlaylist = true;
								}
							}
						}
					}
				}
			}

			return modifiedPlaylist;
	    }

		@Override
		protected void onPostExecute(Boolean modifiedPlaylist) {
			if (!isCancelled()) {
				if (modifiedPlaylist && (recyclerView != null)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		int defaultId = R.id.repeat_mode_off;
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The checked radio item follows the effective modes from getShuffleMode and
				// getRepeatMode, which prefer the saved preferences.
				defaultId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(defaultId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				defaultId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case ALL_TRACKS:
					defaultId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					defaultId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				menuItem = subMenu.findItem(defaultId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item becomes an always-visible action with the share icon, or is removed
		// entirely.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAction);
				if (item != null) {
					item.setShowAsAction(showAction);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Keeping the refresh item lets a deferred animation start now that the menu exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        // Hands the inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	/**
	 * Runs right after a load or expand, when sharedPlaylist is already currentPlaylist. If the
	 * service holds another instance of the same playlist, its current index moves into the shared
	 * copy, and the service's state is copied. A different playlist in the service returns without
	 * changes. A service with no playlist simply receives the shared one.
	 */
	private void applyPlaylistToService(Playlist sharedPlaylist) {
		if ((audioService != null) && (sharedPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				if (!activePlaylist.equals(currentPlaylist)) {
					if (!activePlaylist.isSamePlaylist(sharedPlaylist)) {
						return;
					}

					// match the item being played to its index in the shared playlist
					int currentIndex = activePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the one playing.
					// Otherwise the playing item is searched by identity, then by uri. For
					// example, index 4 pointing at another item and indexOf finding the playing
					// item at 7 gives index 7.
					if ((currentIndex == -1) ||
							!AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							currentIndex = sharedPlaylist.indexOf(activeItem);
							if (currentIndex == -1) {
								currentIndex = sharedPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (sharedPlaylist.isValidIndex(currentIndex)) {
						sharedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// apply the playback state to the shared playlist
				sharedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(sharedPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver  extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist sharedPlaylist = null;
			boolean canPlayNow = false;
			Playlist.RepeatMode repeatMode = null;
			Playlist.ShuffleMode shuffleMode = null;

			if ("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if the service has no playlist or the same one, it can take the loaded playlist right away
				canPlayNow = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				sharedPlaylist = Audioplayer_1587436571_f8af4fb042_PlaylistManager.getSharedPlaylist();

				if (sharedPlaylist != null) {
					currentPlaylist = sharedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					applyPlaylistToService(currentPlaylist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
			        // A freshly loaded playlist is saved back at once with the current repeat and
			        // shuffle modes applied.
			        savePlaylist();

			        if (canPlayNow) {
			        	audioService.setPlaylist(currentPlaylist);
			        	audioService.startPosition = 0;
					}

					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            expandPlaylist();
			} else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// if the service has no playlist or the same one, it can take the expanded playlist right away
				canPlayNow = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				sharedPlaylist = Audioplayer_1587436571_f8af4fb042_PlaylistManager.getSharedPlaylist();

				if (sharedPlaylist != null) {
					currentPlaylist = sharedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					applyPlaylistToService(currentPlaylist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

			        if (canPlayNow) {
			        	audioService.setPlaylist(currentPlaylist);
			        	audioService.startPosition = 0;
					}
				}

				// The animation stops after an expand even when no shared playlist was available.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusName = intent.getStringExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING stops the
					// animation.
					status = PlaylistStatus.valueOf(statusName);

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

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// The shuffle items leave handled false, so the base class also receives them.
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.share:
			// The share text comes from the service's current track, then the playlist's current
			// item, then a fallback built from ThemeResolver.getSourceName.
			String shareText = "";
			if ((audioService != null) && (audioService.hasTrack())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					shareText = this.getString(R.string.listening_to, title);
				}
				AudioItem file = audioService.getCurrentItem();
				if ((file != null) && (file.isWebLink())) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += file.uri;
				}
			} else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
				shareText = getTrackLabel(currentPlaylist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, ThemeResolver.getSourceName(this, sourceId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat radio items act only when a playlist exists. Otherwise the base class
			// receives them.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);

			}
			handled = true;
			break;
		case R.id.refresh:

			// The scroll position is saved before the expand, so refreshTrackList can return to it
			// when the new playlist arrives.
			saveScrollPosition();
            expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}

		return ((handled) || (super.onOptionsItemSelected(item)));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is written only when present. onCreate treats its presence as a lookup that was
		// in progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is saved only while the dialog is showing. Otherwise the key is
		// missing and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor) {
		// -1 means the swatch has no main color, so the controls bar keeps its background.
		if (mainColor != -1) {
			toolbarColor = mainColor;

			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	// -1 selects the text color of the toolbar theme
	private void applyThemeColors(int color) {
		// primaryColor colors the active state and secondaryColor the inactive indicators. If the
		// theme cannot be resolved and color is -1, primaryColor keeps its previous value.
		if (color == -1) {
			// A theme id of 0 means no toolbar theme is set. primaryColor then keeps its earlier
			// value.
			int themeId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ScreenUtils.primaryColor(ScreenUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		// secondaryColor falls back to primaryColor when there is no toolbar theme.
		secondaryColor = primaryColor;
		int themeId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ScreenUtils.secondaryColor(ScreenUtils.getThemedContext(this, themeId), primaryColor);
		}

		// Play, pause, prev, next, the title and both times use primaryColor. The shuffle and
		// repeat indicators use secondaryColor.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	private void updateSeekBar() {
		// Looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service on another playlist, the controls return to the
			// disabled no-track state and the list is redrawn.
			if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeAndStopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the duration, in the same units as getCurrentPosition. -1 from
					// either is shown as "0:00".
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when nothing or the no-track text is showing, so
					// text set by broadcasts is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTime(TimeFormatter.format(seekPosition));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// progressUpdater refreshes the bar every 1000 ms and keeps reposting
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is playing. The time label
				// follows the drag either way.
				SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				};
				seekBar.setOnSeekBarChangeListener(seekListener);

				// Passes the service's playing flag, and updatePlayPauseButtons also checks the
				// playlist, so the buttons match the service.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void requestWriteSettingsForRingtone(int requestCode, int position) {

		// Stored first, so onActivityResult can resume the same request after the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's entry in the system
								// write-settings screen. Its result comes back under
								// REQUEST_WRITE_SETTINGS.
								permissionIntent.setData(Uri.parse("package:com.ixlerel.dev354025.app687698"));
								Audioplayer_1587436571_f8af4fb042.this.startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean lastBadHtmlDiffers(String url) {

		boolean differs = false;

		// A null url gives false. A non-null url differs whenever lastBadHtml is null or holds
		// another string.
		if ((url != null) && (!url.equals(lastBadHtml))) {
			differs = true;
		}

		return (differs);
	}

	private Toast toast = null;
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is made lazily and reused, so a new message replaces the text of the same
			// toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void playTrackAt(int index) {

		if (currentPlaylist != null) {
			// The playlist index moves even when nothing can play, so the list reflects the
			// selection.
			currentPlaylist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem file = (adapter != null) ? adapter
				.getItem(index) : null;
		// Playback starts only with an adapter row at index and a bound service. Before the play
		// intent the service gets this playlist, start position 0 and auto-resume off.
		if ((file != null) && (audioService != null)) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ixlerel.dev354025.app687698.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// Without a binding, the play intent is also used to bind, and onServiceConnected then
			// syncs the controls. An existing binding updates them at once.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		Drawable indicator;
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			// OFF uses the plain repeat icon in secondaryColor. ONE_TRACK uses the repeat-one icon
			// and ALL_TRACKS the plain icon, both ending with a primaryColor filter.
			switch (repeatMode) {
			case OFF:
				indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicatorView.setImageDrawable(indicator);
				indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				indicatorView.setImageDrawable(indicator);
				indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicatorView.setImageDrawable(indicator);
				indicatorView.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicatorView.setImageDrawable(indicator);
				indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		Drawable indicator;
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			// SHUFFLE only recolors the indicator and keeps whatever drawable it already shows.
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicatorView.setImageDrawable(indicator);
				indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicatorView.setImageDrawable(indicator);
				indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			// Switching to SHUFFLE reshuffles the local playlist each time.
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only if its order differs from the local
				// one. When both are the same instance, adopted in onServiceConnected, the shuffle
				// above already applies and a second shuffle is skipped.
				if ((currentPlaylist == null) || !servicePlaylist.hasSameOrder(currentPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored under PLAYLIST_MODE, so getShuffleMode returns this mode from now on,
				// before the playlist or service values.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service, the local playlist, the indicator and the preference all receive the
			// new mode, so the effective mode reads the same everywhere.
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found yet.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button is shown only when playing and the service holds this playlist.
		// Otherwise play is shown.
		boolean shouldShowPause = isPlaying && (isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// The chain ends when the service or the seek bar is missing, or when the service is
			// no longer playing.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						// A position of -1 is passed on as it is, and ProgressBar clamps it to 0.
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	private boolean isPlayingCurrentPlaylist() {
		// Playlists are compared with isSamePlaylist, not by instance, so a reloaded copy of the
		// same playlist still counts.
		return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean allowed = true;

		// Before Android 6.0 writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}

		return (allowed);
	}

	private int lastRotation = -1;

	private String getRingtoneTypeName(int type) {
		String typeName;
		int resId;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types used by the context menu are accepted, and any
			// other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		typeName = this.getString(resId);

		return (typeName);
	}

	private void setAsRingtone(final int position, final int type) {
		// External storage must be mounted. Otherwise a toast names the requested sound type.
		if (isExternalStorageMounted()) {
			AudioItem file = null;
			String message;

			if (currentPlaylist != null) {

				// An invalid position leaves file null, which shows the could-not-get-item toast.
				if (currentPlaylist.isValidIndex(position)) {
					file = currentPlaylist.getItem(position);
				}

				if (file != null) {
					boolean useRingtone = true;

					// Live streams are refused for every type. Without telephony only the ringtone
					// type is refused, while notification and alarm sounds go ahead.
					if (file.type.isLiveStream()) {
						useRingtone = false;
						message = this.getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));

						Toast.makeText(this, message,
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							useRingtone = false;
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}

					if (useRingtone) {
						// SetRingtoneService receives the item, the playlist folder for resolving
						// assets, and the sound type. Its outcome is broadcast to
						// SetRingtoneReceiver.
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.ixlerel.dev354025.app687698.SetRingtoneService.AUDIO_ITEM", file);
						service.putExtra("com.ixlerel.dev354025.app687698.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						service.putExtra("com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName;
			String message;
			typeName = getRingtoneTypeName(type);

			message = this.getString(R.string.unable_to_set_no_external_storage,
					typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as
		// having it.
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasTelephony = false;
		}

		return (hasTelephony);
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted;
        String state = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(state);

		return (mounted);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {

		// OK and Cancel share one listener, which switches on the button that was pressed.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void showCurrentTimeAndStopBlink()
	{
		// The time label is forced visible when blinking stops, whatever the last blink tick set.
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, final int position) {
	    // Entries are added only for a valid index. Each uses the group id that
	    // onContextItemSelected switches on and the position as its item id, and the ringtone
	    // entry also needs telephony.
	    if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
