/*
 * Shows a native ad from the com.qq.e NativeAD SDK as a full-screen interstitial overlay whose
 * view tree is built entirely in code. preload loads one ad, downloads its icon and image through
 * NativeDownloadManager, and stores the resulting bean in mHashMap under the ad reference. show
 * then reads the display size, builds the views, adds the root to the Activity's WindowManager and
 * reports exposure. The shared statusCode moves from 1 (load issued) to 2 (assets downloaded) to 3
 * (overlay added), or to 4 on a load or download failure, and getStatusCode returns it. show does
 * nothing until a preload has finished its download.
 */
package com.valretix.platform.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.ValretixAdsError;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.download.NativeDownloadManager;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ResourceUtil;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.listener.NativeDownloadListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one ad at a time. mNativeADDataRef is replaced on each successful onADLoaded, and the
 * views and click flag are rebuilt or reset on each show.
 */
public class GDTYSInterstitial extends BasePlatform {
    private final static String TAG = "ValretixAds_GDTYS";
    /**
     * 0 until the first load is issued; afterwards it takes the values 1 to 4 set in preload, the
     * download callbacks and the show Runnable.
     */
    private int statusCode = 0;
    /**
     * Keyed by the SDK ad reference, with the downloaded bean as value. show treats a missing
     * entry as "not ready", and initView decodes the bean's iconUrl and imageUrl as file paths.
     */
    private HashMap<NativeADDataRef, NativeAdBean> mHashMap = new HashMap<>();
    private WindowManager mWindowManager;
    /**
     * Plain integer ids used only as RelativeLayout anchors (BELOW, RIGHT_OF). They need to be
     * unique among the siblings that reference them.
     */
    private int iconViewId = 1, titleViewId = 2, descViewId = 3, closeButtonId = 4, imageViewId = 5;
    /**
     * Anchors for the star row. The fifth star gets no id because no view is positioned relative
     * to it.
     */
    private int starViewId1 = 11, starViewId2 = 12, starViewId3 = 13, starViewId4 = 14;
    /**
     * Pixel size of the default display, filled by initWindowManager just before initView reads
     * it.
     */
    private int height, width;
    /**
     * Sent as the block id in every report. It stays empty unless some preload passed a non-empty
     * id.
     */
    private String mOurBlockId = "";
    /**
     * mBaseRelativeLayout is the full-screen root added to the window; mAdBaseRelativeLayout is
     * the white card centred inside it that carries the ad content and the click listener.
     */
    private RelativeLayout mAdBaseRelativeLayout, mBaseRelativeLayout;
    private Context mContext;
    private ImageView closeButton;
    private InterstitialAdEventListener mInterstitialAdEventListener;
    private NativeADDataRef mNativeADDataRef;
    private NativeAD nativeAD;
    /**
     * Five flags, one per star slot, where true selects the filled drawable. Built by setStar and
     * read only when isStar is set.
     */
    private List<Boolean> star;

    public static final String VERSION = "4.13.555";
    public static final String CLASS_NAME = "com.qq.e.ads.nativ.NativeAD";
    public static final String NAME = "GDT_YS";
    /**
     * isStar tells initView to draw the rating row and is consumed there. isClicked limits the SDK
     * click and its report to one per display until the close button resets it.
     */
    private boolean isStar = false, isClicked = false;


