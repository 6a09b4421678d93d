/*
 * Checks the package's registry and three small modules through the same NativeModule objects the
 * package creates. Each test gets a fresh bridge context and an Activity that is not yet attached.
 * Keep-awake and share can therefore be called first with no current Activity, then again after
 * onHostResume. The camera test drives CKCameraManagerDelegate through ExampleCameraManager. It
 * checks how each JavaScript value, null included, is converted for the typed setters, and that an
 * unknown prop falls through to the base view manager.
 */
package com.oblerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 1, 3, 4 and 27: the package, keep-awake, share text and the camera prop delegate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class PackageTest {
  /**
   * Recreated before each test, so no Activity or module state carries over between tests.
   */
  private BridgeReactContext ctx;
  private Activity activity;

  @Before public void setUp() {
    ctx = new BridgeReactContext(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @SuppressWarnings("unchecked")
  private <T> T module(String name) {
    // Builds a fresh package and module list on every call, returning the module with that name
    // cast to the caller's type, or null if none matches.
    for (NativeModule m : new OpenActivityPackage().createNativeModules(ctx)) if (m.getName().equals(name)) return (T) m;
    return null;
  }

  @Test public void packageRegistersModulesAndViewManagerOnTheContext() {
    List<String> names = new ArrayList<>();
    for (NativeModule m : new OpenActivityPackage().createNativeModules(ctx)) names.add(m.getName());
    // Registration order is part of the contract checked here.
    assertEquals(Arrays.asList("VideoPlayer", "DornaDownloadManager", "ShareText", "KeepAwake"), names);
    List<ViewManager> views = new OpenActivityPackage().createViewManagers(ctx);
    assertEquals(1, views.size());
    assertEquals("ReelVideoView", views.get(0).getName());
  }

  @Test public void keepAwakeSetsAndClearsTheFlagOnlyWithAnActivity() {
    KeepAwakeModule keepAwake = module("KeepAwake");
    keepAwake.activate(); // no activity yet: nothing happens
    ctx.onHostResume(activity);
    keepAwake.activate();
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    keepAwake.deactivate();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test public void shareTextStartsAChooserWithThePlainText() {
    ShareTextModule share = module("ShareText");
    share.share("nothing");
    // With no current Activity, share returns before starting anything.
    assertNull(shadowOf(activity).getNextStartedActivity());
    ctx.onHostResume(activity);
    share.share("watch this");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("watch this", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void cameraDelegateRoutesPropsToTypedSettersAndTheRestToTheBase() {
    ExampleCameraManager manager = new ExampleCameraManager();
    View view = new View(activity);
    JavaOnlyArray types = JavaOnlyArray.of("qr");
    manager.delegate.setProperty(view, "cameraType", "front");
    manager.delegate.setProperty(view, "flashMode", null);
    manager.delegate.setProperty(view, "showFrame", true);
    manager.delegate.setProperty(view, "scanBarcode", null);
    // An int setter gets 2.9 truncated to 2, and a null int arrives as -1, a null double as -1.0
    // and a null boolean as false; nullable String, Integer, array and map props stay null.
    // frameColor is sent as a double, as JavaScript numbers arrive, and reaches the setter as the
    // Integer Color.RED.
    manager.delegate.setProperty(view, "shutterAnimationDuration", 2.9);
    manager.delegate.setProperty(view, "resetFocusTimeout", null);
    manager.delegate.setProperty(view, "zoom", 1.5);
    manager.delegate.setProperty(view, "maxZoom", null);
    manager.delegate.setProperty(view, "frameColor", (double) Color.RED);
    manager.delegate.setProperty(view, "laserColor", null);
    manager.delegate.setProperty(view, "allowedBarcodeTypes", types);
    manager.delegate.setProperty(view, "barcodeFrameSize", null);
    assertEquals(Arrays.asList("cameraType=front", "flashMode=null", "showFrame=true", "scanBarcode=false",
        "shutterAnimationDuration=2", "resetFocusTimeout=-1", "zoom=1.5", "maxZoom=-1.0",
        "frameColor=" + Color.RED, "laserColor=null", "allowedBarcodeTypes=" + types, "barcodeFrameSize=null"),
        manager.seen);
    // opacity has no typed camera setter, so the delegate hands it to the base view manager: seen
    // stays at 12 entries and the view's alpha becomes 0.25.
    manager.delegate.setProperty(view, "opacity", 0.25);
    assertEquals(12, manager.seen.size());
    assertEquals(0.25f, view.getAlpha(), 0f);
  }
}
