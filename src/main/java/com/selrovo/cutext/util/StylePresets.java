/*
 * Builds a table of text-style presets held in parallel static arrays, where one index (the preset
 * code, 0 to 41) selects a preset's colors, font index, effect and layer slots, spacing, offset
 * and ratio. initialize() allocates every array, writes neutral defaults, then writes each
 * preset's own values. It must run before anything reads the arrays or calls the two mask methods,
 * which would otherwise hit null arrays. getEffectMask and getLayerMask turn a preset's effect
 * slots and layer slots into boolean lookup tables. Preset 0 is never written past the defaults.
 */
package com.selrovo.cutext.util;

import com.selrovo.cutext.FontManager;

/**
 * 스타일 프리셋
 */
public final class StylePresets {

    /**
     * Colors are packed as 32-bit ARGB ints with alpha in the top byte, and most literals here use
     * an opaque 0xFF alpha. Like every array in this class, it is indexed by preset code.
     */
    public static int[] fillColors;
    public static int[] strokeColors;
    public static int[] shadowColors;
    /**
     * The three layer arrays hold layer ids, or -1 for none. getLayerMask reads them, so any id
     * written must stay within 0..18 because its mask has 19 entries.
     */
    public static int[] primaryLayer;
    public static int[] secondaryLayer;
    public static int[] tertiaryLayer;
    /**
     * The five effect slots hold effect ids, or -1 for an empty slot. getEffectMask sets one mask
     * entry per non-negative slot, so every id written here must be below 40; the largest used in
     * initialize is 38.
     */
    public static int[] effectSlotA;
    public static int[] effectSlotB;
    public static int[] effectSlotC;
    public static int[] effectSlotD;
    public static int[] effectSlotE;
    /**
     * fillOpacities and shadowOpacities get 255 at every index from the default loop, and no
     * preset block changes them.
     */
    public static int[] fillOpacities;
    /**
     * Letter spacing per preset stays 0.0f unless a preset sets a negative value, for example
     * -0.15f for preset 5.
     */
    public static float[] letterSpacings;
    public static int[] shadowOpacities;
    /**
     * Signed vertical offsets, 0 by default: presets 9 and 11 use -10, preset 23 uses 10 and
     * preset 7 uses 15.
     */
    public static int[] yOffsets;
    /**
     * The default loop does not reset this array, so a preset that never writes its ratio keeps 0;
     * in initialize only index 0 is left that way. The values written are 1610, 169, 43 and 11.
     */
    public static int[] imageRatios;
    /**
     * Holds whatever FontManager.indexByLocale returns for each preset. Indexes 0, 26 and 41 are
     * never written and stay 0.
     */
    public static int[] fontIndexes;
    /**
     * -1 unless set; only presets 21 and 32 set a transition type, both to 2.
     */
    public static int[] transitionTypes;

