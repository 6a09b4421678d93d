/*
 * Exposes a native module named VideoPlayer whose open method starts the VideoPlayer activity from
 * the current activity, passing the given string unchanged as the data extra. It does nothing when
 * no activity is in front.
 */
package com.oblerex;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenVideoPlayerActivityModal extends ReactContextBaseJavaModule {
  public OpenVideoPlayerActivityModal(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "VideoPlayer";
  }

  @ReactMethod
  public void open(String data) {
    final Context context = getCurrentActivity();
    if (context == null) return;
    // Starting from an activity context means no new-task flag is needed.
    final Intent intent = new Intent(context, VideoPlayer.class);
    intent.putExtra("data", data);
    context.startActivity(intent);
  }
}
