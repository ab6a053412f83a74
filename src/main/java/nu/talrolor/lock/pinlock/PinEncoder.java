/*
 * Encodes a string's bytes as single-line Base64 text for storage.
 */
package nu.talrolor.lock.pinlock;

import android.util.Base64;

public class PinEncoder {

    public static String encodeBase64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

}
