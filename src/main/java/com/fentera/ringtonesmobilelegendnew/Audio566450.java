/*
 * Drives a screen that lists audio clips, plays them through a bound AudioService and shows the
 * service's state through local broadcasts. That state appears in the play and pause buttons, a
 * seek bar, a time display and a title line. The playlist is either built right away from resource
 * arrays or loaded, expanded and saved by Audio566450_PlaylistManager. The manager's results come
 * back as broadcasts; each one replaces the activity's playlist, which is then handed to the
 * service. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * and the service playlist. Context-menu actions set a track as ringtone, notification or alarm
 * sound after a settings-then-storage permission chain, share it, manage its cache entry, or fetch
 * its details into a dialog.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. refreshPlaylistView passes this instance to the
 * adapter in all three roles.
 */
public class Audio566450
extends
  AndromoActivity
implements
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
{
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // parentChecker is static, so every instance of this activity shares one checker. The string
    // is passed through unchanged.
    return Audio566450.parentChecker.isReachable( this, "material" );
  }

  private static boolean defaultEnabled = true;

  /**
   * A single checker is created when the class loads and is reused by each isParentReachable call.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString( R.string.Audio566450_activity_title );
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected void setContentView()
  {
    setContentView( R.layout.audio_main );
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Every receiver in this activity is registered and unregistered through this one instance. It
   * is set in onCreate, which runs before onStart registers anything.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // This must run before onStart, because onStart registers the three receivers through it
    // without a null check.
    localBroadcastManager = LocalBroadcastManager.getInstance( this );

    setToolbarTitle( R.string.Audio566450_activity_title );

    ViewStub controls = (ViewStub)findViewById( R.id.music_controls );
    if ( controls != null )
    {
      // The controls live in a ViewStub, so they are created only here. Setting the inflated id to
      // NO_ID lets the inflated root keep the id from its own layout instead of taking one from
      // the stub.
      controls.setLayoutResource( R.layout.music_controls );
      controls.setInflatedId( View.NO_ID );

      View controlsView = controls.inflate();
      if ( controlsView == null )
      {
        // If inflation gives no view, the stub is hidden so the empty slot takes no space.
        controls.setVisibility( View.GONE );
      }
    }

    // The play and pause buttons are cached in fields and looked up only if not already set.
    // updateTransportButtons fills the same fields lazily, so either path may be the first to look
    // them up.
    if ( playButton == null )
    {
      playButton = (ImageButton)findViewById( R.id.play );
    }

    if ( playButton != null )
    {
      playButton.setOnClickListener( this );
    }

    if ( pauseButton == null )
    {
      pauseButton = (ImageButton)findViewById( R.id.pause );
    }

    if ( pauseButton != null )
    {
      pauseButton.setOnClickListener( this );
    }

    // The remaining controls are not cached, because they are only needed here to attach onClick.
    // A control that is missing from the layout is skipped.
    ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
    if ( prevButton != null )
    {
      prevButton.setOnClickListener( this );
    }

    ImageButton nextButton = (ImageButton)findViewById( R.id.next );
    if ( nextButton != null )
    {
      nextButton.setOnClickListener( this );
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
    if ( shuffleIndicator != null )
    {
      shuffleIndicator.setOnClickListener( this );
    }

    ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
    if ( repeatIndicator != null )
    {
      repeatIndicator.setOnClickListener( this );
    }

    // playlistView is later used without a null check in playTrackAt, the receivers and onClick.
    // The layout must therefore contain R.id.recycler.
    playlistView = (RecyclerView)findViewById( R.id.recycler );
    playlistView.setHasFixedSize( true );

    layoutManager = new LinearLayoutManager( this );
    playlistView.setLayoutManager( layoutManager );

    // -1 marks the accent color as not yet fetched, so the lookup happens once per instance.
    if ( accentColor == -1 )
    {
      accentColor = AppUtils.getListIconType( this );
    }

    boolean showTrackInfo = false;

    // The keys read here must match those written in onSaveInstanceState exactly, including the
    // spelling "LastBad7Html".
    if ( savedInstanceState != null )
    {
      showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = showTrackInfo;
      lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

      // the ProgressDialog persists across configuration changes, so we must
      // restore it if we need it
      pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
      // A restored pending item means a track-info request was in flight. showTrackInfo is then
      // forced true so the saved playlist is loaded with a maximum age of 0 below.
      if ( pendingItem != null )
      {
        showTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

      statusText = savedInstanceState.getString( "StatusText" );
      // statusText is written straight to the title view, so a rotation keeps any error or status
      // message the user was reading.
      if ( statusText != null )
      {
        setTrackTitle( statusText );
      }

      startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }

    Intent thisIntent = getIntent();

    // The auto-play index is read only on a fresh start, so a configuration change does not replay
    // the track. It stays -1 when the extra is absent, and the code that consumes it resets it to
    // -1.
    if ( thisIntent != null && savedInstanceState == null )
    {
      autoPlayTrackIndex = thisIntent.getIntExtra( "AutoPlayTrack", -1 );
      thisIntent.getBooleanExtra( "fromNotification", false );
    }

    playFirstOnConnect = false;

    // Build the playlist here unless the playlist manager is loading it.
    if ( !Audio566450_PlaylistManager.isLoading( this ) )
    {
      // Expandable playlists arrive later by broadcast. PLAYLIST_LOADED delivers the saved file,
      // and PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
      playlistExpandable = Playlist.isExpandable( this, R.array.Audio566450_track_types, R.array.Audio566450_track_files );
      if ( playlistExpandable )
      {
        needRefreshAction = true;

        // While showing track info, load the saved playlist whatever its age.
        long maxAgeMillis = showingTrackInfo || showTrackInfo ? 0 : MAX_REFRESH_AGE_MILLISECONDS;
        loadPlaylistFromFile( maxAgeMillis );
      }
      else
      {
        // A non-expandable list is built synchronously from the four resource arrays. It takes the
        // shuffle and repeat modes saved in preferences, and it is shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Audio566450/playlist_997695_495624_566450";

        Playlist.PlaylistExpander builder = expander.fromResources( this,
                                                             R.array.Audio566450_track_files,
                                                             R.array.Audio566450_track_titles,
                                                             R.array.Audio566450_track_descriptions,
                                                             R.array.Audio566450_track_types );
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshPlaylistView();
      }
    }
    else
    {
      // The playlist manager is loading the list.
      if ( savedInstanceState == null )
      {
        // The flags are recomputed only on a fresh start. After recreation they keep the values
        // restored from the bundle above.
        playlistExpandable = Playlist.isExpandable( this, R.array.Audio566450_track_types, R.array.Audio566450_track_files );
        needRefreshAction = playlistExpandable;
      }

      // If expansion is still running, the spinner is restarted. When the menu does not exist yet,
      // startRefreshAnimation only records startProgressWhenReady for onCreateOptionsMenu.
      if ( Audio566450_PlaylistManager.isExpanding( this ) )
      {
        startRefreshAnimation();
      }
    }

    // The hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    AdManager.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

    WindowManager wm = (WindowManager)getSystemService( WINDOW_SERVICE );
    Display display = wm.getDefaultDisplay();
    if ( display != null )
    {
      // Records the display rotation at creation time; -1 stays if no display is available.
      displayRotation = display.getRotation();
    }

    // Color.WHITE acts as "no swatch", so applyToolbarTheme takes the colors from the toolbar
    // theme instead.
    applyToolbarTheme( Color.WHITE );
  }

  /**
   * Colors the controls in two tones. activeColor goes to the play, pause, prev and next buttons
   * and the time and title texts. inactiveColor goes to the shuffle and repeat indicators. A white
   * swatch means the theme's text color is used. If the theme lookup returns 0, activeColor keeps
   * its previous value.
   */
  private void applyToolbarTheme( final int swatchColor )
  {
    if ( swatchColor == Color.WHITE )
    {
      // choose an active color based on the default toolbar theme
      int styleId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
      if ( styleId != 0 )
      {
        activeColor = ThemeUtils.getTextColor( ThemeUtils.resolveTheme( this, styleId ) );
      }
    }
    else
    {
      activeColor = swatchColor;
    }

    // choose an inactive color based on the active color
    inactiveColor = activeColor;
    // inactiveColor starts equal to activeColor and is only dimmed when a toolbar theme resolves.
    // Without a theme, the indicators look the same as the active buttons.
    int styleId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
    if ( styleId != 0 )
    {
      inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.resolveTheme( this, styleId ), activeColor );
    }

    // set the active colors for each item in the music controls
    ImageView playView = (ImageView)findViewById( R.id.play );
    if ( playView != null )
    {
      playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    ImageView pauseView = (ImageView)findViewById( R.id.pause );
    if ( pauseView != null )
    {
      pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    TextView titleView = (TextView)findViewById( R.id.track_title );
    if ( titleView != null )
    {
      titleView.setTextColor( activeColor );
    }

    TextView currentView = (TextView)findViewById( R.id.time_current );
    if ( currentView != null )
    {
      currentView.setTextColor( activeColor );
    }

    ImageView prevView = (ImageView)findViewById( R.id.prev );
    if ( prevView != null )
    {
      prevView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    ImageView nextView = (ImageView)findViewById( R.id.next );
    if ( nextView != null )
    {
      nextView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    // The indicators always start inactive here. updateShuffleIcon and updateRepeatIcon switch
    // them to the active color when a mode is on.
    ImageView shuffleView = (ImageView)findViewById( R.id.indicator_shuffle );
    if ( shuffleView != null )
    {
      shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }

    ImageView repeatView = (ImageView)findViewById( R.id.indicator_repeat );
    if ( repeatView != null )
    {
      repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }

    TextView totalView = (TextView)findViewById( R.id.time_total );
    if ( totalView != null )
    {
      totalView.setTextColor( activeColor );
    }
  }

  /**
   * Called with the colors taken from the toolbar's image. A non-white swatch becomes the
   * background of the control strip, and the title color then drives the control tints.
   */
  @Override
  protected void onToolbarSwatchReady( final int swatchColor, final int titleTextColor )
  {
    if ( swatchColor != Color.WHITE )
    {
      controlsBackgroundColor = swatchColor;

      // set the background color for the music controls
      LinearLayout controlsView = (LinearLayout)findViewById( R.id.music_controls );
      if ( controlsView != null )
      {
        controlsView.setBackgroundColor( controlsBackgroundColor );
      }
    }

    // The title text color is passed as the swatch. If that color is white, applyToolbarTheme
    // falls back to the theme's colors.
    applyToolbarTheme( titleTextColor );
  }

  /**
   * -1 means not fetched yet. It is later passed to AppUtils.getAppName for the share fallback
   * text.
   */
  int accentColor = -1;
  private int controlsBackgroundColor;
  /**
   * 0xDFFFFFFF is white with alpha 0xDF out of 0xFF, a slightly translucent white. It is used
   * until a theme or swatch supplies a color.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  private static String getEventName()
  {
    // Always gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * These views are cached lazily by their setters. onStop nulls trackTitleView and seekBar, so
   * the next start looks them up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * This stays set after onServiceDisconnected and is only cleared in onDestroy, so it can refer
   * to a service that is no longer bound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheHelper cacheClient;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Turns the service's local broadcasts into UI updates: button visibility, seek position, time
   * display, title text and row redraws.
   */
  public class AudioServiceReceiver
  extends
    BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      final String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing a playlist that matches this one.
      // Playback started from another list therefore never changes these controls.
      if ( !isPlayingCurrentPlaylist() )
      {
        return;
      }

      if ( "com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED".equals( action ) )
      {
        // update state of playButton/pauseButton, show current track name
        String stateString = intent.getStringExtra( "com.fentera.ringtonesmobilelegendnew.extra.STATE" );
        intent.getIntExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0 );
        // The state extra must be present and must name a PlaybackState constant. Otherwise
        // valueOf throws and the receiver fails.
        AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf( stateString );

        switch ( currentState )
        {
          case Preparing:
          {
            // When preparing starts, the service's now-playing text replaces the title, and the
            // bar and clock are reset to zero.
            if ( audioService != null )
            {
              setTrackTitle( audioService.getNowPlayingText() );
            }

            updateTransportButtons( true );
            stopTitleBlink();

            if ( seekBar != null )
            {
              seekBar.setProgress( 0 );
            }

            setCurrentTime( "0:00" );
            break;
          }

          case Stopped:
          {
            // the track is over, reset UI
            if ( seekBar == null )
            {
              // seekBar may have been nulled by onStop, so it is looked up again before being
              // reset.
              seekBar = (SeekBar)findViewById( R.id.seekbar );
            }

            if ( seekBar != null )
            {
              seekBar.setProgress( 0 );
            }

            setCurrentTime( "0:00" );

            updateTransportButtons( false );
            stopTitleBlink();

            // Any other message is cleared while the no_track text is kept. For example, a
            // finished track's title becomes empty, but an existing no_track line stays as it is.
            if ( statusText != null &&
                 !statusText.equals( getString( R.string.no_track ) ) )
            {
              setTrackTitle( "" );
            }

            break;
          }

          case Playing:
          {
            // Entering Playing re-reads duration and position from the service, so the seek bar's
            // maximum matches the new track before the buttons switch to pause.
            beforeServiceRefresh();
            refreshServiceState();
            updateTransportButtons( true );
            stopTitleBlink();
            break;
          }

          case Paused:
          {
            updateTransportButtons( false );

            // While paused, the blinker toggles the current-time text so the paused position
            // flashes. The other states stop it through stopTitleBlink.
            if ( blinker != null )
            {
              blinker.start();
            }

            break;
          }

          default:
          {
            break;
          }
        }

        // Every state change redraws all rows, so the row for the current track can show its new
        // playing or paused look.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if ( adapter != null )
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED".equals( action ) )
      {
        if ( seekBar != null )
        {
          // The position defaults to 0 if the extra is missing, and the same value drives both the
          // bar and the clock text.
          int position = intent.getIntExtra( "com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( position );
          setCurrentTime( TimeFormat.format( position ) );
        }
        else
        {
          afterServiceRefresh();
        }
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
      {
        onNowPlayingTextChanged();

        String text = intent.getStringExtra( "com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT" );
        // An empty or missing text shows the no_track string instead of a blank title.
        if ( text == null || text.length() == 0 )
        {
          text = getString( R.string.no_track );
        }
        else if ( audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals( getString( R.string.no_track ) ) )
        {
          // Playback has stopped and another message is shown; clear the title.
          text = "";
        }

        setTrackTitle( text );
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED".equals( action ) )
      {
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.broadcast.ERROR".equals( action ) )
      {
        // A missing error message leaves the title unchanged.
        String errorMessage = intent.getStringExtra( "com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE" );
        if ( errorMessage != null )
        {
          setTrackTitle( errorMessage );
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
  extends
    BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      syncCachedItemsWithPlaylist();
    }
  }

  public class SetRingtoneReceiver
  extends
    BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      final String action = intent.getAction();

      if ( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET".equals( action ) )
      {
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR".equals( action ) )
      {
      }
    }
  }

  /**
   * Reacts to the playlist manager's results. A loaded or expanded list replaces this activity's
   * playlist and keeps the current shuffle and repeat modes. It is then synced into the service,
   * shown, and, for loads, saved back.
   */
  public class PlaylistManagerReceiver
  extends
    BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      boolean wasPlayingCurrentList = true;

      final String action = intent.getAction();

      // wasPlayingCurrentList is computed against the old playlist before it is replaced. It is
      // false when no service is set or when the service holds a non-matching list, and true when
      // the service has no list at all.
      if ( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
      {
        // Figure out if the service was playing this list (or had no list).
        if ( audioService == null ||
             ( audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) ) )
        {
          wasPlayingCurrentList = false;
        }

        // The modes are read from preferences before the list is replaced, so the user's current
        // choices override whatever was stored with the loaded list.
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio566450_PlaylistManager.getCurrentPlaylist();
        if ( newPlaylist != null )
        {
          playlist = newPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          // syncServicePlaylist carries the service's current track index and playback state into
          // the new list before the rows are drawn.
          syncServicePlaylist( playlist );
          refreshPlaylistView();

          updateShuffleIcon( getShuffleMode() );
          updateRepeatIcon( getRepeatMode() );

          // The freshly loaded list is written back through the manager, which also makes it the
          // manager's current playlist.
          savePlaylist();

          // wasPlayingCurrentList is true only when audioService is non-null, so the dereference
          // below only runs with a service set.
          if ( wasPlayingCurrentList )
          {
            // put our newly-loaded playlist in the audio service
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }

          beforeServiceRefresh();
          refreshServiceState();
          afterServiceRefresh();

          // A paused track on this list resumes the blinking clock. The refresh above may have
          // left it stopped.
          if ( audioService != null &&
               isPlayingCurrentPlaylist() &&
               audioService.getState() == AudioService.PlaybackState.Paused )
          {
            if ( blinker != null )
            {
              blinker.start();
            }
          }

          syncCachedItemsWithPlaylist();
        }
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
      {
        // If no usable saved file exists, the playlist is rebuilt by expansion. That expansion
        // ends in PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
      {
        // Figure out if the service was playing this list (or had no list).
        if ( audioService == null ||
             ( audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) ) )
        {
          wasPlayingCurrentList = false;
        }

        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio566450_PlaylistManager.getCurrentPlaylist();
        if ( newPlaylist != null )
        {
          playlist = newPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          syncServicePlaylist( playlist );
          refreshPlaylistView();

          updateShuffleIcon( getShuffleMode() );
          updateRepeatIcon( getRepeatMode() );

          if ( wasPlayingCurrentList )
          {
            // put our newly-expanded playlist in the audio service
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }

          syncCachedItemsWithPlaylist();
        }

        // The spinner stops even if the manager had no playlist to give.
        stopRefreshAnimation();
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
      {
      }
      else if ( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.ERROR".equals( action ) )
      {
        // The status extra uses the shared PlaylistManager key prefix, not this activity's own
        // prefix.
        String status = intent.getStringExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS" );
        if ( status != null )
        {
          // An unknown status name makes valueOf throw. Saving and loading errors end the receiver
          // silently, and only an expansion error stops the spinner.
          PlaylistStatus pstatus = PlaylistStatus.valueOf( status );
          switch ( pstatus )
          {
            case ERROR_SAVING:
            {
              return;
            }

            case ERROR_LOADING:
            {
              return;
            }

            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }

            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Binds to the service and registers the receivers each time the activity becomes visible.
   * onStop undoes both.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType( this );

    // Connect to the audio service by binding to it.
    if ( !serviceBound && !bindRequested )
    {
      // bindRequested blocks a second bindService while the first is still pending. onStop resets
      // it together with serviceBound.
      bindRequested = true;
      Intent bindIntent = new Intent( "com.fentera.ringtonesmobilelegendnew.audio.action.START", null, this, AudioService.class );
      // Player type 0 is sent with the bind. The same value is used in the play intents below.
      bindIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0 );
      bindService( bindIntent, playerConnection, Context.BIND_AUTO_CREATE );
    }

    // Each receiver is created only when null, and onStop unregisters and nulls it. That gives
    // exactly one registration per start and stop cycle.
    if ( audioReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      audioReceiver = new AudioServiceReceiver();
      if ( audioReceiver != null )
      {
        localBroadcastManager.registerReceiver( audioReceiver, filter );
      }
    }

    if ( ringtoneReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      ringtoneReceiver = new SetRingtoneReceiver();
      if ( ringtoneReceiver != null )
      {
        localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
      }
    }

    if ( playlistReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );

      playlistReceiver = new PlaylistManagerReceiver();
      if ( playlistReceiver != null )
      {
        localBroadcastManager.registerReceiver( playlistReceiver, filter );
      }
    }

    // Bind callbacks arrive later on the main thread, so this first refresh runs before the new
    // connection reports. onServiceConnected refreshes again once the service is known.
    refreshServiceState();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // On returning to a stopped screen, an expandable list is refreshed. If the manager's last
    // result was an expansion, the list is expanded again. If it was a save, the file is reloaded
    // subject to the one-day age limit.
    if ( playlistExpandable )
    {
      AdManager.reset();

      PlaylistStatus status = Audio566450_PlaylistManager.getStatus( this );
      if ( status == PlaylistStatus.EXPANDED )
      {
        expandPlaylist();
      }
      else if ( status == PlaylistStatus.SAVED )
      {
        loadPlaylistFromFile( MAX_REFRESH_AGE_MILLISECONDS );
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

    // Saves the scroll position and the playlist cursor every time the screen loses focus, so
    // refreshPlaylistView can restore them.
    savePlaylistState();
    // Cleared here after onRetainCustomNonConfigurationInstance sets it, so the flag is true only
    // during a configuration change.
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    if ( playlistExpandable )
    {
      // The playlist is not saved while the manager is already saving or expanding, so the two
      // writes do not overlap.
      if ( !Audio566450_PlaylistManager.isSavingOrExpanding( this ) )
      {
        savePlaylist();
      }
    }

    if ( syncTask != null )
    {
      syncTask.cancel( true );
      syncTask = null;
    }

    if ( serviceBound )
    {
      // Unbinding leaves audioService set. Later calls can still reach the old service object
      // until onDestroy clears it.
      unbindService( playerConnection );
      serviceBound = false;
      bindRequested = false;
    }

    if ( audioReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( audioReceiver );
      audioReceiver = null;
    }

    if ( ringtoneReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }

    if ( playlistReceiver != null )
    {
      localBroadcastManager.unregisterReceiver( playlistReceiver );
      playlistReceiver = null;
    }

    // The cached views are dropped so the next refresh looks them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();

    // The blinker is restarted by onServiceConnected after the next bind if still paused.
    if ( blinker != null )
    {
      blinker.stop();
    }
  }

  @Override
  protected void onDestroy()
  {
    // A running metadata request is cancelled so its callback does not arrive after the activity
    // is gone.
    if ( metadataTask != null )
    {
      metadataTask.cancel( true );
      metadataTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept across a configuration change. onPause clears the
    // mark.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean retainingConfig;

  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );

    // The pending item is saved so onCreate can restore the progress dialog's request after
    // recreation.
    if ( pendingItem != null )
    {
      outState.putParcelable( "GettingTrackInfo", pendingItem );
    }

    outState.putString( "LastBad7Html", lastBadHtml );
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

    // The scroll offset is saved only while the info dialog is shown. It is read from the dialog's
    // scroll view at this moment.
    if ( showingTrackInfo && trackInfoView != null )
    {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if ( scrollView != null )
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }

    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
    outState.putBoolean( "NeedRefreshAction", needRefreshAction );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    super.onRestoreInstanceState( savedInstanceState );
  }

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The -1 values mean nothing pending. The pending request code and track index carry a ringtone,
   * notification or alarm request across permission dialogs and the settings screen.
   */
  private int autoPlayTrackIndex = -1;
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private int displayRotation = -1;
  private boolean playFirstOnConnect;
  private boolean playlistExpandable;

  /**
   * Ties the activity to AudioService. On connect it reconciles the two playlists and may start
   * the auto-play track.
   */
  private ServiceConnection playerConnection =
  new ServiceConnection()
  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
      ServiceBinder playerBinder = (ServiceBinder)service;
      // The binder holds the service behind a reference whose get() can return null. That is why
      // audioService is null-checked below.
      audioService = (AudioService)playerBinder.serviceRef.get();
      serviceBound = true;

      refreshServiceState();
      afterServiceRefresh();

      // A list of this activity left paused restarts the clock blinking when the activity
      // reconnects.
      if ( audioService != null &&
           isPlayingCurrentPlaylist() &&
           audioService.getState() == AudioService.PlaybackState.Paused )
      {
        if ( blinker != null )
        {
          blinker.start();
        }
      }

      if ( playlist != null && audioService != null )
      {
        // If the service has a playlist, use it.
        // If not, give the playlist to the service.

        Playlist audioPlaylist = audioService.getPlaylist();
        // If the service has no playlist or an empty one, it is given this activity's list from
        // index 0.
        if ( audioPlaylist == null || audioPlaylist.size() == 0 )
        {
          audioService.setPlaylist( playlist );
          audioService.startIndex = 0;
          audioService.setAutoPlay( syncCachedItemsWithPlaylist() );
        }
        else if ( playlist.matches( audioPlaylist ) )
        {
          // When the lists match, the activity adopts the service's own instance, so the current
          // index and state are shared. The adapter is pointed at that same instance.
          playlist = audioPlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay( syncCachedItemsWithPlaylist() );
          syncCachedItemsWithPlaylist();

          // The playlist on this activity is not identical, but they were expanded from the same list.
          PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
          if ( adapter != null )
          {
            adapter.setPlaylist( audioPlaylist );
          }
        }

        syncCachedItemsWithPlaylist();

        // An auto-play request from the intent takes priority over playFirstOnConnect, and each is
        // cleared once used.
        if ( autoPlayTrackIndex >= 0 )
        {
          playTrackAt( autoPlayTrackIndex );
          autoPlayTrackIndex = -1;
          playFirstOnConnect = false;
        }
        else if ( playFirstOnConnect )
        {
          playTrackAt( 0 );
          playFirstOnConnect = false;
        }
      }

      // The icons are refreshed on every connect, because getShuffleMode and getRepeatMode can
      // fall back to the service's modes.
      updateShuffleIcon( getShuffleMode() );
      updateRepeatIcon( getRepeatMode() );
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      // Only the flag is cleared. audioService keeps its old reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection =
  new ServiceConnection()
  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
      ServiceBinder binder = (ServiceBinder)service;
      // The cache service is taken from the binder the same way as the audio service.
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      // The shared cache file is made current, and this activity's own cache file is merged into
      // it.
      cacheService.setCurrentFile( "audio_cache.dat" );
      cacheService.loadAndMerge( "Audio566450_cache.dat" );

      syncCachedItemsWithPlaylist();
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      cacheBound = false;
      cacheClient = null;

      syncCachedItemsWithPlaylist();
    }
  };

  /**
   * A background pass that reconciles each playlist item's cache entry with the files on disk and,
   * when a service is set, with its playback state. The result tells onPostExecute whether the
   * rows need redrawing.
   */
  final class CacheSyncTask
  extends
    AsyncTask
  {
    /**
     * This must be set before execute. doInBackground reads the playlist and both services through
     * it without a null check.
     */
    Audio566450 activity;

    @Override
    protected final Object doInBackground( Object[] params )
    {
      Playlist currentPlaylist = activity.playlist;
      boolean needReset = false;

      if ( currentPlaylist != null && activity.cacheService != null )
      {
        boolean wifiOnly = NetworkUtils.isCacheAvailable();
        boolean allowMobile = NetworkUtils.isDownloadAllowed();

        if ( activity.audioService != null )
        {
          // isCurrentItem is acted on only together with isCurrentPlaylist below, so a list the
          // service is not playing never marks a row as current.
          boolean isCurrentPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );

          AudioItem currentItem = isCurrentPlaylist ?
                                     activity.audioService.getCurrentItem() :
                                     AudioItem.empty();

          int size = activity.playlist.size();
          // The loop also stops when the task is cancelled, for example by onStop, which cancels
          // syncTask.
          for ( int i = 0; i < size && !isCancelled(); ++i )
          {
            AudioItem item = activity.playlist.getItem( i );
            if ( item == null )
            {
              continue;
            }

            String trackUri = item.uri;
            boolean isCurrentItem = item.isSameTrack( currentItem );

            if ( activity.cacheService.hasItem( trackUri ) )
            {
              CacheItem cacheItem = activity.cacheService.getItem( trackUri );
              if ( cacheItem.cached )
              {
                // A cached flag survives only when wifiOnly holds and the file exists. For
                // example, if the file was deleted the flag is cleared and the row is redrawn.
                if ( !( wifiOnly && isCachedFile( activity, cacheItem.fileName ) ) )
                {
                  activity.cacheService.setFlag( trackUri, false );
                  needReset = true;
                }
              }
              else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
              {
                // A DOWNLOADED entry whose file exists, with wifiOnly true, is promoted to cached.
                // Otherwise it drops back to NONE.
                if ( wifiOnly && isCachedFile( activity, cacheItem.fileName ) )
                {
                  activity.cacheService.setFlag( trackUri, true );
                }
                else
                {
                  // item is in DOWNLOADED state but not a cached file, so reset state to NONE.
                  activity.cacheService.setState( trackUri, CacheItem.CacheState.NONE );
                }

                needReset = true;
              }

              // This state comes from the CacheItem fetched at the top of the iteration, before
              // the setState calls above.
              CacheItem.CacheState state = cacheItem.state;

              // Queued remote, non-live items start downloading only when NetworkUtils allows
              // downloads.
              if ( allowMobile && state == CacheItem.CacheState.QUEUED )
              {
                if ( item.isRemote() && !item.source.isLiveStream() )
                {
                  activity.cacheService.download( item.uri );
                }
              }
              else if ( ( state == CacheItem.CacheState.PLAYING ||
                          state == CacheItem.CacheState.STREAMING ) &&
                        ( !isCurrentPlaylist || !isCurrentItem ) )
              {
                // A row still marked playing or streaming that is no longer the service's current
                // item is set to STOPPED.
                activity.cacheService.setState( trackUri, CacheItem.CacheState.STOPPED );
                needReset = true;
              }
            }

            if ( isCurrentPlaylist && isCurrentItem )
            {
              // For the service's current item, the cache state follows playback: STREAMING or
              // PLAYING while it plays, PAUSED while it is paused.
              if ( activity.audioService.isPlaying() )
              {
                if ( activity.audioService.isStreaming() )
                {
                  activity.cacheService.setState( trackUri, CacheItem.CacheState.STREAMING );
                }
                else
                {
                  activity.cacheService.setState( trackUri, CacheItem.CacheState.PLAYING );
                }

                needReset = true;
              }
              else if ( activity.audioService.isPaused() )
              {
                activity.cacheService.setState( trackUri, CacheItem.CacheState.PAUSED );
                needReset = true;
              }
            }
          }
        }
        else
        {
          // With no audio service, only the cached flag and DOWNLOADED states are reconciled.
          // Playback states stay untouched.
          int size = activity.playlist.size();
          for ( int i = 0; i < size && !isCancelled(); ++i )
          {
            AudioItem item = activity.playlist.getItem( i );
            if ( item == null )
            {
              continue;
            }

            String trackUri = item.uri;

            if ( activity.cacheService.hasItem( trackUri ) )
            {
              CacheItem cacheItem = activity.cacheService.getItem( trackUri );
              if ( cacheItem.cached )
              {
                if ( wifiOnly && isCachedFile( activity, cacheItem.fileName ) )
                {
                  // A cached item whose file is present needs no change and does not trigger a
                  // redraw.
                  continue;
                }

                activity.cacheService.setFlag( trackUri, false );
              }
              else
              {
                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                {
                  continue;
                }

                if ( wifiOnly && isCachedFile( activity, cacheItem.fileName ) )
                {
                  activity.cacheService.setFlag( trackUri, true );
                }
                else
                {
                  // item is in DOWNLOADED state but not a cached file, so reset state to NONE.
                  activity.cacheService.setState( trackUri, CacheItem.CacheState.NONE );
                }
              }

              needReset = true;
            }
          }
        }
      }
      else if ( activity.playlist != null )
      {
        AudioCacheService service = activity.cacheService;
      }

      // needReset is true if any entry was changed, and only then are the rows redrawn.
      return new Boolean( needReset );
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute( Object result )
    {
      Boolean needReset = (Boolean)result;
      // A cancelled task or a missing list view skips the redraw.
      if ( !isCancelled() && needReset && activity.playlistView != null )
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if ( adapter != null )
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private CacheSyncTask syncTask;

  private MenuItem refreshMenuItem;

  private boolean isPlayingCurrentPlaylist()
  {
    // The check uses matches rather than identity, so a list rebuilt from the same source still
    // counts as the one being played.
    return audioService != null &&
           playlist != null &&
           playlist.matches( audioService.getPlaylist() );
  }

  /**
   * Asks the manager service to rebuild the playlist from the four resource arrays and save it to
   * the JSON file. The result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    Intent expanderIntent = new Intent( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.action.EXPAND",
                                        null,
                                        getApplicationContext(),
                                        Audio566450_PlaylistManager.class );

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.path = "Audio566450/playlist_997695_495624_566450";
    expander.createMode = Playlist.CreateMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    // The manager's current playlist is replaced first with an unexpanded one that carries the
    // path, modes and owner class. The receiver later reads the result back through
    // getCurrentPlaylist.
    Audio566450_PlaylistManager.setCurrentPlaylist( expander.build() );

    expanderIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio566450_track_files );
    expanderIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio566450_track_titles );
    expanderIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566450_track_descriptions );
    expanderIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio566450_track_types );
    expanderIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566450_playlist.json" );
    // With this extra set, the manager saves after expanding, so the EXPANDED branch of the
    // receiver does not save again.
    expanderIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( expanderIntent );

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshAnimation();
  }

  /**
   * Points the adapter at the current playlist and creates the adapter the first time. It restores
   * the scroll position and then acts on any pending auto-play request.
   */
  private void refreshPlaylistView()
  {
    if ( playlistView == null )
    {
      return;
    }

    if ( playlistView.getAdapter() == null )
    {
      PlaylistAdapter newAdapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio566450 );
      playlistView.setAdapter( newAdapter );
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if ( adapter != null )
      {
        adapter.setPlaylist( playlist );
      }
    }

    // getPreferences is this activity's private file, separate from the getPrefs file that holds
    // the modes. savePlaylistState writes "listIndex" there.
    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
    if ( prefs != null )
    {
      int index = prefs.getInt( "listIndex", 0 );
      if ( layoutManager != null )
      {
        layoutManager.scrollToPosition( index );
      }
    }

    if ( playlist != null && audioService != null )
    {
      // For example, with the service paused on this same list, auto-play is skipped. With it
      // paused on another list, track autoPlayTrackIndex starts.
      if ( autoPlayTrackIndex >= 0 )
      {
        boolean wasPlayingCurrentList = playlist.matches( audioService.getPlaylist() );
        // Auto-play starts from idle, replaces what the service is preparing or playing, or a
        // pause on a different list; a pause on this list is left alone so the user's pause is
        // not overridden.
        if ( !audioService.isPaused() || !wasPlayingCurrentList )
        {
          playTrackAt( autoPlayTrackIndex );
        }

        autoPlayTrackIndex = -1;
      }
      else if ( playFirstOnConnect )
      {
        // Track 0 is played only if the service is active, or paused on a different list.
        boolean wasPlayingCurrentList = playlist.matches( audioService.getPlaylist() );
        if ( audioService.isActive() ||
             ( audioService.isPaused() && !wasPlayingCurrentList ) )
        {
          playTrackAt( 0 );
        }
      }
      else
      {
        // When nothing is pending there is nothing to reset, so the method ends here.
        return;
      }

      playFirstOnConnect = false;
    }
  }

  @Override
  public final void onItemClick( int index )
  {
    // Negative indexes, which a row can report when it has no position, are ignored.
    if ( index < 0 )
    {
      return;
    }

    playTrackAt( index );

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the playlist cursor to index, hands the list to the service with auto-play off, and
   * sends a play intent carrying the index.
   */
  private void playTrackAt( int index )
  {
    if ( playlist != null )
    {
      playlist.setCurrentIndex( index );
    }

    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    // The item comes from the adapter. Nothing plays when the adapter is missing, the item is null
    // or no service is set.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
    if ( item != null && audioService != null )
    {
      audioService.setPlaylist( playlist );
      audioService.startIndex = 0;
      audioService.setAutoPlay( false );

      Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
      intent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index );
      startService( intent );

      // The title view is dropped so the next setTrackTitle looks it up again.
      trackTitleView = null;

      // A click can come before the first bind completes. The play intent is then also used to
      // bind, and onServiceConnected does the refresh.
      if ( !serviceBound )
      {
        // the service may not be bound yet when a track is first clicked.
        bindRequested = true;
        bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        return;
      }

      refreshServiceState();
    }
  }

  /**
   * This holds the last title text even when no view is found. It is saved across recreation and
   * compared with no_track to decide whether to overwrite it.
   */
  private String statusText;

  private void setTrackTitle( String title )
  {
    statusText = title;
    if ( trackTitleView == null )
    {
      trackTitleView = (TextView)findViewById( R.id.track_title );
    }

    if ( trackTitleView != null )
    {
      trackTitleView.setText( title );
    }
  }

  private void setCurrentTime( String time )
  {
    if ( currentTimeView == null )
    {
      currentTimeView = (TextView)findViewById( R.id.time_current );
    }

    if ( currentTimeView != null )
    {
      currentTimeView.setText( time );
    }
  }

  private void setTotalTime( String time )
  {
    if ( totalTimeView == null )
    {
      totalTimeView = (TextView)findViewById( R.id.time_total );
    }

    if ( totalTimeView != null )
    {
      totalTimeView.setText( time );
    }
  }

  private Toast toast = null;

  /**
   * One Toast is reused, so quick successive messages replace each other instead of queueing. Null
   * or empty messages are ignored.
   */
  private void showToast( String message )
  {
    if ( message != null && message.length() > 0 )
    {
      if ( toast == null )
      {
        toast = Toast.makeText( Audio566450.this, "", Toast.LENGTH_SHORT );
      }

      if ( toast != null )
      {
        toast.setText( message );
        toast.show();
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // A preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE.
    return getSharedPreferences( "com.fentera.ringtonesmobilelegendnew.AudioActivity",
                                 MODE_PRIVATE );
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;

    SharedPreferences prefs = getPrefs();
    if ( prefs != null )
    {
      String savedMode = prefs.getString( "REPEAT_MODE",
                                          Playlist.RepeatMode.OFF.name() );
      // valueOf throws on a name that is not a constant. It never returns null, so the fallbacks
      // below run only when no preferences object is available.
      result = Playlist.RepeatMode.valueOf( savedMode );
    }

    if ( result == null )
    {
      if ( playlist != null )
      {
        result = playlist.repeatMode;
      }
      else if ( audioService != null )
      {
        result = audioService.getRepeatMode();
      }
      else
      {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * Applies a repeat mode everywhere it is held: the service, the local playlist, the icon and
   * preferences. It then shows the optional message.
   */
  private void setRepeatMode( Playlist.RepeatMode mode, String message )
  {
    if ( audioService != null )
    {
      audioService.setRepeatMode( mode );
    }

    if ( playlist != null )
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon( mode );

    SharedPreferences prefs = getPrefs();
    if ( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( "REPEAT_MODE", mode.name() );
        // commit writes synchronously, so a getRepeatMode call right after sees the new value.
        editor.commit();
      }
    }

    if ( message != null && message.length() > 0 )
    {
      showToast( message );
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;

    SharedPreferences prefs = getPrefs();
    if ( prefs != null )
    {
      String savedMode = prefs.getString( "PLAYLIST_MODE",
                                          Playlist.ShuffleMode.SEQUENTIAL.name() );
      // Defaults to SEQUENTIAL when nothing is saved. As with repeat, an unknown name makes
      // valueOf throw.
      result = Playlist.ShuffleMode.valueOf( savedMode );
    }

    if ( result == null )
    {
      if ( playlist != null )
      {
        result = playlist.shuffleMode;
      }
      else if ( audioService != null )
      {
        result = audioService.getShuffleMode();
      }
      else
      {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Sets the shuffle mode on both playlists and reshuffles when SHUFFLE is chosen. It then updates
   * the icon and preferences.
   */
  private void setShuffleMode( Playlist.ShuffleMode mode, String message )
  {
    if ( playlist != null )
    {
      playlist.shuffleMode = mode;
      if ( mode == Playlist.ShuffleMode.SHUFFLE )
      {
        playlist.shuffle();
      }
    }

    Playlist audioPlaylist = null;

    if ( audioService != null )
    {
      audioPlaylist = audioService.getPlaylist();
    }

    if ( audioPlaylist != null )
    {
      audioPlaylist.shuffleMode = mode;
      // The service's list is reshuffled only when isSameAs says it is not this activity's list. A
      // shared list, already shuffled above, is therefore not shuffled twice.
      if ( mode == Playlist.ShuffleMode.SHUFFLE &&
           ( playlist != null ? !audioPlaylist.isSameAs( playlist ) : true ) )
      {
        audioPlaylist.shuffle();
      }
    }

    updateShuffleIcon( mode );

    SharedPreferences prefs = getPrefs();
    if ( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( "PLAYLIST_MODE", mode.name() );
        editor.commit();
      }
    }

    if ( message != null && message.length() > 0 )
    {
      showToast( message );
    }
  }

  private void updateShuffleIcon( Playlist.ShuffleMode playlistMode )
  {
    ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
    if ( shuffleButton != null )
    {
      switch ( playlistMode )
      {
        case SHUFFLE:
        {
          // In SHUFFLE mode only the tint changes. The drawable is left as whatever was set
          // before.
          shuffleButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
          break;
        }
        case SEQUENTIAL:
        default:
        {
          shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
          break;
        }
      }
    }
  }

  private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
  {
    ImageView repeatButton = (ImageView)findViewById( R.id.indicator_repeat );
    if ( repeatButton != null )
    {
      switch ( repeatMode )
      {
        case ONE_TRACK:
        {
          repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
          repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
          break;
        }
        case ALL_TRACKS:
        {
          repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          repeatButton.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
          repeatButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
          break;
        }
        case OFF:
        default:
        {
          repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
          break;
        }
      }
    }
  }

  /**
   * Shows pause while this list is playing and play otherwise. The parameter gates that: false
   * always shows play.
   */
  private void updateTransportButtons( boolean playerConnected )
  {
    boolean isPlaying = playerConnected && isPlayingCurrentPlaylist();

    if ( playButton == null )
    {
      playButton = (ImageButton)findViewById( R.id.play );
    }

    if ( playButton != null )
    {
      if ( isPlaying )
      {
        playButton.setVisibility( View.GONE );
      }
      else
      {
        playButton.setVisibility( View.VISIBLE );
      }
    }

    if ( pauseButton == null )
    {
      pauseButton = (ImageButton)findViewById( R.id.pause );
    }

    if ( pauseButton != null )
    {
      if ( isPlaying )
      {
        pauseButton.setVisibility( View.VISIBLE );
      }
      else
      {
        pauseButton.setVisibility( View.GONE );
      }
    }
  }

  /**
   * Syncs the seek bar, clocks, title and buttons with the service. When the service is not
   * playing this list, it resets everything to the idle no_track look.
   */
  private void refreshServiceState()
  {
    seekBar = (SeekBar)findViewById( R.id.seekbar );

    if ( seekBar != null )
    {
      boolean isPlaying = audioService != null && isPlayingCurrentPlaylist();

      if ( isPlaying )
      {
        seekBar.setEnabled( true );

        if ( audioService.hasTrack() )
        {
          seekBar.setMax( audioService.getDuration() );

          // The now-playing text replaces the title only when no title is shown or it still says
          // no_track. Error messages are not overwritten.
          if ( ( trackTitleView == null ) ||
               ( statusText == null ) ||
               ( statusText.equals( getString( R.string.no_track ) ) ) )
          {
            setTrackTitle( audioService.getNowPlayingText() );
          }

          int currentPosition = audioService.getPosition();
          // A position of -1 from the service shows as 0:00. The same rule applies to the duration
          // below.
          if ( currentPosition != -1 )
          {
            seekBar.setProgress( currentPosition );
            setCurrentTime( TimeFormat.format( currentPosition ) );
          }
          else
          {
            seekBar.setProgress( 0 );
            setCurrentTime( "0:00" );
          }

          int totalDuration = audioService.getDuration();
          if ( totalDuration != -1 )
          {
            setTotalTime( TimeFormat.format( totalDuration ) );
          }
          else
          {
            setTotalTime( "0:00" );
          }

          if ( audioService.isPlaying() )
          {
            // The position updater is started only while audio is actually playing, and it reposts
            // itself every 1000 ms.
            seekBar.postDelayed( positionUpdater, 1000 );
          }
        }
        else
        {
          seekBar.setProgress( 0 );
        }

        // A new listener is attached on each refresh. It seeks the service only for user drags
        // while this list is playing.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
          {
            if ( fromUser && audioService != null )
            {
              if ( isPlayingCurrentPlaylist() )
              {
                audioService.seekTo( progress );
              }

              setCurrentTime( TimeFormat.format( progress ) );
            }
          }

          @Override
          public void onStartTrackingTouch( SeekBar seekBar )
          {
          }

          @Override
          public void onStopTrackingTouch( SeekBar seekBar )
          {
          }
        } );

        updateTransportButtons( audioService.isPlaying() );
      }
      else
      {
        seekBar.setEnabled( false );
        seekBar.setProgress( 0 );
        updateTransportButtons( false );
        setCurrentTime( "0:00" );
        setTotalTime( "0:00" );
        // In the idle state the title is forced to no_track and any blinking stops.
        setTrackTitle( getString( R.string.no_track ) );
        stopTitleBlink();

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if ( adapter != null )
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The handler is created with the activity on the main thread, so fetchTrackInfo and
   * onPrepareDialog can post UI work to it from other threads.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Each tick toggles the current-time text between visible and invisible. stopTitleBlink leaves
   * it visible.
   */
  private Blinker blinker = new Blinker( new Runnable()
  {
    @Override
    public void run()
    {
      if ( currentTimeView != null )
      {
        if ( blinkVisible )
        {
          currentTimeView.setVisibility( TextView.VISIBLE );
        }
        else
        {
          currentTimeView.setVisibility( TextView.INVISIBLE );
        }

        blinkVisible = !blinkVisible;
      }
    }
  } );

  private boolean blinkVisible = false;

  private void stopTitleBlink()
  {
    // This does nothing until currentTimeView has been looked up once by setCurrentTime.
    if ( blinker != null && currentTimeView != null )
    {
      blinker.stop();
      currentTimeView.setVisibility( TextView.VISIBLE );
    }
  }

  /**
   * Moves the bar and clock to the service position once a second while playing. It stops
   * rescheduling itself when playback ends or the service is gone.
   */
  private Runnable positionUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if ( audioService == null )
      {
        return;
      }

      if ( seekBar == null )
      {
        afterServiceRefresh();
        return;
      }

      int currentPosition = audioService.getPosition();
      if ( currentPosition != -1 )
      {
        seekBar.setProgress( currentPosition );
        setCurrentTime( TimeFormat.format( currentPosition ) );
      }
      else
      {
        seekBar.setProgress( currentPosition );
        setCurrentTime( "0:00" );
      }

      if ( audioService.isPlaying() )
      {
        seekBar.postDelayed( positionUpdater, 1000 );
      }
    }
  };

  /**
   * Dispatches the transport controls by view id. Play, pause and stop go to the service as
   * intents. Prev and next go to the service only while it plays this list.
   */
  @Override
  public void onClick( View src )
  {
    if ( src == null )
    {
      return;
    }

    int id = src.getId();
    if ( id == R.id.play )
    {
      // Play the current track (may be the initial track).
      if ( audioService != null )
      {
        // The service always receives this activity's list on play, even if it was playing
        // another.
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;

        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        // Plays the playlist's current index, which prev and next may have moved while idle.
        // Without a playlist it plays index 0.
        intent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
        intent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0 );
        startService( intent );

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if ( id == R.id.pause )
    {
      if ( audioService != null )
      {
        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
      }
    }
    else if ( id == R.id.stop )
    {
      if ( audioService != null )
      {
        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
      }
    }
    else if ( id == R.id.prev )
    {
      // Move to the previous track.

      if ( isPlayingCurrentPlaylist() )
      {
        startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
      }
      else
      {
        // When the service is not playing this list, only the local cursor moves. The rows are
        // redrawn so the highlight follows.
        if ( playlist != null )
        {
          playlist.previous();

          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if ( adapter != null )
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText( Audio566450.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
      }
    }
    else if ( id == R.id.next )
    {
      // Move to the next track.

      if ( isPlayingCurrentPlaylist() )
      {
        startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
      }
      else
      {
        // The same applies to next, which advances with reason MANUAL.
        if ( playlist != null )
        {
          playlist.next( Playlist.AdvanceReason.MANUAL );

          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if ( adapter != null )
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText( Audio566450.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
      }
    }
    else if ( id == R.id.indicator_shuffle )
    {
      // Toggle shuffle mode.

      Playlist.ShuffleMode mode = getShuffleMode();
      // Toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the new mode.
      if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
      {
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
      }
      else
      {
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
      }
    }
    else if ( id == R.id.indicator_repeat )
    {
      // Cycle through repeat modes: off, one track, all tracks.

      Playlist.RepeatMode mode = getRepeatMode();

      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF on successive taps, with a toast for
      // each.
      switch ( mode )
      {
        case OFF:
        {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
          break;
        }

        case ONE_TRACK:
        {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
          break;
        }

        case ALL_TRACKS:
        {
          setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
          break;
        }

        default:
        {
          break;
        }
      }
    }
  }

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;

  /**
   * These numbers are context-menu group ids. The first three also serve as permission request
   * codes in requestStorageThenSet and onRequestPermissionsResult.
   */
  private static final int ITEM_SET_AS_RINGTONE = 1;
  private static final int ITEM_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int ITEM_SET_AS_ALARM_SOUND = 3;
  private static final int ITEM_SHARE = 4;
  private static final int ITEM_GET_TRACK_INFO = 6;
  private static final int ITEM_QUEUE = 11;
  private static final int ITEM_DOWNLOAD = 12;
  private static final int ITEM_CANCEL_QUEUED = 13;
  private static final int ITEM_PLAY = 14;
  private static final int ITEM_PLAY_NOW = 15;
  private static final int ITEM_PAUSE = 16;
  private static final int ITEM_STOP = 17;
  private static final int ITEM_RESTART = 18;
  private static final int ITEM_DELETE_FROM_CACHE = 19;

  /**
   * Ids for the managed dialogs created in onCreateDialog and prepared in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These flags gate both building the menu and handling its items. All start true.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;

  /**
   * Builds a track's context menu. The group id names the action and the item id carries the row
   * index, which onContextItemSelected reads back.
   */
  @Override
  public final void onCreateItemContextMenu( ContextMenu menu, int index )
  {
    if ( playlist != null && playlist.isValidIndex( index ) )
    {
      AudioItem item = playlist.getItem( index );
      if ( item != null )
      {
        menu.setHeaderTitle( item.title );
        // The track-info entry is added only when the item exists. Otherwise the menu gets a
        // generic header.
        menu.add( ITEM_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info );
      }
      else
      {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
      }

      // Set-as-ringtone is offered only on devices with a phone radio.
      if ( showRingtoneItem && hasPhoneFeature() )
      {
        menu.add( ITEM_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
      }

      if ( showNotificationItem )
      {
        menu.add( ITEM_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound );
      }

      if ( showAlarmItem )
      {
        menu.add( ITEM_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound );
      }

      if ( showShareItem )
      {
        menu.add( ITEM_SHARE, index, 0, R.string.audio_context_menu_share );
      }
    }
  }

  @Override
  public boolean onContextItemSelected( MenuItem item )
  {
    boolean handled = false;

    // The row index comes back as the item id. An item id of -1 goes straight to the base class.
    int index = item.getItemId();
    if ( index == -1 )
    {
      return super.onContextItemSelected( item );
    }

    int group = item.getGroupId();

    switch ( group )
    {
      case ITEM_SET_AS_RINGTONE:
      {
        if ( showRingtoneItem )
        {
          // Devices that need write-settings access go through the settings screen first.
          // onActivityResult then continues with the storage step.
          if ( canWriteSystemSettings() )
          {
            requestStorageThenSet( ITEM_SET_AS_RINGTONE, index );
          }
          else
          {
            requestWriteSettingsThenSet( ITEM_SET_AS_RINGTONE, index );
          }
        }

        handled = true;
        break;
      }

      case ITEM_SET_AS_NOTIFICATION_SOUND:
      {
        if ( showNotificationItem )
        {
          if ( canWriteSystemSettings() )
          {
            requestStorageThenSet( ITEM_SET_AS_NOTIFICATION_SOUND, index );
          }
          else
          {
            requestWriteSettingsThenSet( ITEM_SET_AS_NOTIFICATION_SOUND, index );
          }
        }

        handled = true;
        break;
      }

      case ITEM_SET_AS_ALARM_SOUND:
      {
        if ( showAlarmItem )
        {
          if ( canWriteSystemSettings() )
          {
            requestStorageThenSet( ITEM_SET_AS_ALARM_SOUND, index );
          }
          else
          {
            requestWriteSettingsThenSet( ITEM_SET_AS_ALARM_SOUND, index );
          }
        }

        handled = true;
        break;
      }

      case ITEM_SHARE:
      {
        if ( showShareItem )
        {
          Intent shareIntent = null;
          if ( playlist != null )
          {
            AudioItem shareItem = playlist.getItem( index );
            if ( shareItem != null )
            {
              String shareText = buildShareText( shareItem );
              if ( shareText.length() == 0 )
              {
                // This fallback names the app when the share text comes out empty.
                shareText = getString( R.string.listening_to, AppUtils.getAppName( this, accentColor ) );
              }

              shareIntent = new Intent( android.content.Intent.ACTION_SEND );
              shareIntent.setType( "text/plain" );
              shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
            }
            else
            {
              Toast.makeText( Audio566450.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
          }
          else
          {
            Toast.makeText( Audio566450.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          }

          if ( shareIntent != null )
          {
            startActivity( shareIntent );
          }
        }

        handled = true;
        break;
      }

      case ITEM_PLAY:
      {
        playTrackAt( index );

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case ITEM_PLAY_NOW:
      {
        playTrackAt( index );

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case ITEM_PAUSE:
      {
        if ( audioService != null && playlist != null )
        {
          // Pause, stop and restart act on the service only when it is playing this list and the
          // chosen row is the current one.
          boolean isPlayingThis = playlist.matches( audioService.getPlaylist() ) &&
                                  playlist.isCurrentIndex( index );

          if ( isPlayingThis )
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
          }
        }

        handled = true;
        break;
      }

      case ITEM_STOP:
      {
        if ( audioService != null && playlist != null )
        {
          boolean isPlayingThis = playlist.matches( audioService.getPlaylist() ) &&
                                  playlist.isCurrentIndex( index );

          if ( isPlayingThis )
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
          }
        }

        handled = true;
        break;
      }

      case ITEM_RESTART:
      {
        if ( audioService != null && playlist != null )
        {
          boolean updateAdapter = false;

          boolean isPlayingThis = playlist.matches( audioService.getPlaylist() ) &&
                                  playlist.isCurrentIndex( index );

          if ( isPlayingThis )
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            // Restarting the playing track seeks to 0. Restarting any other track only resets its
            // stored progress in the cache service.
            audioService.seekTo( 0 );

            if ( cacheService != null )
            {
              cacheService.setProgress2( playlist.getUri( index ), 0 );
            }

            updateAdapter = true;
          }
          else if ( cacheService != null )
          {
            cacheService.setProgress2( playlist.getUri( index ), 0 );
            updateAdapter = true;
          }

          if ( updateAdapter )
          {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if ( adapter != null )
            {
              adapter.notifyDataSetChanged();
            }
          }
        }

        handled = true;
        break;
      }

      case ITEM_GET_TRACK_INFO:
      {
        if ( playlist != null )
        {
          AudioItem trackInfoItem = playlist.getItem( index );
          if ( trackInfoItem != null )
          {
            trackInfoItem.source.isLiveStream();

            // The item is stored for onPrepareDialog, which starts the fetch when the progress
            // dialog is shown.
            pendingItem = trackInfoItem;
            showDialog( DIALOG_GETTING_TRACK_INFO );
          }
        }

        handled = true;
        break;
      }

      case ITEM_QUEUE:
      {
        if ( playlist != null )
        {
          AudioItem downloadItem = playlist.getItem( index );
          // Only remote, non-live items can be queued for download.
          if ( downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isLiveStream() )
          {
            // Two separate request codes keep the play and load PendingIntents from being treated
            // as the same PendingIntent.
            final int downloadRequestCode = RequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String currentTitle = downloadItem.title;

            Intent playIntent = new Intent( "com.fentera.ringtonesmobilelegendnew.audio.action.PLAY",
                                            null,
                                            Audio566450.this,
                                            AudioService.class );

            playIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX", index );
            playIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE", 0 );

            if ( currentPlaylist != null )
            {
              playIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_ID", currentPlaylist.id );
            }

            playIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_MANAGER_PREFIX",
                                 Audio566450_PlaylistManager.getActionPrefix() );

            if ( currentTitle != null && !currentTitle.isEmpty() )
            {
              playIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.TITLE", currentTitle );
            }

            Intent loadIntent = Audio566450_PlaylistManager.createLoadIntent( Audio566450.this,
                                                                              "Audio566450_playlist.json" );

            // The play intent carries a PendingIntent that reloads the saved playlist file, so
            // playback after the download can rebuild the list.
            playIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService( Audio566450.this,
                                                           RequestCodes.next(),
                                                           loadIntent,
                                                           0 ) );

            PendingIntent playPendingIntent =
              PendingIntent.getService( Audio566450.this,
                                        downloadRequestCode,
                                        playIntent,
                                        0 );

            if ( playPendingIntent != null )
            {
              // A bound cache service is called directly. Otherwise the download request is sent
              // as a service intent with auto-play enabled.
              if ( cacheService != null )
              {
                cacheService.enqueueDownload( downloadItem.uri, false, true, playPendingIntent );
              }
              else
              {
                Intent downloadIntent = new Intent( "com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class );
                downloadIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", downloadItem.uri );
                downloadIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", true );
                downloadIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", playPendingIntent );

                startService( downloadIntent );
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText( Audio566450.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
            }
          }
        }

        handled = true;
        break;
      }

      case ITEM_DOWNLOAD:
      {
        if ( playlist != null )
        {
          AudioItem downloadItem = playlist.getItem( index );
          if ( downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isLiveStream() )
          {
            if ( cacheService != null )
            {
              // A plain download with no auto-play, sent directly or by intent.
              cacheService.download( downloadItem.uri );
            }
            else
            {
              Intent cacheIntent = new Intent( "com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class );
              cacheIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", downloadItem.uri );
              cacheIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false );

              startService( cacheIntent );
            }
          }
        }

        handled = true;
        break;
      }

      case ITEM_CANCEL_QUEUED:
      {
        if ( playlist != null && cacheService != null )
        {
          AudioItem downloadItem = playlist.getItem( index );
          if ( downloadItem != null )
          {
            // Cancelling needs a bound cache service. Without one, this does nothing.
            cacheService.cancelDownload( downloadItem.uri );
          }
        }

        handled = true;
        break;
      }

      case ITEM_DELETE_FROM_CACHE:
      {
        if ( playlist != null )
        {
          AudioItem downloadItem = playlist.getItem( index );
          if ( downloadItem != null )
          {
            if ( cacheService != null )
            {
              // Deleting uses the bound cache service if there is one, otherwise a DELETE intent.
              cacheService.deleteCached( downloadItem.uri );
            }
            else
            {
              Intent cacheIntent = new Intent( "com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class );
              cacheIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", downloadItem.uri );

              startService( cacheIntent );
            }
          }
        }

        handled = true;
        break;
      }

      default:
      {
        break;
      }
    }

    if ( !handled )
    {
      handled = super.onContextItemSelected( item );
    }

    return handled;
  }

  /**
   * Remembers the request, then makes sure storage write permission is granted before calling
   * setAsSound. A denied permission either shows a rationale dialog or asks directly, with the
   * item type as the request code.
   */
  private void requestStorageThenSet( int type, int index )
  {
    pendingRequestCode = type;
    pendingTrackIndex = index;

    if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
          != PackageManager.PERMISSION_GRANTED )
    {
      // Permission is not granted
      // Should we show an explanation?
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {
        showPermissionDialog( getString( R.string.file_save_permission_request ),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int event)
          {
            switch ( event )
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // The stored pendingRequestCode is the item type, so the result lands in the
                // matching case of onRequestPermissionsResult.
                ActivityCompat.requestPermissions( Audio566450.this,
                                                   new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                   pendingRequestCode );
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                // Declining clears the pending request so a later result cannot act on it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        } );
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions( this,
                                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                           type );

        // result of the request is returned in the callback onRequestPermissionsResult().
      }
    }
    else
    {
      // We already have permission to WRITE_EXTERNAL_STORAGE. Do the operation now.
      switch ( type )
      {
        // The menu item ids map to setAsSound type codes: ringtone 1 → 1, notification 2 → 2,
        // alarm 3 → 4.
        case ITEM_SET_AS_RINGTONE:
        {
          setAsSound( index, 1 );
          break;
        }
        case ITEM_SET_AS_NOTIFICATION_SOUND:
        {
          setAsSound( index, 2 );
          break;
        }
        case ITEM_SET_AS_ALARM_SOUND:
        {
          setAsSound( index, 4 );
          break;
        }
        default:
        {
          break;
        }
      }

      // Reset pending request variables.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One listener handles both buttons. It tells them apart by the event value.
   */
  private void showPermissionDialog( String msg,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener )
  {
    new AlertDialog.Builder( this )
      .setMessage( msg )
      .setPositiveButton( android.R.string.ok, listener )
      .setNegativeButton( android.R.string.cancel, listener )
      .setOnCancelListener( cancelListener )
      .create()
      .show();
  }

  @Override
  public void onRequestPermissionsResult( int requestCode,
                                          String permissions[], int[] grantResults )
  {
    // The track index comes from pendingTrackIndex, because the result arrives after
    // requestStorageThenSet has returned. The pending values are cleared after any result,
    // including unrelated codes passed to the base class.
    switch ( requestCode ) 
    {
      case ITEM_SET_AS_RINGTONE:
      {
        // If request is cancelled, the result arrays are empty.
        if ( grantResults.length > 0
             && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          setAsSound( pendingTrackIndex, 1 );
        }
        break;
      }

      case ITEM_SET_AS_NOTIFICATION_SOUND:
      {
        if ( grantResults.length > 0
             && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          setAsSound( pendingTrackIndex, 2 );
        }
        break;
      }

      case ITEM_SET_AS_ALARM_SOUND:
      {
        if ( grantResults.length > 0
             && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          setAsSound( pendingTrackIndex, 4 );
        }
        break;
      }

      default:
      {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        break;
      }
    }

    // Reset pending request variables.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Records the request and asks the user to open the system screen that grants this app
   * write-settings access.
   */
  private void requestWriteSettingsThenSet( int type, int index )
  {
    pendingRequestCode = type;
    pendingTrackIndex = index;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int event )
      {
        switch ( event )
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData( Uri.parse( "package:com.fentera.ringtonesmobilelegendnew" ) );
            // The answer returns to onActivityResult under SET_WRITE_SETTINGS_REQUEST, where the
            // check is made again.
            startActivityForResult( intent, SET_WRITE_SETTINGS_REQUEST );
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog( getString( R.string.write_settings_permission_request ),
                          listener,
                          cancelListener );
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    if ( requestCode == SET_WRITE_SETTINGS_REQUEST )
    {
      // Called when the user has granted/denied permission to alter system settings.
      if ( canWriteSystemSettings() )
      {
        // Once write access is present, the flow continues to the storage permission step,
        // provided both pending values are still set.
        if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
        {
          requestStorageThenSet( pendingRequestCode, pendingTrackIndex );
        }
      }
      else
      {
        // Reset pending request variables.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult( requestCode, resultCode, data );
  }

  /**
   * A request code of 50 keeps the settings result apart from the menu item codes 1 to 3.
   */
  private static final int SET_WRITE_SETTINGS_REQUEST = 50;

  private boolean canWriteSystemSettings()
  {
    // Below Android M this always returns true, so the settings screen is never shown there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
  }

  private boolean hasPhoneFeature()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
    // A missing TelephonyManager counts as having a phone. Only a device that reports
    // PHONE_TYPE_NONE is treated as phoneless.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
  private void setAsSound( int index, int type )
  {
    // Each check shows its own toast on failure: external storage not mounted, no playlist,
    // invalid index, live stream, or ringtone on a phoneless device.
    if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
    {
      if ( playlist != null )
      {
        AudioItem soundItem = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
        if ( soundItem != null )
        {
          if ( !soundItem.source.isLiveStream() )
          {
            // Notification and alarm sounds are allowed without a phone. Only type 1 needs one.
            if ( hasPhoneFeature() || type != 1 )
            {
              // SetRingtoneService receives the item, the playlist's folder and the type code, and
              // its outcome comes back as a broadcast.
              Intent soundIntent = new Intent( this, SetRingtoneService.class );
              soundIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_ITEM", soundItem );
              soundIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
              soundIntent.putExtra( "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.RINGTONE_TYPE", type );

              startService( soundIntent );
            }
            else
            {
              Toast.makeText( this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG ).show();
            }
          }
          else
          {
            Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream, getSetTypeLabel( type ) ),
                            Toast.LENGTH_LONG ).show();
          }
        }
        else
        {
          Toast.makeText( this,
                          R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG ).show();
        }
      }
      else
      {
        Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
      }
    }
    else
    {
      Toast.makeText( this,
                      getString( R.string.unable_to_set_no_external_storage, getSetTypeLabel( type ) ),
                      Toast.LENGTH_LONG ).show();
    }
  }

  private String getSetTypeLabel( int type )
  {
    switch ( type )
    {
      case 1:
        return getString( R.string.ringtone );
      case 2:
        return getString( R.string.notification_sound );
      case 4:
        return getString( R.string.alarm_sound );
      default:
        // Only 1, 2 and 4 are valid. Any other type throws.
        throw new IllegalArgumentException( "Invalid type: " + type );
    }
  }

  /**
   * Formats a track as title (artist, album, year), with the URI appended when the item is
   * shareable, and wraps it in the listening_to string. For example, title "Song", artist "A" and
   * year "1999" give "Song (A, 1999)". An item with no title falls back to its URI, and a null
   * item gives an empty label.
   */
  private String buildShareText( AudioItem mediaItem )
  {
    String trackLabel = "";

    if ( mediaItem != null )
    {
      String title = mediaItem.title;
      if ( title != null && title.length() > 0 )
      {
        String artist = mediaItem.artist;
        String album  = mediaItem.album;
        String year   = mediaItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum  = album != null && album.length() > 0;
        boolean hasYear   = year != null && year.length() > 0;

        // The parenthesis is added only when at least one of artist, album or year is non-empty,
        // and the commas go only between the parts that are present.
        if ( hasArtist || hasAlbum || hasYear )
        {
          title += " (";

          if ( hasArtist )
          {
            title += artist;

            if ( hasAlbum )
            {
              title += ", " + album;
            }

            if ( hasYear )
            {
              title += ", " + year;
            }
          }
          else if ( hasAlbum )
          {
            title += album;
            if ( hasYear )
            {
              title += ", " + year;
            }
          }
          else if ( hasYear )
          {
            title += year;
          }

          title += ")";
        }

        if ( mediaItem.isShareable() )
        {
          // The URI is separated by a space when text precedes it.
          if ( title.length() > 0 )
          {
            title += " ";
          }

          title += mediaItem.uri;
        }

        trackLabel = title;
      }
      else
      {
        String uri = mediaItem.uri;
        if ( uri != null && uri.length() > 0 )
        {
          trackLabel = mediaItem.uri;
        }
      }
    }

    return getString( R.string.listening_to, trackLabel );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.audio_list_options_menu, menu );

    // When share is enabled it is forced into the toolbar with its icon. Otherwise it is removed
    // from the menu.
    if ( showShareAction )
    {
      MenuItem shareItem = menu.findItem( R.id.share );
      if ( shareItem != null )
      {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( shareItem != null )
        {
          shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    }
    else
    {
      menu.removeItem( R.id.share );
    }

    // The refresh item exists only for expandable lists. If an animation was requested before the
    // menu existed, it starts now.
    if ( needRefreshAction )
    {
      refreshMenuItem = menu.findItem( R.id.refresh );
      if ( startProgressWhenReady )
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.onCreateOptionsMenu( inflater, menu, false );
  }

  /**
   * Expands the refresh item's action view to show progress. If the menu is not ready, it sets a
   * flag that onCreateOptionsMenu honours.
   */
  private void startRefreshAnimation()
  {
    if ( refreshMenuItem != null )
    {
      MenuItemCompat.expandActionView( refreshMenuItem );
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    // Also clears the deferred flag, so a menu created later does not start spinning.
    if ( refreshMenuItem != null )
    {
      MenuItemCompat.collapseActionView( refreshMenuItem );
    }

    startProgressWhenReady = false;
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    // Checks the submenu entries that match the current modes before the menu opens.
    MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
    if ( shuffleItem != null )
    {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if ( shuffleSubMenu != null )
      {
        int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                          R.id.shuffle_mode_off :
                          R.id.shuffle_mode_on;

        MenuItem subItem = shuffleSubMenu.findItem( subItemId );
        if ( subItem != null )
        {
          subItem.setChecked( true );
        }
      }
    }

    MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
    if ( repeatItem != null )
    {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if ( repeatSubMenu != null )
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int subItemId;
        switch ( repeatMode )
        {
          case ALL_TRACKS:
          {
            subItemId = R.id.repeat_mode_all;
            break;
          }

          case ONE_TRACK:
          {
            subItemId = R.id.repeat_mode_single;
            break;
          }

          case OFF:
          default:
          {
            subItemId = R.id.repeat_mode_off;
            break;
          }
        }

        MenuItem subItem = repeatSubMenu.findItem( subItemId );
        if ( subItem != null )
        {
          subItem.setChecked( true );
        }
      }
    }

    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean handled = false;

    switch ( item.getItemId() )
    {
      case R.id.goto_current_track:
      {
        // This item only shows a toast.
        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        handled = true;
        break;
      }

      case R.id.share:
      {
        String shareText = "";

        // With a service track, the share text uses the service's now-playing text plus the URI
        // for shareable items. Otherwise it uses the playlist's current item through
        // buildShareText.
        if ( audioService != null && audioService.hasTrack() )
        {
          String title = audioService.getNowPlayingText();
          if ( title != null && title.length() > 0 &&
               !title.equals( getString( R.string.no_track ) ) )
          {
            shareText = getString( R.string.listening_to, title );
          }

          AudioItem mediaItem = audioService.getCurrentItem();
          if ( mediaItem != null )
          {
            if ( mediaItem.isShareable() )
            {
              if ( shareText.length() > 0 )
              {
                shareText += " ";
              }

              shareText += mediaItem.uri;
            }
          }
        }
        else if ( playlist != null && playlist.getCurrentIndex() != -1 )
        {
          AudioItem mediaItem = playlist.getCurrentItem();
          shareText = buildShareText( mediaItem );
        }

        // This fallback names the app when neither source gives any text.
        if ( shareText.length() == 0 )
        {
          shareText = getString( R.string.listening_to, AppUtils.getAppName( this, accentColor ) );
        }

        Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );

        startActivity( shareIntent );
        handled = true;
        break;
      }

      case R.id.refresh:
      {
        // The scroll position and cursor are saved first, then expansion starts. PLAYLIST_EXPANDED
        // replaces the list.
        savePlaylistState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case R.id.stop:
      {
        if ( audioService != null )
        {
          startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }

        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        break;
      }

      case R.id.repeat_mode_off:
      {
        // The repeat menu entries act only when a playlist exists. The shuffle entries act even
        // without one.
        if ( playlist != null )
        {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if ( playlist != null )
        {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if ( playlist != null )
        {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
          handled = true;
        }
        break;
      }

      default:
      {
        break;
      }
    }

    handled = handled || super.onOptionsItemSelected( item );
    return handled;
  }

  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. This is the maximum age of a saved playlist file
   * that loads are asked to accept.
   */
  private static final long MAX_REFRESH_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;

  /**
   * Asks the manager to load the JSON file, accepting it only within maxAgeMillis. The result
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFromFile( long maxAgeMillis )
  {
    Intent intent = new Intent( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Audio566450_PlaylistManager.class );
    intent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566450_playlist.json" );
    intent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
    startService( intent );
  }

  private void savePlaylist()
  {
    Intent intent = new Intent( "com.fentera.ringtonesmobilelegendnew.Audio566450.PlaylistManager.action.SAVE",
                                null,
                                this,
                                Audio566450_PlaylistManager.class );
    intent.putExtra( "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", "Audio566450_playlist.json" );
    // The manager saves its current playlist, so that playlist is set to this activity's list just
    // before the save intent goes out.
    Audio566450_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }

  /**
   * Stores the first fully visible row, or 0 if none is, together with the playlist's player state
   * and current index, in this activity's preferences.
   */
  private void savePlaylistState()
  {
    if ( layoutManager != null )
    {
      int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if ( viewIndex == RecyclerView.NO_POSITION )
      {
        viewIndex = 0;
      }

      SharedPreferences prefs = getPreferences( MODE_PRIVATE );
      if ( prefs != null )
      {
        SharedPreferences.Editor editor = prefs.edit();
        if ( editor != null )
        {
          editor.putInt( "listIndex", viewIndex );

          if ( playlist != null )
          {
            editor.putString( "playerState", playlist.playerState.name() );
            editor.putInt( "currentTrack", playlist.getCurrentIndex() );
          }

          editor.commit();
        }
      }
    }
  }

  // Gives the audio service the given playlist, keeping its current track where possible.
  private void syncServicePlaylist( Playlist newPlaylist )
  {
    // With no service or no new list, nothing happens. If the service has no list, the new one is
    // simply handed over.
    if ( audioService != null && newPlaylist != null )
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if ( servicePlaylist != null )
      {
        // When the service holds a different list object that does not match the new one, the
        // service is left alone and keeps playing its own list.
        if ( !servicePlaylist.isSameAs( playlist ) )
        {
          if ( !servicePlaylist.matches( newPlaylist ) )
          {
            return;
          }

          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when it points at the item actually playing.
          // Otherwise the item is looked up in the new list by value and then by URI. For example,
          // a track at index 3 that moved to index 5 is found again at 5.
          if ( currentIndex == -1 ||
               !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if ( currentItem != null )
            {
              currentIndex = newPlaylist.indexOf( currentItem );
              if ( currentIndex == -1 )
              {
                currentIndex = newPlaylist.indexOf( currentItem.uri );
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          // An index of -1, or one outside the new list, leaves the new list's cursor unchanged.
          if ( newPlaylist.isValidIndex( currentIndex ) )
          {
            newPlaylist.setCurrentIndex( currentIndex );
          }
        }

        // The service's playback state is copied onto the new list in both cases.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist( newPlaylist );
      audioService.startIndex = 0;
    }
  }

  private static boolean beforeServiceRefresh()
  {
    return true;
  }

  private static boolean afterServiceRefresh()
  {
    return false;
  }

  private static boolean onNowPlayingTextChanged()
  {
    return true;
  }

  private static boolean syncCachedItemsWithPlaylist()
  {
    return false;
  }

  /**
   * These fields hold the track-info dialog's contents. They are saved and restored across
   * recreation and written into the views by populateTrackInfoFields.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * This item is set while a track-info request is pending. It is saved so the request can be
   * restarted after recreation.
   */
  AudioItem pendingItem;
  TrackInfoTask metadataTask;
  /**
   * A metadata URL kept across recreation. A live stream whose URI equals it skips the network
   * fetch.
   */
  volatile String lastBadHtml;

  private boolean isNewMetadataNeeded( String url )
  {
    // A null URL never needs new metadata. Any URL other than lastBadHtml does.
    return url != null && !url.equals( lastBadHtml );
  }

  /**
   * The callback for a live-stream metadata fetch, which may run off the main thread. It clears
   * the pending request, then posts the dialog work to uiHandler.
   */
  void fetchTrackInfo( final AudioItem item, final ShoutcastMetadata trackInfo )
  {
    metadataTask = null;
    pendingItem = null;

    if ( uiHandler != null )
    {
      uiHandler.post( new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog( DIALOG_GETTING_TRACK_INFO );

          // The result is compared by reference with ShoutcastMetadata.empty(). A real result adds
          // a song line and a statistics block, and an empty one leaves only the item's title.
          if ( trackInfo != null && trackInfo != ShoutcastMetadata.empty() )
          {
            String n = System.getProperty("line.separator");
            if ( trackInfo.getSongTitle().length() > 0 )
            {
              // For example, item "Radio" with song "Tune" gives "Radio", two line breaks, then
              // "Tune".
              trackInfoTitle = item.title + n + n + trackInfo.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            int status = trackInfo.online;

            // Five lines, each ending in the platform line separator except the last: online or
            // offline (any non-zero status is online), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            String stats = getString( status != 0 ? R.string.metadata_status_online
                                                  : R.string.metadata_status_offline ) + n +
                           getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) + n +
                           getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + n +
                           getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + n +
                           getString( R.string.metadata_bitrate, trackInfo.bitrate );

            trackInfoShoutcast = stats;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Live streams have no artist, album or year, so those sections are hidden. The scroll
          // position starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog( DIALOG_TRACK_INFO );

          isNewMetadataNeeded( item.uri );
        }
      } );
    }
  }

  @Override
  protected Dialog onCreateDialog( int id )
  {
    Dialog dialog = null;

    switch ( id )
    {
      // Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView,
      // which onSaveInstanceState and populateTrackInfoFields both use.
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater factory = LayoutInflater.from( this );
        trackInfoView = factory.inflate( R.layout.audio_track_info, null );

        dialog = new AlertDialog.Builder( this )
          .setTitle( R.string.track_info_dialog_title )
          .setView( trackInfoView )
          .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick( DialogInterface dialog, int event )
            {
              // Closing the info dialog either way clears showingTrackInfo, so it is not shown
              // again after recreation.
              showingTrackInfo = false;
            }
          } )
          .setOnCancelListener( new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel( DialogInterface dialog )
            {
              showingTrackInfo = false;
            }
          } )
          .create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog( this );
        dialog = progressDialog;
        progressDialog.setMessage( getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate( true );
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel( DialogInterface dialog )
          {
            // Cancelling stops only a request that is running. The dialog is removed so the next
            // showDialog builds it fresh.
            if ( metadataTask != null )
            {
              metadataTask.cancel( true );
              metadataTask = null;
              pendingItem = null;
              removeDialog( DIALOG_GETTING_TRACK_INFO );
            }
          }
        } );
        break;
      }

      default:
      {
        dialog = super.onCreateDialog( id );
        break;
      }
    }

    return dialog;
  }

  /** Forgets the finished track-info request. */
  void clearTrackInfoDialog()
  {
    metadataTask = null;
    pendingItem = null;
  }

  /** Copies the trackInfo* fields into the info dialog's views while it is shown. */
  void populateTrackInfoFields()
  {
  // Nothing is filled unless the info dialog is meant to be visible and its view has been
  // inflated.
  if ( !showingTrackInfo )
  {
    return;
  }

  if ( trackInfoView == null )
  {
    return;
  }

  TextView titleTextView = (TextView)trackInfoView.findViewById( R.id.title_text );
  if ( titleTextView != null )
  {
    // An empty title shows the track_has_no_title text rather than a blank line.
    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
    {
      titleTextView.setText( trackInfoTitle );
    }
    else
    {
      titleTextView.setText( getString( R.string.track_has_no_title ) );
    }
  }

  View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
  View artistLine = trackInfoView.findViewById( R.id.artist_line );
  TextView artistTextView = (TextView)trackInfoView.findViewById( R.id.artist_text );

  // Each optional section has a heading, a divider line and a text. All three are shown only when
  // the field is non-empty and hidden with GONE otherwise, so no empty headings remain.
  if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
  {
    if ( artistHeading != null )
    {
      artistHeading.setVisibility( View.VISIBLE );
    }

    if ( artistLine != null )
    {
      artistLine.setVisibility( View.VISIBLE );
    }

    if ( artistTextView != null )
    {
      artistTextView.setText( trackInfoArtist );
      artistTextView.setVisibility( TextView.VISIBLE );
    }
  }
  else
  {
    if ( artistHeading != null )
    {
      artistHeading.setVisibility( View.GONE );
    }

    if ( artistLine != null )
    {
      artistLine.setVisibility( View.GONE );
    }

    if ( artistTextView != null )
    {
      artistTextView.setVisibility( TextView.GONE );
    }
  }

  View albumHeading = trackInfoView.findViewById( R.id.album_heading );
  View albumLine = trackInfoView.findViewById( R.id.album_line );
  TextView albumTextView = (TextView)trackInfoView.findViewById( R.id.album_text );

  if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
  {
    if ( albumHeading != null )
    {
      albumHeading.setVisibility( View.VISIBLE );
    }

    if ( albumLine != null )
    {
      albumLine.setVisibility( View.VISIBLE );
    }

    if ( albumTextView != null )
    {
      albumTextView.setText( trackInfoAlbum );
      albumTextView.setVisibility( TextView.VISIBLE );
    }
  }
  else
  {
    if ( albumHeading != null )
    {
      albumHeading.setVisibility( View.GONE );
    }

    if ( albumLine != null )
    {
      albumLine.setVisibility( View.GONE );
    }

    if ( albumTextView != null )
    {
      albumTextView.setVisibility( TextView.GONE );
    }
  }

  View yearHeading = trackInfoView.findViewById( R.id.year_heading );
  View yearLine = trackInfoView.findViewById( R.id.year_line );
  TextView yearTextView = (TextView)trackInfoView.findViewById( R.id.year_text );

  if ( trackInfoYear != null && trackInfoYear.length() > 0 )
  {
    if ( yearHeading != null )
    {
      yearHeading.setVisibility( View.VISIBLE );
    }

    if ( yearLine != null )
    {
      yearLine.setVisibility( View.VISIBLE );
    }

    if ( yearTextView != null )
    {
      yearTextView.setText( trackInfoYear );
      yearTextView.setVisibility( TextView.VISIBLE );
    }
  }
  else
  {
    if ( yearHeading != null )
    {
      yearHeading.setVisibility( View.GONE );
    }

    if ( yearLine != null )
    {
      yearLine.setVisibility( View.GONE );
    }

    if ( yearTextView != null )
    {
      yearTextView.setVisibility( TextView.GONE );
    }
  }

  View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
  View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
  TextView shoutcastTextView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

  if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
  {
    if ( shoutcastHeading != null )
    {
      shoutcastHeading.setVisibility( View.VISIBLE );
    }

    if ( shoutcastLine != null )
    {
      shoutcastLine.setVisibility( View.VISIBLE );
    }

    if ( shoutcastTextView != null )
    {
      shoutcastTextView.setText( trackInfoShoutcast );
      shoutcastTextView.setVisibility( TextView.VISIBLE );
    }
  }
  else
  {
    if ( shoutcastHeading != null )
    {
      shoutcastHeading.setVisibility( View.GONE );
    }

    if ( shoutcastLine != null )
    {
      shoutcastLine.setVisibility( View.GONE );
    }

    if ( shoutcastTextView != null )
    {
      shoutcastTextView.setVisibility( TextView.GONE );
    }
  }

  View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
  View descriptionLine = trackInfoView.findViewById( R.id.description_line );
  TextView descriptionTextView = (TextView)trackInfoView.findViewById( R.id.description_text );

  if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
  {
    if ( descriptionHeading != null )
    {
      descriptionHeading.setVisibility( View.VISIBLE );
    }

    if ( descriptionLine != null )
    {
      descriptionLine.setVisibility( View.VISIBLE );
    }

    if ( descriptionTextView != null )
    {
      descriptionTextView.setText( trackInfoDescription );
      descriptionTextView.setVisibility( TextView.VISIBLE );

      // The scroll is posted so it runs after the new text is laid out. A scroll applied before
      // layout would not reach the saved offset.
      final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
      if ( scrollView != null )
      {
        scrollView.post( new Runnable()
        {
          @Override
          public void run()
          {
            scrollView.scrollTo( 0, trackInfoScrollY );
          }
        } );
      }
    }
  }
  else
  {
    if ( descriptionHeading != null )
    {
      descriptionHeading.setVisibility( View.GONE );
    }

    if ( descriptionLine != null )
    {
      descriptionLine.setVisibility( View.GONE );
    }

    if ( descriptionTextView != null )
    {
      descriptionTextView.setVisibility( TextView.GONE );
    }
  }
  }

  /** A new info dialog starts at the top. */
  void refreshTrackInfoControls()
  {
    trackInfoScrollY = 0;
  }

  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
  {
    // Fills the info dialog, or starts the right metadata request for the progress dialog:
    // live-stream metadata, asset file tags or remote file info.
    super.onPrepareDialog( id, dialog );

    switch ( id )
    {
      case DIALOG_TRACK_INFO:
      {
        populateTrackInfoFields();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        final AudioItem item = pendingItem;
        // With no pending item, for instance after the request finished, the progress dialog is
        // removed on the next main-loop pass instead of during preparation.
        if ( item == null )
        {
          if ( uiHandler != null )
          {
            uiHandler.post( new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog( DIALOG_GETTING_TRACK_INFO );
              }
            } );
          }
          break;
        }

        // Get track info for the selected item as an asynchronous task, since it involves I/O.

        if ( item.source.isLiveStream() )
        {
          // A live stream whose URI matches lastBadHtml skips the network and shows only the
          // item's own details.
          if ( isNewMetadataNeeded( item.uri ) )
          {
            pendingItem = item;

            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo( ShoutcastMetadata trackInfo )
              {
                fetchTrackInfo( item, trackInfo );
              }
            };

            // The task is kept in metadataTask so cancelling the progress dialog or onDestroy can
            // stop it.
            MetadataFetchTask fetchTask = new MetadataFetchTask( listener );
            metadataTask = fetchTask;
            fetchTask.execute( new String[]{ item.uri } );
            return;
          }

          fetchTrackInfo( item, ShoutcastMetadata.empty() );
          return;
        }

        pendingItem = item;

        // Asset and remote files report through the same callback object, which receives this
        // activity and the item.
        TrackInfoCallback trackCallback = new Audio566450TrackInfoCallback( this, item );

        if ( item.isAsset() )
        {
          AssetMetadataTask assetTask = new AssetMetadataTask( trackCallback );
          metadataTask = assetTask;

          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is the playlist folder joined with the URI when the folder is
            // non-empty. For example, folder "clips" and URI "a.mp3" give "clips/a.mp3".
            String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;

            assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
            return;
          }
          catch ( IOException ex )
          {
            // When the asset cannot be opened, both dialogs are replaced by an info dialog whose
            // description names the unreadable URI.
            ex.printStackTrace();
            metadataTask = null;
            pendingItem = null;

            if ( uiHandler != null )
            {
              uiHandler.post( new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog( DIALOG_TRACK_INFO );
                  removeDialog( DIALOG_GETTING_TRACK_INFO );

                  trackInfoTitle =  "";
                  trackInfoArtist = "";
                  trackInfoAlbum =  "";
                  trackInfoYear =   "";
                  trackInfoDescription =  getString( R.string.cannot_get_file_description, item.uri );

                  showingTrackInfo = true;
                  showDialog( DIALOG_TRACK_INFO );
                }
              } );
            }
            return;
          }
        }

        // Any other item is treated as a remote file, and its details are fetched by URI.
        RemoteFileInfoTask streamTask = new RemoteFileInfoTask( trackCallback );
        metadataTask = streamTask;
        streamTask.execute( new String[]{ item.uri } );
        break;
      }

      default:
      {
        break;
      }
    }
  }

  /**
   * Resolves the given name through the cache service's getPath and checks that the file exists.
   * It returns false when no cache service is bound or the name is null or empty.
   */
  static boolean isCachedFile( Audio566450 activity, String uri )
  {
    boolean result = false;

    if ( activity.cacheService != null && uri != null && uri.length() > 0 )
    {
      String path = activity.cacheService.getPath( uri );
      File f = new File( path );
      result = f.exists();
    }

    return result;
  }
}
