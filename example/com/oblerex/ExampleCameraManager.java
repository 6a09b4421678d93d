/*
 * A camera view manager that creates plain Views and implements every typed camera setter by
 * appending "prop=value" to the seen list, so callers can check what CKCameraManagerDelegate
 * routed where. The delegate field is built around this manager. A call to
 * delegate.setProperty(view, name, value) converts the value and invokes the matching setter.
 * PackageTest shows that a name with no typed setter, such as opacity, goes to the base view
 * manager instead: seen is left unchanged and the view's alpha is set. Converted values are
 * recorded through string concatenation, so a null prints as "null" and a double keeps its
 * fraction.
 */
package com.oblerex;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.viewmanagers.CKCameraManagerDelegate;
import com.facebook.react.viewmanagers.CKCameraManagerInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera view manager that the delegate's caller hands in, as the example and tests supply
 * it: a plain View whose typed setters write "prop=value" to the list seen.
 */
public class ExampleCameraManager extends SimpleViewManager<View> implements CKCameraManagerInterface<View> {
  /**
   * Calls are kept in the order the delegate made them; PackageTest compares this list element by
   * element.
   */
  public final List<String> seen = new ArrayList<>();
  /**
   * Built with this manager as the receiver of its typed setter calls, so every routed prop lands
   * in seen.
   */
  public final CKCameraManagerDelegate<View, ExampleCameraManager> delegate = new CKCameraManagerDelegate<>(this);

  /**
   * The name this manager registers its view under.
   */
  @Override public String getName() { return "CKCamera"; }
  @Override protected View createViewInstance(ThemedReactContext c) { return new View(c); }

  /**
   * Records one routed call; a ReadableArray or ReadableMap value is written through its toString,
   * which is what PackageTest compares against.
   */
  private void set(String prop, Object value) { seen.add(prop + "=" + value); }
  @Override public void setRatioOverlay(View v, @Nullable String x) { set("ratioOverlay", x); }
  @Override public void setCameraType(View v, @Nullable String x) { set("cameraType", x); }
  /**
   * Color props are nullable Integers; PackageTest passes Color.RED as a double and gets the same
   * int back here.
   */
  @Override public void setLaserColor(View v, @Nullable Integer x) { set("laserColor", x); }
  /**
   * A null boolean prop arrives as false: PackageTest's null scanBarcode is recorded as
   * "scanBarcode=false".
   */
  @Override public void setShowFrame(View v, boolean x) { set("showFrame", x); }
  @Override public void setIOsDeferredStart(View v, boolean x) { set("iOsDeferredStart", x); }
  @Override public void setAllowedBarcodeTypes(View v, @Nullable ReadableArray x) { set("allowedBarcodeTypes", x); }
  @Override public void setBarcodeFrameSize(View v, @Nullable ReadableMap x) { set("barcodeFrameSize", x); }
  @Override public void setOutputPath(View v, @Nullable String x) { set("outputPath", x); }
  /**
   * Int props are truncated from the JavaScript number: PackageTest's 2.9 is recorded as 2. A null
   * for resetFocusTimeout arrives as -1.
   */
  @Override public void setShutterAnimationDuration(View v, int x) { set("shutterAnimationDuration", x); }
  @Override public void setFlashMode(View v, @Nullable String x) { set("flashMode", x); }
  @Override public void setResetFocusWhenMotionDetected(View v, boolean x) { set("resetFocusWhenMotionDetected", x); }
  @Override public void setFrameColor(View v, @Nullable Integer x) { set("frameColor", x); }
  /**
   * Double props keep their fraction (1.5 is recorded as "zoom=1.5"); PackageTest shows a null
   * maxZoom arriving as -1.0.
   */
  @Override public void setZoom(View v, double x) { set("zoom", x); }
  @Override public void setShutterPhotoSound(View v, boolean x) { set("shutterPhotoSound", x); }
  @Override public void setResetFocusTimeout(View v, int x) { set("resetFocusTimeout", x); }
  @Override public void setFaceDetectionThrottleMs(View v, int x) { set("faceDetectionThrottleMs", x); }
  @Override public void setMaxZoom(View v, double x) { set("maxZoom", x); }
  @Override public void setZoomMode(View v, @Nullable String x) { set("zoomMode", x); }
  @Override public void setRatioOverlayColor(View v, @Nullable Integer x) { set("ratioOverlayColor", x); }
  @Override public void setFocusMode(View v, @Nullable String x) { set("focusMode", x); }
  @Override public void setMaxPhotoQualityPrioritization(View v, @Nullable String x) { set("maxPhotoQualityPrioritization", x); }
  @Override public void setScanThrottleDelay(View v, int x) { set("scanThrottleDelay", x); }
  @Override public void setFaceDetectionEnabled(View v, boolean x) { set("faceDetectionEnabled", x); }
  @Override public void setTorchMode(View v, @Nullable String x) { set("torchMode", x); }
  @Override public void setResizeMode(View v, @Nullable String x) { set("resizeMode", x); }
  @Override public void setScanBarcode(View v, boolean x) { set("scanBarcode", x); }
}
