/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent branches on the action: a
 * load reads a file through Playlist.PlaylistLoader and checks its age, an expand rebuilds the
 * current playlist from four string-array resources with Playlist.PlaylistExpander, and a save
 * writes the current playlist out. The static currentPlaylist links these steps, because a
 * successful load or expand replaces it and expand and save read it. Every status change is also
 * committed to shared preferences, so other components can poll progress through the static
 * getStatus helpers.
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

public class Audio561200_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main thread;
	 * each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared here, so later load and expand intents handled by
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and callers can reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFIX =
		"com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * Extra keys use their own prefix, which differs from PREFIX, so senders and receivers must
	 * use these exact constants.
	 */
	private static final String EXTRA_PREFIX =
		"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Preferences file that holds the status name under PREFS_KEY_STATUS; getStatus reads it back
	 * with valueOf.
	 */
	private static final String PREFS_FILENAME =
		"com.fentera.ringtonesmobilelegendnew.Audio561200.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	public Audio561200_PlaylistManager()
	{
		super("Audio561200_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is the one writing the file, so it is left running; only a
		// pending or running load is marked cancelled, through its state field.
		if ( status != PlaylistStatus.SAVING
			 && playlistLoader != null
			 && (playlistLoader.isPending() || playlistLoader.isRunning()) )
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( playlistExpander != null
			 && (playlistExpander.isRunning() || playlistExpander.isPending()) )
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
		// waiting behind the intent being handled; it is still passed to super and reaches
		// onHandleIntent later, where it does nothing.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if ( playlistLoader != null )
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( playlistExpander != null )
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails before any loader is created, and the error
				// broadcast then carries no filename extra.
				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading returns, because the loader can finish its work before it
				// notices a cancel request.
				if ( this.cancelled
					 || (playlistLoader != null && playlistLoader.isCancelled())
					 || (playlistExpander != null && playlistExpander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				if ( playlist != null )
				{
					if ( playlist != null )
					{
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else
				{
					// The status extra carries the reason that loadPlaylist set: STALE, NOT_FOUND
					// or ERROR_LOADING.
					Intent intent3 = new Intent();
					intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent3.addCategory(Intent.CATEGORY_DEFAULT);
					intent3.putExtra(EXTRA_STATUS, status.name());
					intent3.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent3);
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded partway through.
				final Playlist origPlaylist = currentPlaylist;
				String origPlaylistId = null;
				Playlist expandedPlaylist = null;

				if ( origPlaylist != null )
				{
					origPlaylistId = origPlaylist.id;
					// The four IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply every one.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off, but a null name passes this test: with the
					// flag true, savePlaylist then rejects null and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if ( this.cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylist.id);
						return;
					}
					else
					{
						if ( origPlaylist != null )
						{
							Resources res = getResources();
							if ( res != null )
							{
								// Stored in the field so a cancel request can reach it while
								// addTracks and build run.
								playlistExpander =
									new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
								if ( playlistExpander != null )
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descs = res.getStringArray(descsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expander is built from only the id and the name, so the
									// other metadata is copied across by hand.
									playlistExpander.description = origPlaylist.description;
									playlistExpander.author = origPlaylist.author;
									playlistExpander.category = origPlaylist.category;
									playlistExpander.image = origPlaylist.image;
									expandedPlaylist =
										playlistExpander
										.addTracks(files, titles, descs, trackTypes)
										.build();
								}
							}
						}
					}

					// Catches a cancel that arrived while the tracks were being added or the
					// playlist was being built.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylistId);
						return;
					}

					if ( expandedPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before broadcast receivers hear
						// about it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if ( expandedPlaylist != null )
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding )
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, origPlaylistId);
					}
				}
				else
				{
					// Nothing has been loaded or set yet, so there is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}			
			else if ( ACTION_SAVE.equals(action) )
			{
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null after recording why. now is read before the load, so
	 * the time spent reading does not count toward the age. Example: maxAge 86400000 and a
	 * timestamp 90000000 ms old give age > maxAge, so STALE. A timestamp in the future gives a
	 * negative age, which is also STALE. A maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String inFileName, long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		final Playlist playlist;
		if ( playlistLoader != null )
		{
			try
			{
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, inFileName);
				// load can return normally after it was cancelled or failed, so its flags are
				// checked before its result is used.
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long ageMillisecs = now - playlistLoader.timestamp;
				if ( maxAgeMillisecs > 0
					 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) )
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException fnfEx)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException ioEx)
			{
				// Falls through to ERROR_LOADING below.
				ioEx.printStackTrace();
			}
		}
		// Reached after an IOException; this overwrites nothing set earlier because the other
		// paths return first.
		setStatus(PlaylistStatus.ERROR_LOADING);
		return null;
	}

	/**
	 * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING,
	 * with an error broadcast that carries the given name if it is not null.
	 */
	private void savePlaylist(Playlist playlist, String outFileName)
	{
		if ( playlist != null && outFileName != null && !"".equals(outFileName) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees SAVING and leaves this writer alone; a
			// cancel intent still sets its state to CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if ( playlistLoader != null )
			{
				try
				{
					playlistLoader.save(this, outFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, outFileName);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException ioEx)
				{
					ioEx.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(outFileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf only gets names that setStatus
	 * wrote, since the key is set nowhere else in this class.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(PREFS_KEY_STATUS) )
			status =
				PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded this way is
	 * used whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String inFileName)
	{
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, context, Audio561200_PlaylistManager.class);
		loadIntent
		.putExtra(EXTRA_FILENAME, inFileName)
		.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Adds the current status name so receivers can tell the different failures apart on the one
	 * ERROR action.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * PREFIX is the shared base of both the action names and the broadcast names, not only the
	 * actions.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}
}
