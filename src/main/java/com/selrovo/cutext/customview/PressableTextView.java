/*
 * Tile that rebuilds a saved text design from serialized lines, renders it once into a bitmap and
 * shows a dark overlay while pressed. The text and background printers live only until the first
 * draw; after that the view behaves as a plain image.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.TextPrinter;
import com.selrovo.cutext.util.ColonStringUtils;

public final class PressableTextView extends DeleteButtonView {
    
    public PressableTextView(Context context, String textData, String text) {
        super(context);
        pressed = false;
        firstDraw = true;
        shape = new BackgroundPrinter(context, false);
        label = new TextPrinter(context);
        label.setText(text);
        showDelete = false;
        // Lines are separated by the literal "PS;CrLf". Each line's leading number picks a field:
        // 31 loads the text's preset data and 32 the background's serialized data. Other numbers
        // are ignored.
        String[] dataLines = textData.split("PS;CrLf");
        for(int i = 0; i < dataLines.length; i++) {
            // Any exception thrown while reading a line skips only that line, and the remaining
            // lines still load.
            try {
                switch(ColonStringUtils.parseLeadingInt(dataLines[i])) {
                    case 31:
                        label.loadPresetData(ColonStringUtils.textAfterColon(dataLines[i]));
                        break;
                    case 32:
                        shape.loadSerializedData(ColonStringUtils.textAfterColon(dataLines[i]));
                        break;
                }
            } catch(Exception ex) {
            }
        }
    }
    
    private boolean pressed, firstDraw;
    private TextPrinter label;
    private BackgroundPrinter shape;
    @Override
    protected final void onDraw(Canvas canvas) {
        if(firstDraw) {
            firstDraw = false;
            // The bitmap takes the canvas size at first draw, and the printers are dropped
            // afterwards.
            Bitmap tempSticker = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas stickerCanvas = new Canvas(tempSticker);
            shape.draw(stickerCanvas);
            label.draw(stickerCanvas);
            this.setImageBitmap(tempSticker);
            shape.cache = null;
            shape = null;
            label = null;
        }
        super.onDraw(canvas);
        // The overlay is drawn after the image so that it darkens it.
        if(pressed)
            canvas.drawColor(0x99000000);
    }
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Press state lasts from down until up or cancel; move events do not clear it, even if the
        // finger leaves the view.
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
        // The parent still receives every event, and with showDelete false it hands them on to the
        // image view's handling.
        return super.onTouchEvent(event);
    }
    
}
