// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One call from the web app: the options it passed, and where its outcome goes. */
public class PluginCall {

    /** Gets the data of a resolved call, or the message of a rejected one. */
    public interface Listener {
        void onResult(JSObject data, String error);
    }

    private final JSObject options;
    private final Listener listener;

    public PluginCall(JSObject options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray value = options.optJSONArray(name);
        try {
            return value == null ? defaultValue : new JSArray(value.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        JSONObject value = options.optJSONObject(name);
        try {
            return value == null ? defaultValue : new JSObject(value.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject data) {
        listener.onResult(data, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        listener.onResult(null, message);
    }
}
