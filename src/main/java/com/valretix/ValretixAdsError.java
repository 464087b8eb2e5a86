/*
 * Failure codes an ad adapter passes to onAdFailed.
 */
package com.valretix;

/** Codes handed to InterstitialAdEventListener.onAdFailed. */
public class ValretixAdsError {
    public static final int INTERNAL_ERROR = 1;
    public static final int THIRD_INFO_BEAN_ERROR = 2;
}
