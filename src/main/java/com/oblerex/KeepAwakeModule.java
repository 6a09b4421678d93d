/*
 * Lets JavaScript keep the screen on, or release it, by adding or clearing the keep-screen-on flag
 * on the current activity's window.
 */
package com.oblerex;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Keeps the screen on using FLAG_KEEP_SCREEN_ON on the current Activity window.
 */
public class KeepAwakeModule extends ReactContextBaseJavaModule {

    public KeepAwakeModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    /**
     * The JavaScript side looks the module up by this name.
     */
    @Override
    public String getName() { return "KeepAwake"; }

    @ReactMethod
    public void activate() {
        final Activity activity = getCurrentActivity();
        // With no activity in front the call does nothing, and the request is not kept for a later
        // activity.
        if (activity == null) return;
        // Window flags are changed on the UI thread, because React methods are not called on it.
        activity.runOnUiThread(() ->
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        );
    }

    @ReactMethod
    public void deactivate() {
        final Activity activity = getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() ->
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        );
    }
}
