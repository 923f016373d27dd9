/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist and reporting each outcome through local
 * broadcasts. A CANCEL request is handled at once in onStartCommand on the main thread, which
 * flags the active loader and expander, while onHandleIntent dispatches LOAD, EXPAND and SAVE.
 * Every step records a PlaylistStatus both in the status field and in SharedPreferences through
 * setStatus, so getStatus and the is… helpers can read it from any context. EXPAND works on the
 * playlist left by an earlier LOAD or setCurrentPlaylist and can save the result afterwards.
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
 * Loads, expands and saves playlists on the IntentService worker thread and
 * reports the results through local broadcasts.
 */
public class Audio567679_PlaylistManager extends IntentService {
	// Shared by the whole application, so it is reached through static helpers.
	private static Playlist currentPlaylist;
	/**
	 * Starts as UNKNOWN and is written by the worker thread but read on the main thread by
	 * onDestroy, hence volatile; broadcastError sends its current name.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile so the main thread, when cancelling, sees the instance the worker created;
	 * savePlaylist also stores its save loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so any LOAD or EXPAND still queued on this service
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast actions are built from this prefix, and the incoming action strings start with the
	 * same prefix followed by "action.".
	 */
	public static String getActionPrefix() {
		return "com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio567679_PlaylistManager() {
		super("Audio567679_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcaster so only this app gets the broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader holds the playlist being written, so it is left alone; otherwise
		// a pending or running load is marked cancelled.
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

		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is checked here rather than in onHandleIntent because queued intents run
			// serially there, so a cancel would only be seen after the current work finished.
			if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.CANCEL".equals(action)) {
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

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String PREFIX = getActionPrefix();

			if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				// If the extra is missing the age limit is one day; createLoadIntent passes 0,
				// which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				Playlist loadedPlaylist;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A result is reported only if nothing was cancelled during the load; otherwise an
				// ERROR broadcast carries CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						// Let the activity know the playlist is loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					} else {
						// Let the activity know the playlist could not be loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				// Expansion needs a playlist from an earlier load or setCurrentPlaylist.
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = pl.id;
				Playlist expandedPlaylist = null;
				// The four array ids default to 0, so callers must supply all of them for
				// getStringArray to find the arrays.
				int filesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				boolean autoSave = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				// An empty filename turns auto-save off; a null one keeps it on, and savePlaylist
				// then reports ERROR_SAVING.
				if ("".equals(filename)) {
					autoSave = false;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander copies the current playlist's id, name and metadata, then
						// build produces a new playlist from the four parallel arrays.
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(trackTypeResId);

							expander.author = pl.author;
							expander.category = pl.category;
							expander.description = pl.description;
							expander.image = pl.image;

							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The main thread may cancel the expander while addTracks runs, so this is checked
				// after building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the static current playlist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					currentPlaylist = expandedPlaylist;

					if (currentPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					if (autoSave) {
						savePlaylist(currentPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeded and is fresh enough; every other path
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				// Give up if the load was cancelled or failed.
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load keeps LOADING here; the caller then sets CANCELLED_LOADING.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long ageMillisecs = nowMillisecs - loader.timestamp;
				// For example, with the one-day limit of 86,400,000 ms and a file stamped two days
				// earlier, the age is 172,800,000 ms, so it is STALE and null is returned; a
				// negative age from a future timestamp is stale too, and a limit of 0 or less
				// accepts any age.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {

		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field holds the value for broadcasts from this service, while the preference lets
		// other components read it.
		this.status = status;
		// Persist the status so getStatus can read it from any context.
		SharedPreferences prefs = getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; only setStatus writes the key, with an enum
	 * name, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both the LOADING and EXPANDING states count, so callers can tell that the current playlist
	 * may still be replaced.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 disables the staleness check, so a saved copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = null;
		intent = new Intent("com.fentera.ringtonesmobilelegendnew.Audio567679.PlaylistManager.action.LOAD", null, context, Audio567679_PlaylistManager.class);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Let the activity know the playlist has an error.
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus first for the broadcast
		// to carry the right reason.
		broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
		// Filename and playlist id are added only when known, so receivers must allow either to be
		// missing.
		if (filename != null) {
			broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}
}
