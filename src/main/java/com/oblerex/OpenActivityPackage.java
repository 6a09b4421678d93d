/*
 * Registers the app's native pieces with React Native: the OpenVideoPlayerActivityModal,
 * DownloadModule, ShareTextModule and KeepAwakeModule modules, plus the ReelVideoViewManager view
 * manager. Each call creates new instances bound to the context passed in.
 */
package com.oblerex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class OpenActivityPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new OpenVideoPlayerActivityModal(reactContext));
    modules.add(new DownloadModule(reactContext));
    modules.add(new ShareTextModule(reactContext));
    modules.add(new KeepAwakeModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    List<ViewManager> views = new ArrayList<>();
    views.add(new ReelVideoViewManager());
    return views;
  }
}
