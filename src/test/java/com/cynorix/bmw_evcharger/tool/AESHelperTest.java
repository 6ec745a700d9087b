/*
 * Checks that AESHelper.decrypt undoes AES in ECB mode without padding, keyed by the ASCII bytes
 * of the key string, on a history page of eight 18-byte records.
 */
package com.cynorix.bmw_evcharger.tool;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESHelperTest {

    @Test
    public void decryptsAHistoryPageEncryptedWithTheScreensKey() throws Exception {
        String key = "AES_KEY_PLACEHOLDER_000000000000";
        // 8 records of 18 bytes; the first: index 1, 2026-12-09 20:15, account 12345678901, 125 min, 15.4 kWh.
        byte[] page = new byte[144];
        System.arraycopy(CRC16.hexStringToByteArray("0001141a0c09140f0002dfdc1c35007d009a"), 0, page, 0, 18);
        // NoPadding needs whole 16-byte blocks, and 144 bytes are exactly 9, so the page encrypts
        // as it is.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
        assertArrayEquals(page, AESHelper.decrypt(cipher.doFinal(page), key));
    }
}
