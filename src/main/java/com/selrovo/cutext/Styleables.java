package com.selrovo.cutext;

/**
 * Attribute sets that the custom views read with obtainStyledAttributes. Each array lists its
 * attribute ids in ascending order, as attrs.xml declares them.
 */
public final class Styleables {
    public static final class StyleableGroup {
        /** 0 absoluteMinValue, 1 absoluteMaxValue, 2 singleThumb. */
        public static final int[] RangeSeekBar = R.styleable.RangeSeekBar;
    }
}
