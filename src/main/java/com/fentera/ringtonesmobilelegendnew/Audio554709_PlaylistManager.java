/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast and by a status name kept in shared preferences. A
 * load reads a saved file through PlaylistLoader and, when fresh, keeps it in the static
 * loadedPlaylist. An expand builds a fuller playlist from that playlist plus four string-array
 * resources, replaces loadedPlaylist with it and may save it. A save writes whatever
 * loadedPlaylist holds, so expand and save depend on an earlier load or setLoadedPlaylist. Cancel
 * requests are caught in onStartCommand and raise flags that the queued work checks; other
 * components poll progress through the static status helpers.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fentera.ringtonesmobilelegendnew.Playlist.PlaylistExpander;
import com.fentera.ringtonesmobilelegendnew.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554709_PlaylistManager extends IntentService {

	private static final String	ACTION_PREFIX				= "com.fentera.ringtonesmobilelegendnew.Audio554709.PlaylistManager.";
	private static final String	EXTRA_PREFIX				= "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.";
	/**
	 * Every broadcast action starts with this, so all of them share the ACTION_PREFIX namespace.
	 */
	public static final String	BROADCAST_ACTION_PREFIX		= ACTION_PREFIX + "broadcast.";
	public static final String	ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";

	public static final String	BROADCAST_PLAYLIST_LOADED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR					= BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String	EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	public static final String	EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String	EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";

	/**
	 * Status is kept in its own preferences file, read back by readStatus from any component
	 * holding a ContextWrapper.
	 */
	private static final String	PREFS						= "com.fentera.ringtonesmobilelegendnew.Audio554709.PlaylistManager";
	private static final String	PREFS_STATUS				= "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening; this is the load age
	 * limit when the intent carries no max-age extra.
	 */
	private static final long	ONE_DAY_MILLISECS	= 1000 * 60 * 60 * 24;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; persistStatus keeps this field and the stored preference in step.
	 */
	private volatile PlaylistStatus		status						= PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader		loader;
	private volatile PlaylistExpander	expander;
	/**
	 * Raised by a cancel intent on the main thread and checked by the load and expand branches on
	 * the worker.
	 */
	private volatile boolean			cancelled;
	private LocalBroadcastManager		broadcastManager;

	public Audio554709_PlaylistManager() {
		super(Audio554709_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create a broadcast manager for communication with clients
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any outstanding tasks
		if (this.status != PlaylistStatus.SAVING) {
			// A loader that is saving is left alone so the write can complete; only a load in
			// flight is cancelled here.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel has to be handled here, on the main thread, because onHandleIntent only
			// reaches a queued intent after the current work ends, too late to stop it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running work and stop the intent service
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}

		// The intent, cancel included, is still queued by the superclass; onHandleIntent later
		// ignores a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.persistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// sends 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// Look for existing saved playlist
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result, so even a playlist that loaded is
					// reported as CANCELLED_LOADING rather than as loaded.
					if (this.cancelled
							|| this.loader != null && this.loader.isCancelled()
							|| expander != null && this.expander.isCancelled()) {
						this.persistStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast existing saved playlist loaded
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Kept statically so later EXPAND and SAVE intents act on this
							// playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// A null result without a cancel leaves the reason in status, such as
						// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, and it is sent
						// as EXTRA_STATUS.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// Reached for a null or empty filename; the error broadcast then has no
					// filename extra when it was null.
					this.persistStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist left by a previous load or expand; without one the
				// else branch reports ERROR_EXPANDING.
				final Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, in which case savePlaylist later reports
					// ERROR_SAVING instead of saving.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point returns early, before any expander
					// is created.
					if (this.cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Expand standard playlist
							this.expander = new PlaylistExpander(
									playlistToExpand.id, playlistToExpand.name);
							if (this.expander != null) {
								// The four arrays are read together and passed to addTracks as
								// parallel lists of files, titles, descriptions and track types.
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res
										.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The expanded playlist keeps the metadata of the loaded one; only
								// its tracks come from the resources.
								this.expander.description = playlistToExpand.description;
								this.expander.author = playlistToExpand.author;
								this.expander.category = playlistToExpand.category;
								this.expander.image = playlistToExpand.image;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancel that came in during addTracks is caught here; one that came before
					// the work was reported above.
					if (this.expander != null && this.expander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						persistStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out, so receivers
						// reacting to it see the service already updated.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast expanded playlist loaded
						if (expandedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist means a later ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = expandedPlaylist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
						// Saving in the same call moves status from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// No expanded playlist was built, for instance when getResources returned
						// null.
						this.persistStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.persistStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.persistStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no loaded playlist savePlaylist reports ERROR_SAVING and sends an error
				// broadcast.
				this.savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing - handled by onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other case returns
	 * null with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		long fileAge = 0;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Time is taken before load so that load's duration does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Check if saved file is stale
					fileAge = now - this.loader.timestamp;
					// A max age of 0 or less skips the check. With 86,400,000 and a file stamped
					// 90,000,000 ms ago, fileAge exceeds the limit and STALE is set; a timestamp
					// in the future gives a negative age and is stale too.
					if (maxAgeMillisecs > 0
							&& (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						this.persistStatus(PlaylistStatus.STALE);
					}
					else {
						// Read playlist in from saved file
						playlist = this.loader.getPlaylist(this);
						this.persistStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fae) {
				this.persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.persistStatus(PlaylistStatus.SAVING);
			// This replaces the load-time loader; onDestroy leaves it running because status is
			// then SAVING.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.persistStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(savedIntent);
				// Returning here skips the error path below, which covers bad input and a failed
				// write alike.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.persistStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The field is set before writing so broadcasts built right after use the same value; commit
	 * writes synchronously, so readStatus sees it once this returns.
	 */
	private void persistStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return (Audio554709_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = Audio554709_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = Audio554709_PlaylistManager.readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio554709_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * The status extra is the value most recently persisted; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives one service instance and is shared with package code through the
	 * accessors below.
	 */
	private static Playlist	loadedPlaylist;

	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio554709_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
