/*
 * Runs playlist jobs one at a time on a background worker. A job can load a playlist from local
 * storage, expand it with tracks from string-array resources, or save it to a file. The finished
 * playlist is kept in a static field that the whole process can read. After each step the current
 * status is written to private SharedPreferences, so other components can check progress through
 * the static helpers without binding to the service. Results and failures are sent as local
 * broadcasts whose actions start with getActionPrefix(). A cancel request is caught before it is
 * queued and sets volatile flags, which the worker thread checks after it finishes its work.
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

public class Audio566838_PlaylistManager extends IntentService {

	/**
	 * Holds the loader or saver for the current job and is replaced by each loadPlaylist and
	 * savePlaylist call; it is volatile because the main thread reads it in onStartCommand and
	 * onDestroy while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later LOAD or
	 * EXPAND handled by this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance for as long
	 * as the process lives; EXPAND and SAVE read their input from here instead of from the intent.
	 */
	private static Playlist loadedPlaylist;

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	public Audio566838_PlaylistManager() {
		super("Audio566838_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so that the file is not left half written; only
		// loading and expanding are stopped when the service goes away.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the limit defaults to one day; createLoadIntent sends
				// 0, which turns the age check off.
				final long maxAge = intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, because a cancelled loader
					// returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					Playlist result = null;
					final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					final String filename;
					final boolean saveAfterExpanding;
					filesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
					// If the filename is null, "".equals(null) is false, so the flag is read from
					// the intent; if it is true, savePlaylist then rejects the null filename with
					// ERROR_SAVING. An empty filename always forces the flag to false.
					saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The four arrays are passed to addTracks as they are, so they are
								// expected to line up entry by entry.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.image = playlist.image;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						// The status is set before the broadcasts so that any receiver that checks
						// getStatus already sees EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// Listeners get the expanded result, which also replaces loadedPlaylist
						// just below.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = result;

							broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same job, so isSavingOrExpanding stays true
						// from the start of expansion until the save ends.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Fetch from local storage
				final long timestamp = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = timestamp - storage.timestamp;
					// Example: with maxAge of 86,400,000 ms and a file stamped 90,000,000 ms
					// earlier, the age is greater than maxAge, so the file is STALE and null is
					// returned. A negative age, meaning a stamp in the future, is also treated as
					// stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces storage, so a later cancel or onDestroy acts on the saver; onDestroy skips
		// it because the status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is always updated before the preferences, so broadcastError, which reads the
	 * field, sends the status that was just set. commit writes synchronously, which is acceptable
	 * here because it runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPrefs = getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager", 0); // MODE_PRIVATE == 0
		if (sharedPrefs != null) {
			final SharedPreferences.Editor lPrefsEditor = sharedPrefs.edit();
			if (lPrefsEditor != null) {
				lPrefsEditor.putString("STATUS", status.name());
				lPrefsEditor.commit();
			}
		}
	}

	/**
	 * This reads only the persisted value, so it works from any Context even when the service is
	 * not running; UNKNOWN is returned until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager", 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", playlistStatus.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// maxAge is set to 0 here, so a load started through this intent accepts a stored playlist
		// of any age.
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio566838_PlaylistManager.class);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Always call setStatus first, because the STATUS extra is taken from the current field. The
	 * filename and playlist id extras are left out when they are null, so receivers should check
	 * for them before use.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast name is built from this prefix, so senders, this service and
	 * receivers must all use it to match.
	 */
	public static String getActionPrefix() {
		return "com.fentera.ringtonesmobilelegendnew.Audio566838.PlaylistManager.";
	}

}
