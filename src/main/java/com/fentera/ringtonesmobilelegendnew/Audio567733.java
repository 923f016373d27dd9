/*
 * Runs a screen that shows a fixed list of audio tracks and lets the user play them through the
 * bound AudioService, or set one as ringtone, notification or alarm sound. The list is either
 * built straight from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by the Audio567733_PlaylistManager service, which answers with local broadcasts. Player
 * buttons, list taps and menu entries send action intents to AudioService; its broadcasts update
 * the seek bar, the time texts, the title and the list rows. The shared fields playlist and
 * audioService tie these paths together, and onStart binds and registers receivers that onStop
 * unbinds and unregisters again. A track-info dialog fetches metadata with background tasks, and
 * ringtone actions first pass through the write-settings and storage permission steps.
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
 * Three listener roles meet here: onClick serves the player bar buttons, onItemClick serves taps
 * on list rows, and onCreateItemContextMenu builds the long-press menu whose choices come back
 * through onContextItemSelected.
 */
public class Audio567733 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means "not resolved yet"; onCreate fills it from AppUtils.getListIconType, and the share
     * texts pass it to AppUtils.getAppName.
     */
    int themeStyle = -1;
    private static boolean enabledByDefault = true;
    private static ParentChecker parentChecker = new ParentChecker();
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio567733_activity_title); }
    /**
     * audio_main must provide the music_controls stub, the recycler, the seek bar and the
     * contentAdLayout that onCreate and the helpers look up.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver  setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop, so a running pass cannot touch the list after the screen is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog(2). populateTrackInfoFields fills it, and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, kept across recreation and applied by a posted scrollTo
     * once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the result
     * arrives, on cancel or on failure. A non-null value restored in onCreate counts as a pending
     * info request.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. Kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Written by the metadata error callback and compared with item URIs in isNewTrackInfo;
     * volatile makes a write on one thread visible to readers on others.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the list needs the manager service. onRestart,
     * onStop and onCreate then route loading and saving through Audio567733_PlaylistManager
     * instead of building the list in place.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry captured in onCreateOptionsMenu. Expanding its action view shows the busy
     * indicator, and it stays null when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed. onCreateOptionsMenu replays
     * it, and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open. OK and cancel clear it, and onCreate uses the restored
     * value to ask the manager for a reload with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It can be swapped for the service's own instance on connect,
     * or for the manager's list on a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and only set to null in onDestroy, so after
     * onStop it still points at the last service; most callers test it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the download, delete and play-after-download
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHelper cacheHelper;
    /**
     * Looked up again by serviceBinding and set to null in onStop; progressUpdater stops reposting
     * while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Only one of the two buttons is visible at a time; setPlayButtonsVisible switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action type awaiting permission: 1 ringtone, 2 notification, 3 alarm.
     * pendingPermissionResult holds the list index. Both are -1 when nothing waits, and they carry
     * the request across the settings screen and the permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult  = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused toast, so quick shuffle or repeat toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast infoToast = null;
    /**
     * Mostly opaque white until setToolbarSwatch derives real colors; secondaryColor is the tint
     * for inactive shuffle and repeat icons.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceStarting stops onStart from issuing a second bindService while a bind is
     * still pending.
     */
    private boolean serviceBound  = false;
    private boolean serviceStarting = false;

    /**
     * Each flag gates one context-menu entry and its handler; all are on here.
     */
    private boolean showRingtoneAction      = true;
    private boolean showNotificationAction  = true;
    private boolean showAlarmAction         = true;
    private boolean showShareAction         = true;
    private boolean showShareMenu           = true;

    /**
     * Flipped on every blinker tick to alternate the current-time text between shown and hidden.
     */
    private boolean          blinkVisible   = false;

    /**
     * Created with the activity on the main thread, so posts from task callbacks run dialog and
     * toast work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track requested by the launching intent, or -1. Whichever of onServiceConnected and
     * refreshAdapter first has both a list and a service plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private String statusText; // For TextViews being destroyed/made invisible on stop.

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef, which can yield null, so the
            // following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that a service exists.
            serviceBinding();

            if (audioService != null && isPlayingPlaylist()) {
                // Clear the blinking cursor if we're paused
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopTimeBlink();
                }
            }

            // Add playlist to service
            if (playlist != null && audioService != null) {

                // Make sure service has playlist and track info
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes ours, starting at index 0 with
                // auto-play off, so nothing starts playing on connect.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching list, the activity adopts the
                    // service's instance so the current index and state shown are the ones being
                    // played. A non-matching list is left untouched in the service.
                    if (playlist.matches(servicePlaylist)) {
                        // Use the playlist that matches the service
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play requested index
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Re-applied after connect because getShuffleMode and getRepeatMode can fall back on
            // the service.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at its current file, then merges in this screen's own cache
            // file through loadAndMerge.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio567733_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The helper depends on the cache service, so it is dropped together with it.
            cacheHelper = null;
        }
    };

    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run inverts the visibility. With blinkVisible false the text is hidden and the
            // flag becomes true, so the next run shows it again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress;
            // Stops quietly when the service or seek bar is gone, for example after onStop has set
            // seekBar to null.
            if (audioService == null) { return; }
            if (seekBar == null) { return; }

            progress = audioService.getPosition();
            // The service returns -1 when it has no position. The seek bar then receives -1, which
            // ProgressBar clamps to its minimum, and the time reads 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends on its own at pause or stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567733_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            // setInflatedId(View.NO_ID) lets the inflated root keep the id from music_controls'
            // own layout; onToolbarSwatchReady later finds it by R.id.music_controls.
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayButtonsVisible toggles them often;
        // the other buttons only need their listener.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        // Later code dereferences recyclerView without checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle =  AppUtils.getListIconType(this);
        }

        // Info work counts as pending when the dialog was open or a fetch was running; either case
        // changes the max age used for the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending    = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo    = trackInfoPending;
            lastBadHtml         = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) { trackInfoPending = true; }
            trackInfoTitle      = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum      = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist     = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear       = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText          = savedInstanceState.getString("StatusText");
            // Restores the last title text at once, before any service connects.
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending    = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreation, for example after
        // rotation, does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable list is requested
        // from it with a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when info is showing
        // or pending. Otherwise the list is built from the resource arrays right here.
        if (!Audio567733_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567733_track_types, R.array.Audio567733_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 24L * 60 * 60 * 1000 : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio567733/playlist_997695_495624_567733";
                Playlist.PlaylistExpander expanded = builder.fromResources(this,
                        R.array.Audio567733_track_files, R.array.Audio567733_track_titles, R.array.Audio567733_track_descriptions, R.array.Audio567733_track_types);
                // The built list takes the saved shuffle and repeat modes and records this class
                // as its owner.
                expanded.createMode = Playlist.CreateMode.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy, so nothing is requested now. A fresh launch recomputes the
            // flags, a recreated one keeps the restored values, and an expansion in progress shows
            // the busy indicator.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567733_track_types, R.array.Audio567733_track_files);
            }
            if (Audio567733_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // So hardware volume controls work

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation time is recorded from the default display.
        if (display != null) { rotation = display.getRotation(); }

        // -1 makes the controls take colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        setToolbarSwatch(-1);
    }

    // A color of -1 means: derive the accent color from the toolbar theme
    private void setToolbarSwatch(int color) {
        // With -1, accentColor changes only if the theme attribute resolves; otherwise it keeps
        // its current value.
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            accentColor = color;
        }

        // The inactive shade falls back to the accent itself when no toolbar theme is found.
        secondaryColor = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), accentColor);
        }

        ImageView button;

        // Play, pause, prev, next, the title and both times use the accent. Shuffle and repeat
        // start with the inactive shade, and updateShuffleButton and updateRepeatButton re-tint
        // them when a mode is on.
        button = (ImageView) findViewById(R.id.play);
        if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) { text.setTextColor(accentColor); }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) { text.setTextColor(accentColor); }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) { button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) { text.setTextColor(accentColor); }
    }

    @Override protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the player bar background as it is; the text color is applied
        // either way, and -1 there means colors come from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) { layout.setBackgroundColor(toolbarColor); }
        }
        setToolbarSwatch(textColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE starts the service if needed. The serviceStarting flag
        // keeps a second onStart before the connection arrives from binding twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so each start/stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls right away. Before the first connection this shows the idle "no
        // track" state; after a restart it uses the service reference kept from before.
        this.serviceBinding();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expanded list is expanded again and a saved list is reloaded
        // with a 24-hour max age; other manager statuses trigger nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio567733_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback fields so refreshAdapter can return to the same
        // row.
        saveListState();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is written out only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio567733_PlaylistManager.isSavingOrExpanding(this))
            saveToPlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound, and resets serviceStarting so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }

        // Cached views are dropped so later lookups fetch fresh ones, and progressUpdater stops
        // while seekBar is null.
        trackTitleView = null;
        seekBar = null;

    	hideRefreshItem();
    }

    @Override protected void onDestroy() {
        // Stops a metadata fetch so its callback cannot show a dialog for a destroyed activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackItem = null;

        stopTimeBlink();
        audioService = null;
        super.onDestroy();
    }

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The bundle keys match those read in onCreate. The scroll offset is read live from the
        // open dialog's scroll view.
        if (pendingTrackItem != null) { outState.putParcelable("GettingTrackInfo", pendingTrackItem); }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) { trackInfoScrollY = scrollView.getScrollY(); outState.putInt("TrackInfoScrollY", trackInfoScrollY); }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    private void expandPlaylist() {

        // Asks the manager to rebuild the list from the resource arrays and save the result to
        // Audio567733_playlist.json. The outcome comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567733_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio567733/playlist_997695_495624_567733";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager first receives an empty list carrying the path, the saved modes and the
        // owner class, so it can expand into that list.
        Audio567733_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567733_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567733_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567733_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567733_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567733_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the busy indicator, or defers it until the menu exists; PLAYLIST_EXPANDED and
        // ERROR_EXPANDING hide it.
        showRefreshItem();
    } //expandPlaylist()

    private void refreshAdapter() {
        if (recyclerView == null) { return; }

        // Update recycler
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567733));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveListState in the activity's own preferences file, with 0
        // when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Plays from idle and replaces what the service is preparing or playing, or a pause
                // on a different list. A paused service on the same list is not restarted.
                if (!audioService.isPaused() || !sameList) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            } else {
                // Leaves the method when there is no auto-play request; autoPlayPending is cleared
                // only after an auto-play branch has run.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position < 0) { return; }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The list cursor moves before the item lookup, so it has moved even when the adapter
            // returns no item.
            playlist.setCurrentIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) { return; }

        if (audioService != null) {
            // The whole list goes to the service, and the play intent carries the index to start
            // from.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass()
                    );
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
            this.startService(intent);

            // serviceBinding refreshes the title only while trackTitleView is null, so clearing it
            // makes the next binding show the new track's text.
            trackTitleView = null;

            // If not bound, the play intent is also used to bind, and onServiceConnected then
            // finishes the set-up.
            if (!serviceBound) {
                serviceStarting = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                serviceBinding();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared across launches of this screen; it holds REPEAT_MODE and PLAYLIST_MODE, while the
        // list position lives in the activity's own getPreferences file.
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatModeAndSave(Playlist.RepeatMode mode, String toastMsg) {
        // The service is updated first so playback follows the new mode, then the local list, the
        // button and the saved setting; commit writes synchronously.
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) { showToast(toastMsg); }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list gets its own shuffle only when it does not match the local
                // one.
                if (playlist == null ? true : !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) { showToast(toastMsg); }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode. The fallbacks below run only when getPrefs returns null, since valueOf
            // never returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as getRepeatMode, with SEQUENTIAL as the stored default.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void saveListState() {
    	if (layoutManager != null) {
    		// Saves the first fully visible row. NO_POSITION, for example on an empty list, is
    		// stored as 0.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == RecyclerView.NO_POSITION) { index = 0; }
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
		        	editor.putInt("listIndex", index);
                    if (playlist != null) {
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
        // Share is pinned to the action bar with its own icon; otherwise the entry is removed.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { menu.removeItem(R.id.share); }
        // The refresh entry is kept only when needed, and a busy indicator requested earlier is
        // shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the radio entry that matches the saved mode each time the menu opens.
                // ALL_TRACKS maps to "all", ONE_TRACK to "single", and anything else to "off".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id; switch(getRepeatMode()) {
                    case ALL_TRACKS:    id = R.id.repeat_mode_all;      break;
                    case ONE_TRACK:     id = R.id.repeat_mode_single;   break;
                    default:            id = R.id.repeat_mode_off;      break;
                }
                item = subMenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        switch(item.getItemId()) {
        	case R.id.goto_current_track: { Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); } break;
            // The position is saved before the list is rebuilt so it can be restored afterwards.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            } break;
            // Repeat entries are consumed only when a list exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatModeAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatModeAndSave(Playlist.RepeatMode.OFF, null);
                } else {
                    wasHandled = false;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatModeAndSave(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = false;
                }
            } break;
            case R.id.share: {
                String body = "";
                // With a loaded track, the body becomes the listening_to text for the now-playing
                // title, unless that title is the no_track string, plus the URI for shareable
                // items. For a title "Song" on an item that is not shareable, only the formatted
                // title is sent.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) { body = getString(R.string.listening_to, title); }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (body.length() > 0) { body += " "; }
                            body += currentItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the list's current item is described instead; index
                    // -1 means none is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = describeTrack(playlist.getCurrentItem());
                    }
                }
                // An empty body falls back to the app name in the listening_to format.
                if (body.length() == 0) { body = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle)); }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
            } break;
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
            } break;
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
            } break;
            case R.id.stop: { if (audioService != null) { this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); } } break;
            default: wasHandled = false; break;
        }
        if (wasHandled) { return true; }
        else { return super.onOptionsItemSelected(item); }
    }

    /**
     * True only when both exist and the service's list matches this one. Broadcasts, prev/next and
     * the button state depend on it.
     */
    private boolean isPlayingPlaylist() { return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()); }

    // Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        // The menu item id carries the list index, so onContextItemSelected can find the track
        // again; invalid indexes get no menu.
        if (playlist == null || !playlist.isValidIndex(id)) { return; }
        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio; notification and alarm do not.
        if (showRingtoneAction && hasTelephony()) {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationAction) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmAction) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareAction) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int id = item.getItemId();

        // An item id of -1 carries no track, so the superclass handles it.
        if (id == -1) { return super.onContextItemSelected(item); }

        switch (groupId) {
            // Ringtone, notification and alarm share one chain: write-settings access first, then
            // storage permission, then setAsRingtone.
            case 1: {
                if (showRingtoneAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, id);
                    } else {
                        requestStoragePermission(1, id);
                    }
                }
            } break;

            case 2: {
                if (showNotificationAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, id);
                    } else {
                        requestStoragePermission(2, id);
                    }
                }
            } break;

            case 3: {
                if (showAlarmAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, id);
                    } else {
                        requestStoragePermission(3, id);
                    }
                }
            } break;

            case 4: {
                if (showShareAction) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            String body = describeTrack(audioItem);
                            if (body.length() == 0) { body = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle)); }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        } else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                    } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                    if (intent != null) { startActivity(intent); }
                }
            } break;

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            } break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                        // Requests play of this track once its download finishes. The
                        // PendingIntent embeds a second PendingIntent that reloads the saved
                        // playlist file. Separate RequestCodes.next values keep the two
                        // PendingIntents from being treated as one.
                        int requestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        PendingIntent pendingIntent = null;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", id);

                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio567733_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) { intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", trackTitle); }
                        Intent playlistIntent = Audio567733_PlaylistManager.createLoadIntent(this, "Audio567733_playlist.json");
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise AudioCacheService is started with the same URI and
                            // auto-play intent in extras.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            // Downloads the track without auto-play; live streams and items that are not
            // downloadable are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
            } break;

            case 13: {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            } break;

            case 14: {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
            } break;

            case 15: {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
            } break;

            case 16: {
                if (audioService == null) { break; }
                if (playlist == null) { break; }
                boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                // Pause and stop act only when this row is the current track of the list the
                // service is playing; other rows are ignored.
                boolean isSet = (isMatchingPlaylist && playlist.isCurrentIndex(id));
                if (isSet) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()
                        ));
                }
            } break;

            case 17: {
                if (audioService == null) { break; }
                if (playlist == null) { break; }
                boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean isSet = (isMatchingPlaylist && playlist.isCurrentIndex(id));
                if (isSet) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()
                        ));
                }
            } break;

            case 18: {
                if (audioService == null) { break; }
                boolean updateAdapter = false;
                if (playlist != null) {
                    boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isSet = (isMatchingPlaylist && playlist.isCurrentIndex(id));
                    // Rewinding the current track also seeks to 0. For other rows, only the stored
                    // progress is reset, and the rows redraw only when something changed.
                    if (isSet) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) { cacheService.setProgress2(playlist.getUri(id), 0); }
                        updateAdapter = true;
                    } else {
                        if (cacheService != null) { cacheService.setProgress2(playlist.getUri(id), 0); updateAdapter = true; }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
            } break;

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletes the cached copy, directly or through a DELETE intent when the
                        // cache service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
            } break;

            default: return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its conditions stopped any
        // action.
        return true;
    }

    private void requestStoragePermission(int type, int id) {
        pendingPermissionRequest = type;
        pendingPermissionResult = id;

        // Without storage permission, the prompt uses the action type (1 to 3) as its request
        // code, and onRequestPermissionsResult maps that code back to a ringtone type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and Cancel share this listener; Cancel and a back-press both
                            // clear the pending request.
                            switch(whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio567733.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionResult = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the action runs at once: 1 sets a ringtone, 2 a
            // notification sound, 3 an alarm sound. The pending state is then cleared.
            switch (type) {
                case 1: setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and tells them apart by which button was
        // pressed.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a stale index cannot be reused by a later prompt.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    private void requestWriteSettings(int type, int id) {
        pendingPermissionRequest = type;
        pendingPermissionResult = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; request
                                // code 50 brings the result back to onActivityResult, which
                                // continues with the storage step.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                                Audio567733.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // On API 23 and later writing system settings needs Settings.System.canWrite; earlier
        // levels grant it without asking.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The fetch is over, so its task and item are forgotten before the result is posted to the
        // UI thread.
        trackInfoTaskRef = null;
        pendingTrackItem = null;
        if (handler != null) { handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // A null result and the shared empty instance both give the bare item title and no
                // stream section.
                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");

                    if (metadata.getSongTitle().length() > 0) {
                        // A song title goes two line breaks below the item title: an item "Radio"
                        // playing "Song" shows Radio, a blank line, then Song.
                        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stream section lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                }

                // Artist, album and year are cleared so values from an earlier track are not
                // shown; the scroll starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(2);
                isNewTrackInfo(item.uri);
            }
        }); }
    }

    private boolean isNewTrackInfo(String uri) {
        // Returns false for a null URI or one equal to lastBadHtml, and true for any other URI.
        if (uri == null) { return false; }
        if (!uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Activity keeps created dialogs and reuses them for later showDialog calls;
            // removeDialog(3) makes the progress dialog be built again next time.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            } break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops a running fetch; with no task
                        // running, the dialog is simply dismissed.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;

            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /** Forgets the finished track-info request. */
    void clearTrackInfoDialog() {
        trackInfoTaskRef = null;
        pendingTrackItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void populateTrackInfoFields() {
        // Does nothing unless the info dialog is meant to be shown and its view exists.
        if (!showingTrackInfo || trackInfoView == null) { return; }

        TextView text;
        text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                text.setText(trackInfoTitle);
            } else {
                text.setText(getString(R.string.track_has_no_title));
            }
        }

        View heading;
        View line;

        // Artist, album, year, stream and description each show heading, divider and text only
        // when their string is non-empty, and hide all three otherwise.
        heading = (View)trackInfoView.findViewById(R.id.artist_heading);
        line = (View)trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); }
            if (line != null) { line.setVisibility(View.VISIBLE); }
            if (text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
        } else {
            if (heading != null) { heading.setVisibility(View.GONE); }
            if (line != null) { line.setVisibility(View.GONE); }
            if (text != null) { text.setVisibility(View.GONE); }
        }

        heading = (View)trackInfoView.findViewById(R.id.album_heading);
        line = (View)trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); }
            if (line != null) { line.setVisibility(View.VISIBLE); }
            if (text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
        } else {
            if (heading != null) { heading.setVisibility(View.GONE); }
            if (line != null) { line.setVisibility(View.GONE); }
            if (text != null) { text.setVisibility(View.GONE); }
        }

        heading = (View)trackInfoView.findViewById(R.id.year_heading);
        line = (View)trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); }
            if (line != null) { line.setVisibility(View.VISIBLE); }
            if (text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
        } else {
            if (heading != null) { heading.setVisibility(View.GONE); }
            if (line != null) { line.setVisibility(View.GONE); }
            if (text != null) { text.setVisibility(View.GONE); }
        }

        heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
        line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); }
            if (line != null) { line.setVisibility(View.VISIBLE); }
            if (text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
        } else {
            if (heading != null) { heading.setVisibility(View.GONE); }
            if (line != null) { line.setVisibility(View.GONE); }
            if (text != null) { text.setVisibility(View.GONE); }
        }

        heading = (View)trackInfoView.findViewById(R.id.description_heading);
        line = (View)trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); }
            if (line != null) { line.setVisibility(View.VISIBLE); }
            if (text != null) {
                text.setText(trackInfoDescription); text.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // The scroll is posted so it runs after layout, once the description text has a
                // height to scroll through.
                if (scrollView != null) scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else {
            if (heading != null) { heading.setVisibility(View.GONE); }
            if (line != null) { line.setVisibility(View.GONE); }
            if (text != null) { text.setVisibility(View.GONE); }
        }
    }

    /** The next info dialog opens at its top. */
    void refreshTrackInfoControls() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog call, so each opening of dialog 3 starts a new fetch for
        // pendingTrackItem.
        if (id == 2) {
            populateTrackInfoFields();
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // With no item to fetch, the progress dialog is removed in a later message rather
                // than during prepare.
                if (handler != null) { handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                }); }
                return;
            }

            if (item.source.isLiveStream()) {
                // Use a separate Metadata thread for Shoutcast/streams
                if (isNewTrackInfo(item.uri)) {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                        public void onMetadataError(String message, String html) {
                            lastBadHtml = html; // Remember streams that don't provide metadata
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    };

                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    trackInfoTaskRef = task;
                    task.execute(new String[] { item.uri });
                } else {
                    // This stream gave no metadata last time; show what we have
                    showTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else {
                // Use the ID3 Metadata Retriever for non-Shoutcast/non-stream tracks
                pendingTrackItem = item;
            	TrackInfoCallback callback = new TrackInfoCallbackListener(this, item);

            	if (item.isAsset()) {
	                AssetMetadataTask task = new AssetMetadataTask(callback);
	                trackInfoTaskRef = task;

	                try {
	                    String uri = item.uri;
                        // Asset paths get the list folder as prefix: folder "audio" and URI
                        // "a.mp3" open "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = (folder + "/" + uri);
                        }
	                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
	                } catch (IOException ex) {
	                    ex.printStackTrace();
	                    trackInfoTaskRef = null;
	                    pendingTrackItem = null;
	     	            if (handler != null) { handler.post(new Runnable() {
	     		            @Override
	     		            public void run() {
	     			            removeDialog(3);
	     		                Toast.makeText(Audio567733.this, R.string.error_getting_track_info_for_local_item, Toast.LENGTH_LONG).show();
	    		            }
	    	            }); }
	                }
            	} else {
            		// Non-asset tracks are examined by URI in a RemoteFileInfoTask that reports
            		// through the same callback.
            		RemoteFileInfoTask task = new RemoteFileInfoTask(callback);
                    trackInfoTaskRef = task;
                    task.execute(new String[] { item.uri });
            	}
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            default: break;
            // Back from the write-settings screen: with access granted and an action still
            // pending, the chain moves on to the storage permission; otherwise the request is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device
        // has no phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int id, int type) {
        // Writing the sound needs mounted external storage. Live streams, and ringtones on a
        // device without a phone radio, are refused with a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) { audioItem = playlist.getItem(id); }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the list folder and the
                    // RingtoneManager type; it reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            // Only the three RingtoneManager types have names; any other value throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
    }

    private String describeTrack(AudioItem item) {
        String body = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasYear   = year != null && year.length() > 0;

                // Optional details go in parentheses after the title: artist "A" and year "1999"
                // with no album give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) { title += ", " + album; }
                        if (hasYear) { title += ", " + year; }

                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) { title += ", " + year; }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                body = title;
                // Shareable items also get their URI after a space; an item with no title is
                // described by its URI alone.
                if (item.isShareable()) { if (body.length() > 0) { body += " "; } body += item.uri; }
            } else {
                if (item.uri != null && item.uri.length() > 0) { body = item.uri; }
            }
        }

        // The result is always formatted through listening_to, so it is never empty, even for a
        // null item.
        return getString(R.string.listening_to, body);
    }

    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the list's current index, or 0 when there is no list.
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next are sent to it. Otherwise only the
            // local cursor moves and the rows redraw.
            if (isPlayingPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
                case OFF: setRepeatModeAndSave(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatModeAndSave(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatModeAndSave(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingPlaylist()) { return; }

            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, because valueOf throws for null
                // or unknown strings.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    default: break;
                    // Preparing shows the play state, starts blinking and resets position and time
                    // to zero until the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startTimeBlink();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                    } break;
                    case Playing: {
                        // Playing rebinds the controls, which sets duration and total time and
                        // starts progressUpdater.
                        serviceBinding();
                        setPlayButtonsVisible(true);
                        startTimeBlink();
                    } break;
                    // Stopped resets the seek bar, times and buttons, and blanks the title unless
                    // it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        startTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
                    } break;
                    case Paused: {
                        setPlayButtonsVisible(false);
                        stopTimeBlink();
                    } break;
                }

                // Update underlying recycler
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw after every state change so per-track indicators follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                // Position updates apply only while a seek bar is cached; after onStop they are
                // dropped.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText shadows the field, which is reached as
                // Audio567733.this.statusText below.
                String statusText = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text is kept only if the current
                // title is unset or no_track; otherwise it is blanked.
                if (statusText == null || statusText.length() == 0) { statusText = getString(R.string.no_track); }
                else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio567733.this.statusText == null || Audio567733.this.statusText.equals(getString(R.string.no_track))) { } // Leave existing
                    else { statusText = ""; }
                }
                setTrackTitle(statusText);
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message changes nothing.
                String error = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (error != null) {
                	setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean shouldUpdateService = true;

            if ("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only if it exists and either has no list or holds
                // one that matches the current one.
                if (audioService == null || audioService.getPlaylist() != null
                                           && !audioService.getPlaylist().matches(playlist)) {
                    shouldUpdateService = false;
                }

                // Modes are read from the saved settings before the swap and written onto the new
                // list, so a reload keeps the user's choices.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio567733_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Always attempt to preserve repeat and shuffle modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // A freshly loaded list is written back through the manager; an expanded list
                    // is not saved here because the expand request already asked for saving.
                    saveToPlaylistFile();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    serviceBinding();

                    // Clear the blinking cursor if we're paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopTimeBlink();
                        }
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the manager could not load a saved list, it is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null || audioService.getPlaylist() != null
                                        && !audioService.getPlaylist().matches(playlist)) {
                    shouldUpdateService = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio567733_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Always attempt to preserve repeat and shuffle modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The busy indicator is hidden even when the manager returned no list.
                hideRefreshItem();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus; saving and loading errors
                    // change nothing, and an expansion error hides the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done until both a service and a new list exist.
        if (audioService == null || newPlaylist == null) { return; }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Both callers have already pointed the playlist field at newPlaylist. A service list
            // that is a different instance but does not match the new list is left as it is, and
            // the service keeps it.
            if (!servicePlaylist.isSameAs(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) { return; }
                // The service's index is trusted only if its item is the service's current item;
                // otherwise the new list is searched by item, then by URI. A track at index 3 of
                // the old list found at 5 in the new one makes 5 current.
                int playlistIndex = servicePlaylist.getCurrentIndex();
                if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        playlistIndex = newPlaylist.indexOf(currentItem);
                        if (playlistIndex == -1) {
                            playlistIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(playlistIndex)) {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // The new list takes the service's playback state, and when the service had no list it
            // receives the new one as it is.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view to show progress, or records the request until
        // onCreateOptionsMenu has created the item.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else { startProgressWhenReady = true; }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void serviceBinding() {
        // The seek bar is looked up again on each call, because onStop discards the cached
        // reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) { return; }
        // Without a service playing this list, the controls show idle: disabled seek, play button,
        // zero times, the no_track title and a blinking time.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();

            // Update list items
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        int progress;
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is refreshed only when none is shown yet, so a title set by a broadcast is
            // not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // Refresh the title if none is shown yet
                setTrackTitle(audioService.getNowPlayingText());
            }
            progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            progress = audioService.getDuration();
            if (progress != -1) {
                setTotalTimeText(TimeFormat.format(progress));
            } else {
                setTotalTimeText("0:00");
            }
            // A playing service starts the once-per-second progress loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only when the service plays this list; the time
                // text follows the thumb in either case.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
        });

        setPlayButtonsVisible(audioService.isPlaying());
    }

    private void loadPlaylist(long timestamp) {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.LOAD", null, this, Audio567733_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567733_playlist.json");
        // Max age is in milliseconds; onCreate and onRestart pass 86,400,000 for one day, or 0.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", timestamp);
        this.startService(intent);
    }

    private void saveToPlaylistFile() {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.SAVE", null, this, Audio567733_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567733_playlist.json");
        // The manager saves its current playlist, so ours is installed there before the SAVE
        // intent is sent.
        Audio567733_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // Pause is shown only while playing this list; in every other case the play button is
        // visible instead.
        boolean flag = isPlaying && isPlayingPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (flag) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (flag) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) { return; }
        switch(shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE keeps the current drawable and tints it with the accent; every other mode
            // restores the plain icon in the inactive shade.
            case SHUFFLE: button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button == null) { return; }

        switch(repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the normal icon in the
            // accent color; OFF uses the inactive shade.
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String text) {
        // Empty text shows nothing; the toast is created once and its text replaced on each call.
        if (text == null || text.length() == 0) { return; }
        if (infoToast == null) { infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
        if (infoToast != null) {
            infoToast.setText(text);
            infoToast.show();
        }
    }

    private void setTotalTimeText(String text) {
        // View lookups are lazy and cached, so callers work even before the controls are found; a
        // missing view just skips the update.
        if (timeTotalView == null) { timeTotalView = (TextView)findViewById(R.id.time_total); }
        if (timeTotalView != null) { timeTotalView.setText(text); }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) { timeCurrentView = (TextView)findViewById(R.id.time_current); }
        if (timeCurrentView != null) { timeCurrentView.setText(text); }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState and later
        // checks still see the latest title.
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    private void startTimeBlink() {
        // Blinking starts only once setCurrentTimeText has cached the time view; the view is made
        // visible so the cycle begins shown.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    private boolean hasCachedFile(String fileName) {
        // A file counts as cached only if the cache service is bound, the name is non-empty and
        // the file at the service's path exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state, in
     * the background. The owner's fields are read directly, and the result tells onPostExecute
     * whether rows must redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio567733 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                return Boolean.valueOf(changed);
            }

            // A disabled cache makes every file count as missing, so cached flags are cleared and
            // downloaded records reset.
            boolean isCacheEnabled = NetworkUtils.isCacheAvailable();
            boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();

            // Without a service, only file checks run. A cached record with no file loses its
            // flag, a DOWNLOADED record gets the flag when the file exists or goes back to NONE
            // when it does not, and the loop stops early on cancel.
            if (owner.audioService == null) {
                // Nothing to determine playing state
                for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) { continue; }

                    String uri = item.uri;

                    if (owner.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);

                        if (cacheItem.cached) {
                            boolean exists = isCacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                            if (exists) { continue; }
                            owner.cacheService.setFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) { continue; }
                            boolean exists = isCacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                            if (exists) {
                                owner.cacheService.setFlag(uri, true);
                            } else {
                                owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else {
                // With a service, the playing item is taken only from a matching list; otherwise
                // an empty item is used, so no row counts as playing.
                boolean isPlayingMatch = owner.playlist.matches(owner.audioService.getPlaylist());

                AudioItem playingItem = isPlayingMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

                for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) { continue; }
                    String uri = item.uri;
                    boolean isPlaying = isPlayingMatch && item.isSameTrack(playingItem);

                    if (owner.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            boolean exists = isCacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                            if (!exists) {
                                owner.cacheService.setFlag(uri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = isCacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                            if (exists) {
                                owner.cacheService.setFlag(uri, true);
                            } else {
                                owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheItemState = cacheItem.state;
                        // Queued items are downloaded when downloading is allowed. Rows still
                        // marked PLAYING or STREAMING that are no longer the playing track are set
                        // to STOPPED.
                        if (isDownloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                owner.cacheService.download(item.uri);
                            }
                        } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                || cacheItemState == CacheItem.CacheState.STREAMING)
                                && (!isPlayingMatch || !isPlaying)) {
                            owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The playing row gets STREAMING, PLAYING or PAUSED from the service. A
                    // prepared but stopped service leaves its state unchanged.
                    if (isPlaying) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task does not redraw, and rows redraw only when the pass changed a
            // record.
            if (isCancelled()) { return; }

            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    } // Audio567733.CacheSyncTask
}
