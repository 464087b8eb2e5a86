/*
 * What each interstitial ad network adapter implements: preload an ad for our block id, show it,
 * and report that block's status code.
 */
package com.valretix.platform.interstitial;

import android.app.Activity;

import com.valretix.listener.InterstitialAdEventListener;

/** An interstitial ad platform's adapter. */
public abstract class BasePlatform {
    public abstract void preload(Activity activity, String appid, String placeid, String sdkPlaceid, String ourBlockId, InterstitialAdEventListener interstitialAdEventListener);

    public abstract void show(Activity activity, String extras, String ourBlockId);

    public abstract int getStatusCode(String ourBlockId);
}
