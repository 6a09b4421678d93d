/*
 * Routes each named prop update from React Native to the matching typed setter on the camera view
 * manager, converting the loosely typed value first. A null value becomes a fixed default for each
 * setter: null for strings and colors, false for booleans, and -1 for integer and double numbers.
 * Color props are resolved through ColorPropConverter against the view's own context. Any prop
 * name not listed falls through to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * U must be both a BaseViewManager and a CKCameraManagerInterface, so the inherited mViewManager
 * field exposes every typed setter called below with no cast.
 */
public class CKCameraManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CKCameraManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
   public CKCameraManagerDelegate(U viewManager) {
      super(viewManager);
   }

   @Override
   public void setProperty(T view, String propName, @Nullable Object value) {
      // Prop names are matched exactly and are case-sensitive, so a name that differs in spelling
      // or case reaches the default branch instead of a camera setter.
      switch (propName) {
         case "ratioOverlay":
            mViewManager.setRatioOverlay(view, value == null ? null : (String) value);
            break;
         case "cameraType":
            mViewManager.setCameraType(view, value == null ? null : (String) value);
            break;
         case "laserColor":
            // ColorPropConverter needs the view's context because a color prop may be a platform
            // color reference rather than a plain integer.
            mViewManager.setLaserColor(view, value == null ? null : ColorPropConverter.getColor(value, view.getContext()));
            break;
         case "showFrame":
            mViewManager.setShowFrame(view, value == null ? false : (boolean) value);
            break;
         case "iOsDeferredStart":
            mViewManager.setIOsDeferredStart(view, value == null ? false : (boolean) value);
            break;
         case "allowedBarcodeTypes":
            // There is no null default here: a null value is cast and passed through as null, and
            // the same holds for barcodeFrameSize below.
            mViewManager.setAllowedBarcodeTypes(view, (ReadableArray) value);
            break;
         case "barcodeFrameSize":
            mViewManager.setBarcodeFrameSize(view, (ReadableMap) value);
            break;
         case "outputPath":
            mViewManager.setOutputPath(view, value == null ? null : (String) value);
            break;
         case "shutterAnimationDuration":
            // JavaScript numbers arrive as Double, and intValue truncates toward zero, so 250.9
            // becomes 250 while a missing value becomes -1.
            mViewManager.setShutterAnimationDuration(view, value == null ? -1 : ((Double) value).intValue());
            break;
         case "flashMode":
            mViewManager.setFlashMode(view, value == null ? null : (String) value);
            break;
         case "resetFocusWhenMotionDetected":
            mViewManager.setResetFocusWhenMotionDetected(view, value == null ? false : (boolean) value);
            break;
         case "frameColor":
            mViewManager.setFrameColor(view, value == null ? null : ColorPropConverter.getColor(value, view.getContext()));
            break;
         case "zoom":
            // Zoom keeps the full double with its fractional part, so 1.5 stays 1.5; only a null
            // value becomes -1.
            mViewManager.setZoom(view, value == null ? -1d : ((Double) value).doubleValue());
            break;
         case "shutterPhotoSound":
            mViewManager.setShutterPhotoSound(view, value == null ? false : (boolean) value);
            break;
         case "resetFocusTimeout":
            mViewManager.setResetFocusTimeout(view, value == null ? -1 : ((Double) value).intValue());
            break;
         case "faceDetectionThrottleMs":
            mViewManager.setFaceDetectionThrottleMs(view, value == null ? -1 : ((Double) value).intValue());
            break;
         case "maxZoom":
            mViewManager.setMaxZoom(view, value == null ? -1d : ((Double) value).doubleValue());
            break;
         case "zoomMode":
            mViewManager.setZoomMode(view, value == null ? null : (String) value);
            break;
         case "ratioOverlayColor":
            mViewManager.setRatioOverlayColor(view, value == null ? null : ColorPropConverter.getColor(value, view.getContext()));
            break;
         case "focusMode":
            mViewManager.setFocusMode(view, value == null ? null : (String) value);
            break;
         case "maxPhotoQualityPrioritization":
            mViewManager.setMaxPhotoQualityPrioritization(view, value == null ? null : (String) value);
            break;
         case "scanThrottleDelay":
            mViewManager.setScanThrottleDelay(view, value == null ? -1 : ((Double) value).intValue());
            break;
         case "faceDetectionEnabled":
            mViewManager.setFaceDetectionEnabled(view, value == null ? false : (boolean) value);
            break;
         case "torchMode":
            mViewManager.setTorchMode(view, value == null ? null : (String) value);
            break;
         case "resizeMode":
            mViewManager.setResizeMode(view, value == null ? null : (String) value);
            break;
         case "scanBarcode":
            mViewManager.setScanBarcode(view, value == null ? false : (boolean) value);
            break;
         default:
            // Handles the props common to all views, such as layout, opacity and accessibility,
            // that this switch does not list.
            super.setProperty(view, propName, value);
      }
   }
}
