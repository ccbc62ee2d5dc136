/*
 * Reads the Google Play install referrer once per install and turns it into saved channel values
 * and analytics events. init checks a flag in the default shared preferences; if the flag is
 * unset, connect opens a referrer client whose listener reads the referrer, reports a failure, or
 * schedules another connect through the shared handler. On success handleReferrer derives a
 * utm_source channel and a pid/af_siteid/clickid campaign id, saves both through CmUtils, reports
 * them, sets the flag and releases the client and handler. The flag is written only on that path,
 * so a failed run is tried again on the next init.
 */
package com.telbenex.launcher.theme;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.theme.base.userbehavior.UserBehaviorReporter;

import java.util.HashMap;
import java.util.Map;

public class InstallReferrerManager {

    private static final String TAG = "InstallReferrerManager";
    private static final String KEY = "IS_INSTALL_REFERRER_INIT";

    private int retryCount = 0;
    /**
     * Bound to the looper of the thread that first calls getInstance, so retries run on that
     * thread, and that thread must have a Looper. release sets it to null.
     */
    private Handler handler = new Handler();
    private InstallReferrerClient referrerClient;

    private InstallReferrerManager() {}

    public static final InstallReferrerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Can be called on each start: once the flag is true it only logs and returns, and no client
     * is built.
     */
    public void init(Context context) {
        boolean isInstallReferrerInit = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY, false);
        Log.d(TAG, "InstallReferrerManager:init:isInstallReferrerInit=" + isInstallReferrerInit);
        if (!isInstallReferrerInit) {
            connect(context);
        }
    }

    /**
     * Exceptions from building or starting the client are only printed, so no listener callback
     * follows and nothing is reported or retried for that attempt.
     */
    private void connect(final Context context) {
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(createStateListener(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private InstallReferrerStateListener createStateListener(final Context context) {
        return new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        //Get Referrer
                        handleReferrer(context);
                        return;
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // report, then retry
                        reportFailure(responseCode);
                        break;
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // report, no retry
                        reportFailure(responseCode);
                        return;
                    default:
                        break;
                }
                // SERVICE_UNAVAILABLE and unlisted codes reach here. That gives up to three
                // retries two seconds apart, so at most four attempts per instance, because
                // retryCount is never reset.
                if(retryCount < 3) {
                    retryCount++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(context);
                        }
                    }, 2 * 1000);
                    return;
                }
                // Reached after the last retry; release removes any pending posts and leaves the
                // flag unset for the next init.
                release();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        };
    }

    /**
     * Codes 10 and 11 tell a missing client apart from unreadable details; only the full path
     * below sets the flag.
     */
    private void handleReferrer(Context context) {
        if (referrerClient == null) {
            reportFailure(10);
            return;
        }
        ReferrerDetails response = null;
        try {
            response = referrerClient.getInstallReferrer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if(response == null) {
            reportFailure(11);
            // Ends the connected binding; release would also drop the handler a later retry uses.
            referrerClient.endConnection();
            return;
        }
        String referrerUrl = response.getInstallReferrer();
        long referrerClickTime = response.getReferrerClickTimestampSeconds();
        long appInstallTime = response.getInstallBeginTimestampSeconds();
        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
        Log.d(TAG, "InstallReferrerManager:handleData:referrerUrl=" + referrerUrl + ", referrerClickTime=" + referrerClickTime + ", appInstallTime=" + appInstallTime + ", instantExperienceLaunched=" + instantExperienceLaunched);

        String cn = null;
        try {
            // Takes the first pair whose trimmed, lower-cased key is utm_source. A pair needs
            // exactly one '=', and split drops trailing empty parts, so for 'utm_source=&pid=a'
            // the pair 'utm_source=' yields one part and is skipped, leaving cn null.
            if (!TextUtils.isEmpty(referrerUrl)) {
                String[] params = referrerUrl.split("&");
                if (params.length > 0) {
                    for (String param : params) {
                        String[] keyAndValue = param.split("=");
                        if (keyAndValue.length == 2) {
                            String key = keyAndValue[0];
                            if("utm_source".equals(key.trim().toLowerCase())) {
                                cn = keyAndValue[1];
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs when parsing throws, so a channel is saved either way:
            // cn takes the fixed fallback when no usable utm_source was found, while cn2 may be
            // null.
            if(TextUtils.isEmpty(cn)) {
                cn = "10000000";
            }
            String cn2 = buildCampaignId(referrerUrl);
            Log.d(TAG, "handleData:cn=" + cn + ", cn2=" + cn2);
            CmUtils.saveChannel(context, cn, cn2);
        }
        reportReferrer(0, cn, referrerClickTime, appInstallTime, instantExperienceLaunched);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, true).apply();
        release();
    }

    /**
     * Failures use the same event as success, with url "0", zero timestamps and value "2".
     */
    private void reportFailure(int errorCode) {
        Log.d(TAG, "InstallReferrerManager:connectFailure:errorCode=" + errorCode);
        reportReferrer(errorCode, "0",0,0, false);
    }

    /**
     * Each field is checked before use and then nulled, so a second call does nothing;
     * removeCallbacksAndMessages(null) drops any retry still queued.
     */
    public void release() {
        if(referrerClient != null) {
            referrerClient.endConnection();
            referrerClient = null;
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 包含code、url、时间以及是否免安装启动的埋点
     * @param code code值
     * @param refUrl utm_source
     * @param refTime 点击时间
     * @param installTime 安装时间
     * @param isInstantExperienceLaunched 是否是免安装
     */
    public static void reportReferrer(int code, String refUrl, long refTime, long installTime,boolean isInstantExperienceLaunched) {
        // value,1:instant experience launch,2:  install
        UserBehaviorReporter.report(true, "beautify_referrer", "code", String.valueOf(code),
                "url", refUrl, "clktime", String.valueOf(refTime),
                "intime", String.valueOf(installTime),
                "value", isInstantExperienceLaunched ? "1" : "2");
    }

    /**
     * Maps every pair with exactly one '=' (a repeated key keeps its last value, unlike the
     * first-match utm_source search) and joins pid, af_siteid and clickid with '#', a separator
     * following only pid or af_siteid. 'pid=a&af_siteid=b&clickid=c' gives 'a#b#c', 'pid=a' gives
     * 'a#'. Keys here are matched case-sensitively and untrimmed. Returns null for an empty
     * referrer or when none of the three keys appear.
     */
    private String buildCampaignId(String referrerUrl) {
        if (TextUtils.isEmpty(referrerUrl)) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        StringBuilder campaignId = new StringBuilder();

        try {
            String[] pairs = referrerUrl.split("&");
            for (int i = 0; pairs != null && i < pairs.length; i++) {
                String[] keyAndValue = pairs[i].split("=");
                if (keyAndValue != null && keyAndValue.length == 2) {
                    params.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        } catch (Exception e) {
            //ignored
        }

        // pid#af_siteid#clickid
        if (params.containsKey("pid")) {
            campaignId.append(params.get("pid"));
            campaignId.append("#");
        }
        if (params.containsKey("af_siteid")) {
            campaignId.append(params.get("af_siteid"));
            campaignId.append("#");
        }
        if (params.containsKey("clickid")) {
            campaignId.append(params.get("clickid"));
        }

        String cn2 = campaignId.toString();
        return cn2.isEmpty() ? null : cn2;
    }

    /**
     * Initialised on the first getInstance call, so the single instance, and its handler, is
     * created then and only once.
     */
    private static class SingletonHolder {
        private static final InstallReferrerManager INSTANCE = new InstallReferrerManager();
    }

}
