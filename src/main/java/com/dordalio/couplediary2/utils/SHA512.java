/*
 * Returns the SHA-512 digest of a string's default-charset bytes as 128 lowercase hex characters,
 * or null if hashing fails.
 */
package com.dordalio.couplediary2.utils;

import java.security.MessageDigest;

public class SHA512 {

    public static String getSha512(String value) {
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(value.getBytes());

            StringBuilder builder = new StringBuilder();

            byte byteData[] = md.digest();

            for(int i = 0 ; i < byteData.length ; i++){
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two: byte
                // 0x0a gives "10a", then "0a".
                builder.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            return builder.toString();

        }catch(Exception e){
            return null;
        }
    }
}
