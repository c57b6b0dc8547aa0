package com.selrovo.cutext.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UnicodeHelper {
    
    /** Reads the first two UTF-16 code units of s from its URL-encoded form, with their bytes swapped. */
    public static String encodeUtf16Pair(String s) {
        String result = "";
        try {
            String utfString = URLEncoder.encode(s, "UTF-16");
            // UTF-16 output begins with %FE%FF, then %HH%LL per unit, and the low byte is placed
            // first, so %4E%2D becomes 0x2D4E. These offsets assume percent-encoded bytes;
            // otherwise an exception leaves the result empty.
            char utfChar1 = (char) Integer.parseInt(utfString.substring(10, 12) + utfString.substring(7, 9), 16);
            char utfChar2 = (char) Integer.parseInt(utfString.substring(16, 18) + utfString.substring(13, 15), 16);
            result = Character.toString(utfChar1) + Character.toString(utfChar2);
            
        }
        catch (UnsupportedEncodingException e) {
            
        }
        catch (Exception e) {
            
        }
        
        return result;
    }
}
