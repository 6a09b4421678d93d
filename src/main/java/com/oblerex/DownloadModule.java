/*
 * Exposes a download queue to React Native JavaScript as a native module that adds, pauses,
 * resumes, removes and lists items held in a static, insertion-ordered map, which other code in
 * the package can reach directly. The item list is written whole to SharedPreferences after each
 * change. Settings live in static fields that loadState fills when the module is constructed and
 * saveSettings rewrites. Adding or resuming sends a PROCESS_QUEUE intent to DownloadService. The
 * package-visible emitProgress and emitStatus push DL_PROGRESS and DL_STATUS events to JavaScript,
 * and emitStatus also saves the list and posts a completion notification.
 */
package com.oblerex;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadModule extends ReactContextBaseJavaModule {

    /**
     * getName returns this, so it is the name JavaScript looks the module up by.
     */
    static final String MODULE_NAME       = "DornaDownloadManager";
    /**
     * Channel ids are created in createChannels and must match the ones the builders pass, or
     * notifications on API 26+ are not shown.
     */
    static final String CHANNEL_PROGRESS  = "dl_progress";
    static final String CHANNEL_COMPLETE  = "dl_complete";
    static final int    NOTIF_SERVICE_ID  = 9001;
    /**
     * Completion notification ids fall in 9100..10099: a hash of -2345 gives abs 2345, then 2345 %
     * 1000 = 345, so the id is 9445.
     */
    static final int    NOTIF_DONE_BASE   = 9100;

    private static final String PREFS_NAME     = "DornaDownloads";
    private static final String PREFS_SETTINGS = "settings_v1";
    private static final String PREFS_ITEMS    = "items_v1";

    // Shared, package-visible state
    static final Map<String, DownloadItem> downloads = new LinkedHashMap<>();
    /**
     * These defaults hold until loadState runs. downloadPath stays null until then.
     */
    static int     connectionsPerFile = 1;
    static boolean sequential         = false;
    static String  downloadPath       = null;
    static boolean notifyOnComplete   = true;

    private final ReactApplicationContext ctx;
    /**
     * Holds the promise of the single folder pick in flight. The activity listener settles it and
     * clears it.
     */
    private Promise pendingFolderPromise;
    private static final int REQUEST_PICK_FOLDER = 9877;

    // Singleton ref to the most recently created module
    private static DownloadModule instance;
    /**
     * Returns the most recently constructed module, or null if none has been built yet.
     */
    static DownloadModule getInstance() { return instance; }

    /**
     * Channels and saved state are set up before the listener is registered, so settings and items
     * are in place by the time any React method can be called.
     */
    public DownloadModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
        instance = this;
        createChannels();
        loadState();
        ctx.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int req, int result, Intent data) {
                // Results for other request codes, or results arriving with no pick pending, are
                // ignored.
                if (req != REQUEST_PICK_FOLDER || pendingFolderPromise == null) return;
                if (result == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Taking persistable permission keeps access to the folder after a
                        // restart. This works only because pickDownloadFolder asked for
                        // FLAG_GRANT_PERSISTABLE_URI_PERMISSION.
                        activity.getContentResolver().takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                        // اگر مسیر فایل سیستم قابل تشخیص باشه بهتره
                        String realPath = resolvePath(uri);
                        // Resolves with a file system path when the tree is on primary storage,
                        // and otherwise with the raw content URI string.
                        pendingFolderPromise.resolve(realPath != null ? realPath : uri.toString());
                    } else {
                        pendingFolderPromise.reject("ERR", "No URI");
                    }
                } else {
                    pendingFolderPromise.reject("CANCELLED", "cancelled");
                }
                // Cleared after every handled result so the next pick starts clean.
                pendingFolderPromise = null;
            }
        });
    }

    @Override public String getName() { return MODULE_NAME; }

    // ── Notification channels ─────────────────────────────────────────────
    private void createChannels() {
        // Notification channels exist only from API 26, and older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = nm();
        if (nm == null) return;
        NotificationChannel prog = new NotificationChannel(
            CHANNEL_PROGRESS, "پیشرفت دانلود", NotificationManager.IMPORTANCE_LOW);
        // The progress channel has low importance, no sound and no vibration, so frequent updates
        // stay quiet.
        prog.setSound(null, null);
        prog.enableVibration(false);
        nm.createNotificationChannel(prog);
        nm.createNotificationChannel(new NotificationChannel(
            CHANNEL_COMPLETE, "اتمام دانلود", NotificationManager.IMPORTANCE_HIGH));
    }

    // ── Persistence ───────────────────────────────────────────────────────
    private void loadState() {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String s = p.getString(PREFS_SETTINGS, null);
            if (s != null) {
                JSONObject j = new JSONObject(s);
                connectionsPerFile = j.optInt("connectionsPerFile", 1);
                sequential         = j.optBoolean("sequential", false);
                downloadPath       = j.optString("downloadPath", null);
                notifyOnComplete   = j.optBoolean("notifyOnComplete", true);
            }
            // A missing or empty saved path falls back to the app-specific default folder.
            if (downloadPath == null || downloadPath.isEmpty())
                downloadPath = defaultDownloadPath();
            String itemsJson = p.getString(PREFS_ITEMS, null);
            if (itemsJson != null) {
                JSONArray arr = new JSONArray(itemsJson);
                // Items come back in their stored order. If an id appears twice, the later entry
                // replaces the earlier one.
                synchronized (downloads) {
                    for (int i = 0; i < arr.length(); i++) {
                        DownloadItem item = DownloadItem.fromJson(arr.getJSONObject(i));
                        downloads.put(item.id, item);
                    }
                }
            }
        } catch (Exception e) {
            // Corrupted state — start fresh
        }
    }

    /**
     * Copies the items to JSON while holding the lock, then writes them with apply, which saves
     * asynchronously. Settings are not saved here.
     */
    static void persist(Context ctx) {
        try {
            JSONArray arr = new JSONArray();
            synchronized (downloads) {
                for (DownloadItem item : downloads.values()) arr.put(item.toJson());
            }
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PREFS_ITEMS, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ── React Methods ─────────────────────────────────────────────────────

    @ReactMethod
    public void addDownload(ReadableMap m, Promise promise) {
        try {
            // A missing or null id becomes "", so all such calls share the key "".
            String id = str(m, "id");
            synchronized (downloads) {
                // For an id already known, only a failed item is reset and requeued. Any other
                // status is returned unchanged and the service is not started.
                if (downloads.containsKey(id)) {
                    // Already exists — if failed, re-queue
                    DownloadItem ex = downloads.get(id);
                    if ("failed".equals(ex.status)) {
                        ex.status = "queued"; ex.progress = 0;
                        ex.bytesWritten = 0; ex.error = null;
                        persist(ctx); startService();
                    }
                    promise.resolve(toMap(ex)); return;
                }
            }
            DownloadItem item = new DownloadItem();
            item.id            = id;
            item.postId        = m.hasKey("postId") ? m.getInt("postId") : 0;
            item.postTitle     = str(m, "postTitle");
            item.postType      = str(m, "postType", "movie");
            item.thumbnail     = str(m, "thumbnail");
            item.seasonName    = str(m, "seasonName");
            item.seasonNumber  = m.hasKey("seasonNumber")  ? m.getInt("seasonNumber")  : 0;
            item.episodeName   = str(m, "episodeName");
            item.episodeNumber = m.hasKey("episodeNumber") ? m.getInt("episodeNumber") : 0;
            item.quality       = str(m, "quality");
            item.subdub        = str(m, "subdub");
            item.url           = str(m, "url");
            item.fileName      = str(m, "fileName");
            item.filesize      = str(m, "filesize");
            // A fileName of "My Show: E1" becomes downloadPath + "/My Show_ E1.mp4". An empty
            // fileName gives "download.mp4".
            item.filePath      = downloadPath + "/" + sanitize(item.fileName) + ".mp4";
            item.status        = "queued";
            item.addedAt       = System.currentTimeMillis();
            synchronized (downloads) { downloads.put(item.id, item); }
            persist(ctx); startService();
            promise.resolve(toMap(item));
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void pauseDownload(String id, Promise promise) {
        // An unknown id still resolves null. For items in any state other than queued, only the
        // pauseRequested flag changes here and no event is emitted.
        synchronized (downloads) {
            DownloadItem item = downloads.get(id);
            if (item != null) {
                item.pauseRequested = true;
                // Queued items not yet picked up by service can be paused immediately
                if ("queued".equals(item.status)) {
                    item.status = "paused";
                    persist(ctx);
                    emit("DL_STATUS", statusMap(id, "paused", null, null));
                }
            }
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void resumeDownload(String id, Promise promise) {
        // Resets the flags and sets the status to queued whatever the current status is. The
        // service is started even when the id is unknown.
        synchronized (downloads) {
            DownloadItem item = downloads.get(id);
            if (item != null) {
                item.pauseRequested  = false;
                item.cancelRequested = false;
                item.status          = "queued";
                item.error           = null;
                persist(ctx);
            }
        }
        startService();
        promise.resolve(null);
    }

    @ReactMethod
    public void removeDownload(String id, boolean deleteFile, Promise promise) {
        DownloadItem item;
        // Taking the item out first means getDownloads and persist no longer include it. The flags
        // are then set on that same object, so any code still holding the reference can see them.
        synchronized (downloads) { item = downloads.remove(id); }
        if (item != null) {
            item.pauseRequested  = true;
            item.cancelRequested = true;
            // The file is deleted only when asked, and the result of delete is not checked.
            if (deleteFile && item.filePath != null && !item.filePath.isEmpty()) {
                File f = new File(item.filePath);
                if (f.exists()) f.delete();
            }
            persist(ctx);
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getDownloads(Promise promise) {
        // Items are listed in insertion order because the map is a LinkedHashMap.
        WritableArray arr = Arguments.createArray();
        synchronized (downloads) {
            for (DownloadItem item : downloads.values()) arr.pushMap(toMap(item));
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void saveSettings(ReadableMap m, Promise promise) {
        try {
            // Only keys present in the map change. A null downloadPath leaves the current folder
            // unchanged, and the mkdirs result is not checked.
            if (m.hasKey("connectionsPerFile")) connectionsPerFile = m.getInt("connectionsPerFile");
            if (m.hasKey("sequential"))         sequential         = m.getBoolean("sequential");
            if (m.hasKey("notifyOnComplete"))   notifyOnComplete   = m.getBoolean("notifyOnComplete");
            if (m.hasKey("downloadPath") && !m.isNull("downloadPath")) {
                downloadPath = m.getString("downloadPath");
                new File(downloadPath).mkdirs();
            }
            // The full settings object is rewritten each time, so the values left unchanged are
            // saved again too.
            JSONObject j = new JSONObject();
            j.put("connectionsPerFile", connectionsPerFile);
            j.put("sequential",         sequential);
            j.put("downloadPath",       downloadPath);
            j.put("notifyOnComplete",   notifyOnComplete);
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PREFS_SETTINGS, j.toString()).apply();
            promise.resolve(null);
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void getSettings(Promise promise) {
        WritableMap m = Arguments.createMap();
        m.putInt("connectionsPerFile", connectionsPerFile);
        m.putBoolean("sequential",      sequential);
        // Falls back to the default folder if loadState has not set a path.
        m.putString("downloadPath",     downloadPath != null ? downloadPath : defaultDownloadPath());
        m.putBoolean("notifyOnComplete", notifyOnComplete);
        promise.resolve(m);
    }

    @ReactMethod
    public void openFileWith(String packageName, String filePath, Promise promise) {
        try {
            Activity act = getCurrentActivity();
            if (act == null) { promise.reject("ERR", "No activity"); return; }
            File f = new File(filePath);
            if (!f.exists()) { promise.reject("ERR", "File not found"); return; }
            // The authority must match a FileProvider declared in the manifest as the package name
            // plus ".fileprovider", or getUriForFile throws and the promise is rejected.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no package given, the system picks a video viewer.
            if (packageName != null && !packageName.isEmpty()) intent.setPackage(packageName);
            // Checking resolveActivity first rejects with "App not found" instead of letting
            // startActivity throw.
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                act.startActivity(intent); promise.resolve(true);
            } else { promise.reject("ERR", "App not found"); }
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void pickDownloadFolder(Promise promise) {
        Activity act = getCurrentActivity();
        if (act == null) { promise.reject("NO_ACTIVITY", "No activity"); return; }
        // Only one pick can be pending. A second call settles the earlier promise as cancelled
        // and replaces it.
        if (pendingFolderPromise != null) pendingFolderPromise.reject("CANCELLED", "cancelled");
        pendingFolderPromise = promise;
        // Asks for a folder tree. The result comes back through the listener registered in the
        // constructor.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        act.startActivityForResult(intent, REQUEST_PICK_FOLDER);
    }

    /**
     * These are no-ops that the React Native event emitter on the JavaScript side expects to find
     * on the module.
     */
    @ReactMethod public void addListener(String eventName)              {}
    @ReactMethod public void removeListeners(Integer count)            {}

    // ── Emit helpers ──────────────────────────────────────────────────────
    void emitProgress(String id, int pct, long written, long total, long spd) {
        // Progress is only emitted, never saved, so after a restart the last saved progress is
        // what JavaScript sees.
        if (!ctx.hasActiveReactInstance()) return;
        WritableMap m = Arguments.createMap();
        m.putString("id", id);
        m.putInt("progress", pct);
        m.putDouble("bytesWritten", written);
        m.putDouble("totalBytes",   total);
        m.putDouble("speed",        spd);
        emit("DL_PROGRESS", m);
    }

    void emitStatus(String id, String status, String filePath, String error) {
        // The whole map is saved, so any status fields the caller set on the item reach storage
        // before JavaScript hears of them.
        persist(ctx); // Always persist before emitting
        emit("DL_STATUS", statusMap(id, status, filePath, error));
        // A completed item gets its notice; showCompletionNotif checks notifyOnComplete.
        if (!"completed".equals(status)) return;
        DownloadItem done;
        // The item is looked up after the event is sent. An id already removed gets no
        // notification.
        synchronized (downloads) { done = downloads.get(id); }
        if (done != null) showCompletionNotif(done);
    }

    // ── Notification helpers ───────────────────────────────────────────────
    void showCompletionNotif(DownloadItem d) {
        if (!notifyOnComplete) return;
        NotificationManager nm = nm();
        if (nm == null) return;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("oblerex://downloader"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                 | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is abs(hash) % 10000. FLAG_UPDATE_CURRENT refreshes an existing intent
        // with the same code, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx,
            Math.abs(d.id.hashCode()) % 10000, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = d.postTitle;
        // A title "Show" with episode "Ep 3" becomes "Show · Ep 3". A null or empty episode name
        // leaves just the post title.
        if (d.episodeName != null && !d.episodeName.isEmpty()) title += " · " + d.episodeName;
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_COMPLETE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("دانلود کامل شد ✓")
            .setContentText(title)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(0xFF30D158);
        // Each item maps to its own id, so completions stack. Ids whose hashes share a remainder
        // mod 1000 reuse one notification slot.
        nm.notify(NOTIF_DONE_BASE + Math.abs(d.id.hashCode()) % 1000, b.build());
    }

    // ── Internal utilities ────────────────────────────────────────────────
    private void startService() {
        Intent i = new Intent(ctx, DownloadService.class);
        i.putExtra("action", "PROCESS_QUEUE");
        // From API 26 a background app must use startForegroundService, and the started service
        // then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    private void emit(String event, WritableMap m) {
        // Events are dropped while no JavaScript instance is active.
        if (!ctx.hasActiveReactInstance()) return;
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, m);
    }

    /**
     * filePath and error are included only when non-null.
     */
    private static WritableMap statusMap(String id, String status, String path, String error) {
        WritableMap m = Arguments.createMap();
        m.putString("id", id);
        m.putString("status", status);
        if (path  != null) m.putString("filePath", path);
        if (error != null) m.putString("error",    error);
        return m;
    }

    /**
     * Null strings become "", and longs are sent as doubles because the bridge has no long type.
     * Doubles stay exact up to 2^53.
     */
    static WritableMap toMap(DownloadItem d) {
        WritableMap m = Arguments.createMap();
        m.putString("id",            orE(d.id));
        m.putInt("postId",           d.postId);
        m.putString("postTitle",     orE(d.postTitle));
        m.putString("postType",      orE(d.postType));
        m.putString("thumbnail",     orE(d.thumbnail));
        m.putString("seasonName",    orE(d.seasonName));
        m.putInt("seasonNumber",     d.seasonNumber);
        m.putString("episodeName",   orE(d.episodeName));
        m.putInt("episodeNumber",    d.episodeNumber);
        m.putString("quality",       orE(d.quality));
        m.putString("subdub",        orE(d.subdub));
        m.putString("url",           orE(d.url));
        m.putString("fileName",      orE(d.fileName));
        m.putString("filePath",      orE(d.filePath));
        m.putString("filesize",      orE(d.filesize));
        m.putString("status",        orE(d.status));
        m.putInt("progress",         d.progress);
        m.putDouble("bytesWritten",  d.bytesWritten);
        m.putDouble("totalBytes",    d.totalBytes);
        m.putDouble("speed",         d.speed);
        m.putString("error",         orE(d.error));
        m.putDouble("addedAt",       d.addedAt);
        m.putDouble("completedAt",   d.completedAt);
        return m;
    }

    private NotificationManager nm() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns "" for a missing or null key, and the overload below returns the given default
     * instead.
     */
    private static String str(ReadableMap m, String k) {
        return m.hasKey(k) && !m.isNull(k) ? m.getString(k) : "";
    }
    private static String str(ReadableMap m, String k, String def) {
        return m.hasKey(k) && !m.isNull(k) ? m.getString(k) : def;
    }

    /**
     * Replaces characters invalid in file names and collapses whitespace, so "a/b  c?" becomes
     * "a_b c_". Null or empty input gives "download".
     */
    static String sanitize(String s) {
        if (s == null || s.isEmpty()) return "download";
        return s.replaceAll("[/\\\\:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
    }

    private static String orE(String s) { return s != null ? s : ""; }

    /**
     * Uses the app-specific external files folder, falling back to internal storage when that is
     * unavailable, and places an "ObleRex" folder under it.
     */
    private String defaultDownloadPath() {
        File ext = ctx.getExternalFilesDir(null);
        File base = ext != null ? ext : ctx.getFilesDir();
        return new File(base, "ObleRex").getAbsolutePath();
    }
    /**
     * A tree document id has the form "type:path", and only "primary" is mapped:
     * "primary:Download/Films" becomes the external storage root plus "/Download/Films". A bare
     * "primary:" splits into one part and returns null, so the caller resolves with the URI
     * string. Other volumes and any exception also return null.
     */
    private String resolvePath(Uri uri) {
    try {
        String docId = DocumentsContract.getTreeDocumentId(uri);
        String[] split = docId.split(":");
        if (split.length < 2) return null;
        String type = split[0];
        String path = split[1];
        if ("primary".equalsIgnoreCase(type)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
        }
    } catch (Exception e) {}
    return null;
}
}
