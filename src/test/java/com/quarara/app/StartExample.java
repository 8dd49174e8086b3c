/*
 * Supplies the two host-side helpers that the HushShield tests import, plus a start test that runs
 * a short session and prints each request and answer. Both helpers return whatever arrived by the
 * time they finish, or null if nothing did.
 */
package com.quarara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.CallScreeningService.ParcelableCallResponse;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.ICallScreeningAdapter;
import com.android.internal.telecom.ICallScreeningService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Plays the hosts: Android launches MainActivity, the web app calls HushShield, Telecom screens calls. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The stub bridge runs plugin methods on this thread, so the answer is already in out[0] on
     * return. Errors come back prefixed with "rejected: ".
     */
    static String call(MainActivity activity, String method, String options) {
        String[] out = new String[1];
        activity.callPlugin("HushShield", method, options,
            (data, error) -> out[0] = error == null ? data.toString() : "rejected: " + error);
        return out[0];
    }

    /**
     * Binds the service and screens one call through its binder interface, as Telecom would; a
     * null number leaves the call with no handle.
     */
    static ParcelableCallResponse screen(String number, boolean inbound) throws Exception {
        ParcelableCallResponse[] out = new ParcelableCallResponse[1];
        ICallScreeningService.Stub.asInterface(Robolectric.setupService(HushCallScreeningService.class)
                .onBind(new Intent(CallScreeningService.SERVICE_INTERFACE)))
            .screenCall(new ICallScreeningAdapter.Stub() {
                @Override
                public void onScreeningResponse(String id, ComponentName service, ParcelableCallResponse response) {
                    out[0] = response;
                }
            }, new ParcelableCall.ParcelableCallBuilder()
                .setCallDirection(inbound ? Call.Details.DIRECTION_INCOMING : Call.Details.DIRECTION_OUTGOING)
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setCannedSmsResponses(List.of()).setChildCallIds(List.of()).setConferenceableCallIds(List.of())
                .createParcelableCall());
        // The service answers through a handler on the main looper, so the response is only
        // delivered once that looper is idled.
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With blockThreshold 2, the 415 number, kept at count 3, is blocked, 212 at count 1 is
        // not, and 646 is trusted.
        for (String[] c : new String[][] {{"status", "{}"},
                {"apply", "{numbers: [['+1 (415) 555-0123', 3], ['415.555.0123', 1], ['212-555-0199', 1],"
                    + " ['(646) 555-0100', 9]], settings: {trusted: [{n: '+1 646 555 0100'}], blockThreshold: 2}}"},
                {"status", "{}"}, {"requestRole", "{}"}, {"openSettings", "{}"}}) {
            System.out.println(c[0] + " " + c[1] + "\n  -> " + call(activity, c[0], c[1]));
        }
        // The role is never made available here, so requestRole starts nothing and the next
        // started activity is the settings one.
        System.out.println("  opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        for (String n : new String[] {"+14155550123 in", "+14155550123 out", "+12125550199 in"}) {
            ParcelableCallResponse r = screen(n.split(" ")[0], n.endsWith("in"));
            System.out.println("screen " + n + " -> " + (r != null && r.shouldDisallowCall() ? "rejected" : "allowed"));
        }
    }
}
