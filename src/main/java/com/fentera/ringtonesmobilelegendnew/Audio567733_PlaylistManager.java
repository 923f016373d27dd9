/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader, rejects it when it is older than an allowed age, and publishes it as
 * the process-wide current playlist. An expand rebuilds that current playlist with tracks taken
 * from four string-array resources and can save it afterwards; a save writes the current playlist
 * to a named file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can query progress through the static helpers. A cancel request
 * sets flags that the worker checks after each long step.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567733_PlaylistManager extends IntentService 
{
	
	/**
	 * Static, so it outlives each service instance and other components in the same process can
	 * read it. It is set after a successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Besides naming actions, this prefix without its final character names the shared preferences
	 * file where setStatus stores the status and getStatus reads it.
	 */
	private static final String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.";
	
	// Prefix of the intent extras
	private static final String EXTRA_PREFIX = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.";
	
	// Actions we're listening or broadcasting for
	private static final String ACTION_LOAD = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.fentera.ringtonesmobilelegendnew.Audio567733.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes these tasks in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loaderTask = null;
	private volatile Playlist.PlaylistExpander expanderTask = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled = false;
	
	/**
	 * Obtained in onCreate. Every broadcast goes through it, so only receivers registered in this
	 * app's process get them.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio567733_PlaylistManager() {
		super("Audio567733_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is not marked cancelled
		// and the save can finish. A running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel the loader unless it is saving
			if (loaderTask != null && (loaderTask.isPending() || loaderTask.isRunning()))
			{
				loaderTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expanderTask != null && (expanderTask.isPending() || expanderTask.isRunning()))
		{
			expanderTask.cancel();
		}
        super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while IntentService queues intents for one
		// worker. Handling cancel here reaches the task that is running now instead of waiting
		// behind it in the queue. The intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				
				if (loaderTask != null)
				{
					loaderTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expanderTask != null)
				{
					expanderTask.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Resources resources = null;
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Just load the new playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Without this extra, a playlist older than one day is treated as stale.
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Stop here if the loading was cancelled
					if (cancelled || (loaderTask != null && loaderTask.isCancelled()) || (expanderTask != null && expanderTask.isCancelled())) 
					{
						// The error broadcast carries CANCELLED_LOADING as its status, so
						// receivers can tell a cancel from a failure.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    Audio567733_PlaylistManager.setCurrentPlaylist(playlist);
						    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
						    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",playlist.id);
	
						    broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
					    // The status extra tells receivers why nothing was loaded, for example
					    // STALE when the stored copy was too old or NOT_FOUND when the file is
					    // missing.
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",status.name()); // Client can check PlaylistStatus
					    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);

					    broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = getCurrentPlaylist();
				String id = null;
				boolean success = true;
				if (expandedPlaylist != null)
				{
					id = expandedPlaylist.id;
					// A missing resource id defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve. Callers must
					// therefore pass all four ids.
					int filesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID",0);
					int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID",0);
					int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null file name passes the empty-string check, so saving then depends only
					// on the boolean extra, and savePlaylist rejects the null name with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					}
					
					if (success && expandedPlaylist != null && (resources = this.getResources()) != null) 
					{
						// The expander starts from the current playlist's id and name. The
						// assignments below copy the rest of its metadata, then the resource
						// tracks are added and build() returns the expanded playlist.
						expanderTask = new Playlist.PlaylistExpander(expandedPlaylist.id,expandedPlaylist.name);
						if (expanderTask == null)
						{
							success = false;
						}
						else
						{
							String[] files  = resources.getStringArray(filesResID);
							String[] titles  = resources.getStringArray(titlesResID);
							String[] descriptions  = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);

							// Expand playlist				
							expanderTask.description = expandedPlaylist.description;
							expanderTask.author = expandedPlaylist.author;
							expanderTask.category = expandedPlaylist.category;
							expanderTask.image = expandedPlaylist.image;
							
							playlist = expanderTask.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
					
					// Stop here if the expanding was cancelled
					if (this.expanderTask != null && this.expanderTask.isCancelled()) 
					{
						// A cancel from onStartCommand can arrive during addTracks or build, so
						// the expander is checked again once building returns.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the expanded playlist, which also becomes the stored
						// current playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    Audio567733_PlaylistManager.setCurrentPlaylist(playlist);
						    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",playlist.id);
	
						    broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save after expanding
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so receivers hear of the
							// expansion before the save outcome is broadcast.
							savePlaylist(playlist,filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else // No playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}				
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is at this moment. If none is set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the loader was neither cancelled nor failed and the data is
	 * fresh enough. Every other path returns null and records the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Now create a new Playlist loaderTask
		loaderTask = new Playlist.PlaylistLoader();
		if (loaderTask == null)
			return null;

		try 
		{
			long loadStartMillisecs = System.currentTimeMillis();
			loaderTask.load(this, filename);
			if (!(loaderTask.isCancelled())  // Canceled
				&& !(loaderTask.hasFailed())) // LoaderState.FAILED
			{
				
				// The age is the load start time minus the loader's timestamp. Example: start
				// 10,000 ms and timestamp 4,000 ms give an age of 6,000 ms; with a limit of 5,000
				// ms the result is STALE and null, while a limit of 0 accepts it. A negative age
				// counts as stale unless the limit is 0 or less.
				long ageMillisecs = loadStartMillisecs - loaderTask.timestamp;
				if (maxAgeMillisecs <= 0 || (ageMillisecs >=0 && ageMillisecs <= maxAgeMillisecs))
				{
					playlist = loaderTask.getPlaylist(this);				
					setStatus(PlaylistStatus.FRESH);
					// AudioService.onPlaylistLoaded receives the playlist here, before
					// onHandleIntent stores it as current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loaderTask.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		catch (FileNotFoundException ex) 
		{
			// A missing file gets its own NOT_FOUND status, apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException ex1)
		{
			ex1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Every path ends in a broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING when
	 * the playlist or file name is missing or writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Now create a new Playlist loader from the current playlist to save it
			loaderTask = new Playlist.PlaylistLoader(playlist);
			if (loaderTask == null)
				return;

			try 
			{
				loaderTask.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);

			    broadcaster.sendBroadcast(broadcastIntent);
				return;
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes the preferences before it returns, so a getStatus call made after this
	 * returns reads the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Save status to preferences
		SharedPreferences defaultPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),Context.MODE_PRIVATE);
		if (defaultPrefs != null)
        {
			SharedPreferences.Editor editor = defaultPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
        }		
	}

	/**
	 * Reads the stored status instead of a live field, so any component with a context can use it
	 * even when the service is not running. With nothing stored it returns UNKNOWN. valueOf
	 * accepts the stored string because setStatus only stores name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get status from preferences
		SharedPreferences defaultPrefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),Context.MODE_PRIVATE);
		if (defaultPrefs != null && defaultPrefs.contains("STATUS"))
        {
			status = PlaylistStatus.valueOf(defaultPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }

		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}	

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	

	/**
	 * Builds an explicit intent for this service. The max-age extra of 0 makes loadPlaylist accept
	 * the stored playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Now load the playlist
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio567733_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Always includes the current status name. The file name and playlist id are added only when
	 * they are non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",status.name()); // Client can check PlaylistStatus
	    if (filename != null)
	    {
	    	broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
	    }
	    if (playlistID != null)
	    {
	    	broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",playlistID);
	    }

	    broadcaster.sendBroadcast(broadcastIntent);
	}
}
