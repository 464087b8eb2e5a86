/*
 * Stand-in for the Mobvista ad SDK's entry point (the SDK is not served here): keeps the app's
 * configuration and the preload requests.
 */
package com.mobvista.msdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    private static final String TAG = "Mobvista_SDK";
    private Map<String, String> mConfiguration;

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("app_id", appId);
        configuration.put("app_key", appKey);
        return configuration;
    }

    public void init(Map<String, String> configuration, Context context) {
        mConfiguration = configuration;
        Log.i(TAG, "init " + configuration);
    }

    public void preload(Map<String, Object> preloadMap) {
        if (mConfiguration == null) {
            throw new IllegalStateException("MobVistaSDK.init was not called");
        }
        // Only logs here, where the Mobvista SDK preloads ads.
        Log.i(TAG, "preload " + preloadMap);
    }
}
