/*
 * Holds shared primitives: a `SecureRandom`, a SHA-1 `MessageDigest` and a byte-to-hex converter.
 */
package com.motorola.blur.service.blur;

import com.motorola.blur.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class SRPUtil {

    // Crypto Random Number Generator
    public static final Random RNG = new SecureRandom();

    // Cryptographic Hashing - Singleton
    private static MessageDigest sha1;

    // Character table of 64 symbols
    private static final char[] TABLE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz./"
            .toCharArray();

    static {
        // If SHA-1 is unavailable the error is only logged, and `sha1` stays null.
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            Logger.e("SRPUtil", ex);
        }
    }

    /**
     * Maps 0–15 to '0'–'9' and 'A'–'F'.
     */
    private static final char hexToAscii(int hexDigit) {
        if (hexDigit >= 10 && hexDigit <= 15) {
            return (char) (hexDigit - 10 + 'A');
        } else if (hexDigit >= 0 && hexDigit <= 9) {
            return (char) (hexDigit + '0');
        } else
            return '0'; // out of the range
    }

    /**
     * Emits two uppercase characters per byte, high nibble first; an empty array gives "".
     */
    public static String tohex(byte[] buf) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // The byte is sign-extended to an int, so the mask is what isolates the nibble. For
            // example, byte -91 (0xA5) gives 0xA then 5, producing "A5".
            result.append(hexToAscii(buf[i] >>> 4 & 0x0f)).append(
                    hexToAscii(buf[i] & 0x0f));
        }
        return result.toString();
    }

}
