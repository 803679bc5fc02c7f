package com.greedygame.android.commons.utilities;

import android.text.TextUtils;

import com.greedygame.android.core.logger.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    private static final String TAG = "StrUtls";

    /**
     * Capitalize the first letter of the given String. If the String is {@code null} or empty, it returns an empty String.
     *
     * @param input The String to be capitalized.
     * @return The capitalized output of the input. Can be empty, if {@code null} or empty String is input.
     */
    public static synchronized String capitalize(final String input) {

        if (TextUtils.isEmpty(input))
            return "";

        return Character.toUpperCase(input.charAt(0)) + input.substring(1);

    }

    /**
     * Returns 32 lowercase hex digits, or null for null input or when MD5 is unavailable.
     */
    public static String getMd5Hash(String input) {

        if (input == null) {
            Logger.d(TAG, "[ERROR] Cannot convert null input to MD5");
            return null;
        }

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.d(TAG, "[ERROR] MD5 algo not found" + e.getMessage());
            return null;
        }

        // getBytes uses the platform default charset, so non-ASCII input is hashed in that
        // encoding.
        byte[] messageDigest = md.digest(input.getBytes());

        // Signum 1 reads the digest as an unsigned magnitude, so a digest whose top bit is set
        // does not print as a negative number with a "-" sign.
        BigInteger number = new BigInteger(1, messageDigest);
        // Leading zeros are dropped here, e.g. a digest starting with byte 0x0f gives 31 digits,
        // which the loop below restores.
        String md5 = number.toString(16);

        // Left-pad with zeros to the full 32 hex digits
        while (md5.length() < 32)
            md5 = "0" + md5;

        return md5;
    }

    /**
     * Gets the last segment of the package name of the {@code obj} passed.
     *
     * @param obj The obj whose package name is used.
     * @return The last segment of the package name. Empty String if the package name is empty or has no dot.
     */
    public static String getLastPackageName(Object obj) {

        String packageName = obj.getClass().getPackage().getName();

        if (TextUtils.isEmpty(packageName))
            return "";

        // For example, "com.example.ui" yields "ui".
        return packageName.contains(".") ? packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length()) : "";
    }

}
