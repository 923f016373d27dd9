/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: loading a
 * playlist file, expanding the loaded playlist with tracks from string-array resources, and saving
 * a playlist to a file. Each step records a PlaylistStatus in shared preferences, where the static
 * readers can check it from any context, and reports its outcome as a local broadcast. The static
 * currentPlaylist links the steps: a successful load sets it, expand reads it and replaces it with
 * the expanded result, and save writes it out, so an expand request needs an earlier load. Cancel
 * requests are caught in onStartCommand on the main thread and flag the loader or expander held in
 * fields while the worker thread is still using them.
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

/**
 * Helper methods for loading, saving, and managing playlists.
 *
 * Broadcasts status updates after loading or saving.
 *
 */
public class Audio561219_PlaylistManager extends IntentService {

    // Intent types
	static final String ACTION_CANCEL = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.CANCEL";
	/**
	 * Each action string begins with the value returned by getActionPrefix(), so callers can match
	 * any action of this service by that prefix.
	 */
	private static final String ACTION_LOAD = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.action.SAVE";

    // Action details
    private static final String EXTRA_FILENAME = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a shorter prefix without the Audio561219 segment, so getActionPrefix() does
     * not match them.
     */
    private static final String EXTRA_FILES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, a load request uses DateUtils.DAY_IN_MILLIS, while
     * createLoadIntent passes 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";
    
