package com.oblerex;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Shares a text through the system share sheet.
 */
public class ShareTextModule extends ReactContextBaseJavaModule {

    public ShareTextModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public String getName() { return "ShareText"; }

    /**
     * Opens a chooser for ACTION_SEND with the text as plain text. Does nothing when no Activity is
     * attached.
     */
    @ReactMethod
    public void share(String text) {
        final Activity activity = getCurrentActivity();
        if (activity == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
