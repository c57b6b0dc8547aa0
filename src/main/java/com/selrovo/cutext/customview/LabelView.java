/*
 * Preview tile that renders a text style once into a bitmap and then shows it as a plain image.
 * The constructor configures a text printer and a background printer from preset tables, and the
 * first draw paints both into a canvas-sized bitmap and drops them.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.FontManager;
import com.selrovo.cutext.TextPrinter;
import com.selrovo.cutext.util.StylePresets;

public final class LabelView extends DeleteButtonView {
    
    /**
     * Holds the style number passed to the constructor.
     */
    public int index;
    private boolean firstDraw;
    private BackgroundPrinter shape;
    private TextPrinter label;
    
    public LabelView(Context context, int style, String textLabel) {
        super(context);
        firstDraw = true;
        this.index = style;
        showDelete = false;
        shape = new BackgroundPrinter(context, false);
        label = new TextPrinter(context);
        // Style 0 is a placeholder: a white question mark with a near-black stroke and background.
        // Any other style indexes the StylePresets arrays, so it must lie within their bounds.
        if(style == 0) {
            label.setText("?");
            label.setTextColor(Color.WHITE);
            label.setStrokeColor(0xFF010101);
            shape.color = 0xFF010101;
        } else {
            label.setText(textLabel);
            label.setTextColor(StylePresets.fillColors[style]);
            label.setStrokeColor(StylePresets.strokeColors[style]);
            label.setLetterSpacing(StylePresets.letterSpacings[style]);
            label.setTextAlpha(StylePresets.fillOpacities[style]);
            label.setStrokeWidthAdjust(StylePresets.yOffsets[style]);
            label.setStrokeAlpha(StylePresets.shadowOpacities[style]);
            if(StylePresets.fontIndexes[style] >= 0)
                label.setTypeface(FontManager.getFontName(StylePresets.fontIndexes[style]));
            shape.color = StylePresets.shadowColors[style];
            label.setFxSettings(StylePresets.getEffectMask(style));
            shape.setFxSettings(StylePresets.getLayerMask(style));
            // Flag 31 of the text's effect settings switches its effect on.
            if(label.getFxSettings()[31]) {
                label.setEffectEnabled(true);
            }
        }
    }
    @Override
    protected final void onDraw(Canvas canvas) {
        if(firstDraw) {
            firstDraw = false;
            Bitmap tempSticker = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas stickerCanvas = new Canvas(tempSticker);
            shape.draw(stickerCanvas);
            label.draw(stickerCanvas);
            this.setImageBitmap(tempSticker);
            // The printers are released after one use, so later draws only show the stored bitmap
            // and the style cannot be changed afterwards.
            shape.cache = null;
            shape = null;
            label = null;
        }
        super.onDraw(canvas);
    }
    
}
