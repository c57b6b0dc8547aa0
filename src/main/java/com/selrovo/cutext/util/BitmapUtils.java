/*
 * Bitmap helpers for sizing, decoding, rotating, scaling, saving and validating images, plus
 * shared static paint and shader state. Aspect sizing uses ratios encoded as their digits:
 * scaleByAspect turns a width into a height, and scaleByInverseAspect turns it back. The decoders
 * read bounds first, choose a power-of-two sample size, then decode, and the path-based decoder
 * also applies EXIF rotation through rotateBitmap. initResources must run before the shared paints
 * and ringShader are used; AnimationExporter treats a null ringShader as the sign that it has not
 * run.
 */
package com.selrovo.cutext.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.media.ExifInterface;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.R;
import com.selrovo.cutext.TextPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class BitmapUtils {
    /**
     * Both paints are configured only in initResources; until then they have default settings.
     */
    public static final Paint bitmapPaint = new Paint();
    public static final Paint strokePaint = new Paint();
    /**
     * Stays null until initResources runs.
     */
    public static Shader ringShader;
    public static TextPrinter settings;
    public static BackgroundPrinter cutextHelper;

    // The ratio is encoded as its digits, e.g. 169 for 16:9 and 11 for 1:1.
    public static int scaleByAspect(int ratio, int width) {
        // Width times the first part over the second, e.g. 169 with width 900 gives 1600. A code
        // not listed gives 0.
        switch (ratio) {
            case 169:
                return scaleByRatio(16, 9, width);
            case 916:
                return scaleByRatio(9, 16, width);
            case 43:
                return scaleByRatio(4, 3, width);
            case 34:
                return scaleByRatio(3, 4, width);
            case 1016:
                return scaleByRatio(10, 16, width);
            case 1610:
                return scaleByRatio(16, 10, width);
            case 11:
                return width;
            default:
                return 0;
        }
    }

    public static int scaleByRatio(int multiplier, int divisor, int max) {
        // The float result is truncated, e.g. 4 and 3 with 100 give 133.
        return (int) ((((float) multiplier) * ((float) max)) / ((float) divisor));
    }

    /**
     * Halves both dimensions, then keeps doubling the sample size while both halved dimensions
     * divided by it still exceed the request. For example, 4000x3000 with a 1000x1000 request
     * yields 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int sampleSize = 1;
        int height = options.outHeight;
        if (width > reqWidth || height > reqHeight) {
            width /= 2;
            for (int halfHeight = height / 2; ; ) {
                // Stops once either side fits, so the decoded image can end up smaller than the
                // request on the other side.
                if (halfHeight / sampleSize <= reqHeight || width / sampleSize <= reqWidth) {
                    break;
                }
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Only the three plain rotation tags map to degrees. A missing or unreadable file, a missing
     * tag and the mirrored orientations all give 0.
     */
    public static synchronized int readExifRotation(String fileName) {
        ExifInterface exif = null;
        int rotation = 0;
        try {
            exif = new ExifInterface(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int exifOrientation = exif.getAttributeInt("Orientation", -1);
            if (exifOrientation != -1) {
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
        }
        return rotation;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        InputStream istr = null;
        Bitmap bitmap = null;
        AssetManager mngr = context.getAssets();
        try {
            istr = mngr.open(fileName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * When rotation produces a new bitmap, the input is recycled, so callers must use only the
     * returned bitmap. A degree of 0, a null input or an OutOfMemoryError returns the input
     * unchanged.
     */
    public static synchronized Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0) {
            if (bitmap != null) {
                Bitmap rotated;
                Matrix m = new Matrix();
                // Rotating about the centre lets createBitmap return a bitmap sized to the rotated
                // bounds, e.g. 200x100 by 90 degrees becomes 100x200.
                m.setRotate((float) degrees, ((float) bitmap.getWidth()) / 2.0f, ((float) bitmap.getHeight()) / 2.0f);
                try {
                    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    if (bitmap != rotated) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                } catch (OutOfMemoryError e) {
                    // keep the unrotated bitmap
                }
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * Returns the same instance when the size already matches; otherwise it returns a new bitmap
     * and leaves the source in place for the caller to manage.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap.getWidth() != newWidth || bitmap.getHeight() != newHeight) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            Matrix m = new Matrix();
            m.postScale(((float) newWidth) / ((float) bmpWidth), ((float) newHeight) / ((float) bmpHeight));
            return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, m, false);
        }
        return bitmap;
    }

    /**
     * Decodes twice: the first pass only fills outWidth and outHeight, which calculateInSampleSize
     * needs to pick the sample size.
     */
    public static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.toString(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.toString(), options);
    }


    /**
     * Returns null when the file is missing or decoding runs out of memory; the decoded bitmap is
     * then rotated according to its EXIF tag.
     */
    public static synchronized Bitmap decodeScaledBitmap(String pathName, int desiredWidth, int desiredHeight) {
        Bitmap bmp = null;
        int targetSize;
        try {
            File file = new File(pathName);
            if (file.exists()) {
                // Only the larger of the two desired sides matters.
                targetSize = desiredHeight > desiredWidth ? desiredHeight : desiredWidth;
                Options options = new Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pathName, options);
                // Images with fewer pixels than target squared are decoded at full size. Larger
                // ones get 2 raised to the rounded log2 of longer side over target, e.g. 4000x3000
                // with target 1000 gives 4, and a 1500 side gives 2.
                if (options.outWidth * options.outHeight >= targetSize * targetSize) {
                    // power-of-two sample size that brings the longer side near the target size
                    options.inSampleSize = (int) Math.pow(2.0d, (double) ((int) Math.round(Math.log(((double) targetSize) / ((double) Math.max(options.outHeight, options.outWidth)))/Math.log(0.5d))));
                }
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inDither = true;
                bmp = BitmapFactory.decodeFile(pathName, options);
                // rotateBitmap may recycle the decoded bitmap and return a replacement, so the
                // result is reassigned.
                bmp = rotateBitmap(bmp, readExifRotation(pathName));
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Only the bounds are decoded, so the returned options carry the size and type but no pixels;
     * null means an exception was thrown.
     */
    public static Options readBitmapOptions(File file) {
        Options opts = null;
        try {
            opts = new Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (Exception e) {
            opts = null;
        }
        return opts;
    }

    /**
     * Must run before ringShader or the configured paints are used; AnimationExporter calls it
     * when ringShader is null.
     */
    public static void initResources(Resources globalResources) {
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(5.0f);

        // The drawable is tiled by mirroring in both directions.
        ringShader = new BitmapShader(BitmapFactory.decodeResource(globalResources, R.drawable.milkyway320), TileMode.MIRROR, TileMode.MIRROR);
    }

    /**
     * Quality comes from AppConfig.imageQuality. Errors are printed but not thrown, so the caller
     * cannot tell whether the file was written.
     */
    public static void saveBitmap(Bitmap bmp, String fullFileName, CompressFormat format) {
        File file = new File(fullFileName);
        try {
            OutputStream stream = new FileOutputStream(file);
            bmp.compress(format, AppConfig.imageQuality, stream);
            stream.flush();
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Uses a fixed quality of 80 and ignores every error silently.
     */
    public static void saveBitmapCompressed(Bitmap bmp, String fullFileName, CompressFormat format) {
        File file = new File(fullFileName);
        try {
            OutputStream stream = new FileOutputStream(file);
            bmp.compress(format, 80, stream);
            stream.flush();
            stream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e2) {
        }
    }

    /**
     * Reads the whole stream into memory in 1 KiB chunks, then reports whether Movie can decode
     * it. Any exception, including a network failure, gives false.
     */
    public static boolean isValidMovie(URL url) {
        try {
            InputStream inputStream = url.openConnection().getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            while (true) {
                int nbread = inputStream.read(data);
                if (nbread != -1) {
                    bos.write(data, 0, nbread);
                } else {
                    inputStream.close();
                    byte[] rawGif = bos.toByteArray();
                    if (Movie.decodeByteArray(rawGif, 0, rawGif.length) != null) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first parameter is the divisor, so the result is multiplier times max over divisor,
     * truncated.
     */
    public static int scaleByInverseRatio(int divisor, int multiplier, int max) {
        return (int) ((((float) multiplier) * ((float) max)) / ((float) divisor));
    }

    // The ratio is encoded as its digits, e.g. 169 for 16:9 and 11 for 1:1.
    public static int scaleByInverseAspect(int ratio, int height) {
        // The inverse of scaleByAspect, e.g. 169 with height 1600 gives 9 * 1600 / 16 = 900. A
        // code not listed gives 0.
        switch (ratio) {
            case 1610:
                return scaleByInverseRatio(16, 10, height);
            case 1016:
                return scaleByInverseRatio(10, 16, height);
            case 34:
                return scaleByInverseRatio(3, 4, height);
            case 43:
                return scaleByInverseRatio(4, 3, height);
            case 916:
                return scaleByInverseRatio(9, 16, height);
            case 169:
                return scaleByInverseRatio(16, 9, height);
            case 11:
                return height;
            default:
                return 0;
        }
    }
}
