/*
 * Shows one fixed list of audio tracks, drives a bound playback service through intents, and
 * offers per-track actions: playing, setting a ringtone, notification or alarm sound, sharing,
 * cache downloads and a track-info dialog. The list is either built straight from resource arrays
 * or, when expandable, loaded from and saved to a JSON file by a playlist manager service, whose
 * local broadcasts replace the playlist field. onStart binds the player service and registers
 * three receivers; onStop saves expandable playlists, unbinds and unregisters. In between, player
 * broadcasts drive the seek bar, title text, play/pause buttons and a blinking time display. On
 * connection, a service already holding a matching non-empty playlist has that object adopted, so
 * both sides share one current index and order.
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
 * Acts as the click, item-click and context-menu listener of its own PlaylistAdapter, so every
 * list and control event lands in the methods below.
 */
public class Audio567738
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int toolbarBgColor;
	/**
	 * Text last given to setTitleText, kept even when no title view exists. It is saved across
	 * recreation and compared with the no_track string to decide whether a new now-playing text
	 * may replace it.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects and again after onDestroy; the many null checks cover
	 * both periods.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheBound;
	/**
	 * Set only by cacheConnection. While it is null, cache actions fall back to starting
	 * AudioCacheService with intents instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so its background pass does not outlive the visible
	 * activity.
	 */
	private PlaylistLoadTask playlistTask;
	/**
	 * View inflated for dialog 2; applyTrackInfo fills it and onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved in the bundle so a recreated dialog reopens
	 * where it was; reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
	 * so a recreation can resume the fetch, and cleared on completion, cancel or failure.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URI for which stream metadata is not fetched again; needsTrackInfoRefresh compares against
	 * it. Being volatile, a write to it is visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes from the manager's JSON file instead of the resource arrays;
	 * restored from the bundle, it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once service and playlist are both ready; refreshAdapter and
	 * onServiceConnected consume and clear it.
	 */
	private boolean playFirstPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
	 * configuration change in progress.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
	 * then expands the item. Saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists.
	 */
	private boolean refreshPending;
	/**
	 * True while the track-info dialog is showing; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper readyMonitor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks the value as not yet read; onCreate fills it from AppUtils.getListIconType, and it
	 * is later passed to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Sound type awaiting a permission step (1 ringtone, 2 notification, 3 alarm) and, on the next
	 * line, its track index; -1 means nothing pending. Together they carry the choice through the
	 * permission dialog and the system settings screen.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermArg = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colors, replaced by applyToolbarColors in onCreate; toolbarIconColor tints the
	 * shuffle and repeat indicators when their mode is inactive.
	 */
	private int toolbarColor = -536870913;
	private int toolbarIconColor = -536870913;
	/**
	 * serviceBinding marks a bind in flight, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context-menu entries; each is checked both when the menu is built and when
	 * an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility that the next blink applies to the current-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none.
	 * onServiceConnected or refreshAdapter consumes it once and resets it so it does not replay.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Runs once the player service is bound: it adopts or supplies the playlist, performs any
	 * pending auto-play and brings the controls and icons up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder wraps a reference to the service; the null checks below cover a reference
			// that yields no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused player on this playlist is shown by a blinking time display.
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startTitleBlink();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty matching service playlist is adopted, and the adapter is repointed
				// to it, so activity and service share one object. An empty or absent one is
				// replaced by the activity's playlist. A non-empty one that does not match is left
				// alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// adopt the service's copy when it holds the same playlist
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play track wins over the play-first request; both are cleared
				// so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrackAt(0);
					playFirstPending = false;
				}
			}
			// Shuffle and repeat icons are refreshed last, after the playlist choice, since
			// getShuffleMode and getRepeatMode may fall back to that playlist.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connection, points the cache service at its current file and merges in this activity's
	 * own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio567738_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// readyMonitor is dropped together with the connection.
			readyMonitor = null;
		}
	};
	
	/**
	 * Each run shows or hides the current-time view according to blinkVisible and then flips the
	 * flag, so successive runs alternate. stopTitleBlink leaves the view visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and time text from the player, then reposts itself after 1000 ms
	 * while the player is playing. The loop ends when playback stops, when the service is gone, or
	 * once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The player reports -1 when it has no position; the time text then reads
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio567738.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Tests whether the parent of this activity can be returned to.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Returns the class names of the activities that are possible parents of this one.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio567738_activity_title);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// broadcastManager must exist before onStart registers receivers with it.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio567738_activity_title);
		// The playback controls live in a ViewStub. Inflating with NO_ID keeps the inflated root's
		// own id, and the stub is hidden if nothing was inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// The button fields are empty on a fresh instance, so they are looked up here and cached
		// for updatePlayPauseButtons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton temp = (ImageButton) findViewById(R.id.prev);
		if (temp != null)
		{
			temp.setOnClickListener(this);
		}
		
		temp = (ImageButton) findViewById(R.id.next);
		if (temp != null)
		{
			temp.setOnClickListener(this);
		}
		
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (temp != null)
		{
			temp.setOnClickListener(this);
		}
		
		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if (temp != null)
		{
			temp.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that its own size does not depend on the
		// adapter's contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
		{
			accentColor = AppUtils.getListIconType(this);
		}
		
		boolean refreshView = false;
		// A pending track-info item sets refreshView, which below makes the playlist load accept
		// no cached age at all.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				refreshView = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// A restored status text is shown again at once, so the title survives rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not play
		// the track again.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		// While the manager is loading or expanding, no new load starts. A fresh start only
		// recomputes expandability, and an expansion in progress shows the refresh spinner.
		if (Audio567738_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567738_track_types, R.array.Audio567738_track_files);
			}
			if (Audio567738_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			// Expandable playlists are loaded from the manager's JSON file; the answer arrives as
			// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio567738_track_types, R.array.Audio567738_track_files);
			if (playlistExpandable)
			{
				refreshPending = true;
				long playlistMaxAgeMillis;
				// The age limit sent to the manager is 0 while track info is shown or pending.
				// Otherwise it is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
				if ((showingTrackInfo) || (refreshView))
				{
					// invalid anyway, check immediately
					playlistMaxAgeMillis = 0L;
				}
				else
				{
					// recent enough, allow a day old playlist
					playlistMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(playlistMaxAgeMillis);
			}
			else
			{
				// Non-expandable playlists are built here from the four resource arrays with the
				// stored shuffle and repeat modes. The service is not yet bound during onCreate,
				// so refreshAdapter only fills the list, and any auto-play waits for
				// onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio567738/playlist_997695_495624_567738";
				builder = builder.fromResources(this, R.array.Audio567738_track_files, R.array.Audio567738_track_titles, R.array.Audio567738_track_descriptions, R.array.Audio567738_track_types);
				builder.createMode = Playlist.CreateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 takes the control colors from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Applies colors to the controls, both buttons and text, from the given color.
	 * If -1 is passed, the color is taken from the toolbar theme.
	 *
	 * @param color The base color being applied to the controls, or -1.
	 */
	private void applyToolbarColors(int color)
	{
		// Without an explicit color, the theme's text color is used. When the theme attribute
		// resolves to nothing, the previous toolbarColor stays.
		if (color == -1)
		{
			int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resID != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resID));
			}
		}
		else
		{
			toolbarColor = color;
		}
		
		// Shuffle and repeat indicators get a separate icon color, the theme's inactive variant of
		// toolbarColor when a theme exists. updateShuffleIcon and updateRepeatIcon can then show
		// an active mode in the full color.
		toolbarIconColor = toolbarColor;
		
		int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resID != 0)
		{
			toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resID), toolbarColor);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(toolbarColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(toolbarColor);
		}
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(toolbarColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// A swatch of -1 means none: the control bar keeps its background while the title color is
		// still applied.
		if (swatchColor != -1)
		{
			toolbarBgColor = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarBgColor);
			}
		}
		applyToolbarColors(titleColor);
	}
	
	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The stored player type is read again on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
		// it is not running.
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;
			Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when absent, and onStop unregisters and nulls it, so a
		// start-stop cycle never registers one twice.
		if (serviceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Resets or refreshes the controls at once; values from the service arrive later through
		// onServiceConnected.
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Coming back to an expandable playlist reloads it: EXPANDED status starts a new
		// expansion, and SAVED starts a load accepting files up to one day old.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio567738_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long playlistMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(playlistMaxAgeMillis);
			}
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
		
		// List scroll position and playlist state are written on every pause, so they survive the
		// activity being killed.
		savePlaylistState();
		
		configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is handed to the manager to save, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio567738_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (playlistTask != null)
		{
			playlistTask.cancel(true);
			playlistTask = null;
		}
		
		// Unbinding pairs with the bind in onStart; both flags are reset so the next onStart binds
		// again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping the cached views ends the progressUpdater loop, which checks seekBar. The next
		// updatePlaybackUi and setTitleText then look them up afresh.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
		
		// The blinker is restarted by onServiceConnected after the next bind if still paused.
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled so its listener does not post into a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is stored and a restore reads 0.
		if ((showingTrackInfo) && (trackInfoView != null))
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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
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
		// the playlist manager service expands the playlist resources and saves them to JSON
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567738_PlaylistManager.class);
		// The manager gets a playlist built without tracks, carrying only path, modes and owner,
		// while the resource ids travel as extras. SAVE_AFTER_EXPANDING asks the manager to write
		// Audio567738_playlist.json; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or
		// ERROR answer.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio567738/playlist_997695_495624_567738";
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio567738_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567738_track_files);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567738_track_titles);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567738_track_descriptions);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567738_track_types);
		
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567738_playlist.json");
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner keeps running until an expanded or expanding-error broadcast hides it.
		showRefreshAction();
	}
	
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		// The adapter is created once and later only given the new playlist, so scroll state and
		// listeners stay in place.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567738));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restores the scroll position that savePlaylistState stored under "listIndex" in the
		// activity's own preferences, defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// now let the controller catch up with the playlist
		
		if (playlist == null)
		{
			return;
		}
		
		// Auto-play needs both playlist and service; if the service is missing, the request stays
		// pending for onServiceConnected.
		if (audioService == null)
		{
			return;
		}
		
		// A pending track plays only if the player is stopped, or paused on a different playlist;
		// otherwise the request is dropped. Example: paused on this list with autoPlayTrack 3,
		// nothing plays and autoPlayTrack becomes -1.
		if (autoPlayTrack >= 0)
		{
			boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped())
			{
				playTrackAt(autoPlayTrack);
			}
			else if ((audioService.isPaused()) && (!isPlayingThisPlaylist))
			{
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			playFirstPending = false;
		}
		else if (playFirstPending)
		{
			boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped())
			{
				playTrackAt(0);
			}
			else if ((audioService.isPaused()) && (!isPlayingThisPlaylist))
			{
				playTrackAt(0);
			}
			playFirstPending = false;
		}
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			return;
		}
		
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the track current, then asks the service to play it, but only when the adapter has an
	 * item at that index and the service is bound.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			AudioItem item = (AudioItem) adapter.getItem(trackIndex);
			if (item != null)
			{
				if (audioService != null)
				{
					// The service receives this playlist before the PLAY intent, so the
					// TRACK_INDEX extra refers to the same list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
					startService(intent);
					// Clearing titleView lets updatePlaybackUi replace the title with the new
					// track's text.
					titleView = null;
					// If the connection dropped, the same intent binds again, and
					// onServiceConnected refreshes the UI.
					if (!serviceBound)
					{
						serviceBinding = true;
						bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
					else
					{
						updatePlaybackUi();
					}
				}
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preference file, separate from the
		// per-activity preferences that hold the list position.
		SharedPreferences prefs = getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Applies the mode to service, playlist and icon, then persists it synchronously with
		// commit. A toast appears only for non-empty text, so menu selections pass null and stay
		// silent.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = null;
		if (prefs != null)
		{
			editor = prefs.edit();
		}
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the activity's playlist every time.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when hasSameOrder does not report it in the same
			// order as this playlist, so a list already matching the activity is not shuffled a
			// second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isPlayingThisPlaylist = false;
				if (playlist != null)
				{
					isPlayingThisPlaylist = servicePlaylist.hasSameOrder(playlist);
				}
				if (!isPlayingThisPlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = null;
		if (prefs != null)
		{
			editor = prefs.edit();
		}
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			// Enum.valueOf never yields null, so the fallback below runs only when no preferences
			// object is returned; a stored name matching no constant makes valueOf throw. With
			// nothing stored, OFF is read.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			// sync up with the service
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			// Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			// sync up with the service
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example in an empty list; 0 is stored then.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1)
			{
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if (prefs != null)
			{
				editor = prefs.edit();
			}
			if (editor != null)
			{
				editor.putInt("listIndex", firstItem);
				if (playlist != null)
				{
					// Player state and current track are stored next to the scroll position
					// whenever a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share is forced into the toolbar with its own icon when visible, otherwise removed from
		// the menu.
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; if a refresh started before the
		// menu existed, its spinner starts now.
		if (refreshPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshAction();
			}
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
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// One radio item per submenu is checked: shuffle on for any mode other than
				// SEQUENTIAL, and repeat off unless the mode is ALL_TRACKS or ONE_TRACK.
				int idToCheck = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = submenu.findItem(idToCheck);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int idToCheck = R.id.repeat_mode_off;
				switch (mode)
				{
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
					case OFF:
						break;
				}
				MenuItem subMenuItem = submenu.findItem(idToCheck);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
			{
				// Refresh saves the list position first, then re-expands the playlist from
				// resources.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
			}
			break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave consumed false, so the base class is also offered the
				// item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries change nothing without a playlist and then fall through to the
				// base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.share:
			{
				StringBuilder describeStringBuilder = new StringBuilder();
				// While the player is active, the text names the now-playing track unless it is
				// the no_track placeholder, plus the item's URI when shareable. Otherwise the
				// playlist's current item is described. An empty result becomes the listening_to
				// text with the app name.
				if ((audioService != null) && (audioService.isActive()))
				{
					// something is playing, share the name of the current track,
					// and its URL if available
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						describeStringBuilder.append(getString(R.string.listening_to, trackTitle));
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isShareable()))
					{
						if (describeStringBuilder.length() > 0)
						{
							describeStringBuilder.append(" ");
						}
						describeStringBuilder.append(currentItem.uri);
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// nothing is playing but a track is current, describe that track
					String describeString = describeItem(playlist.getCurrentItem());
					describeStringBuilder.append(describeString);
				}
				String describeString = describeStringBuilder.toString();
				if (describeString.length() == 0)
				{
					describeString = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, describeString);
				startActivity(intent);
				consumed = true;
			}
			break;
		}
		return ((consumed) || (super.onOptionsItemSelected(item)));
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when bound and the service's playlist matches this one; controls, broadcasts
		// and seeking all check it.
		boolean isPlaying = ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
		return isPlaying;
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id encodes the action and its item id the track index, which
		// onContextItemSelected reads back.
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		
		// Track info is offered only for an existing item; without one, the generic header is
		// used.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneMenuEnabled)
		{
			// The ringtone entry is offered only on devices with phone hardware.
			if (hasPhoneFeature())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are track indexes; -1 is not a track and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				// Setting a sound passes two gates in order: the system write-settings permission,
				// then storage permission, after which setAsSound runs. Each gate, once passed,
				// continues the chain from its own callback.
				if (ringtoneMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(1, trackIndex);
					}
					else
					{
						requestSoundPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(2, trackIndex);
					}
					else
					{
						requestSoundPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(3, trackIndex);
					}
					else
					{
						requestSoundPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String describeText = describeItem(audioItem);
							if (describeText.length() == 0)
							{
								describeText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, describeText);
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
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.source.isLiveStream();
						// The item is remembered and dialog 3 shown; onPrepareDialog then starts
						// the fetch for it.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only downloadable, non-live items are cached.
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
					{
						// Fresh request codes keep both PendingIntents distinct; with flags 0, a
						// matching existing PendingIntent would be reused with its old extras.
						int autoPlayCode = RequestCodes.next();
						Playlist plList = playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
						if (plList != null)
						{
							autoPlayIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", plList.id);
						}
						autoPlayIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio567738_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
						{
							autoPlayIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
						}
						// lets the service reload the playlist in case it was killed
						Intent loadIntent = Audio567738_PlaylistManager.createLoadIntent(this, "Audio567738_playlist.json");
						// The load intent is wrapped as a PendingIntent and passed along, so the
						// service can reload the JSON playlist later.
						autoPlayIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayPending = PendingIntent.getService(this, autoPlayCode, autoPlayIntent, 0);
						if (autoPlayPending != null)
						{
							// A bound cache service queues the download directly; otherwise the
							// same request goes to AudioCacheService as a DOWNLOAD intent carrying
							// the autoplay PendingIntent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPending);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", autoPlayPending);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the service plays this playlist and the chosen
				// track is its current one.
				if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean refreshItem = false;
					// Restarting the current track seeks the player to 0 and resets its saved
					// progress; for other tracks only the saved progress is reset, which needs the
					// cache service.
					if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						refreshItem = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						refreshItem = true;
					}
					if (refreshItem)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deletion goes to the bound cache service, or as a DELETE intent when it
						// is unbound.
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every handled group reports the selection as consumed.
		return true;
	}
	
	private void requestSoundPermission(int which, int trackIndex)
	{
		// Stored before any dialog, so the asynchronous callbacks know which sound and track to
		// set.
		pendingPermRequest = which;
		pendingPermArg = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, an explanation dialog comes first and its OK
			// launches the request; declining or cancelling clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener requestClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio567738.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermArg = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermRequest = -1;
						pendingPermArg = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request), requestClick, cancelListener);
			}
			else
			{
				// The request code is the sound type, so onRequestPermissionsResult maps 1, 2 and
				// 3 back to ringtone, notification and alarm.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
			}
		}
		else
		{
			// user already granted the permission
			switch (which)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Nothing remains pending once the sound was set directly.
			pendingPermRequest = -1;
			pendingPermArg = -1;
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button constant it
		// receives.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults array sets nothing; the track index comes from
				// pendingPermArg, stored when the request started.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermArg, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		// The pending values are cleared after every result, granted or not.
		pendingPermRequest = -1;
		pendingPermArg = -1;
	}
	
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingPermRequest = type;
		pendingPermArg = trackIndex;
		DialogInterface.OnClickListener requestClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen for granting write-settings access to this
						// package with request code 50; onActivityResult continues the chain from
						// there.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.fentera.ringtonesmobilelegendnew");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingPermArg = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermRequest = -1;
				pendingPermArg = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), requestClick, cancelListener);
	}
	
	private boolean canWriteSettings()
	{
		boolean canSet = true;
		// Before Android M, write-settings access needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canSet = Settings.System.canWrite(this);
		}
		return canSet;
	}
	
	void showTrackInfo(AudioItem pending, ShoutcastMetadata result)
	{
		// Receives a finished fetch result; the dialog work is posted to the handler so it runs on
		// the UI thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens, and the scroll
					// offset is reset so new info starts at the top.
					removeDialog(3);
					fillTrackInfo(pending, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					needsTrackInfoRefresh(pending.uri);
				}
			});
		}
	}
	
	private boolean needsTrackInfoRefresh(String uri)
	{
		// False for a null URI or one equal to lastBadHtml, which onPrepareDialog then answers
		// with empty metadata instead of a new fetch; any other URI is fetched.
		if ((uri != null) && (!uri.equals(lastBadHtml)))
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// The view is kept in trackInfoView so applyTrackInfo can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogx, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogx)
							{
								showingTrackInfo = false;
							}
						});
				
				dialog = builder.create();
			}
			break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running fetch and removes the dialog, so the next show
				// creates it anew and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Forgets the finished track-info request.
	 */
	void showTrackInfoDialog()
	{
		infoTask = null;
		pendingItem = null;
	}
	
	/**
	 * Copies the trackInfo* fields into the info dialog's views while it is shown.
	 */
	void applyTrackInfo()
	{
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				// Each empty field hides its heading, separator line and text, so only sections
				// with content show; only the title falls back to a placeholder.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					tv.setText(trackInfoTitle);
				}
				else
				{
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out and the view
					// has its full height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
			return;
		}
	}
	
	/**
	 * The next info dialog opens at its top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// Dialog 2 is refilled from the trackInfo fields on each show, which also restores its
			// content after recreation.
			applyTrackInfo();
		}
		else if (id == 3)
		{
			final AudioItem pending = pendingItem;
			if (pending != null)
			{
				// Live streams get stream metadata unless their URI equals lastBadHtml, which
				// yields empty metadata at once.
				if (pending.source.isLiveStream())
				{
					if (needsTrackInfoRefresh(pending.uri))
					{
						pendingItem = pending;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ShoutcastMetadata info)
							{
								showTrackInfo(pending, info);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(new String[]{pending.uri});
					}
					else
					{
						showTrackInfo(pending, ShoutcastMetadata.empty());
					}
				}
				else
				{
					pendingItem = pending;
					// Non-stream items report through a callback object bound to this activity and
					// the item.
					TrackInfoCallback listener = new Audio567738TrackInfoCallback(this, pending);
					if (pending.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try
						{
							String path = pending.uri;
							// Asset paths get the playlist folder as prefix when it is non-empty;
							// example: folder "tracks" and uri "song.mp3" open "tracks/song.mp3".
							String prefix = (playlist != null) ? playlist.folder : null;
							if ((prefix != null) && (!"".equals(prefix)))
							{
								path = prefix + "/" + path;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException fnfx)
						{
							// A missing asset clears the pending state and posts an
							// Audio567738TrackInfoRunnable for the item instead of starting a
							// task.
							fnfx.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio567738TrackInfoRunnable(this, pending));
							}
						}
					}
					else
					{
						RemoteFileInfoTask task = new RemoteFileInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{pending.uri});
					}
				}
			}
			else
			{
				// With nothing pending, the progress dialog is removed on a later pass of the UI
				// loop.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Back from the settings screen: with access now granted, the chain moves on to
				// storage permission using the saved type and track; otherwise the request is
				// dropped.
				if (canWriteSettings())
				{
					if ((pendingPermRequest != -1) && (pendingPermArg != -1))
					{
						requestSoundPermission(pendingPermRequest, pendingPermArg);
					}
				}
				else
				{
					pendingPermRequest = -1;
					pendingPermArg = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasPhoneFeature()
	{
		// Without a telephony service the device counts as having phone hardware; otherwise any
		// phone type except PHONE_TYPE_NONE does.
		boolean present = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			present = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return present;
	}
	
	private void setAsSound(int trackIndex, int type)
	{
		// Setting a sound requires mounted external storage, a playlist, a valid index, a non-live
		// item and, for ringtones only, phone hardware; each failed check shows its own toast.
		boolean isMounted = "mounted".equals(Environment.getExternalStorageState());
		
		if (isMounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (!item.source.isLiveStream())
					{
						if ((hasPhoneFeature()) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							// SetRingtoneService does the work; it receives the item, the playlist
							// folder for locating the file, and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				// Callers in this class pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private String describeItem(AudioItem audioItem)
	{
		StringBuilder sb = new StringBuilder();
		if (audioItem != null)
		{
			// Example: title "Intro", artist "Ann", no album, year "2001" gives "Intro (Ann,
			// 2001)", then a space and the URI if the item is shareable. Without a title only the
			// URI is used, or an empty string.
			String describeString = audioItem.title;
			if ((describeString != null) && (describeString.length() > 0))
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean appendArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean appendAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean appendYear = ((trackYear != null) && (trackYear.length() > 0));
				if ((appendArtist) || (appendAlbum) || (appendYear))
				{
					describeString += " (";
					if (appendArtist)
					{
						describeString += trackArtist;
						if (appendAlbum)
						{
							describeString += ", " + trackAlbum;
						}
						if (appendYear)
						{
							describeString += ", " + trackYear;
						}
					}
					else if (appendAlbum)
					{
						describeString += trackAlbum;
						if (appendYear)
						{
							describeString += ", " + trackYear;
						}
					}
					else if (appendYear)
					{
						describeString += trackYear;
					}
					describeString += ")";
				}
				
				if (audioItem.isShareable())
				{
					if (describeString.length() > 0)
					{
						describeString += " ";
					}
					describeString += audioItem.uri;
				}
			}
			else
			{
				describeString = "";
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0))
				{
					describeString = audioItem.uri;
				}
			}
			sb.append(describeString);
		}
		// The result is wrapped in the listening_to string in every case, even for a null item.
		String fullDescription = getString(R.string.listening_to, sb.toString());
		return fullDescription;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewID = view.getId();
			if (viewID == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the playlist to the service and starts its current track, or
					// track 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewID == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewID == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewID == R.id.prev)
			{
				// Previous and next go to the service while it plays this playlist; otherwise only
				// the list's current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewID == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewID == R.id.indicator_shuffle)
			{
				// The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
				// new state.
				Playlist.ShuffleMode newMode = null;
				String toastText = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, toastText);
			}
			else if (viewID == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentMode = getRepeatMode();
				
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// with its own toast.
				switch (currentMode)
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
	
	private void showRefreshAction()
	{
		// Without the menu item yet, the request is remembered in startProgressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}
	
	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call, since onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The controls are live only while the service plays this playlist; otherwise
			// everything resets to "0:00" and no_track, and blinking stops.
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.isActive())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or no real title is
					// shown, so a message set by an error broadcast stays.
					if ((titleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track))))
					{
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// The progressUpdater loop starts only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist;
						// the time text follows the thumb either way.
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();
				// Rows are redrawn so they reflect the inactive player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to read Audio567738_playlist.json, passing the age limit as
		// MAX_AGE_MILLISECS; the answer comes back as a broadcast.
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.action.LOAD", null, this, Audio567738_PlaylistManager.class);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567738_playlist.json");
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.action.SAVE", null, this, Audio567738_PlaylistManager.class);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567738_playlist.json");
		
		// The playlist is handed over through the manager's static current-playlist slot, not in
		// the intent.
		Audio567738_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing this playlist; in every other case play shows.
		boolean thisPlaylist = ((isPlaying) && (isPlayingThisPlaylist()));
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (thisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (thisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			// SHUFFLE keeps the drawable and uses the full toolbar color; other modes use the
			// inactive icon color.
			switch (mode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			// ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end in the
			// full toolbar color, OFF in the inactive one.
			switch (mode)
			{
				case OFF:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is created lazily and reused, so quick taps update its text instead of
			// building new toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTitleText(String title)
	{
		// statusText is updated even when no title view exists, so the text can be saved and shown
		// later.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	private void stopTitleBlink()
	{
		// Stopping leaves the time view visible, whichever phase the blink was in.
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isCachedFileExisting(String fileName)
	{
		// True only with a bound cache service, a non-empty name, and an existing file at the path
		// the service gives for that name.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getPath(fileName)).exists());
	}
	
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata result)
	{
		// The identity check against ShoutcastMetadata.empty() marks "no metadata". Then only the
		// item title appears, with no stream section.
		if ((result != null) && (result != ShoutcastMetadata.empty()))
		{
			String endl = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + endl + endl + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Five lines joined by the line separator: online or offline from the nonzero online
			// value, current and unique listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ endl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ endl + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ endl + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ endl + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are set empty, so applyTrackInfo hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}
	
	/**
	 * Hands the given playlist to the service, keeping the current track of the
	 * service's playlist when both hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// When the service's list is a different object and does not match the new one,
				// the service keeps its own playlist.
				if (!serviceList.isSameAs(playlist))
				{
					if (!serviceList.matches(newPlaylist))
					{
						return;
					}
					// The service's index is kept if its item is the player's current item;
					// otherwise the player's item is searched in the new list, first as an item,
					// then by URI. A result of -1 sets no index.
					int currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1) || (!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the player's state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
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
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Both outcomes of SetRingtoneService are received without a visible reaction.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service is bound and either has no playlist or one matching the
				// current playlist; computed before playlist is replaced.
				boolean adoptPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist onDiskPlaylist = Audio567738_PlaylistManager.getCurrentPlaylist();
				
				if (onDiskPlaylist != null)
				{
					// The loaded list gets the stored modes, goes to the service, fills the list
					// and is saved back through the manager.
					playlist = onDiskPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateModeIcons();
					
					savePlaylist();
					
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackUi();
					
					// A paused player on this list restarts the blinking display.
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no playlist on disk, so expand the playlist
				expandPlaylist();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as adoptPlaylist above, evaluated before playlist changes.
				boolean both = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist onDiskPlaylist = Audio567738_PlaylistManager.getCurrentPlaylist();
				
				if (onDiskPlaylist != null)
				{
					playlist = onDiskPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateModeIcons();
					
					if (both)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Expansion ends the refresh spinner whether or not a playlist came back.
				hideRefreshAction();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					// Of the error statuses, only ERROR_EXPANDING has a visible effect: it stops
					// the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// only broadcasts for the playlist shown here are handled
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
				intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button; Stopped resets the seek bar
				// and blanks a real title; Playing does a full refresh; Paused starts the blink.
				// The rows are redrawn after every state.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A real title is blanked on stop, while the no_track placeholder stays.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is blanked if the player is
				// stopped and a real title is showing, so a stopped player does not bring back an
				// old title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action))
			{
				// Player errors are shown in the title line.
				String msg = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTitleText(msg);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache states of the playlist items with the cached files
	 * and the state of the player.
	 */
	final class PlaylistLoadTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are checked; both callbacks reach everything
		 * through it.
		 */
		Audio567738 activity;
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean built by doInBackground; rows are redrawn only when
			// something changed and the task was not cancelled.
			Boolean refresh = (Boolean) result;
			if ((!isCancelled()) && (refresh) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Reconciles each playlist item's cache entry with the files on disk and the player's
			// state; the loops stop early on cancellation.
			Playlist currentPlaylist = activity.playlist;
			boolean refresh = false;
			
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				boolean cachingEnabled = NetworkUtils.isCacheAvailable();
				boolean autoTryCached = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist AudioItem.empty() stands as the current item, so no row
					// is treated as current.
					AudioItem currentPlayerItem = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String listItemUri = listItem.uri;
							boolean isCurrentItem = listItem.isSameTrack(currentPlayerItem);
							if (activity.cacheService.hasItem(listItemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(listItemUri);
								// A cached entry whose file is gone, or with caching disabled,
								// loses its cached flag.
								if (cacheItem.cached)
								{
									boolean itemCached = ((cachingEnabled) && (activity.isCachedFileExisting(cacheItem.fileName)));
									if (!itemCached)
									{
										activity.cacheService.setFlag(listItemUri, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean itemCached = ((cachingEnabled) && (activity.isCachedFileExisting(cacheItem.fileName)));
									if (itemCached)
									{
										activity.cacheService.setFlag(listItemUri, true);
									}
									else
									{
										activity.cacheService.setState(listItemUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// With downloads allowed, a QUEUED downloadable non-live item
								// starts downloading; otherwise a PLAYING or STREAMING mark on any
								// item not currently playing becomes STOPPED.
								if ((autoTryCached) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((listItem.isDownloadable()) && (!listItem.source.isLiveStream()))
									{
										activity.cacheService.download(listItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrentItem)))
								{
									activity.cacheService.setState(listItemUri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing, and PAUSED
							// while paused.
							if ((playingThisPlaylist) && (isCurrentItem))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(listItemUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(listItemUri, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(listItemUri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String listItemUri = listItem.uri;
							if (activity.cacheService.hasItem(listItemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(listItemUri);
								if (cacheItem.cached)
								{
									boolean itemCached = ((cachingEnabled) && (activity.isCachedFileExisting(cacheItem.fileName)));
									if (!itemCached)
									{
										activity.cacheService.setFlag(listItemUri, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean itemCached = ((cachingEnabled) && (activity.isCachedFileExisting(cacheItem.fileName)));
									if (itemCached)
									{
										activity.cacheService.setFlag(listItemUri, true);
									}
									else
									{
										activity.cacheService.setState(listItemUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			}
			
			return (new Boolean(refresh));
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
}
