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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. refreshPlaylistView passes this instance to PlaylistAdapter for both
 * callbacks, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio561149 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultVisible = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when the swatch supplies a color other than -1, and
     * painted onto the inflated controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and refreshPlayerState compares it with the no_track
     * string to decide whether the title needs refreshing from the service.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Almost every use
     * checks it for null first, because clicks, broadcasts and lifecycle calls can arrive before
     * the connection completes.
     */
    private AudioService audioService;
    /**
     * A non-null value means the receiver is registered. onStart creates and registers it only
     * when the field is null, and onStop unregisters it and sets it back to null, so registration
     * never happens twice. The same pattern holds for the two receivers below.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. Several context-menu actions fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. The activity lifecycle runs onCreate before onStart, so the field is
     * ready when onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background pass does not keep touching this activity's
     * fields after it leaves the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created. populateTrackInfoFields fills it, and
     * onSaveInstanceState reads its scroll offset, only while showingTrackInfo is true.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scrollview. It is captured in onSaveInstanceState,
     * reapplied by a posted scrollTo in populateTrackInfoFields, and reset to 0 whenever new
     * content is loaded.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's content. loadTrackInfo fills them,
     * populateTrackInfoFields displays them, and they travel through the saved-state bundle under
     * "TrackInfo*" keys so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and a non-null restored value makes onCreate treat a dialog as open.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live streams whose uri equals this value skip the metadata fetch (see isNewTrackHtml). It is
     * persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe an expandable playlist. In that case the list comes
     * from the playlist manager service, the refresh action is offered, onStop saves the list and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView that runs with both a
     * playlist and a service starts track 0, then clears the flag.
     */
    private boolean needLoadPlaylist;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. Refresh progress requests made while
     * it is null are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu acts on it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is shown, and cleared by its OK button or cancel. A restored true
     * value makes onCreate request the stored playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected replaces it with the service's own instance
     * when the two match, and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with
     * the manager's current playlist.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read. onCreate fills it once from AppUtils.getListIconType, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Context-menu group (1, 2 or 3) waiting on a permission step, or -1. Together with
     * pendingTrackIndex it carries the request across rationale dialogs, the system permission
     * prompt and the write-settings screen. Every exit path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors for the controls, kept until applyControlColors resolves colors from the
     * toolbar theme or a swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * onStart binds only when neither serviceBound nor serviceBinding is set, which prevents a
     * second bind while one is still in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide whether onCreateItemContextMenu adds each entry and whether
     * onContextItemSelected acts on it. onOptionsItemSelected reads showShareAction for the
     * toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: each blinker tick shows or hides the current time according to this
     * value and then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the activity and the service when the binding completes. The UI is refreshed, the
     * two playlists are merged onto one object, and any pending auto-play or initial load is
     * started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service instance. The null checks that follow
            // also cover the case where that reference yields nothing.
            Audio561149.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio561149.this.serviceBound = true;
            // Runs before the playlist reconciliation, so controls show the service's state right
            // away. If the service is on another list they show the "no track" state until a later
            // refresh.
            Audio561149.this.refreshPlayerState();
            if (Audio561149.this.audioService != null && Audio561149.this.isPlayingCurrentPlaylist()
                    && Audio561149.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio561149.this.blinkCurrentTime();
            }
            if (Audio561149.this.playlist != null && Audio561149.this.audioService != null) {
                final Playlist servicePlaylist = Audio561149.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, the activity
                // adopts the service's instance, so index changes made by either side are seen by
                // both. Otherwise the activity's list is handed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio561149.this.playlist.matches(servicePlaylist)) {
                        Audio561149.this.playlist = servicePlaylist;
                        // Resets the service's start index to 0 and turns off its auto-play.
                        Audio561149.this.audioService.startIndex = 0;
                        Audio561149.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio561149.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio561149.this.audioService.setPlaylist(Audio561149.this.playlist);
                    Audio561149.this.audioService.startIndex = 0;
                    Audio561149.this.audioService.setAutoPlay(false);
                }
                // A pending intent auto-play takes priority over the initial-load play. Both flags
                // are cleared, so refreshPlaylistView will not start a second track.
                if (Audio561149.this.autoPlayTrackIndex >= 0) {
                    Audio561149.this.playTrackAt(Audio561149.this.autoPlayTrackIndex);
                    Audio561149.this.autoPlayTrackIndex = -1;
                    Audio561149.this.needLoadPlaylist = false;
                }
                else if (Audio561149.this.needLoadPlaylist) {
                    Audio561149.this.playTrackAt(0);
                    Audio561149.this.needLoadPlaylist = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // available.
            Audio561149.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy or
            // the next connection replaces it.
            Audio561149.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it keeps the service, selects "audio_cache.dat"
     * as the current file and merges in "Audio561149_cache.dat". On disconnect it clears
     * cacheBound and cacheHelper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio561149.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio561149.this.cacheBound = true;
            Audio561149.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio561149.this.audioCacheService.loadAndMerge("Audio561149_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio561149.this.cacheBound = false;
            Audio561149.this.cacheHelper = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // A true phase makes the time VISIBLE (0) and a false phase makes it INVISIBLE (4).
        // INVISIBLE keeps the view's space in the layout, so the controls do not shift while it
        // blinks.
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTime, so it can still be missing when
            // the blinker first fires.
            if (Audio561149.this.currentTimeView == null) {
                return;
            }
            if (Audio561149.this.titleBlinkOn) {
                Audio561149.this.currentTimeView.setVisibility(0);
            }
            else {
                Audio561149.this.currentTimeView.setVisibility(4);
            }
            Audio561149.this.titleBlinkOn = !Audio561149.this.titleBlinkOn;
        }
    });

    /**
     * Moves the seek bar and time once a second during playback. It reposts itself only while the
     * service reports isPlaying, so it stops on its own after a pause or stop. refreshPlayerState
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop nulls seekBar, so a run already posted before the screen stopped returns here
            // without touching the service.
            if (Audio561149.this.audioService == null || Audio561149.this.seekBar == null) {
                return;
            }
            final int position = Audio561149.this.audioService.getPosition();
            // A position of -1 means the service has no position, and the time text falls back to
            // "0:00".
            if (position != -1) {
                Audio561149.this.seekBar.setProgress(position);
                Audio561149.this.setCurrentTime(TimeFormat.format(position));
            }
            else {
                Audio561149.this.seekBar.setProgress(position);
                Audio561149.this.setCurrentTime("0:00");
            }
            if (Audio561149.this.audioService.isPlaying()) {
                Audio561149.this.seekBar.postDelayed(Audio561149.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parent key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio561149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the music_controls stub, the recycler, the seek bar and the
        // control buttons looked up later. The recycler is used without a null check.
        setContentView(R.layout.audio_main);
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

    /**
     * Sets up views, restores saved dialog and refresh state, and then gets a playlist in one of
     * three ways: it builds one synchronously from resources, asks the playlist manager to load
     * the stored one, or waits for a load or expansion the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio561149_activity_title);
        // The controls bar is a ViewStub replaced by the music_controls layout. Passing -1
        // (View.NO_ID) as the inflated id lets the inflated root keep the id its layout gives it.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden with GONE (8).
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Play and pause are cached in fields because setPlayingControls toggles them. The other
        // buttons only need this activity as their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the list view
        // itself, so notifyDataSetChanged calls avoid a full relayout of the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The value is read once per instance. -1 is the field's unset marker.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getListIconType(this);
        }
        boolean showingDialog;
        // Restores what onSaveInstanceState wrote. A restored pending info item counts as an open
        // dialog, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingDialog = true;
            } else {
                showingDialog = false;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title before the service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }
        final Intent intent = this.getIntent();
        // Only on a fresh start, so recreation after rotation does not replay the intent's
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needLoadPlaylist = false;
        // If the manager is idle, decide how to get the list. For an expandable playlist, ask the
        // manager to load the stored JSON, passing a maximum age of one day
        // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or 0 when an info dialog was open before
        // recreation. The answer arrives as a broadcast once onStart registers the receiver.
        if (!Audio561149_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio561149_track_types, R.array.Audio561149_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistFromStorage(this.showingTrackInfo || showingDialog ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // For a plain playlist, build it synchronously from the four track arrays, using
                // the stored shuffle and repeat modes and this class name as owner, and show it at
                // once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio561149/playlist_997695_495624_561149";
                final Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio561149_track_files, R.array.Audio561149_track_titles, R.array.Audio561149_track_descriptions, R.array.Audio561149_track_types);
                expander.createMode = Playlist.CreateMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so the list will come from its broadcast. On a fresh
            // start the expandable flag is computed here. After recreation the restored value
            // stands. If an expansion is running, refresh progress is shown.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio561149_track_types, R.array.Audio561149_track_files);
            }
            if (Audio561149_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name, and the rotation is read from its default display.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyControlColors to take colors from the toolbar theme.
        this.applyControlColors(-1);
    }

    /**
     * Resolves the active and inactive colors and tints every control. A color of -1 means "use
     * the toolbar theme's text color", and if that theme attribute is missing, activeColor keeps
     * its previous value. Shuffle and repeat start with the inactive color here. updateShuffleIcon
     * and updateRepeatIcon recolor them by mode.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = color;
        }
        // The inactive color defaults to the active one and is replaced only when the toolbar
        // theme can derive a dimmer variant from it.
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int controlsBackgroundColor, final int primaryColor) {
        // -1 means no swatch color. The background is left alone, but control colors are still
        // re-applied with primaryColor.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyControlColors(primaryColor);
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three broadcast receivers. The receiver fields
     * double as registration markers, so repeated onStart calls without an onStop in between
     * register nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action carries PLAYER_TYPE 0. Flag 1 is Context.BIND_AUTO_CREATE, so the
        // service is created if it is not running. The result arrives in audioServiceConnection.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // Service state, position, now-playing text, track and error broadcasts.
        // LocalBroadcastManager delivers them only inside this process.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService, which startSetRingtone starts.
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        // Load, save, expand and error results from the playlist manager. PlaylistManagerReceiver
        // turns them into playlist updates.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs even before the connection completes. With no service yet, it shows the "no track"
        // state.
        this.refreshPlayerState();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED manager status triggers a new
     * expansion, and a SAVED status reloads the stored JSON with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio561149_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromStorage(DateUtils.DAY_IN_MILLIS);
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
     * Writes the scroll position and playback state to preferences while the activity is still in
     * the foreground lifecycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Tear-down order matters. The playlist is saved first, unless the manager is already saving
     * or expanding. Then the cache pass is cancelled, the service unbound and every receiver
     * unregistered, so no callback reaches views this screen no longer shows.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio561149_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped. refreshPlayerState re-finds the seek
        // bar, and a null title view forces it to refresh the title on the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled before super.onDestroy, so its callback does not post dialog
        // work for a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained for a configuration change. onPause resets
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track arrays. An
     * empty shell with path, modes and owner class is parked in the manager's static slot, the
     * resource ids travel as extras, and the manager saves to "Audio561149_playlist.json"
     * afterwards. The result returns as PLAYLIST_EXPANDED, which also stops the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio561149_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio561149/playlist_997695_495624_561149";
        playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio561149_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561149_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561149_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561149_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561149_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561149_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and runs any pending
     * auto-play. The adapter is created once, with this activity as its item-click and
     * context-menu listener. Later calls only swap in the new playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio561149));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity-private file that saveListPosition writes "listIndex"
        // into.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a list and a service. It starts only if the service is stopped, or
        // paused on a different list. For example, if track 3 of this list is paused and the
        // intent asks for track 5, sameList is true and the service is paused, so nothing restarts
        // and the request is simply dropped.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending initial load there is nothing more to do, and the flag is left
                // as it is.
                if (!this.needLoadPlaylist) {
                    return;
                }
                final boolean sameList2 = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList2)) {
                    this.playTrackAt(0);
                }
            }
            // Reached after either branch ran, so a pending auto-play or initial load is started
            // at most once.
            this.needLoadPlaylist = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // RecyclerView reports -1 (NO_POSITION) for a row that no longer has an adapter position,
        // and such taps are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is set before the adapter lookup, so rows redraw with the new current
     * track. Nothing is sent if the adapter has no item at position.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The recycler is used without a null check, so this must not run before onCreate has set
        // it up.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            // The service receives this list on every play, so a tapped row plays from this
            // screen's list even if the service held another.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // Starting the service in addition to binding keeps it running after this activity
            // unbinds in onStop. The track index travels as an extra on the service's own play
            // action.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlayerState fetch the
            // now-playing text instead of keeping the old title.
            this.titleView = null;
            // If the connection is not up, the same play intent is used to bind.
            // onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.refreshPlayerState();
            }
        }
    }

    /**
     * A named private preferences file (mode 0 is MODE_PRIVATE) holding REPEAT_MODE and
     * PLAYLIST_MODE. It is separate from the per-activity file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and
     * preferences. commit writes synchronously, so the next getRepeatMode sees the new value. A
     * null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            this.showToast(str);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the icon and
     * persists the choice. Switching to SHUFFLE reorders the local list immediately.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shuffle = true;
            // A service list that matches the local one is not shuffled again. After
            // onServiceConnected adopts the service's instance, both fields point to the one
            // object the block above already shuffled.
            if (shuffleMode != Playlist.ShuffleMode.SHUFFLE || (this.playlist != null && servicePlaylist.matches(this.playlist))) {
                shuffle = false;
            }
            if (shuffle) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            this.showToast(str);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The fallback chain (playlist, then service,
     * then OFF) is reached only if the preferences object is null, because Enum.valueOf never
     * returns null. An unrecognized stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL. The fallbacks apply
     * only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * Stores the first completely visible row together with the playlist's player state and
     * current index. When no row is completely visible, for example on an empty list, the position
     * is saved as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position;
            final int firstVisiblePosition = position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item is
     * kept only when needRefreshAction is set, and a progress request deferred before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked submenu entries always reflect stored
     * preferences. For example, a stored ALL_TRACKS checks repeat_mode_all, and any value other
     * than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatSubmenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatSubmenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatSubmenuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(repeatSubmenuId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Repeat items act only when a playlist exists. Anything not marked
     * handled falls through to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (menuItem.getItemId()) {
                        case R.id.repeat_mode_single: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                        case R.id.repeat_mode_all: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                    }
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                switch (menuItem.getItemId()) {
                    case R.id.shuffle_mode_on: {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    }
                }
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Builds the share text. If the service has a track, it uses the listening_to string
            // with the now-playing text, unless that text is empty or equals no_track, and appends
            // a space and the uri for remote items. Otherwise it describes the local current item.
            // If the result is still empty, it shares listening_to with the app name.
            case R.id.share: {
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        str = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str += " ";
                        }
                        str += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = this.describeTrack(this.playlist.getCurrentItem());
                }
                String text = str;
                if (str.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service holds a list that matches this screen's list. Controls and
     * broadcast handling are gated on it, so playback from another list does not drive this
     * screen's UI.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The row position is stored as each entry's item id and the action as its group id: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back. An invalid index adds no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone only makes sense on a device with telephony, so that entry is skipped
        // otherwise.
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.contextShareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the row index taken from the item id. Groups 11 to 19 are
     * handled in the nested switch, unknown groups go to the base class, and every other path
     * reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    // Stops playback, but only when the row is the current track of the list the
                    // service is playing.
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    // Pauses under the same condition as the stop case above.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    case 15: {
                        this.playTrackAt(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 14: {
                        this.playTrackAt(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Cancels a download, and only when the cache service is bound.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Downloads a downloadable, non-live item, either directly through the bound
                    // cache service or by starting AudioCacheService with a DOWNLOAD intent that
                    // has auto-play off.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(itemId);
                            if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item2.uri);
                                    break;
                                }
                                final Intent cacheIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Downloads a track and plays it afterwards. A PendingIntent is built that
                    // will start AudioService on this index with the playlist id, the manager
                    // action prefix, the title and a nested PendingIntent that reloads
                    // "Audio561149_playlist.json", so the service can restore the list by itself.
                    // Each PendingIntent gets its own RequestCodes.next() value, so the platform
                    // does not merge the two into one.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item3 = this.playlist.getItem(itemId);
                            if (item3 != null && item3.isDownloadable() && !item3.source.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = item3.title;
                                final Intent playerIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                                playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", itemId);
                                playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", playlist.id);
                                }
                                playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio561149_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio561149_PlaylistManager.createLoadIntent(this, "Audio561149_playlist.json");
                                playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playerIntent, 0);
                                if (service != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(item3.uri, false, true, service);
                                    }
                                    else {
                                        final Intent cacheIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item3.uri);
                                        cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", service);
                                        this.startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Deletes a cached copy, either through the bound cache service or by starting
                    // it with a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item4 = this.playlist.getItem(itemId);
                            if (item4 != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(item4.uri);
                                    break;
                                }
                                final Intent cacheIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item4.uri);
                                this.startService(cacheIntent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Resets a track's progress. For the track the service is on now, it also
                    // seeks to 0. The stored cache progress is reset whenever the cache service is
                    // bound, and the rows are redrawn only when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean refresh = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                }
                                refresh = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                break;
            }
            // Remembers the item and shows progress dialog 3. onPrepareDialog then starts the
            // metadata fetch for pendingTrackItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item7 = this.playlist.getItem(itemId);
                    if (item7 != null) {
                        item7.source.isLiveStream();
                        this.pendingTrackItem = item7;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 4: {
                if (this.contextShareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item8 = this.playlist.getItem(itemId);
                        if (item8 != null) {
                            final String describeTrack = this.describeTrack(item8);
                            String text = describeTrack;
                            if (describeTrack.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Alarm (3), notification (2) and ringtone (1) follow the same path. Once system
            // settings are writable, the storage-permission step runs. Otherwise the
            // write-settings rationale comes first, and onActivityResult resumes from there.
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(3, itemId);
                        break;
                    }
                    this.ensureSettingsPermission(3, itemId);
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(2, itemId);
                        break;
                    }
                    this.ensureSettingsPermission(2, itemId);
                    break;
                }
                break;
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureWritePermission(1, itemId);
                        break;
                    }
                    this.ensureSettingsPermission(1, itemId);
                    break;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Records the pending request and then either asks for storage permission or, if it is already
     * granted, starts the ringtone service. Group numbers map to ringtone types as 1 to 1, 2 to 2
     * and 3 to 4. For example, an alarm request for row 7 ends in startSetRingtone(7, 4).
     */
    private void ensureWritePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // 0 is PERMISSION_GRANTED, so any other result means storage permission is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio561149.this.pendingPermissionType = -1;
                                Audio561149.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Audio561149.this.pendingPermissionType = -1;
                                Audio561149.this.pendingTrackIndex = -1;
                                break;
                            }
                            // -1 is BUTTON_POSITIVE. The group number is used as the request code,
                            // so onRequestPermissionsResult can tell which action to finish.
                            // Negative (-2) or any other button drops the request.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio561149.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio561149.this.pendingPermissionType);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio561149.this.pendingPermissionType = -1;
                        Audio561149.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt is shown directly, again with the
                // group number as the request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        }
        else {
            switch (pendingPermissionType) {
                case 1: {
                    this.startSetRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal with back or a tap outside the dialog.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed by ensureWritePermission. A grant
     * needs a non-empty result whose first entry is 0 (PERMISSION_GRANTED), since an interrupted
     * request returns an empty array. The pending state is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need to modify system settings first. OK opens the system write-settings screen
     * for this package with request code 50. The pending group and index stay set while that
     * screen is open, so onActivityResult can continue.
     */
    private void ensureSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio561149.this.pendingPermissionType = -1;
                        Audio561149.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Audio561149.this.pendingPermissionType = -1;
                        Audio561149.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        Audio561149.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio561149.this.pendingPermissionType = -1;
                Audio561149.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, and
        // Settings.System.canWrite exists only from API 23 on.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Metadata listeners call this when a fetch completes. The task and pending item are cleared
     * immediately, and the UI work is posted to the handler so it runs on the UI thread. For a
     * stream with a song title, the title becomes the item title, two line separators and the
     * song, for example "Radio" + "\n\n" + "Tune" on a "\n" platform.
     */
    void loadTrackInfo(final AudioItem pendingTrackItem, final ShoutcastMetadata shoutcastMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the progress dialog is rebuilt and
                    // onPrepareDialog starts a new fetch next time.
                    Audio561149.this.removeDialog(3);
                    if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
                        Audio561149.this.trackInfoTitle = pendingTrackItem.title;
                        Audio561149.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastMetadata.getSongTitle().length() > 0) {
                            Audio561149.this.trackInfoTitle = pendingTrackItem.title + lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle();
                        }
                        else {
                            Audio561149.this.trackInfoTitle = pendingTrackItem.title;
                        }
                        // Stream statistics are joined with line separators: status, current and
                        // unique listeners, peak, max and bitrate, each formatted through a string
                        // resource.
                        Audio561149.this.trackInfoShoutcast = Audio561149.this.getString((shoutcastMetadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio561149.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners }) + lineSeparator + Audio561149.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastMetadata.peakListeners }) + lineSeparator + Audio561149.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastMetadata.maxListeners }) + lineSeparator + Audio561149.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastMetadata.bitrate });
                    }
                    Audio561149.this.trackInfoArtist = "";
                    Audio561149.this.trackInfoAlbum = "";
                    Audio561149.this.trackInfoYear = "";
                    Audio561149.this.trackInfoDescription = pendingTrackItem.description;
                    Audio561149.this.trackInfoScrollY = 0;
                    Audio561149.this.showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    Audio561149.this.showDialog(2);
                    Audio561149.this.isNewTrackHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewTrackHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /** Forgets the finished track-info request. */
    void clearTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void populateTrackInfoFields() {
        // Each section's heading, divider and text are shown (0) only when its value is non-empty
        // and hidden with GONE (8) otherwise, so empty fields leave no blank sections.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                }
                else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(0);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(0);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(8);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(0);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(0);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(8);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(0);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(0);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(8);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(0);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(0);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(8);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(0);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(0);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(0);
                    // The scroll is posted so it runs after layout. Before layout the content has
                    // no height, and the scroll would be clamped to the top.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio561149.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                }
            }
        }
    }

    /** The next info dialog opens at its top. */
    void refreshTrackInfoControls() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the "getting info" progress dialog.
     * Android caches a created dialog until removeDialog, so each is built once and refilled by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final int trackInfoDialogTitle = R.string.track_info_dialog_title;
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView, because populateTrackInfoFields and
                // onSaveInstanceState work on it directly.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(trackInfoDialogTitle).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio561149.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio561149.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio561149.this.trackInfoTask != null) {
                            Audio561149.this.trackInfoTask.cancel(true);
                            Audio561149.this.trackInfoTask = null;
                            Audio561149.this.pendingTrackItem = null;
                            Audio561149.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Runs on every showDialog. Dialog 2 is refilled from the trackInfo fields. Dialog 3 starts
     * the fetch that matches the pending item: live stream, asset or other file.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.populateTrackInfoFields();
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream whose uri matches lastBadHtml is not fetched and shows its info
                // with empty metadata.
                if (item.source.isLiveStream()) {
                    if (this.isNewTrackHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final ShoutcastMetadata metadata) {
                                Audio561149.this.loadTrackInfo(item, metadata);
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(shoutcastListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.loadTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoCallback fileListener = new Audio561149TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder "tones" and uri "bell.mp3" give "tones/bell.mp3", and an
                        // empty or missing folder leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio561149TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final RemoteFileInfoTask streamMetadataTask = new RemoteFileInfoTask(fileListener);
                this.trackInfoTask = streamMetadataTask;
                streamMetadataTask.execute(new String[] { item.uri });
                return;
            }
            // Nothing to fetch. The removal is posted so it runs after the current showDialog call
            // has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio561149.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by ensureSettingsPermission. If settings are now
     * writable and a request is still pending, it continues to the storage step. Otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureWritePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "phone" is the telephony service. A missing manager is treated as having telephony, and
     * phone type 0 (PHONE_TYPE_NONE) marks a device without a radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * ringtoneType: 1 ringtone, 2 notification, 4 alarm. getTypeLabel throws for any
     * other value. The function requires mounted external storage, a valid index, and a non-live
     * item.
     */
    private void startSetRingtone(final int index, final int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED. The ringtone service needs writable external
        // storage.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(ringtoneType) }), 1).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type. Its
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(ringtoneType) }), 1).show();
        }
    }

    /**
     * Label used in the "unable to set" toasts. Values other than 1, 2 and 4 throw.
     */
    private String getTypeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Builds a one-line description wrapped in the listening_to string. Non-empty artist, album
     * and year are added in that order inside parentheses, separated by commas. For example, title
     * "Bell" with artist "Ann" and album "Live" gives "Bell (Ann, Live)". Remote items get a space
     * and their uri appended, and an item without a title is described by its uri alone.
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String str = title + " (";
                    if (hasArtist) {
                        final String str2 = str + artist;
                        str = hasAlbum ? str2 + ", " + album : str2;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        str = str + year;
                    }
                    title = str + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Dispatches the control buttons by view id. Play sends the service the local list and its
     * current index, or 0 when there is no list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this list, the service moves the track. Otherwise only the
            // local current index moves and the rows are redrawn, so the highlight changes without
            // starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, then back to OFF. Each change shows a short toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The parked request is cleared too, so a later menu build does not start progress again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service. The seek bar is re-found each call, and the method
     * returns early if the layout lacks one. With no service or another list playing, everything
     * resets to the "no track" state.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        final boolean playingCurrentPlaylist = this.isPlayingCurrentPlaylist();
        if (this.audioService == null || !playingCurrentPlaylist) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayingControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.startTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (!this.audioService.hasTrack()) {
            this.seekBar.setProgress(0);
        }
        else {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is fetched from the service only when the cached title view is gone or the
            // title is empty or "no track". Status or error text set by broadcasts is therefore
            // not overwritten on every refresh.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            // -1 from the service means no position or duration is known, and the text shows
            // "0:00".
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormat.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormat.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            // Starts the once-a-second progress updater during playback. The updater stops posting
            // itself when playback stops.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean input) {
                // Only user drags (input) seek, and only when the service is playing this list.
                if (input && Audio561149.this.audioService != null) {
                    if (Audio561149.this.isPlayingCurrentPlaylist()) {
                        Audio561149.this.audioService.seekTo(progress);
                    }
                    // The time label follows the drag even when no seek is sent.
                    Audio561149.this.setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.setPlayingControls(this.audioService.isPlaying());
    }

    /**
     * Asks the manager to load the stored JSON with the given maximum age. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFromStorage(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.action.LOAD", null, this, Audio561149_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561149_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.action.SAVE", null, this, Audio561149_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561149_playlist.json");
        // The list goes into the manager's static slot before the service starts, because the SAVE
        // action carries only the file name.
        Audio561149_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Pause is visible only while the service plays this screen's list, and play is visible in
     * every other case. 0 is VISIBLE and 8 is GONE.
     */
    private void setPlayingControls(final boolean isPlaying) {
        final boolean isRunningCurrentPlaylist = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isRunningCurrentPlaylist) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isRunningCurrentPlaylist) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it with the active color. Every other
            // mode sets the plain shuffle drawable in the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable, and ONE_TRACK and ALL_TRACKS are both tinted
            // active. OFF and any other value show the plain drawable in the inactive color.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Redraws both mode indicators from the stored preferences.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            // Created once with LENGTH_SHORT (0). Later calls only swap the text.
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * The time and title views are looked up lazily and cached. A missing view makes the setter do
     * nothing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String statusText) {
        // The text is stored before the view lookup, so it can be saved and restored even if the
        // title view is absent.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible. Playing, preparing and stopped states
     * use this.
     */
    private void startTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Starts the blinker, which toggles the current time while playback is paused.
     */
    private void blinkCurrentTime() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private static boolean isCachedFileAvailable(final Audio561149 activity, final String fileName) {
        // Requires a bound cache service and a non-empty file name, then checks that the file
        // exists at the path the service reports.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing selected
    private static void syncServicePlaylist(final Audio561149 activity, final Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds a different object that does not match the new list, the
                // service is left alone, since it is playing something else. When the lists match,
                // the current track is found again in the new list.
                if (!servicePlaylist.isSameAs(activity.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing. Otherwise the new list is searched for that item, then
                    // for its uri. For example, if the service's index is 4 but expansion moved
                    // the playing track to 2, indexOf finds 2 and the new list is set to index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        final AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                playlist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with current
     * playback. It returns a Boolean telling whether any record changed. The activity field must
     * be set before execute. Loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio561149 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Rows are redrawn on the UI thread only for a completed, uncancelled pass that
            // changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean dirty = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkUtils.isCacheAvailable();
                final boolean connected = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean sameList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used, so no row counts
                    // as current.
                    final AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when storage is
                                // unavailable or its file is gone. A DOWNLOADED record without the
                                // flag regains it if the file exists, and otherwise falls back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFileAvailable(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items start downloading once
                                // downloads are allowed. PLAYING or STREAMING records for rows
                                // that are not playing now are marked STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state the record is left
                            // alone, and the continue also skips marking the pass as dirty.
                            if (sameList && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks run. Records whose files are
                    // present and flagged are skipped without marking the pass dirty.
                    final int count = this.activity.playlist.size();
                    dirty = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFileAvailable(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Overrides without calling super, so the base activity's handling of this hint does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored unless the service
     * plays this screen's list, and after a state change the rows are redrawn so the playing row
     * is highlighted.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio561149.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    default: {
                        break;
                    }
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero.
                    case Preparing: {
                        if (Audio561149.this.audioService != null) {
                            Audio561149.this.setTrackTitle(Audio561149.this.audioService.getNowPlayingText());
                        }
                        Audio561149.this.setPlayingControls(true);
                        Audio561149.this.startTitleBlink();
                        if (Audio561149.this.seekBar != null) {
                            Audio561149.this.seekBar.setProgress(0);
                        }
                        Audio561149.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and time, shows play and blanks the title unless it
                    // already reads "no track".
                    case Stopped: {
                        if (Audio561149.this.seekBar == null) {
                            Audio561149.this.seekBar = (SeekBar)Audio561149.this.findViewById(R.id.seekbar);
                        }
                        if (Audio561149.this.seekBar != null) {
                            Audio561149.this.seekBar.setProgress(0);
                        }
                        Audio561149.this.setCurrentTime("0:00");
                        Audio561149.this.setPlayingControls(false);
                        Audio561149.this.startTitleBlink();
                        if (Audio561149.this.statusText != null && !Audio561149.this.statusText.equals(Audio561149.this.getString(R.string.no_track))) {
                            Audio561149.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the progress updater.
                    case Playing: {
                        Audio561149.this.refreshPlayerState();
                        Audio561149.this.setPlayingControls(true);
                        Audio561149.this.startTitleBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        Audio561149.this.setPlayingControls(false);
                        Audio561149.this.blinkCurrentTime();
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio561149.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio561149.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    Audio561149.this.seekBar.setProgress(intExtra);
                    Audio561149.this.setCurrentTime(TimeFormat.format(intExtra));
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped and the title shows something other than "no track" is
                // blanked, matching the Stopped handling above.
                String stringExtra = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio561149.this.getString(R.string.no_track);
                }
                else if (Audio561149.this.audioService != null && Audio561149.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio561149.this.statusText != null && !Audio561149.this.statusText.equals(Audio561149.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio561149.this.setTrackTitle(stringExtra);
            }
            else if (!"com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio561149.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies playlist manager results to this screen. Loaded and expanded lists replace the local
     * playlist, get the stored shuffle and repeat modes and are synced to the service. NOT_LOADED
     * falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the local list is replaced: the service is updated afterwards
                // only if it is bound and has no list, or its list matches the old local one.
                if (Audio561149.this.audioService == null || Audio561149.this.audioService.getPlaylist() != null && !Audio561149.this.audioService.getPlaylist().matches(Audio561149.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio561149.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio561149.this.getShuffleMode();
                final Playlist currentPlaylist = Audio561149_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio561149.this.playlist = currentPlaylist;
                    Audio561149.this.playlist.repeatMode = repeatMode;
                    Audio561149.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio561149.this, Audio561149.this.playlist);
                    Audio561149.this.refreshPlaylistView();
                    Audio561149.this.updateModeIcons();
                    // The loaded list is saved back through the manager after the modes are
                    // applied.
                    Audio561149.this.savePlaylist();
                    if (updateService) {
                        Audio561149.this.audioService.setPlaylist(Audio561149.this.playlist);
                        Audio561149.this.audioService.startIndex = 0;
                    }
                    Audio561149.this.refreshPlayerState();
                    if (Audio561149.this.audioService != null && Audio561149.this.isPlayingCurrentPlaylist() && Audio561149.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio561149.this.blinkCurrentTime();
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio561149.this.expandPlaylist();
            }
            else if ("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                // Same decision as for a loaded list. The manager already saves after expanding,
                // so no save is requested here.
                if (Audio561149.this.audioService == null || Audio561149.this.audioService.getPlaylist() != null && !Audio561149.this.audioService.getPlaylist().matches(Audio561149.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio561149.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio561149.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio561149_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio561149.this.playlist = currentPlaylist2;
                    Audio561149.this.playlist.repeatMode = repeatMode2;
                    Audio561149.this.playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(Audio561149.this, Audio561149.this.playlist);
                    Audio561149.this.refreshPlaylistView();
                    Audio561149.this.updateModeIcons();
                    if (updateService) {
                        Audio561149.this.audioService.setPlaylist(Audio561149.this.playlist);
                        Audio561149.this.audioService.startIndex = 0;
                    }
                }
                // Progress stops on every EXPANDED broadcast, even when the manager has no current
                // playlist.
                Audio561149.this.stopRefreshAnimation();
            }
            else if (!"com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fentera.ringtonesmobilelegendnew.Audio561149.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            default: {
                                break;
                            }
                            case ERROR_LOADING: {
                                break;
                            }
                            // Only a failed expansion needs the refresh progress stopped. Load and
                            // save errors change nothing here.
                            case ERROR_EXPANDING: {
                                Audio561149.this.stopRefreshAnimation();
                                break;
                            }
                            case ERROR_SAVING: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action);
        }
    }
}
