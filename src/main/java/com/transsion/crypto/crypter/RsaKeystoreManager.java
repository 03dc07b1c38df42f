/*
 * Creates the RSA key pair in the Android keystore under a fixed alias, and does so only when that
 * alias has no private-key entry yet. getInstance lazily builds a single manager. createRsaKeyPair
 * first checks for an existing entry, then generates with KeyPairGeneratorSpec before API 23 or
 * with KeyGenParameterSpec from API 23 on. The keystore then holds the pair, and the keystore
 * crypter reads it back by the same alias.
 */
package com.transsion.crypto.crypter;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.transsion.crypto.base.CryperConstants;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class RsaKeystoreManager {
    /**
     * Created on first use by getInstance and only touched under that method's class lock.
     */
    private static RsaKeystoreManager INSTANCE = null;

    private RsaKeystoreManager() {

    }

    public synchronized static RsaKeystoreManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsaKeystoreManager();
        }
        return INSTANCE;
    }

    /**
     * Returns true if the key already exists or was just generated, and false if generation
     * failed. An existing key is never replaced: synchronized, so that init's background thread
     * and another caller never both make a pair.
     */
    public synchronized boolean createRsaKeyPair(Context context) {
        // An existing entry is kept unchanged, so repeated calls from init and from each crypter
        // constructor cost only one keystore lookup.
        if (isKeysGenerated()) {
            return true;
        }
        long ts = System.currentTimeMillis();
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The certificate is valid from now until the same moment 100 years later.
        end.add(Calendar.YEAR, 100);
        try {
            // Because this generator comes from the AndroidKeyStore provider, generateKeyPair
            // stores the pair under the alias in the keystore.
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(CryperConstants.TYPE_RSA, CryperConstants.KEYSTORE_PROVIDER);

            // Before API 23 only KeyPairGeneratorSpec is available; it takes a Context and sets no
            // purposes or paddings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(CryperConstants.KEYSTORE_ALIAS)
                        .setSubject(new X500Principal(CryperConstants.X500_NAME + CryperConstants.KEYSTORE_ALIAS))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                kpGenerator.initialize(spec);
            } else {
                // Here the key is limited to encrypt and decrypt with PKCS#1 padding, which
                // matches the RSA/ECB/PKCS1Padding transformation the crypter asks for; the
                // keystore refuses a cipher that uses another padding.
                KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(CryperConstants.KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT);
                specBuilder.setCertificateSubject(new X500Principal(CryperConstants.X500_NAME + CryperConstants.KEYSTORE_ALIAS))
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateSerialNumber(BigInteger.valueOf(1337))
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime());
                kpGenerator.initialize(specBuilder.build());
            }

            // The returned pair is dropped because the keystore keeps it, and readers fetch it
            // through getEntry on the alias.
            kpGenerator.generateKeyPair();
            Log.d(CryperConstants.TAG, "generate key time is:" + (System.currentTimeMillis() - ts));
            return true;
        } catch (Exception e) {
            // Failures are logged and reported as false, not thrown, so callers must check the
            // result or later find no entry.
            Log.d(CryperConstants.TAG, "generate key Exception:" + e);
            e.printStackTrace();
            return false;
        }
    }

    private boolean isKeysGenerated() {
        return getKeyEntry() != null;
    }

    /**
     * Uses the same lookup as the keystore crypter: load(null) opens the AndroidKeyStore, and any
     * error or any entry that is not a private-key entry gives null. isKeysGenerated reads that
     * null as "not generated", so a new generation is attempted.
     */
    private KeyStore.PrivateKeyEntry getKeyEntry() {
        KeyStore ks;
        KeyStore.Entry entry;
        try {
            ks = KeyStore.getInstance(CryperConstants.KEYSTORE_PROVIDER);
            ks.load(null);
            entry = ks.getEntry(CryperConstants.KEYSTORE_ALIAS, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (entry == null) {
            return null;
        }
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            return null;
        }
        return ((KeyStore.PrivateKeyEntry) entry);
    }
}
