/*
 * Draws a full-screen loading screen: a ring progress indicator with the app icon at its centre, a
 * percentage and a step label below, moved through two animated phases. Attaching to a window runs
 * the first phase from 0 to 0.7; for a user in the EU region (per CmUtils) who has not yet agreed,
 * its end shows the agreement dialog, and agreeing or dismissing starts the completion phase from
 * 0.7 to 1. Without that dialog the host starts completion through waitForComplete, and the
 * complete listener fires when that phase ends. handleBack lets the host route back presses to an
 * open dialog.
 */
package com.telbenex.launcher.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.theme.base.view.AgreeDialog;
import com.neon.glitter.butterfly.theme.R;

/**
 * 加载进度条
 */

public class LoadingView extends RelativeLayout {

    /**
     * Field initialisers run after the RelativeLayout constructor returns, so getResources is
     * usable here.
     */
    private final String loadingStep1 = getResources().getString(com.telbenex.launcher.theme.base.R.string.loading_step1);
    private final String loadingStep2 = getResources().getString(com.telbenex.launcher.theme.base.R.string.loading_step2);
    private final String loadingStep3 = getResources().getString(com.telbenex.launcher.theme.base.R.string.loading_step3);
    /**
     * needAgree is fixed at construction and implies agreedEuropeUnion starts false; onAgree sets
     * agreedEuropeUnion, but this class never writes the preference back.
     */
    private boolean needAgree = true;
    private boolean agreedEuropeUnion = false;
    private Paint progressPaint;
    private Paint bgPaint;
    private RectF arcBounds;
    private AgreeDialog agreeDialog;
    private Paint percentTextPaint;
    private Paint loadingTextPaint;
    private ValueAnimator progressAnimator;
    /**
     * Fraction of the ring drawn, 0 to 1; each animator writes it and then invalidates.
     */
    private float progress;
    private String loadingText;
    private ValueAnimator completeAnimator;
    private boolean completeStarted = false;

    private Bitmap icon;
    private AgreeDialog.AgreeListener agreeListener;

    private OnCompleteListener completeListener;

