/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and stores the result in the
 * static loadedPlaylist. An expand builds a new playlist from that stored one plus four
 * string-array resources and replaces it, and a save writes the stored playlist to a file, so both
 * expand and save depend on an earlier successful load. Every step records a PlaylistStatus both
 * in a field and in shared preferences, which the static helpers read back so other components can
 * query progress. Cancel intents are acted on in onStartCommand on the main thread, where they set
 * flags and cancel the loader or expander that the worker checks.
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
 * Helper service to load, expand and save a playlist
 */
public class Audio567742_PlaylistManager extends IntentService {
    private static final String LOG_TAG = "Audio567742_PlaylistManager";

    /**
     * Common prefix of every action and broadcast name below; getActionPrefix exposes it to other
     * classes.
     */
    static final String ACTION_PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio567742.PlaylistManager.";

    // Name of the preferences file holding the status
    private static final String ID = "com.fentera.ringtonesmobilelegendnew.Audio567742.PlaylistManager";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is handled in
     * onStartCommand so it takes effect at delivery, even while the worker is busy with an earlier
     * intent.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_FILENAME = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. onHandleIntent defaults it to one day when absent, and
     * loadPlaylist skips the staleness test when it is zero or less.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String-array resource ids read during an expand. They are protected so callers that build
     * expand intents can use the keys.
     */
    protected static final String EXTRA_FILES_RES_ID         = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID        = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID   = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the PlaylistStatus constant, attached to NOT_LOADED and ERROR broadcasts so
     * receivers can tell causes such as STALE, NOT_FOUND or CANCELLED_LOADING apart.
     */
    private static final String EXTRA_STATUS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";

    // Broadcast information
    public static final String BROADCAST_ERROR            = ACTION_PREFIX+"broadcast.ERROR";
    
