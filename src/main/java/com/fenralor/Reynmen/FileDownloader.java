package com.fenralor.Reynmen;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry all the request's extras.
 * The file is written under TO_PATH + ".part" and renamed when complete, so a cancelled or
 * failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.Reynmen.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.Reynmen.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.Reynmen.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.Reynmen.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.example.Reynmen.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.example.Reynmen.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.Reynmen.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.Reynmen.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.Reynmen.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.Reynmen.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.Reynmen.extra.ERROR_MESSAGE";
    /**
     * Used for connecting and again for each read, 30 s apiece.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * At most four PROGRESS broadcasts per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Source URI -> time of the latest cancel request for it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Records cancel requests at once, so that the running download sees them between reads
     * and queued ones before they start; the request then goes through the queue as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A later cancel for the same source replaces the earlier time. A missing
                // timestamp reads as 0, which cancels only requests stamped 0 or less.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
        }
        // The cancel intent is still queued, so its entry is forgotten only after the downloads
        // queued before it have run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before this request have been handled: forget it.
            if (fromUri != null) {
                // This remove takes effect only while the entry still holds this request's time,
                // so a newer cancel recorded meanwhile stays in force.
                cancelTimes.remove(fromUri, requestTime);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            // String.valueOf turns a missing URI into "null" for the message.
            sendError(intent, getString(R.string.download_failed, String.valueOf(fromUri)));
            return;
        }
        // Checked before anything is broadcast, so a cancelled request sends only CANCELLED.
        if (isCancelled(fromUri, requestTime)) {
            send(newBroadcast(intent, "CANCELLED"));
            return;
        }
        send(newBroadcast(intent, "DOWNLOADING"));
        File file = new File(toPath);
        // Without OVERWRITE, an existing file counts as done and nothing is fetched. DOWNLOADING
        // has already been sent.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            send(newBroadcast(intent, "DOWNLOADED"));
            return;
        }
        download(intent, fromUri, requestTime, file);
    }

    /**
     * Fetches the source into file's ".part" file, renames it to file and broadcasts the outcome.
     */
    private void download(Intent request, String fromUri, long requestTime, File file) {
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code but 200, other 2xx codes included, is reported as an error and nothing is
            // written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String reason = connection.getResponseMessage();
                sendError(request, getString(R.string.download_failed_http, code, reason != null ? reason : ""));
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg".
                // The unacceptable list must hold bare lower-case types to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(type)) {
                    sendError(request, getString(R.string.download_failed_type, type));
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE;
            // that becomes 0, the "unknown" marker in PROGRESS.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            if (!copy(connection.getInputStream(), partFile, request, fromUri, requestTime, totalBytes)) {
                // On a cancel, the partial data is dropped so no ".part" file stays behind.
                partFile.delete();
                send(newBroadcast(request, "CANCELLED"));
                return;
            }
            // The file appears under its final name only once it is complete.
            if (!partFile.renameTo(file)) {
                partFile.delete();
                sendError(request, getString(R.string.download_failed_save, file.getPath()));
                return;
            }
            send(newBroadcast(request, "DOWNLOADED"));
        } catch (IOException e) {
            // MalformedURLException, timeouts and write failures are all IOExceptions and end
            // here, without leaving a ".part" file.
            partFile.delete();
            String reason = e.getLocalizedMessage();
            sendError(request, getString(R.string.download_failed, reason != null ? reason : e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad code or type.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in to partFile, broadcasting PROGRESS a few times a second at most
     * (TOTAL_BYTES is 0 when the server did not give the length).
     *
     * @return false if the download was cancelled before the end
     */
    private boolean copy(InputStream in, File partFile, Intent request, String fromUri, long requestTime,
                         long totalBytes) throws IOException {
        // Truncates any ".part" file left by an earlier attempt.
        OutputStream out = new FileOutputStream(partFile);
        try {
            byte[] buffer = new byte[16384];
            long progressBytes = 0;
            // Back-dated by one interval so that the first chunk sends PROGRESS at once.
            long lastProgressTime = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL_MILLIS;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read and before its write, so a cancel takes effect within
                // one 16 KB buffer, or one read timeout while the read is waiting.
                if (isCancelled(fromUri, requestTime)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.elapsedRealtime();
                // elapsedRealtime is monotonic, so changes to the wall clock neither stall nor
                // flood the progress broadcasts.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    Intent progress = newBroadcast(request, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    send(progress);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    /**
     * Whether a cancel for the source was requested at or after the time the download was requested.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stamped at or after the request time stops it. For a cancel at 1000, a request
        // stamped 1000 is cancelled and one stamped 1001 is not.
        return cancelTime != null && requestTime <= cancelTime;
    }

    private Intent newBroadcast(Intent request, String name) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the request's extras, so receivers can match it to its request
        // by FROM_URI and TIMESTAMP.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void sendError(Intent request, String message) {
        Intent broadcastIntent = newBroadcast(request, "ERROR");
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(broadcastIntent);
    }

    private void send(Intent broadcastIntent) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
