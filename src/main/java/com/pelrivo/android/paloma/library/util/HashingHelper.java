/*
 * Turns a string into a lowercase hexadecimal MD5 digest; the static method needs no instance, and
 * getInstance only hands out one lazily created object.
 */
package com.pelrivo.android.paloma.library.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingHelper {

    private static HashingHelper instance ;

    private HashingHelper(){

    }

    /**
     * get an instance of HashingHelper
     * @return HashingHelper instance
     */
    public static HashingHelper getInstance(){

        if(instance == null)
            instance =new HashingHelper();
        return instance;

    }

    /**
     * Convert a string to MD5
     * @param firstString String to convert
     * @return MD5
     */
    public static String StringToMD5(String firstString){
        String hashedString = "";

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");

            // getBytes() uses the platform default charset, so non-ASCII input hashes by that
            // encoding; a null argument throws NullPointerException, which is not caught.
            m.update(firstString.getBytes());

            byte[] digest = m.digest();

            StringBuffer hexString = new StringBuffer();

            for(int i = 0; i < digest.length; i++){
                // Each byte becomes two hex digits, e.g. 0x0A is below 0x10 and gets a leading '0'
                // to give "0a", and -1 masks to 255 and gives "ff", so 16 bytes always give 32
                // characters.
                if((0xFF & digest[i]) < 0x10)
                    hexString.append('0');
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            }

            hashedString = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashedString;
    }
}
