/*
 * Hosts the loading screen. A LoadingView fills the window, the install-referrer read starts with
 * the application context, and the activity finishes once the view reports completion. Consent
 * given in the view's dialog is stored in the private "isFirstLauncher" preferences. Back presses
 * go to the view first.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.telbenex.launcher.theme.base.view.AgreeDialog;

/**
 * 启动页: shows the loading screen and reads the install referrer, then closes.
 */
public class LoadingActivity extends Activity {

    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingView = new LoadingView(this);
        setContentView(loadingView);
        InstallReferrerManager.getInstance().init(getApplicationContext());

        // One listener object serves both the view's setter and the delayed waitForComplete call,
        // so either path ends in finish().
        final LoadingView.OnCompleteListener completeListener = new LoadingView.OnCompleteListener() {
            @Override
            public void onComplete() {
                finish();
            }
        };
        loadingView.setOnCompleteListener(completeListener);
        loadingView.setAgreeListener(new AgreeDialog.AgreeListener() {
            @Override
            public void onAgree() {
                // Only agreement is written; a dismiss leaves the key absent, which EuConsentTest
                // checks with contains() rather than reading false.
                getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE).edit()
                        .putBoolean("isAgreeEuropeUnionProtocol", true).apply();
            }

            @Override
            public void onDismiss() {
            }
        });
        // Nothing else loads here, so loading is done once the ring's first phase (500 ms) ends.
        loadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.waitForComplete(completeListener);
            }
        }, 500);
    }

    @Override
    public void onBackPressed() {
        // handleBack decides. False keeps the activity open, as when back only closes the consent
        // dialog; true lets the default back finish it.
        if(loadingView.handleBack()) {
            super.onBackPressed();
        }
    }
}
