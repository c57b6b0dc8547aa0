/*
 * Splits request strings at their first colon into a leading number and the text after it.
 */
package com.selrovo.cutext.util;

public final class ColonStringUtils {

    public static int parseLeadingInt(String request) {
        try {
            // "12:abc" gives 12; a missing colon or a non-numeric prefix gives -255.
            return Integer.parseInt(request.substring(0, request.indexOf(":")));
        } catch (Exception e) {
            return -255;
        }
    }

    public static String textAfterColon(String request) {
        // Without a colon, indexOf gives -1, so the whole string is returned.
        return request.substring(request.indexOf(":") + 1);
    }

    public static int parseIntAfterColon(String request) {
        try {
            return Integer.parseInt(request.substring(request.indexOf(":") + 1));
        } catch (Exception e) {
            return 0;
        }
    }

}
