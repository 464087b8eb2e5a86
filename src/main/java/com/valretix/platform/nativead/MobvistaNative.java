/*
 * Loads one native ad through the Mobvista SDK for an ad block, downloads its assets and caches
 * the result for later display. preload first checks by reflection that the SDK is present, then
 * stores the identifiers and listener in fields and reports a request event. On the UI thread it
 * initialises the SDK once, guarded by a static flag in ValretixAdsConfig, and creates or reuses a
 * single native handler. When the handler loads, the first campaign becomes a NativeAdBean, which
 * is passed to the download manager. On success the code reports again, stores the bean in
 * NativeCacheManager and notifies the listener. mStatusCode is set to 1 while loading, 2 once
 * cached and 4 after any failure.
 */
package com.valretix.platform.nativead;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adutil.parser.NativeAdBeanPro;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobvistaNative extends BaseNativePlatform {

    public static final String NAME = "Mobvista";
    public static final String VERSION = "8.7.4";
    public static final String CLASS_NAME = "com.mobvista.msdk.out.MvNativeHandler";
    private static final String TAG = "ValretixAds_MobvistaNative";
    private MvNativeHandler mMvNativeHandler;
    private  Context mContext;
    private  Activity  mActivity;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    /**
     * Starts at 0 until the first preload, and holds one value for the whole instance rather than
     * one per block.
     */
    private int mStatusCode = 0;
    private String mOurBlockId = "";
    private String mAppkey = "";
    private String mAppSecret = "";
    private String mBlockId = "";

    @Override
    public void preload(Activity activity, final String appkey,String blockId, final String appSecret, final String ourBlockId, InterstitialAdEventListener listener) {
        Class clazz = null;
        try {
            clazz = Class.forName(CLASS_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the SDK class cannot be loaded, the method returns without reporting, changing the
        // status or calling the listener.
        if (clazz == null) {
            return;
        }
        LogUtil.i(TAG, "Mobvista_Native preload: " + appkey + " " + blockId + " " + ourBlockId);
        // A null listener keeps the one set by an earlier call.
        if(listener != null){
            mInterstitialAdEventListener = listener;
        }

        // Activity and context are taken only on the first call, so later calls keep the first
        // activity even when a different one is passed.
        if(mContext == null){
            mActivity = activity;
            mContext = activity.getApplicationContext();
        }
        // Null or empty identifiers do not overwrite earlier values, so values from a previous
        // call stay in effect.
        if(!TextUtils.isEmpty(ourBlockId)){
            mOurBlockId = ourBlockId;
        }
        if(!TextUtils.isEmpty(appkey)){
            mAppkey = appkey;
        }
        if(!TextUtils.isEmpty(appSecret)){
            mAppSecret = appSecret;
        }
        if(!TextUtils.isEmpty(blockId)){
            mBlockId = blockId;
        }
        //上报三方请求
        ReportHelper.Builder builderRequest = new ReportHelper.Builder()
                .setEventType("03")
                .setDspId(NAME)
                .setDspVersion(VERSION)
                .setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportNative(builderRequest);

        mStatusCode = 1;
        // The Runnable reads the fields, not the parameters, so it uses whatever values are stored
        // when it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is static, so SDK initialisation and the SDK-level preload in loadAd
                // happen only for the first caller to reach this point. The flag is set before
                // init runs, so this branch is not entered again.
                if(!ValretixAdsConfig.mobvistaStatus){
                    ValretixAdsConfig.mobvistaStatus = true;
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    Map<String, String> sdkMap = sdk.getMVConfigurationMap(mAppSecret, mAppkey);
                    sdk.init(sdkMap,mContext);
                    loadAd();
                }
                // The handler is built once, using the block id current at that moment. Later
                // preloads call load on the same handler even if mBlockId has since changed.
                if(mMvNativeHandler == null){
                    Map<String, Object> properties = MvNativeHandler.getNativeProperties(mBlockId);
                    properties.put("ad_num", 1);
                    mMvNativeHandler = new MvNativeHandler(properties,mActivity);
                    mMvNativeHandler.setAdListener(new NativeListener.NativeAdListener() {
                        @Override
                        public void onAdLoaded(List<Campaign> list, int i) {
                            // Only the first campaign is used. A null or empty list is reported as
                            // a bean error with status 4.
                            if(list != null && list.size() > 0){
                                Campaign campaign = list.get(0);
                                NativeAdBean nativeBean = new NativeAdBean();
                                nativeBean.platformName = NAME;
                                nativeBean.ourBlockId = mOurBlockId;
                                nativeBean.iconUrl = campaign.getIconUrl();
                                nativeBean.imageUrl = campaign.getImageUrl();
                                nativeBean.title = campaign.getAppName();
                                nativeBean.desc = campaign.getAppDesc();
                                // The click URL and ad id are left as empty strings for this
                                // source rather than null.
                                nativeBean.clickUrl = "";
                                nativeBean.adId = "";
                                NativeDownloadManager.getInstance().download(mContext, mOurBlockId, nativeBean, new NativeDownloadListener() {
                                    @Override
                                    public void onDownloadSucceeded(NativeAdBean nativeBean) {
                                        LogUtil.d(TAG, "onDownloadSucceeded:" + mOurBlockId);
                                        mStatusCode = 2;
                                        ReportHelper.Builder builderSuccess = new ReportHelper.Builder()
                                                .setEventType("04")
                                                .setDspId(NAME)
                                                .setDspVersion(VERSION)
                                                .setBlockId(mOurBlockId);
                                        ReportHelper.getInstance().reportNative(builderSuccess);

                                        // The bean is cached before onCacheReady fires, so the
                                        // listener can fetch it as soon as it is notified.
                                        NativeCacheManager.getInstance().putNativeBean(mOurBlockId, nativeBean);
                                        if(mInterstitialAdEventListener != null){
                                            mInterstitialAdEventListener.onCacheReady(mOurBlockId);
                                        }
                                    }
                                    @Override
                                    public void onDownloadFailed(NativeAdBean nativeBean) {
                                        LogUtil.d(TAG, "onDownloadFailed");
                                        // A failed asset download and a load error both end with
                                        // status 4 and INTERNAL_ERROR. Only the empty-list case
                                        // uses THIRD_INFO_BEAN_ERROR.
                                        mStatusCode = 4;
                                        if(mInterstitialAdEventListener != null){
                                            mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.INTERNAL_ERROR,"NativeAdBean DownloadFailed");
                                        }
                                    }
                                });
                            }else{
                                mStatusCode = 4;
                                if(mInterstitialAdEventListener != null){
                                    mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR,"bean error");
                                }
                            }
                        }

                        @Override
                        public void onAdClick(Campaign campaign) {

                        }

                        @Override
                        public void onAdFramesLoaded(List<Frame> list) {

                        }

                        @Override
                        public void onLoggingImpression(int i) {

                        }

                        @Override
                        public void onAdLoadError(String message) {
                            //预缓存失败回调
                            mStatusCode = 4;
                            if(mInterstitialAdEventListener != null){
                                mInterstitialAdEventListener.onAdFailed(mOurBlockId,ValretixAdsError.INTERNAL_ERROR,message);
                            }
                        }
                    });
                    mMvNativeHandler.load();
                }else {
                    // Reuses the existing handler, so results still arrive at the listener
                    // attached when it was first built.
                    mMvNativeHandler.load();
                }
            }
        });
    }


    @Override
    public void show(Activity activity, NativeAdBeanPro nativeAdBeanPro, View view) {
        // Nothing is rendered or bound here. The method only logs the view, as click and
        // unbindView do.
        LogUtil.i(TAG, "Mobvista_Native show: " + view);
    }

    @Override
    public void click(View view, NativeAdBeanPro nativeAdBeanPro) {
        LogUtil.i(TAG, "Mobvista_Native click: " + view);
    }

    @Override
    public void unbindView(View view, NativeAdBeanPro nativeAdBeanPro) {
        LogUtil.i(TAG, "Mobvista_Native unbindView: " + view);
    }

    /**
     * Calls the SDK's own preload with layout_type 0, the stored block id as unit_id, and one ad.
     * It is reached only from the first-time init branch.
     */
    private void loadAd(){
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> preloadMap = new HashMap<String, Object>();
        preloadMap.put("layout_type",0);
        preloadMap.put("unit_id", mBlockId);
        preloadMap.put("ad_num",1);
        sdk.preload(preloadMap);
    }
    @Override
    public  int  getStatusCode(String ourBlockId){
        return mStatusCode;
    }
}
