/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the active playlist in a static field shared with callers. LOAD reads a saved playlist
 * and accepts it only if it is young enough. EXPAND rebuilds the current playlist with tracks from
 * four string-array resources and may save the result, and SAVE writes the current playlist. Each
 * step records its status in SharedPreferences so other components can query it through the static
 * helpers, and each outcome is announced by a local broadcast whose action begins with the action
 * prefix. EXPAND needs a playlist set first by LOAD or setCurrentPlaylist.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567689_PlaylistManager
    extends IntentService
{
  /**
   * Static so it outlives each service instance; LOAD and EXPAND replace it only after a playlist
   * is built, and SAVE reads it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread (onStartCommand, onDestroy) flags these while the worker
   * thread runs them; savePlaylist also reuses loader for writing.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND requests handled
   * by the same instance also end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; setStatus also persists it, and broadcastError reports it.
   */
  private volatile PlaylistStatus status;
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audio567689_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio567689_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public static String getActionPrefix()
  {
    // Ends with a dot so suffixes such as action.LOAD append directly; setStatus and getStatus
    // drop that dot to name the preferences file.
    return "com.fentera.ringtonesmobilelegendnew.Audio567689.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here so every broadcast from onHandleIntent has a manager; these broadcasts stay
    // inside the app process.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During SAVING the loader field holds the saving loader, so it is not flagged cancelled and
    // the write can finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while another request is still being handled; super still queues it, and it reaches the
    // empty branch in onHandleIntent.
    if (intent != null && "com.fentera.ringtonesmobilelegendnew.Audio567689.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.fentera.ringtonesmobilelegendnew.Audio567689.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is absent; createLoadIntent passes 0, which accepts any
      // age.
      long maxAge = intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // An empty or missing name fails at once, without creating a loader.
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Checked after loading returns because a cancel from the main thread only marks the loader;
      // any of the three flags turns the result into CANCELLED_LOADING, even if a playlist was
      // read.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND or
      // ERROR_LOADING, so receivers can tell why nothing loaded.
      if (playlist == null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
      }
      return;
    }
    String playlistId;
    if ("com.fentera.ringtonesmobilelegendnew.Audio567689.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist that LOAD or setCurrentPlaylist left; without one it
      // fails before reading any extras.
      Playlist oldPlaylist = currentPlaylist;
      if (oldPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      playlistId = oldPlaylist.id;
      // Each resource id defaults to 0 when absent; the four arrays are passed to addTracks
      // together.
      int resFilesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
      int resTitlesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
      int resDescriptionsResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int resTrackTypesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // An empty filename turns saving off; a null one still reads the flag, and savePlaylist then
      // reports ERROR_SAVING.
      if ("".equals(filename))
        saveAfterExpanding = false;
      else
        saveAfterExpanding = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist newPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      }
      else if (oldPlaylist != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
          if (expander != null)
          {
            String[] resFiles = res.getStringArray(resFilesResId);
            String[] resTitles = res.getStringArray(resTitlesResId);
            String[] resDescriptions = res.getStringArray(resDescriptionsResId);
            String[] resTrackTypes = res.getStringArray(resTrackTypesResId);
            // The expander starts from the old id and name; these copies carry the other playlist
            // details into the rebuilt playlist.
            expander.author = oldPlaylist.author;
            expander.description = oldPlaylist.description;
            expander.category = oldPlaylist.category;
            expander.image = oldPlaylist.image;
            newPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
          }
        }
      }
      // A cancel that arrives during addTracks or build wins over any playlist that was built.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (newPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService hears of the new playlist before the broadcast, and currentPlaylist is
        // swapped before receivers get its id.
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = newPlaylist;
          broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        // Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and then to
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(newPlaylist, filename);
        return;
      }
      // Reached when resources or the expander are null, or when build returns null.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.fentera.ringtonesmobilelegendnew.Audio567689.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.fentera.ringtonesmobilelegendnew.Audio567689.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    Playlist.PlaylistLoader _loader = loader = new Playlist.PlaylistLoader();
    if (_loader != null)
      try
      {
        // Taken before load, so the age is measured from when the request started, not from when
        // the file was read.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: with the one-day default (86,400,000 ms) and a playlist saved two days ago,
          // age is 172,800,000, which is above maxAge, so the status becomes STALE and null is
          // returned. A timestamp later than now gives a negative age, which is also STALE.
          long age = now - loader.timestamp;
          // a non-positive maxAge accepts a saved playlist of any age
          if (maxAge <= 0L || (age >= 0L && age <= maxAge))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (!loader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException, its superclass, so a missing file is reported as NOT_FOUND
        // rather than as a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Wraps the playlist in a fresh loader held in the shared field, so onDestroy and CANCEL can
    // see it.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(broadcastIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus _status)
  {
    status = _status;
    // commit writes synchronously, so getStatus called from another component sees the new value
    // as soon as this returns.
    SharedPreferences sharedPref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
    if (sharedPref != null)
    {
      SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
      if (sharedPrefEd != null)
      {
        sharedPrefEd.putString("STATUS", _status.name());
        sharedPrefEd.commit();
      }
    }
  }

  /**
   * Reads the persisted status; before any setStatus it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
    if (sharedPref != null && sharedPref.contains("STATUS"))
      status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING also counts as loading.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio567689_PlaylistManager.class);
    intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 makes the load accept the saved playlist however old it is.
    intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the status set just before, which tells receivers which step failed; the filename
    // and id are added only when known.
    broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
