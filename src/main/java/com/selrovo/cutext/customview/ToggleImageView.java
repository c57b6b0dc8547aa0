/*
 * Selectable tile that renders a styled text sample once into a bitmap. It shows an optional dark
 * overlay while pressed and a green tint when chosen. The two constructors set up the text and
 * background printers, either from explicit colours and a typeface or with white text and a font
 * by name. setIsButton turns press handling on or off, and setIsChosen toggles the tint.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;

import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.TextPrinter;

public final class ToggleImageView extends AppCompatImageView {
    
    public ToggleImageView(Context context, String originalText, int fillColor, int strokeColor, int shadowColor, boolean[] flags, boolean[] shapeFlags, Typeface typeface) {
        super(context);
        pressed = false;
        firstDraw = true;
        enabledButton = true;
        chosen = false;
        shape = new BackgroundPrinter(context, false);
        label = new TextPrinter(context);
        label.setText(originalText);
        label.setTextColor(fillColor);
        label.setStrokeColor(strokeColor);
        label.setFxSettings(flags);
        // Sets the typeface directly on the printer's current line piece.
        label.pieces[label.currentLine].typeface = typeface;
        shape.color = shadowColor;
        shape.setFxSettings(shapeFlags);
    }
    
    public ToggleImageView(Context context, String originalText, int shadowColor, boolean[] flags, boolean[] shapeFlags, String fontName) {
        super(context);
        pressed = false;
        firstDraw = true;
        enabledButton = true;
        chosen = false;
        shape = new BackgroundPrinter(context, false);
        label = new TextPrinter(context);
        label.setText(originalText);
        label.setTextColor(Color.WHITE);
        label.setStrokeColor(0xFF010101);
        label.setFxSettings(flags);
        label.setTypeface(fontName);
        shape.color = shadowColor;
        shape.setFxSettings(shapeFlags);
    }
    
    /**
     * chosen and enabledButton change only through setIsChosen and setIsButton, while pressed
     * follows touch.
     */
    private boolean pressed, firstDraw, enabledButton, chosen;
    public TextPrinter label;
    public BackgroundPrinter shape;
    
    public final boolean getIsChosen() {
        return chosen;
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        // Waits for a non-zero canvas, since a zero-sized bitmap cannot be created, and tries
        // again on each later draw until one arrives.
        if(canvas.getWidth() > 0 && canvas.getHeight() > 0 && firstDraw) {
            firstDraw = false;
            Bitmap tempSticker = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas stickerCanvas = new Canvas(tempSticker);
            // A background colour of 0 means no background is painted.
            if(shape.color != 0)
                shape.draw(stickerCanvas);
            label.draw(stickerCanvas);
            this.setImageBitmap(tempSticker);
            label = null;
            shape.cache = null;
            shape = null;
        }
        super.onDraw(canvas);
        /** Pressed while acting as a button - dark overlay */
        if(pressed && enabledButton)
            canvas.drawColor(0x99000000);
        // The chosen tint is drawn last, on top of any press overlay.
        if(chosen) {
            canvas.drawColor(0x4400FF00);
        }
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if(enabledButton) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    pressed = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    invalidate();
                    break;
            }
            return super.onTouchEvent(event);
        }
        // When the view is not acting as a button, every event is consumed here and the base class
        // never sees it, so click listeners do not fire.
        return true;
    }
    
    public final void setIsButton(boolean isButton) {
        enabledButton = isButton;
    }
    
    public final void setIsChosen(boolean isChosen) {
        // Redraws only on an actual change.
        if(isChosen != chosen) {
            chosen = isChosen;
            invalidate();
        }
    }
    
}
