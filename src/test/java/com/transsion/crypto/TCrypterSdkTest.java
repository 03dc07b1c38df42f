/*
 * Robolectric tests of the SDK's public entry points, run against the in-memory keystore provider
 * registered before each test. They check that init creates one RSA pair under the "crypto" alias
 * and a later createRsaKeyPair keeps it, and that with no keystore provider saving fails and
 * reading gives an empty string. They also check that saved strings read back but are kept in the
 * "tcrypto" preferences in a form without the plain text, and that keystore crypters decrypt each
 * other's output. Each test first deletes the "crypto" entry so that none starts with a key left
 * by another.
 */
package com.transsion.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.crypto.crypter.RsaEcsPKCS1KeystoreCrypter;
import com.transsion.crypto.crypter.RsaKeystoreManager;
import com.transsion.crypto.stubs.AndroidKeyStoreProvider;

import java.security.KeyStore;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCrypterSdkTest {
    private Context context;
    private KeyStore keyStore;

    @Before
    public void startFromEmptyKeystore() throws Exception {
        // register adds the provider only when none is present, so this also brings it back after
        // withoutKeystoreNoKeyIsMadeAndNothingSaved has removed it.
        AndroidKeyStoreProvider.register();
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before any other call on it, which would otherwise throw
        // KeyStoreException.
        keyStore.load(null);
        keyStore.deleteEntry("crypto");
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initCreatesTheKeyPairOnceUnderCryptoAlias() throws Exception {
        TCrypterSdk.init(context);
        // init gives no signal that the key exists, so the test polls for the alias in 20 ms steps
        // for up to 20 seconds instead of checking once right after init returns.
        long deadline = System.currentTimeMillis() + 20000;
        while (!keyStore.containsAlias("crypto") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        KeyStore.PrivateKeyEntry made = (KeyStore.PrivateKeyEntry) keyStore.getEntry("crypto", null);
        assertNotNull(made);

        // A second createRsaKeyPair must still report true but keep the existing pair; comparing
        // the private keys before and after proves the entry was not made again.
        assertTrue(RsaKeystoreManager.getInstance().createRsaKeyPair(context));
        assertEquals(made.getPrivateKey(), ((KeyStore.PrivateKeyEntry) keyStore.getEntry("crypto", null)).getPrivateKey());
    }

    @Test
    public void withoutKeystoreNoKeyIsMadeAndNothingSaved() {
        // With the provider removed, the "AndroidKeyStore" keystore can no longer be obtained, so
        // key creation must return false, saving must fail with "key not created", and reading
        // must still return "" without throwing.
        Security.removeProvider("AndroidKeyStore");

        assertFalse(RsaKeystoreManager.getInstance().createRsaKeyPair(context));
        Exception e = assertThrows(Exception.class, () -> TCrypterSdk.saveSafeString(context, "user", "alice"));
        assertEquals("key not created", e.getMessage());
        assertEquals("", TCrypterSdk.getSafeString(context, "user"));
    }

    @Test
    public void savedStringsReadBackAndAreStoredEncrypted() throws Exception {
        TCrypterSdk.saveSafeString(context, "user", "alice");
        TCrypterSdk.saveSafeString(context, "token", "s3cret ü");

        assertEquals("alice", TCrypterSdk.getSafeString(context, "user"));
        assertEquals("s3cret ü", TCrypterSdk.getSafeString(context, "token"));
        // Reads the raw preference to check the stored form: the plain value must not appear in
        // it, and splitting it on "_" must give exactly two parts.
        String stored = context.getSharedPreferences("tcrypto", Context.MODE_PRIVATE).getString("user", "");
        assertFalse(stored.contains("alice"));
        assertEquals(2, stored.split("_").length);
    }

    @Test
    public void missingOrDamagedStringReadsEmpty() throws Exception {
        assertEquals("", TCrypterSdk.getSafeString(context, "never saved"));

        TCrypterSdk.saveSafeString(context, "user", "alice");
        SharedPreferences sp = context.getSharedPreferences("tcrypto", Context.MODE_PRIVATE);
        // Prefixing an "A" damages the stored value, and the read must then return "" rather than
        // throw.
        sp.edit().putString("user", "A" + sp.getString("user", "")).commit();

        assertEquals("", TCrypterSdk.getSafeString(context, "user"));
    }

    @Test
    public void keystoreCrypterDecryptsWhatAnotherEncrypted() throws Exception {
        // The second and third crypters are new instances over the same context, so decryption
        // only works if the key comes from the shared keystore entry and not from the instance;
        // decrypt must accept both raw bytes and Base64 text.
        RsaEcsPKCS1KeystoreCrypter crypter = new RsaEcsPKCS1KeystoreCrypter(context);
        byte[] encrypted = crypter.encrypt("pass");

        assertEquals("pass", new String(new RsaEcsPKCS1KeystoreCrypter(context).decrypt(encrypted), UTF_8));
        assertEquals("pass", new String(new RsaEcsPKCS1KeystoreCrypter(context).decrypt(crypter.base64Encode(encrypted)), UTF_8));
    }
}
