/*
 * Stores strings in the private "tcrypto" shared preferences, encrypting each value with a fresh
 * AES key and then encrypting that AES key material with a keystore RSA key. Reading reverses
 * these steps. Both methods first make sure the RSA key pair exists. The stored value is the
 * base64 AES ciphertext, an underscore, and the base64 RSA-wrapped pass. Reads return an empty
 * string instead of throwing.
 */
package com.transsion.crypto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.crypto.base.CryperConstants;
import com.transsion.crypto.crypter.AesCbcPKCS5Crypter;
import com.transsion.crypto.crypter.AesCbcPKCS5RandomCrypter;
import com.transsion.crypto.crypter.RsaEcsPKCS1KeystoreCrypter;
import com.transsion.crypto.crypter.RsaKeystoreManager;

public class SafeStringUtils {
    /**
     * Throws when the keystore key pair cannot be created. Otherwise it overwrites any earlier
     * value under the same key, and apply writes it asynchronously.
     */
    public static void saveSafeString(Context context, String key, String data) throws Exception {
        long startTime = System.currentTimeMillis();
        if (!RsaKeystoreManager.getInstance().createRsaKeyPair(context)) {
            throw new Exception("key not created");
        }
        SharedPreferences sp = context.getSharedPreferences("tcrypto", Context.MODE_PRIVATE);

        AesCbcPKCS5RandomCrypter aesCrypter = new AesCbcPKCS5RandomCrypter();
        RsaEcsPKCS1KeystoreCrypter rsaCrypter = new RsaEcsPKCS1KeystoreCrypter(context);

        String encryptedData = aesCrypter.base64Encode(aesCrypter.encrypt(data));
        // The random crypter generates its own pass, which is wrapped with the keystore RSA key so
        // the stored record carries everything needed to decrypt the value.
        String encryptedPass = rsaCrypter.base64Encode(rsaCrypter.encrypt(aesCrypter.getPass()));

        // getSafeString splits on this underscore and expects the data first and the wrapped pass
        // second.
        sp.edit().putString(key, encryptedData + "_" + encryptedPass).apply();
        Log.d(CryperConstants.TAG, "saveSafeString success, consume time: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns "" when the key pair is unavailable, when nothing is stored, or when any step of
     * decryption fails.
     */
    public static String getSafeString(Context context, String key) {
        long startTime = System.currentTimeMillis();
        if (!RsaKeystoreManager.getInstance().createRsaKeyPair(context)) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences("tcrypto", Context.MODE_PRIVATE);

        RsaEcsPKCS1KeystoreCrypter rsaCrypter = new RsaEcsPKCS1KeystoreCrypter(context);
        try {
            String encryptedData = sp.getString(key, "");
            if (TextUtils.isEmpty(encryptedData)) {
                Log.d(CryperConstants.TAG, "getSafeString isEmpty");

                return "";
            }
            String[] parts = encryptedData.split("_");
            if (parts.length != 2) {
                Log.d(CryperConstants.TAG, "data length not correct");

            }
            // The pass must be unwrapped first, because both the AES key and the IV come from it.
            byte[] passBytes = rsaCrypter.decrypt(rsaCrypter.base64Decode(parts[1]));
            if (passBytes.length != 48) {
                Log.d(CryperConstants.TAG, "data length not correct");
            }
            // The decrypted pass holds the 32-byte AES key followed by the 16-byte IV
            byte[] password = new byte[32];
            byte[] iv = new byte[16];
            System.arraycopy(passBytes, 0, password, 0, 32);
            System.arraycopy(passBytes, 32, iv, 0, 16);

            // The fixed-key crypter is given the recovered key and IV, so decryption uses the same
            // parameters that encryption used.
            AesCbcPKCS5Crypter aesCrypter = new AesCbcPKCS5Crypter(password, iv);
            byte[] dataBytes = aesCrypter.decrypt(aesCrypter.base64Decode(parts[0]));

            Log.d(CryperConstants.TAG, "getSafeString success, consume time: " + (System.currentTimeMillis() - startTime));

            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(dataBytes);
        } catch (Exception e) {
            Log.d(CryperConstants.TAG, "getSafeString Exception" + e);
            return "";
        }
    }
}
