package com.transsion.crypto.base;

import android.util.Base64;

/**
 * Base of every crypter: turns crypter output into Base64 text and back.
 */
public abstract class BaseCryper implements ICrypter {
    /**
     * encode data as Base64 text, wrapped as Base64.DEFAULT does
     *
     * @param data
     * @return
     */
    public String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * decode Base64 text made by base64Encode
     *
     * @param data
     * @return
     */
    public byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * decode Base64 text written on one line
     *
     * @param data
     * @return
     */
    public byte[] base64DecodeNoWrap(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
