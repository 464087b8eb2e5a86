/*
 * Stand-in for the Mobvista ad SDK's Campaign (the SDK is not served here): one native ad.
 */
package com.mobvista.msdk.out;

public class Campaign {
    private final String mAppName, mAppDesc, mIconUrl, mImageUrl;

    public Campaign(String appName, String appDesc, String iconUrl, String imageUrl) {
        mAppName = appName;
        mAppDesc = appDesc;
        mIconUrl = iconUrl;
        mImageUrl = imageUrl;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppDesc() {
        return mAppDesc;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
