/*
 * Shows one fixed playlist of audio tracks as a list with play, pause, previous, next, shuffle and
 * repeat controls, and a long press on a row can set a track as ringtone, notification or alarm
 * sound, share it or show its details. Playback runs in a bound AudioService: the activity binds
 * in onStart, hands the service its playlist, sends play, pause, stop, next and previous as
 * service intents, and follows changes through local broadcasts handled by AudioServiceReceiver.
 * When the track list must be expanded at run time, a separate playlist manager service loads,
 * expands and saves it, passing the playlist through a static holder and announcing results to
 * PlaylistManagerReceiver. Repeat and shuffle modes persist in one named preferences file, while
 * the list scroll position and current track go into the activity's own preferences. Dialog and
 * refresh state that must survive recreation travel through the instance-state bundle.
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
 * Receives button clicks from the player controls and item clicks and context-menu requests from
 * PlaylistAdapter; refreshAdapter passes this activity three times to the adapter's constructor.
 */
public class Audio567679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the preferences file read by getPrefs, which holds only the repeat and shuffle modes
     * under the next two keys; the scroll position, player state and current track are written
     * instead to the activity's own getPreferences file under the three keys after them.
     */
    private static final String PLAYER_PREFS_NAME = "com.fentera.ringtonesmobilelegendnew.AudioActivity";
    private static final String PLAYER_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_SCROLL_POSITION = "listIndex";

    /**
     * Storage permission checked before a track is handed to SetRingtoneService; the request code
     * used for it is the context-menu group id, so onRequestPermissionsResult can tell which sound
     * type was asked for.
     */
    private static final String EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static final String PLAYLIST_FILENAME = "Audio567679_playlist.json";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * progress dialog starts the metadata fetch, and when the fetch ends it is replaced by the
     * track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as group
     * and the list position as item id, and onContextItemSelected reads both back; the first three
     * also serve as storage-permission request codes.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_FROM_BOOKMARK = 11;
    private static final int GROUP_CACHE_AND_PLAY = 12;
    private static final int GROUP_CACHE_PRIORITY = 13;
    private static final int GROUP_PLAY_FILE = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE_AT_TRACK = 16;
    private static final int GROUP_STOP_AT_TRACK = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen; it differs from group ids 1 to 3 used as
     * permission request codes, so the two kinds of result cannot be confused. REQUEST_NONE marks
     * pendingRequest and pendingArg as holding no request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_NONE = -1;

    private static boolean enabled = true;
    /**
     * Shared by every instance through isParentReachable, which asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * The running track-info fetch, if any; cancelled by the progress dialog's cancel listener and
     * in onDestroy, and cleared when the fetch reports back.
     */
    TrackInfoTask infoTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog; saved in onSaveInstanceState and restored in onCreate
     * so the dialog can be redrawn after recreation without fetching again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being fetched; non-null while the progress dialog waits, and
     * restored from the bundle so onCreate knows a fetch was under way when the state was saved.
     */
    AudioItem pendingItem;
    volatile String lastBadHtml;
    /**
     * -1 until onCreate asks AppUtils for the list icon type; also passed to AppUtils.getAppName
     * when a share text needs the app name.
     */
    int storeId = -1;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by populateTrackInfoFields; fetchTrackInfo resets it to 0 for each new result.
     */
    int scrollPosition;
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. updatePlaybackUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether the service's now-playing text may replace it or a
     * stopped title may be blanked.
     */
    private String statusText;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheHelper cacheHelper;
    /**
     * A ringtone request (group id and list position) kept across the permission prompt or the
     * write-settings screen so onRequestPermissionsResult or onActivityResult can complete it;
     * both go back to REQUEST_NONE when the request ends either way.
     */
    private int pendingRequest = REQUEST_NONE;
    private int pendingArg = REQUEST_NONE;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection;
     * bindRequested keeps onStart from calling bindService again while a bind is still pending.
     * onStop clears both so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean configChanging;
    private boolean playlistExpandable;
    /**
     * needRefresh decides whether the options menu keeps its refresh item, which only expandable
     * playlists use. refreshPending remembers a spinner start requested before the menu existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    private boolean autoStartPending;
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * Flipped on every run of the blinker's runnable, so the current-time label alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshAdapter, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;

    /**
     * Connection to AudioService, bound in onStart and, when the binding was lost, in playTrack;
     * unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef yields the service instance; the null
        // checks on audioService below cover that reference yielding nothing.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio567679.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio567679.this.serviceBound = true;
            // Redraws the controls against the service as it was found on connection; the playlist
            // reconciliation below does not call updatePlaybackUi again.
            Audio567679.this.updatePlaybackUi();
            if (Audio567679.this.audioService != null && Audio567679.this.isPlayingThisPlaylist() && Audio567679.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio567679.this.blinker != null) {
                    Audio567679.this.blinker.start();
                }
            }
            // Reconciles playlists: a service with no tracks receives ours; a service holding an
            // equivalent playlist (matches) keeps it, and that instance is adopted here and in the
            // adapter so both sides share one current index and player state; a service busy with
            // some other playlist is left alone. In the first two cases autoplay is switched off
            // and startIndex set to 0.
            if (Audio567679.this.playlist != null && Audio567679.this.audioService != null) {
                Playlist servicePlaylist = Audio567679.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio567679.this.audioService.setPlaylist(Audio567679.this.playlist);
                    Audio567679.this.audioService.startIndex = 0;
                    Audio567679.this.audioService.setAutoPlay(false);
                } else if (Audio567679.this.playlist.matches(servicePlaylist)) {
                    Audio567679.this.playlist = servicePlaylist;
                    Audio567679.this.audioService.startIndex = 0;
                    Audio567679.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio567679.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Launch-time autoplay: an explicit AutoPlayTrack index wins over
                // autoStartPending, which starts from track 0; both are cleared once used, so a
                // later rebind does not start playback again.
                if (Audio567679.this.autoPlayTrack >= 0) {
                    Audio567679.this.playTrack(Audio567679.this.autoPlayTrack);
                    Audio567679.this.autoPlayTrack = -1;
                    Audio567679.this.autoStartPending = false;
                } else if (Audio567679.this.autoStartPending) {
                    Audio567679.this.playTrack(0);
                    Audio567679.this.autoStartPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service, so the
            // buttons show the saved choice.
            Audio567679.this.applyShuffleIndicator(Audio567679.this.getShuffleMode());
            Audio567679.this.applyRepeatIndicator(Audio567679.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio567679.this.serviceBound = false;
        }
    };
    /**
     * Bind callback for the cache service: it sets audio_cache.dat as the current cache file
     * before loading and merging this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio567679.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio567679.this.cacheBound = true;
            Audio567679.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio567679.this.cacheService.loadAndMerge("Audio567679_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio567679.this.cacheBound = false;
            Audio567679.this.cacheHelper = null;
        }
    };
    /**
     * Runnable driven by the Blinker while playback is paused (started from onServiceConnected,
     * the playlist-loaded broadcast and the Paused state); each run flips the label's visibility,
     * and stopBlinking makes the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio567679.this.currentTimeView == null) {
                return;
            }
            if (Audio567679.this.blinkVisible) {
                Audio567679.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audio567679.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio567679.this.blinkVisible = !Audio567679.this.blinkVisible;
        }
    });
    /**
     * Keeps the seek bar and elapsed time in step while playing: it posts itself again on the seek
     * bar every 1000 ms and stops rescheduling once the service reports it is not playing;
     * updatePlaybackUi starts it. A position of -1 means the service has none and is shown as
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int currentPosition;
            if (Audio567679.this.audioService == null) {
                return;
            }
            if (Audio567679.this.seekBar != null) {
                currentPosition = Audio567679.this.audioService.getPosition();
                if (currentPosition != -1) {
                    Audio567679.this.seekBar.setProgress(currentPosition);
                    Audio567679.this.setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    Audio567679.this.seekBar.setProgress(currentPosition);
                    Audio567679.this.setCurrentTime("0:00");
                }
                if (Audio567679.this.audioService.isPlaying()) {
                    Audio567679.this.seekBar.postDelayed(Audio567679.this.progressRunnable, 1000L);
                }
            }
        }
    };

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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567679_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores transient state, then either builds the playlist at once from
     * resource arrays or asks the playlist manager for it; an asynchronous result arrives through
     * PlaylistManagerReceiver, which is registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567679_activity_title);

        // The player controls live in a ViewStub and must be inflated before the findViewById
        // calls below can find the buttons; with NO_ID as inflated id the inflated root keeps
        // whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons switches their visibility on
        // every state change; the other buttons only need a listener once.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change the list view's own size, so it can
        // skip relayout of the parent when rows change.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.storeId == -1) {
            this.storeId = AppUtils.getListIconType(this);
        }
        boolean wasShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pending item counts as showing track
        // info, because its fetch was still running when the state was saved; a saved status text
        // is shown at once so the title survives recreation.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation the autoplay index stays
        // -1, so rotating the screen does not start a track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;

        // isLoadingOrExpanding means an earlier request to the manager is still running; rather
        // than issue another, only the expandable flag is recomputed on a fresh start and the
        // spinner resumed if an expansion is in progress.
        if (!Audio567679_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are obtained through the manager service: this asks for the
            // saved copy, and a PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back
            // to expandPlaylist. needRefresh keeps the refresh item in the menu. DAY_IN_MILLIS is
            // 86,400,000 ms.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567679_track_types, R.array.Audio567679_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist may be up to a day old, unless track info was being shown
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.requestPlaylistLoad(maxAgeMillis);
            } else {
                // Otherwise the list is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types), takes the stored shuffle and repeat modes,
                // and is shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio567679/playlist_997695_495624_567679";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio567679_track_files, R.array.Audio567679_track_titles, R.array.Audio567679_track_descriptions, R.array.Audio567679_track_types);
                tracks.createMode = Playlist.CreateMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567679_track_types, R.array.Audio567679_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio567679_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a real swatch.
        this.applyThemeColors(-1);
    }

    /**
     * themeColor tints the play, pause, previous and next buttons and the title and time labels;
     * accentColor, the theme's inactive colour derived from themeColor, tints the shuffle and
     * repeat indicators. applyShuffleIndicator and applyRepeatIndicator read both fields, so their
     * tints follow the values set here.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.themeColor = swatchColor;
        }
        // accentColor falls back to themeColor when no toolbar theme is resolved.
        this.accentColor = this.themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.themeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.themeColor);
        }
    }

    /**
     * A swatch of -1 means none was produced; the control bar then keeps its background, but the
     * colours are still reapplied from requestedSwatch.
     */
    @Override
    protected void onToolbarSwatchReady(int apiSwatchColor, int requestedSwatch) {
        if (apiSwatchColor != -1) {
            this.toolbarColor = apiSwatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(requestedSwatch);
    }

    /**
     * Builds the analytics event key, which is always "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding and the three local receivers are set up here and torn down in onStop, so broadcasts
     * are handled only while the activity is visible. Each step is guarded (bindRequested and the
     * receiver fields) so a repeated onStart neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the player type extra is
            // 0, as in every other play intent sent from here.
            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR each have a
            // branch in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Redraws the controls at once; when no service is known yet this shows the idle state
        // until onServiceConnected redraws them.
        this.updatePlaybackUi();
    }

    /**
     * Only expandable playlists can go stale while stopped. The manager's last status picks the
     * action: EXPANDED asks for a new expansion, SAVED reloads the saved copy with the one-day
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.reset();
        PlaylistStatus status = Audio567679_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * Saves the scroll position, player state and current track on every pause, so they are stored
     * whether the activity is only covered or about to be destroyed. configChanging, set by
     * onRetainCustomNonConfigurationInstance, is cleared here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache sync, unbinds the player and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio567679_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so setTrackTitle and updatePlaybackUi
        // look them up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        // stopRefreshing also clears refreshPending, so a spinner request is not carried into the
        // next start.
        this.stopRefreshing();
        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * The service reference is dropped here rather than in onStop, so a restarted activity can
     * still use it in onStart before the new bind completes.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is being replaced because of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * only while the track info dialog is showing; otherwise it is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollPosition = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollPosition);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion: the template playlist reaches the manager through its static
     * setCurrentPlaylist, set before startService, while the intent carries only resource ids and
     * the file name. SAVE_AFTER_EXPANDING asks the manager to store the result; PLAYLIST_EXPANDED
     * in PlaylistManagerReceiver then swaps it in and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio567679_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio567679/playlist_997695_495624_567679";
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio567679_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567679_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567679_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567679_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567679_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567679_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping the
     * RecyclerView's adapter instance; then restores the saved scroll position and runs any
     * pending autoplay.
     */
    private void refreshAdapter() {
        RecyclerView recycler = this.recycler;
        if (recycler == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recycler.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio567679);
            this.recycler.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scroll position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // Reads the listIndex value savePlaybackState stored in this activity's own preferences
        // file, defaulting to the top row.
        if (prefs != null) {
            int pos = prefs.getInt(PREF_SCROLL_POSITION, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay only takes over a stopped service or one paused on a different playlist; a
        // service that is playing, or paused on an equivalent playlist, is left alone. Example:
        // launched with AutoPlayTrack 3 while the service plays another list, nothing starts, yet
        // autoPlayTrack still resets to -1.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThis)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoStartPending = false;
        }
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio567679.eventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current locally, hands the whole playlist to the service and sends the play
     * action; the intent carries only the index, and the item looked up here just checks that the
     * row exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing titleView lets updatePlaybackUi accept the service's now-playing text,
            // since it replaces the title only when titleView is null or no title or no_track is
            // shown.
            this.titleView = null;
            // If the binding was lost while the service object is still known, the play intent is
            // reused to bind again and onServiceConnected redraws the controls; otherwise they are
            // redrawn now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file for the repeat and shuffle modes, separate from getPreferences, whose
     * file is named after the activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, the local playlist and the indicator, then persists it with
     * a synchronous commit so getRepeatMode reads it back at once. A null or empty toast message
     * shows nothing; menu choices pass null, the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(r);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = r;
        }
        this.applyRepeatIndicator(r);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYER_PREF_REPEAT_MODE, r.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Shuffle applies to both playlist objects: ours is reshuffled at once, and the service's only
     * when its order differs from ours, so a service list already in the same order is not mixed a
     * second time. Switching shuffle off only changes the flag; neither list is put back in order
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.applyShuffleIndicator(m);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYER_PREF_SHUFFLE_MODE, m.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name and turns it back into the enum; with no stored value the default name
     * OFF is parsed. The fallback to the playlist, then the service, then OFF is reached only when
     * no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYER_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYER_PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it; NO_POSITION
     * (-1), for an empty or not yet laid out list, becomes 0. Example: with rows 4 to 11 fully
     * visible, 4 is stored. Player state and current index are written only when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt(PREF_SCROLL_POSITION, scrollPosition);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The share action is forced into the toolbar with its own icon when showShareMenu is set, and
     * removed otherwise. The refresh item survives only while needRefresh is set; its reference
     * lets startRefreshing expand its action view, and a spinner requested earlier
     * (refreshPending) starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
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
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked radio items follow changes made with
     * the indicator buttons. Any shuffle mode other than SEQUENTIAL checks the on item; repeat
     * modes other than ONE_TRACK and ALL_TRACKS check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int checkedItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem(checkedItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkedItemId;
                switch (currentMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(checkedItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode r;
        boolean consumed = false;
        switch (item.getItemId()) {
            // Share text comes from the service when it has a track: the now-playing text unless
            // empty or no_track, then the item's URI if shareable, separated by a space. Example:
            // text "Song" and shareable URI u give the listening_to string for "Song", a space and
            // u. Without a service track the playlist's current item is described; with nothing at
            // all, the app name is used.
            case R.id.share:
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(this.playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.storeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            // The repeat choices leave consumed false while there is no playlist, so the item then
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    r = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(r, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    r = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(r, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    r = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(r, null);
                    consumed = true;
                }
                break;
            // The shuffle items leave consumed false, so after the mode changes the item is also
            // passed to the superclass and its result returned.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as an intent; without a service the item is still reported
            // as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                consumed = true;
                break;
            // Saves the scroll position and current track before expanding, because the expanded
            // playlist replaces the adapter's data when it arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Audio567679.eventKey();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * @return <code>true</code> if a service is bound and its playlist is
     * <b>this</b> activity's playlist; return <code>false</code> otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = this.audioService != null && playlist != null &&
                playlist.matches(this.audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Each entry's item id is the list position and its group the action; onContextItemSelected
     * decodes both. An invalid position yields no entries. The ringtone entry appears only on
     * devices that hasTelephony accepts.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtone && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotification) {
            menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarm) {
            menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShare) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound passes two checks in turn: write-settings first, through the system
            // screen answered in onActivityResult, then storage inside checkAndSetRingtone.
            // pendingRequest keeps the group id across the first step and it becomes the storage
            // request code.
            case GROUP_SET_RINGTONE:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(GROUP_SET_RINGTONE, position);
                    } else {
                        checkWriteSettingsPermission(GROUP_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (showNotification) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(GROUP_SET_NOTIFICATION, position);
                    } else {
                        checkWriteSettingsPermission(GROUP_SET_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_SET_ALARM:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        checkAndSetRingtone(GROUP_SET_ALARM, position);
                    } else {
                        checkWriteSettingsPermission(GROUP_SET_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                // Share text for a single row; a missing playlist or row shows an error toast and
                // nothing is sent.
                if (showShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem progressItem = playlist.getItem(position);
                        if (progressItem != null) {
                            String progressdesc = this.describeItem(progressItem);
                            if (progressdesc.length() == 0) {
                                progressdesc = this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, storeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, progressdesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case GROUP_PLAY_FROM_BOOKMARK:
                // Download the track and play it once downloaded
                if (this.playlist != null) {
                    AudioItem progressItem = playlist.getItem(position);
                    // Only downloadable, non-live items qualify. The play intent is handed to the
                    // cache service as a PendingIntent to fire later; each PendingIntent takes a
                    // fresh code from RequestCodes.next(), since PendingIntents with equal intents
                    // and the same request code are shared.
                    if (progressItem != null && progressItem.isDownloadable() && !progressItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist progressplaylist = this.playlist;
                        String title = progressItem.title;
                        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        if (progressplaylist != null) {
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", progressplaylist.id);
                        }
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio567679_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for loading the saved
                        // playlist file, besides the playlist id and the manager's action prefix.
                        Intent loadIntent = Audio567679_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise an intent starts the service with the same URI, an
                            // autoplay flag and the PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(progressItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                // Start the cache service and request download.
                                Intent cacheintent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheintent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI",
                                        progressItem.uri);
                                cacheintent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                cacheintent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                this.startService(cacheintent);
                            }
                            // Analytics:
                            Audio567679.eventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case GROUP_CACHE_AND_PLAY:
                // Download the track without playing it
                if (this.playlist != null) {
                    AudioItem progressItem = playlist.getItem(position);
                    if (progressItem != null && progressItem.isDownloadable() && !progressItem.source.isLiveStream()) {
                        // Same fallback as above, with AUTOPLAY false and no play intent.
                        if (this.cacheService != null) {
                            this.cacheService.download(progressItem.uri);
                        } else {
                            // Start the cache service and request download.
                            Intent cacheintent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheintent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI",
                                    progressItem.uri);
                            cacheintent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                            this.startService(cacheintent);
                        }
                    }
                }
                break;
            case GROUP_CACHE_PRIORITY:
                // Requires a bound cache service; unlike the other cache actions there is no
                // intent fallback, so nothing happens while it is unbound.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem progressItem = playlist.getItem(position);
                    if (progressItem != null) {
                        this.cacheService.cancelDownload(progressItem.uri);
                    }
                }
                break;
            case GROUP_PLAY_FILE:
                this.playTrack(position);

                // Analytics:
                Audio567679.eventKey();
                this.getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_STREAM:
                this.playTrack(position);

                // Analytics:
                Audio567679.eventKey();
                this.getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE_AT_TRACK:
                // Pause and stop act only if the service plays this playlist and the row is its
                // current track; otherwise the choice has no effect.
                if (this.audioService != null && this.playlist != null) {
                    boolean isplaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(position);
                    if (isplaying) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseintent = new Intent(this.audioService.getPauseAction(), null, this, this
                                .audioService.getClass());
                        this.startService(pauseintent);
                    }
                }
                break;
            case GROUP_STOP_AT_TRACK:
                if (this.audioService != null && this.playlist != null) {
                    boolean isplaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(position);
                    if (isplaying) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopintent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(stopintent);
                    }
                }
                break;
            case GROUP_RESET_PROGRESS:
                // For the current track this seeks to 0 and, with the cache service bound, stores
                // progress 0 for the row's URI; for any other row only the stored progress can be
                // reset, so nothing changes without the cache service. The list is redrawn after
                // any reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean isplaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist
                            .isCurrentIndex(position);
                    boolean updatedisplay;
                    if (isplaying) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        updatedisplay = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        updatedisplay = true;
                    } else {
                        updatedisplay = false;
                    }
                    if (updatedisplay) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_REMOVE_FROM_CACHE:
                // Remove from cache
                if (this.playlist != null) {
                    AudioItem progressItem = playlist.getItem(position);
                    if (progressItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(progressItem.uri);
                        } else {
                            // Start the cache service and delete from cache.
                            Intent cacheintent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheintent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI",
                                    progressItem.uri);
                            this.startService(cacheintent);
                        }
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                // Opens the progress dialog; onPrepareDialog reads pendingItem to choose and start
                // the matching metadata fetch.
                AudioItem progressItem =
                        this.playlist != null ? this.playlist.getItem(position) : null;
                if (progressItem != null) {
                    progressItem.source.isLiveStream();
                    this.pendingItem = progressItem;
                    this.showDialog(DIALOG_PROGRESS);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Final check before setRingtone: the storage permission. The request is stored first so
     * onRequestPermissionsResult, which gets requestCode back, finds the position in pendingArg.
     * When a rationale is due, a confirm dialog asks first: OK requests the permission, cancel or
     * back clears the request. With permission already granted the sound is set and the request
     * ends here.
     */
    private void checkAndSetRingtone(int requestCode, final int position) {
        pendingRequest = requestCode;
        pendingArg = position;
        if (ContextCompat.checkSelfPermission(this,
                EXTERNAL_STORAGE_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    EXTERNAL_STORAGE_PERMISSION)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio567679.this, new String[]
                                                {EXTERNAL_STORAGE_PERMISSION},
                                        Audio567679.this.pendingRequest);
                                break;
                            default:
                                Audio567679.this.pendingRequest = REQUEST_NONE;
                                Audio567679.this.pendingArg = REQUEST_NONE;
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                Audio567679.this.pendingRequest = REQUEST_NONE;
                                Audio567679.this.pendingArg = REQUEST_NONE;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio567679.this.pendingRequest = REQUEST_NONE;
                        Audio567679.this.pendingArg = REQUEST_NONE;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        EXTERNAL_STORAGE_PERMISSION}, requestCode);
            }
        } else {
            // Group ids 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
            // other code sets nothing but still clears the pending request.
            switch (requestCode) {
                case GROUP_SET_RINGTONE:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequest = REQUEST_NONE;
            this.pendingArg = REQUEST_NONE;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back presses and outside
     * taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * requestCode is the group id given to requestPermissions. A denied result, or an empty one
     * from an interrupted request, sets nothing, and the pending request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = REQUEST_NONE;
        this.pendingArg = REQUEST_NONE;
    }

    /**
     * Explains the need in a dialog; OK opens the system screen where the user lets this app
     * modify system settings, and the outcome is checked in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, which resumes the stored request.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequest = requestCode;
        this.pendingArg = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        Audio567679.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio567679.this.pendingRequest = REQUEST_NONE;
                        Audio567679.this.pendingArg = REQUEST_NONE;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio567679.this.pendingRequest = REQUEST_NONE;
                Audio567679.this.pendingArg = REQUEST_NONE;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Write-settings became a special permission in API 23 (M); on earlier versions it is granted
     * at install, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Completion path of a live-stream metadata fetch, called from the task listener. UI work is
     * posted to the handler, created with the activity on the main thread, so it runs there. Task
     * and pending item are cleared first, so the progress dialog's cancel listener sees no fetch
     * in flight.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio567679.this.removeDialog(DIALOG_PROGRESS);
                    // Non-empty metadata puts the song title two line separators below the station
                    // title: "Radio" and "Tune" give "Radio", a blank line, then "Tune". The
                    // stream block lists online status, current and unique listeners, peak,
                    // maximum and bitrate on separate lines; without metadata it stays empty and
                    // populateTrackInfoFields hides it.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String linesep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio567679.this.trackTitle = item.title + linesep + linesep + info
                                    .getSongTitle();
                        } else {
                            Audio567679.this.trackTitle = item.title;
                        }
                        Audio567679.this.trackShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + linesep +
                                        Audio567679.this
                                        .getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + linesep +
                                        Audio567679.this
                                        .getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + linesep +
                                        Audio567679.this
                                        .getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + linesep +
                                        Audio567679.this
                                        .getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio567679.this.trackTitle = item.title;
                        Audio567679.this.trackShoutcast = "";
                    }
                    // Artist, album and year are emptied so populateTrackInfoFields hides those
                    // sections; the description comes from the playlist item.
                    Audio567679.this.trackArtist = "";
                    Audio567679.this.trackAlbum = "";
                    Audio567679.this.trackYear = "";
                    Audio567679.this.trackDescription = item.description;
                    // showingTrackInfo must be true before showDialog, because
                    // populateTrackInfoFields, run from onPrepareDialog, returns early otherwise.
                    Audio567679.this.scrollPosition = 0;
                    Audio567679.this.showingTrackInfo = true;
                    Audio567679.this.showDialog(DIALOG_TRACK_INFO);
                    Audio567679.this.isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url counts as unchanged.
     * onPrepareDialog fetches metadata for a live stream only when this returns true.
     */
    private boolean isTrackInfoChanged(String url) {
        boolean z = false;
        if (url != null && !url.equals(this.lastBadHtml)) {
            z = true;
        }
        return z;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so their content is
     * set in onPrepareDialog rather than here. The info view is kept in trackInfoView for
     * populateTrackInfoFields and for the scroll offset saved in onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio567679.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio567679.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:
                // Cancelling the progress dialog aborts the running fetch and removes the dialog,
                // so the next showDialog builds a fresh one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio567679.this.infoTask != null) {
                            Audio567679.this.infoTask.cancel(true);
                            Audio567679.this.infoTask = null;
                            Audio567679.this.pendingItem = null;
                            Audio567679.this.removeDialog(DIALOG_PROGRESS);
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

    /** Forgets the finished track-info request. */
    void clearTrackInfoDialog() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /** Copies the track* fields into the info dialog's views while it is shown. */
    void populateTrackInfoFields() {
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            // The title always shows, falling back to the track_has_no_title string when empty.
            if (this.trackTitle != null && this.trackTitle.length() > 0) {
                textView.setText(this.trackTitle);
            } else {
                textView.setText(this.getString(R.string.track_has_no_title));
            }
        }
        // Each optional section (artist, album, year, stream, description) is a heading, a divider
        // and a text view, all shown when its text is non-empty and hidden with GONE otherwise, so
        // no blank heading remains.
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
                textView2.setText(this.trackArtist);
                textView2.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
                textView2.setText(this.trackAlbum);
                textView2.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackYear != null && this.trackYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
                textView2.setText(this.trackYear);
                textView2.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
                textView2.setText(this.trackShoutcast);
                textView2.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackDescription != null && this.trackDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
                textView2.setText(this.trackDescription);
                textView2.setVisibility(View.VISIBLE);
                // The saved offset is applied in a posted runnable so it runs after the pending
                // layout pass has sized the scroll view's content.
                final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id
                        .scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, Audio567679.this.scrollPosition);
                        }
                    });
                }
                return;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
                return;
            }
            return;
        }
    }

    /** The next info dialog opens at its top. */
    void refreshTrackInfoControls() {
        this.scrollPosition = 0;
    }

    /**
     * Runs each time a managed dialog is shown: for the info dialog it fills the views, for the
     * progress dialog it starts the fetch matching the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            populateTrackInfoFields();
            return;
        }
        if (id == DIALOG_PROGRESS) {
            final AudioItem item = this.pendingItem;
            // With no pending item the fields already held are shown; posting defers the swap of
            // dialogs until this prepare call has returned.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio567679.this.removeDialog(DIALOG_PROGRESS);
                            Audio567679.this.showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams get stream metadata through MetadataFetchTask, whose listener goes to
            // fetchTrackInfo; an unchanged URL skips the network and shows the dialog with empty
            // metadata.
            if (item.source.isLiveStream()) {
                if (this.isTrackInfoChanged(item.uri)) {
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(ShoutcastMetadata metadata) {
                            Audio567679.this.fetchTrackInfo(item, metadata);
                        }
                    };
                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    this.infoTask = task;
                    task.execute(item.uri);
                } else {
                    fetchTrackInfo(item, ShoutcastMetadata.empty());
                }
                return;
            }
            // Files report through a TrackInfoCallback. Bundled assets are opened by descriptor,
            // prefixed with the playlist folder when one is set: folder "tracks" and uri "a.mp3"
            // open "tracks/a.mp3". If the asset cannot be opened, the fetch is abandoned and a
            // runnable for the item is posted instead; non-asset files are read by
            // RemoteFileInfoTask.
            TrackInfoCallback listener = new Audio567679TrackInfoCallback(this, item);
            this.pendingItem = item;
            if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(listener);
                this.infoTask = task;
                try {
                    String name = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    String filename = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                    AssetFileDescriptor descriptor = getAssets().openFd(filename);
                    task.execute(descriptor);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.infoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Audio567679TrackInfoRunnable(this, item));
                    }
                }
            } else {
                RemoteFileInfoTask task = new RemoteFileInfoTask(listener);
                this.infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Back from the write-settings screen, the permission is checked again rather than relying on
     * responseCode. If granted, the stored request resumes with the storage check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (this.canWriteSettings()) {
                    if (this.pendingRequest != REQUEST_NONE && this.pendingArg != REQUEST_NONE) {
                        this.checkAndSetRingtone(this.pendingRequest, this.pendingArg);
                    }
                } else {
                    this.pendingRequest = REQUEST_NONE;
                    this.pendingArg = REQUEST_NONE;
                }
                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ask the SetRingtoneService to set the playlist item at the given position as
     * the Ringtone, Notification, or Alarm sound.
     *
     * @param position the item's position in the playlist
     * @param type the kind of ringtone that we are setting, either
     *                 <code>RingtoneManager.TYPE_RINGTONE</code>,
     *                 <code>RingtoneManager.TYPE_NOTIFICATION</code>, or
     *                 <code>RingtoneManager.TYPE_ALARM</code>
     */
    private void setRingtone(int position, int type) {
        // Checks run in order, each failure ending with a toast: external storage mounted, a
        // playlist present, a valid row, not a live stream, and telephony for the ringtone type.
        String extstorstate = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extstorstate)) {
            String cannotSetRingtone = getString(R.string
                    .unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, cannotSetRingtone, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.source.isLiveStream()) {
                String cannotSetRingtone = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type));
                Toast.makeText(this, cannotSetRingtone, Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                        .LENGTH_LONG).show();
                return;
            }
            // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
            // it reports back through RINGTONE_SET or ERROR local broadcasts.
            Intent downloadIntent = new Intent(this, SetRingtoneService.class);
            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            downloadIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(downloadIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Return a String containing the type name
     *
     * @param type  one of the following values:
     *              <ul>
     *              <li><code>RingtoneManager.TYPE_RINGTONE</code>
     *              <li><code>RingtoneManager.TYPE_NOTIFICATION</code>
     *              <li><code>RingtoneManager.TYPE_ALARM</code>
     *              </ul>
     */
    private String getRingtoneTypeName(int type) {
        // Any other value throws IllegalArgumentException; checkAndSetRingtone and
        // onRequestPermissionsResult pass only the three RingtoneManager constants into
        // setRingtone.
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds share text from the title followed, in parentheses, by whichever of the item's
     * artist, album and year fields are set, comma separated, then the URI for shareable items.
     * Example: title "Song", artist "A", empty album, year "1999" and shareable URI u give "Song
     * (A, 1999) u". Without a title only the URI is used; the result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String metaTitle = item.artist;
                String metaArtist = item.album;
                String metaAlbum = item.year;
                boolean hasTitle = metaTitle != null && metaTitle.length() > 0;
                boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
                boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
                if (hasTitle || hasArtist || hasAlbum) {
                    title = title + " (";
                    if (hasTitle) {
                        title = title + metaTitle;
                        if (hasArtist) {
                            title = title + ", " + metaArtist;
                        }
                        if (hasAlbum) {
                            title = title + ", " + metaAlbum;
                        }
                    } else if (hasArtist) {
                        title = title + metaArtist;
                        if (hasAlbum) {
                            title = title + ", " + metaAlbum;
                        }
                    } else {
                        title = title + metaAlbum;
                    }
                    title = title + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    listeningTo = title + item.uri;
                } else {
                    listeningTo = title;
                }

            } else {
                String cacheURI = item.uri;
                if (cacheURI != null && cacheURI.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        listeningTo = this.getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Play sends the local current index, so playback starts at the row chosen with previous or
     * next while the service was elsewhere; it also replaces whatever playlist the service held.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this
                        .audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);

                // Analytics:
                Audio567679.eventKey();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseintent = new Intent(this.audioService.getPauseAction(), null, this, this
                        .audioService.getClass());
                this.startService(pauseintent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopintent = new Intent(this.audioService.getStopAction(), null, this, this
                        .audioService.getClass());
                this.startService(stopintent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise they
            // just move the local selection and redraw the list, and the next play starts from
            // there.
            if (this.isPlayingThisPlaylist()) {
                Intent previntent = new Intent(this.audioService.getPreviousAction(), null, this, this
                        .audioService.getClass());
                this.startService(previntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent nextintent = new Intent(this.audioService.getNextAction(), null, this, this
                        .audioService.getClass());
                this.startService(nextintent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string
                        .audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string
                        .audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; pressing twice from OFF ends at
            // ALL_TRACKS. An unexpected mode leaves everything unchanged.
            String toastmsg = null;
            Playlist.RepeatMode repeat = this.getRepeatMode();
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    toastmsg = this.getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    toastmsg = this.getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    toastmsg = this.getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            this.setRepeatMode(repeat, toastmsg);
        }
    }

    /**
     * Before the menu exists there is no refresh item to expand, so the request is parked in
     * refreshPending and honoured by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    private void stopRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Full redraw of the control bar from the service; the seek bar is looked up again because
     * onStop drops it. Without a service on this playlist everything returns to the idle look;
     * otherwise the bar is enabled, scaled to the track duration, set to the current position, and
     * the ticker starts while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached,
                // nothing was shown yet or no_track is shown, so an error message from
                // AudioServiceReceiver is not overwritten here while the view is cached.
                if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormat.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener is set on each redraw. Only user drags seek, and only when the
            // service plays this playlist; the time label follows the drag whenever a service
            // exists.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // updatePlayButtons restricts the service's playing flag to this playlist again.
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Ask the Audio567679_PlaylistManager service to load a saved playlist.
     *
     * @param maxAgeMillis threshold for determining whether to use the saved playlist
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.LOAD", null, this, Audio567679_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567679_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ask the Audio567679_PlaylistManager service to save the active playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is placed in the manager's
        // static holder before the service is started.
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.SAVE", null, this, Audio567679_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio567679_playlist.json");
        Audio567679_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist plays, play otherwise,
     * also when the service plays another list.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Off, and any other mode, shows the shuffle icon in the muted accent colour; on keeps the
     * current icon and tints it with the full theme colour.
     */
    private void applyShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off uses the plain repeat icon in the muted accent colour; one track switches to the
     * repeat-one icon; all tracks uses the plain icon. Both active modes end with the full theme
     * colour as tint, since the last setColorFilter call wins.
     */
    private void applyRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeat) {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicatorView.setColorFilter(color);
                    indicatorView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so quick repeated presses replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up on first use and cached; a layout without the view makes the call do
     * nothing.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is kept even when no view exists, because onSaveInstanceState saves it and the
     * receivers compare it with no_track.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The blinker may have left the label hidden, so it is made visible after stopping; nothing
     * happens until the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinker == null || this.currentTimeView == null) {
            return;
        }
        this.blinker.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that the file
     * exists; false when unbound or the name is null or empty.
     */
    private boolean isCacheFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getPath(path)).exists();
    }

    /**
     * Used when the service reports Stopped: zeroes the seek bar and elapsed time without touching
     * the total time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    // Keeps the service's current track when it gets the given playlist
    private void syncServicePlaylist(Playlist playlist) {
        // When the service has no playlist the new one is simply handed over. If the service holds
        // the very instance shown here, the index search is skipped; a service playlist that does
        // not match the new one aborts without handing anything over. Otherwise the service's
        // current item is located in the new list and made current there, the service's player
        // state is copied, and the new playlist is given to the service.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise that item is searched for, first as an item
                    // and then by URI. Example: index 2 pointing at another item triggers the
                    // search; with no current item the index becomes -1 and the new list's
                    // selection is kept.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces ours, a missing saved
     * copy triggers expansion, and errors stop the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the check compares the service
                // with the playlist shown until now: a service with no playlist or an equivalent
                // one is moved to the new list.
                boolean refreshservice = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio567679.this.playlist));
                // The stored repeat and shuffle modes override whatever the loaded list carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio567679_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio567679.this.playlist = playlist;
                    Audio567679.this.playlist.repeatMode = repeat;
                    Audio567679.this.playlist.shuffleMode = shuffle;
                    Audio567679.this.syncServicePlaylist(Audio567679.this.playlist);
                    Audio567679.this.refreshAdapter();
                    Audio567679.this.applyShuffleIndicator(Audio567679.this.getShuffleMode());
                    Audio567679.this.applyRepeatIndicator(Audio567679.this.getRepeatMode());
                    // Saves the loaded list back under the same file name.
                    Audio567679.this.savePlaylist();
                    if (refreshservice) {
                        audioService.setPlaylist(Audio567679.this.playlist);
                        audioService.startIndex = 0;
                    }
                    Audio567679.this.updatePlaybackUi();
                    // Resumes blinking when a paused service already plays this playlist.
                    if (audioService != null) {
                        if (Audio567679.this.isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio567679.this.expandPlaylist();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without saving here, because expandPlaylist
                // asked the manager to save after expanding; the spinner is stopped even when no
                // playlist came back.
                boolean refreshservice = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio567679.this.playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio567679_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio567679.this.playlist = playlist;
                    Audio567679.this.playlist.repeatMode = repeat;
                    Audio567679.this.playlist.shuffleMode = shuffle;
                    Audio567679.this.syncServicePlaylist(Audio567679.this.playlist);
                    Audio567679.this.refreshAdapter();
                    Audio567679.this.applyShuffleIndicator(Audio567679.this.getShuffleMode());
                    Audio567679.this.applyRepeatIndicator(Audio567679.this.getRepeatMode());
                    if (refreshservice) {
                        audioService.setPlaylist(Audio567679.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                Audio567679.this.stopRefreshing();
            } else if (!"com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant; only ERROR_EXPANDING has a spinner to
                // stop, and load and save errors change nothing on screen.
                String statusstr = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (statusstr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusstr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio567679.this.stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the control bar, but drops every broadcast while the
     * service plays some other playlist, so this screen keeps its idle look then.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio567679.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                // STATE names an AudioService.PlaybackState constant. Preparing shows pause and a
                // zeroed position; Playing redraws the whole bar; Paused starts the blinking time
                // label; Stopped resets the bar and blanks the title unless it shows no_track.
                // Every state change also redraws the list so row indicators follow.
                String statestr = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statestr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            Audio567679.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio567679.this.updatePlayButtons(true);
                        Audio567679.this.stopBlinking();
                        if (Audio567679.this.seekBar != null) {
                            Audio567679.this.seekBar.setProgress(0);
                        }
                        Audio567679.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio567679.this.updatePlaybackUi();
                        Audio567679.this.updatePlayButtons(true);
                        Audio567679.this.stopBlinking();
                        break;
                    case Paused:
                        Audio567679.this.updatePlayButtons(false);
                        if (Audio567679.this.blinker != null) {
                            Audio567679.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        Audio567679.this.resetProgress();
                        Audio567679.this.updatePlayButtons(false);
                        Audio567679.this.stopBlinking();
                        if (Audio567679.this.statusText != null &&
                                !Audio567679.this.statusText.equals(getString(R.string.no_track))) {
                            Audio567679.this.setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = Audio567679.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio567679.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);

                    Audio567679.this.seekBar.setProgress(position);
                    Audio567679.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the service is stopped any other text is
                // blanked, unless no_track is already shown.
                String titletext = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                if (titletext == null || titletext.length() == 0) {
                    titletext = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio567679.this.statusText != null &&
                        !Audio567679.this.statusText.equals(getString(R.string.no_track))) {
                    titletext = "";
                }
                Audio567679.this.setTrackTitle(titletext);
            } else if (!"com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; updatePlaybackUi leaves it there until
                // no_track is shown or the title view is dropped.
                String message = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio567679.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * disk and the player's state, then redraws the list on the main thread if anything changed.
     * It reads everything through its activity field and checks for cancellation before each row,
     * as onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio567679 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged result leaves the list alone; a change redraws every
         * row.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's items in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] o) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // While networkOk (isCacheAvailable) is false every cached flag is cleared;
                // wifiAvailable (isDownloadAllowed) gates starting queued downloads.
                boolean networkOk = NetworkUtils.isCacheAvailable();
                boolean wifiAvailable = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService
                            .getPlaylist());
                    // Only with the service on this playlist is there a selection; otherwise the
                    // empty item stands in for it.
                    AudioItem selection = playingThis ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean selected = item.isSameTrack(selection);

                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A flagged item whose file is missing, or whose cache is unavailable,
                            // loses its flag; an unflagged DOWNLOADED item gains the flag if its
                            // file exists and falls back to NONE if not. Example: DOWNLOADED, flag
                            // off, file present gives flag on and changed true.
                            if (cacheItem.cached) {
                                if (!(networkOk && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkOk && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloadable, non-live items start downloading once downloads
                            // are allowed; PLAYING or STREAMING marks left on rows that are not
                            // the service's current track become STOPPED.
                            if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingThis || !selected)) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The selected row gets STREAMING or PLAYING while the service plays and
                        // PAUSED while paused; in any other service state the row is left as it is
                        // and does not set changed.
                        if (playingThis && selected) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState
                                            .STREAMING);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the cached-flag reconciliation runs, by the same
                    // rules; rows without a cache record are skipped.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem ci = activity.cacheService.getItem(fromUri);
                            if (ci.cached) {
                                if (networkOk && activity.isCacheFilePresent(ci.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(fromUri, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkOk && activity.isCacheFilePresent(ci.fileName)) {
                                    activity.cacheService.setFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The result is boxed as a Boolean for onPostExecute.
            return new Boolean(changed);
        }
    }
}
