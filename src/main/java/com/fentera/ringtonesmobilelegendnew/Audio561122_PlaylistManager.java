/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and mirrors the current phase into shared preferences
 * so other components can poll it through readStatus and its helpers. LOAD reads a file through a
 * PlaylistLoader and accepts it only if its timestamp is young enough. EXPAND builds a new
 * playlist from the static lastPlaylist plus resource string arrays, and SAVE writes lastPlaylist
 * to a file. EXPAND and SAVE therefore depend on an earlier successful LOAD or EXPAND, or on
 * setLastPlaylist. CANCEL is acted on in onStartCommand, which runs ahead of the queued work.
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

public class Audio561122_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions are this prefix plus "broadcast.*". Incoming actions are literal strings
	 * that use the same prefix plus "action.*".
	 */
	public static String getActionPrefix() {
		return "com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.";
	}

	/**
	 * Static, so it outlives each service instance and links separate LOAD, EXPAND and SAVE
	 * intents.
	 */
	private static Playlist lastPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Also read by broadcastError, so the value set just before an error broadcast is what
	 * receivers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by CANCEL and never cleared here, so later LOAD or EXPAND intents handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	static void setLastPlaylist(Playlist newLastPlaylist) {
		lastPlaylist = newLastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public Audio561122_PlaylistManager() {
		super("Audio561122_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so an in-progress write is not cut off. The
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		// Handled here and not in onHandleIntent, because that queue may still be busy with the
		// very job being cancelled. The intent is still passed to super, so it later reaches the
		// empty CANCEL branch.
		if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit. createLoadIntent passes 0 instead, which
				// turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a playlist that did load is still discarded if a
				// cancel arrived meanwhile. A builder left over from an earlier EXPAND is checked
				// too.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent ret = new Intent();
						ret.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						ret.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only on success, which is what EXPAND and SAVE later read.
						lastPlaylist = playlist;
						ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
						ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(ret);
					}
				} else {
					final Intent ret = new Intent();
					ret.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					ret.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
					ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(ret);
				}
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = lastPlaylist;
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// These default to 0, so callers must supply all four ids or getStringArray will
				// not find the resource.
				int filesArrayId = intent.getIntExtra(
						"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayId = intent.getIntExtra(
						"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayId = intent.getIntExtra(
						"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayId = intent.getIntExtra(
						"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent
						.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				Playlist newPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (basePlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// Only id and name go through the constructor. The other metadata is
						// copied onto the expander before tracks are added.
						builder = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.name);
						if (builder != null) {
							String files[] = r.getStringArray(filesArrayId);
							String titles[] = r.getStringArray(titlesArrayId);
							String descriptions[] = r
									.getStringArray(descriptionsArrayId);
							String trackTypes[] = r
									.getStringArray(trackTypesArrayId);

							builder.author = basePlaylist.author;
							builder.description = basePlaylist.description;
							builder.image = basePlaylist.image;
							builder.category = basePlaylist.category;

							newPlaylist = builder.addTracks(files, titles,
									descriptions, trackTypes).build();

						}
					}
				}
				// Re-checked after build because a CANCEL can arrive mid-expansion through
				// onStartCommand.
				if (builder != null && builder.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent ret = new Intent();
						ret.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						ret.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = newPlaylist;
						ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(ret);
					}
					// Saving runs after the EXPANDED broadcast, moving status through SAVING to
					// SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. A null value ends in ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				String filename = intent
						.getStringExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.CANCEL".equals(action)) {
				// already handled
			}
		}
	}

	/**
	 * Returns null unless the file loads completely and passes the age check. The reason is left
	 * in status for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				long age = 0;
				// A cancel without failure leaves status at LOADING. The caller's cancellation
				// check then reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed midway
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, now 10,000 and timestamp 4,000 give age 6,000. With a maximum
					// of 5,000 this is STALE. A negative age, meaning a timestamp in the future,
					// is also stale, and a maximum of 0 or less accepts any age.
					age = now - loader.timestamp;
					if (maxAgeMillisecs > 0L
							&& (age < 0L || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy's SAVING guard protects this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent ret = new Intent();
					ret.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					ret.addCategory(Intent.CATEGORY_DEFAULT);
					ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(ret);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus called elsewhere sees the new phase as soon as
	 * this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw
				.getSharedPreferences("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null) {
			// Only updateStatus writes this key, always with an enum name, so valueOf gets a valid
			// constant.
			if (settings.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ret = readStatus(cw);
		return ret == PlaylistStatus.LOADING
				|| ret == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ret = readStatus(cw);
		return ret == PlaylistStatus.SAVING || ret == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 disables the staleness check, so any saved file is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent("com.fentera.ringtonesmobilelegendnew.Audio561122.PlaylistManager.action.LOAD", null, ctx,
				Audio561122_PlaylistManager.class);
		i.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Status is read at send time, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent ret = new Intent();
		ret.setAction(getActionPrefix() + "broadcast.ERROR");
		ret.addCategory(Intent.CATEGORY_DEFAULT);
		ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			ret.putExtra("com.fentera.ringtonesmobilelegendnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(ret);
	}

}
