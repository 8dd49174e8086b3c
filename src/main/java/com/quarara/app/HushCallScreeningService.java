package com.quarara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.util.Collections;
import java.util.Set;

/**
 * Android call blocking (Android 10+, CallScreeningService). The plugin's apply() writes a concrete
 * number set (+1 E.164) to SharedPreferences; this service answers every screening event straight
 * from that set, without any network access.
 */
public class HushCallScreeningService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details details) {
        CallResponse.Builder b = new CallResponse.Builder();
        Uri handle = details.getHandle();
        // Handles that don't normalize to an 11-digit NANP number, such as non-US or short codes,
        // come out null and are never blocked.
        String num = handle == null ? null : HushShieldPlugin.normalize(handle.getSchemeSpecificPart());

        // Only stop real inbound calls — an outgoing number dialed that happens to be in the block
        // list is the user calling someone who phoned them earlier, which should never be blocked.
        // Versions before Android 10 expose no direction, so every call counts as inbound there.
        boolean inbound = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || details.getCallDirection() == Call.Details.DIRECTION_INCOMING;

        SharedPreferences prefs = getSharedPreferences(HushShieldPlugin.PREFS, Context.MODE_PRIVATE);
        // Until apply() has stored a list, the set is empty and every call is allowed.
        Set<String> block = prefs.getStringSet("block", Collections.emptySet());

        if (inbound && num != null && block.contains(num)) {
            // Rejected without ringing or notifying, but kept in the call log.
            b.setDisallowCall(true)
             .setRejectCall(true)
             .setSkipNotification(true)
             .setSkipCallLog(false);
        }
        // Every screening event must be answered; an untouched builder lets the call through.
        respondToCall(details, b.build());
    }
}
