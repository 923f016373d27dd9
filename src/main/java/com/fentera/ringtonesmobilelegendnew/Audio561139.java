/*
 * Runs a screen that lists a playlist of audio tracks and plays them through a bound AudioService.
 * It also lets the user set a track as ringtone, notification or alarm sound, share what is
 * playing, or open a track-info dialog. onStart binds the service and registers three local
 * broadcast receivers, and onStop releases them all. While registered, the receivers feed playback
 * state, seek position and playlist load or expand results into the shared playlist field and the
 * control views. The playlist is either built in memory from resource arrays or loaded and
 * expanded by Audio561139_PlaylistManager, and this activity and the service can end up holding
 * the same Playlist object. Setting a sound goes through the system write-settings grant first,
 * then the external storage permission, and only then starts SetRingtoneService.
 */
package com.fentera.ringtonesmobilelegendnew;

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
 * The activity is its own click listener for every control button, and the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with playlist indices.
 */
public class Audio561139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * One static checker shared by all instances; isParentReachable asks it about the "material"
	 * entry for this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getListIconType, and share text
	 * falls back to AppUtils.getAppName with this value when no track text can be built.
	 */
	int themeColor = -1;

	/**
	 * Background color taken from the toolbar swatch; stays 0 until onToolbarSwatchReady reports a
	 * color other than -1.
	 */
	private int swatchColor = 0;

	/**
	 * Last text passed to setTrackTitle. It is saved and restored across recreation, and several
	 * paths compare it with the no_track string to decide whether to refresh or blank the title.
	 */
	private String statusText;

	// Playlist
	private Playlist playlist;

	// Long-running tasks
	private CacheSyncTask cacheTask;

	// Manager for communicating with audio services
	private LocalBroadcastManager localBroadcastManager;

	// Dynamically registered broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receivers are non-null only between onStart and onStop; the null checks in onStart keep each
	 * one from being registered twice with the LocalBroadcastManager.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Service connections
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection; when it is null, the download and delete actions start
	 * AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;

	// Service binding status
	private boolean cacheBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper pendingRequest;

	// UI elements and related data
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The menu's refresh item. It stays null until onCreateOptionsMenu runs, or when the refresh
	 * action is removed; startRefreshAnimation uses null to defer the spinner.
	 */
	private MenuItem refreshItem;

	/**
	 * Control views are looked up lazily by their setters. onStop nulls trackTitleView and seekBar
	 * so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Pending actions
	private boolean playFirstTrack;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * consumed once, by refreshPlaylistView or by onServiceConnected, whichever first runs with
	 * both a playlist and a bound service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set when the activity hands over a non-configuration instance, which happens during a
	 * configuration change; onPause sets it back to false.
	 */
	private boolean configChanging;

	// Pending ringtone / notification / alarm request
	private int permissionRequestCode = -1;
	/**
	 * Carries a pending sound request across the settings screen, the rationale dialog and the
	 * runtime permission callback. The code is 1 for ringtone, 2 for notification and 3 for alarm,
	 * the extra is the playlist index, and -1 in either means nothing is pending.
	 */
	private int permissionRequestExtra = -1;

	// Options menu and related data
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * True when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts the spinner and startRefreshAnimation clears the flag.
	 */
	private boolean startProgressWhenReady;

	// Toast
	private Toast toast = null;

	// Configuration
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Each flag gates both adding the matching entry or menu item and acting on it when selected.
	 */
	private boolean shareMenuEnabled = true;

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Display rotation captured in onCreate, or -1 if no display was available.
	 */
	private int initialRotation = -1;

	// Track Info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the live view in onSaveInstanceState
     * and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackTitle;
    /**
     * Compared by isNewTrack against a stream address; saved and restored under METADATA_HTML_KEY.
     */
    volatile String lastBadHtml;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from startTrackInfoLoad until the track info dialog is dismissed with OK or cancelled;
     * it decides whether updateTrackInfo fills the views and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

	// Downloading data about streaming audio
	AudioItem pendingAudioItem;
	/**
	 * The running metadata fetch. onDestroy and the progress dialog's cancel listener cancel it,
	 * and startTrackInfoLoad or stopTrackInfoLoad forget it once a result arrives.
	 */
	TrackInfoTask metadataTask;

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio561139_activity_title);
	}

	private boolean serviceBound = false;
    private boolean bindRequested = false;

	/**
	 * Called by the base activity to set the layout that every findViewById in this class
	 * searches.
	 */
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores saved state, and then either builds the playlist in memory or
	 * asks the playlist manager to load it. The manager check comes first so a load or expand
	 * already in progress is not started twice.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts from the services
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Toolbar
		setToolbarTitle(R.string.Audio561139_activity_title);

		// Music controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) // can be null if the layout has no music controls
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// setInflatedId(NO_ID) leaves the inflated root with the id from its own layout; if
			// inflation yields nothing, the stub is hidden so it takes no space.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause fields are looked up only while null, the same lazy pattern
		// updatePlayPauseButtons uses.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevTrackButton = (ImageButton)findViewById(R.id.prev);
		if (prevTrackButton != null)
		{
			prevTrackButton.setOnClickListener(this);
		}
		ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);
		if (nextTrackButton != null)
		{
			nextTrackButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes never change its own bounds, so full
		// data-set refreshes skip a relayout of the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1)
		{
			themeColor = AppUtils.getListIconType(this);
		}

		// Activity state
		boolean isPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
		    lastBadHtml = savedInstanceState.getString(METADATA_HTML_KEY);
		    pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
		    // A track-info fetch was in flight when the old instance went away. That item is
		    // restored here, and later it makes the playlist load request use a zero max age.
		    isPending = (pendingAudioItem != null);
		    trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
		    trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
		    trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
		    trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
		    trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
		    trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
		    trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
		    statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
		    // Puts the last status line back on the title view straight away, before the service
		    // reconnects and updateControls refreshes it.
		    if (statusText != null)
		    {
		    	setTrackTitle(statusText);
		    }
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Intent

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not replay the same
		// track.
		if (intent != null && savedInstanceState == null)
		{
			int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrack = trackIndex;

			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Playlist

		playFirstTrack = false;
		// Three paths: an expandable playlist is loaded through the manager service, a fixed one
		// is built here from resource arrays, and if the manager is already busy only the flags
		// and spinner are set.
		if (!Audio561139_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load the default playlist, and then later maybe expand it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio561139_track_types, R.array.Audio561139_track_files);
			if (playlistExpandable)
			{
				// Create the playlist the first time
				needRefreshAction = playlistExpandable;
				// With track info showing or pending the value is 0. Otherwise it is 24 hours,
				// which is 86,400,000 ms, and it is sent to the manager as the MAX_AGE_MILLISECS
				// extra.
				final long delay = (showingTrackInfo || isPending) ? 0L : 24 * DateUtils.HOUR_IN_MILLIS;

				schedulePlaylistLoad(delay);
			}
			else
			{
				// Create the playlist in memory
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio561139/playlist_997695_495624_561139";
				// fromResources reads four parallel resource arrays (files, titles, descriptions,
				// types) indexed together, so the arrays must keep the same order and length.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio561139_track_files, R.array.Audio561139_track_titles, R.array.Audio561139_track_descriptions, R.array.Audio561139_track_types);
				loaded.createMode = Playlist.CreateMode.AUTOMATIC;
				// Shuffle and repeat modes come from the saved preferences, so the in-memory list
				// starts in the mode the user last picked.
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				playlist = loaded.build();

				// Update the list
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start, because after recreation both flags were already restored
				// from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio561139_track_types, R.array.Audio561139_track_files);
			}
			// A running expand shows the spinner; if the menu is not built yet,
			// startRefreshAnimation records the request instead.
			if (Audio561139_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen has focus.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Mobile ads
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Rotation tracking
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the active color from the toolbar theme's text color.
		applyToolbarTheme(-1);

	}

	/**
	 * Computes the active color, from newThemeColor or from the toolbar theme when it is -1, and
	 * derives the inactive color from it. It then tints the transport buttons, title and times
	 * active, and the shuffle and repeat indicators inactive.
	 */
	private void applyToolbarTheme(int newThemeColor)
	{
		// Apply theme
		if (newThemeColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
			}
		}
		else
		{
			activeColor = newThemeColor;
		}
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			// Without a toolbar theme there is nothing to derive a dimmer tone from, so inactive
			// equals active.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}
		else
		{
			inactiveColor = activeColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later retint them for the current mode.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * A primaryColor of -1 means no swatch, so the control bar background is left alone; the text
	 * color is always forwarded, and -1 there again means "use the theme".
	 */
	@Override protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
	{
		if (primaryColor != -1)
		{
			swatchColor = primaryColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(primaryTextColor);
	}

	/**
	 * Returns "audio_event": the fixed word lower-cased plus a suffix.
	 */
	private static String buildEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the audio service and registers the broadcast receivers. Pairs with onStop, which
	 * undoes each step, so the bind and registrations exist only while the activity is visible.
	 */
	@Override protected void onStart()
	{
		super.onStart();

	    // Start the audio service if it isn't already running
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first connection is still pending;
		// serviceBound blocks one once connected.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
			// The start action and a player type of 0 go with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

	    // Register for broadcasted events from the services
	    if (audioServiceReceiver == null)
	    {
		    // Playback broadcasts from the service: state, now-playing text, position, track
		    // change and error; the DEFAULT category is required to match these intents.
		    IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
		    intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    {
			    localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		    }
	    }

	    if (setRingtoneReceiver == null)
	    {
		    IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
		    {
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		    }
	    }

		if (playlistManagerReceiver == null)
		{
			// Results of the playlist manager service, under action names prefixed with this
			// activity's name so other playlists' broadcasts do not match.
			IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the seek bar, times, title and buttons in line with whatever the service may
		// already be playing.
		updateControls();
	}

	/**
	 * Restarts playlist work after the activity returns from the background. An already expanded
	 * playlist is expanded again, and a saved one is reloaded with a 24-hour max age.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio561139_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
	            final long delay = 24 * DateUtils.HOUR_IN_MILLIS;
	            schedulePlaylistLoad(delay);
			}
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the list scroll position and player state before the activity can be killed.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Loads the ad again into the same container once the base class signals that a delayed load
	 * is due.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Undoes onStart. It saves the playlist, unbinds, unregisters every receiver, drops cached
	 * views and stops the spinner and blinker.
	 */
	@Override protected void onStop()
	{
	    super.onStop();

		// Save the playlist
		if (playlistExpandable)
		{
			// Skipped while the manager is saving or expanding, so a second save does not run
			// alongside its own work.
			if (!Audio561139_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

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

		// These views are fetched again by updateControls and setTrackTitle; a null trackTitleView
		// also makes updateControls refresh the title text.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// The blinker is restarted by onServiceConnected after the next bind if still paused.
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	@Override protected void onDestroy()
	{
		// A fetch still running would call back into a destroyed activity, so it is cancelled and
		// its pending item dropped.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Runs only when the activity is recreated for a configuration change, which marks that case
	 * until the next onPause.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys. The string values are what gets persisted, so changing one loses state saved
	 * under the old key.
	 */
	private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String METADATA_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Saves the pending track-info item, the dialog's text fields and scroll offset, the menu
	 * flags and the status text; onCreate reads them back under the same keys.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);

	    // Save state data
		if (pendingAudioItem != null)
		{
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingAudioItem);
		}
	    savedInstanceState.putString(METADATA_HTML_KEY, lastBadHtml);

		savedInstanceState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is read from the live dialog view; without a shown dialog the last
		// stored trackInfoScrollY is simply not written.
		if (showingTrackInfo && trackInfoView != null)
		{
		    View view = trackInfoView.findViewById(R.id.scrollview);
		    if (view != null)
			{
			    trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

	    savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
	    savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
	    savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
	    savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackYear);
	    savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
	    savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the manager's expand action with the resource arrays and file name it needs, and
	 * starts the spinner. The manager reports back with PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// start the load service before anything else can start it
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio561139_PlaylistManager.class);

		// tell it what to expand
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio561139/playlist_997695_495624_561139";
		expander.createMode = Playlist.CreateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// Hands the manager a new playlist with path, modes and owner set, through its static
		// current-playlist slot, before the service starts.
		Audio561139_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resource ids, not contents, are passed; they must name the same four parallel arrays
		// used for the in-memory build in onCreate.
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561139_track_files);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561139_track_titles);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561139_track_descriptions);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561139_track_types);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561139_playlist.json");

		// Asks the manager to save the list after expanding it, to the same JSON file name used by
		// load and save.
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// now update the UI

		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the adapter, scrolls to the saved list position, and plays any
	 * track queued for autoplay. It returns early before the view exists.
	 */
	private void refreshPlaylistView()
	{
		// Set (or refresh) the adapter used to display list items
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as its click and context-menu
			// listener; later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio561139));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			// Written by savePlaybackState into the activity's own preferences; 0 when nothing was
			// saved.
			final int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// See if there's an item pending playing back
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on another playlist. A service paused on this same playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstTrack)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrackAt(0);
				}
			}
			// Cleared even when nothing played, so the first-track request is not carried into a
			// later refresh.
			playFirstTrack =  false;
		}
	}

	// List item selected
	@Override public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);

		final String eventKey = buildEventKey();

		String scanCodePath = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then hands the playlist to the service and starts it with the
	 * play action for that index. Without a bound service only the cursor moves.
	 */
	private void playTrackAt(int index)
	{
		// Set the playlist to the current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Start or restart the service to play the track
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter's item at this index must exist; a null item stops the playback request.
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// startIndex 0 and autoplay off let the explicit TRACK_INDEX extra decide what
				// plays.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
				startService(intent);

				// A null title view makes the next updateControls replace the title with the
				// service's now-playing text.
				trackTitleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					// The play intent doubles as the bind intent; onServiceConnected then runs
					// updateControls, so it is only called directly when already bound.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Shared preference file for the shuffle and repeat settings, kept apart from getPreferences,
	 * which holds list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and local playlist, updates the icon, persists the mode name
	 * and shows the toast if one is given. null or "" means no toast.
	 */
	private void setRepeatModeWithToast(Playlist.RepeatMode mode, String toastMessage)
	{
		// Set properties on the audio service and local playlist
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the UI
		updateRepeatIcon(mode);

		// Update the saved setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode reads the new value at once.
				edit.commit();
			}
		}

		// Notify the end user so they know the change worked
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to the local and the service playlists, shuffling each for SHUFFLE, then
	 * updates the icon, preference and optional toast.
	 */
	private void setShuffleModeWithToast(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Set properties on the local playlist and the audio service
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reshuffle the service's playlist unless it has the same order as the local one
				boolean needsShuffle = true;
				if (playlist != null)
				{
				    // When the service list already has the local list's order, no second shuffle
				    // is made, so both lists keep the same track order.
				    needsShuffle = !audioPlaylist.hasSameOrder(playlist);
				}
				if (needsShuffle)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		// Update the UI
		updateShuffleIcon(mode);

		// Update the saved setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		// Let the end user know
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. valueOf throws for a stored name that is not
	 * an enum constant. The playlist or service fallback is reached only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Fetch from prefs
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
		    String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		    mode = Playlist.RepeatMode.valueOf(modeString);
		}

		// Fetch from playlist, audio service, or use default
		if (mode == null)
		{
		    mode = Playlist.RepeatMode.OFF;
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
			    mode = audioService.getRepeatMode();
			}
		}
	    return mode;
	}

	/**
	 * Same lookup for shuffle, defaulting to SEQUENTIAL and stored under "PLAYLIST_MODE".
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Fetch from prefs
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode= null;
		if (prefs != null)
		{
		    String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		    mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		// Fetch from playlist, audio service, or use default
		if (mode == null)
		{
		    mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
			    mode = audioService.getShuffleMode();
			}
		}
	    return mode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index. refreshPlaylistView later reads "listIndex" back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION)
			{
				itemIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", itemIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Checks the submenu entries that match the current saved shuffle and repeat modes each time
	 * the menu opens.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		MenuItem subItem;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
		    subMenu = item.getSubMenu();
		    if (subMenu != null) {
		        int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		        subItem = subMenu.findItem(id);
		        if (subItem != null) {
		            subItem.setChecked(true);
		        }
		    }
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
		    subMenu = item.getSubMenu();
		    if (subMenu != null) {
		        Playlist.RepeatMode mode = getRepeatMode();
		        int id = R.id.repeat_mode_off;
		        // OFF and any unlisted mode keep repeat_mode_off checked.
		        switch (mode)
		        {
		        case ONE_TRACK:
		            id = R.id.repeat_mode_single;
		            break;

		        case ALL_TRACKS:
		            id = R.id.repeat_mode_all;
		            break;

		        default:
		            break;
		        }
		        subItem = subMenu.findItem(id);
		        if (subItem != null) {
		            subItem.setChecked(true);
		        }
		    }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar menu items; anything not marked handled goes to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();

		switch (id)
		{
		case R.id.goto_current_track:
			// This entry always answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleModeWithToast(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleModeWithToast(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat changes from the menu need a playlist; without one the item falls through to the
		// base class.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatModeWithToast(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatModeWithToast(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatModeWithToast(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// List position is saved first, then expandPlaylist starts the manager and the
			// spinner.
			savePlaybackState();

			// start the refresh, then update the UI in onRestart
			expandPlaylist();

			final String eventKeyMainDetail = buildEventKey();

			String scanCodePathDetail = getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.share:
			// Builds the text to share. With a bound service that has a track, it uses the
			// service's now-playing text, skipping the no_track placeholder, and appends the
			// address of a remote item after a space. Otherwise it uses the local current item,
			// and finally the app name.
			String listeningTo = "";

			if (audioService != null && audioService.hasTrack())
			{
				// Now playing media module name
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					listeningTo = getString(R.string.listening_to, title);
				}

				// Now playing individual song details
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			}
			else
			{
				// -1 means no current track, so this branch adds nothing.
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTo = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (listeningTo.length() == 0)
			{
				String themeName = AppUtils.getAppName(this, themeColor);
				listeningTo = getString(R.string.listening_to, themeName);
			}

			// Launch chooser
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

			// A plain ACTION_SEND text intent is started directly, with no chooser wrapped around
			// it.
			startActivity(intent);

			handled = true;
			break;
		}

		// If we didn't handle it, the system handles it
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the list menu, then shows or removes the share item, and keeps the refresh item
	 * only when the playlist can be refreshed.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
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
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before the menu existed.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls a three-argument base overload with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * True only when the service is bound and its playlist matches the local one. It gates seek
	 * updates, broadcast handling and whether prev/next go to the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Builds a row's context menu. Group ids encode the action: 1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info. The item id is the playlist index, which onContextItemSelected
	 * reads back.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			// No playlist, or the index is past the last item on the list
			return;
		}
		AudioItem audioItem = playlist.getItem(index);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);

			// Track info is offered only when the index resolves to an item.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, see isPhone.
		if (ringtoneEnabled && isPhone())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	// MenuItem item is the selected context menu item
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// Extract the index value from the item ItemID.
		int itemID =  item.getItemId();
		// The item id is the playlist index put there by onCreateItemContextMenu; -1 means not one
		// of those entries.
		if (itemID == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		int groupID = item.getGroupId();
		switch (groupID)
		{
			// Ringtone, notification and alarm share one flow. Without the system write-settings
			// grant the user is first sent to settings, and onActivityResult resumes with the
			// storage permission check.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionsThenSet(1, itemID);
					}
					else
					{
						requestWriteSettingsThenSet(1, itemID);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionsThenSet(2, itemID);
					}
					else
					{
						requestWriteSettingsThenSet(2, itemID);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionsThenSet(3, itemID);
					}
					else
					{
						requestWriteSettingsThenSet(3, itemID);
					}
				}
				break;

			// Shares one item's text; buildNowPlayingText wraps even an empty title in the
			// listening_to string.
			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null)
						{
							String listeningTo = buildNowPlayingText(audioItem);
							if (listeningTo.length() == 0)
							{
								String themeName = AppUtils.getAppName(this, themeColor);
								listeningTo = getString(R.string.listening_to, themeName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							// Index is out of range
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

			// Only records the item and shows the progress dialog. onPrepareDialog then starts the
			// matching metadata task, and startTrackInfoLoad shows the result.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null)
					{
						audioItem.source.isLiveStream();

						// Handle the specified audio item
						pendingAudioItem = audioItem;

						// Start the metadata task
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Queues a download whose PendingIntent starts AudioService to play this index once
			// cached. The intent carries the playlist id, the manager prefix and a PendingIntent
			// that reloads the saved playlist file.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Intent that plays the item once it has been cached
						Intent playIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", itemID);
						playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio561139_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
						}
						Intent loadIntent = Audio561139_PlaylistManager.createLoadIntent(this, "Audio561139_playlist.json");
						playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent to AudioCacheService as a DOWNLOAD intent with the autoplay
							// extras.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}

							final String eventKeyPrecache = buildEventKey();

							String scanCodePathPrecache = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download without autoplay, again only for downloadable, non-live items.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; with no binding nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both group ids lead to playTrackAt for the row's index.
			case 14:
				playTrackAt(itemID);

				final String eventKeyTrackSelectPlay = buildEventKey();

				String scanCodePathPlay = getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(itemID);

				final String eventKeyTrackSelectPause = buildEventKey();

				String scanCodePathPause = getActivityTitleForAnalytics();
				break;

			// Pause and stop (17) reach the service only when the row is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = isSamePlaylist && (playlist.isCurrentIndex(itemID));
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = isSamePlaylist && (playlist.isCurrentIndex(itemID));
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track the service rewinds to 0. The cache progress for that address
			// is reset to 0 when the cache service is bound, and the list is repainted if either
			// step ran.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = false;
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					if (isSamePlaylist && (playlist.isCurrentIndex(itemID)))
					{
						isCurrentTrack = true;
					}
					boolean isDeleted = false;
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(itemID), 0);
						}
						isDeleted = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(itemID), 0);
							isDeleted = true;
						}
					}
					if (isDeleted)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemID);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				// Let the system handle other item selections
				return super.onContextItemSelected(item);
		}

		// Every handled group consumes the selection, even when no action was possible.
		return true;
	}

	// Permissions and receiver for writing Ringtone / Notification / Alarm ringtone settings
	private void requestPermissionsThenSet(int requestCode, int itemIndex)
	{
		// The kind and index are stored before any dialog, because the rationale dialog and
		// onRequestPermissionsResult only get a request code back.
		permissionRequestCode = requestCode;
		permissionRequestExtra = itemIndex;

		// Can we write to external storage yet?
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an info dialog and wait for a button click
				String prompt = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The runtime request uses the same code (1, 2 or 3) so
							// onRequestPermissionsResult can map it back to a ringtone type.
							ActivityCompat.requestPermissions(Audio561139.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining or dismissing the rationale clears the pending request, so
							// a later permission result does not act on it.
							permissionRequestCode = -1;
							permissionRequestExtra = -1;
							break;
						default:
							permissionRequestCode = -1;
							permissionRequestExtra = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestExtra = -1;
					}
				};

				showPermissionDialog(prompt, buttonListener, cancelListener);
			}
			else
			{
				// Request permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

				// See onRequestPermissionsResult for more.
			}
		}
		else
		{
			// Permission granted
			switch (requestCode)
			{
			// Permission already held: the sound is set at once, mapping 1, 2 and 3 to the
			// RingtoneManager types.
			case 1:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			permissionRequestExtra = -1;
		}
	}

	/**
	 * Shows a message dialog with OK and Cancel bound to the same listener, which tells them apart
	 * by the button id; the cancel listener covers back-press and outside taps.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(prompt);
		builder.setPositiveButton(android.R.string.ok, buttonListener);
		builder.setNegativeButton(android.R.string.cancel, buttonListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Request codes 1–3 double as the ringtone kind. An empty grantResults array, as for an
	 * interrupted request, counts as a denial. The pending fields are cleared on every path,
	 * including the base-class default.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The user granted this privilege, so set the ringtone
				setRingtoneFromItem(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The user granted this privilege, so set the notification sound
				setRingtoneFromItem(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The user granted this privilege, so set the alarm sound
				setRingtoneFromItem(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset members for next ringtone and next permission request
		permissionRequestCode = -1;
		permissionRequestExtra = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package. Its result
	 * arrives in onActivityResult under code 50.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionRequestExtra = itemIndex;

		// Show an info dialog and wait for a button click
		String prompt = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = null;
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:com.fentera.ringtonesmobilelegendnew");
					intent.setData(uri);
					// Code 50 is matched in onActivityResult, which rechecks the grant and resumes
					// the stored request.
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionRequestExtra = -1;
					break;
				default:
					permissionRequestCode = -1;
					permissionRequestExtra = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestExtra = -1;
			}
		};

		showPermissionDialog(prompt, buttonListener, cancelListener);
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called from metadata task callbacks. The request is forgotten at once, and the dialog work
	 * is posted to the main thread.
	 */
	void startTrackInfoLoad(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		metadataTask = null;
		pendingAudioItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(
					new Runnable()
					{
						public void run()
						{
							// Order matters: the progress dialog goes first, then the fields are
							// filled. showDialog then triggers onPrepareDialog, which copies those
							// fields into the views.
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							applyTrackInfo(audioItem, metadata);

							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);

							isNewTrack(audioItem.uri);
						}
					}
			);
		}
	}

	/** Forgets the finished track-info request. */
	void stopTrackInfoLoad()
	{
		metadataTask = null;
		pendingAudioItem = null;
	}

	/** Copies the track* fields into the info dialog's views while it is shown. */
	void updateTrackInfo()
	{
		// Insert content in each section of the Track Info dialog

		if (showingTrackInfo && trackInfoView != null)
		{
			TextView labelView;
			TextView titleView;
			View headerView;
			View separatorView;

			// Item title
			titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				// An item without a title still shows the track_has_no_title text rather than an
				// empty line.
				if (trackTitle != null && trackTitle.length() > 0)
				{
					titleView.setText(trackTitle);
				}
				else
				{
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Playing track artist
			headerView = trackInfoView.findViewById(R.id.artist_heading);
			separatorView = trackInfoView.findViewById(R.id.artist_line);
			labelView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.VISIBLE);
				}
				if (labelView != null)
				{
					labelView.setText(trackArtist);
					labelView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.GONE);
				}
				if (labelView != null)
				{
					labelView.setVisibility(View.GONE);
				}
			}

			// Playing track album
			headerView = trackInfoView.findViewById(R.id.album_heading);
			separatorView = trackInfoView.findViewById(R.id.album_line);
			labelView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.VISIBLE);
				}
				if (labelView != null)
				{
					labelView.setText(trackAlbum);
					labelView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.GONE);
				}
				if (labelView != null)
				{
					labelView.setVisibility(View.GONE);
				}
			}

			// Playing track year
			headerView = trackInfoView.findViewById(R.id.year_heading);
			separatorView = trackInfoView.findViewById(R.id.year_line);
			labelView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.VISIBLE);
				}
				if (labelView != null)
				{
					labelView.setText(trackYear);
					labelView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.GONE);
				}
				if (labelView != null)
				{
					labelView.setVisibility(View.GONE);
				}
			}

			// Playing track Shoutcast data
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
			labelView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.VISIBLE);
				}
				if (labelView != null)
				{
					labelView.setText(trackShoutcast);
					labelView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.GONE);
				}
				if (labelView != null)
				{
					labelView.setVisibility(View.GONE);
				}
			}

			// Playing track description
			headerView = trackInfoView.findViewById(R.id.description_heading);
			separatorView = trackInfoView.findViewById(R.id.description_line);
			labelView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.VISIBLE);
				}
				if (labelView != null)
				{
					labelView.setText(trackDescription);
					labelView.setVisibility(View.VISIBLE);

					// Reapply the scroll position to the scroller
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so it runs after the new text has been laid out; scrolling before
						// layout would clamp to the old content height.
						scrollView.post(new Runnable()
						{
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
				if (headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null)
				{
					separatorView.setVisibility(View.GONE);
				}
				if (labelView != null)
				{
					labelView.setVisibility(View.GONE);
				}
			}
		}
	}

	/** The next info dialog opens at its top. */
	void updateViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * A null address is never new; while lastBadHtml is null, every non-null address counts as
	 * new.
	 */
	private boolean isNewTrack(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Dialogs managed by the platform are created once per id and reused until removeDialog, which
	 * is why the progress dialog is removed after every fetch.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:

			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						// Cancelling the progress dialog stops the running fetch and drops the
						// pending item, so no track info dialog follows.
						@Override public void onCancel(DialogInterface arg0)
						{
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingAudioItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
			);

			break;

		case DIALOG_TRACK_INFO:

			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so updateTrackInfo and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}
			);
			builder.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
			);

			// Create a dialog from the builder
			dialog = builder.create();

			break;

		default:

			// Let the base activity handle it
			dialog = super.onCreateDialog(id);

			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For track info it refreshes the view contents; for the progress
	 * dialog it starts the fetch that fits the pending item.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Populate the dialog with data
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:

			updateTrackInfo();

			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null)
			{
				if (audioItem.source.isLiveStream())
				{
					// Live streams get their metadata from the stream server
					final boolean isNewTrack = isNewTrack(audioItem.uri);
					if (!isNewTrack)
					{
						startTrackInfoLoad(audioItem, ShoutcastMetadata.empty());
					}
					else
					{
						pendingAudioItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(
								new TrackInfoTask.Listener()
								{
									@Override public void onTrackInfo(ShoutcastMetadata metadata)
									{
										startTrackInfoLoad(audioItem, metadata);
									}
								}
						);
						metadataTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
				else
				{
					// Prepare for loading file metadata
					pendingAudioItem = audioItem;
					TrackInfoCallback listener = new Audio561139TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;

						try
						{
							// The asset path depends on the playlist that owns the item
							String audioFile = audioItem.uri;
							// A playlist that is still loading counts as having no folder.
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset name, for example folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// leaves the uri as is.
							if (folder != null && !"".equals(folder))
							{
								audioFile = folder + "/" + audioFile;
							}

							// Open the asset file as an AssetFileDescriptor
							AssetManager assetManager = getAssets();
							// openFd works only on assets stored uncompressed and throws an
							// IOException otherwise, which the catch below handles.
							AssetFileDescriptor fileDescriptor = assetManager.openFd(audioFile);

							// Schedule it to run
							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						}
						catch (IOException e)
						{
							// Signal that we got bad news

							e.printStackTrace();

							// When the asset cannot be opened, the request is cleared and the
							// progress dialog removed. No track-info dialog follows; a toast says so.
							metadataTask = null;
							pendingAudioItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Audio561139ErrorRunnable(this));
							}
						}
					}
					else
					{
						RemoteFileInfoTask task = new RemoteFileInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// Remove this dialog as soon as possible
				if (mainHandler != null)
				{
					mainHandler.post(
							new Runnable()
							{
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
					);
				}
			}
			break;
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If the grant was given and a request is
	 * stored, the flow continues with the storage permission; otherwise the request is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:

			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestExtra != -1)
				{
					requestPermissionsThenSet(permissionRequestCode, permissionRequestExtra);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestExtra = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Phone detection for the ringtone setting
	private boolean isPhone()
	{
		// With no TelephonyManager the device is treated as a phone; PHONE_TYPE_NONE marks devices
		// without telephony.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean result = true; // if in doubt, treat it as a phone
		if (telephonyManager != null)
		{
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	// Set a ringtone, notification or alarm sound from a playlist item
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		String ringtoneTypeName;
		// External storage must be MEDIA_MOUNTED (readable and writable). Otherwise the user is
		// told the sound cannot be set, naming the requested type.
		String flags = Environment.getExternalStorageState();
		boolean isStorageWritable = Environment.MEDIA_MOUNTED.equals(flags);

		if (isStorageWritable)
		{
			// Make sure we can do it at all
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An invalid index leaves the item null and ends in the could-not-get-item toast.
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					// Live stream limitation
					if (audioItem.source.isLiveStream())
					{
						ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}

					// Devices without telephony can't use a ringtone
					else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					// Set it in the background
					else
					{
						// The actual copy and assignment run in SetRingtoneService, which gets the
						// item, the playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label and throws for any other type; callers pass only
	 * the three types above.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	// Builds the "listening to" text from the title, details and address of an item
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// For title "Intro", artist "Band" and album "Live" the text becomes "Intro (Band, Live)".
		// A remote item adds a space and its uri, and the result goes into the listening_to
		// string.
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details join with ", " in artist, album, year order, skipping the empty ones;
				// without any, the bare title is used.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else
			{
				// Without a title the uri alone is used. With neither, the listening_to string
				// gets an empty argument.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	// BROADCAST RECEIVERS

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the control bar from the service's local broadcasts, ignoring all of them unless
		 * the service is playing this activity's playlist.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
				int playerTypeIndex = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
				// Preparing shows the now-playing text, swaps to the pause button, stops the blink
				// and zeros the position.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;

				case Paused:
					// Paused shows the play button and starts blinking the current time.
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;

				case Stopped:
					// After a restart onStop has nulled seekBar, so it is looked up again here. A
					// real track title is blanked, but the no_track text is kept.
					if (seekBar == null)
					{
						// Reconnect after activity restart
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Each state change repaints the list so row indicators follow the player.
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
					// Position is in the same unit as the max set from getDuration in
					// updateControls.
					int seekPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}

			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. When the service is stopped and a real title is
				// shown, the new text is replaced by "" so no stale title remains.
				String labelText = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
				if (labelText == null || labelText.length() == 0)
				{
					// If there is no text, show this message
					labelText = getString(R.string.no_track);
				}
				else
				{
					String titleText = labelText;
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								titleText = "";
							}
						}
					}
					labelText = titleText;
				}

				// Assign the resulting string

				setTrackTitle(labelText);
			}

			// Error handling from player
			else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action))
			{
				// Player errors replace the title line with the message.
				String message = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from the playlist manager service: loaded, not loaded, expanded, saved
		 * and error.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist before it is replaced. No service gives false;
				// a service with no playlist yet counts as the same.
				boolean isSamePlaylist = audioService != null;
				if (isSamePlaylist && audioService.getPlaylist() != null)
				{
					isSamePlaylist = audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio561139_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list takes over with the user's saved modes; mergePlaylist moves
					// its cursor to the service's track before the view refresh.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					mergePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved straight back through the manager.
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();
					// A paused service on this playlist resumes the time blink after the list
					// swap.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved to load, so the playlist is built by expanding from resources
				// instead.
				expandPlaylist();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same takeover as the loaded case, without saving, since expanding already asked
				// the manager to save; the spinner stops either way.
				boolean isSamePlaylist = audioService != null;
				if (isSamePlaylist && audioService.getPlaylist() != null)
				{
					isSamePlaylist = audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio561139_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					mergePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					// The status extra must name a PlaylistStatus constant or valueOf throws; only
					// a failed expand changes the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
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

	// PLAYBACK CONTROLS

	@Override public void onClick(View view)
	{
		// Dispatches the control-bar buttons by view id.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 without a playlist.
					final int playlistTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlistTrackIndex);
					intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
					startService(intent);

					final String eventKey = buildEventKey();

					String scanCodePath = getActivityTitleForAnalytics();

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
				// While the service plays this playlist it moves the track itself; otherwise only
				// the local cursor moves and the list repaints.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleModeWithToast(Playlist.ShuffleMode.SHUFFLE, message);
				}
				else
				{
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleModeWithToast(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				switch (repeatMode)
				{
				case OFF:
					String message = getString(R.string.repeating_current_song);
					setRepeatModeWithToast(Playlist.RepeatMode.ONE_TRACK, message);
					break;

				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatModeWithToast(Playlist.RepeatMode.ALL_TRACKS, message);
					break;

				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatModeWithToast(Playlist.RepeatMode.OFF, message);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a spinner, or records the request until
	 * onCreateOptionsMenu provides the item.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a pending spinner request is cancelled too.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service instance from the binder, then syncs the UI and playlist with it. The
		// service may have been playing before this activity connected.
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() may yield null, and the null checks below allow for that.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Update the UI as the service might have started playback prior to the UI connecting
			updateControls();

			// Correct initial blinker state
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			// The service connection might happen after the playlist has been loaded, so make it
			// so that we start the service from the proper track
			if (playlist != null && audioService != null)
			{
				// An empty service gets the local playlist. A service already holding a matching
				// list keeps its copy and the activity and adapter adopt it, so both share one
				// Playlist.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// Inject the UI list into the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Adopt the service's copy of the same playlist
					if (playlist.matches(serviceList))
					{
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}

					}
				}

				// See if there's an item pending playing back
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrackAt(0);
					playFirstTrack = false;
				}
			}

			// Update shuffle and repeat indicators
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Stores the cache service, then sets its working file and merges this activity's saved
		// cache file into it, in that order.
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Prepare job queue and backup file
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio561139_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingRequest = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Brings each playlist item's cache flag and state in line with files on disk, the download
	 * rules and what the audio service is playing. The activity field must be set before execute,
	 * because doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio561139 activity;

		// Brings the cache state of each playlist item in line with the files and the player.
		// Slow; run off the UI thread.
		@Override protected final Boolean doInBackground(Void ... params)
		{

			boolean repaintNeeded = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Network policy
				boolean isWifi = NetworkUtils.isCacheAvailable();
				boolean handlePromptByDefault = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// Playing audio service
					boolean sameNowPlayingSong = activity.playlist.matches(activity.audioService.getPlaylist());
					// The service's current item counts only when it plays this playlist;
					// otherwise AudioItem.empty() is compared.
					AudioItem pendingAudioItem = sameNowPlayingSong ? activity.audioService.getCurrentItem() : (AudioItem.empty());

					// Walk the playlist, rebuilding the cache as we go
					int playlistItemCount = activity.playlist.size();
					for (int i = 0; i < playlistItemCount && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							boolean isPendingAudioItem = audioItem.isSameTrack(pendingAudioItem);

							// Clear up stale data and build up new data
							if (activity.cacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// Flagged cached but not usable (policy off or file gone) loses
								// the flag. A DOWNLOADED item gains the flag only when the file
								// exists and the policy allows, else it drops back to NONE.
								if (cacheItem.cached)
								{
									if (!isWifi || !activity.isCached(cacheItem.fileName))
									{
										activity.cacheService.setFlag(itemUri, false);
										repaintNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifi && activity.isCached(cacheItem.fileName))
									{
										activity.cacheService.setFlag(itemUri, true);
									}
									else
									{
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}

									repaintNeeded = true;
								}

								// Reset abandoned items
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are started again when downloads are allowed.
								// Playing or streaming marks on anything but the service's current
								// item become STOPPED.
								if (handlePromptByDefault && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!sameNowPlayingSong || !isPendingAudioItem)
									{
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										repaintNeeded = true;
									}
								}
							}

							// Update currently playing or paused items each cycle
							if (sameNowPlayingSong && isPendingAudioItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
									}
									repaintNeeded = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
									repaintNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the cached file state is checked
					int playlistItemCount = activity.playlist.size();
					for (int i = 0; i < playlistItemCount && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							if (activity.cacheService.hasItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.cached)
								{
									if (!isWifi || (!activity.isCached(cacheItem.fileName)))
									{
										activity.cacheService.setFlag(itemUri, false);
										repaintNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifi && (activity.isCached(cacheItem.fileName)))
									{
										activity.cacheService.setFlag(itemUri, true);
									}
									else
									{
										activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									repaintNeeded = true;
								}
							}
						}
					}
				}
			}	 else if (activity.playlist != null)
			{
				AudioCacheService cacheSvc = activity.cacheService;
			}

			// True means some state changed and the list needs a repaint.
			return new Boolean(repaintNeeded);
		}

		@Override protected final void onPostExecute(Boolean result)
		{
			// The repaint is skipped once cancelled or when the view is gone.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				// Repaint playlist
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled()
		{
		}
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. All of it is
	 * enabled only while the service is playing this playlist; otherwise everything is reset to
	 * zero and no_track.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean canUpdateSeekBar = (audioService != null && isPlayingCurrentPlaylist());
			if (canUpdateSeekBar)
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Update the seekbar to reflect the start/end points
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// Set the track title to the now playing text
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String nowPlayingTitle = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingTitle);
					}

					// Show the current position
					int position = audioService.getPosition();
					// -1 from the service means no position or no duration, shown as 0 and "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Show the total time
					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Keep the seek bar updated while playing
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater loop, which reposts itself
						// while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Each call installs a new listener in place of the previous one. User drags
				// update the time label, but seek the service only while it plays this playlist.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				String titleText = getString(R.string.no_track);
				setTrackTitle(titleText);

				resetTitleBlink();

				// Paint the proper status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the given max age in milliseconds;
	 * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void schedulePlaylistLoad(final long delayTasksMaxAgeMillis)
	{
		Intent alarmIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.action.LOAD", null, this, Audio561139_PlaylistManager.class);

		alarmIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561139_playlist.json");
		alarmIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", delayTasksMaxAgeMillis);

		startService(alarmIntent);
	}

	private void savePlaylist()
	{
		// let the playlist manager service handle saving
		Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.action.SAVE", null, this, Audio561139_PlaylistManager.class);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561139_playlist.json");
		// The playlist is handed over through the manager's static slot before the save request
		// starts.
		Audio561139_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Updates the seek bar every second while audio is playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			// Stops by itself once the service is gone, the seek bar was dropped in onStop, or
			// playback is no longer playing.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Blink state of the current time view while paused
	private boolean progressVisible = false;

	private void updatePlayPauseButtons(boolean audioIsActive)
	{
		// Active means playing and on this playlist; exactly one of play and pause is visible.
		audioIsActive = audioIsActive && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (audioIsActive)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (audioIsActive)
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
		// SHUFFLE only recolors the current image to active; the other modes reset the image and
		// use the inactive tint.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one image. ALL_TRACKS and OFF share the plain repeat image,
		// and only the tint tells them apart.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queuing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so it can be saved and restored.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void resetTitleBlink()
	{
		// Only acts once currentTimeView has been found; stopping the blinker also forces the time
		// visible again.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable blinkerRunnable = new Runnable()
	{
		// Each run flips the current time between visible and invisible; the Blinker decides when
		// it runs.
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				if (progressVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	};

	private Blinker blinker = new Blinker(blinkerRunnable);

	/**
	 * True only with the cache service bound, a non-empty file name, and a file at the path the
	 * service gives for that name.
	 */
	private boolean isCached(String fileName)
	{
		boolean result = false;

		if (audioCacheServiceAvailable())
		{
			if (fileName != null && fileName.length() > 0)
			{
				File file = new File(cacheService.getPath(fileName));
				if (file.exists())
				{
					result = true;
				}
			}
		}

		return result;
	}

	private boolean audioCacheServiceAvailable()
	{
		return cacheService != null;
	}

	/**
	 * Fills the track info fields. Without metadata, or with the shared empty instance, the title
	 * is the item's own. Otherwise the song title is added after two line breaks, and
	 * trackShoutcast lists online status, listeners, peak, max and bitrate on separate lines.
	 * Artist, album and year are cleared, so their sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata)
	{
		if (metadata == null || metadata == ShoutcastMetadata.empty())
		{
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}
		else
		{
			String separator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				trackTitle = audioItem.title + separator + separator + metadata.getSongTitle();
			}
			else
			{
				trackTitle = audioItem.title;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackShoutcast = sb.toString();
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * The parameter is the newly adopted list, which callers have already stored in this.playlist.
	 * When the service holds a different but matching list, the new list's cursor moves to the
	 * service's current track, found by the service index, then by item, then by uri. In every
	 * case the new list takes the service's state and replaces the service's list.
	 */
	private void mergePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				if (!serviceList.isSameAs(this.playlist))
				{
					// A service list that does not match leaves both untouched.
					if (!serviceList.matches(playlist))
					{
						return;
					}

					// Set the position of the new playlist to the track the service is on
					int matchingIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only if it still points at its current
					// item; otherwise the new list is searched.
					if (matchingIndex == -1 || !AudioItem.areSame(serviceList.getItem(matchingIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							matchingIndex = playlist.indexOf(audioItem);
							if (matchingIndex == -1)
							{
								matchingIndex = playlist.indexOf(audioItem.uri);
							}
						}
						else
						{
							matchingIndex = -1;
						}
					}

					if (playlist.isValidIndex(matchingIndex))
					{
						playlist.setCurrentIndex(matchingIndex);
					}
				}

				// Take over the playback state of the service playlist
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Fixed answers for the base activity: analytics type "Audio", no custom window color, not a
	 * detail screen, toolbar on.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	 * Overridden with an empty body, so leaving the app through home does nothing extra here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

}
