/*
 * Robolectric tests open the VideoPlayer activity the way JavaScript does, through
 * OpenVideoPlayerActivityModal, and then check its playback, header, saved position, controls,
 * subtitles, speed, audio tracks, lock, next-episode countdown, gestures and panels. The media is
 * written by the test itself: silent WAV files of any length, a hand-built Matroska file with two
 * audio tracks, and WebVTT subtitle files. open() catches the intent the module starts, builds the
 * activity from it, disables audio rendering and moves the activity to resumed and visible. step()
 * and until() advance the main looper in 100 ms slices, so timed behaviour such as auto-hide,
 * countdowns and overlays can be checked without real waiting. The exception is the position
 * saving test, which also sleeps on the wall clock.
 */
package com.oblerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.BridgeReactContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 14-24: the player screen opened from VideoPlayer.open, on media files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
  /**
   * Each test's media files are created here and deleted after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Activity host;
  /**
   * Kept so tests can pause, stop, destroy or restart the screen opened last; each new open()
   * replaces it.
   */
  private ActivityController<VideoPlayer> controller;
  private VideoPlayer screen;
  /**
   * The player of the last opened screen, taken from its PlayerView before the activity starts;
   * null if the screen had none.
   */
  private Player player;

  @Before public void setUp() { host = Robolectric.buildActivity(Activity.class).setup().get(); }

  /** A 16-bit PCM mono WAV of silence. */
  static File wav(File file, int seconds) throws IOException {
    // Two bytes per sample at 8000 Hz mono, e.g. 30 s gives 480000 data bytes and a 480044-byte
    // file.
    int rate = 8000, bytes = rate * 2 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
    // Standard RIFF/WAVE header, little-endian: RIFF size is the file size minus 8, then a 16-byte
    // fmt chunk (PCM format 1, one channel, rate, byte rate rate × 2, block align 2, 16 bits),
    // then the data chunk; the zeroed data bytes are the silence.
    b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(bytes);
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array()); }
    return file;
  }

  /** A Matroska element: its id, an 8-byte size, then the parts. */
  private static byte[] el(int id, byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
    for (byte[] p : parts) body.writeBytes(p);
    // Writes the id big-endian while skipping only its leading zero bytes, so 0xAE takes one byte
    // and 0x1A45DFA3 takes four; write() keeps the low 8 bits of each shift.
    for (int s = 24; s >= 0; s -= 8) if ((id >>> s) != 0) out.write(id >>> s);
    // The 0x01 top byte marks an 8-byte EBML size, leaving 56 bits for the length, e.g. a 3-byte
    // body gives 01 00 00 00 00 00 00 03.
    out.writeBytes(ByteBuffer.allocate(8).putLong(body.size() | 0x0100000000000000L).array());
    out.writeBytes(body.toByteArray());
    return out.toByteArray();
  }

  /**
   * Every number is written as a fixed 8-byte big-endian value, so no minimal-length encoding is
   * needed.
   */
  private static byte[] num(long v) { return ByteBuffer.allocate(8).putLong(v).array(); }

  /** A Matroska file with two 16-bit PCM audio tracks of silence, one second each. */
  private String twoAudioTracks() throws Exception {
    byte[][] entries = new byte[2][];
    for (int t = 0; t < 2; t++) {
      // Track t gets number t + 1, the codec string, language "eng" or "fas", and 8000 Hz, one
      // channel and 16 bits, as in wav().
      entries[t] = el(0xAE, el(0xD7, num(t + 1)), el(0x73C5, num(t + 1)), el(0x83, num(2)),
          el(0x86, "A_PCM/INT/LIT".getBytes()), el(0x22B59C, (t == 0 ? "eng" : "fas").getBytes()),
          el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()), el(0x9F, num(1)), el(0x6264, num(16))));
    }
    // 16000 payload bytes are 8000 samples of 2 bytes, one second at 8000 Hz; the clone starts
    // with the same zeroed bytes, so both blocks carry silence.
    byte[] block1 = new byte[4 + 16000], block2 = block1.clone();
    // The blocks differ only in their first byte; byte 3 is set the same in both.
    block1[0] = (byte) 0x81; block2[0] = (byte) 0x82; block1[3] = block2[3] = (byte) 0x80;
    File file = tmp.newFile();
    // The file is the header element followed by one element holding the info, the two track
    // entries, and a cluster with a zero timecode and both blocks.
    Files.write(file.toPath(), concat(el(0x1A45DFA3, el(0x4282, "matroska".getBytes())),
        el(0x18538067, el(0x1549A966, el(0x2AD7B1, num(1000000))), el(0x1654AE6B, entries),
            el(0x1F43B675, el(0xE7, num(0)), el(0xA3, block1), el(0xA3, block2)))));
    return file.toURI().toString();
  }

  private static byte[] concat(byte[] a, byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(a); out.writeBytes(b);
    return out.toByteArray();
  }

  /**
   * The tests use silent WAV files as the "video"; the length sets the duration that seeks and
   * end-of-media checks rely on.
   */
  private String video(int seconds) throws Exception { return wav(tmp.newFile(), seconds).toURI().toString(); }

  private String vtt(String text) throws Exception {
    File f = File.createTempFile("sub", ".vtt", tmp.getRoot());
    // One cue spans the first 30 s, so its text is active for the whole of a 30-second file.
    Files.writeString(f.toPath(), "WEBVTT\n\n00:00.000 --> 00:30.000\n" + text + "\n");
    return f.toURI().toString();
  }

  static void step(long ms) {
    // Runs in 100 ms slices and rounds up, e.g. step(150) advances 200 ms, and step(0) does
    // nothing.
    for (long t = 0; t < ms; t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // The short real sleep lets the player's own threads run between looper slices.
      try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static void until(BooleanSupplier condition) {
    // Gives up after 600 steps of 100 ms, 60 s of looper time, and then fails through the assert
    // rather than hanging.
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) step(100);
    assertTrue(condition.getAsBoolean());
  }

  /** Opens the screen as JavaScript does, through the module, and starts the activity it asks for. */
  private VideoPlayer open(String data) {
    BridgeReactContext ctx = new BridgeReactContext(RuntimeEnvironment.getApplication());
    ctx.onHostResume(host);
    new OpenVideoPlayerActivityModal(ctx).open(data);
    Intent intent = shadowOf(host).getNextStartedActivity();
    // Checks that the module passes the payload unchanged in the "data" extra.
    assertEquals(data, intent.getStringExtra("data"));
    // Only create() runs here, so the audio override below is applied before the activity starts
    // and resumes.
    controller = Robolectric.buildActivity(VideoPlayer.class, intent).create();
    screen = controller.get();
    PlayerView view = screen.findViewById(R.id.playerView);
    player = view.getPlayer();
    // Robolectric's AudioTrack takes samples as fast as they come: with the audio renderer off,
    // playback follows Robolectric's clock instead.
    if (player != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
    // Brings the activity to resumed and visible so layout sizes and touch coordinates are real.
    controller.start().postCreate(null).resume().visible();
    return screen;
  }

  private VideoPlayer open(JSONObject data) { return open(data.toString()); }

  private <T extends View> T view(int id) { return screen.findViewById(id); }
  private boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }
  private void click(int id) { view(id).performClick(); step(100); }
  private String text(int id) { return ((TextView) view(id)).getText().toString(); }
  /**
   * Compares drawables by constant state, which identifies the same resource without comparing
   * Drawable objects.
   */
  private boolean image(int id, int drawable) {
    return ((ImageView) view(id)).getDrawable().getConstantState() == screen.getDrawable(drawable).getConstantState();
  }

  private static void touch(View v, int action, float x, float y) {
    // Each event is a single pointer at (x, y) with down and event times both set to now.
    v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
  }

  @SuppressWarnings("unchecked")
  private <T> T field(String name) throws Exception {
    java.lang.reflect.Field f = VideoPlayer.class.getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(screen);
  }

  @Test public void openPlaysThePayloadWithItsHeader() throws Exception {
    // Without onHostResume the context has no current activity, so this open must start nothing.
    new OpenVideoPlayerActivityModal(new BridgeReactContext(RuntimeEnvironment.getApplication())).open("{}");
    assertNull(shadowOf(host).getNextStartedActivity());
    open(new JSONObject().put("videoUrl", video(20)).put("postType", "serial").put("postTitle", "X")
        .put("episodeName", "E3").put("episodeIndex", 3).put("totalEpisodes", 10));
    // The header joins title, episode name and index/total with spaced middle dots.
    assertEquals("X  ·  E3  ·  3/10", text(R.id.tv_episode_info));
    // Needs over 2 s of playback so the check proves the clock moves, not only that playback
    // started.
    until(() -> player.isPlaying() && player.getCurrentPosition() > 2000);
    assertEquals(Player.STATE_READY, player.getPlaybackState());
  }

  @Test public void missingOrBadPayloadToastsAndCloses() {
    BridgeReactContext ctx = new BridgeReactContext(RuntimeEnvironment.getApplication());
    ctx.onHostResume(host);
    // A null payload must still start the activity, which then toasts the message below and
    // finishes right away.
    new OpenVideoPlayerActivityModal(ctx).open(null);
    controller = Robolectric.buildActivity(VideoPlayer.class, shadowOf(host).getNextStartedActivity()).setup();
    assertTrue(controller.get().isFinishing());
    assertEquals("فایلی برای پخش یافت نشد!", ShadowToast.getTextOfLatestToast());
    // A malformed JSON payload gives a different toast and also finishes.
    open("{not json");
    assertTrue(screen.isFinishing());
    assertEquals("خطا در پردازش داده‌ها!", ShadowToast.getTextOfLatestToast());
  }

  @Test public void positionIsSavedPerVideoRestoredAndClearedAtTheEnd() throws Exception {
    String url = video(120);
    android.content.SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("VideoPlaybackPrefs", Context.MODE_PRIVATE);
    // The saved position is read back below under a different query and an added fragment, so the
    // test expects both URLs to map to one saved entry.
    open(new JSONObject().put("videoUrl", url + "?token=1"));
    // While playing, the position is saved every 5 s of the wall clock.
    for (long end = System.currentTimeMillis() + 8000; prefs.getAll().isEmpty() && System.currentTimeMillis() < end; ) {
      step(100);
      Thread.sleep(40);
    }
    assertTrue(player.isPlaying() && !prefs.getAll().isEmpty());
    controller.pause().stop().destroy();
    long saved = (Long) prefs.getAll().values().iterator().next();
    // Saved after more than 5 s of looper-driven playback.
    assertTrue(saved > 5000);
    open(new JSONObject().put("videoUrl", url + "?token=2#t"));
    until(() -> player.getPlaybackState() == Player.STATE_READY);
    assertTrue(player.getCurrentPosition() >= saved);
    // Half a second before the end of the 120-second file, so ENDED arrives after a few steps.
    player.seekTo(119500);
    until(() -> player.getPlaybackState() == Player.STATE_ENDED);
    assertTrue(prefs.getAll().isEmpty());
    controller.pause().stop().destroy();
    // Destroying after the end must not write the position back.
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test public void controlsPlayPauseSeekHideAndClose() throws Exception {
    open(new JSONObject().put("videoUrl", video(60)));
    until(() -> player.isPlaying());
    assertTrue(image(R.id.custom_play_pause, R.drawable.motion_paused_34));
    View controls = view(R.id.controls_container), surface = view(R.id.playerView);
    // Half the height at x = 5 lands on the video, away from the buttons, so taps reach the
    // surface's tap handling.
    float y = surface.getHeight() / 2f; // beside the controls, on the video itself
    until(() -> controls.getVisibility() == View.GONE); // auto-hide while playing
    touch(surface, MotionEvent.ACTION_DOWN, 5, y);
    touch(surface, MotionEvent.ACTION_UP, 5, y);
    step(500);
    // A single tap must bring the controls back fully opaque within 500 ms.
    assertTrue(controls.getVisibility() == View.VISIBLE && controls.getAlpha() == 1f);
    step(3000);
    // Still visible 3.5 s after the tap; until() then waits for auto-hide.
    assertEquals(View.VISIBLE, controls.getVisibility());
    until(() -> controls.getVisibility() == View.GONE);
    touch(surface, MotionEvent.ACTION_DOWN, 5, y);
    touch(surface, MotionEvent.ACTION_UP, 5, y);
    // The second tap, 400 ms later, counts as a double tap, which must not leave the controls
    // shown.
    step(400);
    touch(surface, MotionEvent.ACTION_DOWN, 5, y);
    touch(surface, MotionEvent.ACTION_UP, 5, y); // double tap
    step(600);
    assertEquals(View.GONE, controls.getVisibility());

    click(R.id.custom_play_pause);
    assertFalse(player.isPlaying());
    assertTrue(image(R.id.custom_play_pause, R.drawable.motion_play_34));
    long at = player.getCurrentPosition();
    // Paused, so the position stays still and each jump is exactly ±10 s within 200 ms.
    click(R.id.btn_ffwd);
    assertEquals(at + 10000, player.getCurrentPosition(), 200);
    click(R.id.btn_rew);
    assertEquals(at, player.getCurrentPosition(), 200);
    click(R.id.custom_play_pause);
    assertTrue(player.getPlayWhenReady());
    click(R.id.btn_back);
    assertTrue(screen.isFinishing());
  }

  @Test public void subtitlesAreListedSelectedTurnedOffAndToggled() throws Exception {
    JSONArray subs = new JSONArray().put(new JSONObject().put("url", vtt("hello")).put("label", "English"))
        .put(new JSONObject().put("url", vtt("salam")).put("label", "Farsi"))
        .put(new JSONObject().put("url", "https://example.invalid/x.srt").put("label", "Skipped"));
    open(new JSONObject().put("videoUrl", video(30)).put("subtitles", subs));
    ViewGroup list = view(R.id.subtitle_track_container);
    // Three rows: the off choice first, then the two WebVTT labels in payload order.
    until(() -> list.getChildCount() == 3);
    assertEquals("خاموش", ((TextView) list.getChildAt(0)).getText().toString());
    assertEquals("English", ((TextView) list.getChildAt(1)).getText().toString());
    assertEquals("Farsi", ((TextView) list.getChildAt(2)).getText().toString());
    // The first text track is selected by default once tracks load.
    until(() -> textGroup(0).isSelected());
    list.getChildAt(2).performClick();
    until(() -> textGroup(1).isSelected() && !textGroup(0).isSelected());
    // The selected row is highlighted with #ff9800.
    assertEquals(Color.parseColor("#ff9800"), ((TextView) list.getChildAt(2)).getCurrentTextColor());
    list.getChildAt(0).performClick();
    // Choosing the off row hides the subtitle view and sets the toggle to its disabled icon.
    assertFalse(shown(R.id.exo_subtitles));
    assertTrue(image(R.id.subtitle_show_hide, R.drawable.baseline_closed_caption_disabled_24));
    click(R.id.subtitle_show_hide);
    assertTrue(shown(R.id.exo_subtitles));
    assertTrue(image(R.id.subtitle_show_hide, R.drawable.baseline_closed_caption_24));
    click(R.id.subtitle_show_hide);
    assertFalse(shown(R.id.exo_subtitles));
    controller.pause().stop().destroy();

    // A single "subtitle" string instead of an array gives the off row plus one row with the
    // default label checked below.
    open(new JSONObject().put("videoUrl", video(30)).put("subtitle", vtt("tek")));
    ViewGroup single = view(R.id.subtitle_track_container);
    until(() -> single.getChildCount() == 2);
    assertEquals("فارسی", ((TextView) single.getChildAt(1)).getText().toString());
  }

  private Tracks.Group textGroup(int index) {
    int i = 0;
    for (Tracks.Group g : player.getCurrentTracks().getGroups())
      if (g.getType() == C.TRACK_TYPE_TEXT && i++ == index) return g;
    throw new AssertionError("no text group " + index);
  }

  @Test public void subtitleSpinnersRestyleTheSubtitles() throws Exception {
    open(new JSONObject().put("videoUrl", video(30)));
    step(200);
    CaptionStyleCompat style = field("subtitleStyle");
    assertEquals(Color.WHITE, style.foregroundColor);
    assertEquals(Color.TRANSPARENT, style.backgroundColor);
    // The default size is 0.06, a fraction rather than pixels.
    assertEquals(0.06f, field("currentSubtitleSize"), 0f);
    ((Spinner) view(R.id.subtitle_color_spinner)).setSelection(1);
    ((Spinner) view(R.id.subtitle_bg_color_spinner)).setSelection(1);
    ((Spinner) view(R.id.subtitle_size_spinner)).setSelection(3);
    step(200);
    style = field("subtitleStyle");
    assertEquals(Color.YELLOW, style.foregroundColor);
    assertEquals(Color.BLACK, style.backgroundColor);
    assertEquals(0.08f, field("currentSubtitleSize"), 1e-6f);
  }

  @Test public void speedPanelSetsRelabelsAndHighlights() throws Exception {
    open(new JSONObject().put("videoUrl", video(30)));
    click(R.id.tv_speed);
    assertTrue(shown(R.id.speedWrapper));
    click(R.id.speed_1_5);
    assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
    assertEquals("1.5×", text(R.id.tv_speed));
    assertEquals(Color.parseColor("#ff9800"), ((TextView) view(R.id.speed_1_5)).getCurrentTextColor());
    // Speed rows not chosen return to #CCCCCC, so only one row is highlighted at a time.
    assertEquals(Color.parseColor("#CCCCCC"), ((TextView) view(R.id.speed_1_0)).getCurrentTextColor());
    // Choosing a speed also closes the panel.
    assertFalse(shown(R.id.speedWrapper));
  }

  @Test public void audioButtonShowsForTwoTracksAndItsDialogSelectsOne() throws Exception {
    open(new JSONObject().put("videoUrl", video(30)));
    until(() -> player.getPlaybackState() == Player.STATE_READY);
    step(200);
    // A WAV has one audio track, so the audio button stays hidden and the unavailable label shows.
    assertFalse(shown(R.id.btn_audio));
    assertTrue(shown(R.id.tv_audio_unavailable));
    controller.pause().stop().destroy();

    open(new JSONObject().put("videoUrl", twoAudioTracks()));
    until(() -> shown(R.id.btn_audio));
    assertFalse(shown(R.id.tv_audio_unavailable));
    click(R.id.btn_audio);
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(2, dialog.getItems().length);
    // The second track's language "fas" is expected to show as "fa" in the dialog.
    assertEquals("fa", dialog.getItems()[1].toString());
    dialog.clickOnItem(1);
    Tracks.Group second = null;
    // The loop keeps the last audio group, which is the second track picked in the dialog.
    for (Tracks.Group g : player.getCurrentTracks().getGroups())
      if (g.getType() == C.TRACK_TYPE_AUDIO) second = g;
    assertNotNull(player.getTrackSelectionParameters().overrides.get(second.getMediaTrackGroup()));
  }

  @Test public void lockHidesControlsIgnoresTouchesAndUnlockBringsThemBack() throws Exception {
    open(new JSONObject().put("videoUrl", video(30)));
    click(R.id.btn_lock);
    step(400);
    View controls = view(R.id.controls_container);
    assertEquals(View.GONE, controls.getVisibility());
    assertTrue(shown(R.id.btn_unlock_overlay));
    // While locked, a touch on the video must not bring the controls back.
    touch(view(R.id.playerView), MotionEvent.ACTION_DOWN, 5, 200);
    step(400);
    assertEquals(View.GONE, controls.getVisibility());
    click(R.id.btn_unlock_overlay);
    step(400);
    assertEquals(View.VISIBLE, controls.getVisibility());
    assertFalse(shown(R.id.btn_unlock_overlay));
    assertTrue(image(R.id.btn_lock, R.drawable.ic_lock_open));
    controller.pause().stop().destroy();

    openWithNextEpisode();
    click(R.id.btn_lock);
    // Starting the next episode while locked must keep the controls hidden.
    click(R.id.btn_play_next);
    step(400);
    assertEquals(View.GONE, view(R.id.controls_container).getVisibility());
  }

  private void openWithNextEpisode() throws Exception {
    // A 13-second file is short enough for the next-episode overlay to show soon after opening.
    open(new JSONObject().put("videoUrl", video(13)).put("nextEpisodeUrl", video(30))
        .put("nextEpisodeSubtitle", vtt("next")).put("nextEpisodeName", "E4").put("postTitle", "X"));
    until(() -> shown(R.id.next_episode_overlay));
    assertEquals("E4", text(R.id.tv_next_ep_name));
  }

  private String playing() { return player.getCurrentMediaItem().localConfiguration.uri.toString(); }

  @Test public void nextEpisodeCountsDownAndPlaysOrIsCancelled() throws Exception {
    openWithNextEpisode();
    String first = playing();
    // The countdown starts at 10 s; step(11000) then runs it out.
    assertTrue(text(R.id.tv_next_countdown).contains("10"));
    step(11000);
    assertNotEquals(first, playing());
    assertFalse(shown(R.id.next_episode_overlay));
    assertEquals("E4", text(R.id.tv_episode_info));
    // The next item carries the one subtitle from nextEpisodeSubtitle.
    assertEquals(1, player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.size());
    controller.pause().stop().destroy();

    openWithNextEpisode();
    click(R.id.btn_play_next);
    assertNotEquals(first, playing());
    controller.pause().stop().destroy();

    openWithNextEpisode();
    String stays = playing();
    click(R.id.btn_cancel_next);
    assertFalse(shown(R.id.next_episode_overlay));
    step(11000);
    assertEquals(stays, playing());
    controller.pause().stop().destroy();

    openWithNextEpisode();
    String left = playing();
    // Stopped, not destroyed, so the countdown must not advance or switch items, and playback
    // stays paused.
    controller.pause().stop();
    step(12000);
    assertEquals(left, playing());
    assertFalse(player.getPlayWhenReady());
    // After restart the overlay comes back and the countdown finishes as before.
    controller.restart().start().resume();
    assertTrue(shown(R.id.next_episode_overlay));
    step(11000);
    assertNotEquals(left, playing());
  }

  @Test public void dragsSetBrightnessAndVolumeWithTheOverlay() throws Exception {
    open(new JSONObject().put("videoUrl", video(30)));
    View surface = view(R.id.playerView);
    int w = surface.getWidth(), h = surface.getHeight();
    // An upward drag of an eighth of the height adds 25 points, capped at 100.
    int brightness = Math.min(100, screen.getCurrentBrightnessPercent() + 25); // an eighth of the height up
    touch(surface, MotionEvent.ACTION_DOWN, 5, h / 2f);
    touch(surface, MotionEvent.ACTION_MOVE, 5, h / 2f - h / 8f);
    // Window brightness is percent over 100 with a floor of 0.01, e.g. 80 % gives 0.8.
    assertEquals(Math.max(0.01f, brightness / 100f), screen.getWindow().getAttributes().screenBrightness, 0f);
    assertTrue(shown(R.id.gesture_overlay));
    assertEquals(brightness + "%", text(R.id.gesture_value));
    touch(surface, MotionEvent.ACTION_UP, 5, h / 2f - h / 8f);
    // The overlay must be gone within 1.3 s after the finger lifts.
    step(1300);
    assertFalse(shown(R.id.gesture_overlay));

    AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int expected = Math.min(100, screen.getCurrentVolumePercent() + 25);
    // A drag near the right edge changes volume instead of brightness.
    touch(surface, MotionEvent.ACTION_DOWN, w - 5, h / 2f);
    touch(surface, MotionEvent.ACTION_MOVE, w - 5, h / 2f - h / 8f);
    // Percent becomes a stream index by integer division, e.g. max 15 at 60 % gives 9.
    assertEquals(max * expected / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(expected + "%", text(R.id.gesture_value));
  }

  @Test public void panelsSlideAndCloseOnOutsideTapsAndLeavingPausesOnlyWhatPlayed() throws Exception {
    open(new JSONObject().put("videoUrl", video(60)));
    View panel = view(R.id.settingsWrapper);
    click(R.id.settingsButton);
    step(400);
    assertTrue(shown(R.id.settingsWrapper));
    // Fully slid in once open, with translationX 0.
    assertEquals(0f, panel.getTranslationX(), 0f);
    // A touch at the window's left side, outside the panel, must close it.
    touch(screen.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 5, 200);
    step(400);
    assertFalse(shown(R.id.settingsWrapper));
    click(R.id.tv_speed);
    // The speed panel closes on an outside touch at once, without waiting for any step.
    touch(screen.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 300, 200);
    assertFalse(shown(R.id.speedWrapper));

    until(() -> player.isPlaying());
    controller.pause();
    assertFalse(player.isPlaying());
    controller.resume();
    until(() -> player.isPlaying());
    click(R.id.custom_play_pause);
    // Paused by the user before the activity pauses, so resuming must leave it paused: leaving
    // pauses and returning resumes only what was playing.
    controller.pause();
    controller.resume();
    step(500);
    assertFalse(player.getPlayWhenReady());
  }
}
