/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. On creation it either asks
 * Audio561200_PlaylistManager to load or expand a saved playlist, or builds one in memory from
 * resource arrays. Local broadcast receivers, registered in onStart and removed in onStop, carry
 * loaded playlists, playback state, seek positions and errors back into the views. Shuffle and
 * repeat modes live in a preferences file and are copied onto both the UI playlist and the
 * service. A long press on a row can set the track as a ringtone, notification or alarm sound
 * (after write-settings and storage permission steps), show its details through managed dialogs 3
 * and 2, share it, or drive cache downloads. Track-info text, status text and refresh-progress
 * flags are kept across recreation in the saved instance bundle.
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
 * Serves as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; refreshAdapter passes this activity to the PlaylistAdapter constructor
 * for those roles.
 */
public class Audio561200 extends AndromoActivity 
          implements View.OnClickListener, 
                     PlaylistAdapter.ItemClickListener,
                     PlaylistAdapter.ContextMenuListener {
    /**
     * Cancelled and cleared in onStop, so a running pass ends with the visible lifetime of the
     * activity.
     */
    private CacheSyncTask          playlistTask;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first bind completes, so callers test it directly or go through isPlayingPlaylist, which
     * includes that test.
     */
    private AudioService           audioService;
    /**
     * Only set by cacheConnection; the cache actions in onContextItemSelected fall back to
     * starting AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService      cacheService;
    /**
     * Item whose details are being fetched for dialog 3; saved under "GettingTrackInfo" so
     * onCreate can treat a recreated activity as restarting, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem                      trackInfoItem;
    /**
     * The running fetch task; cancelling the progress dialog or destroying the activity cancels
     * it, and loadTrackInfo or dismissLoading clear it once a result arrives.
     */
    TrackInfoTask                  trackInfoTask;
    /**
     * True from the moment loadTrackInfo shows dialog 2 until its OK button or cancel clears it;
     * updateTrackInfo does nothing while it is false.
     */
    boolean                        showingTrackInfo;
    /**
     * These texts fill the track info dialog; loadTrackInfo sets them and onSaveInstanceState
     * stores them so a recreated dialog 2 can be refilled by updateTrackInfo without fetching
     * again.
     */
    String                         trackInfoTitle;
    String                         trackInfoArtist;
    String                         trackInfoAlbum;
    String                         trackInfoYear;
    String                         trackInfoShoutcast;
    String                         trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; captured from the dialog's ScrollView on save,
     * restored in onCreate with default 0, and applied by a posted scrollTo in updateTrackInfo.
     */
    int                            trackInfoScrollY;
    /**
     * Address whose status page last gave no usable metadata; hasNewMetadata refuses to refetch
     * it. It is volatile so a write from one thread is seen by reads on another.
     */
    volatile String                lastBadHtml;
    /**
     * Inflated each time onCreateDialog builds dialog 2; updateTrackInfo and onSaveInstanceState
     * look up the dialog's child views through it.
     */
    private View                   trackInfoView;
    /**
     * The list the adapter shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded playlist, and swapped for the service's own instance in onServiceConnected when
     * both describe the same file.
     */
    private Playlist               playlist;
    protected RecyclerView         recyclerView;
    protected LinearLayoutManager  layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; several branches
     * compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String                 statusText;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when refresh is
     * removed, which is why expandRefreshItem may only record a request.
     */
    private MenuItem               refreshMenuItem;
    private AudioServiceReceiver   audioServiceReceiver;
    private SetRingtoneReceiver    setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the refresh animation is requested before the menu exists, so onCreateOptionsMenu
     * can start it once refreshMenuItem is found.
     */
    private boolean                startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it only for
     * expandable playlists.
     */
    private boolean                needRefreshAction;
    /**
     * Whether the track resources must be expanded through the playlist manager; onRestart and
     * onStop only do their load, expand and save work when it is true.
     */
    private boolean                playlistExpandable;
    /**
     * When true, the next refreshAdapter or onServiceConnected that has both a playlist and a
     * service starts track 0, then clears it.
     */
    private boolean                playFromStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean                retainingConfig;
    /**
     * Filled once from AppUtils.getListIconType and passed to AppUtils.getAppName when share text
     * falls back to the app name.
     */
    int                            defaultNameIndex = -1;  // cache for the name of the app
    private static boolean         enabled = true;
    /**
     * Pending sound type, 1 ringtone, 2 notification or 3 alarm, also used as the permission
     * request code; -1 means nothing is pending and every outcome path resets it to -1.
     */
    private int                    pendingPermissionType = -1;
    /**
     * Track the pending sound type applies to, read back by onRequestPermissionsResult and
     * onActivityResult; -1 when nothing is pending.
     */
    private int                    pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType             playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so repeated shuffle or repeat taps replace the message
     * instead of queueing new toasts.
     */
    private Toast                  toast = null;
    /**
     * Tint for enabled controls; recomputed by applyToolbarColors from the toolbar theme or the
     * swatch.
     */
    private int                    activeColor = -536870913;
    /**
     * Tint for off-state shuffle and repeat indicators, derived from activeColor by the toolbar
     * theme.
     */
    private int                    inactiveColor = -536870913;
    /**
     * Dark swatch colour applied to the music_controls background in onToolbarSwatchReady.
     */
    private int                    swatchColor;
    /**
     * Together with the flags below, decides which entries onCreateItemContextMenu offers and
     * whether the share action is kept in the options menu.
     */
    private boolean                ringtoneEnabled = true;
    /**
     * Blocks a second bindService from onStart while an earlier bind has not connected; cleared
     * with serviceBound in onStop.
     */
    private boolean                bindRequested = false;
    private boolean                notificationEnabled = true;
    private boolean                alarmEnabled = true;
    private boolean                shareEnabled = true;
    private boolean                shareMenuEnabled = true;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean                cacheBound;
    private SeekBar                seekBar;
    private TextView               timeCurrentView;
    private TextView               timeTotalView;
    private TextView               trackTitleView;
    private ImageButton            playButton;
    private ImageButton            pauseButton;
    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop;
     * playTrack binds again when it is false.
     */
    private boolean                serviceBound = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper            cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Periodic toggle of the current-time view, started while playback is paused and stopped by
     * startTitleBlink or onStop.
     */
    private Blinker blinker;
    /**
     * Phase of the blink; the next tick shows the time when true and hides it when false.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog and title
     * updates through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; whichever of refreshAdapter or
     * onServiceConnected first has both a playlist and a service acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent named "material" can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    public Audio561200() {
        // Each tick flips the current-time view; since titleBlinkOn starts false, the first tick
        // hides the time and sets the flag, the second shows it again, and so on.
        blinker = new com.fentera.ringtonesmobilelegendnew.Blinker(new Runnable() {
            @Override
            public void run() {
               if (timeCurrentView != null) {
                   if (titleBlinkOn) timeCurrentView.setVisibility(View.VISIBLE);
                   else timeCurrentView.setVisibility(View.INVISIBLE);
                   titleBlinkOn = !titleBlinkOn;
               }
            }
        });
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title reported to analytics is the same string used as the toolbar title.
		return getString(R.string.Audio561200_activity_title);
	}
    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        // Loads audio_main, which must hold the recycler view used unchecked in onCreate, plus the
        // controls stub and ad layout looked up there.
        setContentView(R.layout.audio_main);
    }
        
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups below rely on the content view being in place once this call returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio561200_activity_title);

        // The controls live in a ViewStub; once inflated, findViewById reaches the buttons below,
        // and if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1); // don't override @id/music_controls
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The two buttons are cached in fields because updatePlayButtons toggles their visibility;
        // the other buttons are only wired once here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat all share onClick, which branches on the view id.
        ImageButton b = (ImageButton) findViewById(R.id.prev);        
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);
        
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);
        
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);
                    
        // Used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; savePlaybackState and refreshAdapter use this manager to read
        // and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Computed only once per instance, since -1 marks it unset.
        if (defaultNameIndex == -1) defaultNameIndex = AppUtils.getListIconType(this);
        
        // Becomes true when the info dialog was open or a fetch was running; the load request
        // below then passes a zero maximum age instead of one day.
        boolean restarting = false;
        
        if (savedInstanceState != null) {
        	// Keys read here must match those written in onSaveInstanceState.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restarting = showingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item here means a track-info fetch was still running when the old
            // instance went away.
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            if (item != null) {
                restarting = true;  // track info was being fetched when the activity was destroyed
                trackInfoItem = item;
            }
            
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	// Restored text goes straight to the title view so the controls show it before the
        	// service reconnects.
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	    setTrackTitle(statusText);

        	// These three flags restore the refresh-menu state so an expansion started before
        	// rotation keeps its animation.
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");     		
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // see if intent is used to auto-play a particular track
        Intent intent = getIntent();
        // Only on first creation, so rotating does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        playFromStart = false;
        // When the manager is idle, decide here between loading a saved expanded playlist and
        // building one in memory.
        if (!Audio561200_PlaylistManager.isLoadingOrExpanding(this)) {
            // check to see if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio561200_track_types, R.array.Audio561200_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; a restart passes 0 instead.
                long maxAgeMillis = (restarting ? 0 : 24 * 60 * 60 * 1000);
                requestPlaylistLoad(maxAgeMillis);
            } else {
            	// expand playlist into main memory but don't save to disk
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio561200/playlist_997695_495624_561200";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio561200_track_files, R.array.Audio561200_track_titles, R.array.Audio561200_track_descriptions, R.array.Audio561200_track_types);
                playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();               
                playlist = playlistExpander.build();
                refreshAdapter();                    
            }
        } else {
            // On recreation the bundle already restored these flags, so they are only computed
            // when no saved state exists.
            if (savedInstanceState == null) {
                // first creation while the playlist manager is busy
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio561200_track_types, R.array.Audio561200_track_files);
            }
            // An expansion in progress starts the refresh animation now, or defers it through
            // startProgressWhenReady until the menu exists.
            if (Audio561200_PlaylistManager.isExpanding(this)) {           	
            	expandRefreshItem();
            }
        }

        // Enable hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The rotation is read from the default display when one is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1); // force the colors to get initialized using the default toolbar theme      
    }
    
    /**
     * Passing -1 resolves the active colour from the toolbar theme; any other value is used as is.
     * The inactive colour is then derived from it, and both are applied as tints to the control
     * views that exist.
     */
    private void applyToolbarColors(int swatchDarkColor) {
        if (swatchDarkColor == -1) {
            int colorThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, activeColor keeps its previous value.
            if (colorThemeResId != 0) {
                // resolve the colorThemeResId to the active color
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, colorThemeResId));
            }
        } else {
            activeColor = swatchDarkColor;
        }
        // Defaults the inactive tint to the active one, for when the theme gives nothing better.
        inactiveColor = activeColor;
        
        // get the color for inactive items
        int colorThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, colorThemeResId), activeColor);
        }
        
        // set the play button color filters
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        // set the pause button color filters
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }    

        // set the track title color filter
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        
        // set the current time color filter
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        
        // set the previous button color filters
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        // set the next button color filters
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        // set the shuffle indicator color filter
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        // set the repeat indicator color filter
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        // set the total time color filter
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchDarkColor, int swatchLightColor) {
        // The dark swatch colours the controls background, while the light swatch becomes the
        // active tint; a light value of -1 makes applyToolbarColors fall back to the theme.
        if (swatchDarkColor != -1) {
            // update background color of track controls when swatch is ready
            swatchColor = swatchDarkColor;
            LinearLayout vg = (LinearLayout) findViewById(R.id.music_controls);
            if (vg != null) {
                vg.setBackgroundColor(swatchColor);
            }
        }
        
        // apply the active and inactive colors for all the widgets in the player controls
        applyToolbarColors(swatchLightColor);
    }
    
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // Bind once per start; bindRequested covers the time before onServiceConnected sets
        // serviceBound.
        if (!serviceBound && !bindRequested) {
            // Bind to Service
            bindRequested = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent audioBindIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            audioBindIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(audioBindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts, which PlaylistManagerReceiver turns into UI updates.
        if (playlistReceiver == null) {
        	// Register broadcast receiver for playlist loaded or not loaded
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        // refresh the user interface
        refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists depend on the manager: an EXPANDED status triggers a fresh
        // expansion, SAVED triggers a load with a one-day age limit, and any other status does
        // nothing here.
        if (playlistExpandable) {
        	AdManager.reset();
        	PlaylistStatus status = Audio561200_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		// The playlist has been expanded, so expand it again
        		expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
        		// The playlist has been saved to disk but not loaded in to memory yet, so load it in background.
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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

	@Override
	protected void onPause() {
		super.onPause();	
		// Stores the first fully visible row and the player state so refreshAdapter can scroll
		// back to the same place.
		savePlaybackState();
        retainingConfig = false;
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	protected void onStop() {
		super.onStop();
        
        // A save is only requested when the manager is neither saving nor expanding, so two
        // background writes of the same file are not started together.
        if (playlistExpandable) {
        	if (!Audio561200_PlaylistManager.isSavingOrExpanding(this)) {
        		// save playlist, but only when not saving or expanding in the background service
        		requestPlaylistSave();
        	}
        }
 
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        
        // Only a connected service is unbound; bindRequested is reset with serviceBound so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Receivers are removed on every stop, so no broadcast reaches this activity while it is
        // not visible.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Dropping the cached views makes the next lookup find them again; with seekBar null,
        // progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        
        collapseRefreshItem();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
	}

	@Override
	protected void onDestroy() {
	    // A fetch still running would call back into a destroyed activity, so it is cancelled and
	    // the references dropped before super.onDestroy.
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
	    }
	    
	    trackInfoItem = null;
	    audioService = null;
	    
		super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {       
        super.onSaveInstanceState(savedInstanceState);
        
        // Save the item whose track info is being fetched
        if (trackInfoItem != null) {
            // Only written while a fetch is pending, because onCreate treats its presence as a
            // sign of restart.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is shown; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // obtain the scroll position of the track info dialog
            View scrollViewOfTrackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewOfTrackInfo != null) {
                trackInfoScrollY = scrollViewOfTrackInfo.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Always save the state of the StartProgressWhenActionReady
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // The title text survives recreation so onCreate can show it before the service
        // reconnects.
        savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // state is restored in onCreate and onPrepareDialog
    }

    /**
     * Gives the manager a playlist carrying the current path, modes and owner, then starts the
     * EXPAND action with the four resource array ids and the file name; the manager answers with a
     * PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        // start the service to expand the intent file
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio561200_PlaylistManager.class);

        // create an empty playlist carrying the current settings
        Playlist nullPlaylist = null;

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio561200/playlist_997695_495624_561200";
        playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();               
        nullPlaylist = playlistExpander.build();
        // The manager must hold this playlist before the service starts, so the expansion has the
        // current settings to work with.
        Audio561200_PlaylistManager.setCurrentPlaylist(nullPlaylist);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561200_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561200_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561200_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561200_track_types);
        // The same file name is used by requestPlaylistLoad and requestPlaylistSave, so all three
        // requests work on one file.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561200_playlist.json");
        // Asks the manager to write the result to disk once expanded, which is why the EXPANDED
        // branch of the receiver does not request a save itself.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshItem();
    }
    /**
     * Reloads the list in the adapter with any changes in the playlist. Also scrolls to the position saved in the preferences.
     */
    private void refreshAdapter() {
        // Check to see if the recycler view is available
        if (recyclerView == null) return;
        
        // Create or reload the list adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only swap the playlist in.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio561200);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        
        // scroll to the appropriate place in the list based on shared preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
 
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a service; when either is missing, the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {  
            if (autoPlayTrack >= 0) {
                // start playing at the track specified using an intent
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Starts playback only when the service is stopped, or paused on a different
                // playlist; if it is paused on this same playlist or playing anything, the request
                // is dropped, though it is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // auto-play only when:
                    // -- it hasn't been started yet OR
                    // -- it's been paused and is playing another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFromStart = false;
            } else if (playFromStart){
                // start playing from the beginning
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // auto-play only when:
                    // -- it hasn't been started yet OR
                    // -- it's been paused and is playing another playlist
                    playTrack(0);
                }
                playFromStart = false;
            }
        }
    }

   /**
    * Handles a click on an item in the RecyclerView
    */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as -1, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the UI playlist to the track, then, if the adapter returns an item and the service
     * exists, hands the playlist to the service and starts its play action for that index; without
     * a service only the selection moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex and auto-play are reset before the play intent so the service takes
                // its start position from the TRACK_INDEX extra.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false); 
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
                
                startService(intent);

                // Clearing the cached view makes refreshPlayerUi treat the title as stale and
                // replace it with the service's now-playing text.
                trackTitleView = null;
                
                // Without a live connection the same intent is used to bind, and
                // onServiceConnected then refreshes the controls; with one, refresh now.
                if (!serviceBound) {
                    // Bind to Service
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else { 
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from getPreferences
     * where scroll position is stored.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode to the service, the UI playlist, the indicator icon and the stored
     * preference; a toast appears only when a non-empty message is given, so menu choices that
     * pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
        // synchronize the repeat mode with the audio service
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        
        // synchronize the repeat mode with the playlist
        if (playlist != null) playlist.repeatMode = repeatMode;
        
        // show an icon for the selected repeat mode
        updateRepeatIcon(repeatMode);
        
        // save the preference for repeat mode for the default playlist
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) { 
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value right away.
                editor.commit();
            }
        }
        
        // display a toast message whenever the repeat mode changed by user choice
        if (showToast != null && showToast.length() > 0) {      
            showToast(showToast);
        }
    }
    
    /**
     * Sets the mode on the UI playlist and on the service's playlist and reshuffles each as
     * needed. Choosing SEQUENTIAL only records the mode; no reordering is done here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
        // synchronize the playlist mode with the playlist 
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        
        // synchronize the shuffle mode with the audio service playlist
        Playlist audioServicePlaylist = null;
        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the UI playlist, or
            // when there is no UI playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        
        // show an icon for the selected shuffle mode
        updateShuffleIcon(shuffleMode);
        
        // save the preference for shuffle mode for the default playlist
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) { 
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
                
        // display a toast message whenever the shuffle mode changed
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }
    
    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is no enum constant, and since it never returns null the fallback below is reached
     * only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {            
            repeatMode = Playlist.RepeatMode.OFF; // Assume nothing is playing
            
            if (playlist != null) repeatMode = playlist.repeatMode; // Use local pointer to playlist first
            else if (audioService != null) repeatMode = audioService.getRepeatMode(); // Then try the audio service
        }
        
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Assume nothing is playing
            
            if (playlist != null) shuffleMode = playlist.shuffleMode; // Use local pointer to playlist first
            else if (audioService != null) shuffleMode = audioService.getShuffleMode(); // Then try the audio service
        }
        
        return shuffleMode;
    }
    
    private void savePlaybackState() {
        // Retrieve the scroll position from the list view
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list; that case is
            // stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            // Save the scroll position and player state in shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // refreshAdapter reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {      
            MenuItem item = menu.findItem(R.id.share);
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

        // Show the progress animation if the playlist is being expanded
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) expandRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show radio button as checked on the right shuffle menu item
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleModeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) shuffleModeId = R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(shuffleModeId);
                if (item != null) item.setChecked(true);
            }
        }
 
        // Show radio button as checked on the right repeat mode menu item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS pick their own items; OFF and anything else leave
                // repeat_mode_off checked.
                switch (repeatMode) {
                    case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatModeId);
                if (item != null) item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            // Repeat choices only count as handled when a playlist exists; otherwise the item goes
            // to the superclass.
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
    
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
    
            // The shuffle choices leave handled false, so the method returns whatever the
            // superclass returns for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
    
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.goto_current_track:            
                // pop up a toast saying that the currently playing track is not available
                Toast.makeText(Audio561200.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
                }
                handled = true;
                break;
                
            // The playback state is saved first so the re-expanded list can scroll back to the
            // same row.
            case R.id.refresh:
                // save playback state before expanding the playlist again
                savePlaybackState();
                expandPlaylist();
    			getEventName();
    			getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from, in order: the service's now-playing text plus the address of
            // a remote track; else the UI playlist's current item through describeTrack; else the
            // listening_to string with the app name.
            case R.id.share:
                // Use the android share stuff to share a message
                String textToShare= "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Empty text or the no_track placeholder is not used as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) 
                        textToShare = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textToShare.length() > 0) textToShare += " ";
                        textToShare += audioItem.uri;
                    }
                    
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {                    
                    textToShare = describeTrack(playlist.getCurrentItem());
                }
                
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameIndex));
                }
                 
                Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(share);
                
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingPlaylist() {
        // True only when a service exists and its playlist matches the one this activity shows;
        // receivers and buttons use it to ignore a service busy with another playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles a long click on an item in the RecyclerView
     */  
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the track index as its item id and an action as its group id, which
        // onContextItemSelected decodes; the ringtone entry also needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroupID.TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(ContextMenuGroupID.RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(ContextMenuGroupID.NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ContextMenuGroupID.ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(ContextMenuGroupID.SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Group ids that onContextItemSelected switches on, while the item id carries the track index.
     */
    private class ContextMenuGroupID {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get a pointer to the selected track
        int trackIndex = item.getItemId();
        // An item id of -1 was not added by onCreateItemContextMenu, so the superclass handles it.
        if (trackIndex == -1) {
            // item id isn't set, so it's not ours.
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            case ContextMenuGroupID.TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // start loading track info
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
                
            // When system settings can already be written, go straight to the storage permission
            // step; otherwise ask first, and onActivityResult resumes with the same type and
            // track.
            case ContextMenuGroupID.RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case ContextMenuGroupID.NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    } 
                }
                break;

            case ContextMenuGroupID.ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Builds share text with describeTrack, falling back to the app name when the text is
            // empty; a missing item or playlist shows an error toast instead.
            case ContextMenuGroupID.SHARE:
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {                    
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackTitle = describeTrack(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, defaultNameIndex));
                            }   
                            
                            intent = new android.content.Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) startActivity(intent);
                }
                break;

            // Downloads a non-live, downloadable track and plays it when done: a pending PLAY
            // intent for AudioService, with the track index, playlist id, manager prefix, optional
            // title and a pending playlist-load intent, goes to the cache service or to a DOWNLOAD
            // intent.
            case 11: {
                // download the track and play it once the download completes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(); the
                        // request code is part of PendingIntent identity, so the play and load
                        // intents are kept apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0); 
                        if (currentPlaylist != null) playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio561200_PlaylistManager.getActionPrefix());

                        // add the track title for the notification once the download completes
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);

                        // add the intent for loading the playlist, so it can be run after the audio service has been rebound 
                        Intent loadIntent = Audio561200_PlaylistManager.createLoadIntent(this, "Audio561200_playlist.json");
                        // The load intent lets the service reload this playlist from its saved
                        // file before playing.
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        
                        // create the pending intent
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
           
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise AudioCacheService is started with the address, autoplay
                            // true and the pending play intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else { // cacheService == null, start the cache service directly
                                Intent downloadIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads the track without playing, through the bound cache service or a DOWNLOAD
            // intent with autoplay false; live streams and non-downloadable items are skipped.
            case 12: {
                // download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start playback of the chosen track.
            case 14: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
                        
            // Pause and the stop below are only sent when the service plays this playlist and the
            // chosen track is its current one.
            case 16:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
                
            case 17:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            
            // Rewind: the service's current track seeks to 0 and has its stored progress reset;
            // any other track only has its stored progress reset, and the list redraws when
            // anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0); // back to the beginning
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }
                    
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
                
            // Deletes the cached file through the bound cache service, or with a DELETE intent
            // when none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
						if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
						} else { // cacheService == null, start the cache service directly
						    Intent deleteIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
                    }
                }
                break;
            }
                
            // Unknown groups go to the superclass; every known group returns true below, even when
            // its conditions skipped the action.
            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    /**
     * Records the pending type and track, then needs WRITE_EXTERNAL_STORAGE: if granted, set the
     * sound now and clear the pending pair; otherwise show a rationale or request the permission
     * with the type as request code, and onRequestPermissionsResult finishes the job.
     */
    private void applyWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio561200.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio561200.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String rationale = getString(R.string.file_save_permission_request);
                // OK requests the permission with the pending type as request code; Cancel, the
                // back key or any other button clears the pending pair.
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Audio561200.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // type is used as the request code; the callback method gets the
                // result of the request.
            }
        } else {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types; any other value sets
            // nothing.
            switch (type) {
                case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
        
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * with back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in applyWithPermission; an empty result
        // array, which a cancelled request gives, sets nothing.
        switch (requestCode) {
            case 1: { // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            } 
            case 2: { // notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }             
            case 3: { // alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending pair and asks the user; OK opens the system write-settings screen for
     * this package, whose result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Uses the package: scheme so the settings screen opens for this app.
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime check exists for writing system settings, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Clears the task and item at once, then, on the main thread, removes the progress dialog,
     * builds the dialog texts from the item and optional metadata, and opens dialog 2.
     */
    void loadTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        // Update the user interface with the title and description of the track
        if (handler != null) handler.post(new Runnable() { 
            @Override
            public void run() {
                removeDialog(3);    // remove the progress dialog
                
                // use the track information, or set the variables to an empty string
                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                    // Reached when the metadata is null or is the very object
                    // ShoutcastMetadata.empty() returns, compared by reference; only the item
                    // title is shown and the shoutcast section stays empty.
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // A song title is added under the item title after a blank line, for
                        // example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    
                    // Five lines: online or offline status, current and unique listeners, peak,
                    // maximum and bitrate.
                    trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) 
                    + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + newline + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                }
                
                // Artist, album and year are left empty here, so updateTrackInfo hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2's onPrepareDialog calls updateTrackInfo, which copies these fields into
                // the views.
                showDialog(2);
                hasNewMetadata(audioItem.uri);
            }
        });
    }

    /** Forgets the finished track-info request. */
    void dismissLoading() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog of a new track starts scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void updateTrackInfo() {
        // Does nothing unless dialog 2 is showing and its view was inflated.
        if (!showingTrackInfo || trackInfoView == null) return;
        
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                textView.setText(trackInfoTitle);                
            } else {
                textView.setText(getString(R.string.track_has_no_title));
            }    
        }
        
    
        // Show or hide the artist information
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section hides its heading, divider and text together when its field is null or
        // empty, and shows all three otherwise.
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        } else {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoArtist);                
                textView.setVisibility(View.VISIBLE);
            }
        }
        
        // Show or hide the album information
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        } else {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoAlbum);                
                textView.setVisibility(View.VISIBLE);
            }
        }
    
        // Show or hide the year information
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        } else {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoYear);                
                textView.setVisibility(View.VISIBLE);
            }
        }
        
        // Show or hide the shoutcast information
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        } else {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoShoutcast);                
                textView.setVisibility(View.VISIBLE);
            }
        }
     
        // Show or hide the description. If the description is visible, scroll it into position
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        } else {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoDescription);                
                textView.setVisibility(View.VISIBLE);    
                
                // The scroll is posted so it runs after the new description has been laid out; it
                // is restored only when the description section is shown.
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
        }                   
    }

    /**
     * False for a null address and for the address stored in lastBadHtml, so a stream whose status
     * page failed is shown without another fetch.
     */
    private boolean hasNewMetadata(String url) {
        // Do not reread metadata if the page URL is the same as the last bad one
        return (url != null && url.equals(lastBadHtml) == false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        // Dialog 2 shows track details and dialog 3 a progress spinner; as managed dialogs,
        // onPrepareDialog runs each time one is shown.
        switch(id) {
        case 2:
            // Inflated anew with each creation, replacing the view that updateTrackInfo and
            // onSaveInstanceState read.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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
            
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops a running fetch and removes the dialog so the next showDialog(3)
            // creates it again; with no task running, only the dialog's own dismissal happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel loading track info
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
        
        // Preparing dialog 2 refills its views; preparing dialog 3 starts a fetch for
        // trackInfoItem chosen by the kind of item.
        switch (id) {
            case 2:
                updateTrackInfo();
                break;
                
            case 3:
                // Start the task that fetches the track info
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch metadata from the stream address unless that address
                    // failed before, in which case the track is shown at once without metadata.
                    if (item.source.isLiveStream()) {
                        // If the playlist item is a stream, fetch metadata from stream page
                        if (hasNewMetadata(item.uri)) {
                            this.trackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                // Records the failing address so hasNewMetadata skips it next
                                // time, then shows the track without metadata.
                                public void onBadUrl(String url) {
                                    // Remember the address and show the track without metadata
                                    if (url != null) lastBadHtml = url;
                                    loadTrackInfo(item, ShoutcastMetadata.empty());
                                }

                                @Override
                                public void onTrackInfo(ShoutcastMetadata metadata) {
                                    // The task reports a status page it could not read as null.
                                    if (metadata == null) onBadUrl(item.uri);
                                    else loadTrackInfo(item, metadata);
                                }

                                // A cancelled fetch clears the pending state and removes the
                                // progress dialog.
                                public void onCancelled(ShoutcastMetadata metadata) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);    // remove the progress dialog
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // The address failed before, so show the track without metadata
                            loadTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else { 
                        this.trackInfoItem = item;
                        // The same callback object serves the asset task and the remote task
                        // below.
                        TrackInfoCallback callback = new Audio561200TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // If the playlist item is an asset file, fetch metadata from the asset file
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fromUriString;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses
                                // the uri alone.
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    fromUriString = item.uri;
                                } else {
                                    fromUriString = audioFolder + "/" + item.uri;
                                }
                                
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(fromUriString);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task is dropped and the title bar shows the
                                // item's address instead.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // show the track's address
                                        setTrackTitle(item.uri);
                                    }
                                });
                            }
                        } else {
                            // Otherwise connect to the stream and read the metadata
                            RemoteFileInfoTask streamTask = new RemoteFileInfoTask(callback);
                            // Any item that is neither a live stream nor an asset is read from its
                            // remote address.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Item was not selected yet, show no track information
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no item selected the spinner is removed and the title shows
                            // no_track.
                            removeDialog(3);    // remove the progress dialog
                            setTrackTitle(getString(R.string.no_track));
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                // If settings are now writable and a request is pending, continue with the storage
                // permission step; otherwise the pending pair is dropped.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as phone-capable; otherwise any phone type
        // except PHONE_TYPE_NONE counts.
        return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	// Set as ringtone, notification, or alarm sound
	// type must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
    private void setAsSound(int trackIndex, int type) {
        // Needs mounted external storage, a playlist and a valid item; live streams and, on
        // devices without a phone, ringtones are refused with a toast, and everything else goes to
        // SetRingtoneService with the item, folder and type.
        final String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) item = currentPlaylist.getItem(trackIndex);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back through the RINGTONE_SET and ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to names for the toasts; setAsSound only receives those
     * three, and any other value throws.
     */
    private String getSoundTypeName(int type) {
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
    
    /**
     * Builds the listening_to text: the title with album, artist and year in brackets, then the
     * address of a remote track; with no title, the address alone. The result is wrapped in
     * listening_to even when empty.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackTitle = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: album "A" and artist "B" give "T (A, B)"; no album, artist "B" and
                // year "Y" give "T (B, Y)"; year alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                
                if (trackItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += trackItem.uri;
                }

                trackTitle = title;
           } else {
                // With no title the address is the only text, or nothing when it is empty too.
                String address = trackItem.uri;
                if (address != null && address.length() > 0) {
                    trackTitle = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Dispatches on the view id; without a view, nothing happens.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the UI playlist's current index, or 0 without a playlist,
                    // after handing the playlist to the service.
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the list selection moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // not playing this playlist, so only move the selection
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as previous: the service advances only when it plays this playlist,
                // otherwise the selection moves with a MANUAL reason.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // not playing this playlist, so only move the selection
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through the repeat modes
                switch (getRepeatMode()) {
                    // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                    // ALL_TRACKS back to OFF.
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
     * The empty body replaces the inherited implementation, so nothing runs here when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
	
    /**
     * Registered in onStart for the ringtone service's result and error actions; both branches
     * leave the UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the audio service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Unless the service plays another file, gives it the new playlist: when its list differs
        // from the current UI one but matches the new one, the service's current track is located
        // in the new list first, and the service's playback state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playing a different file keeps its own playlist.
                    if (!servicePlaylist.matches(newPlaylist)) return;

                    // Playlists are the same file, so sync by the position of the current track
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, then by its
                    // address, and -1 is used when the service has no item.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // next try: sync by the selected track, then by its address
                            position = newPlaylist.indexOf(serviceTrack);
                            // Example: the service plays item X, its own index is -1, and X sits
                            // at index 7 of the new list, so the new list's current index becomes
                            // 7.
                            if (position == -1) {
                                position = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index that fails isValidIndex, such as -1, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's state so the list can show which track is playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
   /**
    * Applies the manager's results: a loaded or expanded playlist replaces the UI one, a missing
    * saved playlist triggers an expansion, and an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The playing flag just below is computed before the playlist is replaced, so it
            // compares the service against the old UI playlist; a service without any playlist
            // counts as playing it.
            if ("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded, so use it in the audio player activity user interface
                
                // Calculate whether the current playlist is the one used by the audioService.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));            
                
                // Set the preferred playback mode on the playlist before loading it into the adapter
                Playlist.RepeatMode repeatMode = Audio561200.this.getRepeatMode();
                // Stored modes are applied before the adapter sees the list, so rows and icons
                // match the preferences.
                Playlist.ShuffleMode shuffleMode = Audio561200.this.getShuffleMode();
                Playlist newPlaylist = Audio561200_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's playlist becomes the UI playlist and is then synchronised with
                    // the service.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronize the playing state in the playlist
                    syncServicePlaylist(playlist);
                                      
                    // load the new playlist into the user interface
                    refreshAdapter();
                              
                    // Restore the shuffle mode and repeat mode icons
                    updateShuffleIcon(Audio561200.this.getShuffleMode());
                    updateRepeatIcon(Audio561200.this.getRepeatMode());
        
                    // Save the new playlist to persistent storage
                    Audio561200.this.requestPlaylistSave();
                    
                    // Hand the new playlist to the audio service in case it should be playing
                    if (playing) {
                        // A service that was on the old playlist is moved to the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // refresh the player controls
                    refreshPlayerUi();
                                        
                    // A paused service on this playlist starts the current-time blink again.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // make the current time blink if paused
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist has not been loaded, so start expanding it
                expandPlaylist();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // A new playlist has been created
                // Calculate whether the current playlist is the one used by the audioService.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Set the preferred playback mode on the playlist before loading it into the adapter
                Playlist.RepeatMode repeatMode = Audio561200.this.getRepeatMode();
                // Same sequence as the loaded branch, except that no save is requested, since
                // expandPlaylist asks the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = Audio561200.this.getShuffleMode();

                // Load the expanded playlist in to the UI
                Playlist newPlaylist = Audio561200_PlaylistManager.getCurrentPlaylist();
                // When the manager has no playlist, only the refresh animation is stopped.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronize the playing state in the playlist
                    syncServicePlaylist(playlist);
                    
                    // load the new playlist into the user interface
                    refreshAdapter();
                              
                    // Restore the shuffle mode and repeat mode icons
                    updateShuffleIcon(Audio561200.this.getShuffleMode());
                    updateRepeatIcon(Audio561200.this.getRepeatMode());
        
                    // Hand the new playlist to the audio service in case it should be playing
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }                  
                }
                
                // Stop the expanding animation
                collapseRefreshItem();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// The playlist has been saved to disk and is now available for loading from disk
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status extra names a PlaylistStatus constant; valueOf throws for any other
            	// name, and only ERROR_EXPANDING changes the UI.
            	String statusString = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            		switch (status) {
            			case ERROR_SAVING:
            				break;
            			case ERROR_LOADING:
            				break;
            			case ERROR_EXPANDING:
            				// Stop the expanding animation
            				collapseRefreshItem();
            				break;
            			default:
            				break;
            		}
            	}
            }
        }
    }
    
    /**
     * With the menu item present the animation starts now; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void expandRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Clears a deferred request even when the menu item does not exist yet.
     */
    private void collapseRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Turns AudioService broadcasts into control updates, ignoring all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();           
            
            // ignore broadcasts when not playing this playlist
            if (!isPlayingPlaylist()) return;
            
            // STATE_CHANGED carries the state name; each state sets the seek bar, time, buttons
            // and blink, then the rows redraw so the cached-track view matches.
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state){ 
                case Stopped:
                    // reset the seek bar and the current time
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayButtons(false); 
                    startTitleBlink();
                    // A real title is cleared on stop, but a null status or the no_track
                    // placeholder is left as it is.
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // don't clear the track title
                    } else {
                        setTrackTitle("");
                    }
                    break;
                    
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);    
                    startTitleBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // refreshPlayerUi schedules progressUpdater when the service is playing.
                case Playing:
                    refreshPlayerUi();
                    updatePlayButtons(true);   
                    startTitleBlink();
                    break;

                // Only the paused state starts the blink; the other states stop it through
                // startTitleBlink.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) blinker.start();
                    break;

                default:
                    break;
                }
                // update the cached track view 
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until refreshPlayerUi finds it again, so positions
                // arriving before that are dropped.
                if (seekBar != null) {
                    // update the seekbar while we're at it
                    int position = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; when the service is stopped and a real title is
                // showing, the title is blanked instead of replaced.
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // don't update the title text if the player is no longer playing.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title is unchanged.
                String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
    
    /**
     * On connect, takes the service from the binder, refreshes the controls, restarts the blink if
     * paused, reconciles playlists, acts on a pending auto-play and updates the indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            ServiceBinder binder = (ServiceBinder) service;
            AudioService newService = (AudioService) binder.serviceRef.get();
            audioService = newService;
            serviceBound = true;
            
            // Make sure the user interface shows the correct state
            refreshPlayerUi();
            
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // make the current time blink if paused
                if (blinker != null) blinker.start();
            }
                
            // Synchronize the playlist with the one in the audio service
            if (playlist != null && audioService != null) {
                // A service with no tracks receives the UI playlist; one with the same file gives
                // its instance to the UI so both share index and state; a different non-empty
                // playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist in audio service is empty:
                    // assign playlist to audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Playlist in audio service is not empty 
                    if (playlist.matches(servicePlaylist)) {
                        // and it's the same as the UI playlist:
                        // use the playlist in the audio service.
                        playlist = servicePlaylist;
                        // Both now refer to one object, so the adapter is pointed at it as well.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(playlist);
                    }
                }
                 
                // An intent-requested track takes priority over playFromStart; both are cleared
                // once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            
            // update the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };
    
    /**
     * Tracks the cache service connection; on connect it selects the audio_cache.dat file and
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSyncTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio561200_cache.dat");           
        }
    };
    
    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the track the service is playing; the Boolean result tells onPostExecute whether the list
     * must redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {      
        /**
         * Read throughout doInBackground, so it must be set before execute is called.
         */
        Audio561200 activity; 
        @Override
        protected final Object doInBackground(Object... any) {    
            boolean cacheChanged = false;
            Playlist playlistPtr = activity.playlist;
            if (playlistPtr != null && activity.cacheService != null) {
                // With keepCache false no file check is made, so every cached record is treated as
                // having no file.
                boolean keepCache = NetworkUtils.isCacheAvailable();
                boolean downloadNeeded = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
				    // The audio service is available
	                boolean sameTrack = false;
	                boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
	                // When another playlist is playing, an empty item stands in for the service
	                // track so no track compares as the same one.
	                AudioItem serviceTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                
	                int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks; trackIndex++) {
					    if (isCancelled()) break;
					    AudioItem track = activity.playlist.getItem(trackIndex);
					    if (track != null) {
					        String source = track.uri;
					        sameTrack = track.isSameTrack(serviceTrack);
					    
						    // Records exist only for tracks the cache service knows; other tracks
						    // skip to the playing-state check.
						    if (activity.cacheService.hasItem(source)) {
								CacheItem cachedItem = activity.cacheService.getItem(source);
								// A record flagged as cached whose file is gone loses the flag.
								if (cachedItem.cached) {
	                                // clear the cache info if the cached file is gone
	                                boolean fileExists = false;
	                                if (keepCache && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
	                                    File cacheFile = new File(activity.cacheService.getPath(cachedItem.fileName));
	                                    fileExists = cacheFile.exists();
	                                }               
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(source, false);
                                        cacheChanged = true;
                                    }
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                // mark the file as cached if it exists, otherwise clear its state
	                                boolean fileExists = false;
	                                // A DOWNLOADED record not yet flagged becomes cached if its
	                                // file exists, or falls back to NONE if not; both count as a
	                                // change.
	                                if (keepCache && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
	                                    File cacheFile = new File(activity.cacheService.getPath(cachedItem.fileName));
	                                    fileExists = cacheFile.exists();
	                                }               
	                                if (!fileExists) {
										activity.cacheService.setState(source, CacheItem.CacheState.NONE);
	                                } else {
	                                    activity.cacheService.setFlag(source, true);
	                                }
                                    cacheChanged = true;
								}
								
								// restart queued downloads, and stop tracks that are no longer playing
								CacheItem.CacheState state = cachedItem.state;
								// Queued downloads restart only when downloads are allowed and the
								// track is downloadable and not a live stream.
								if (downloadNeeded && state == CacheItem.CacheState.QUEUED) {
								    if (track.isDownloadable()) {
								        if (!track.source.isLiveStream()) {
   									        activity.cacheService.download(track.uri);
								        }
								    }
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								    // A record still marked PLAYING or STREAMING for a track the
								    // service is not playing here becomes STOPPED.
								    if (!playingThisPlaylist || !sameTrack) {
                                        activity.cacheService.setState(source, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
								    }
								}
						    }
						    
							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; a stopped service changes nothing.
							if (playingThisPlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(source, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(source, CacheItem.CacheState.PLAYING);
									}
                                    cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(source, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
								}
							}
					    }
					}
				} else {
				    // no audio service: only check the cached files
				    int numTracks = activity.playlist.size();
					// Without a service only the file checks run, with the same rules as above.
					for (int trackIndex = 0; trackIndex < numTracks; trackIndex++) {
					    if (isCancelled()) break;
					    AudioItem track = activity.playlist.getItem(trackIndex);
					    if (track != null) {
					        String source = track.uri;
		                    if (activity.cacheService.hasItem(source)) {
		                        CacheItem cacheItem = activity.cacheService.getItem(source);
		                        
		                        // check the cached file, and clear cache info if file is gone
		                        if (cacheItem.cached) {
		                            boolean fileExists = false;
		                            if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
		                                File cacheFile = new File(activity.cacheService.getPath(cacheItem.fileName));
		                                fileExists = cacheFile.exists();
		                            }               
		                            if (!fileExists) {
		                                activity.cacheService.setFlag(source, false);
		                                cacheChanged = true;
		                            }
		                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            boolean fileExists = false;
		                            if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
		                                File cacheFile = new File(activity.cacheService.getPath(cacheItem.fileName));
		                                fileExists = cacheFile.exists();
		                            }               
		                            if (!fileExists) {
		                                activity.cacheService.setState(source, CacheItem.CacheState.NONE);
		                            } else {
		                                activity.cacheService.setFlag(source, true);
		                            }
		                            cacheChanged = true;
		                        }
		                    }
		                }
		            }
				}
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            
            // The Boolean carries whether any record changed back to onPostExecute.
            return new Boolean(cacheChanged);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass was not cancelled, something changed and the recycler
            // view still exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Starts the manager's LOAD action for the shared file name with the given maximum age;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it
     * listens for.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Start the Playlist Manager service to load the saved playlist file if it isn't older than maxAgeMillis
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.action.LOAD", null, this, Audio561200_PlaylistManager.class);
        String filename = "Audio561200_playlist.json";
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager before starting the SAVE action for the shared
     * file name.
     */
    private void requestPlaylistSave() {
        // Start the Playlist Manager service to save the current playlist to a file
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.action.SAVE", null, this, Audio561200_PlaylistManager.class);
        String filename = "Audio561200_playlist.json";
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
        Audio561200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Rebuilds the controls from the service: with the service on this playlist it fills the seek
     * bar, times and title, starts progress updates and hooks up seeking; otherwise it resets
     * everything to the idle state.
     */
    private void refreshPlayerUi() {
        // Looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit.
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when the view is not cached, such as after
                    // playTrack, or when it shows nothing or no_track, so other text such as an
                    // error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) 
                        setTrackTitle(audioService.getNowPlayingText());

                    // -1 means no position is known, shown as 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTime(TimeFormat.format(trackLength));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Progress polling starts one second later and continues only while the
                    // service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // listen for changes to the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    // Only drags by the user seek, and only when the service plays this playlist;
                    // progress set from code has fromUser false.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                
                // update the play or pause button
                boolean playPlaying = audioService.isPlaying();
                updatePlayButtons(playPlaying);
            } else {
                // Idle state: disabled bar, zero times, play button, no_track title, blink stopped
                // and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track)); 
                
                // Stop blinking the current time
                startTitleBlink();
                
                // Update the list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Once a second while the service plays, copies its position to the seek bar and time; it
     * stops rescheduling when playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {  
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        // SeekBar clamps the -1 to 0, so the bar shows the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while playing and the service is on this playlist; in every
        // other case the play button shows.
        boolean showPauseButton = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE); 
            }
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton leftButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (leftButton != null) {
            // SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL and
            // others reset the drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    leftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    leftButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    leftButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    leftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    leftButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView rightImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (rightImage != null) {
            switch (repeatMode) {
                case OFF:
                    rightImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rightImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain
                // repeat drawable and differ by tint.
                case ONE_TRACK:
                    rightImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    rightImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    rightImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following setColorFilter replaces this filter, so ALL_TRACKS ends up
                    // with the active tint.
                    rightImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    rightImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    rightImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rightImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The Toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(Audio561200.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    
    /**
     * The view is looked up lazily and cached; with no such view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
           timeTotalView.setText(time);
        } 
    }
    
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        } 
    }
    
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and later
        // comparisons follow the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        } 
    }
    
    // stops the blinking and leaves the current time visible
    private void startTitleBlink() {
        // Does nothing until setCurrentTime has cached the current-time view.
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
