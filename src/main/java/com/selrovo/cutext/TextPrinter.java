package com.selrovo.cutext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.selrovo.cutext.util.BitmapUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Draws a text into a box. The text is split into lines, each a piece with its own size, auto
 * size, typeface and style (colours, stroke, skew and the 40 effect flags). Style setters act on
 * the current line while per-line styling (effect 31) is on, otherwise on every line.
 */
public final class TextPrinter {
    public static final int effectCount = 40;
    public static final int[] gradientColorsA = {0xffff0000, 0xffff7f00, 0xffffff00, 0xff00ff00, 0xff0000ff, 0xff4b0082, 0xff8b00ff};
    public static final int[] gradientColorsB = {0xff00c6ff, 0xff0072ff, 0xff00e5a0, 0xff7f00ff, 0xff00c6ff, 0xff0072ff};
    public static final int[] gradientColorsC = {0xffff5f6d, 0xffffc371, 0xffff5f6d};
    private static final int[] goldColors = {0xff9c6c30, 0xffce9c49, 0xfff7c76f, 0xfff6de80, 0xfffbe89c};
    private static final int[] silverColors = {0xffe5e5e5, 0xffd1d1d1, 0xffffffff, 0xffffffff, 0xffd1d1d1, 0xffe5e5e5};

    /** Everything about a line's look but its text and size; a preset carries one of these. */
    public static final class Style {
        public boolean[] flags = new boolean[effectCount];
        int fillColor = 0xFFFFFFFF, fillAlpha = 255;
        int strokeColor = 0xFF010101, strokeAlpha = 255, strokeWidthAdjust = 0;
        float skewX = 0, letterSpacing = 0;
        String fontName = "";
        /** 0 plain fill, 1 pattern image from the assets, 2 photo file. */
        int shaderKind = 0;
        String shaderPath = "";

        Style copy() {
            Style s = new Style();
            s.flags = flags.clone();
            s.fillColor = fillColor; s.fillAlpha = fillAlpha;
            s.strokeColor = strokeColor; s.strokeAlpha = strokeAlpha; s.strokeWidthAdjust = strokeWidthAdjust;
            s.skewX = skewX; s.letterSpacing = letterSpacing; s.fontName = fontName;
            s.shaderKind = shaderKind; s.shaderPath = shaderPath;
            return s;
        }

        String serialize() {
            StringBuilder bits = new StringBuilder();
            for (boolean f : flags) bits.append(f ? '1' : '0');
            return encode(fontName) + "," + fillColor + "," + fillAlpha + "," + strokeColor + "," + strokeAlpha + ","
                    + strokeWidthAdjust + "," + skewX + "," + letterSpacing + "," + bits + "," + shaderKind + "," + encode(shaderPath);
        }

        /** Reads serialize()'s fields from part, starting at index at. */
        void load(String[] part, int at) {
            fontName = decode(part[at]);
            fillColor = Integer.parseInt(part[at + 1]);
            fillAlpha = Integer.parseInt(part[at + 2]);
            strokeColor = Integer.parseInt(part[at + 3]);
            strokeAlpha = Integer.parseInt(part[at + 4]);
            strokeWidthAdjust = Integer.parseInt(part[at + 5]);
            skewX = Float.parseFloat(part[at + 6]);
            letterSpacing = Float.parseFloat(part[at + 7]);
            for (int i = 0; i < effectCount; i++) flags[i] = i < part[at + 8].length() && part[at + 8].charAt(i) == '1';
            shaderKind = Integer.parseInt(part[at + 9]);
            shaderPath = decode(part[at + 10]);
        }
    }

    public static final class Piece {
        public String text = "";
        public int textSize = 40;
        public boolean autoSize = true;
        public Typeface typeface = Typeface.DEFAULT;
        public Style preset = new Style();
        /** Where the last layout put the line, in box pixels. */
        float drawnSize, x, baseline, width, ascent, descent;

        Piece copy() {
            Piece p = new Piece();
            p.textSize = textSize; p.autoSize = autoSize; p.typeface = typeface; p.preset = preset.copy();
            return p;
        }
    }

