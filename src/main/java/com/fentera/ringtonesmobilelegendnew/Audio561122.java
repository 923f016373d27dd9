/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and handles per-track context actions such as setting a ringtone, notification or
 * alarm sound, sharing, track info and cache downloads. onCreate either builds the list
 * synchronously from four resource arrays or, when those arrays need expanding, asks
 * Audio561122_PlaylistManager to load or expand it. In that case PlaylistManagerReceiver takes the
 * result from the manager's static last playlist, reapplies the persisted shuffle and repeat modes
 * and syncs it into the service. onStart binds the service and registers three local-broadcast
 * receivers, and onStop undoes both, so broadcasts are received only between those two calls. The
 * playlist and audioService fields are shared by every path, and a pending autoplay request is
 * consumed by whichever of refreshPlaylistAdapter or onServiceConnected first sees both.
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
 * Implements the button, row-click and row context-menu callbacks itself, so the adapter and every
 * transport control report to this one instance. Lifecycle callbacks, local broadcasts and
 * service-connection callbacks run on the main thread, while CacheSyncTask.doInBackground reads
 * the same fields from a worker thread.
 */
public class Audio561122 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static default for the ringtone, notification, alarm and share flags and for showing the
     * share action. Because it is true, each of those menu entries is offered unless a flag is
     * changed.
     */
    private static boolean defaultEnabled = true;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getListIconType, and the value is
     * later passed to AppUtils.getAppName when a share message falls back to the app name.
     */
    int themeIndex = -1;
    /**
     * A single checker is shared by all instances; isParentReachable asks it whether a parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource rather than from code.
        return this.getResources().getStringArray(com.fentera.ringtonesmobilelegendnew.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio561122_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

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

    /**
     * Empty and not calling super, so nothing the base class does in onUserLeaveHint runs for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must supply the RecyclerView with id recycler and the music_controls ViewStub
        // that onCreate inflates.
        setContentView(com.fentera.ringtonesmobilelegendnew.R.layout.audio_main);
    }

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. The null checks in onStart rely on that pairing to register each receiver once per
     * start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Obtained in onServiceConnected through the binder's serviceRef. It is null until the first
     * connection and is cleared in onDestroy, so each use in this class checks it first.
     */
    private AudioService audioService;

    /**
     * serviceBound and bindingRequested together keep onStart from issuing a second bindService
     * while a bind is pending or active. onStop resets both after unbinding.
     */
    private boolean serviceBound;

    private boolean bindingRequested;

    /**
     * Filled by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with intents, and the cancel and reset actions skip their cache
     * step.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingTask;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;

    /**
     * The list the adapter shows. It can be replaced by the service's own instance when the two
     * match in onServiceConnected, or by the manager's last playlist when a load or expansion
     * broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Drives the on/off toggling of the current-time label while playback is paused.
     */
    private Blinker blinker;

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    private int primaryColor = 0xdfffffff;  // semi transparent

    /**
     * Tint for inactive indicators such as shuffle off and repeat off. applyToolbarColors
     * recomputes it from the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Background of the inflated music controls, taken from the toolbar palette in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    private SeekBar seekBar;

    private TextView timeTotalView;

    private TextView timeCurrentView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the service's text
     * may overwrite it.
     */
    private String statusText;

    /**
     * True when the resource arrays need the playlist manager to expand them. It gates saving in
     * onStop, reloading in onRestart and the refresh menu action.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu exists, or when the refresh item is removed. In that state
     * startRefreshSpinner only records startProgressWhenReady, so onCreateOptionsMenu can start
     * the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * A context-menu entry's group id picks the action in onContextItemSelected, while its item id
     * carries the track index. onCreateItemContextMenu adds the track-info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_START_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_AUTOSTART_PLAYBACK = 14;
    private static final int CONTEXT_MENU_GROUP_ID_START_PLAYBACK = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET_PLAYBACK = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * These request codes tag which sound type a pending permission flow will set. 50 marks the
     * write-settings screen result in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog. populateTrackInfoFields and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is saved on recreation and reapplied after the
     * description has been laid out.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are what the info dialog displays. They survive recreation through
     * onSaveInstanceState and are rewritten by showTrackInfoDialog for each new request.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means the wait dialog's fetch is outstanding.
     * It is saved under GettingTrackInfo, and onCreate treats its presence as the info dialog
     * still being shown.
     */
    AudioItem pendingAudioItem;

    /**
     * The running metadata task. It is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * A URL equal to this value makes isNewTrackUrl return false, so onPrepareDialog shows empty
     * metadata for that live stream instead of fetching it. volatile makes a write from any thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open. Its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * permissionRequestCode and permissionRequestArg carry the pending sound-setting request (type
     * and track index) across the rationale dialog, the system permission prompt and the
     * write-settings screen. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * When true, track 0 starts once both the playlist and the service are available. onCreate
     * clears it.
     */
    private boolean startFromBeginning;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first has both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int permissionRequestArg = -1;

    /**
     * A single Toast is reused, so quick successive messages replace the text instead of queueing.
     */
    private Toast toast = null;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean showShareAction = defaultEnabled;

    /**
     * Visibility to apply on the next blinker tick; it is flipped after each tick.
     */
    private boolean blinkState;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * A swatchColor of -1 means there is no palette colour. The primary tint then comes from the
     * toolbar theme's text colour, and if that theme attribute resolves to 0 the previous
     * primaryColor is kept. Example: swatch -1 with no toolbar theme leaves primaryColor at its
     * initial value and secondaryColor equal to it.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        // The secondary tint defaults to the primary one and only differs when a toolbar theme
        // provides an inactive variant.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        // set some colors
        ImageView iv = (ImageView) findViewById(R.id.play);
        // Each lookup is null-checked because these controls come from a stub layout that may not
        // be present.
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to primaryColor when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int dark) {
        // -1 means the palette produced no primary colour, so the controls keep their current
        // background.
        if (primary != -1) {
            toolbarSwatchColor = primary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The dark swatch becomes the foreground tint. A value of -1 makes applyToolbarColors fall
        // back to the theme colour.
        applyToolbarColors(dark);
    }

    private static String getAnalyticsEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts keep service and manager messages inside this app. This one instance
        // registers and unregisters all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Each tick flips the current-time label between visible and invisible. resetTitleBlink
        // stops the blinker and forces the label visible again.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkState) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });

        setToolbarTitle(R.string.Audio561122_activity_title);
        // Until it is inflated with the music_controls layout, the stub itself carries the
        // music_controls id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.fentera.ringtonesmobilelegendnew.R.layout.music_controls);
            // -1 is View.NO_ID. The inflated root therefore keeps the id its own layout declares,
            // and later R.id.music_controls lookups find that id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields. setPlayPauseVisible also fills them lazily if they are
        // not found here.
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

        // Each transport control routes to onClick, which switches on the view id.
        ImageButton iv = (ImageButton) findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not change with adapter content, so item
        // updates need not relayout the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getListIconType(this);
        }

        // This local shadows the field. It is true when either the info dialog was open or a fetch
        // was pending, and it only decides the playlist max age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Saved values are restored only on recreation; a fresh launch keeps the field
            // defaults.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                // show progress dialog instead
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is put back immediately, before any service connection exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three restore the spinner and refresh-item state, so the menu rebuilt after
            // rotation matches the one before it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh launch, so rotating the screen does not request
        // autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // false means the manager is idle, so this screen starts the load or builds the list
        // itself. Otherwise the manager's pending broadcast will deliver the playlist.
        if (Audio561122_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // either playlist not yet loaded or it was never loaded...
            // if playlist needs expanding, i.e. one array element may contain more than one track,
            // wait for Audio561122_PlaylistManager to load and expand it
            // if not, just add the tracks to playlist now
            playlistExpandable = Playlist.isExpandable(this,
                    com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_types,
                    com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_files);
            // An expandable list needs the manager service. Its result arrives later as a
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
            if (playlistExpandable == true) {
                // let menu know we can refresh the playlist
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours as milliseconds
                // The window of 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int before widening
                // to long. It becomes 0 when the info dialog or its fetch was active before
                // recreation, so that load request carries a zero max age.
                if (this.showingTrackInfo == true || showingTrackInfo == true) {
                    maxAge = 0;
                }
                // request playlist load, it will invoke expand playlist if necessary
                requestPlaylistLoad(maxAge);
            } else {
                // create default playlist and load it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the four resource arrays with
                // the persisted shuffle and repeat modes, then shown at once. The service receives
                // it when it connects.
                expander.path = "Audio561122/playlist_997695_495624_561122";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_files,
                        com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_titles,
                        com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_descriptions,
                        com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_types);
                trackExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // playlist is loaded or expanding so get it
            if (savedInstanceState == null) {
                // On a fresh launch the expandable flag is recomputed; after recreation the
                // restored values are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_types,
                        com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the options menu is not created yet, this only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio561122_PlaylistManager.isExpanding(this)) {
                // start progress wheel
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // save display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns one of the Surface.ROTATION_ constants. A null display leaves
        // rotation at -1.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tint before any palette arrives; onToolbarSwatchReady may apply palette colours
        // later.
        applyToolbarColors(-1);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Restore preferences
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (serviceBound == false && bindingRequested == false) {
            // Marked before bindService, so a repeated onStart before onServiceConnected does not
            // bind twice.
            bindingRequested = true;
            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
            // arrives later on the main thread.
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver, and it further ignores
            // them unless the service plays this screen's list.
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
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // listen for manager broadcasts
        if (playlistManagerReceiver == null) {
            // Manager results; only this screen's prefixed actions are matched.
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this shows the idle state (no track, 0:00).
        // onServiceConnected refreshes the controls again.
        refreshPlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are kept in step with the manager. A status of EXPANDED triggers a
        // fresh expansion, SAVED triggers a load with a one-day max age, and any other status
        // leaves the list as it is.
        if (playlistExpandable == true) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio561122_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylistFile();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours as milliseconds
                requestPlaylistLoad(maxAge);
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
        // Runs on every pause, so the list position and player state are stored before the screen
        // can be stopped or recreated.
        savePlaybackPosition();
        // Resets the flag set in onRetainCustomNonConfigurationInstance.
        configChanging = false;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same ad container as in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(com.fentera.ringtonesmobilelegendnew.R.id.contentAdLayout));

    }

    @Override
    protected void onStop() {
        super.onStop();

        // don't save the playlist while the manager is saving or expanding it
        if (playlistExpandable && !Audio561122_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelling makes the task's loop exit at its next isCancelled check and suppresses its
        // adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound avoids unbindService throwing IllegalArgumentException for a
        // connection that is not registered.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // Receivers are unregistered and nulled so that onStart registers fresh ones.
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

        // Dropping these references makes setTrackTitle look the view up again. A null seekBar
        // also stops progressRunnable from rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred start.
        stopRefreshSpinner();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // An outstanding metadata fetch is cancelled, and the pending item and service reference
        // are dropped before super.onDestroy.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this when the activity is being recreated for a configuration
        // change, so the flag marks that case.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending. onCreate treats its presence as track
        // info still being shown.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Each key written here is read back in onCreate under the same name, including the
        // LastBad7Html spelling.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is visible. Otherwise
        // TrackInfoScrollY is not written and onCreate reads its default of 0.
        if (showingTrackInfo == true && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // asks the playlist manager to expand the playlist file and save it afterwards
    private void expandPlaylistFile() {
        // The manager service receives the four array ids and the file name. SAVE_AFTER_EXPANDING
        // asks it to save the expanded list to that file.
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio561122_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio561122/playlist_997695_495624_561122";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist built from the path, modes and owner class is handed over through the
        // static setLastPlaylist before the service starts, so it is in place when the intent is
        // handled.
        Audio561122_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID",
                com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID",
                com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.fentera.ringtonesmobilelegendnew.R.array.Audio561122_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561122_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        // Called from onCreate for resource-built lists and from the manager receiver. Without a
        // RecyclerView there is nothing to update.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.fentera.ringtonesmobilelegendnew.R.layout.audio_list_row_audio561122));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the listIndex key that savePlaybackPosition writes in
        // onPause. The default of 0 is the top row.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int lastIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Without both a playlist and a service, the autoplay flags are left untouched so that
        // onServiceConnected can consume them later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // The requested track is started unless the service is paused on this same playlist.
            // A paused track of this list is not restarted.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Example: autoPlayTrack 3 while the service is paused on a matching list starts
            // nothing, and the flag resets to -1. If the service is paused on another list, track
            // 3 plays.
            if (!audioService.isPaused() || !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startFromBeginning) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Track 0 starts when the service is active, or when it is paused on another list. A
            // service paused on this list keeps its track.
            if (audioService.isActive() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // Neither flag is set, so there is nothing to consume.
            return;
        }
        // Reached after either flag was handled, so a later refresh does not start playback a
        // second time.
        startFromBeginning = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index moves even when no item or service is available below.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. A missing adapter or item means nothing is sent to
        // the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service is given this list first, so the TRACK_INDEX extra is interpreted
            // against it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Bound in onStart and playTrack, and unbound in onStop.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef. refreshPlayerControls and the checks
            // below also handle a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();

            // A service already paused on this list restarts the blink that onStop stopped.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service list is replaced by this screen's list without starting
                // playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // set current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the lists match, this screen adopts the service's instance, so both
                    // share one current index and player state. A service list that does not match
                    // is left alone.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Autoplay requests that arrived before the connection are honoured here, then
                // cleared together with startFromBeginning.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // update indicator icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private SharedPreferences getSettingsPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // getPreferences file that holds the list position and player state.
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service, this list and the icon, then persists it under REPEAT_MODE;
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String optionalMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPrefs = getSettingsPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (optionalMessage != null && optionalMessage.length() > 0) {
            showToast(optionalMessage);
        }
    }

    /**
     * The mode is stored on this list and on the service's list. Entering SHUFFLE reorders this
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String optionalMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is shuffled only when it does not match this screen's list. A
            // list that onServiceConnected made shared is therefore not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || currentPlaylist.matches(playlist) == false)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPrefs = getSettingsPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE and read back by getShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (optionalMessage != null && optionalMessage.length() > 0) {
            showToast(optionalMessage);
        }
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF; an unknown stored name makes
     * valueOf throw IllegalArgumentException. The playlist and service fallbacks run only if
     * getSettingsPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = getSettingsPrefs();
        Playlist.RepeatMode mode = sharedPrefs != null ?
                Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getSettingsPrefs();
        Playlist.ShuffleMode mode = sharedPrefs != null ?
                Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row as listIndex, plus the list's player state name and
     * current track, in the activity's private preferences. NO_POSITION, as for an empty list, is
     * stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
        inflater.inflate(com.fentera.ringtonesmobilelegendnew.R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes each time the menu opens.
        // Example: a stored ALL_TRACKS checks repeat_mode_all, and a stored SHUFFLE checks
        // shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that set handled return true. The shuffle cases leave it false, so those items
        // also reach super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // The text is chosen in this order: the service's now-playing text, unless it is
                // the no_track placeholder, plus the item URI when it is shareable. Failing that,
                // the playlist's selected item is used, and failing that, the app name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {  // nothing about a particular song if no selected song
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, songTitle);    // nowPlaying = "Listening to: <SongTitle>"
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        // Example: songTitle Tune with a shareable item gives the listening_to
                        // text for Tune, followed by a space and the item URI.
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // activity can display selected song in playlist but service is stopped
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));    // nowPlaying =  "Listening to: <App_Name>"
                }

                String message = nowPlaying;

                // Share text message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                } break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The list position is saved before the re-expansion, so the refreshed list can
                // reopen at the same row.
                savePlaybackPosition();
                expandPlaylistFile();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu apply only when a playlist exists.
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
            case R.id.stop:
                // Stop goes to the service as an intent action; handled is true even without a
                // service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled == true) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // matches compares this screen's list with whatever list the service holds. Service
        // broadcasts, transport actions and control refreshes use this to decide whether they
        // concern this screen.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    // android context menu functionality

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedTrack) {
        // A missing list or an out-of-range row gets no entries at all.
        if (playlist == null  || playlist.isValidIndex(selectedTrack) == false) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(selectedTrack);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // Each entry's item id is the track index, which onContextItemSelected reads back with
            // getItemId.
            menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, selectedTrack, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, selectedTrack, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION, selectedTrack, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM, selectedTrack, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_SHARE, selectedTrack, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Most branches return true even when their own checks fail. Only an item id of -1 or an
        // unknown group defers to super.
        boolean handled = true;

        // get the position of the track in the context and return if position is -1
        int selectedTrack = item.getItemId();
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // request metadata for the track
                        pendingAudioItem = audioItem;
                        // onPrepareDialog for the wait dialog reads pendingAudioItem and starts
                        // the matching metadata task.
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // System-settings write access comes first, then the storage permission. Each
                    // step may leave the activity and resume in onActivityResult or
                    // onRequestPermissionsResult before setTrackAs runs. Example: on Android M or
                    // later without write access, the settings screen opens, onActivityResult
                    // continues with requestStoragePermissionThen, and a granted prompt ends in
                    // setTrackAs.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionThen(PERMISSIONS_REQUEST_SET_RINGTONE, selectedTrack);
                    } else {
                        requestWriteSettingsThen(PERMISSIONS_REQUEST_SET_RINGTONE, selectedTrack);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION:
                if (notificationEnabled) {
                    // Same two-step chain as the ringtone case, using the notification request
                    // code.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionThen(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedTrack);
                    } else {
                        requestWriteSettingsThen(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedTrack);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SET_ALARM:
                if (alarmEnabled) {
                    // Same two-step chain, using the alarm request code.
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionThen(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedTrack);
                    } else {
                        requestWriteSettingsThen(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedTrack);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedTrack);
                        if (item1 != null) {
                            // The message is built by buildNowPlayingText for the chosen row
                            // rather than taken from the service.
                            String msg = buildNowPlayingText(item1);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));	// "Listening to: <App_Name>"
                            }
                            String message = msg;

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            handled = true;
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_START_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    // Only remote, non-live items are downloaded; any other item is ignored
                    // without a message.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        // get a request code
                        int requestId = RequestCodes.next();

                        // create audio and playlist service load intents for pending intent
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The deferred play intent carries the track index, the list id, the
                        // manager's action prefix and, if present, the title.
                        Intent audioIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", selectedTrack);
                        audioIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio561122_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
                        }
                        // create a pending intent to reload the saved playlist
                        Intent loadIntent = Audio561122_PlaylistManager.createLoadIntent(this, "Audio561122_playlist.json");
                        // A second PendingIntent for the manager's load of
                        // Audio561122_playlist.json travels inside the play intent. Each
                        // PendingIntent gets its own RequestCodes.next() value, because
                        // PendingIntents whose intents differ only in extras would otherwise
                        // resolve to the same one.
                        audioIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // get pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (pendingIntent != null) {
                            // if audio cache service connected, enqueue the download directly; otherwise start it
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                // start audio play intent when download is complete
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.fentera.ringtonesmobilelegendnew.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    // Same eligibility as download-and-play, but with AUTOPLAY false and no
                    // follow-up play intent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    // cancel the download
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_AUTOSTART_PLAYBACK:
                playTrack(selectedTrack);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_ID_START_PLAYBACK:
                playTrack(selectedTrack);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE_PLAYBACK:
                // Pause and stop act only when the service plays this list and the selected row is
                // its current track.
                boolean isSameList = audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist());
                if (isSameList && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP_PLAYBACK:
                isSameList = audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist());
                if (isSameList && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_ID_RESET_PLAYBACK:
                // For the current track of this list, the service seeks to 0 and the cached
                // progress is zeroed. For any other row only the cached progress is zeroed, which
                // needs the cache service. The adapter is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(selectedTrack)) {
                        // reset the service's position to the start of the track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(selectedTrack), 0);
                        }
                        reset = true;
                    } else {
                        // can reset playing flag and progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(selectedTrack), 0);
                            reset = true;
                        }
                    }
                    if (reset == true) {
                        // tell adapter to refresh itself
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DELETE:
                // Items are identified by their uri in both the direct and the intent-based delete
                // path.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // delete the cached file
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            // ask AudioCacheService to delete it
                            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * @param requestCode one of the PERMISSIONS_REQUEST_SET_XXX values
     * @param trackIndex the passed in track index
     */

    private void requestStoragePermissionThen(int requestCode, int trackIndex) {
        // Stored first because the grant can arrive asynchronously in onRequestPermissionsResult,
        // which reads permissionRequestArg instead of a parameter.
        permissionRequestCode = requestCode;
        permissionRequestArg = trackIndex;

        // dangerous permissions need to be requested at runtime, starting in Android M
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button, and any other button, clear the pending
                                // request; only OK asks the system.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used so the result lands in one of
                                        // the three cases of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio561122.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        // result is returned in onRequestPermissionsResult
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap also drops the pending request.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

                // result is returned in onRequestPermissionsResult
            }
        } else {
            // already granted
            switch (requestCode) {
                // Each of the three request codes maps to one RingtoneManager type; any other code
                // does nothing here.
                case PERMISSIONS_REQUEST_SET_RINGTONE: setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND: setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener proceed,
                                         DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by its which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, proceed)
                .setNegativeButton(android.R.string.cancel, proceed)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track index comes from permissionRequestArg, saved before the prompt; unknown codes
        // go to super.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so an old request cannot fire later.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * @param requestCode one of the PERMISSIONS_REQUEST_SET_XXX values
     * @param trackIndex the passed in track index
     */

    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        // Stored because the flow leaves the activity for the system settings screen and continues
        // in onActivityResult.
        permissionRequestCode = requestCode;
        permissionRequestArg = trackIndex;

        // explain cause of need for permission
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this app's write-settings page, which reports back under
                                // request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    private boolean canWriteSystemSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so there is no runtime
        // check to make.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from metadata task callbacks. Both request fields are cleared at once, and the dialog
     * swap is posted to the main-thread handler.
     */
    void showTrackInfoDialog(final AudioItem audioItem,
                                     final ShoutcastMetadata trackInfo) {
        metadataTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so the framework no longer
                    // keeps or restores that managed instance.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    // A null or empty result shows only the item title and leaves the stream
                    // section empty.
                    if (trackInfo == null || trackInfo == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item Station with song title Song A gives Station, two line
                            // separators, then Song A.
                            trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, max and bitrate, separated by the platform line
                        // separator.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are cleared so values from an earlier item are not
                    // shown, and populateTrackInfoFields hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens scrolled to its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog then calls populateTrackInfoFields to fill the view.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    /** Forgets the finished track-info request. */
    void clearTrackInfoDialog() {
        metadataTask = null;
        pendingAudioItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void populateTrackInfoFields() {
        TextView textView;
        // Runs only while the dialog is flagged open and its view exists.
        if (showingTrackInfo == true && trackInfoView != null) {
            final View shutcastHeading, shoutcastLine;
            final TextView shoutcastText;
            final View descriptionHeading, descriptionLine;
            final TextView descriptionText;
            final View artistHeading, artistLine;
            final TextView artistText;
            final View albumHeading, albumLine;
            final TextView albumText;
            final View yearHeading, yearLine;
            final TextView yearText;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title falls back to the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider line and text only for a non-empty
            // string; otherwise all three are GONE, so no empty heading appears. The same rule is
            // applied below to album, year, stream info and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

            shutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shutcastHeading != null) {
                    shutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shutcastHeading != null) {
                    shutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll is applied after the newly set text is laid out;
                        // scrolling unmeasured content would be clamped.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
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
    }

    /** The next info dialog opens at its top. */
    void refreshTrackInfoControls() {
        trackInfoScrollY = 0;
    }

    private boolean isNewTrackUrl(String url) {
        // Example: with lastBadHtml null, a url x gives true; a url equal to lastBadHtml gives
        // false; a null url gives false.
        return url != null && url.equals(lastBadHtml) == false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built here once and reused, while onPrepareDialog runs on
        // every showDialog.
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // Kept in a field so populateTrackInfoFields and onSaveInstanceState can reach the
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing with OK or by cancelling clears the flag, so
                                // onSaveInstanceState and populateTrackInfoFields treat the dialog
                                // as closed.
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
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back or an outside tap aborts the running fetch and removes the
                // dialog. With no task running, nothing is removed here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // make sure current fetch task is cancelled
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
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
            case DIALOG_TRACK_INFO:
                // Refilled on every show because the fields change with each request.
                populateTrackInfoFields();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                // With no pending item, the wait dialog removes itself through a posted runnable
                // instead of starting a task.
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    // Live streams go to MetadataFetchTask unless the URL equals lastBadHtml, in
                    // which case an empty result is shown at once.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewTrackUrl(audioItem.uri) == true) {
                            pendingAudioItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastMetadata trackInfo) {
                                    showTrackInfoDialog(audioItem, trackInfo);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        // Non-live items report through Audio561122TrackInfoCallback. Assets are
                        // read from a file descriptor; anything else goes to RemoteFileInfoTask
                        // with the uri.
                        TrackInfoCallback callback = new Audio561122TrackInfoCallback(this, audioItem);

                        boolean isAsset = audioItem.isAsset();
                        if (isAsset == true) {
                            AssetMetadataTask fileMetadataTask = new AssetMetadataTask(callback);
                            metadataTask = fileMetadataTask;
                            // throws IOException
                            try {
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                String fullFilePath = audioItem.uri;
                                // Example: folder tones and uri a.mp3 give tones/a.mp3, while a
                                // null or empty folder keeps a.mp3.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    // prefix the playlist folder when one is set
                                    fullFilePath = playlistFolder + "/" + fullFilePath;
                                }
                                fileMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilePath)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the request is cleared and
                                // Audio561122TrackInfoRunnable is posted for the item.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Audio561122TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteFileInfoTask streamMetadataTask = new RemoteFileInfoTask(callback);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // initiated by requestWriteSettingsThen()
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // The settings screen's result code is not used; canWrite is checked again instead.
            // The chain continues to the storage permission only if both pending values are still
            // set.
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    requestStoragePermissionThen(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, while PHONE_TYPE_NONE, as on
        // devices without a phone radio, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAs(int trackIndex, int type) {
        // The checks run in order: mounted external storage, a valid row, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.fentera.ringtonesmobilelegendnew.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the parcelable item, the playlist folder and the
                // RingtoneManager type. Its outcome is broadcast as RINGTONE_SET or ERROR to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, com.fentera.ringtonesmobilelegendnew.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.fentera.ringtonesmobilelegendnew.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        // Only the three RingtoneManager types used by this screen have labels; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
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
     * The text is the title, then in parentheses the non-empty values of album, artist and year
     * joined by a comma and space, then the uri if the item is shareable; without a title, only
     * the uri is used. Example: title Song, empty album, artist Band, year 1999 and a shareable
     * uri u give Song (Band, 1999) u. A null item yields listening_to wrapped around an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = songTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = songTitle;
                }
                // is current
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;      // <SongTitle> <URL>
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);    // return Listening to: <SongTitle>  <URL>
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Views are told apart by id; all transport buttons and both indicators share this one
            // listener.
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and starts its current index, or
                        // index 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, previous and next go to the service.
                    // Otherwise only this list's selection moves and the rows are redrawn.
                    if (isPlayingThisPlaylist() == true) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.fentera.ringtonesmobilelegendnew.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist() == true) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.fentera.ringtonesmobilelegendnew.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: a press while
                    // in ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu; with one, expanding it shows its action view.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Also clears a remembered start, so a later menu creation does not start the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerControls() {
        // get SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Looked up on every call because onStop nulls seekBar. Without the seek bar nothing else
        // is refreshed.
        if (seekBar == null) {
            return;
        }

        // The idle state is used when there is no service or it plays another list: disabled bar,
        // 0:00 times, the no_track title, no blink, and redrawn rows.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        // The bar's maximum is the track duration, so progress and position share the service's
        // units.
        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            // The service text replaces the title only when no title view is cached or the current
            // text is missing or is the placeholder, so a text set by a broadcast stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            // -1 means no position, which is shown as 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the once-per-second progress updates while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service plays this list; the time label
                // follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
        });

        // Play and pause visibility follow the service's current state.
        setPlayPauseVisible(audioService.isPlaying());
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs every 1000 ms while the service is playing. It stops rescheduling when playback
            // stops or when onStop has nulled seekBar.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reschedule the next progress update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void requestPlaylistLoad(long maxAgeMillis) {
        // ask manager to load playlist from cache or if necessary refresh it
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.LOAD", null, this,
                Audio561122_PlaylistManager.class);
        // The file name and max age tell the manager which cached file to consider and how old it
        // may be. The outcome reaches PlaylistManagerReceiver, which reads the loaded list with
        // getLastPlaylist.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561122_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile() {
        // ask manager to save the current playlist
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.SAVE", null, this,
                Audio561122_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561122_playlist.json");
        // The playlist is handed over statically before the service starts, so it is in place when
        // the SAVE intent is handled.
        Audio561122_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // tell service the new list, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set playlist to newPlaylist first, so isSameAs compares the service list with
        // the new one. A null service list simply takes the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isSameAs(playlist)) {
                    // A service playing an unrelated list keeps that list untouched.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: the service list reports index 2, but the service's current item X
                    // sits at index 4 in the new list; indexOf finds 4, which becomes the new
                    // current index. If X is found by neither item nor uri, the index stays -1 and
                    // is not applied.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list carries the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service ends up holding newPlaylist with startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list; a service without a list also counts as playing this one.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences before the swap and reapplied, so values stored
                // in the loaded list do not replace the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio561122_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh playlist adapter
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the file straight away.
                    savePlaylistFile();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // After the swap, a service paused on this list restarts the blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist exists, so have manager expand file
                expandPlaylistFile();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the expanded list is not saved here, since the
                // expand request asked the manager to save, and the player controls are not
                // refreshed; the spinner stops afterwards.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio561122_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh playlist adapter
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra names a PlaylistStatus constant. Of the three error
                    // statuses, only ERROR_EXPANDING has an effect, stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            // stop progress wheel
                            stopRefreshSpinner();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }
        // OFF and the default case show the plain icon in the inactive tint. ONE_TRACK uses the
        // repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
        switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib == null) {
            return;
        }
        // SHUFFLE only retints the current drawable; the other modes reset it to the shuffle icon
        // in the inactive tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The single Toast is created lazily and its text
        // replaced on each call.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // The pause button shows only when the service is playing this list; otherwise the play
        // button shows. When both views exist, exactly one of them is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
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

    private void setTotalTimeText(String time) {
        // Views are looked up lazily and cached, and a missing view is skipped silently; the same
        // holds for the other text setters below.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetTitleBlink() {
        // The blinker can leave the label invisible, so stopping it is followed by forcing the
        // label visible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and a file exists at
        // the service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // set cache service members
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // set filename and tell service to load cache from disk
            audioCacheService.setCurrentFile("audio_cache.dat");
            // setCurrentFile selects the shared audio_cache.dat, and loadAndMerge is then given
            // this screen's Audio561122_cache.dat.
            audioCacheService.loadAndMerge("Audio561122_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference stays; only the bound flag and pendingTask are cleared.
            cacheBound = false;
            pendingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five AudioService actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different list are ignored, so playback started elsewhere does
            // not change these controls.
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // Stopped resets to 0:00 and clears the title unless it is the placeholder.
                // Preparing shows the service's text and the pause button, Playing refreshes all
                // controls, and Paused starts the blink. The rows are redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        blinker.start();
                        break;
                }
                // mark appropriate tracks
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int progress = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder, while a stopped service with a real
                // title on screen clears the title to an empty string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                // The error message replaces the title until the next title update.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state
     * off the main thread, and reports whether rows need a redraw. It reads everything through
     * activity, which must point at the owning screen before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio561122 activity;

        @Override
        protected Object doInBackground(Object[] o) {
            boolean needsRefresh = false;

            // Without a list or a bound cache service there is nothing to check, so the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }

            // A file counts as present only while isCacheAvailable is true. Otherwise cached flags
            // are cleared and DOWNLOADED records fall back to NONE.
            final boolean onWifi = NetworkUtils.isCacheAvailable();
            final boolean hasConnection = NetworkUtils.isDownloadAllowed();
            boolean isSameList;
            AudioItem playingItem;
            if (activity.audioService != null) {
                // The service's current item is used only when the service plays this list;
                // otherwise the playing item is AudioItem.empty().
                isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
                if (isSameList == true) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }

                int count = activity.playlist.size();
                // The loop checks isCancelled on each pass, so a cancel from onStop ends it early.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    final String uri = audioItem.uri;
                    final boolean isPlayingItem = audioItem.isSameTrack(playingItem);

                    boolean isCached = activity.audioCacheService.hasItem(uri);
                    if (isCached) {
                        CacheItem item = activity.audioCacheService.getItem(uri);

                        // confirm that the cached file still exists
                        if (item.cached) {
                            // A record marked cached whose file is gone loses the flag.
                            boolean exists = onWifi && activity.isCachedFile(item.fileName);
                            if (exists == false) {
                                activity.audioCacheService.setFlag(uri, false);
                                needsRefresh = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            final boolean exists = onWifi && activity.isCachedFile(item.fileName);
                            if (exists == true) {
                                activity.audioCacheService.setFlag(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            needsRefresh = true;
                        }

                        CacheItem.CacheState state = item.state;

                        // download the file if it is queued
                        if (hasConnection == true && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                activity.audioCacheService.download(audioItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (isSameList == false || isPlayingItem == false)) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            needsRefresh = true;
                        }
                    }

                    // The current track's record mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (isSameList == true && isPlayingItem == true) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            needsRefresh = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            needsRefresh = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, and a record marked cached skips the
                // DOWNLOADED check through continue.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    final String uri = audioItem.uri;

                    boolean exists = activity.audioCacheService.hasItem(uri);
                    if (!exists) {
                        continue;
                    }

                    CacheItem item = activity.audioCacheService.getItem(uri);

                    // confirm that the cached file still exists
                    if (item.cached) {
                        boolean exists2 = onWifi && activity.isCachedFile(item.fileName);
                        if (exists2 == false) {
                            activity.audioCacheService.setFlag(uri, false);
                            needsRefresh = true;

                        }
                        continue;
                    }

                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                        final boolean exists2 = onWifi && activity.isCachedFile(item.fileName);
                        if (exists2 == true) {
                            activity.audioCacheService.setFlag(uri, true);
                        } else {
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                        }
                        needsRefresh = true;
                    }
                }
            }

            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The adapter is redrawn only if the task finished without being cancelled and changed
            // something.
            boolean needsRefresh = (Boolean) o;
            if (!isCancelled() && needsRefresh == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
