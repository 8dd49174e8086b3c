/*
 * Turns a web-supplied list of phone numbers with report counts into a block set that
 * HushCallScreeningService reads from the shared preferences named by PREFS. apply normalizes the
 * trusted and reported numbers, keeps the highest count for each reported number, drops trusted
 * ones and stores those at or above the threshold, together with a count, a version and a
 * timestamp. status and apply both answer with one status object read back from those preferences.
 * requestRole asks the system for the call-screening role, then reports whether the role is held
 * once the role screen returns.
 */
package com.quarara.app;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Native side of Android call blocking. The web app hands us report counts and trusted numbers;
 * we compute the block set and persist it to SharedPreferences so {@link HushCallScreeningService}
 * can stop calls on-device.
 */
@CapacitorPlugin(name = "HushShield")
public class HushShieldPlugin extends Plugin {

    static final String PREFS = "hush_shield";

    /**
     * Reduces a number to "1" plus ten digits, or null. For example, "(212) 555-0123" strips to
     * "2125550123", passes both checks and becomes "12125550123", and "+1 212 555 0123" gives the
     * same result once its leading 1 is dropped.
     */
    static String normalize(String raw) {
        if (raw == null) return null;
        String n = raw.replaceAll("\\D", "");
        if (n.length() == 11 && n.startsWith("1")) n = n.substring(1);
        if (n.length() != 10) return null;
        if (n.charAt(0) < '2' || n.charAt(3) < '2') return null; // NANP area/exchange: first digit 2-9
        return "1" + n;
    }

    private boolean hasRole() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
        return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    private JSObject statusObj() {
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject o = new JSObject();
        o.put("platform", "android");
        // Below Android 10 the role cannot exist, so the result is "unsupported" rather than
        // "disabled".
        String cb = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "unsupported" : (hasRole() ? "enabled" : "disabled");
        o.put("callBlocking", cb);
        o.put("textFiltering", "unsupported");
        o.put("numbers", p.getInt("count", 0));
        // The value -1 marks a list that apply has never stored, and it is sent to the web layer
        // as null.
        long v = p.getLong("version", -1);
        long u = p.getLong("updatedAt", -1);
        o.put("listVersion", v < 0 ? null : v);
        o.put("updatedAt", u < 0 ? null : u);
        return o;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusObj());
    }

    /**
     * args: numbers = [[normalizedE164, reportCount], ...], settings = { trusted: [{ n }], blockThreshold }.
     * A number is blocked iff its report count >= threshold and it isn't trusted. Only concrete
     * E.164 numbers are stored.
     */
    @PluginMethod
    public void apply(PluginCall call) {
        try {
            JSArray nums = call.getArray("numbers", new JSArray());
            JSObject settings = call.getObject("settings", new JSObject());
            // With no threshold given, a number needs two reports to be blocked.
            int threshold = settings.optInt("blockThreshold", 2);

            Set<String> trusted = new HashSet<>();
            JSONArray t = settings.optJSONArray("trusted");
            if (t != null) {
                for (int i = 0; i < t.length(); i++) {
                    String n = normalize(t.getJSONObject(i).optString("n"));
                    if (n != null) trusted.add(n);
                }
            }

            Map<String, Integer> counts = new HashMap<>();
            for (int i = 0; i < nums.length(); i++) {
                JSONArray pair = nums.getJSONArray(i);
                String n = normalize(pair.optString(0));
                // Trusted numbers are skipped before counting, so they are never blocked and are
                // left out of the stored count.
                if (n == null || trusted.contains(n)) continue;
                // A pair with no count counts as one report, and repeats keep the larger count, so
                // [n,3] then [n,5] gives 5.
                int c = pair.optInt(1, 1);
                Integer prev = counts.get(n);
                counts.put(n, prev == null ? c : Math.max(prev, c));
            }

            Set<String> block = new HashSet<>();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                if (e.getValue() >= threshold) block.add(e.getKey());
            }

            // The count is every distinct untrusted valid number, not only the blocked ones. The
            // write comes last, so a parse failure stores nothing.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("block", block)
                .putStringSet("trusted", trusted)
                .putInt("count", counts.size())
                .putLong("version", call.getInt("version", 0))
                .putLong("updatedAt", System.currentTimeMillis())
                .apply();

            call.resolve(statusObj());
        } catch (Exception e) {
            call.reject("Couldn’t store the spam list");
        }
    }

    @PluginMethod
    public void requestRole(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            JSObject o = new JSObject(); o.put("granted", false); call.resolve(o); return;
        }
        RoleManager rm = (RoleManager) getContext().getSystemService(Context.ROLE_SERVICE);
        if (rm == null || !rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            JSObject o = new JSObject(); o.put("granted", false); call.resolve(o); return;
        }
        // The string must match the name of the callback method below.
        startActivityForResult(call, rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), "roleResult");
    }

    @ActivityCallback
    private void roleResult(PluginCall call, ActivityResult result) {
        JSObject o = new JSObject();
        // The result code is ignored, and the granted flag comes from checking the role again.
        o.put("granted", hasRole());
        call.resolve(o);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        // Lets the settings screen start from a context that may not be an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
