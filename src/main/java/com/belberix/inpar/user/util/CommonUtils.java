/*
 * Two static helpers: a password rule check that returns a numeric code, and an MD5 hex digest of
 * a string.
 */
package com.belberix.inpar.user.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * 校验密码：返回1表示长度不在6到18位之间，返回2表示不是数字和字母的组合，返回0表示通过。
     */
    public static int checkPassword(String password) {
        // A null password throws NullPointerException here.
        if (password.length() < 6 || password.length() > 18) {
            return 1;
        }
        // Only a mix of letters and digits passes: "abc123" gives 0, "123456" and "abcdef" give 2,
        // and "abc_12" gives 2 because of the underscore.
        if (!password.matches("[0-9a-zA-Z]+") || password.matches("[0-9]+") || password.matches("[a-zA-Z]+")) {
            return 2;
        }
        return 0;
    }

    /**
     * 32位小写MD5，例如getMD5("abc")为"900150983cd24fb0d6963f7d28e17f72"。
     */
    public static String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives a value from 0 to 255, so each byte adds exactly two digits; for
                // example, byte -112 becomes 144 and is written as "90".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
