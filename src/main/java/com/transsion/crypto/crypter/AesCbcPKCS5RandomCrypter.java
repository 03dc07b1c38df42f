package com.transsion.crypto.crypter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An AesCbcPKCS5Crypter with a random 32-byte key and 16-byte IV, handed out by getPass.
 */
public class AesCbcPKCS5RandomCrypter extends AesCbcPKCS5Crypter {
    private final byte[] mPass;

    /**
     * create a AesCbcPKCS5RandomCrypter with a fresh random key and iv
     */
    public AesCbcPKCS5RandomCrypter() throws IOException {
        this(randomPass());
    }

    private AesCbcPKCS5RandomCrypter(byte[] pass) throws IOException {
        super(Arrays.copyOfRange(pass, 0, 32), Arrays.copyOfRange(pass, 32, 48));
        this.mPass = pass;
    }

    private static byte[] randomPass() {
        byte[] pass = new byte[48];
        new SecureRandom().nextBytes(pass);
        return pass;
    }

    /**
     * get the pass of this crypter
     *
     * @return 48 bytes: the 32-byte aes key followed by the 16-byte iv
     */
    public byte[] getPass() {
        return mPass;
    }
}
