package com.transsion.crypto.base;

/**
 * Common contract for all crypters. A crypter that cannot perform an operation throws instead of
 * returning data.
 */
public interface ICrypter {
    /**
     * encrypt data
     *
     * @param data
     * @return
     */
    byte[] encrypt(byte[] data) throws Exception;

    /**
     * encrypt data
     *
     * @param data
     * @return
     */
    byte[] encrypt(String data) throws Exception;

    /**
     * decrypt data
     *
     * @param data
     * @return
     */
    byte[] decrypt(byte[] data) throws Exception;

    /**
     * decrypt data
     *
     * @param data
     * @return
     */
    byte[] decrypt(String data) throws Exception;
}