    public Piece[] pieces = {new Piece()};
    public int currentLine = 0;
    /** Per-line styling: style setters act on the current line only. */
    public boolean effectEnabled = false;
    /** The background's effect flags, shared for its effects 10 to 16, which cut or keep the background around the text. */
    public boolean[] bgFxSettings;
    /** Set by transitions: 100 is normal, more is brighter. */
    public int brightness = 100;
    /** Set by transitions: degrees about the box centre. */
    public float rotation = 0;

    private final Context context;
    private String text = "";
    private int alignHorizontal = 1, alignVertical = 1, sizeAdjust = 0;
    private int alpha = 255, frame = 0;
    private float wave = 0;
    private double lastScale = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<String, Bitmap> shaderImages = new HashMap<>();

    public TextPrinter(Context context) {
        this.context = context;
    }

    static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /** The pieces that style setters act on. */
    private Piece[] targets() {
        return effectEnabled ? new Piece[]{current()} : pieces;
    }

    private Piece current() {
        if (currentLine < 0 || currentLine >= pieces.length) currentLine = 0;
        return pieces[currentLine];
    }

    // ======================= Text and lines =====================

    /** Splits the text into lines; a new line takes the look of the line above it. */
    public void setText(String text) {
        this.text = text;
        String[] lines = text.split("\n", -1);
        Piece[] next = new Piece[lines.length];
        for (int i = 0; i < lines.length; i++) {
            next[i] = i < pieces.length ? pieces[i] : next[i - 1].copy();
            next[i].text = lines[i];
        }
        pieces = next;
        if (currentLine >= pieces.length) currentLine = pieces.length - 1;
    }

    public String getText() {
        return text;
    }

    /** Selects the line under (x, y) in a box of w by h. */
    public void selectLineAt(float w, float h, float x, float y) {
        layout((int) w, (int) h, 1);
        if (!effectEnabled) {
            currentLine = Math.max(0, Math.min(pieces.length - 1, (int) (y / (h / pieces.length))));
            return;
        }
        for (int i = 0; i < pieces.length; i++) {
            if (y <= pieces[i].baseline + pieces[i].descent || i == pieces.length - 1) {
                currentLine = i;
                return;
            }
        }
    }

    /** The current line's text bounds in a box of w by h. */
    public Rect getTextBounds(int w, int h) {
        layout(w, h, 1);
        Piece p = current();
        return new Rect((int) p.x, (int) (p.baseline + p.ascent), (int) (p.x + p.width), (int) (p.baseline + p.descent));
    }

    // ======================= Size and alignment =====================

    public void setTextSize(int size) {
        current().textSize = size;
    }

    /** The current line's size; with auto size, the size it was last drawn at. */
    public int getTextSize() {
        Piece p = current();
        return p.autoSize && p.drawnSize > 0 ? (int) Math.round(p.drawnSize / lastScale) : p.textSize;
    }

    public void setLineTextSize(int line, int size) {
        pieces[line].textSize = size;
    }

    /** Added to every line's size that is not automatic. */
    public void setTextSizeAdjust(int adjust) {
        sizeAdjust = adjust;
    }

    public void setPieceAutoSize(int line, boolean autoSize) {
        pieces[line].autoSize = autoSize;
    }

    public void setAllAutoSize(boolean autoSize) {
        for (Piece p : pieces) p.autoSize = autoSize;
    }

    /** 0 left, 1 centre, 2 right. */
    public void setTextAlignHorizontal(int align) {
        alignHorizontal = align;
    }

    public int getTextAlignHorizontal() {
        return alignHorizontal;
    }

    /** 0 top, 1 middle, 2 bottom. */
    public void setTextAlignVertical(int align) {
        alignVertical = align;
    }

    public int getTextAlignVertical() {
        return alignVertical;
    }

    // ======================= Style =====================

    /** A colour replaces a pattern or photo fill. */
    public void setTextColor(int color) {
        for (Piece p : targets()) { p.preset.fillColor = color; p.preset.shaderKind = 0; }
    }

