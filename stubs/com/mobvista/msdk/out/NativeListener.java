/*
 * Stand-in for the Mobvista ad SDK's NativeListener (the SDK is not served here).
 */
package com.mobvista.msdk.out;

import java.util.List;

public class NativeListener {
    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> list, int template);

        void onAdClick(Campaign campaign);

        void onAdFramesLoaded(List<Frame> list);

        void onLoggingImpression(int adSourceType);

        void onAdLoadError(String message);
    }
}
