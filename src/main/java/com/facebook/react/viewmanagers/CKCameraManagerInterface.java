/*
 * Declares one setter per camera prop, each taking the target view and the value already converted
 * to a Java type. String, Integer, ReadableArray and ReadableMap parameters may receive null.
 * Boolean, int and double parameters always carry a value: per PackageTest, a null from JavaScript
 * reaches them as false, -1 or -1.0.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/**
 * The typed camera prop setters that CKCameraManagerDelegate calls; the camera view manager
 * implements them.
 */
public interface CKCameraManagerInterface<T extends View> {
   void setRatioOverlay(T view, @Nullable String value);
   void setCameraType(T view, @Nullable String value);
   /**
    * Colors arrive as Integer; a null value means no color was given.
    */
   void setLaserColor(T view, @Nullable Integer value);
   void setShowFrame(T view, boolean value);
   void setIOsDeferredStart(T view, boolean value);
   void setAllowedBarcodeTypes(T view, @Nullable ReadableArray value);
   void setBarcodeFrameSize(T view, @Nullable ReadableMap value);
   void setOutputPath(T view, @Nullable String value);
   /**
    * Int setters receive the JavaScript number truncated toward zero, so 2.9 becomes 2.
    */
   void setShutterAnimationDuration(T view, int value);
   void setFlashMode(T view, @Nullable String value);
   void setResetFocusWhenMotionDetected(T view, boolean value);
   void setFrameColor(T view, @Nullable Integer value);
   void setZoom(T view, double value);
   void setShutterPhotoSound(T view, boolean value);
   void setResetFocusTimeout(T view, int value);
   void setFaceDetectionThrottleMs(T view, int value);
   void setMaxZoom(T view, double value);
   void setZoomMode(T view, @Nullable String value);
   void setRatioOverlayColor(T view, @Nullable Integer value);
   void setFocusMode(T view, @Nullable String value);
   void setMaxPhotoQualityPrioritization(T view, @Nullable String value);
   void setScanThrottleDelay(T view, int value);
   void setFaceDetectionEnabled(T view, boolean value);
   void setTorchMode(T view, @Nullable String value);
   void setResizeMode(T view, @Nullable String value);
   void setScanBarcode(T view, boolean value);
}