    public int getTextColor() { return current().preset.fillColor; }

    public void setTextAlpha(int alpha) {
        for (Piece p : targets()) p.preset.fillAlpha = alpha;
    }

    public int getTextAlpha() { return current().preset.fillAlpha; }

    public void setStrokeColor(int color) {
        for (Piece p : targets()) p.preset.strokeColor = color;
    }

    public int getStrokeColor() { return current().preset.strokeColor; }

    public void setStrokeAlpha(int alpha) {
        for (Piece p : targets()) p.preset.strokeAlpha = alpha;
    }

    public int getStrokeAlpha() { return current().preset.strokeAlpha; }

    /** -50..50: the stroke is (8 + adjust) percent of the text size, none at -8 or less. */
    public void setStrokeWidthAdjust(int adjust) {
        for (Piece p : targets()) p.preset.strokeWidthAdjust = adjust;
    }

    public int getStrokeWidthAdjust() { return current().preset.strokeWidthAdjust; }

    public void setTextSkewX(float skew) {
        for (Piece p : targets()) p.preset.skewX = skew;
    }

    public float getTextSkewX() { return current().preset.skewX; }

    /** In ems, as Paint.setLetterSpacing. */
    public void setLetterSpacing(float spacing) {
        for (Piece p : targets()) p.preset.letterSpacing = spacing;
    }

    /** A name from FontManager's list; an unknown name gives the default font. */
    public void setTypeface(String fontName) {
        int index = FontManager.indexOfFont(fontName);
        Typeface typeface = index >= 0 ? FontManager.fontList.typefaces[index] : Typeface.DEFAULT;
        for (Piece p : targets()) { p.preset.fontName = fontName; p.typeface = typeface; }
    }

    public Typeface getTypeface() { return current().typeface; }

    /** Fills the text with an image of the assets, such as "pattern/dots.png". */
    public void setPattern(String assetPath) {
        for (Piece p : targets()) { p.preset.shaderKind = 1; p.preset.shaderPath = assetPath; }
    }

    /** Fills the text with a photo file. */
    public void setPhotoShader(String filePath) {
        for (Piece p : targets()) { p.preset.shaderKind = 2; p.preset.shaderPath = filePath; }
    }

    public void setFxSettings(boolean[] flags) {
        for (Piece p : targets())
            for (int i = 0; i < effectCount; i++) p.preset.flags[i] = i < flags.length && flags[i];
    }

    /** The current line's effect flags themselves, not a copy. */
    public boolean[] getFxSettings() { return current().preset.flags; }

    /** Effect 31, per-line styling, is turned for the whole text and switches effectEnabled with it. */
    public void toggleEffect(int effect) {
        boolean on = !current().preset.flags[effect];
        for (Piece p : effect == 31 ? pieces : targets()) p.preset.flags[effect] = on;
        if (effect == 31) effectEnabled = on;
    }

    public void setEffectEnabled(boolean enabled) {
        effectEnabled = enabled;
    }

    // ======================= Transitions =====================

    /** Alpha of the whole drawing, 0..255. */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Swings the letters up and down by this share of the text size. */
    public void setWave(float wave) {
        this.wave = wave;
    }

    /** True while a line flips (effects 7 and 37), which advanceFrame moves on. */
    public boolean isAnimated() {
        for (Piece p : pieces) if (p.preset.flags[7] || p.preset.flags[37]) return true;
        return false;
    }

    public void advanceFrame() {
        frame = (frame + 1) % 16;
    }

    // ======================= Serial forms =====================

