/*
 * Stand-in for the Mobvista ad SDK's MvNativeHandler (the SDK is not served here): load hands the
 * listener the campaigns that the caller registered with setCampaigns, as the ad server would.
 */
package com.mobvista.msdk.out;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MvNativeHandler {
    private static List<Campaign> sCampaigns;
    private final Map<String, Object> mProperties;
    private NativeListener.NativeAdListener mListener;

    public MvNativeHandler(Map<String, Object> properties, Context context) {
        mProperties = properties;
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    /** The campaigns that the next loads serve; null for none. */
    public static synchronized void setCampaigns(List<Campaign> campaigns) {
        sCampaigns = campaigns;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        mListener = listener;
    }

    /** Hands the listener up to "ad_num" campaigns, or onAdLoadError when there are none. */
    public void load() {
        List<Campaign> campaigns;
        synchronized (MvNativeHandler.class) {
            campaigns = sCampaigns == null ? null : new ArrayList<>(sCampaigns);
        }
        if (campaigns == null) {
            mListener.onAdLoadError("no campaign for unit " + mProperties.get("unit_id"));
            return;
        }
        Object adNum = mProperties.get("ad_num");
        int count = adNum instanceof Integer ? (Integer) adNum : campaigns.size();
        mListener.onAdLoaded(campaigns.subList(0, Math.min(count, campaigns.size())), 0);
    }
}
