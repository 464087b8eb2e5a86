package com.valretix.listener;

import com.valretix.adutil.parser.NativeAdBean;

/** Called on the main thread when NativeDownloadManager has fetched a bean's images, or failed to. */
public interface NativeDownloadListener {
    /**
     * Exactly one of the two is called per download, with the same bean object that was passed in.
     */
    void onDownloadSucceeded(NativeAdBean bean);

    void onDownloadFailed(NativeAdBean bean);
}
