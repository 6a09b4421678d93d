package com.oblerex;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * ReelVideoViewManager
 *
 * Bridges the native ReelVideoView to React Native.
 *
 * Exposed props:
 *   src     (string)  — media URI; null or empty values are ignored
 *   paused  (boolean) — play / pause  (default: true)
 *   repeat  (boolean) — loop playback (default: true)
 */
public class ReelVideoViewManager extends SimpleViewManager<ReelVideoView> {

  @Override
  public String getName() {
    // JavaScript looks up the native component by this name.
    return "ReelVideoView";
  }

  @Override
  protected ReelVideoView createViewInstance(ThemedReactContext reactContext) {
    return new ReelVideoView(reactContext);
  }

  @ReactProp(name = "src")
  public void setSrc(ReelVideoView view, @Nullable String src) {
    // A null or empty src is dropped, so clearing the prop keeps the current video loaded.
    if (src != null && !src.isEmpty()) view.setSrc(src);
  }

  /**
   * With the default true, playback stays paused until JavaScript passes false.
   */
  @ReactProp(name = "paused", defaultBoolean = true)
  public void setPaused(ReelVideoView view, boolean paused) {
    view.setPaused(paused);
  }

  @ReactProp(name = "repeat", defaultBoolean = true)
  public void setRepeat(ReelVideoView view, boolean repeat) {
    view.setRepeat(repeat);
  }
}
