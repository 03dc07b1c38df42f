/*
 * Encrypts and decrypts with RSA/ECB/PKCS1Padding using the key pair kept in the Android keystore
 * under the shared alias. The constructor asks RsaKeystoreManager to create that pair if it is
 * absent. Each encrypt or decrypt call looks the entry up again and throws if it is still missing,
 * then builds its Cipher once and reuses it. Encryption uses the public key from the entry's
 * certificate, and decryption uses the private key.
 */
package com.transsion.crypto.crypter;

import android.annotation.SuppressLint;
import android.content.Context;

import com.transsion.crypto.base.BaseCryper;
import com.transsion.crypto.base.CryperConstants;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RsaEcsPKCS1KeystoreCrypter extends BaseCryper {
    private Cipher mEncrypter, mDecrypter;

    /**
     * get the RsaEcsPKCS1KeystoreCrypter by Rsa keystore
     *
     * @param context
     */
    public RsaEcsPKCS1KeystoreCrypter(Context context) {
        // This call is synchronous, but its boolean result is ignored, so a failed generation only
        // shows up later as the "key not created" exception from ensureEncrypter or
        // ensureDecrypter.
        RsaKeystoreManager.getInstance().createRsaKeyPair(context);
    }

    @SuppressLint("TrulyRandom")
    private void ensureEncrypter() throws Exception {
        // The keystore is queried on every call, even when a Cipher is already cached, so a
        // missing entry always ends in this exception.
        if (getPubKey() == null) {
            throw new Exception("key not created, please try later");
        }

        // doFinal returns the Cipher to its initialized state, which is why one instance can serve
        // repeated encrypt calls.
        if (mEncrypter == null) {
            Cipher encrypter = Cipher.getInstance(CryperConstants.RSA_ECS_PKCS1Padding);
            encrypter.init(Cipher.ENCRYPT_MODE, getPubKey());
            this.mEncrypter = encrypter;
        }
    }

    private void ensureDecrypter() throws Exception {
        if (getPriKey() == null) {
            throw new Exception("key not created, please try later");
        }

        if (mDecrypter == null) {
            Cipher decrypter = Cipher.getInstance(CryperConstants.RSA_ECS_PKCS1Padding);
            decrypter.init(Cipher.DECRYPT_MODE, getPriKey());
            this.mDecrypter = decrypter;
        }
    }

    /**
     * encrypt data
     *
     * @param data
     * @return
     */
    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        ensureEncrypter();
        // PKCS#1 v1.5 padding limits input to the key size in bytes minus 11; for a 2048-bit key,
        // that is 245 bytes.
        return this.mEncrypter.doFinal(data);
    }

    /**
     * encrypt data
     *
     * @param data
     * @return
     */
    @Override
    public byte[] encrypt(String data) throws Exception {
        return encrypt(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * decrypt data
     *
     * @param data
     * @return
     */
    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        ensureDecrypter();
        return this.mDecrypter.doFinal(data);
    }

    /**
     * decrypt data
     *
     * @param data
     * @return
     */
    @Override
    public byte[] decrypt(String data) throws Exception {
        return decrypt(base64Decode(data));
    }

    /**
     * Returns null on any keystore error, on an unknown alias, or on an entry that is not a
     * private-key entry, so callers treat all three cases as "no key yet".
     */
    private static KeyStore.PrivateKeyEntry getKeyEntry() {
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
        return (KeyStore.PrivateKeyEntry) entry;
    }

    private static PrivateKey getPriKey() {
        KeyStore.PrivateKeyEntry privateKeyEntry = getKeyEntry();
        if (privateKeyEntry == null) {
            return null;
        }
        return privateKeyEntry.getPrivateKey();
    }

    private static PublicKey getPubKey() {
        KeyStore.PrivateKeyEntry privateKeyEntry = getKeyEntry();
        if (privateKeyEntry == null) {
            return null;
        }
        // The keystore holds the public half inside the certificate made with the pair, so it is
        // read from there.
        return privateKeyEntry.getCertificate().getPublicKey();
    }
}
