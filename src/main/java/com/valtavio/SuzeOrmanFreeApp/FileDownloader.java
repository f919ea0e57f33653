/*
 * Runs queued download requests one after another on the IntentService worker thread and reports
 * each stage through local broadcasts. Cancelling takes two paths. onStartCommand, on the main
 * thread, cancels a matching running Transfer at once and records the cancel in cancelRequests, so
 * that requests still queued are skipped when reached. The CANCEL intent itself reaches the worker
 * after those requests and clears the record. The running Transfer is the state the two threads
 * share; it sits in a volatile field and is cleared when each download ends.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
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

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread. It sends
 * the Accept header it is given and refuses a response whose MIME type is among
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR,
 * each with FROM_URI and the AUDIO_CACHE_FILENAME the request carried. The CANCEL action stops
 * the transfers of FROM_URI requested up to its TIMESTAMP, running or still queued. A transfer
 * that fails or is cancelled leaves no partial file.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";

    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most this often while bytes arrive, and once more at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The transfer on the worker thread. cancelled is set from the main thread by CANCEL or
     * onDestroy, which also disconnect the connection to end a blocked read.
     */
    private static class Transfer {
        final String fromUri;
        final long timestamp;
        /**
         * Both fields are volatile so that the worker's read loop sees a cancel on its next check
         * without locking.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Transfer(String fromUri, long timestamp) {
            this.fromUri = fromUri;
            this.timestamp = timestamp;
        }

        /**
         * The flag is set before disconnecting, so the IOException the disconnect causes is
         * treated as a cancel rather than an error.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }
    }

    /**
     * The latest CANCEL timestamp for each uri whose CANCEL intent the worker has not reached
     * yet. A queued request of that uri made up to that time is cancelled when its turn comes.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    /**
     * The transfer the worker is running, or null between requests; volatile because
     * onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Transfer transfer;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL takes effect here at once, on the main thread. It is still queued for the worker,
     * which then forgets the cancel, since every request made before it has had its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel acts even while the worker is busy
        // with the very download it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A missing timestamp reads as 0, which matches only requests whose own timestamp is
            // also 0 or missing.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
            if (fromUri != null) {
                // put replaces any earlier entry for the uri, so the last CANCEL received sets the
                // cutoff.
                cancelRequests.put(fromUri, timestamp);
                Transfer current = transfer;
                // Example: a transfer stamped 100 is stopped by a CANCEL stamped 150, while a
                // request stamped 200, made after the cancel, keeps running.
                if (current != null && fromUri.equals(current.fromUri) && current.timestamp <= timestamp) {
                    current.cancel();
                }
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent on the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping the service breaks off the running transfer, so the worker ends it as cancelled
        // and removes its partial file.
        Transfer current = transfer;
        if (current != null) {
            current.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelRequests.remove(fromUri);
            }
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A request without a timestamp counts as 0, so any cancel of its uri stamped 0 or later
        // applies to it.
        Transfer current = new Transfer(fromUri, request.getLongExtra(EXTRA_TIMESTAMP, 0L));

        // Published before the queued cancels are read: a CANCEL arriving in between sees it.
        transfer = current;
        // The transfer is published before the record is read: a cancel recorded just before is
        // caught here, and one arriving just after finds the transfer.
        Long cancelTime = fromUri != null ? cancelRequests.get(fromUri) : null;
        if (cancelTime != null && current.timestamp <= cancelTime) {
            // Cleared again because this request ends here; no DOWNLOADING is sent for it.
            transfer = null;
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }

        // DOWNLOADING also carries TO_PATH, so receivers learn where the file will appear before
        // any bytes arrive.
        Intent downloading = newBroadcast(BROADCAST_DOWNLOADING, request);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloading);

        // Only a handle: the file is created when the output stream opens below, so failures
        // before that leave nothing on disk.
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // openConnection does not contact the server yet; the request is made by
            // getResponseCode.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            current.connection = connection;
            // A cancel that came after the transfer was published but before the connection was
            // set had nothing to disconnect, so the flag is checked here.
            if (current.cancelled) {
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, including redirects the connection did
            // not follow itself.
            if (responseCode < 200 || responseCode >= 300) {
                sendError(request, getString(R.string.download_error_http, responseCode));
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                // Parameters after the first ";" are dropped and the case is folded, so
                // "Audio/MPEG; charset=x" becomes "audio/mpeg"; entries in the list must be
                // lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mimeType)) {
                    sendError(request, getString(R.string.download_error_mime_type, mimeType));
                    return;
                }
            }
            // getContentLength returns -1 when the length is missing or too large for an int; that
            // becomes 0, the unknown-size value of PROGRESS.
            long totalBytes = Math.max(connection.getContentLength(), 0);

            long readBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Starting the clock now means the first PROGRESS comes with the first chunk that
                // arrives 250 ms or more after the transfer began.
                long lastProgress = System.currentTimeMillis();
                int count;
                // The flag is tested before each read; a read that is already blocked is ended by
                // the disconnect in Transfer.cancel, which surfaces as an IOException below.
                while (!current.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    readBytes += count;
                    long now = System.currentTimeMillis();
                    // Example: chunks arriving 100, 260 and 300 ms after the start give a single
                    // PROGRESS, at 260 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(request, readBytes, totalBytes);
                    }
                }
            } finally {
                // Both streams are closed before the outcome is judged, so the file is either
                // complete on disk or free to delete.
                out.close();
                in.close();
            }
            // The loop also ends without an exception when the flag is set between reads; the
            // partial file is removed here.
            if (current.cancelled) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // This last PROGRESS reports the full count even when the interval had not elapsed.
            sendProgress(request, readBytes, totalBytes);

            Intent downloaded = newBroadcast(BROADCAST_DOWNLOADED, request);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            // The autoplay flag and the optional PendingIntent are passed through untouched, for
            // the receiver of DOWNLOADED to act on.
            downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions are caught as well, so any failure from the connection ends in one
            // broadcast and a deleted file.
            file.delete();
            // A disconnect made by a cancel arrives here as an IOException; the flag tells it
            // apart from a real network error.
            if (current.cancelled) {
                broadcast(BROADCAST_CANCELLED, request);
            } else {
                String message = e.getLocalizedMessage();
                sendError(request, getString(R.string.download_error_io,
                        message != null ? message : e.getClass().getSimpleName()));
            }
        } finally {
            // Disconnecting here releases the connection on every path, including the early
            // returns above.
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared last, so a cancel arriving after this finds no transfer and only leaves a
            // record for queued requests.
            transfer = null;
        }
    }

    /**
     * A broadcast of the action carrying the request's FROM_URI and AUDIO_CACHE_FILENAME.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Every broadcast carries the DEFAULT category, so a receiver's IntentFilter must list
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing these two extras lets a receiver tell which request a broadcast is about without
        // tracking any state.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    /**
     * A total of 0 stands for an unknown size.
     */
    private void sendProgress(Intent request, long readBytes, long totalBytes) {
        Intent progress = newBroadcast(BROADCAST_PROGRESS, request);
        progress.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        progress.putExtra(EXTRA_PROGRESS_BYTES, readBytes);
        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progress);
    }

    private void sendError(Intent request, String message) {
        Intent error = newBroadcast(BROADCAST_ERROR, request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }
}
