/*
 * Produces hex-encoded HMAC-SHA1 signatures over GET, a path and an expiry in epoch seconds.
 * Helpers compute expiry times, convert hex and create random 128-bit keys. getExpiry supplies the
 * expiry string that getTempURL signs with the path.
 */
package com.pelmedex.tools;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TempURLTools
{
    static protected final char[] hexArray = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps the signed byte to 0-255; a negative byte would otherwise
            // index past the table. For example, 0xAF gives a then f.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * s must hold an even number of hex digits, because an odd length makes charAt(i+1) throw. For
     * example, 0a gives 10.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }


    /**
     * The key uses the platform charset and the data UTF-8. SHA-1 gives 20 bytes, so the result is
     * 40 hex characters, or null on any error.
     */
    public static String sign(String TempURLKey, String data) {
        try
        {
            byte[] bkey =TempURLKey.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(bkey, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            byte[] signature = mac.doFinal(data.getBytes("UTF-8"));
            return bytesToHex(signature);
        }catch (Exception e) {
            return null;
        }
    }

    public static Long getExpiryL(int validTime) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.SECOND, validTime);
        return cal.getTimeInMillis();
    }

    /**
     * Returns epoch seconds validTime from now; the UTC zone doesn't change the epoch value. 3600
     * gives now plus one hour.
     */
    public static String getExpiry(int validTime) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.SECOND, validTime);
        return String.format("%d",cal.getTimeInMillis()/1000L);
    }


    public static String getTempURL(String TempURLKey,String pathAndFileName,String expiry)
    {
        // Returns only the signature; the signed text is GET, the path and the expiry, each on its
        // own line.
        return sign(TempURLKey,String.format("GET\n%s\n%s", pathAndFileName, expiry));
    }

    public static String getNextKey()
    {
        // 16 random bytes give a 32-character hex key.
        byte[] rnd = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(rnd);
        return bytesToHex(rnd);
    }
}
