package com.transsion.crypto.example;

import android.content.Context;

import com.transsion.crypto.TCrypterSdk;
import com.transsion.crypto.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app uses it, under Robolectric, which plays the device. Not part of the
 * test run: mvn -B test -Dtest=SafeStringExample [-Dpairs=key=value,key=value]
 */
@RunWith(RobolectricTestRunner.class)
public class SafeStringExample {
    @Test
    public void run() throws Exception {
        // The platform's part: a device has its keystore registered, and hands the app its context.
        AndroidKeyStoreProvider.register();
        Context application = RuntimeEnvironment.getApplication();

        TCrypterSdk.init(application);

        String[] pairs = System.getProperty("pairs", "user=alice,token=s3cret").split(",");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            TCrypterSdk.saveSafeString(application, keyValue[0], keyValue[1]);
        }
        for (String pair : pairs) {
            String key = pair.split("=", 2)[0];
            System.out.println(key + " = " + TCrypterSdk.getSafeString(application, key));
        }
        System.out.println("never-saved = \"" + TCrypterSdk.getSafeString(application, "never-saved") + "\"");
    }
}
