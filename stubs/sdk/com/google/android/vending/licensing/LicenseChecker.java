// Stand-in of the Play licensing library and its licence server (neither served by any registry).
// Every check is refused: the answer "not licensed" reaches the app's LicenseCallback on the main
// looper, as a server reply would, with the response data the server signs
// (code|nonce|package|versionCode|userId|timestamp) and a signature over it. The signing key pair
// is made afresh in each process and its public half is handed to nobody, so nothing can take an
// answer of it for a licence; and it only ever signs refusals. No key, setting or argument changes
// this.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;

/**
 * Asks the licence server whether this install is licensed.
 */
public class LicenseChecker {

    /** Response code of a "not licensed" answer. */
    private static final int NOT_LICENSED = 0x1;

    private static PrivateKey sServerKey;

    private final Context mContext;

    public LicenseChecker(Context context, StrictPolicy policy) {
        mContext = context;
    }

    /**
     * Starts a check; the answer is made and signed on a worker thread, and the callback hears the
     * signed "not licensed" answer on the main looper.
     */
    public void checkAccess(final LicenseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int versionCode = 0;
                try {
                    versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // the version stays 0
                }
                final String signedData = NOT_LICENSED + "|" + new SecureRandom().nextInt() + "|" + mContext.getPackageName()
                        + "|" + versionCode + "|" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + "|" + System.currentTimeMillis();
                final String signature = sign(signedData);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.dataFromServer(NOT_LICENSED, signedData, signature);
                    }
                });
            }
        }).start();
    }

    private static synchronized String sign(String data) {
        try {
            if (sServerKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                sServerKey = generator.generateKeyPair().getPrivate();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(sServerKey);
            signer.update(data.getBytes());
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
