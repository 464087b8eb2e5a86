package com.valretix;

public class ValretixAdsConfig {
    /** Set once the Mobvista SDK has been initialized in this process. */
    public static boolean mobvistaStatus = false;
}
