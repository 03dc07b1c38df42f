package com.transsion.crypto;

import android.content.Context;

import com.transsion.crypto.crypter.RsaKeystoreManager;
import com.transsion.crypto.utils.SafeStringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TCrypterSdk {
    /**
     * you must call this method in your application entry method, such as
     * <code>
     *     public void onCreate() {
     *         super.onCreate();
     *         TCrypterSdk.init(this);
     *     }
     * </code>
     * @param context
     */
    public static void init(Context context) {
        // Key generation runs on a new background thread, so init returns before the key pair
        // exists. Callers that need the key sooner make it themselves; createRsaKeyPair is
        // synchronized, so only one pair is made.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RsaKeystoreManager.getInstance().createRsaKeyPair(context);
            }
        });
        // The thread ends once this task is done.
        executor.shutdown();
    }

    /**
     *
     * @param context The context
     * @param key The save key
     * @param value The save value
     * @throws Exception The exception info
     */
    public static void saveSafeString(Context context, String key, String value) throws Exception {
        // Failures from storage or encryption are thrown to the caller instead of being swallowed.
        SafeStringUtils.saveSafeString(context, key, value);
    }

    /**
     *
     * @param context The context
     * @param key The obtain key
     * @return The value matching the above key or null
     */
    public static String getSafeString(Context context, String key) {
        return SafeStringUtils.getSafeString(context, key);
    }
}