    /**
     * LOADED carries the filename and playlist id; NOT_LOADED carries the status and the filename.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    
    // Last playlist loaded/expanded.
    private static Playlist loadedPlaylist;
    /**
     * Static, so the playlist outlives this service instance and is shared between successive
     * load, expand and save intents and other classes.
     */
    static void setLoadedPlaylist(Playlist list) { loadedPlaylist = list; }
    static Playlist getLoadedPlaylist()          { return loadedPlaylist; }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    public Audio567742_PlaylistManager() {
        super(LOG_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance since we'll use it a lot.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }

    @Override
    public void onDestroy() {
    // Cancel an active or pending loader unless saving
    if (status!=PlaylistStatus.SAVING) {
    	// savePlaylist stores its saving loader in this same field, so skipping this while SAVING
    	// leaves an in-progress save running.
    	if (loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    }
        
    if (expander != null && (expander.isRunning() || expander.isPending())) {
    	// Cancel the expander
        expander.cancel();
    }
                
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
                    
    		String action = intent.getAction();
	    
	        // Runs on the main thread at delivery, before the intent is queued, so a load or
	        // expansion already in progress sees the cancelled state.
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            // super.onStartCommand still queues this intent afterwards; onHandleIntent ignores
	            // it.
	            stopSelf();
	        }  
    	}
        // Hands the intent to IntentService, which queues it for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    	
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // createLoadIntent always sends 0, which disables the age check; the one-day
	            // default applies only to intents built without the extra.
	            final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
	            Playlist playlist = null;
	            // A null or empty name fails immediately with ERROR_LOADING and an ERROR
	            // broadcast, not NOT_LOADED.
	            if (filename == null || filename.equals("")) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            else {
	                playlist = loadPlaylist(filename, maxAge);
	            }
	            // Checked after loading, so a cancel that arrives during the load discards even a
	            // playlist that was read successfully.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            else if (playlist != null) {
	                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getLoadedPlaylist already
                    // sees the new list.
                    loadedPlaylist = playlist;  // Update this now before broadcast
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    
                    broadcastManager.sendBroadcast(intent2);
	                }
                return;
            }
            // Reached when loadPlaylist returned null; the status it set, such as STALE or
            // NOT_FOUND, goes into the broadcast.
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_STATUS, status.name());
            intent2.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(intent2);
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            	
                // Reads the static field once, so the whole expansion works on one playlist even
                // if another thread replaces it.
                final Playlist  listLoaded = loadedPlaylist;
	            if (listLoaded == null) {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            final String playlistId = listLoaded.id;
	                
	            final int     filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
	            final int     titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
	            final int     descrsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
	            final int     trackResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,   0);
	            final String  filename     =  intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename turns off the follow-up save; a null filename still sets it
	            // and later ends in ERROR_SAVING inside savePlaylist.
	            final boolean nextSave     = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            Playlist expandedUnsavedList = null;
	            // Unlike load, cancellation is tested before any work, so no expander is created.
	            if (cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, listLoaded.id);
	                return;
	            }
	            else if (listLoaded != null) {
	                Resources res = getResources();
	                if (res != null) {
	                	// Kept in the field so onStartCommand and onDestroy can cancel it
	                	// mid-expansion; the copied fields carry the loaded list's metadata into
	                	// the built list.
	                	expander = new Playlist.PlaylistExpander(listLoaded.id, listLoaded.name);
	                	if (expander != null) {
			                // Load resources
			                final String[] files    = res.getStringArray(filesResId);
			                final String[] titles   = res.getStringArray(titlesResId);
			                final String[] descrs   = res.getStringArray(descrsResId);
			                final String[] trackRes = res.getStringArray(trackResId);
			                
			                expander.description      = listLoaded.description;
			                expander.author = listLoaded.author;
			                expander.category       = listLoaded.category;
			                expander.image       = listLoaded.image;
			                
			                // Expanding builds/returns a playlist
			                expandedUnsavedList = expander.addTracks(files, titles, descrs, trackRes).build();
			            }
	                }
	            }
	            // A cancel takes precedence over a result, so a list built just before the cancel
	            // is dropped.
	            if (expander != null && expander.isCancelled()) {
	                // Cancelled during expansion
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	            }
	            else if (expandedUnsavedList != null) {
	                setStatus(PlaylistStatus.EXPANDED);
	                
	                // The service is told about the expanded list; it also becomes the loaded
	                // playlist in the block below.
	                AudioService.onPlaylistExpanded(expandedUnsavedList);
	                	
	                if (expandedUnsavedList != null) {
	                    Intent intent2 = new Intent();
	                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Replacing the loaded playlist means a later SAVE intent writes the
	                    // expanded list.
	                    loadedPlaylist = expandedUnsavedList;                        	
	                    intent2.putExtra(EXTRA_PLAYLIST_ID, expandedUnsavedList.id);
	                    broadcastManager.sendBroadcast(intent2);
	                }
	                // The save follows the EXPANDED broadcast, so receivers see EXPANDED first and
	                // then SAVED or ERROR, and the status ends as SAVED or ERROR_SAVING.
	                if (nextSave) {
	                    // Save immediately (but note broadcast for EXPANDED already done)
	                    savePlaylist(expandedUnsavedList, filename);
	                }	                
	            }
	            else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            	
                final Playlist  listLoaded = loadedPlaylist;
	                
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // With no loaded playlist, or a null or empty filename, this ends in ERROR_SAVING
	            // and an ERROR broadcast.
	            savePlaylist(listLoaded, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }

    /**
     * Returns the playlist only when the load succeeded and passed the age test; otherwise it
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loaded = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        try {
            // The time is taken before load so the age is measured against the moment the load
            // began.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) { // cancelled/failed
                // Example: now 100000 and timestamp 40000 give age 60000, which is within a
                // one-day limit of 86400000. A timestamp later than now gives a negative age,
                // which is treated as stale.
                final long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                	setStatus(PlaylistStatus.STALE);
                }
                else {
                	// Only the fresh path hands the playlist to AudioService; the caller stores it
                	// in loadedPlaylist after its cancellation check.
                	loaded = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
            }
            else if (loader.hasFailed()) {
                // A loader that reports cancellation leaves the status at LOADING here, and
                // onHandleIntent then sets CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to get
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        }
        return loaded;
    }

    private void savePlaylist(Playlist listSaving, String filename) {
        final boolean okay;
        if (listSaving != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel intent arriving now marks this saving loader
            // rather than the earlier reading one.
            loader = new Playlist.PlaylistLoader(listSaving);
            okay = (loader != null);
        }
        else {
            okay = false;
        }
        if (okay) {
            try {
                // The SAVED broadcast is sent only when save returns without an IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent3 = new Intent();
                intent3.setAction(BROADCAST_PLAYLIST_SAVED);
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent3);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus statusSet) {
		status = statusSet;
		SharedPreferences prefs = getSharedPreferences(ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", statusSet.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus statusGet = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			statusGet = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusGet;
	}

	static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus statusGet = getStatus(ctx);
        return (statusGet == PlaylistStatus.LOADING || statusGet == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus statusGet = getStatus(ctx);
        return (statusGet == PlaylistStatus.SAVING || statusGet == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; the zero age limit means a file of any age
     * loads.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent =	new Intent(ACTION_LOAD, null, ctx, Audio567742_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);    // No maximum age
	    return intent;
    }
    
    /**
     * Broadcast intent for error during load, expand or save operation
     * @param filename The filename (if any) causing the error
     * @param playlistId The playlist id (if any)
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status sent is whatever the caller set just before, for example CANCELLED_EXPANDING
        // or ERROR_SAVING.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);    	
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives other classes the prefix without exposing the package-private constant.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
