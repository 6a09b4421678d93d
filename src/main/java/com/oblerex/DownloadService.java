/*
 * Runs queued downloads from the shared DownloadModule.downloads map as a foreground service on a
 * cached thread pool. An intent whose action is PROCESS_QUEUE makes processQueue start eligible
 * queued items through beginDownload, which submits doDownload. doDownload picks a destination
 * file and tries a parallel ranged download via tryMultiConnection when nothing is on disk yet;
 * otherwise it uses one connection that can resume. Progress and status go to the item's fields,
 * to DownloadModule events and to one ongoing notification. Each finished task removes its future,
 * rescans the queue and calls checkIdle, which stops the service once nothing is queued,
 * downloading or running.
 */
package com.oblerex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadService extends Service {

    /**
     * Created in onCreate and shut down in onDestroy. It runs whole-download tasks and also the
     * segment tasks of a multi-connection download, which an unbounded cached pool can hold while
     * their parent task waits.
     */
    private ExecutorService executor;
    // id -> active future
    private final Map<String, Future<?>> activeFutures = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The pool must exist before any onStartCommand call reaches processQueue, which submits
        // to it.
        executor = Executors.newCachedThreadPool();
        Notification n = buildNotif("\u062f\u0627\u0646\u0644\u0648\u062f\u0631 \u062f\u0631\u0646\u0627 \u062a\u06cc\u0648\u06cc");
        // Promotes the service to the foreground with the fixed title. Later updates reuse the
        // same id, so they replace this notification instead of adding one.
        startForeground(DownloadModule.NOTIF_SERVICE_ID, n);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with another action leaves the queue untouched.
        if (intent != null && "PROCESS_QUEUE".equals(intent.getStringExtra("action"))) {
            processQueue();
        }
        // If the system kills the service it is not recreated, so the queue is rescanned only on
        // the next explicit PROCESS_QUEUE intent.
        return START_NOT_STICKY;
    }

    /** Scan downloads and start eligible queued items */
    private void processQueue() {
        // Holding the map's lock keeps the status checks and starts of one pass atomic against
        // other holders of this lock, such as a finishing task's finally block.
        synchronized (DownloadModule.downloads) {
            for (DownloadItem item : DownloadModule.downloads.values()) {
                if (!"queued".equals(item.status)) continue;
                // Skips an item whose task is still registered, so a rescan never starts a second
                // task for the same id.
                if (activeFutures.containsKey(item.id)) continue;

                // In sequential mode a pass starts at most one item, and none while another is
                // downloading. For example, with A downloading and B queued, B waits until A's
                // task ends and its finally block rescans.
                if (DownloadModule.sequential) {
                    // only start if nothing else is downloading
                    boolean anyActive = false;
                    for (DownloadItem d : DownloadModule.downloads.values()) {
                        if ("downloading".equals(d.status)) { anyActive = true; break; }
                    }
                    // Leaves the whole scan rather than this item only, since every later queued
                    // item would meet the same check.
                    if (anyActive) break;
                }
                beginDownload(item);
                if (DownloadModule.sequential) break;
            }
        }
        // Stops the service when the scan found nothing to run, for example a PROCESS_QUEUE intent
        // with an empty or fully finished queue.
        checkIdle();
    }

    /**
     * Clears pause and cancel flags left from an earlier run, so the new task's transfer loops do
     * not stop at once.
     */
    private void beginDownload(DownloadItem item) {
        item.status = "downloading";
        item.pauseRequested = false;
        item.cancelRequested = false;

        Future<?> future = executor.submit(() -> {
            try {
                doDownload(item);
            } catch (Exception e) {
                // Pause and cancel can end a transfer with an exception. Those cases are not
                // reported as failures; they end paused or cancelled, as the transfer loops do.
                DownloadModule mod = DownloadModule.getInstance();
                if (!item.pauseRequested && !item.cancelRequested) {
                    item.status = "failed";
                    item.error  = e.getMessage();
                    if (mod != null) mod.emitStatus(item.id, "failed", null, e.getMessage());
                } else {
                    // Cancel is reported with status failed and a fixed message; pause is reported
                    // with status paused and no message.
                    item.status = item.cancelRequested ? "failed" : "paused";
                    if (mod != null) mod.emitStatus(item.id, item.status, null,
                            item.cancelRequested ? "\u0644\u063a\u0648 \u0634\u062f" : null);
                }
            } finally {
                // The future is removed before processQueue and checkIdle so the service can see
                // an empty map and stop. The lock waits for the submitting pass to have put it.
                synchronized (DownloadModule.downloads) { activeFutures.remove(item.id); }
                // Runs on the worker thread after the item's final status is set, so the rescan
                // and idle check no longer count this item as downloading.
                processQueue(); // pick next
                checkIdle();
            }
        });

        // Put while the calling processQueue pass holds the map lock; processQueue and checkIdle
        // read this map to tell that the item's task is still running.
        activeFutures.put(item.id, future);
        // The notification shows the title of the item started most recently.
        updateServiceNotif("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f: " + item.postTitle);
    }

    /**
     * Resolves the destination file and decides whether to resume from bytes already on disk. It
     * then hands over to the multi-connection or single-connection transfer, each of which sets
     * the item's final status. Exceptions thrown from here reach beginDownload's handler.
     */
    private void doDownload(DownloadItem item) throws Exception {
        // Resolve destination
        String dir = DownloadModule.downloadPath;
        // With no configured folder, an ObleRex folder is used under app-specific external
        // storage, or under internal files when that is unavailable. The result is stored back so
        // later items reuse it.
        if (dir == null || dir.isEmpty()) {
            File base = getExternalFilesDir(null);
            if (base == null) base = getFilesDir();
            dir = new File(base, "ObleRex").getAbsolutePath();
            DownloadModule.downloadPath = dir;
        }
        // mkdirs returns false both on failure and when the folder already exists; a real failure
        // surfaces when the output file is opened.
        new File(dir).mkdirs();

        if (item.filePath == null || item.filePath.isEmpty()) {
            // The path is fixed on the first run and kept on the item, so a resumed run reopens
            // the same file.
            item.filePath = dir + "/" + DownloadModule.sanitize(item.fileName) + ".mp4";
        }

        File outFile = new File(item.filePath);
        long bytesRead = 0;

        // Resume partial data if same file
        if (outFile.exists() && item.bytesWritten > 0) {
            bytesRead = outFile.length();
            item.bytesWritten = bytesRead;
        } else if (outFile.exists()) {
            outFile.delete();
        }

        // --- Multi-connection segmented download ---
        int numConn = DownloadModule.connectionsPerFile;
        // Parallel segments are tried only for a fresh start; resumed files always use one
        // connection with a Range header.
        if (numConn > 1 && bytesRead == 0) {
            // A false result leaves bytesRead at zero, so the single-connection path below starts
            // from the beginning.
            if (tryMultiConnection(item, outFile, numConn)) return;
        }

        // --- Single-connection download (with resume) ---
        doSingleConnection(item, outFile, bytesRead);
    }

    /** Try N parallel Range connections; returns true if handled, false to fall back to single. */
    private boolean tryMultiConnection(DownloadItem item, File outFile, int numConn) {
        DownloadModule mod = DownloadModule.getInstance();
        RandomAccessFile raf = null;
        try {
            // HEAD request to get file size and check Range support
            HttpURLConnection head = (HttpURLConnection) new URL(item.url).openConnection();
            head.setRequestMethod("HEAD");
            head.setConnectTimeout(15_000);
            head.setReadTimeout(15_000);
            head.setRequestProperty("User-Agent", "Mozilla/5.0");
            head.connect();
            long totalSize = head.getContentLengthLong();
            String rangeAccept = head.getHeaderField("Accept-Ranges");
            head.disconnect();

            // Parallel mode needs a known positive length and an Accept-Ranges value of bytes. A
            // missing header or a length of -1 returns false, which leads to the single-connection
            // path.
            if (totalSize <= 0 || !"bytes".equalsIgnoreCase(rangeAccept)) return false;

            item.totalBytes = totalSize;
            // Each segment gets chunkSize bytes and the last also takes the remainder: totalSize
            // 10 with 3 connections gives chunkSize 3 and ranges 0-2, 3-5 and 6-9.
            long chunkSize = totalSize / numConn;
            AtomicLong totalRead = new AtomicLong(0);
            AtomicReference<String> firstError = new AtomicReference<>(null);
            // Each segment counts down once in its finally block, so the await below returns even
            // when segments fail.
            CountDownLatch latch = new CountDownLatch(numConn);

            raf = new RandomAccessFile(outFile, "rw");
            // Preallocating the full length lets each segment write at its own offsets before
            // earlier bytes arrive.
            raf.setLength(totalSize);
            FileChannel channel = raf.getChannel();

            for (int i = 0; i < numConn; i++) {
                final long start = i * chunkSize;
                final long end   = (i == numConn - 1) ? totalSize - 1 : start + chunkSize - 1;
                // Segments share this task's pool; the cached pool adds threads as needed, so they
                // do not queue behind the task blocked on the latch.
                executor.submit(() -> {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(item.url).openConnection();
                        conn.setConnectTimeout(30_000);
                        conn.setReadTimeout(30_000);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                        conn.connect();
                        int code = conn.getResponseCode();
                        if (code == 403) throw new Exception("\u0644\u06cc\u0646\u06a9 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646\u06cc\u062f");
                        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
                        InputStream is = conn.getInputStream();
                        byte[] buf = new byte[16 * 1024];
                        long pos = start;
                        int n;
                        while ((n = is.read(buf)) != -1) {
                            // Checked after each read, so a pause or cancel stops a segment within
                            // one buffer and leaves the rest of its range unwritten.
                            if (item.pauseRequested || item.cancelRequested) break;
                            ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
                            while (bb.hasRemaining()) pos += channel.write(bb, pos);
                            totalRead.addAndGet(n);
                        }
                        is.close(); conn.disconnect();
                    } catch (Exception e) {
                        if (conn != null) conn.disconnect();
                        // Errors after a pause or cancel are expected and are not recorded;
                        // compareAndSet keeps only the first segment error's message.
                        if (!item.pauseRequested && !item.cancelRequested)
                            firstError.compareAndSet(null, e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // Progress monitor
            long lastP = System.currentTimeMillis(), lastBytes = 0;
            // Polls every 800 ms until all segments finish or a pause or cancel appears; an
            // interrupt ends polling and falls through to the await.
            while (latch.getCount() > 0 && !item.pauseRequested && !item.cancelRequested) {
                try { Thread.sleep(800); } catch (InterruptedException ie) { break; }
                long now = System.currentTimeMillis();
                long cur = totalRead.get();
                // Speed is bytes per second over the last interval: 400000 bytes in 800 ms gives
                // 500000. Percent is capped at 99 until the outcome is known, so 500 of 1000 bytes
                // gives 50.
                long spd = (now - lastP) > 0 ? (cur - lastBytes) * 1000 / (now - lastP) : 0;
                int pct  = (int) Math.min(99, 100 * cur / totalSize);
                item.bytesWritten = cur; item.progress = pct; item.speed = spd;
                if (mod != null) mod.emitProgress(item.id, pct, cur, totalSize, spd);
                updateServiceNotif(item.postTitle + " \u00b7 " + pct + "%");
                lastP = now; lastBytes = cur;
            }

            // Waits for every segment, including any still finishing a read after a pause, before
            // the file is closed and the outcome judged.
            latch.await();
            channel.close(); raf.close();

            // Cancel is checked before pause, so a cancel wins when both flags are set.
            if (item.cancelRequested) {
                if (outFile.exists()) outFile.delete();
                item.status = "failed";
                if (mod != null) mod.emitStatus(item.id, "failed", null, "\u0644\u063a\u0648 \u0634\u062f");
            } else if (item.pauseRequested) {
                // A paused parallel download is not resumable, so its file is removed and the
                // counters reset. The next run starts from zero and may try parallel mode again.
                if (outFile.exists()) outFile.delete();
                item.bytesWritten = 0; item.progress = 0; item.status = "paused";
                if (mod != null) mod.emitStatus(item.id, "paused", null, null);
            } else if (firstError.get() != null) {
                // The preallocated file has gaps, so it is discarded like a paused one; a later
                // run starts over instead of resuming from its full length.
                if (outFile.exists()) outFile.delete();
                item.bytesWritten = 0;
                item.status = "failed"; item.error = firstError.get();
                if (mod != null) mod.emitStatus(item.id, "failed", null, firstError.get());
            } else {
                item.bytesWritten = totalSize; item.progress = 100;
                item.status = "completed"; item.completedAt = System.currentTimeMillis();
                if (mod != null) mod.emitStatus(item.id, "completed", item.filePath, null);
            }
            // True tells doDownload to skip the single-connection path, whatever the outcome
            // above.
            return true;
        } catch (Exception e) {
            // Any exception, from the HEAD request onward, falls back to single-connection
            // download. An open file is closed first, which also stops segments still writing.
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
            return false; // fall back to single-connection
        }
    }

    /** Single-connection download with HTTP Range resume support. */
    private void doSingleConnection(DownloadItem item, File outFile, long bytesRead) throws Exception {
        DownloadModule mod = DownloadModule.getInstance();
        HttpURLConnection conn = (HttpURLConnection) new URL(item.url).openConnection();
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A resume asks for the rest of the file from the first missing byte, for example
        // bytes=4096- after 4096 bytes on disk.
        if (bytesRead > 0) conn.setRequestProperty("Range", "bytes=" + bytesRead + "-");
        conn.connect();

        int respCode = conn.getResponseCode();
        // 416 on a resume means the requested start is at or past the end, so the file on disk is
        // taken as complete without fetching.
        if (respCode == 416) {
            conn.disconnect();
            item.status = "completed"; item.progress = 100; item.completedAt = System.currentTimeMillis();
            if (mod != null) mod.emitStatus(item.id, "completed", item.filePath, null);
            return;
        }
        // Non-2xx codes are thrown, so beginDownload's handler marks the item failed unless a
        // pause or cancel was requested.
        if (respCode < 200 || respCode >= 300) {
            conn.disconnect();
            if (respCode == 403) throw new Exception("\u0644\u06cc\u0646\u06a9 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646\u06cc\u062f");
            throw new Exception("HTTP " + respCode);
        }

        // Any reply but 206 carries the whole body, so counting starts from zero.
        if (respCode != 206) bytesRead = 0;
        long contentLen = conn.getContentLengthLong();
        // Content length covers only the part sent, so the total adds the bytes already held: 4096
        // on disk plus a 206 of 6000 gives 10096. An unknown length leaves the previous total.
        if (contentLen > 0) item.totalBytes = contentLen + bytesRead;
        // Appends only when the server honoured the range; otherwise FileOutputStream truncates
        // the file and writes the whole body again.
        boolean append = bytesRead > 0 && respCode == 206;

        InputStream in   = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(outFile, append);
        byte[] buf = new byte[16 * 1024];
        int n;
        long lastProgress = System.currentTimeMillis();
        long lastBytes    = bytesRead;

        try {
            while ((n = in.read(buf)) != -1) {
                // A pause or cancel stops before the latest buffer is written, so the file length
                // and bytesRead stay equal.
                if (item.pauseRequested || item.cancelRequested) break;
                fos.write(buf, 0, n);
                bytesRead += n;

                long now = System.currentTimeMillis();
                long elapsed = now - lastProgress;
                // Progress events and notification updates are throttled to one per 800 ms or
                // more; with an unknown total the percent stays 0.
                if (elapsed >= 800) {
                    long speed = elapsed > 0 ? (bytesRead - lastBytes) * 1000 / elapsed : 0;
                    int  pct   = item.totalBytes > 0 ? (int) Math.min(99, 100 * bytesRead / item.totalBytes) : 0;
                    item.bytesWritten = bytesRead; item.progress = pct; item.speed = speed;
                    if (mod != null) mod.emitProgress(item.id, pct, bytesRead, item.totalBytes, speed);
                    updateServiceNotif(item.postTitle + " \u00b7 " + pct + "%");
                    lastProgress = now; lastBytes = bytesRead;
                }
            }
            // Sync written data to disk before closing
            fos.flush();
            fos.getFD().sync();
        } catch (Throwable e) {
            // Closes the file, stream and connection on any failure, then rethrows so
            // beginDownload reports it as a failure, pause or cancel.
            fos.close();
            in.close();
            conn.disconnect();
            throw e;
        }
        fos.close();
        in.close();
        conn.disconnect();

        // Cancel deletes the partial file, while pause keeps it and records its length, which
        // doDownload uses to resume.
        if (item.cancelRequested) {
            if (outFile.exists()) outFile.delete();
            item.status = "failed";
            if (mod != null) mod.emitStatus(item.id, "failed", null, "\u0644\u063a\u0648 \u0634\u062f");
        } else if (item.pauseRequested) {
            item.bytesWritten = bytesRead; item.status = "paused";
            if (mod != null) mod.emitStatus(item.id, "paused", null, null);
        } else {
            item.bytesWritten = bytesRead; item.progress = 100;
            item.status = "completed"; item.completedAt = System.currentTimeMillis();
            if (mod != null) mod.emitStatus(item.id, "completed", item.filePath, null);
        }
    }

    private void updateServiceNotif(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the foreground id replaces the service's current notification text; nothing
        // happens if the manager is unavailable.
        if (nm != null) nm.notify(DownloadModule.NOTIF_SERVICE_ID, buildNotif(text));
    }

    private Notification buildNotif(String text) {
        // Tapping opens the app's downloader deep link in a new task, with activities above its
        // target cleared.
        Intent openIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("oblerex://downloader"));
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later the notification shows only if the progress channel exists.
        return new NotificationCompat.Builder(this, DownloadModule.CHANNEL_PROGRESS)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("\u062f\u0627\u0646\u0644\u0648\u062f\u0631 \u062f\u0631\u0646\u0627 \u062a\u06cc\u0648\u06cc")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Stops the service only when no item is queued or downloading and no task future remains; the
     * map lock is released before stopping.
     */
    private void checkIdle() {
        boolean anyActive = false;
        synchronized (DownloadModule.downloads) {
            for (DownloadItem d : DownloadModule.downloads.values()) {
                if ("queued".equals(d.status) || "downloading".equals(d.status)) {
                    anyActive = true; break;
                }
            }
        }
        if (!anyActive && activeFutures.isEmpty()) {
            // Passing true also removes the ongoing notification.
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts running download and segment tasks and drops queued ones; it is skipped if no
        // pool was created.
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returning null makes the service start-only, so clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
