/*
 * Shows a media player surface that fills the view, with a thin custom seek strip along the bottom
 * edge. The player is created when the view is attached and released when it is detached or the
 * host is destroyed. Props are stored in fields so that a value set before the player exists is
 * applied once initPlayer runs. While attached, a main-thread loop copies the playback position
 * into the strip every 200 ms, and dragging the strip seeks the player.
 */
package com.oblerex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * ReelVideoView
 *
 * A native React Native view that renders an ExoPlayer video surface with a
 * custom, Reels-style thin progress strip pinned at the bottom of the view.
 * The native controller is hidden. Seeking is done by dragging the strip.
 */
public class ReelVideoView extends FrameLayout implements LifecycleEventListener {

  /**
   * Held so the view can register and unregister itself for host pause, resume and destroy events.
   */
  private final ThemedReactContext reactContext;
  private final PlayerView           playerView;
  private final SeekStrip            seekStrip;
  /**
   * Null before the first attach and again after releasePlayer, so every use checks for null
   * first.
   */
  private       ExoPlayer            player;

  private String  src      = null;
  private boolean paused   = true;
  private boolean repeat   = true;
  /**
   * Guards initPlayer against building a second player; releasePlayer resets it so that a reattach
   * creates a fresh one.
   */
  private boolean initialized = false;

