/*
 * Stand-in for the Play store's in-app billing service (com.android.vending), which a device
 * provides and this machine has not: bound for the vending intent, it answers Checkout over
 * Checkout's own IInAppBillingService AIDL. It sells the SKUs registered with addSku, and is
 * unpaid: nothing is owned and a purchase is USER_CANCELED, until a test's own call to
 * setSigningKey lets purchases go through, signed with that key as the store signs them.
 */
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private static final String IN_APP = "inapp", SUBSCRIPTION = "subs";

    private final Context mContext;
    private final Map<String, String> mSkuDetails = new LinkedHashMap<>();
    /** Owned purchases by SKU: the signed purchase data, its signature and its token. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private PrivateKey mSigningKey;
    private Intent mLastPurchaseResult;
    private int mOrders;

    public PlayStoreBillingService(Context context) {
        mContext = context;
    }

    public synchronized void addSku(String sku, long priceMicros, String currencyCode) {
        try {
            mSkuDetails.put(sku, new JSONObject().put("productId", sku).put("type", IN_APP)
                    .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currencyCode))
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                    .put("title", sku).put("description", sku).toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes the store paid: purchases go through, their data signed with this key (SHA1withRSA). */
    public synchronized void setSigningKey(PrivateKey signingKey) {
        mSigningKey = signingKey;
    }

    public synchronized boolean isOwned(String sku) {
        return mOwned.containsKey(sku);
    }

    /** What the store's purchase screen hands back to the app for the last purchase that went through. */
    public synchronized Intent getLastPurchaseResult() {
        return mLastPurchaseResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && (IN_APP.equals(type) || SUBSCRIPTION.equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String sku : skus == null ? new ArrayList<String>() : skus) {
            // This stub never lists a subscription, although isBillingSupported answers OK for
            // "subs".
            if (IN_APP.equals(type) && mSkuDetails.containsKey(sku)) {
                details.add(mSkuDetails.get(sku));
            }
        }
        Bundle response = response(OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // With no signing key, this stub answers USER_CANCELED at once; the real store shows its
        // purchase screen and lets the user decide.
        if (mSigningKey == null) {
            return response(USER_CANCELED);
        }
        if (!IN_APP.equals(type) || !mSkuDetails.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        try {
            mOrders++;
            String token = packageName + "." + sku + ".token" + mOrders;
            String data = new JSONObject().put("orderId", "GPA." + mOrders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mSigningKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            // Here the purchase is owned as soon as the buy intent is made; in the real store it
            // is owned only after the user completes the purchase screen.
            mOwned.put(sku, new String[]{data, signature, token});
            mLastPurchaseResult = new Intent().putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (Exception e) {
            return response(DEVELOPER_ERROR);
        }
        Bundle response = response(OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"),
                PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
        // Always BILLING_UNAVAILABLE in this stub, where the real store returns an intent to
        // upgrade or downgrade a subscription.
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // The continuation token is ignored: all owned purchases come back in one page, in the
        // order they were bought.
        if (IN_APP.equals(type)) {
            for (Map.Entry<String, String[]> purchase : mOwned.entrySet()) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue()[0]);
                signatures.add(purchase.getValue()[1]);
            }
        }
        Bundle response = response(OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        // This stub returns only purchases that are still owned, while the real store's history
        // also includes purchases that have already been consumed.
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : mOwned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        return response;
    }
}
