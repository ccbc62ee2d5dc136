/*
 * Drives the consent flow under a French locale, where CmUtils.isEuropeUnionRegion holds. The
 * dialog appears when the ring reaches 70%, agreeing stores the flag and stretches completion, and
 * back closes either the dialog or, before it shows, the activity. The launch, idle and view
 * helpers come from LoadingActivityTest, so time advances in 10 ms looper steps.
 */
package com.telbenex.launcher.theme;

import static com.telbenex.launcher.theme.LoadingActivityTest.idle;
import static com.telbenex.launcher.theme.LoadingActivityTest.launch;
import static com.telbenex.launcher.theme.LoadingActivityTest.loadingView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.view.AgreeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class EuConsentTest {

    /**
     * Pins the timing: 400 ms after launch no dialog exists yet, and by 600 ms the ring reads 70%
     * with the dialog showing.
     */
    private static AgreeDialog dialogAtSeventyPercent(LoadingActivity activity) {
        idle(400);
        assertNull(ShadowDialog.getLatestDialog());
        idle(200);
        assertEquals("70%", new LoadingActivityTest.Drawn(loadingView(activity)).texts.get(0));
        AgreeDialog dialog = (AgreeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String loadingText(LoadingActivity activity) {
        return new LoadingActivityTest.Drawn(loadingView(activity)).texts.get(1);
    }

    @Test
    public void agreeIsStoredAndCompletesSlowly() {
        LoadingActivity activity = launch();
        AgreeDialog dialog = dialogAtSeventyPercent(activity);
        // The header must carry a non-null icon drawable and the app_name string as its title.
        assertNotNull(((ImageView) dialog.findViewById(R.id.agree_icon)).getDrawable());
        TextView title = dialog.findViewById(R.id.agree_title);
        assertEquals(activity.getString(com.neon.glitter.butterfly.theme.R.string.app_name), title.getText().toString());

        dialog.findViewById(R.id.agree_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE)
                .getBoolean("isAgreeEuropeUnionProtocol", false));
        // With agreement given, 4500 more ms pass without finishing and the text stays at
        // loading_step3, so completion takes far longer than on the unagreed path.
        idle(4500);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.loading_step3), loadingText(activity));

        final boolean[] completed = {false};
        // By now waitForComplete runs the given listener synchronously, which completed[0] proves;
        // the activity's own listener then finishes it within 50 ms.
        loadingView(activity).waitForComplete(new LoadingView.OnCompleteListener() {
            @Override
            public void onComplete() {
                completed[0] = true;
            }
        });
        assertTrue(completed[0]);
        idle(50);
        assertTrue(activity.isFinishing());

        // The next launch asks no more; as agreed, its completion runs 5000 ms too.
        LoadingActivity next = launch();
        // assertSame against the first dialog shows no new one was shown, and 6000 ms covers the
        // 5000 ms completion.
        idle(6000);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(next.isFinishing());
    }

    @Test
    public void backClosesDialogAndCompletesWithoutAgreement() {
        LoadingActivity activity = launch();
        AgreeDialog dialog = dialogAtSeventyPercent(activity);

        // Back reaches LoadingView.handleBack, which closes the dialog instead of the activity.
        // Loading then resumes at loading_step2 and ends about 400 ms later.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(dialog.isShowing());
        idle(100);
        assertEquals(activity.getString(R.string.loading_step2), loadingText(activity));
        idle(300);
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE)
                .contains("isAgreeEuropeUnionProtocol"));
    }

    @Test
    public void backBeforeDialogClosesWithoutShowingIt() {
        // Done by hand instead of launch() so that the controller is kept and the activity can be
        // torn down afterwards.
        ShadowChoreographer.setPaused(true);
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        idle(200);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // The activity is destroyed, then 400 more ms pass, beyond the 600 ms mark where the
        // dialog would appear, to show that a finished activity never opens it.
        controller.pause().stop().destroy();
        idle(400);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void europeUnionRegionFollowsLocaleCountry() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CmUtils.isEuropeUnionRegion(context));
        // setQualifiers changes the configuration locale that the method reads. AT counts as EU,
        // while GB and US do not.
        RuntimeEnvironment.setQualifiers("de-rAT");
        assertTrue(CmUtils.isEuropeUnionRegion(context));
        RuntimeEnvironment.setQualifiers("en-rGB");
        assertFalse(CmUtils.isEuropeUnionRegion(context));
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertFalse(CmUtils.isEuropeUnionRegion(context));
    }
}
