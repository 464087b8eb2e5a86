/*
 * Stand-in for the GDT ad SDK's NativeADDataRef (the SDK is not served here): one native ad's
 * creative, which counts the exposures and clicks that the app reports on it.
 */
package com.qq.e.ads.nativ;

import android.util.Log;
import android.view.View;

public class NativeADDataRef {
    private final String mIconUrl, mImgUrl, mTitle, mDesc;
    private final int mAppScore;
    private final boolean mIsApp;
    private int mExposures, mClicks;

    public NativeADDataRef(String iconUrl, String imgUrl, String title, String desc, int appScore, boolean isApp) {
        mIconUrl = iconUrl;
        mImgUrl = imgUrl;
        mTitle = title;
        mDesc = desc;
        mAppScore = appScore;
        mIsApp = isApp;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getAPPScore() {
        return mAppScore;
    }

    public boolean isAPP() {
        return mIsApp;
    }

    /**
     * Only counts and logs here; the GDT SDK reports the exposure to its server.
     */
    public void onExposured(View view) {
        mExposures++;
        Log.i("GDT_SDK", "exposure of " + mTitle + " on " + view);
    }

    public void onClicked(View view) {
        mClicks++;
        Log.i("GDT_SDK", "click on " + mTitle);
    }

    public int getExposureCount() {
        return mExposures;
    }

    public int getClickCount() {
        return mClicks;
    }
}
