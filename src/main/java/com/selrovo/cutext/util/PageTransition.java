/*
 * Renders a text layer over a background into a bitmap one frame at a time, animating it with one
 * of several numbered transitions. init allocates the frame bitmap and its canvas and selects a
 * transition; setTransition first undoes the layer changes left by the previous transition, then
 * prepares the new one. Each renderFrame or drawFrame call draws one frame chosen by
 * transitionType and step and then increments step, and each transition case wraps step back to 1
 * once it passes its cycle length. In ROTATION_90 mode bitmaps use ARGB_4444 and the canvas is
 * turned by 90 degrees around each frame's drawing.
 */
package com.selrovo.cutext.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.view.Surface;

import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.TextPrinter;

import java.util.Random;

public final class PageTransition {
    
    /** The width of the surface. */
    private int width;
    /** The height of the surface. */
    private int height;
    /**
     * The text layer being animated; transitions change its brightness, alpha, rotation, wave and
     * effect flags, and setTransition puts those back when the transition changes.
     */
    private TextPrinter layer;
    /**
     * Drawn first in every frame, under the layer, using the current bounds and the orientation in
     * degrees.
     */
    private BackgroundPrinter background;
    
    /** True if the layer already had effect 7 or 37 before the transition, so it is kept on reset. */
    private boolean flipped = false;
    /** The currently active transition, or -1 for none. */
    public int transitionType = -1;
    /** The current frame of the transition, starting at 1. */
    public int step = 1;
    
    /**
     * Gives a frame count per transition type: 2 for types 0, 1, 8 and 9, 15 for types 2 to 7, 10
     * and 11, and 1 for anything else, including -1.
     */
    public static int stepCountFor(int transitionType) {
        switch (transitionType) {
            case 0:
            case 1:
            case 8:
            case 9:
                return 2;
                
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
                return 15;
                
            default:
                return 1;
        }
    }
    
    /** Scratch value for the current frame's offset or alpha. */
    private int offset = 0;
    /** The CPU render block of the current scene. */
    public Bitmap frame;
    /** Bound to frame. In rotated mode drawFrame turns it for each frame and back again. */
    private Canvas frameCanvas;
    /** A CPU slide canvas, used for blocky effects such as the stripes slider. */
    private    Bitmap slideBitmap;
    /**
     * Non-null only while transition 6 or 7 is active; setTransition creates it together with
     * slideBitmap and drops both when leaving those types.
     */
    private Canvas slideCanvas;
    /**
     * Rebuilt by every drawFrame call from its origin and size; transitions 3 and 4 shift it
     * before drawing the layer.
     */
    private Rect bounds;
    /**
     * Passed unchanged to every layer.draw call.
     */
    public double scale = 1;
    /**
     * Kept from the last drawFrame call; the slide transitions place their cropped bitmaps
     * relative to this origin.
     */
    private int originX;
    private int originY;
    /**
     * Set to minus the drawn width in rotated mode: after rotate(90) a point (x, y) lands at (-y,
     * x), so only negative y values end up inside the canvas.
     */
    private float offsetY;
    
    /** Used while rendering to apply rotation from orientation */
    private int orientation;
    
    
    /* * * *
     * RENDERING
     */
    
    public final Bitmap renderFrame() {
        // Draws across the whole frame bitmap and returns the same Bitmap object each time, so a
        // caller holding it sees it overwritten by the next call.
        this.drawFrame(this.frameCanvas, 0, 0, this.frameCanvas.getWidth(), this.frameCanvas.getHeight());
        return this.frame;
    }
    
    /**
     * Any exception is swallowed, and an OutOfMemoryError while creating the bitmap leaves frame
     * as it was. The dimensions are stored before setTransition because transitions 6 and 7 size
     * their slide bitmap from them; forcing the transition makes it take effect even if it equals
     * the current type.
     */
    public final void init(int width,
            int height,
            int transitionType,
            int orientation,
            TextPrinter layer,
            BackgroundPrinter background) {
        try {
            this.orientation = orientation;
            this.layer = layer;
            this.background = background;
            
            try {
                if (orientation == Surface.ROTATION_90) {
                    // ARGB_4444 uses two bytes per pixel instead of four, halving the frame's
                    // memory.
                    this.frame = Bitmap.createBitmap(width, height, Config.ARGB_4444);
                }
                else {
                    this.frame = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                }
            }
            catch (OutOfMemoryError e) {
            }
            
            this.width = width;
            this.height = height;
            this.frameCanvas = new Canvas(this.frame);
            
            this.setTransition(transitionType, true);
            
        }
        catch (Exception e) {
        }
    }
    
