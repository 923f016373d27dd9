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
 * Acts as the click listener for every transport button and as PlaylistAdapter's row-tap and
 * context-menu listener, so each user action on the screen ends up in onClick, onItemClick,
 * onCreateItemContextMenu, onContextItemSelected or onOptionsItemSelected of this class.
 */
public class Audio566453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Set in onCreate; it registers the three receivers in onStart and unregisters them in onStop,
     * and the broadcasts it carries stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last swatch passed to onToolbarSwatchReady; it becomes the background color of the
     * music-controls bar.
     */
    private int toolbarSwatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * -1 means not yet read; onCreate fills it from AppUtils.getListIconType, and it is later
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultTitleKey = -1;
    /**
     * Remembers which context-menu group started a sound request (1 ringtone, 2 notification, 3
     * alarm) across the asynchronous permission dialogs and the system settings screen; -1 means
     * no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row index that goes with permissionRequestCode; every path that ends or abandons
     * the request resets both fields to -1 together.
     */
    private int permissionRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and the unbind in onStop or a disconnect callback; many
     * UI paths check audioService instead, which stays set until onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued so onStart does not bind a second time before the
     * connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean start;
    /**
     * Decides whether the options menu keeps the refresh item; it is set true only on the
     * expandable-playlist paths in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; its OK button and cancel
     * listener clear it, and it is saved so a recreated activity fetches or shows the info again.
     */
    boolean showingTrackInfo;
    /**
     * Both colors start as the same translucent white and are replaced by applyThemeColors; accent
     * marks active controls and inactive marks the shuffle and repeat icons when those modes are
     * off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private CacheSyncTask cacheSyncTask;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * by populateTrackInfoFields; showTrackInfo and refreshTrackInfoControls reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog displays, kept in fields rather than only in
     * views so onSaveInstanceState can carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch is in progress, which is why
     * it is saved as "GettingTrackInfo" and restarts the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared once results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because fetch callbacks may touch it off the main thread; hasNewHtml compares a
     * stream URI against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Toggled by the blinker runnable on each run to alternate the elapsed-time text between
     * visible and hidden.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist is managed through Audio566453_PlaylistManager (load, expand, save to
     * "Audio566453_playlist.json") instead of being built once from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; while it is true the
     * live-stream metadata listener drops its result instead of showing it.
     */
    private boolean activityRetained;
    /**
     * Dropped whenever the cache service connection is lost.
     */
    private CacheHelper pendingTask;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, either when the service connects or when refreshAdapter runs with both service and
     * playlist present.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once the service and playlist are both ready; onCreate
     * resets it to false and each consumer clears it after acting.
     */
    private boolean playFirstPending;

    /**
     * Links the activity to AudioService; on connect it takes the service reference, syncs the UI
     * and the playlist, and runs any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service; the result is null-checked below
            // before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the controls against the current service state before the playlist handover,
            // so a service already playing this playlist is reflected at once.
            updatePlaybackUi();
            // A service paused on this playlist gets the blinking elapsed time back, since onStop
            // stopped the blinker when the activity left the screen.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service holding no playlist, or an empty one, receives this activity's
                // playlist without autoplay, so binding alone never starts sound.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance so both share one current index and player state, and
                    // the adapter is pointed at it too; a non-matching service playlist is left
                    // untouched.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Pending autoplay runs here because it needs both service and playlist; an
                // explicit track index wins over playFirstPending, and both are cleared so the
                // request plays only once. Example: autoPlayTrack 3 plays row 3 and then becomes
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Icons are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Links the activity to AudioCacheService; on connect the service is pointed at
     * "audio_cache.dat" and then merges in the per-activity file "Audio566453_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio566453_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and hidden; startTimeBlink and stopTimeBlink
     * drive it, and stopTimeBlink forces the text visible again so it never stays hidden after
     * blinking stops.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so the first run after a start (flag false)
                // hides the text and the next one shows it.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself only while the service reports playing, so a pause or stop
            // ends it; onStop nulls seekBar, which also ends it on the next tick.
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then shows "0:00"
                    // instead of a formatted value.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Runs again one second later; updatePlaybackUi starts the loop whenever
                        // it finds the service playing.
                        seekBar.postDelayed(Audio566453.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Type label reported to the analytics layer of AndromoActivity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566453_activity_title);
    }

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String eventName() {
        String a = "Audio";
        return a.toLowerCase() + "_event";
    }

    /**
     * False leaves window coloring to the base class defaults.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decides whether an up or parent navigation target exists, by asking the shared static
     * checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called by the base class to inflate this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the base class inflates the layout first, then the control stub is
     * inflated and wired, the list is set up, saved state is restored, and only then is the
     * playlist built or its load requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566453_activity_title);
        // setInflatedId(NO_ID) leaves the inflated root with whatever id its own layout gives it
        // instead of overriding it with the stub's inflated id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayButtonState toggles their
        // visibility on every state change.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list is assumed present in audio_main; setHasFixedSize tells RecyclerView that item
        // changes never alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleKey == -1) {
            defaultTitleKey = AppUtils.getListIconType(this);
        }
        boolean fetchTrackInfo = false;
        // fetchTrackInfo becomes true when the info dialog was open or a fetch was still running,
        // which forces a max age of 0 on the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fetchTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the bar does not flash the default text while
            // the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            start = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh launch so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the playlist manager is idle the playlist is either built synchronously from
        // resources or requested as a load; when it is busy the activity waits for its broadcast
        // instead.
        if (!Audio566453_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566453_track_types, R.array.Audio566453_track_files);
            // Non-expandable case: the four resource arrays give files, titles, descriptions and
            // types, the stored shuffle and repeat modes are applied, and the adapter is filled
            // immediately.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.path = "Audio566453" + '/' + "playlist_997695_495624_566453";
                exp = exp.fromResources(this, R.array.Audio566453_track_files, R.array.Audio566453_track_titles, R.array.Audio566453_track_descriptions, R.array.Audio566453_track_types);
                exp.createMode = Playlist.CreateMode.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.ownerClassName = getClass().getName();
                playlist = exp.build();
                refreshAdapter();
            } else {
                // A saved playlist is accepted if it is at most one day old, unless track info is being restored
                long maxAge = !showingTrackInfo && !fetchTrackInfo ? 24L * 60L * 60L * 1000L : 0L;
                // The one-day age is 24 × 60 × 60 × 1000 = 86,400,000 ms; the refresh item is kept
                // in the menu because an expandable playlist can be re-expanded.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
        } else {
            // During a busy manager, expandability is recomputed only on a fresh start; after
            // recreation the saved "PlaylistIsExpandable" value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566453_track_types, R.array.Audio566453_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion the spinner is requested; without a menu item yet,
            // startRefreshSpinner only sets the start flag for onCreateOptionsMenu.
            if (Audio566453_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read through WindowManager's default display and kept in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color, otherwise the given color is
     * used as is; since opaque white (0xFFFFFFFF) equals -1, a caller passing white gets the theme
     * color. The inactive color equals the accent unless a toolbar theme exists, in which case
     * ThemeUtils derives it from the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, defaultTheme));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, defaultTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later retint them according to the mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 means none was found, so the background is left as is; the accent is applied
     * in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Binds to the audio service once, registers the three local receivers, then draws the
     * controls from whatever state is known before the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // player type of 0 travel with the bind intent.
            Intent start = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so every start and stop pair registers and unregisters exactly
        // once.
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
        // These five actions report the outcome of LOAD, EXPAND and SAVE requests sent to the
        // playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The UI shows the known state now; onServiceConnected redraws it again once the bind
        // finishes.
        updatePlaybackUi();
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's stored status: EXPANDED triggers a new expansion, SAVED a load
     * accepting files up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio566453_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
     * Saves the list position and player state while the activity is still intact, and ends the
     * retained window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in order: an expandable playlist is saved unless the manager is already saving or
     * expanding, the cache sync task is cancelled, the service is unbound, and all three receivers
     * are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio566453_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Nulling these makes the next updatePlaybackUi and setTrackTitle look the views up again,
        // and the null seekBar ends any running progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Cancels any info fetch so it cannot post into a destroyed activity, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the instance as being replaced by a configuration change so late metadata results are
     * ignored.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores; the scroll offset is stored only while the info
     * dialog is showing and its view exists, otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", start);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * All restoration happens in onCreate; this only runs the default view-state restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Hands the manager an empty playlist shell with path, modes and owner class as its current
     * playlist, then sends EXPAND with the four resource array ids, the JSON file name and a
     * request to save afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent requestIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566453_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = "Audio566453" + '/' + "playlist_997695_495624_566453";
        exp.createMode = Playlist.CreateMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();
        Audio566453_PlaylistManager.setCurrentPlaylist(exp.build());
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566453_track_files);
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566453_track_titles);
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566453_track_descriptions);
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566453_track_types);
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566453_playlist.json");
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(requestIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll position saved as "listIndex", then settles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566453));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay starts only if the service is stopped, or paused on a different playlist, so a
        // service playing or paused on this playlist is not interrupted; the request is cleared
        // either way. Example: autoPlayTrack 2 with the service paused on this playlist plays
        // nothing and resets to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index first so the service sees it, then needs both an adapter item and a
     * service; it gives the service this playlist, sends the play action with the track index, and
     * binds if the connection was lost.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi reload the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file shared by every instance, holding "REPEAT_MODE" and
     * "PLAYLIST_MODE"; the list position goes to the separate activity-private preferences from
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, and stores the
     * mode's enum name with a synchronous commit; an empty or null toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local playlist is shuffled when the mode becomes SHUFFLE; the service's playlist is
     * reshuffled only if its order differs from the local one, so a playlist shared by both is not
     * shuffled twice, and with no local playlist the service's is always reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        // The service's playlist may be the same instance as the local one after
        // onServiceConnected adopted it, which is why hasSameOrder is consulted before shuffling
        // again.
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins, defaulting to OFF; the playlist and service fallbacks are
     * reached only if the preferences object is null. Example: a stored "ONE_TRACK" yields
     * ONE_TRACK, while a stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            value = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same lookup as getRepeatMode with "PLAYLIST_MODE" and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            value = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as "listIndex", plus the
     * playlist's player state name and current index, so refreshAdapter can restore the scroll
     * position later.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds the menu each time it is created: share becomes an always-visible action or is
     * removed, and the refresh item is kept only when needRefreshAction is set, replaying any
     * spinner request stored in start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            if (start) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the checked radio entries are re-derived from the stored modes, so
     * changes made with the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK maps to the "single" entry and ALL_TRACKS to "all"; the initial value
                // covers any other mode.
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false, so the base class also sees them; repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Share text priority: the service's now-playing text plus the URI of a remote current
            // item, then the local playlist's current item, then the app name. Example: now
            // playing "Intro" from a remote item gives the listening_to text for "Intro" followed
            // by a space and the item's URI.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String str = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, str);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleKey));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Saves the list position first because expansion replaces the playlist and
            // refreshAdapter restores the scroll from the saved index.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        // Unhandled items fall through to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when service and playlist both exist and the service's playlist matches this one;
     * it gates whether transport controls and broadcasts act on the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and each
     * item id carries the row position for onContextItemSelected; an invalid row builds no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices whose telephony type is not PHONE_TYPE_NONE.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position and the group id the action; a position of
     * RecyclerView.NO_POSITION goes straight to the base class, and unknown groups fall to the
     * default branch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // The progress dialog (id 3) starts the actual fetch for pendingItem in
                        // onPrepareDialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            }
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Sound requests first need permission to write system settings; without it
                    // the system screen is opened and onActivityResult continues to the storage
                    // step on return.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        requestStoragePermission(1, index);
                    }
                    handled = true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        requestStoragePermission(2, index);
                    }
                    handled = true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        requestStoragePermission(3, index);
                    }
                    handled = true;
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleKey));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    handled = true;
                }
                break;
            }
            // Downloads a non-live, downloadable track and plays it when done: the play intent and
            // a playlist-reload intent are wrapped in PendingIntents with distinct request codes
            // from RequestCodes.next so neither replaces the other.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist uiPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        if (uiPlaylist != null) {
                            startIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", uiPlaylist.id);
                        }
                        startIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio566453_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio566453_PlaylistManager.createLoadIntent(this, "Audio566453_playlist.json");
                        startIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay data starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without autoplay, through the bound service or a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the row is the current track of the playlist the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Same rule as pause, sending the stop action instead.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewinds the current track to 0 ms and resets its stored progress, or only resets the
            // stored progress for another row; the list is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean handled2 = false;
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        handled2 = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        handled2 = true;
                    }
                    if (handled2) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, through the bound service or a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Stores the request, then runs it at once if storage access is already granted; otherwise it
     * asks the system, first showing a rationale dialog when Android says one is needed. The type
     * doubles as the permission request code, so onRequestPermissionsResult's cases 1 to 3 match
     * it.
     */
    private void requestStoragePermission(int type, final int index) {
        permissionRequestCode = type;
        permissionRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code rather than the parameter because the
                                // dialog answers later, after the fields may have been read
                                // elsewhere.
                                ActivityCompat.requestPermissions(Audio566453.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), ocl, ocl2);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        switch (type) {
            case 1: {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Cleared only on this immediate path; the asynchronous paths clear the fields in their
        // result or cancel handlers.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener ocl2) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(ocl2).create();
        dialog.show();
    }

    /**
     * An empty grantResults array, as after an interrupted request, does nothing; the pending
     * fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int type, final int index) {
        permissionRequestCode = type;
        permissionRequestArg = index;
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        Audio566453.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), ocl, ocl2);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Runs off the UI thread in fetch callbacks, so it clears the fetch state and posts the dialog
     * work to the main handler. A title gains the stream's song title after a blank line, e.g.
     * title "Radio" and song "Tune" give "Radio", two line separators, then "Tune", and the status
     * lines list listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = null;
                    String shoutcastInfo = null;
                    // The empty metadata is compared by reference, so only the shared
                    // ShoutcastMetadata.empty() instance counts as "no metadata".
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        title = item.title;
                        String newline = System.getProperty("line.separator");
                        String extra = metadata.getSongTitle();
                        if (extra.length() > 0) {
                            title += newline + newline + extra;
                        }
                        trackInfoTitle = title;
                        // Any non-zero online value counts as online.
                        shoutcastInfo = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastInfo += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never has artist, album or year, so populateTrackInfoFields hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a live stream whose URI equals
     * lastBadHtml skips the network fetch and shows info without metadata.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is track info and 3 the indeterminate progress shown while fetching; each
     * is created once and refreshed through onPrepareDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so populateTrackInfoFields can fill
                // it and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            } break;
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                d = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, which then calls back nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    /** Forgets the finished track-info request. */
    void clearTrackInfoDialog() {
        metadataTask = null;
        pendingItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void populateTrackInfoFields() {
        // Each of the five sections (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its string is non-empty; an empty title falls back
        // to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until layout has measured the text, so scrollTo is not
                        // clamped against a zero content height; the offset is restored only when
                        // a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /** A new info dialog starts at the top. */
    void refreshTrackInfoControls() {
        trackInfoScrollY = 0;
    }

    /**
     * For id 2 the fields are copied in; for id 3 the fetch is chosen by item type: live streams
     * use MetadataFetchTask unless the URI equals lastBadHtml, assets use AssetMetadataTask on a
     * file descriptor, and anything else uses RemoteFileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            populateTrackInfoFields();
        } else if (id == 3) {
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        metadataTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final ShoutcastMetadata metadata) {
                                // Results arriving while the instance is being replaced are
                                // dropped instead of opening a dialog on the old instance.
                                if (activityRetained) {
                                    pendingItem = null;
                                    metadataTask = null;
                                    return;
                                }
                                // The task reports a status page it could not read as null.
                                if (metadata != null) {
                                    // showTrackInfo posts once more itself, so the dialog work
                                    // always lands on the main thread.
                                    if (pendingItem != null && handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(pendingItem, metadata);
                                            }
                                        });
                                    }
                                } else {
                                    // The task field is cleared here; pendingItem stays until
                                    // showTrackInfo clears it.
                                    metadataTask = null;
                                    // A status page that could not be read still shows the info
                                    // without metadata.
                                    if (pendingItem != null && handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new Audio566453TrackInfoCallback(this, audioItem);
                    // Asset paths are prefixed with the playlist folder when it is non-empty; e.g.
                    // folder "sounds" and URI "a.mp3" open "sounds/a.mp3", while an empty folder
                    // opens "a.mp3".
                    if (audioItem.isAsset()) {
                        metadataTask = new AssetMetadataTask(callback);
                        try {
                            String filename = audioItem.uri;
                            String subfolder = playlist != null ? playlist.folder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                filename = subfolder + '/' + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audio566453.this, R.string.unable_to_find_the_track, Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        metadataTask = new RemoteFileInfoTask(callback);
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed on the next main-loop
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen; if writing is now allowed and a
     * request is still pending it continues with the storage step, otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE counts as not phone-capable; a missing TelephonyManager is treated as
     * capable.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isCapable = false;
            }
        }
        return isCapable;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device can take calls; each failure
     * shows its own toast. On success SetRingtoneService receives the item, folder and sound type,
     * and reports back through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean ok = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ok = true;
        }
        if (ok) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = getTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String value = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                value = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                value = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                value = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return value;
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, appends a space and the
     * URI for remote items, uses the URI alone when there is no title, and wraps the result in the
     * listening_to string. Example: title "Intro", artist "Band", album "Live" gives "Intro (Band,
     * Live)".
     */
    private String buildShareText(AudioItem item) {
        String detail = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    detail += title + " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }
                    detail += ')';
                } else {
                    detail = title;
                }
                if (item.isRemote()) {
                    if (detail.length() > 0) {
                        detail += ' ';
                    }
                    detail += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    detail += item.uri;
                }
            }
        }
        String shareText = getString(R.string.listening_to, detail);
        return shareText;
    }

    /**
     * Play sends the local playlist's current index (0 without a playlist); previous and next go
     * to the service when it plays this playlist, otherwise they only move the local current index
     * and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service receives this playlist just before the play action so the index
                    // refers to the same track list.
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
                // new mode in a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets start so
     * onCreateOptionsMenu expands it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }
    }

    /**
     * Collapsing and clearing start together make sure a later menu creation does not replay an
     * old request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        start = false;
    }

    /**
     * The seek bar is looked up on every call because onStop nulls it; when the service is not
     * playing this playlist the controls are reset to idle with "0:00" times and the no_track
     * title, and the method returns early.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed from the service only when the cached view is gone or the
                // title is unset or the no_track placeholder, so an error message set by a
                // broadcast is not overwritten here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormat.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTime(TimeFormat.format(time));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress loop only while the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the code's own setProgress calls come with fromUser
                    // false, so they never feed back into the service.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            setPlayButtonState(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to read "Audio566453_playlist.json" if it is no older than maxAgeMillis;
     * the answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which starts an expansion) or
     * ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent requestIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.action.LOAD", null, this, Audio566453_PlaylistManager.class);
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566453_playlist.json");
        requestIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(requestIntent);
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.action.SAVE", null, this, Audio566453_PlaylistManager.class);
        save.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566453_playlist.json");
        Audio566453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playing is requested and
     * the service is playing this playlist.
     */
    private void setPlayButtonState(boolean state) {
        boolean playing = state && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * mode reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:  {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only by inactive versus accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:{
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * One toast is reused, so rapid mode taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view just skips the update.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is kept even when no view exists, because it is saved in instance state and
     * compared against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops blinking and leaves
     * the text visible.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Adopts the service's current track into a freshly loaded playlist when both hold the same tracks
    private void mergeIntoService(Playlist newPlaylist) {
        // When the service's playlist is not already this one, it must match the new playlist or
        // nothing is handed over; the service's current index is kept if it still points at the
        // service's current item, otherwise the item is searched in the new playlist by item and
        // then by URI. The player state is copied before the new playlist goes to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isSameAs(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, returning
     * whether anything changed; onPostExecute redraws the list only when it did and the task was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (playlist != null && audioCacheService != null) {
                boolean hasWebAccess = NetworkUtils.isCacheAvailable();
                boolean hasWiFi = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistPlaying = isPlayingPlaylist();
                    AudioItem currentTrack = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every item so the cancel in onStop stops the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.isSameTrack(currentTrack);
                            if (audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = audioCacheService.getItem(from);
                                // A record marked cached whose file is not found loses its flag;
                                // when NetworkUtils.isCacheAvailable() is false the file is not
                                // checked and the record counts as missing.
                                if (cacheItem.cached) {
                                    boolean missing = true;
                                    if (hasWebAccess) {
                                        if (audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file = new File(audioCacheService.getPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    missing = false;
                                                }
                                            }
                                        }
                                    }
                                    if (missing) {
                                        audioCacheService.setFlag(from, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasWebAccess) {
                                        if (audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file = new File(audioCacheService.getPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (exists) {
                                        audioCacheService.setFlag(from, true);
                                    } else {
                                        audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when
                                // NetworkUtils.isDownloadAllowed() is true and the item is
                                // downloadable and not a live stream.
                                if (hasWiFi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLiveStream()) {
                                            audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on anything but the track
                                    // now playing from this playlist is turned into STOPPED.
                                    if (!playlistPlaying || !isCurrent) {
                                        audioCacheService.setState(from, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playlistPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(from, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(from, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, since playback state
                    // cannot be read.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (audioCacheService.hasItem(from)) {
                                CacheItem cacheItem = audioCacheService.getItem(from);
                                if (cacheItem.cached) {
                                    boolean missing = true;
                                    if (hasWebAccess) {
                                        if (audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file = new File(audioCacheService.getPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    missing = false;
                                                }
                                            }
                                        }
                                    }
                                    if (missing) {
                                        audioCacheService.setFlag(from, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasWebAccess) {
                                        if (audioCacheService != null) {
                                            String filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file = new File(audioCacheService.getPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (exists) {
                                        audioCacheService.setFlag(from, true);
                                    } else {
                                        audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }
            // The boxed flag is what onPostExecute unboxes.
            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean dirty = ((Boolean)result).booleanValue();
                if (dirty) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the now-playing title with the pause button and a zeroed
                    // time before the track actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonState(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        setPlayButtonState(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        setPlayButtonState(false);
                        startTimeBlink();
                        break;
                    }
                    // Stopped resets the bar and time and blanks the title unless the no_track
                    // placeholder is already showing.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and defaults to 0 when absent.
                    int msecs = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setCurrentTime(TimeFormat.format(msecs));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while the service is stopped and a
                // real title is showing, new text is replaced by an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the field,
     * takes the stored modes, is merged into the service and shown; NOT_LOADED starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service against the
                // old playlist; a service with no playlist also counts.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio566453_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager right after it is
                    // applied.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as the load branch; no save is sent here because the expansion
                // request already asked the manager to save afterwards.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio566453_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshSpinner();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566453.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string is parsed as a PlaylistStatus name; only ERROR_EXPANDING
                    // needs action, since only expansion runs the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
