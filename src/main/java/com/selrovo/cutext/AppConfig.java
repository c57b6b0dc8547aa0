/*
 * Holds the app's settings and storage paths in static fields that the rest of the code reads
 * directly. loadSettings fills them from the default shared preferences and string resources, and
 * it also creates the temp and app folders. createDirectories then makes the auto-save, msg,
 * photo, video and preset folders, so it needs the paths that loadSettings sets. buildFilePath and
 * newFileName join these directories, temp names, prefix and extensions into output paths, so they
 * give usable results only after loadSettings has run.
 */
package com.selrovo.cutext;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.selrovo.cutext.util.BitmapUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public final class AppConfig {
    /**
     * These defaults stay in force until loadSettings reads the preference of the same name; the
     * numeric settings are stored there as strings and parsed.
     */
    public static int imageSize = 480;
    public static int imageRatio = 1610;
    public static int imageQuality = 100;
    public static int textOnPhotoSize = 1440;
    public static int animatedGifSize = 720;
    private static String animatedTempName;
    private static String staticTempName;
    /**
     * Treated as an opaque option string read from preferences; loadSettings restores this same
     * value when parsing fails.
     */
    public static String dithering = "=dither=bayer:bayer_scale=3";
    public static boolean showFontName = true;
    public static boolean showSystemFontAll = false;
    public static int patternScrollX = 0;
    public static boolean autoSaveEnabled = false;
    public static String tempDir;
    public static String appDir;
    public static File downloadDir;
    public static String filesDirPath;
    /**
     * Both formats are null until loadSettings matches a stored code of 0, 1 or 2.
     */
    public static Bitmap.CompressFormat messageFormat;
    public static Bitmap.CompressFormat photoFormat;
    public static int previewSize = 480;
    public static String autoSaveDir;
    public static String msgDir;
    public static String photoDir;
    public static String videoDir;
    public static String presetDir;
    public static int timeStartMillis = 0;
    public static int timeEndMillis = 0;
    private static String cuPrefix;
    public static String gifExt;
    public static String jpgExt;
    public static String pngExt;
    public static String webpExt;
    private static String mp4Ext;
    private static String datExt;
    public static int textSize = 1;
    public static boolean busy = false;

    /**
     * Passes the current ratio and size settings to BitmapUtils.scaleByAspect, so the result
     * follows the latest values loaded by loadSettings.
     */
    public static int getScaledWidth() {
        return BitmapUtils.scaleByAspect(imageRatio, imageSize);
    }

    public static String getRandomTip(Activity act) {
        String lang = act.getResources().getConfiguration().locale.getLanguage();
        // Only the last two characters of the language code are kept for the comparison below.
        lang = lang.substring(lang.length() - 2);
        // Only these three languages get a random entry from R.array.tip; every other language
        // gets the fixed example string.
        if (lang.equals("ko") || lang.equals("en") || lang.equals("ja")) {
            String[] tips = act.getResources().getStringArray(R.array.tip);
            Random r = new Random();
            int idx = r.nextInt(tips.length);
            // Bounds the index to the array range before it is used.
            if (idx >= tips.length) idx = tips.length - 1;
            else if (idx < 0) idx = 0;
            String result = tips[idx];
            // Tips store line breaks as the literal word CRLF, which is turned into real newlines
            // here.
            return result.replace("CRLF", "\n");
        } else return act.getResources().getString(R.string.example);
    }

    /**
     * Builds a path from a directory, a base name, the id and an extension chosen by format. When
     * not saving, it uses the temp folder and a fixed temp name, which is the animated one for
     * mode above 1 and the static one otherwise. When saving, it uses the auto-save folder and a
     * timestamped name. Example: isSaving false, mode 2, format 3 and id "a" give tempDir +
     * animatedTempName + "a" + gifExt. Format codes outside 0 to 5 add no extension.
     */
    public static String buildFilePath(boolean isSaving, int mode, int format, String id) {
        StringBuilder path = new StringBuilder();

        if (!isSaving) path.append(tempDir);
        else path.append(autoSaveDir);

        if (!isSaving) {
            if (mode > 1) path.append(animatedTempName);
            else path.append(staticTempName);
        }
        else path.append(newFileName());

        path.append(id);

        switch (format) {
            case 0: path.append(jpgExt);
            break;
            case 1: path.append(pngExt);
            break;
            case 2: path.append(webpExt);
            break;
            case 3: path.append(gifExt);
            break;
            case 4: path.append(mp4Ext);
            break;
            case 5: path.append(datExt);
            break;
        }

        return path.toString();
    }

    /**
     * Preferences hold the numbers as strings, so a non-numeric value throws NumberFormatException
     * and jumps to the catch block. That block sets its listed fields to fixed values, while
     * imageSize keeps whatever it held at that point.
     */
    public static void loadSettings(Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            imageRatio = Integer.parseInt(sp.getString("imageRatio", "1610"));
            imageQuality = Integer.parseInt(sp.getString("imageQuality", "100"));
            imageSize = Integer.parseInt(sp.getString("imageSize", "480"));
            animatedGifSize = Integer.parseInt(sp.getString("animatedGifSize", "720"));
            showFontName = sp.getBoolean("showFontName", true);
            showSystemFontAll = sp.getBoolean("showSystemFontAll", false);
            textOnPhotoSize = Integer.parseInt(sp.getString("textOnPhotoSize", "1440"));
            dithering = sp.getString("dithering", "=dither=bayer:bayer_scale=3");

            // A stored code other than 0, 1 or 2 matches no case and leaves the previous format in
            // place.
            switch (sp.getString("messageFormat", "1")) {
                case "0": messageFormat = Bitmap.CompressFormat.JPEG;
                break;
                case "1": messageFormat = Bitmap.CompressFormat.PNG;
                break;
                case "2": messageFormat = Bitmap.CompressFormat.WEBP;
            }

            switch (sp.getString("photoFormat", "0")) {
                case "0": photoFormat = Bitmap.CompressFormat.JPEG;
                break;
                case "1": photoFormat = Bitmap.CompressFormat.PNG;
                break;
                case "2": photoFormat = Bitmap.CompressFormat.WEBP;
            }

        } catch (Exception e) {
            // These fallback values differ from the declared field defaults for imageRatio and
            // showFontName.
            imageRatio = 169;
            imageQuality = 100;
            animatedGifSize = 720;
            textOnPhotoSize = 1440;
            showFontName = false;
            showSystemFontAll = false;
            messageFormat = Bitmap.CompressFormat.PNG;
            photoFormat = Bitmap.CompressFormat.JPEG;
            dithering = "=dither=bayer:bayer_scale=3";
        }

        try {
            // getExternalFilesDir returns null when external storage is unavailable. The resulting
            // exception skips every path assignment below, but the resource lookups after this
            // block still run.
            String externalFilesDir = context.getExternalFilesDir(null).toString();
            autoSaveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + context.getResources().getString(R.string.autoSaveFolder);
            // tempDir is in app-specific external storage, while appDir and autoSaveDir are in
            // shared storage.
            tempDir = externalFilesDir + context.getResources().getString(R.string.tempFolder);
            appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cuText/";
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            msgDir = appDir + "msg/";
            photoDir = appDir + "photo/";
            videoDir = appDir + "video/";
            presetDir = appDir + "preset/";

            try {
                File tmpDir = new File(tempDir);
                // mkdir creates only the last folder, so it succeeds only when the parent already
                // exists.
                if (!tmpDir.exists()) tmpDir.mkdir();
            } catch (Exception ignored) {}
            try {
                File appDirFile = new File(appDir);
                if (!appDirFile.exists()) appDirFile.mkdir();
            } catch (Exception ignored) {}

        } catch (Exception ignored) {}

        // buildFilePath and newFileName use these base names and extensions from string resources;
        // datExt is the only one fixed in code.
        filesDirPath = context.getFilesDir().toString() + "/";
        animatedTempName = context.getResources().getString(R.string.animatedTempFileName);
        staticTempName = context.getResources().getString(R.string.staticTempFileName);
        gifExt = context.getResources().getString(R.string.gif);
        jpgExt = context.getResources().getString(R.string.jpg);
        webpExt = context.getResources().getString(R.string.webp);
        cuPrefix = context.getResources().getString(R.string.cu);
        pngExt = context.getResources().getString(R.string.png);
        mp4Ext = context.getResources().getString(R.string.mp4);
        datExt = ".dat";
    }

    public static int getImageSize() {
        return imageSize;
    }

    /**
     * Joins the prefix with the current epoch milliseconds, so two calls within the same
     * millisecond return the same name.
     */
    public static String newFileName() {
        return cuPrefix + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Strips ".webp" from every name containing it in the msg, photo and video folders, so
     * "a.webp" becomes "a". If a folder cannot be listed, listFiles returns null, and the
     * resulting exception skips the folders after it.
     */
    public static void renameWebpFiles() {
        try {
            FilenameFilter webpFilter = new FilenameFilter() {
                @Override
                public final boolean accept(File dir, String filename) {
                    return filename.contains(".webp");
                }
            };

            File[] msgFiles = new File(msgDir).listFiles(webpFilter);
            for (int i = 0; i < msgFiles.length; i++)
                msgFiles[i].renameTo(new File(msgFiles[i].toString().replace(".webp", "")));

            File[] photoFiles = new File(photoDir).listFiles(webpFilter);
            for (int i = 0; i < photoFiles.length; i++)
                photoFiles[i].renameTo(new File(photoFiles[i].toString().replace(".webp", "")));

            File[] videoFiles = new File(videoDir).listFiles(webpFilter);
            for (int i = 0; i < videoFiles.length; i++)
                videoFiles[i].renameTo(new File(videoFiles[i].toString().replace(".webp", "")));
        } catch (Exception ignored) {}
    }

    /**
     * Must run after loadSettings, which sets every path used here.
     */
    public static void createDirectories() {
        try {
            File dir = new File(autoSaveDir);
            if (!dir.exists()) dir.mkdir();
            // If the auto-save folder still does not exist, saving falls back to the DCIM root.
            if (!dir.exists()) autoSaveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
        } catch (Exception e) {
            autoSaveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
        }
        try {
            File msgDirFile = new File(msgDir);
            if (!msgDirFile.exists()) msgDirFile.mkdir();
            // A .nomedia file tells the Android media scanner to skip the folder, which keeps
            // these files out of gallery apps; the preset folder gets none.
            File noMedia = new File( msgDir + ".nomedia");
            if (!noMedia.exists()) noMedia.createNewFile();
        } catch (Exception ignored) {}
        try {
            File photoDirFile = new File(photoDir);
            if (!photoDirFile.exists()) photoDirFile.mkdir();
            File noMedia = new File( photoDir + ".nomedia");
            if (!noMedia.exists()) noMedia.createNewFile();
        } catch (Exception ignored) {}
        try {
            File videoDirFile = new File(videoDir);
            if (!videoDirFile.exists()) videoDirFile.mkdir();
            File noMedia = new File( videoDir + ".nomedia");
            if (!noMedia.exists()) noMedia.createNewFile();
        } catch (Exception ignored) {}
        try {
            File presetDirFile = new File(presetDir);
            if (!presetDirFile.exists()) presetDirFile.mkdir();
        } catch (Exception ignored) {}
    }
}
