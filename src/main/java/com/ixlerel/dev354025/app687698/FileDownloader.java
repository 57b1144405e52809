/*
 * Runs queued download requests on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras and calls downloadFile. downloadFile
 * resolves the target file, holds a Wi-Fi lock, opens the connection through HttpUtils and writes
 * the body, while a ProgressReporter sends progress broadcasts. Cancel requests are handled in
 * onStartCommand on the main thread, which matches them against the current URI and timestamp and
 * sets the shared volatile cancel flags. Every broadcast copies the request intent's extras, so
 * receivers can tell requests apart by their own extras.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI of the request being handled; written by onHandleIntent on the worker thread and read by
     * onStartCommand to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set once a cancel matches or the service is destroyed; onHandleIntent checks it after
     * downloadFile returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the current request, 0 when absent; a cancel matches only if its own
     * timestamp is not earlier, unless either is 0.
     */
    private volatile long timestamp;
    /**
     * Reporter of the running download, replaced for each request; kept in a field so a cancel can
     * set its flag and stop progress broadcasts.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads fromUri to toPath and returns the resulting file, or null when either argument is
     * null or an IOException occurred. If toPath is a directory, a name guessed from the URI by
     * URLUtil is appended, e.g. a URI ending in /files/report.pdf with directory /sdcard/dl gives
     * /sdcard/dl/report.pdf.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              Intent requestIntent) {
        File outputFile = null;
        if (fromUri == null || toPath == null) return outputFile;

        outputFile = new File(toPath);
        if (outputFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // No name could be guessed; this exception is not an IOException, so the handler below
            // does not catch it.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outputFile = new File(outputFile, filename);
        }

        // Skips the network entirely; onHandleIntent will still report the existing file as
        // downloaded.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String toFile = outputFile.getAbsolutePath();
            broadcastDownloading(fromUri, toFile, requestIntent);
            // The reporter gets a copy of the request intent and is stored in the field before the
            // transfer starts, so a cancel arriving mid-download can reach it.
            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            ProgressReporter listener = progressReporter;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // 30000 and 60000 milliseconds are passed as the two timeouts, together with the
            // optional Accept header.
            HttpURLConnection urlConnection =
                    HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (urlConnection != null) {
                // A response whose content type is in the rejected list becomes a
                // FileNotFoundException, which the IOException handler below turns into an error
                // broadcast.
                if (unacceptableMimeTypes != null
                    && HttpUtils.hasContentType(urlConnection, unacceptableMimeTypes))
                {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(urlConnection, outputFile, listener);
            }
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // isHeld covers the case where acquire threw, so release is only called on a held
            // lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Relays HttpUtils download callbacks as PROGRESS broadcasts and hands the cancel flag back
     * through onProgress; until setTotalBytes is called, getBufferSize returns only its floor.
     */
    final class ProgressReporter implements HttpUtils.DownloadListener {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }
        /**
         * Returns 5% of the total size but never less than 2097152: a 100000000-byte total gives
         * 5000000, while a 10000000-byte total gives 500000, so 2097152 is returned.
         */
        @Override public final int getBufferSize() {
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
        /**
         * Progress is broadcast only while not cancelled; the returned flag lets the caller see a
         * cancellation set from another thread.
         */
        @Override public final boolean onProgress(long progressBytes) {
            if (!cancelled) broadcastProgress
                    (fromUri, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }
        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastDownloading(String fromUri, String toFile, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the FROM_URI and TO_PATH put afterwards take
        // precedence over same-named request extras.
        if(requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by onHandleIntent once downloadFile returns a file and no cancel was seen.
     */
    private void broadcastDownloaded(String fromUri, String toFile, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the download thread through ProgressReporter; TOTAL_BYTES is 0 until HttpUtils
     * sets a total.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for missing request parameters and for IOExceptions caught in downloadFile.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only FROM_URI plus the copied extras; when called from onStartCommand, the cancel
     * intent itself supplies those extras.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onStartCommand and onHandleIntent, and both of
        // those may broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks the current download cancelled, so its reporter stops
        // broadcasting and onHandleIntent reports CANCELLED when downloadFile returns.
        cancelled = true;
        if(progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL can be acted on while onHandleIntent is busy with a
        // download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(
                    "com.ixlerel.dev354025.app687698.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra
                        ("com.ixlerel.dev354025.app687698.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra
                        ("com.ixlerel.dev354025.app687698.extra.TIMESTAMP", 0);
                // With the running request stamped 100, a cancel stamped 120 passes and one
                // stamped 90 fails; a 0 on either side always passes.
                boolean match = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);

                if (fromUri == null) {
                    // cancel any download
                    match = true;
                } else if (fromUri.length() > 0) {
                    // compare
                    match = fromUri.equals(this.fromUri) && match;
                } else {
                    // An empty URI never matches, whatever the timestamps.
                    match = false;
                }
                // A match sets both flags, sends a CANCELLED broadcast naming the running URI at
                // once and asks the service to stop.
                if(match) {
                    cancelled = true;
                    if(progressReporter != null) progressReporter.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Storing the URI and timestamp first lets a concurrent cancel in onStartCommand compare
        // against this request.
        fromUri = intent.getStringExtra
                    ("com.ixlerel.dev354025.app687698.extra.FROM_URI");
        timestamp = intent.getLongExtra
                    ("com.ixlerel.dev354025.app687698.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra
                    ("com.ixlerel.dev354025.app687698.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra
                    ("com.ixlerel.dev354025.app687698.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.ixlerel.dev354025.app687698.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra
                    ("com.ixlerel.dev354025.app687698.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader,
                        unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled request never gets a
            // DOWNLOADED broadcast even when a file came back; here a null file without cancel
            // means an ERROR was already sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }
}
