package com.valretix.listener;

/** Implemented by the app to follow an ad block's events. */
public interface InterstitialAdEventListener {
    /**
     * ourBlockId is the app's own block id as given to preload, not the platform's id.
     */
    void onAdFailed(String ourBlockId, int code, String message);

    void onAdShow(String ourBlockId, String platformName);

    void onAdClose(String ourBlockId);

    void onAdClick(String ourBlockId);

    void onCacheReady(String ourBlockId);
}
