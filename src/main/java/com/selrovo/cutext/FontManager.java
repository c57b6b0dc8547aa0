/*
 * Builds the single font list the app shows and looks up fonts in it by name and by locale.
 * initFontList finds the locale index and gathers fonts from three sources: the app and download
 * folders, the bundled assets for the locale, and the system font folders. The system fonts come
 * either all at once or as a deduplicated set cached in a text file. initFontList merges the three
 * sources behind Typeface.DEFAULT at index 0 into the shared fontList, which indexOfFont,
 * getFontName and getTypefaceByLocale read. It also sets localeIndex, which drives pickByLocale
 * and indexByLocale, so all of these rely on initFontList having run first.
 */
package com.selrovo.cutext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import com.selrovo.cutext.util.AnimationExporter;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public final class FontManager {
    /**
     * Shared result of initFontList; index 0 holds Typeface.DEFAULT, which the lookups fall back
     * to.
     */
    public static FontList fontList;
    /**
     * Position of the device language in R.array.locale, or 0 when no entry matches.
     */
    public static int localeIndex;
    public static Typeface koreanTypeface;
    public static String[] excludedFontNames;

    /**
     * Loads every font file from the first system font folder that exists, without deduplication.
     * A font that fails to load becomes Typeface.DEFAULT but still gets its file name. If no
     * folder exists, the list is empty.
     */
    private static FontList loadSystemFonts() {
        File systemFontDir = new File("/system/font");
        FilenameFilter fontFilter = new FilenameFilter() {
            @Override
            public final boolean accept(File dir, String filename) {
                return isFontFile(filename);
            }
        };

        FontList result = new FontList();
        // The folders are tried in this order, and only the first existing one is read.
        if (!systemFontDir.exists()) systemFontDir = new File("/system/fonts");
        if (!systemFontDir.exists()) systemFontDir = new File("/data/fonts");
        if (!systemFontDir.exists()) {
            result.names = new String[0];
            result.typefaces = new Typeface[0];
        } else {
            File[] systemFonts = systemFontDir.listFiles(fontFilter);
            result.typefaces = new Typeface[systemFonts.length];
            for (int i = 0; i < result.typefaces.length; i++) {
                try {
                    result.typefaces[i] = Typeface.createFromFile(systemFonts[i].toString());
                } catch (Exception e) {
                    result.typefaces[i] = Typeface.DEFAULT;
                }
            }

            result.names = new String[systemFonts.length];
            for (int i = 0; i < systemFonts.length; i++) {
                try {
                    if (result.typefaces[i] != null)
                        result.names[i] = getFontNameFromPath(systemFonts[i].toString());
                    else result.names[i] = "";
                } catch (Exception e) {
                    result.names[i] = "";
                }
                // Clears the array entry once its name is read, so the result keeps only the
                // typefaces and names.
                systemFonts[i] = null;
            }
        }
        return result;
    }

    /**
     * Loads the bundled fonts from the asset folder for the given locale code. The first pass
     * counts the font files so both arrays are sized exactly. The second pass fills them in
     * listing order and names each font by its file name without the R.string.ttf suffix. A load
     * failure leaves Typeface.DEFAULT with an empty name in that slot, and an unreadable folder
     * gives an empty list.
     */
    private static FontList loadAssetFonts(Context context, String locale) {
        String ttf = context.getResources().getString(R.string.ttf);
        String assetFontPath = context.getResources().getString(R.string.fontPath) + locale;
        FontList result = new FontList();

        try {
            String[] assetFonts = context.getAssets().list(assetFontPath);
            int fontCount = 0;

            for (int i = 0; i < assetFonts.length; i++) {
                if (isFontFile(assetFonts[i]))
                    fontCount++;
            }

            result.typefaces = new Typeface[fontCount];
            result.names = new String[fontCount];
            int fontIndex = 0;
            for (int i = 0; i < assetFonts.length; i++) {
                if (isFontFile(assetFonts[i])) {
                    try {
                        result.typefaces[fontIndex] = Typeface.createFromAsset(context.getAssets(), assetFontPath + "/" + assetFonts[i]);
                        result.names[fontIndex] = assetFonts[i].replace(ttf, "");
                    } catch (Exception e) {
                        result.typefaces[fontIndex] = Typeface.DEFAULT;
                        result.names[fontIndex] = "";
                    }
                    fontIndex++;
                }
            }

        } catch (IOException e) {
            result.typefaces = new Typeface[0];
            result.names = new String[0];
        }

        return result;
    }

    /**
     * Returns the system fonts, either from paths cached in the temp folder or, when the cache is
     * missing or empty, by scanning a system font folder. The scan drops fonts whose sample
     * character measures the same as another font's and writes the kept paths to the cache, so
     * later calls reuse them. Any failure during the scan gives an empty list and deletes a
     * non-empty cache, so the next call scans again.
     */
    private static FontList loadCachedOrScanFonts(String example, Context context) {
        FontList result = new FontList();

        File cacheFile = new File(AppConfig.tempDir + "puretypefacelist2.txt");
        String cached = AnimationExporter.readTextFile(cacheFile.toString());

        // A null read and a zero-length file both count as no usable cache.
        if (cached == null || cacheFile.length() <= 0) {
            try {
                File systemFontDir = new File("/system/font");
                if (!systemFontDir.exists()) systemFontDir = new File("/system/fonts");
                if (!systemFontDir.exists()) systemFontDir = new File("/data/fonts");
                if (!systemFontDir.exists()) {
                    result.names = new String[0];
                    result.typefaces = new Typeface[0];
                    return result;
                }
                FilenameFilter fontFilter = new FilenameFilter() {
                    @Override
                    public final boolean accept(File dir, String filename) {
                        return isFontFile(filename);
                    }
                };
                File[] systemFonts = systemFontDir.listFiles(fontFilter);

                result.typefaces = new Typeface[systemFonts.length];
                for (int i = 0; i < result.typefaces.length; i++) {
                    try {
                        result.typefaces[i] = Typeface.createFromFile(systemFonts[i].toString());
                    } catch (Exception e) {
                        result.typefaces[i] = Typeface.DEFAULT;
                    }
                }

                Paint paint = new Paint();
                Rect[] rect = new Rect[result.typefaces.length];
                new Rect();
                boolean[] keepFlags = new boolean[result.typefaces.length];
                paint.setColor(Color.BLACK);
                // Only the first character of example is measured, at text size 5, so fonts that
                // differ only in other glyphs or in finer detail count as equal.
                paint.setTextSize(5f);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setTextAlign(Paint.Align.LEFT);

                // A font with a null typeface gets no bounds; the comparison below checks the
                // typefaces before reading rect, so those empty slots are never read.
                for (int i = 0; i < result.typefaces.length; i++) {
                    if (result.typefaces[i] != null) {
                        paint.setTypeface(result.typefaces[i]);
                        rect[i] = new Rect();
                        paint.getTextBounds(example, 0, 1, rect[i]);
                    }
                }
                // Font 0 is always kept and serves as the reference for the first pass.
                keepFlags[0] = true;

                // Compare the bounds of the sample character to drop fonts that render it identically
                for (int i = 0; i < result.typefaces.length - 1; i++) {
                    // Worked example with widths 3, 3 and 4 (same heights). Font 1 is cleared
                    // because its bounds equal font 0. Font 2 is kept because they differ and its
                    // width exceeds 1. Result: kept, dropped, kept. Only font 0 keeps fonts; each
                    // later kept font only drops the fonts after it that match it.
                    if (keepFlags[i]) {
                        for (int k = i + 1; k < result.typefaces.length; k++) {
                            if (result.typefaces[i] != null && result.typefaces[k] != null
                                    && (rect[i].width() != rect[k].width() || rect[i].height() != rect[k].height())) {
                                if (i == 0 && rect[k].width() > 1) keepFlags[k] = true;
                            } else keepFlags[k] = false;
                        }
                    }
                }

                // This first pass counts the kept fonts and skips any path containing the
                // R.string.DroidSansFallback name, so the arrays below match exactly what the
                // second pass copies.
                int count = 0;
                for (int i = 0; i < keepFlags.length; i++) {
                    if (keepFlags[i]) {
                        if (!systemFonts[i].toString().contains(context.getResources().getString(R.string.DroidSansFallback)))
                            if (result.typefaces[i] != null)
                                count++;
                    }
                }

                FontList filteredResult = new FontList();
                filteredResult.typefaces = new Typeface[count];
                filteredResult.names = new String[count];
                FileWriter writer = new FileWriter(AppConfig.tempDir + "puretypefacelist2.txt");
                int resultIndex = 0;

                for (int i = 0; i < keepFlags.length; i++) {
                    try {
                        if (keepFlags[i]) {
                            if (!systemFonts[i].toString().contains(context.getResources().getString(R.string.DroidSansFallback)))
                                if (result.typefaces[i] != null) {
                                    filteredResult.typefaces[resultIndex] = result.typefaces[i];
                                    filteredResult.names[resultIndex] = getFontNameFromPath(systemFonts[i].toString());
                                    // Each kept path goes on its own line; the cached branch reads
                                    // the paths back with split.
                                    writer.write(systemFonts[i] + "\n");
                                    resultIndex++;
                                }
                        }
                        systemFonts[i] = null;
                    } catch (Exception e) {
                    }
                }
                // Only the scan path writes the cache; a failure before close goes to the catch
                // block, which removes any partial file.
                writer.flush();
                writer.close();
                result.names = null;
                result.typefaces = null;

                return filteredResult;
            } catch (Exception e) {
                result = new FontList();
                result.names = new String[0];
                result.typefaces = new Typeface[0];

                cacheFile = new File(AppConfig.tempDir + "puretypefacelist2.txt");

                if (cacheFile.length() > 0)
                    try {
                        cacheFile.delete();
                    } catch (Exception e2) {
                    }
                return result;
            }
        } else {
            // String.split drops trailing empty strings, so the newline after the last path adds
            // no entry. The cache stores only paths, so each font is reloaded and renamed from its
            // path every time.
            String[] fontPaths = cached.split("\n");
            result.names = new String[fontPaths.length];
            result.typefaces = new Typeface[fontPaths.length];

            for (int i = 0; i < fontPaths.length; i++) {
                try {
                    result.names[i] = getFontNameFromPath(fontPaths[i]);
                    result.typefaces[i] = Typeface.createFromFile(fontPaths[i]);
                } catch (Exception e) {
                    result.names[i] = "";
                    result.typefaces[i] = Typeface.DEFAULT;
                }
            }

            return result;
        }
    }

    /**
     * There is no bounds check, so index must lie within fontList.names once initFontList has run.
     */
    public static String getFontName(int index) {
        return fontList.names[index];
    }

    /**
     * Chooses among three strings by localeIndex; any other index returns the alphabet string.
     */
    public static String pickByLocale(String alphabet, String korean, String japanese) {
        switch (localeIndex) {
            case 0:
                return alphabet;
            case 1:
                return korean;
            case 2:
                return japanese;
            default:
                return alphabet;
        }
    }

    /**
     * Loads a bundled font from the ko asset folder and the list of excluded names that
     * isExcludedFont checks.
     */
    public static void loadResources(Context context) {
        koreanTypeface = Typeface.createFromAsset(context.getAssets(), "font/ttf-ko/고양체.ttf");
        excludedFontNames = context.getResources().getStringArray(R.array.cacat);
    }

    /**
     * Matches with contains rather than on the ending, so any name holding .ttf or .otf anywhere
     * passes.
     */
    static boolean isFontFile(String filename) {
        return filename.contains(".ttf") || filename.contains(".otf");
    }

    /**
     * Returns -1 when the list is missing, the position of the first exact name match, or 0 when
     * the name is absent or its typeface is null. Slot 0 holds Typeface.DEFAULT, so a caller
     * indexing with the result gets the default font for an unknown name.
     */
    public static int indexOfFont(String name) {
        if (fontList == null) return -1;
        else if (fontList.typefaces == null) return -1;
        else if (fontList.names != null) {
            for (int i = 0; i < fontList.names.length; i++) {
                if (fontList.names[i].equals(name))
                    if (fontList.typefaces[i] != null) return i;
                    else return 0;
            }
            return 0;
        } else return -1;
    }

    /**
     * Works like pickByLocale but returns the list position of the chosen name; a localeIndex
     * outside 0 to 2 returns 0.
     */
    public static int indexByLocale(String alphabet, String korean, String japanese) {
        switch (localeIndex) {
            case 0:
                return indexOfFont(alphabet);
            case 1:
                return indexOfFont(korean);
            case 2:
                return indexOfFont(japanese);
            default:
                return 0;
        }
    }

    /**
     * Collects the font files from the app folder and then from the downloads folder into one
     * list, with the app fonts first. If either folder cannot be listed, listFiles returns null,
     * and the exception empties the whole list.
     */
    private static FontList loadExternalFonts() {
        FontList result = new FontList();

        try {
            FilenameFilter fontFilter = new FilenameFilter() {
                @Override
                public final boolean accept(File dir, String filename) {
                    return isFontFile(filename);
                }
            };

            File[] appFonts = new File(AppConfig.appDir).listFiles(fontFilter);
            // Uses a fallback downloads path when loadSettings has not set one, and stores it back
            // for later calls.
            if (AppConfig.downloadDir == null)
                AppConfig.downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/");
            File[] downloadFonts = AppConfig.downloadDir.listFiles(fontFilter);
            result.typefaces = new Typeface[appFonts.length + downloadFonts.length];
            result.names = new String[appFonts.length + downloadFonts.length];
            int fontIndex = 0;

            for (int i = 0; i < appFonts.length; i++) {
                if (i < result.names.length) {
                    try {
                        result.typefaces[fontIndex] = Typeface.createFromFile(appFonts[i]);
                        result.names[fontIndex] = getFontNameFromPath(appFonts[i].toString());
                    } catch (Exception e) {
                        result.typefaces[fontIndex] = Typeface.DEFAULT;
                        result.names[fontIndex] = "";
                    }
                    fontIndex++;
                }
            }

            for (int j = 0; j < downloadFonts.length; j++)
                if (fontIndex < result.names.length) {
                    try {
                        result.typefaces[fontIndex] = Typeface.createFromFile(downloadFonts[j]);
                        result.names[fontIndex] = getFontNameFromPath(downloadFonts[j].toString());
                    } catch (Exception e) {
                        result.typefaces[fontIndex] = Typeface.DEFAULT;
                        result.names[fontIndex] = "";
                    }
                    fontIndex++;
                }

        } catch (Exception e) {
            result.typefaces = new Typeface[0];
            result.names = new String[0];
        }

        return result;
    }

    /**
     * Rebuilds fontList. The last two characters of the language code are matched against
     * R.array.locale, and the matching index picks both the asset folder and the sample string
     * used for deduplication. An exception in a later step stops the merge, so fontList then holds
     * only what was copied before it.
     */
    public static void initFontList(Context context) {
        try {
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            lang = lang.substring(lang.length() - 2);

            String[] langCodes = context.getResources().getStringArray(R.array.locale);
            localeIndex = 0;

            for (int i = 0; i < langCodes.length; i++)
                if (lang.equals(langCodes[i])) {
                    localeIndex = i;
                    break;
                }

            String defaultLangCode = context.getResources().getStringArray(R.array.locale)[localeIndex];
            String exampleAlphabet = context.getResources().getStringArray(R.array.compareExample1)[localeIndex];
            context.getResources().getStringArray(R.array.compareExample2);

            // The Korean font and the excluded names are loaded only once, on the first call.
            if (koreanTypeface == null) loadResources(context);

            fontList = new FontList();
            FontList systemFonts = new FontList();
            FontList externalFonts = new FontList();
            FontList assetFonts = new FontList();

            // Each loader returns empty arrays rather than null when it finds nothing, so the
            // length sum below can add them directly.
            assetFonts = loadAssetFonts(context, defaultLangCode);
            externalFonts = loadExternalFonts();
            // When showSystemFontAll is set, every system font is listed and the cache file is
            // neither read nor written.
            systemFonts = AppConfig.showSystemFontAll
                    ? loadSystemFonts()
                    : loadCachedOrScanFonts(exampleAlphabet, context);

            // There is one extra slot for the default font. Example: 2 external, 3 asset and 5
            // system fonts give 11 slots, with the external fonts at 1 to 2, the asset fonts at 3
            // to 5 and the system fonts at 6 to 10. The order matters because indexOfFont returns
            // the first matching name.
            fontList.typefaces = new Typeface[systemFonts.typefaces.length + assetFonts.typefaces.length + externalFonts.typefaces.length + 1];
            fontList.names = new String[fontList.typefaces.length];

            fontList.typefaces[0] = Typeface.DEFAULT;
            fontList.names[0] = context.getResources().getText(R.string.defaultFont).toString();
            int fontIndex = 1;

            for (int i = 0; i < externalFonts.typefaces.length; i++) {
                fontList.typefaces[fontIndex] = externalFonts.typefaces[i];
                fontList.names[fontIndex] = externalFonts.names[i];
                fontIndex++;
            }
            // Each source list is cleared once it is copied into fontList.
            externalFonts.typefaces = null;
            externalFonts.names = null;

            for (int i = 0; i < assetFonts.typefaces.length; i++) {
                fontList.typefaces[fontIndex] = assetFonts.typefaces[i];
                fontList.names[fontIndex] = assetFonts.names[i];
                fontIndex++;
            }
            assetFonts.names = null;
            assetFonts.typefaces = null;

            for (int i = 0; i < systemFonts.typefaces.length; i++) {
                fontList.typefaces[fontIndex] = systemFonts.typefaces[i];
                fontList.names[fontIndex] = systemFonts.names[i];
                fontIndex++;
            }
            systemFonts.typefaces = null;
            systemFonts.names = null;

        } catch (Exception e) {
        }
    }

    /**
     * Picks the name for the current locale and returns its typeface. A localeIndex outside 0 to 2
     * maps to the empty name and returns Typeface.DEFAULT, as does a missing list. An unknown name
     * resolves to index 0, the default slot.
     */
    public static Typeface getTypefaceByLocale(String alphabet, String korean, String japanese) {
        if (fontList == null) return Typeface.DEFAULT;
        else if (fontList.typefaces == null) return Typeface.DEFAULT;
        else if (fontList.names == null) return Typeface.DEFAULT;
        else {
            switch (localeIndex) {
                case 0:
                    break;
                case 1:
                    alphabet = korean;
                    break;
                case 2:
                    alphabet = japanese;
                    break;
                default:
                    alphabet = "";
                    break;
            }
            if (alphabet.equals("")) return Typeface.DEFAULT;
            else {
                int index = indexOfFont(alphabet);
                if ((index >= 0) && (index < fontList.typefaces.length))
                    try {
                        return fontList.typefaces[index];
                    } catch (Exception e) {
                        return Typeface.DEFAULT;
                    }
                else return Typeface.DEFAULT;
            }
        }
    }

    /**
     * Does an exact, case-sensitive match against the names read by loadResources, so
     * excludedFontNames must be loaded first.
     */
    public static boolean isExcludedFont(String name) {
        boolean contains = false;
        for (int i = 0; i < excludedFontNames.length; i++) {
            if (excludedFontNames[i].equals(name)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Takes the text after the last slash and removes .ttf, so /system/fonts/Sample-Regular.ttf
     * gives Sample-Regular. Names ending in .otf keep their extension, and a path without a slash
     * is used whole.
     */
    private static String getFontNameFromPath(String path) {
        try {
            return path.substring(path.lastIndexOf("/") + 1).replace(".ttf", "");
        } catch (Exception e) {
        }
        return "";
    }
}
