/*
 * Drives a screen that lists audio tracks defined in resource arrays, plays them through a bound
 * AudioService, and can hand a chosen track to SetRingtoneService as a ringtone, notification or
 * alarm sound. onCreate either builds the playlist directly from the arrays or asks
 * Audio554714_PlaylistManager to load or expand it. The manager's reply arrives as a local
 * broadcast that swaps the new playlist into the adapter and the service. onStart binds the
 * service and registers three local receivers, and onStop undoes both, so service broadcasts
 * update the seek bar, times, title and play/pause buttons only between those two calls. The
 * playlist field, the audioService reference and the shuffle and repeat modes kept in shared
 * preferences are the state every part reads; most controls act on the service only when
 * isPlayingThisPlaylist finds that the service holds a playlist matching this one.
 */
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

import com.fentera.ringtonesmobilelegendnew.AudioService.PlaybackState;
import com.fentera.ringtonesmobilelegendnew.CacheItem.CacheState;
import com.fentera.ringtonesmobilelegendnew.Playlist.RepeatMode;
import com.fentera.ringtonesmobilelegendnew.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons
 * and every PlaylistAdapter row call straight back into the methods below.
 */
public class Audio554714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean sFirstRun = true;

   /**
    * Static, so one checker is shared by every instance of the activity; isParentReachable passes
    * it this activity and the fixed string "material".
    */
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable()
   {
      return themeHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The class names the base activity may navigate up to come from the activity_000_classes
      // string array rather than from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio554714_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * -1 marks "not fetched yet"; onCreate fills it once from AppUtils.getListIconType, and the
    * value is later passed to AppUtils.getAppName when share text needs a fallback.
    */
   int defaultColor = -1;

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Fetched here because onStart registers the receivers through it and onStop unregisters
      // them, so it must exist before the first onStart.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio554714_activity_title);

      // The controls bar comes from a ViewStub; if the layout has none, the controls are absent,
      // and every later lookup below tolerates null views.
      ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // Passing -1 (View.NO_ID) keeps whatever id the inflated layout's root already has
         // instead of assigning a new one.
         musicControlsStub.setInflatedId(-1);
         View musicControlsView = musicControlsStub.inflate();
         if (musicControlsView == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // playButton and pauseButton are cached fields; setPlayButtonVisible uses the same lazy
      // lookup, so whichever runs first finds the view.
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

      // The RecyclerView is required: it is dereferenced with no null check here and in several
      // click and broadcast handlers.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1) {
         defaultColor = AppUtils.getListIconType(this);
      }

      // Set when the saved state held a track-info item whose fetch was still running; it forces
      // an immediate playlist reload below.
      boolean refreshingTrackInfo = false;

      // The keys read here must stay identical to the ones onSaveInstanceState writes, or a
      // rotation silently drops the value: missing booleans read false, strings null, and ints the
      // given default.
      if (savedInstanceState != null) {
         final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

         final String LAST_BAD7_HTML = "LastBad7Html";
         lastFetchedHtml = savedInstanceState.getString(LAST_BAD7_HTML);

         final String GETTING_TRACK_INFO = "GettingTrackInfo";
         trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (trackInfoItem != null) {
            refreshingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Re-applies the last title text, which may be an error message or blank, rather than
         // waiting for the service to send it again.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent currIntent = getIntent();
      // The AutoPlayTrack extra is honoured only on a fresh start; after a rotation
      // savedInstanceState is non-null, so the track is not started a second time. -1 means no
      // auto-play.
      if (currIntent != null && savedInstanceState == null) {
         autoPlayTrackIndex = currIntent.getIntExtra("AutoPlayTrack", -1);
         currIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // There are two paths. If the manager service is idle, the activity decides here how to
      // obtain the playlist; if it is busy, its result arrives later through
      // PlaylistManagerReceiver.
      if (!Audio554714_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554714_track_types, R.array.Audio554714_track_files);
         if (playlistIsExpandable) {
            needRefreshAction = true;
            // maxAge is 0 when the track-info dialog is showing or was being fetched, and one day
            // otherwise. For example, with neither flag set it is DateUtils.DAY_IN_MILLIS =
            // 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS.
            long maxAge = showingTrackInfo || refreshingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
            requestPlaylistLoad(maxAge);
         }
         else {
            // A non-expandable playlist is built synchronously from the four resource arrays, so
            // the list is ready before the service is even bound.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            // This folder/filename pair must equal the path expandPlaylist sets, since both
            // builders describe the same playlist.
            String folder = "Audio554714";
            String filename = "playlist_997695_495624_554714";
            String filePath = folder + "/" + filename;
            expander.path = filePath;
            expander = expander.fromResources(this,
               R.array.Audio554714_track_files,
               R.array.Audio554714_track_titles,
               R.array.Audio554714_track_descriptions,
               R.array.Audio554714_track_types);

            Playlist.CreateMode createMode = Playlist.CreateMode.AUTOMATIC;
            expander.createMode = createMode;
            // The modes come from preferences, so a rebuilt playlist starts with the user's last
            // shuffle and repeat choice.
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();

            // On a fresh instance audioService is still null here, because binding happens in
            // onStart. updateAdapter therefore only attaches the list, and any requested auto-play
            // is carried out in onServiceConnected.
            playlist = expander.build();
            updateAdapter();
         }
      }
      else {
         // A restored instance keeps the expandability flag it saved; only a fresh start
         // recomputes it while the manager is busy.
         if (savedInstanceState == null) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio554714_track_types, R.array.Audio554714_track_files);
            needRefreshAction = playlistIsExpandable;
         }

         // startMenuAnimation can run before the options menu exists; it then only sets
         // startProgressWhenReady, which onCreateOptionsMenu picks up.
         if (Audio554714_PlaylistManager.isExpanding(this)) {
            startMenuAnimation();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         initialRotation = display.getRotation();
      }

      // -1 tells applyToolbarTheme to take its colors from the toolbar theme; onToolbarSwatchReady
      // later calls it again with a concrete color.
      applyToolbarTheme(-1);
   }

   /**
    * Sets themeColor (the main control color) and accentColor (a dimmer variant), then tints the
    * controls. Play, pause, prev, next, the title and both time labels get themeColor, while
    * shuffle and repeat start in accentColor, the look updateShuffleButton and updateRepeatButton
    * use for the off state. Because -1 is also the int form of opaque white, a bright color of
    * pure white takes the theme path.
    */
   private void applyToolbarTheme(int brightColor)
   {
      int themeId = R.attr.toolbar_theme;

      if (brightColor == -1) {
         int themeAttrId = ThemeUtils.getThemeResId(this, themeId);
         // If the theme attribute resolves to 0, themeColor keeps its previous value, which on the
         // first call is the field initializer.
         if (themeAttrId != 0) {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeAttrId));
         }
      }
      else {
         themeColor = brightColor;
      }

      accentColor = themeColor;

      // accentColor defaults to themeColor and is replaced only when the theme resolves, using the
      // theme's inactive color derived from themeColor.
      int typedValueId = ThemeUtils.getThemeResId(this, themeId);
      if (typedValueId != 0) {
         accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, typedValueId), themeColor);
      }

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(themeColor);
      }

      TextView timeView = (TextView) findViewById(R.id.time_current);
      if (timeView != null) {
         timeView.setTextColor(themeColor);
      }

      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(themeColor);
      }
   }

   private int toolbarSwatchColor;

   /**
    * bgColor -1 means no background color was found, so the bar keeps its layout background; the
    * foreground colors are recomputed either way.
    */
   @Override
   protected void onToolbarSwatchReady(int bgColor, int brightColor)
   {
      if (bgColor != -1) {
         toolbarSwatchColor = bgColor;

         LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(toolbarSwatchColor);
         }
      }

      applyToolbarTheme(brightColor);
   }

   /**
    * Returns "audio_event"; lower-casing the fixed literal yields the same text every time.
    */
   private static String getAudioEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Runs on every return to the foreground and is paired with onStop. On a restart audioService
    * still holds the previous reference, because only onDestroy clears it, so the
    * refreshPlaybackUi call at the end draws from it until onServiceConnected delivers the new
    * one.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerMode = PodcastPreferences.getPlayerType(this);

      // serviceBinding prevents a second bindService while the first connection has not yet
      // reported back; both flags are cleared in onStop after unbinding.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and nulls the field, so each start/stop pair registers a receiver once.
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
         // Listens for the load, save and expand outcomes of the requests this activity sends to
         // the playlist manager; PlaylistManagerReceiver dispatches on the action.
         IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * Only expandable playlists are refreshed on return. An EXPANDED status re-runs the expansion
    * and a SAVED one requests a load with a one-day maximum age; any other status leaves the
    * current playlist in place.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistIsExpandable) {
         AdManager.reset();

         PlaylistStatus status = Audio554714_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves the scroll position and current track each time the screen loses focus, so
      // updateAdapter can restore the position later.
      saveListPosition();
      // Goes back to false here; only onRetainCustomNonConfigurationInstance sets it to true.
      isRetainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, adLayout);
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The playlist is written back through the manager unless the manager is already saving or
      // expanding, in which case no second request is sent.
      if (playlistIsExpandable && !Audio554714_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToService();
      }

      if (cacheTask != null) {
         // Cancelling with true lets the loop in CacheSyncTask stop at its next isCancelled check.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         // Both flags are reset together so the next onStart binds again.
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

      // The cached views are dropped so the setters look them up again. Nulling seekBar also ends
      // the progressUpdater chain, which reschedules itself only while seekBar is non-null.
      trackTitleView = null;

      seekBar = null;

      stopMenuAnimation();
   }

   @Override
   protected void onDestroy()
   {
      // Cancels any running track-info fetch and clears the pending item; the blinker is stopped
      // so its runnable stops toggling the time view.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      if (blinker != null) {
         blinker.stop();
      }

      audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the instance is being retained across a configuration change; onPause clears
      // the mark again.
      isRetainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The track-info item is stored only while a fetch is pending; its presence on restore is
      // what makes onCreate set refreshingTrackInfo.
      if (trackInfoItem != null) {
         final String GETTING_TRACK_INFO = "GettingTrackInfo";
         outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
      }

      final String LAST_BAD7_HTML = "LastBad7Html";
      outState.putString(LAST_BAD7_HTML, lastFetchedHtml);

      final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

      // The scroll position is read from the live dialog only while it is showing; otherwise no
      // key is written, and onCreate reads the default 0.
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

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

      // statusText is saved so the track title survives rotation even before the service is bound
      // again.
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
    * playlist (path, modes and owner, without fromResources) is handed over by reference through
    * setLoadedPlaylist, while the array resource ids, file name and SAVE_AFTER_EXPANDING travel in
    * the intent. The result comes back as PLAYLIST_EXPANDED or ERROR through
    * PlaylistManagerReceiver, which stops the refresh spinner started at the end.
    */
   private void expandPlaylist()
   {
      Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554714_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio554714/playlist_997695_495624_554714";
      expander.createMode = Playlist.CreateMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Playlist loadedPlaylist = expander.build();
      Audio554714_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554714_track_files);
      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554714_track_titles);
      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554714_track_descriptions);
      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554714_track_types);

      final String PLAYLIST_FILE = "Audio554714_playlist.json";
      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

      // true asks the manager to also write the expanded playlist to the same JSON file that
      // requestPlaylistLoad and savePlaylistToService name.
      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);

      startMenuAnimation();
   }

   /**
    * Attaches or refreshes the list, restores the saved scroll position, then performs a pending
    * auto-play if the service is already bound. The first call creates the PlaylistAdapter; later
    * calls only swap its playlist.
    */
   private void updateAdapter()
   {
      if (recyclerView == null) {
         return;
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
         adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554714);
         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }

      // getPreferences is private to this activity class and separate from the shared file used
      // for the modes; listIndex defaults to 0, the top of the list.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null) {
         // Example: autoPlayTrackIndex 2 while the service is paused on this same playlist gives
         // isPaused true and playing true, so nothing restarts, and the index is still reset to -1
         // so the auto-play happens only once.
         if (autoPlayTrackIndex >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean playing = playlist.matches(currentPlaylist);
            // Autoplay starts from idle and replaces what the service is preparing or playing, or a
            // paused track from another playlist. A paused track of this playlist is not restarted.
            if (!audioService.isPaused() || !playing) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else if (autoPlayPending) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean playing = playlist.matches(currentPlaylist);
            // A pending auto-play starts the first track when the service reports active, or when
            // it is paused on a different playlist. The flag is not touched while audioService is
            // null, so onServiceConnected can still honour it.
            if (audioService.isActive() || (audioService.isPaused() && !playing)) {
               playTrack(0);
            }
         }
         else {
            // The return skips the reset below; autoPlayPending is already false on this path.
            return;
         }

         autoPlayPending = false;
      }
   }

   @Override
   public void onClick(View v)
   {
      if (v == null) {
         return;
      }

      int id = v.getId();

      // Each control maps to one service action sent with startService, so the service is also
      // started, not only bound.
      if (id == R.id.play) {
         if (audioService != null) {
            // Play hands this playlist to the service first, so play always targets the list on
            // screen, starting at the playlist's current index (0 when there is no playlist).
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index);
            serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);

            getAudioEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
      }
      else if (id == R.id.prev) {
         // Prev and next move the service when it is playing this playlist. Otherwise they only
         // move the local cursor and redraw, so the highlighted row changes without starting
         // playback.
         if (isPlayingThisPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // SEQUENTIAL becomes SHUFFLE and every other mode becomes SEQUENTIAL; the toast text says
         // which one applies.
         ShuffleMode shuffleMode = getPlaylistMode();
         if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode is
         // left unchanged.
         RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * The guard used by the controls, the seek bar and AudioServiceReceiver. It is false when
    * either side is missing or when the service holds a different playlist.
    */
   private boolean isPlayingThisPlaylist()
   {
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   @Override
   public final void onItemClick(int listPosition)
   {
      // Negative positions, for a row whose position is no longer known, are ignored.
      if (listPosition < 0) {
         return;
      }

      playTrack(listPosition);

      getAudioEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The local cursor moves even when the service is unavailable, so the row highlight follows the
    * tap; playback starts only when the adapter yields an item and audioService is set.
    */
   private void playTrack(int newIndex)
   {
      if (playlist != null) {
         playlist.setCurrentIndex(newIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(newIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", newIndex);
         startService(serviceIntent);
         // Nulling the cached title view makes the next setTrackTitle look it up again.
         trackTitleView = null;
         // When the connection has dropped, the same play intent is reused to bind again and
         // onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Applies one repeat mode everywhere it is kept: the service, the local playlist, the button,
    * and preferences under REPEAT_MODE by enum name, which getRepeatMode reads back. Menu
    * selections pass a null message, so only the button path shows a toast.
    */
   private void setRepeatMode(RepeatMode mode, String message)
   {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatButton(mode);

      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            String key = "REPEAT_MODE";
            editor.putString(key, mode.name());
            // commit writes synchronously, so a getRepeatMode call right after this sees the new
            // value.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Same pattern for shuffle. Turning shuffle on reshuffles the local playlist. The service's
    * playlist is shuffled separately only when it does not match this one, because a matching
    * service playlist can be the very object held locally (onServiceConnected adopts it) and would
    * then be shuffled twice.
    */
   private void setPlaylistMode(ShuffleMode mode, final String message)
   {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            if (playlist == null || !servicePlaylist.matches(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleButton(mode);

      SharedPreferences prefs = getAppPrefs();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            String key = "PLAYLIST_MODE";
            editor.putString(key, mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * One named preference file holds both modes, so every instance of this activity shares them;
    * the list position uses getPreferences instead.
    */
   private SharedPreferences getAppPrefs()
   {
      return getSharedPreferences("com.fentera.ringtonesmobilelegendnew.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Preferences always win: with nothing stored, the default "OFF" is parsed, so the playlist and
    * service fallbacks run only when the preference file is unavailable. Enum.valueOf throws
    * IllegalArgumentException for a stored name that RepeatMode does not contain.
    */
   private RepeatMode getRepeatMode()
   {
      RepeatMode mode = null;
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         String key = "REPEAT_MODE";
         final String DEFAULT_VALUE = RepeatMode.OFF.name();
         String value = prefs.getString(key, DEFAULT_VALUE);
         mode = RepeatMode.valueOf(value);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Mirrors getRepeatMode for the PLAYLIST_MODE key; an empty store yields SEQUENTIAL.
    */
   private ShuffleMode getPlaylistMode()
   {
      ShuffleMode mode = null;
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         String key = "PLAYLIST_MODE";
         final String DEFAULT_VALUE = ShuffleMode.SEQUENTIAL.name();
         String value = prefs.getString(key, DEFAULT_VALUE);
         mode = ShuffleMode.valueOf(value);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void saveListPosition()
   {
      if (layoutManager != null) {
         // Returns -1 when no row is fully visible, for example in an empty list or when a single
         // row is taller than the screen; that case is stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);

               // The player state and current track are stored beside the scroll position only
               // when a playlist exists.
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
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareItem) {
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

      // The refresh item is kept only for expandable playlists. Its MenuItem is held in
      // refreshMenuItem so start/stopMenuAnimation can expand or collapse it, and a spinner
      // requested before the menu existed is started now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startMenuAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Delegates to the base activity's three-argument variant with the same inflater and menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the stored modes each time the menu opens. For example,
    * RepeatMode.ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or
    * ALL_TRACKS checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null) {
         SubMenu shuffleModeSub = shuffleMode.getSubMenu();
         if (shuffleModeSub != null) {
            ShuffleMode mode = getPlaylistMode();

            int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem modeItem = shuffleModeSub.findItem(id);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
         SubMenu repeatModeSub = repeatMode.getSubMenu();
         if (repeatModeSub != null) {
            RepeatMode mode = getRepeatMode();
            int modeId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  modeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  modeId = R.id.repeat_mode_all;
                  break;
               default:
                  break;  // Use default
            }

            MenuItem modeItem = repeatModeSub.findItem(modeId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Starts true, so a handled case only needs to break; a case sets it to false to pass the
      // item on to the base class.
      boolean handled = true;

      int id = item.getItemId();
      switch (id) {
         case R.id.stop:
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         // The repeat entries are handled only when a playlist exists; without one the item goes
         // on to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;
         // The shuffle entries change the mode and still leave handled false, so the base class
         // receives the selection as well.
         case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         // The share text prefers what the service is playing: its now-playing text wrapped in
         // listening_to, plus the item URI when the item is shareable. Otherwise the local
         // playlist's current item is described by buildShareText, and if that still leaves
         // nothing, the app name is used.
         case R.id.share:
            String shareText = "";

            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  String defaultTitle = getString(R.string.no_track);
                  // Compared with the no-track string so the placeholder text is never shared as a
                  // title.
                  if (!title.equals(defaultTitle)) {
                     shareText = getString(R.string.listening_to, title);
                  }
               }

               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.isShareable()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += item2.uri;
               }
            }
            else if (playlist != null) {
               int index = playlist.getCurrentIndex();
               // A current index of -1 means nothing is selected, so shareText stays empty and the
               // app-name fallback below is used.
               if (index != -1) {
                  shareText = buildShareText(playlist.getCurrentItem());
               }
            }

            if (shareText.length() == 0) {
               String activityTitle = AppUtils.getAppName(this, defaultColor);
               shareText = getString(R.string.listening_to, activityTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
         case R.id.refresh:
            // Saves the scroll position first, so the list returns to it when the expanded
            // playlist is attached.
            saveListPosition();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
         default:
            handled = false;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Each entry's group id names the action and its item id carries the row position;
    * onContextItemSelected reads both back, so the group ids must stay distinct.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int listPosition)
   {
      if (playlist != null) {
         if (playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
               contextMenu.setHeaderTitle(item.title);
               contextMenu.add(AUDIO_TRACK_INFO_GROUP, listPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
               contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu) {
               // The ringtone entry appears only on devices with a phone radio, the same check
               // saveToStorage makes again.
               if (hasTelephony()) {
                  contextMenu.add(AUDIO_RINGTONE, listPosition, 0, R.string.audio_context_menu_ringtone);
               }
            }

            if (showNotificationMenu) {
               contextMenu.add(AUDIO_NOTIFICATION, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
               contextMenu.add(AUDIO_ALARM, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
               contextMenu.add(AUDIO_SHARE, listPosition, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the list position set when the menu was built; -1 goes straight to the base
      // class, and the group id picks the action.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      boolean handled = true;
      int groupId = item.getGroupId();
      switch (groupId) {
         case AUDIO_TRACK_INFO_GROUP:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioItem.source.isLiveStream();
                  // Storing the item and showing the progress dialog starts the fetch:
                  // onPrepareDialog for DIALOG_GETTING_TRACK_INFO launches the task that suits the
                  // item's source.
                  trackInfoItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         case AUDIO_RINGTONE:
            if (showRingtoneMenu) {
               // Setting a system sound needs WRITE_SETTINGS first and storage access second;
               // without the first, requestWriteSettings sends the user to the system settings and
               // onActivityResult resumes the flow.
               if (canWriteSettings()) {
                  requestStorageAndSave(TYPE_RINGTONE, position);
               } else {
                  requestWriteSettings(TYPE_RINGTONE, position);
               }
            }
            break;

         case AUDIO_NOTIFICATION:
            if (showNotificationMenu) {
               if (canWriteSettings()) {
                  requestStorageAndSave(TYPE_NOTIFICATION_SOUND, position);
               } else {
                  requestWriteSettings(TYPE_NOTIFICATION_SOUND, position);
               }
            }
            break;

         case AUDIO_ALARM:
            if (showAlarmMenu) {
               if (canWriteSettings()) {
                  requestStorageAndSave(TYPE_ALARM_SOUND, position);
               } else {
                  requestWriteSettings(TYPE_ALARM_SOUND, position);
               }
            }
            break;

         case AUDIO_SHARE:
            if (showShareMenu) {
               Intent shareIntent = null;

               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     String shareText = buildShareText(audioItem);
                     if (shareText.length() == 0) {
                        String activityTitle = AppUtils.getAppName(Audio554714.this, defaultColor);
                        shareText = getString(R.string.listening_to, activityTitle);
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     Toast.makeText(Audio554714.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(Audio554714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;

         // Download, then play: a PendingIntent wrapping the play intent is given to the cache
         // service so playback can start once the file is ready, and the play intent in turn
         // carries a PendingIntent that reloads the saved playlist file. Extras are ignored when
         // PendingIntents are compared, so a fresh RequestCodes.next() value per call keeps an
         // earlier PendingIntent, with its old track index, from being reused.
         case AUDIO_DOWNLOAD:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;

                     Intent playIntent = new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.PLAY", null, Audio554714.this, AudioService.class);
                     playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);

                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     playIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX", Audio554714_PlaylistManager.getActionPrefix());

                     if (title != null && !title.isEmpty()) {
                        final String PARAM_TITLE = "com.fentera.ringtonesmobilelegendnew.extra.TITLE";
                        playIntent.putExtra(PARAM_TITLE, title);
                     }

                     final String PLAYLIST_FILE = "Audio554714_playlist.json";
                     Intent loadIntent = Audio554714_PlaylistManager.createLoadIntent(Audio554714.this, PLAYLIST_FILE);
                     PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                     final String PARAM_PLAYLIST_LOAD_INTENT = "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT";
                     playIntent.putExtra(PARAM_PLAYLIST_LOAD_INTENT, playlistLoadIntent);

                     PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (autoPlayPendingIntent != null) {
                        // With the cache service bound, the download is queued directly; otherwise
                        // the same request goes out as a DOWNLOAD intent that starts the service.
                        if (audioCacheService != null) {
                           audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                        }
                        else {
                           Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                           serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true);
                           serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                           startService(serviceIntent);
                        }

                        getAudioEventName();
                        getActivityTitleForAnalytics();
                     }
                     else {
                        Toast.makeText(Audio554714.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;

         // The same download without the autoplay PendingIntent; live streams and items that are
         // not downloadable are skipped without a message.
         case AUDIO_DOWNLOAD_NO_PLAYBACK:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                     }
                     else {
                        Intent downloadServiceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                        downloadServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                        startService(downloadServiceIntent);
                     }
                  }
               }
            }
            break;

         case AUDIO_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; no intent is sent when it is absent.
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case AUDIO_DELETE_DOWNLOAD:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(audioItem.uri);
                  }
                  else {
                     Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", audioItem.uri);
                     startService(serviceIntent);
                  }
               }
            }
            break;

         case AUDIO_CONTEXT_MENU_PLAY:
         case AUDIO_CONTEXT_MENU_RESUME:
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop act only when the chosen row is the service's current track in this same
         // playlist; for any other row the selection is consumed with no effect.
         case AUDIO_CONTEXT_MENU_PAUSE:
            if (audioService != null && playlist != null) {
               boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlaying) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
               }
            }
            break;

         case AUDIO_CONTEXT_MENU_STOP:
            if (audioService != null && playlist != null) {
               boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (isPlaying) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }
            break;

         // Reset rewinds the current track in the player and zeroes its stored progress. For any
         // other row only the stored progress is zeroed, which needs the cache service, and the
         // list is redrawn only if something changed.
         case AUDIO_CONTEXT_MENU_RESET:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri(position), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(position), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         default:
            handled = false;
            break;
      }

      if (handled) {
         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * These carry the requested sound type and row across the asynchronous permission and settings
    * steps; -1 in either means nothing is pending.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;

   private void requestStorageAndSave(final int type, final int trackIndex)
   {
      pendingPermissionType = type;
      pendingTrackIndex = trackIndex;

      // The sound type (1 to 3) doubles as the permission request code, so
      // onRequestPermissionsResult can tell which sound to save.
      int permissionRequestCode = type;

      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system asks for a rationale, the user first sees an explanation. Only OK goes
         // on to the real permission request; Cancel, back or a tap outside clears the pending
         // request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio554714.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog)
               {
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
               }
            };

            showPermissionRationale(getString(R.string.file_save_permission_request), onClick, onCancel);
         }
         else {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
         }
      }
      else {
         // The permission is already granted, so the activity's type code is mapped to
         // RingtoneManager's constant and saved at once; for example TYPE_NOTIFICATION_SOUND (2)
         // becomes RingtoneManager.TYPE_NOTIFICATION.
         switch (type) {
            case TYPE_RINGTONE:
               saveToStorage(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case TYPE_NOTIFICATION_SOUND:
               saveToStorage(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case TYPE_ALARM_SOUND:
               saveToStorage(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      }
   }

   private void showPermissionRationale(
      final String message,
      final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener
   )
   {
      // Both buttons use the same click listener, which tells them apart by its which argument.
      new AlertDialog.Builder(Audio554714.this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show()
      ;
   }

   /**
    * Only the first grant result is checked because a single permission is requested. The pending
    * fields are cleared after every result, granted or not, including codes handed to the base
    * class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode) {
         case TYPE_RINGTONE:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  saveToStorage(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;

         case TYPE_NOTIFICATION_SOUND:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  saveToStorage(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;

         case TYPE_ALARM_SOUND:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  saveToStorage(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               }
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Always shows the explanation first. OK opens the system WRITE_SETTINGS screen for this
    * package, and the return is handled by onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
    */
   private void requestWriteSettings(final int type, final int trackIndex)
   {
      pendingPermissionType = type;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.fentera.ringtonesmobilelegendnew"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog)
         {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
      };

      showPermissionRationale(getString(R.string.write_settings_permission_request), onClick, onCancel);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode) {
         case REQUEST_CODE_WRITE_SETTINGS:
            // The outcome is taken from canWriteSettings, not from resultCode; if access is now
            // granted and a request is pending, the flow continues with the storage permission
            // step.
            if (canWriteSettings()) {
               if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                  requestStorageAndSave(pendingPermissionType, pendingTrackIndex);
               }
            } else {
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean canWriteSettings()
   {
      boolean writeSettingsGranted = true;

      // Settings.System.canWrite exists from API 23; on earlier releases the method returns true.
      if (Build.VERSION.SDK_INT >= 23) {
         writeSettingsGranted = android.provider.Settings.System.canWrite(Audio554714.this);
      }

      return writeSettingsGranted;
   }

   /**
    * Finishes a track-info fetch. The task and pending item are cleared first, so a later save no
    * longer records a fetch in progress. The dialog work is then posted to the handler, so it runs
    * on the thread that created the activity.
    */
   void fetchTrackInfo(final AudioItem audioItem,
                               final ShoutcastMetadata metadata)
   {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            public final void run()
            {
               // Removing rather than dismissing the progress dialog means it is built afresh the
               // next time it is shown.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // Stream metadata is used unless it is null or the shared empty instance, compared
               // by reference. The song title, if any, follows the item title after a blank line.
               if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                  String newLine = System.getProperty("line.separator");

                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                  }
                  else {
                     trackInfoTitle = audioItem.title;
                  }

                  // Builds the five-line stream status text (online or offline, current and unique
                  // listeners, peak, maximum, and bitrate), joined by the platform line separator.
                  trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                  trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
               }
               else {
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are always blanked here, so prepareTrackInfo hides those
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               // showDialog then calls onPrepareDialog, which runs prepareTrackInfo to fill the
               // view from these fields.
               showDialog(DIALOG_TRACK_INFO);

               isDifferentFromLastHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * True when the URI is non-null and differs from lastFetchedHtml. With lastFetchedHtml null,
    * when nothing was restored, every non-null URI counts as different.
    */
   private boolean isDifferentFromLastHtml(String newLastHtml)
   {
      return newLastHtml != null && !newLastHtml.equals(lastFetchedHtml);
   }

   /**
    * Managed dialogs: showDialog calls this once per id and onPrepareDialog before each display,
    * and removeDialog discards the instance so the next showDialog builds it again.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id) {
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and clears the pending item, and
            // removeDialog makes the next request build a fresh dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });

            dialog = progress;
            break;

         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because prepareTrackInfo and
            // onSaveInstanceState read its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
            // Both ways of closing the dialog clear showingTrackInfo, so onSaveInstanceState stops
            // recording a scroll position and prepareTrackInfo no longer fills the view.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });
            dialog = builder.create();
      }

      if (dialog == null) {
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /** Drops the finished track-info fetch. */
   void clearTrackInfo()
   {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   /** Copies the trackInfo* fields into the info dialog's views. */
   void prepareTrackInfo()
   {
      // Nothing is filled unless the dialog is marked as showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
         TextView currView = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (currView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
               currView.setText(trackInfoTitle);
            }
            else {
               currView.setText(getString(R.string.track_has_no_title));
            }
         }

         // Each section's heading, divider and text are shown together only when its text is
         // non-empty, and are all hidden otherwise; the same pattern repeats for album, year,
         // stream status and description.
         View heading = trackInfoView.findViewById(R.id.artist_heading);
         View line = trackInfoView.findViewById(R.id.artist_line);
         TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoArtist);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }

         heading = trackInfoView.findViewById(R.id.album_heading);
         line = trackInfoView.findViewById(R.id.album_line);
         text = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoAlbum);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }

         heading = trackInfoView.findViewById(R.id.year_heading);
         line = trackInfoView.findViewById(R.id.year_line);
         text = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoYear);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }

         heading = trackInfoView.findViewById(R.id.shoutcast_heading);
         line = trackInfoView.findViewById(R.id.shoutcast_line);
         text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoShoutcast);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }

         heading = trackInfoView.findViewById(R.id.description_heading);
         line = trackInfoView.findViewById(R.id.description_line);
         text = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoDescription);
               text.setVisibility(View.VISIBLE);

               final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scroll != null) {
                  // The scroll is restored by posting, so it runs after the description text has
                  // been laid out and the scroll range is known.
                  scroll.post(new Runnable() {
                     public final void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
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

   /** A new track's info opens scrolled to the top. */
   void refreshTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Runs before each display of a managed dialog, so this is where the fetch for trackInfoItem is
    * started.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         prepareTrackInfo();
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // With no pending item, the progress dialog is removed by a posted runnable rather than
         // during preparation.
         if (trackInfoItem == null) {
            if (handler != null) {
               handler.post(new Runnable() {
                  public final void run()
                  {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
         else if (trackInfoItem.source.isLiveStream()) {
            // Live streams fetch metadata only when the URI differs from lastFetchedHtml;
            // otherwise the dialog is filled at once with empty metadata.
            if (isDifferentFromLastHtml(trackInfoItem.uri)) {
               final AudioItem item = trackInfoItem;
               TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                  public final void onTrackInfo(ShoutcastMetadata returnValue)
                  {
                     if (returnValue != null && returnValue instanceof ShoutcastMetadata) {
                        fetchTrackInfo(item, (ShoutcastMetadata) returnValue);
                     }
                  }
               };
               MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
               trackInfoTask = shoutcastTask;
               shoutcastTask.execute(new String[] { item.uri });
            }
            else {
               fetchTrackInfo(trackInfoItem, ShoutcastMetadata.empty());
            }
         }
         else {
            final AudioItem item = trackInfoItem;
            TrackInfoCallback callback = new Audio554714TrackInfoCallback(this, item);
            // Asset tracks are opened from the app's assets, prefixed by the playlist folder when
            // it is set: folder "f" and URI "t.mp3" open "f/t.mp3". An IOException clears the
            // pending fetch and posts the fallback runnable instead.
            if (item.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(callback);
               trackInfoTask = assetTask;
               try {
                  String path = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  if (folder != null && !"".equals(folder)) {
                     path = folder + "/" + path;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(path);

                  assetTask.execute(new AssetFileDescriptor[] { afd });
               }
               catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Audio554714TrackInfoRunnable(this, item));
                  }
               }
            }
            else {
               // Other non-live tracks are read by URI through RemoteFileInfoTask.
               RemoteFileInfoTask streamTask = new RemoteFileInfoTask(callback);
               trackInfoTask = streamTask;
               streamTask.execute(new String[] { item.uri });
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Applies the playlist manager's outcomes. LOADED and EXPANDED both adopt the manager's
    * playlist with the stored modes, pass it to the service and refresh the list and buttons;
    * LOADED also saves it back, while EXPANDED stops the refresh spinner. NOT_LOADED falls back to
    * expanding from the resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced. It is true when the service is bound
            // and either holds no playlist or holds one matching the old local playlist; in that
            // case the service is switched to the new one below.
            boolean playing = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Audio554714_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updatePlaylistAndService(playlist);
               updateAdapter();
               updateShuffleButton(getPlaylistMode());
               updateRepeatButton(getRepeatMode());

               // Written back through the manager, which receives the new playlist through
               // setLoadedPlaylist.
               savePlaylistToService();

               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();

               if (audioService != null) {
                  // If the service is paused on this playlist, the time display stops blinking, as
                  // AudioServiceReceiver does on a Paused broadcast.
                  if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.stop();
                     }
                  }
               }
            }
         }
         else if ("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the playlist is rebuilt from the resource arrays; the
            // result arrives later as PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playing = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Audio554714_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updatePlaylistAndService(playlist);
               updateAdapter();
               updateShuffleButton(getPlaylistMode());
               updateRepeatButton(getRepeatMode());

               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopMenuAnimation();
         }
         else if ("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status string is parsed with PlaylistStatus.valueOf; only an expansion error
            // needs handling here, to stop the refresh spinner.
            String statusString = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopMenuAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   // Hands the new playlist to the service, carrying over the current track and playback state
   private void updatePlaylistAndService(Playlist playlist)
   {
      // Does nothing while the service is unbound or the playlist is null.
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // When the service already holds this very playlist, its cursor is already right. For
            // a different but matching playlist, the service's current index is used unless it is
            // -1 or points at an item other than the one playing; then the playing item is looked
            // up in the new list, first by item and then by URI. Example: the service plays URI X
            // but its index points elsewhere, and X sits at index 6 of the new list, so 6 becomes
            // current.
            if (!servicePlaylist.isSameAs(this.playlist)) {
               // A service playlist that does not match is left alone, and the new one is not
               // handed over.
               if (!servicePlaylist.matches(playlist)) {
                  return;
               }
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem foundItem = audioService.getCurrentItem();
                  if (foundItem != null) {
                     currentIndex = playlist.indexOf(foundItem);
                     if (currentIndex == -1) {
                        currentIndex = playlist.indexOf(foundItem.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               if (playlist.isValidIndex(currentIndex)) {
                  playlist.setCurrentIndex(currentIndex);
               }
            }

            // Copies the service's playback state onto the new playlist; saveListPosition later
            // stores it by name.
            playlist.playerState = audioService.getState();
         }

         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Sends a SAVE request to the playlist manager for the shared JSON file. The playlist itself is
    * not in the intent: it is handed over through setLoadedPlaylist, which must happen before
    * startService so the manager finds it.
    */
   private void savePlaylistToService()
   {
      Intent serviceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.action.SAVE", null, this, Audio554714_PlaylistManager.class);

      final String PLAYLIST_FILE = "Audio554714_playlist.json";
      serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

      Audio554714_PlaylistManager.setLoadedPlaylist(playlist);

      startService(serviceIntent);
   }

   /**
    * Turns the service's local broadcasts into UI updates. Every broadcast is ignored unless the
    * service holds a playlist matching this one, so a track from another list never moves these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE");
            intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0);

            // valueOf needs the exact PlaybackState constant name the service sent.
            PlaybackState state = PlaybackState.valueOf(stateName);

            switch (state) {
               // Playing: a full refresh (seek bar range, times, title and progress ticks), the
               // pause button shown and the blinker started.
               case Playing:
                  refreshPlaybackUi();
                  setPlayButtonVisible(true);
                  startBlinking();
                  break;

               // Preparing: the title is shown at once and the position resets to 0:00 before
               // playback begins.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  setPlayButtonVisible(true);
                  startBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               case Paused:
                  setPlayButtonVisible(false);
                  if (blinker != null) {
                     blinker.stop();
                  }
                  break;

               case Stopped:
                  // Stopped: the seek bar may have been dropped in onStop, so it is looked up
                  // again; the title is blanked unless it already shows the no-track text.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  setPlayButtonVisible(false);
                  startBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }

            // The list is redrawn after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are applied only while the seek bar is cached; the value the
            // service sends drives both the bar and, formatted by TimeFormat, the current-time
            // label.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormat.format(seekPosition));
            }
         }
         else if ("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            final String defaultText = getString(R.string.no_track);
            String text = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT");

            String statusValue = text;

            // An empty or missing text shows the no-track placeholder. A new text arriving while
            // the service is stopped blanks the title instead, unless the title currently shows
            // the placeholder, in which case the new text is used.
            if (text == null || text.length() == 0) {
               statusValue = defaultText;
            }
            else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(defaultText)) {
                  statusValue = "";
               }
            }

            setTrackTitle(statusValue);
         }
         else if ("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               // Errors are shown in the track title, where the next state change or text update
               // replaces them.
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Turns a RingtoneManager type into its display name for messages; callers pass only
    * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and anything else throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      String name = null;

      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   /**
    * Assumes telephony when the TelephonyManager service is unavailable; PHONE_TYPE_NONE, as on a
    * tablet without a phone radio, gives false.
    */
   private boolean hasTelephony()
   {
      boolean hasTelephony = true;

      TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephony != null) {
         hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return hasTelephony;
   }

   /**
    * Final step of setting a system sound. External storage must be mounted and the row valid;
    * live streams are refused, and so is a ringtone without telephony. Otherwise
    * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. Each
    * refusal is explained in a toast that names the sound type.
    */
   private void saveToStorage(int listPosition, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(listPosition)) {
               audioItem = playlist.getItem(listPosition);
            }

            if (audioItem != null) {
               if (audioItem.source.isLiveStream()) {
                  String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                  Toast.makeText(Audio554714.this, message, Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(Audio554714.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent serviceIntent = new Intent(Audio554714.this, SetRingtoneService.class);
                  serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", audioItem);
                  serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  serviceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(serviceIntent);
               }
            }
            else {
               Toast.makeText(Audio554714.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(Audio554714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
         Toast.makeText(Audio554714.this, msg, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Formats a track for sharing. With a title, the non-empty album, artist and year follow in
    * parentheses in that order, so title Song, album Live, artist Band and no year give "Song
    * (Live, Band)". The URI is appended after a space when the item is shareable, and without a
    * title the URI alone is used. The result always goes through the listening_to string, even
    * when empty.
    */
   private String buildShareText(AudioItem audioItem)
   {
      String shareText = "";

      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }

            shareText = title;
            if (audioItem.isShareable()) {
               if (shareText.length() > 0) {
                  shareText += " ";
               }
               shareText += audioItem.uri;
            }
         }
         else {
            title = audioItem.uri;
            if (title != null && title.length() > 0) {
               shareText = audioItem.uri;
            }
         }
      }

      String message = getString(R.string.listening_to, shareText);

      return message;
   }

   /**
    * If the refresh item exists, its action view is expanded now. Otherwise startProgressWhenReady
    * remembers the request and onCreateOptionsMenu starts the spinner once the item exists; the
    * flag is also saved across rotation.
    */
   private void startMenuAnimation()
   {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void stopMenuAnimation()
   {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Always clears the deferred request, even when there is no menu item to collapse.
      startProgressWhenReady = false;
   }

   /**
    * Brings every playback control in line with the service. The seek bar is looked up fresh on
    * each call because onStop drops it. The controls are enabled only when the service plays this
    * playlist; otherwise everything resets to the idle look with the no-track title.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               // The seek bar's range is the track duration in the same units the service reports
               // positions in, so position values map directly onto progress.
               seekBar.setMax(audioService.getDuration());

               // The title is overwritten only when no title view is cached yet, or when the
               // current text is missing or the placeholder, so an error or other text shown
               // earlier is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int currentPosition = audioService.getPosition();
               // A position of -1 is shown as 0:00, and a duration of -1 likewise shows a total of
               // 0:00.
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormat.format(currentPosition));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormat.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }

               // The one-second progress ticks start only while the service is playing;
               // progressUpdater reschedules itself from there.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // A new listener is attached on each refresh. Only user drags seek, and only when the
            // service holds this playlist, while the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        int position = progress;
                        audioService.seekTo(position);
                     }
                     setCurrentTime(TimeFormat.format(progress));
                  }
               }
            });

            boolean playing = audioService.isPlaying();

            setPlayButtonVisible(playing);
         }
         else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayButtonVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            startBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Advances the seek bar and current time once per second. It reschedules itself only while the
    * service is playing and seekBar is cached, so pausing, stopping or onStop (which nulls
    * seekBar) ends the chain. A position of -1 is passed to setProgress, which clamps it to the
    * bar's minimum, and the label shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run()
      {
         if (audioService == null) {
            return;
         }

         if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
            else {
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
    * Sends a LOAD request for the shared JSON file with a maximum age in milliseconds. The manager
    * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
    */
   private void requestPlaylistLoad(final long maxAge)
   {
      Intent loadServiceIntent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.action.LOAD", null, this, Audio554714_PlaylistManager.class);

      final String PLAYLIST_FILE = "Audio554714_playlist.json";
      loadServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      loadServiceIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(loadServiceIntent);
   }

   private void setPlayButtonVisible(boolean playing)
   {
      // The pause button shows only when the caller says playing and the service holds this
      // playlist; when both buttons exist, exactly one of them is visible. Example: the service
      // playing another list gives false, so play is shown.
      playing = playing && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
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
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SEQUENTIAL and any unknown mode show the shuffle icon dimmed with accentColor; SHUFFLE tints
    * the current icon with themeColor.
    */
   private void updateShuffleButton(ShuffleMode mode)
   {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF and unknown modes show the plain repeat icon in accentColor. ONE_TRACK switches to the
    * repeat-one icon and ALL_TRACKS to the plain icon, both ending tinted with themeColor.
    */
   private void updateRepeatButton(RepeatMode repeatMode)
   {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * One Toast is created lazily and reused, so a new message replaces the previous one instead of
    * queueing another toast; empty or null messages are ignored.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            int duration = Toast.LENGTH_SHORT;
            toast = Toast.makeText(this, "", duration);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The time and title setters cache their view on first use and skip silently when the layout
    * has no such view.
    */
   private void setTotalTime(String text)
   {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTime(String text)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text)
   {
      // statusText is recorded even without a view, since it is saved for rotation and compared
      // against the no-track text elsewhere.
      statusText = text;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Starts the blinker only after setCurrentTime has cached the time view, and makes that view
    * visible at the start.
    */
   private void startBlinking()
   {
      if (blinker != null && currentTimeView != null) {
         blinker.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each run toggles the current-time label between visible and invisible and flips timeBlinkOn;
    * it does nothing until the label has been cached.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      public final void run()
      {
         if (currentTimeView != null) {
            if (timeBlinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkOn = !timeBlinkOn;
         }
      }
   });

   /**
    * Reconciles cache records with files on disk and with the player, in the background. For each
    * track that has a record, a record flagged as cached whose file is not found is unflagged, and
    * a DOWNLOADED record is flagged if its file exists and reset to NONE if not. File existence is
    * checked only when NetworkUtils.isCacheAvailable is true, so otherwise files count as missing.
    * The loop checks isCancelled before each track.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio554714 activity;

      protected final Object doInBackground(Object[] params)
      {
         boolean updated = false;

         if (!(activity.playlist == null || activity.audioCacheService == null)) {
            // Both network answers are read once before the loop, so a network change during the
            // pass is not seen.
            boolean onWifi = NetworkUtils.isCacheAvailable();
            boolean allowedToPlay = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {
               boolean checkCurrent = false;

               // Playback states are synced only when the service holds this playlist; otherwise
               // currentItem is the empty item and no track counts as current.
               if (activity.playlist.matches(activity.audioService.getPlaylist())) {
                  checkCurrent = true;
               }

               AudioItem currentItem = checkCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = activity.playlist.size();

               for (int i = 0; i < trackCount; ++i) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.uri;
                     boolean isCurrent = audioItem.isSameTrack(currentItem);

                     boolean hasCacheItem = activity.audioCacheService.hasItem(uri);

                     if (hasCacheItem) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached) {
                           boolean hasCachedFile = false;
                           if (onWifi && activity.audioCacheService != null) {
                              String path = cacheItem.fileName;
                              if (path != null && path.length() > 0) {
                                 String filename = activity.audioCacheService.getPath(path);
                                 File file = new File(filename);
                                 hasCachedFile = file.exists();
                              }
                           }

                           if (!hasCachedFile) {
                              activity.audioCacheService.setFlag(uri, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED) {
                           boolean hasCachedFile = false;
                           if (onWifi && activity.audioCacheService != null) {
                              String path = cacheItem.fileName;
                              if (path != null && path.length() > 0) {
                                 String filename = activity.audioCacheService.getPath(path);
                                 File file = new File(filename);
                                 hasCachedFile = file.exists();
                              }
                           }

                           if (hasCachedFile) {
                              activity.audioCacheService.setFlag(uri, true);
                           }
                           else {
                              activity.audioCacheService.setState(uri, CacheState.NONE);
                           }
                           updated = true;
                        }

                        CacheState state = cacheItem.state;
                        // Queued records start downloading when downloads are allowed, for
                        // downloadable items that are not live; PLAYING or STREAMING records on
                        // any track other than the current one are set to STOPPED.
                        if (allowedToPlay && state == CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                              activity.audioCacheService.download(audioItem.uri);
                           }
                        }
                        else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                           if (!checkCurrent || !isCurrent) {
                              activity.audioCacheService.setState(uri, CacheState.STOPPED);
                              updated = true;
                           }
                        }
                     }

                     // The current track's record mirrors the player: STREAMING or PLAYING while
                     // playing, and PAUSED while paused.
                     if (checkCurrent && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           boolean streaming = activity.audioService.isStreaming();
                           CacheState cacheState = streaming ? CacheState.STREAMING : CacheState.PLAYING;
                           activity.audioCacheService.setState(uri, cacheState);
                           updated = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setState(uri, CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a bound player, only the file reconciliation runs.
               int trackCount = activity.playlist.size();

               for (int i = 0; i < trackCount; ++i) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.uri;

                     boolean hasCacheItem = activity.audioCacheService.hasItem(uri);
                     if (hasCacheItem) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           boolean hasCachedFile = false;

                           if (onWifi && activity.audioCacheService != null) {
                              String path = cacheItem.fileName;
                              if (path != null && path.length() > 0) {
                                 String filename = activity.audioCacheService.getPath(path);
                                 File file = new File(filename);
                                 hasCachedFile = file.exists();
                              }
                           }

                           if (!hasCachedFile) {
                              activity.audioCacheService.setFlag(uri, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED) {
                           boolean hasCachedFile = false;

                           if (onWifi && activity.audioCacheService != null) {
                              String path = cacheItem.fileName;
                              if (path != null && path.length() > 0) {
                                 String filename = activity.audioCacheService.getPath(path);
                                 File file = new File(filename);
                                 hasCachedFile = file.exists();
                              }
                           }

                           if (hasCachedFile) {
                              activity.audioCacheService.setFlag(uri, true);
                           }
                           else {
                              activity.audioCacheService.setState(uri, CacheState.NONE);
                           }
                           updated = true;
                        }
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               if (activity.audioCacheService == null) {
               }
            }
         }

         // Returns whether any record changed, so onPostExecute knows whether to redraw.
         return updated ? Boolean.TRUE : Boolean.FALSE;
      }

      /**
       * Runs on the main thread, as AsyncTask guarantees; the list is redrawn only when records
       * changed and the task was not cancelled.
       */
      protected final void onPostExecute(Object result)
      {
         boolean updated = (Boolean) result;

         if (!isCancelled() && updated) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      protected final void onCancelled()
      {
      }
   }

   /**
    * Root of the track-info dialog, set in onCreateDialog; the scroll position and texts below are
    * saved and restored with the instance.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while a track-info fetch is pending. It is parcelled on save and restored in
    * onCreate, and fetchTrackInfo, the progress dialog's cancel and clearTrackInfo null it.
    */
   AudioItem trackInfoItem;
   /**
    * The running info task, kept so it can be cancelled from the progress dialog and from
    * onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * volatile, so a write from another thread becomes visible without locking;
    * isDifferentFromLastHtml compares a track URI against it.
    */
   volatile String lastFetchedHtml;

   /**
    * True when the track arrays describe a playlist the manager must expand; it enables the
    * refresh action, saving on stop and reloading on restart.
    */
   private boolean playlistIsExpandable;
   private boolean autoPlayPending;
   private boolean isRetainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu has run, and null again when the refresh action is removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when a spinner was requested before the menu existed; onCreateOptionsMenu consumes it.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is open; it decides whether its scroll position is saved and
    * whether onCreate reloads the playlist at once.
    */
   boolean showingTrackInfo;
   private LocalBroadcastManager localBroadcastManager;
   private Playlist playlist;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private CacheHelper cacheHelper;
   private CacheSyncTask cacheTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   private static final int AUDIO_TRACK_INFO_GROUP = 6;

   /**
    * Managed dialog ids, shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Sound types for the save flow. The same values serve as permission request codes, so they
    * must not collide with other codes passed to requestPermissions.
    */
   private static final int TYPE_RINGTONE = 1;
   private static final int TYPE_NOTIFICATION_SOUND = 2;
   private static final int TYPE_ALARM_SOUND = 3;

   /**
    * Request code for the WRITE_SETTINGS screen, checked in onActivityResult.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   private PlayerType playerMode = PlayerType.STREAM;

   private Toast toast = null;

   /**
    * The initial control colors, used until applyToolbarTheme resolves the theme colors.
    */
   private int themeColor = -536870913;
   private int accentColor = -536870913;

   private AudioService audioService;
   /**
    * serviceBound is true from onServiceConnected until unbinding or disconnection; serviceBinding
    * covers the gap between bindService and that callback.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * These choose which context-menu entries and whether the share action appear; all of them are
    * on.
    */
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareItem = true;

   private boolean timeBlinkOn = false;

   /**
    * Created at field initialization, so it posts to the thread that constructs the activity.
    */
   private final Handler handler = new Handler();

   /**
    * Row to play once the service is bound, taken from the AutoPlayTrack extra; -1 means none, and
    * it is reset after use.
    */
   private int autoPlayTrackIndex = -1;

   private int initialRotation = -1;

   private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
   private static final int AUDIO_CONTEXT_MENU_RESUME = 15;
   private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
   private static final int AUDIO_CONTEXT_MENU_STOP = 17;
   private static final int AUDIO_CONTEXT_MENU_RESET = 18;

   /**
    * Context-menu group ids. Together with AUDIO_TRACK_INFO_GROUP (6) and the play-state and
    * download ids below, all of them are distinct, which the switch in onContextItemSelected
    * relies on.
    */
   private static final int AUDIO_RINGTONE = 1;
   private static final int AUDIO_NOTIFICATION = 2;
   private static final int AUDIO_ALARM = 3;
   private static final int AUDIO_SHARE = 4;

   private static final int AUDIO_DOWNLOAD = 11;
   private static final int AUDIO_DOWNLOAD_NO_PLAYBACK = 12;
   private static final int AUDIO_CANCEL_DOWNLOAD = 13;
   private static final int AUDIO_DELETE_DOWNLOAD = 19;

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder carries a reference to the service instance; the cast requires the service
         // to return a ServiceBinder.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         refreshPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist() &&
             audioService.getState() == PlaybackState.Paused)
         {
            if (blinker != null) {
               blinker.stop();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes this one without starting
            // playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.matches(servicePlaylist)) {
               playlist = servicePlaylist;

               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // A requested auto-play runs here, since on a fresh start the service was not yet
            // bound when updateAdapter ran.
            if (autoPlayTrackIndex >= 0) {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // The buttons are set from stored preferences, not from the service.
         updateShuffleButton(getPlaylistMode());
         updateRepeatButton(getRepeatMode());
      }

      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
         serviceBound = false;
      }
   };
   /**
    * On connect, the cache service selects audio_cache.dat as its current file and merges the file
    * named by oldFilename into it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");

         String oldFilename = "Audio554714_cache.dat";
         audioCacheService.loadAndMerge(oldFilename);
      }

      public void onServiceDisconnected(ComponentName name)
      {
         // On disconnect, the bound flag and cacheHelper are cleared, while audioCacheService
         // keeps its reference.
         cacheServiceBound = false;
         cacheHelper = null;
      }
   };
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   /**
    * Last text passed to setTrackTitle. It is saved across rotation and compared against the
    * no-track string to decide whether new text may overwrite it.
    */
   private String statusText;

}
