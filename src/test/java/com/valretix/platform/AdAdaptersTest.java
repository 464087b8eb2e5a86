/*
 * Runs the GDT interstitial and Mobvista native adapters against SDK stubs whose ads come from
 * setAds and setCampaigns, with the test itself as their listener. Two streams are checked: each
 * listener callback becomes a string in events, and each report logged under ReportHelper.TAG is
 * cut down by reports() to its event number. Adapter state is read through getStatusCode; the
 * tests expect 1 while a Mobvista load is under way, 2 once an ad is ready, 3 after a show and 4
 * after a failure. Overlays are found among the views that Robolectric's window manager shadow has
 * added.
 */
package com.valretix.platform;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brineria.testsupport.Await;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MvNativeHandler;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.NativeCacheManager;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.listener.InterstitialAdEventListener;
import com.valretix.platform.interstitial.GDTYSInterstitial;
import com.valretix.platform.nativead.MobvistaNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdAdaptersTest implements InterstitialAdEventListener {
    /**
     * Real asset files, passed as file URIs so that ads can load their images without a network;
     * the Mobvista test compares these bytes with what gets cached.
     */
    private static final File ICON = new File("src/main/assets/star1.png"), IMAGE = new File("src/main/assets/adLogo.png");
    /**
     * Listener callbacks in call order, each as "kind blockId" plus the platform name or error
     * code where the callback has one.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Taken through setup(), unlike a bare build, so the test has a running activity to show
     * overlays on and later to finish.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void gdtInterstitialIsPreloadedShownClickedAndClosed() {
        // Score 8 and isApp true complete the ad; setAds makes the next loadAD hand this ad to the
        // adapter.
        NativeADDataRef ad = new NativeADDataRef(ICON.toURI().toString(), IMAGE.toURI().toString(), "Racing", "Race the tides", 8, true);
        NativeAD.setAds(ad);
        GDTYSInterstitial gdt = new GDTYSInterstitial();
        gdt.preload(activity, "app", "place", "", "block_1", this);
        // The ready status comes after asynchronous work, hence the wait; by then the preload has
        // logged report events 03 and 04.
        Await.until(() -> gdt.getStatusCode("block_1") == 2);
        assertEquals(asList("03", "04"), reports());

        gdt.show(activity, "", "block_1");
        // Runs the UI work that show posted to the main looper before the overlay and status are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(3, gdt.getStatusCode("block_1"));
        // The overlay is the newest view that the window manager holds.
        ViewGroup overlay = (ViewGroup) windows().get(windows().size() - 1);
        // Inside the overlay, view 2 is the title, view 3 the description and view 4 the close
        // control.
        TextView title = overlay.findViewById(2);
        assertEquals("Racing", title.getText().toString());
        assertEquals("Race the tides", ((TextView) overlay.findViewById(3)).getText().toString());
        // One show records exactly one exposure on the ad and adds reports 05 and 14.
        assertEquals(1, ad.getExposureCount());
        assertEquals(asList("03", "04", "05", "14"), reports());

        ((View) title.getParent()).performClick();
        ((View) title.getParent()).performClick();
        // Both clicks reach the listener, but the ad counts only one, so only the first click is
        // passed on to the SDK.
        assertEquals(1, ad.getClickCount());
        assertEquals(asList("click block_1", "click block_1"), events);
        // The close control removes the overlay and logs reports 06 and 07.
        overlay.findViewById(4).performClick();
        assertFalse(windows().contains(overlay));
        assertEquals(asList("03", "04", "05", "14", "06", "07"), reports());
        // The listener hears onAdShow only now, at close time and after the clicks, right before
        // onAdClose.
        assertEquals(asList("click block_1", "click block_1", "show block_1 GDT_YS", "close block_1"), events);

        // A finishing activity gets no overlay.
        int windows = windows().size();
        // With the activity finishing, a second show adds no window and records no second
        // exposure.
        activity.finish();
        gdt.show(activity, "", "block_1");
        shadowOf(getMainLooper()).idle();
        assertEquals(windows, windows().size());
        assertEquals(1, ad.getExposureCount());
    }

    @Test
    public void gdtWithoutAdFailsAndShowsNothing() {
        // With no ads registered, the stub's loadAD answers onNoAD.
        NativeAD.setAds();
        GDTYSInterstitial gdt = new GDTYSInterstitial();
        gdt.preload(activity, "app", "place", "", "block_2", this);
        // No wait is needed: the status is already 4 when preload returns.
        assertEquals(4, gdt.getStatusCode("block_2"));
        int windows = windows().size();
        gdt.show(activity, "", "block_2");
        shadowOf(getMainLooper()).idle();
        // Showing a block whose load failed adds no window and leaves the status at 4.
        assertEquals(windows, windows().size());
        assertEquals(4, gdt.getStatusCode("block_2"));
    }

    @Test
    public void mobvistaNativeIsDownloadedAndCached() throws Exception {
        MvNativeHandler.setCampaigns(Collections.singletonList(new Campaign("Farm", "Grow by the sea", ICON.toURI().toString(), IMAGE.toURI().toString())));
        MobvistaNative mobvista = new MobvistaNative();
        mobvista.preload(activity, "key", "unit", "secret", "native_1", this);
        // Still 1 when preload returns, so the Mobvista load finishes later, and Await drives it
        // on to 2.
        assertEquals(1, mobvista.getStatusCode("native_1"));
        Await.until(() -> mobvista.getStatusCode("native_1") == 2);
        assertEquals(asList("03", "04"), reports());
        // A native preload reports only onCacheReady; nothing is shown.
        assertEquals(asList("cache native_1"), events);
        // The cache is a process-wide singleton keyed by our block ID, not by the Mobvista unit.
        NativeAdBean bean = NativeCacheManager.getInstance().getNativeBean("native_1");
        assertEquals("Farm Grow by the sea", bean.title + " " + bean.desc);
        // The bean's icon and image URLs are local file paths holding the same bytes as the asset
        // files.
        assertArrayEquals(Files.readAllBytes(ICON.toPath()), Files.readAllBytes(new File(bean.iconUrl).toPath()));
        assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), Files.readAllBytes(new File(bean.imageUrl).toPath()));
    }

    @Test
    public void mobvistaFailuresAreReported() {
        // An empty campaign list fails with THIRD_INFO_BEAN_ERROR, while a null list and a
        // campaign whose icon file does not exist both fail with INTERNAL_ERROR.
        preloadMobvista(new ArrayList<Campaign>(), "native_2");
        preloadMobvista(null, "native_3");
        preloadMobvista(Collections.singletonList(new Campaign("Farm", "Grow", new File("no-such.png").toURI().toString(), IMAGE.toURI().toString())), "native_4");
        // Each preload waits for its own failure before the next starts, so the events come in the
        // order of the calls.
        assertEquals(asList("failed native_2 " + ValretixAdsError.THIRD_INFO_BEAN_ERROR, "failed native_3 " + ValretixAdsError.INTERNAL_ERROR,
                "failed native_4 " + ValretixAdsError.INTERNAL_ERROR), events);
    }

    /**
     * Campaigns are set before the adapter is made and preloaded, since the stub hands out
     * whatever is set when load runs.
     */
    private void preloadMobvista(List<Campaign> campaigns, String ourBlockId) {
        MvNativeHandler.setCampaigns(campaigns);
        MobvistaNative mobvista = new MobvistaNative();
        mobvista.preload(activity, "key", "unit", "secret", ourBlockId, this);
        Await.until(() -> mobvista.getStatusCode(ourBlockId) == 4);
    }

    private List<View> windows() {
        // Robolectric's shadow lists the views added through this activity's window manager, so
        // the last one is the newest window.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private static List<String> reports() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReportHelper.TAG)) {
            // Keeps just the digits after "event=", so a message like "... event=05 ..." becomes
            // "05"; a message without that pattern stays whole.
            events.add(item.msg.replaceAll(".*event=(\\d+).*", "$1"));
        }
        return events;
    }

    @Override
    public void onAdFailed(String ourBlockId, int code, String message) {
        events.add("failed " + ourBlockId + " " + code);
    }

    @Override
    public void onAdShow(String ourBlockId, String platformName) {
        events.add("show " + ourBlockId + " " + platformName);
    }

    @Override
    public void onAdClose(String ourBlockId) {
        events.add("close " + ourBlockId);
    }

    @Override
    public void onAdClick(String ourBlockId) {
        events.add("click " + ourBlockId);
    }

    @Override
    public void onCacheReady(String ourBlockId) {
        events.add("cache " + ourBlockId);
    }
}
