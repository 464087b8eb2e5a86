/*
 * Runs the whole stack once under Robolectric and prints what comes back instead of asserting it.
 * It binds a PlayStoreBillingService to the Play billing intent and drives the Google Play
 * PaymentController through environment setup, price table, restore and two purchases. It then
 * preloads and shows a GDT interstitial, taps its overlay and preloads a Mobvista native ad. Every
 * callback goes through say(), which prints it and counts it in callbacks. Each await polls that
 * count, or an adapter's status, while running the main looper, so a step starts only once the one
 * before has answered or ten seconds have passed.
 */
package com.brineria.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.PlayStoreBillingService;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.payment.IabConsts;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MvNativeHandler;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.interstitial.GDTYSInterstitial;
import com.valretix.platform.nativead.MobvistaNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: a game that sells two products through the Google Play channel and shows an ad of
 * each adapter. It plays the device too: it binds the store's billing stand-in and taps the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Synchronized because callbacks may be added from worker threads; its size is what several
     * await conditions count.
     */
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void play() {
        // Sends the captured android.util.Log output, GLog and LogUtil lines included, to standard
        // output next to the >>> lines.
        ShadowLog.stream = System.out;
        // setup() takes the Activity through create, start and resume, so fragments can be
        // attached to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device: the Play store with the game's two products.
        PlayStoreBillingService store = new PlayStoreBillingService(activity);
        // Amounts are in millionths of the currency: 990000 is 0.99 USD, the same scale
        // PaymentChannelTest checks in its price table.
        store.addSku("com.brineria.demo.gems100", 990000, "USD");
        store.addSku("com.brineria.demo.noads", 2990000, "USD");
        // Makes bindService for the billing intent, limited to the vending package, connect to
        // this store object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabConsts.VENDING_BINDING_SERVICE).setPackage(IabConsts.VENDING_PACKAGENAME),
                new ComponentName(IabConsts.VENDING_PACKAGENAME, "InAppBillingService"), store);

        // The game: payments.
        ChannelSDK_googleplay channel = new ChannelSDK_googleplay();
        // true turns on sandbox mode in the manager handed to the channel.
        channel.Initalize(new ChannelStoreManager(activity, true));
        PaymentController payment = (PaymentController) channel.getPaymentController();
        payment.Initalize(new IPaymentCallback() {
            @Override
            public void OnPriceGetCallback(String priceTable) {
                say("OnPriceGetCallback " + priceTable);
            }

            @Override
            public void OnProcessPurchaseCallback(String param) {
                say("OnProcessPurchaseCallback " + param);
            }

            @Override
            public void OnPurchaseFailedCallback(String param) {
                say("OnPurchaseFailedCallback " + param);
            }

            @Override
            public void OnRestoreCallback(String status) {
                say("OnRestoreCallback " + status);
            }

            @Override
            public void OnRequestPurchaseCallback(String param) {
                say("OnRequestPurchaseCallback " + param);
            }
        });
        // Later calls need the payment fragment attached, so this waits until a fragment with this
        // tag exists.
        await(() -> activity.getFragmentManager().findFragmentByTag("GooglePaymentIAPFragment") != null);
        channel.SetEnvironment();
        await(payment::isIAPAvailable);
        payment.GetPriceTable();
        // The price table is the first callback, so a size of one means it has arrived.
        await(() -> callbacks.size() == 1);
        payment.RestorePurchase();
        // The wait ends at the third line, the first one after the price and restore lines.
        payment.PurchaseItem("gems_100", "player", "", true);
        await(() -> callbacks.size() == 3);
        // Not awaited; anything this purchase reports arrives during the ad steps' waits.
        payment.PurchaseItem("gold_bar", "player", "", true);

        // The game: ads, served from local images.
        String icon = new File("src/main/assets/star1.png").toURI().toString();
        String image = new File("src/main/assets/adLogo.png").toURI().toString();
        InterstitialAdEventListener listener = new InterstitialAdEventListener() {
            @Override
            public void onAdFailed(String id, int code, String message) {
                say("onAdFailed " + id + " " + code + " " + message);
            }

            @Override
            public void onAdShow(String id, String platformName) {
                say("onAdShow " + id + " " + platformName);
            }

            @Override
            public void onAdClose(String id) {
                say("onAdClose " + id);
            }

            @Override
            public void onAdClick(String id) {
                say("onAdClick " + id);
            }

            @Override
            public void onCacheReady(String id) {
                say("onCacheReady " + id);
            }
        };
        // Set before preload, so the GDT native SDK has this ad to hand back.
        NativeAD.setAds(new NativeADDataRef(icon, image, "Brineria Racing", "Race the tides", 8, true));
        GDTYSInterstitial gdt = new GDTYSInterstitial();
        gdt.preload(activity, "gdt-app", "gdt-place", "", "interstitial_1", listener);
        await(() -> gdt.getStatusCode("interstitial_1") == 2);
        say("GDT status " + gdt.getStatusCode("interstitial_1"));
        gdt.show(activity, "", "interstitial_1");
        await(() -> gdt.getStatusCode("interstitial_1") == 3);
        say("GDT status " + gdt.getStatusCode("interstitial_1"));
        // The interstitial is a window added through the WindowManager; the shadow lists those
        // views in order, so the last one is the overlay just shown.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ViewGroup overlay = (ViewGroup) windows.get(windows.size() - 1);
        ((View) overlay.findViewById(2).getParent()).performClick();
        overlay.findViewById(4).performClick();

        MvNativeHandler.setCampaigns(Collections.singletonList(
                new Campaign("Brineria Farm", "Grow by the sea", icon, image)));
        MobvistaNative mobvista = new MobvistaNative();
        mobvista.preload(activity, "mv-key", "mv-unit", "mv-secret", "native_1", listener);
        await(() -> mobvista.getStatusCode("native_1") == 2);
        say("Mobvista status " + mobvista.getStatusCode("native_1"));
        // The native ad is read back from the shared cache under the block id used in preload.
        NativeAdBean bean = NativeCacheManager.getInstance().getNativeBean("native_1");
        say("cached native ad: " + bean.title + " / " + bean.desc + " / " + bean.iconUrl + " / " + bean.imageUrl);
    }

    /**
     * Prints with a >>> prefix and also counts the line, so the waits can see it.
     */
    private void say(String line) {
        callbacks.add(line);
        System.out.println(">>> " + line);
    }

    /** Runs the main looper until done, while Checkout's and the downloader's threads work. */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what was posted to the main looper, such as fragment commits and the
            // downloader's listener calls, which would not run while this thread loops.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // Sleeping 10 ms between rounds keeps the loop from spinning while worker threads
                // do their part.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, the same as the timeout.
                return;
            }
        }
    }
}
