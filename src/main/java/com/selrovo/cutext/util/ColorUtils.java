/*
 * Colour helpers that work on packed ARGB ints, plus two fixed colour arrays.
 */
package com.selrovo.cutext.util;

import android.graphics.Color;

public final class ColorUtils {
    public static final int[] presetColors = new int[]{-268024, -16711423, -1, -4915456, -39424, -16181, -49023, -65536, -14774017, -2241537, -574, -5247250, -5779517, -7722014, -16776961, -29696, -16711936, -47872, -16260203};

    public static final int[] paletteColors = new int[]{-6505769, -328966, -9927500, -15486811, -5911103, -6504609, -12974, -552850, -1804154, -1201485, -8690839, -3355443, -6381921, -12631157, -16765885, -8287331, -14620};

    /**
     * Adds the same change to red, green and blue, clamping each to 0..255 and keeping alpha, e.g.
     * red 250 plus 10 gives 255 and blue 5 minus 10 gives 0. A change of zero returns the input
     * unchanged.
     */
    public static int adjustBrightness(int colorIn, int brightChange) {
        if (brightChange == 0) {
            return colorIn;
        }
        int newRed;
        int newBlue;
        int newGreen;
        int red = Color.red(colorIn);
        int blue = Color.blue(colorIn);
        int green = Color.green(colorIn);
        int alphaCode = Color.alpha(colorIn);
        if (red + brightChange > 255) {
            newRed = 255;
        } else {
            newRed = red + brightChange;
        }
        if (blue + brightChange > 255) {
            newBlue = 255;
        } else {
            newBlue = blue + brightChange;
        }
        if (green + brightChange > 255) {
            newGreen = 255;
        } else {
            newGreen = green + brightChange;
        }
        if (red + brightChange < 0) {
            newRed = 0;
        }
        if (blue + brightChange < 0) {
            newBlue = 0;
        }
        if (green + brightChange < 0) {
            newGreen = 0;
        }
        return Color.argb(alphaCode, newRed, newGreen, newBlue);
    }

    /**
     * A negative alpha becomes 0; any other value is passed to Color.argb as given, with the RGB
     * taken from colorIn.
     */
    public static int withAlpha(int a, int colorIn) {
        if (a < 0) {
            return Color.argb(0, Color.red(colorIn), Color.green(colorIn), Color.blue(colorIn));
        }
        return Color.argb(a, Color.red(colorIn), Color.green(colorIn), Color.blue(colorIn));
    }

}
