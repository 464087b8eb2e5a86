/*
 * Stand-in for the GDT ad SDK's NativeAD (the SDK is not served here): loadAD hands the listener
 * the ads that the caller registered with setAds, as the ad server would.
 */
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeAD {
    /** This stand-in's code for an empty fill. */
    public static final int NO_AD_ERROR = 501;
    private static final List<NativeADDataRef> sAds = new ArrayList<>();
    private final NativeAdListener mListener;

    public NativeAD(Context context, String appId, String placeId, NativeAdListener listener) {
        mListener = listener;
    }

    /** The ads that the next loads serve, in order. */
    public static synchronized void setAds(NativeADDataRef... ads) {
        sAds.clear();
        sAds.addAll(Arrays.asList(ads));
    }

    /** Hands the listener up to count ads, or onNoAD when there are none. */
    public void loadAD(int count) {
        List<NativeADDataRef> ads;
        synchronized (NativeAD.class) {
            ads = new ArrayList<>(sAds.subList(0, Math.min(count, sAds.size())));
        }
        if (ads.isEmpty()) {
            mListener.onNoAD(new AdError(NO_AD_ERROR, "no ad to show"));
        } else {
            mListener.onADLoaded(ads);
        }
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(AdError error);

        void onADError(NativeADDataRef adDataRef, AdError error);

        void onADStatusChanged(NativeADDataRef adDataRef);
    }
}
