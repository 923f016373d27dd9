/*
 * Lists a screen's tracks and plays them through a bound AudioService; the subclass supplies
 * resource ids, the playlist manager and the track-info helpers. The playlist comes from the
 * resource arrays or, when expandable, from the manager service, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts replace it and pass it on to the service. The service binding and both
 * receivers exist only between onStart and onStop. Rows and player buttons become intents to
 * AudioService, whose broadcasts drive the player controls. Track info passes through progress
 * dialog 3, a background task and dialog 2, with its values kept in trackInfo fields across
 * rotation.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and plays them: the jobs of the screens that have no
 * class of their own. A screen names its title, track arrays, row layout, playlist file and path and
 * its playlist manager, and creates the helpers of its track-info flow.
 */
public abstract class AudioActivity
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Per-screen resource ids and names, fixed at construction: they pick the title, the four
     * parallel track arrays, the row layout, and the playlist file and path the manager reads and
     * writes.
     */
    private final int titleId;
    private final int trackFilesId;
    private final int trackTitlesId;
    private final int trackDescriptionsId;
    private final int trackTypesId;
    private final int rowLayoutId;
    private final String playlistFile;
    private final String playlistPath;
    private final Class<?> managerClass;
    /** The manager's action prefix, which its actions and broadcasts start with. */
    private final String actionPrefix;

    /**
     * Every manager intent and filter is built by appending to actionPrefix, as in actionPrefix +
     * "action.LOAD", so it must be the prefix of the given managerClass.
     */
    protected AudioActivity(int titleId, int trackFilesId, int trackTitlesId, int trackDescriptionsId,
                            int trackTypesId, int rowLayoutId, String playlistFile, String playlistPath,
                            Class<?> managerClass, String actionPrefix) {
        this.titleId = titleId;
        this.trackFilesId = trackFilesId;
        this.trackTitlesId = trackTitlesId;
        this.trackDescriptionsId = trackDescriptionsId;
        this.trackTypesId = trackTypesId;
        this.rowLayoutId = rowLayoutId;
        this.playlistFile = playlistFile;
        this.playlistPath = playlistPath;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
    }

    // The screen's playlist manager: its status checks and the playlist it loads, expands and saves.
    abstract PlaylistStatus getManagerStatus();

    /**
     * When true during onCreate, the refresh progress is shown at once instead of starting a new
     * request.
     */
    abstract boolean isManagerExpanding();

    /**
     * Checked in onCreate: while true no load or build starts, so a rotation does not repeat a
     * request whose broadcast will still arrive.
     */
    abstract boolean isManagerLoadingOrExpanding();

    /**
     * Checked in onStop: while true no save is started, so two manager jobs do not overlap.
     */
    abstract boolean isManagerSavingOrExpanding();

    /**
     * Read after PLAYLIST_LOADED and PLAYLIST_EXPANDED; written by expandPlaylist and savePlaylist
     * just before they start the manager.
     */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's helper that fills the info dialog from the tags read for the item. */
    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /** The screen's helper that fills the info dialog from the item alone when no tags can be read. */
    abstract Runnable newTrackInfoRunnable(AudioItem item);

    /** Information about the parent activity. */
    private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return AudioActivity.sAndromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not read yet; onCreate fills it once from AppUtils, and the share text uses it to
     * get the app name.
     */
    int listIconType = -1;

    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the player controls.
     */
    private int toolbarSwatchColor;
    /**
     * Pending permission flow: the request code (1 ringtone, 2 notification, 3 alarm) and the row
     * index to apply. It is kept across the rationale dialog, the system settings screen and the
     * permission result, and -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the broadcast manager, the player controls and the list must exist
     * before state is restored and the playlist is built, because setTrackTitle and
     * refreshPlaylistAdapter look those views up and return or skip when they are missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);
        // Set below when a track-info request was still pending at save time; it feeds the age
        // limit given to the manager.
        boolean showingDialog = false;

        // Insert player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // -1 is View.NO_ID, which lets the inflated controls keep the id from their own
            // layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View playerControls = stub.inflate();
            if (playerControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before the playlist is built, since
        // refreshPlaylistAdapter returns early while recyclerView is null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listIconType == -1) {
            listIconType = AppUtils.getListIconType(this);
        }

        // Restore UI state.
        if (savedInstanceState != null) {
            // These keys must match onSaveInstanceState; a saved pendingTrackItem shows that a
            // fetch was in progress, which also turns on showingDialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The player title is restored at once so it shows before the service reconnects and
            // updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or create playlist.
        if (!isManagerLoadingOrExpanding()) {
            // Nothing is started while the manager is already busy, so its answer to the earlier
            // request is what fills the list.
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for playlists the
                // manager expands.
                needRefreshAction = true;
                // Don't clobber existing playlist if track info is still to be displayed.
                long ageLimitMsecs = showingTrackInfo || showingDialog ? 0 : 24L * 60 * 60 * 1000;

                // The limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track info is shown
                // or pending; it reaches the manager as MAX_AGE_MILLISECS.
                loadPlaylist(ageLimitMsecs);
            }
            else {
                // No expansion required, just create the playlist from the @array lists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = playlistPath;
                // This path builds the playlist on the UI thread from the four arrays, with
                // shuffle and repeat from the saved preferences and the concrete screen's class
                // name as owner.
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, trackFilesId,
                                    trackTitlesId, trackDescriptionsId,
                                    trackTypesId);
                trackExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After rotation these flags were restored from the bundle; only a fresh start works
            // them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
                needRefreshAction = playlistExpandable;
            }

            // Show progress bar if expanding a playlist.
            if (isManagerExpanding()) {
                // Shows the refresh progress at once, or marks it for onCreateOptionsMenu when the
                // menu does not exist yet.
                showRefreshItem();
            }
        }

        // Volume button will control music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads into the same layout again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 tells applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the player controls: play, pause, prev, next, the title and both times get
     * primaryColor, while shuffle and repeat get secondaryColor, the theme's inactive shade of it.
     * With color -1 the primary comes from the toolbar theme's text colour and keeps its old value
     * when that theme attribute is 0.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor equals primaryColor unless a toolbar theme gives an inactive shade.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        ImageView controlIcon = (ImageView) findViewById(R.id.play);

        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView controlText = (TextView) findViewById(R.id.track_title);

        if (controlText != null) {
            controlText.setTextColor(primaryColor);
        }
        controlText = (TextView) findViewById(R.id.time_current);
        if (controlText != null) {
            controlText.setTextColor(primaryColor);
        }
        controlIcon = (ImageView) findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlText = (TextView) findViewById(R.id.time_total);
        if (controlText != null) {
            controlText.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background as it was. The primary colour is reapplied in
     * every case, and a primaryColor of -1 makes applyThemeColors fall back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    //*****************************************
    // ACTIVITY OVERRIDES
    //*****************************************

    @Override
    protected void onStart() {
        // Binds at most once at a time: serviceBinding stays true until onStop, and
        // onServiceConnected sets serviceBound.
        super.onStart();
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START",
                                              null, this, AudioService.class);

            // PLAYER_TYPE 0 is the same value the play button sends.
            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            // Receivers are created here and set to null in onStop, so each start after a stop
            // registers them again exactly once.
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
        if (playlistManagerReceiver == null) {
            // Filters are built from actionPrefix, so this screen reacts only to broadcasts that
            // carry its own manager's prefix.
            IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");

            filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
            filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(actionPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not bound yet, this shows the idle no-track state until
        // onServiceConnected calls it again.
        updatePlayerUi();
    }


    /**
     * Only expandable playlists are refreshed here: status EXPANDED runs expansion again, SAVED
     * reloads with the 24 h limit, and any other status does nothing beyond the ad reset.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = getManagerStatus();

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long ageLimitMsecs = 24L * 60 * 60 * 1000;

                loadPlaylist(ageLimitMsecs);
            }
        }
    }

    /**
     * Each pause stores the list position, player state and current track in the activity's
     * preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinds and unregisters so no service callback or broadcast reaches a stopped screen, and
     * drops the cached title view and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two manager jobs do not
        // overlap.
        if (playlistExpandable && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }
        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from broadcasts.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a restart does not show stale progress.
        hideRefreshItem();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Cancels the running track-info task with interruption and drops the pending item and the
     * service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The pending item is saved only when present; onCreate uses its presence to tell that a fetch
     * was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog's scroll view only while it is shown;
        // otherwise the key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    //*****************************************
    // PRIVATE METHODS
    //*****************************************

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays. A playlist built
        // with the path, modes and owner but without the arrays is put in the manager first. The
        // intent then carries the array ids, the file name and SAVE_AFTER_EXPANDING true. The
        // answer is PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, and both
        // hide the progress.
        Intent serviceIntent = new Intent(actionPrefix + "action.EXPAND", null, getApplicationContext(), managerClass);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = playlistPath;
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        setManagerPlaylist(expander.build());
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", trackFilesId);
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", trackTitlesId);
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsId);
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", playlistFile);
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Show progress bar until expanded or load failed.
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener; later calls only swap the playlist. Then it scrolls to the saved top row.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, rowLayoutId));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Start at previous scroll position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // listIndex is written by savePlaylistState; 0 when never saved.
            int savedIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }


    /**
     * Marks the row current in the local playlist and, when a service is bound and the row has an
     * item, hands the playlist over and asks AudioService to play that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-play off; the TRACK_INDEX extra names the track to start.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(),
                                             null, this, audioService.getClass());

            playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // Force the track title view to be looked up again.
            trackTitleView = null;
            // If the connection dropped, the play intent is also used to bind again, and
            // updatePlayerUi then runs from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this file shared by all screens, while the list position is
     * kept per activity class through getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, stores its enum name
     * under REPEAT_MODE, and shows the toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists and the icon, stores it under
     * PLAYLIST_MODE, and shows the toast only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle current playlist immediately.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when it is not the same list as the local one,
            // which was already shuffled above; with no local playlist it is shuffled whenever the
            // mode is SHUFFLE.
            boolean shuffle = playlist != null ? !servicePlaylist.matches(playlist) : true;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && shuffle) {
                // Service's current playlist could be a different queue.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws IllegalArgumentException on a
     * name that is no RepeatMode. The fallbacks below run only when no preferences object comes
     * back: the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default; valueOf throws on an unknown name.
     * Only without a preferences object does it fall back to the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Nothing is stored before onCreate has made the layout manager.
     */
    private void savePlaylistState() {
        // Save scroll position.
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // Player state and current index are stored beside the position, under
                        // playerState and currentTrack.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //*****************************************
    // METHODS
    //*****************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options depend on flags: share shows as an always-visible action when showShareAction is
        // set, and refresh exists only while needRefreshAction holds.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeping the refresh item lets showRefreshItem expand it later, and progress asked
            // for before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries for the current shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleSubmenuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                                                           ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed map to the off entry.
                int repeatSubmenuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatSubmenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubmenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubmenuItem = repeatMenu.findItem(repeatSubmenuId);

                if (repeatSubmenuItem != null) {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle entries, and repeat entries without a playlist,
     * leave handled false and so also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing title when it has a track, skipping
            // the no-track string, plus the item URI when shareable; else from the local current
            // item. If still empty, the app name is used.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            // With title "Song" and URI "u" the text becomes the listening_to
                            // string for "Song", a space, then "u".
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        text = buildNowPlayingText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, listIconType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The list position is stored before the manager rebuilds the playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and its playlist matches this screen's; receivers, seeking
     * and prev/next depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones can only be set on devices with telephony.
            if (showSetRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Item ids are row positions, so -1 goes straight to super.
        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 4:
                    // Each action checks its show flag again, so an entry turned off does nothing
                    // even if selected.
                    if (!showShareMenu) {
                        break;
                    }
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, listIconType));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // With write-settings permission the storage check runs next; otherwise the user
                // is sent to the settings screen first, and both paths end in applySetType with
                // the row index.
                case 1:
                    if (!showSetRingtoneMenu) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestSettingsPermission(1, index);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The item is held in pendingTrackItem, where onPrepareDialog and
                            // onSaveInstanceState find it.
                            pendingTrackItem = audioItem;
                            showDialog(3);  // fetching task is started when dialog is prepared
                        }
                    }
                    break;

                case 2:
                    if (!showNotificationMenu) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (!showAlarmMenu) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                    break;

                // Groups from super's own menu are passed on to super.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request code and row, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the
     * sound is set at once and the pending pair cleared. If a rationale is due, a dialog asks
     * first. Otherwise the permission is requested with the same code and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestCode, int result) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = result;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK requests with the stored code; cancel, any other button and a
                            // back dismissal all clear the pending pair.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(AudioActivity.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                            break;

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission has already been granted, continue as usual.
            switch (requestCode) {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    applySetType(result, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applySetType(result, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    applySetType(result, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonOnClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonOnClickListener)
                .setNegativeButton(android.R.string.cancel, buttonOnClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 match the context-menu groups; only a first result of PERMISSION_GRANTED
     * applies the stored row. The pending pair is cleared in every case, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySetType(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySetType(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySetType(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there; cancel clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int result) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = result;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open Android Settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        AudioActivity.this.startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                    break;

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Before API 23 (VERSION_CODES.M) writing settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the pending request at once, then posts the dialog swap to uiHandler, which belongs
     * to the thread that created the activity. With no handler nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // The new info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    /** Forgets the finished track-info request. */
    void clearTrackInfoDialog() {
        // After this, a cancel of the progress dialog or a rotation no longer sees the request.
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void populateTrackInfoFields() {
        // Does nothing while the dialog is not shown or its view is not inflated; onPrepareDialog
        // calls it again when dialog 2 opens.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // A null or empty title shows the no-title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each optional field shows its heading, divider and text when non-empty and hides all
            // three otherwise, so the empty strings set by the track-info helpers collapse their
            // rows.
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
            }
            else {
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
            }
            else {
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
            }
            else {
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
            }
            else {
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
                    // Scroll is restored only on the path that shows a description; posting lets
                    // layout finish before scrollTo runs.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Restore the scroll position once laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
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
            return;
        }
    }

    /** The next info dialog opens at its top. */
    void refreshTrackInfoControls() {
        // onSaveInstanceState overwrites this with the live offset while the dialog is shown.
        trackInfoScrollY = 0;
    }

    /** Returns false for the stream whose info page could not be read last time. */
    private boolean shouldFetchShoutcastInfo(String url) {
        // A null URL also returns false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info view and 3 the progress shown while info
     * is fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The view is inflated afresh each time the dialog is created, and trackInfoView
                // is what populateTrackInfoFields and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a later save stores false
                                // and the dialog is not reopened with old data.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next request builds a new one; with no task running, the cancel leaves the
            // fields as they are.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingTrackItem: live streams use MetadataFetchTask, packaged assets
     * AssetMetadataTask, and anything else RemoteFileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            populateTrackInfoFields();
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (shouldFetchShoutcastInfo(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastMetadata metadata) {
                                // A null result marks the stream URL as bad, so the next request
                                // for it skips the fetch and goes straight to the empty metadata.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);

                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream marked bad is shown with ShoutcastMetadata.empty() and no fetch.
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback trackCallback = newTrackInfoCallback(item);

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackCallback);

                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "ringtones" and URI "a.mp3" the asset opened is
                        // "ringtones/a.mp3"; a null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the request is dropped and the screen's
                        // fallback runnable shows title and description only.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(newTrackInfoRunnable(item));
                        }
                        return;
                    }
                }
                RemoteFileInfoTask remoteTask = new RemoteFileInfoTask(trackCallback);

                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the dialog is removed in a
            // posted step rather than while it is being prepared.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen: if the grant now holds and a request
     * is pending, the flow moves on to the storage check; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is no live stream and, for a ringtone, the device has telephony. Each failure shows its
     * own toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void applySetType(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * With title "Song", artist "A", no album and year "2001" the title becomes "Song (A, 2001)",
     * and a shareable item adds a space and its URI. Without a title the URI alone is used, and
     * with neither listening_to gets an empty string. The result is always wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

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
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * With real metadata, the song title is appended to the item title after a blank line, for
     * example "Radio", a blank line, then "Tune". The stream block is built as below; null or
     * empty metadata keeps only the item title and an empty block. Artist, album and year are
     * cleared in both cases, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A nonzero online flag reads as online. The block has five lines: status,
            // current/unique listeners, peak, max and bitrate, separated by the platform line
            // separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Hands the given playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service plays a list other than the old local one, the new list is
                // taken up only if it matches the service's list, and then the current index is
                // recovered.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is used only if it points at the item the service
                    // reports as current. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI, and -1 stays when neither finds it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The player state is copied whenever the service has a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** true while showing track info for any track. Handles screen rotation changes. */
    boolean showingTrackInfo;

    /**
     * Values of the info dialog: written by the track-info helpers and setTrackInfo, shown by
     * populateTrackInfoFields and carried across rotation in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog, saved on rotation and reset to 0 for each new item.
     */
    int trackInfoScrollY;

    /** AudioItem for which track info is pending. Handles screen rotation changes and background task. */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for pendingTrackItem; cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Registered in onStart and unregistered and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the manager service builds the playlist; it drives the reload in onRestart and the
     * save in onStop, and is restored across rotation.
     */
    private boolean playlistExpandable;

    // UI components
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, held only while needRefreshAction is set; null otherwise.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records progress asked for before the menu existed, and
     * needRefreshAction keeps the refresh item in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Last URL or error text whose info could not be read; shouldFetchShoutcastInfo skips a fetch
     * for a URL equal to it. Being volatile, writes from another thread are seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The list on screen; replaced by the manager's playlist after a load or expansion, and by the
     * service's own instance when the two match.
     */
    private Playlist playlist;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Null forces setTrackTitle to look the view up again; onStop and playTrack clear it.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;

    /**
     * One toast reused by showToast for each message.
     */
    private Toast toast = null;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Start values until applyThemeColors sets the theme colours.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding is
     * true from a bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Menu switches, all true here, so every entry is offered when the device allows it.
     */
    private boolean showSetRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Blink phase of the current-time text.
     */
    private boolean progressVisible = false;
    /**
     * Created with the activity, so posted work runs on that thread.
     */
    private final Handler uiHandler = new Handler();

    private String statusText;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder holds a reference to the service that can yield null; the null checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused service playing this list starts the time blink.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches replaces the local one, so both share
                // index and state; an empty or missing one is replaced by the local list, with
                // auto-play off in both cases.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

            }
            // The icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService still points at the old service until the next
        // connect or onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Blinks the current time while paused. */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility; resetTrackTitleBlink stops it and leaves the
                // time visible.
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();

                // -1 means no position yet, and the time text then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // It posts itself again only while playing, so a pause ends the loop;
                // updatePlayerUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //*****************************************
    // INNER CLASSES
    //*****************************************

    public class AudioServiceReceiver
        extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays another list, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this playlist isn't playing, ignore.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");

                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is null or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title, switches the button to pause and sets
                    // progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackTitleBlink();

                        // Clear out old text, but don't clear out "No track" when it is already showing.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTrackTitleBlink();
                        break;

                    // Paused starts the blink; Preparing, Stopped and Playing stop it through
                    // resetTrackTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // Any state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track string; while stopped, new text
                // blanks the title unless it already reads no-track.
                if (text != null && text.length() != 0) {
                    // Don't replace status text while stopped.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions only ERROR changes anything: a non-null message replaces
            // the title.
            if (!"com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the manager's answers: a load or expansion replaces the local playlist and passes
     * it to the service, a failed load starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService turns false when no service is bound or the service plays a list that
            // does not match, so the new playlist is not forced on it.
            boolean updateService = true;

            if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the swap and applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = getManagerPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is handed back to the manager and saved again straight away.
                    savePlaylist();
                    // When updateService is true, audioService is not null by the check above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            // A failed load falls back to building the playlist from the resource arrays.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }
            if ((actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same as a load but without a save, since the expand intent asked for one, and
                // the refresh progress is hidden even when no playlist comes back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = getManagerPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED is ignored. For ERROR only ERROR_EXPANDING acts, by hiding the
            // progress, and valueOf throws on a status name it does not know.
            if (!(actionPrefix + "broadcast.PLAYLIST_SAVED").equals(action)
                    && (actionPrefix + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Dispatches by view id; play, pause and stop need a bound service and do nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();

            // Play hands the local list to the service and starts its current index, or 0 without
            // a playlist.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(),
                                                     null, this, audioService.getClass());

                    playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX",
                                          playlist != null ? playlist.getCurrentIndex() : 0);

                    playerIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);

                    startService(playerIntent);
                }
            }
            else {
                if (itemId == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass()));
                    }
                }
                else {
                    if (itemId == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass()));
                        }
                    }
                    else {
                        // Prev and next go to the service only while it plays this list; otherwise
                        // they move the local selection and redraw the rows, or report that there
                        // is no playlist.
                        if (itemId == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(),
                                                        null, this, audioService.getClass()));
                            }
                            else {
                                // Select previous playlist item.
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                                    if (playlistAdapter != null) {
                                        playlistAdapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else {
                            if (itemId == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(),
                                                            null, this, audioService.getClass()));
                                }
                                else {
                                    // Select next playlist item.
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                                        if (playlistAdapter != null) {
                                            playlistAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast
                                // naming the new state.
                                if (itemId == R.id.indicator_shuffle) {
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                       getString(R.string.audio_shuffle_is_on));
                                    }
                                    else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                       getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else {
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // with a toast naming the new mode.
                                    if (itemId == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();

                                        switch (repeatMode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                              getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                              getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                              getString(R.string.repeat_is_off));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a menu yet, the request is kept in startProgressWhenReady and onCreateOptionsMenu
     * applies it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even when there is no refresh item.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call and does nothing without it. With no service or
     * another list playing, it shows the idle state: disabled bar, 0:00 times, play button and the
     * no-track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackTitleBlink();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, no status is
                    // kept, or the status is the no-track string, so an error message already
                    // shown stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only touch changes (input true) seek, and
                // only while this list plays, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean input) {
                        if (input && audioService != null) {
                            // Only seek if this playlist is running.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load playlistFile no older than the given limit; the answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent(actionPrefix + "action.LOAD",
                                          null, this, managerClass);

        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", playlistFile);
        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * The local playlist is handed to the manager before the SAVE intent starts, so the job writes
     * this list to playlistFile.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(actionPrefix + "action.SAVE",
                                          null, this, managerClass);

        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", playlistFile);
        setManagerPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Play and pause are never both visible: pause shows only when playing and the service plays
     * this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isRunningCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isRunningCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isRunningCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current image with primaryColor; SEQUENTIAL and any other mode set
     * the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain one and differ
     * only in colour, secondary for off and primary for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; one toast is created lazily and its text replaced on later
     * calls.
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
     * The view is looked up once and cached; without it the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Caches the view, which resetTrackTitleBlink and the blinker also need.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes even without a view, so the text still reaches onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Needs the time view already cached; without it the blink keeps running.
     */
    private void resetTrackTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
