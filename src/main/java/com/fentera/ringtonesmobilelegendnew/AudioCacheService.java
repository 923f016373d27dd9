/*
 * Keeps an in-memory map of cached audio items for one named cache file and drives separate
 * services that download, save, load and update those items, learning their outcome through local
 * broadcasts. Requests arrive as onStartCommand actions or direct calls on the bound service.
 * enqueueDownload starts FileDownloader, and the receivers update item states, count finished
 * downloads and re-broadcast AudioCache events. Shared state is currentMap with currentFileName,
 * the static mapsByFileName registry through which maps are handed over by file name, pendingUrls,
 * and activeDownloads, which holds the foreground notification. Item status changes stamp
 * lastLoadTime and a confirmed save stamps lastSaveTime; comparing the two decides whether a save
 * is needed.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHelper, so bound clients query and change cache items through the public final
 * methods that all delegate to currentMap.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Local (in-process) broadcast manager, used both to register the four receivers and to send
     * every AudioCache broadcast.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that currentMap belongs to; empty until setCurrentFile or a load
     * picks one, and used as the fallback name for the SAVE_CACHE and LOAD_CACHE actions.
     */
    private String currentFileName = "";
    /**
     * Number of enqueued downloads not yet finished; while above zero the service stays in the
     * foreground, and decrementDownloads clamps it back to zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save now running, or empty; startSaver refuses a second save of the same
     * name, and the saver receiver ignores outcomes for any other name.
     */
    private String savingFile;
    /**
     * A load that waits for the running save; the saver receiver starts it once the save ends in
     * any way, and startLoader clears it when it starts that file itself.
     */
    private String pendingFileName = "";

    /**
     * lastLoadTime is refreshed on every item status change and on each load, lastSaveTime on each
     * confirmed save; hasUnsavedChanges is true while the first is later.
     */
    private long lastSaveTime,lastLoadTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;
    /**
     * URLs handed to FileDownloader and not yet finished; created lazily and reset to null when
     * emptied, so a null set means nothing is pending.
     */
    private Set<String> pendingUrls;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static so the registry outlives the service instance; putMap stores a map here before a
     * saver starts, because the saver intent carries only the file name, not the map.
     */
    private static Map<String, AudioCacheMap> mapsByFileName;

    /**
     * Optional extra listener that itemListener forwards every status change to when it is set.
     */
    private CacheHelper.StatusCallback statusListener;

    /**
     * Foreground service notification.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives per-file deletion results from AudioCacheMap and turns them into a DELETED
     * broadcast or an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, boolean deleted) {
            // The same broadcasts are sent by deleteCached's own callback, so listeners see one
            // format whatever path removed the file.
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the field so the CacheHelper methods have a map before onCreate; onCreate
     * replaces it again if it is null or the shared EMPTY map.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Attached as statusCallback of whichever map is current, so every item state change of that
     * map reaches the listeners.
     */
    private CacheHelper.StatusCallback itemListener = new CacheHelper.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping here is what marks the map as changed for hasUnsavedChanges; a single
            // status change after the last save makes the next saveIfChanged start a save.
            lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.STATUS", status.name());
            intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILE", key);
            // Listeners receive the state as its enum name and the item key in the FILE extra.
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder that wraps this instance, so bound code calls the CacheHelper
        // methods directly; a new binder is built on each bind.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered, since each registration goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised once here; enqueueDownload and deleteCached later ask
        // NetworkUtils.isAvailable before any work.
        NetworkUtils.init(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // on API >= 26 the notification channel has to be created
        if (Build.VERSION.SDK_INT >= 26) {
            // The foreground notification built in getNotificationBuilder names this channel, so
            // on API 26 and later it must exist before startForeground is called.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration keeps download progress updates
            // silent and off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a map that was cleared or replaced by the shared empty map, which must
        // not receive item updates.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }

        // Without this callback, changes to the map would neither be broadcast nor mark the cache
        // as unsaved.
        currentMap.statusCallback = itemListener;

        // Each receiver is registered only once per instance; onDestroy unregisters it and sets
        // the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.ERROR");
            // The category matters because every sender adds CATEGORY_DEFAULT and intent filters
            // must match all categories of an intent.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name means no save is considered running, so startSaver
                // accepts the first request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the cache actions sent with startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a missing action would fail on the equals calls
        // below.
        final String action = intent.getAction();

        if (action.equals("com.fentera.ringtonesmobilelegendnew.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.fentera.ringtonesmobilelegendnew.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME extra falls back to the current file; when both are
            // empty, startSaver rejects the request.
            String saveFileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
            if ((saveFileName == null || saveFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                saveFileName = currentFileName;
            }

            // Example: with lastLoadTime 1000 and lastSaveTime 1200 nothing changed since the
            // save, so an ONLY_IF_CHANGED request is dropped.
            boolean onlyIfChanged = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasUnsavedChanges()) {
                // do nothing
            }
            else {
                saveCache(saveFileName);
            }
        } else if (action.equals("com.fentera.ringtonesmobilelegendnew.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // startLoader drops null or empty keys and a file that is already loading.
            startLoader(key);
        } else if (action.equals("com.fentera.ringtonesmobilelegendnew.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent once the file has arrived,
            // letting the caller start playback.
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT");

            // The boolean result is ignored here; failures reach listeners only through broadcasts
            // or the lack of them.
            enqueueDownload(url, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.fentera.ringtonesmobilelegendnew.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
            // Deletion runs in the background; the DELETED or ERROR broadcast reports the outcome.
            deleteCached(url);
        }

        // Not sticky: if the process is killed, the system does not recreate the service just to
        // redeliver a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late broadcast touches currentMap after it is set to
        // null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is cleared, since it saves that map under currentFileName.
        saveIfChanged();

        // Detaching the listeners keeps a map that stays in the static registry from calling back
        // into this dead instance.
        if (currentMap != null) {
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * Save currentMap for currentFileName if changed.
     */
    private void saveIfChanged() {
        // The save starts only when an item changed after the last confirmed save; see
        // hasUnsavedChanges.
        if (hasUnsavedChanges()) {
            long t = System.currentTimeMillis();
            startSaver(this.currentFileName, this.currentMap);
        }
    }

    private void saveCache(String fileName) {
        // Always saves the map that is current, even under another file name, as setCurrentFile
        // does for the outgoing name.
        startSaver(fileName, this.currentMap);
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // Rejects empty names, a missing map and a second save of the name already being saved;
        // that save's outcome clears savingFile again.
        if (fileName == null || fileName.length() == 0 || map == null || fileName.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registering first lets the saver find the map by the file name in its intent; a save of
        // the current map under a new name also adds that name to the registry.
        putMap(fileName, map);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", fileName);
        // Set before starting, so the saver receiver can match the SAVED, CANCELLED or ERROR
        // broadcast that names this file.
        savingFile = fileName;
        // Started as a foreground service on API 26 and later, since it is started while downloads
        // may run and must survive in the background.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    final void startLoader(String fileName) {
        // A file that is already loading is not loaded twice; loadingFile is cleared when the load
        // ends as loaded, cancelled, not found or in error.
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", fileName);
        // Set before the service starts, so an immediate CANCELLED or error broadcast finds its
        // name here.
        loadingFile = fileName;
        startService(intent);
        // A deferred load for this same file is now under way, so it must not be started again
        // after the next save.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Passing a null map removes the entry for that name; an empty or null name is ignored.
     */
    public static void putMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        // Created lazily as a ConcurrentHashMap, so reads from other threads see consistent
        // entries.
        if (mapsByFileName == null) {
            mapsByFileName = new ConcurrentHashMap<>();
        }

        if (mapsByFileName != null) {
            // A non-null map replaces any earlier map under the same name.
            if (map != null) {
                mapsByFileName.put(fileName, map);
            }
            else {
                mapsByFileName.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name and before any map was ever registered.
     */
    public static AudioCacheMap getMap(String fileName) {

        if (fileName == null || fileName.length() == 0) {
            return null;
        }

        // Lookups never create the registry; only putMap does.
        if (mapsByFileName != null) {
            return mapsByFileName.get(fileName);
        }
        return null;
    }

    /**
     * Folds a second cache file into the current map: the loader is started in merge mode and the
     * LOADED handler merges, adopts and deletes that file. fileName must not be null.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            // skip files already known to be missing
            boolean notFound = false;

            if (fileName.length() > 0) {
                // Files found missing earlier are remembered in these private preferences under
                // "notfound_" plus the name, so the loader is not started for them again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            // The current file itself is never merged into itself, so its name is excluded.
            if (!notFound) {
                // load the file so that it gets merged into the current map and deleted
                if (!fileName.equals(this.currentFileName)) {
                    // Unlike startLoader, this bypasses loadingFile, so a merge load can run
                    // beside an ordinary load.
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", fileName);
                    // The flag makes the loader's broadcasts take the merge-and-delete branches of
                    // AudioCacheLoaderReceiver.
                    intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Makes fileName current. When no map for it is in memory, a new map (holding the outgoing
     * items when saveOld is set) is registered right
     * away and a loader is started. The LOADED broadcast later calls this method again, finds that
     * map and keeps it.
     */
    private void switchCurrent(String fileName, boolean saveOld) {
        // use the map already in memory for this file, or start loading it into a new one
        AudioCacheMap newMap = AudioCacheService.getMap(fileName);
        // No map in the registry: build a fresh one now, so the current map is never absent while
        // the loader runs.
        if (newMap == null) {
            AudioCacheMap oldMap = currentMap;
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusCallback = itemListener;
            if (saveOld && oldMap != null) {
                // With saveOld, items of the outgoing map are carried into the fresh map instead
                // of being dropped.
                currentMap.merge(oldMap);
            }
            // Registering before the load lets the LOADED handler's second call of switchCurrent
            // find this very map.
            AudioCacheService.putMap(fileName, currentMap);
            // startLoader does nothing if this file is already loading, so a repeated switch
            // starts no second loader.
            startLoader(fileName);
        }
        else {
            // A map taken from the registry may still carry the listeners of an earlier owner, so
            // this instance's listeners are attached.
            newMap.deleteListener = mapListener;
            newMap.statusCallback = itemListener;
            if (saveOld) {
                // merge the items of the current map into the new one
                if (currentMap != null) {
                    // Merging a map into itself is skipped; that is the case when LOADED finds the
                    // map registered above.
                    if (newMap != currentMap) {
                        newMap.merge(currentMap);
                    }
                }
            }
            currentMap = newMap;
        }

        // Updated in both branches, so later saves and downloads are tagged with the new name.
        currentFileName = fileName;
    }

    /**
     * Switches the service to another cache file. fileName must not be null; an empty name is
     * ignored.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    // nothing to do
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0) {
                    // save the old map before switching
                    AudioCacheService.putMap(currentFileName, currentMap);
                    // The outgoing map is saved under its own name before the switch, so its items
                    // stay in that file.
                    saveCache(currentFileName);
                }
                else {
                    // no old file: merge the map in memory into the incoming one
                    switchCurrent(fileName, true);
                    return;
                }
            }

            // Reached after saving the old file or when no map exists; the incoming file starts
            // without the outgoing items.
            switchCurrent(fileName, false);
        }
    }

    /**
     * Time stamps of the same clock are compared. Example: a status change at 5000 after a save at
     * 4000 gives true until the next SAVED broadcast.
     */
    private boolean hasUnsavedChanges() {
        // was something changed after the last save?
        return lastLoadTime > lastSaveTime;
    }

    /**
     * Called both when a download is enqueued and when FileDownloader reports DOWNLOADING, which
     * also covers downloads started from elsewhere.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls =  new ArraySet<>();
        }

        // Being a set, adding a URL twice keeps one entry, so one completion clears it.
        pendingUrls.add(fromUri);
    }

    /**
     * A pending URL is not enqueued again, and completions decrement activeDownloads only for
     * pending or current-file downloads.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * One builder is created lazily and reused, so progress updates change the same foreground
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing with alert-once, so frequent progress updates neither sound nor let the user
            // swipe the notification away while downloading.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the item is already pending, already cached or just queued, and false when
     * no map, empty uri or no network stops it.
     */
    public final boolean enqueueDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A pending URL returns early, before the counter is raised, so no decrement is owed for
        // it.
        if (isPending(uri)) {
            return true;
        }

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before any checks; every branch that does not end with a queued download calls
        // decrementDownloads to keep the count balanced.
        ++activeDownloads;

        // Enters the foreground before starting the downloader, which keeps the process alive
        // while downloads run in the background.
        startForeground(R.id.audio_download_notification, n);

        // Overwrite skips the cached-file check, so an existing copy is downloaded again.
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // Both the downloaded flag and the file on disk must agree; a flag without the
                // file falls through to a fresh download.
                if (currentMap.isDownloaded(uri)) {
                    String path = currentMap.getPath(uri);
                    final File f = new File(path);
                    // Example: the flag is set and the file exists, so the state becomes READY,
                    // listeners get ALREADY_IN_CACHE with the path, and the counter goes back
                    // down.
                    if (f.exists()) {
                        currentMap.setState(uri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", uri);
                        intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        decrementDownloads();
                        return true;
                    }
                }
            }

            // Without a network nothing is queued; the code after this block undoes the counter
            // and returns false.
            if (NetworkUtils.isAvailable()) {
                currentMap.setState(uri, CacheItem.CacheState.QUEUED);

                // check and create our local directory
                File dir = new File( currentMap.getDirectory() );
                // Creates the cache directory and any missing parents; an existing directory is
                // left alone.
                dir.mkdirs();

                // The local file name is derived from the uri and stored on the item before
                // getPath is read below, so TO_PATH already uses it.
                String valid = currentMap.makeFileName(uri);
                currentMap.setFileName(uri, valid);

                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH", currentMap.getPath(uri));
                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now; the receiver compares this
                // tag with currentFileName when the result arrives.
                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                long t = System.currentTimeMillis();
                // The time of the request travels with the download for FileDownloader's own use.
                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TIMESTAMP", t);

                if (autoPlayIntent != null) {
                    downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                downloaderIntent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.OVERWRITE", false);

                // Listed mime types are refused by the downloader's request, so an HTML page in
                // place of audio is not stored.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.fentera.ringtonesmobilelegendnew.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Started with startService; this service already holds the foreground state for
                // the whole download.
                startService(downloaderIntent);

                // Marked pending only after the downloader was started, so a failure above leaves
                // no pending entry.
                addPending(uri);
                return true;
            }
        }
        // Undoes the increment above for a null map, an empty uri or no network; when nothing else
        // runs this also ends the foreground state.
        decrementDownloads();
        return false;
    }

    /**
     * Only queued or downloading items are cancelled; other states are ignored. The result arrives
     * as a CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // The CANCEL action goes to the same FileDownloader service with the uri, the time
                // and the current file name.
                Intent intent = new Intent("com.fentera.ringtonesmobilelegendnew.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", uri);

                long t = System.currentTimeMillis();
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TIMESTAMP", t);
                intent.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true when the item was marked downloaded, even if its path is empty or the file
     * already vanished; false when offline or not downloaded.
     */
    public final boolean deleteCached(final String origAddress) {
        if (currentMap != null && origAddress != null && origAddress.length() > 0) {
            // Deletion is refused without a network connection, and false is returned.
            if ( !NetworkUtils.isAvailable()) {
                return false;
            }

            if (currentMap.isDownloaded(origAddress)) {
                final String path = currentMap.getPath(origAddress);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    if (f.exists()) {
                        // The delete runs in a background task; the item flags change only in the
                        // callback, after the file is really gone.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    currentMap.setDownloaded(origAddress, false);
                                    currentMap.setState(origAddress, CacheItem.CacheState.READY);

                                    broadcastDeleted(origAddress, path);
                                }
                                else {
                                    broadcastErrorFor(origAddress, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // A file that vanished outside the cache is treated as deleted at once,
                        // without a DELETED broadcast.
                        currentMap.setDownloaded(origAddress, false);
                        currentMap.setState(origAddress, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * With no map, an empty CacheItem is returned rather than null.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }

        // Reached only after onDestroy cleared the map.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }

        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(uri);
        }

        return false;
    }

    /**
     * Sets the item's downloaded flag directly.
     */
    public final void setFlag(String uri, boolean flag) {
        if (currentMap != null) {
            currentMap.setDownloaded(uri, flag);
        }
    }

    /**
     * Forwards a progress value for the item to the current map; nothing happens without a map.
     */
    public final void setProgress2(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setState(String uri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setState(uri, status);
        }
    }

    /**
     * An empty string, not null, when there is no map.
     */
    public final String getPath(String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }
        else {
            return "";
        }
    }

    /**
     * Receives the FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every branch needs a non-empty FROM_URI and otherwise ignores the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The tag set by enqueueDownload or cancelDownload, naming the cache file that was
            // current when the request was made.
            String fileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as another file, so only the item check below can accept the
            // broadcast.
            final boolean forCurrent = fileName != null ? fileName.equals(currentFileName) : false;

            if ("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A download tagged with another file is still tracked here if the current map
                    // knows that uri.
                    if ( !forCurrent) {
                        if ( !AudioCacheService.this.currentMap.hasItem(from)) {
                            return;
                        }
                    }

                    final String path = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH");

                    // Moves the item from QUEUED to DOWNLOADING, which the status callback
                    // broadcasts as well.
                    AudioCacheService.this.currentMap.setState(from, CacheItem.CacheState.DOWNLOADING);

                    // Also records downloads that this instance did not enqueue itself.
                    addPending(from);

                    Intent i = new Intent();
                    i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", from);
                    i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    // The item in this map is updated only if the download belongs to this file or
                    // this map already has the uri.
                    if (forCurrent || AudioCacheService.this.currentMap.hasItem(from)) {
                        final String path = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH");

                        // The flag plus a file on disk is what enqueueDownload later checks to
                        // report ALREADY_IN_CACHE.
                        AudioCacheService.this.currentMap.setDownloaded(from, true);
                        AudioCacheService.this.currentMap.setState(from, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The caller's PendingIntent is sent only when autoplay was asked for;
                            // a cancelled PendingIntent is skipped.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to play
                                }
                            }
                        }

                        // Read before removePendingUrl below, since that call would make isPending
                        // false.
                        boolean pending = false;
                        if (forCurrent || isPending(from)) {
                            pending = true;
                        }

                        removePendingUrl(from);

                        broadcastDownloaded(from, path);

                        // Only counted downloads are decremented; a download known only through
                        // the map item does not lower the counter.
                        if (pending) {
                            decrementDownloads();
                        }
                    }

                    // When the download belongs to another cache file, that file's map also needs
                    // the downloaded mark; this block can run in addition to the update above.
                    if (!forCurrent) {
                        // the download belongs to another cache file: let AudioCacheUpdater mark it there
                        final String path = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH");

                        // The updater needs the cache file, key and path, so the forward is
                        // skipped when any of them is missing.
                        if (fileName != null && !fileName.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied, so autoplay and its
                                // PendingIntent reach the updater and come back in its SAVED
                                // broadcast.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.KEY", from);
                            i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PATH", path);
                            // Started as a foreground service because it is started from a
                            // broadcast while the app may be in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Progress is shown only for downloads this cache is tracking.
                    if (forCurrent || AudioCacheService.this.currentMap.hasItem(from)) {
                        long progress = intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.extra.TOTAL_BYTES", 0);


                        // Only the last path segment is shown. Example: "/data/cache/song.mp3"
                        // gives "song.mp3"; a path with no separator is shown as it is.
                        String path = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH");
                        String fileNameOnly = "";
                        if (path != null) {
                            // Falls back to a backslash only when no forward slash is found.
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf('\\');
                            }

                            if (sep >= 0) {
                                fileNameOnly = path.substring(sep + 1);
                            }
                            else {
                                fileNameOnly = path;
                            }
                        }
                        // A total of 0, the default when TOTAL_BYTES is missing, gives a progress
                        // bar with no known maximum.
                        Notification n = getNotificationBuilder()
                                .setContentText(fileNameOnly)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Reusing the startForeground id replaces the foreground notification
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (forCurrent || AudioCacheService.this.currentMap.hasItem(from)) {
                        // The state change reaches listeners through the status callback; no
                        // separate CANCELLED broadcast is sent for downloads.
                        AudioCacheService.this.currentMap.setState(from, CacheItem.CacheState.CANCELLED);

                        // Only counted downloads lower activeDownloads, which is the same rule as
                        // for DOWNLOADED.
                        if (forCurrent || isPending(from)) {
                            removePendingUrl(from);
                            decrementDownloads();
                        }
                    }
                }

            }
            else if ("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The map is marked ERROR and listeners get an ERROR broadcast, with the
                    // downloader's message when one is given.
                    if (forCurrent || AudioCacheService.this.currentMap.hasItem(from)) {
                        AudioCacheService.this.currentMap.setState(from, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(i);
                        }
                        else {
                            broadcastError();
                        }

                        // A failed download ends like a finished one for the counter, so the
                        // foreground state ends once nothing is left.
                        if (forCurrent || isPending(from)) {
                            removePendingUrl(from);
                            decrementDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only on broadcasts for savingFile; outcomes of other saves are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String saved = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                if (saved != null && saved.equals(savingFile)) {
                    // Marks the map as saved; later status changes make hasUnsavedChanges true
                    // again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", saved);
                    broadcastManager.sendBroadcast(i);

                    // Cleared so the same file name can be saved again.
                    savingFile = "";

                    // A load deferred while the save ran starts now, once the saved file is
                    // complete on disk.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String canceled = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                // A cancelled save is reported but leaves lastSaveTime alone, so the changes still
                // count as unsaved.
                if (canceled != null && canceled.equals(savingFile)) {
                    broadcastCancelled(canceled);

                    savingFile = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String errored = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                // As with a cancel, a failed save leaves the map marked as unsaved.
                if (errored != null && errored.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED has two modes: a merge load folds another file into the current map, an ordinary
         * load makes the loaded file's map current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loaded = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                if (loaded != null && loaded.length() > 0) {

                    final boolean mergeAndDelete = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.MERGE_AND_DELETE", false);
                    // Merge mode, started by loadAndMerge.
                    if (mergeAndDelete) {
                        boolean deleted = false;

                        if (loaded != null && loaded.length() > 0) {
                            // Merging the current file into itself is skipped.
                            if ( !loaded.equals(AudioCacheService.this.currentFileName)) {
                                // The loaded map is looked up by file name; if none is registered,
                                // nothing is merged or deleted and no LOADED broadcast is sent.
                                AudioCacheMap newMap = AudioCacheService.getMap(loaded);
                                if (newMap != null) {
                                    if (newMap != null) {
                                        newMap.deleteListener = AudioCacheService.this.mapListener;
                                        newMap.statusCallback = itemListener;
                                        // The current items are merged into the loaded map, which
                                        // then becomes current, so items of both files end up
                                        // together.
                                        if (newMap != AudioCacheService.this.currentMap) {
                                            if (AudioCacheService.this.currentMap != null) {
                                                newMap.merge(AudioCacheService.this.currentMap);
                                            }
                                        }
                                        // The loaded map is adopted instead of copied, and the
                                        // listeners were attached to it just above.
                                        AudioCacheService.this.currentMap = newMap;
                                        // Registered under the current file name, so later saves
                                        // write the merged items into the current file.
                                        AudioCacheService.putMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);
                                    }

                                    // then this map is merged
                                    // time to delete the file where it was contained
                                    File f = AudioCacheService.this.getFileStreamPath(loaded);
                                    // The merged file sits in the app's private files directory,
                                    // resolved by getFileStreamPath.
                                    final String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                // nothing to do after the merged file is deleted
                                            }
                                        });
                                        // The merged file is removed in the background; its items
                                        // now live in the current file once that is saved.
                                        task.execute(path);
                                    }

                                    // The file is marked as gone, so loadAndMerge will not load it
                                    // again even if the delete fails.
                                    AudioCacheService.markNotFound(AudioCacheService.this, loaded);

                                    if (loaded != null && loaded.length() > 0) {
                                        if (AudioCacheService.mapsByFileName != null) {
                                            // The entry under the merged file's name is dropped;
                                            // the same map stays registered under the current file
                                            // name.
                                            AudioCacheService.mapsByFileName.remove(loaded);
                                        }
                                    }

                                    deleted = true;
                                }
                            }
                        }

                        if (deleted) {
                            // Stamping the time marks the merged map as unsaved, so the next
                            // saveIfChanged writes it.
                            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(loaded);
                        }
                    }
                    else {
                        // An ordinary load is used only if its file is still current; a load for a
                        // file the service switched away from since is ignored.
                        if (loaded.equals(AudioCacheService.this.currentFileName)) {
                            // switchCurrent finds the map registered for this file and adopts it;
                            // with saveOld, items of a different current map are merged into it.
                            switchCurrent(loaded, true);

                            if (loaded.equals(AudioCacheService.this.pendingFileName)) {
                                AudioCacheService.this.pendingFileName = "";
                            }

                            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(loaded);

                            // Cleared last, so the same file can be loaded again later.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String canceled = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                // Only the load that is running is reported; a stale cancel is ignored.
                if (canceled != null && canceled.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(canceled);

                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String notFound = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.MERGE_AND_DELETE", false);
                // A missing merge file is marked so that loadAndMerge will not load it again; no
                // error is broadcast.
                if (mergeAndDelete) {
                    // markNotFound itself ignores a null or empty name.
                    markNotFound(AudioCacheService.this, notFound);
                }
                else {
                    if (notFound != null && notFound.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String errored = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped silently; only the running ordinary load
                // reports an error.
                if ( !mergeAndDelete) {
                    if (errored != null && errored.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Results for downloads forwarded to AudioCacheUpdater, which marked them in another cache
         * file's map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.PATH");

                    // The copied downloader extras bring the autoplay flag and PendingIntent back
                    // here.
                    final boolean autoplay = intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fentera.ringtonesmobilelegendnew.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to play
                            }
                        }
                    }

                    // A pending download is finished here: its entry is removed and the counter
                    // lowered, as for a download of the current file.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingUrl(key);

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        decrementDownloads();
                    }
                    else {
                        // A download not counted here is still announced, so listeners learn of
                        // it.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error end a pending download the same way: the entry is removed
                    // and the counter lowered, with no broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingUrl(key);

                        decrementDownloads();
                    }
                }
            }
            else if ("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingUrl(key);

                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * @param key the address of the downloaded file
     * @param path the local path of the downloaded file
     */
    final void broadcastDownloaded(String key, String path) {
        // Sent for a finished download of the current map and for downloads completed through the
        // updater.
        Intent i = new Intent();
        i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", key);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * @param filename the cache file that has been loaded into memory
     */
    final void broadcastLoaded(String filename) {
        // Sent after a file was loaded, or merged, into the current map.
        Intent i = new Intent();
        i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for cancelled saves and cancelled loads; both carry only the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries both the uri and the local path of the removed file.
     */
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", key);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A general error with no item key and no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is present but carries no key, unlike broadcastErrorFor.
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * An error tied to one item, with a readable message in ERROR_MESSAGE and the item key in
     * FILE.
     */
    final void broadcastErrorFor(String key, String error) {
        Intent i = new Intent();
        i.setAction("com.fentera.ringtonesmobilelegendnew.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE", error);
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILE", key);
        broadcastManager.sendBroadcast(i);

    }

    /**
     * Remembers that the given cache file does not need to be loaded for merging again.
     */
    private static void markNotFound(Context context, String fileName) {
        // Static with an explicit Context, so the loader receiver calls it through the outer
        // instance.
        SharedPreferences prefs;
        if (fileName != null && fileName.length() > 0) {
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key matches the one loadAndMerge reads: "notfound_" followed by the file
                    // name.
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes the flag in the background, and the in-memory value is visible
                    // at once to the next getBoolean.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Dropping the set once it is empty keeps isPending's null check true for the empty case;
     * addPending creates a new set on demand.
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            // Removing a URL that is not in the set leaves it unchanged.
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Counts down the active downloads and leaves the foreground once none are left.
     */
    private void decrementDownloads() {
        // Each call closes one increment made in enqueueDownload, or ends a download counted
        // through pendingUrls.
        --activeDownloads;

        // Clamping to zero keeps extra completions from driving the count negative; with two
        // downloads, the first completion leaves 1 and the second leaves 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The map is saved when the last download ends, so download results reach disk even if
            // no other save follows.
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

}
