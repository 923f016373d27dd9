/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, with the intent
 * action choosing the branch in onHandleIntent. A load reads a file and accepts it only if its
 * timestamp is within a maximum age. An expand builds a new playlist from the current one plus
 * tracks taken from string-array resources, and can save it afterwards. A save writes the current
 * playlist to a file. The resulting playlist is kept in a static field shared across service
 * instances, and each outcome is sent as a local broadcast. Every status change is also written to
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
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

public class Audio567738_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance. It is set after a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	// static methods
	public static String getActionPrefix() { return ACTION_PREFIX; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// constructor
	public Audio567738_PlaylistManager()
	{
		super("Audio567738_PlaylistManager");
	}
	
	// lifecycle methods
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so it must be set before any intent is handled;
		// onCreate runs before onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the loader built in savePlaylist, so it is left
		// alone here. The expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// A cancel is caught here on the main thread because onHandleIntent runs queued
			// intents one at a time, so it would only see this intent after the running job had
			// finished. The intent still goes to super, and its queued copy does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	// other methods
	@Override
	protected void onHandleIntent(Intent intent)
	{    	
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOAD
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to one day. createLoadIntent
				// passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// This check runs after loading, so a playlist loaded before the cancel landed is
				// thrown away and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// broadcast load complete
				if (playlist != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is updated before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status shows why no playlist was returned: STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = currentPlaylist.id;
				
				// All four resource ids must be supplied. The default of 0 is not a valid resource
				// id for getStringArray.
				int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here. A null filename still passes this test,
				// but savePlaylist rejects it with ERROR_SAVING.
				boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (currentPlaylist != null)
				{
					// expand playlist
					Resources resources = getResources();
					if (resources != null){
						// The expander starts with the current playlist's id and name, and the
						// lines below copy over its other metadata.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (expander != null)
						{
							String[] fileNames = resources.getStringArray(fileNamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// set properties
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.image = currentPlaylist.image;

							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel from onStartCommand can arrive while addTracks or build is running, so
				// this is checked after the build.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Passes the newly built playlist.
					AudioService.onPlaylistExpanded(playlist);

					// broadcast expand complete
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// save playlist if requested
					if (savePlaylist)
					{
						// Saving moves the status from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet this is null, and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel -- handled in the onStartCommand method
			}
		}
	}
	
	// Loads the playlist from a local file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// load local playlist file
			try
			{
				// The time is taken before the load, so the file's age is measured from the start
				// of loading.
				long expiredMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// check for interruption
				if (loader.isCancelled() || loader.hasFailed())
				{
					// playlist manager interrupted while loading so do nothing; a failed load is an error
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// check file age
					expiredMillisecs = expiredMillisecs - loader.timestamp;
					// A max age of 0 or less skips the check. Otherwise, with one day (86,400,000
					// ms) and a file stamped 25 hours ago, the age is 90,000,000 ms, which is over
					// the limit, so the status is STALE and null is returned. A negative age means
					// a timestamp in the future, which also counts as stale.
					if (maxAgeMillisecs > 0 && (expiredMillisecs < 0 || expiredMillisecs > maxAgeMillisecs))
					{
						// mark the Playlist as stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// mark the Playlist as fresh
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}	
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	// Save the playlist to a local file
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader left from an earlier load. Because the status is already
		// SAVING, onDestroy will not mark it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null){
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast save complete
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			// This return skips the error report below, which is reached only when save throws an
			// IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// persist status so it can be read with getStatus
		final SharedPreferences prefs = getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status is read from preferences, not from the instance field, so it still shows the last
	 * recorded status after the service has stopped. It is UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = defaultStatus;
		final SharedPreferences prefs = context.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio567738.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf needs the stored string to be a constant name; setStatus stores it with
			// name().
			result = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", defaultStatus.name()));
		}
		
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Both this and isSavingOrExpanding test a single snapshot of the persisted status.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio567738_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the age check, so any file that loads without error counts as
    	// FRESH.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers the cause of the error. Each caller sets the status
		// just before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
