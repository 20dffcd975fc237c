/*
 * Encrypts a string with DES under a key built once, at class load, from the hex text of
 * md5("SDK"), and returns Base64 text, or null after printing the stack trace of any failure.
 */
package com.bradania.android.sdk.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {

    private final static String desKey = CommonUtils.md5("SDK");

    public static String encrypt(String value) {
        try {
            // DESKeySpec reads only the first 8 bytes of the key string. Base64.DEFAULT wraps long
            // output and ends it with a newline.
            DESKeySpec keySpec = new DESKeySpec(desKey.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] clearText = value.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
