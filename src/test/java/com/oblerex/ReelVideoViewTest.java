/*
 * Robolectric tests drive a ReelVideoView built by ReelVideoViewManager and set its props the way
 * React Native does, through updateProperties with a map of alternating keys and values. setUp
 * writes a 30-second silent WAV, sets it as src and attaches the view. Each test then reads the
 * player from the PlayerView at child 0 and the progress strip at child 1. The second test checks
 * that host pause, resume and destroy, and detaching and reattaching the view, start, stop,
 * release and rebuild the player.
 */
package com.oblerex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 25 and 26: the reel view made by its manager, with props set through React Native. */
@RunWith(RobolectricTestRunner.class)
public class ReelVideoViewTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final ReelVideoViewManager manager = new ReelVideoViewManager();
  private BridgeReactContext rac;
  private Activity activity;
  private ReelVideoView reel;
  private String first;

  @Before public void setUp() throws Exception {
    rac = new BridgeReactContext(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The themed context pairs the bridge context, whose host lifecycle the second test drives,
    // with the activity that hosts the view.
    reel = manager.createViewInstance(new ThemedReactContext(rac, activity));
    // Thirty seconds of silence, kept as a file URI string so it can be compared with the URI of
    // the player's current media item.
    first = VideoPlayerTest.wav(tmp.newFile(), 30).toURI().toString();
    props("src", first);
    // Attaching comes after src is set, and player() is read only after it, because the second
    // test shows that attaching builds the player and detaching releases it.
    activity.setContentView(reel);
    // With the audio renderer off, playback follows Robolectric's clock (see VideoPlayerTest).
    player().setTrackSelectionParameters(player().getTrackSelectionParameters().buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
  }

  /**
   * Keys and values alternate, e.g. props("paused", false, "repeat", false); a null value clears a
   * prop, which the first test expects to restore that prop's default.
   */
  private void props(Object... keysAndValues) {
    manager.updateProperties(reel, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
  }

  /**
   * Relies on the reel keeping its PlayerView as child 0.
   */
  private Player player() { return ((PlayerView) reel.getChildAt(0)).getPlayer(); }

  private String playing() { return player().getCurrentMediaItem().localConfiguration.uri.toString(); }

  @Test public void propsLoadAndPlayTheVideo() throws Exception {
    assertEquals(first, playing());
    assertFalse(player().getPlayWhenReady()); // paused defaults to true
    assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
    props("paused", false, "repeat", false);
    VideoPlayerTest.until(() -> player().isPlaying());
    assertEquals(Player.REPEAT_MODE_OFF, player().getRepeatMode());
    // An empty src must be ignored, leaving the first file loaded.
    props("src", "");
    assertEquals(first, playing());
    String second = VideoPlayerTest.wav(tmp.newFile(), 5).toURI().toString();
    // Null paused and repeat fall back to their defaults: paused, and repeating the one item.
    props("src", second, "paused", null, "repeat", null);
    assertEquals(second, playing());
    assertFalse(player().getPlayWhenReady());
    assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
  }

  @Test public void stripFollowsAndSeeksAndTheHostLifecycleDrivesThePlayer() {
    props("paused", false);
    View strip = reel.getChildAt(1);
    VideoPlayerTest.until(() -> player().getCurrentPosition() > 3000);
    VideoPlayerTest.step(300);
    float progress = ReflectionHelpers.getField(strip, "progress");
    // The strip's private progress must match position over duration within 0.02, read 300 ms
    // after the position passes 3 s.
    assertEquals((float) player().getCurrentPosition() / player().getDuration(), progress, 0.02f);
    long now = SystemClock.uptimeMillis();
    // On a 30-second file, a tap at three quarters of the width must seek to 0.75 × 30000 = 22500
    // ms, give or take 300 ms.
    strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, strip.getWidth() * 0.75f, 5, 0));
    strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, strip.getWidth() * 0.75f, 5, 0));
    assertEquals(22500, player().getCurrentPosition(), 300);

    // Host pause and resume toggle playWhenReady; host destroy must release the player to the idle
    // state and clear the view's player field.
    rac.onHostPause();
    assertFalse(player().getPlayWhenReady());
    rac.onHostResume(activity);
    assertTrue(player().getPlayWhenReady());
    Player released = player();
    rac.onHostDestroy();
    assertNull(ReflectionHelpers.getField(reel, "player"));
    assertEquals(Player.STATE_IDLE, released.getPlaybackState());

    // Set while the player is released, paused=true must reach the player built on reattach.
    props("paused", true);
    ((ViewGroup) reel.getParent()).removeView(reel);
    activity.setContentView(reel); // attaching again builds a new player
    assertNotSame(released, player());
    assertFalse(player().getPlayWhenReady());
    Player attached = player();
    ((ViewGroup) reel.getParent()).removeView(reel);
    assertNull(ReflectionHelpers.getField(reel, "player"));
    assertEquals(Player.STATE_IDLE, attached.getPlaybackState());
  }
}
