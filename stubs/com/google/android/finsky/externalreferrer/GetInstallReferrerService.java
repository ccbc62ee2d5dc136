package com.google.android.finsky.externalreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Play Store app and its install-referrer service, which the Robolectric device
 * lacks. install() puts the store on the device as the Java system property
 * installreferrer.response says: 0 (default) installed and bound, 1 installed but its service
 * unavailable, 2 no Play Store. The referrer comes from installreferrer.url, .clicktime and
 * .installtime (seconds) and .instant (true/false).
 */
public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {

    private static final String STORE = "com.android.vending";

    public static void install() {
        int response = Integer.getInteger("installreferrer.response", 0);
        if (response == 2) {
            return;
        }
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(store);
        ComponentName name = new ComponentName(STORE, GetInstallReferrerService.class.getName());
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(application.getPackageManager()).addIntentFilterForService(name,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        if (response == 1) {
            shadowOf(application).declareComponentUnbindable(name);
        } else {
            shadowOf(application).setComponentNameAndServiceForBindService(name, new GetInstallReferrerService());
        }
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", System.getProperty("installreferrer.url"));
        details.putLong("referrer_click_timestamp_seconds", Long.getLong("installreferrer.clicktime", 0));
        details.putLong("install_begin_timestamp_seconds", Long.getLong("installreferrer.installtime", 0));
        details.putBoolean("google_play_instant", Boolean.getBoolean("installreferrer.instant"));
        return details;
    }
}