    /** Resets the layer state changed by the previous transition and sets up the new one.
     * @param newTransition The transition to switch to. Setting the current one again clears it.
      * @param forceTransition Used for the purposes of setting the immediate transition for new targets.
     */
    public final void setTransition(int newTransition, boolean forceTransition) {
        
        // Reset specific properties
        this.step = 1;
        // Undoes changes by the old type; on a first init transitionType is still -1 and nothing
        // is reset.
        switch (this.transitionType) {
            case 1:
            case 9:
                this.layer.brightness = 100;
                break;
            case 2:
                // The effect is removed only if this transition added it; effect 7 is checked
                // first, so at most one of the two is toggled.
                if (!flipped) {
                    // Remove the effect added for this transition
                    if (this.layer.getFxSettings()[7]) this.layer.toggleEffect(7);
                    else if (this.layer.getFxSettings()[37]) this.layer.toggleEffect(37);
                }
                break;
            case 5:
                this.layer.setAlpha(255);
                break;
            case 6:
            case 7:
                this.slideCanvas = null;
                this.slideBitmap = null;
                
                break;
            case 10:
                this.layer.rotation = 0;
                break;
            case 11:
                this.layer.setWave(0);
            default:
                break;
        }
        
        // A repeated call with the same type and no force toggles the transition off: with type 3
        // active, setTransition(3, false) resets the layer and leaves transitionType at -1.
        if (this.transitionType == newTransition && !forceTransition) {
            // Transition to nothing
            this.transitionType = -1;
            
        }
        else {
            this.transitionType = newTransition;
            
            switch (newTransition) {
                case 2:
                    // Keep an effect the layer already has
                    if (this.layer.getFxSettings()[7] || this.layer.getFxSettings()[37]) {
                        // Marks the effect as already present, so the reset branch above will not
                        // remove it later.
                        flipped = true;
                        break;
                    }
                    // An animated layer gets no added effect; otherwise one of the two is switched
                    // on at random and removed again on reset.
                    if (!this.layer.isAnimated()) {
                        flipped = false;
                        // Pick randomly between two effects
                        if (new Random().nextBoolean()) this.layer.toggleEffect(7);
                        else this.layer.toggleEffect(37);
                    }
                    break;
                
                case 6:
                case 7:
                    if (orientation == Surface.ROTATION_90) {
                        // Frame's pixel format, but height by width: the turned steps of types 6
                        // and 7 crop it along the height. Step 1 of types 6 and 7 renders a
                        // snapshot of the layer into it.
                        this.slideBitmap = Bitmap.createBitmap(this.height, this.width, Config.ARGB_4444);
                        
                    }
                    else {
                        // Same size and format as frame in unrotated mode.
                        this.slideBitmap = Bitmap.createBitmap(this.width, this.height, Config.ARGB_8888);
                        
                    }
                    this.slideCanvas = new Canvas(slideBitmap);
                    
                default:
                    break;
            }
        }
    }
    
