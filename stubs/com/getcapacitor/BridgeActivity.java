// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/** Hosts the registered plugins and carries the web app's calls to them. */
public class BridgeActivity extends Activity {

    private final Set<Class<? extends Plugin>> pluginClasses = new LinkedHashSet<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin waitingForResult;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The web layer's entry: calls the plugin's @PluginMethod with the options, a JSON object. */
    public void callPlugin(String pluginName, String methodName, String optionsJson, PluginCall.Listener listener) {
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            // The method runs at once on the caller's thread, so the listener has its answer
            // unless the plugin is waiting on a result; Capacitor itself runs plugin methods on a
            // background thread.
            method.invoke(plugin, new PluginCall(new JSObject(optionsJson), listener));
        } catch (NoSuchMethodException e) {
            listener.onResult(null, "No plugin method " + pluginName + "." + methodName);
        } catch (JSONException e) {
            listener.onResult(null, e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void startActivityForResult(Plugin plugin, Intent intent) {
        waitingForResult = plugin;
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Plugin plugin = waitingForResult;
        waitingForResult = null;
        if (plugin != null) plugin.handleActivityResult(resultCode, data);
    }
}
