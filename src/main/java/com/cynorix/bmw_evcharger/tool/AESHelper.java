/*
 * Decrypts a byte array with AES, using a key built from a string's bytes, and returns null on any
 * failure.
 */
package com.cynorix.bmw_evcharger.tool;

import android.util.Log;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {


    public static byte[] decrypt (byte[] encrypted, String key) {
        String algorithm = "AES";
        try {
            Key secretKey = new SecretKeySpec(key.getBytes(), algorithm);
            // ECB with NoPadding means the input length must be a multiple of 16 and the key must
            // give 16, 24 or 32 bytes. Otherwise init or doFinal throws, and the catch below logs
            // it and returns null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            Log.e("", "AES Helper error: "+e.getMessage());
            return null;
        }
    }

}
