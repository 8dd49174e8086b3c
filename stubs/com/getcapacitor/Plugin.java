// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;

/** Base of a plugin: hosted by a BridgeActivity, which hands it calls and activity results. */
public class Plugin {

    private BridgeActivity bridge;
    private PluginCall savedCall;
    private String callbackName;

    void load(BridgeActivity bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge;
    }

    /** Starts the intent; its result goes to this plugin's @ActivityCallback method of that name. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        savedCall = call;
        this.callbackName = callbackName;
        bridge.startActivityForResult(this, intent);
    }

    void handleActivityResult(int resultCode, Intent data) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResult.class);
            if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(callbackName);
            callback.setAccessible(true);
            callback.invoke(this, savedCall, new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
