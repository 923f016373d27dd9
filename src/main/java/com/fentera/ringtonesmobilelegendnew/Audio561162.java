/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, next and previous intents, while AudioServiceReceiver turns the service's
 * broadcasts into seek bar, time, title and button updates. The playlist is either built directly
 * from resource arrays or loaded and expanded by Audio561162_PlaylistManager, whose results return
 * through PlaylistManagerReceiver and the manager's static setLoadedPlaylist/getLoadedPlaylist
 * slot. onStart binds and registers, and onStop saves, unbinds and unregisters, so service and
 * view fields may be null in between. Shuffle and repeat modes live in shared preferences, and
 * context menu actions set sounds, share, manage cached downloads or open track info dialogs.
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
 * The activity is itself the click listener for the player buttons and the item and context menu
 * listener for PlaylistAdapter, which is why the adapter is built with this passed three times in
 * refreshPlaylistAdapter.
 */
public class Audio561162 extends AndromoActivity
	implements View.OnClickListener,
	           PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * One checker instance is shared by every instance of this activity; isParentReachable
	 * delegates to it with the fixed "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so changing the navigation
        // parents means editing that array, not this method.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio561162_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /** Request code used when opening the write settings screen; see onActivityResult */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 means no sound request is waiting. The two values are set before a permission prompt and
     * read back in onRequestPermissionsResult and onActivityResult, whose callbacks carry only a
     * request code, then reset to -1 on every outcome.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    
    /** Toolbar theme color overrides */
	int themeAccent = -1;
    /**
     * Set only when a toolbar swatch arrives and then painted as the background of the music
     * controls bar.
     */
    private int toolbarBgColor;
    /**
     * Replaced by applyToolbarColors once a theme or swatch color is known; activeColor tints the
     * controls and enabled mode icons, inactiveColor tints shuffle and repeat while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    
    /** Context menu settings (all are enabled by default) */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share item in the options menu, while shareMenuEnabled controls the share entry
     * in the item context menu; the two are independent.
     */
    private boolean shareMenuVisible = true;
    
	/** Track which item trackInfo was selected for */
	AudioItem pendingItem;
	/** Currently active task for retrieving metadata */
	TrackInfoTask activeTask;
	/** If currently showing track info */
	boolean showingTrackInfo;
	/** Last known bad URL */
	volatile String lastBadHtml;
	/** Track info view */
	private View trackInfoView;

	/** Receivers and reference to local broadcast manager */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers register through this manager, so they only hear broadcasts sent through
     * LocalBroadcastManager within this app process, not system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /** Cache manager service */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a running cache sync cannot post a list refresh after the
     * activity has stopped.
     */
    private PlaylistCacheTask currentTask;
    private CacheHelper cacheCallback;

	/** Track info values */
	int trackInfoScrollY;
	/**
	 * These strings and trackInfoScrollY are written to the instance state bundle and read back in
	 * onCreate, so the track info dialog can be rebuilt with the same text and scroll position
	 * after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
    /** Scrollable list of items */
    protected RecyclerView recyclerView;
    /** Layout manager for the recycler view */
    protected LinearLayoutManager layoutManager;
    
    /** Loaded playlist */
    private Playlist playlist;
    /** If playlist can be expanded */
    private boolean playlistExpandable;
    /** If there is a playlist action pending after reconnect */
    private boolean playlistActionPending;
    /** If config is changing */
    private boolean configChanging;
    /** Display rotation at creation */
    private int displayRotation = -1;
    
    /** Seek bar */
    private SeekBar seekBar;
    /** Progress text views */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /** Title text view */
    private TextView titleView;
    /** Play/pause buttons (one is always hidden) */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /** Menu item that may be used to animate progress */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu checks
     * it and starts the spinner once refreshItem has been found. It is also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true for
     * expandable playlists.
     */
    private boolean needRefresh;
    
    /** Current player type */
    private PlayerType playerType = PlayerType.STREAM;
    /** Toast used to show temp status messages */
    private Toast statusToast = null;
    
    /** If service is bound (connected) */
    private boolean serviceBound = false;
    /** If service is binding (service connection may not be active at this point) */
    private boolean serviceBinding = false;
    /** Reference to AudioService */
    private AudioService audioService;
    
    /** If current time is blinking */
    private boolean blinkOn = false;
    /**
     * Each tick flips the visibility of the current time, making it blink while playback is
     * paused; started on the Paused state and stopped by stopTitleBlink or onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
				// The current flag is applied first and flipped afterwards: with blinkOn false the
				// text is hidden and blinkOn becomes true, so the next tick shows it again.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
        }
    });
    
    /** Current track title */
    private String statusText;
    
    /** Handler */
    private final Handler handler = new Handler();
    
    /** Runnable that animates progress */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends on its own after a pause or stop, or once onStop has cleared seekBar.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar is still handed that value, but
                // the time text is set to "0:00" instead of being formatted.
                if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
                if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
            }
        }
    };
    
    /**
     * Fired when audio service is bound to activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder only carries a reference to the service; later code checks audioService
            // for null, which covers the case that the reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
            // Refresh player with current track information
            refreshPlayerControls();
            
            // If paused, start blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Apply any playlist action pending from last session
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					// The audio service has a playlist; if ours is the same, use the service's playlist
					if (playlist.matches(playlist2)) {
						playlist = playlist2;
						// startIndex is reset to 0 and autoplay switched off each time the
						// service's playlist is touched here, so nothing starts until a track is
						// explicitly played.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				} else {
					// The audio service does not currently have a playlist; assign ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Apply pending action
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistActionPending = false;
				} else if (playlistActionPending) {
					playTrackAt(0);
					playlistActionPending = false;
				}
			}

            // Update shuffle and repeat controls when service is connected
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so
            // the null checks elsewhere do not detect a disconnected service.
            serviceBound = false;
        }
    };
    
    /** Cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once connected, the cache service is pointed at its working cache file and asked to
            // merge this activity's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            // Apply current file and start loading
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio561162_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache callback is dropped on disconnect so nothing keeps calling into a service
            // that is gone.
            cacheCallback = null;
        }
    };

	/**
	 * The saved preference wins: the stored name is parsed with valueOf, so an unknown stored name
	 * throws IllegalArgumentException. With no stored value the default "OFF" gives
	 * RepeatMode.OFF, so the playlist and service fallbacks below are only reached when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		String key;
		prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			key = "REPEAT_MODE";
			repeatMode = Playlist.RepeatMode.valueOf
				(prefs.getString(key, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode but for the "PLAYLIST_MODE" key with SEQUENTIAL as default;
	 * when preferences exist the result is never null, so the fallbacks below only apply without
	 * them.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;
		String key;
		prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			key = "PLAYLIST_MODE";
			shuffleMode = Playlist.ShuffleMode.valueOf
				(prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private static String getEventKey() {
		// "Audio" lower-cased gives "audio", so the key is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Order matters here: controls and list views are wired first, then saved state is restored,
	 * intent extras read, the playlist chosen or loading started, and finally the ad, display
	 * rotation and toolbar colors applied.
	 */
	@Override 
    public void onCreate(Bundle outState)
    {
        super.onCreate(outState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio561162_activity_title);
		// The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) tells
		// ViewStub to leave the inflated root's own id unchanged.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are cached in fields because setPlayPauseVisible toggles their visibility; all
		// six buttons route to onClick, which dispatches on the view id.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}

        // The layout must contain this RecyclerView; it is dereferenced without a null check here
        // and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeAccent == -1) {
			themeAccent = AppUtils.getListIconType(this);
		}

        // Restore state (if any)
        boolean showTrackInfoOnStart = false;
        // A restored pendingItem means a track info fetch was in progress at rotation;
        // showTrackInfoOnStart then makes the playlist load below use a maximum age of 0.
        if (outState != null)
        {
			showingTrackInfo = outState.getBoolean("ShowingTrackInfo");
			// The bundle key must stay identical to the one written in onSaveInstanceState, or the
			// remembered failed url is lost after rotation.
			lastBadHtml = outState.getString("LastBad7Html");
			pendingItem = (AudioItem) outState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showTrackInfoOnStart = true;
			}
			trackInfoTitle = outState.getString("TrackInfoTitle");
			trackInfoAlbum = outState.getString("TrackInfoAlbum");
			trackInfoArtist = outState.getString("TrackInfoArtist");
			trackInfoYear = outState.getString("TrackInfoYear");
			trackInfoShoutcast = outState.getString("TrackInfoShoutcast");
			trackInfoDescription = outState.getString("TrackInfoDescription");
			trackInfoScrollY = outState.getInt("TrackInfoScrollY", 0);

            // Restore track title
            statusText = outState.getString("StatusText");
            if (statusText != null) {
				setTrackTitleText(statusText);
			}
            
            // If refresh action is pending
            startProgressWhenReady = outState.getBoolean("StartProgressWhenActionReady");
            needRefresh = outState.getBoolean("NeedRefreshAction");
            playlistExpandable = outState.getBoolean("PlaylistIsExpandable");
        }

		// Get intent info
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start; after rotation the bundle is not null, so
		// an AutoPlayTrack extra is not replayed a second time.
		if (intent != null && outState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playlistActionPending = false;
		// If the playlist manager is idle, an expandable playlist is loaded from its saved file
		// while a static one is built in place; if the manager is still busy, only the expandable
		// flag and spinner are restored.
		boolean loading = Audio561162_PlaylistManager.isLoading(this);
        if (!loading)
        {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio561162_track_types, R.array.Audio561162_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The value becomes the MAX_AGE_MILLISECS extra: 24 * 3600 * 1000 = 86,400,000 ms,
				// one day, or 0 when track info is showing or was being fetched.
				loadPlaylist(showingTrackInfo || showTrackInfoOnStart ? 0 : 24 * 3600 * 1000L);
			}
			else
			{
				// Static playlists do not require loading
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio561162/playlist_997695_495624_561162";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio561162_track_files,
					R.array.Audio561162_track_titles, R.array.Audio561162_track_descriptions,
					R.array.Audio561162_track_types);
				tracksExpander.createMode = Playlist.CreateMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistAdapter();
			}
		} else
        {
			// During rotation playlistExpandable comes from the bundle; on a fresh start while the
			// manager is loading it is recomputed, and needRefresh follows it.
			if (outState == null) {
				// Playlist expandable is remembered during rotation, but not start/stop
			   needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio561162_track_types, R.array.Audio561162_track_files);
			}
			if (Audio561162_PlaylistManager.isExpanding(this)) {
				// Still expanding, so show the refresh progress
				showRefreshAction();
			}
        }

		// Use the volume controls for music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach ad
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);

		// The rotation at creation is recorded in displayRotation; -1 stays if no display is
		// returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text color from the toolbar theme until a swatch
		// color arrives.
		applyToolbarColors(-1);
    }

	/**
	 * A toolbarColor of -1 means use the toolbar theme's text color; without a toolbar theme
	 * activeColor keeps its previous value. inactiveColor is derived from activeColor when a theme
	 * exists. Playback controls, title and times get activeColor; the shuffle and repeat
	 * indicators get inactiveColor here and are re-tinted by mode in updateShuffleIcon and
	 * updateRepeatIcon.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		// Active color comes from the toolbar theme unless overridden
		if (toolbarColor == -1) {
			int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, colorTheme));
			}
		} else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, colorTheme), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * A swatch of -1 means no swatch, so the controls bar keeps its background; the text color is
	 * applied in either case, and -1 there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// Called when the toolbar detects a swatch color
		if (swatchColor != -1) {
			toolbarBgColor = swatchColor;
			LinearLayout lineLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (lineLayout != null) {
				lineLayout.setBackgroundColor(toolbarBgColor);
			}
		}

		applyToolbarColors(textColor);
	}

    @Override
	protected void onStart()
    {
        super.onStart();
        
        // The player type is re-read from preferences on every start so a change made elsewhere
        // takes effect when returning.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to service so we can get state
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            
            // Setup (but do not start) audio service
            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // Register to handle state changed broadcasts
        if (audioReceiver == null)
        {
			IntentFilter AudioServiceFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
			AudioServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			AudioServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
			AudioServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
			AudioServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
			AudioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, AudioServiceFilter);
			}
        }
        
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

        // Register to handle playlist manager broadcasts
        if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
        }

        // Refresh controls every time receivers are attached
        refreshPlayerControls();
    }
    
    @Override
	protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists can change on disk: a stored EXPANDED status triggers a fresh
        // expansion and return, a SAVED status reloads the saved file with a one-day maximum age
        // (86,400,000 ms).
        if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus action = Audio561162_PlaylistManager.readStatus(this);
			if (action == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (action == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000L);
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
        // The first fully visible row, the player state and the current track are stored each time
        // the activity pauses.
        savePlaylistPosition();
        configChanging = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);
	}

    @Override
	protected void onStop()
    {
        super.onStop();
        
        // Save the playlist (if not already being saved)
        if (playlistExpandable) {
			if (!Audio561162_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
        
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        // Unbind audio service
        if (serviceBound)
        {
            // serviceBinding is reset together with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
        
        // Drop view references
        titleView = null;
        seekBar = null;

        // Stop progress
        hideRefreshAction();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
    }
    
    @Override
	protected void onDestroy()
    {
        // The metadata task is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause sets the
        // flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // If we are getting track info on rotation
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        // Save last bad URL
        outState.putString("LastBad7Html", lastBadHtml);
        
        // If showing track info on rotation
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh properties that should survive orientation change
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		// Save whether or not this is a playlist that can be expanded
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save track title
		outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * An empty playlist with the same path, create mode and modes is placed in the manager's
     * static slot, then the EXPAND action is sent with the resource array ids and file name; the
     * result arrives as a PLAYLIST_EXPANDED broadcast that reads the slot back.
     */
    private void expandPlaylist() {
		Intent intentLoad = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio561162_PlaylistManager.class);

		// Hand the current playlist settings to the playlist manager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio561162/playlist_997695_495624_561162";
		expander.createMode = Playlist.CreateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio561162_PlaylistManager.setLoadedPlaylist(expander.build());

		intentLoad.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561162_track_files);
		intentLoad.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561162_track_titles);
		intentLoad.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561162_track_descriptions);
		intentLoad.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561162_track_types);

		intentLoad.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561162_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist itself.
		intentLoad.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intentLoad);

		// Show progress while expanding
		showRefreshAction();
	}

	/**
     * Sets the current playlist on the recycler adapter, restores the scroll position
     * and applies any pending play action.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the row layout and later only receives the new
        // playlist, so views and listeners are not rebuilt on each reload.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio561162));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

        // Restore position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
        }
        
		// Apply pending action
		if (playlist != null && audioService != null) {
			// An auto-play index is skipped only when the service is paused on a matching
			// playlist; for example, paused on the same list means the track is not restarted, but
			// autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0) {
				boolean sameAs = playlist.matches(audioService.getPlaylist());
				if (!audioService.isPaused() || !sameAs) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playlistActionPending) {
					return;
				}
				boolean sameAs = playlist.matches(audioService.getPlaylist());
				// A generic pending action plays track 0 when the service is active, or when it is
				// paused on a different playlist.
				if (audioService.isActive() || (audioService.isPaused() && !sameAs)) {
					playTrackAt(0);
				}
			}
			playlistActionPending = false;
		}
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as RecyclerView's -1 for no position, is ignored.
        if (index < 0) {
			return;
		}

		// Play track
		playTrackAt(index);

		String key = getEventKey();
		String title = getActivityTitleForAnalytics();
    }

    /**
     * -1 means nothing to auto-play; the index comes from the launching intent and is consumed by
     * whichever of onServiceConnected or refreshPlaylistAdapter first runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
	 * Play track (does not change shuffle order).
     * @param trackIndex Track index to play.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
			// The local index is set even when the service is missing, so the list still moves to
			// the tapped track.
			playlist.setCurrentIndex(trackIndex);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
        // Without an adapter item or a service reference nothing is sent, so a tap before the
        // first bind only changes the local index.
        if (item != null && audioService != null)
        {
			// The whole playlist is handed to the service, then a PLAY intent names the track
			// index; the title and state arrive later through AudioServiceReceiver.
			audioService.setPlaylist(playlist);

			// Setting startIndex to zero invalidates it so shuffle and repeat can work
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clear current title view reference (new title arrives with the service broadcast)
			titleView = null;

			// Re-bind if necessary, otherwise refresh play/pause controls
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
        }
    }
    
    /**
     * Gets shared preferences.
     * @return The shared preferences.
     */
    private SharedPreferences getPrefs()
    {
        // A fixed-name preference file holds the shuffle and repeat modes, separate from the
        // activity-private file that stores the list position.
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Sets repeat mode, saves it in shared preferences and notifies service.
     * @param repeatMode Repeat mode
     * @param message Toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The new mode goes to the service, the local playlist, the icon and the preferences in
        // that order; commit writes synchronously, and a null or empty message skips the toast, as
        // the menu paths do.
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
        if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update icon
		updateRepeatIcon(repeatMode);

        // Save shared pref
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
    }

    /**
     * Sets shuffle mode, saves it in shared preferences and updates the service playlist.
     * @param shuffleMode Shuffle mode (sequential or shuffle).
     * @param message Toast message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
        // reshuffled only when it does not match the local one, so a matching list is not shuffled
        // a second time.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
        }
        Playlist playlist2 = null;
        if (audioService != null) {
			playlist2 = audioService.getPlaylist();
		}
        if (playlist2 != null)
        {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null)
				{
					if (!playlist2.matches(playlist)) {
						playlist2.shuffle();
					}
				}
				else
				{
					playlist2.shuffle();
				}
			}
        }

		// Update icon
		updateShuffleIcon(shuffleMode);

        // Save shared pref
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String key = "PLAYLIST_MODE";
                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }

		// Show toast message
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
    }

	/**
     * Saves the current list position (the first visible item) and playlist state.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager == null) {
			return;
		}
        
        // -1 comes back when no row is completely visible, for example with an empty list, and is
        // stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
        {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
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

        // Show or remove the share item
        if (shareMenuVisible)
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

		// Find the refresh progress action
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Sets the menu checked status based on the shuffle and repeat modes.
     * @param menu Menu.
     * @return Result of the super call.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle mode
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null)
        {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId;
                // The checked item follows the saved preference: SEQUENTIAL checks the "off" entry
                // and any other mode the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
					item.setChecked(true);
				}
            }
        }

        // Update repeat mode
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null)
            {
                // The off entry is the default, so OFF and any unlisted mode both check it.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retval = true;
        switch (item.getItemId())
        {
            case R.id.share:
			{
				// The share text prefers the service's current track ("listening to" plus the
				// now-playing text, then a space and the uri if shareable), then the local current
				// item, and finally the app name when nothing else was found.
				String linkText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						linkText = getString(R.string.listening_to, nowPlaying);
					}

					// Add url of the current item
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (linkText.length() > 0) {
							linkText += " ";
						}
						linkText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					linkText = getNowPlayingText(currentItem);
				}

				// If still nothing, use the accent label
				if (linkText.length() == 0) {
					linkText = getString(R.string.listening_to, AppUtils.getAppName(this, themeAccent));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
				startActivity(sendIntent);
                break;
            }
            
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            
            case R.id.stop:
                if (audioService != null)
                {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            
            case R.id.shuffle_mode_off:
                // The shuffle entries return false, so super.onOptionsItemSelected also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise false lets the
                // base class handle the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retval = false;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retval = false;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);	
				} else {
					retval = false;
				}
                break;

			case R.id.refresh:
			{
				// The list position is stored before expansion so the refreshed list reopens at
				// the same row.
				savePlaylistPosition();
				expandPlaylist();
				String key = getEventKey();
				String title = getActivityTitleForAnalytics();
				break;
			}

			default:
				retval = false;
				break;
        }

		// The base class is only consulted for items this switch did not fully handle.
		return retval || super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns true if the audio service's playlist is the same as the current playlist.
     * @return True if audio service is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		// Identity is decided by Playlist.matches; false whenever either side is missing.
		return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the item context menu. The group id selects the action and the item id carries
     * the track position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position gives an empty menu; a null item gets a generic header and no track
        // info entry.
        if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

        AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone option is only offered on phone devices
		if (ringtoneMenuEnabled && isPhoneDevice()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Ensure index is valid
        int position = menuItem.getItemId();
        if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
        
        int action = menuItem.getGroupId();
        // Group 6 opens the track info flow: the item is remembered and the loading dialog shown,
        // and onPrepareDialog then starts the matching metadata task.
        if (action == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.source.isLiveStream();
					pendingItem = item;
					showDialog(DIALOG_IS_TRACK_INFO_LOADING);
				}
			}
			return true;
		}
        switch (action)
        {
			// Sound actions first need the write-settings permission: with it the storage
			// permission flow starts at once; without it a dialog leads to the system settings
			// screen and onActivityResult resumes the request.
			case 1: // Ringtone option
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
						break;
					}
					requestWriteSettingsPermission(1, position);
				}
				break;

			case 2: // Notification sound option
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
						break;
					}
					requestWriteSettingsPermission(2, position);
				}
				break;

			case 3: // Alarm sound option
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
						break;
					}
					requestWriteSettingsPermission(3, position);
				}
				break;

			case 4: // Share option
			{
				// A sharing intent is only sent when a playlist item was found; otherwise an error
				// toast explains why nothing was shared.
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String linkText = getNowPlayingText(item);
							if (linkText.length() == 0) {
								linkText = getString(R.string.listening_to, AppUtils.getAppName(this, themeAccent));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}

			// A PLAY intent for AudioService carries the track, playlist id, manager prefix, title
			// and a PendingIntent that reloads the saved playlist; it is wrapped in a
			// PendingIntent and handed to the cache service to fire when the download finishes.
			// Live streams and non-downloadable items are skipped.
			case 11: // Download and play
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// because PendingIntents that differ only in extras would otherwise match
						// and replace each other.
						int activityTag = RequestCodes.next();
						Playlist currentList = playlist;
						String itemTitle = item.title;
						Intent playItemIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
						playItemIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
						playItemIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playItemIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentList.id);
						}
						playItemIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX",
							Audio561162_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playItemIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", itemTitle);
						}
						Intent loadPlaylistIntent = Audio561162_PlaylistManager.createLoadIntent(this, "Audio561162_playlist.json");
						playItemIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, activityTag, playItemIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay PendingIntent starts it.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item.uri);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
								intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							String key = getEventKey();
							String title = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: // Download
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Same checks as download-and-play, but without autoplay: the file is only
					// fetched into the cache.
					if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item.uri);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13: // Cancel download
			{
				// Cancelling needs the bound cache service; with it unbound this action does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			case 14:
			case 15: { // Play / stream
				playTrackAt(position);
				String key = getEventKey();
				String title = getActivityTitleForAnalytics();
				break;
			}

			case 16: // Pause
			{
				// Pause and stop only act when the service is playing this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: // Stop
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 18: // Restart from the beginning
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track the service seeks to 0 and the stored progress is
					// reset; for any other track only the stored progress is reset, which needs
					// the cache service. The list is refreshed only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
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
			}

			case 19: // Delete cached file
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletion uses the bound cache service when available and otherwise
						// starts it with a DELETE intent for the same uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						} else {
							Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}

            default:
			{
				return super.onContextItemSelected(menuItem);
			}
        }

        return true;
    }
    
    private boolean isPhoneDevice()
    {
        // A device reporting PHONE_TYPE_NONE, such as a tablet without telephony, counts as not a
        // phone; without a TelephonyManager it counts as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
			// Without a telephony manager the device is treated as a phone
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Sets the sound once external storage write permission is granted, asking for it first if needed.
     * @param soundType Sound type (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex Track index.
     */
    private void setRingtoneWithPermission(int soundType, int trackIndex)
    {
		// Flag pending set ringtone request
		pendingSoundType = soundType;
		// The request is recorded before any prompt because the permission callbacks only learn
		// the sound type through the request code.
		pendingTrackIndex = trackIndex;

        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The request code equals the sound type (1, 2 or 3), which onRequestPermissionsResult
        // maps back; for example a notification request for track 4 uses code 2 and later calls
        // setAsSound(4, TYPE_NOTIFICATION).
        if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener optionClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear ringtone request params
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingSoundType still holds the sound type here, so the request
								// code is the same one the direct path would use.
								ActivityCompat.requestPermissions(
									Audio561162.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingSoundType);
								return;

							default:
								// Clear ringtone request params
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						// Clear ringtone request params
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
                showPermissionDialog(message, optionClicked, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                soundType);
			return;
        }

		// Have permission, set the sound
		switch (soundType) {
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

		// Clear ringtone request params
		pendingSoundType = -1;
		pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message,
										 DialogInterface.OnClickListener onclickListener,
										 DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener that tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onclickListener)
            .setNegativeButton(android.R.string.cancel, onclickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /** Callback for ActivityCompat.requestPermissions; the request code is the sound type. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as for an interrupted request, counts as a denial
				// and sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear ringtone request params
		pendingSoundType = -1;
		pendingTrackIndex = -1;
    }

    /**
     * Dialog to prompt user to go to the write settings screen.
     * @param soundType Sound type (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex Track index.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
		// Flag pending set ringtone request
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear ringtone request params
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the settings screen
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;

                    default:
                        // Clear ringtone request params
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
				// Clear ringtone request params
				pendingSoundType = -1;
				pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }
    
    /**
     * Returns whether or not we can write settings (always true before API 23).
     * @return Returns whether or not we can write settings.
     */
    private boolean canWriteSettings()
    {
		// Settings.System.canWrite is only available from API 23 (M); earlier releases grant the
		// permission at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
    }
    
    /**
     * Records metadata from track info task and shows the track info dialog.
     * @param item Item to show attributes of.
     * @param metadata Metadata if not null.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Clearing these first stops onSaveInstanceState from saving a fetch that has already
        // finished.
        activeTask = null;
        pendingItem = null;
        
        Runnable runnable = new Runnable()
        {
            @Override
            public final void run()
            {
                // Remove progress dialog
                removeDialog(DIALOG_IS_TRACK_INFO_LOADING);
                
                // Build track info
                if (metadata != null && metadata != ShoutcastMetadata.empty())
                {
                    String lineFeed = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
						// With a song title, the title reads item title, two line separators, then
						// the song title; e.g. "Radio" and "Song" give "Radio", a blank line, and
						// "Song".
						trackInfoTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
                    trackInfoShoutcast = getString(metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
                                getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineFeed +
                                getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineFeed +
                                getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineFeed +
                                getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked, so bindTrackInfoView hides those three
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                
                // Show track info
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                
                isNewBadHtml(item.uri);
            }
        };
        // The handler was created with the activity on the main thread, so the dialog work runs
        // there even when the callback came from a background task.
        if (handler != null) {
			handler.post(runnable);
		}
    }
    
    private boolean isNewBadHtml(String inputUrl)
    {
        // True for a non-null url that differs from the last url whose stream fetch returned null;
        // with lastBadHtml "u1", "u1" gives false (skip fetching) and "u2" gives true.
        return inputUrl != null && !inputUrl.equals(lastBadHtml);
    }

    /** Forgets the finished track info request. */
    void clearTrackInfo()
    {
        activeTask = null;
        pendingItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void bindTrackInfoView()
    {
        // Each of the five sections (heading, divider line, text) is shown only when its string is
        // non-empty and set to GONE otherwise; the title instead falls back to a "no title"
        // string.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
            }

			View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
			View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingText != null) {
					artistHeadingText.setVisibility(View.VISIBLE);
				}
				if (artistHeadingLine != null) {
					artistHeadingLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingText != null) {
					artistHeadingText.setVisibility(View.GONE);
				}
				if (artistHeadingLine != null) {
					artistHeadingLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
			View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingText != null) {
					albumHeadingText.setVisibility(View.VISIBLE);
				}
				if (albumHeadingLine != null) {
					albumHeadingLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingText != null) {
					albumHeadingText.setVisibility(View.GONE);
				}
				if (albumHeadingLine != null) {
					albumHeadingLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
			View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingText != null) {
					yearHeadingText.setVisibility(View.VISIBLE);
				}
				if (yearHeadingLine != null) {
					yearHeadingLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingText != null) {
					yearHeadingText.setVisibility(View.GONE);
				}
				if (yearHeadingLine != null) {
					yearHeadingLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingText != null) {
					shoutcastHeadingText.setVisibility(View.VISIBLE);
				}
				if (shoutcastHeadingLine != null) {
					shoutcastHeadingLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingText != null) {
					shoutcastHeadingText.setVisibility(View.GONE);
				}
				if (shoutcastHeadingLine != null) {
					shoutcastHeadingLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
			View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingText != null) {
					descriptionHeadingText.setVisibility(View.VISIBLE);
				}
				if (descriptionHeadingLine != null) {
					descriptionHeadingLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling earlier would have no content height to move through. It is
						// only restored when the description is shown.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingText != null) {
					descriptionHeadingText.setVisibility(View.GONE);
				}
				if (descriptionHeadingLine != null) {
					descriptionHeadingLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
    }

    /** The next info dialog opens at its top. */
    void prepareTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /** Progress dialog while retrieving metadata. */
    private static final int DIALOG_IS_TRACK_INFO_LOADING = 3;
    
    /** Track info dialog. */
    private static final int DIALOG_TRACK_INFO = 2;
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog;
        switch (id)
        {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so bindTrackInfoView can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog by OK or cancel clears the flag, so a rotation
							// afterwards does not reopen it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case DIALOG_IS_TRACK_INFO_LOADING: {
				ProgressDialog loadingTrackInfoDialog = new ProgressDialog(this);
				dialog = loadingTrackInfoDialog;
				loadingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				loadingTrackInfoDialog.setIndeterminate(true);
				// Cancelling the loading dialog cancels the running metadata task and forgets the
				// pending item; without a running task the dialog simply closes.
				loadingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel the task
							if (activeTask != null) {
								activeTask.cancel(true);
								activeTask = null;
								pendingItem = null;

								// Remove progress dialog
								removeDialog(DIALOG_IS_TRACK_INFO_LOADING);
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
     * Updates dialog contents before it is shown; for the loading dialog it starts the metadata task.
     * @param id Dialog id.
     * @param dialog Dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            bindTrackInfoView();
        }
        else if (id == DIALOG_IS_TRACK_INFO_LOADING)
        {
            // The metadata source depends on the item: live streams fetch stream metadata unless
            // that url already failed, packaged assets read their own file, and other items use a
            // remote file info task.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        
						// Stream metadata; remember the url when nothing could be retrieved
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastMetadata metadata)
							{
								// A null result marks the url as bad so the next request for it
								// skips the fetch and shows the item without metadata.
								if (metadata == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        activeTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // This url already failed, show the item without metadata
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingItem = item;
				TrackInfoCallback callback = new Audio561162TrackInfoCallback(this, item);

                if (item.isAsset())
                {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					activeTask = task;
					// Read metadata from the packaged asset
					try {
						String assetUri = item.uri;
						String assetDir = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus the uri, e.g. folder "sounds"
						// and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves the
						// uri alone.
						String assetPath = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + assetUri : assetUri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the task is dropped and the item is
						// shown through a posted task instead of being left with an open loading
						// dialog.
						e.printStackTrace();
						activeTask = null;
						pendingItem = null;
						
						if (handler != null)
						{
							handler.post(new Audio561162ShowTrackInfoTask(this, item));
						}
						return;
					}
                }

                RemoteFileInfoTask task = new RemoteFileInfoTask(callback);
                activeTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // No item to retrieve metadata for
            if (handler != null) {
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_IS_TRACK_INFO_LOADING);
					}
				});
			}
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; the permission is checked again, and a still-pending
        // request resumes through setRingtoneWithPermission, which then checks the storage
        // permission.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// Return from settings
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				// Clear ringtone request params
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Sets track as sound.
     * @param trackIndex Track index.
     * @param soundType Sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // If external storage is not available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            // If there is no playlist
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Get the selected item.
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // If this is a live stream.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones cannot be set on a non-phone device
                        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The background service sets the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Gets sound type name from constant.
     * @param type Sound type.
     * @return Sound type name.
     */
    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types are mapped; any other value throws
        // IllegalArgumentException, and setAsSound only passes these three.
        switch (type)
        {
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
    
    /**
     * Returns the "listening to..." text for an item.
     * @param item Item to get properties for
     * @return the "listening to..." text.
     */
    private String getNowPlayingText(AudioItem item) {
		// The text is the title with present artist, album and year in parentheses joined by ", ",
		// plus a space and the uri when the item is shareable; e.g. title "T", no artist, album
		// "B", year "Y" give "T (B, Y)". Without a title the uri alone is used, and the result is
		// wrapped in the "listening to" string.
		String nowPlaying = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				boolean hasArtist = false;
				String artist = item.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				String album = item.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				String year = item.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else
						if (hasAlbum) {
							name += album;
							if (hasYear) {
								name += ", " + year;
							}
						} else
							if (hasYear) {
								name += year;
							}

					name += ")";
				}
				nowPlaying = item.isShareable() ? (name.length() > 0 ? name + " " : name) + item.uri : name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
    }
    
    @Override
    public void onClick(View src)
    {
        if (src == null) {
			return;
		}
        
        int resId = src.getId();
        if (resId == R.id.play)
        {
            // Play starts from the local current index, which can be -1 as the share code checks;
            // that value is sent unchanged.
            if (audioService != null)
            {
				audioService.setPlaylist(playlist);

				// Setting startIndex to zero invalidates it so shuffle and repeat can work
				audioService.startIndex = 0;
				String playAction = audioService.getPlayAction();
				Intent intent = new Intent(playAction, null, this, audioService.getClass());
				int startTrackIndex = 0;
				if (playlist != null) {
					startTrackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", startTrackIndex);
				intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
				startService(intent);
				String key = getEventKey();
				String title = getActivityTitleForAnalytics();
            }
        }
        else if (resId == R.id.pause)
        {
            if (audioService != null)
            {
                String pauseAction = audioService.getPauseAction();
                Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resId == R.id.stop)
        {
            if (audioService != null)
            {
                String stopAction = audioService.getStopAction();
                Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resId == R.id.prev)
        {
            // Let the service go back if it is playing this playlist
            if (isPlayingCurrentPlaylist()) {
                String prevAction = audioService.getPreviousAction();
                Intent intent = new Intent(prevAction, null, this, audioService.getClass());
                startService(intent);
            } else {
                // Otherwise move back in our own playlist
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
        }
        else if (resId == R.id.next)
        {
            // Let the service advance if it is playing this playlist
            if (isPlayingCurrentPlaylist()) {
                String nextAction = audioService.getNextAction();
                Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                startService(intent);
            } else {
                // Otherwise advance our own playlist
                if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
        }
        else if (resId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        }
        else if (resId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode)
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
    
    private void showRefreshAction() {
		// Expanding the refresh item's action view shows the progress; without a menu item yet,
		// the flag makes onCreateOptionsMenu start it later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
		{
			// Save for onCreateOptionsMenu
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item so a deferred spinner does not appear after
	 * loading has finished.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void refreshPlayerControls()
    {
        // The seek bar is looked up on every call because onStop clears the field; without it
        // nothing is refreshed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
			return;
		}
		// With no service, or a service playing another playlist, the controls show an idle state:
		// bar disabled at 0, both times "0:00", the "no track" title, no blinking.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			// Show start position but do not set ranges
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible( false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			// Always stop blinking if no track is set
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is re-read from the service when the view reference was dropped or still
            // shows the "no track" placeholder, so a track started elsewhere gets its name.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                // Ensure that title is for current track
                setTrackTitleText(audioService.getNowPlayingText());
            }
            
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            
            if (audioService.isPlaying())
            {
                // Starts the one-second progress loop; it stops rescheduling itself once the
                // service is no longer playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        
        // Hook up the seekbar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only seek on user changes
                if (fromUser && audioService != null)
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // Show correct play/pause button
        setPlayPauseVisible(audioService.isPlaying());
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver
     * turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
		Intent loadIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.LOAD", null, this, Audio561162_PlaylistManager.class);
		loadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561162_playlist.json");
		loadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.SAVE", null,
			this, Audio561162_PlaylistManager.class);
		saveIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561162_playlist.json");
		// The playlist goes through the manager's static slot because the SAVE intent carries only
		// the file name.
		Audio561162_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
     * Hands a newly loaded playlist to the audio service, keeping the current track when the
     * service is playing the same playlist.
     * @param newPlaylist Loaded playlist.
     */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist object that does not match the new one, the
		// service is left untouched. For a matching one, the current track is carried over: the
		// old index is used if its item is what the service plays; otherwise the playing item is
		// searched in the new list by item, then by uri, e.g. found at 5 sets index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				if (!audioPlaylist.isSameAs(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new playlist reflects whether the service is
				// playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
     * Shows/hides play/pause buttons.
     * @param isPlayVisible True to show the pause button while this playlist is playing.
     */
    private void setPlayPauseVisible(boolean isPlayVisible)
    {
		// Exactly one of the two buttons is visible: pause only when asked for and the service is
		// playing this playlist, play in every other case.
		boolean isPlaying = isPlayVisible && isPlayingCurrentPlaylist();
        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
    }
    
    /**
     * Updates the shuffle icon.
     * @param shuffleMode The playlist mode (sequential or shuffle)
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // SHUFFLE keeps the current drawable and tints it active; other modes reset the
            // shuffle drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            // OFF uses the plain repeat drawable in the inactive color; ONE_TRACK switches to the
            // repeat-one drawable and ALL_TRACKS to the plain one, both tinted active.
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
            }
        }
    }
    
    private void showStatusToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, so a new message replaces the text on the
            // same toast instead of queuing another.
            if (statusToast == null)
            {
				int duration = Toast.LENGTH_SHORT;
                statusToast = Toast.makeText(this, "", duration);
            }
            
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
    
    /** Set total duration text. */
    private void setTotalTimeText(String text)
    {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
    }
    
    /** Set current playing position text. */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Sets the status title with the specified text.
     * @param title Status text.
     */
    private void setTrackTitleText(String title)
    {
        // statusText is stored even when the view is missing, because it is saved in the instance
        // state and compared with the "no track" string elsewhere.
        statusText = title;
        
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    private void stopTitleBlink()
    {
        // The time text is forced visible so stopping in the middle of a blink cannot leave it
        // hidden; nothing happens before the view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns true if the cache service has a file at the given cached path. */
    private boolean isFileCached(String path)
    {
        // False when the cache service is unbound or the path is empty; otherwise the cache
        // service maps the cached file name to a real path that is tested on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    @Override
    protected void onUserLeaveHint() {}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameService is computed before the playlist is replaced: it is true when the
				// service had no playlist or was playing the old one.
				boolean sameService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// The loaded playlist receives the modes from preferences, so saved user choices
				// win over what the file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio561162_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Reload the adapter so the restored playlist is shown
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist, now carrying the current modes, is written back to the
					// json file through the manager.
					savePlaylist();

					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();

					// If already paused, start blinking
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded from its file is expanded from the resources
				// instead.
				expandPlaylist();
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio561162_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Reload the adapter so the expanded playlist is shown
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden after an expansion even when no playlist was returned.
				hideRefreshAction();
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
				if (msg != null) {
					// The status extra must be a PlaylistStatus name; valueOf throws
					// otherwise. Only an expansion error stops the spinner.
					PlaylistStatus act = PlaylistStatus.valueOf(msg);
					switch (act) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
    }
    
    /**
     * Handles audio service broadcasts on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Ignore broadcasts for other playlists
            if (!isPlayingCurrentPlaylist()) {
				return;
			}
            
            // Update layout based on state
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                int playerItem = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // Show current track title
                        if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);

						// Don't blink if preparing
						stopTitleBlink();

						// Reset seek
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        break;
                    
                    case Stopped:
						// Reset seek
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);

						// Don't blink if stopped
						stopTitleBlink();

						// Reset title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
                        break;
                    
                    case Playing:
						refreshPlayerControls();

						// Swap to pause button
						setPlayPauseVisible(true);

						// Don't blink if playing
						stopTitleBlink();
                        break;
                    
                    case Paused:
						// Swap to play button
						setPlayPauseVisible(false);

						// Start blinking while paused
						if (blinker != null) {
							blinker.start();
						}
                        break;

                    default:
                        break;
                }
                
                // Every state change redraws the list so row-level play states stay in step with
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder; while the service is stopped,
                // non-empty text is replaced by an empty title unless the placeholder is showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// Clear the title while stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
                
                setTrackTitleText(nowPlaying);
            }

            else if (!"com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action))
            {
                // Show the error message as title
                String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
            }
        }
    }

	/** Synchronizes the cache state of the playlist items with the files and the player. */
	final class PlaylistCacheTask extends AsyncTask<String, String, Boolean>
    {
		@Override
		protected final Boolean doInBackground(String... keys)
        {
            boolean result = false;
            if (playlist != null && audioCacheService != null)
            {
                // Both flags are read once per run; keepCached decides whether existing cached
                // files stay flagged, and isDownloadQueued whether QUEUED items may start
                // downloading now.
                boolean keepCached = NetworkUtils.isCacheAvailable();
                boolean isDownloadQueued = NetworkUtils.isDownloadAllowed();
                
                int count;
                
                // If the service is running
                if (audioService != null)
                {
                    // If the current playlist is what the service is currently playing
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, nowPlaying is an empty item and
                    // isPlaying is false, so every PLAYING or STREAMING entry below is reset to
                    // STOPPED.
                    AudioItem nowPlaying = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matches = item.isSameTrack(nowPlaying);
                            
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Unpin if the file no longer exists
                                    if (!(keepCached && isFileCached(cacheItem.fileName))) {
										audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry becomes cached when its file exists and
                                    // caching is available, otherwise it falls back to NONE;
                                    // either way the entry changed.
                                    if (keepCached && isFileCached(cacheItem.fileName)) {
										audioCacheService.setFlag(uri, true);
                                    } else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                
                                // Start queued downloads or reset stale playing states
                                CacheItem.CacheState state = cacheItem.state;
                                if (isDownloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaying || !matches))
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            
                            // If this is the track that is currently playing
                            if (isPlaying && matches) {
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else
								{
									if (!audioService.isPaused()) {
										continue;
									}
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								result = true;
							}
						}
					}
				} else
				{
					// Without a service only the cached-file checks run; play states are left as
					// they are.
					count = playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (keepCached && isFileCached(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && isFileCached(cacheItem.fileName)) {
										audioCacheService.setFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(result);
        }
        
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Refresh the list unless the task was cancelled
            if (!isCancelled() && result.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
        }
        
        @Override
        protected final void onCancelled() {}
    }
}
