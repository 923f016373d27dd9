/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a status name kept in private shared
 * preferences. A load reads a stored playlist through a PlaylistLoader, rejects it when it is too
 * old, and publishes it as the static current playlist. An expand takes that current playlist,
 * adds tracks from four string-array resources through a PlaylistExpander, replaces the current
 * playlist with the result and can then save it. Cancel requests are caught in onStartCommand on
 * the main thread, so they can flag the job already running. The static status helpers let other
 * components check progress without binding to the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio567741_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast is sent through it, so receivers must register with the
	 * same local manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcastError copies it
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance; load, expand and save all read or replace
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by a cancel request and read on the worker thread; it is only
	 * ever set to true, and a new instance starts with false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the latest load or save, so cancel and onDestroy can reach it while it
	 * runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio567741_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
			super.onCreate();
			broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone so a save can finish; otherwise a
		// pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null  && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // Cancel has to be handled here, because onHandleIntent would only see it after the
	        // current job ends; the intent is still queued below and does nothing there.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (loader != null)
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null)
	    		{
	    			expander.cancel();
	    		}
	            // Stopping the service triggers onDestroy, which cancels anything the lines above
	            // missed.
	            stopSelf();
	        }
	    }

	    return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio567741_PlaylistManager() {
		super("Audio567741_PlaylistManager");
	}
	
	// Actions this IntentService can perform
	private static final String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio567741.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String EXTRA_FILENAME = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Defaults to one day when the extra is absent; createLoadIntent sends 0, which
	            // turns the age check off.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            // A missing or empty filename ends in ERROR_LOADING without touching the loader.
	            if ((filename != null) && (!"".equals(filename)))
	            {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
	            	// A cancel can arrive through the flag, the loader or the expander, so all
	            	// three are checked after loading returns.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
	            	{
	            		// The playlist is null after a stale, not-found or failed load; the
	            		// NOT_LOADED broadcast carries the status so receivers can tell these
	            		// apart.
	            		if ((playlist != null) && (playlist != null))
	            		{
	            			Intent broadcastIntent =  new Intent();
	            			broadcastIntent.setAction(Audio567741_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The current playlist is replaced only on a successful, fresh load.
	            			currentPlaylist = playlist;
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            		else
	            		{
	            			Intent broadcastIntent =  new Intent();
	            			broadcastIntent.setAction(Audio567741_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	}
	            }
	            else
	            {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
        		}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);	        	
	            final Playlist playlist = currentPlaylist;	// must grab playlist entry at start of this if block, before any asynchronous event can modify 'currentPlaylist'
	            if (null == playlist)
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
	            }
	            String playlistId = null;
	            Playlist expandedPlaylist = null;
	            // Resource ids default to 0 when their extras are missing.
	            int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
	            String filename = "";
	            boolean saveAfterExpanding = false;
	            if (null != playlist)
	            {
	            	playlistId = playlist.id;
	            	filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off; a null filename keeps the extra's flag,
	                // and savePlaylist then rejects it with ERROR_SAVING.
	                saveAfterExpanding =("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            }
	            // Covers a cancel that arrived before expansion started.
	            if (cancelled)
	            {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
	            }
	            else if (null != playlist)
	            {
	            	Resources resources = getResources();
	            	if (null != resources)
	            	{
	            		// Stored in the field before tracks are added, so a cancel from
	            		// onStartCommand or onDestroy can reach it during addTracks.
	            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	            		if (null != expander)
	            		{
		                	// Each id must name a string-array resource; Resources.getStringArray
		                	// throws NotFoundException otherwise.
		                	String[] files = resources.getStringArray(filesId);
		                	String[] titles = resources.getStringArray(titlesId);
			            	String[] descriptions = resources.getStringArray(descriptionsId);
			            	String[] trackTypes = resources.getStringArray(trackTypesId);
		                	expander.author = playlist.author;
		                	expander.category = playlist.category;
		        			expander.description = playlist.description;
		        			expander.image = playlist.image;
		        			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();	        			
	            		}
	            	}
	            }
	            // Cancellation is checked first, because addTracks can return after being
	            // cancelled mid-way.
	            if ((expander != null) && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
            	}
	            else if (expandedPlaylist != null)
	            {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is notified with the expanded playlist.
	            	// Listeners get the expanded one through the broadcast's id.
	            	AudioService.onPlaylistExpanded(expandedPlaylist);
	            	if ((expandedPlaylist != null))
		            {
		    			Intent broadcastIntent =  new Intent();
		    			broadcastIntent.setAction(Audio567741_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Replacing the current playlist means a later SAVE action writes the
		    			// expanded version.
		    			currentPlaylist = expandedPlaylist;
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
	            	if (saveAfterExpanding)
	            	{
	            		// The save runs on this same worker thread, before the next queued intent
	            		// is handled.
	            		savePlaylist(expandedPlaylist, filename);
	            	}
	            }
	            else
	            {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
	            }
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist is current when this intent is handled, which may be an
	        	// expanded one.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	            // Handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Returns a playlist only when it is fresh. Status ends as FRESH, STALE, ERROR_LOADING or
	 * NOT_FOUND, or stays LOADING if the loader was cancelled. The new loader goes into the field
	 * so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try {		
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long timestamp = loader.timestamp;
					long age = currentTime - timestamp;
					// With maxAge of one day (86,400,000 ms) and a timestamp two days old, age is
					// 172,800,000, so the playlist is STALE. A timestamp in the future gives a
					// negative age and is also STALE. A maxAge of 0 or less skips the check.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the loader field. Success sets SAVED and
	 * sends a SAVED broadcast; every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// With status SAVING and the field holding this loader, onDestroy will not cancel the
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;	 // should never happen (so just drop out of this method since we can't save anything!)
			}
			try {				
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
    			Intent broadcastIntent =  new Intent();
    			broadcastIntent.setAction(Audio567741_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// no playlist, no filename or the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so readStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio567741.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Takes a ContextWrapper so any activity
	 * or service can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio567741.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			if (settings.contains("STATUS"))
			{
				String defaultStatus = PlaylistStatus.UNKNOWN.name();
				status = PlaylistStatus.valueOf(settings.getString("STATUS", defaultStatus));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a load or an expand is in progress, going by the last persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates an intent that makes this service perform action LOAD for the
	 * given file, without a maximum age for the stored playlist.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept the
		// stored playlist however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio567741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;
	}
	
	private static final String BROADCAST_PREFIX = "broadcast.";
	/**
	 * Each broadcast action is the action prefix, then "broadcast.", then a name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";
	private static final String	EXTRA_STATUS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_PLAYLIST_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Always includes the current status name; filename and id are added only when non-null. For
	 * example, a cancel during expand sends CANCELLED_EXPANDING with the playlist id and no
	 * filename.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcastIntent =  new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
