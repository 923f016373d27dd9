/*
 * Runs each start command as a job on one worker thread, so downloads happen strictly in arrival
 * order and each job ends with stopSelf for its own start id. A CANCEL command is recorded in
 * cancelTimes at once, on the main thread, and also queues a job that downloads nothing. A
 * download already running therefore sees the cancel between reads, and one still queued sees it
 * before it starts. download checks the request, streams the body to the part file with throttled
 * progress, and renames it over the target; every outcome goes out through result, which copies
 * the request's extras.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request after the other on a worker thread.
 * The data goes to TO_PATH + ".part" first and is renamed when complete; with OVERWRITE false an
 * existing TO_PATH is kept and reported as downloaded. ACCEPT_HEADER is sent as the Accept header,
 * and an answer whose type is in UNACCEPTABLE_MIME_TYPES is an error.
 * <p>
 * Broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying all the request's extras.
 * FileDownloader.action.CANCEL stops the download of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {
    /**
     * Bytes read per loop; progress grows by at most this much between cancel checks.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Minimum gap between PROGRESS broadcasts; since lastReport starts at 0, the first chunk read
     * always reports.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One thread, created in onCreate and shut down with interrupts in onDestroy.
     */
    private ExecutorService executor;
    /** Address to the TIMESTAMP of the latest CANCEL for it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && "com.fentera.ringtonesmobilelegendnew.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
            if (from != null) {
                // With no TIMESTAMP the cancel time is Long.MAX_VALUE, which cancels any request
                // for that address whatever its own stamp; a later CANCEL for the same address
                // replaces the earlier time.
                cancelTimes.put(from, intent.getLongExtra("com.fentera.ringtonesmobilelegendnew.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }

        // Every command queues a job, so the service stops after the last one.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only requests with no action download; a CANCEL job runs just so that its start
                // id is passed to stopSelf in turn.
                if (intent != null && intent.getAction() == null) {
                    download(intent);
                }
                // stopSelf with this id stops the service only when no later command has arrived,
                // so jobs still queued keep it alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * A cancel time at or after the request's stamp wins, e.g. a cancel stamped 500 stops a
     * request stamped 400 but not one stamped 600.
     */
    private boolean isCancelled(String from, long requested) {
        Long cancelled = cancelTimes.get(from);
        return cancelled != null && cancelled >= requested;
    }

    final void download(Intent request) {
        String from = request.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI");
        String toPath = request.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its address stops
        // it.
        long requested = request.getLongExtra("com.fentera.ringtonesmobilelegendnew.extra.TIMESTAMP", 0);
        if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        if (isCancelled(from, requested)) {
            // The entry is used up here, so a later request for the same address is not stopped by
            // it.
            cancelTimes.remove(from);
            broadcast(request, "CANCELLED");
            return;
        }

        broadcast(request, "DOWNLOADING");

        File target = new File(toPath);
        // Checked before connecting, so a kept file costs no network traffic.
        if (target.exists() && !request.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }

        // Writing to a separate part file leaves an existing target whole until the new data is
        // complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.fentera.ringtonesmobilelegendnew.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters after ";" are dropped and the type lowercased, e.g. "Text/HTML;
                // charset=UTF-8" becomes "text/html", which only matches a list entry written in
                // lower case.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mime)) {
                    broadcastError(request, "Unacceptable content type " + mime);
                    return;
                }
            }

            // -1 when the server sends no length; then the size check below is skipped and
            // TOTAL_BYTES reports 0.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel or the interrupt from shutdownNow stops
                    // within one buffer, and the chunk just read is not written.
                    if (isCancelled(from, requested) || Thread.currentThread().isInterrupted()) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra("com.fentera.ringtonesmobilelegendnew.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TOTAL_BYTES", Math.max(total, 0));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                part.delete();
                cancelTimes.remove(from);
                broadcast(request, "CANCELLED");
                return;
            }
            // A short body, e.g. 6000 of 8192 bytes, is reported as an error instead of a
            // downloaded file.
            if (total >= 0 && done != total) {
                part.delete();
                broadcastError(request, "Download ended after " + done + " of " + total + " bytes");
                return;
            }
            // The old target is removed before the part file takes its name.
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast(request, "DOWNLOADED");
        }
        catch (IOException e) {
            // Any I/O failure, including a 15 s connect timeout or 30 s read timeout, drops the
            // part file and reports the exception text.
            part.delete();
            broadcastError(request, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String what) {
        // The outcome word becomes the last part of the action, e.g. "PROGRESS".
        Intent i = new Intent("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast." + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the request's extras lets receivers match a result to its request by FROM_URI,
        // TO_PATH or TIMESTAMP.
        i.putExtras(request);
        return i;
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }

    private void broadcastError(Intent request, String message) {
        Intent i = result(request, "ERROR");
        i.putExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
