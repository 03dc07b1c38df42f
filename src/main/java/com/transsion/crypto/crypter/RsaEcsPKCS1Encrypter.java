package com.transsion.crypto.crypter;

import android.annotation.SuppressLint;

import com.transsion.crypto.base.BaseCryper;
import com.transsion.crypto.base.CryperConstants;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * only for encrypt data
 *
 */
public class RsaEcsPKCS1Encrypter extends BaseCryper {
    /**
     * The DER bytes of an X.509-encoded RSA public key.
     */
    private final byte[] mPublicKey;
    private Cipher mEncrypter, mDecrypter;

    /**
     * get the RsaEcsPKCS1Encrypter by Rsa publickey
     *
     * @param publicKey
     */
    public RsaEcsPKCS1Encrypter(byte[] publicKey) {
        this.mPublicKey = publicKey;
    }

    /**
     * get the RsaEcsPKCS1Encrypter by Rsa base64 publickey
     *
     * @param publicKey
     */
    public RsaEcsPKCS1Encrypter(String publicKey) {
        // Only the string decoding happens here. A malformed key is reported on the first encrypt
        // call, when the spec is parsed.
        this.mPublicKey = base64DecodeNoWrap(publicKey);
    }

    @SuppressLint("TrulyRandom")
    private void ensureEncrypter() throws Exception {
        // Key parsing and cipher setup happen once. Later calls reuse the same cipher and public
        // key.
        if (mEncrypter == null) {
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(this.mPublicKey);

            KeyFactory keyFactory = KeyFactory.getInstance(CryperConstants.TYPE_RSA);

            PublicKey pubKey = keyFactory.generatePublic(publicKeySpec);

            Cipher encrypter = Cipher.getInstance(CryperConstants.RSA_ECS_PKCS1Padding);
            encrypter.init(Cipher.ENCRYPT_MODE, pubKey);
            this.mEncrypter = encrypter;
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
        // PKCS1 padding limits each call to the key size in bytes minus 11, for example 245 bytes
        // with a 2048-bit key. Longer input throws.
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
        // Decryption needs the private key, which this class never holds.
        throw new Exception("do not support decrypt mode");
    }

    /**
     * decrypt data
     *
     * @param data
     * @return
     */
    @Override
    public byte[] decrypt(String data) throws Exception {
        throw new Exception("do not support decrypt mode");
    }
}
