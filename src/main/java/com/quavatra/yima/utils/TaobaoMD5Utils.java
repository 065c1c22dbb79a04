/*
 * Computes the sign value for a request's parameter map and returns it for the caller to add; the
 * map itself is left unchanged. Names are sorted, each non-blank name/value pair is appended as
 * name then value, and the text is HMAC-MD5 hashed. Any failure yields an empty string.
 */
package com.quavatra.yima.utils;

import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs Taobao open-platform requests (sign_method "hmac"): the parameters sorted by name, each
 * name followed by its value, HMAC-MD5 with the app secret, as upper-case hex.
 */
public class TaobaoMD5Utils {

    private static final String APP_SECRET = "YOUR_APP_SECRET";

    public static String sign(Map<String, String> params) {
        String[] keys = params.keySet().toArray(new String[0]);
        // Sorting by String natural order makes the signed text independent of the map's iteration
        // order.
        Arrays.sort(keys);
        StringBuilder query = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            // Pairs with a blank name or value are left out. For example, {b:"2", a:"1", c:" "} is
            // signed as "a1b2".
            if (areNotEmpty(key, value)) {
                query.append(key).append(value);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes("UTF-8"), "HmacMD5"));
            byte[] bytes = mac.doFinal(query.toString().getBytes("UTF-8"));
            StringBuilder sign = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff gives 0 to 255, so each byte becomes exactly two upper-case hex digits;
                // the 16 MD5 bytes give 32 characters.
                sign.append(String.format("%02X", b & 0xff));
            }
            return sign.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing algorithm or charset, returns an empty string as the
            // sign.
            return "";
        }
    }

    /**
     * Returns true only when at least one value is given and each one is non-null with at least
     * one non-whitespace character. Called with no arguments, it returns false.
     */
    public static boolean areNotEmpty(String... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (String value : values) {
            if (value == null || value.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }
}
