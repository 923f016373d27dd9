/*
 * An IntentService that loads a cached playlist from a file, expands it into tracks taken from
 * string-array resources, and saves it back, reporting each outcome to the app through local
 * broadcasts. Intents are handled one at a time on the service's worker thread in onHandleIntent,
 * while cancel intents are caught earlier in onStartCommand and flag whichever loader or expander
 * is in use. The playlist passed from load to expand to save lives in a static field, so a load or
 * an external setCurrentPlaylist call must come before expand or save. Each step records its
 * progress in SharedPreferences, which the static status helpers read from other components.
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

public class Audio554716_PlaylistManager extends IntentService
{
	/**
	 * Shared by all action and broadcast names, so receivers can match them on this prefix.
	 */
	private static final String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Every broadcast is sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process see it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The PlaylistLoader or PlaylistExpander that this PlaylistManager is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true when a cancel request arrives.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared between service instances and the UI and lasts as long as the
	 * process. It is written after a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Used to send broadcasts back to the UI or intent clients.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 *  Keep track here and in preferences of what's going on.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Names the SharedPreferences file in which setStatus writes the status under the STATUS key.
	 */
	private static final String KEY_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio554716.PlaylistManager";	
	private static final String STATUS = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.";
	
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public static final String MAX_AGE_MILLISECONDS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public Audio554716_PlaylistManager()
	{
		super("Audio554716_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled; every broadcast path depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Tell the loader/expander to end, but leave the loader alone while saving.
		if(status != PlaylistStatus.SAVING)
		{
			// Only a loader that is still pending or running is flagged; a finished loader keeps
			// its state.
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Cancel requests are handled here right away instead of being queued for onHandleIntent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{		
				// This flag is never set back to false, so any later load or expand handled by
				// this service instance reports as cancelled.
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service runs onDestroy, which cancels whatever is still pending or
				// running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) 
    {
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);				
				// With no extra, the cache may be up to one day old; loadPlaylist treats 0 as no
				// age limit.
				final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA, DateUtils.DAY_IN_MILLIS);
				
				String unexpandedPlaylistId = null;
				
				Playlist unexpandedPlaylist = null;
				
				// A null or empty filename fails right away with ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename))
				{
					unexpandedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, unexpandedPlaylistId);
					return;
				}
				
				// Checked after the load returns, because a cancel can arrive while the load runs
				// on the worker thread.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, unexpandedPlaylistId);
					return;
				}
				else if(unexpandedPlaylist == null)
				{
	    			// Reached when loadPlaylist ended as STALE, NOT_FOUND or ERROR_LOADING; the
	    			// status extra tells receivers which.
	    			final Intent broadcastIntent = new Intent();
	    			
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);	    
	    			
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			broadcastIntent.putExtra(STATUS_EXTRA, status.name());
	    			broadcastIntent.putExtra(FILENAME_EXTRA, filename);

	    			
	    			broadcaster.sendBroadcast(broadcastIntent);
					
					return;
				}
				else if(unexpandedPlaylist != null)
				{
	    			final Intent broadcastIntent = new Intent();
	    			
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);	    
	    			
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			// Save the playlist in a static variable in the service so that the UI can access it.
	    			setCurrentPlaylist(unexpandedPlaylist);
	    			
	    			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
	    			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, unexpandedPlaylist.id);

	    			broadcaster.sendBroadcast(broadcastIntent);
	    			
	    			return;
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist the last load or setCurrentPlaylist stored.
				final Playlist unexpandedPlaylist = Audio554716_PlaylistManager.getCurrentPlaylist();
				
				String unexpandedPlaylistId = null;
				
				Playlist expandedPlaylist = null;
				
				if(unexpandedPlaylist != null)
				{
					unexpandedPlaylistId = unexpandedPlaylist.id;
					
					// Callers must supply all four resource ids; a missing extra reads as 0, which
					// getStringArray cannot resolve.
					final int playlistItemFileNamesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int playlistItemTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int playlistItemDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int playlistItemTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);

					// Only an empty string turns saving off here; a null filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if(unexpandedPlaylist != null)
					{
						final Resources resources = getResources();
						
						if(resources != null)
						{
							// Stored in the field before the long work starts, so onStartCommand
							// and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

							if(expander != null)
							{
								final String[] fileNames = resources.getStringArray(playlistItemFileNamesResId);
								final String[] titles = resources.getStringArray(playlistItemTitlesResId);
								final String[] shoutcasts = resources.getStringArray(playlistItemDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(playlistItemTrackTypesResId);
								
								// Carries over the repeat and shuffle modes and the playlist's details.
								expander.description = unexpandedPlaylist.description;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.author = unexpandedPlaylist.author;
								
								expandedPlaylist = expander.addTracks(fileNames, titles, shoutcasts, trackTypes).build();
							}
						}
					}	
					
					// Tested before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is set before AudioService receives the playlist. When
						// saveAfterExpanding is true, the status then moves on to SAVING and ends
						// as SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// The service is given the expanded playlist here.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
			    		if(expandedPlaylist != null)
			    		{
			    			final Intent broadcastIntent = new Intent();
			    			
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);	    
			    			
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			
			    			// Save the playlist in a static variable in the service so that the UI can access it.
			    			setCurrentPlaylist(expandedPlaylist);

			    			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

			    			broadcaster.sendBroadcast(broadcastIntent);
			    		}
			    		
			    		if(saveAfterExpanding)
			    		{
			    			savePlaylist(expandedPlaylist, filename);
			    		}
						
						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves the shared playlist; if none has been stored yet, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(Audio554716_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
            	
                return;
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// Cancel requests are handled in onStartCommand.
            }
		}
	}
    
	/**
	 * Returns the playlist only when it loaded and is fresh, and otherwise returns null with the
	 * reason left in the status. The loader is kept in the field so that a cancel can reach it
	 * during load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// The time is taken before the load, so a slow load does not make the cache look
				// older.
				final long unixTimeLoad = System.currentTimeMillis();

				// load is expected to set timestamp to when the cached playlist was written,
				// which the age check below uses.
				loader.load(this, filename);

				// A cancelled load changes no status here, and LOADING remains for onHandleIntent
				// to replace with CANCELLED_LOADING.
				if(!loader.isCancelled() && loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Fresh = not too old
					// Stale = too old
					long cacheAge = unixTimeLoad - loader.timestamp;

					// Example: with the default one-day limit of 86,400,000 ms and a cache written
					// 172,800,000 ms earlier, cacheAge exceeds the limit and the result is STALE
					// with a null playlist. A negative age means the timestamp is later than now,
					// and it also counts as stale. A limit of 0 skips the check.
					if(maxAgeMilliseconds > 0L && (cacheAge < 0L || cacheAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh cache is turned into a Playlist and handed to AudioService.
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}		                    
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass; a missing file gets its own
				// NOT_FOUND status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts BROADCAST_PLAYLIST_SAVED on success.
	 * It is shared by the save action and by save-after-expand.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader from an earlier load, and onDestroy leaves this one running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);	    

				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(FILENAME_EXTRA, filename);

				broadcaster.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached when the playlist is null, when the filename is null or empty, or when the save
		// throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
			
	/**
	 * The volatile field serves this instance, and the preference lets other components read the
	 * status through getStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
		
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null)
			{
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a reader that acts on the following broadcast
				// sees the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
				
		if(settings != null)
    	{         	 
        	if(settings.contains(STATUS))
        	{        		
        		// Values stored here come only from setStatus, which always writes an enum name,
        		// so valueOf can map them back.
        		status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
    	}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Either state means work on the shared playlist is under way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds a load intent aimed at this service; the caller still has to start it.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(Audio554716_PlaylistManager.ACTION_LOAD, 
                null, context, Audio554716_PlaylistManager.class);

		intent.putExtra(Audio554716_PlaylistManager.FILENAME_EXTRA, filename);
		// 0 turns off the age check in loadPlaylist, so a cached file of any age is accepted.
		intent.putExtra(Audio554716_PlaylistManager.MAX_AGE_MILLISECONDS_EXTRA, 0L); // no age limit
		
		return intent;
	}
		
	/**
	 * Sends one error broadcast for every failure and cancel path, and adds the filename and id
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);	    
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The current status name tells receivers which failure or cancel happened.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());

		if(filename != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);	
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Lets other classes match the action and broadcast names by this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
