/*
 * Exercises DownloadModule and DownloadService end to end. Each test adds items through the
 * module's promise methods and starts the requested service by hand, since Robolectric only
 * records the start. It then polls until the expected state appears in the module's static
 * downloads map, the Host's event list, the server's request log or the completion notifications.
 * Module state is static and outlives a test, so setUp resets it through restart, and tearDown
 * waits for every started service's worker executor to drain. Server is an in-process HTTP server
 * on a free port whose behaviour depends on the path; Result captures promise outcomes through a
 * dynamic proxy.
 */
package com.oblerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5-13: DornaDownloadManager and DownloadService against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class DownloadTest {

  /**
   * Serves one body at any path: HEAD, "Accept-Ranges: bytes" and Range (416 past the end), except
   * under /plain; /forbidden answers 403, /missing 404, /flaky 403 to its first GET; paths with
   * "slow" trickle the body out, paths under /held wait for {@link #hold}.
   */
  public static class Server {
    /**
     * 200000 bytes. With three connections the segments come out as 0-66665, 66666-133331 and
     * 133332-199999: two of 66666 bytes, and the last takes the 66668-byte remainder.
     */
    public final byte[] body = new byte[200_000];
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1: getAndDecrement returns 1 only for the first GET to /flaky, so only that GET
     * fails and every later one succeeds. HEAD requests do not count.
     */
    final AtomicInteger flaky = new AtomicInteger(1);
    /**
     * A single countDown releases every request waiting under /held; requests that arrive after
     * the release pass straight through.
     */
    final CountDownLatch hold = new CountDownLatch(1);
    final HttpServer http;

    public Server() throws IOException {
      // A position-dependent pattern rather than zeros, so a segment written at the wrong offset
      // makes the whole-file byte comparison fail.
      for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + i / 7);
      // Port 0 lets the OS pick a free port; url reads the actual port back from the bound
      // address.
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Without an executor, HttpServer handles exchanges on its single dispatcher thread. A held
      // request would then block parallel segment GETs and every other request.
      http.setExecutor(Executors.newCachedThreadPool());
      http.createContext("/", this::handle);
      http.start();
    }

    public String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
      String path = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
      // Logged before any waiting or error, as method, path and Range header, e.g. "GET /file
      // bytes=0-66665" or "HEAD /plain"; tests compare these strings exactly.
      requests.add(x.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
      // An interrupt while waiting is ignored and the request simply proceeds.
      if (path.startsWith("/held")) try { hold.await(); } catch (InterruptedException ignored) {}
      boolean get = x.getRequestMethod().equals("GET");
      // endsWith lets /held/forbidden answer 403 once it is released. Only GETs decrement the
      // flaky counter, so the module's HEAD to /flaky succeeds.
      int error = path.endsWith("/forbidden") || (path.equals("/flaky") && get && flaky.getAndDecrement() > 0) ? 403
          : path.equals("/missing") ? 404 : 0;
      // A length of -1 sends headers with no body.
      if (error != 0) { x.sendResponseHeaders(error, -1); x.close(); return; }
      // /plain sends no Accept-Ranges and ignores any Range header, so the client must fall back
      // to one full GET.
      boolean ranges = !path.equals("/plain");
      int from = 0, to = body.length - 1;
      if (ranges) x.getResponseHeaders().set("Accept-Ranges", "bytes");
      if (ranges && range != null) {
        // Skips the six characters of "bytes=". Limit -1 keeps the trailing empty field, so
        // "bytes=500-" splits to ["500", ""] and to stays at the last byte.
        String[] r = range.substring(6).split("-", -1);
        from = Integer.parseInt(r[0]);
        if (!r[1].isEmpty()) to = Integer.parseInt(r[1]);
        // Only the start is checked against the body length; a start at or past 200000 gets 416
        // with no body.
        if (from >= body.length) { x.sendResponseHeaders(416, -1); x.close(); return; }
        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
      }
      // 206 only when a Range header was honoured; /plain always gets 200.
      int code = ranges && range != null ? 206 : 200;
      if (x.getRequestMethod().equals("HEAD")) {
        // HEAD reports the full body length explicitly, because sendResponseHeaders with -1 sends
        // no Content-Length of its own.
        x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        x.sendResponseHeaders(code, -1);
        x.close();
        return;
      }
      // The body is exactly the requested span: "bytes=0-66665" sends 66666 bytes.
      x.sendResponseHeaders(code, to - from + 1);
      try (OutputStream out = x.getResponseBody()) {
        // Writes 8192-byte chunks, flushing each so the client sees progress. On a slow path the
        // 200000 bytes take 25 chunks at 60 ms each, about 1.5 s, which leaves time to pause
        // mid-transfer.
        for (int at = from; at <= to; at += 8192) {
          out.write(body, at, Math.min(8192, to + 1 - at));
          out.flush();
          if (path.contains("slow")) Thread.sleep(60);
        }
      } catch (InterruptedException | IOException ignored) {
        // the client went away
      }
    }
  }

  /** The host's context while JavaScript runs: DL_PROGRESS / DL_STATUS events are recorded as "EVENT id status-or-progress [error]". */
  static class Host extends BridgeReactContext {
    /**
     * Copy-on-write because events are added from worker threads while the test thread polls and
     * reads the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    Host() { super(RuntimeEnvironment.getApplication()); }

    /**
     * Claims a running React instance, which a bare bridge context in a test would not otherwise
     * report.
     */
    @Override public boolean hasActiveReactInstance() { return true; }

    @SuppressWarnings("unchecked")
    @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      // The emitter's single emit(name, data) method is implemented by a lambda. It records the
      // status if present, otherwise the progress, and appends any error, e.g. "DL_STATUS 1 failed
      // HTTP 404".
      return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
        ReadableMap m = (ReadableMap) data;
        events.add(name + " " + m.getString("id") + " " + (m.hasKey("status") ? m.getString("status") : m.getInt("progress"))
            + (m.hasKey("error") ? " " + m.getString("error") : ""));
      };
    }
  }

  /** What a promise got: the resolved value, or the reject code and message. */
  static class Result {
    /**
     * Volatile because a promise may be settled on a worker thread while the test thread reads the
     * result.
     */
    volatile Object value;
    volatile String code, message;

    Promise promise() {
      // Any call named resolve stores its first argument. Every other Promise method is treated as
      // reject, taking its first two arguments as code and message; returning null suits the void
      // methods.
      return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (p, m, a) -> {
        if (m.getName().equals("resolve")) value = a[0];
        else { code = (String) a[0]; message = (String) a[1]; }
        return null;
      });
    }
  }

  /**
   * Every service this test started, so tearDown can drain each one's worker pool.
   */
  private final List<DownloadService> services = new ArrayList<>();
  private Server server;
  private Host ctx;
  private DownloadModule module;

  @Before public void setUp() throws IOException {
    server = new Server();
    restart();
  }

  /** Lets every worker finish, so that none reaches the next test's shared state. */
  @After public void tearDown() throws InterruptedException {
    for (DownloadService service : services) {
      // Reads the service's private executor field reflectively, then shuts it down and waits up
      // to 20 s for running transfers to end.
      ExecutorService workers = ReflectionHelpers.getField(service, "executor");
      workers.shutdown();
      assertTrue(workers.awaitTermination(20, TimeUnit.SECONDS));
    }
    server.stop();
  }

  /** A new process: the shared state is empty until a new module loads what was saved. */
  private void restart() {
    // Locks the shared map itself while clearing it, since worker threads from an earlier test may
    // still hold references to it.
    synchronized (DownloadModule.downloads) { DownloadModule.downloads.clear(); }
    // Puts the static settings back to their defaults before the new module loads anything saved.
    DownloadModule.connectionsPerFile = 1;
    DownloadModule.sequential = false;
    DownloadModule.downloadPath = null;
    DownloadModule.notifyOnComplete = true;
    ctx = new Host();
    module = new DownloadModule(ctx);
  }

  /**
   * Reads the resolved item map straight after the call, so addDownload is expected to resolve
   * before returning.
   */
  private ReadableMap add(String id, String path) {
    Result r = new Result();
    module.addDownload(JavaOnlyMap.of("id", id, "url", server.url(path), "fileName", "Ep " + id + ": Pilot",
        "postTitle", "Show", "episodeName", "E" + id), r.promise());
    return (ReadableMap) r.value;
  }

  /** Android's part: starts the service that the module asked for. */
  private void runService() {
    // Asserts that the recorded start targets DownloadService, then creates and starts it, keeping
    // it for tearDown.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
    services.add(Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get());
  }

  private static String status(String id) { return DownloadModule.downloads.get(id).status; }

  /**
   * Polls every 20 ms for at most 1000 rounds (about 20 s), then asserts once more, so a timeout
   * fails the test instead of passing silently.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(condition.getAsBoolean());
  }

  private List<Notification> notifications() {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> done = new ArrayList<>();
    // Keeps only notifications on the completion channel, so notifications on any other channel do
    // not affect the counts.
    for (Notification n : shadowOf(nm).getAllNotifications()) if (DownloadModule.CHANNEL_COMPLETE.equals(n.getChannelId())) done.add(n);
    return done;
  }

  private File file(String id) { return new File(DownloadModule.downloads.get(id).filePath); }

  private byte[] read(String id) throws IOException { return Files.readAllBytes(file(id).toPath()); }

  @Test public void addDownloadsThroughTheServiceWithEventsAndNotice() throws Exception {
    ReadableMap added = add("1", "/slow");
    assertEquals("queued", added.getString("status"));
    // The colon in "Ep 1: Pilot" becomes "_" and ".mp4" is appended inside downloadPath, giving
    // "Ep 1_ Pilot.mp4".
    assertEquals(DownloadModule.downloadPath + "/Ep 1_ Pilot.mp4", added.getString("filePath"));
    runService();
    // The slow path keeps the transfer running long enough for the downloading status to be seen.
    await(() -> status("1").equals("downloading"));
    await(() -> ctx.events.contains("DL_STATUS 1 completed"));
    assertEquals("completed", status("1"));
    assertArrayEquals(server.body, read("1"));
    assertTrue(ctx.events.stream().anyMatch(e -> e.startsWith("DL_PROGRESS 1 ")));
    // Completion is the last event: no progress event arrives after it.
    assertEquals("DL_STATUS 1 completed", ctx.events.get(ctx.events.size() - 1));
    // With one connection per file there is a single plain GET and no HEAD.
    assertEquals(Collections.singletonList("GET /slow"), server.requests);
    await(() -> notifications().size() == 1);
    // The completion notice joins postTitle and episodeName with " · ".
    assertEquals("Show · E1", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
  }

  private void saveSettings(Object... keysAndValues) {
    Result r = new Result();
    module.saveSettings(JavaOnlyMap.of(keysAndValues), r.promise());
    // A reject would set code, so a null code means the settings were accepted.
    assertNull(r.code);
  }

  @Test public void segmentedDownloadUsesRangesOrFallsBackToOneConnection() throws Exception {
    saveSettings("connectionsPerFile", 3);
    add("1", "/file");
    runService();
    await(() -> status("1").equals("completed"));
    assertArrayEquals(server.body, read("1"));
    // Sorted because the three ranged GETs run in parallel and arrive in any order; a HEAD
    // precedes them to learn the size and range support.
    assertEquals(Arrays.asList("GET /file bytes=0-66665", "GET /file bytes=133332-199999", "GET /file bytes=66666-133331", "HEAD /file"),
        server.requests.stream().sorted().collect(java.util.stream.Collectors.toList()));
    server.requests.clear();
    add("2", "/plain");
    runService();
    await(() -> status("2").equals("completed"));
    assertArrayEquals(server.body, read("2"));
    // The HEAD finds no Accept-Ranges on /plain, so a single GET without a Range header follows,
    // in that order.
    assertEquals(Arrays.asList("HEAD /plain", "GET /plain"), server.requests);
    // A failed segment leaves nothing to resume from: going on again fetches the whole body.
    add("3", "/flaky");
    // The first GET to /flaky answers 403, so item 3 fails before any bytes are kept.
    runService();
    await(() -> status("3").equals("failed"));
    module.resumeDownload("3", new Result().promise());
    runService();
    await(() -> status("3").equals("completed"));
    assertArrayEquals(server.body, read("3"));
  }

  @Test public void pauseKeepsThePartialFileAndResumeAppendsByRange() throws Exception {
    // No service is running yet, so this pauses an item that is still queued; it switches to
    // paused at once and emits the event.
    add("q", "/slow");
    Result r = new Result();
    module.pauseDownload("q", r.promise());
    assertEquals("paused", status("q"));
    assertTrue(ctx.events.contains("DL_STATUS q paused"));

    add("1", "/slow");
    runService();
    // Waits until bytes are on disk, so the pause lands mid-transfer and leaves a partial file.
    await(() -> file("1").length() > 0 && status("1").equals("downloading"));
    module.pauseDownload("1", r.promise());
    await(() -> status("1").equals("paused"));
    long partial = file("1").length();
    assertTrue(partial > 0 && partial < server.body.length);
    module.resumeDownload("1", r.promise());
    runService();
    await(() -> status("1").equals("completed"));
    assertArrayEquals(server.body, read("1"));
    // Resume asks for an open-ended range from the partial length: a 65536-byte partial file gives
    // "bytes=65536-", answered with 206 and the remaining bytes.
    assertEquals("GET /slow bytes=" + partial + "-", server.requests.get(server.requests.size() - 1));
    // A pause that the transfer meets as an error still ends paused.
    add("2", "/held/forbidden");
    runService();
    // The request is now blocked in the server; the pause is issued before the latch releases it
    // into a 403.
    await(() -> server.requests.contains("GET /held/forbidden"));
    module.pauseDownload("2", r.promise());
    server.hold.countDown();
    await(() -> status("2").equals("paused"));
    assertTrue(ctx.events.contains("DL_STATUS 2 paused"));
  }

  @Test public void removeCancelsTheRunningItemAndDeletesItsFileWhenAsked() throws Exception {
    add("1", "/file");
    runService();
    await(() -> status("1").equals("completed"));
    File kept = file("1");
    Result r = new Result();
    // With false the finished item is removed but its file stays on disk.
    module.removeDownload("1", false, r.promise());
    assertTrue(kept.exists());

    add("2", "/slow");
    runService();
    File running = file("2");
    // The file appears once the transfer has started, so the removal below cancels a running
    // download.
    await(running::exists);
    module.removeDownload("2", true, r.promise());
    // Removing a running item ends it as failed with the module's cancel message, and with true
    // its partial file is deleted.
    await(() -> ctx.events.contains("DL_STATUS 2 failed لغو شد"));
    assertFalse(running.exists());
    module.getDownloads(r.promise());
    // Both items are gone: the completed one removed earlier and the cancelled one.
    assertEquals(0, ((ReadableArray) r.value).size());
    assertFalse(DownloadModule.downloads.containsKey("1"));
  }

  @Test public void downloadsAndSettingsSurviveARestart() throws Exception {
    String folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Movies").getPath();
    saveSettings("connectionsPerFile", 4, "sequential", true, "downloadPath", folder, "notifyOnComplete", false);
    add("1", "/file");
    add("2", "/file");
    // Marked downloading directly, then persist saves that state, as if the process died
    // mid-download.
    DownloadModule.downloads.get("2").status = "downloading";
    DownloadModule.persist(ctx);
    Result r = new Result();
    module.getDownloads(r.promise());
    assertEquals(2, ((ReadableArray) r.value).size());

    // After the restart, a queued item loads as queued while an item saved as downloading loads as
    // paused, and file paths use the saved folder.
    restart();
    module.getDownloads(r.promise());
    ReadableArray items = (ReadableArray) r.value;
    assertEquals("queued", items.getMap(0).getString("status"));
    assertEquals("paused", items.getMap(1).getString("status"));
    assertEquals(folder + "/Ep 2_ Pilot.mp4", items.getMap(1).getString("filePath"));
    module.getSettings(r.promise());
    ReadableMap settings = (ReadableMap) r.value;
    assertEquals(4, settings.getInt("connectionsPerFile"));
    assertTrue(settings.getBoolean("sequential"));
    assertEquals(folder, settings.getString("downloadPath"));
    assertFalse(settings.getBoolean("notifyOnComplete"));
  }

  @Test public void sequentialModeRunsOneAtATimeAndNoticesFollowTheSetting() throws Exception {
    saveSettings("sequential", true, "notifyOnComplete", false);
    add("1", "/slow");
    add("2", "/slow");
    runService();
    await(() -> status("1").equals("downloading"));
    // Sequential mode: item 2 waits queued while item 1 runs.
    assertEquals("queued", status("2"));
    await(() -> status("2").equals("downloading"));
    // Item 2 starts only after item 1 has completed.
    assertEquals("completed", status("1"));
    await(() -> status("2").equals("completed"));
    assertArrayEquals(server.body, read("2"));
    // With notifyOnComplete false, neither completion posts a notice on the completion channel.
    assertTrue(notifications().isEmpty());
  }

  @Test public void httpErrorsFailWithTheirMessageAndAddingAgainRetries() throws Exception {
    add("1", "/missing");
    add("2", "/flaky");
    runService();
    // The message expected for /flaky's 403, as opposed to the "HTTP 404" text for /missing.
    String expired = "\u0644\u06cc\u0646\u06a9 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646\u06cc\u062f";
    await(() -> ctx.events.contains("DL_STATUS 1 failed HTTP 404") && ctx.events.contains("DL_STATUS 2 failed " + expired));
    assertEquals("HTTP 404", DownloadModule.downloads.get("1").error);
    // Adding an existing failed id queues it again. The flaky counter is already used up, so this
    // GET succeeds.
    assertEquals("queued", add("2", "/flaky").getString("status"));
    runService();
    await(() -> status("2").equals("completed"));
    assertArrayEquals(server.body, read("2"));
    // The retry touches only item 2; item 1 stays failed.
    assertEquals("failed", status("1"));
  }

  @Test public void openFileWithHandsAContentUriToTheApp() throws Exception {
    add("1", "/file");
    runService();
    await(() -> status("1").equals("completed"));
    String path = file("1").getPath();
    Result r = new Result();
    // Checks run in order, each failing with its own message: no current Activity, then a missing
    // file, then no app in the named package to handle the view.
    module.openFileWith("org.videolan.vlc", path, r.promise());
    assertEquals("No activity", r.message);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ctx.onHostResume(activity);
    module.openFileWith("org.videolan.vlc", path + ".gone", r.promise());
    assertEquals("File not found", r.message);
    module.openFileWith("org.videolan.vlc", path, r.promise());
    assertEquals("App not found", r.message);

    ComponentName player = new ComponentName("org.videolan.vlc", "org.videolan.vlc.Player");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    filter.addDataType("video/*");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
    module.openFileWith("org.videolan.vlc", path, r.promise());
    assertEquals(true, r.value);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/*", view.getType());
    assertEquals("content", view.getData().getScheme());
    // The file is shared through the FileProvider authority with a read grant rather than as a
    // file: URI.
    assertEquals("com.oblerex.fileprovider", view.getData().getAuthority());
    assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // A file outside the app's own directories, on external storage, is still handed over through
    // the same provider.
    File picked = new File(Environment.getExternalStorageDirectory(), "Movies/X/Picked.mp4");
    assertTrue(picked.getParentFile().mkdirs() && picked.createNewFile());
    r = new Result();
    module.openFileWith("org.videolan.vlc", picked.getPath(), r.promise());
    assertEquals(null, r.message);
    assertEquals(true, r.value);
    view = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.oblerex.fileprovider", view.getData().getAuthority());
    assertTrue(view.getData().getPath().endsWith("/Movies/X/Picked.mp4"));
  }

  @Test public void pickDownloadFolderResolvesTheTreeOrRejects() throws Exception {
    Result r = new Result();
    module.pickDownloadFolder(r.promise());
    assertEquals("NO_ACTIVITY", r.code);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ctx.onHostResume(activity);

    // A "primary:" tree id maps to a path under external storage; an id on any other volume has no
    // mapping and resolves to the tree URI string itself.
    String[][] cases = {{"primary:Movies/X", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies/X"},
        {"1234-5678:Movies", null}};
    for (String[] c : cases) {
      r = new Result();
      module.pickDownloadFolder(r.promise());
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
      // Builds a document-tree URI with the encoded tree id, as the system picker would return it.
      Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(c[0]));
      // The result is delivered with request code 9877; the promise settles only if this matches
      // the code the module started the picker with.
      ctx.onActivityResult(activity, 9877, Activity.RESULT_OK, new Intent().setData(tree));
      assertEquals(c[1] != null ? c[1] : tree.toString(), r.value);
    }
    r = new Result();
    module.pickDownloadFolder(r.promise());
    // A cancelled pick rejects with CANCELLED.
    ctx.onActivityResult(activity, 9877, Activity.RESULT_CANCELED, null);
    assertEquals("CANCELLED", r.code);
  }
}