    // Preference name for storing status
    private static final String STATUS_PREFS_NAME = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager";
    /**
     * Key under which setStatus writes the enum name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";
    
    // Broadcast types
    private static final String BROADCAST_SUCCESS = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static, so the playlist outlives this service instance, which an IntentService stops once
     * its queue is empty, and is still there for a later expand or save request.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here. It is an instance field, so a newly created service starts
     * uncancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Required, no-arg constructor.
     */
    public Audio561219_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio561219_PlaylistManager");
    }
    
    /**
     * Set the current playlist.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
     * Get the current playlist.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get a unique prefix that starts each PlaylistManager intent action.
	 */
	public static String getActionPrefix() {
		return "com.fentera.ringtonesmobilelegendnew.Audio561219.PlaylistManager.";
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not in a field initializer, because the service's Context is not ready
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel a loader that is still loading or saving, unless the playlist is being saved
    	if (this.status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		// Sets the loader state directly. A SAVING status is skipped so that a save in
    		// progress is allowed to finish writing.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isFinished())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a load
		// or expansion that is running. The cancel intent is still passed to super, and when it
		// reaches onHandleIntent it matches no branch.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Handles load, expand and save requests one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// Without an intent there is no action to dispatch.
    	if (intent == null) {
    		return;
    	}
    	
    	// Extract action from intent
    	final String action = intent.getAction();
   			
		// Load playlist 
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
	    	// A null or empty filename stops the load before any loader is created. A null
	    	// filename also leaves the filename extra out of the error broadcast.
	    	if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;		
	    	}
			
			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null in every case except FRESH.
			playlist = loadPlaylist(filename, maxAge);
			
			// Cancelled while loading
			if (cancelled || (loader != null && loader.isCancelled())
					||  (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;					
			}

			// Found playlist, notify clients
			if (playlist != null) {
				
				// currentPlaylist is replaced only on success, so a failed load keeps the previous
				// playlist available for expand and save.
				if (playlist != null) {
					final Intent statusIntent = new Intent();
		    		statusIntent.setAction(BROADCAST_SUCCESS);
		    		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = playlist;
		    		statusIntent.putExtra(EXTRA_FILENAME, filename);
		    		statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(statusIntent);
		    	}
				return;				
			}
			
			// Did not find playlist, so inform clients
			final Intent statusIntent = new Intent();
    		statusIntent.setAction(BROADCAST_NOT_LOADED);
    		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		statusIntent.putExtra(EXTRA_STATUS, status.name());
    		statusIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(statusIntent);
			return;
		}

		// Expand playlist 
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get current playlist
			String playlistId = null;
			// Read once into a local variable, so a setCurrentPlaylist call from elsewhere cannot
			// change which playlist this expansion uses.
			final Playlist loadedPlaylist = currentPlaylist; 
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = loadedPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs a non-empty filename and the extra set to true. A null
			// filename still passes the first test, and savePlaylist then rejects it with
			// ERROR_SAVING and an error broadcast.
			boolean saveAfterExpanding = ("".equals(filename) == false) ; 
			saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;

			// Cancelled before expanding
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, loadedPlaylist.id);
				return;

			// Expand playlist
			} else if (loadedPlaylist != null){
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field rather than a local, so a cancel intent or onDestroy can
					// call cancel() while addTracks is running.
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist inherits these metadata fields from the loaded
						// one, since the constructor receives only the id and name.
						expander.description = loadedPlaylist.description;
						expander.author = loadedPlaylist.author;
						expander.category = loadedPlaylist.category;
						expander.image = loadedPlaylist.image;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Expansion was cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Expanded playlist, notify listener
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Notify service  
				AudioService.onPlaylistExpanded(playlist);
				
				// Notify clients
				if (playlist != null) {
					final Intent statusIntent = new Intent();
		    		statusIntent.setAction(BROADCAST_EXPANDED);
		    		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = playlist;
		    		statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(statusIntent);
		    	}
		    	
				// Save the expanded playlist for next time
				if (saveAfterExpanding) {
					// savePlaylist overwrites the status with SAVING and then SAVED or
					// ERROR_SAVING, so the status left in preferences reflects the save, not
					// EXPANDED.
					savePlaylist(playlist, filename);
				}
				return;
			}

			// Could not expand, so report the error
			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, playlistId);
    		return;		
		}

		// Save playlist 
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current. If none is loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist; 
			savePlaylist(playlist, filename);
		}
    }

    /**
     * Load playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		// Load from file
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load() runs, so the file's age is measured against the time the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Cancelled or failed, skip building
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				// A playlist older than maxAge is stale (no limit when maxAge <= 0)
				} else {
					// For example, with maxAge at 86,400,000 ms (one day) and a timestamp 30 hours
					// old, loadAge is 108,000,000, which is more than maxAge, so the playlist is
					// STALE. A timestamp later than now gives a negative loadAge and counts as
					// stale too.
					long loadAge = now - loader.timestamp;
					if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
		            } else {
		            	// Only a fresh playlist is passed to AudioService. Every other path leaves
		            	// the caller to read the reason from the status.
		            	playlist = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
		            }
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
     * Save a playlist and notify listeners.
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {

		    // Save tracks to local device storage
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left over from loading. Because the status is SAVING, onDestroy
			// will not cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent statusIntent = new Intent();
		    	statusIntent.setAction(BROADCAST_SAVED);
		    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	statusIntent.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(statusIntent);
		    	
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for rejected arguments and after a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set playlist status, and write it to shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// Remember the current status
		this.status = status;
		
		// Apply settings
		SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, 0);
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, which is acceptable on
		// the worker thread and means readStatus sees the new value as soon as this returns.
		if (settings != null) {
			
			// Save
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read the current playlist state, so we know whether we need to load or expand.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Use constant as default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Apply settings
		SharedPreferences settings = context.getSharedPreferences(Audio561219_PlaylistManager.STATUS_PREFS_NAME, 0);
		// Without a stored value the result is UNKNOWN. Stored values come from status.name() in
		// setStatus, so valueOf can map them back to the enum.
		if (settings != null && settings.contains(STATUS)) {
			// Read
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Check whether a playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than a service instance, so any component
		// can call them, even when the service is not running.
		PlaylistStatus status = readStatus(context);	
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether a playlist is currently loading or expanding, which implies
	 * it's running in this or another activity or service. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether a playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Create intent to load a precompiled playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio561219_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// The value 0 makes loadPlaylist skip the age check, so a file of any age loads as FRESH.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		return loadIntent;
	}

    /**
     * Broadcast an error with the current status
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent statusIntent = new Intent();
    	statusIntent.setAction(BROADCAST_ERROR);
    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status names which step failed, for example ERROR_LOADING or CANCELLED_EXPANDING, so
    	// one broadcast type serves all failures.
    	statusIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		statusIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(statusIntent);
    }
}
