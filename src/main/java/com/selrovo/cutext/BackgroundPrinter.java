package com.selrovo.cutext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Paints the shape behind a text: a plain fill in color while no effect flag is on, otherwise one
 * shape or pattern per flag, all in color at alpha. The rendering is kept in a bitmap and reused
 * while the size and the settings stay; callers drop cache or background to free it.
 */
public final class BackgroundPrinter {
    /** Flag count; modes 10 to 16 are patterns that the text printer also cuts or keeps. */
    public static final int effectCount = 19;

    public static final class Fx {
        public final boolean[] flags = new boolean[effectCount];
    }

    public int color = 0xFFFFFFFF;
    public int alpha = 255;
    /** Inset of mode 9's card, in pixels. */
    public int margin = 0;
    public final Fx fx = new Fx();
    /** Rendering for draw(Canvas, Rect, int), at the last rect's size. */
    public Bitmap cache;
    /** Canvas that paints the last rendering. */
    public Canvas renderer;
    /** Rendering for draw(Canvas), at the last canvas's size. */
    public Bitmap background;
    /** cache turned by the last orientation asked for. */
    public Bitmap savingSource;
    private int savingOrientation;
    private String cacheState, backgroundState;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** A transparent printer starts at alpha 0, so it shows nothing until its alpha is raised. */
    public BackgroundPrinter(Context context, boolean transparent) {
        if (transparent) alpha = 0;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Turns effect mode on, or off when it is on. */
    public void setFx(int mode) {
        fx.flags[mode] = !fx.flags[mode];
    }

    /** Copies the flags into this printer's own array, which text printers may share. */
    public void setFxSettings(boolean[] flags) {
        for (int i = 0; i < effectCount; i++) fx.flags[i] = i < flags.length && flags[i];
    }

    /** "color,alpha,margin,flags" with the flags as a run of 0 and 1. */
    public String serialize() {
        StringBuilder bits = new StringBuilder();
        for (boolean f : fx.flags) bits.append(f ? '1' : '0');
        return color + "," + alpha + "," + margin + "," + bits;
    }

    public void loadSerializedData(String data) {
        String[] part = data.trim().split(",");
        color = Integer.parseInt(part[0]);
        alpha = Integer.parseInt(part[1]);
        margin = Integer.parseInt(part[2]);
        for (int i = 0; i < effectCount; i++) fx.flags[i] = i < part[3].length() && part[3].charAt(i) == '1';
    }

    /** Fills the whole canvas. */
    public void draw(Canvas canvas) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        if (w <= 0 || h <= 0) return;
        String state = serialize();
        if (background == null || background.getWidth() != w || background.getHeight() != h || !state.equals(backgroundState)) {
            background = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            renderer = new Canvas(background);
            render(renderer, w, h);
            backgroundState = state;
        }
        canvas.drawBitmap(background, 0, 0, null);
    }

    /**
     * Fills rect. A non-zero orientation (degrees) turns the shapes by that much about the rect's
     * centre, so they keep their look on a canvas that the caller turned the other way.
     */
    public void draw(Canvas canvas, Rect rect, int orientation) {
        int w = rect.width(), h = rect.height();
        if (w <= 0 || h <= 0) return;
        boolean turned = orientation % 180 != 0;
        int rw = turned ? h : w, rh = turned ? w : h;
        String state = serialize();
        if (cache == null || cache.getWidth() != rw || cache.getHeight() != rh || !state.equals(cacheState)) {
            cache = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
            renderer = new Canvas(cache);
            render(renderer, rw, rh);
            cacheState = state;
            savingSource = null;
        }
        if (orientation == 0) {
            canvas.drawBitmap(cache, rect.left, rect.top, null);
            return;
        }
        if (savingSource == null || savingOrientation != orientation) {
            Matrix m = new Matrix();
            m.setRotate(orientation);
            savingSource = Bitmap.createBitmap(cache, 0, 0, rw, rh, m, true);
            savingOrientation = orientation;
        }
        canvas.drawBitmap(savingSource, rect.exactCenterX() - savingSource.getWidth() / 2f,
                rect.exactCenterY() - savingSource.getHeight() / 2f, null);
    }

