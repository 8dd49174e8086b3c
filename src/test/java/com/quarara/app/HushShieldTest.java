/*
 * Drives the HushShield plugin through StartExample.call and StartExample.screen. Each test checks
 * what comes back: the resolved JSON, the block set saved in shared preferences, the activities
 * started, or the screening answers. The ShadowRoleManager decides which call-screening roles are
 * available and held.
 */
package com.quarara.app;

import static com.quarara.app.StartExample.call;
import static com.quarara.app.StartExample.screen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telecom.CallScreeningService.ParcelableCallResponse;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HushShieldTest {

    /**
     * After normalizing, the two 415 entries merge at count 3, the 646 number is dropped as
     * trusted, and 0005550100 is neither blocked nor counted. That leaves 415, 212 and 310, which
     * matches the status count of 3.
     */
    private static final String LIST = "{numbers: [['+1 (415) 555-0123', 3], ['415.555.0123', 1], ['212-555-0199'],"
        + " ['646 555 0100', 9], ['3105550142', 2], ['0005550100', 9]], settings: {trusted: [{n: '+16465550100'}]},"
        + " version: 7}";
    /**
     * 415 at count 3 and 310 at count 2 reach the default threshold, while 212, which has no
     * count, does not.
     */
    private static final Set<String> BLOCKED = Set.of("14155550123", "13105550142");

    /**
     * JUnit makes a new instance for each test and Robolectric resets app state between tests, so
     * every test starts with no stored list and no held role.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowRoleManager roles = shadowOf(activity.getSystemService(RoleManager.class));

    private String status() {
        return call(activity, "status", "{}");
    }

    private Set<String> blocked() {
        return activity.getSharedPreferences(HushShieldPlugin.PREFS, 0).getStringSet("block", null);
    }

    @Test
    public void launchAndStatusBeforeAnyList() {
        assertEquals("{\"platform\":\"android\",\"callBlocking\":\"disabled\",\"textFiltering\":\"unsupported\","
            + "\"numbers\":0,\"listVersion\":null,\"updatedAt\":null}", status());
    }

    @Test
    public void applyBlocksAtDefaultThresholdDropsTrustedKeepsHighestCount() {
        String s = call(activity, "apply", LIST);
        assertEquals(BLOCKED, blocked());
        assertTrue(s, s.matches(".*\"numbers\":3,\"listVersion\":7,\"updatedAt\":\\d+}"));
    }

    @Test
    public void applyWithGivenThresholdKeepsHighestCountNotSum() {
        // 4155550123 and 14155550123 normalize to the same number, so the kept count is max(3, 1)
        // = 3. That is below the threshold 4, where a sum of 4 would have blocked it; 310 with 4
        // meets the threshold.
        call(activity, "apply", "{numbers: [['4155550123', 3], ['14155550123', 1], ['3105550142', 4]],"
            + " settings: {blockThreshold: 4}}");
        assertEquals(Set.of("13105550142"), blocked());
    }

    @Test
    public void malformedPairOrTrustedEntryRejectsAndKeepsStoredList() {
        call(activity, "apply", LIST);
        String stored = status();
        // One element that is not a pair rejects the whole apply, and the message must match
        // exactly, curly apostrophe included.
        assertEquals("rejected: Couldn’t store the spam list", call(activity, "apply", "{numbers: [['2125550199', 5], 'x']}"));
        assertEquals("rejected: Couldn’t store the spam list",
            call(activity, "apply", "{numbers: [['2125550199', 5]], settings: {trusted: ['x']}}"));
        assertEquals(BLOCKED, blocked());
        assertEquals(stored, status());
    }

    @Test
    public void normalize() {
        // A number is accepted as 10 digits, or 11 with a leading 1, and comes back as 11 digits
        // starting with 1. The cases below reject an area code starting with 1, an exchange
        // starting with 0, 11 digits not led by 1, nine digits, and null.
        assertEquals("14155550123", HushShieldPlugin.normalize("+1 (415) 555-0123"));
        assertNull(HushShieldPlugin.normalize("+1 155 555 0123"));
        assertNull(HushShieldPlugin.normalize("415 055 0123"));
        assertNull(HushShieldPlugin.normalize("24155550123"));
        assertNull(HushShieldPlugin.normalize("415555012"));
        assertNull(HushShieldPlugin.normalize(null));
    }

    @Test
    public void requestRoleAnswersWhetherRoleIsHeldWhenResultComesBack() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        String[] out = new String[1];
        // Requesting the role starts an activity for result, so callPlugin returns before any
        // answer.
        activity.callPlugin("HushShield", "requestRole", "{}", (data, error) -> out[0] = data.toString());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(out[0]);
        // Marked held before the result arrives, since the answer reports whether the role is held
        // at that point.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("{\"granted\":true}", out[0]);
        assertTrue(status().contains("\"callBlocking\":\"enabled\""));
    }

    @Test
    public void roleNotGrantedWhenUnavailableOrBeforeAndroid10() {
        assertEquals("{\"granted\":false}", call(activity, "requestRole", "{}"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // Forcing the SDK level to Android 9 makes the role count as unsupported even though it is
        // held, as RoleManager exists only from Android 10.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertTrue(status().contains("\"callBlocking\":\"unsupported\""));
        assertEquals("{\"granted\":false}", call(activity, "requestRole", "{}"));
    }

    @Test
    public void openSettingsOpensThisAppsDetails() {
        assertEquals("{}", call(activity, "openSettings", "{}"));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.quarara.app", i.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    }

    @Test
    public void screeningRejectsInboundBlockedCallSilentlyKeepingCallLog() throws Exception {
        call(activity, "apply", LIST);
        ParcelableCallResponse r = screen("+1 415-555-0123", true);
        // The call is refused and rejected without a notification, yet it still appears in the
        // call log.
        assertTrue(r.shouldDisallowCall() && r.shouldRejectCall() && r.shouldSkipNotification());
        assertFalse(r.shouldSkipCallLog());
        // The 212 number is listed but below the default threshold, so it passes.
        assertLetThrough(screen("+12125550199", true));
    }

    @Test
    public void screeningLetsThroughOutgoingAndUnnumberedCallsAndAllBeforeAnyList() throws Exception {
        assertLetThrough(screen("+14155550123", true));
        call(activity, "apply", LIST);
        assertLetThrough(screen("+14155550123", false));
        assertLetThrough(screen(null, true));
    }

    private static void assertLetThrough(ParcelableCallResponse r) {
        // A null response, where the service gave no answer, also counts as letting the call
        // through.
        assertTrue(r == null || !r.shouldDisallowCall());
    }
}
