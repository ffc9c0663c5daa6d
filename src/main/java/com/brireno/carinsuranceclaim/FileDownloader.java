/*
 * A queued intent service that fetches one URL per intent into a ".part" file and renames it onto
 * the target once complete. Each step is sent as a local broadcast named BROADCAST_PREFIX plus
 * CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or ERROR. Cancels are recorded in cancels on the
 * main thread, and the worker thread checks that map before starting and between reads. onCreate
 * must set broadcaster before any intent is handled, and PROGRESS broadcasts are throttled to one
 * per PROGRESS_INTERVAL_MS.
 */
package com.brireno.carinsuranceclaim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time. Every broadcast carries a copy of the
 * incoming extras. A CANCEL intent acts in onStartCommand: it stops the running download of its
 * URI and skips queued ones whose TIMESTAMP is not later than its own.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.brireno.carinsuranceclaim.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.brireno.carinsuranceclaim.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brireno.carinsuranceclaim.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts; at 250 ms a fast read loop sends at most about four
     * per second, plus the final one.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    /**
     * Cancel timestamps by URI. A download whose TIMESTAMP is not later than the one stored for
     * its URI is cancelled.
     */
    private final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile; once
     * true, every later isCancelled check reports cancelled.
     */
    private volatile boolean destroyed;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL acts here because onHandleIntent would only see it after the queued work. The
        // intent is still queued below, and onHandleIntent ignores it.
        if (intent != null && FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "FROM_URI");
            // A cancel without TIMESTAMP uses the current time, so it covers every download of
            // that URI queued with an earlier timestamp.
            final long timestamp = intent.getLongExtra(FileDownloader.EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
            if (uri != null) {
                // The running download sees this between buffer reads, a queued one when it starts.
                final Long previous = this.cancels.get(uri);
                // Only a later timestamp replaces the stored one, so an older cancel arriving late
                // never narrows what is cancelled; e.g. stored 200 and incoming 150 keeps 200.
                if (previous == null || previous < timestamp) {
                    this.cancels.put(uri, timestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || intent.getAction() != null) {
            // Only CANCEL has an action, and it was handled in onStartCommand.
            return;
        }
        final String fromUri = intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "FROM_URI");
        final String toPath = intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "TO_PATH");
        // A download without TIMESTAMP gets 0, so any cancel already stored for the same URI skips
        // it.
        final long timestamp = intent.getLongExtra(FileDownloader.EXTRA_PREFIX + "TIMESTAMP", 0L);
        // Checked before anything is sent, so a cancelled queued download broadcasts only
        // CANCELLED.
        if (this.isCancelled(fromUri, timestamp)) {
            this.broadcast(intent, "CANCELLED");
            return;
        }
        this.broadcast(intent, "DOWNLOADING");
        // toPath must not be null: new File(null) throws NullPointerException, and that is outside
        // the try in download.
        final File target = new File(toPath);
        // Without OVERWRITE an existing target counts as done and nothing is fetched, though
        // DOWNLOADING has already been sent.
        if (!intent.getBooleanExtra(FileDownloader.EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            this.broadcast(intent, "DOWNLOADED");
            return;
        }
        this.download(intent, fromUri, timestamp, target);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelTime = this.cancels.get(fromUri);
        return this.destroyed || cancelTime != null && timestamp <= cancelTime;
    }

    private void download(final Intent intent, final String fromUri, final long timestamp, final File target) {
        // Data goes to a sibling ".part" file so that a partial download never replaces the
        // target; e.g. target /x/a.mp3 is written as /x/a.mp3.part.
        final File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Set only after the rename succeeds; the finally block deletes the part file whenever it
        // is still false, including on cancel, HTTP error and exceptions.
        boolean complete = false;
        try {
            connection = this.connect(fromUri, intent.getStringExtra(FileDownloader.EXTRA_PREFIX + "ACCEPT_HEADER"));
            // getResponseCode sends the request, so connection failures surface here as
            // IOException and end in the catch below.
            final int code = connection.getResponseCode();
            // Anything outside 200-299 is an error; e.g. a 404 with message "Not Found" gives
            // "HTTP 404 Not Found".
            if (code < 200 || code >= 300) {
                this.broadcastError(intent, "HTTP " + code + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : ""));
                return;
            }
            // Parameters and case are stripped on both sides, so "Audio/MPEG; x=y" matches an
            // entry "audio/mpeg".
            final String mimeType = FileDownloader.baseMimeType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(FileDownloader.EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // A response without Content-Type gives "" and skips the check, as does a missing
            // list.
            if (mimeType.length() > 0 && unacceptable != null) {
                for (final String type : unacceptable) {
                    if (mimeType.equals(FileDownloader.baseMimeType(type))) {
                        this.broadcastError(intent, "Unacceptable MIME type: " + mimeType);
                        return;
                    }
                }
            }
            // An unknown length (-1) becomes 0, which the final progress broadcast replaces with
            // the received count.
            final long total = Math.max(connection.getContentLengthLong(), 0L);
            final File parent = partFile.getParentFile();
            if (parent != null) {
                // The result is ignored; a directory that could not be made shows up as the
                // FileNotFoundException from FileOutputStream below, which is an IOException.
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            final byte[] buffer = new byte[16384];
            long received = 0L;
            long lastProgressTime = 0L;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read but before writing it, so on cancel the last chunk is
                // dropped and the finally block removes the part file.
                if (this.isCancelled(fromUri, timestamp)) {
                    this.broadcast(intent, "CANCELLED");
                    return;
                }
                out.write(buffer, 0, count);
                received += count;
                final long now = System.currentTimeMillis();
                // lastProgressTime starts at 0, so the first chunk always broadcasts; later chunks
                // broadcast only once 250 ms have passed.
                if (now - lastProgressTime >= FileDownloader.PROGRESS_INTERVAL_MS) {
                    lastProgressTime = now;
                    this.broadcastProgress(intent, received, total);
                }
            }
            // Closed before the rename so that all data is written and the handle released;
            // setting out to null keeps the finally block from closing it again.
            out.close();
            out = null;
            // The final report raises total to the received count when the server sent less or no
            // length; e.g. 5000 bytes received with total 0 reports 5000 of 5000.
            this.broadcastProgress(intent, received, received > total ? received : total);
            // An existing target is deleted first because renameTo need not replace a file; if
            // either step fails, the error is sent and the part file is removed in finally.
            if ((target.exists() && !target.delete()) || !partFile.renameTo(target)) {
                this.broadcastError(intent, "Unable to store " + target.getPath());
                return;
            }
            complete = true;
            this.broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException ex) {
            this.broadcastError(intent, "Download failed: " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
        } finally {
            // close swallows its own IOException, so cleanup always reaches disconnect and the
            // part-file delete.
            FileDownloader.close(in);
            FileDownloader.close(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /**
     * Only configures the connection; nothing goes over the network until getResponseCode. It
     * allows 15 s to connect and 30 s per read, and sends Accept only when the header is
     * non-empty.
     */
    private HttpURLConnection connect(final String uri, final String acceptHeader) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html"; null gives "".
     */
    private static String baseMimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        // Everything from the first semicolon on is dropped, and case is folded with Locale.US so
        // the result does not depend on the device locale.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    private static void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                // Nothing more to do.
            }
        }
    }

    /**
     * Copies every extra of the request, so receivers can match a broadcast to its request by
     * FROM_URI or TO_PATH; their filters must list CATEGORY_DEFAULT, since every category of an
     * intent must appear in a matching filter.
     */
    private Intent createBroadcast(final Intent source, final String name) {
        final Intent broadcast = new Intent(FileDownloader.BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(source);
        return broadcast;
    }

    private void broadcast(final Intent source, final String name) {
        this.broadcaster.sendBroadcast(this.createBroadcast(source, name));
    }

    private void broadcastProgress(final Intent source, final long received, final long total) {
        final Intent broadcast = this.createBroadcast(source, "PROGRESS");
        // TOTAL_BYTES stays 0 while the length is unknown, until the final broadcast.
        broadcast.putExtra(FileDownloader.EXTRA_PREFIX + "PROGRESS_BYTES", received);
        broadcast.putExtra(FileDownloader.EXTRA_PREFIX + "TOTAL_BYTES", total);
        this.broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(final Intent source, final String message) {
        final Intent broadcast = this.createBroadcast(source, "ERROR");
        broadcast.putExtra(FileDownloader.EXTRA_PREFIX + "ERROR_MESSAGE", message);
        this.broadcaster.sendBroadcast(broadcast);
    }
}
