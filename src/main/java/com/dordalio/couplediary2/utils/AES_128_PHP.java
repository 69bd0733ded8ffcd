/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns Base64 text; the key and
 * IV are the raw default-charset bytes of the given strings.
 */
package com.dordalio.couplediary2.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_128_PHP {

    public static String openssl_encrypt(String str, String key, String iv)
            throws Exception {

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec k = new SecretKeySpec(key.getBytes(), "AES");
        // Only the first block-size (16) bytes of iv are used; a key that is not 16, 24 or 32
        // bytes makes init throw.
        IvParameterSpec mIvSpec = new IvParameterSpec(iv.getBytes(), 0, c
                .getBlockSize());
        c.init(Cipher.ENCRYPT_MODE, k, mIvSpec);

        byte[] crypted = c.doFinal(str.getBytes());
        // DEFAULT flags add line breaks and a trailing newline to the output.
        return Base64.encodeToString(crypted, Base64.DEFAULT);
    }
}
