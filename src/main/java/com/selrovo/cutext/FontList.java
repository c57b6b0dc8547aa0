/*
 * Pairs two parallel arrays, so typefaces[i] is shown under names[i]; both start empty.
 */
package com.selrovo.cutext;

import android.graphics.Typeface;

public final class FontList {
    public Typeface[] typefaces = new Typeface[0];
    public String[] names = new String[0];

    FontList() {}
}