    /** The text, alignment and every line's size and style. No part holds ';' or ':' itself. */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(encode(text)).append('&').append(alignHorizontal).append('&').append(alignVertical).append('&')
                .append(sizeAdjust).append('&').append(effectEnabled ? 1 : 0).append('&').append(currentLine).append('&');
        if (bgFxSettings != null) for (boolean f : bgFxSettings) sb.append(f ? '1' : '0');
        sb.append('&');
        for (int i = 0; i < pieces.length; i++) {
            if (i > 0) sb.append('!');
            sb.append(pieces[i].textSize).append(',').append(pieces[i].autoSize ? 1 : 0).append(',').append(pieces[i].preset.serialize());
        }
        return sb.toString();
    }

    public void loadSerializedData(String data) {
        String[] part = data.trim().split("&", -1);
        setText(decode(part[0]));
        alignHorizontal = Integer.parseInt(part[1]);
        alignVertical = Integer.parseInt(part[2]);
        sizeAdjust = Integer.parseInt(part[3]);
        effectEnabled = part[4].equals("1");
        if (part[6].length() > 0) {
            bgFxSettings = new boolean[part[6].length()];
            for (int i = 0; i < bgFxSettings.length; i++) bgFxSettings[i] = part[6].charAt(i) == '1';
        }
        String[] lines = part[7].split("!");
        for (int i = 0; i < lines.length && i < pieces.length; i++) {
            String[] field = lines[i].split(",", -1);
            pieces[i].textSize = Integer.parseInt(field[0]);
            pieces[i].autoSize = field[1].equals("1");
            pieces[i].preset.load(field, 2);
            pieces[i].typeface = typefaceOf(pieces[i].preset.fontName);
        }
        currentLine = Math.min(Integer.parseInt(part[5]), pieces.length - 1);
    }

    /** The current line's style and the alignment, without text or sizes. */
    public String serializePreset() {
        return alignHorizontal + "&" + alignVertical + "&" + (effectEnabled ? 1 : 0) + "&" + current().preset.serialize();
    }

    /** Gives every line the preset's style. */
    public void loadPresetData(String data) {
        String[] part = data.trim().split("&", -1);
        alignHorizontal = Integer.parseInt(part[0]);
        alignVertical = Integer.parseInt(part[1]);
        effectEnabled = part[2].equals("1");
        Style style = new Style();
        style.load(part[3].split(",", -1), 0);
        for (Piece p : pieces) { p.preset = style.copy(); p.typeface = typefaceOf(style.fontName); }
    }

    private static Typeface typefaceOf(String fontName) {
        int index = fontName.length() == 0 ? -1 : FontManager.indexOfFont(fontName);
        return index >= 0 ? FontManager.fontList.typefaces[index] : Typeface.DEFAULT;
    }

    // ======================= Layout =====================

    private void setupPaint(Piece p, float size) {
        setupPaint(paint, p, size);
    }

    private static void setupPaint(Paint paint, Piece p, float size) {
        boolean[] f = p.preset.flags;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTypeface(p.typeface);
        paint.setTextSize(size);
        paint.setTextSkewX(p.preset.skewX + (f[26] ? -0.25f : 0));
        paint.setLetterSpacing(p.preset.letterSpacing + (f[35] ? 0.2f : 0));
        paint.setTextScaleX(f[24] ? 1.5f : f[25] ? 0.7f : 1f);
        paint.setUnderlineText(f[4]);
        paint.setStrikeThruText(f[6]);
    }

    private static String shown(Piece p) {
        return p.preset.flags[27] ? p.text.toUpperCase() : p.text;
    }

    /**
     * Sizes and places every line in a box of w by h. Without per-line styling each line gets an
     * equal band of the height; with it, lines are stacked at their own heights. An automatic size
     * fills the line's width, up to 80 percent of its band.
     */
    private void layout(int w, int h, double scale) {
        lastScale = scale;
        int n = pieces.length;
        float pad = w * 0.04f, band = h / (float) n, total = 0;
        for (Piece p : pieces) {
            float size = (float) ((p.textSize + sizeAdjust) * scale);
            if (p.autoSize) {
                setupPaint(p, 100);
                float full = paint.measureText(shown(p).length() == 0 ? " " : shown(p));
                size = Math.min(100 * (w - 2 * pad) / Math.max(full, 1), band * 0.8f);
            }
            measure(p, Math.max(1, size));
            total += p.descent - p.ascent;
        }
        if (effectEnabled && total > h) {
            float shrink = h / total;
            total = 0;
            for (Piece p : pieces) {
                if (p.autoSize) measure(p, Math.max(1, p.drawnSize * shrink));
                total += p.descent - p.ascent;
            }
        }
        float top = effectEnabled ? (h - total) * alignVertical / 2f : 0;
        for (int i = 0; i < n; i++) {
            Piece p = pieces[i];
            float lineHeight = p.descent - p.ascent;
            if (effectEnabled) {
                p.baseline = top - p.ascent;
                top += lineHeight;
            } else {
                p.baseline = i * band + (band - lineHeight) * alignVertical / 2f - p.ascent;
            }
            p.x = alignHorizontal == 0 ? pad : alignHorizontal == 2 ? w - pad - p.width : (w - p.width) / 2f;
        }
    }

    private void measure(Piece p, float size) {
        setupPaint(p, size);
        Paint.FontMetrics m = paint.getFontMetrics();
        p.drawnSize = size;
        // Metrics of a font that reports none are taken as usual proportions.
        p.ascent = m.ascent < 0 ? m.ascent : -0.93f * size;
        p.descent = m.descent > 0 ? m.descent : 0.24f * size;
        p.width = paint.measureText(shown(p));
    }

    // ======================= Drawing =====================

    public void draw(Canvas canvas) {
        draw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 1);
    }

    /** Draws into rect; sizes that are not automatic are multiplied by scale. */
    public void draw(Canvas canvas, Rect rect, double scale) {
        int w = rect.width(), h = rect.height();
        if (w <= 0 || h <= 0) return;
        layout(w, h, scale);
        int save = canvas.save();
        canvas.translate(rect.left, rect.top);
        if (rotation != 0) canvas.rotate(rotation, w / 2f, h / 2f);
        cutBackground(canvas, w, h);
        if (alpha < 255) canvas.saveLayerAlpha(new RectF(0, 0, w, h), alpha);
        for (Piece p : pieces) drawPiece(canvas, p);
        canvas.restoreToCount(save);
    }

    private RectF lineRect(Piece p, float grow) {
        return new RectF(p.x - grow, p.baseline + p.ascent - grow, p.x + p.width + grow, p.baseline + p.descent + grow);
    }

    /** The background's effects 10 to 16 cut the background that lies under the text. */
    private void cutBackground(Canvas c, int w, int h) {
        if (bgFxSettings == null) return;
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (int mode = 10; mode <= 16 && mode < bgFxSettings.length; mode++) {
            if (!bgFxSettings[mode]) continue;
            Path path = new Path();
            boolean keepInside = mode == 11 || mode == 12 || mode == 14 || mode == 16;
            for (Piece p : pieces) {
                setupPaint(p, p.drawnSize);
                switch (mode) {
                    case 10: // a gap around the letters
                    case 12: // the background left as a thick rim around the letters
                        Path letters = new Path();
                        paint.getTextPath(shown(p), 0, shown(p).length(), p.x, p.baseline, letters);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(p.drawnSize * (mode == 10 ? 0.3f : 0.5f));
                        Path rim = new Path();
                        paint.getFillPath(letters, rim);
                        path.addPath(rim);
                        path.addPath(letters);
                        break;
                    case 13: // the letters cut out; they are drawn without fill
                        paint.getTextPath(shown(p), 0, shown(p).length(), p.x, p.baseline, path);
                        break;
                    case 11: // the background kept behind each line
                    case 15: // each line's band cut out
                        path.addRect(lineRect(p, p.drawnSize * 0.1f), Path.Direction.CW);
                        break;
                    case 16: // a bar kept under each line
                        path.addRect(new RectF(0, p.baseline - p.drawnSize * 0.3f, w, p.baseline + p.descent), Path.Direction.CW);
                        break;
                    case 14: // the background kept in one block round the text
                        path.addRoundRect(lineRect(p, p.drawnSize * 0.25f), p.drawnSize / 3, p.drawnSize / 3, Path.Direction.CW);
                        break;
                }
            }
            if (keepInside) path.setFillType(Path.FillType.INVERSE_WINDING);
            c.save();
            c.clipRect(0, 0, w, h);
            c.drawPath(path, clear);
            c.restore();
        }
    }

    private void drawPiece(Canvas c, Piece p) {
        Style st = p.preset;
        boolean[] f = st.flags;
        String s = shown(p);
        if (s.length() == 0) return;
        float size = p.drawnSize, cx = p.x + p.width / 2, cy = p.baseline + (p.ascent + p.descent) / 2;
        float strokeWidth = Math.max(0, size * (8 + st.strokeWidthAdjust) / 100f);
        int save = c.save();
        if (f[7]) c.scale(flipScale(), 1, cx, cy);
        if (f[37]) c.scale(1, flipScale(), cx, cy);
        if (f[21]) c.rotate(180, cx, cy);
        if (f[22]) c.scale(-1, 1, cx, cy);
        if (f[36]) c.rotate(-8, cx, cy);

        // behind the letters
        if (f[19]) { setupPaint(p, size); paint.setColor(st.strokeColor); paint.setAlpha(0x66); c.drawRect(lineRect(p, size * 0.1f), paint); }
        if (f[30]) { setupPaint(p, size); stroke(st.strokeColor, st.strokeAlpha, size * 0.05f); c.drawRect(lineRect(p, size * 0.15f), paint); }
        if (f[14]) {
            c.save();
            c.scale(1, -1, cx, p.baseline + p.descent);
            letters(c, p, s, fill(p, st.fillColor, 0x55), 0, 0);
            c.restore();
        }
        if (f[1]) letters(c, p, s, fill(p, 0xFF000000, 0x88), size * 0.08f, size * 0.08f);
        if (f[23]) { Paint q = fill(p, 0xFF000000, 0xAA); q.setMaskFilter(new BlurMaskFilter(size / 6, BlurMaskFilter.Blur.NORMAL)); letters(c, p, s, q, size * 0.1f, size * 0.1f); }
        if (f[17]) for (int i = 12; i > 0; i--) letters(c, p, s, fill(p, st.strokeColor, 0x40), i * size / 40, i * size / 40);
        if (f[5]) for (int i = 6; i > 0; i--) letters(c, p, s, fill(p, st.strokeColor, st.strokeAlpha), i * size / 50, i * size / 50);
        if (f[3]) { Paint q = fill(p, st.strokeColor, 255); q.setMaskFilter(new BlurMaskFilter(size / 4, BlurMaskFilter.Blur.OUTER)); letters(c, p, s, q, 0, 0); }
        if (f[18]) { Paint q = fill(p, st.fillColor, 255); q.setMaskFilter(new BlurMaskFilter(size / 3, BlurMaskFilter.Blur.NORMAL)); letters(c, p, s, q, 0, 0); }
        if (f[39]) { setupPaint(p, size); stroke(0xFFFFFFFF, 255, strokeWidth * 2.5f + size * 0.1f); letters(c, p, s, paint, 0, 0); }

        // the outline
        if (strokeWidth > 0 || f[12]) {
            setupPaint(p, size);
            stroke(st.strokeColor, st.strokeAlpha, Math.max(strokeWidth, f[12] ? size * 0.04f : 0));
            if (f[28]) paint.setPathEffect(new DashPathEffect(new float[]{size / 8, size / 12}, 0));
            if (f[38]) paint.setShader(new LinearGradient(p.x, 0, p.x + p.width, 0, gradientColorsA, null, Shader.TileMode.CLAMP));
            letters(c, p, s, paint, 0, 0);
            if (f[11]) { stroke(0xFFFFFFFF, 255, strokeWidth / 3); paint.setPathEffect(null); paint.setShader(null); letters(c, p, s, paint, 0, 0); }
        }

        // the letters, unless hollow (12) or cut out of the background (13)
        boolean cutOut = bgFxSettings != null && bgFxSettings.length > 13 && bgFxSettings[13];
        if (!f[12] && !cutOut) {
            Paint q = fill(p, st.fillColor, st.fillAlpha);
            Shader shader = fillShader(p);
            if (shader != null) q.setShader(shader);
            if (f[10]) q.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, size / 12));
            if (f[13]) q.setMaskFilter(new BlurMaskFilter(size / 20, BlurMaskFilter.Blur.SOLID));
            if (f[16]) { q.setStyle(Paint.Style.FILL_AND_STROKE); q.setStrokeWidth(size / 25); }
            letters(c, p, s, q, 0, 0);
        }
        c.restoreToCount(save);
    }

    private float flipScale() {
        float v = (float) Math.cos(frame * Math.PI / 8);
        return Math.abs(v) < 0.05f ? 0.05f : v;
    }

    private void stroke(int color, int strokeAlpha, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha(strokeAlpha);
        paint.setColorFilter(brightnessFilter());
    }

    private Paint fill(Piece p, int color, int fillAlpha) {
        Paint q = new Paint();
        setupPaint(q, p, p.drawnSize);
        q.setStyle(Paint.Style.FILL);
        q.setColor(color);
        q.setAlpha(fillAlpha);
        q.setColorFilter(brightnessFilter());
        return q;
    }

    private ColorMatrixColorFilter brightnessFilter() {
        if (brightness == 100) return null;
        float k = brightness / 100f;
        return new ColorMatrixColorFilter(new ColorMatrix(new float[]{k, 0, 0, 0, 0, 0, k, 0, 0, 0, 0, 0, k, 0, 0, 0, 0, 0, 1, 0}));
    }

    /** The gradient or image that the line's fill effects ask for, or null for a plain colour. */
    private Shader fillShader(Piece p) {
        boolean[] f = p.preset.flags;
        float l = p.x, r = p.x + p.width, t = p.baseline + p.ascent, b = p.baseline + p.descent;
        if (f[0]) return new LinearGradient(l, 0, r, 0, gradientColorsA, null, Shader.TileMode.REPEAT);
        if (f[2]) return new LinearGradient(0, t, 0, b, goldColors, null, Shader.TileMode.REPEAT);
        if (f[8]) return new LinearGradient(0, t, 0, b, silverColors, null, Shader.TileMode.REPEAT);
        if (f[9]) return new LinearGradient(l, 0, r, 0, gradientColorsB, null, Shader.TileMode.REPEAT);
        if (f[15]) return new LinearGradient(l, 0, r, 0, gradientColorsC, null, Shader.TileMode.REPEAT);
        if (f[20] && BitmapUtils.ringShader != null) return BitmapUtils.ringShader;
        if (f[32]) return new LinearGradient(0, t, 0, b, gradientColorsA, null, Shader.TileMode.REPEAT);
        if (f[33]) return new LinearGradient(l, t, r, b, gradientColorsA, null, Shader.TileMode.REPEAT);
        if (f[34]) return new LinearGradient(0, t, 0, b, gradientColorsB, null, Shader.TileMode.REPEAT);
        if (p.preset.shaderKind == 0) return null;
        String key = p.preset.shaderKind + p.preset.shaderPath;
        Bitmap image = shaderImages.get(key);
        if (image == null) {
            image = p.preset.shaderKind == 1 ? BitmapUtils.loadAssetBitmap(context, p.preset.shaderPath)
                    : BitmapUtils.decodeScaledBitmap(p.preset.shaderPath, 512, 512);
            if (image == null) return null;
            shaderImages.put(key, image);
        }
        return new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /** Draws the line's letters at its place moved by (dx, dy); a wave (29 or a transition's) moves each letter. */
    private void letters(Canvas c, Piece p, String s, Paint q, float dx, float dy) {
        float amount = wave + (p.preset.flags[29] ? 0.15f : 0);
        if (amount == 0) {
            c.drawText(s, p.x + dx, p.baseline + dy, q);
            return;
        }
        float x = p.x + dx;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            c.drawText(ch, x, p.baseline + dy + (float) Math.sin(i * 0.9) * amount * p.drawnSize, q);
            x += q.measureText(ch);
        }
    }
}