    @Override
    public void preload(final Activity activity, String appid, String placeid, String sdkPlaceid, final String ourBlockId, final InterstitialAdEventListener interstitialAdEventListener) {
        try {
            // Without the SDK class on the classpath, preload returns quietly: no report, no
            // listener call, and statusCode is left as it was.
            Class.forName(CLASS_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        LogUtil.i(TAG, NAME+" preload: " + placeid + " " + ourBlockId);
        // A null listener or empty block id keeps the value from an earlier preload instead of
        // clearing it.
        if (interstitialAdEventListener != null) {
            mInterstitialAdEventListener = interstitialAdEventListener;
        }
        // The context is taken once, from the first Activity's application context, so later
        // preloads with other Activities keep using it.
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // Reports event 03 before any load starts, whether or not the NativeAD already exists.
        ReportHelper.Builder builder = new ReportHelper.Builder()
                .setEventType("03").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
        ReportHelper.getInstance().reportInterstitial(builder);
        // A second preload reuses the existing NativeAD. Its listener was created in the first
        // call, so the ourBlockId captured there is the one written into later beans and download
        // requests.
        if (nativeAD != null) {
            statusCode = 1;
            nativeAD.loadAD(1);
        } else {
            nativeAD = new NativeAD(activity, appid, placeid, new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    LogUtil.d(TAG, "onADLoaded: " + list.size());
                    // One ad is requested by loadAD(1), so only the first element is used.
                    if (list.get(0) != null) {
                        mNativeADDataRef = list.get(0);
                        NativeAdBean bean = new NativeAdBean();
                        bean.platformName = NAME;
                        bean.ourBlockId = ourBlockId;
                        bean.iconUrl = mNativeADDataRef.getIconUrl();
                        bean.imageUrl = mNativeADDataRef.getImgUrl();
                        // The ad becomes showable only after this download succeeds and the bean
                        // lands in mHashMap. Until then, show returns early even though
                        // mNativeADDataRef is already set.
                        NativeDownloadManager.getInstance().download(mContext, ourBlockId, bean, new NativeDownloadListener() {
                            @Override
                            public void onDownloadSucceeded(NativeAdBean bean) {
                                LogUtil.d(TAG, "onDownloadSucceeded: " + ourBlockId);
                                // Status 2 marks the assets as ready. Event 04 follows the map
                                // insert, so the entry exists by the time the report goes out.
                                statusCode = 2;
                                // The key is the reference this download was started for.
                                mHashMap.put(list.get(0), bean);
                                ReportHelper.Builder builder = new ReportHelper.Builder()
                                        .setEventType("04").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                                ReportHelper.getInstance().reportInterstitial(builder);
                            }

                            @Override
                            public void onDownloadFailed(NativeAdBean bean) {
                                LogUtil.d(TAG, "onDownloadFailed");
                                // No map entry is added, so a later show returns at its readiness
                                // check. No listener callback is made on this path.
                                statusCode = 4;
                            }
                        });
                    } else {
                        // A null first element fails at once and, unlike the other failure paths,
                        // notifies the listener with THIRD_INFO_BEAN_ERROR.
                        statusCode = 4;
                        if (mInterstitialAdEventListener != null) {
                            mInterstitialAdEventListener.onAdFailed(mOurBlockId, ValretixAdsError.THIRD_INFO_BEAN_ERROR, NAME+" info bean error");
                        }
                    }
                }

                @Override
                public void onNoAD(AdError error) {
                    LogUtil.d(TAG, "onNoAD: " + error.getErrorCode() + "   " + error.getErrorMsg());
                    // Both SDK errors only log and set 4. The listener is not told, so callers
                    // learn of the failure by polling getStatusCode.
                    statusCode = 4;
                }

                @Override
                public void onADError(NativeADDataRef adDataRef, AdError error) {
                    LogUtil.d(TAG, "onADError: " + error.getErrorCode() + "   " + error.getErrorMsg());
                    statusCode = 4;
                }

                @Override
                public void onADStatusChanged(NativeADDataRef adDataRef) {
                    LogUtil.d(TAG, "onADStatusChanged");
                }
            });
            // Status 1 is set before loadAD, so a callback that moves it to 2 or 4 is not
            // overwritten afterwards.
            statusCode = 1;
            nativeAD.loadAD(1);
        }
    }

