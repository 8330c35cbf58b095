/*
 * Static string helpers: an HMAC-SHA1 digest of a message, a percent-encoder for URL parts, and a
 * random number substituted into URLs that carry a cache-busting placeholder. The methods are
 * independent and keep no state.
 */
package com.drarivex.shared.engine;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {
    private static final String CACHE_BUSTER_MACRO = "[CACHEBUSTING]";

    /**
     * Returns the raw 20-byte digest, or null when the algorithm is unavailable or the key is
     * rejected; message and key are turned into bytes with the platform default charset.
     */
    public static byte[] encodeWithHMACSHA1(String message, String key) {
        byte[] result = null;
        try {
            result = encodeWithHMAC("HmacSHA1", message, key);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static byte[] encodeWithHMAC(String algorithm, String message, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), algorithm);
        mac.init(secret);
        byte[] digest = mac.doFinal(message.getBytes());
        return digest;
    }

    /**
     * Each unsafe UTF-8 byte becomes '%' plus two hex digits. For example, a space (32) gives 32/16=2
     * and 32%16=0, so "%20".
     */
    public static String urlEncode(String string) {
        final byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps the signed byte to 0..255, so a multi-byte UTF-8 character
            // such as é (bytes 195 and 169) lands above 127 and is escaped as %C3%A9.
            char ch = (char) (b & 0xFF);
            if (isUnsafe(ch)) {
                sb.append('%');
                sb.append(toHex(ch / 16));
                sb.append(toHex(ch % 16));
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String urlCacheBustify(String url) {
        // Picks a number from 0 to 999998 and pads it to six digits, so 42 becomes "000042". Every
        // occurrence of the placeholder gets the same value, and a URL without the placeholder
        // comes back unchanged.
        String cacheBuster = String.format("%06d", (int)(Math.random() * 999999));
        url = url.replace(CACHE_BUSTER_MACRO, cacheBuster);
        return url;
    }

    private static char toHex(int ch) {
        // Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F', so 12 gives 'A'+2 = 'C'; callers only pass
        // values from 0 to 15.
        return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    private static boolean isUnsafe(char ch) {
        if (ch > 127 || ch < 0) {
            return true;
        }
        // this doesn't escape letters either.
        return " !*'();:@&=+$,/?%#[]".indexOf(ch) >= 0;
    }
}
