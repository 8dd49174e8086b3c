// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put needs no try; a null value is kept as JSON null. */
public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value == null ? NULL : value);
        } catch (JSONException e) {
            // Throws on a bad value, where Capacitor's JSObject ignores the failure.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
