/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and binds to AudioService so the play, pause, seek, shuffle and repeat
 * controls act on the service's playback. Playback state, position, now-playing text and errors
 * arrive as local broadcasts handled by AudioServiceReceiver. Audio561183_PlaylistManager loads,
 * expands and saves the playlist in the background and reports back through
 * PlaylistManagerReceiver, passing the playlist itself through a static slot. The binding and the
 * receivers are set up in onStart and removed in onStop, so the controls only follow the service
 * between those two calls. Long-press menu entries set a track as ringtone, notification or alarm
 * sound once write-settings and storage permissions are granted, and also share, cache, rewind or
 * show track info.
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
 * Acts as its own View.OnClickListener for every player button wired in onCreate, and as the
 * item-click and context-menu listener that refreshPlaylistView hands to PlaylistAdapter. List
 * taps therefore arrive in onItemClick, and long-press menus arrive in onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Audio561183 extends AndromoActivity implements 
    android.view.View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean debugLogging = true;
    /**
     * Shared by every instance of this activity because the field is static; isParentReachable
     * asks it whether the parent identified by the "material" key can be reached from this
     * activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate fills it once from AppUtils.getListIconType. Both share actions pass
     * it to AppUtils.getAppName when no track text could be built.
     */
    private int fallbackNameId = -1;
    /**
     * Stays 0 until onToolbarSwatchReady receives a background color other than -1, which it then
     * applies to the music_controls layout.
     */
    private int controlsBackgroundColor = 0;
    /**
     * Mirrors the text last passed to setTrackTitle. It is written to the saved instance state and
     * restored in onCreate. The receiver and refreshPlayerUi compare it with the no_track string
     * to decide whether the title may be replaced or cleared.
     */
    private String statusText = null;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key; the answer depends only
        // on that checker and this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array resource on
        // every call.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio561183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Constant type label reported next to getActivityTitleForAnalytics; buildEventName
        // derives its event name from the same word.
        return "Audio";
    }

    @Override
	protected void setContentView() {
		// Inflates audio_main. onCreate expects this layout to hold the music_controls stub, the
		// recycler view and the contentAdLayout used for ads, and refreshPlayerUi expects it to
		// hold the seek bar.
		setContentView(R.layout.audio_main);
	}

	/**
	 * pendingRequestCode and pendingRequestValue carry a set-sound request across the permission
	 * and write-settings round trips. The code is 1 for ringtone, 2 for notification or 3 for
	 * alarm, matching the context-menu groups, and the value is the track position. Both are -1
	 * when nothing is pending. They are cleared after a dialog is declined, after a permission
	 * result arrives, or when the settings screen returns without write access.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * Starts as STREAM and is replaced in every onStart with the value from
	 * PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/** Recycler view. */
	protected RecyclerView recyclerView;

	/** Layout manager. */
	protected LinearLayoutManager layoutManager;

	/** AudioService instance. */
	private AudioService audioService;

	/** The service connection object. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread once bindService connects. The binder is cast to ServiceBinder
		// and its serviceRef yields the AudioService. audioService and serviceBound must be set
		// before refreshPlayerUi runs, because that method chooses between the active and idle
		// layouts from audioService and isPlaybackActive.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			
			// Update blinking
			if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinkHelper)
                        blinkHelper.start();
                }
            }
			
			// Reconciles the two playlists. When the service already holds a non-empty playlist
			// that matches this one, the service's instance is adopted, so both sides share one
			// current index and player state. When the service has no playlist or an empty one, it
			// is given this activity's playlist. A non-empty service playlist that does not match
			// is left alone. Each handover sets startIndex to 0 and turns auto-play off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = 
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service doesn't have a playlist
					// Give service same playlist our activity used
					// and stop/reset current track
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A track requested through the AutoPlayTrack extra takes precedence over
				// startFromBeginning. Both flags are consumed here, so a rebind after a later
				// onStart does not start the track again. For example, an intent carrying 2 plays
				// index 2 here and leaves autoPlayIndex at -1.
				if (autoPlayIndex >= 0) {
	                // Start playback of the track requested by the intent
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrackAt(0);
					startFromBeginning = false;
				}
			}
			
			// The indicators are repainted from the stored modes. getShuffleMode and getRepeatMode
			// read these from preferences before they look at the playlist or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy, so code
			// guarded by audioService != null can still reach the old instance after an unexpected
			// disconnect.
			serviceBound = false;
		}
	};

	/** AudioCacheService instance. */
	private AudioCacheService audioCacheService;

	/** Flag indicating the cache service is bound. */
    private boolean cacheServiceBound;
	
	/** The cache service connection object. */
	private ServiceConnection cacheConnection =
        new ServiceConnection() {
            // Mirrors playerConnection for AudioCacheService. Once connected, the service is
            // pointed at audio_cache.dat before Audio561183_cache.dat is passed to loadAndMerge,
            // and the two calls keep that order.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio561183_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Besides clearing the flag, this drops trackInfoHelper; audioCacheService itself
                // keeps its last reference.
                cacheServiceBound = false;
                trackInfoHelper = null;
            }
        };
        
    /** Cache helper instance, cleared when the cache service disconnects. */
    private CacheHelper trackInfoHelper;
        
        /** Local broadcast manager instance. */
        private LocalBroadcastManager localBroadcastManager;
        
        /**
         * Registered with the local broadcast manager in onStart for the STATE_CHANGED,
         * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions, and
         * unregistered in onStop. Local broadcasts are delivered on the main thread, so it may
         * touch the player views and the list adapter directly.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            public AudioServiceReceiver() {
                
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                
                // Ignore changes caused by other playlists
                if (!isPlaybackActive()) {
                    // This return is also reached while audioService or playlist is still null.
                    // Every broadcast, errors included, is therefore dropped until the service is
                    // bound and a playlist exists.
                    return;
                }
                
                // The state extra must hold the name of an AudioService.PlaybackState constant.
                // Enum.valueOf throws for any other string, and also when the extra is missing and
                // comes back null.
                if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra(
                            "com.fentera.ringtonesmobilelegendnew.extra.STATE");
                    intent.getIntExtra(
                            "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE",
                            0);
                    
                    AudioService.PlaybackState state = 
                            AudioService.PlaybackState.valueOf(stateName);
                    
                    switch (state) {
                        // Preparing shows the service's now-playing text and switches to the pause
                        // button (setPlayButtonsVisible shows it only while this playlist is
                        // active). It also stops any pause blink and rewinds the seek bar and
                        // current time to zero for the new track.
                        case Preparing:
                        	if (audioService != null) {
                        		setTrackTitle(audioService.getNowPlayingText());
                        	}
                        	setPlayButtonsVisible(true);
                            resetTimeBlink();
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing hands off to refreshPlayerUi, which re-reads duration and
                        // position from the service and posts progressUpdater to keep the bar
                        // moving while playback lasts.
                        case Playing:
                            refreshPlayerUi();
                            setPlayButtonsVisible(true);
                            resetTimeBlink();
                            break;
                        // Paused brings the play button back and starts the current-time blink.
                        // resetTimeBlink stops the blink again on the next Preparing, Playing or
                        // Stopped state.
                        case Paused: 
                            setPlayButtonsVisible(false);
                            if (null != blinkHelper) {
                                blinkHelper.start();
                            }
                            break;
                        // Stopped first looks seekBar up again, because onStop sets it to null.
                        // The title is then cleared unless it already shows the no_track text,
                        // which keeps that message on screen.
                        case Stopped: 
                        	if (seekBar == null) {
                        		seekBar = (SeekBar)findViewById(R.id.seekbar);
                        	}
                        	if (seekBar != null) {
                        		seekBar.setProgress(0);
                        	}
                            setCurrentTimeText("0:00");
                        	setPlayButtonsVisible(false);
                            resetTimeBlink();
                            if (statusText != null
                            	&& !statusText.equals(getString(R.string.no_track))) {
                            	setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    
                    // Might need to repaint list view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries a position in the same unit as the seek bar maximum
                    // that refreshPlayerUi takes from getDuration, so it is applied directly, and
                    // TimeFormat turns it into the current-time text. Nothing happens while the
                    // seek bar has not been found.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    }
                }
                else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                    // For NOW_PLAYING_TEXT_CHANGED, null or empty text becomes the no_track
                    // string. Non-empty text is replaced by an empty title while the service is
                    // stopped, unless the title already shows no_track. For example, if a stopped
                    // player announces a new track name while an old name is displayed, the title
                    // is left blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    	nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    	&& statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        // Player is stopped, so clear the text
                    	nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
                 
                }
                else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                    // ERROR puts the message in the track title; a broadcast without the message
                    // extra changes nothing.
                    String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
        
        public class AudioCacheServiceReceiver extends BroadcastReceiver {
            public AudioCacheServiceReceiver() {
                
            }

            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }
        
        public class SetRingtoneReceiver extends BroadcastReceiver {
            public SetRingtoneReceiver() {
                
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                
                if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    
                }
                else if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action)) {
                    
                }
            }
        }
        
        /** Playlist background manager receiver instance. */
        private PlaylistManagerReceiver playlistManagerReceiver;
        
        /**
         * Registered in onStart for the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and
         * ERROR actions, and unregistered in onStop. The manager returns its playlist through the
         * static Audio561183_PlaylistManager.getCurrentPlaylist instead of the intent.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            public PlaylistManagerReceiver() {
                
            }
            
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                
                if ("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // serviceRestored is judged against the playlist shown before the new one
                    // replaces it. It stays true when the service has no playlist, or one that
                    // matches the current list. It becomes false when the service is unbound or
                    // holds another list, and in that case the service keeps its own list below.
                    boolean serviceRestored = true;
                    if (audioService == null
                            || (audioService.getPlaylist() != null
                                    && !audioService.getPlaylist().matches(playlist))) {
                        serviceRestored = false;
                    }
                	
                    // Preserve playlist repeat and shuffle modes
                	Playlist.RepeatMode newRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode newPlaylistMode = getShuffleMode();          	
                    
                    // A null result leaves the current playlist untouched and skips every step
                    // below. Otherwise the stored modes are copied in, and syncPlaylistWithService
                    // carries the service's current track and state over. Only then is the list
                    // view rebound, so the adapter sees the synced current index.
                    Playlist newPlaylist = Audio561183_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        // Make sure repeat and playlist modes are preserved
                        playlist.repeatMode = newRepeatMode;
                        playlist.shuffleMode = newPlaylistMode;
                        syncPlaylistWithService(playlist);
                        
                        refreshPlaylistView();
                                               
                        // Update player controls
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        
                        // Make sure we persist playlist immediately
	                    savePlaylistFile();
	                    
	                    // Hands the playlist to the service again and resets startIndex, but only
	                    // when the service was free or already on this list.
	                    if (serviceRestored) {
	                        audioService.setPlaylist(playlist);
	                        audioService.startIndex = 0;
	                    }
	                    
	                    refreshPlayerUi();
	        			
	        			// Same paused-blink restart as in onServiceConnected, because the new
	        			// playlist may now be the one the service is paused on.
	        			if (audioService != null && isPlaybackActive()) {
	                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
	                            if (null != blinkHelper)
	                                blinkHelper.start();
	                        }
	                    }
                    }
                }                
                else if ("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // NOT_LOADED means no usable saved file, so the playlist is rebuilt from the
                    // resource arrays. The result comes back through the EXPANDED or ERROR branch.
                    expandPlaylist();
                }               
                else if ("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // EXPANDED follows the LOADED path with two differences. It does not call
                    // savePlaylistFile, because expandPlaylist already asks the manager to save
                    // after expanding. It also does not repaint the player controls.
                    boolean serviceRestored = true;
                    if (audioService == null
                            || (audioService.getPlaylist() != null
                                    && !audioService.getPlaylist().matches(playlist))) {
                        serviceRestored = false;
                    }
                	
                    // Preserve playlist repeat and shuffle modes
                    Playlist.RepeatMode newRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode newPlaylistMode = getShuffleMode();          
                    
                    Playlist newPlaylist = Audio561183_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        // Make sure repeat and playlist modes are preserved
                        playlist.repeatMode = newRepeatMode;
                        playlist.shuffleMode = newPlaylistMode;
                        syncPlaylistWithService(playlist);
                        
                        refreshPlaylistView();
                        
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        
                        if (serviceRestored) {
	                        audioService.setPlaylist(playlist);
	                        audioService.startIndex = 0;
                        }
                    }

                    // Runs whether or not a playlist came back, so the refresh spinner started by
                    // expandPlaylist is collapsed in both cases.
                    hideRefreshAction();
                }
                else if ("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    
                }                
                else if ("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra must name a PlaylistStatus constant, and valueOf throws for
                    // any other string. Only ERROR_EXPANDING changes the screen: it stops the
                    // refresh spinner.
                    String stringStatus = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                    if (stringStatus != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                        switch (status) {
                            case ERROR_LOADING:
                                
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            case ERROR_SAVING:
                                
                                break;
                            default:
                                // ignore
                                break;
                        }
                    }
                }
            }
     
        }

	/** The service broadcast receiver instance. */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** The set ringtone broadcast receiver instance. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Cache sync task, if any. */
    private PlaylistSyncTask playlistSyncTask;

	/** Track info dialog view. */
	private View trackInfoView;

	/** Indicates a service binding was requested. */
	private boolean serviceBindRequested = false;
	
	/** Item that is getting track info, if getting track info. */
	AudioItem gettingTrackItem;

	/** If non-null, task for cancelling a "get track info" operation. */
	TrackInfoTask trackInfoTask;

	/** For tracking if track info dialog already shown. */
	boolean showingTrackInfo;
	
	/** For tracking the last html sent to a metadata task. */
    volatile String lastBadHtml;
    
    /** For saving/restoring dialog text. */
    String trackInfoTitle;
    /**
     * Like trackInfoTitle, each of these holds one text block of the track-info dialog, and all
     * are saved and restored with the instance state. updateTrackInfo hides a block's heading,
     * divider and text when its string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /** For saving/restoring scrollview location. */
    int trackInfoScrollY;

	/** Whether playlist can be expanded. */
	private boolean playlistExpandable;

	/** Whether playlist needs to be refreshed. */
	private boolean refreshNeeded;

	/** Refresh menu item if any. */
	private MenuItem refreshMenuItem;

	/** Indicates the refresh progress action needs be started once the menu is created. */
	private boolean startProgressPending;

	/** Indicates action to start playback at the beginning of the playlist
	 * once the service starts. */
	private boolean startFromBeginning;

	/** Set while a configuration change is retaining this instance. */
	private boolean configChanging;

	/** Playlist instance. */
	private Playlist playlist;

	/** Primary color. */
	private int primaryColor = 0xdfffffff;
	
	/** Secondary (supporting) color. */
	private int secondaryColor = 0xdfffffff;

	/** Flag indicating the service is bound to our activity. */
	private boolean serviceBound = false;
	
	/** Flag indicating switch to ringtone menu should be included. */
	private boolean ringtoneMenuEnabled = true;

	/** Flag indicating switch to notification menu should be included. */
	private boolean notificationMenuEnabled = true;

	/** Flag indicating switch to alarm menu should be included. */
	private boolean alarmMenuEnabled = true;
	
	/** Flag indicating switch to share action and menu should be included. */
	private boolean shareMenuEnabled = true;

	/** Flag indicating share action should be visible. */
	private boolean shareActionVisible = true;

	/** Blinks the time text for paused audio. */
	private Blinker blinkHelper = new Blinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible and inverts
        // blinkVisible, so successive runs by the Blinker make the text blink. A run does nothing
        // until currentTimeView has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
	
    /** Internal flag for blinking the time text during pause. */
    private boolean blinkVisible = false;

	/** Handler needed to hide a dialog from a background thread. */
	private final Handler handler = new Handler();
	
	/** Seek bar view. */
	private SeekBar seekBar;
	
	/** Current time view. */
	private TextView currentTimeView;

	/** Total time view. */
	private TextView totalTimeView;

	/** Track title view. */
	private TextView trackTitleView;

	/** Display rotation at creation. */
    private int displayRotation = -1;

    /** Play and pause button views. */
    private ImageButton playButton, pauseButton;
    
    /** play track index from intent. */
    private int autoPlayIndex = -1;
    
    /** Toast shown for things like repeat mode change. */
    private Toast toast = null;
    
    /**
     * Binds to AudioService and registers the three local receivers each time the activity becomes
     * visible. onStop undoes all of this, so the screen follows the service only between the two
     * calls.
     */
    @Override
    protected void onStart() {
    	super.onStart();

    	playerMode = PodcastPreferences.getPlayerType(this);
    	
    	// Bind to the player service
    	if (!serviceBound
    			&& !serviceBindRequested) {
    		serviceBindRequested = true;
    		// The binding intent names the START action and player type 0. With BIND_AUTO_CREATE,
    		// the binding creates the service if it is not already running.
    		Intent playerIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START",
    	            null,
    	            this,
    	            AudioService.class);
    		playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE",
            		0);
    		bindService(playerIntent,
    				playerConnection,
    				Context.BIND_AUTO_CREATE);
    	}
        
        // Each receiver is created only when its field is null, which onStop guarantees by
        // unregistering it and clearing the field. localBroadcastManager must already be set;
        // onCreate sets it before the first onStart.
        if (null == audioServiceReceiver) {
        	final IntentFilter fromServiceFilter = 
                    new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
        	fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
        	fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
        	fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
        	fromServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, fromServiceFilter);
            }
        }
        
        if (null == setRingtoneReceiver) {
            final IntentFilter fromSetRingtoneServiceFilter = 
                    new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
            fromSetRingtoneServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
            fromSetRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, fromSetRingtoneServiceFilter);
            }
        }
        
        if (null == playlistManagerReceiver) {
            final IntentFilter fromServiceFilter = 
                    new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            fromServiceFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.broadcast.ERROR");
            fromServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, fromServiceFilter);
            }
        }
        
        // Before the connection callback arrives, this paints the controls from whatever
        // audioService still refers to, or shows the idle no_track layout when it is null.
        // onServiceConnected repaints once binding completes.
        refreshPlayerUi();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /** Overrides to handle instance save state. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the pending track-info item, the value of lastBadHtml, the dialog texts, the
        // refresh state and the title text. onCreate reads the same keys back, so a key renamed
        // here, such as "LastBad7Html", must be renamed there too.
        super.onSaveInstanceState(savedInstanceState);
        
        if (null != gettingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    gettingTrackItem); 
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        // Check if track info dialog showing and if so save its scrolling position
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // TrackInfoScrollY key is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",
                            trackInfoScrollY); 
                }
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /** Overrides to handle instance restore state.
     * 
     * @param savedInstanceState Bundle instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the base restore runs here; the activity's own keys are read back in onCreate
        // instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. The broadcast manager is fetched before onStart needs it,
        // and the controls stub is inflated before the buttons are looked up. The recycler and its
        // layout manager exist before the saved-state and playlist code reaches
        // refreshPlaylistView.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio561183_activity_title);
        
        // Replace the stub with the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so onToolbarSwatchReady can still find it
            // as R.id.music_controls to paint its background.
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                // Hide stub since we can't use it
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if not already cached, then wired to onClick. A layout
        // without one of these controls simply skips it.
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
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get recycler view reference
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // R.id.recycler is required, because recyclerView is dereferenced directly here and in
        // several methods below.
        recyclerView.setHasFixedSize(true);
        
        // Get layout manager reference and attach it to the 
        // recycler view.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Build the fallback name if we haven't done it yet
        if (fallbackNameId == -1) {
            fallbackNameId = AppUtils.getListIconType(this);
        }

        // Becomes true only when a track-info lookup was in progress at save time. It then forces
        // a fresh playlist load with a maximum age of zero.
        boolean hasSavedState = false;

        // Initialize from saved instance state if present
        if (savedInstanceState != null) {
        	// Restore track info state
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.
                    getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // Track info retrieval resumes in onPrepareDialog()
                hasSavedState = true;
            }

            // Restore track info dialog text
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");

            // Restore track info dialog scroll position
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            // Restore the refresh progress state
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // AutoPlayTrack request. A missing extra leaves autoPlayIndex at -1.
        if (intent != null && savedInstanceState == null) {
        	//Check for autoplay request
        	autoPlayIndex = intent.getIntExtra("AutoPlayTrack",
                    -1);
            
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }
		startFromBeginning = false;
        
        // When the manager is already loading, no second load is started, and the manager's
        // broadcast will deliver the playlist. With no saved state, the expandable and refresh
        // flags are recomputed; otherwise the restored values are kept.
        boolean isManagerBusy = 
                Audio561183_PlaylistManager.isLoading(this);        
        
        if (isManagerBusy) {
            if (savedInstanceState == null) {
                // Assume an expand is needed since there was no state
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio561183_track_types,
                        R.array.Audio561183_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            //Show refresh action if playlist is expanding
            if (Audio561183_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        else if (!isManagerBusy) {
            //Check if playlist is expandable and refresh now
            playlistExpandable = 
                    Playlist.isExpandable(this,
                    R.array.Audio561183_track_types,
                    R.array.Audio561183_track_files);

            // Expandable playlists always load through the manager. maxAgeMillis is normally one
            // day. It drops to zero while the track-info dialog is showing or a lookup was saved,
            // and per loadPlaylistFile, zero means the cached playlist is not used at all.
            if (playlistExpandable) {
            	refreshNeeded = true;
            	long maxAgeMillis = 
            	        DateUtils.DAY_IN_MILLIS;
            	if (showingTrackInfo || hasSavedState) {
            		maxAgeMillis = 0;
            	}

                // Load current playlist
            	loadPlaylistFile(maxAgeMillis);
            
            }
            else {
                // A non-expandable playlist is built synchronously from the track resource arrays,
                // using the stored shuffle and repeat modes, and bound to the list at once.
                final Playlist.PlaylistExpander expander = 
	                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio561183/playlist_997695_495624_561183";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
	                    R.array.Audio561183_track_files,
	                    R.array.Audio561183_track_titles,
	                    R.array.Audio561183_track_descriptions,
	                    R.array.Audio561183_track_types);
                loaded.createMode = Playlist.CreateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
	            playlist = loaded.build();
	            
	            refreshPlaylistView();
            }
        }
        
        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady repeats the call later with a color from the toolbar swatch.
        applyToolbarColors(-1);
    }
    
    /** Sets the primary and secondary color for toolbar items. */
    private void applyToolbarColors(int toolbarColor) {
        // primaryColor is the given color, or the toolbar theme's text color when -1 is passed,
        // and secondaryColor is the theme's inactive shade of it. Colors are ARGB ints, so -1
        // equals opaque white, and a white color also takes the theme path. When no toolbar theme
        // resolves on the -1 path, primaryColor keeps its previous value and secondaryColor equals
        // it.
        if (toolbarColor == -1) {
            final int toolbar_theme_resId = ThemeUtils.getThemeResId(
                    this, 
                    R.attr.toolbar_theme);
            if (toolbar_theme_resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(
                        this, 
                        toolbar_theme_resId));
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        
        secondaryColor = primaryColor;

        final int toolbar_theme_resId = ThemeUtils.getThemeResId(
                this, 
                R.attr.toolbar_theme);
        if (toolbar_theme_resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(
                    this, 
                    toolbar_theme_resId), primaryColor);
        }
        
        // Play, pause, prev, next, the title and both time texts get the primary color. The
        // shuffle and repeat indicators get the secondary one, which updateShuffleIndicator and
        // updateRepeatIndicator replace with the primary color when a mode is on.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }
    
    /**
     * Called with colors from the toolbar swatch. A background of -1 leaves the controls
     * background alone. The text color is always passed on, and -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, 
            final int textColor) {
        if (bgColor != -1) {
            controlsBackgroundColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's last status. EXPANDED triggers a new expansion and returns. SAVED
     * reloads the file with a one-day maximum age. Any other status changes nothing, and
     * non-expandable playlists are left as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if playlist is expandable and refresh now
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio561183_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
               long maxAgeMillis = 
                       DateUtils.DAY_IN_MILLIS;
               loadPlaylistFile(maxAgeMillis); 	
            }
        }
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
  	public void onBackPressed() {

  		super.onBackPressed();
  	}
	
	/**
	 * Saves the list scroll position, player state and current track to the activity preferences
	 * on every pause; refreshPlaylistView later scrolls back to the saved position.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    savePlaylistState();
	    
	    configChanging = false;
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Need to load the top ad again
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
	/**
	 * Undoes onStart. The playlist is saved unless the manager is already saving it, and the cache
	 * sync task is cancelled. The service is then unbound, and all three receivers are
	 * unregistered and cleared so that the next onStart registers fresh ones.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	    
        if (playlistExpandable) {
            final boolean mayBeSaving = Audio561183_PlaylistManager.isSaving(this);
            if (!mayBeSaving) {
                savePlaylistFile();
            }
	    }
	    
        // A cache pass that is still running is cancelled and forgotten. A cancelled AsyncTask
        // gets onCancelled instead of onPostExecute, so it does not repaint the list.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again; audioService itself is
        // kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
            
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
            
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		
        // The cached views are dropped so that setTrackTitle and refreshPlayerUi look them up
        // again. A null seekBar also stops progressUpdater from reposting itself.
        trackTitleView = null;
        seekBar = null;
        
	    // Stops the refresh spinner and clears startProgressPending, so the spinner is not
	    // restarted when the menu is rebuilt.
	    hideRefreshAction();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
	}

	@Override
	protected void onDestroy() {
	    // Cancels the running track-info task, interrupting its background thread if it is
	    // running, and forgets the requested item before the base class destroys the activity.
	    if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
	        trackInfoTask = null;
        }
        
	    gettingTrackItem = null;
	    
	    audioService = null;
	    
        super.onDestroy();
	}
	
	/**
	 * Starts an expansion. An empty playlist carrying the path, modes and owner class is published
	 * through the manager's static slot. The EXPAND intent names the four track resource arrays,
	 * the JSON file name shared with loading and saving, and a request to save after expanding.
	 * The receiver's EXPANDED and ERROR branches pick up the result and stop the spinner shown
	 * here.
	 */
	private void expandPlaylist() {
        //Start playlist manager service
        final Intent intent = new Intent(
        		"com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio561183_PlaylistManager.class);
        
        final Playlist.PlaylistExpander expander = 
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio561183/playlist_997695_495624_561183";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        // Make playlist instance available to the service for expanding
        Audio561183_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio561183_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio561183_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio561183_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio561183_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME",
                "Audio561183_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        
        startService(intent);
      
        // Show progress for refreshing this app's playlist resource
        showRefreshAction();   
    }

	/** Brings the cache states of the playlist items up to date. */
	final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
	    /** Parent activity. */
	    Audio561183 activity;
	    
        /** Background thread. */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread and reconciles each playlist item's cache record with the
            // files on disk and with the service's current item. The activity field must be
            // assigned before execute, and nothing is done unless both the playlist and
            // audioCacheService exist. correctedFile turns true whenever a record is changed, and
            // that is what makes onPostExecute repaint the list.
            boolean correctedFile = false;
            if (activity.playlist != null 
                    && activity.audioCacheService != null) {
                // haveWifi gates only the start of queued downloads. haveCache gates every
                // file-existence check, so without cache storage every cached flag is cleared and
                // every DOWNLOADED record falls back to NONE.
                boolean haveCache = NetworkUtils.isCacheAvailable();
                boolean haveWifi = NetworkUtils.isDownloadAllowed();
                
                if (activity.audioService != null) {
                    // When the service holds another list, isPlaylistActive is false and an empty
                    // placeholder item is compared instead of the service's current item, so no
                    // item of this list is treated as active.
                    final boolean isPlaylistActive = 
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem activeItem =
                            isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                         
	                int n = activity.playlist.size();
	                for (int i = 0; i < n && !isCancelled(); i++) {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item == null) {
	                        continue;
	                    }
	                    
	                    // The item's uri is the cache key for every call on the cache service
	                    // below.
	                    String theCacheKey = item.uri;
	                    boolean isPlaylistActiveItem = item.isSameTrack(activeItem);
	                    
	                    if (activity.audioCacheService.hasItem(theCacheKey)) {
	                        CacheItem cacheItem =
	                                activity.audioCacheService.getItem(theCacheKey);
	                        // A record flagged as cached has its flag cleared when its file name
	                        // is missing or empty, or when the file is not on disk.
	                        if (cacheItem.cached) {
	                            boolean fileExists = haveCache 
	                                    && activity.audioCacheService != null
	                                    && cacheItem.fileName != null
	                                    && cacheItem.fileName.length() > 0
	                                    && new File(activity.audioCacheService.getPath(
	                                            cacheItem.fileName)).exists();
	                            if (!fileExists) {
	                                activity.audioCacheService.setFlag(
	                                        theCacheKey,
	                                        false);
	                                correctedFile = true;
	                            }
	                        }
	                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { 
	                            if (haveCache 
	                                    && activity.audioCacheService != null
	                                    && cacheItem.fileName != null
	                                    && cacheItem.fileName.length() > 0
	                                    && new File(activity.audioCacheService.getPath(
	                                            cacheItem.fileName)).exists()) {
	                                activity.audioCacheService.setFlag(
	                                        theCacheKey,
	                                        true);
	                            }
	                            else {
	                                activity.audioCacheService.setState(
	                                    theCacheKey,
	                                    CacheItem.CacheState.NONE);
	                            }
	                            correctedFile = true;
	                        }
	                        CacheItem.CacheState cacheState = cacheItem.state;
	                        // Queued items start downloading only when downloads are allowed, and
	                        // only for remote sources that are not live streams.
	                        if (haveWifi && cacheState == CacheItem.CacheState.QUEUED) {
	                            if (item.isRemote() 
	                                    && !item.source.isLiveStream()) {
	                                activity.audioCacheService.download(item.uri);
	                            }
	                        }
	                        else if (cacheState == CacheItem.CacheState.PLAYING
	                                || cacheState == CacheItem.CacheState.STREAMING) {  
	                            // Reset active cache items that are not the
	                            // active item of the active playlist
	                            if (!isPlaylistActive 
	                                    || !isPlaylistActiveItem) {
	                                activity.audioCacheService.setState(
	                                        theCacheKey,
	                                        CacheItem.CacheState.STOPPED);
	                                correctedFile = true;
	                            }
	                        }
	                    }
	                    
	                    // Show the active item as streaming, playing or paused
                        if (isPlaylistActive
                                && isPlaylistActiveItem) {
                            // Applies even to items with no cache record yet. When the service is
                            // neither playing nor paused, the item's state is left as it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(
                                            theCacheKey,
                                            CacheItem.CacheState.STREAMING);
                                    correctedFile = true;
                                }
                                else {
                                    activity.audioCacheService.setState(
                                            theCacheKey,
                                            CacheItem.CacheState.PLAYING);
                                    correctedFile = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(
                                        theCacheKey,
                                        CacheItem.CacheState.PAUSED);
                                correctedFile = true;
                            }
                        }
	                }
                }
                else {
                    // Simplified check since there is no audio service to determine which item is active
                    int n = activity.playlist.size();
                    // Without a service no item can be active, so only the cached-flag and
                    // DOWNLOADED checks run. Queued downloads and leftover PLAYING or STREAMING
                    // states wait for a pass with the service bound.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String theCacheKey = item.uri;
                        
                        if (activity.audioCacheService.hasItem(theCacheKey)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(theCacheKey);
                            if (cacheItem.cached) {
                                boolean fileExists = haveCache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getPath(
                                                cacheItem.fileName)).exists(); 
                                if (!fileExists) {
	                                activity.audioCacheService.setFlag(
	                                        theCacheKey,
	                                        false);
                                    correctedFile = true;
                                }
                                // Skips the DOWNLOADED check, because a record flagged as cached
                                // has already been handled.
                                continue;
                            }
                            
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { 
                                //Item exists, correct invalid state
                                if (haveCache 
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setFlag(
                                        theCacheKey,
                                        true);
                                    correctedFile = true;
                                }
                                else {
	                                activity.audioCacheService.setState(
	                                    theCacheKey,
	                                    CacheItem.CacheState.NONE);
                                    correctedFile = true;
                                }
                                continue;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(correctedFile);
        }
        
        /** Called if task was cancelled. */
        @Override
        protected void onCancelled() {
            
        }
        
        /** Foreground thread. */
        @Override
        protected void onPostExecute(final Boolean correctedFile) {
            // Runs on the main thread. The list is repainted only when the pass changed at least
            // one record and was not cancelled.
            if (!isCancelled() && correctedFile) {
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
	 * Binds the playlist to the recycler view, creating the adapter on first use and swapping the
	 * playlist into it afterwards. It then scrolls to the listIndex that savePlaylistState stored
	 * in the activity preferences, or to 0 when none is stored. With the service bound, it also
	 * handles a pending auto-play request.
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
	        	    R.layout.audio_list_row_audio561183));
		}
		else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
		        adapter.setPlaylist(playlist);
		    }
		}
		
		// Restore the list position if available
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on another
            // playlist, so a track already playing from this list is not restarted. autoPlayIndex
            // is consumed either way, and startFromBeginning is cleared after the block.
            if (autoPlayIndex >= 0) {
                // Start playback of the track requested by the intent
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && samePlaylist == false)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (startFromBeginning) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && samePlaylist == false)) {
                    playTrackAt(0);
                }
            }
            
            startFromBeginning = false;
		}
	}
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; any other position goes straight to playTrackAt.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}
	
	private void playTrackAt(final int position) {
		// Marks the position as current in the playlist, then takes the item at the same position
		// from the adapter, so adapter and playlist indexes must agree. Nothing is sent when that
		// item is null or no service reference exists, but the current index has still moved.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = 
			    adapter != null 
		            ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) 
		            : null;
		if (item != null) {
			// Start media service now
			if (audioService != null) {
				// The service receives this playlist and a play intent carrying TRACK_INDEX.
				// Because startService is used, the service keeps running after the activity
				// unbinds until it is stopped.
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                
				Intent startServiceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				startServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX",
					    position);
				startService(startServiceIntent);
				
				// Dropping the cached title view makes the next setTrackTitle look it up again. If
				// the binding has been lost, the same intent is used to bind again; otherwise the
				// controls are repainted right away.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(startServiceIntent,
							playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
				    refreshPlayerUi();
				}	
		    }
	    }
	}
	
	/** Retrieve shared preferences handle for this activity's type.
	 * 
	 * @return SharedPreferences instance or null if can't retrieve.
	 */
	private SharedPreferences getAppPrefs() {
	    // The mode preferences live in a private file named after the audio activity, separate
	    // from the getPreferences file used for the list position. REPEAT_MODE and PLAYLIST_MODE
	    // are its keys.
	    SharedPreferences appPrefs = null;
        appPrefs =
                this.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity",
                        Context.MODE_PRIVATE);
        return appPrefs;
    }

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then stores its
	 * name under REPEAT_MODE. The synchronous commit lets getRepeatMode see the new value at once.
	 * A null or empty text, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode,
			final String newModeText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		// Keep it in preferences
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}
		
		if (newModeText != null
			&& newModeText.length() > 0) {
	        // Show a toast to confirm the mode
	        showToast(newModeText);
		}
	}

	/**
	 * Stores the mode on the local playlist and shuffles it when shuffle is turned on. The
	 * service's playlist gets the mode too. It is shuffled only when there is no local list, or
	 * when hasSameOrder reports that its order differs from the local list, which avoids shuffling
	 * twice when both already agree. Turning shuffle off reorders nothing here. The mode name is
	 * then committed under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode,
			final String newModeText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null; 
		if (audioService != null) {
		    servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null 
					        ? servicePlaylist.hasSameOrder(playlist) != true
					        : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(newMode);
		// Keep it in preferences
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", newMode.name());
				ed.commit();
			}
		}
			
		if (newModeText != null
			&& newModeText.length() > 0) {
            // Show a toast to confirm the mode
    	    showToast(newModeText);
		}
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF when nothing is stored; Enum.valueOf throws if
	 * the stored name is not a RepeatMode constant. The playlist, then the service, then OFF are
	 * consulted only when no preferences object was returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// First check preferences
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode sharedRepeatMode = null;
		if (prefs != null) {
			sharedRepeatMode =
				Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
        if (sharedRepeatMode == null) {
        	// Check playlist instance if above failed
        	if (this.playlist != null) {
        		sharedRepeatMode = playlist.repeatMode;
        	// Check service as fallback
        	} else if (this.audioService != null) {
            	sharedRepeatMode = this.audioService.getRepeatMode();
            } else {
            	sharedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return sharedRepeatMode;
    }

	/**
	 * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key with SEQUENTIAL as the default;
	 * valueOf throws for any stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// First check preferences
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode sharedPlaylistMode = null;
		if (prefs != null) {
			sharedPlaylistMode =
				Playlist.ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (sharedPlaylistMode == null) {
            // Check playlist instance if above failed
        	if (this.playlist != null) {
        		sharedPlaylistMode = playlist.shuffleMode;
        	// Check service as fallback
        	} else if (this.audioService != null) {
        		sharedPlaylistMode = this.audioService.getShuffleMode();
        	} else {
        		sharedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
		    }
        }

        return sharedPlaylistMode;
    }

	/**
	 * Records the first fully visible row in the activity preferences, together with the
	 * playlist's player state name and current index. When no row is fully visible (NO_POSITION),
	 * row 0 is recorded. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		// Persist the list position
        if (layoutManager != null) {
	    	int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (i == RecyclerView.NO_POSITION) {
        		// Use top instead
        		i = 0;
        	}
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
		            editor.putInt("listIndex", i);
		            
		            // Also save player state
		            if (playlist != null) {
		            	editor.putString("playerState",
		            		playlist.playerState.name());
		            	editor.putInt("currentTrack",
		            		playlist.getCurrentIndex());
		            }
		            editor.commit();
	            }
            }
        }
	}
	
    /**
     * Inflates the list menu and adjusts it. The share item is pinned to the toolbar with its
     * icon, or removed, and the refresh item is kept only when refreshNeeded. A spinner requested
     * before the menu existed (startProgressPending) is started here, now that refreshMenuItem is
     * available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // If share action is to be shown, move it out of the overflow
        if (shareActionVisible) {
           final MenuItem item = 
                   menu.findItem(R.id.share);
           if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               if (item != null) {
                   item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                   item.setIcon(R.drawable.ic_share_black_24dp);
               }
           }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get refresh menu item
        if (refreshNeeded) {
            refreshMenuItem = 
                    menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the sub-menu entries that match the stored
     * shuffle and repeat modes. A repeat mode outside the three known ones leaves the off entry
     * selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	MenuItem subItem = menu.findItem(R.id.shuffle_mode);
    	if (subItem != null) {
    		SubMenu subMenu = subItem.getSubMenu();
    		if (subMenu != null) {    		
    		    int subItemId;
    		    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    		    	subItemId = R.id.shuffle_mode_off; 
    	    	} 
    		    else {
    	    		subItemId = R.id.shuffle_mode_on;
    	    	}
	    		
	    		subItem = subMenu.findItem(subItemId);
	    		if (subItem != null) {
	    			subItem.setChecked(true);
	    		}
    		}
    	}
    			
    	subItem = menu.findItem(R.id.repeat_mode);
    	if (subItem != null) {
    		SubMenu subMenu = subItem.getSubMenu();
    		if (subMenu != null) {    		
    		    int subItemId = R.id.repeat_mode_off;
    		    
    		    switch (getRepeatMode()) {
    		    	case OFF:
    		    		subItemId = R.id.repeat_mode_off; 
    		    		break;
    		    	case ONE_TRACK:
    		    		subItemId = R.id.repeat_mode_single; 
    		    		break;
    		    	case ALL_TRACKS:
    		    		subItemId = R.id.repeat_mode_all; 
    		    		break;
    		    	default:
    		    		break;
    		    }
	    		
	    		subItem = subMenu.findItem(subItemId);
	    		if (subItem != null) {
	    			subItem.setChecked(true);
	    		}
    		}
    	}
    			
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The repeat entries act only when a playlist exists. The shuffle entries call setShuffleMode
     * but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF
                	    ,null);
                	handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null){
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null){
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	handled = true;
                }
                break;
        	
        	case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        	
            case R.id.refresh:
            	// The list position is saved before the expansion replaces the playlist, so
            	// refreshPlaylistView can scroll back to it.
            	savePlaylistState();
                expandPlaylist();
                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // Stop is forwarded to the service as its stop action; without a service it is
                // still reported as handled.
                if (audioService != null) {
	                Intent startServiceIntent = new Intent(
	                		audioService.getStopAction(),
	                        null,
	                        this,
	                        audioService.getClass());
	                startService(startServiceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
                break;
            case R.id.share:
	            // Share text prefers the service's track. It is the listening_to text with the
	            // now-playing title, used only when that title is not the no_track text, followed
	            // by the current item's uri when that item is shareable. For example, title "Song"
	            // and a shareable item at uri U give the listening_to text for "Song", a space,
	            // then U.
	            String listeningText = "";
	            
	            // Check first if playlist is active
	            if (audioService != null
	            		&& audioService.hasTrack()) {
	            	String title = audioService.getNowPlayingText();
		            if (title != null
		            	&& title.length() > 0
		            	&& !title.equals(getString(R.string.no_track))) { 
		                listeningText = getString(R.string.listening_to, title);
		            }
		           
	            	// Check metadata also
		            AudioItem currentItem = audioService.getCurrentItem();
		            if (currentItem != null
		        		&& currentItem.isShareable()) {
		        	    if (listeningText.length() > 0) {
		        		    listeningText += " ";
		        	    }
		        	    listeningText += currentItem.uri;
		            }
	            }
	            
	            // See if there's a selected item
	            else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            	// Reached only when there is no service or it has no track; the playlist's
	            	// selected item is then described by buildListeningText.
	            	listeningText = buildListeningText(playlist.getCurrentItem());
	            }
	            
	            // When no text was built, the app name from AppUtils stands in, formatted with the
	            // same listening_to string.
	            if (listeningText.length() == 0) {
	                // Set app name as the default broadcast name
	                String appName = AppUtils.getAppName(this, fallbackNameId);
	                listeningText = getString(R.string.listening_to, appName);
	            }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        
        return handled ? handled : super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when the service is bound and holds a playlist that matches this activity's; the
     * receivers and controls use it to ignore playback from other lists.
     */
    private boolean isPlaybackActive() {
        return audioService != null
            && playlist != null 
            && playlist.matches(audioService.getPlaylist());
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Builds the long-press menu for one row. Each entry's group id names the action and its
		// item id carries the row position, which onContextItemSelected reads back. The header
		// uses the track title, and the track-info entry appears only when the item exists. The
		// ringtone entry also needs a phone; the other entries follow their enabled flags. Invalid
		// positions get an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
		    AudioItem audioItem = playlist.getItem(position);
		    if (audioItem != null) {
		    	menu.setHeaderTitle(audioItem.title);
            	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		    } else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    
			if (ringtoneMenuEnabled 
					&& hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		
			if (notificationMenuEnabled){
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
				
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
				
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		 	
        // The item id is the track position set in onCreateItemContextMenu. Groups 11 to 19 have no
        // entries in this menu but are still handled.
        final int position = item.getItemId();

        // -1 is treated as no position and passed to the base class.
        if (position != -1) {
            switch(item.getGroupId()) {
                // Set item as ringtone
                case 1:
                    // Groups 1 to 3 share one flow. Without write-settings access, the user is
                    // first sent to the system settings screen. onActivityResult then continues
                    // with the storage permission step before the sound is set.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        }
                        else {
                            requestWriteSettingsAndSet(1, position);
                        }   
                    }                   
                    break;
                    
                // Set item as notification sound
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                        	requestStorageAndSet(2, position);
                        }
                        else {
                            requestWriteSettingsAndSet(2, position);
                        }   
                    }                    
                    break;
                    
                // Set item as alarm sound
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                        	requestStorageAndSet(3, position);
                        }
                        else {
                            requestWriteSettingsAndSet(3, position);
                        }   
                    }                    
                    break;
                    
                // Share item
                case 4:
                    // Group 4 describes the item with buildListeningText and uses the app name
                    // when that text is empty. A missing playlist or item is reported with a toast
                    // instead of a share.
                    Intent sendIntent = null; 
                    
                    if (shareMenuEnabled) {
                    	if (playlist != null) {
                    		AudioItem item1 = playlist.getItem(position);
                    		if (item1 != null) {
                    	        String source = buildListeningText(item1);
                    			if (source.length() == 0) {
                    			    // Set app name as the default broadcast name
                    			    String appName = AppUtils.getAppName(this, fallbackNameId);
                    			    source = getString(R.string.listening_to, appName);
                    		    }
                     
					            sendIntent = new Intent(Intent.ACTION_SEND);
					            sendIntent.setType("text/plain");
					            sendIntent.putExtra(Intent.EXTRA_TEXT, source);
                            } else {
						        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						    }
	                    } else {
	                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }
					         
                        // Run share intent
                        if (sendIntent != null) {
                            startActivity(sendIntent); 
                        }
                    }
                    
                    break;
                // Track info; retrieval starts when the progress dialog is prepared
                case 6:
                    if (null != playlist) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            audioItem.source.isLiveStream();
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // reads gettingTrackItem to start the lookup.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    
                    break;
                // Group 11 downloads a remote, non-live item and requests playback afterwards. A
                // PLAY intent for AudioService is built carrying the track index, playlist id,
                // manager prefix, title, and a pending intent that reloads the saved playlist. It
                // is wrapped in a PendingIntent and handed to the cache service, either directly
                // when bound or inside a DOWNLOAD intent otherwise.
                case 11:
	            	if (null != playlist) {
	            	    AudioItem audioItem = playlist.getItem(position);
	            	    if (audioItem != null) {
	            	    	if (audioItem.isRemote()
		            	    		&& !audioItem.source.isLiveStream()) {
		            	    	// Cache the item and schedule a playback request
                                final int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist =
                                        playlist;
                                final String title = audioItem.title;

                                final Intent playIntent =
                                        new Intent(
                                                "com.fentera.ringtonesmobilelegendnew.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                               
                                playIntent.putExtra(
                                        "com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX",
                                        position);
                                
                                playIntent.putExtra(
                                        "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE",
                                        0);
                                       
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                
                                playIntent.putExtra(
                                        "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio561183_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.fentera.ringtonesmobilelegendnew.extra.TITLE",
                                            title);
                                }
                                
                                final Intent playlistLoadAlarmIntent =
                                    Audio561183_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio561183_playlist.json");
                                final PendingIntent playlistLoadPendingIntent =
                                    PendingIntent.getService(
                                        this, RequestCodes.next(),
                                        playlistLoadAlarmIntent, 0);
                                playIntent.putExtra(
                                    "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);
                                
                                final PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
    	                        // A null pending intent shows an error toast instead of queuing
    	                        // the download.
    	                        if (pendingIntent != null) {
			                        if (audioCacheService != null) {
			                        	audioCacheService.enqueueDownload(audioItem.uri,
			                        		false, //not favorite
			                        		true,  //autoplay
			                        		pendingIntent);	
			                        }
			                        else {
			                            final Intent downloadIntent = new Intent(
			                                    "com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD",
			                                    null,
			                                    getApplicationContext(),
			                                    AudioCacheService.class);
			                            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI",
			                                    audioItem.uri);
			                            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY",
			                                    true);
			                            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT",
			                                    pendingIntent);
			                            startService(downloadIntent);
			                        }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
	    	                }
	            	    }
	            	}
	            	
	            	break;
                // Group 12 downloads without playback, for remote non-live items only. It uses the
                // bound cache service, or a DOWNLOAD intent with AUTOPLAY false when the service
                // is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                        	&& audioItem.isRemote()
                            && !audioItem.source.isLiveStream()) {
                	    	// Only enqueue file to cache
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
	    	                }
		                    else {		        
                                final Intent downloadIntent = new Intent(
                                        "com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
	                        }
	            	    }
    		
	                }
                    
                    break;
                // Group 13 cancels a download, and only while the cache service is bound.
                case 13:
                    if (playlist != null 
                    	&& audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
    	                    audioCacheService.cancelDownload(audioItem.uri);
                        }
    		        }
                    
                    break;
                // Groups 14 and 15 both play the row through playTrackAt.
                case 14:
                case 15:
                	playTrackAt(position);
                	
                    buildEventName();
                    getActivityTitleForAnalytics();
                	break;
                // Group 16 pauses, but only when the row is the current item of the playlist the
                // service holds; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.matches(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                        	audioService.startIndex = 0;
                        	audioService.setAutoPlay(false);
                                               
			                Intent startServiceIntent = new Intent(
			                		audioService.getPauseAction(),
			                        null,
			                        this,
			                        audioService.getClass());
			                startService(startServiceIntent);
                        }
                    }
                    
                    break;
                // Group 17 stops playback under the same condition as pause: the row must be the
                // current item of the service's matching playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist()); 
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                        	audioService.startIndex = 0;
                        	audioService.setAutoPlay(false);
                                               
			                Intent startServiceIntent = new Intent(
			                		audioService.getStopAction(),
			                        null,
			                        this,
			                        audioService.getClass());
			                startService(startServiceIntent);
                        }
                    }
                    
                    break;
                case 18:
                	// Reset the selected position back to start
                	boolean notify = false;
                    // For the current track of the active list, the player seeks to 0 and the
                    // cached progress is zeroed. For any other row, only the cached progress is
                    // zeroed, and only while the cache service is bound. The list is repainted
                    // only when something changed.
                    if (audioService != null && playlist != null) {
    	                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
    	                if (samePlaylist
    	                        && playlist.isCurrentIndex(position)) {
                        	audioService.startIndex = 0;
                        	audioService.setAutoPlay(false);
                        	audioService.seekTo(0);
                            if (audioCacheService != null) {
                            	audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            
                        	notify = true;
    	                } 
    	                else {
                            if (audioCacheService != null) {
                            	audioCacheService.setProgress2(playlist.getUri(position), 0);
                            	
                            	notify = true;
                            }
                        }
    		        }
                    
                    if (notify) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Group 19 deletes the cached copy through the bound cache service, or with a
                // DELETE intent when that service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
		                    if (audioCacheService != null) {
	                            audioCacheService.deleteCached(audioItem.uri);
		                    }
	                	    else {
                                final Intent deleteIntent = new Intent(
                                        "com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
	                	    }
	    	            }
                    }
                    
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            
            // Every listed group reports the selection as handled, even when its conditions left
            // nothing to do.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

	private void requestStorageAndSet(final int type,
			final int position) {
		// Second step of setting a sound. The type (1 ringtone, 2 notification, 3 alarm) and
		// position are stored first, because the rationale dialog and the permission result arrive
		// later. When storage permission is missing, the type doubles as the permission request
		// code, which onRequestPermissionsResult maps back. When permission is already granted,
		// the sound is set at once and the pending state cleared.
		pendingRequestCode = type;
		pendingRequestValue = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share this listener. OK requests the permission with the
				// stored code, and any other button forgets the pending request.
				DialogInterface.OnClickListener clickListener = 
				    new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						    ActivityCompat.requestPermissions(
						    		Audio561183.this,
						            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						            pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
                            // Clear state
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
							break;
							default:
	                            // Clear state
	                            pendingRequestCode = -1;
	                            pendingRequestValue = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener
					= new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Clear state
	                        pendingRequestCode = -1;
	                        pendingRequestValue = -1;
						}
					};
				showConfirmDialog(message, clickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch(type) {
			case 1:
		        setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
		        break;
			case 2:
		        setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
		        break;
			case 3:
		        setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
		        break;
			default:
				break;
			}

            // Clear state
            pendingRequestCode = -1;
            pendingRequestValue = -1;
		}
	}

    /** Show confirm dialog. */
    private void showConfirmDialog(final String message,
    		final DialogInterface.OnClickListener clickListener,
    		final DialogInterface.OnCancelListener cancelListener) {
    	// Both buttons go to the same click listener, which tells them apart by its which
    	// argument. Dismissing with back or an outside touch goes to the cancel listener instead.
    	new AlertDialog.Builder(this)
    	    .setMessage(message)
    	    .setPositiveButton(android.R.string.ok, clickListener)
    	    .setNegativeButton(android.R.string.cancel, clickListener)
    	    .setOnCancelListener(cancelListener)
    	    .create()
    	    .show();
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the set-sound type chosen in requestStorageAndSet. Only the first
		// grant result is checked, so an empty result array sets nothing. Pending state is cleared
		// for every code, including codes passed on to the base class.
		switch (requestCode) {
		case 1: {
    		if (grantResults.length > 0
    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    		    setItemAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;
		}
		case 2: {
    		if (grantResults.length > 0
    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    		    setItemAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
    		}

    		break;
		}
		case 3: {
    		if (grantResults.length > 0
    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    		    setItemAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
    		}

    		break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
        //Clear state
        pendingRequestCode = -1;
        pendingRequestValue = -1;
	}
	
	private void requestWriteSettingsAndSet(final int type,
			final int position) {
		// First step of setting a sound when write-settings access is missing. OK opens the system
		// write-settings screen for this package with request code 50 and keeps the pending
		// request for onActivityResult. Cancel, any other button or a dismissal forgets it.
		pendingRequestCode = type;
		pendingRequestValue = position;
		
		// Show confirmation dialog
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = 
		    new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				   // Open the write settings screen
					 Intent intent =
			                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
			            startActivityForResult(intent, 50);
			            break;
				case DialogInterface.BUTTON_NEGATIVE:
                    // Clear state
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
					break;
					default:
                        // Clear state
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener
			= new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clear state
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
				}
			};
		showConfirmDialog(message, clickListener, onCancelListener);
	}
    
	private boolean canWriteSettings() {
		boolean result = false;
    
        // Below API 23, writing settings needs no runtime grant, so it counts as allowed; from API
        // 23 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < 23) {
            result = true;
        }
        else {
            result = Settings.System.canWrite(this);            
        }
        
        return result;
    }
	
    void showTrackInfo(final AudioItem item,
            final ShoutcastMetadata metadata) {
        // Receives the result of a track-info lookup, possibly on a background thread, so the
        // dialog work is posted to the main-thread handler. The task and item are forgotten at
        // once. The posted code removes progress dialog 3, fills the trackInfo fields and shows
        // dialog 2, whose onPrepareDialog copies them into the views.
        trackInfoTask = null;
        gettingTrackItem = null;
                                   
        // Dialogs must be changed from the main thread
        if (null != handler) {
            handler.post(new Runnable() {
            @Override
            public void run() {            
            removeDialog(3);
            
            // Metadata is compared with ShoutcastMetadata.empty() by reference. With real
            // metadata, the title becomes the item title, two line separators, then the stream's
            // song title when it has one, for example "Radio", a blank line and "Live set". The
            // Shoutcast block lists online state, current and unique listeners, peak, maximum and
            // bitrate on separate lines.
            if (metadata != null 
                    && metadata != ShoutcastMetadata.empty()) {      
                // Display the metadata
                final String lineSeparator = System.getProperty("line.separator");
                if (metadata.getSongTitle().length() > 0) {
                    trackInfoTitle = item.title 
                            + lineSeparator
                            + lineSeparator
                            + metadata.getSongTitle();
                }
                else {
                    trackInfoTitle = item.title;
                }
                
                StringBuilder sb = new StringBuilder();
                sb.append(getString(metadata.online != 0 ? 
                        R.string.metadata_status_online 
                            : R.string.metadata_status_offline));
                sb.append(lineSeparator);
                sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                sb.append(lineSeparator);
                sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                sb.append(lineSeparator);
                sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                sb.append(lineSeparator);
                sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                trackInfoShoutcast = sb.toString();
            }
            else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }
            
            // Artist, album and year are always empty on this path, so their sections stay hidden.
            // The description comes from the item, and the dialog starts scrolled to the top.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            
            // Show the dialog
            showingTrackInfo = true;
            showDialog(2);
      
            hasNewHtml(item.uri);
       
            }});
        }
    }
    
    /** Forgets the finished track-info request. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void updateTrackInfo() {
        // Nothing is done unless the dialog is flagged as showing and its view exists. Every block
        // below follows the same rule: the heading, divider and text are shown when the field is
        // non-empty and set to GONE otherwise, so empty blocks take no space.
        if (showingTrackInfo == false
                || trackInfoView == null) {
            return;
        }
        
        TextView titleTextView =
            (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // An empty or missing title shows the track_has_no_title text instead of a blank line.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleTextView.setText(trackInfoTitle);
            }
            else {
                String noTrackTitle = 
                        getString(R.string.track_has_no_title);
                titleTextView.setText(noTrackTitle);
            }
        }
        
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = 
                (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);    
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);    
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);    
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);    
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);    
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView =
                (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);    
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);    
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);    
            }
        }
        else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);    
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);    
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }
  
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = 
                (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);    
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);    
            }
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);    
            }
        }
        else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView =
                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = 
                (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null 
                && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);    
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);    
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                 
                // The scroll back to trackInfoScrollY is posted to the ScrollView instead of run
                // at once, so it runs after the text just set. Because it sits inside the
                // description branch, the scroll position is restored only when a description
                // exists.
                final ScrollView scrollView =
                		(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);    
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);    
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /** The info dialog of a new track starts scrolled to the top. */
    void resetButtonAndSpinnerVisibility() {
        trackInfoScrollY = 0;
    }

    private boolean hasNewHtml(final String link) {
        // True when link is non-null and differs from lastBadHtml. For example, with lastBadHtml
        // holding a stream uri, asking again for that uri returns false, and onPrepareDialog then
        // shows empty metadata instead of fetching.
        boolean result = link != null
                && !link.equals(lastBadHtml);
        return result;
    }
    
    /** Overrides to create a dialog.
    *
    * @param id Integer dialog id.
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialog 2, the track-info dialog, and dialog 3, the progress dialog shown while a
        // lookup runs; other ids go to the base class. Each creation of dialog 2 inflates a new
        // trackInfoView, which updateTrackInfo and onSaveInstanceState then read.
        Dialog dialog = null;
        
        switch (id) {
            /** Track info. */
            case 2:         
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                        		int whichButton) {

                            // OK and cancel both clear showingTrackInfo, so the next
                            // instance-state save no longer records the dialog as shown.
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
            
            /** Progress bar for getting track info. */
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                
                progress.setMessage(getString(R.string.getting_track_info));
			    progress.setIndeterminate(true);
                
                // Cancel the track info task if dialog is canceled
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(
                        		DialogInterface dialog) {
                        	
                    	        // Cancelling acts only while a lookup is running. The task is
                    	        // cancelled with interruption, the item is forgotten, and the
                    	        // dialog is removed so it is created fresh next time.
                    	        if (trackInfoTask != null) {
			                        trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    
                                    removeDialog(3);
		                        }

                        }
                    };
                      
                progress.setOnCancelListener(cancelListener);
                
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs on every dialog show so remember not to reset any text.
     *
     * @param id Integer.
     * @param dialog Dialog instance.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show of a dialog. For dialog 2 it copies the saved texts into the views.
        // For dialog 3 it starts the lookup for gettingTrackItem, choosing the task by the item's
        // source.
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2:               
                updateTrackInfo();
              
            break;
            
            /** Progress dialog for getting track info. */
            case 3:
                final AudioItem item = gettingTrackItem;
                // Without an item there is nothing to look up. The removal is posted because the
                // dialog is still being prepared when this code runs.
                if (item == null) {
                    if (null != handler) {
                        // Hide the dialog
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                
                // Live streams get their metadata from the stream server
                if (item.source.isLiveStream()) {
                    // A link equal to lastBadHtml is not fetched again, and the dialog is shown
                    // with empty metadata instead. Otherwise MetadataFetchTask fetches it and
                    // calls showTrackInfo through the listener.
                    if (hasNewHtml(item.uri)) {
                        gettingTrackItem = item;
                
                        final TrackInfoTask.Listener callback = 
                                new TrackInfoTask.Listener() {
                   
                            @Override
                            public void onTrackInfo(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        
                        };
                        
                        final MetadataFetchTask task =
                                new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item,
                                ShoutcastMetadata.empty());
                    }
                    break;
                }
                
                gettingTrackItem = item;
                
                // Files and assets report through an Audio561183TrackInfoCallback bound to this
                // activity and item, instead of the listener used for streams.
                TrackInfoCallback callback2 = new Audio561183TrackInfoCallback(this, item);
                
                // Assets are opened through the AssetManager as file descriptors. Every other
                // non-stream item passes its uri to RemoteFileInfoTask.
                if (item.isAsset()) {
                    final AssetMetadataTask task =
                            new AssetMetadataTask(callback2);
                    trackInfoTask = task;
                    
                    try {
                        String fromUri = item.uri;
                        // Asset paths are relative to the playlist folder when one is set.
                        // A playlist that is still loading counts as having no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "sounds" and uri "tone.mp3" open "sounds/tone.mp3";
                        // a null or empty folder opens the uri as it is.
                        if (folder != null 
                                && !"".equals(folder)) {
                            fromUri = folder
                                    + "/"
                                    + fromUri;
                        }
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(fromUri)});
                    }
                    catch (IOException ioe) {
                        // An asset that cannot be opened clears the lookup and posts
                        // Audio561183ErrorRunnable to the main thread, so the progress dialog is
                        // not left waiting.
                        ioe.printStackTrace();
                        
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        
                        if (null != handler) {
                            // Hide the dialog
                            handler.post(new Audio561183ErrorRunnable(this));
                        }
                    }
                    
                    break;
                }
                else {
                
                    // Otherwise read the metadata from the file itself
                    final RemoteFileInfoTask task =
            	        new RemoteFileInfoTask(callback2);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
                
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onActivityResult(final int requestCode,
    		final int resultCode,
    		final Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsAndSet. If access is now granted and a request is still pending, the
		// flow continues with the storage step; otherwise the pending request is dropped. The base
		// class receives every result.
		if (requestCode == 50) {
			// Returned from set write settings prompt screen
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
					&& pendingRequestValue != -1) {
	            	requestStorageAndSet(pendingRequestCode, pendingRequestValue);
				}
			} else {
                // Clear state
                pendingRequestCode = -1;
                pendingRequestValue = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// True when the device reports a phone type other than NONE; when no TelephonyManager is
		// available, the device is assumed to have a phone.
		TelephonyManager tman = 
        		(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tman != null 
        		? tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
        		: true;
            		
		return hasPhone;
	}
	
    private void setItemAsRingtone(final int position,
            final int type) {
        // Last step of setting a sound. External storage must be mounted, and the item must exist
        // and must not be a live stream; a ringtone also needs a phone. Each failure shows a
        // toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {

        	AudioItem item = null;
        	
        	if (playlist != null) {
        		if (playlist.isValidIndex(position)) {
        			item = playlist.getItem(position);
        		}
        		
        	    if (item != null) {
        	    	if (item.source.isLiveStream()) {
                        String errorMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(type));
                        Toast.makeText(this,
                                errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
        	    	else if (!hasPhoneService()
        	    			&& type == RingtoneManager.TYPE_RINGTONE) {
        	    		// Phone does not work
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
        	    	else {
			            final Intent intent =
				            new Intent(this,
				                SetRingtoneService.class);
				        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM",
    				        item);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER",
				            playlist.folder);
				        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE",
				            type);
				        startService(intent);
        	    	}
        		} else {
				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else {
            String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(this,
                    errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(final int type) {
    	// Maps the three RingtoneManager types to their display labels; any other value throws
    	// IllegalArgumentException. setItemAsRingtone's callers pass only these three types.
    	String result = "";
    	
    	switch (type) {
        	case RingtoneManager.TYPE_RINGTONE:
        		result = getString(R.string.ringtone);
        		break;
        	case RingtoneManager.TYPE_NOTIFICATION:
        	    result =  getString(R.string.notification_sound);
        		break;
        	case RingtoneManager.TYPE_ALARM:
        	    result =  getString(R.string.alarm_sound);
        		break;
        	default:
        		throw new IllegalArgumentException("Invalid type: "
        				+ type);
        }
    	
    	return result;
    }

    /** Builds message text to share for an item.
     * 
     * @param audioItem AudioItem instance
     * 
     * @return String containing listening text
     */
    private String buildListeningText(final AudioItem audioItem) {
        // Describes a track for sharing, always wrapped in the listening_to string. Non-empty
        // album, artist and year are added in parentheses, comma-separated in that order; for
        // example, title "Song" with album "A" and artist "B" gives "Song (A, B)". A shareable
        // item appends its uri after a space. Without a title, the uri alone is used.
        String source = "";
        
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null
            	&& title.length() > 0) {
	            String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
            
                boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
 
	            if (hasAlbum || hasArtist || hasYear) {
	                title += " (";
	                
	                if (hasAlbum) {
                        title += album;
                
                        if (hasArtist) {
                            title += ", " + artist;  
                        }  
                    
                        if (hasYear) {
                            title += ", " + year;  
                        }  
                    }
                    else if (hasArtist) {
                        title += artist;   
                    
                        if (hasYear) {
                            title += ", " + year;  
                        }  
                    }
                    else if (hasYear) {
                        title += year;   
                    }
	                
	                title += ")";  
                }
                source = title;
                
                if (audioItem.isShareable()) {
                	if (source.length() > 0) {
                		source += " ";
                	}
                	source += audioItem.uri;
                }
            } else {
            	// Try stream URL instead
            	String streamUrl = audioItem.uri;
            	if (streamUrl != null
            		&& streamUrl.length() > 0) {
            		source = audioItem.uri;
            	}
            }
        }
        
        return getString(R.string.listening_to, source);
    }

    /** Overrides to handle button presses.
     * 
     * @param v View clicked
     */
    @Override
    public void onClick(final View v) {
        // Handles every player button; clicks on any other view are ignored. Play, pause and stop
        // need a service reference. Prev and next go through the service only while this playlist
        // is active, and otherwise just move the selection in the list.
        if (v != null) {
            int wid = v.getId();
            
            if (wid == R.id.play) {
            	if (audioService != null) {
	                // Play hands this playlist to the service and starts the playlist's current
	                // index, or index 0 when there is no playlist.
	                audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
	                Intent startServiceIntent = new Intent(
	                        audioService.getPlayAction(),
	                        null,
	                        this,
	                        audioService.getClass());
	                startServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX",
	                        playlist != null ? playlist.getCurrentIndex() : 0);
	                startServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE",
	                		0);
	                startService(startServiceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (wid == R.id.pause) {
            	if (audioService != null) {
	                Intent startServiceIntent = new Intent(
	                		audioService.getPauseAction(),
	                        null,
	                        this,
	                        audioService.getClass());
	                startService(startServiceIntent);
                }
            }
            else if (wid == R.id.stop) {
            	if (audioService != null) {
		            Intent startServiceIntent = new Intent(
		            		audioService.getStopAction(),
		                    null,
		                    this,
		                    audioService.getClass());
		            startService(startServiceIntent);
                }
            }
            else if (wid == R.id.prev) {
            	if (isPlaybackActive()) {
                	startService(new Intent(audioService.getPreviousAction(),
                			null,
                            this,
                            audioService.getClass()));
            	}
                else {
                	// Move the selection without playing
                	if (playlist != null) {
	                	// Without an active service, moving the selection only changes the
	                	// playlist's current index; the adapter is repainted so the highlight
	                	// follows.
	                	playlist.previous();
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
                	}
                	else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
            }
            else if (wid == R.id.next) {
            	if (isPlaybackActive()) {
                	startService(new Intent(audioService.getNextAction(),
                			null,
                            this,
                            audioService.getClass()));
            	}
                else {
                	// Move the selection without playing
                	if (playlist != null) {
	                	playlist.next(Playlist.AdvanceReason.MANUAL);
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
                	}
                	else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
            }
            else if (wid == R.id.indicator_shuffle) {
            	// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the
            	// change with a toast.
            	Playlist.ShuffleMode newMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                	newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (wid == R.id.indicator_repeat) {
            	Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode;
                
                // Treat as toggle
                switch (repeatMode) {
                	// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                	// toast naming the new mode; for example, two presses from OFF end at
                	// ALL_TRACKS.
                	case OFF:
                		newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode,
                            getString(R.string.repeating_current_song));
                		break;
                	case ONE_TRACK:
                		newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode,
                            getString(R.string.repeating_all_songs));
                		break;
                	case ALL_TRACKS:
                		newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode,
                            getString(R.string.repeat_is_off));
                		break;
                	default:
                		break;
                }
            }
        }
    }

    
    private void showRefreshAction() {
        // The spinner lives in the refresh item's action view. When the menu does not exist yet,
        // the request is kept in startProgressPending, and onCreateOptionsMenu starts the spinner
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	startProgressPending = false;
        }
        else {
        	startProgressPending = true;
        }
    }
    
	private void hideRefreshAction() {
		// Collapses the spinner if the item exists, and always drops any pending start request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressPending = false;
	}
	
	/** Updates the player UI */
	private void refreshPlayerUi() {
		// Looks the seek bar up on every call, because onStop clears it. While this playlist is
		// active, the bar is enabled, sized to the track's duration and set to its position,
		// progressUpdater is posted for playing audio, and a seek listener is installed. Otherwise
		// every control returns to the idle no_track state and the list is repainted.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
		    if (audioService != null
                    && isPlaybackActive()) {
		    	seekBar.setEnabled(true);
		    	
                if (audioService.hasTrack()) {
                    // Init for current audio
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service's text replaces the title only when there is no cached title
                    // view, no status text, or the no_track text. A status already set by the
                    // receiver, such as an error message, is kept.
                    if (trackTitleView == null
                    	|| statusText == null
                    	|| statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int pos = audioService.getPosition();
    				// -1 from getPosition or getDuration means the value is unknown, and the
    				// matching time text then falls back to 0:00.
    				if (pos != -1) {
    					seekBar.setProgress(pos);
    					setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                    	seekBar.setProgress(0);
    					setCurrentTimeText("0:00");
                    }
                    
                    int total = audioService.getDuration();
                    if (total != -1) {
    					setTotalTimeText(TimeFormat.format(total));
                    }
                    else {
    					setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // Post runnable to update progress bar
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                	seekBar.setProgress(0);
                }
                
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                        // jump to new location
                        if (fromTouch) {
	                        if (audioService != null) {
	                        	if (isPlaybackActive()) {
	                                audioService.seekTo(progress);
	                            }
	                            
	                            setCurrentTimeText(TimeFormat.format(progress));
	                        }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {} // nop

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {} // nop
                });
                
                // With a bound, active service, the play/pause pair follows isPlaying.
                setPlayButtonsVisible(audioService.isPlaying());
		    }
		    else {
	            seekBar.setEnabled(false);
		    	
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                // In the idle state the pause blink stops and the list is repainted, so no row
                // keeps its previous playback look.
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
		    }
		}
	}
	
	/** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Runs once a second while playing. It copies the service position into the bar and
            // current time, then reposts itself on the seek bar. The chain ends when the service
            // stops playing, when audioService is null, or when onStop has cleared seekBar.
            if (audioService != null) {
            	if (seekBar != null) {
	            	int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
	                }
	                else {
	                	seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
	                }
                
                    if (audioService.isPlaying()) {
                        // Post runnable to update progress bar
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
	            }
            }
        }
    };
    
    /** Loads the playlist file. 
     * 
     * @param maxAgeMillis Maximum age of cached playlist or do not use
     * cached playlist at all if zero.
     */
	private void loadPlaylistFile(final long maxAgeMillis) {
        // Start manager service
        final Intent intent = new Intent(
                "com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.action.LOAD",
                null,
                this,
                Audio561183_PlaylistManager.class);

        // savePlaylistFile and expandPlaylist use the same JSON file name, so a load reads what
        // they wrote.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME",
            "Audio561183_playlist.json");
        
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
 
    	startService(intent);
   }
	
    /** Saves the playlist file. */
	private void savePlaylistFile() {
        // Start manager service
        final Intent intent = new Intent(
                "com.fentera.ringtonesmobilelegendnew.Audio561183.PlaylistManager.action.SAVE",
                null,
                this,
                Audio561183_PlaylistManager.class);

        // The playlist is published through the manager's static slot before the SAVE intent is
        // sent, because the intent carries only the file name.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME",
            "Audio561183_playlist.json");
        
        // Make playlist instance available to the service for saving
        Audio561183_PlaylistManager.setCurrentPlaylist(playlist);
 
    	startService(intent);
    }

    /** Carries the service's current track and state over to the given
     * playlist and hands the playlist to the service. */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. The receivers assign the playlist
        // field first, so playlist and newPlaylist are the same object there. If the service's
        // list neither is that object nor matches it, the service keeps its own list. Otherwise
        // the current index is carried over: the service's index is kept when it still points at
        // the service's current item, else the item and then its uri are searched. For example, a
        // current item that moved from index 4 to 2 sets index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
	
    private void setTrackTitle(final String title) {
        // statusText is recorded even when the title view is missing, so the text can still be
        // saved and compared. The view is looked up lazily and cached until onStop or playTrackAt
        // clears it.
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void setTotalTimeText(final String text) {
        // Both time views are looked up on first use and then cached; neither cache is ever
        // cleared.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Stops blinking and shows the current time. */ 
    private void resetTimeBlink() {
        // Acts only once currentTimeView has been looked up by setCurrentTimeText; it then stops
        // the blinker and leaves the time visible.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void setPlayButtonsVisible(final boolean isPlaying) {
        // Exactly one of the pair is visible when both are found: pause while isPlaying is true
        // and this playlist is active, play otherwise. For example, a true flag while the service
        // holds another playlist still shows play.
        boolean isActive = isPlaying && isPlaybackActive();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
           	if (isActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
           	if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /** Changes the shuffle image if one is present.
     * 
     * @param newMode PlaylistMode value
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode newMode) {
        // SEQUENTIAL and unknown modes show the shuffle icon in the secondary color. SHUFFLE keeps
        // the current icon and switches it to the primary color.
        final ImageButton toggleButton = 
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (toggleButton != null) {
            switch(newMode) {
                case SEQUENTIAL:
                    toggleButton.setImageDrawable(
                    		getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    toggleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toggleButton.setImageDrawable(
                    		getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Changes the repeat image if one is present.
     * 
     * @param newMode RepeatMode value
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode newMode) {
        // OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain repeat icon, both in the primary color. Unknown modes look like
        // OFF.
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch(newMode) {
                case OFF:
                    repeatImage.setImageDrawable(
                    		getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                    		getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                    		getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(
                    		getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Shows a toast. 
     * 
     * @param text String text to show
     */
	private void showToast(final String text) {
		// Reuses one Toast, so rapid toggles replace the message instead of queuing a new toast
		// for each press; null or empty text shows nothing.
		if (text != null
				&& text.length() > 0) {
		    if (toast == null) {
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    if (toast != null) {
		        toast.setText(text);
	            toast.show();
		    }
		}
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
