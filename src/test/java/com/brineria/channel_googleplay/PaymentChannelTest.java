/*
 * Tests the Google Play payment channel against an in-process PlayStoreBillingService bound to the
 * Play billing intent, recording each IPaymentCallback as a prefixed line in calls. start() runs
 * before each test: it points purchase reports at a closed local port, registers two store SKUs,
 * loads the store's signing key and waits for the payment fragment. Tests call connect() before
 * pricing or buying. buy() completes a purchase by handing the fragment the store's result Intent.
 * Purchase reports are checked against a local HttpServer whose reply status a test can change
 * between calls.
 */
package com.brineria.channel_googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.android.vending.PlayStoreBillingService;
import com.brineria.channel_googleplay.payment.IabConsts;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.channel_googleplay.payment.PaymentIAPFragment;
import com.brineria.channel_googleplay.payment.PaymentNetwork;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.BasePaymentNetwork;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.testsupport.Await;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.solovyev.android.checkout.Purchase;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The class is its own IPaymentCallback, so every result lands in calls with a prefix that the
 * assertions match.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentChannelTest implements IPaymentCallback {
    /**
     * Store SKUs; the tests expect the game's gems_100 and no_ads to map to them.
     */
    private static final String GEMS = "com.brineria.test.gems", NO_ADS = "com.brineria.test.NoAds";
    /**
     * Synchronized because lines can be added from worker threads while the test thread reads.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private PlayStoreBillingService store;
    private ChannelSDK_googleplay channel;
    private PaymentController payment;
    private PrivateKey storeKey;
    private HttpServer server;
    private int serverStatus = 200;

    /**
     * The server property is process-wide and the retry test changes it, so it is reset here
     * before every test.
     */
    @Before
    public void start() throws Exception {
        // Purchase reports, retries too, go to this machine: a closed port, unless a test starts its server.
        System.setProperty(BasePaymentNetwork.SERVER_PROPERTY, "http://127.0.0.1:1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new PlayStoreBillingService(activity);
        // Amounts in millionths: 990000 USD and 2500000 EUR are expected back as 0.99 and 2.50.
        store.addSku(GEMS, 990000, "USD");
        store.addSku(NO_ADS, 2500000, "EUR");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabConsts.VENDING_BINDING_SERVICE).setPackage(IabConsts.VENDING_PACKAGENAME),
                new ComponentName(IabConsts.VENDING_PACKAGENAME, "Billing"), store);
        // The private half of the test gpc.bin's key: the store signs with it once a test makes it paid.
        storeKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(
                new String(getClass().getResourceAsStream("/store_private_key.txt").readAllBytes(), StandardCharsets.US_ASCII).trim())));
        channel = new ChannelSDK_googleplay();
        channel.Initalize(new ChannelStoreManager(activity, false));
        payment = (PaymentController) channel.getPaymentController();
        payment.Initalize(this);
        // Later calls and fragment() lookups need the payment fragment, so setup waits until
        // Initalize has attached it.
        Await.until(() -> fragment() != null);
    }

    @After
    public void stop() {
        // Only the retry test creates a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * calls.get(1) is read without waiting, so the second table must come at once and unchanged,
     * although the store's price has moved.
     */
    @Test
    public void priceTableComesFromTheStoreAndIsCached() {
        connect();
        payment.GetPriceTable();
        Await.until(() -> calls.size() == 1);
        // "price " is 6 characters, so the rest is the JSON table keyed by the game's product IDs.
        JsonObject table = JsonParser.parseString(calls.get(0).substring("price ".length())).getAsJsonObject();
        assertEquals(JsonParser.parseString("{ProductID:gems_100,Price:'0.99',LocalizedPrice:'0.99',CurrencyType:USD}"), table.get("gems_100"));
        assertEquals(JsonParser.parseString("{ProductID:no_ads,Price:'2.50',LocalizedPrice:'2.50',CurrencyType:EUR}"), table.get("no_ads"));
        store.addSku(GEMS, 1990000, "USD");
        payment.GetPriceTable();
        assertEquals(calls.get(0), calls.get(1));
    }

    @Test
    public void purchaseFailsForUnknownProductUnpaidStoreAndWrongSignature() throws Exception {
        connect();
        payment.PurchaseItem("gold_bar", "player", "", true);
        // Read without waiting, so an unknown product must fail synchronously.
        assertEquals("failed gold_bar,4000", calls.get(0));
        // No signing key has been set yet, and this purchase is expected to fail later with status
        // 4000.
        payment.PurchaseItem("gems_100", "player", "", true);
        Await.until(() -> calls.size() == 2);
        assertEquals("failed gems_100,4000", calls.get(1));
        // A fresh key the channel does not hold, so the store's signature is expected to fail
        // verification.
        store.setSigningKey(newKey());
        buy("gems_100", true);
        Await.until(() -> calls.size() == 3);
        assertEquals("failed gems_100,4000", calls.get(2));
    }

    @Test
    public void paidPurchaseIsReportedAndConsumed() throws Exception {
        store.setSigningKey(storeKey);
        connect();
        buy("gems_100", true);
        // Consumption happens after the callbacks, so the wait also holds until the store no
        // longer owns GEMS.
        Await.until(() -> calls.size() == 2 && !store.isOwned(GEMS));
        // The request line comes before the process line, and orders are expected as GPA.1, then
        // GPA.2.
        assertEquals("request GPA.1,gems_100,0.99,googleplay", calls.get(0));
        assertEquals("process gems_100,9000,GPA.1,", calls.get(1));
        buy("no_ads", false);
        Await.until(() -> calls.size() == 4);
        assertEquals("process no_ads,9000,GPA.2,", calls.get(3));
        assertTrue(store.isOwned(NO_ADS));
        // Below API 24 the store's purchase screen is started through the activity.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        payment.PurchaseItem("gems_100", "player", "", true);
        // No buy() here: the wait is for the Activity to get an IntentSender start, whose request
        // code must match the 0xCAFE that buy() uses.
        Await.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(0xCAFE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void restoreAnswersFromTheStoreOnceTheInventoryHasLoaded() {
        store.setSigningKey(storeKey);
        // Makes NO_ADS owned before the channel connects, so the later restore can report no_ads
        // as true.
        store.getBuyIntent(3, activity.getPackageName(), NO_ADS, "inapp", "");
        channel.SetEnvironment();
        payment.RestorePurchase();
        // Before the inventory has loaded, restore answers at once with an empty map.
        assertEquals("restore {}", calls.get(0));
        Await.until(payment::isIAPAvailable);
        payment.RestorePurchase();
        // "restore " is 8 characters; each product maps to the string "true" or "false".
        assertEquals(JsonParser.parseString("{gems_100:'false',no_ads:'true'}"), JsonParser.parseString(calls.get(1).substring(8)));
    }

    @Test
    public void purchaseReportIsPostedAndRetried() throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Matches by path prefix; serverUrl keeps the report url's path and swaps only scheme,
        // host and port, so reports reach this handler.
        server.createContext("/payment/notify/googleplay/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // The same JSON body goes with every status, so OnFail also sees result=ok:
            // BasePaymentNetwork parses the error stream too.
            exchange.sendResponseHeaders(serverStatus, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty(BasePaymentNetwork.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        GProductPrice price = new GProductPrice();
        price.ProductID = "gems_100";
        price.Price = "0.99";
        price.CurrencyType = "USD";

        new PaymentNetwork(payment).SendRespToServer(price, purchase(storeKey), recorder());
        Await.until(() -> calls.size() == 1);
        assertEquals("OnSuccess ok", calls.get(0));
        JsonObject sent = JsonParser.parseString(requests.get(0)).getAsJsonObject();
        // imei depends on the device, so it is only checked for being non-empty, then removed
        // before the rest is compared.
        assertFalse(sent.remove("imei").getAsString().isEmpty());
        // trade_no is the purchase's orderId GPA.7; bundle_id and package are both the Activity's
        // package name.
        assertEquals(JsonParser.parseString("{channel:googleplay,paymethod:googleplay,bundle_id:'" + activity.getPackageName()
                + "',package:'" + activity.getPackageName() + "',purchaseid:gems_100,trade_no:'GPA.7',local_price:'0.99',currency_id:USD}"), sent);

        serverStatus = 500;
        new PaymentNetwork(payment).SendRespToServer(price, purchase(storeKey), recorder());
        Await.until(() -> calls.size() == 2);
        assertEquals("OnFail ok", calls.get(1));
        // Five bodies in all: one from the first report and four attempts of the report that got
        // 500 before OnFail.
        assertEquals(5, requests.size());

        // Signed with an unknown key, so no request and no callback are expected; the sleep gives
        // a stray request time to show up.
        new PaymentNetwork(payment).SendRespToServer(price, purchase(newKey()), recorder());
        Thread.sleep(300);
        assertEquals(5, requests.size());
        assertEquals(2, calls.size());
    }

    /**
     * Starts the store connection and waits until the controller reports in-app billing available.
     */
    private void connect() {
        channel.SetEnvironment();
        Await.until(payment::isIAPAvailable);
    }

    private PaymentIAPFragment fragment() {
        return (PaymentIAPFragment) activity.getFragmentManager().findFragmentByTag(PaymentIAPFragment.FragmentTag);
    }

    /** Buys as the game does, then hands the fragment what the store's purchase screen returns. */
    private void buy(String productID, boolean consumable) {
        // Compared by reference, so the wait ends once the store holds a new Intent object for
        // this purchase.
        Intent before = store.getLastPurchaseResult();
        payment.PurchaseItem(productID, "player", "", consumable);
        Await.until(() -> store.getLastPurchaseResult() != before);
        // Calls the fragment the way Android would after the purchase screen, with request code
        // 0xCAFE and RESULT_OK.
        fragment().onActivityResult(0xCAFE, Activity.RESULT_OK, store.getLastPurchaseResult());
    }

    /**
     * Records the reply's result field, which is null after an I/O error, since then only an error
     * field is set.
     */
    private INetworkEventCallback recorder() {
        return new INetworkEventCallback() {
            @Override
            public void OnSuccess(Map<String, String> response) {
                calls.add("OnSuccess " + response.get("result"));
            }

            @Override
            public void OnFail(Map<String, String> response) {
                calls.add("OnFail " + response.get("result"));
            }
        };
    }

    /**
     * A fresh 1024-bit RSA key whose signatures the channel is expected to reject.
     */
    private static PrivateKey newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair().getPrivate();
    }

    /**
     * Signs the JSON the way the store would, SHA1withRSA over its UTF-8 bytes with a Base64
     * signature; Checkout's fromJson is not public, so it is called through reflection.
     */
    private static Purchase purchase(PrivateKey signer) throws Exception {
        String data = "{\"orderId\":\"GPA.7\",\"productId\":\"" + GEMS + "\",\"purchaseToken\":\"t7\",\"purchaseState\":0,\"purchaseTime\":7}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        Method fromJson = Purchase.class.getDeclaredMethod("fromJson", String.class, String.class);
        fromJson.setAccessible(true);
        return (Purchase) fromJson.invoke(null, data, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /**
     * These callbacks only record; the prefixes price, process, failed, restore and request are
     * what the assertions match.
     */
    @Override
    public void OnPriceGetCallback(String priceTable) {
        calls.add("price " + priceTable);
    }

    @Override
    public void OnProcessPurchaseCallback(String param) {
        calls.add("process " + param);
    }

    @Override
    public void OnPurchaseFailedCallback(String param) {
        calls.add("failed " + param);
    }

    @Override
    public void OnRestoreCallback(String status) {
        calls.add("restore " + status);
    }

    @Override
    public void OnRequestPurchaseCallback(String param) {
        calls.add("request " + param);
    }
}