  /**
   * Bound to the main looper so that progressUpdater reads the player and redraws the strip on the
   * UI thread.
   */
  private final Handler  handler        = new Handler(Looper.getMainLooper());
  private final Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      // Updates are skipped while a finger is on the strip so that the timer does not pull the bar
      // away from the drag.
      if (player != null && !seekStrip.isTouching()) {
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // Duration is not positive until the media length is known, so this check avoids a
        // meaningless fraction; a position of 15000 ms in a 60000 ms clip gives 0.25.
        if (duration > 0) seekStrip.setProgress((float) position / duration);
      }
      // The runnable reschedules itself, so the loop runs until onDetachedFromWindow removes it.
      handler.postDelayed(this, 200);
    }
  };

  // ── Constructor ──────────────────────────────────────────────────────────────

  public ReelVideoView(ThemedReactContext ctx) {
    super(ctx);
    this.reactContext = ctx;
    setBackgroundColor(0xFF000000);

    // Video surface
    playerView = new PlayerView(ctx);
    playerView.setUseController(false);
    playerView.setBackgroundColor(0xFF000000);
    // Zoom mode fills the whole view and crops the video to keep its aspect ratio instead of
    // letting it show bars.
    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    addView(playerView, new LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Custom progress strip at the bottom
    seekStrip = new SeekStrip(ctx);
    seekStrip.setOnSeekListener(progress -> {
      if (player == null) return;
      long dur = player.getDuration();
      // Turns the strip fraction back into milliseconds; for example, 0.5 of a 60000 ms clip seeks
      // to 30000.
      if (dur > 0) player.seekTo((long) (progress * dur));
    });
    // 36 dp is the touch area, while the visible bar is drawn much thinner at its vertical center.
    int stripHeight = dp(36);
    LayoutParams stripLp = new LayoutParams(
      LayoutParams.MATCH_PARENT, stripHeight);
    stripLp.gravity = Gravity.BOTTOM;
    addView(seekStrip, stripLp);
  }

  // ── Player lifecycle ──────────────────────────────────────────────────────────

  private void initPlayer() {
    if (initialized) return;
    initialized = true;

    player = new ExoPlayer.Builder(getContext()).build();
    player.setRepeatMode(repeat ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    playerView.setPlayer(player);

    // A src set before the first attach is only stored, and it is loaded here.
    if (src != null && !src.isEmpty()) loadMedia();
  }

  private void loadMedia() {
    if (player == null || src == null || src.isEmpty()) return;
    // The player is stopped and cleared first so that the new URI replaces the old one instead of
    // being queued after it.
    player.stop();
    player.clearMediaItems();
    player.setMediaItem(MediaItem.fromUri(Uri.parse(src)));
    player.prepare();
    player.setPlayWhenReady(!paused);
  }

  // ── Props ─────────────────────────────────────────────────────────────────────

  public void setSrc(String uri) {
    src = uri;
    // Before initialization the URI is only stored, and initPlayer loads it later.
    if (initialized) loadMedia();
  }

  public void setPaused(boolean p) {
    paused = p;
    if (player != null) player.setPlayWhenReady(!p);
  }

  public void setRepeat(boolean r) {
    repeat = r;
    if (player != null) player.setRepeatMode(r ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
  }

  // ── LifecycleEventListener ────────────────────────────────────────────────────

  @Override
  public void onHostResume() {
    // Resumes only when the paused prop is false, so a host resume never starts a clip the app has
    // paused.
    if (player != null && !paused) player.setPlayWhenReady(true);
  }

  @Override public void onHostPause()   {
    if (player != null) player.setPlayWhenReady(false);
  }

  @Override public void onHostDestroy() { releasePlayer(); }

  // ── View lifecycle ────────────────────────────────────────────────────────────

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    reactContext.addLifecycleEventListener(this);
    initPlayer();
    // Registration, player setup and the progress loop start here, and onDetachedFromWindow undoes
    // all three.
    handler.post(progressUpdater);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    reactContext.removeLifecycleEventListener(this);
    handler.removeCallbacks(progressUpdater);
    releasePlayer();
  }

  private void releasePlayer() {
    if (player == null) return;
    player.release();
    player      = null;
    // Clearing the flag lets a later attach build a new player and reload the stored src.
    initialized = false;
  }

  // ── Helpers ───────────────────────────────────────────────────────────────────

  private int dp(float value) {
    float scale = getContext().getResources().getDisplayMetrics().density;
    // Converts dp to pixels and rounds; for example, 36 dp at density 2.75 gives 99 px.
    return Math.round(value * scale);
  }

  // ── SeekStrip ─────────────────────────────────────────────────────────────────

  /**
   * A thin custom progress bar pinned to the bottom of the video view.
   * - Thin white line at ~33 % alpha fills as the video plays
   * - Filled white circle thumb appears while touching
   * - Drag horizontally to seek
   */
  static class SeekStrip extends View {

    interface OnSeekListener { void onSeek(float progress); }

    private OnSeekListener listener;
    /**
     * Kept within 0 to 1 by setProgress, and it sets both the fill width and the thumb position.
     */
    private float          progress = 0f;
    private boolean        touching = false;

    private final Paint trackPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float trackH;
    private final float thumbR;

    SeekStrip(Context ctx) {
      super(ctx);
      float d  = ctx.getResources().getDisplayMetrics().density;
      // Track height and thumb radius are converted from dp to pixels once, at construction.
      trackH   = 2.5f * d;
      thumbR   = 5.0f * d;

      // Track: thin white at ~33 % opacity
      trackPaint.setColor(0x55FFFFFF);
      // Progress: solid white
      progressPaint.setColor(0xFFFFFFFF);
    }

    void setProgress(float p) {
      progress = Math.max(0f, Math.min(1f, p));
      invalidate();
    }

    boolean isTouching() { return touching; }

    void setOnSeekListener(OnSeekListener l) { listener = l; }

    @Override
    protected void onDraw(Canvas canvas) {
      float w   = getWidth();
      float mid = getHeight() / 2f;
      float top = mid - trackH / 2f;
      float bot = mid + trackH / 2f;

      // Background track
      canvas.drawRect(0, top, w, bot, trackPaint);

      // Progress fill
      if (progress > 0f) {
        // With a width of 1000 px and progress 0.4, the fill covers 0 to 400 px.
        canvas.drawRect(0, top, w * progress, bot, progressPaint);
      }

      // Thumb while touching
      if (touching) {
        canvas.drawCircle(w * progress, mid, thumbR, progressPaint);
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      // Clamping means a drag past either edge seeks to the start or end, not beyond it.
      float frac = Math.max(0f, Math.min(1f, e.getX() / getWidth()));
      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
          touching = true;
          setProgress(frac);
          // A seek is issued on every down and move event, so the video follows the finger
          // continuously.
          if (listener != null) listener.onSeek(frac);
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          touching = false;
          // A redraw is needed here so the thumb, which is drawn only while touching, disappears.
          invalidate();
          return true;
      }
      // True is returned for every action so the strip keeps receiving the rest of the gesture.
      return true;
    }
  }
}