    public LoadingView(Context context) {
        this(context,null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progress = 0f;
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(progressAnimator == null) {
            startProgressAnimation();
        }
    }

    /**
     * Bounds come from the display size, not the view's measured size. The diameter is rounded and
     * halved with integer division, and y0 lifts the ring by half the height of the whole block
     * (ring, percent line, label line) so the block is vertically centred: with a 200px diameter,
     * a 1080x1920 display and a 400px block, x0 = 540 - 100 = 440, x1 = 640, y0 = 960 - 200 = 760,
     * y1 = 960.
     */
    private void initViews() {
        SharedPreferences sp = getContext().getSharedPreferences("isFirstLauncher",Context.MODE_PRIVATE);
        needAgree = CmUtils.isEuropeUnionRegion(getContext()) && !sp.getBoolean("isAgreeEuropeUnionProtocol", false);
        agreedEuropeUnion = sp.getBoolean("isAgreeEuropeUnionProtocol", false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        int centerX = w / 2;
        // 圆形进度条左侧 x 位置
        int x0 = centerX - (int) (getResources().getDimension(R.dimen.circle_diameter) + 0.5f) / 2;
        if(needAgree) {
            createAgreeDialog();
        }
        //圆形进度条上侧 y 位置
        int y0 = h / 2 - (int) (getResources().getDimension(R.dimen.circle_diameter)
                                + getResources().getDimension(R.dimen.progress_text_margin_top)
                                + getResources().getDimension(R.dimen.progress_text_height)
                                + getResources().getDimension(R.dimen.loading_text_margin_top)
                                + getResources().getDimension(R.dimen.loading_text_height) + 0.5f) / 2;
        // 圆形进度条右侧 x 位置
        int x1 = centerX + (int) (getResources().getDimension(R.dimen.circle_diameter) + 0.5f) / 2;
        // 圆形进度条下侧 y 位置
        int y1 = y0 + (int) (getResources().getDimension(R.dimen.circle_diameter) + 0.5f);
        arcBounds = new RectF(x0, y0, x1, y1);

        setBackgroundResource(R.drawable.blur_wallpaper);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(getResources().getColor(R.color.full_white));

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(getResources().getColor(R.color.inner_circle_bg));

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        loadingText = loadingStep1;
        percentTextPaint = new Paint();
        percentTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        percentTextPaint.setAntiAlias(true);
        percentTextPaint.setTextSize(getResources().getDimension(R.dimen.progress_text_size));
        percentTextPaint.setColor(getResources().getColor(R.color.full_white));

        loadingTextPaint = new Paint();
        loadingTextPaint.setAntiAlias(true);
        loadingTextPaint.setTextSize(getResources().getDimension(R.dimen.loading_text_size));
        loadingTextPaint.setColor(getResources().getColor(R.color.full_white));
    }

    /**
     * The outer listener is told first on agree and never on dismiss; both paths go through
     * startCompleteAnimation, whose guard stops a later callback from restarting it.
     */
    private void createAgreeDialog() {
        agreeDialog = new AgreeDialog(getContext());
        agreeDialog.setHeader(R.drawable.ic_launcher,getContext().getString(R.string.app_name));
        agreeDialog.setAgreeListener(new AgreeDialog.AgreeListener() {

            @Override
            public void onAgree() {
                if(agreeListener != null) {
                    agreeListener.onAgree();
                }

                agreedEuropeUnion = true;
                startCompleteAnimation();
            }

            @Override
            public void onDismiss() {
                startCompleteAnimation();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcBounds,0,360,false,bgPaint);
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        // Starts at -90 degrees, the top, and sweeps clockwise: progress 0.5 gives 180 degrees and
        // the label '50%', the percentage being truncated, not rounded.
        float sweepAngle = progress * 360;
        canvas.drawArc(arcBounds,-90,sweepAngle,false,progressPaint);
        int iconLeft = (int)(arcBounds.left + (arcBounds.right - arcBounds.left - icon.getWidth()) / 2);
        int iconTop = (int)(arcBounds.top + (arcBounds.bottom - arcBounds.top - icon.getHeight()) / 2);
        canvas.drawBitmap(icon,iconLeft,iconTop,null);

        String progressText = (int)(progress * 100) + "%";

        float percentTextWidth = percentTextPaint.measureText(progressText);
        // Text is centred on the view's width while the ring uses the display width, so the two
        // line up when the view spans the full screen width.
        float percentTextLeft = (getWidth() - percentTextWidth) / 2;
        // These baselines stack the same dimensions initViews uses to centre the block, so the two
        // calculations have to change together.
        float percentTextBaseline = arcBounds.top + getResources().getDimension(R.dimen.circle_diameter) + getResources().getDimension(R.dimen.progress_text_margin_top) + getResources().getDimension(R.dimen.progress_text_height);

        canvas.drawText(progressText,percentTextLeft,percentTextBaseline,percentTextPaint);

        float loadingTextBaseline = arcBounds.top + getResources().getDimension(R.dimen.circle_diameter)
                                                  + getResources().getDimension(R.dimen.progress_text_margin_top)
                                                  + getResources().getDimension(R.dimen.progress_text_height)
                                                  + getResources().getDimension(R.dimen.loading_text_margin_top)
                                                  + getResources().getDimension(R.dimen.loading_text_height);
        float loadingTextWidth = loadingTextPaint.measureText(loadingText);
        float loadingTextLeftX = (getWidth() - loadingTextWidth) / 2;
        canvas.drawText(loadingText, loadingTextLeftX, loadingTextBaseline, loadingTextPaint);
    }

    /**
     * Started once per view from onAttachedToWindow; fills 70% of the ring in 500 ms under the
     * first step label.
     */
    private void startProgressAnimation() {
        progressAnimator = ValueAnimator.ofFloat(0f, 0.7f);
        progressAnimator.setDuration(500);
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The dialog appears only after the first phase, and not once the closed screen
                // has detached this view. Agreeing and dismissing both lead on to the completion
                // phase.
                if(needAgree && isAttachedToWindow()) {
                    agreeDialog.setBackCancelable(true);
                    agreeDialog.show();
                }
            }
        });

        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                loadingText = loadingStep1;
                invalidate();
            }
        });

        progressAnimator.start();
    }

    /**
     * With no agreement needed, the listener replaces any earlier one and completion starts, or
     * keeps running if already started. If the user agreed and the 5000 ms completion is still
     * running, it seeks to that end and calls the listener at once without storing it. In other
     * cases (dialog pending, dismissed without agreeing, or completion already finished) the call
     * does nothing and the listener is not kept.
     */
    public void waitForComplete(OnCompleteListener listener) {
        if(!needAgree) {
            this.completeListener = listener;
            startCompleteAnimation();
        } else if(agreedEuropeUnion && completeAnimator !=null && completeAnimator.isRunning()) {
            completeAnimator.setCurrentPlayTime(5000);
            if(listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Whichever of onAgree, onDismiss or waitForComplete comes first starts this phase;
     * completeStarted turns later calls into no-ops.
     */
    private void startCompleteAnimation() {
        if(completeStarted) {
            return;
        }
        completeStarted = true;

        completeAnimator = ValueAnimator.ofFloat(0.7f, 1f);
        // 5000 ms here is also the seek target in waitForComplete, so the two values have to
        // match.
        if(agreedEuropeUnion) {
            completeAnimator.setDuration(5000);
        } else {
            completeAnimator.setDuration(300);
        }
        completeAnimator.start();
        completeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                // Not agreed while in the EU region can only happen after the dialog was dismissed
                // without agreeing, which gets the second step label; every other case gets the
                // third.
                if(!agreedEuropeUnion && CmUtils.isEuropeUnionRegion(getContext())) {
                    loadingText = loadingStep2;
                } else {
                    loadingText = loadingStep3;
                }
                invalidate();
            }
        });

        completeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is read when the phase ends, so a listener set by
                // setOnCompleteListener or waitForComplete while it runs is still called.
                if(completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
    }

    /**
     * Returns false after passing the press to an open dialog, telling the caller not to finish;
     * true otherwise.
     */
    public boolean handleBack() {
        boolean shouldFinish = true;
        if(needAgree && agreeDialog != null && agreeDialog.isShowing()) {
            agreeDialog.onBackPressed();
            shouldFinish = false;
        }
        return shouldFinish;
    }

    /**
     * Receives only onAgree from this view, before it marks agreement and starts completion.
     */
    public void setAgreeListener(AgreeDialog.AgreeListener listener) {
        this.agreeListener = listener;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.completeListener = listener;
    }

    public interface OnCompleteListener {
        public void onComplete();
    }

}
