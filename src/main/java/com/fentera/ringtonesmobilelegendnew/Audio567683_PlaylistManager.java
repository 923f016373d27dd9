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

/*******************************************************************************
 * Background playlist loading, expanding and saving service.
 * 
 * <p>
 * This is an {@link android.app.IntentService}, which is a service that handles
 * asynchronous requests (expressed as {@link android.content.Intent Intents})
 * on demand. Clients (Activities or other components) send request Intents
 * using {@link android.content.Context#startService(Intent)}. The service
 * starts, handles the Intent inside {@link #onHandleIntent(Intent)}, and stops
 * itself as appropriate. All requests are handled on a single worker thread --
 * they may take as long as necessary (and will not block the application's main
 * loop), but only one request will be processed at a time.
 * 
 * <p>
 * The service broadcasts local actions back upon fulfillment of requests;
 * either {@link #PLAYLIST_LOADED}, {@link #PLAYLIST_NOT_LOADED},
 * {@link #PLAYLIST_SAVED}, {@link #PLAYLIST_EXPANDED}, or {@link #MESSAGE}
 * when something went wrong.
 */
public class Audio567683_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast action for when the playlist has been loaded from the local
	 * cache.
	 * 
	 * <p>This is only broadcast when a playlist is actually loaded.
	 *
	 * @see Playlist
	 */
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action for when the playlist has not been loaded from the local
     * cache (there may not be one, or it may be stale). 
     * 
     * <p>Contains the intent extras {@link #EXTRA_STATUS} and
     * {@link #EXTRA_FILENAME}, the filename that the caller passed to this
     * service.
	 *
	 * @see Playlist
	 */
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action for when the playlist has been saved to the local cache.
	 * 
	 * <p>Contains an intent extra {@link #EXTRA_FILENAME} indicating the
	 * filename that the caller passed to this service.
	 *
	 * @see Playlist
	 */
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action for when the playlist properties are finished expanding.
	 * 
	 * <p>Contains an intent extra {@link #EXTRA_PLAYLIST_ID}.
	 * 
	 * @see Playlist
	 */
	public static final String PLAYLIST_EXPANDED = getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action for when the playlist loading, expanding or saving
	 * process encounters an error.
	 * 
	 * <p>Contains the intent extras:
	 * {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} or {@link #EXTRA_PLAYLIST_ID}
	 *
	 * @see Playlist
	 */
	public static final String MESSAGE = getActionPrefix () + "broadcast.ERROR";
    
    /**
     * The current playlist being loaded, expanded, or saved.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The current status of the loading or expanding playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The channel through which we broadcast our successful loads and error messages. 
     */
    private LocalBroadcastManager broadcaster;
     
    /**
     * The task that loads or saves the playlist in the local cache, so we can cancel it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
     
    /**
     * The task that expands the playlist in groups, so we can cancel it.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    
    /***
     * Flag to set if we cancel the service's work.
     */
    private volatile boolean cancelled;
    
	/**
	 * Creates the service with the name of its worker thread.
	 * 
     * @see IntentService#IntentService(String)
	 */
	public Audio567683_PlaylistManager() {
		super("Audio567683_PlaylistManager");
	}
	
    /**
     * Sets the the playlist to be used by this service.
     * 
     * @param playlist the playlist to store
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Retrieves the playlist currently being used by this service.
     * 
     * @return the playlist to retrieve
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist; 
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// We can cancel if the task has been created
    	if (status != PlaylistStatus.SAVING) {
    		if (this.loadTask != null) {
    			if (this.loadTask.isPending() || this.loadTask.isRunning()) {
    				this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
 		if (this.expandTask != null) {
			if (this.expandTask.isPending() || this.expandTask.isRunning()) {
				this.expandTask.cancel();
			}
 		}
		super.onDestroy();
	}

	@Override 
	public int onStartCommand (Intent intent, int flags, int startId) {
		// We can get commands while the service is running, like cancel
		if (intent != null) {
			if (CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				// We can cancel if the task has been created
				if (this.loadTask != null) {
					this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// Stopping here ends the service after the current request; the cancel intent
				// itself still reaches onHandleIntent, which ignores it because no branch matches
				// CANCEL.
				stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// This intent is sent by an activity, and we load the cached
			// playlist if possible, run by the handler method, so it runs
			// in its own thread.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);				
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {	
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that loaded just as
					// a cancel arrived is dropped and reported as an error rather than as loaded.
					if (this.cancelled
							|| (this.loadTask != null 
							        && this.loadTask.isCancelled())
							|| (this.expandTask != null
                                    && this.expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast an intent with the playlist filename and
							// pass it back to an activity that asked to update
							final Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Save to the global variable, return the playlist ID
							setCurrentPlaylist(playlist);
							playlistLoaded.putExtra(
									EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}
					} else { // no playlist and didn't get cancelled
						final Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(
								EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(
								EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}


			// This intent is sent by an activity, and we expand the 
			// playlist into field groups, notifying when done
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist for the current episode
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String filename = null;
					boolean doSave = false;
					// Kept so error broadcasts can name the playlist even after the current
					// playlist is replaced.
					String originalPlaylistId = currentPlaylist.id;
					// Get the arrays to put into each set of field groups
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);		
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);	
					// Save it if the filename isn't empty and we've been told to
					filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this test and may set doSave, but savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					doSave = !"".equals(filename)
							? intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false)
							: false;
					final Playlist expandedPlaylist;
					// Only a cancel that arrived before expansion starts is caught here; one that
					// arrives during expansion is caught below through expandTask.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// Actually expand the playlist
						expandedPlaylist = 
								expand(currentPlaylist, 
										filesResId, 
										titlesResId, 
										descriptionsResId, 
										trackTypesResId);
					}
					if (this.expandTask != null 
							&& this.expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast an intent with the playlist properties and
							// pass it back to an activity that asked to update
							final Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							// Save to the global variable, return the playlist ID
							playlistExpanded.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpanded);
						}
						// Saving happens after the expanded broadcast, so receivers may see
						// EXPANDED before the file is written.
						if (doSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				
			// This intent is sent when we want the playlist properties
			// to be stored in the local cache directory, and we can do
			// it in the background to avoid locking up the UI
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no usable filename this broadcasts ERROR_SAVING.
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(
								EXTRA_FILENAME));
			}
		}
	}
	
    /**
     * Gets and creates the playlist from a local cache if available and not
     * older than the given age.
     * 
     * @param filename
     *            the filename of the saved playlist that was serialized 
     * @param maxAge
     *            the maximum tolerated age in milliseconds, or 0 for any age
     * @return the loaded playlist, or null if there was none to use
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	this.loadTask = new Playlist.PlaylistLoader();
    	if (this.loadTask != null) {
    		try {
    			// Load it from the local cache if the file exists
    			final long before = System.currentTimeMillis();
    			this.loadTask.load(this, filename);	
    			if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
					// The time is taken before loading so the age does not include time spent
					// reading the file.
					final long age = before - this.loadTask.timestamp;
					// A maxAge of 0 or less accepts any age; otherwise a timestamp in the future
					// (negative age) counts as stale, as does anything older than maxAge.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
    			} else if (this.loadTask.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fx) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Gets and creates the playlist properties after expanding 
     * 
     * @param originalPlaylist the playlist to expand
     * @return the newly expanded playlist
     * 
     * @see Playlist
     */
    private Playlist expand(Playlist originalPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist playlist = null;
    	if (originalPlaylist != null) {
	    	final Resources resources = getResources();
	    	if (resources != null) {
	        	// Stored in the field before expansion starts so onStartCommand and onDestroy can
	        	// cancel it.
	        	this.expandTask = new Playlist.PlaylistExpander(
	        			originalPlaylist.id,
	        			originalPlaylist.name);
		    	if (this.expandTask != null) {
		    		// Build an array of the group strings
		        	final String[] groupFiles = resources.getStringArray(filesResId);
		        	final String[] groupTitles = resources.getStringArray(titlesResId);
		        	final String[] groupDescriptions = resources.getStringArray(descriptionsResId);
		        	final String[] groupTypes = resources.getStringArray(trackTypesResId);
		 			// Get the original playlist properties and expand them into groups
			    	this.expandTask.description = originalPlaylist.description;
		        	this.expandTask.author = originalPlaylist.author;
		        	this.expandTask.category = originalPlaylist.category;
		        	this.expandTask.image = originalPlaylist.image;
		        	// Create and expand the new ones
			    	playlist = this.expandTask
			    			.addTracks(groupFiles, 
			    					groupTitles, 
			    					groupDescriptions,
			    					groupTypes)
			    			.build();
		    	} else {
		    		playlist = null;
		    	}
	    	}
    	}
    	return playlist;
    }

    
    /**
     * Saves a playlist properties to a local cache.
     * 
     * @param playlist the playlist to save
     * @param filename the filename to save it to
     * 
     * @see Playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// Any failed check or IOException falls through to the error status and broadcast below;
    	// success returns early.
    	if (playlist != null 
    			&& filename != null 
    			&& !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing loadTask means a later cancel targets this save, not an earlier load.
    		loadTask = new Playlist.PlaylistLoader(playlist);
    		if (loadTask == null) { return; }
    		try {
    			loadTask.save(Audio567683_PlaylistManager.this, 
    					filename);
    			// If we got here, then it was successful
    			setStatus(PlaylistStatus.SAVED);
    			final Intent playlistSaved = new Intent();
    			playlistSaved.setAction(PLAYLIST_SAVED);
    			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    			playlistSaved.putExtra(
    					EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(playlistSaved);
    			return;
    		} catch (IOException ex) {
    			ex.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	
	/**
	 * The status is written both to the field and to shared preferences, so activities can read it
	 * through getStatus without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor .putString(STATUS, status.name());
				// commit writes synchronously on the worker thread, so a reader sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives the current playlist loading and expansion status for any
	 * activity that cares to ask.
	 * 
	 * @param context
	 *            the context from an activity that is calling
	 * @return {@link PlaylistStatus} for the current playlist
	 *         or {@link PlaylistStatus#UNKNOWN} if there wasn't one
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				// valueOf throws if the stored name is no longer a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Convenience method to know whether the current playlist is expanding.
	 * 
	 * @param context
	 *            the context from an activity that is calling
	 * @return true if the playlist is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method to know whether the current playlist is loading, or
     * expanding.
     * 
     * @param context
     *            the context from an activity that is calling
     * @return true if the playlist is loading or expanding, false otherwise
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

    /**
     * Convenience method to know whether the current playlist is saving or
     * expanding.
     * 
     * @param context
     *            the context from an activity that is calling
     * @return true if the playlist is saving or expanding, false otherwise
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    final PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING
	            || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Convenience method to create a load intent, especially for the more
	 * error-prone intent extras.
	 * 
	 * @param context
     *          the context from an activity that is calling
     * @param filename
     *          fully-qualified local filename to look for, if it exists.
     * @return
     *          the load intent for calling <code>startService</code> with
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio567683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);	
		// Create the load intent with max age = 0, so any cached
		// playlist is accepted regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Send a broadcast that something went wrong.
	 * <p>{@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_FILENAME} are set as 
	 * extras when they are not null.
	 * 
	 * @param filename 
	 * 					the filename to include as an extra
	 * @param playlistId 
	 * 					the playlist ID to include as an extra
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(MESSAGE);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at the time of sending, so setStatus must be called before this.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcaster.sendBroadcast(messageIntent);
	}

	/**
	 * Provide unique action prefix for intents.
	 */
	public static String getActionPrefix() {
		return "com.fentera.ringtonesmobilelegendnew.Audio567683.PlaylistManager.";
	}
	
	// The intent action constants
	
	/**
	 * Action for loading the playlist from the local cache.
	 * <p>The pair of request Intent and accompanying EXTRA_ values passed to
	 * this class handler, i.e.
	 * <pre>
	 *   ACTION_LOAD + EXTRA_FILENAME + EXTRA_MAX_AGE_MILLISECS</pre>
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Action for expanding the playlist into each group and then
	 * optionally saving to a local cache.
	 * <p>The pair of request Intent and accompanying EXTRA_ values passed to
	 * this class handler, i.e.
	 * <pre>
	 *   ACTION_EXPAND + EXTRA_FILENAME + EXTRA_FILES_RES_ID + EXTRA_TITLES_RES_ID +
	 *   				 EXTRA_DESCRIPTIONS_RES_ID + EXTRA_TRACK_TYPES_RES_ID</pre>
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action for saving the playlist properties.
	 *
	 * <p>The pair of request Intent and accompanying EXTRA_ values passed to
	 * this class handler, i.e.
	 * <pre>
	 *   ACTION_SAVE + EXTRA_FILENAME</pre>
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Action to cancel ongoing service activity.
	 */
	private static final String CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Extra for the filename of the playlist to load and/or cache
	 * 
	 * <p>It is a <code>String</code> extra.
	 */
	public static final String EXTRA_FILENAME = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for the saved or currently loaded playlist ID
	 * 
	 * <p>It is a <code>String</code> extra.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra for the resource id of the list of files to be expanded into groups in
	 * the playlist.
	 * 
	 * <p>It is an <code>int</code> extra.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for the resource id of the list of titles to be expanded into groups in
	 * the playlist.
	 * 
	 * <p>It is an <code>int</code> extra.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for the resource id of the list of descriptions to be expanded into groups in
	 * the playlist.
	 * 
	 * <p>It is an <code>int</code> extra.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for the resource id of the list of track_types in
	 * the playlist.
	 * 
	 * <p>It is an <code>int</code> extra.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for the max age of the playlist properties in milliseconds we
	 * can tolerate for the loading task to use the cached version.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Key in the shared preferences for the current playlist loading and
	 * expanding status.
	 */
	public static final String STATUS = "STATUS";
	
	private static final String PREFERENCES = "com.fentera.ringtonesmobilelegendnew.Audio567683.PlaylistManager";
	
	/**
	 * Extra for the flag that we can use to tell us to save the
	 * expanded playlist into the local cache.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra for the status name sent with the error and not-loaded
	 * broadcasts.
	 * <p>Use this as part of a broadcast, where the other parts are
	 * {@link #MESSAGE} and {@link Intent#CATEGORY_DEFAULT}.
	 */
	public static final String EXTRA_STATUS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";
	
}
