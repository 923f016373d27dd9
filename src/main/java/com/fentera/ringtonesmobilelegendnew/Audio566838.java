/*
 * Presents a playlist of audio tracks in a RecyclerView with a playback control bar, and drives a
 * bound AudioService by sending it start intents while reading its state back from local
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Audio566838_PlaylistManager, whose result broadcasts replace the playlist
 * and pass it to the service through syncServicePlaylist. A cache service connection lets context
 * menu actions download, delete or queue tracks, and CacheSyncTask reconciles cache records with
 * files on disk and with current playback. The context menu can also set a track as ringtone,
 * notification or alarm sound once write-settings and storage permissions are granted, and it
 * opens a track info dialog that background metadata tasks fill in. onStart binds the service and
 * registers receivers, and onStop saves, cancels, unbinds and unregisters, so code that uses the
 * service must allow audioService to be null.
 */
package com.fentera.ringtonesmobilelegendnew;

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
import android.graphics.Color;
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
 * The activity is its own click handler for the control bar buttons, and it is also the adapter's
 * item click and context menu listener. For that reason refreshList passes this activity three
 * times when it builds the PlaylistAdapter.
 */
public class Audio566838 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Static members that don't have to be saved when activity is destroyed and created again
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean initialized = true;

	// Core members

	private LocalBroadcastManager localBroadcastManager;	// Delivers broadcasts from the services to this activity

	/**
	 * Created in onCreate from R.id.recycler. Many methods call recyclerView.getAdapter() without
	 * a null check, so they rely on onCreate having found that view.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The scroll position comes from findFirstCompletelyVisibleItemPosition in savePlaybackState,
	 * and scrollToPosition in refreshList restores it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's own playlist. It is replaced when the PlaylistManager broadcasts LOADED or
	 * EXPANDED, and when onServiceConnected adopts a matching service playlist. For an expandable
	 * playlist it stays null until loading finishes.
	 */
	private Playlist playlist;
	private CacheHelper playlistCache;

	/**
	 * Set in onServiceConnected from the binder's serviceRef and cleared only in onDestroy.
	 * serviceBound, not this field, records whether a binding is active.
	 */
	private AudioService audioService = null;
	/**
	 * Set when the cache connection connects. The context menu download and delete actions send
	 * start intents to AudioCacheService while this is null.
	 */
	private AudioCacheService cacheService = null;

	// Service binding members

	private boolean serviceBound = false;
	/**
	 * Set before bindService so that a second onStart does not bind again before the connection
	 * callback arrives. onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound = false;

	// Progress members

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView trackTitleText;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
	 * saved in instance state, and code compares it with the no_track string to decide whether to
	 * replace or blank the title.
	 */
	private String statusText;
	/**
	 * Found only when needRefresh is true in onCreateOptionsMenu. While it is null,
	 * startRefreshAnimation defers the spinner through startRefreshWhenReady.
	 */
	private MenuItem refreshMenuItem;

	// Cache management members

	private Audio566838.CacheSyncTask cacheSyncTask;

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each time Blinker runs this, it flips the visibility of the current time text: shown
			// when timeVisible is true, hidden otherwise, and then timeVisible is inverted.
			// Consecutive runs therefore alternate visible, invisible, visible.
			if (currentTimeText != null)
			{
				if (timeVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	// Context menu members

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Toolbar and options menu members

	private boolean shareActionEnabled = true;
	/**
	 * Starts at -1, and onCreate fills it once from AppUtils.getListIconType. It is later passed
	 * to AppUtils.getAppName to build the default share text.
	 */
	int appNameIndex = -1;
	/**
	 * Holds the toolbar swatch colour from onToolbarSwatchReady, which is used as the music
	 * controls background. A white swatch leaves it unchanged.
	 */
	private int controlsColor;
	/**
	 * themeColor tints active controls such as play, pause, prev, next, the times and the enabled
	 * shuffle and repeat icons. secondaryColor tints the inactive shuffle and repeat icons.
	 * applyToolbarColors replaces both start values.
	 */
	private int themeColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean timeVisible = false;
	private Toast toast = null;
	/**
	 * onStart reads this from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created when the activity is constructed. It is used to post dialog changes from metadata
	 * callbacks and fallback runnables to its own thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starts at -1 and keeps -1 when onCreate gets no default display.
	 */
	private int initialRotation = -1;
	/**
	 * Read from the AutoPlayTrack extra only on a fresh creation, so a recreated activity does not
	 * autoplay again. It is used once and then reset to -1 by onServiceConnected or refreshList,
	 * whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Together, pendingAction (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
	 * set-sound request across the permission dialogs and the system settings screen. -1 means
	 * nothing is pending, and every finishing or cancelling path resets both.
	 */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;

	// Saved state members

	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields feed updateAudioTrackInfo. Sections with null or empty text are
	 * hidden, and all of these fields round-trip through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Not null while a metadata fetch is in progress. A non-null restored value marks a pending
	 * fetch in onCreate, and onPrepareDialog for dialog 3 reads it to choose what to fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated by onCreateDialog for dialog 2. updateAudioTrackInfo fills it, and
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	/**
	 * The running fetch. It is cancelled in onDestroy and when the progress dialog is cancelled,
	 * and showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Holds a stream URI whose metadata fetch returned null, written through MetadataTaskCallback.
	 * isUrlChanged skips fetching again for exactly this URI, and the value survives recreation
	 * through instance state.
	 */
	volatile String lastBadUrl;

	private boolean playlistExpandable;
	/**
	 * onCreate always sets this to false. When it is true, onServiceConnected or refreshList plays
	 * track 0 once and clears it.
	 */
	private boolean playOnConnect;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Set when the refresh spinner is requested before the menu item exists. onCreateOptionsMenu
	 * then starts the animation.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * When this is false, onCreateOptionsMenu removes the refresh item entirely. It is true for
	 * expandable playlists.
	 */
	private boolean needRefresh;

	// Receivers

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Service connection members

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The checks below allow for a null result from serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed first, based on whether the service already plays a playlist
			// that matches this one.
			refreshPlaybackUi();

			// onStop stops the blinker, so it is restarted here when the bound service is paused
			// on this playlist.
			if ((audioService != null) && isServicePlayingPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
					blinker.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one is handed this playlist without
				// autoplay, so pressing play later uses it.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Force service to use our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// For a matching service playlist, the service's instance is adopted and
					// pushed into the adapter. The activity and the service then share one object,
					// including its current index and player state.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter lAdapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (lAdapter != null)
						lAdapter.setPlaylist(servicePlaylist);
				}
				else
				{
					// The service is playing some other playlist
					// Don't force the service to use our playlist. Playback will
					// change to this playlist if user hits play.
				}

				// A pending autoPlayTrack takes precedence over playOnConnect. Both are cleared
				// after one use, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnConnect = false;
				}
				else if (playOnConnect)
				{
					playTrack(0);
					playOnConnect = false;
				}
			}

			// The icons follow the stored preferences, which may differ from the service's own
			// modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Selects the shared "audio_cache.dat" file, then loads and merges this activity's own
			// cache file into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio566838_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropping playlistCache here means nothing keeps using cache data from the
			// disconnected service.
			playlistCache = null;
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops quietly when the service reference is gone. No repost happens, so the update
			// loop ends there.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int curPos = audioService.getPosition();

				// -1 means no position is known, and the time label then shows 0:00.
				if (curPos != -1)
				{
					seekBar.setProgress(curPos);
					setCurrentTimeText(TimeFormat.format(curPos));
				}
				else
				{
					seekBar.setProgress(curPos);
					setCurrentTimeText("0:00");
				}

				boolean animate = audioService.isPlaying();

				// The updater reposts itself every second only while the service reports playing.
				// A pause ends the loop until refreshPlaybackUi, for example from a Playing
				// broadcast, posts it again.
				if (animate)
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	// Startup members

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read. It must be assigned before execute,
		 * because doInBackground reads owner.playlist at once.
		 */
		Audio566838 owner;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the background pass reported a changed cache record and the
		 * task was not cancelled. The result is the Boolean returned by doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean dataChanged = (Boolean)result;

			if (!isCancelled() && dataChanged)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter lAdapter = owner.recyclerView.getAdapter();

					if (lAdapter != null)
						lAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Makes one pass over the playlist, correcting each item's cache record against the files
		 * on disk and, while a service is bound, against what it plays. It returns true when any
		 * record changed, which makes onPostExecute redraw the adapter. Without a playlist or a
		 * cache service it returns false without touching anything.
		 */
		@Override
		protected final Object doInBackground(Object[] ignored)
		{
			boolean result = false;
			Playlist playlist = owner.playlist;

			if ((playlist != null) && (owner.cacheService != null))
			{
				// Both network checks are made once per run, so a change in connectivity during
				// the loop is not seen until the next run.
				boolean downloadNotLimited = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (owner.audioService != null)
				{
					// When the service plays a different list, AudioItem.empty() is compared
					// instead of the service's current item. With that placeholder, no item can be
					// marked as playing or paused in the block at the end of the loop.
					boolean serviceMatchesPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrackInfo = serviceMatchesPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();

					// The loop checks isCancelled on every item, so cancelling from onStop ends it
					// between items.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String playlistItemUri = item.uri;
							boolean matchesTrackInfo = item.isSameTrack(currentTrackInfo);

							if (owner.cacheService.hasItem(playlistItemUri))
							{
								CacheItem itemInfo = owner.cacheService.getItem(playlistItemUri);

								if (itemInfo.cached)
								{
									// Clear the flag when the cached file is gone
									boolean cacheValid = (downloadNotLimited && (owner.cacheService != null) && 
														  (itemInfo.fileName != null) && 
														  (itemInfo.fileName.length() > 0) &&
														  new File(owner.cacheService.getPath(itemInfo.fileName)).exists());

									// A cached record is valid only when caching is available, its
									// file name is non-empty and that file exists under the cache
									// service's path. For example, a record whose file was deleted
									// from storage gets its flag cleared, and result becomes true
									// so the list is redrawn.
									if (!cacheValid)
									{
										owner.cacheService.setFlag(playlistItemUri, false);
										result = true;
									}
								}
								else
								{
									// Flag downloaded items whose file exists, reset the others
									if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cacheValid = (downloadNotLimited && (owner.cacheService != null) && 
															  (itemInfo.fileName != null) && 
															  (itemInfo.fileName.length() > 0) &&
															  new File(owner.cacheService.getPath(itemInfo.fileName)).exists());

										// A DOWNLOADED record that is not yet flagged gets the
										// flag when its file is present. Otherwise its state drops
										// to NONE. Either way the record changed.
										if (cacheValid)
										{
											owner.cacheService.setFlag(playlistItemUri, true);
										}
										else
										{
											owner.cacheService.setState(playlistItemUri, CacheItem.CacheState.NONE);
										}

										result = true;
									}
								}

								// Start queued downloads when downloading is allowed
								CacheItem.CacheState state = itemInfo.state;

								// Queued items start downloading only when downloading is allowed,
								// and only if the item is downloadable and not a live stream.
								// Nothing else is changed, so result stays as it was.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										owner.cacheService.download(item.uri);
									}
								}
								// Fix incorrect state
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A record left in PLAYING or STREAMING is reset to STOPPED
									// unless the service plays this playlist and this item is its
									// current track.
									boolean incorrectState = (!serviceMatchesPlaylist || !matchesTrackInfo);

									if (incorrectState)
									{
										owner.cacheService.setState(playlistItemUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The service's current track gets its state mirrored from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped service leaves the record as it is.
							if (serviceMatchesPlaylist && matchesTrackInfo)
							{
								if (owner.audioService.isPlaying())
								{
									// Set streaming or playing state if it's playing
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setState(playlistItemUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setState(playlistItemUri, CacheItem.CacheState.PLAYING);
									}

									result = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setState(playlistItemUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Only handle downloaded tracks

					int count = owner.playlist.size();

					// Without a bound audio service, only the disk check runs. Playing states and
					// queued downloads are left untouched.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String playlistItemUri = item.uri;
							if (owner.cacheService.hasItem(playlistItemUri))
							{
								CacheItem itemInfo = owner.cacheService.getItem(playlistItemUri);

								if (itemInfo.cached)
								{
									boolean cacheValid = (downloadNotLimited && (owner.cacheService != null) && 
														  (itemInfo.fileName != null) && 
														  (itemInfo.fileName.length() > 0) &&
														  new File(owner.cacheService.getPath(itemInfo.fileName)).exists());

									if (!cacheValid)
									{
										owner.cacheService.setFlag(playlistItemUri, false);
										result = true;
									}
								}
								else
								{
									if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cacheValid = (downloadNotLimited && (owner.cacheService != null) && 
															  (itemInfo.fileName != null) && 
															  (itemInfo.fileName.length() > 0) &&
															  new File(owner.cacheService.getPath(itemInfo.fileName)).exists());

										if (cacheValid)
											owner.cacheService.setFlag(playlistItemUri, true);
										else
											owner.cacheService.setState(playlistItemUri, CacheItem.CacheState.NONE);
	
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.cacheService;
			}

			// Boxed so that onPostExecute can unbox it as the changed flag.
			return new Boolean(result);
		}
	}


	// BEGIN Lifecycle

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Lists the class names of the parent activities, taken from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);		// Sets layout
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio566838_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * State is restored before the intent is read, and the playlist source is chosen last, because
	 * the max age used for loading depends on the restored track info flags.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		// Becomes true when a track info dialog was showing or a fetch was in progress before
		// recreation. The playlist load below then uses a max age of 0.
		boolean trackInfoPending = false;

		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio566838_activity_title);

		// Get music controls
		ViewStub lStub = (ViewStub)findViewById(R.id.music_controls);

		if (lStub != null)
		{
			// The stub is replaced by the music_controls layout. That layout's own id is kept, so
			// onToolbarSwatchReady can later find R.id.music_controls and colour it.
			lStub.setLayoutResource(R.layout.music_controls);

			// Keep the inflated layout's own id
			lStub.setInflatedId(View.NO_ID);

			View inflatedView = lStub.inflate();

			if (inflatedView == null)
				lStub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not already cached. updatePlayPauseButtons uses the same
		// lazy lookup.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The icon type is looked up only once per activity instance, because the field starts at
		// -1.
		if (appNameIndex == -1)
			appNameIndex = AppUtils.getListIconType(this);

		// Get information about user interface based on previous state

		if (icicle != null)
		{
			// trackInfoPending starts from the restored dialog flag and also becomes true below
			// when a fetch was in progress.
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// Restored under the same key that onSaveInstanceState writes.
			lastBadUrl = icicle.getString("LastBad7Html");

			trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			// The restored status text is shown at once, before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);

			startRefreshWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent lIntent = getIntent();

		// Intent extras are read only on a fresh creation, so a recreated activity does not repeat
		// the autoplay request.
		if ((lIntent != null) && (icicle == null))
		{
			autoPlayTrack = lIntent.getIntExtra("AutoPlayTrack", -1);
			lIntent.getBooleanExtra("fromNotification", false);
		}

		playOnConnect = false;

		// When the manager is idle: an expandable playlist is requested from the saved file, and
		// any other playlist is built here and shown at once. When the manager is busy, its
		// broadcast delivers the playlist later.
		if (!Audio566838_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio566838_track_types, R.array.Audio566838_track_files);

			if (playlistExpandable)
			{
				// Load the saved playlist; it's expanded again when older than the max age

				needRefresh = true;
				// The day is 24 * 60 * 60 * 1000 = 86,400,000 ms. A pending track info dialog or
				// fetch uses 0 instead, so any saved playlist counts as too old.
				long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : (24 * 60 * 60 * 1000);	// 1 day max age
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// Without expansion, the playlist comes straight from the four resource arrays.
				// Shuffle and repeat modes come from the stored preferences, and the owner class
				// name is recorded on the built playlist.
				Playlist.PlaylistExpander lPlaylistExpander = new Playlist.PlaylistExpander(this);

				lPlaylistExpander.path = "Audio566838/playlist_997695_495624_566838";
				Playlist.PlaylistExpander lTracks = lPlaylistExpander.fromResources(this,
									R.array.Audio566838_track_files,
									R.array.Audio566838_track_titles,
									R.array.Audio566838_track_descriptions,
									R.array.Audio566838_track_types);

				lTracks.createMode = Playlist.CreateMode.AUTOMATIC;
				lTracks.shuffleMode = getShuffleMode();
				lTracks.repeatMode = getRepeatMode();
				lTracks.ownerClassName = this.getClass().getName();

				playlist = lTracks.build();

				// Called directly because no manager broadcast will follow in this branch.
				refreshList();
			}
		}
		else
		{
			// On a fresh creation during loading, the flags are recomputed. A recreated activity
			// keeps the values restored from the bundle.
			if (icicle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio566838_track_types, R.array.Audio566838_track_files);
				needRefresh = playlistExpandable;
			}

			// The menu may not exist yet, in which case startRefreshAnimation only sets
			// startRefreshWhenReady.
			if (Audio566838_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// The hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get initial rotation so it's possible to tell if the rotation changed
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Saved so a later rotation can be told apart from the starting one.
		if (display != null)
			initialRotation = display.getRotation();

		applyToolbarColors(Color.WHITE);	// Color.WHITE (-1) selects the toolbar theme's colors
	}

	private void applyToolbarColors(int preferredColor)
	{
		// The theme's text colour is used only when R.attr.toolbar_theme resolves to a non-zero
		// style. Otherwise themeColor keeps its previous value, which starts as 0xdfffffff.
		if (preferredColor == Color.WHITE)
		{
			// Defaults
			int defaultStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (defaultStyle != 0)
				themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, defaultStyle));
		}
		else
			themeColor = preferredColor;

		// secondaryColor defaults to themeColor and becomes the theme's inactive colour when the
		// toolbar theme resolves.
		secondaryColor = themeColor;	// Defaults

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), themeColor);

		// Play, pause, prev, next, the title and both times get themeColor. The shuffle and repeat
		// indicators get secondaryColor here, and updateShuffleIcon and updateRepeatIcon later
		// recolour them by mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(themeColor);

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(themeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int preferredTextColor)
	{
		// A white swatch keeps the current controls background. The preferred text colour still
		// goes to applyToolbarColors, where white again means the theme's colours.
		if (rgbColor != Color.WHITE)
		{
			controlsColor = rgbColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(controlsColor);
		}

		applyToolbarColors(preferredTextColor);
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a changed preference applies after the activity returns to the
		// foreground.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to service
		if (!serviceBound && !bindRequested)
		{
			// bindRequested is set before bindService so a second onStart does not bind twice.
			// BIND_AUTO_CREATE creates the service if it is not running, and the START action and
			// player type 0 go with the bind intent.
			bindRequested = true;
			Intent lIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);

			lIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
			bindService(lIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start is paired with one stop.
		if (audioServiceReceiver == null)
		{
			// The receiver accepts the five playback broadcasts it handles: state, now-playing
			// text, position, track change and error.
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		// The playlist manager's results (loaded, not loaded, saved, expanded, error) reach the
		// activity only while it is started.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Runs before the connection callback. onServiceConnected refreshes the UI again once the
		// service is bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. An EXPANDED status triggers a new expansion, a SAVED
		// status reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio566838_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(24 * 60 * 60 * 1000);	// 1 day max age
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{	
		super.onPause();
		// The scroll position and playback state are saved on every pause, so they are stored
		// before the activity can be stopped or destroyed.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is reloaded into the same content layout that onCreate used.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only while the manager is not already saving or expanding.
		if (playlistExpandable && !Audio566838_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			// Cancelling with interruption lets the loop end at its next isCancelled check, and
			// onPostExecute then skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Remove cached views
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();

		// The blinker is restarted by onServiceConnected after the next bind if still paused.
		if (blinker != null)
			blinker.stop();
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled before the activity goes away, and trackInfoItem is cleared so no
		// pending fetch is left behind.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// trackInfoItem is stored only while a fetch is in progress. onCreate treats its presence
		// as a pending track info request.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read only while the dialog is open and its view exists. Otherwise
		// the value already held is kept in the field and is not written here.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);	
		outState.putBoolean("NeedRefreshAction", needRefresh);	
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);	
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// The manager receives the empty playlist through its static setPlaylist and the resource
		// array IDs as extras. It saves to Audio566838_playlist.json after expanding, and the
		// receiver's PLAYLIST_EXPANDED branch takes the result.
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566838_PlaylistManager.class);
		Playlist.PlaylistExpander lPlaylistExpander = new Playlist.PlaylistExpander(this);

		lPlaylistExpander.path = "Audio566838/playlist_997695_495624_566838";
		lPlaylistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
		lPlaylistExpander.shuffleMode = getShuffleMode();
		lPlaylistExpander.repeatMode = getRepeatMode();
		lPlaylistExpander.ownerClassName = this.getClass().getName();

		Audio566838_PlaylistManager.setPlaylist(lPlaylistExpander.build());

		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566838_track_files);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566838_track_titles);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566838_track_descriptions);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566838_track_types);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566838_playlist.json");
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is built on the first call. Later calls only swap in the new playlist, so
		// the RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter lAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566838);

			recyclerView.setAdapter(lAdapter);
		}
		else
		{
			PlaylistAdapter lAdapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (lAdapter != null)
				lAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			// listIndex is written by savePlaybackState into the activity-private preferences. A
			// missing value scrolls to the top.
			int selectedPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(selectedPosition);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean matches = false;

				// A pending autoplay starts playback only when the service is stopped, or paused
				// on a different playlist. For example, if the service is paused on this same
				// playlist, autoPlayTrack is cleared and nothing plays.
				if (autoPlayTrack >= 0)
				{
					Playlist activePlaylist = audioService.getPlaylist();

					matches = playlist.matches(activePlaylist);

					if (audioService.isStopped())
					{
						playTrack(autoPlayTrack);
					}
					else if (audioService.isPaused() && (matches == false))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					playOnConnect = false;
				}
				else if (playOnConnect)
				{
					Playlist activePlaylist = audioService.getPlaylist();

					matches = playlist.matches(activePlaylist);

					if (audioService.isStopped())
					{
						playTrack(0);
					}
					else if (audioService.isPaused() && (matches == false))
					{
						playTrack(0);
					}

					playOnConnect = false;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes coming from the adapter are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		// Results are unused
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, then reads the item from the adapter. Playback needs
	 * both an adapter item and a service: the whole playlist goes to the service without autoplay,
	 * and a play intent names the track index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter lAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (lAdapter != null) ? (AudioItem)lAdapter.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text
			// again.
			trackTitleText = null;

			// When no binding exists, the play intent is also used to bind, and onServiceConnected
			// refreshes the UI once connected.
			if (!serviceBound)
			{
				this.bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file. The list scroll position
		// and player state go to getPreferences, a separate activity-private file.
		return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service, the local playlist, the icon and the stored preference,
	 * in that order. commit writes the preference before returning, and a toast appears only for a
	 * non-empty prompt.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
			showToast(prompt);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt)
	{
		// The local playlist is reordered immediately when shuffle is switched on. Switching it
		// off only changes the mode.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only if the local playlist is null or
				// hasSameOrder reports a different order. A service playlist that already has the
				// local order is not shuffled again.
				boolean playlistsMatch = (playlist != null);

				if (playlistsMatch)
					playlistsMatch = servicePlaylist.hasSameOrder(playlist);

				if (!playlistsMatch)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
			showToast(prompt);
	}

	/**
	 * The preference defaults to OFF. valueOf never returns null and throws for an unknown name,
	 * so the fallback chain below runs only when getAudioPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with a SEQUENTIAL default and the same behaviour for unknown
	 * stored names.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	private void savePlaybackState()
	{
		int selectedPosition = 0;

		if (layoutManager == null)
			return;

		// The first fully visible row is saved, and 0 is used when no row is fully visible. For
		// example, a list scrolled so that row 7 is the first complete one stores listIndex 7, and
		// refreshList scrolls back there.
		int p = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (p != RecyclerView.NO_POSITION)
			selectedPosition = p;

		if (selectedPosition != RecyclerView.NO_POSITION)
		{
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", selectedPosition);

					// Player state and current track index are stored only when a playlist exists.
					// The scroll index is stored either way.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the toolbar with its own icon when enabled, and removed from the
		// menu otherwise.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible. A spinner requested before the
		// menu existed starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startRefreshWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subMenuItem = null;
		MenuItem menuItemToCheck = null;

		subMenuItem = menu.findItem(R.id.shuffle_mode);

		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();

			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;

				menuItemToCheck = subMenu.findItem(itemId);

				if (menuItemToCheck != null)
					menuItemToCheck.setChecked(true);
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);

		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();

			if (subMenu != null)
			{
				// Repeat modes map to single and all. Any other mode checks the off item.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				menuItemToCheck = subMenu.findItem(itemId);

				if (menuItemToCheck != null)
					menuItemToCheck.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This entry only shows a no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expansion replaces the playlist, so
				// refreshList can restore it.
				savePlaybackState();
				expandPlaylist();	// Start refreshing playlist

				// Results are unused
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The shuffle cases leave handled false, so the superclass also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes are made only when a playlist exists. Otherwise the item falls
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent lIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(lIntent);
				}
				handled = true;
				break;

			case R.id.share:

				String textToShare = "";

				// With a service track, the text is built from the now-playing text (unless it is
				// no_track) plus the URI when shareable. For example, now playing "Song" with a
				// shareable URI "u" gives listening_to("Song") followed by " u". Otherwise it
				// falls back to the local current item.
				if ((audioService != null) && audioService.hasTrack())
				{
					String individualTrackTitle = audioService.getNowPlayingText();

					if ((individualTrackTitle != null) && (individualTrackTitle.length() > 0) &&
						!individualTrackTitle.equals(getString(R.string.no_track)))
					{
						textToShare = getString(R.string.listening_to, individualTrackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && (audioItem.isShareable() == true))
					{
						if (textToShare.length() > 0)
							textToShare += " ";	// Add a space between previous string and next
						textToShare += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					textToShare = this.buildShareText(playlist.getCurrentItem());

				// An empty result falls back to listening_to with the app name.
				if (textToShare.length() == 0)
				{
					// Default text
					textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex));
				}

				Intent lSharingIntent = new Intent(Intent.ACTION_SEND);
				lSharingIntent.setType("text/plain");
				lSharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(lSharingIntent);
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isServicePlayingPlaylist()
	{
		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		// True only when both the service and the local playlist exist and the service's playlist
		// matches the local one. Much of the UI, such as prev and next, seeking and broadcast
		// handling, depends on this.
		boolean serviceMatchesPlaylist = ((audioService != null) && (playlist != null) && 
			playlist.matches(servicePlaylist));

		return  serviceMatchesPlaylist;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the track position as its item id and the action as its group id.
		// onContextItemSelected reads them back as the track index and the action.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			// Context menu sub items use group IDs:
			// 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info

			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneMenuEnabled && hasPhoneRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();

		// An item id of -1 carries no track index and goes to the superclass.
		if (id != -1)
		{
			handled = true;
			Intent intent = null;

			switch (item.getGroupId())
			{
				// Track info
				case 6:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);

						if (playlistItem != null)
						{
							playlistItem.source.isLiveStream();	// Result unused
							trackInfoItem = playlistItem;
							// Showing dialog 3 makes onPrepareDialog start the metadata fetch for
							// trackInfoItem.
							showDialog(3);
						}
					}

					break;

				// Ringtone
				case 1:
					if (ringtoneMenuEnabled == false)
						break;

					// The system write-settings permission is checked first. Storage permission is
					// handled inside setSoundWithPermission, and a denied write permission resumes
					// through onActivityResult with request code 50.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, id);
					}
					else
					{
						requestWriteSettingsPermission(1, id);
					}
					break;

				// Notification sound
				case 2:
					if (notificationMenuEnabled == false)
						break;

					if (canWriteSettings())
					{
						setSoundWithPermission(2, id);
					}
					else
						requestWriteSettingsPermission(2, id);
					break;

				// Alarm sound
				case 3:
					if (alarmMenuEnabled == false)
						break;

					if (canWriteSettings())
					{
						setSoundWithPermission(3, id);
					}
					else
					{
						requestWriteSettingsPermission(3, id);
					}
					break;

				// Share
				case 4:

					if (shareMenuEnabled == false)
						break;

					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);

						if (playlistItem != null)
						{
							String textToShare = this.buildShareText(playlistItem);

							if (textToShare.length() == 0)
								textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex));
	
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);

					break;

				// Play when downloaded
				case 11:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);

						if ((playlistItem != null) && (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()))
						{
							// Separate request codes from RequestCodes.next keep the play
							// PendingIntent and the load PendingIntent apart.
							int requestCode = RequestCodes.next();
							Playlist itemPlaylist = playlist;
							String itemTitle = playlistItem.title;

							// Queue track to play when it's finished downloading
							intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", id);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);

							if (itemPlaylist != null)
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", itemPlaylist.id);

							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX",
								Audio566838_PlaylistManager.getActionPrefix());

							if ((itemTitle != null) && !itemTitle.isEmpty())
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", itemTitle);

							Intent loadIntent;
							loadIntent = Audio566838_PlaylistManager.createLoadIntent(this, "Audio566838_playlist.json");
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent onPrepared = PendingIntent.getService(this, requestCode, intent, 0);

							if (onPrepared != null)
							{
								// With a bound cache service, the download is queued directly
								// along with the play intent. Otherwise AudioCacheService is
								// started with the URI, autoplay set to true and the same intent.
								if (cacheService != null)
								{
									cacheService.enqueueDownload(playlistItem.uri, false, true, onPrepared);
								}
								else
								{
									// Tell service to start download in background and play it when done

									intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
									intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", onPrepared);
									this.startService(intent);
								}

								// Results are unused
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					break;

				// Download
				case 12:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);

						if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
						{
							// A bound cache service downloads directly. Otherwise a DOWNLOAD start
							// intent is sent with autoplay set to false.
							if (cacheService != null)
							{
								cacheService.download(playlistItem.uri);
							}
							else
							{
								// Tell service to start download in background

								intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;

				// Cancel download
				case 13:
					// Cancelling works only through a bound cache service, with no start-intent
					// fallback.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem playlistItem = playlist.getItem(id);

						if (playlistItem != null)
							cacheService.cancelDownload(playlistItem.uri);
					}
					break;

				// Play
				case 14:
				case 15:
					playTrack(id);

					// Results are unused
					getEventName();
					getActivityTitleForAnalytics();

					break;

				// Pause
				case 16:
					boolean pause = false;

					// Pausing happens only when the service plays this playlist and the chosen row
					// is its current track. Any other row is ignored.
					if (audioService != null)
						pause = (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

					if (pause)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Stop
				case 17:
					boolean stop = false;

					// Same condition as pause, sending the stop action instead.
					if (audioService != null)
						stop = (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

					if (stop)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Rebuffer
				case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean changed = false;
							// For the current track, playback seeks to 0 and the cached progress
							// is reset. For other tracks only the cached progress is reset, and
							// only when a cache service is bound. The list is redrawn when either
							// happened.
							boolean rebuffer = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

							if (rebuffer)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (cacheService != null)
									cacheService.setProgress2(playlist.getUri(id), 0);

								changed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(id), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				// Delete cached copy
				case 19:
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(id);

						if (playlistItem != null)
						{
							// A bound cache service deletes directly. Otherwise a DELETE start
							// intent asks the service to do it.
							if (cacheService != null)
							{
								cacheService.deleteCached(playlistItem.uri);
							}
							else
							{
								// Tell service to delete the item in background

								intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", playlistItem.uri);
								this.startService(intent);
							}
						}
					}

					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	private void setSoundWithPermission(int action, int id)
	{
		// The request is recorded before the check so that a permission result or rationale answer
		// can resume it. The request code equals the action (1, 2 or 3), and
		// onRequestPermissionsResult maps that code back to a sound type.
		pendingAction = action;
		pendingTrackIndex = id;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRequestPermissionRationale)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// Declining or dismissing the rationale clears the pending
								// request. Only the positive button goes on to the system
								// permission prompt.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio566838.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingAction);
									break;

								default:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingAction = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
		}
		else
		{
			// With storage permission already granted, the sound is set at once and the pending
			// request is cleared.
			switch (action)
			{
			case 1:
				setSystemSound(id, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSystemSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSystemSound(id, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingAction = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener buttonHandler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		// Both buttons share one handler, which tells them apart by the which argument. Dismissing
		// by back or outside touch goes to the cancel handler instead.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonHandler)
			.setNegativeButton(android.R.string.cancel, buttonHandler)
			.setOnCancelListener(cancelHandler).create();

		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		// Codes 1, 2 and 3 correspond to ringtone, notification and alarm. An empty result array
		// means the request was cancelled, and the pending request is cleared after every result,
		// including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int action, int id)
	{
		// The pending request is kept for onActivityResult, which continues it after the system
		// settings screen returns with code 50.
		pendingAction = action;
		pendingTrackIndex = id;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingTrackIndex = -1;
							break;

							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user can grant write-settings
								// access for this package.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
								startActivityForResult(intent, 50);	// Handled in onActivityResult()
								break;

							default:
								pendingAction = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingAction = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no separate grant is needed, so the result stays true.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	// API 23
			result = Settings.System.canWrite(this);

		return result;
	}

	// BEGIN Track info dialog support

	void showTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata)
	{
		// The fetch state is cleared at once. The dialog changes are posted to the handler so they
		// run on its thread whatever thread calls in.
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						// Removes the progress dialog, fills the trackInfo fields, and shows the
						// track info dialog, whose onPrepareDialog copies them into the view.
						removeDialog(3);

						if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
						{
							String sep = System.getProperty("line.separator");

							// A song title from the stream is added under the item title after two
							// line separators, for example "Track", a blank line, then "Song".
							// Without one the item title stands alone.
							if (metadata.getSongTitle().length() > 0)
								trackInfoTitle = audioItem.title + sep + sep + metadata.getSongTitle();
							else
								trackInfoTitle = audioItem.title;

							// A nonzero online flag is shown as online.
							String str = ((metadata.online != 0) ? 
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep;
							str += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
							str += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
							str += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
							// The stream section lists online status, current and unique
							// listeners, peak, maximum and bitrate, one per line.
							str += getString(R.string.metadata_bitrate, metadata.bitrate);

							trackInfoShoutcast = str;
						}
						else
						{
							// Without metadata the stream section is empty, so
							// updateAudioTrackInfo hides it.
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are always blank here, so those sections stay
						// hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						isUrlChanged(audioItem.uri);
					}
				});
		}
	}

	// Forgets the finished track info request
	void restoreLastAudioItem()
	{
		metadataTask = null;
		trackInfoItem = null;
	}

	// Copies the trackInfo* fields into the track info dialog while it is showing
	void updateAudioTrackInfo()
	{
		// Each section is shown only when its text is non-empty. For example, an empty
		// trackInfoYear sets the year heading, line and text to GONE. A missing title shows
		// track_has_no_title.
		if (showingTrackInfo && (trackInfoView != null))
		{
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	
			if (textView != null)
			{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}
	
			// Artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
	
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
	
				if (line != null)
					line.setVisibility(View.VISIBLE);
	
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
	
				if (line != null)
					line.setVisibility(View.GONE);
	
				if (text != null)
					text.setVisibility(View.GONE);
			}
	
			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
	
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
	
				if (line != null)
					line.setVisibility(View.VISIBLE);
	
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
	
				if (line != null)
					line.setVisibility(View.GONE);
	
				if (text != null)
					text.setVisibility(View.GONE);
			}
	
			// Year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
	
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
	
				if (line != null)
					line.setVisibility(View.VISIBLE);
	
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
	
				if (line != null)
					line.setVisibility(View.GONE);
	
				if (text != null)
					text.setVisibility(View.GONE);
			}
	
			// Shoutcast
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
	
				if (line != null)
					line.setVisibility(View.VISIBLE);
	
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
	
				if (line != null)
					line.setVisibility(View.GONE);
	
				if (text != null)
					text.setVisibility(View.GONE);
			}
	
			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
	
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
	
				if (line != null)
					line.setVisibility(View.VISIBLE);
	
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
	
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{ 
							@Override
							public void run()
							{ 
								// Posted so that it runs after the scroll view lays out the new
								// text. The restore happens only when a description is shown.
								scrollView.scrollTo(0, trackInfoScrollY);
							} 
						});
					}
				}
			}

			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
	
				if (line != null)
					line.setVisibility(View.GONE);
	
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
	}

	// The next track info dialog opens at its top
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	private boolean isUrlChanged(String url)
	{
		// False for a null URL and true for any other URL except the one in lastBadUrl. For
		// example, with lastBadUrl null, any non-null URL counts as changed.
		return ((url != null) && !url.equals(lastBadUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:	// Track info dialog
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is inflated again each time this managed dialog is created, and
				// trackInfoView always points to the latest copy.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			case 3:	// "Getting track info" progress dialog
			{
				// An indeterminate progress dialog. Cancelling it stops the fetch and removes the
				// dialog, so the next showDialog(3) creates it again and onPrepareDialog starts a
				// new fetch.
				ProgressDialog pDialog = new ProgressDialog(this);

				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog call, so dialog 2 is filled from the current
		// fields each time, and dialog 3 starts a new fetch each time.
		super.onPrepareDialog(id, dialog);

		AudioItem audioItem;

		switch (id)
		{
			case 2:	// Track info dialog
				updateAudioTrackInfo();
				break;

			case 3:	// "Getting track info" progress dialog
				audioItem = trackInfoItem;

				if (audioItem != null)
				{
					// Live streams fetch stream metadata from their URI unless that URI failed
					// before. A URI that failed shows the info at once with empty metadata.
					if (audioItem.source.isLiveStream() == true)
					{
						// Get metadata from the stream URI unless it failed before
						if (isUrlChanged(audioItem.uri))
						{
							trackInfoItem = audioItem;
							MetadataTaskCallback callback = new MetadataTaskCallback(this, audioItem);
							MetadataFetchTask curTask = new MetadataFetchTask(callback);
							metadataTask = curTask;

							curTask.execute(new String[] {audioItem.uri});
						}
						else
							showTrackInfo(audioItem, ShoutcastMetadata.empty());	// Don't get Shoutcast metadata
					}
					else
					{
						// Get metadata from the asset or the file
						trackInfoItem = audioItem;
						TrackInfoCallback callback = new Audio566838TrackInfoCallback(this, audioItem);

						if (audioItem.isAsset())
						{
							AssetMetadataTask curTask = new AssetMetadataTask(callback);
							metadataTask = curTask;

							try
							{
								// An asset path is resolved relative to the playlist folder when
								// it has one. For example, folder "sounds" and URI "a.mp3" open
								// "sounds/a.mp3".
								String path = audioItem.uri;
								String assetDir = (playlist != null) ? playlist.folder : null;

								if ((assetDir != null) && !"".equals(assetDir))
									path = assetDir + '/' + path;

								curTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// a runnable is posted to show the info without metadata.
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Audio566838TrackInfoRunnable(this, audioItem));
							}
						}
						else
						{
							// Items that are neither live streams nor assets have their file info
							// read from their URI.
							RemoteFileInfoTask curTask = new RemoteFileInfoTask(callback);
							metadataTask = curTask;

							curTask.execute(new String[] {audioItem.uri});
						}
					}
				}
				else
				{
					// Posts a message to remove the dialog, if it is visible.
					if (handler != null)
						handler.post(new ClearTrackInfoRunnable(this));
				}
				break;

			default:
				break;
		}
	}
	// END Track info dialog support		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, write access is checked again. If it is granted, the
		// pending request goes on to the storage permission step. Otherwise it is dropped.
		if (requestCode == 50)	// Write settings permission screen
		{
			if (canWriteSettings())
			{
				if ((pendingAction != -1) && (pendingTrackIndex != -1))
					setSoundWithPermission(pendingAction, pendingTrackIndex);
			}
			else
			{
				pendingAction = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// BEGIN Sound items support
	private boolean hasPhoneRadio()
	{
		// Defaults to true, so a missing TelephonyManager still counts as having a radio. Only
		// PHONE_TYPE_NONE reports false.
		boolean hasPhoneRadio = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasPhoneRadio = false;
		}

		return hasPhoneRadio;
	}

	private void setSystemSound(int id, int soundType)
	{
		String message = null;
		String state = Environment.getExternalStorageState();

		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone radio. The first failure sets one toast message, and
		// only full success starts SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(id) ? ((AudioItem)playlist.getItem(id)) : null);

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream() == false)
					{
						// If it's a ringtone, make sure this is a phone with a radio
						// before trying to set it.

						if (hasPhoneRadio() || (soundType != RingtoneManager.TYPE_RINGTONE))
						{
							// SetRingtoneService gets the item, the playlist folder and the sound
							// type, and reports back through broadcasts that SetRingtoneReceiver
							// listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
					else
						message = getString(R.string.unable_to_set_live_stream, getTypeName(soundType));
				}
				else
					message = getString(R.string.error_could_not_get_selected_item);
			}
			else
				message = getString(R.string.error_no_playlist);
		}
		else
			message = getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType));

		if (message != null)
		{
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getTypeName(int soundType)
	{
		String typeName;

		// Only the three RingtoneManager types used in this activity are mapped. Any other value
		// throws IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}
	// END Sound items support

	private String buildShareText(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" with only the parts present, then adds the URI when
		// the item is shareable. For example, title "Song", artist "A", year "2000" and no album
		// give "Song (A, 2000)". A missing title uses the URI alone.
		String textToShare = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							title += album;

							if (hasYear)
								title += ", " + year;
						}
						else if (hasYear)
							title += year;
					}

					title += ")";
				}

				if (audioItem.isShareable() == true)
				{
					if (title.length() > 0)
						title += " ";	// Add space between previous string and next
					title += audioItem.uri;
				}

				textToShare = title;
			}
			else
			{
				String filename = audioItem.uri;

				if ((filename != null) && (filename.length() > 0))
					textToShare = audioItem.uri;
			}
		}

		// The result is always wrapped in the listening_to format, including when nothing was
		// found.
		textToShare = getString(R.string.listening_to, textToShare);

		return textToShare;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this playlist and asks it to play the playlist's
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Results are unused
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service only when it plays this playlist. Otherwise only
				// the local current index moves and the list is redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (repeat)
				{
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

	// Playback UI members
	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view when it exists. Otherwise it sets the deferred
		// flag that onCreateOptionsMenu checks.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startRefreshWhenReady = false;
		}
		else
		{
			startRefreshWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// Always clears the deferred flag, so a spinner requested before the menu existed is not
		// started later.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startRefreshWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Controls are enabled only when the service plays this playlist. Otherwise everything
			// resets to 0:00 and no_track, and the list is redrawn.
			if ((audioService != null) && isServicePlayingPlaylist())
			{
				// Enable and set up seekbar

				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is not cached or the status text is
					// missing or no_track, so a more specific message already shown is kept.
					if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int curPos = audioService.getPosition();

					// A position or duration of -1 is shown as 0:00.
					if (curPos != -1)
					{
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormat.format(curPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");

					// The updater starts only while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this playlist. The
						// time label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isServicePlayingPlaylist())
								audioService.seekTo(value);

							setCurrentTimeText(TimeFormat.format(value));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disable and clear seekbar

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeInMilliseconds)
	{
		// The manager loads the JSON file if it is not older than the max age. Its answer arrives
		// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.action.LOAD", null,
			this, Audio566838_PlaylistManager.class);

		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566838_playlist.json");
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.action.SAVE", null, this,
			Audio566838_PlaylistManager.class);

		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566838_playlist.json");

		// The playlist goes to the manager through its static setter before the SAVE intent is
		// sent.
		Audio566838_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible. Pause shows only while playing and while the
		// service plays this playlist.
		boolean showPauseButton = playing && isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			// SHUFFLE keeps the current drawable and tints it themeColor. Every other mode resets
			// the shuffle drawable and tints it secondaryColor.
			switch (playlistMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			// Only ONE_TRACK uses the repeat-one drawable. OFF and unknown modes are tinted
			// secondaryColor, while ONE_TRACK and ALL_TRACKS are tinted themeColor.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// setColorFilter replaces any earlier filter, so the icon ends with themeColor
					// in SRC_IN mode.
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		// A single Toast instance is created lazily with empty text and then reused, with its text
		// updated for each non-empty message.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		// The time views are looked up once and then cached. Nothing happens when the layout lacks
		// them.
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the title view is missing, so later checks against
		// no_track still see the latest text.
		statusText = text;

		if (trackTitleText == null)
			trackTitleText = (TextView)findViewById(R.id.track_title);

		if (trackTitleText != null)
			trackTitleText.setText(text);
	}

	// Stops the time blinking and leaves the time visible
	private void startTimeBlink()
	{
		// Only runs once currentTimeText has been looked up.
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Points the service at the new playlist, keeping the current track when the service plays the same list
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers set the playlist field to newPlaylist before calling. If the service's list is
		// not that same playlist but matches it, the current track is carried over: the service's
		// index is kept when its item equals the service's current item, and otherwise the current
		// item is looked up in the new list, first as an item and then by URI.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isSameAs(playlist))
				{
					// A service playing an unrelated list is left untouched, and the method
					// returns without handing the new playlist to the service.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Keep the current track if it's the same locally

					int currentIndex = servicePlaylist.getCurrentIndex();

					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem musicItem = audioService.getCurrentItem();

						if (musicItem != null)
						{
							currentIndex = newPlaylist.indexOf(musicItem);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(musicItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index that is not found (-1) or is out of range leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Copies the service's playback state onto the new playlist before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The RINGTONE_SET and ERROR actions are compared, but neither leads to any UI change.
			String action = intent.getAction();

			// Results of setting a sound need no handling here
			if (!"com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays a different playlist.
			if (!isServicePlayingPlaylist())
				return;

			if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
				intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant. valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Preparing already shows the pause button, the now-playing title and a
						// zeroed position.
						updatePlayPauseButtons(true);
						startTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopped looks up the seek bar again if onStop cleared it, resets the
						// time, and blanks the title unless it already reads no_track.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						{
							// Playing rebuilds the whole playback UI, which also restarts the
							// once-a-second progress updater.
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							startTimeBlink();
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only while the seek bar reference is cached.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. For a stopped service, a real title currently shown
				// is blanked instead of replaced: for example, with "Song" showing, a new "Song B"
				// sets the title to "".
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// serviceMatchesPrev is computed before the playlist is replaced. It is true when
				// the service has no playlist or matches the old one, and it can be true only when
				// audioService is not null, so the setPlaylist call below is reached only with a
				// service.
				boolean serviceMatchesPrev = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null)
						serviceMatchesPrev = servicePlaylist.matches(playlist);
					else
						serviceMatchesPrev = true;
				}
	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist playlistData = Audio566838_PlaylistManager.getPlaylist();

				if (playlistData != null)
				{
					// The manager's playlist is adopted with the stored shuffle and repeat modes,
					// synced into the service, shown, and saved back.
					playlist = playlistData;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (serviceMatchesPrev)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// Blinking resumes if the service is paused on the newly adopted playlist.
					if ((audioService != null) && isServicePlayingPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded, for example because it was missing or too
				// old, is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that the list is not saved here, since the
				// expansion request already asked the manager to save afterwards. The spinner
				// stops even when no playlist came back.
				boolean serviceMatchesPrev = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null)
						serviceMatchesPrev = servicePlaylist.matches(playlist);
					else
						serviceMatchesPrev = true;
				}
	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist playlistData = Audio566838_PlaylistManager.getPlaylist();

				if (playlistData != null)
				{
					playlist = playlistData;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceMatchesPrev)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
				// changes the UI, by stopping the spinner.
				String mode = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
	
				if (mode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(mode);

					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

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
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Receives the metadata fetched from a stream URI
	private static final class MetadataTaskCallback implements TrackInfoTask.Listener
	{
		/**
		 * Holds the activity and the item for the stream metadata fetch started by
		 * onPrepareDialog. A null result records the item's URI as lastBadUrl before the info is
		 * shown.
		 */
		private final Audio566838 activity;
		private final AudioItem item;

		MetadataTaskCallback(Audio566838 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(ShoutcastMetadata metadata)
		{
			// A page that could not be read (null) is not fetched again.
			if (metadata == null)
				setLastBadUrl(item.uri);
			// showTrackInfo treats null metadata as none, showing the item title with an empty
			// stream section.
			activity.showTrackInfo(item, metadata);
		}

		public final void setLastBadUrl(String url)
		{
			activity.lastBadUrl = url;
		}
	}

	// Receives the metadata read from an asset or a file
	private static final class StreamTaskCallback implements TrackInfoTask.Listener
	{
		/**
		 * Passes fetched metadata to showTrackInfo for its item without recording failed URLs.
		 */
		private final Audio566838 activity;
		private final AudioItem item;

		StreamTaskCallback(Audio566838 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(ShoutcastMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		public final void setLastBadUrl(String url)
		{
			activity.lastBadUrl = url;
		}
	}

	// Shows the track info without metadata when the asset can't be opened
	private static final class AssetFailureRunnable implements Runnable
	{
		/**
		 * Runs showTrackInfo with no metadata, so the dialog shows only the item's title and
		 * description.
		 */
		private final Audio566838 activity;
		private final AudioItem item;

		AssetFailureRunnable(Audio566838 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.showTrackInfo(item, null);
		}
	}

	// Removes the "Getting track info" dialog
	private static final class ClearTrackInfoRunnable implements Runnable
	{
		private final Audio566838 activity;

		ClearTrackInfoRunnable(Audio566838 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
		}
	}
}
