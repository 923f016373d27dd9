/*
 * Runs playlist jobs (load, expand, save) one at a time on a background worker thread and reports
 * each outcome as a local broadcast. Each job records its progress in a status value that is kept
 * in memory and written to shared preferences, so other components can poll it. The most recently
 * loaded or expanded playlist is held in a static field. Expand and save read that field, so they
 * only have something to work on after a successful load or expand. Cancel requests are handled
 * when they arrive in onStartCommand, which sets a flag and stops the active loader or expander
 * instead of waiting in the job queue.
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

public class Audio554705_PlaylistManager extends IntentService {
	// Actions and broadcasts use ACTION_PREFIX, extras use the shorter EXTRA_PREFIX
	public static final String
		ACTION_PREFIX  = "com.fentera.ringtonesmobilelegendnew.Audio554705.PlaylistManager.",
		EXTRA_PREFIX   = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.",
		ACTION_LOAD    = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE    = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL",

		BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR",

		EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Set only after a successful load or expand, and read by expand and save. Being static, it
	 * outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and both read and write them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	public Audio554705_PlaylistManager() { super("Audio554705_PlaylistManager"); }

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending loader is cancelled unless the status is SAVING, so a save that is
	 * under way is not abandoned when the service is destroyed.
	 */
	@Override public void onDestroy() {
		if(status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending())
		) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending())
		) playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Cancel is acted on here because queued intents only reach onHandleIntent after the current
	 * job finishes. The intent is still passed to super, which queues it, and onHandleIntent then
	 * ignores it.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
				      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
				      playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			Playlist playlist = null;
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is one day. A value of 0 or less turns off
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation sources counts. The cancel flag, the loader or
					// an expander left from an earlier expand can each mark this load as
					// cancelled.
					if(cancelled || (
						playlistLoader != null && playlistLoader.isCancelled()
					) || (
						playlistExpander != null && playlistExpander.isCancelled()
					)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						final Intent retIntent = new Intent();
						retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						retIntent.addCategory(Intent.CATEGORY_DEFAULT);
						retIntent.putExtra(EXTRA_STATUS, status.name());
						retIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(retIntent);
					} else if(playlist != null) {
						final Intent retIntent = new Intent();
						retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						retIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						retIntent.putExtra(EXTRA_FILENAME, filename);
						retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(retIntent);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = getCurrentPlaylist();
				String playlistId = null != originalPlaylist ? originalPlaylist.id : null;
				if(null != originalPlaylist) {
					playlist = null;
					final int filesResId =
					      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
					      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
					      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
					      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
					      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Stops before any resources are read if a cancel has already arrived.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if(originalPlaylist != null) {
						final Resources resources = this.getResources();
						if(resources != null) {
							// The constructor receives the id and name. The other metadata is
							// copied field by field from the current playlist, and the four
							// resource arrays supply the tracks.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if(playlistExpander != null) {
								final String[] filesArr = resources.getStringArray(filesResId);
								final String[] titlesArr = resources.getStringArray(titlesResId);
								final String[] descriptionsArr =
								      resources.getStringArray(descriptionsResId);
								final String[] trackTypesArr =
								      resources.getStringArray(trackTypesResId);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.category = originalPlaylist.category;
								playlistExpander.image = originalPlaylist.image;
								playlist = playlistExpander.addTracks(filesArr,
								      titlesArr,
								      descriptionsArr,
								      trackTypesArr
								).build();
							}
						}
					}
					// Cancellation is checked first, then a built playlist, and anything else is
					// treated as an error.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the new playlist before the broadcast goes out
						// and before the static current playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							final Intent retIntent = new Intent();
							retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(retIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(save) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist originalPlaylist = getCurrentPlaylist();
				// If nothing has been loaded or expanded yet, this gets null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(originalPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded without failure or cancellation and is recent
	 * enough. Otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before the load starts. For example, with a one-day maxAge of
				// 86400000 and a file timestamp two hours earlier, age is 7200000, so the playlist
				// is FRESH. A timestamp later than now gives a negative age, which counts as STALE
				// unless the check is turned off.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(! playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by one that wraps this playlist. While the status is
		// SAVING, onDestroy leaves it running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent retIntent = new Intent();
			retIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			retIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(retIntent);
		} catch(final IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 * broadcastError reads the status field, so setStatus has to be called before it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings =
		      this.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio554705.PlaylistManager", 0);
		if(settings != null) {
			final SharedPreferences.Editor prefEditor = settings.edit();
			if(prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string always comes from an enum
	 * name written by setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
		      wrapper.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio554705.PlaylistManager", 0);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		;
	}

	/**
	 * The max age of 0 means the saved file is accepted no matter how old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent retIntent =
		      new Intent(ACTION_LOAD, null, context, Audio554705_PlaylistManager.class);
		retIntent.putExtra(EXTRA_FILENAME, filename);
		retIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retIntent;
	}

	/**
	 * The status name is always included. The filename and playlist id are added only when
	 * non-null, so a receiver has to check for their presence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_ERROR);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) retIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) retIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(retIntent);
	}
}
