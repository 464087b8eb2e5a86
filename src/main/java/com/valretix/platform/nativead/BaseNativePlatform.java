/*
 * What each native ad network adapter implements: preload for our block id, bind a NativeAdBeanPro
 * to a view to show it, forward clicks, unbind the view, and report the block's status code, which
 * GameExample polls after preload.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.view.View;

import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.listener.InterstitialAdEventListener;

/** A native ad platform's adapter. */
public abstract class BaseNativePlatform {
    public abstract void preload(Activity activity, String appkey, String blockId, String appSecret, String ourBlockId, InterstitialAdEventListener listener);

    public abstract void show(Activity activity, NativeAdBeanPro nativeAdBeanPro, View view);

    public abstract void click(View view, NativeAdBeanPro nativeAdBeanPro);

    public abstract void unbindView(View view, NativeAdBeanPro nativeAdBeanPro);

    public abstract int getStatusCode(String ourBlockId);
}