    /** Blits the target scene to a given canvas.
     * @param data The graphic area on which to draw the scene. */
    public final void drawFrame(Canvas data, int originX, int originY, int width, int height) {
        
        // Clears every pixel of the target first, so nothing from the previous frame remains where
        // this frame draws nothing.
        data.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        this.originX = originX;
        this.originY = originY;
        
        int orientationDegrees = 0;
        boolean animated = this.layer.isAnimated();
        
        if (orientation == Surface.ROTATION_90) {
            offsetY = -width;
            data.rotate(90);
            orientationDegrees = 90;
        }
        else offsetY = 0;
        this.bounds = new Rect(originX, (int) offsetY+originY, originX+width, (int) offsetY+originY+height);
        
        switch (this.transitionType) {
            case -1:
                
                this.background.draw(data, this.bounds, orientationDegrees);
                // With no transition the layer is drawn as is, and step still increases after the
                // switch.
                this.layer.draw(data, this.bounds, this.scale);
                
                break;
            
            case 0:
                // Step alternates 1, 2, 1, 2, so the layer blinks on and off every other frame.
                if (this.step > 2) this.step = 1;
                
                if (this.step == 1) { // The first step draws the layer
                    this.background.draw(data, this.bounds, orientationDegrees);
                    this.layer.draw(data, this.bounds, this.scale);
                }
                else { // The second step only draws the background
                    this.background.draw(data, this.bounds, orientationDegrees);
                }
                
                break;
                
            case 1:
                if (this.step > 2) this.step = 1;
                
                if (this.step == 1) {
                    // Brightness alternates between 120 and 50 each frame and stays at the last
                    // value until setTransition sets it back to 100.
                    this.layer.brightness = 120;
                }
                else {
                    this.layer.brightness = 50;
                }
                
                this.background.draw(data, this.bounds, orientationDegrees);
                this.layer.draw(data, this.bounds, this.scale);
                break;
                
            case 2:
                if (this.step > 15) this.step = 1;
                
                // Advances the layer every frame, animating the effect setTransition switched on;
                // the layer is drawn in place throughout.
                this.layer.advanceFrame();
                
                this.background.draw(data, this.bounds, orientationDegrees);
                this.layer.draw(data, this.bounds, this.scale);
                
                break;
                
            case 3:
                if (this.step > 15) this.step = 1;
                
                this.background.draw(data, this.bounds, orientationDegrees);
                
                // The layer moves down through the frame: with a 1500-pixel canvas, step 1 gives
                // offset -1300 and step 6 gives -300, steps 7 to 9 draw it in place, step 10 gives
                // +500 and step 14 gives +1300, and step 15 draws only the background.
                if (this.step < 7 || this.step > 9 && this.step != 15) {
                    this.offset = -data.getHeight()+(data.getHeight()*this.step/15)*2;
                    this.bounds.top += this.offset;
                    this.bounds.bottom += this.offset;
                    
                    this.layer.draw(data, this.bounds, this.scale);
                }
                else if (this.step >= 7 && this.step <= 9) {
                    if (animated) this.layer.advanceFrame();
                    this.layer.draw(data, this.bounds, this.scale);
                }
                
                break;
            
            case 4:
                if (this.step > 15) this.step = 1;
                
                this.background.draw(data, this.bounds, orientationDegrees);
                
                if (animated) this.layer.advanceFrame();
                
                // Index step - 1 reads entries 0 to 14, and the offset is width times the curve
                // value minus width: at step 1 the curve gives -1 and the layer sits two widths to
                // the left, at steps 8 to 10 it gives 1 and the layer is in place, and at steps 14
                // and 15 it gives 2 and the layer sits one width to the right.
                this.offset = -data.getWidth()+(int) (data.getWidth()*TransitionCurves.offsetCurve[this.step-1]);
                this.bounds.left += this.offset;
                this.bounds.right += this.offset;
            
                this.layer.draw(data, this.bounds, this.scale);
                break;
            
            case 5:
                if (this.step > 15) this.step = 1;
                
                // Alpha rises, holds and falls: step 1 gives 34 and step 6 gives 204, steps 7 to 9
                // give 255, step 10 gives 221 and step 14 gives 153, and at step 15 the layer is
                // not drawn. The layer keeps this alpha until setTransition restores 255.
                if (this.step >= 7 && this.step <= 9) {
                    this.offset = 255;
                }
                else if (this.step < 7) {
                    this.offset = (this.step * 2 * 255/15);
                    if (this.offset > 255) this.offset = 255;
                }
                else if (this.step > 9 && this.step != 15) {
                    this.offset = 255-((this.step-8)*255/15);
                    if (this.offset < 0) this.offset = 0;
                }
                
                this.background.draw(data, this.bounds, orientationDegrees);
                
                if (this.step != 15) {
                    this.layer.setAlpha(this.offset);
                    this.layer.draw(data, this.bounds, this.scale);
                }
                
                break;
                
            case 6:
                // A failure at any step, such as running out of memory for the cropped copy that
                // createBitmap makes each frame, is swallowed, leaving only what was already drawn
                // in this frame.
                try {
                    if (this.step > 15) this.step = 1;
                    
                    // On the first step, render the layer into the slide bitmap
                    if (this.step == 1) {
                        this.slideCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                        // The snapshot is taken once per cycle, so the cropped parts show the
                        // layer as it was at step 1.
                        this.layer.draw(this.slideCanvas, new Rect(0, 0, width, height), this.scale);
                    }
                    
                    int offset;
                    int length;
                    // In rotated mode slideBitmap is height by width, so the sliding length and
                    // the crop height swap; the local offset here is that crop height and hides
                    // the field of the same name.
                    if (orientation == Surface.ROTATION_90) {
                        length = this.height;
                        offset = this.width;
                    }
                    else {
                        length = this.width;
                        offset = this.height;
                    }
                    
                    if (animated) this.layer.advanceFrame();
                    
                    this.background.draw(data, this.bounds, orientationDegrees);
                    
                    if (this.step < 7) { // Reveal the layer from the left
                        
                        // Width of the revealed strip: with length 1000, step 1 gives 133 and step
                        // 6 gives 800.
                        this.offset = (this.step * 2 * length/15);
                        
                        data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, 0, 0, this.offset, offset),
                                this.originX,
                                this.originY + this.offsetY,
                                BitmapUtils.bitmapPaint);
                    }
                    else if (this.step < 15 && this.step > 9) { // Hide the layer towards the right
                        // Left edge of the remaining strip: with length 1000, step 10 gives 266
                        // and step 14 gives 800, and the strip is drawn shifted right by the same
                        // amount so it stays where it sits in the full image.
                        this.offset = ((this.step-8)*2*length/15);
                        
                        data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, this.offset, 0, length-this.offset, offset),
                                this.originX+this.offset,
                                this.originY+this.offsetY,
                                BitmapUtils.bitmapPaint);
                    }
                    else if (this.step >= 7 && this.step <= 9) {
                        // Steps 7 to 9 draw the live layer; step 15 matches no branch and shows
                        // only the background.
                        this.layer.draw(data, this.bounds, scale);
                    }
                }
                catch (OutOfMemoryError e) {
                }
                catch (Exception e) {
                }
                break;
                
            case 7:
                if (this.step > 15) this.step = 1;
                
                // On the first step, render the layer into the slide bitmap
                if (this.step == 1) {
                    this.slideCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                    this.layer.draw(this.slideCanvas, new Rect(0, 0, width, height), this.scale);
                }
                
                this.background.draw(data, this.bounds, orientationDegrees);
                
                if (this.step < 7) { // Slide both halves in from the sides
                    // In rotated mode the split runs along height, because the slide bitmap's
                    // width is the frame's height.
                    if (orientation == Surface.ROTATION_90) {
                        this.offset = -(height >> 1)+(this.step * 2 * (height >> 1)/15);
                    
                        data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, 0, 0, height >> 1, width),
                                this.originX + this.offset,
                                this.originY + this.offsetY,
                                BitmapUtils.bitmapPaint);
                        
                        this.offset = height-(this.step * 2 * (height >> 1)/15);
                        
                        data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, height >> 1, 0, height >> 1, width),
                                this.originX + this.offset,
                                this.originY + this.offsetY,
                                BitmapUtils.bitmapPaint);
                    }
                    else {
                        // With width 1000 each half is 500 pixels; at step 1 the left half is
                        // placed at -434 and the right at 934, and by step 6 they are at -100 and
                        // 600, before the live layer takes over at step 7.
                        this.offset = -(width >> 1)+(this.step * 2 * (width >> 1)/15);
                
                        data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, 0, 0, width >> 1, height),
                                this.originX + this.offset,
                                this.originY + this.offsetY,
                                BitmapUtils.bitmapPaint);
                        
                        this.offset = width-(this.step * 2 * (width >> 1)/15);
                        
                        data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, width >> 1, 0, width >> 1, height),
                                this.originX + this.offset,
                                this.originY + this.offsetY,
                                BitmapUtils.bitmapPaint);
                    }
                }
                else if (this.step >= 7 && this.step <= 9) {
                    if (animated) this.layer.advanceFrame();
                    this.layer.draw(data, this.bounds, this.scale);
                }
                
                // Steps 10 to 14 move the halves apart again: with width 1000, step 10 puts them
                // at -133 and 633 and step 14 at -400 and 900; step 15 shows only the background.
                if (this.step != 15) {
                    if (this.step > 9) { // Slide both halves out to the sides
                        if (orientation == Surface.ROTATION_90) {
                            this.offset = -(this.step-8)*2*(height >> 1)/15;
                        
                            data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, 0, 0, height >> 1, width),
                                    this.originX + this.offset,
                                    this.originY + this.offsetY,
                                    BitmapUtils.bitmapPaint);
                            
                            this.offset = (height >> 1)+((this.step-8)*2*(height >> 1)/15);
                            
                            data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, height >> 1, 0, height >> 1, width),
                                    this.originX + this.offset,
                                    this.originY + this.offsetY,
                                    BitmapUtils.bitmapPaint);
                        }
                        else {
                            this.offset = -(this.step-8)*2*(width >> 1)/15;
                        
                            data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, 0, 0, width >> 1, height),
                                    this.originX + this.offset,
                                    this.originY + this.offsetY,
                                    BitmapUtils.bitmapPaint);
                            
                            this.offset = (width >> 1)+((this.step-8)*2*(width >> 1)/15);
                            
                            data.drawBitmap(Bitmap.createBitmap(this.slideBitmap, width >> 1, 0, width >> 1, height),
                                    this.originX + this.offset,
                                    this.originY + this.offsetY,
                                    BitmapUtils.bitmapPaint);
                        }
                    }
                }
                
                break;
                
            case 8:
                if (this.step > 15) this.step = 1;
                
                // The layer is shown for steps 1 to 7 and hidden for steps 8 to 15.
                if (this.step > 7) {
                    this.background.draw(data, this.bounds, orientationDegrees);
                }
                else {
                    this.background.draw(data, this.bounds, orientationDegrees);
                    this.layer.draw(data, this.bounds, this.scale);
                }
                
                break;
                
            case 9:
                if (this.step > 15) this.step = 1;
                
                // Brightness is 120 for steps 1 to 7 and 50 for steps 8 to 15.
                if (this.step < 8) {
                    this.layer.brightness = 120;
                }
                else {
                    this.layer.brightness = 50;
                }
                
                this.background.draw(data, this.bounds, orientationDegrees);
                this.layer.draw(data, this.bounds, this.scale);
                break;
                
            case 10:
                if (this.step > 15) this.step = 1;
                this.background.draw(data, this.bounds, orientationDegrees);
                
                // Rotation grows by 22.5 degrees per step, from 22.5 at step 1 to 337.5 at step
                // 15, and setTransition sets it back to 0.
                this.layer.rotation = (float) (22.5*this.step);
                this.layer.draw(data, this.bounds, this.scale);
                
                break;
                
            case 11:
                if (this.step > 15) this.step = 1;
                this.background.draw(data, this.bounds, orientationDegrees);
                
                // Indexed by step itself, so entries 1 to 15 are read: the wave reaches -0.5 at
                // step 4 and 0.501 at step 11 and ends at -0.071.
                this.layer.setWave(TransitionCurves.waveCurve[this.step]);
                this.layer.draw(data, this.bounds, this.scale);
                break;
                
            default:
                break;
            }
            
        // Advance to the next frame
        this.step += 1;
        
        // Undoes the rotation applied at the start; frameCanvas keeps its matrix between calls, so
        // without this each rotated frame would add another 90 degrees.
        if (orientation == Surface.ROTATION_90) data.rotate(-90);
    }
    
    /** Frees up the resources of this controller. */
    public final void recycle() {
        // Only drops the references; renderFrame uses frameCanvas, so init must run again before
        // the next frame.
        this.frameCanvas = null;
        this.slideCanvas = null;
        
        this.frame = null;
        this.slideBitmap = null;
    }
    
    /* * */
    
    private final static class TransitionCurves {
        /**
         * Sixteen entries rising from 0 to 1.
         */
        public final static float[] easeCurve = {
                0f,
                0.2f,
                0.35f,
                0.48f,
                0.59f,
                0.68f,
                0.75f,
                0.79f,
                0.84f,
                0.89f,
                0.93f,
                0.97f,
                0.99f,
                1f,
                1f,
                1f};
        /**
         * Fractions of the canvas width for transition 4, read at index step - 1.
         */
        public final static float[] offsetCurve = {
                -1f,
                -0.7f,
                -0.4f,
                -0.2f,
                0.1f,
                0.4f,
                0.7f,
                1f,
                1f,
                1f,
                1.3f,
                1.6f,
                1.9f,
                2f,
                2f,
                2f};
        /**
         * Wave amounts for transition 11, read at index step.
         */
        public final static float[] waveCurve = {
                0f,
                -0.071f,
                -0.214f,
                -0.357f,
                -0.5f,
                -0.357f,
                -0.214f,
                -0.071f,
                0.072f,
                0.215f,
                0.358f,
                0.501f,
                0.358f,
                0.215f,
                0.072f,
                -0.071f};
    }
}
