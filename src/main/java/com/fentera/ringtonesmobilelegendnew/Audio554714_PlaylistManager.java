/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * getters without binding to the service. The last loaded or expanded playlist is handed over
 * through a static field, while broadcasts carry only the filename and playlist id. A CANCEL
 * request is caught on the main thread in onStartCommand and flags the current loader and
 * expander, which the worker checks after their calls return.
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
 */
public class Audio554714_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names are built by appending a suffix such as "action.LOAD" or
	 * "broadcast.ERROR" to this prefix, so senders and receivers must use it too.
	 */
	public static String getActionPrefix() {
		return "com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager.";
	}
	
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; the worker reads it after loading and before expanding. Once set,
     * it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Handoff between the worker and receivers: set after a successful load or expand, and read by
     * the EXPAND and SAVE actions and by receivers of the loaded or expanded broadcasts.
     */
    private static Playlist loadedPlaylist;
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted status rather than the field, so it works from any context in the app
	 * even when the service isn't running; with no saved value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String savedStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Updates the field first so broadcastError, which reads it, sees the new value, then writes
	 * the name with commit so the preference is stored before the next step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.fentera.ringtonesmobilelegendnew.Audio554714.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; a LOAD intent without this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio554714_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
    
    /**
     * Holds the current load or save job; savePlaylist replaces it, so it may refer to either.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio554714_PlaylistManager() {
        super("Audio554714_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// During a save the loader is left unmarked so the write isn't flagged as cancelled; a
    	// pending expansion is still stopped.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a CANCEL reaches the job already
    	// running on the worker thread instead of waiting behind it.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	    		cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	    		// The CANCEL intent is still passed to super below and queued; onHandleIntent then
	    		// does nothing with it.
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if ((getActionPrefix() + "action.LOAD").equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
	    		long maxAgeMs = intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	    		if (filename != null && !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMs);
	    			// Cancellation is checked before the result because loadPlaylist sets
	    			// ERROR_LOADING for a cancelled loader; this replaces it with
	    			// CANCELLED_LOADING.
	    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	    			} else if (playlist != null) {
	    				if (playlist != null) {
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(
	    							Audio554714_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Stored before sending so receivers can fetch the playlist matching
	    					// the id in the broadcast.
	    					Audio554714_PlaylistManager.setLoadedPlaylist(playlist);
	    					loadedIntent.putExtra(
	    							"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
	    					loadedIntent.putExtra(
	    							"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					broadcaster.sendBroadcast(loadedIntent);
	    				}
	    			} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells
						// receivers which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
								Audio554714_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
								"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra(
								"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoadedIntent);
	    			}
	    		} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
	    	} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expands whatever the last LOAD or EXPAND left in the static field; with none it
	    		// takes the ERROR_EXPANDING branch below with no id.
	    		Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
	    		String playlistId = null;
    			if (playlist != null) {
    				playlistId = playlist.id;
	    			// All four array resource ids must be supplied; each defaults to 0 when
	    			// missing.
	    			int filesResId = intent.getIntExtra(
	    					"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResId = intent.getIntExtra(
	    					"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResId = intent.getIntExtra(
	    					"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResId = intent.getIntExtra(
	    					"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			String saveFilename = intent.getStringExtra(
	    					"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
	    			// An empty filename disables saving; a missing one keeps the flag as passed,
	    			// and savePlaylist then reports ERROR_SAVING.
	    			boolean save = ("".equals(saveFilename)) ? false : 
	    				intent.getBooleanExtra(
	    						"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			} else if (playlist != null) {
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					// Assigned to the field before the tracks are added so a CANCEL
	    					// arriving during addTracks can reach it.
	    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(filesResId);
	    						String[] titles = resources.getStringArray(titlesResId);
	    						String[] descriptions = resources.getStringArray(descriptionsResId);
	    						String[] trackTypes = resources.getStringArray(trackTypesResId);
	    						expander.description = playlist.description;
	    						expander.category = playlist.category;
	    						expander.author = playlist.author;
	    						expander.image = playlist.image;
	    						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	    			}
	    			// A cancel during addTracks is reported even when build returned a playlist.
	    			if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else {
	    				if (expandedPlaylist != null) {
	    					setStatus(PlaylistStatus.EXPANDED);
	    					// AudioService is told before the broadcast goes out.
	    					AudioService.onPlaylistExpanded(expandedPlaylist);
	    					if (expandedPlaylist != null) {
		    					Intent expandedIntent = new Intent();
		    					expandedIntent.setAction(
		    							Audio554714_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    					Audio554714_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
		    					expandedIntent.putExtra
		    						("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    					broadcaster.sendBroadcast(expandedIntent);
	    					}
			    			// Saving runs after the EXPANDED broadcast, so status moves on to
			    			// SAVING and then SAVED or ERROR_SAVING.
			    			if (save) {
			    				savePlaylist(expandedPlaylist, saveFilename);
			    			}
	    				} else {
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlistId);
	    				}
	    			}
	    		} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
	    		}
	    	} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
    			// With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
    			savePlaylist(loadedPlaylist, intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME"));
	    	} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	    		// Cancellation is handled in onStartCommand.
	    	}
    	}
    }

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading so the file age is measured against the start of the
				// request.
				long currentTimeMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAgeMs 86,400,000 and a file timestamp two days old,
					// fileAgeMs is 172,800,000, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and also counts as stale;
					// maxAgeMs of 0 skips the check.
					long fileAgeMs = currentTimeMs - loader.timestamp;
					boolean staleFileAge = (fileAgeMs < 0L || fileAgeMs > maxAgeMs);
					if (maxAgeMs > 0L && staleFileAge) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh result is built and passed to AudioService.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Kept apart from other IO errors so receivers of PLAYLIST_NOT_LOADED can tell
				// them apart by status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy and CANCEL act on the save job rather than a
			// finished load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
						Audio554714_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra
					("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				// Returns early so the shared error path below runs only on bad input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	/**
	 * Callers must call setStatus first, since the STATUS extra is read from the field at send
	 * time; a null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				Audio554714_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra
			("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra
				("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra
				("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
