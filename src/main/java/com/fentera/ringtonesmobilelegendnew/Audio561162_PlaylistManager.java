/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome with local broadcasts. CANCEL is acted on at once in
 * onStartCommand on the main thread, while LOAD, EXPAND and SAVE run in onHandleIntent. A
 * successful LOAD or EXPAND stores its result in the static loadedPlaylist, which later EXPAND and
 * SAVE intents read, so one of them must have succeeded before those two have a playlist to work
 * on. Every status change goes through setStatus, which also writes it to shared prefs so other
 * components can poll it through readStatus and the isX helpers.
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

public class Audio561162_PlaylistManager extends IntentService {
	
	// The playlist most recently loaded or expanded by this service.
	private static Playlist loadedPlaylist;
	
	// Current status of the service; it is also written to the shared prefs
	// file every time it changes.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Flag indicating cancellation
	private volatile boolean cancelled;
	
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; savePlaylist also replaces loader with one built around the
	 * playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager; 

    // Names the worker thread
    public Audio561162_PlaylistManager() {
        super("Audio561162_PlaylistManager");
    }
    
    /**
     * Static, so the playlist outlives any one service instance; whatever is set here is what the
     * next EXPAND or SAVE intent works on.
     */
    static void setLoadedPlaylist (Playlist nLP) {
    	loadedPlaylist = nLP;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    @Override
    public void onCreate () {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy () {
    	// Unless a save is in progress, stop a loader that is running
    	// or waiting to run
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isRunning() || loader.isPending()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	// Stop an expander that is running or waiting to run
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	
    	// Tell the thread's looper to quit.
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still inside onHandleIntent; the CANCEL intent itself is still passed on
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand (
    	Intent intent,
    	int flags,
    	int startId
    ) {
    	if (
    		intent != null &&
    		"com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.CANCEL".equals(intent.getAction())
    	) {
    		// Never reset, so any LOAD still handled by this instance ends as CANCELLED_LOADING
    		// and any EXPAND as CANCELLED_EXPANDING.
    		cancelled = true;
    		
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
    			// Defaults to one day
    			long maxAgeMillisecs = intent.getLongExtra(
    				"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			
    			// With a null filename the error broadcast carries no FILENAME extra, since
    			// broadcastError skips null values.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    			
    			// Checked after the load returns, so even a playlist that was read in full is
    			// dropped here and loadedPlaylist keeps its previous value.
    			if (cancelled
    					|| (loader != null && loader.isCancelled())
    					|| (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			if (playlist != null) {
	    			if (playlist != null) {
	    				Intent nIntent = new Intent();
	    				nIntent.setAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    				nIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				loadedPlaylist = playlist;
	    				nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
	    				nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    				broadcastManager.sendBroadcast(nIntent);
	    			}
    			}
    			else {
    				// The STATUS extra carries the reason loadPlaylist recorded, such as STALE,
    				// NOT_FOUND or ERROR_LOADING.
    				Intent nIntent = new Intent();
    				nIntent.setAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				nIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
    				nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
    				broadcastManager.sendBroadcast(nIntent);
    			}
    		}
    		else
    		if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			Resources r = null;
    			// Read once into a local so the whole expansion works on one playlist even if
    			// loadedPlaylist is replaced meanwhile.
    			Playlist unexpandedPlaylist = loadedPlaylist;
    			if (unexpandedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			// Kept for the error broadcasts further down, which report which playlist failed
    			// to expand.
    			String savedPlaylistId = unexpandedPlaylist.id;
    			// Each id defaults to 0 when absent and is looked up with getStringArray below,
    			// which throws Resources.NotFoundException for an id it cannot find.
    			final int filesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
    			final int titlesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
    			final int descriptionsResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			final int trackTypesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
    			// Saving needs both the flag and a filename that is not empty; a missing filename
    			// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
    			boolean saveAfterExpanding =
    				intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) &&
    				(! "".equals(filename));
    			
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, unexpandedPlaylist.id);
    				return;
    			}
    			else {
    				r = getResources();
    				if (r != null) {
    					// Built with the source playlist's id and name, so the expanded playlist
    					// keeps the identity that receivers already know.
    					this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
    					
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							// Carries the repeat and shuffle modes and the playlist's details
							// across.
							expander.description = 
								unexpandedPlaylist.description;
							expander.shuffleMode = 
								unexpandedPlaylist.shuffleMode;
							expander.repeatMode = 
								unexpandedPlaylist.repeatMode;
							expander.author = 
								unexpandedPlaylist.author;
							playlist =
								expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
    				}
    			}
    			
    			// Picks up a cancel issued from onStartCommand while addTracks or build was
    			// running; the built playlist is then discarded.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, savedPlaylistId);
    				return;
    			}
    			
    			if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				
    				// The audio service hears of the new playlist before loadedPlaylist is
    				// replaced and before the broadcast goes out.
    				AudioService.onPlaylistExpanded(playlist);
    				
    				if (playlist != null) {
	    				Intent nIntent = new Intent();
	    				nIntent.setAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    				nIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				loadedPlaylist = playlist;
	    				nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    				broadcastManager.sendBroadcast(nIntent);
    				}
    				
    				// Runs after the PLAYLIST_EXPANDED broadcast, so receivers see that first and
    				// then PLAYLIST_SAVED or ERROR.
    				if (saveAfterExpanding) {
    					savePlaylist(playlist, filename);
    				}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, savedPlaylistId);
    				return;
    			}
    		}
    		else
    		if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.SAVE".equals(action)) {
    			// Saves whatever loadedPlaylist holds at this moment; when it is null,
    			// savePlaylist ends with ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(
    				loadedPlaylist,
    				intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME")
    			);
	    		return;
    		}
    		else
    		if ("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.CANCEL".equals(action)) {
    			// Handled in onStartCommand
    		}
    	}
    }
    
    // Load the saved playlist
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
    	// Returns a playlist only when the load finished uncancelled, without failure and within
    	// the age limit; otherwise it returns null and the status it set gives the reason.
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    			// Taken before the load starts, so the age is measured from the start of the call.
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);

	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			final long age = now - loader.timestamp;
	    			// Example: with the default 86,400,000 ms, a file stamped 7,200,000 ms before
	    			// now is FRESH, one stamped two days earlier is STALE, and one stamped in the
	    			// future has a negative age and is STALE; with maxAgeMillisecs 0 every age is
	    			// accepted.
	    			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
	    		else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
    		}
    		catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    // Save a playlist
    private void savePlaylist (Playlist playlist, String filename) {
    	if (
    		playlist != null && filename != null && ! "".equals(filename)
    	) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Stored in the shared field so onDestroy sees it and, while the status is SAVING,
    		// leaves it running.
    		loader = new Playlist.PlaylistLoader(playlist);
    		
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			
    			final Intent intent = new Intent();
    			intent.setAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(intent);
    			return;
    		} 
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    			// Then broadcast error message
    		}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    
    // Persist the status so it can be read with readStatus
    private void setStatus(PlaylistStatus ps) {
    	status = ps;
    	
    	final SharedPreferences sp =
    		getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (sp != null) {
    		SharedPreferences.Editor spe = sp.edit();
    		
    		if (spe != null) {
    			spe.putString("STATUS", ps.name());
    			// commit writes synchronously on the worker thread, so readStatus in another
    			// component sees the new value before the next step of this service runs.
    			spe.commit();
    		}
    	}
    }
    
    // Read the persisted status of this service
    static PlaylistStatus readStatus (ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences sp =
    		ctx.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (sp != null && sp.contains("STATUS")) {
    		final String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
    		// constant.
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return status;
    }
    
    static boolean isExpanding (ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading (ContextWrapper ctx) {
    	PlaylistStatus ps = readStatus(ctx);
    	return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, since an EXPAND intent can end with a save.
     */
    static boolean isSaving (ContextWrapper ctx) {
    	PlaylistStatus ps = readStatus(ctx);
    	return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Only builds the intent; the caller still has to start the service with it. The age limit of
     * 0L makes the load accept a saved file of any age.
     */
    static Intent createLoadIntent (Context ctx, String filename) {
    	Intent si = 
			new Intent("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.action.LOAD", null, ctx, Audio561162_PlaylistManager.class);
		si.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		si.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return si;
    }
    
    /**
     * The STATUS extra reads the status field at send time, so each caller sets the status before
     * calling this.
     */
    private void broadcastError (String filename, String playlistId) {
    	Intent nIntent = new Intent();
		nIntent.setAction("com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.broadcast.ERROR");
		nIntent.addCategory(Intent.CATEGORY_DEFAULT);
		nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			nIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(nIntent);
    }
    
    /**
     * Matches the action and broadcast strings used above; the extra keys use a different prefix
     * and do not start with it.
     */
    public static String getActionPrefix () {
    	return "com.fentera.ringtonesmobilelegendnew.Audio561162.PlaylistManager.";
    }
}
