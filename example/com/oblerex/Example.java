/*
 * Runs one scripted pass over the package's native side under Robolectric, calling each piece the
 * way JavaScript would and printing what comes back. It first builds a bridge context, resumes it
 * with an Activity, and collects the native modules by name along with the single view manager. It
 * then drives each piece in turn: the video player on a generated WAV file, keep-awake, share, the
 * download manager against a local HTTP server, the reel view and the camera prop delegate. The
 * context gets its Activity before any module call because share and keep-awake act only on the
 * current Activity. Helpers from VideoPlayerTest and DownloadTest supply the media file, the
 * polling, the server and the promise capture.
 */
package com.oblerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: does React Native's part and no more. It builds the host context, takes the modules
 * and view managers from OpenActivityPackage and calls them as JavaScript would, printing what
 * comes back. Robolectric is the Android host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class Example {
  @Test public void run() throws Exception {
    BridgeReactContext rac = new BridgeReactContext(RuntimeEnvironment.getApplication());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Makes activity the context's current Activity. Without it, share returns early, and any
    // intents the modules start would not be recorded on this activity's shadow for the later
    // getNextStartedActivity calls.
    rac.onHostResume(activity);
    OpenActivityPackage pkg = new OpenActivityPackage();
    Map<String, NativeModule> modules = new HashMap<>();
    // Keyed by getName so the later lookups ("VideoPlayer", "KeepAwake", "ShareText",
    // "DornaDownloadManager") find each module; if two modules shared a name, the later one would
    // replace the earlier.
    for (NativeModule m : pkg.createNativeModules(rac)) modules.put(m.getName(), m);
    // PackageTest asserts the package returns exactly one view manager, ReelVideoView, so index 0
    // is that manager.
    ViewManager reels = pkg.createViewManagers(rac).get(0);
    System.out.println("modules: " + modules.keySet() + ", view managers: [" + reels.getName() + "]");

    // Local media in the activity's cache directory, so the player can load a file: URI without
    // any network access.
    File media = VideoPlayerTest.wav(new File(activity.getCacheDir(), "episode.wav"), 30);
    // The player takes its arguments as one JSON string rather than a map, so the fields are
    // serialized here before the call.
    String payload = new JSONObject().put("videoUrl", media.toURI().toString()).put("postType", "serial")
        .put("postTitle", "Example").put("episodeName", "Episode 1").put("episodeIndex", 1).put("totalEpisodes", 8).toString();
    ((OpenVideoPlayerActivityModal) modules.get("VideoPlayer")).open(payload);
    // Robolectric records the started Activity instead of launching it, so the intent is taken
    // from the shadow and the VideoPlayer screen is built from it by hand.
    Intent started = shadowOf(activity).getNextStartedActivity();
    VideoPlayer screen = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
    Player player = ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
    // Waits for either playing or ended, because a short clip can finish before a poll ever sees
    // isPlaying true.
    VideoPlayerTest.until(() -> player.isPlaying() || player.getPlaybackState() == Player.STATE_ENDED);
    // Media3 player states run from 1 (IDLE) to 4 (ENDED), so index 0 of this name table is never
    // used.
    System.out.println("VideoPlayer.open -> " + started.getComponent().getShortClassName() + " playing "
        + player.getCurrentMediaItem().localConfiguration.uri + ", isPlaying=" + player.isPlaying()
        + ", state=" + new String[] {"", "IDLE", "BUFFERING", "READY", "ENDED"}[player.getPlaybackState()] + ", header \""
        + ((android.widget.TextView) screen.findViewById(R.id.tv_episode_info)).getText() + "\"");

    KeepAwakeModule keepAwake = (KeepAwakeModule) modules.get("KeepAwake");
    keepAwake.activate();
    // Window flags are a bitmask, so the keep-screen-on bit is tested with a mask, both after
    // activate and after deactivate.
    boolean on = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    keepAwake.deactivate();
    boolean off = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    System.out.println("KeepAwake.activate -> screen kept on: " + on + "; deactivate -> cleared: " + off);

    ((ShareTextModule) modules.get("ShareText")).share("Watch Example, episode 1");
    // A chooser intent carries the real ACTION_SEND intent in EXTRA_INTENT, so the text and type
    // are read from that inner intent.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    System.out.println("ShareText.share -> " + chooser.getAction() + " of " + send.getAction() + " " + send.getType()
        + " \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");

    // The server starts listening in its constructor; the finally block stops it even if a
    // download step throws.
    DownloadTest.Server server = new DownloadTest.Server();
    try {
      DownloadModule downloads = (DownloadModule) modules.get("DornaDownloadManager");
      DownloadTest.Result r = new DownloadTest.Result();
      // One Result is reused, and each resolve overwrites value, so r.value is read straight after
      // each call. This relies on these calls settling their promise before they return.
      downloads.saveSettings(JavaOnlyMap.of("connectionsPerFile", 2, "notifyOnComplete", true), r.promise());
      downloads.getSettings(r.promise());
      System.out.println("DornaDownloadManager.getSettings -> " + r.value);
      // The colon in fileName does not survive into the path: DownloadTest shows "Ep 1: Pilot"
      // saved as "Ep 1_ Pilot.mp4".
      downloads.addDownload(JavaOnlyMap.of("id", "ep1", "url", server.url("/episode1"), "postTitle", "Example",
          "fileName", "Example: Episode 1"), r.promise());
      System.out.println("DornaDownloadManager.addDownload -> status " + ((JavaOnlyMap) r.value).getString("status"));
      // addDownload only asks Android to start DownloadService; Robolectric records that request,
      // so the service is created and given a start command here.
      Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
      // Status is read from the module's static downloads map, which the service's worker updates.
      // await polls every 20 ms, up to 1000 times.
      DownloadTest.await(() -> "completed".equals(DownloadModule.downloads.get("ep1").status));
      downloads.getDownloads(r.promise());
      ReadableArray list = (ReadableArray) r.value;
      // Each listed item is printed with its file size on disk and the server's request log, which
      // shows whether one GET or ranged GETs were used.
      for (int i = 0; i < list.size(); i++) {
        String path = list.getMap(i).getString("filePath");
        System.out.println("DornaDownloadManager.getDownloads -> " + list.getMap(i).getString("id") + " "
            + list.getMap(i).getString("status") + " " + path + " (" + new File(path).length() + " bytes, requests "
            + server.requests + ")");
      }
    } finally {
      server.stop();
    }

    // A separate Activity hosts the reel view, so setContentView does not replace the first
    // activity's layout.
    Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
    ReelVideoViewManager manager = (ReelVideoViewManager) reels;
    ReelVideoView reel = manager.createViewInstance(new ThemedReactContext(rac, feed));
    // Going through updateProperties with a ReactStylesDiffMap applies src and paused through the
    // manager's prop setters, as a render from JavaScript would.
    manager.updateProperties(reel, new ReactStylesDiffMap(JavaOnlyMap.of("src", media.toURI().toString(), "paused", false)));
    feed.setContentView(reel);
    // The reel view's first child is read as its PlayerView, so its player shows what src and
    // paused produced.
    Player reelPlayer = ((PlayerView) reel.getChildAt(0)).getPlayer();
    System.out.println("ReelVideoView src/paused=false -> " + reelPlayer.getCurrentMediaItem().localConfiguration.uri
        + ", playWhenReady=" + reelPlayer.getPlayWhenReady() + ", repeat=" + reelPlayer.getRepeatMode());

    // The camera manager is built directly rather than taken from the package. Its delegate turns
    // each name/value pair into a call to a typed setter, which appends to seen.
    ExampleCameraManager camera = new ExampleCameraManager();
    View cameraView = new View(activity);
    camera.delegate.setProperty(cameraView, "cameraType", "back");
    camera.delegate.setProperty(cameraView, "zoom", 2.0);
    camera.delegate.setProperty(cameraView, "scanBarcode", true);
    System.out.println("CKCameraManagerDelegate -> " + camera.seen);
  }
}
