/*
 * Unit tests of the crypter classes on their own, without the keystore. AES-CBC with PKCS5 padding
 * built from bytes and built from strings must agree, and a key or IV of a wrong length must be
 * refused with IOException. The random AES crypter's 48-byte pass must be its key followed by its
 * IV. The RSA public-key encrypter must produce ciphertext that a plain JDK cipher opens with the
 * private key, while its own decrypt refuses.
 */
package com.transsion.crypto.crypter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptersTest {
    /**
     * 32 ASCII characters make a 32-byte key, and the 16 characters of IV make a 16-byte IV, one
     * AES block.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void aesFromBytesEncryptsWhatAesFromStringDecrypts() throws Exception {
        AesCbcPKCS5Crypter fromBytes = new AesCbcPKCS5Crypter(KEY.getBytes(UTF_8), IV.getBytes(UTF_8));
        AesCbcPKCS5Crypter fromString = new AesCbcPKCS5Crypter(KEY, IV);

        String encrypted = fromBytes.base64Encode(fromBytes.encrypt("plain text"));

        assertFalse(encrypted.contains("plain"));
        assertEquals("plain text", new String(fromString.decrypt(fromString.base64Decode(encrypted)), UTF_8));
        // decrypt also takes the Base64 string directly and must give the same text as decoding it
        // first.
        assertEquals("plain text", new String(fromString.decrypt(encrypted), UTF_8));
    }

    @Test
    public void aesRejectsKeyOrIvOfOtherLength() {
        // A 20-byte key and the 8-byte "short iv" must both be refused when the crypter is built,
        // not later when it is used.
        assertThrows(IOException.class, () -> new AesCbcPKCS5Crypter(new byte[20], new byte[16]));
        assertThrows(IOException.class, () -> new AesCbcPKCS5Crypter(KEY, "short iv"));
    }

    @Test
    public void randomCrypterPassIsItsKeyThenIv() throws Exception {
        AesCbcPKCS5RandomCrypter random = new AesCbcPKCS5RandomCrypter();
        byte[] pass = random.getPass();

        // Rebuilds a plain AES crypter from bytes 0 to 31 and 32 to 47 of the pass; it decrypting
        // the random crypter's output proves the layout.
        AesCbcPKCS5Crypter aes = new AesCbcPKCS5Crypter(Arrays.copyOfRange(pass, 0, 32), Arrays.copyOfRange(pass, 32, 48));

        assertEquals(48, pass.length);
        assertEquals("value", new String(aes.decrypt(random.encrypt("value")), UTF_8));
        // Two new crypters must draw different passes.
        assertFalse(Arrays.equals(pass, new AesCbcPKCS5RandomCrypter().getPass()));
    }

    @Test
    public void rsaEncrypterEncryptsForThePrivateKeyAndCannotDecrypt() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RsaEcsPKCS1Encrypter encrypter = new RsaEcsPKCS1Encrypter(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());

        assertArrayEquals("pass".getBytes(UTF_8), cipher.doFinal(encrypter.encrypt("pass")));
        // 256 bytes is the ciphertext length for a 2048-bit key, so a well-sized block is still
        // refused, and the exact message shows the refusal comes from the mode check.
        Exception e = assertThrows(Exception.class, () -> encrypter.decrypt(new byte[256]));
        assertEquals("do not support decrypt mode", e.getMessage());
    }
}
