/*
 * Process-wide store of native ad beans keyed by our block id, shared between the adapters that
 * fill it and the app that reads it.
 */
package com.valretix.adutil;

import com.valretix.adutil.parser.NativeAdBean;

import java.util.HashMap;
import java.util.Map;

/** The native ads ready to show, by our block id. */
public class NativeCacheManager {
    private static final NativeCacheManager INSTANCE = new NativeCacheManager();
    /**
     * Guarded by the instance's lock; a second put for the same id replaces the bean.
     */
    private final Map<String, NativeAdBean> mBeans = new HashMap<>();

    public static NativeCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void putNativeBean(String ourBlockId, NativeAdBean bean) {
        mBeans.put(ourBlockId, bean);
    }

    public synchronized NativeAdBean getNativeBean(String ourBlockId) {
        return mBeans.get(ourBlockId);
    }
}
