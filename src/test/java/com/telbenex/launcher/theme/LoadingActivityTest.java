/*
 * Launches LoadingActivity as the launcher does and follows the loading ring over time outside the
 * EU. Drawn captures one onDraw by overriding the Canvas calls LoadingView makes. idle() steps the
 * main looper so animations and delayed posts fire in order, and launch() pauses the choreographer
 * first. EuConsentTest and the referrer tests reuse these helpers.
 */
package com.telbenex.launcher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does. README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LoadingActivityTest {

    /** What LoadingView draws: the ring's sweep and its texts, percent first. */
    static class Drawn extends Canvas {
        /**
         * Only the most recent drawArc's sweep is kept, so with two arcs a frame this is the later
         * one.
         */
        float sweep;
        int arcs;
        int bitmaps;
        final List<String> texts = new ArrayList<>();

        /**
         * Drawing happens in the constructor, so each new Drawn is a snapshot of the view at that
         * moment.
         */
        Drawn(LoadingView view) {
            view.onDraw(this);
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            arcs++;
            sweep = sweepAngle;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps++;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** Lets time pass a frame at a time, as on a device. */
    static void idle(long millis) {
        // Stepping 10 ms at a time lets each frame and each posted Runnable run at its own time.
        // millis is rounded up to a multiple of 10, so idle(5) advances 10 ms.
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Starts the launcher activity, with frames drawn as time passes rather than all at once. */
    static LoadingActivity launch() {
        // While paused, frame callbacks advance with the looper clock instead of running at once.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    static LoadingView loadingView(LoadingActivity activity) {
        // The content frame's first child is the view that LoadingActivity passed to
        // setContentView.
        return (LoadingView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsLoadingThenCloses() {
        GetInstallReferrerService.install();
        LoadingActivity activity = launch();
        LoadingView view = loadingView(activity);

        // At 300 ms the ring is in its first phase: the sweep lies between 0 and 252 degrees,
        // which is 70% of 360, and the text is loading_step1.
        idle(300);
        Drawn drawn = new Drawn(view);
        assertEquals(2, drawn.arcs);
        assertEquals(1, drawn.bitmaps);
        assertTrue(drawn.sweep > 0 && drawn.sweep < 252);
        assertEquals(activity.getString(com.telbenex.launcher.theme.base.R.string.loading_step1), drawn.texts.get(1));
        assertFalse(activity.isFinishing());

        // At 650 ms the sweep is past 252 and the text is loading_step3. No dialog appears,
        // because en-US is outside the EU.
        idle(350);
        drawn = new Drawn(view);
        assertTrue(drawn.sweep > 252 && drawn.sweep < 360);
        assertEquals(activity.getString(com.telbenex.launcher.theme.base.R.string.loading_step3), drawn.texts.get(1));
        assertNull(ShadowDialog.getLatestDialog());

        // By 950 ms the ring shows 100% and the completion listener has finished the activity.
        idle(300);
        assertEquals("100%", new Drawn(view).texts.get(0));
        assertTrue(activity.isFinishing());
        // The referrer was read: whatever the stand-in answered, an event was reported.
        assertFalse(ShadowLog.getLogsForTag("UserBehaviorReporter").isEmpty());
    }

    @Test
    public void backWithoutDialogCloses() {
        LoadingActivity activity = launch();
        idle(100);
        // With no dialog showing, handleBack lets the default back run, which finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
