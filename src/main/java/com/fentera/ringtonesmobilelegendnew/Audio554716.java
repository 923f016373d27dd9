/*
 * Runs the audio playlist screen: it shows a list of tracks, drives an AudioService for playback
 * and lets a row be set as ringtone, notification or alarm sound. onStart binds the playback
 * service and registers three local broadcast receivers, and onStop undoes both, so
 * broadcast-driven UI updates happen only between those two calls. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio554716_PlaylistManager. The manager's
 * reply arrives in PlaylistManagerReceiver and is passed to the service through
 * applyPlaylistToService. Ringtone requests pass through a write-settings check, a storage
 * permission request and then SetRingtoneService, with the chosen type and row parked in two
 * pending fields between steps; track details come from background tasks shown through managed
 * dialog 3 (progress) and dialog 2 (info).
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-tap and
 * row-long-press listener, so user actions on the list arrive in onItemClick,
 * onCreateItemContextMenu and onClick below.
 */
public class Audio554716 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker is shared by all instances of this activity; isParentReachable hands it this
     * activity together with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base class with the class names listed in the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background colour of the music controls bar, set only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int toolbarBackgroundColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554716_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate. It is also compared with the no_track string to
     * decide whether the title should be overwritten from the service.
     */
    private String statusText;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy; it can be
     * null before binding completes, so every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;


    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private Audio554716.PlaylistCacheTask cacheTask;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection; while it is null the cache menu actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Content view of the info dialog, inflated afresh each time dialog 2 is created;
     * updateTrackInfoLabels writes into it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown in the info dialog. loadTrackInfo fills these, and they are saved and restored
     * with the instance so a recreated dialog shows the same content. trackInfoScrollY is the
     * vertical scroll offset applied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means not yet computed; onCreate fills it from AppUtils.getListIconType and the share
     * paths pass it to AppUtils.getAppName.
     */
    int defaultColorIndex = -1;

    /**
     * Item whose details are being fetched for dialog 3. It is saved as "GettingTrackInfo", so
     * after recreation onCreate treats the info dialog as showing and onPrepareDialog can start
     * the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled in onDestroy and when the progress dialog is cancelled;
     * loadTrackInfo and stopProgressDialog clear it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; onPrepareDialog does not
     * fetch again for that same uri. Because the field is volatile, a write from any thread is
     * seen by later reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Both are -1 when no sound request is pending. Between the permission dialogs, the system
     * settings screen and the permission callback, pendingTrackIndex holds the menu type code (1
     * ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the list position. Every
     * end of the flow resets both to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast is reused so a quick run of toggles replaces the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Colour for active controls; this default stays until applyThemeColors resolves the toolbar
     * theme or a swatch colour arrives.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * derives it from accentColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Together with bindingInProgress this keeps onStart from binding twice; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindingInProgress = false;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and runnables posted from task callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart go through this in-process broadcast manager, so only
        // broadcasts sent inside this app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554716_activity_title);


        // The transport controls live in a ViewStub, and inflating it before the findViewById
        // calls below is what makes the play, pause and other buttons findable. Passing -1
        // (View.NO_ID) to setInflatedId keeps the id that the inflated layout's root already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up only when still null, and updatePlayPauseButtons repeats
        // the same lazy lookup, so either place can run first.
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
        // The other transport buttons are not cached; each is only wired to onClick, and a missing
        // view is skipped.
        ImageButton b;

        b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter content changes do not alter its own
        // size, so item updates skip a full relayout of the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColorIndex == -1) {
            defaultColorIndex = AppUtils.getListIconType(this);
        }

        // The local flag starts from the saved "ShowingTrackInfo" value, which the field also
        // takes, and also turns true when a fetch was pending. Only the local flag carries that
        // extra case into the age choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts the last title on screen before the service
            // reconnects and updatePlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These let onCreateOptionsMenu keep the refresh item and show a spinner that was
            // requested before the menu existed.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so a rotation does not start the
        // track again; -1 means none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file
        // and the answer comes back through PlaylistManagerReceiver. A plain playlist is built
        // here synchronously from the four resource arrays. When the manager is busy, its pending
        // reply will update the list, so only the flags and the spinner are set here.
        if (!Audio554716_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554716_track_types, R.array.Audio554716_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a one-day age limit sent to the manager
                // with the LOAD action.
                long maxAgeMilisecs = 1000 * 60 * 60 * 24;
                // The limit becomes 0 when the info dialog was showing or being fetched, whether
                // that is known from the field or from the pending item.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMilisecs = 0;
                }
                loadPlaylist(maxAgeMilisecs);
            } else {
                // Builds the list directly from the parallel files, titles, descriptions and types
                // arrays. Shuffle and repeat are taken from the stored preferences, and this
                // class's name is recorded as owner.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio554716/playlist_997695_495624_554716";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio554716_track_files,
                        R.array.Audio554716_track_titles,
                        R.array.Audio554716_track_descriptions,
                        R.array.Audio554716_track_types
                );
                playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                // refreshPlaylistView also consumes a pending auto-play if the service is already
                // connected; otherwise onServiceConnected does so later.
                refreshPlaylistView();
            }
        } else {
            // After a recreation the flags come from saved state, so they are recomputed only on a
            // fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554716_track_types, R.array.Audio554716_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion started earlier is still running; the spinner is hidden again by
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            if (Audio554716_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // repaints later with swatch colours.
        applyThemeColors(-1);
    }

    /**
     * A toolbarColor of -1 means the toolbar theme's text colour is used; any other value becomes
     * the accent directly. As an int, opaque white (0xFFFFFFFF) is also -1, so it follows the
     * theme path. With no toolbar theme attribute the accent keeps its previous value, and the
     * inactive colour equals the accent.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
            }
        } else {
            accentColor = toolbarColor;
        }

        inactiveColor = accentColor;

        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), accentColor);
        }

        // Transport icons and time labels get the accent colour, while the shuffle and repeat
        // indicators start inactive. updateShuffleIndicator and updateRepeatIndicator later choose
        // the tint per mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch was found, so the controls bar keeps its background and only the icon
        // and text colours are refreshed.
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }


    /**
     * Produces "audio_event" by lower-casing the fixed type name and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per visible period: the two flags stop a second call while a bind
        // is pending or active, and onStop clears both after unbinding.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running. A bind hands this intent
            // to onBind, not to onStartCommand, so the action is not processed as a start command.
            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so there is one registration per start/stop pair.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This runs before the bind completes, so with no service yet the controls show the idle,
        // no-track state; onServiceConnected calls it again once the service is known.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status leads to a new
        // expansion, and a SAVED status leads to a reload with the one-day age limit. Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio554716_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

        // Saves the scroll position and playback state whenever the screen leaves the foreground,
        // before onStop runs.
        savePlaylistState();

        // instanceRetained is set by onRetainCustomNonConfigurationInstance and reset here.
        instanceRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written back only when the manager is not already saving or expanding,
        // so a save is not sent while it is busy with the same list.
        if (playlistExpandable && !Audio554716_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows the running pass to be interrupted; doInBackground also ends
        // its loops once isCancelled is true.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The connection is unbound only while bound, since unbinding a connection that is not
        // bound throws IllegalArgumentException.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Receivers are removed so no broadcast updates views while the activity is stopped.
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

        // Dropping the cached views forces fresh lookups; in particular a null titleView makes
        // updatePlaybackUi take the title from the service again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending, so a later expansion must request the
        // spinner again.
        hideRefreshIndicator();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (titleBlinkTask != null) {
            titleBlinkTask.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch still running and drops the references that link this activity to
        // the task and to the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    private boolean instanceRetained;

    /**
     * The framework calls this on the outgoing instance during a configuration change, after
     * onStop, so the flag stays true for that instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is pending; on restore, getParcelable returns
        // null for the missing key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and the default of 0 in onCreate applies.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }




    /**
     * Binding to AudioService; onStart and playTrack bind with it and onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries only a reference to the service; get() may return null, and the
            // steps below check for that.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first; the blinker is restarted only when the service holds
            // this list and is paused.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                    }
                }
            }

            // Reconciles playlists. A service with no list or an empty list receives ours. A
            // service holding a matching list keeps its own instance, which this activity and the
            // adapter then adopt, so both share one current index and order. A service playing a
            // different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist = playlist.matches(currentServicePlaylist);
                    if (isSamePlaylist) {
                        playlist = currentServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }
                // A launch request for a specific track takes priority over a generic
                // play-on-connect. Both are consumed so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }

            // The indicators are refreshed even without a service, since the modes come from
            // stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playTrack then sees it as false and binds again on the
            // next play.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service switches to the shared cache file and then merges in
            // this activity's own cache file, in that order.
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio554716_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            lastTrackInfoLoader = null;
        }
    };


    /**
     * Asks the playlist manager service to expand the resource-defined playlist in the background.
     * The empty shell built here carries path, modes and owner, and is placed in the manager's
     * static slot before the service starts. The intent carries the resource ids, the JSON file
     * name and a request to save after expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554716_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio554716/playlist_997695_495624_554716";
        playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio554716_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554716_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554716_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554716_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554716_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio554716_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Protected so PlaylistCacheTask can reach the list through the activity.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int rotation = -1;
    /**
     * Current list for this screen. It may be replaced by the service's matching instance in
     * onServiceConnected or by the manager's loaded list in PlaylistManagerReceiver. It stays null
     * until onCreate or one of those sets it.
     */
    private Playlist playlist;

    /**
     * autoPlayTrack comes from the launching intent, with -1 meaning none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * consumes it.
     */
    private boolean playOnConnect;
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position saved by savePlaylistState in this activity's getPreferences
     * file, which is separate from the file returned by preferences().
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554716));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play is decided only once both the playlist and the service exist; otherwise the
        // request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean shouldAutoPlayTrack = false;
                boolean isSamePlaylist;
                Playlist currentServicePlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.matches(currentServicePlaylist);
                // Auto-play is forced while the service is idle or active. When paused, it happens
                // only if the service holds a different playlist, so a paused track in this list is
                // not restarted.
                if (audioService.isStopped() || audioService.isActive()) {
                    shouldAutoPlayTrack = true;
                } else if (audioService.isPaused()) {
                    shouldAutoPlayTrack = !isSamePlaylist;
                }
                if (shouldAutoPlayTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                boolean shouldPlay = false;
                boolean isSamePlaylist;
                Playlist currentServicePlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.matches(currentServicePlaylist);
                if (audioService.isActive()) {
                    shouldPlay = true;
                } else if (audioService.isPaused()) {
                    shouldPlay = !isSamePlaylist;
                }
                if (shouldPlay) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }


    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The list's current index is moved first, so the row highlight follows even when no service
     * is bound. The service then receives this playlist and a play intent with the row index.
     * titleView is dropped so the next updatePlaybackUi takes the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter only as a guard: a missing adapter, item or service
        // ends the call after the index change.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
        startService(intent);

        titleView = null;

        // When unbound, the same play intent is used to bind and onServiceConnected refreshes the
        // UI; when already bound the UI is refreshed now.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * "REPEAT_MODE" preference, committed synchronously. A toast appears only for non-empty text:
     * the menu passes null and stays silent, while the indicator button passes its message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the shuffle mode on the local list and shuffles it when switching to SHUFFLE, then does
     * the same on the service's list. The service's list is shuffled only when hasSameOrder says
     * its order differs from ours, and always when there is no local list. The mode is stored as
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceListPlaylist = null;
        if (audioService != null) {
            serviceListPlaylist = audioService.getPlaylist();
        }

        if (serviceListPlaylist != null) {
            serviceListPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = playlist != null ? !serviceListPlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    serviceListPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads the stored "REPEAT_MODE" and defaults to OFF when it is absent: with nothing stored,
     * "OFF" is read and valueOf gives OFF. valueOf never returns null and throws
     * IllegalArgumentException for a stored name that is not a constant. The fallbacks below are
     * reached only when preferences() returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = preferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as default; the fallback
     * chain runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = preferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Named preferences file holding the shuffle and repeat modes; any code opening this name in
     * this app sees the same values.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences.Editor editor = null;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored only when a playlist exists;
                    // commit writes synchronously.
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

        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareOptionEnabled) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that need refreshing, and its reference lets
        // showRefreshIndicator expand its action view. A spinner requested before the menu existed
        // (progressPending) is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the inflater and the already
        // filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items are checked from the stored modes, so changes
        // made with the indicator buttons show up here too.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // Each repeat mode maps to one submenu item; an unmatched mode keeps the 'off'
                // item.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text is built in order: the service's now-playing text, unless it is empty
                // or equal to no_track, then the uri of a remote current item after a space.
                // Without a track in the service, the current local row is described instead. An
                // empty result falls back to the app name.
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = describeTrack(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                result = true;
                break;
            // The repeat choices require a playlist; without one, result stays false and the base
            // class handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle choices leave result false, so after the mode is set the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Refresh saves the scroll position before expansion replaces the list, so
            // refreshPlaylistView can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * True when the service's list matches this activity's list, whatever the playback state, so
     * it does not mean audio is playing. Broadcast handling and the prev/next buttons use it to
     * decide whether this screen controls the service.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        }
        return isPlaylistPlaying;
    }

    /**
     * Context menu items carry the action in their group id and the row position in their item id.
     * onContextItemSelected decodes both, so these ids must stay distinct from each other.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;

    private static final int GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_BEGINNING = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Switches for which context menu entries are offered; the same flags are checked again when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are offered only for a valid row. The track info entry needs the item itself,
        // and the ringtone entry appears only when isPhoneCapable reports a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built; -1 means the item did not
        // come from this menu, so it goes to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound type first checks write access to system settings. With access, the
                // storage permission step runs. Without it, the user is sent to the settings
                // screen and onActivityResult resumes the flow. Codes 1, 2 and 3 travel through
                // both paths unchanged.
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // Sharing a row reuses describeTrack; a missing playlist or item shows an
                        // error toast and starts no share activity.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                String listeningText = describeTrack(shareItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the row as pendingItem and shows progress dialog 3; onPrepareDialog
                // starts the matching fetch from it.
                case GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            item1.source.isLiveStream();

                            this.pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play. A PendingIntent for AudioService is prepared with the row
                // index, player type, playlist id, manager action prefix and title. It also
                // carries a nested PendingIntent that reloads the playlist JSON, and the cache
                // side fires it after the download. Live streams and non-downloadable items are
                // skipped.
                case GROUP_CACHE_DOWNLOAD_PLAY:
                    if (this.playlist != null) {
                        AudioItem item4 = this.playlist.getItem(position);
                        if (item4 != null && item4.isDownloadable() && !item4.source.isLiveStream()) {
                            AudioItem audioItem = item4;
                            // Each PendingIntent takes a fresh request code from
                            // RequestCodes.next, because Android treats PendingIntents whose
                            // intents differ only in extras as the same one and would hand back
                            // the earlier one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            int offset = position;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", offset);
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio554716_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio554716_PlaylistManager.createLoadIntent(this, "Audio554716_playlist.json");
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the DOWNLOAD action with AUTOPLAY set and the same PendingIntent
                                // is sent to AudioCacheService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same path without the play step: AUTOPLAY is false and no PendingIntent is
                // attached.
                case GROUP_CACHE_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item5 = this.playlist.getItem(position);
                        if (item5 != null && item5.isDownloadable() && !item5.source.isLiveStream()) {
                            AudioItem audioItem = item5;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling has no intent fallback; it acts only through a bound cache service.
                case GROUP_CACHE_CANCEL:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            this.audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Deleting the cached copy falls back to the DELETE intent when the cache service
                // is not bound.
                case GROUP_CACHE_DELETE:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(item3.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", item3.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Restart from the beginning. For the track the service is currently on in this
                // list, the player seeks to 0 and the stored progress is reset. For any other row
                // only the stored progress is reset, which requires the cache service. The rows
                // are redrawn when either happened.
                case GROUP_BEGINNING:
                    boolean progressChanged = false;
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
                        progressChanged = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                        if (progressChanged) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            progressChanged = true;
                        }
                        if (progressChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which sends the service's play action
                // for the row.
                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the list the
                // service holds; other rows are ignored.
                case GROUP_PAUSE:
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups go to the base class; every handled group reports true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Second step of setting a sound. With storage permission the service starts at once. Without
     * it, the request code is the type code, so onRequestPermissionsResult can map the answer
     * back. Type 3 is sent to the service as 4, matching getRingtoneTypeName; for example,
     * choosing alarm on row 5 gives startRingtoneService(5, 4).
     */
    private void requestStoragePermissionAndSave(int trackType, int position) {
        // The type code and row are parked in the pending fields so the asynchronous answer can
        // find them.
        pendingTrackIndex = trackType;
        pendingRingtoneType = position;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirmation dialog comes first.
            // OK requests the permission, while Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio554716.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrackIndex);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, yesNoListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        trackType);
            }
        } else {
            switch (trackType) {
                case 1:
                    startRingtoneService(position, 1);
                    break;
                case 2:
                    startRingtoneService(position, 2);
                    break;
                case 3:
                    startRingtoneService(position, 4);
                    break;
            }
            // The immediate path also clears the pending pair, as every other end of the flow
            // does.
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button code; dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1–3 are the type codes chosen in requestStoragePermissionAndSave. An empty
     * grantResults, which occurs when the request is interrupted, counts as denied. The pending
     * pair is cleared on every path, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result;
        switch (requestCode) {
            case 1:
                result = grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ?
                        PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, 1);
                }
                break;
            case 2:
                result = grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ?
                        PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, 2);
                }
                break;
            case 3:
                result = grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ?
                        PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request code for the write-settings screen, read back in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * First step when the app cannot write system settings. The type and row are parked, and after
     * the user confirms, the system's manage-write-settings screen for this package opens. Cancel
     * or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(int trackType, int position) {
        pendingTrackIndex = trackType;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    /**
     * Before API 23 (M), write-settings access is granted at install time, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }



    /**
     * Receives a fetch result and shows it. It may be called from a task callback, so the UI work
     * is posted to the main-thread handler. The posted work removes the progress dialog, fills the
     * trackInfo fields and shows info dialog 2, whose onPrepareDialog copies them into its views.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result or the shared empty metadata object (compared by reference)
                    // means there is no stream data. Only the item title is shown, and the stream
                    // section stays empty, which hides it.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast ="";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title follows the item title after a blank line: for an
                            // item titled "Radio" playing "Tune", the text is "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics: online status, current and unique
                        // listeners, peak, maximum and bitrate. Each comes from its string
                        // resource and they are joined by the system line separator.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared so values from an earlier track are not
                    // shown; empty strings hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top, and showingTrackInfo lets onSaveInstanceState
                    // record that the dialog is up.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Drops the finished track-info fetch. */
    void stopProgressDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    /** A new track's info opens scrolled to the top. */
    void saveSettings() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that is not the last failed stream. A null uri gives false, so
     * onPrepareDialog shows empty metadata instead of fetching.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }





    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from Playlist.isExpandable for the resource arrays, or from saved state. It selects
     * between manager-driven loading, saving and refresh on one side and the direct resource build
     * on the other.
     */
    private boolean playlistExpandable;

    /**
     * refreshMenuItem exists only while the menu has the refresh item. progressPending records a
     * spinner request made before the menu existed, and needRefresh says whether the refresh item
     * is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;

    private CacheHelper lastTrackInfoLoader;

    /**
     * True while info dialog 2 is showing. OK and cancel clear it, and loadTrackInfo sets it. It
     * is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialogs: each id is created once and then prepared on every show, until removeDialog
     * discards it. Id 2 is the info dialog and id 3 the indeterminate progress dialog; other ids
     * go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The info view is inflated here rather than in the prepare step, so trackInfoView
                // always belongs to the current dialog 2.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
                // Cancelling the progress dialog cancels the fetch and clears the pending item. It
                // then removes the dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

    /** Copies the trackInfo* fields into the info dialog's views. */
    void updateTrackInfoLabels() {
        // Runs only while the info dialog is meant to show and its view exists. Each section's
        // heading, divider and text appear only when that field is non-empty; the title instead
        // falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }

            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                    // The saved scroll offset is applied from a posted runnable, so it runs after
                    // the current pass, once the new text can be laid out. It is restored only
                    // when a description section is shown.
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

    /**
     * Dialog 2 copies the stored fields into its views. Dialog 3 starts the fetch for pendingItem
     * and picks the method by item kind. After recreation the framework restores a managed dialog
     * and prepares it again, so the restored pendingItem restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoLabels();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata from their uri, unless this uri failed last
                // time; in that case empty metadata is shown at once.
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastMetadata info) {
                                // remember the stream whose status page could not be read
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                // A failed fetch is passed on as the shared empty metadata, so
                                // loadTrackInfo always receives a value and shows the dialog.
                                loadTrackInfo(item, info != null ? info : ShoutcastMetadata.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        loadTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-stream items use a TrackInfoDialogCallback; bundled assets are read
                    // through an asset file descriptor and other items by uri.
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String assetFileName = item.uri;
                            // An asset path gets the playlist folder as prefix when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            task.execute(getAssets().openFd(assetFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoUnavailableRunnable(this));
                            }
                        }
                    } else {
                        RemoteFileInfoTask task = new RemoteFileInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed from a posted runnable,
                // after this prepare call has returned.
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
     * Return from the write-settings screen. The result code is not consulted; canWriteSettings is
     * checked again. When access now exists, the parked type and row continue to the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingTrackIndex != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionAndSave(pendingTrackIndex, pendingRingtoneType);
                    }
                } else {
                    pendingTrackIndex = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone capable; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, a
     * playlist exists, the row is valid, the item is not a live stream, and that the device is
     * phone capable when type 1 is requested; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startRingtoneService(int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (isPhoneCapable() || type != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeString = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are named, and any other value throws IllegalArgumentException; every call
     * in this class passes one of those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text for one item. With a title, any artist, album and year follow in
     * parentheses, separated by commas: title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)". A remote item adds its uri after a space. Without a title the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                text = nowPlayingText;
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artistText;
                        if (hasAlbum) {
                            text += ", " + albumText;
                        }
                        if (hasYear) {
                            text += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        text += albumText;
                        if (hasYear) {
                            text += ", " + yearText;
                        }
                    } else {
                        if (hasYear) {
                            text += yearText;
                        }
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's list to the service and plays its current index, or 0 when
            // there is no list, so the service switches to this list even if another one was
            // loaded.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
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
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    // blinks the elapsed time while playback is paused
    private Blinker titleBlinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the elapsed-time label
            // alternates between visible and invisible; a tick with no cached label changes
            // nothing.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Phase of the blink; stopTitleBlink makes the label visible regardless of this value.
     */
    private boolean titleBlinkVisible;

    /**
     * Ticks the seek bar and elapsed time once a second while the service plays. Each run
     * reschedules itself only while isPlaying is true, so the loop ends on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered in progressPending and onCreateOptionsMenu shows it.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears a remembered request, so a spinner asked for before the menu existed is not
     * shown later.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Re-syncs the controls with the service, and caches the seek bar it looks up for the
     * receivers. When the service holds this list, the bar is enabled and, with a track, takes the
     * duration as its maximum along with position, times and title. Otherwise the bar is disabled,
     * the times read 0:00, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view was dropped, no
                    // status is known, or the status reads no_track, so an error message set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second ticker; progressUpdater then keeps itself going
                        // while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while it holds this list, and the
                // elapsed label follows the thumb in any case. Changes made by code (fromUser
                // false) are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAgeMillis. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.action.LOAD", null, this, Audio554716_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio554716_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is placed in the manager's static slot before the service starts, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.action.SAVE", null, this, Audio554716_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio554716_playlist.json");
        Audio554716_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE changes only the tint, to the accent colour, and keeps whatever image is set.
     * Sequential and any other mode restore the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon. The other modes use the plain repeat
            // icon, tinted with the accent for ALL_TRACKS and with the inactive colour for OFF.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the accent tint from the next
                    // line is the one that shows.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one toast created with empty text; setText followed by show replaces the text of a
     * toast already on screen.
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

    private TextView totalTimeView;

    private void setTotalTime(String time) {
        // The time views are looked up on first use and cached; a missing view skips the update.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private TextView currentTimeView;

    /**
     * currentTimeView is also the view the blinker toggles, so blinking has an effect only after
     * this lookup has run once.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private TextView titleView;

    /**
     * statusText is recorded before the view is touched, so the text reaches onSaveInstanceState
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private SeekBar seekBar;

    /**
     * Stopping leaves the label visible, so a blink that ended in its hidden phase does not keep
     * the label hidden. Without a cached label the blinker is left running.
     */
    private void stopTitleBlink() {
        if (titleBlinkTask != null && currentTimeView != null) {
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound and the file it maps the name to exists on disk; a
     * null or empty name gives false.
     */
    private boolean isCachedFileExisting(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Passes a freshly loaded list to the service without losing its place. If the service holds a
     * list that differs from this activity's list and does not match the loaded one, the service
     * is left alone. Otherwise the loaded list takes the service's current index, the player state
     * is copied and the service switches to it. Callers assign playlist to the loaded list
     * beforehand, so the isSameAs test compares against the loaded list itself.
     */
    private void applyPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceListPlaylist = audioService.getPlaylist();
            if (serviceListPlaylist != null) {
                if (!serviceListPlaylist.isSameAs(playlist)) {
                    if (!serviceListPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when its item is the one the
                    // service is playing. Otherwise the playing item is looked up in the loaded
                    // list by item and then by uri, and -1 results when it is absent.
                    int serviceIndex = serviceListPlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceListPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not valid for the loaded list, including -1, leaves its
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the controls from service broadcasts; everything is ignored unless the service holds
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button early and resets
                    // the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the time label blinking; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked while the
                // service is stopped and the title is not already no_track, matching the Stopped
                // case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the replies of the playlist manager service to LOAD, SAVE and EXPAND requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous local list. A true value requires a service, so the later audioService
                // calls under it have one.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554716_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back with those modes through the manager.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinkTask != null) {
                                    titleBlinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that no save is sent, because the EXPAND request
                // already asked the manager to save, and the spinner is hidden at the end.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio554716_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when no list was returned, so a failed expansion does not leave the
                // spinner running.
                hideRefreshIndicator();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only an expansion error hides the
                    // spinner; save and load errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback. Its result tells onPostExecute whether the rows need redrawing. activity must be
     * assigned before execute, as every step reads through it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio554716 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Rows are redrawn only for a pass that was not cancelled and changed something.
            if (!isCancelled() && ((Boolean) obj).booleanValue()
                    && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean refresh = false;

            // The work needs both a playlist and a bound cache service; without either, refresh
            // stays false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // autoDownload decides whether cached files count as present;
                // audioCacheOkForDownload decides whether queued downloads may start.
                boolean autoDownload = NetworkUtils.isCacheAvailable();
                boolean audioCacheOkForDownload = NetworkUtils.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // With the service connected, each item that has a cache record is reconciled.
                    // A cached flag without a usable file is cleared, and a DOWNLOADED record gets
                    // the flag when its file exists or returns to NONE otherwise. Queued
                    // downloadable non-stream items start downloading when allowed. PLAYING or
                    // STREAMING records of items that are not the service's current track become
                    // STOPPED. The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(autoDownload && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDownload && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (audioCacheOkForDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The service's current item in this list gets STREAMING or PLAYING
                            // while playing and PAUSED while paused; in any other state its record
                            // is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-flag reconciliation runs; no download is
                    // started and no playback state is written.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (autoDownload && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoDownload && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // refresh is true when a cache flag or state was changed or a playback state was
            // written for the current item.
            return Boolean.valueOf(refresh);
        }

    }
}
