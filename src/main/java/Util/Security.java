/*
 * Verifies that a purchase's JSON was signed with the matching RSA private key by checking it
 * against a Base64 X.509 public key with SHA1withRSA. An empty argument, an unreadable key or
 * signature, or a mismatch gives false and a warning under one log tag.
 */
package Util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the app's Google Play key.
 */
public class Security {
    private static final String TAG = "BillingSecurity";

    /**
     * The key is a Base64 X.509 RSA public key and the signature a Base64 SHA1withRSA signature of
     * signedData, the purchase's original JSON. Returns false when an argument is empty, or the
     * key or signature cannot be read or does not verify.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            final PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset, which is UTF-8 on Android. The bytes
            // checked are those of signedData in that charset, so the signer must hash the same
            // encoding.
            verifier.update(signedData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
            Log.w(TAG, "Purchase verification failed: signature does not match.");
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Purchase verification failed: " + e);
        }
        return false;
    }
}
