/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService through action
 * intents sent with startService. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio561219_PlaylistManager. The service binding and three local
 * broadcast receivers are set up in onStart and removed in onStop. Between those calls, service
 * state, position and title changes come back through AudioServiceReceiver, and playlist results
 * through PlaylistManagerReceiver, which replaces the playlist field and resynchronizes the
 * service and the rows. Row context menus set sounds after a settings-then-storage permission
 * chain, share text, manage cache downloads, or open a track-info dialog filled by background
 * tasks.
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
 * Acts as its own click listener for the player buttons and as both PlaylistAdapter callbacks,
 * which is why refreshAdapter passes this activity three times when it creates the adapter.
 */
public class Audio561219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio561219_activity_title);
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
     * Overridden with an empty body and no super call, so whatever the superclass does when the
     * user leaves the screen is not run here.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Background color taken from the toolbar palette swatch and applied to the music controls
     * container; it stays 0 until onToolbarSwatchReady delivers a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * across recreation and compared with the no_track string to decide whether new now-playing
     * text may overwrite the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null only in onDestroy, so it is null until the first
     * bind completes; every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * When this is null, the cache, cache-and-play and delete actions fall back to starting
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled with interruption and dropped in onStop, so a running sync does not outlive the
     * started state.
     */
    private CacheSyncTask metadataTask;
    private View trackInfoView;               // 曲目信息对话框视图
    int trackInfoScrollY;                     // 曲目信息对话框文本滚动位置
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled under "GettingTrackInfo"; after recreation
     * a non-null value marks the fetch as still visible, which makes onCreate load the saved
     * playlist with a zero maximum age instead of one day.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;      // 正在获取曲目信息的异步任务
    /**
     * Compared with an item's uri by isNewTrackInfo; a live-stream item whose uri equals it is
     * shown with empty metadata instead of starting a new fetch. Declared volatile so a write made
     * on one thread is seen by reads on another.
     */
    volatile String lastBad7Html;
    private boolean playlistExpandable;	// true当播放列表可展开时
    private boolean playlistPending; // true当播放列表已展开，但尚未播放它第一个曲目
    private boolean retainingInstance;				// true如果保留实例传递给下一个实例

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // null if refresh menu item is not available
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts the animation, and startRefreshAnimation or
     * stopRefreshAnimation clear the flag. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable, since only such lists can be expanded again.
     */
    private boolean needRefreshAction;
    int accentColorIndex = -1; // -1 = 从资源获得
    private int permissionRequestCode = -1;      // 运行时权限请求代码
    /**
     * Playlist row for which the pending permission flow will set a sound. This field and
     * permissionRequestCode return to -1 on every finish, refusal or cancel, and onActivityResult
     * continues only when neither is -1.
     */
    private int permissionItemPosition = -1;
    private Playlist playlist;
    private CacheHelper cacheRefresher;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    boolean showingTrackInfo; // 信息对话框被显示（用于屏幕旋转处理）

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quickly toggling modes replaces the visible message
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private int primaryColor = -536870913; // Color from Attr.toolbar_theme overlay
    private int secondaryColor = -536870913; // A blend of Attr.toolbar_theme and primaryColor

    private boolean serviceBound = false; // true如果audioService已绑定
    /**
     * While true, onStart does not issue another bind. onStop resets it only if the bind had
     * completed, and playTrack sets it when it binds on its own.
     */
    private boolean serviceBindRequested = false; // true如果audioService绑定请求

    private boolean ringtoneMenuEnabled = true;		 	// 上下文菜单 "设置为铃声"
    private boolean notificationMenuEnabled = true; 	// 上下文菜单 "设置为通知声"
    private boolean alarmMenuEnabled = true;		 	// 上下文菜单 "设置为闹钟声"
    private boolean shareMenuEnabled = true;			// 上下文菜单 "分享"

    private boolean shareActionVisible = true;			// "分享" 选项菜单项显示

    /**
     * Flipped on each blink tick; when true, the next tick makes the current-time label visible,
     * otherwise invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper. Work
     * posted by loadTrackInfo and onPrepareDialog therefore runs on the UI thread, even when a
     * background task triggers it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;						// 轨道索引开始播放（如果>=0）

    private static final int DIALOG_TRACK_INFO = 2;						// 曲目信息对话框
    private static final int DIALOG_TRACK_INFO_FETCH = 3;				// 获取曲目信息进度对话框

    /**
     * Receives the AudioService once bindService succeeds, refreshes the controls, and then
     * reconciles the service's playlist with this screen's before starting any deferred track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // 更新用户界面
            updatePlaybackUi();
            isSeekBarUpdatePending();

            // 如果已暂停，开启闪烁
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // A non-empty service playlist that matches this one becomes the playlist field, so
            // this screen and the service share one object with one current index and state. A
            // non-empty service playlist that does not match is left alone, so other audio keeps
            // playing. An empty or missing one is replaced by this playlist.
            if (playlist != null && audioService != null) {
                Playlist tmp = audioService.getPlaylist();
                if (tmp != null && tmp.size() != 0) {
                    if (playlist.matches(tmp)) {
                        playlist = tmp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheRefreshPending());
                        isCacheRefreshPending();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tmp);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheRefreshPending());
                }
                isCacheRefreshPending();
                // 如果曲目索引要播放那么播放
                if (autoPlayTrack >= 0) {
                    // A track requested through the "AutoPlayTrack" extra wins over
                    // playlistPending, and both are cleared so the track starts only once. If the
                    // playlist is still null here because it is loading, autoPlayTrack survives
                    // and refreshAdapter starts it after the load broadcast.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    // 尚未播放曲目，那么现在播放它
                    playTrack(0);
                    playlistPending = false;
                }
            }

            // 更新随机和重复按钮图标
            updateShuffleIcon(getShuffleMode());
            // The icons are refreshed last and read the modes from preferences, so they show the
            // stored choice whichever playlist the service kept.
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy, and
        // onStop will not unbind because serviceBound is now false.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, selects "audio_cache.dat" as its current file, and then
     * merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio561219_cache.dat");
            isCacheRefreshPending();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRefresher = null;
            isCacheRefreshPending();
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Blinking starts when
     * playback is paused on this playlist. It is stopped by showTrackTitle, which also leaves the
     * label visible, and by onStop.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Has no effect until setTimeCurrentText has looked up the label, because
            // timeCurrentView starts as null.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then posts itself again one second later for as
     * long as the service reports playing. It stops rescheduling when playback ends or when onStop
     * has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as unknown: the bar receives -1, which
                    // ProgressBar clamps to its minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // 一秒后再次更新
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isSeekBarUpdatePending();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, records any
     * auto-play request, and then decides where the playlist comes from. savedInstanceState is
     * read before that decision because a visible info dialog changes the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart, which follows onCreate, registers all three receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio561219_activity_title);

        // 使音乐控制按钮可用
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub; if inflation yields no view, the stub is
        // hidden so it leaves no empty space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(0xffffffff);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons only need their click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list view itself, so item
        // updates do not force a layout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean progressVisible = false;
        // -1 means not yet read. The value is later passed to AppUtils.getAppName when sharing
        // falls back to the app name.
        if (accentColorIndex == -1) {
            accentColorIndex = AppUtils.getListIconType(this);
        }

        // A saved state restores the dialog and refresh flags. progressVisible ends up true when
        // the info dialog was open or a fetch was pending, and below it is used only to choose the
        // load's maximum age.
        if (savedInstanceState != null) {
            progressVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = progressVisible;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                progressVisible = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll position is saved only while the info dialog is
            // shown.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch; after a rotation savedInstanceState is non-null, so the
        // same extra does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // 清除播放列表挂起标志
        playlistPending = false;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will supply the playlist. Otherwise this branch chooses between a saved or
        // expanded list and one built directly from resources.
        if (!Audio561219_PlaylistManager.isLoadingOrExpanding(this)) {
            // 检查播放列表是否可以展开
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio561219_track_types, R.array.Audio561219_track_files);

            if (playlistExpandable) {
                // 播放列表可展开，异步载入已保存的播放列表
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, sent as MAX_AGE_MILLISECS.
                long maxAge = 1000 * 60 * 60 * 24; // 一天
                // 如果从可见曲目信息返回，不执行刷新
                if (showingTrackInfo || progressVisible) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // 从资源创建播放列表
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio561219/playlist_997695_495624_561219";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio561219_track_files, R.array.Audio561219_track_titles, R.array.Audio561219_track_descriptions, R.array.Audio561219_track_types);
                // Creation mode, shuffle and repeat modes and owner class are set on the expander
                // returned by fromResources. The modes come from preferences, so a rebuilt list
                // starts in the user's last choices.
                playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                // This branch produces the playlist synchronously, so no manager broadcast is
                // expected and the adapter is filled right away.
                playlist = playlistExpander.build();

                // 更新列表适配器
                refreshAdapter();
            }
        }
        else {
            // After recreation, the restored expandable and refresh flags are kept; only a fresh
            // launch recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                // 检查播放列表是否可以展开
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio561219_track_types, R.array.Audio561219_track_files);
                needRefreshAction = playlistExpandable;
            }
            // 如果管理器正在展开，显示刷新进度
            if (Audio561219_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets startProgressWhenReady,
                // and the menu starts the animation when it is built.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // 使宣传横幅可用
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The display rotation is recorded once, at creation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 应用主题颜色
        applyToolbarColors(-1);
    }

    /**
     * Called with the palette swatch color and its text color. A swatch color of -1 keeps the
     * current control background, and the text color, which may also be -1, goes on to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            // 保存工具栏颜色
            toolbarColor = color;
            // 修改基本播放控制容器背景颜色
            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Chooses primaryColor for the main controls and secondaryColor, the theme's inactive blend,
     * for shuffle and repeat. An argument of -1 means no palette color: primaryColor is then read
     * from the toolbar_theme overlay, and if the theme defines no overlay the previous
     * primaryColor is kept.
     */
    private void applyToolbarColors(int color) {
        // 保存主文本颜色
        if (color == -1) {
            // 无调色板颜色。使用覆盖定义值
            int overlay = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (overlay != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, overlay));
            }
        }
        else {
            primaryColor = color;
        }
        // 保存次文本颜色
        secondaryColor = primaryColor;
        // secondaryColor starts equal to primaryColor and is replaced by the inactive blend only
        // when an overlay exists; without one, both groups of controls share the same color.
        int overlay = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (overlay != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, overlay), primaryColor);
        }

        // 修改播放/暂停按钮颜色
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // 修改轨道标题颜色
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // 修改时间当前文本颜色
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // 修改上一首图标颜色
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // 修改下一首图标颜色
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // 修改随机和重复图标颜色
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // 修改总时间文本颜色
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the receivers each time the screen becomes visible. onStop
     * undoes both, so broadcasts reach this screen only between the two calls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // 绑定音频服务
        if (!serviceBound) {
            // serviceBindRequested keeps a later onStart from binding again while an earlier bind
            // is still outstanding.
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // The START action with player type 0 serves as the bind intent; BIND_AUTO_CREATE
                // creates the service if it is not already running.
                Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // 注册以接收播放服务状态、现在播放文本、播放位置和曲目改变的更新。
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null. onStop unregisters and nulls
            // them, so each start registers one fresh instance of each.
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
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // 如果可用，从现存播放器中更新用户界面
        updatePlaybackUi();
    }

    /**
     * Runs when the screen returns from being stopped. Only expandable playlists consult the
     * manager's status file: EXPANDED starts a fresh expand, SAVED reloads with a one-day maximum
     * age, and any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // 使用状态文件确定下一个步骤
            PlaylistStatus status = Audio561219_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24); // 一天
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

        // Stores the first fully visible row, the player state and the current index in this
        // activity's preferences; refreshAdapter reads "listIndex" back to restore the scroll
        // position.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service and removes the
     * receivers. The save is skipped while the manager is saving or expanding, so a new write does
     * not start on top of one already running.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // 保存播放列表如有可能
        if (playlistExpandable && !Audio561219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // If the bind was requested but never completed, both flags keep their values, and the
        // next onStart does not request a bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // 移除广播接收器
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

        // Both views are looked up again on their next use. With seekBar null, a pending
        // progressUpdater run returns without posting itself again.
        trackTitleView = null;
        seekBar = null;

        // 停止任何刷新动画
        stopRefreshAnimation();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Cancels any running track-info task and drops the references to the item and the service
     * before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // 停止任何曲目信息获取任务
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // 释放持有引用
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that an instance is being handed to the next configuration; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back. pendingItem is written
     * only when it is non-null, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        // 存储任何当前曲目信息内容，即使没有显示也要
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // 存储当前对话框中滚动位置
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // 保存状态文本
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio561219_PlaylistManager to expand the playlist and save it afterwards. The local
     * playlist variable shadows the field, and the field stays unchanged until PLAYLIST_EXPANDED
     * arrives and PlaylistManagerReceiver installs the result.
     */
    private void startPlaylistExpand() {
        // 请求播放列表管理器展开播放列表
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio561219_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio561219/playlist_997695_495624_561219";
        playlistExpander.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist playlist = playlistExpander.build();
        // Done before startService so that the template carrying the path, modes and owner is in
        // place when the manager handles the EXPAND action.
        Audio561219_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager receives resource ids rather than the strings, together with the file name
        // under which it saves the expanded list.
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio561219_track_files);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio561219_track_titles);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio561219_track_descriptions);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio561219_track_types);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561219_playlist.json");
        // 展开后保存播放列表
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // 开始刷新动画
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row and finally starts any deferred playback. It runs after each playlist
     * change, so tracks requested before the list was ready start here.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio561219);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // 恢复列表滚动位置
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            // The row saved by savePlaylistState, or 0 when none was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // 如果有等待播放的曲目则播放之
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(serviceList);
                // A deferred track is started unless the service is paused on this playlist. In
                // either case the flags are cleared so the request is not retried.
                if (!audioService.isPaused() || !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistPending = false;
            }
            else if (playlistPending) {
                // A pending first track starts when the service reports isActive, or when it is
                // paused on a different playlist; a pause on this same playlist is left alone. The
                // flag is cleared in every case.
                Playlist serviceList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(serviceList);
                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playlistPending = false;
            }
        }
    }

    /**
     * 处理在播放列表中点击事件
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as -1 for no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    // 播放指定播放列表项目
    private void playTrack(int index) {
        // Sets the playlist's current index even when the track cannot be sent. The item is looked
        // up through the adapter, so nothing is sent when there is no adapter or the index has no
        // item; otherwise the whole playlist goes to the service with auto-play off, and the track
        // index travels in the play intent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives this screen's playlist object before the play intent, so
                // TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setTrackTitle to look the title view up again on its next call.
                trackTitleView = null;

                // 如未绑定服务，现在绑定
                if (!serviceBound) {
                    // Reached when the service object is still known but the connection is gone;
                    // the play intent itself serves as the bind intent.
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names; any code that opens
     * the same file name shares these values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the enum name,
     * and shows the toast only for a non-empty message. Menu selections pass null, so only the
     * player button toggles produce a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // 应用到音频服务
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // 应用到播放列表
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // 更新用户界面
        updateRepeatIcon(repeatMode);

        // 保存重复模式到用户首选项
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // 显示 toast 如果被请求
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Selecting SHUFFLE reshuffles this playlist on every call. The service's list also receives
     * the mode, and it is reshuffled only when hasSameOrder says its order differs from this
     * playlist's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // 应用到播放列表
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // 应用到音频服务
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // 如果随机且不同列表那么随机之
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean listsAreSame = false;
                if (playlist != null) {
                    listsAreSame = serviceList.hasSameOrder(playlist);
                }
                if (!listsAreSame) {
                    serviceList.shuffle();
                }
            }
        }

        // 更新用户界面
        updateShuffleIcon(mode);

        // 保存随机模式到用户首选项
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // 显示 toast 如果被请求
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences decide first, defaulting to OFF when nothing is stored. The playlist, then the
     * service, then OFF are consulted only if no preferences object is returned. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // 从首选项、播放列表或播放服务获得重复模式
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Works in the same order as getRepeatMode: the stored name comes first with SEQUENTIAL as
     * default, and the playlist, the service and SEQUENTIAL are used only without preferences. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // 保存列表可见位置
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, for example on an empty list or when a row is taller than the screen; 0 is
            // saved instead.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // playerState is stored by enum name, together with the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pins the share item as an always-shown action or removes it, and keeps the refresh item only
     * when needRefreshAction is set. If an expand started before this menu existed,
     * startProgressWhenReady makes the animation start now that refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // 如果需要，启动刷新动画
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // 不需要刷新操作
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 根据当前状态设置随机模式
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // 根据当前状态设置重复模式
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the "off" id, so a mode not listed below still checks a valid item.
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
                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll row is saved before expanding so the rebuilt list can be restored to the
            // same place.
            case R.id.refresh:
                // 保存列表可见位置
                savePlaylistState();

                // 触发播放列表展开
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // 建造分享文本：现在播放或播放列表当前曲目
                String musicText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's uri when the item is shareable; for
                // example, now-playing "Song A" gives listening_to("Song A"), then a space and the
                // uri. Without a service track, buildListeningText describes the playlist's
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(Audio561219.this.getString(R.string.no_track)))
                    {
                        musicText = getString(R.string.listening_to, nowPlayingText);
                    }
                    // 如果当前曲目有 URL，拼接它
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (musicText.length() > 0) {
                            musicText += " ";
                        }
                        musicText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    musicText = buildListeningText(playlist.getCurrentItem());
                }
                // When no text was built at all, the app name for accentColorIndex is shared
                // instead.
                if (musicText.length() == 0) {
                    String accentColorText = AppUtils.getAppName(this, accentColorIndex);
                    musicText = getString(R.string.listening_to, accentColorText);
                }
                // Plain text goes to ACTION_SEND without a chooser, so the system resolves or asks
                // for the receiving app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat selections act only when a playlist exists; otherwise handled stays false and
            // the item goes to the superclass.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Sends the stop action when the service is known; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The gate for most player actions and for every AudioServiceReceiver broadcast; true only
     * when both objects exist and the service's list matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Encodes the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the row in the item id, which onContextItemSelected reads back through getItemId.
     * Invalid rows get no menu items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item to describe; without one, only the generic
                // header is shown.
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that hasTelephony judges to have a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu, and -1 goes to the superclass.
     * The group id selects the action, and every recognised group returns true, even when its
     * feature flag makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem playlistItem;
        boolean handled = false;

        switch (item.getGroupId()) {
            case 1: // ringtone
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Setting a sound needs two grants in turn: WRITE_SETTINGS through the system
                // screen, then storage at runtime. The group id is reused as the request code, so
                // 1, 2 and 3 later map to ringtone, notification and alarm.
                if (canWriteSettings()) {
                    // 可以写设置；请求写外部存储权限
                    requestRingtonePermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // notification
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // alarm
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: // 分享
                if (!shareMenuEnabled) {
                    break;
                }
                // A share intent is built only when the row's item exists; otherwise a toast
                // explains why and no activity starts.
                Intent intent = null;
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        String musicText = buildListeningText(playlistItem);
                        if (musicText.length() == 0) {
                            String accentColorText = AppUtils.getAppName(this, accentColorIndex);
                            musicText = getString(R.string.listening_to, accentColorText);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, musicText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 6: // 详情
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.source.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = playlistItem;
                        showDialog(DIALOG_TRACK_INFO_FETCH);
                    }
                }
                break;
            // Only remote items that are not live streams can be cached. The play intent is
            // wrapped in a PendingIntent that is handed to the cache together with the download
            // request.
            case 11: // 缓存并播放轨道
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && (audioItem.isRemote() && !audioItem.source.isLiveStream())) {
                        int nextRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // 创建播放意图
                        Intent playIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, this, AudioService.class);
                        // Carries the track index, the player type, the playlist id when present,
                        // the manager's action prefix and, when non-empty, the title.
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio561219_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TITLE", title);
                        }

                        // 创建载入意图
                        Intent loadIntent = Audio561219_PlaylistManager.createLoadIntent(this, "Audio561219_playlist.json");
                        // A fresh request code per PendingIntent keeps each one distinct.
                        // PendingIntent matching ignores extras, so two cache-and-play requests
                        // for different tracks under one code would share a single PendingIntent
                        // carrying the first track's index.
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // 创建挂起意图
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // 将下载请求入队
                            if (audioCacheService != null) {
                                // The cache service is called directly when it is known; otherwise
                                // a DOWNLOAD intent carries the same uri, the autoplay flag and
                                // the PendingIntent.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent7 = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent7.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                                intent7.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                                intent7.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent7);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // 无法启动播放服务
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // 缓存
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same eligibility as cache-and-play, but nothing is queued to start
                    // afterwards.
                    if (audioItem != null && (audioItem.isRemote() && !audioItem.source.isLiveStream())) {
                        // 将下载请求入队
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent7 = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            intent7.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                            startService(intent7);
                        }
                    }
                }
                break;
            case 13: // 取消下载
                // Cancelling needs the cache service object; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and replace both start the row through playTrack.
            case 14: // play
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 15: // replace
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = false;
                    // Pause, stop and restart act only when the service is playing this playlist
                    // and the row is its current index; any other row is ignored.
                    if (playlist.matches(audioService.getPlaylist())) {
                        isSameTrack = playlist.isCurrentIndex(position);
                    }
                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent5 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent5);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isSameTrack = playlist.isCurrentIndex(position);
                    }
                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent5);
                    }
                }
                break;
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isSameTrack = playlist.isCurrentIndex(position);
                    }
                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Restarting the current track seeks to 0 and, with a cache service, also
                        // resets its stored progress. For any other row only the stored progress
                        // is reset, and only when a cache service exists.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    // Rows are redrawn only when something was reset, so the progress shown in the
                    // list follows the change.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19: // 清除
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // 将删除请求入队
                        if (audioCacheService != null) {
                            // The cache service is called directly when it is known, otherwise a
                            // DELETE intent with the uri is sent.
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent7 = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                            startService(intent7);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group ends here as handled.
        return true;
    }

    // 检查写外部存储权限，如有则设置声音，否则请求权限
    private void requestRingtonePermission(int requestCode, int itemPosition) {
        // 保存有效参数
        permissionRequestCode = requestCode;
        // The arguments are kept in fields because the outcome arrives later, in the rationale
        // dialog's listener or in onRequestPermissionsResult.
        permissionItemPosition = itemPosition;
        // With storage permission missing, the system decides whether a rationale is shown first;
        // either way the grant comes back through onRequestPermissionsResult with the same request
        // code. With permission already granted, the sound is set at once and the fields are
        // reset.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 向用户解释为何需要该权限
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the saved field rather than the method argument; both hold
                                // the same code here.
                                ActivityCompat.requestPermissions(Audio561219.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                    }
                };
                showPermissionRationale(msg, onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // 权限已经授予
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the
                // context-menu group ids.
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemPosition = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button argument; the
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Request codes 1 to 3 set the sound for the row saved in permissionItemPosition; an empty
     * grantResults array or a denial sets nothing. The saved fields are cleared afterwards for
     * every request code, including codes passed to the superclass.
     */
    @Override // 接口 ActivityCompat.OnRequestPermissionsResultCallback
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 如果请求被取消结果数组是空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // 清除有效参数字段
        permissionRequestCode = -1;
        permissionItemPosition = -1;
    }

    /**
     * Explains why settings access is needed. The positive button opens the system screen with
     * request code 50, and its return is handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        // 保存有效参数
        permissionRequestCode = requestCode;
        permissionItemPosition = itemPosition;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // 打开系统设置以便用户授予写设置权限
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the system screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        };
        showPermissionRationale(msg, onClickListener, onCancelListener);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code 50 means the user came back from the write-settings screen. resultCode is not
     * consulted; the permission is checked again instead, and if it is granted the saved request
     * continues to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // 用户从设置返回，检查写设置权限
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Both saved fields must still be set; a cancel in the meantime leaves nothing
                    // to continue.
                    if (permissionRequestCode != -1 && permissionItemPosition != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionItemPosition);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the fetch callbacks. The pending references are cleared at once, and the dialog
     * work is posted to the handler so it runs on the UI thread whichever thread calls this: the
     * progress dialog is removed, the info fields are filled and the info dialog is shown.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio561219.this.removeDialog(DIALOG_TRACK_INFO_FETCH);

                    String streamTitle = "";
                    // ShoutcastMetadata.empty() is compared by identity and stands for no stream
                    // data. With data, a song title becomes a second paragraph under the item
                    // title; for example, item "Radio X" and song "Song Y" give "Radio X", two
                    // line separators, then "Song Y".
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        streamTitle = metadata.getSongTitle();
                        if (streamTitle.length() > 0) {
                            // 在项目标题后显示流标题
                            streamTitle = item.title + lineSeparator + lineSeparator + streamTitle;
                        }
                        else {
                            streamTitle = item.title;
                        }
                        String streamInfo = "";
                        // Any non-zero online value counts as online. The five status lines are
                        // joined with the platform line separator.
                        String streamStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String streamingInfo = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        streamInfo = streamStatus + lineSeparator + streamingInfo + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;

                        trackInfoTitle = streamTitle;
                        trackInfoShoutcast = streamInfo;
                    }
                    else {
                        // 无 shoutcast 信息，仅项目标题
                        streamTitle = item.title;

                        trackInfoTitle = streamTitle;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here in both branches, so the dialog
                    // hides those rows for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // 重置对话框滚动位置到顶部
                    trackInfoScrollY = 0;

                    // 显示曲目信息对话框
                    showingTrackInfo = true;
                    Audio561219.this.showDialog(DIALOG_TRACK_INFO);

                    Audio561219.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    // 如果与最后一个无效的 7.html 来源不同则返回 true
    private boolean isNewTrackInfo(String html) {
        // A null uri counts as not new. For example, with lastBad7Html null, "a" is new; with
        // lastBad7Html "a", the same uri is not.
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Resolves a cached file name through the cache service; returns false without a cache service
     * or for a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /** Forgets the finished track-info request. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
    void refreshTrackInfoRows() {
        // Runs only while the dialog is marked as shown and its view exists. The title falls back
        // to track_has_no_title; every other section shows its heading, separator and text only
        // for a non-empty string, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // artist
            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }
            // album
            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }
            // year
            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }
            // shoutcast
            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }
            // description
            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // 滚动到保存的位置
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                                scrollView.scrollTo(0, Audio561219.this.trackInfoScrollY);
                           }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /** A new info dialog starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Uses the activity's managed dialogs: each id is created once and kept until removeDialog,
     * and onPrepareDialog runs before every showing. The fetch dialog is removed rather than
     * dismissed when a fetch ends, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so refreshTrackInfoRows and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing showingTrackInfo when the dialog closes stops
                            // onSaveInstanceState from storing a scroll position and stops
                            // refreshTrackInfoRows from filling the view.
                            Audio561219.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             Audio561219.this.showingTrackInfo = false;
                         }
                     })
                    .create();
                break;

            case DIALOG_TRACK_INFO_FETCH:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // 如果用户取消，取消获得信息任务
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has an effect only while a task is running; the dialog is
                        // then removed and the pending references are dropped.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio561219.this.removeDialog(DIALOG_TRACK_INFO_FETCH);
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

    /**
     * Starts the info fetch each time the fetch dialog is shown; the info dialog itself is only
     * refreshed from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoRows();
        }
        else if (id == DIALOG_TRACK_INFO_FETCH) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream metadata, unless their uri equals lastBad7Html; in
                // that case empty metadata is shown directly.
                if (item.source.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener shoutcastCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastMetadata metadata) {
                                Audio561219.this.loadTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(shoutcastCallback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        loadTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // Other items get file metadata: assets are read locally through a file
                    // descriptor, and everything else through RemoteFileInfoTask using the uri.
                    pendingItem = item;
                    TrackInfoCallback trackCallback = new Audio561219TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // 从 assets 文件夹打开资源
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackCallback);
                        pendingTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // The asset name is prefixed with the playlist folder when the folder
                            // is set and non-empty: folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3", while an empty folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the pending references are cleared
                            // and a fallback runnable for the item is posted to the handler
                            // instead of starting a task.
                            ex.printStackTrace();
                            // 清除挂起引用
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio561219TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteFileInfoTask streamTask = new RemoteFileInfoTask(trackCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item, the progress dialog is removed and an info dialog built
                // from empty item and metadata is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio561219.this.removeDialog(DIALOG_TRACK_INFO_FETCH);
                            loadTrackInfo(AudioItem.empty(), ShoutcastMetadata.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, counts as no telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService does the work and reports through its
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int itemPosition, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    // 直播流不能设置为声音
                    if (item.source.isLiveStream()) {
                        String typeString = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                        // 启动服务以设置声音
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type travel to the
                        // service as extras.
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    // 返回声音类型的显示名称
    private String getTypeLabel(int type) {
        // Every caller in this class passes one of the three RingtoneManager types; any other
        // value throws.
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeString = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeString = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeString = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    // 构建分享用的曲目描述字符串
    private String buildListeningText(AudioItem item) {
        // Describes an item as its title followed, in parentheses, by whichever of album, artist
        // and year are non-empty, in that order. Title "T" with album "A" and year "Y" gives "T
        // (A, Y)"; artist "R" alone gives "T (R)"; none gives "T". A shareable item adds a space
        // and its uri. Without a title the uri alone is used, and a null item gives an empty
        // description; the result always passes through listening_to.
        String musicText = "";

        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumExists = (album != null && album.length() > 0);
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                if (albumExists || artistExists || yearExists) {
                    description += title + " (";
                    if (albumExists) {
                        description += album;
                        if (artistExists) {
                            description += ", " + artist;
                        }
                        if (yearExists) {
                            description += ", " + year;
                        }
                    }
                    else if (artistExists) {
                        description += artist;
                        if (yearExists) {
                            description += ", " + year;
                        }
                    }
                    else if (yearExists) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                // 如果有 URL，追加到轨道描述
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            // 如果没有标题，使用 URL 作为描述
            else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    description = item.uri;
                }
            }
        }
        musicText = getString(R.string.listening_to, description);

        return musicText;
    }

    /**
     * Play starts the playlist's current index through the service; pause and stop only forward
     * the action. Previous and next go to the service when it plays this playlist; otherwise only
     * the local current index moves and the rows are redrawn, with no audio started.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, track 0 is requested.
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states and repeat cycles through three; both show a
            // toast because a message is passed.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // 在 关闭 -> 单曲 -> 全部 之间循环
            switch (getRepeatMode()) {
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

    /**
     * Expanding the refresh item's action view shows the progress state. When the menu is not
     * built yet, the request is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // 菜单尚不可用，让 onCreateOptionsMenu() 启动动画
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the deferred flag stops a later onCreateOptionsMenu from starting an animation
        // for an expand that has already ended.
        startProgressWhenReady = false;
    }

    // 更新播放控制用户界面
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        // Without a service, or when the service plays another list, the controls are reset to a
        // no-track state; otherwise they mirror the service's duration, position and title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrentText("0:00");
                setTimeTotalText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitle();
                // 更新列表视图
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // or when the current text is missing or is the no_track placeholder, so other
                    // text such as an error message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotalText(TimeFormat.format(totalTime));
                    } else {
                        setTimeTotalText("0:00");
                    }

                    // 播放中则定时更新当前位置
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater one second from now; it then keeps itself running
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // 用户拖动进度条时跳转
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                        // A drag seeks only when this playlist is the one playing, but the
                        // elapsed-time label always follows the thumb.
                        if (fromUser && audioService != null) {
                            boolean playingThisPlaylist = isPlayingThisPlaylist();
                            if (playingThisPlaylist) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarView) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarView) {
                    }
                });

                // 更新播放/暂停按钮
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expand. maxAge is in milliseconds.
     */
    private void requestPlaylistLoad(long maxAge) {
        // 请求播放列表管理器加载已存在的播放列表
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.LOAD", null, this, Audio561219_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561219_playlist.json");
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist object is handed over through the static setter before the SAVE intent is
     * started, so the manager has it when it handles the action.
     */
    private void savePlaylist() {
        // 发送一个保存意图到播放列表管理器
        Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.SAVE", null, this, Audio561219_PlaylistManager.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio561219_playlist.json");

        Audio561219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it plays this playlist; otherwise this screen shows
        // the play button. When both buttons exist, exactly one is visible afterwards.
        if (playing) {
            playing = isPlayingThisPlaylist();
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolors the current icon with primaryColor; the other modes restore
            // the shuffle drawable in secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the normal repeat
                // drawable in primaryColor, and OFF the same drawable in secondaryColor.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Creates the toast once with empty text and reuses it; an empty or null message shows
            // nothing.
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
     * Views are looked up on first use and cached; when the view is missing, the call does
     * nothing.
     */
    private void setTimeTotalText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved across recreation even when
        // the view is not found.
        statusText = text; // save status text

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // 停止闪烁并显示当前时间
    private void showTrackTitle() {
        // Does nothing until timeCurrentView has been looked up; otherwise it stops blinking and
        // leaves the label visible.
        if (blinkTask != null) {
            if (timeCurrentView != null) {
                blinkTask.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // 将服务中正在播放的状态转移到新的播放列表
    private void mergePlaylistTracks(Playlist newPlaylist)
    {
        // When the service follows some other list that matches the new one, the current track is
        // carried over. The service's player state is then copied, and the new playlist is given
        // to the service whenever both objects exist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                // If the service holds this screen's current playlist object, no index is
                // transferred, only the state.
                if (!currentPlaylist.isSameAs(playlist))
                {
                    // A service list that does not match the new playlist is left untouched, and
                    // the method returns early.
                    if (!currentPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's index is kept when it points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by uri. For example, index -1 with the current item at position 5 of
                    // the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid in the new list leaves its current index
                    // unchanged.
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

    private static boolean isPlaybackUiRefreshed() {
        return true;
    }

    private static boolean isSeekBarUpdatePending() {
        return false;
    }

    private static boolean isNowPlayingTextHandled() {
        return true;
    }

    private static boolean isCacheRefreshPending() {
        return false;
    }

    /**
     * 处理设置声音广播
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * 处理播放列表管理器广播
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results. A loaded list replaces the field, takes the stored modes,
         * inherits playback state through mergePlaylistTracks, is shown and saved again, and is
         * pushed to the service if the service was following the old list; then the controls and
         * blinking are refreshed. A missing saved list triggers an expand; an expanded list is
         * installed like a loaded one, without the save; an expand error stops the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist field is replaced. After the swap, matches would
                // compare against the new list, and the test would no longer tell whether the
                // service was following the old one.
                boolean serviceIsSamePlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // 保存随机和重复模式
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's stored choices rather than those saved with it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio561219_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // 恢复随机/重复模式到当前播放列表
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistTracks(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after the merge writes the list back with the carried-over
                    // index and the current modes.
                    savePlaylist();
                    // 如果服务还在同一个播放列表，刷新服务的播放列表
                    if (serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiRefreshed();
                    Audio561219.this.updatePlaybackUi();
                    isSeekBarUpdatePending();
                    // 如果已暂停，开启闪烁
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    isCacheRefreshPending();
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // 播放列表不存在，展开之
                Audio561219.this.startPlaylistExpand();
            }
            else if ("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Also true when the service has no playlist at all. As in the loaded case, it
                // must be computed before the field changes.
                boolean serviceIsSamePlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // 保存随机和重复模式
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio561219_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // 恢复随机/重复模式到当前播放列表
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistTracks(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // 如果服务还在同一个播放列表，刷新服务的播放列表
                    if (serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheRefreshPending();
                }
                // The animation stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            }
            else if ("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // 展开失败，停止进度动画
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 处理 Audio Cache 服务发送的广播
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheRefreshPending();
        }
    }

    /**
     * 处理局部广播并更新用户界面
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is playing this playlist, so broadcasts
         * about another playlist leave these controls untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isThisPlaylist = Audio561219.this.isPlayingThisPlaylist();
            if (!isThisPlaylist) {
                return;
            }
            if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
                intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed as a PlaybackState name. Preparing shows the pause
                // button and resets the time before audio starts; Stopped resets the position and
                // clears a real title; Playing does a full refresh; Paused switches to the play
                // button and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (Audio561219.this.audioService != null) {
                            Audio561219.this.setTrackTitle(Audio561219.this.audioService.getNowPlayingText());
                        }
                        Audio561219.this.updatePlayPauseButtons(true);
                        Audio561219.this.showTrackTitle();
                        if (Audio561219.this.seekBar != null) {
                            Audio561219.this.seekBar.setProgress(0);
                        }
                        Audio561219.this.setTimeCurrentText("0:00");
                        break;
                    case Stopped:
                        // 重置进度位置
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        Audio561219.this.updatePlayPauseButtons(false);
                        Audio561219.this.showTrackTitle();
                        // The title is blanked only when it shows real text; the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio561219.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackUiRefreshed();
                        Audio561219.this.updatePlaybackUi();
                        Audio561219.this.updatePlayPauseButtons(true);
                        Audio561219.this.showTrackTitle();
                        break;
                    case Paused:
                        Audio561219.this.updatePlayPauseButtons(false);
                        if (Audio561219.this.blinkTask != null) {
                            Audio561219.this.blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // 强制更新项目列表
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after any state change so per-row playback state follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
                // 更新时间轴
                int position = 0;
                if (Audio561219.this.seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0; without a seek bar, the broadcast
                    // changes nothing.
                    position = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
                    Audio561219.this.seekBar.setProgress(position);
                    Audio561219.this.setTimeCurrentText(TimeFormat.format(position));
                }
                else {
                    isSeekBarUpdatePending();
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextHandled();
                String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track placeholder. Real text is blanked while
                // the service is stopped and a real title is showing, matching the Stopped
                // handling above.
                if (text == null || text.length() == 0) {
                    text = Audio561219.this.getString(R.string.no_track);
                }
                else {
                    // 停止状态下不覆盖标题
                    if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Audio561219.this.setTrackTitle(text);
            }
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorText = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Audio561219.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // 将播放列表项目的缓存状态与缓存服务同步
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read during the background work; onPostExecute
         * uses it again to redraw the rows.
         */
        Audio561219 activity;

        /**
         * Redraws the rows only when the sync reported a change and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles the cache record of each playlist item with the files on disk and, when the
         * service is known, with playback state; returns whether any record changed. Cancellation
         * is checked before every item, so onStop's cancel ends the loop promptly.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both conditions are read once per run, not once per item.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist, comparing against AudioItem.empty() means no row is
                    // treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag when storage is
                                    // unavailable or its file is gone.
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED records start downloading when downloads are allowed and
                                // the item is remote and not live. A PLAYING or STREAMING record
                                // on any row other than the service's current one is set to
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state it is left
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: cached records whose file is
                    // present are skipped, and among uncached records only DOWNLOADED ones are
                    // examined.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * After cancellation AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
         * sync redraws nothing.
         */
        @Override
        protected final void onCancelled() {}
    }

}
