/*
 * Renders the preview's text and background into export files, and offers small helpers for files,
 * bundles and shared startup state. For one frame, exportPreview draws straight into a bitmap and
 * saves it as an image. For any other frame count it pulls frame bitmaps from the PreViewer
 * between startSaving and releaseSaving and writes them as numbered files; FFmpegRunner then
 * builds a palette and an animation from those files, and the frames are deleted afterwards.
 * ensureResourcesLoaded and hasLoadFailure probe the same static state in AppConfig, FontManager
 * and BitmapUtils: the first loads whatever is missing, and the second reports whether anything
 * still fails.
 */
package com.selrovo.cutext.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.FontManager;
import com.selrovo.cutext.PreViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class AnimationExporter {

    /**
     * The result is truncated, e.g. 10 dp at density 1.5 gives 15.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, r.getDisplayMetrics());
    }

    /**
     * Returns the file that was written. isSaving is only passed through to
     * AppConfig.buildFilePath, where it helps choose the path.
     */
    public static File exportPreview(boolean isSaving, PreViewer previewView, Context context) {
        int cutextHeight = AppConfig.getImageSize();
        int cutextWidth = AppConfig.getScaledWidth();
        int frameCount = previewView.getAnimationFrameCount();
        // a translucent background needs PNG frames
        boolean isPng = previewView.bgPrinter.alpha < 255;
        File file;
        // Only a count of exactly one takes the direct path; every other count, zero included,
        // goes through frame files and FFmpeg.
        if (frameCount == 1) {
            // The bitmap is getScaledWidth() wide and getImageSize() tall, matching saveWidth and
            // saveHeight below.
            Bitmap scaledBitmap = Bitmap.createBitmap(cutextWidth, cutextHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            int saveHeight = cutextHeight;
            int saveWidth = cutextWidth;
            // Text is scaled from the preview's height to the export height, e.g. a preview
            // spanning 400 px exported at 800 px gives a scale of 2.0.
            double scale = ((double) saveHeight) / ((double) (previewView.bottom - previewView.top));
            // Clears the background field of the printer from getBgPrinter before it draws into
            // the export canvas.
            previewView.getBgPrinter().background = null;
            previewView.getBgPrinter().draw(canvas);
            previewView.getTextPrinter().draw(canvas, new Rect(0, 0, saveWidth, saveHeight), scale);
            // A translucent export is always saved as PNG; an opaque one uses
            // AppConfig.messageFormat for both the file name and the compression.
            if (isPng) {
                file = new File(AppConfig.buildFilePath(isSaving, 1, CompressFormat.PNG.ordinal(), ""));
                BitmapUtils.saveBitmap(scaledBitmap, file.toString(), CompressFormat.PNG);
            } else {
                file = new File(AppConfig.buildFilePath(isSaving, 1, AppConfig.messageFormat.ordinal(), ""));
                BitmapUtils.saveBitmap(scaledBitmap, file.toString(), AppConfig.messageFormat);
            }
        } else {
            // A two-frame animation is exported as three frames, so the loop asks for three
            // bitmaps and the frame rate uses 3.
            if (frameCount == 2) {
                frameCount++;
            }
            String[] frameFiles = new String[frameCount];
            file = new File(AppConfig.buildFilePath(isSaving, frameCount, 3, ""));
            // Odd sizes are rounded up by one, e.g. 301 becomes 302. The same even width is used
            // for the saving buffers and for both FFmpeg scale filters.
            int gifEvenHeight = isOdd(cutextHeight) ? cutextHeight + 1 : cutextHeight;
            int gifEvenWidth = isOdd(cutextWidth) ? cutextWidth + 1 : cutextWidth;
            // startSaving must run before the first getNextBitmapForSaving call; releaseSaving
            // ends that sequence once every frame is written.
            previewView.startSaving(gifEvenWidth, gifEvenHeight);
            for (int i = 0; i < frameCount; i++) {
                if (isPng) {
                    // Three-digit zero-padded names (000, 001, ...) in filesDirPath are what the
                    // image2 input pattern %03d in both FFmpeg commands reads back in order.
                    frameFiles[i] = AppConfig.filesDirPath + String.format("%03d", i) + AppConfig.pngExt;
                    BitmapUtils.saveBitmap(previewView.getNextBitmapForSaving(), frameFiles[i], CompressFormat.PNG);
                    new File(frameFiles[i]);
                } else {
                    frameFiles[i] = AppConfig.filesDirPath + String.format("%03d", i) + AppConfig.jpgExt;

                    BitmapUtils.saveBitmap(previewView.getNextBitmapForSaving(), frameFiles[i], CompressFormat.JPEG);

                    new File(frameFiles[i]);
                }
            }
            previewView.releaseSaving();
            String cmdMakePalette;

            // FFmpeg is installed before either command runs.
            FFmpegRunner.installFfmpeg(context);
            if (isPng) {
                // First pass: palettegen scans every frame at 15 fps and the even width, then
                // writes palette.png, overwriting any earlier one because of -y.
                cmdMakePalette = "-v warning -f image2 -i " + AppConfig.filesDirPath + "%03d.png -vf fps=15,scale=" + gifEvenWidth + ":-1:flags=lanczos,palettegen -y " + AppConfig.filesDirPath + "palette.png";

            } else {
                cmdMakePalette = "-v warning -f image2 -i " + AppConfig.filesDirPath + "%03d.jpg -vf fps=15,scale=" + gifEvenWidth + ":-1:flags=lanczos,palettegen -y " + AppConfig.filesDirPath + "palette.png";
            }

            FFmpegRunner.runFfmpeg(cmdMakePalette);
            // Input rate is twice the frame count times speed percent, e.g. 10 frames at speed 50
            // gives 10.0 frames per second.
            double frameRate = ((double) (frameCount * 2)) * (((double) previewView.getAnimationSpeed()) / 100.0d);
            // A zero or very low speed is clamped to 0.1 frames per second, which keeps the -r
            // value positive.
            if (frameRate < 0.1d) {
                frameRate = 0.1d;
            }
            String convertCommand;
            if (isPng) {
                // Second pass: the frames are read at frameRate, resampled to 15 fps and scaled,
                // then mapped onto the palette, which is the second input [1:v]; -y overwrites the
                // target file.
                convertCommand = "-v warning -r " + frameRate + " -f image2 -i " + AppConfig.filesDirPath + "%03d.png -i " + AppConfig.filesDirPath + "palette.png -lavfi fps=15,scale=" + gifEvenWidth + ":-1:flags=lanczos[x];[x][1:v]paletteuse -y " + file.toString();

            } else {
                convertCommand = "-v warning -r " + frameRate + " -f image2 -i " + AppConfig.filesDirPath + "%03d.jpg -i " + AppConfig.filesDirPath + "palette.png -lavfi fps=15,scale=" + gifEvenWidth + ":-1:flags=lanczos[x];[x][1:v]paletteuse -y " + file.toString();
            }

            FFmpegRunner.runFfmpeg(convertCommand);
            // Only the numbered frames are removed; palette.png stays in filesDirPath until the
            // next export overwrites it.
            for (String deleteFile : frameFiles) {
                File fileToDelete = new File(deleteFile);
                try {
                    fileToDelete.delete();
                } catch (Exception e) {
                }
            }

        }
        return file;
    }

    public static boolean isOdd(int val) {
        // Testing the low bit also works for negatives, e.g. -3 gives true.
        return (val & 1) != 0;
    }

    // Keeps only the digit characters of the text and parses them as one number.
    public static int sumDigits(String text) {
        String digitsOnly = "";
        for (int i = 0; i < text.length(); i++) {
            try {
                // Each character is parsed on its own, so only single digits survive, e.g. "a1-b2"
                // keeps "12"; a lone "-" fails to parse and is dropped.
                digitsOnly = digitsOnly + String.valueOf(Integer.parseInt(text.substring(i, i + 1)));
            } catch (Exception e) {
            }
        }
        // No digits (an empty string) or a number too large for an int both make parseInt throw,
        // so the result is 0.
        try {
            return Integer.parseInt(digitsOnly);
        } catch (Exception e2) {
            return 0;
        }
    }

    public static String findContentUri(Bundle bundle) {
        for (String key : bundle.keySet()) {
            String thisContent = String.valueOf(bundle.get(key));
            if (thisContent.contains("content://")) {
                return thisContent;
            }
        }
        return "";
    }

    /**
     * Returns null when the file does not exist or reading throws an IOException. Otherwise every
     * line gets a '\n' appended, so the result always ends with a newline unless the file is
     * empty.
     */
    public static String readTextFile(String fullFileName) {
        String fileContents = null;
        StringBuilder contents = new StringBuilder();
        File file = new File(fullFileName);
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    contents.append(line);
                    contents.append('\n');
                }
                reader.close();
                fileContents = contents.toString();
            } catch (IOException e) {
            }
        }
        return fileContents;
    }

    // Each probe throws when its data has not been loaded yet.
    public static void ensureResourcesLoaded(Context context) {
        try {
            // Throws when autoSaveDir is null or shorter than two characters, which is taken as
            // the settings not being loaded.
            String test = AppConfig.autoSaveDir.charAt(1) + "";
        } catch (Exception e) {
            AppConfig.loadSettings(context);
        }
        try {
            // Throws when fontList, its names array or the first name is missing, or the array is
            // empty.
            int totalFonts = FontManager.fontList.names[0].length();
        } catch (Exception e2) {
            FontManager.initFontList(context);
        }
        try {
            // Any exception from initResources is swallowed, so hasLoadFailure is the way to find
            // out whether loading succeeded.
            if (BitmapUtils.ringShader == null) {
                BitmapUtils.initResources(context.getResources());
            }
        } catch (Exception e3) {
        }
    }

    /**
     * Replaces the file's contents rather than appending, and ignores every error silently.
     */
    public static void writeTextFile(String fullFileName, String contentsToWrite) {
        try {
            FileWriter fw = new FileWriter(fullFileName);
            fw.write(contentsToWrite);
            fw.flush();
            fw.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the same three probes as ensureResourcesLoaded but loads nothing, returning true if any
     * probe fails.
     */
    public static boolean hasLoadFailure() {
        boolean failure = false;
        try {
            String test = AppConfig.autoSaveDir.charAt(1) + "";
        } catch (Exception e) {
            failure = true;
        }
        try {
            int totalFonts = FontManager.fontList.names[0].length();
        } catch (Exception e2) {
            failure = true;
        }
        try {
            // A null ringShader alone is enough to report failure.
            if (BitmapUtils.ringShader != null) {
                return failure;
            }
            return true;
        } catch (Exception e3) {
            return failure;
        }
    }
}
