/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL
 * intents. Cancel is acted on in onStartCommand, so it can flag work already under way before the
 * queued intent reaches the worker. Every step records a PlaylistStatus in a volatile field and in
 * a private preferences file, which the static helpers read from any ContextWrapper. The playlist
 * produced by a load or an expand becomes the static currentPlaylist, which expand and save then
 * take as input, so they need a prior load or setCurrentPlaylist.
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

public class Audio561139_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load, and also the saver during a save, which is why
	 * onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Set only by ACTION_CANCEL and not reset anywhere in this class, so later loads in the same
	 * service instance report CANCELLED_LOADING and later expands stop early.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Shared by actions, broadcasts and the preferences name; the extras use a different prefix.
	 */
	private static final String PREFIX = "com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager.";

	/**
	 * Static, so it outlives each service instance and is shared with callers through the
	 * accessors below; access is not synchronized.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio561139_PlaylistManager()
	{
		super("Audio561139_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled, but not while SAVING, since loadTask then
		// holds the saver and a save should finish.
		if (status != PlaylistStatus.SAVING && loadTask != null &&
				(loadTask.isPending() || loadTask.isRunning()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent can be null when the system restarts the service.
		if (intent != null)
		{
			final String action = intent.getAction();
			// onHandleIntent runs queued intents one at a time, so a cancel sent there would only
			// arrive after the work it means to stop; flagging here stops it mid-run, and stopSelf
			// then leads to onDestroy.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the super call; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename yields an ERROR_LOADING broadcast with no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checks every cancel source after the blocking load, including an expander
					// left from an earlier intent.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							onPlaylistFinishedLoading(playlist, filename);
						}
						else
						{
							// Not cancelled but no playlist: EXTRA_STATUS tells receivers why, as
							// NOT_FOUND, STALE or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so a later change to the static field cannot swap the source
				// mid-expand.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					Resources resources;
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before building any expander, so no resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if ((resources = getResources()) != null)
					{
						// The expander receives the source metadata and the four resource arrays,
						// and build produces a new playlist.
						expandTask = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.name);
						if (expandTask != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandTask.author = playlistToExpand.author;
							expandTask.category = playlistToExpand.category;
							expandTask.description = playlistToExpand.description;
							expandTask.image = playlistToExpand.image;
							expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// onStartCommand or onDestroy may have cancelled the expander while it was
					// building.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Null here means getResources returned null or the build produced
						// nothing, reported as ERROR_EXPANDING.
						if (expandedPlaylist != null)
						{
							onPlaylistFinishedExpanding(expandedPlaylist, playlistToExpand, saveAfterExpanding, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Uses currentPlaylist; if it or the filename is null or empty, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and is fresh enough. Otherwise status ends
	 * as STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loadTask != null)
		{
			try
			{
				// Captured before the load, so the time spent loading does not count toward the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loadTask.load(this /* context */, filename);
				// A cancelled or failed load leaves the playlist null; a failed one sets ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.hasFailed())
				{
					long age = currentTimeMillis - loadTask.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds it and
					// the result is STALE with a null playlist. A future timestamp gives a
					// negative age, which is also stale, and a maxAge of 0 or less skips the
					// check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loadTask.getPlaylist(this /* context */);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loadTask.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught ahead of IOException, its superclass, so a missing file reports
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void onPlaylistFinishedLoading(Playlist playlist, String sourceFilename)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast, so receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void onPlaylistFinishedExpanding(Playlist playlist, Playlist sourcePlaylist, boolean saveAfterExpanding,
			String filename)
	{
		if (playlist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		// The save runs on the same worker thread after the broadcast, so status moves from
		// EXPANDED through SAVING to SAVED or ERROR_SAVING.
		if (saveAfterExpanding)
			savePlaylist(playlist, filename);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any finished loader; onDestroy leaves it alone because status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try
			{
				loadTask.save(this /* context */, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; both report ERROR_SAVING with the filename
		// when it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus in other components sees each step before the
		// next begins.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; stored values always come from status.name(), so
	 * valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	/**
	 * A max age of 0 accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio561139_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status field, so each caller sets the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets receivers build filters matching the action and broadcast names.
	 */
	public static String getActionPrefix() { return PREFIX; }

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * The extras use the PlaylistManager prefix without Audio561139, so senders must use these
	 * constants rather than PREFIX.
	 */
	public static final String EXTRA_FILENAME = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Preferences file name: the prefix without its trailing dot.
	private static final String PREFS_NAME = "com.fentera.ringtonesmobilelegendnew.Audio561139.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name.
	 */
	private static final String PREFS_STATUS = "STATUS";

}
