/*
 * Stand-in for Checkout's own DefaultPurchaseVerifier, which is package-private and has no static
 * verifyPurchase. The build leaves the library's class out of its classes.jar so that this one
 * takes its place; Checkout still reaches it through Billing.newPurchaseVerifier.
 */
package org.solovyev.android.checkout;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class DefaultPurchaseVerifier implements PurchaseVerifier {

    private final String mPublicKey;

    public DefaultPurchaseVerifier(String publicKey) {
        mPublicKey = publicKey;
    }

    /** Hands on the purchases whose signature matches the data under the public key. */
    @Override
    public void verify(List<Purchase> purchases, RequestListener<List<Purchase>> listener) {
        List<Purchase> verified = new ArrayList<>(purchases.size());
        for (Purchase purchase : purchases) {
            if (verifyPurchase(mPublicKey, purchase.data, purchase.signature)) {
                verified.add(purchase);
            } else {
                Billing.error("Cannot verify purchase: " + purchase + ". Wrong signature");
            }
        }
        listener.onSuccess(verified);
    }

    /** SHA1withRSA check of the data against the Base64 X.509 key; false on any error. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(base64PublicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(java.util.Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