    /**
     * Allocates fresh arrays on each call. Calling it again therefore discards any runtime edits
     * to the previous arrays, and any caller that kept a reference to an old array is left with
     * stale data. All arrays have length 42, so valid preset codes are 0 through 41.
     */
    public static void initialize() {
        fillColors = new int[42];
        strokeColors = new int[42];
        shadowColors = new int[42];
        primaryLayer = new int[42];
        secondaryLayer = new int[42];
        tertiaryLayer = new int[42];
        effectSlotA = new int[42];
        effectSlotB = new int[42];
        effectSlotC = new int[42];
        effectSlotD = new int[42];
        effectSlotE = new int[42];
        imageRatios = new int[42];
        fontIndexes = new int[42];
        transitionTypes = new int[42];
        letterSpacings = new float[42];
        fillOpacities = new int[42];
        shadowOpacities = new int[42];
        yOffsets = new int[42];
        // This loop must run before the per-preset blocks below. It writes -1 and neutral defaults
        // into every index, so moving it later would wipe out the effects, layers, transition
        // types, spacings and offsets assigned there.
        for (int i = 0; i < 42; i++) {
            // -1 marks an empty layer or effect slot. The mask methods test >= 0, so 0 is a real
            // id and cannot be used to mean none.
            primaryLayer[i] = -1;
            secondaryLayer[i] = -1;
            tertiaryLayer[i] = -1;
            effectSlotA[i] = -1;
            effectSlotB[i] = -1;
            effectSlotC[i] = -1;
            effectSlotD[i] = -1;
            effectSlotE[i] = -1;
            transitionTypes[i] = -1;
            letterSpacings[i] = 0.0f;
            fillOpacities[i] = 255;
            shadowOpacities[i] = 255;
            yOffsets[i] = 0;
        }

        // 1: 야놀자야체 (Comfortaa-Bold)
        fillColors[1] = 0xFFFFFFFF;
        // The preset blocks need not appear in numeric order (19 follows 21, 7 follows 28). Each
        // block writes only its own index, so blocks can be moved freely as long as they stay
        // after the default loop.
        strokeColors[1] = 0xFF010101;
        shadowColors[1] = 0xFF9CBAD7;
        imageRatios[1] = 1610;
        // indexByLocale is called once per preset while initialize runs, so each stored font index
        // is fixed until initialize is called again.
        fontIndexes[1] = FontManager.indexByLocale("Comfortaa-Bold", "야놀자야체", "");

        // 2: 어비 류가체 (DeliusUnicase-Bold)
        fillColors[2] = 0xFF010101;
        strokeColors[2] = 0xFF010101;
        shadowColors[2] = 0xFF7B6369;
        // Preset 2 enables effects 11 and 38, so getEffectMask(2) returns true at exactly those
        // two indexes and false at the other 38.
        effectSlotA[2] = 11;
        effectSlotB[2] = 38;
        imageRatios[2] = 1610;
        fontIndexes[2] = FontManager.indexByLocale("DeliusUnicase-Bold", "어비 류가체", "");

        // 3: 고양체 (DeliusUnicase-Bold)
        fillColors[3] = 0xFFB4FF00;
        strokeColors[3] = 0xFF010101;
        shadowColors[3] = 0xFFA5CDC1;
        effectSlotA[3] = 35;
        imageRatios[3] = 1610;
        fontIndexes[3] = FontManager.indexByLocale("DeliusUnicase-Bold", "고양체", "");

        // 4: 고양체 (DeliusUnicase-Bold, ls=-0.1)
        fillColors[4] = 0xFF1E90FF;
        strokeColors[4] = 0xFFFFFFFF;
        shadowColors[4] = 0xFF9CBAD7;
        letterSpacings[4] = -0.1f;
        effectSlotA[4] = 36;
        imageRatios[4] = 1610;
        fontIndexes[4] = FontManager.indexByLocale("DeliusUnicase-Bold", "고양체", "");

        // 5: 배달의민족 도현체 (DeliusUnicase-Bold, ls=-0.15)
        fillColors[5] = 0xFF010101;
        strokeColors[5] = 0xFF010101;
        shadowColors[5] = 0xFF010101;
        letterSpacings[5] = -0.15f;
        effectSlotA[5] = 26;
        imageRatios[5] = 1610;
        fontIndexes[5] = FontManager.indexByLocale("DeliusUnicase-Bold", "배달의민족 도현체", "");

        // 6: 배달의민족 도현체 (DeliusUnicase-Bold, ls=-0.07)
        fillColors[6] = 0xFF010101;
        strokeColors[6] = 0xFF010101;
        shadowColors[6] = 0xFF010101;
        letterSpacings[6] = -0.07f;
        effectSlotA[6] = 26;
        effectSlotB[6] = 31;
        imageRatios[6] = 1610;
        fontIndexes[6] = FontManager.indexByLocale("DeliusUnicase-Bold", "배달의민족 도현체", "");

        // 8: 고양체 (Comfortaa-Bold)
        fillColors[8] = 0xFF000000;
        strokeColors[8] = 0xFF010101;
        shadowColors[8] = 0xFFFFC6E4;
        effectSlotA[8] = 9;
        effectSlotB[8] = 23;
        imageRatios[8] = 1610;
        fontIndexes[8] = FontManager.indexByLocale("Comfortaa-Bold", "고양체", "");

        // 9: 배달의민족 주아체 (ShortStack-Regular)
        fillColors[9] = 0xFF000000;
        strokeColors[9] = 0xFF010101;
        shadowColors[9] = 0xFFA5CDC1;
        effectSlotA[9] = 27;
        imageRatios[9] = 1610;
        letterSpacings[9] = -0.15f;
        // Preset 9 combines a spacing of -0.15f with an offset of -10. Preset 11 is the only other
        // preset using both.
        yOffsets[9] = -10;
        fontIndexes[9] = FontManager.indexByLocale("ShortStack-Regular", "배달의민족 주아체", "");

        // 13: 가비아 솔미체 (Comfortaa-Bold)
        fillColors[13] = 0xFF000000;
        strokeColors[13] = 0xFF010101;
        shadowColors[13] = 0xFF9CBAD7;
        effectSlotA[13] = 9;
        effectSlotB[13] = 13;
        effectSlotC[13] = 19;
        // Preset 13 uses both tables: getEffectMask(13) marks 9, 13 and 19, and getLayerMask(13)
        // marks layer 13. Effect and layer ids index separate masks, so sharing the value 13 ties
        // nothing together.
        primaryLayer[13] = 13;
        imageRatios[13] = 1610;
        fontIndexes[13] = FontManager.indexByLocale("Comfortaa-Bold", "가비아 솔미체", "");

        // 14: 배달의민족 도현체 (Bangers)
        fillColors[14] = 0xFFFBE908;
        strokeColors[14] = 0xFF010101;
        shadowColors[14] = 0xFF9CBAD7;
        effectSlotA[14] = 19;
        effectSlotB[14] = 13;
        primaryLayer[14] = 14;
        imageRatios[14] = 1610;
        fontIndexes[14] = FontManager.indexByLocale("Bangers", "배달의민족 도현체", "");

        // 15: 고양체 (Chewy)
        fillColors[15] = 0xFF010101;
        strokeColors[15] = 0xFFFFFFFF;
        shadowColors[15] = 0xFF9CBAD7;
        effectSlotA[15] = 19;
        primaryLayer[15] = 15;
        imageRatios[15] = 1610;
        fontIndexes[15] = FontManager.indexByLocale("Chewy", "고양체", "");

        // 16: 스웨거체 (Bangers)
        fillColors[16] = 0xFFFF4081;
        strokeColors[16] = 0xFF010101;
        shadowColors[16] = 0xFF9CBAD7;
        effectSlotA[16] = 3;
        primaryLayer[16] = 16;
        imageRatios[16] = 1610;
        fontIndexes[16] = FontManager.indexByLocale("Bangers", "스웨거체", "");

        // 17: 가비아 솔미체 (Chewy)
        fillColors[17] = 0xFF3339A5;
        strokeColors[17] = 0xFF3339A5;
        shadowColors[17] = 0xFF9CBAD7;
        primaryLayer[17] = 17;
        // Presets 17 and 18 are the only ones with ratio 43, and they fill no effect slots, so
        // their effect masks are all false.
        imageRatios[17] = 43;
        fontIndexes[17] = FontManager.indexByLocale("Chewy", "가비아 솔미체", "");

        // 18: 가비아 솔미체 (Chewy)
        fillColors[18] = 0xFF5B5B5B;
        strokeColors[18] = 0xFF5B5B5B;
        shadowColors[18] = 0xFF9CBAD7;
        primaryLayer[18] = 18;
        imageRatios[18] = 43;
        fontIndexes[18] = FontManager.indexByLocale("Chewy", "가비아 솔미체", "");

        // 20: 배달의민족 도현체 (Chewy)
        fillColors[20] = 0xFFFBE908;
        strokeColors[20] = 0xFF010101;
        shadowColors[20] = 0xFF010101;
        effectSlotA[20] = 13;
        effectSlotB[20] = 17;
        imageRatios[20] = 1610;
        fontIndexes[20] = FontManager.indexByLocale("Chewy", "배달의민족 도현체", "");

        // 21: 가비아 납작블럭체 (Chewy, variant=2)
        fillColors[21] = 0xFFFBE908;
        strokeColors[21] = 0xFFFFFFFF;
        shadowColors[21] = 0xFF010101;
        // Slot value 0 is a valid effect id, so getEffectMask(21) sets mask entries 0, 11 and 37.
        effectSlotA[21] = 0;
        effectSlotB[21] = 37;
        effectSlotC[21] = 11;
        transitionTypes[21] = 2;
        imageRatios[21] = 1610;
        fontIndexes[21] = FontManager.indexByLocale("Chewy", "가비아 납작블럭체", "");

        // 19: 배달의민족 도현체 (Lobster-Regular)
        fillColors[19] = 0xFF8A2BE2;
        strokeColors[19] = 0xFFFFFFFF;
        shadowColors[19] = 0xFF010101;
        effectSlotA[19] = 20;
        imageRatios[19] = 1610;
        fontIndexes[19] = FontManager.indexByLocale("Lobster-Regular", "배달의민족 도현체", "");

        // 22: 배달의민족 도현체 (Lobster-Regular, ls=-0.3)
        fillColors[22] = 0xFFFFFFFF;
        strokeColors[22] = 0xFF010101;
        shadowColors[22] = 0xFF818B9D;
        effectSlotA[22] = 5;
        letterSpacings[22] = -0.3f;
        imageRatios[22] = 1610;
        fontIndexes[22] = FontManager.indexByLocale("Lobster-Regular", "배달의민족 도현체", "");

        // 10: 가비아 솔미체 (AveriaGruesaLibre-Regular, ls=-0.15)
        fillColors[10] = 0xFFFF4081;
        strokeColors[10] = 0xFF010101;
        shadowColors[10] = 0xFFEDAAB3;
        effectSlotA[10] = 28;
        effectSlotB[10] = 5;
        letterSpacings[10] = -0.15f;
        fontIndexes[10] = FontManager.indexByLocale("AveriaGruesaLibre-Regular", "가비아 솔미체", "");
        imageRatios[10] = 1610;

        // 11: 스웨거체 (Orbitron-Regular, ls=-0.15)
        fillColors[11] = 0xFF1E90FF;
        strokeColors[11] = 0xFF010101;
        shadowColors[11] = 0xFFFFDD89;
        effectSlotA[11] = 28;
        effectSlotB[11] = 5;
        letterSpacings[11] = -0.15f;
        yOffsets[11] = -10;
        fontIndexes[11] = FontManager.indexByLocale("Orbitron-Regular", "스웨거체", "");
        imageRatios[11] = 1610;

        // 12: 다래손글씨체 (AveriaGruesaLibre-Regular)
        fillColors[12] = 0xFFFFFFFF;
        strokeColors[12] = 0xFF010101;
        shadowColors[12] = 0xFFFFDD89;
        effectSlotA[12] = 15;
        effectSlotB[12] = 13;
        effectSlotC[12] = 19;
        effectSlotD[12] = 23;
        fontIndexes[12] = FontManager.indexByLocale("AveriaGruesaLibre-Regular", "다래손글씨체", "");
        imageRatios[12] = 1610;

        // 24: 야놀자야체 (Comfortaa-Bold)
        fillColors[24] = 0xFFFFFFFF;
        strokeColors[24] = 0xFF010101;
        shadowColors[24] = 0xFFEDAAB3;
        effectSlotA[24] = 0;
        effectSlotB[24] = 6;
        effectSlotC[24] = 10;
        fontIndexes[24] = FontManager.indexByLocale("Comfortaa-Bold", "야놀자야체", "");
        imageRatios[24] = 1610;

        // 26: no font
        fillColors[26] = 0xFF010101;
        strokeColors[26] = 0xFFFFFFFF;
        shadowColors[26] = 0xFF9CBAD7;
        effectSlotA[26] = 12;
        effectSlotB[26] = 3;
        // No fontIndexes entry is written for this preset, so it keeps the array default of 0.
        imageRatios[26] = 1610;

        // 27: 큐트신민상체 (SigmarOne)
        fillColors[27] = 0xFFFF0000;
        strokeColors[27] = 0xFF010101;
        shadowColors[27] = 0xFF010101;
        effectSlotA[27] = 16;
        effectSlotB[27] = 11;
        fontIndexes[27] = FontManager.indexByLocale("SigmarOne", "큐트신민상체", "");
        imageRatios[27] = 1610;

        // 28: 다래손글씨체 (SigmarOne)
        fillColors[28] = 0xFFFF0000;
        strokeColors[28] = 0xFF010101;
        shadowColors[28] = 0xFF9CBAD7;
        effectSlotA[28] = 16;
        effectSlotB[28] = 11;
        fontIndexes[28] = FontManager.indexByLocale("SigmarOne", "다래손글씨체", "");
        imageRatios[28] = 1610;

        // 7: 가비아 솔미체 (Chewy)
        fillColors[7] = 0xFFFF4081;
        strokeColors[7] = 0xFFFFFFFF;
        yOffsets[7] = 15;
        shadowColors[7] = 0xFFFFDD89;
        imageRatios[7] = 1610;
        fontIndexes[7] = FontManager.indexByLocale("Chewy", "가비아 솔미체", "");

        // 29: 야놀자야체 (DeliusUnicase-Bold)
        fillColors[29] = 0xFFFFFFFF;
        strokeColors[29] = 0xFF010101;
        shadowColors[29] = 0xFFFFDD89;
        effectSlotA[29] = 3;
        effectSlotB[29] = 13;
        effectSlotC[29] = 19;
        imageRatios[29] = 1610;
        fontIndexes[29] = FontManager.indexByLocale("DeliusUnicase-Bold", "야놀자야체", "");

        // 23: 가비아 솔미체 (Comfortaa-Light)
        fillColors[23] = 0xFFFFFFFF;
        strokeColors[23] = 0xFFFF0000;
        shadowColors[23] = 0xFF010101;
        effectSlotA[23] = 25;
        yOffsets[23] = 10;
        imageRatios[23] = 1610;
        fontIndexes[23] = FontManager.indexByLocale("Comfortaa-Light", "가비아 솔미체", "");

        // 30: 고양체 (SigmarOne)
        fillColors[30] = 0xFFFFFFFF;
        strokeColors[30] = 0xFF010101;
        shadowColors[30] = 0xFF9CBAD7;
        effectSlotA[30] = 3;
        effectSlotB[30] = 13;
        effectSlotC[30] = 0;
        effectSlotD[30] = 23;
        imageRatios[30] = 1610;
        fontIndexes[30] = FontManager.indexByLocale("SigmarOne", "고양체", "");

        // 25: 고양체 (Bangers)
        fillColors[25] = 0xFFFFFFFF;
        strokeColors[25] = 0xFF010101;
        shadowColors[25] = 0xFFFF6600;
        effectSlotA[25] = 5;
        imageRatios[25] = 1610;
        fontIndexes[25] = FontManager.indexByLocale("Bangers", "고양체", "");

        // 31: 가비아 솔미체 (ShortStack-Regular)
        fillColors[31] = 0xFFFFFFFF;
        strokeColors[31] = 0xFF010101;
        // This shadow color comes from ColorUtils.withAlpha with 0x88 instead of a literal.
        // Presets 31 and 32 are the only ones built this way.
        shadowColors[31] = ColorUtils.withAlpha(0x88, 0xFF9CBF5F);
        effectSlotA[31] = 0;
        effectSlotB[31] = 10;
        effectSlotC[31] = 3;
        // Ratio 169 is used by every preset from 31 to 39. Most of presets 1 to 30 use 1610, and
        // presets 40 and 41 use 11.
        imageRatios[31] = 169;
        fontIndexes[31] = FontManager.indexByLocale("ShortStack-Regular", "가비아 솔미체", "");

        // 32: 야놀자야체 (Comfortaa-Bold, variant=2)
        fillColors[32] = 0xFF010101;
        strokeColors[32] = 0xFFFFFFFF;
        shadowColors[32] = ColorUtils.withAlpha(0x88, 0xFFF7906E);
        effectSlotA[32] = 10;
        effectSlotC[32] = 7;
        transitionTypes[32] = 2;
        imageRatios[32] = 169;
        fontIndexes[32] = FontManager.indexByLocale("Comfortaa-Bold", "야놀자야체", "");

        // 33: 미생체 (Comfortaa-Light)
        fillColors[33] = 0xFFFFFFFF;
        strokeColors[33] = 0xFF010101;
        shadowColors[33] = 0xFFE47886;
        effectSlotA[33] = 10;
        effectSlotC[33] = 5;
        imageRatios[33] = 169;
        fontIndexes[33] = FontManager.indexByLocale("Comfortaa-Light", "미생체", "");

        // 34: 고양체 (Quicksand-Light)
        fillColors[34] = 0xFFFFFFFF;
        strokeColors[34] = 0xFF010101;
        shadowColors[34] = 0xFF9CBAD7;
        effectSlotA[34] = 38;
        effectSlotB[34] = 35;
        effectSlotC[34] = 3;
        imageRatios[34] = 169;
        fontIndexes[34] = FontManager.indexByLocale("Quicksand-Light", "고양체", "");

        // 35: 고양체 (Comfortaa-Light)
        fillColors[35] = 0xFF010101;
        shadowColors[35] = 0xFFFFCD52;
        strokeColors[35] = 0xFFFFFFFF;
        effectSlotA[35] = 10;
        primaryLayer[35] = 7;
        imageRatios[35] = 169;
        fontIndexes[35] = FontManager.indexByLocale("Comfortaa-Light", "고양체", "");

        // 36: 고양체 (DeliusUnicase-Bold)
        fillColors[36] = 0xFFFBE908;
        shadowColors[36] = 0xFFA5CDC1;
        strokeColors[36] = 0xFF010101;
        effectSlotA[36] = 11;
        effectSlotB[36] = 23;
        imageRatios[36] = 169;
        fontIndexes[36] = FontManager.indexByLocale("DeliusUnicase-Bold", "고양체", "");

        // 37: 미생체 (GloriaHallelujah)
        fillColors[37] = 0xFFFBE908;
        shadowColors[37] = 0xFF9CBAD7;
        strokeColors[37] = 0xFF010101;
        effectSlotA[37] = 10;
        imageRatios[37] = 169;
        fontIndexes[37] = FontManager.indexByLocale("GloriaHallelujah", "미생체", "");

        // 38: 배달의민족 주아체 (DeliusUnicase-Bold)
        fillColors[38] = 0xFFFF4081;
        shadowColors[38] = 0xFF9CBAD7;
        strokeColors[38] = 0xFF010101;
        effectSlotA[38] = 13;
        effectSlotB[38] = 17;
        imageRatios[38] = 169;
        fontIndexes[38] = FontManager.indexByLocale("DeliusUnicase-Bold", "배달의민족 주아체", "");

        // 39: 배달의민족 주아체 (Lobster-Regular)
        fillColors[39] = 0xFFFFFDC2;
        shadowColors[39] = 0xFF9CBAD7;
        strokeColors[39] = 0xFFFF4081;
        effectSlotA[39] = 18;
        imageRatios[39] = 169;
        fontIndexes[39] = FontManager.indexByLocale("Lobster-Regular", "배달의민족 주아체", "");

        // 40: Bangers
        fillColors[40] = 0xFFFFFFFF;
        strokeColors[40] = 0xFF010101;
        shadowColors[40] = 0xFFFF6600;
        effectSlotA[40] = 11;
        primaryLayer[40] = 6;
        // An empty string is passed as the second name here, unlike the other presets, which all
        // pass a non-empty second name.
        fontIndexes[40] = FontManager.indexByLocale("Bangers", "", "");
        imageRatios[40] = 11;

        // 41: no font
        fillColors[41] = 0xFFFFFFFF;
        strokeColors[41] = 0xFF010101;
        shadowColors[41] = 0xFFA5CDC1;
        // Preset 41 fills no effect slots and two layer slots, so getEffectMask(41) is all false
        // while getLayerMask(41) is true only at 7 and 8. Its fontIndexes entry is never written
        // and stays 0.
        primaryLayer[41] = 8;
        secondaryLayer[41] = 7;
        imageRatios[41] = 11;
    }

