/*
 * Checks that an unbindable referrer service (response 1) is retried. One failure event is
 * reported at launch, then more follow 2000 ms apart up to four. No init flag is saved, so the
 * next launch tries again.
 */
package com.telbenex.launcher.theme;

import static com.telbenex.launcher.theme.InstallReferrerTest.events;
import static com.telbenex.launcher.theme.InstallReferrerTest.launchWith;
import static com.telbenex.launcher.theme.InstallReferrerTest.preferences;
import static com.telbenex.launcher.theme.LoadingActivityTest.idle;
import static com.telbenex.launcher.theme.LoadingActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * In a JVM of its own, as the retry count lives in the process-wide InstallReferrerManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class InstallReferrerRetryTest {

    @Test
    public void unavailableServiceIsRetriedThreeTimesTwoSecondsApart() {
        String failure = "beautify_referrer code=1 url=0 clktime=0 intime=0 value=2";
        launchWith(1, "utm_source=abc", false);
        assertEquals(Collections.nCopies(1, failure), events());
        // launchWith has already idled 100 ms, so 1850 more stays short of the 2000 ms retry, and
        // 100 more crosses it.
        idle(1850);
        assertEquals(1, events().size());
        idle(100);
        assertEquals(2, events().size());
        idle(10000);
        assertEquals(Collections.nCopies(4, failure), events());
        // Because the flag is absent, the manager does not treat the referrer as read, and the
        // next launch produces the fifth event.
        assertFalse(preferences().contains("IS_INSTALL_REFERRER_INIT"));

        // The next launch tries again.
        launch();
        idle(100);
        assertEquals(5, events().size());
    }
}
