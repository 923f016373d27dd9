/*
 * Shows a playlist of audio tracks built from four parallel resource arrays and drives playback
 * through a bound AudioService. Playlists that need expanding are loaded, expanded and saved by
 * Audio566491_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Smaller lists are built directly in onCreate. onStart binds the player
 * and registers the receivers, and onStop saves, unbinds and unregisters in the reverse order.
 * Most work hangs off the shared fields playlist and audioService, which are reconciled so both
 * sides can end up holding one Playlist instance. Context-menu actions set a track as ringtone,
 * notification or alarm sound through a chain of permission steps, share it, or open a track-info
 * dialog filled by background tasks.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the adapter's item-click and context-menu callbacks and the transport buttons' click
 * listener, so every list tap, long-press and control press ends up in this activity and acts on
 * the fields playlist and audioService.
 */
public class Audio566491 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is replaced by the playlist manager's current playlist when a
     * load or expansion finishes, and by the service's own instance in onServiceConnected when the
     * two match.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshItem;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * File name the playlist manager uses for both LOAD and SAVE. It must stay the same across
     * releases or a previously saved playlist is no longer found.
     */
    private static final String PLAYLIST_FILENAME = "Audio566491_playlist.json";
    /**
     * Given to every PlaylistExpander as its path, so a playlist built here and one expanded by
     * the manager carry the same path.
     */
    private static final String PLAYLIST_ID = "Audio566491/playlist_997695_495624_566491";
    /**
     * The four array resources are read as parallel lists (files, track types, titles,
     * descriptions). They are passed to Playlist.fromResources for direct builds and to the
     * manager's EXPAND intent for expansion.
     */
    private static final int FILES_RESID = R.array.Audio566491_track_files;
    private static final int TYPES_RESID = R.array.Audio566491_track_types;
    private static final int TITLES_RESID = R.array.Audio566491_track_titles;
    private static final int DESCRIPTIONS_RESID = R.array.Audio566491_track_descriptions;

    /**
     * Mirror of the text last put in the title view. It is written even when the view is absent
     * and saved in the instance state, and it is compared with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * Together they keep onStart from issuing a second bind while one is pending, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private CacheHelper cacheItemLoader;
    /**
     * Saved and restored with the instance state and compared against a track URI in
     * isNewTrackUrl.
     */
    volatile String lastBadHtml;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Preferences win over the other sources: when the file opens, the stored "REPEAT_MODE" name
     * (default "OFF") is turned into the enum, so the playlist and service fallbacks run only when
     * getAudioPreferences returns null. With an empty preferences file the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeString;
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            modeString = Playlist.RepeatMode.OFF.name();
            modeString = prefs.getString("REPEAT_MODE", modeString);
            // Enum.valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant, so only names written by setRepeatMode should be stored under this key.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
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
     * Same lookup order as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default. The value read here is what onClick toggles and what onPrepareOptionsMenu checks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeString;
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            modeString = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeString = prefs.getString("PLAYLIST_MODE", modeString);
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566491_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * All switches start true. They decide which context-menu entries are added and whether the
     * share action stays in the options menu, and onContextItemSelected checks them again before
     * acting.
     */
    private boolean allowRingtone = true;

    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 marks the value as not yet fetched. onCreate fills it from AppUtils.getListIconType, and
     * it is later passed to AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by cacheConnection.onServiceConnected. While it is null, cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache check, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566491_activity_title);

        // The controls layout is inflated into the stub. Passing -1, the value of View.NO_ID, lets
        // the inflated root keep the id from its own layout instead of taking one from the stub.
        // If nothing inflates, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // play and pause may already be cached by updatePlayPauseButtons. All six controls
        // register this activity, and onClick dispatches on the view id.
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

        ImageButton btnForward = (ImageButton) findViewById(R.id.next);
        if (btnForward != null) {
            btnForward.setOnClickListener(this);
        }


        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is expected in audio_main and is used without a null check here. Fixed
        // size lets item changes skip a full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (accentColor == -1) {
            accentColor = AppUtils.getListIconType(this);
        }

        // Whether the saved state had the track-info dialog open or a track-info fetch in
        // progress. Either one forces the playlist load below to use a maximum age of 0.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState under the same keys. A restored
        // status text is pushed straight back into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(bundleKeyShowingTrackInfo);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(bundleKeyLastBadHtml);
            trackInfoItem = savedInstanceState.getParcelable(bundleKeyTrackInfoId);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(bundleKeyTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(bundleKeyTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(bundleKeyTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(bundleKeyTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(bundleKeyTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(bundleKeyTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(bundleKeyTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(bundleKeyStatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(bundleKeyProgressPending);
            needRefreshAction = savedInstanceState.getBoolean(bundleKeyNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(bundleKeyPlaylistExpandable);
        }

        // The AutoPlayTrack extra is honoured only on a fresh start. After recreation
        // autoPlayTrack keeps its initial -1, so the track is not started a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from its saved file, and
        // any other playlist is built synchronously from the resource arrays. When the manager is
        // busy, its pending broadcast will deliver the playlist, so only the flags are set and the
        // spinner is resumed for an expansion.
        if (Audio566491_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, TYPES_RESID, FILES_RESID);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age accepted for the saved playlist file. A
                // restored track-info state passes 0 instead.
                int maxAge = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Direct build: the expander is filled from the arrays with the persisted shuffle
                // and repeat modes and this class as owner, and refreshList then binds the result
                // to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, FILES_RESID, TITLES_RESID, DESCRIPTIONS_RESID, TYPES_RESID);
                playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On recreation the restored expandable and refresh-action flags are kept, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TYPES_RESID, FILES_RESID);
                needRefreshAction = playlistExpandable;
            }
            if (Audio566491_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the volume keys to the music stream, loads the content ad, records the rotation
        // and colours the controls from the theme (-1 selects theme-derived colours).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * A swatch of -1 leaves the controls background as it is. The text colour is passed on, and -1
     * again means "take it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    private int swatchColor;
    /**
     * Start-up colours, used until applyToolbarColors computes real ones.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // -1 means: derive the colour from the toolbar theme
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context primaryDark = ThemeUtils.resolveTheme(this, toolbarThemeResId);
                this.primaryColor = ThemeUtils.getTextColor(primaryDark);
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The secondary colour starts equal to the primary and becomes the theme's inactive
        // variant when a toolbar theme resolves. Shuffle and repeat indicators use it for their
        // "off" look.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context primaryDark = ThemeUtils.resolveTheme(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.getInactiveColor(primaryDark, this.primaryColor);
        }

        // Primary colour goes to play, pause, prev, next, title and both time labels. The
        // indicators receive the secondary colour here and are recoloured later by
        // updateShuffleButton and updateRepeatButton according to the current mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Builds "audio_event" from the lowercased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player, registers the three local receivers and then refreshes the controls. Until
     * the binding arrives, updatePlaybackUi shows the idle state (disabled seek bar, 0:00,
     * no-track title).
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding uses BIND_AUTO_CREATE, so the service is created if needed. The START action and
        // player type 0 ride along in the intent.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so a start and stop pair never registers the same receiver twice.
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

        // Covers every status the playlist manager broadcasts: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * On return from the background, only expandable playlists are refreshed. An EXPANDED manager
     * status triggers a fresh expansion, SAVED reloads from the file with the 24-hour limit, and
     * any other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio566491_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Persists the scroll position and current track before the activity may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next onPause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so it never starts
        // on top of a running expansion.
        if (playlistExpandable && Audio566491_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // Cancelling with true lets a running doInBackground stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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


        // The cached views are dropped. setTrackTitle and updatePlaybackUi look them up again, and
        // progressUpdater stops reposting once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Cancels an in-flight track-info task before the activity goes away and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Set while a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The dialog's scroll offset is taken live from its
     * ScrollView only while the dialog is showing; otherwise no offset is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(bundleKeyTrackInfoId, trackInfoItem);
        }
        outState.putString(bundleKeyLastBadHtml, lastBadHtml);
        outState.putBoolean(bundleKeyShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View svw = trackInfoView.findViewById(R.id.scrollview);
                if (svw != null) {
                    trackInfoScrollY = svw.getScrollY();
                    outState.putInt(bundleKeyTrackInfoScrollY, trackInfoScrollY);
                }
            }
        }
        outState.putString(bundleKeyTrackInfoTitle, trackInfoTitle);
        outState.putString(bundleKeyTrackInfoAlbum, trackInfoAlbum);
        outState.putString(bundleKeyTrackInfoArtist, trackInfoArtist);
        outState.putString(bundleKeyTrackInfoYear, trackInfoYear);
        outState.putString(bundleKeyTrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(bundleKeyTrackInfoDescription, trackInfoDescription);

        outState.putBoolean(bundleKeyProgressPending, progressStartPending);
        outState.putBoolean(bundleKeyNeedRefreshAction, needRefreshAction);
        outState.putBoolean(bundleKeyPlaylistExpandable, playlistExpandable);

        outState.putString(bundleKeyStatusText, statusText);
    }

    /**
     * The string values are the keys of the saved instance state. Changing one means state saved
     * under the old key is no longer read.
     */
    private static final String bundleKeyShowingTrackInfo = "ShowingTrackInfo";
    private static final String bundleKeyTrackInfoScrollY = "TrackInfoScrollY";

    private static final String bundleKeyTrackInfoTitle = "TrackInfoTitle";
    private static final String bundleKeyTrackInfoAlbum = "TrackInfoAlbum";
    private static final String bundleKeyTrackInfoArtist = "TrackInfoArtist";
    private static final String bundleKeyTrackInfoYear = "TrackInfoYear";
    private static final String bundleKeyTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String bundleKeyTrackInfoDescription = "TrackInfoDescription";

    private static final String bundleKeyLastBadHtml = "LastBad7Html";

    private static final String bundleKeyTrackInfoId = "GettingTrackInfo";

    private static final String bundleKeyNeedRefreshAction = "NeedRefreshAction";

    private static final String bundleKeyProgressPending = "StartProgressWhenActionReady";
    private static final String bundleKeyPlaylistExpandable = "PlaylistIsExpandable";
    private static final String bundleKeyStatusText = "StatusText";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shared by every instance of this activity. isParentReachable asks it with the "material"
     * argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean sharedFlag = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Track index requested by the launching intent, or -1 for none. It is consumed by whichever
     * of refreshList or onServiceConnected first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the playlist and the service are both available. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Rebuilds the playlist in the manager service. An empty shell with this activity's path,
     * modes and owner becomes the manager's current playlist, and the EXPAND intent carries the
     * resource ids and the file name. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566491_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.createMode = Playlist.CreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio566491_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager expands from the same four arrays used for the direct build in onCreate.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", FILES_RESID);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", TITLES_RESID);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RESID);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RESID);

        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so the next
        // loadPlaylist finds it.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops when the EXPANDED broadcast or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service still holds this activity's previous instance, the index is not
                // looked up. Otherwise the service's list must match the new one, or nothing is
                // handed over and the method returns.
                if (servicePlaylist.isSameAs(this.playlist) == false) {
                    if (servicePlaylist.matches(playlist) == false) {
                        return;
                    }
                    // Keeps the service's index when its item is the one being played. Otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // URI. Example: the service plays the item it has at index 2 and the new list
                    // holds that item at index 3, so the new list's current index becomes 3.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            serviceIndex = playlist.indexOf(newTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOf(newTrack.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves that list's current index
                    // unchanged.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the player state so the list rows can show which track is playing or
                // paused.
                playlist.playerState = audioService.getState();
            }
            // The handover happens whenever both the service and the playlist exist, including
            // when the service had no playlist yet. startIndex is reset to 0 on every handover.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the persisted modes and pass it to the service. NOT_LOADED falls back to
     * expanding from the resource arrays, and ERROR stops the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, because it compares the service's
                // list with the old instance. When the service has no list or holds the old one,
                // it is given the new one below.
                boolean playServiceBusy = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playServiceBusy = true;
                    }
                }
                // The persisted modes override whatever modes the loaded file carried.
                Playlist.RepeatMode servicePlaylistRepeat = getRepeatMode();
                Playlist.ShuffleMode servicePlaylistShuffle = getShuffleMode();

                Playlist pl = Audio566491_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = servicePlaylistRepeat;
                    playlist.shuffleMode = servicePlaylistShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Writes the freshly loaded list back through the manager so it carries the
                    // current modes.
                    savePlaylist();

                    if (playServiceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time label blinks.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for PLAYLIST_LOADED. No save follows here because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playServiceBusy = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playServiceBusy = true;
                    }
                }
                Playlist.RepeatMode servicePlaylistRepeat = getRepeatMode();
                Playlist.ShuffleMode servicePlaylistShuffle = getShuffleMode();

                Playlist pl = Audio566491_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = servicePlaylistRepeat;
                    playlist.shuffleMode = servicePlaylistShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playServiceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager has no current playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect: the spinner stops.
                String s = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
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
     * Binds the playlist to the list, creating the adapter on the first call and swapping its data
     * later. It then restores the saved scroll position and, once the service is bound, performs
     * any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566491);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private file, separate from getAudioPreferences.
        // "listIndex" is written by savePlaylistPosition and defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isLoaded = playlist.matches(servicePlaylist);
                // Auto-play starts only when the player is stopped or is paused on a different
                // playlist, so a paused track of this list is not replaced. Example: autoPlayTrack
                // 2 with the player paused on this list plays nothing, yet the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && isLoaded == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isLoaded = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && isLoaded == false)) {
                    playTrackAt(0);
                }
            }
            // Both auto-play requests are cleared only here, after a service and a playlist were
            // both present. Without them the request waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A negative index means the adapter had no position for the tap and is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks index as current in the activity's list and, when a service is bound, makes this list
     * the service's and asks it to play that index. The item is looked up through the adapter, so
     * with no adapter or no item at that position only the list's current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play action goes through startService with TRACK_INDEX. Auto-play is
                // switched off first so the service plays only the requested track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces the title view to be looked up again. If the binding was lost, the same
                // intent is used to rebind, and the connection callback refreshes the UI.
                trackTitleView = null;
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Separate from the activity-private file used for the list position. It holds only the
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, the playlist and the indicator, then persists it with a
     * synchronous commit so getRepeatMode reads it back at once. A null or empty toastText (the
     * menu path) shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shuffles the activity's list when SHUFFLE is chosen. The service's list is shuffled
     * separately only when isSameAs reports it as a different playlist, so one list is not
     * shuffled twice. SEQUENTIAL only changes the mode and does not restore the order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistEquals = false;
                if (playlist != null) {
                    playlistEquals = servicePlaylist.isSameAs(playlist);
                }
                if (playlistEquals == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored "PLAYLIST_MODE" value are updated whether or not a playlist
        // or service exists.
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preference file and keys shared by getAudioPreferences, the mode getters and the mode
     * setters.
     */
    private static final String PREFS_FILENAME = "com.fentera.ringtonesmobilelegendnew.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Stores the first fully visible row, the player state name and the current track index in
     * this activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (for example an empty list, or no row fully in view) is stored as 0, so
            // refreshList scrolls to the top.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The share action stays on the toolbar only while allowShareMenu is set. The refresh action
     * exists only for expandable playlists, and a spinner that was requested before the menu
     * existed (progressStartPending) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.allowShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes. Example: a stored ALL_TRACKS
     * checks repeat_mode_all, and any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? false : true;
                int shuffleMenuItemId = shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem item = submenu.findItem(shuffleMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(repeatMenuItemId);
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
        switch (item.getItemId()) {
            // Saves the scroll position first, because the expanded list replaces the adapter data
            // and refreshList restores the position afterwards.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stopping goes through the service's stop action, and nothing is sent while no
            // service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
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
            // Builds the share text. While the service is active, the text is the now-playing text
            // (unless blank or the no_track string), plus the item URI when the item is shareable.
            // Otherwise it is the playlist's current item via getListeningToText. If the text is
            // still empty, it falls back to the app name.
            case R.id.share: {
                String shareTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && t.equals(getString(R.string.no_track)) == false) {
                        shareTitle = getString(R.string.listening_to, t);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Index -1 means no current track, which leaves shareTitle empty for the
                    // fallback.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        shareTitle = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors player broadcasts in the controls, but only while the service holds this activity's
     * playlist. Broadcasts about any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            // STATE carries a PlaybackState name. Playing refreshes everything and stops the
            // blink, Paused starts it, Stopped zeroes the bar and time, and Preparing shows the
            // now-playing text with the pause button.
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being zeroed.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button is shown while preparing so the user can stop a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until a seek bar has been cached by
                // updatePlaybackUi or the Stopped case.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // player is stopped blanks the title, unless the title already reads no_track.
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a null message leaves the title
                // unchanged.
                String s = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Toggled on each blinker tick to alternate the time label's visibility.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays. It reposts itself only while the
     * service reports playing and a seek bar is cached, so pausing or onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position. The bar receives -1, which ProgressBar clamps to its
                    // minimum, and the label reads 0:00.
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
        }
    };

    /**
     * Reports whether the service holds a playlist that matches this activity's, not whether
     * anything is playing. It is false while either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playerOwnsPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playerOwnsPlaylist = playlist.matches(servicePlaylist);
            }
        }
        return playerOwnsPlaylist;
    }

    /**
     * Each entry encodes the action in its group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the track in its item id. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index) == false) {
            return;
        }

        boolean addInfo = false;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            addInfo = true;
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The info entry is offered only when the index has an item.
        if (addInfo) {
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry also needs a phone radio, as reported by hasTelephony.
        if (allowRingtone && hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.allowNotificationSound) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index, and -1 goes to the default handling.
        int trackIndex = (int) menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuGroup = menuItem.getGroupId();
        boolean handled = true;
        switch (menuGroup) {
            case 1:
                // Groups 1 to 3 lead to setRingtone. Without the write-settings grant the user is
                // first sent to the settings screen, and onActivityResult continues with the
                // storage permission. With the grant the storage step runs at once.
                if (allowRingtone) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(1, trackIndex);
                    } else {
                        requestStoragePermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(2, trackIndex);
                    } else {
                        requestStoragePermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(3, trackIndex);
                    } else {
                        requestStoragePermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Shares a listening-to text built from the chosen item, falling back to the app
                // name when that text is empty.
                if (this.allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareTitle = getListeningToText(audioItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Remembers the item and shows the progress dialog. onPrepareDialog then picks and
            // starts the matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Download, then auto-play. The play intent for AudioService is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it when the download
            // finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLiveStream() == false) {
                        PendingIntent pendingResult = null;
                        // Each PendingIntent gets its own code from RequestCodes.next(). The
                        // system treats PendingIntents that differ only in extras as the same one,
                        // so distinct codes keep them apart.
                        int pendingRequestCode = RequestCodes.next();
                        Playlist itemPlaylist = this.playlist;

                        String itemTitle = audioItem.title;

                        Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio566491_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null && itemTitle.isEmpty() == false)) {
                            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", itemTitle);
                        }

                        // A second PendingIntent carries the manager's load intent for
                        // PLAYLIST_FILENAME inside the play intent.
                        Intent loadIntent = Audio566491_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        pendingResult = PendingIntent.getService(this, pendingRequestCode, serviceIntent, 0);
                        if (pendingResult != null) {
                            boolean loadSubfolder = false;
                            // The bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with the same URI and pending intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, loadSubfolder, true, pendingResult);
                            } else {
                                Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no auto-play, for downloadable items that are not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLiveStream() == false) {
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
            // A download is cancelled only through a bound cache service, and there is no intent
            // fallback.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the chosen track is the current one of the
            // playlist the service holds.
            case 16:

                if (audioService != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isLoaded = playlist.matches(servicePlaylist);
                        if (isLoaded) {
                            isCurrent = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isLoaded = playlist.matches(servicePlaylist);
                        if (isLoaded) {
                            isCurrent = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds the chosen track. The current track is also sought to 0 in the player, and
            // the stored cache progress is reset for the track's URI through a bound cache
            // service. The rows redraw when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isLoaded = playlist.matches(servicePlaylist);
                        if (isLoaded) {
                            isCurrent = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    boolean viewUpdateNeeded = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        viewUpdateNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            viewUpdateNeeded = true;
                        }
                    }
                    if (viewUpdateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file for the track, via the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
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
            default:
                return super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Remember which ringtone action (1 to 3) and which track are waiting while a permission
     * dialog or the settings screen is open. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Runs the ringtone action at once when external-storage write access is already granted.
     * Otherwise it shows the rationale dialog or asks directly. The action code doubles as the
     * permission request code, so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        } else {
            // The rationale dialog's OK button makes the actual request, and cancel or a dismissal
            // drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener maybeRequestPermission = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio566491.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(permissionRequest, maybeRequestPermission, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * One dialog serves both permission flows, with a single click listener on both buttons that
     * tells them apart by the which argument.
     */
    private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener maybeRequestPermission, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, maybeRequestPermission)
                .setNegativeButton(android.R.string.cancel, maybeRequestPermission)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Codes 1, 2 and 3 carry out the remembered action on the remembered track when the first
     * result is a grant. A denial, or an empty result from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared on every path, including codes passed to super.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Request code for the settings screen. It is distinct from the permission codes 1 to 3 and is
     * checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Explains why the system write-settings grant is needed, then opens the system screen for
     * this app's package. The answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener maybeRequestPermission = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(permissionRequest, maybeRequestPermission, onCancelListener);
    }

    /**
     * Below API 23 write access comes with the install-time permission, so only newer systems are
     * asked at runtime.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Current track-info fetch and the values shown in the info dialog. They are saved with the
     * instance state so the dialog survives recreation.
     */
    private TrackInfoTask trackInfoTask;
    private AudioItem trackInfoItem;
    private int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Receives the metadata result, which may arrive on a background thread, and posts the dialog
     * work to the main-thread handler. The task and item are cleared first, so a later cancel of
     * the progress dialog no longer touches them.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String playTitle;

                        // The song title goes below the item title after a blank line. Example:
                        // item "Radio One" and song "Tune" give "Radio One", an empty line, then
                        // "Tune". Without a song title only the item title is used.
                        if (metadata.getSongTitle().length() > 0) {
                            playTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            playTitle = item.title;
                        }
                        trackInfoTitle = playTitle;

                        // An online flag of 0 is shown as offline, any other value as online.
                        String statusText = getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = statusText;
                    } else {
                        String playTitle = item.title;
                        String statusText = "";
                        trackInfoTitle = playTitle;
                        trackInfoShoutcast = statusText;
                    }
                    // Only the title, the stream status and the description come from here, so the
                    // artist, album and year sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The info dialog is a managed dialog, so onPrepareDialog binds the fields
                    // just set before it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI is false, and while
     * lastBadHtml is null any non-null URI counts as new.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        if (trackUrl != null && trackUrl.equals(lastBadHtml) == false) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists it
     * only sets progressStartPending, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }
    /**
     * The pending flag is cleared even without a menu, so a spinner requested before the menu
     * existed never starts after the work is done.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Root view of the info dialog, kept so bindTrackInfoFields and onSaveInstanceState can reach
     * its children.
     */
    private View trackInfoView;
    private boolean progressStartPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Builds the two managed dialogs. The platform calls this once per id until removeDialog, and
     * onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated fresh for each new dialog, which replaces trackInfoView. OK or cancel
                // clears showingTrackInfo so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next request creates it anew.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /** Forgets the finished track-info request. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Fills the trackInfo* fields into the info dialog's views while it is shown. */
    void bindTrackInfoFields() {
        if (showingTrackInfo == false || trackInfoView == null) {
            return;
        }
        // An empty title shows the track_has_no_title string instead.
        TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (t != null) {
            String title = null;

            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title = trackInfoTitle;
            } else {
                title = getString(R.string.track_has_no_title);
            }
            t.setText(title);
        }
        // Each of the artist, album, year, status and description sections is hidden (heading,
        // line and text) when its value is null or empty, and shown with the text otherwise.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        t = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoArtist);
                t.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        t = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoAlbum);
                t.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        t = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoYear);
                t.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoShoutcast);
                t.setVisibility(View.VISIBLE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        t = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoDescription);
                t.setVisibility(View.VISIBLE);
                // The restored scroll offset is applied in a posted runnable so it runs after the
                // new text is laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /** The next info dialog opens at its top. */
    void refreshTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Starts the work behind each dialog every time it is shown. The info dialog gets its fields,
     * and the progress dialog starts the matching metadata task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                bindTrackInfoFields();
            }
            break;
            // A live stream is queried only when its URI is new. Otherwise the dialog opens at
            // once with empty metadata, which shows only the item title.
            case DIALOG_TRACK_INFO_PROGRESS:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.source.isLiveStream()) {
                        boolean newUrl = isNewTrackUrl(item.uri);
                        if (newUrl) {
                            trackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastMetadata meta) {
                                    onTrackInfoLoaded(item, meta);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Files take the TrackInfoReadyCallback path: assets are read through an
                        // AssetFileDescriptor, and any other URI goes to RemoteFileInfoTask.
                        trackInfoItem = item;
                        final AudioItem trackItem = item;
                        TrackInfoCallback trackInfoCallback = new TrackInfoReadyCallback(this, trackItem);
                        boolean local = item.isAsset();

                        if (local) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Assets sit under the playlist's folder when it has one. Example:
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && "".equals(audioFolder) == false) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the request state is cleared
                                // and the error runnable is posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            RemoteFileInfoTask task = new RemoteFileInfoTask(trackInfoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch. The removal is posted so it
                    // happens after the dialog has finished showing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Returning from the write-settings screen continues into the storage step with the remembered
     * action when access was granted, and otherwise drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A phone type other than PHONE_TYPE_NONE counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(s)) {
            } else if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(s)) {
            }
        }
    }

    /**
     * Checks the conditions in order: external storage mounted, playlist present, valid index,
     * item not a live stream, and a phone for the ringtone type. Each failure shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phone = hasTelephony() ? true : false;
                        // Notification and alarm sounds can be set without a phone, and only the
                        // ringtone type needs one.
                        if (phone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }


    /**
     * Builds the text for sharing a track. Example: title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)". A shareable item then gets " " plus its URI. A missing title
     * uses the URI alone, and a null item an empty string. The result is wrapped in the
     * listening_to format.
     */
    private String getListeningToText(AudioItem audioItem) {
        String shareTitle = null;
        String t = "";
        if (audioItem != null) {
            t = audioItem.title;
            if (t != null && t.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                // Only the parts present go inside the parentheses, joined by ", ". With no
                // artist, album or year, the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String tag = t + " (";
                    if (hasArtist) {
                        tag += artist;
                        if (hasAlbum) {
                            tag += ", " + album;
                        }
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tag += album;
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else if (hasYear) {
                        tag += year;
                    }
                    tag += ")";
                    t = tag;
                }
                if (audioItem.isShareable()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += audioItem.uri;
                }
            } else {
                t = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    t = audioItem.uri;
                }
            }
        }
        shareTitle = getString(R.string.listening_to, t);
        return shareTitle;
    }

    /**
     * Views looked up lazily by the setters and dropped in onStop where noted.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;

    private ImageButton pauseButton;
    private TextView trackTitleView;

    private SeekBar seekBar;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. The blinker runs while
     * the player is paused on this playlist.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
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
     * statusText is kept even when the view is absent, so it can be saved and shown again.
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
     * Stops the blink and forces the time view visible, so a stop in mid-cycle never leaves the
     * label hidden. It does nothing while the time view is not cached.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist, services and list this task reads. doInBackground reads
         * them from the worker thread.
         */
        Audio566491 activity;

        /**
         * Walks every track until cancelled and returns whether any cache state changed. The first
         * loop runs when a player is bound and also maps the live playback state onto the current
         * track. The second loop only checks files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean fileCheckAllowed = true;
                boolean downloadCheckAllowed = true;
                // When NetworkUtils.isCacheAvailable is false no file is checked, so fileExists
                // stays false and the branches below take their missing-file path. Downloads are
                // retried only while isDownloadAllowed is true.
                if (NetworkUtils.isCacheAvailable()) {
                    fileCheckAllowed = true;
                } else {
                    fileCheckAllowed = false;
                }
                if (NetworkUtils.isDownloadAllowed()) {
                    downloadCheckAllowed = true;
                } else {
                    downloadCheckAllowed = false;
                }
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Outside the service's playlist the empty item stands in for the current
                    // track, so isCurrentTrack is false for every row.
                    AudioItem currentTrack = AudioItem.empty();
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackUrl = audioItem.uri;
                        boolean isCurrentTrack = isCurrentPlaylist && audioItem.isSameTrack(currentTrack);
                        if (activity.audioCacheService.hasItem(trackUrl)) {
                            boolean fileExists = false;
                            String s = null;
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            // A cached item whose file is absent loses its cached flag, and a
                            // DOWNLOADED item gains the flag when its file exists or drops to NONE
                            // when it does not.
                            if (cacheItem.cached) {
                                if (fileCheckAllowed) {
                                    s = cacheItem.fileName;
                                    if (activity.audioCacheService != null && s != null && s.length() > 0) {
                                        String filePath = activity.audioCacheService.getPath(s);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists == false) {
                                    activity.audioCacheService.setFlag(trackUrl, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (fileCheckAllowed) {
                                    s = cacheItem.fileName;
                                    if (activity.audioCacheService != null && s != null && s.length() > 0) {
                                        String filePath = activity.audioCacheService.getPath(s);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setFlag(trackUrl, true);
                                } else {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            // A QUEUED item is handed to download again, and a PLAYING or
                            // STREAMING mark on any track other than the service's current one
                            // becomes STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadCheckAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (audioItem.source.isLiveStream() == false) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (isCurrentPlaylist == false || isCurrentTrack == false) {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The current track of the service's playlist is marked STREAMING or
                        // PLAYING while it plays, and PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                    activity.audioCacheService.setState(trackUrl, cacheState);
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(trackUrl, cacheState);
                                }
                                listChanged = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setState(trackUrl, cacheState);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackUrl = audioItem.uri;
                        if (activity.audioCacheService.hasItem(trackUrl)) {
                            boolean fileExists = false;
                            String s = null;
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            if (cacheItem.cached) {
                                if (fileCheckAllowed) {
                                    s = cacheItem.fileName;
                                    if (activity.audioCacheService != null && s != null && s.length() > 0) {
                                        String filePath = activity.audioCacheService.getPath(s);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists == false) {
                                    activity.audioCacheService.setFlag(trackUrl, false);
                                    listChanged = true;
                                }
                            } else {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCheckAllowed) {
                                        s = cacheItem.fileName;
                                        if (activity.audioCacheService != null && s != null && s.length() > 0) {
                                            String filePath = activity.audioCacheService.getPath(s);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The flag travels to onPostExecute, which redraws the list only for a true result.
            return Boolean.valueOf(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, and a cancelled task leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled() == false) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Player binding. A disconnect clears only serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        // The binder holds a reference to the service, and updatePlaybackUi runs at once with it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. An empty service gets the activity's list. A matching
            // one replaces the activity's instance, and the adapter shows it, so both sides share
            // one object. A different playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                // A launch request for a track, or a pending start of track 0, is carried out now
                // that a service exists.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }
    };

    /**
     * Asks the manager to read PLAYLIST_FILENAME when it is no older than maxAgeMillis. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.action.LOAD", null, this, Audio566491_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio566491.PlaylistManager.action.SAVE", null, this, Audio566491_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is set before startService.
        Audio566491_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The pause button shows only while playback is reported and the service holds this playlist.
     * In every other case the play button shows, and exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemLoader = null;
        }

        // Points the cache service at its shared data file and merges this activity's own cache
        // file into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio566491_cache.dat");
        }
    };

    /**
     * One reused toast, so quick taps replace the text instead of queueing toasts.
     */
    private Toast statusToast = null;

    /**
     * SHUFFLE keeps the current drawable in the primary colour. Every other mode resets the
     * shuffle icon in the secondary colour.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the primary colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up once and reused, and the call is ignored when the layout has no
     * time_total view.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Redraws the controls from the service. When the service holds this playlist and is active,
     * the bar, times and title come from it. When it holds the list but is idle, only the bar is
     * zeroed. With no service or another playlist, everything shows the idle no-track state.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // showing yet or it reads no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist. The time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });


                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: the bar is disabled and zeroed, the times read 0:00 and the title
                // shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts its current index, or 0 when no
        // playlist exists.
        if (id == R.id.play) {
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
            // While the service holds this playlist, prev and next go to the player. Otherwise
            // they only move the list's current track without playing it and redraw the rows.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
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
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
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
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

}