    /**
     * Builds a fresh 40-entry mask for a preset code and sets true at each non-negative effect
     * slot id. code must be 0..41 or the slot lookups throw ArrayIndexOutOfBoundsException, and
     * initialize() must have run first. Example: code 30 has slots 3, 13, 0, 23 and -1, so entries
     * 0, 3, 13 and 23 are true. An id repeated in two slots just sets the same entry twice.
     */
    public static boolean[] getEffectMask(int code) {
        boolean[] mask = new boolean[40];
        for (int i = 0; i < 40; i++) mask[i] = false;
        // A slot id of 40 or more would throw ArrayIndexOutOfBoundsException here, because the
        // mask length is fixed at 40 whatever ids are stored.
        if (effectSlotA[code] >= 0) mask[effectSlotA[code]] = true;
        if (effectSlotB[code] >= 0) mask[effectSlotB[code]] = true;
        if (effectSlotC[code] >= 0) mask[effectSlotC[code]] = true;
        if (effectSlotD[code] >= 0) mask[effectSlotD[code]] = true;
        if (effectSlotE[code] >= 0) mask[effectSlotE[code]] = true;
        return mask;
    }

    /**
     * Works like getEffectMask but over the three layer slots, with a 19-entry mask and the same
     * preconditions. For example, code 35 yields true only at index 7, and code 1, which has no
     * layers, yields all false.
     */
    public static boolean[] getLayerMask(int code) {
        boolean[] mask = new boolean[19];
        for (int i = 0; i < 19; i++) mask[i] = false;
        // A layer id above 18 would fall outside the 19-entry mask and throw
        // ArrayIndexOutOfBoundsException.
        if (primaryLayer[code] >= 0) mask[primaryLayer[code]] = true;
        if (secondaryLayer[code] >= 0) mask[secondaryLayer[code]] = true;
        if (tertiaryLayer[code] >= 0) mask[tertiaryLayer[code]] = true;
        return mask;
    }
}