    private void render(Canvas c, int w, int h) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        boolean any = false;
        for (int mode = 0; mode < effectCount; mode++) {
            if (!fx.flags[mode]) continue;
            any = true;
            drawShape(c, mode, w, h);
        }
        if (!any) c.drawRect(0, 0, w, h, paint);
    }

    private void drawShape(Canvas c, int mode, int w, int h) {
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
        float s = Math.max(4, Math.min(w, h) / 8f);
        Path p = new Path();
        switch (mode) {
            case 0: // star
                for (int i = 0; i < 10; i++) {
                    double a = Math.PI * i / 5 - Math.PI / 2;
                    float rr = i % 2 == 0 ? r : r * 0.45f;
                    float x = cx + (float) Math.cos(a) * rr * w / (2 * r), y = cy + (float) Math.sin(a) * rr * h / (2 * r);
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close();
                c.drawPath(p, paint);
                break;
            case 1: // circle
                c.drawCircle(cx, cy, r, paint);
                break;
            case 2: // heart
                p.moveTo(cx, h * 0.95f);
                p.cubicTo(-w * 0.35f, h * 0.45f, w * 0.2f, -h * 0.25f, cx, h * 0.25f);
                p.cubicTo(w * 0.8f, -h * 0.25f, w * 1.35f, h * 0.45f, cx, h * 0.95f);
                c.drawPath(p, paint);
                break;
            case 3: // diamond
                p.moveTo(cx, 0); p.lineTo(w, cy); p.lineTo(cx, h); p.lineTo(0, cy); p.close();
                c.drawPath(p, paint);
                break;
            case 4: // speech bubble
                c.drawRoundRect(new RectF(0, 0, w, h * 0.8f), s, s, paint);
                p.moveTo(w * 0.2f, h * 0.75f); p.lineTo(w * 0.15f, h); p.lineTo(w * 0.4f, h * 0.75f); p.close();
                c.drawPath(p, paint);
                break;
            case 5: // triangle
                p.moveTo(cx, 0); p.lineTo(w, h); p.lineTo(0, h); p.close();
                c.drawPath(p, paint);
                break;
            case 6: // pill
                c.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, paint);
                break;
            case 7: // horizontal stripes
                for (float y = 0; y < h; y += 2 * s) c.drawRect(0, y, w, y + s, paint);
                break;
            case 8: // rounded rectangle
                c.drawRoundRect(new RectF(0, 0, w, h), s, s, paint);
                break;
            case 9: // card inside a margin
                c.drawRect(margin, margin, w - margin, h - margin, paint);
                break;
            case 10: // dots
                for (float y = s / 2; y < h; y += s) for (float x = s / 2; x < w; x += s) c.drawCircle(x, y, s / 4, paint);
                break;
            case 11: // bars, one for each quarter of the height
                for (int i = 0; i < 4; i++) c.drawRect(0, h * i / 4f + h / 16f, w, h * (i + 1) / 4f - h / 16f, paint);
                break;
            case 12: // checks
                for (int y = 0; y * s < h; y++) for (int x = y % 2; x * s < w; x += 2) c.drawRect(x * s, y * s, (x + 1) * s, (y + 1) * s, paint);
                break;
            case 13: // diagonal stripes
                paint.setStrokeWidth(s / 2);
                for (float x = -h; x < w; x += s) c.drawLine(x, h, x + h, 0, paint);
                break;
            case 14: // grid
                paint.setStrokeWidth(Math.max(1, s / 6));
                for (float x = 0; x <= w; x += s) c.drawLine(x, 0, x, h, paint);
                for (float y = 0; y <= h; y += s) c.drawLine(0, y, w, y, paint);
                break;
            case 15: // columns
                for (float x = 0; x < w; x += 2 * s) c.drawRect(x, 0, x + s, h, paint);
                break;
            case 16: // fade from the top
                paint.setShader(new LinearGradient(0, 0, 0, h, color & 0x00FFFFFF, color | 0xFF000000, Shader.TileMode.CLAMP));
                paint.setAlpha(alpha);
                c.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
                break;
            case 17: // hexagon
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI * i / 3;
                    float x = cx + (float) Math.cos(a) * w / 2, y = cy + (float) Math.sin(a) * h / 2;
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close();
                c.drawPath(p, paint);
                break;
            case 18: // cloud
                c.drawOval(new RectF(0, h * 0.35f, w * 0.55f, h), paint);
                c.drawOval(new RectF(w * 0.45f, h * 0.35f, w, h), paint);
                c.drawOval(new RectF(w * 0.2f, 0, w * 0.8f, h * 0.75f), paint);
                break;
        }
        paint.setStrokeWidth(0);
    }
}
