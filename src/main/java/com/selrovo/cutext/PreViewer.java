/*
 * Custom image view that previews styled text on a background inside a rectangle centred in the
 * view. A TextPrinter and a BackgroundPrinter hold the style, and a PageTransition draws each
 * frame into that rectangle. A Timer tick posted to the main thread counts down and asks for a
 * redraw only after the previous frame has been drawn. Most setters forward a value to a printer
 * and then invalidate. Saving uses a second PageTransition, in the order startSaving, then
 * getNextBitmapForSaving, then releaseSaving.
 */
package com.selrovo.cutext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import com.selrovo.cutext.util.BitmapUtils;
import com.selrovo.cutext.util.ColonStringUtils;
import com.selrovo.cutext.util.PageTransition;
import com.selrovo.cutext.util.StylePresets;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PreViewer extends AppCompatImageView {
    /**
     * Size in pixels of the preview rectangle. These start as placeholders and are replaced by
     * updateLayout.
     */
    public int width = 640, height = 480;
    /**
     * Edges of the preview rectangle in view coordinates, set by updateLayout. onDraw and
     * onTouchEvent offset by left and top.
     */
    public int top, left, right, bottom;
    public BackgroundPrinter bgPrinter;
    private Paint strokePaint, backgroundPaint;
    Handler handler;

    /**
     * Each timer tick takes animationSpeed + 10 off frameCountdown, so a larger speed gives a
     * faster frame rate.
     */
    private int animationSpeed = 50;
    /**
     * frameDuration is the value frameCountdown is reset to after each frame. setEffect sets it to
     * 3500 for two-step transitions and 500 otherwise.
     */
    private int frameCountdown = 1000, frameDuration = 500;
    private TextPrinter textPrinter;
    public boolean fullscreen;
    private PageTransition animationEffect;
    private PageTransition savingEffect;
    private Rect textBounds;
    private Timer animationTimer;
    private TimerTask animationTask;
    /**
     * When true, no selection outline is drawn. onTouchEvent toggles it.
     */
    private boolean noSelection = true;
    /**
     * Stays false until the first onDraw has run updateLayout. setText skips invalidating until
     * then.
     */
    public boolean initialized = false;
    /**
     * Set by onDraw and cleared when a tick asks for the next frame, so ticks cannot pile up
     * redraws faster than drawing completes.
     */
    private boolean frameDrawn = false;

    public PreViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreViewer(Context context) {
        super(context);
        init(context);
    }

    // for save function
    public void startSaving(int w, int h) {

        bgPrinter.savingSource = null;
        // Ratio of output height to on-screen preview height, for example h = 1080 with a 540 px
        // preview gives 2.0. This needs updateLayout to have set top and bottom first.
        double s = (double)h/(bottom - top);
        savingEffect = new PageTransition();
        // Copies the preview's current transition type, so animationEffect must exist here.
        savingEffect.init(w, h, animationEffect.transitionType, 3, textPrinter, bgPrinter);
        savingEffect.scale = s;
    }

    /**
     * Creates printers only if none are set, then builds the paints, timer and handler. The
     * Handler is bound to the thread that constructs the view, so timer callbacks run there.
     */
    public void init(Context context) {
        animationEffect = new PageTransition();
        if (textPrinter == null) textPrinter = new TextPrinter(context);
        if (bgPrinter == null) {
            bgPrinter = new BackgroundPrinter(context, false);
            bgPrinter.color = getResources().getColor(R.color.bgKakao);
        }
        strokePaint = new Paint();
        strokePaint.setColor(0xdd44ff44); // green
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xffe1e1e1); // light gray
        animationTimer = new Timer();
        handler = new Handler();
        // idle task until startAnimation() schedules the real one
        animationTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        };

    }

    /**
     * In fullscreen the rectangle fills the view. Otherwise its width starts at the display width
     * and its height comes from AppConfig.imageRatio; if that is taller than the view, the height
     * is clamped and the width is derived again from the ratio.
     */
    public final void updateLayout() {
        int nw = 0, nh = 0;
        //fullscreen
        if (fullscreen) {
            nw = getWidth();
            nh = getHeight();
        } else {
            nw = getDisplay().getWidth();
            nh = BitmapUtils.scaleByInverseAspect(AppConfig.imageRatio, nw);
            if (nh > getHeight()) {
                nh = getHeight();
                nw = BitmapUtils.scaleByAspect(AppConfig.imageRatio, nh);
            }
        }
        // The transition is re-initialised only when the size actually changes, which keeps its
        // frame state across redundant calls.
        if (nw != width | nh != height) {
            width = nw;
            height = nh;
            int ani_effect = (animationEffect == null) ? -1 : animationEffect.transitionType;
            if (fullscreen) animationEffect.init(width, height, ani_effect, Surface.ROTATION_90, textPrinter, bgPrinter);
            else animationEffect.init(width, height, ani_effect, 3, textPrinter, bgPrinter);
            // Centres the rectangle. For example, a view 1000 px high with height 600 gives top =
            // 500 - 300 = 200 and bottom = 800.
            top = (getHeight() >> 1) - (height >> 1);
            bottom = top + height;
            left = (getWidth() >> 1) - (width >> 1);
            right = left + width;
        }
        invalidate();
    }
    public void onItemSelected(int pos) {

    }

    public void onSettingsChanged() {


    }

    /**
     * Frees the saving transition. Call it only after startSaving, because it dereferences
     * savingEffect.
     */
    public void releaseSaving() {
        savingEffect.recycle();
        savingEffect = null;

    }

    public TextPrinter getTextPrinter() { return textPrinter; }
    public BackgroundPrinter getBgPrinter() {return bgPrinter; }

    /**
     * Each call renders the next frame of the transition prepared by startSaving.
     */
    public Bitmap getNextBitmapForSaving() {
        return savingEffect.renderFrame();
    }

    public final void setPrinters(TextPrinter textPrinter, BackgroundPrinter bgPrinter) {
        this.textPrinter = textPrinter;
        this.bgPrinter = bgPrinter;
    }


    /**
     * Always stops the timer first. It returns false, leaving the animation stopped, when the
     * resulting transition type is -1. Otherwise it restarts the timer and returns true.
     */
    public boolean setEffect(int effect, boolean bgTransition) {
        stopAnimation();
        // Only when no transition object exists yet is one created at the current size.
        if ((animationEffect == null) && (effect != -1)) {
            animationEffect = new PageTransition();
            animationEffect.init(width, height, effect, 3, textPrinter, bgPrinter);
            startAnimation();
            postInvalidate();
            return true;
        }
        animationEffect.setTransition(effect, bgTransition);
        if (animationEffect.transitionType == -1) {
            postInvalidate();
            return false;
        }
        if (PageTransition.stepCountFor(animationEffect.transitionType) == 2)
            frameDuration = 3500;
        else
            frameDuration = 500;
        startAnimation();
        return true;
    }

    public void stopAnimation() {
        try {
            // A cancelled Timer cannot be rescheduled, which is why startAnimation builds a new
            // one. Exceptions from cancelling are ignored.
            animationTimer.cancel();
            animationTask.cancel();
        } catch (Exception e) { }
    }

    public void startAnimation() {
        try {
            animationTimer = new Timer();
            animationTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                frameCountdown -= animationSpeed + 10;
                                if (frameCountdown <= 0 && frameDrawn) {
                                    frameDrawn = false;
                                    frameCountdown = frameDuration;
                                    postInvalidate();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            // Ticks start after 100 ms and repeat every 10 ms. For example, with speed 50 and
            // frameDuration 500, each tick takes 60, so the countdown reaches zero on the 9th tick
            // and then waits until frameDrawn is true.
            animationTimer.schedule(animationTask, 100, 10);
        } catch (Exception e) { }
    }

    public void setPattern(String mode) {
        textPrinter.setPattern(mode);
        invalidate();
    }

    public void setAnimationSpeed(int speed) {
    	animationSpeed = speed;
    }

    public int getBoxCount() {
        return 0;
    }

    /**
     * Produces three records, 30 for the image ratio, 31 for text and 32 for background, joined by
     * the separator "PV;CrLf". setSerializedData reads them back.
     */
    public String getSerializedData() {
        String result = "30:" + AppConfig.imageRatio;
        result += "PV;CrLf"  + "31:" + textPrinter.serialize();
        result += "PV;CrLf"  + "32:" + bgPrinter.serialize();
        return result;
    }

    /**
     * Same layout as getSerializedData, but uses the "PS;CrLf" separator and the text printer's
     * preset form.
     */
    public String getSerializedDataForPreset() {
        String result = "30:" + AppConfig.imageRatio;
        result += "PS;CrLf"  + "31:" + textPrinter.serializePreset();
        result += "PS;CrLf"  + "32:" + bgPrinter.serialize();
        return result;
    }

    public void setSerializedData(String parameters) {
        // Splits on the separator and dispatches on each record's leading number. Unknown numbers
        // are ignored, and a record that throws is skipped without affecting the others.
        String[] data = parameters.split("PV;CrLf");
        for (int i=0; i<data.length; i++) {
            try {
                switch (ColonStringUtils.parseLeadingInt(data[i])) {
                case 30: 
                    AppConfig.imageRatio = ColonStringUtils.parseIntAfterColon(data[i]);
                    // Applies the new ratio at once, so the rectangle and transition are resized
                    // before the later records load.
                    updateLayout();
                    break;
                case 31: //text attrs
                    textPrinter.loadSerializedData(ColonStringUtils.textAfterColon(data[i]));
                    break;
                case 32: //bg attrs
                    bgPrinter.loadSerializedData(ColonStringUtils.textAfterColon(data[i]));
                    break;
                }
            } catch (Exception e) { }
        }
    }

    public void setSerializedDataForPreset(String parameters) {
        // Mirrors setSerializedData for the "PS;CrLf" format, loading text record 31 through
        // loadPresetData.
        String[] data = parameters.split("PS;CrLf");
        for (int i=0; i<data.length; i++) {
            try {
                switch (ColonStringUtils.parseLeadingInt(data[i])) {
                case 30: 
                    AppConfig.imageRatio = ColonStringUtils.parseIntAfterColon(data[i]);
                    updateLayout();
                    break;
                case 31: //text attrs
                    textPrinter.loadPresetData(ColonStringUtils.textAfterColon(data[i]));
                    break;
                case 32: //bg attrs
                    bgPrinter.loadSerializedData(ColonStringUtils.textAfterColon(data[i]));
                    break;
                }
            } catch (Exception e) { }
        }
    }

    public void setTypeface(String fontName) {
        textPrinter.setTypeface(fontName);
        invalidate();
    }

    public void setTextColor(int textColor) {
        textPrinter.setTextColor(textColor);
        invalidate();
    }

    public void setTextAlpha(int alpha) {
        textPrinter.setTextAlpha(alpha);
        invalidate();
    }

    public void setBackgroundAlpha(int alpha) {
        bgPrinter.setAlpha(alpha);
        invalidate();
    }

    public void setStrokeColor (int strokeColor) {
        textPrinter.setStrokeColor(strokeColor);
        invalidate();
    }

    public void setTextFx(int fx) {
        textPrinter.toggleEffect(fx);
        invalidate();
    }

    public void setBgFx(int fx) {
        bgPrinter.setFx(fx);
        // For background effects 10 to 16, the text printer is given the same flags array object
        // as the background effect.
        if (fx >= 10 && fx <= 16) {
            textPrinter.bgFxSettings = bgPrinter.fx.flags;
        }
        invalidate();
    }

    @Override
    public void setBackgroundColor(int bgColor) {
    	bgPrinter.color = bgColor;
        invalidate();
    }

    public void setStrokeWidthAdjust(int strokeWidthAdjust) {
        textPrinter.setStrokeWidthAdjust(strokeWidthAdjust);
        invalidate();
    }
    
    public void setStrokeAlpha(int strokeAlpha) {
        textPrinter.setStrokeAlpha(strokeAlpha);
        invalidate();
    }
    
    public void setPhotoBG(File file) {
    }
    public void setPhotoShader(String filePath) {
        textPrinter.setPhotoShader(filePath);
        invalidate();
    }

    public boolean addTextBox() {
        return true;
    }

    public boolean isAnimated() {
        return true;
    }

    public int getAniEffect() {
        return animationEffect != null ? animationEffect.transitionType : -1;
    }

    public void setText(String info) {
        textPrinter.setText(info);
        if (initialized) {
            invalidate();
        }

    }
    public int getAnimationFrameCount() {
        return animationEffect == null ? 1 : PageTransition.stepCountFor(animationEffect.transitionType);
    }
    public String getText() {
        return textPrinter.getText();
    }

    public void setTextSize(int textSize) {
        textPrinter.setTextSize(textSize);
        invalidate();
    }
    public void setTextSizeToAllLine(int textSize) {
        // Sets the size separately on each line index, from 0 to pieces.length - 1.
        for (int i = 0, size = textPrinter.pieces.length; i < size; i++) {
            textPrinter.setLineTextSize(i, textSize);
        }
        invalidate();
    }
    public void setTextSizeAdjust(int sizeAdjust) {
        textPrinter.setTextSizeAdjust(sizeAdjust);
        invalidate();
    }

    public void setTextAlignHorizontal(int textAlignHorizontal) {
        textPrinter.setTextAlignHorizontal(textAlignHorizontal);
        invalidate();
    }
    public void setTextAlignVertical(int textAlignVertical) {
        textPrinter.setTextAlignVertical(textAlignVertical);
        invalidate();
    }

    public void setTextSkewX(float skew) {
        textPrinter.setTextSkewX(skew);
        invalidate();
    }
    /**
     * preset must be a valid index into every StylePresets table used here. The font is changed
     * only when the preset's font index is 0 or more.
     */
    public void setPreset(int preset) {
        textPrinter.setTextColor(StylePresets.fillColors[preset]);
        textPrinter.setStrokeColor(StylePresets.strokeColors[preset]);
        textPrinter.setFxSettings(StylePresets.getEffectMask(preset));
        textPrinter.setTextSkewX(StylePresets.letterSpacings[preset]);
        textPrinter.setTextAlpha(StylePresets.fillOpacities[preset]);
        textPrinter.setStrokeWidthAdjust(StylePresets.yOffsets[preset]);
        textPrinter.setStrokeAlpha(StylePresets.shadowOpacities[preset]);
        if (StylePresets.fontIndexes[preset] >= 0) {
            textPrinter.setTypeface(FontManager.getFontName(StylePresets.fontIndexes[preset]));
        }
        bgPrinter.color = StylePresets.shadowColors[preset];
        bgPrinter.setFxSettings(StylePresets.getLayerMask(preset));
        // Shares the background's flags array with the text printer after the layer mask is
        // applied.
        textPrinter.bgFxSettings = bgPrinter.fx.flags;

        // Applies the ratio, relays out, and then sets the transition, which restarts the timer
        // unless the type is -1.
        AppConfig.imageRatio = StylePresets.imageRatios[preset];
        updateLayout();
        setEffect(StylePresets.transitionTypes[preset], true);
        invalidate();
    }

    public Typeface getTypeface() { return textPrinter.getTypeface(); }

    public int getTextColor() {
        return textPrinter.getTextColor();
    }
    public int getTextAlpha() { return textPrinter.getTextAlpha(); }

    public int getBackgroundAlpha() { return bgPrinter.alpha; }

    public int getStrokeColor() {
        return textPrinter.getStrokeColor();
    }

    public boolean[] getTextFxSettings() {
        return textPrinter.getFxSettings();
    }
    
    public boolean[] getBgFxSettings() {
    	return bgPrinter.fx.flags;
    }

    public int getTextAlignHorizontal() {
        return textPrinter.getTextAlignHorizontal();
    }
    public int getTextAlignVertical() {
        return textPrinter.getTextAlignVertical();
    }
    public int getStrokeWidthAdjust() {
        return textPrinter.getStrokeWidthAdjust();
    }
    public int getStrokeAlpha() {
    	return textPrinter.getStrokeAlpha();
    }
    public int getAnimationSpeed() {
    	return animationSpeed;
    }
    public float getTextSkewX() {
        return textPrinter.getTextSkewX();
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Views whose class name contains "TextBoxViewer" skip line selection and get the default
        // touch handling.
        if (this.getClass().getName().indexOf("TextBoxViewer") > 0) 
            return super.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
    		if (fullscreen) break;
            float y = event.getY();
            // A press outside the rectangle's vertical band clears the selection, invalidating
            // only if something was selected.
            if (!(y > top && y < bottom)) {
    		    if (noSelection) break;
    		    noSelection = true;
            	invalidate();
            	break;
			}
        	int lastLine = textPrinter.currentLine;
            // Coordinates are made relative to the rectangle before the printer picks a line.
            textPrinter.selectLineAt(width, height, event.getX() - left, y - top);
            // Pressing a different line, or pressing when nothing is selected, shows the outline.
            // Pressing the already selected line again hides it.
            if (lastLine != textPrinter.currentLine || noSelection == true) {
                noSelection = false;
            }
            else noSelection = true;
            invalidate();
            break;
        }
        return super.onTouchEvent(event);
	}
	@Override
    public void onDraw(Canvas canvas) {
        // force resize...
        if (initialized == false) {
            updateLayout();
            initialized = true;
            return;
        }
        try {
            canvas.drawColor(Color.WHITE);
            animationEffect.drawFrame(canvas, left, top, width, height);
            if (!fullscreen) {
                // Grey bars cover everything outside the rectangle, so the transition cannot show
                // past its edges.
                if(top > 0) canvas.drawRect(0, 0, canvas.getWidth(), top, backgroundPaint);
                if(bottom < canvas.getHeight()) canvas.drawRect(0, bottom, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
                if(left > 0) canvas.drawRect(0, 0, left, canvas.getHeight(), backgroundPaint);
                if(right < canvas.getWidth()) canvas.drawRect(right, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
            }
        }
        catch (Exception e) { }
        // The outline is drawn only with more than one line. With text flag 31 it uses measured
        // text bounds; otherwise it uses an equal band, for example height 600 with 3 lines and
        // currentLine 1 gives 200 to 400 below top.
        if (!noSelection && textPrinter.pieces.length > 1) {
            if (textPrinter.getFxSettings()[31] == true) {
                textBounds = textPrinter.getTextBounds(width, height);
                canvas.drawRect(left + textBounds.left, top + textBounds.top, left + textBounds.right, top + textBounds.bottom, strokePaint);
            } else {
                canvas.drawRect(left, top + (height / textPrinter.pieces.length * textPrinter.currentLine), right, top + (height / textPrinter.pieces.length * (textPrinter.currentLine+1)), strokePaint);
            }
        }
        // Marks the frame as drawn even if drawing threw, so the timer can request the next one.
        frameDrawn = true;
    }

}
