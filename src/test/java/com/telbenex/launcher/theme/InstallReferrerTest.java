/*
 * Checks how the install referrer answered on the device is saved and reported. launchWith sets
 * the Java system properties that GetInstallReferrerService reads, installs that service and
 * launches. events() collects the UserBehaviorReporter log lines. preferences() exposes the
 * default preferences, where cn, cn2 and the IS_INSTALL_REFERRER_INIT flag land.
 */
package com.telbenex.launcher.theme;

import static com.telbenex.launcher.theme.LoadingActivityTest.idle;
import static com.telbenex.launcher.theme.LoadingActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class InstallReferrerTest {

    /**
     * Each report is one log line under the reporter's tag, so the list length counts reports.
     */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserBehaviorReporter")) {
            events.add(item.msg);
        }
        return events;
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches the app with the Play Store answering as given. */
    static void launchWith(int response, String url, boolean instant) {
        // System properties are process-wide and stay set for any later test in the same JVM.
        System.setProperty("installreferrer.response", String.valueOf(response));
        System.setProperty("installreferrer.url", url);
        System.setProperty("installreferrer.clicktime", "1700000000");
        System.setProperty("installreferrer.installtime", "1700000100");
        System.setProperty("installreferrer.instant", String.valueOf(instant));
        GetInstallReferrerService.install();
        launch();
        idle(100);
    }

    @Test
    public void referrerIsSavedAndReportedOnce() {
        // Traced: utm_source=abc becomes cn, and pid, af_siteid and clickid are joined with '#'
        // into cn2 as p1#s1#c1. The event carries cn as url, and instant=false gives value=2.
        launchWith(0, "utm_source=abc&utm_medium=cpc&pid=p1&af_siteid=s1&clickid=c1", false);
        assertEquals("abc", preferences().getString("cn", null));
        assertEquals("p1#s1#c1", preferences().getString("cn2", null));
        assertEquals(List.of("beautify_referrer code=0 url=abc clktime=1700000000 intime=1700000100 value=2"), events());
        assertTrue(preferences().getBoolean("IS_INSTALL_REFERRER_INIT", false));

        // The init flag is set now, so a second launch adds no report.
        launch();
        idle(100);
        assertEquals(1, events().size());
    }

    @Test
    public void referrerWithoutSourceSavesDefaultChannel() {
        // An empty utm_source falls back to channel 10000000, which also appears as url in the
        // event. With only clickid present, cn2 is just c1, and instant=true gives value=1.
        launchWith(0, "clickid=c1&utm_source=", true);
        assertEquals("10000000", preferences().getString("cn", null));
        assertEquals("c1", preferences().getString("cn2", null));
        assertEquals(List.of("beautify_referrer code=0 url=10000000 clktime=1700000000 intime=1700000100 value=1"), events());
    }

    @Test
    public void noPlayStoreReportsOnceWithoutRetry() {
        // Response 2 installs no store. The result is a single failure event with zeroed fields,
        // no retries over 10 s, and nothing saved.
        launchWith(2, "utm_source=abc", false);
        idle(10000);
        assertEquals(List.of("beautify_referrer code=2 url=0 clktime=0 intime=0 value=2"), events());
        assertFalse(preferences().contains("IS_INSTALL_REFERRER_INIT"));
        assertFalse(preferences().contains("cn"));
    }
}
