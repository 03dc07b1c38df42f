package com.transsion.crypto.crypter;

import android.annotation.SuppressLint;

import com.transsion.crypto.base.BaseCryper;
import com.transsion.crypto.base.CryperConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcPKCS5Crypter extends BaseCryper {
    private final byte[] mIv;
    private final byte[] mPassword;
    private Cipher mEncrypter, mDecrypter;

    /**
     * create a AesCbcPKCS5Crypter with password and iv param
     *
     * @param password aes password,the length is equal 16/24/32 Bytes
     * @param iv       the length is equal 16 Bytes
     */
    public AesCbcPKCS5Crypter(byte[] password, byte[] iv) throws IOException {
        this.mPassword = password;
        this.mIv = iv;

        // The key must be 16, 24 or 32 bytes, for AES-128/192/256. Any other length is rejected
        // with a bare IOException before a cipher is built.
        if (mPassword.length != 16 && mPassword.length != 24 && mPassword.length != 32) {
            throw new IOException();
        }

        if (mIv.length != 16) {
            throw new IOException();
        }
    }

    /**
     * create a AesCbcPKCS5Crypter with password and iv param
     *
     * @param password aes password,the length is equal 16/24/32 Bytes
     * @param iv       the length is equal 16 Bytes
     */
    public AesCbcPKCS5Crypter(String password, String iv) throws IOException {
        // Lengths are checked on the UTF-8 bytes, not on characters. A 16-character password
        // containing one two-byte character gives 17 bytes and is rejected.
        this.mPassword = password.getBytes(StandardCharsets.UTF_8);
        this.mIv = iv.getBytes(StandardCharsets.UTF_8);

        if (mPassword.length != 16 && mPassword.length != 24 && mPassword.length != 32) {
            throw new IOException();
        }

        if (mIv.length != 16) {
            throw new IOException();
        }
    }

    @SuppressLint("TrulyRandom")
    private void ensureEncrypter() throws Exception {
        // The cipher is built once, on first use, and then reused. After doFinal it resets to the
        // state set by init, so each call encrypts independently with the same key and IV.
        if (mEncrypter == null) {
            Key key = new SecretKeySpec(this.mPassword, CryperConstants.TYPE_AES);
            IvParameterSpec iv = new IvParameterSpec(this.mIv);
            Cipher encrypter = Cipher.getInstance(CryperConstants.AES_CBC_PKCS5Padding);
            encrypter.init(Cipher.ENCRYPT_MODE, key, iv);
            this.mEncrypter = encrypter;
        }
    }

    /**
     * The decrypt cipher is kept separately, so one crypter can encrypt and decrypt without
     * re-initialising either cipher.
     */
    private void ensureDecrypter() throws Exception {
        if (mDecrypter == null) {
            Key key = new SecretKeySpec(this.mPassword, CryperConstants.TYPE_AES);
            IvParameterSpec iv = new IvParameterSpec(this.mIv);
            Cipher decrypter = Cipher.getInstance(CryperConstants.AES_CBC_PKCS5Padding);
            decrypter.init(Cipher.DECRYPT_MODE, key, iv);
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
}
