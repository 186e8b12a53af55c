package zone.dos.app;

import android.util.Base64;

/**
 * Base64 between the page and the app, without line breaks.
 */
public class Encoder {
    public static String encodeToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] bytes, int offset, int length) {
        return Base64.encodeToString(bytes, offset, length, Base64.NO_WRAP);
    }

    public static byte[] decodeToBytes(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