    @Override
    public void show(Activity activity, String extras, final String ourBlockId) {
        LogUtil.i(TAG, NAME+" show: " + ourBlockId);
        // Both checks return silently. The second one requires a loaded reference and a finished
        // download of its assets.
        if (TextUtils.isEmpty(ourBlockId)) {
            return;
        }
        if (mNativeADDataRef == null || mHashMap.get(mNativeADDataRef) == null) {
            return;
        }
        // Must run before initView, which reads isStar and star. A negative score leaves isStar
        // false, and no rating row is drawn.
        setStar(mNativeADDataRef.getAPPScore());

        // Order matters: initView sizes every view from height and width, and show(activity) adds
        // the mBaseRelativeLayout that initView creates.
        initWindowManager(activity);
        initView(activity, ourBlockId);
        show(activity);
        // Exposure is reported against the full overlay root, which initView has just built; a
        // finishing Activity shows no overlay and so reports no exposure.
        if (!activity.isFinishing()) {
            mNativeADDataRef.onExposured(getLayout());
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        LogUtil.i(TAG, NAME+" getStatusCode: " + statusCode);
        return statusCode;
    }

    private void initWindowManager(Activity activity) {
        // Uses the Activity's WindowManager. show later adds the overlay through this same
        // instance, and the close button removes it through it.
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        this.height = dm.heightPixels;
        this.width = dm.widthPixels;
    }

    @SuppressLint("SetTextI18n")
    private void initView(final Activity activity, final String ourBlockId) {
        // Never null here, because show returned earlier when the map had no entry for
        // mNativeADDataRef.
        final NativeAdBean bean = mHashMap.get(mNativeADDataRef);
        RelativeLayout.LayoutParams mRelativeLayoutParams = null;
        mBaseRelativeLayout = new RelativeLayout(activity);

        // Makes the overlay root focusable and asks for focus, so the new window can take focus
        // once added.
        mBaseRelativeLayout.setFocusable(true);
        mBaseRelativeLayout.requestFocus(View.FOCUS_DOWN);

        mBaseRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        mBaseRelativeLayout.setVisibility(View.VISIBLE);

        ImageView baseImage = new ImageView(activity);
        // A full-size grey layer at 0.95 alpha acts as the dimmed backdrop behind the card. Clicks
        // on it are not handled.
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseImage.setBackgroundColor(Color.GRAY);
        baseImage.setAlpha(0.95f);
        mBaseRelativeLayout.addView(baseImage, mRelativeLayoutParams);

        mAdBaseRelativeLayout = new RelativeLayout(activity);
        // all child sizes below are fractions of this screen dimension
        float baseSize;
        // baseSize is the screen's long side. The card is a square half that size, and every later
        // size is a fraction of it.
        if (ContextUtil.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Example: a 1080x1920 portrait screen gives baseSize 1920 and a 960x960 card centred
            // on the screen.
            mRelativeLayoutParams.height = (int) (0.5f * height);
            mRelativeLayoutParams.width = (int) (0.5f * height);
            mRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mAdBaseRelativeLayout.setBackgroundColor(Color.WHITE);
            mBaseRelativeLayout.addView(mAdBaseRelativeLayout, mRelativeLayoutParams);
            baseSize = height;
        } else {
            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.5f * width);
            mRelativeLayoutParams.width = (int) (0.5f * width);
            mRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mAdBaseRelativeLayout.setBackgroundColor(Color.WHITE);
            mBaseRelativeLayout.addView(mAdBaseRelativeLayout, mRelativeLayoutParams);
            baseSize = width;
        }

        // The two logos and the close button are added to the full-screen root, not the card, so
        // their ALIGN_PARENT rules put them at the screen's corners. With baseSize 1920, the ad
        // logo is 120x60 px and sits bottom-left.
        ImageView adLogoImageView = new ImageView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRelativeLayoutParams.height = (int) (0.03125f * baseSize);
        mRelativeLayoutParams.width = (int) (0.0625f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adLogoImageView.setImageDrawable(ResourceUtil.getResource(this.mContext, "adLogo.png"));
        adLogoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        adLogoImageView.setBackgroundColor(Color.TRANSPARENT);
        mBaseRelativeLayout.addView(adLogoImageView, mRelativeLayoutParams);

        ImageView gdtLogoImageView = new ImageView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRelativeLayoutParams.height = (int) (0.03125f * baseSize);
        mRelativeLayoutParams.width = (int) (0.0390625f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gdtLogoImageView.setImageDrawable(ResourceUtil.getResource(this.mContext, "GDTLogo.png"));
        gdtLogoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        gdtLogoImageView.setBackgroundColor(Color.TRANSPARENT);
        mBaseRelativeLayout.addView(gdtLogoImageView, mRelativeLayoutParams);

        // It is 60x60 px at top-right with 30 px margins when baseSize is 1920. Its id is set, but
        // no view in the card refers to it.
        closeButton = new ImageView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRelativeLayoutParams.height = (int) (0.03125f * baseSize);
        mRelativeLayoutParams.width = (int) (0.03125f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mRelativeLayoutParams.setMargins(0, (int) (0.015625f * baseSize), (int) (0.015625f * baseSize), 0);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageDrawable(ResourceUtil.getResource(this.mContext, "close.png"));
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setId(closeButtonId);
        mBaseRelativeLayout.addView(closeButton, mRelativeLayoutParams);

        ImageView imageView = new ImageView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fills the top of the card. With baseSize 1920 it is 960x540, a 16:9 area, and the icon,
        // title and action row stack beneath it. A file that fails to decode gives a null bitmap
        // and an empty image.
        mRelativeLayoutParams.height = (int) (0.28125f * baseSize);
        mRelativeLayoutParams.width = (int) (0.5f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        imageView.setImageBitmap(BitmapFactory.decodeFile(bean.imageUrl));
        imageView.setId(imageViewId);
        mAdBaseRelativeLayout.addView(imageView, mRelativeLayoutParams);

        ImageView iconView = new ImageView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A square 150 px icon with 30 px left and top margins when baseSize is 1920. The title,
        // star row and description are all placed relative to it.
        mRelativeLayoutParams.width = mRelativeLayoutParams.height = (int) (0.078125f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.BELOW, imageViewId);
        mRelativeLayoutParams.setMargins((int) (0.015625f * baseSize), (int) (0.015625f * baseSize), 0, 0);
        iconView.setBackgroundColor(Color.TRANSPARENT);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setImageBitmap(BitmapFactory.decodeFile(bean.iconUrl));
        iconView.setId(iconViewId);
        mAdBaseRelativeLayout.addView(iconView, mRelativeLayoutParams);

        TextView titleView = new TextView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fixed at 720x75 px for baseSize 1920, with a 19 sp bold title. Text longer than that box
        // is clipped, not ellipsized.
        mRelativeLayoutParams.height = (int) (0.0390625f * baseSize);
        mRelativeLayoutParams.width = (int) (0.375f * baseSize);
        mRelativeLayoutParams.setMargins((int) (0.015625f * baseSize), (int) (0.0234375f * baseSize), 0, 0);
        mRelativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconViewId);
        mRelativeLayoutParams.addRule(RelativeLayout.BELOW, imageViewId);
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(mNativeADDataRef.getTitle());
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(19);
        titleView.setId(titleViewId);
        mAdBaseRelativeLayout.addView(titleView, mRelativeLayoutParams);

        // The flag is cleared as it is used, so each show draws stars only if setStar ran
        // successfully just before it.
        if (isStar) {
            isStar = false;
            RelativeLayout starLayout = new RelativeLayout(activity);
            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.width = (int) (0.375f * baseSize);
            mRelativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconViewId);
            mRelativeLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);
            mRelativeLayoutParams.setMargins((int) (0.015625f * baseSize), (int) (0.0078125f * baseSize), 0, 0);
            starLayout.setBackgroundColor(Color.TRANSPARENT);
            mAdBaseRelativeLayout.addView(starLayout, mRelativeLayoutParams);

            ImageView starImageView1 = new ImageView(activity);
            ImageView starImageView2 = new ImageView(activity);
            ImageView starImageView3 = new ImageView(activity);
            ImageView starImageView4 = new ImageView(activity);
            ImageView starImageView5 = new ImageView(activity);
            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.width = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            starImageView1.setBackgroundColor(Color.TRANSPARENT);
            // star1.png marks a filled slot and star2.png an empty one. Each 45 px star (baseSize
            // 1920) is chained RIGHT_OF the previous id, so the five span 225 px.
            if(star.get(0)){
                starImageView1.setImageDrawable(ResourceUtil.getResource(this.mContext, "star1.png"));
            }else {
                starImageView1.setImageDrawable(ResourceUtil.getResource(this.mContext, "star2.png"));
            }
            starImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
            starImageView1.setId(starViewId1);
            starLayout.addView(starImageView1, mRelativeLayoutParams);

            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.width = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, starViewId1);
            starImageView2.setBackgroundColor(Color.TRANSPARENT);
            if(star.get(1)){
                starImageView2.setImageDrawable(ResourceUtil.getResource(this.mContext, "star1.png"));
            }else {
                starImageView2.setImageDrawable(ResourceUtil.getResource(this.mContext, "star2.png"));
            }
            starImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
            starImageView2.setId(starViewId2);
            starLayout.addView(starImageView2, mRelativeLayoutParams);

            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.width = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, starViewId2);
            starImageView3.setBackgroundColor(Color.TRANSPARENT);
            if(star.get(2)){
                starImageView3.setImageDrawable(ResourceUtil.getResource(this.mContext, "star1.png"));
            }else {
                starImageView3.setImageDrawable(ResourceUtil.getResource(this.mContext, "star2.png"));
            }
            starImageView3.setScaleType(ImageView.ScaleType.FIT_XY);
            starImageView3.setId(starViewId3);
            starLayout.addView(starImageView3, mRelativeLayoutParams);

            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.width = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, starViewId3);
            starImageView4.setBackgroundColor(Color.TRANSPARENT);
            if(star.get(3)){
                starImageView4.setImageDrawable(ResourceUtil.getResource(this.mContext, "star1.png"));
            }else {
                starImageView4.setImageDrawable(ResourceUtil.getResource(this.mContext, "star2.png"));
            }
            starImageView4.setScaleType(ImageView.ScaleType.FIT_XY);
            starImageView4.setId(starViewId4);
            starLayout.addView(starImageView4, mRelativeLayoutParams);

            mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mRelativeLayoutParams.height = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.width = (int) (0.0234375f * baseSize);
            mRelativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, starViewId4);
            starImageView5.setBackgroundColor(Color.TRANSPARENT);
            if(star.get(4)){
                starImageView5.setImageDrawable(ResourceUtil.getResource(this.mContext, "star1.png"));
            }else {
                starImageView5.setImageDrawable(ResourceUtil.getResource(this.mContext, "star2.png"));
            }
            starImageView5.setScaleType(ImageView.ScaleType.FIT_XY);
            // No id is needed because nothing is positioned after the last star.
            starLayout.addView(starImageView5, mRelativeLayoutParams);
        }

        // Anchored below the icon, not the title or stars, so the star row never pushes it down.
        // It is one line, ellipsized at the end.
        TextView descView = new TextView(activity);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRelativeLayoutParams.height = (int) (0.03125f * baseSize);
        mRelativeLayoutParams.width = (int) (0.46875f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.BELOW, iconViewId);
        mRelativeLayoutParams.setMargins((int) (0.015625f * baseSize), (int) (0.015625f * baseSize), 0, 0);
        descView.setBackgroundColor(Color.TRANSPARENT);
        descView.setSingleLine(true);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setText(mNativeADDataRef.getDesc());
        descView.setTextSize(12);
        descView.setTextColor(Color.parseColor("#636363"));
        descView.setId(descViewId);
        mAdBaseRelativeLayout.addView(descView, mRelativeLayoutParams);

        TextView actionView = new TextView(activity);
        // The MATCH_PARENT arguments are overridden by the explicit size: 900x90 px under the
        // description when baseSize is 1920.
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRelativeLayoutParams.height = (int) (0.046875f * baseSize);
        mRelativeLayoutParams.width = (int) (0.46875f * baseSize);
        mRelativeLayoutParams.addRule(RelativeLayout.BELOW, descViewId);
        mRelativeLayoutParams.setMargins((int) (0.015625f * baseSize), (int) (0.015625f * baseSize), 0, 0);
        actionView.setBackgroundColor(Color.parseColor("#37bc84"));
        // The label depends on isAPP: the first reads "free download", for app ads, and the second
        // reads "open now".
        if (mNativeADDataRef.isAPP()) {
            actionView.setText("免费下载");
        } else {
            actionView.setText("立即打开");
        }
        actionView.setTypeface(Typeface.SANS_SERIF);
        actionView.setTextSize(14);
        actionView.setTextColor(Color.WHITE);
        actionView.setGravity(Gravity.CENTER);
        mAdBaseRelativeLayout.addView(actionView, mRelativeLayoutParams);

        // Listeners are attached after all views exist, because they refer to closeButton and
        // mAdBaseRelativeLayout.
        updateView(activity, ourBlockId, mNativeADDataRef);
    }

    /**
     * Returns null only before the first initView. After that it is the root built by the latest
     * show.
     */
    private View getLayout() {
        if (mBaseRelativeLayout == null) {
            return null;
        }
        return mBaseRelativeLayout;
    }

    private void updateView(final Activity activity, final String ourBlockId, final NativeADDataRef nativeADDataRef) {
        // The close button handler hides and removes the overlay, re-arms click reporting and
        // reports event 07. It then calls onAdShow followed by onAdClose, so listeners receive the
        // show callback here and not when the overlay is added.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBaseRelativeLayout.setVisibility(View.GONE);
                try {
                    // Removal errors, such as removing a view that was never added, are only
                    // printed, so the close reports and callbacks still run.
                    mWindowManager.removeView(mBaseRelativeLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isClicked = false;
                ReportHelper.Builder builder = new ReportHelper.Builder()
                        .setEventType("07").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                ReportHelper.getInstance().reportInterstitial(builder);
                if (mInterstitialAdEventListener != null) {
                    mInterstitialAdEventListener.onAdShow(ourBlockId, NAME);
                    mInterstitialAdEventListener.onAdClose(ourBlockId);
                }
            }
        });

        // Only the card listens for clicks. Its child views set no listeners of their own, so taps
        // on them reach the card, while taps on the grey backdrop do nothing.
        mAdBaseRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SDK click and event 06 fire on the first click of each display, while
                // onAdClick below fires on every click.
                if (!isClicked) {
                    isClicked = true;
                    nativeADDataRef.onClicked(v);
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setEventType("06").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                    ReportHelper.getInstance().reportInterstitial(builder);
                }
                if (mInterstitialAdEventListener != null) {
                    mInterstitialAdEventListener.onAdClick(ourBlockId);
                }
            }
        });
    }

    /**
     * A finishing Activity is logged and gets no overlay. Adding the view must run on the UI
     * thread, hence runOnUiThread.
     */
    public void show(final Activity activity) {
        // The finishing check runs on the calling thread. If the caller is not on the UI thread,
        // the Runnable is posted and runs later, after show(Activity, String, String) has already
        // reported exposure.
        try {
            if (activity.isFinishing()) {
                LogUtil.e(TAG, "Activity has finishing!!!");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBaseRelativeLayout.setVisibility(View.VISIBLE);
                    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // A full-screen application window with a translucent pixel format, so the
                    // 0.95-alpha backdrop lets the Activity show through faintly.
                    windowParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    windowParams.format = PixelFormat.TRANSLUCENT;
                    windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                    windowParams.gravity = Gravity.CENTER;
                    mWindowManager.addView(mBaseRelativeLayout, windowParams);
                    // Status 3 and events 05 and 14 follow a successful addView. If addView
                    // throws, none of them happen.
                    statusCode = 3;
                    ReportHelper.Builder builder = new ReportHelper.Builder()
                            .setEventType("05").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                    ReportHelper.getInstance().reportInterstitial(builder);
                    ReportHelper.Builder builder2 = new ReportHelper.Builder()
                            .setEventType("14").setDspId(NAME).setDspVersion(VERSION).setBlockId(mOurBlockId);
                    ReportHelper.getInstance().reportInterstitial(builder2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the SDK app score into five filled/empty flags and sets isStar. A negative score
     * returns without building them.
     */
    private void setStar(int score){
        if(score<0){
            return;
        }
        int starNum;
        // Scores 6 and 7 give 3 stars, 8 and 9 give 4, and 10 gives 5. Scores from 0 to 5 are used
        // as they are.
        if(score>5){
            if(score ==6||score == 7){
                starNum = 3;
            }else if(score == 8||score == 9){
                starNum = 4;
            }else if(score == 10){
                starNum = 5;
            }else {
                // A score above 10 is kept as it is, and the loop below caps it: 12 fills all five
                // slots.
                starNum = score;
            }
        }else {
            starNum = score;
        }
        star = new ArrayList<>();
        // Fills the first starNum slots: a score of 8 maps to 4, giving true, true, true, true,
        // false. A score of 0 gives all empty, yet the row is still drawn.
        for(int index=0;index<5;index++){
            if(starNum>0){
                star.add(index,true);
                starNum--;
            }else {
                star.add(index,false);
            }
        }
        isStar = true;
    }
}
