/*
 * Lays out a content area between two bars and draws up to maxBoxes text or photo boxes over it,
 * which the user moves, resizes, rotates, edits and deletes by touch; a separate crop mode drags a
 * ratio-bound rectangle instead. Touch-down picks a handle of the selected box or the topmost box
 * hit, and touch-move changes that box's bounds or rotation, after which updateCorners and
 * layoutHandles rebuild its drawn and hit-tested points. Style setters work on the box at
 * lastIndex. Export runs startSaving, then renderBox or getResizedBitmap, then releaseSaving. A
 * timer drives effect redraws, and boxes round-trip through a marker-separated string.
 */
package com.selrovo.cutext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selrovo.cutext.util.BitmapUtils;
import com.selrovo.cutext.util.ColonStringUtils;
import com.selrovo.cutext.util.ColorUtils;
import com.selrovo.cutext.util.AnimationExporter;
import com.selrovo.cutext.util.PageTransition;
import com.selrovo.cutext.util.StylePresets;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Interactive photo text box viewer with rotation, cropping, and photo support.
 * Touch actions: move, set rotation and scaling factors.
 */
public class TextBoxViewer extends PreViewer
{
    /**
     * Set on each touch-down outside crop mode to whether the finger landed on the selected box's
     * edit handle; it is computed before handleTouchDown, which may change or clear the selection.
     */
    public boolean editPressed = false;

    /**
     * The boxes array is sized from maxBoxes when the view is created. addTextBox indexes up to
     * maxBoxes, so maxBoxes must not grow later.
     */
    public int maxBoxes = 30;
    /**
     * Slots are never removed: a deleted box stays in place with deleted set, and only indices
     * below boxCount hold objects, so loops run to boxCount and check deleted, while later indices
     * stay null until addTextBox or setSerializedData fills them.
     */
    private TextBox boxes[] = new TextBox[maxBoxes];
    /**
     * selectedIndex is the box whose outline and handles are drawn and hit-tested, -1 for none.
     * lastIndex is the box that style setters and getters use; tapping empty space clears
     * selectedIndex but keeps lastIndex, so a setter still reaches the last touched box and, by
     * copying lastIndex into selectedIndex, brings its handles back.
     */
    public int selectedIndex = -1;
    public int lastIndex = -1;

    /**
     * Both are replaced on every startAnimation and cancelled by stopAnimation. The Handler is
     * created without a looper argument in initViews, so posted ticks run on the looper of the
     * thread that built the view.
     */
    private Timer timer;
    private TimerTask animTask;
    Handler animHandler;

    /**
     * Output buffer for export: startSaving allocates it at the output size and releaseSaving
     * clears both references, so renderBox and getResizedBitmap may only run between those two
     * calls.
     */
    private Bitmap drawBuffer;
    private Canvas drawCanvas;

    /**
     * contentWidth and contentHeight are the size of the content area inside the view, as given to
     * setContentSize; viewWidth and viewHeight record the view size at that call. Box bounds are
     * kept in view pixels, and rescale divides by contentWidth to reach output pixels.
     */
    public int contentWidth, contentHeight;
    private int viewWidth, viewHeight;

    // ======================= CropBox =============================

    private final class CropBox
    {
        private final int stateIdle         = 0;
        /**
         * These are the values of activeCorner and the cases ACTION_MOVE switches on when a crop
         * corner is dragged; activeCorner stays -1 until the first corner hit and keeps its last
         * value after the finger lifts.
         */
        public final int cornerTopLeftIndex = 0;
        public final int cornerBottomLeftIndex = 1;
        public final int cornerTopRightIndex = 2;
        public final int cornerBottomRightIndex = 3;
        public int activeCorner     = -1;

        /**
         * Kept in view coordinates, bars included; getCropBox subtracts the left or top bar to
         * return it in content coordinates.
         */
        public Rect cropRect;
        Paint borderPaint, maskPaint;
        /**
         * 0 leaves width and height independent; any other value is passed with a width to
         * BitmapUtils.scaleByInverseAspect, whose result is used as the matching height both here
         * and while a corner is dragged.
         */
        int ratioMode;

        CropBox(int ratioMode)
        {
            this.ratioMode   = ratioMode;
            this.borderPaint = new Paint();
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setStrokeWidth(AnimationExporter.dpToPx(1, context));
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setColor(0xddffffff);

            this.maskPaint = new Paint();
            this.maskPaint.setAntiAlias(true);
            this.maskPaint.setStyle(Paint.Style.FILL);
            this.maskPaint.setColor(0x44000000);

            // Starts from the full content width and the height the ratio gives for it; if that
            // height does not fit, the width is scaled by contentHeight / refH so the ratio holds
            // at full content height. For example, content 1000×600 with refH 800 gives cropW
            // 1000*600/800 = 750 and cropH 600.
            final int refW = contentWidth;
            int refH = BitmapUtils.scaleByInverseAspect(ratioMode, refW);
            // Free ratio starts the crop as the whole content area.
            if (ratioMode == 0) refH = contentHeight;
            int cropW, cropH;
            if (refH > contentHeight)
            {
                cropW = refW * contentHeight / refH;
                cropH = contentHeight;
            }
            else
            {
                cropW = refW;
                cropH = refH;
            }

            // Centres the rectangle in the view using the width and height recorded by
            // setContentSize; halving each side in integer steps drops a pixel on odd sizes, so a
            // cropW of 751 yields a rectangle 750 wide.
            this.cropRect = new Rect(width / 2 - cropW / 2, height / 2 - cropH / 2,
                    width / 2 + cropW / 2, height / 2 + cropH / 2);
        }
    }


    private final class EditHandle
    {
        /**
         * Tests a square of side 2 × handleRadius around the selected box's bottom-left corner
         * point, which updateCorners has already rotated, so the handle follows the turned box;
         * with no selection it reports false.
         */
        public boolean isTouchInside(float x, float y)
        {
            if (selectedIndex >= 0)
                return (x >= boxes[selectedIndex].cornerBottomLeft.x - handleRadius &&
                        x <= boxes[selectedIndex].cornerBottomLeft.x + handleRadius &&
                        y >= boxes[selectedIndex].cornerBottomLeft.y - handleRadius &&
                        y <= boxes[selectedIndex].cornerBottomLeft.y + handleRadius);
            else
                return false;
        }
    }

    private final class RotateHandle
    {
        /**
         * Degrees from the box centre to its unrotated top-right corner, taken at touch-down;
         * touch-move subtracts it from the pointer's angle so the box does not jump when the drag
         * starts on the handle.
         */
        int rotateStartAngle = 0;
    }

    private final class CropHandle
    {
    }

    private final class DeleteHandle
    {
    }

    // ======================= TextBox =============================

    private final class TextBox
    {
        /**
         * The four corners of bounds turned about its centre by rotation, in view pixels;
         * updateCorners rebuilds them, and the outline, the handle icons and every handle hit test
         * read them instead of bounds.
         */
        public PointF cornerTopLeft     = new PointF();
        public PointF cornerBottomLeft  = new PointF();
        public PointF cornerBottomRight = new PointF();
        public PointF cornerTopRight    = new PointF();

        /**
         * Corners of the guide drawn with guidePaint around the current text line or the text
         * bounds, computed by layoutHandles and rotated like the box corners.
         */
        PointF textTopLeft    = new PointF();
        PointF textTopRight   = new PointF();
        PointF textBottomLeft = new PointF();
        PointF textBottomRight= new PointF();

        /**
         * Unrotated, axis-aligned rectangle in view pixels; rotation is applied only when drawing
         * and when building corners, and touch tests turn the pointer back into this frame.
         */
        public Rect bounds;
        /**
         * Whole degrees about the bounds centre, positive turning clockwise on screen as
         * Canvas.rotate does.
         */
        int rotation = 0;
        /**
         * Set when a resize changes bounds; the next onDraw re-initializes the effect renderer at
         * the new size and clears the flag, and for a photo box without an effect it re-decodes
         * the photo at the new size.
         */
        boolean needsRedraw = true;

        TextPrinter textPrinter = new TextPrinter(context);
        BackgroundPrinter background;

        /**
         * deleted marks a slot as free for reuse by addTextBox, and in this class hidden is
         * checked only by onDraw, so hidden boxes still export.
         */
        String text = "";
        boolean deleted = false, hasText = false;
        public boolean hidden = false;

        /**
         * effectId is -1 without an effect. effectRenderer renders at bounds size for the screen,
         * while scaledRenderer renders at scaledRect size for export and exists only between
         * rescale and recycle.
         */
        int effectId = -1;
        PageTransition effectRenderer;
        private PageTransition scaledRenderer;
        /**
         * scale is the output width divided by contentWidth and scaledRect is bounds mapped into
         * output pixels; both are set by rescale, and scaledRect becomes null again in recycle.
         */
        private double scale = 1;
        Rect scaledRect;

        /**
         * When photoFile is set the box draws the photo, with the background alpha, instead of its
         * background and text.
         */
        File photoFile;
        Bitmap photoBitmap;

        TextBox(int cx, int cy, android.content.Context ctx, String initialText)
        {
            // Every new box is 300×150 view pixels centred on the given point; a centre of (540,
            // 960) gives bounds (390, 885, 690, 1035).
            bounds = new Rect(cx - 150, cy - 75, cx + 150, cy + 75);
            updateCorners();
            background = new BackgroundPrinter(ctx, true);
            setText(initialText);
            // setText has just set hasText for the label, so it is reset here; getText then
            // reports an empty string, and a later setText("") returns early and leaves the label
            // in place.
            hasText = false;
        }

        /**
         * Turns pt about the bounds centre by angle degrees and returns a new point, leaving pt
         * unchanged; 0.01745328 is the degree-to-radian factor. With centre (100, 100), the point
         * (150, 100) at 90 degrees becomes (100, 150), below the centre, matching the clockwise
         * turn of Canvas.rotate on a y-down screen.
         */
        public PointF rotatePoint(PointF pt, int angle)
        {
            float a = angle * 0.01745328f;
            PointF r = new PointF();
            float s = (float) Math.sin(a);
            float c = (float) Math.cos(a);
            r.x = c * (pt.x - bounds.exactCenterX()) - s * (pt.y - bounds.exactCenterY()) + bounds.exactCenterX();
            r.y = s * (pt.x - bounds.exactCenterX()) + c * (pt.y - bounds.exactCenterY()) + bounds.exactCenterY();
            return r;
        }

        /**
         * With index 31 of getFxSettings() set, the guide wraps the rectangle getTextBounds
         * reports for the box size; otherwise it is the band of the current line, each line
         * getting bounds.height() / lineCount pixels by integer division. For a 150-pixel box with
         * three lines and currentLine 1, the band spans top + 53 to top + 97, the ±3 pulling it
         * inside the line.
         */
        final void layoutHandles()
        {
            if (textPrinter.getFxSettings()[31])
            {
                Rect r = textPrinter.getTextBounds(bounds.width(), bounds.height());
                textTopLeft.x     = bounds.left + r.left;
                textTopLeft.y     = bounds.top + 3 + r.top;
                textTopRight.x    = bounds.left + r.right;
                textTopRight.y    = textTopLeft.y;
                textBottomLeft.x  = bounds.left + r.left;
                textBottomLeft.y  = bounds.top - 3 + r.bottom;
                textBottomRight.x = bounds.left + r.right;
                textBottomRight.y = textBottomLeft.y;
                if (rotation != 0)
                {
                    textTopLeft    = rotatePoint(textTopLeft, rotation);
                    textTopRight   = rotatePoint(textTopRight, rotation);
                    textBottomLeft = rotatePoint(textBottomLeft, rotation);
                    textBottomRight= rotatePoint(textBottomRight, rotation);
                }
            }
            else
            {
                final int textLine = textPrinter.currentLine;
                // pieces must be non-empty here, because its length divides the box height below.
                final int lineCount = textPrinter.pieces.length;
                textTopLeft.x     = bounds.left;
                textTopLeft.y     = bounds.top + 3 + textLine * (bounds.height() / lineCount);
                textTopRight.x    = bounds.right;
                textTopRight.y    = textTopLeft.y;
                textBottomLeft.x  = bounds.left;
                textBottomLeft.y  = bounds.top - 3 + (textLine + 1) * (bounds.height() / lineCount);
                textBottomRight.x = bounds.right;
                textBottomRight.y = textBottomLeft.y;
                if (rotation != 0)
                {
                    textTopLeft    = rotatePoint(textTopLeft, rotation);
                    textTopRight   = rotatePoint(textTopRight, rotation);
                    textBottomLeft = rotatePoint(textBottomLeft, rotation);
                    textBottomRight= rotatePoint(textBottomRight, rotation);
                }
            }
        }

        /**
         * Passing -1 or the id already set turns the effect off: the renderer gets
         * setTransition(id, false), is recycled and dropped, and the view is invalidated. Any
         * other id either builds a renderer at the current bounds size or switches the existing
         * one, so setEffect(3) twice turns effect 3 on and then off.
         */
        public final void setEffect(int id)
        {
            if (id == -1 || id == this.effectId)
            {
                this.effectId = -1;
                if (this.effectRenderer != null)
                {
                    this.effectRenderer.setTransition(id, false);
                    this.effectRenderer.recycle();
                    this.effectRenderer = null;
                    TextBoxViewer.this.invalidate();
                }
                return;
            }

            this.effectId = id;
            if (this.effectRenderer == null)
            {
                this.effectRenderer = new PageTransition();
                this.effectRenderer.init(bounds.width(), bounds.height(), id, 2, textPrinter, background);
            }
            else
            {
                this.effectRenderer.setTransition(id, true);
            }
        }

        /**
         * Export drawing uses scaledRect, scale and scaledRenderer from rescale instead of bounds,
         * so rescale must have run for this box. A photo is decoded from its file at the output
         * size on every call, and an effect frame that throws is skipped, leaving that box's area
         * empty.
         */
        public final void drawContent(Canvas canvas)
        {
            if (this.deleted) return;
            if (this.rotation != 0)
                canvas.rotate(this.rotation, this.scaledRect.exactCenterX(), this.scaledRect.centerY());
            if (this.photoFile != null)
            {
                this.photoBitmap = BitmapUtils.decodeScaledBitmap(this.photoFile.toString(),
                        this.scaledRect.width(), this.scaledRect.height());
                if (this.photoBitmap != null)
                {
                    // BitmapUtils.bitmapPaint is shared, so its alpha is set for this draw and put
                    // back to 255 for later users.
                    BitmapUtils.bitmapPaint.setAlpha(this.background.alpha);
                    canvas.drawBitmap(BitmapUtils.scaleBitmap(this.photoBitmap, this.scaledRect.width(), this.scaledRect.height()),
                            this.scaledRect.left, this.scaledRect.top, BitmapUtils.bitmapPaint);
                    BitmapUtils.bitmapPaint.setAlpha(255);
                }
            }
            else
            {
                if (this.effectId == -1)
                {
                    this.background.draw(canvas, this.scaledRect, 0);
                    this.textPrinter.draw(canvas, this.scaledRect, this.scale);
                }
                else
                {
                    try
                    {
                        canvas.drawBitmap(this.scaledRenderer.renderFrame(), this.scaledRect.left,
                                this.scaledRect.top, BitmapUtils.bitmapPaint);
                    }
                    catch (Exception e)
                    {}
                }
            }
            // Undoes the turn so the canvas matrix is as the caller passed it and the next box
            // draws unrotated.
            if (this.rotation != 0)
                canvas.rotate(-this.rotation, this.scaledRect.exactCenterX(), this.scaledRect.centerY());
        }

        public final void setText(String s)
        {
            // An unchanged string does nothing, and an empty string is ignored while the box still
            // shows its label, so clearing the label cannot blank a new box. The handle guide is
            // rebuilt only when the printer's current line moves.
            if (this.text.equals(s) || (s.length() == 0 && !this.hasText)) return;
            this.text = s;
            final int lineBefore = this.textPrinter.currentLine;
            this.textPrinter.setText(this.text);
            if (lineBefore != this.textPrinter.currentLine) layoutHandles();
            this.hasText = true;
        }

        /**
         * Must follow any change to bounds or rotation, since hit tests and the outline read only
         * these corners. The rotated case replaces the four PointF objects with new ones from
         * rotatePoint.
         */
        final void updateCorners()
        {
            this.cornerTopLeft.x     = bounds.left;
            this.cornerTopLeft.y     = bounds.top;
            this.cornerBottomLeft.x  = bounds.left;
            this.cornerBottomLeft.y  = bounds.bottom;
            this.cornerTopRight.x    = bounds.right;
            this.cornerTopRight.y    = bounds.top;
            this.cornerBottomRight.x = bounds.right;
            this.cornerBottomRight.y = bounds.bottom;
            if (rotation != 0)
            {
                cornerTopLeft     = rotatePoint(this.cornerTopLeft, rotation);
                cornerBottomLeft  = rotatePoint(this.cornerBottomLeft, rotation);
                cornerTopRight    = rotatePoint(this.cornerTopRight, rotation);
                cornerBottomRight = rotatePoint(this.cornerBottomRight, rotation);
            }
        }

        /**
         * Maps bounds from view to output pixels: the bar on the cropped axis is subtracted to
         * reach content coordinates, then both axes are multiplied by targetW / contentWidth. With
         * cropHorizontal, a left bar 60 wide, contentWidth 960 and targetW 1920, scale is 2 and a
         * left edge of 160 becomes (160 - 60) * 2 = 200. Any exception is swallowed, which can
         * leave scaledRect as it was.
         */
        public final void rescale(int targetW)
        {
            if (this.deleted) return;
            try
            {
                this.scale = targetW / (double) contentWidth;
                if (cropHorizontal)
                {
                    this.scaledRect = new Rect(
                        (int)((this.bounds.left - leftMask.right) * this.scale),
                        (int)(this.bounds.top * this.scale),
                        (int)((this.bounds.right - leftMask.right) * this.scale),
                        (int)(this.bounds.bottom * this.scale));
                }
                else
                {
                    this.scaledRect = new Rect(
                        (int)(this.bounds.left * this.scale),
                        (int)((this.bounds.top - leftMask.bottom) * this.scale),
                        (int)(this.bounds.right * this.scale),
                        (int)((this.bounds.bottom - leftMask.bottom) * this.scale));
                }
                // The background cache is dropped so it is built again for the output size, and an
                // effect gets its own renderer at scaledRect size, using the screen renderer's
                // transition type.
                this.background.cache = null;
                if (this.effectId != -1)
                {
                    this.scaledRenderer = new PageTransition();
                    this.scaledRenderer.init(this.scaledRect.width(), this.scaledRect.height(),
                        this.effectRenderer.transitionType, 2, this.textPrinter, this.background);
                }
            }
            catch (Exception e)
            {}
        }

        /**
         * Frees only export state; bounds, the screen renderer and the photo stay. Deleted boxes
         * are skipped, as in rescale.
         */
        public final void recycle()
        {
            if (this.deleted) return;
            if (this.scaledRenderer != null)
            {
                this.scaledRenderer.recycle();
                this.scaledRenderer = null;
            }
            this.scaledRect = null;
        }
    }

    // ======================= Constructor & Init =====================

    private int animSpeed = 50, animCountdown = 1000, animFrameCount, animDuration = 500;
    /**
     * Paints for the selection outline, the text guide, the handle discs and the bars; initViews
     * sets their colours and strokes.
     */
    private Paint outlinePaint = new Paint();
    private Paint guidePaint = new Paint();
    private Paint handlePaint = new Paint();
    private Paint barPaint = new Paint();
    /**
     * Set by initViews and read by every TextBox and CropBox constructor, including the
     * TextPrinter field initializer, so boxes can only be built after initViews has run.
     */
    private Context context;

    /**
     * Both constructors do all their setup in initViews.
     */
    public TextBoxViewer(Context ctx)
    {
        super(ctx);
        initViews(ctx);
    }

    public TextBoxViewer(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        initViews(ctx);
    }

    /**
     * The two bars around the content area. setContentSize makes them left and right bars when
     * cropHorizontal is true, else top and bottom bars; leftMask.right or leftMask.bottom is then
     * the offset of the content origin in the view, used by rescale, getCropBox and the drag
     * clamps.
     */
    private Rect leftMask = new Rect();
    private Rect rightMask = new Rect();
    private Bitmap rotateIcon, editIcon, cropIcon, deleteIcon;
    /**
     * Radius of each handle disc and half the side of its square hit area; initViews replaces 40
     * with 15 dp in pixels, and resize and crop drags keep opposite edges at least twice this
     * apart.
     */
    private int handleRadius = 40;

    private void initViews(android.content.Context ctx)
    {
        setBackgroundColor(Color.TRANSPARENT);
        handleRadius = AnimationExporter.dpToPx(15, ctx);
        this.context = ctx;
        rotateIcon = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.ic_menu_rotate);
        cropIcon   = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.ic_menu_crop);
        editIcon   = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.ic_menu_edit);
        deleteIcon = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.ic_delete);
        // Icons are scaled to 1.5 × handleRadius so they fit inside the discs; a radius of 45
        // pixels gives 67-pixel icons.
        int iconSize = (int)(handleRadius * 1.5);
        rotateIcon = Bitmap.createScaledBitmap(rotateIcon, iconSize, iconSize, true);
        cropIcon   = Bitmap.createScaledBitmap(cropIcon, iconSize, iconSize, true);
        editIcon   = Bitmap.createScaledBitmap(editIcon, iconSize, iconSize, true);
        deleteIcon = Bitmap.createScaledBitmap(deleteIcon, iconSize, iconSize, true);
        outlinePaint.setColor(0x8800ffff);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setAntiAlias(true);
        guidePaint.setColor(0xdd44ff44);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(3);
        guidePaint.setAntiAlias(true);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(0x8800ffff);
        barPaint.setColor(Color.WHITE);
        // These give stopAnimation a timer and task to cancel before the first startAnimation;
        // this task is not scheduled here, and startAnimation builds fresh ones.
        timer = new Timer();
        animHandler = new Handler();
        animTask = new TimerTask(){
            public final void run()
            {
                TextBoxViewer.this.animHandler.post(new Runnable(){
                    public final void run() { }
                });
            }
        };
    }

    // ======================= State =====================

    private boolean resizing = false;
    /**
     * At most one of resizing, rotating, editing and moving is set during a gesture: touch-down
     * clears them and picks one handle, moving is set by the first drag of a box body, and
     * touch-up clears all four. The animation tick pauses while resizing, rotating or moving is
     * set.
     */
    private boolean rotating = false;
    private boolean editing = false;
    private boolean moving = false;
    private RotateHandle rotateHandle = new RotateHandle();
    private CropHandle cropHandle = new CropHandle();
    private EditHandle editHandle = new EditHandle();
    private DeleteHandle deleteHandle = new DeleteHandle();

    /**
     * cropping routes all touches to the crop rectangle and hides the selection; cropDragging is
     * true while a crop corner, rather than the whole rectangle, follows the finger.
     */
    private boolean cropping = false;
    private boolean cropDragging = false;
    private CropBox cropBox;

    /**
     * Pointer position minus the top-left of the grabbed box or crop rectangle at touch-down, so a
     * drag keeps the same grab point under the finger.
     */
    private Point touchOffset = new Point();
    /**
     * Number of slots ever filled, deleted ones included; setSerializedData sets it to the saved
     * count of live boxes.
     */
    public int boxCount = 0;
    /**
     * False while onDraw runs and true once it returns; the animation tick invalidates only when
     * it is true, so at most one invalidate is posted per finished draw.
     */
    private boolean drawing = false;

    // ======================= Animation =====================

    private void updateAnimation()
    {
        // The largest step count among the boxes decides the mode: at 2 steps, effects 8 and 9
        // become 0 and 1 and each cycle lasts 3500; at 15 steps, effects 0 and 1 become 8 and 9
        // and each cycle lasts 500. Other counts leave effects and timing alone. Each swap goes
        // through TextBox.setEffect, which switches the renderer because the new id differs from
        // the old.
        animFrameCount = getAnimationFrameCount();
        switch (animFrameCount)
        {
            case 2:
                for (int i = 0; i < boxCount; i++)
                {
                    final int ef = boxes[i].effectId;
                    if (ef == 8) boxes[i].setEffect(0);
                    else if (ef == 9) boxes[i].setEffect(1);
                }
                this.animCountdown = this.animDuration = 3500;
                break;
            case 15:
                for (int i = 0; i < boxCount; i++)
                {
                    final int ef = boxes[i].effectId;
                    if (ef == 0) boxes[i].setEffect(8);
                    else if (ef == 1) boxes[i].setEffect(9);
                }
                this.animCountdown = this.animDuration = 500;
                break;
        }
    }

    /**
     * Leaves cropping and cropDragging untouched, so crop mode survives box gestures.
     */
    private void clearTouchFlags()
    {
        this.resizing = false;
        this.rotating = false;
        this.editing = false;
        this.moving = false;
    }

    /**
     * Enters crop mode with a fresh rectangle for the chosen ratio, discarding any earlier one;
     * the CropBox reads contentWidth, contentHeight, width and height, so setContentSize must have
     * run.
     */
    @Override
    public final void onItemSelected(int ratioIndex)
    {
        this.cropBox = new CropBox(ratioIndex);
        this.cropping = true;
        this.invalidate();
    }

    /**
     * Each box is rescaled before the buffer exists; both axes use outWidth / contentWidth, so
     * outHeight only sizes the buffer. A box that fails to rescale is skipped without notice.
     */
    @Override
    public final void startSaving(int outWidth, int outHeight)
    {
        for (int i = 0; i < this.boxCount; i++)
        {
            try { this.boxes[i].rescale(outWidth); } catch (Exception e) {}
        }
        this.drawBuffer = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        this.drawCanvas = new Canvas(this.drawBuffer);
    }

    /**
     * Draws in output pixels, so startSaving or rescaleBox must have run for this index.
     */
    public final void drawBox(int index, Canvas canvas)
    {
        this.boxes[index].drawContent(canvas);
    }

    @Override
    public final void init(android.content.Context ctx)
    {
    }

    /**
     * Returns false with no last box. Otherwise the timer stops, the effect on the last box is set
     * or toggled off, updateAnimation recomputes the mode, and every active renderer restarts at
     * step 1 so all boxes animate together. The timer restarts, and true is returned, only when
     * more than one frame remains.
     */
    @Override
    public final boolean setEffect(int effectId, boolean flag)
    {
        if (this.lastIndex < 0) return false;
        stopAnimation();
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].setEffect(effectId);
        updateAnimation();
        for (int i = 0; i < boxCount; i++)
        {
            if (this.boxes[i].effectId != -1)
                this.boxes[i].effectRenderer.step = 1;
        }
        if (this.animFrameCount > 1)
        {
            startAnimation();
            return true;
        }
        return false;
    }

    @Override
    public final void stopAnimation()
    {
        // Exceptions from cancelling are ignored; startAnimation builds new objects in any case.
        try { this.timer.cancel(); this.animTask.cancel(); } catch (Exception e) {}
    }

    /**
     * Hidden boxes are skipped by onDraw but still drawn by drawContent for export.
     */
    public final void setBoxHidden(int i)
    {
        this.boxes[i].hidden = true;
        this.invalidate();
    }

    /**
     * Reads the view's current size, so it must run after layout; while the view has zero size
     * only the content size changes, and the bars and cropHorizontal keep their previous values.
     * The axis with less spare room gets no bars. For a 1080×1920 view with 1080×608 content,
     * spare width 0 is less than spare height 1312, so bars go top and bottom with leftMask.bottom
     * = 1312 >> 1 = 656 and rightMask.top = 1920 - 656 = 1264.
     */
    public final void setContentSize(int w, int h)
    {
        this.width  = getWidth();
        this.height = getHeight();
        this.viewWidth  = getWidth();
        this.viewHeight = getHeight();
        this.contentWidth  = w;
        this.contentHeight = h;
        if (this.viewWidth > 0 && this.viewHeight > 0)
        {
            if (this.viewWidth - this.contentWidth < this.viewHeight - this.contentHeight)
            {
                this.cropHorizontal = false;
                this.leftMask.left  = 0;
                this.leftMask.right = this.viewWidth;
                this.rightMask.left = 0;
                this.rightMask.right= this.viewWidth;
                this.leftMask.top   = 0;
                this.leftMask.bottom= (this.viewHeight - this.contentHeight) >> 1;
                this.rightMask.top  = this.viewHeight - this.leftMask.bottom;
                this.rightMask.bottom = this.viewHeight;
            }
            else
            {
                // A 1080×1920 view with 1000×1920 content has spare 80 across and 0 down, so bars
                // go left and right with leftMask.right = 40 and rightMask.left = 1040.
                this.cropHorizontal = true;
                this.leftMask.left  = 0;
                this.leftMask.right = (this.viewWidth - this.contentWidth) >> 1;
                this.rightMask.left = this.viewWidth - this.leftMask.right;
                this.rightMask.right= this.viewWidth;
                this.leftMask.top   = 0;
                this.leftMask.bottom= this.viewHeight;
                this.rightMask.top  = 0;
                this.rightMask.bottom= this.viewHeight;
            }
        }
    }

    @Override
    public final void startAnimation()
    {
        try
        {
            // A cancelled java.util.Timer cannot be scheduled again, so every start builds a new
            // Timer and task. Each tick posts to animHandler, so view state is changed only on the
            // handler's thread.
            this.timer = new Timer();
            this.animTask = new TimerTask(){
                public final void run()
                {
                    TextBoxViewer.this.animHandler.post(new Runnable(){
                        public final void run()
                        {
                            try
                            {
                                if (!TextBoxViewer.this.resizing && !TextBoxViewer.this.rotating
                                        && !TextBoxViewer.this.moving)
                                {
                                    // Each tick takes animSpeed + 10 off the countdown; at the
                                    // default speed 50 and duration 500 that is 60 per tick, so
                                    // the countdown first reaches zero or below on the ninth tick.
                                    // While a drag is active the countdown pauses, and if it runs
                                    // out during a draw it keeps falling until drawing is true,
                                    // then fires once.
                                    TextBoxViewer.this.animCountdown -= TextBoxViewer.this.animSpeed + 10;
                                    if (TextBoxViewer.this.animCountdown <= 0 && TextBoxViewer.this.drawing)
                                    {
                                        TextBoxViewer.this.drawing = false;
                                        // Clearing drawing blocks further invalidates until onDraw
                                        // finishes, and the countdown starts again from the
                                        // current animDuration.
                                        TextBoxViewer.this.animCountdown = TextBoxViewer.this.animDuration;
                                        TextBoxViewer.this.postInvalidate();
                                    }
                                }
                            }
                            catch (Exception e) {}
                        }
                    });
                }
            };
            // First tick after 100 ms, then one every 10 ms with fixed delay, since Timer.schedule
            // with a period times each run from when the previous one actually started.
            this.timer.schedule(this.animTask, 100L, 10L);
        }
        catch (Exception e) {}
    }

    public final void setBoxShown(int i)
    {
        this.boxes[i].hidden = false;
        this.invalidate();
    }

    /**
     * Rescales one box for export; errors are ignored, so its scaledRect may stay null.
     */
    public final void rescaleBox(int targetW, int index)
    {
        try { this.boxes[index].rescale(targetW); } catch (Exception e) {}
    }

    /**
     * Leaves crop mode and discards the rectangle, so getCropBox returns null until onItemSelected
     * runs again.
     */
    @Override
    public final void onSettingsChanged()
    {
        this.cropBox = null;
        this.cropping = false;
        this.invalidate();
    }

    public final boolean isBoxHidden(int i)
    {
        return this.boxes[i].hidden;
    }

    /**
     * Clears the whole shared buffer to transparent and draws one box into it; the same bitmap is
     * returned each time, so the next renderBox or getResizedBitmap call overwrites it. A deleted
     * box leaves the buffer empty.
     */
    public final Bitmap renderBox(int index)
    {
        this.drawCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        this.boxes[index].drawContent(this.drawCanvas);
        return this.drawBuffer;
    }

    @Override
    public final boolean addTextBox()
    {
        // This returns false without change while AppConfig.busy is set. A deleted slot is reused
        // before a new one is appended, and with maxBoxes live slots the result is false. The new
        // box is centred in the view, named with the label plus its slot number counted from 1,
        // and becomes selected.
        if (AppConfig.busy) return false;
        // The scan below runs to maxBoxes, but slots at or above boxCount are null and fail the
        // null check, so only used slots can be reused.
        String label = getResources().getString(R.string.textBoxTitle);
        for (int i = 0; i < this.maxBoxes; i++)
        {
            if (this.boxes[i] != null && this.boxes[i].deleted)
            {
                // A reused slot gets a fresh TextBox, so nothing of the deleted box's style,
                // bounds, rotation or photo carries over; boxCount does not change.
                this.boxes[i] = new TextBox(this.viewWidth >> 1, this.viewHeight >> 1, this.context, label + (i + 1));
                this.selectedIndex = i; this.lastIndex = i;
                this.invalidate();
                return true;
            }
        }
        if (this.boxCount != this.maxBoxes)
        {
            // Appends at boxCount, the first never-used slot, and grows boxCount by one; once
            // boxCount equals maxBoxes with no deleted slot, the method returns false.
            this.boxes[this.boxCount] = new TextBox(this.viewWidth >> 1, this.viewHeight >> 1,
                    this.context, label + (this.boxCount + 1));
            this.selectedIndex = this.boxCount; this.lastIndex = this.selectedIndex;
            this.boxCount++;
            this.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Output-pixel rectangle from rescale; null before rescale and after recycle.
     */
    public final Rect getBoxRect(int i)
    {
        return this.boxes[i].scaledRect;
    }

    /**
     * True as soon as any used slot holds a box not deleted, whatever its effect; false when every
     * used slot is deleted or none was ever used.
     */
    @Override
    public final boolean isAnimated()
    {
        for (int i = 0; i < this.boxCount; i++)
        {
            try { if (!this.boxes[i].deleted) return true; } catch (Exception e) {}
        }
        return false;
    }

    public final int getBoxRotation(int i)
    {
        return this.boxes[i].rotation;
    }

    /**
     * Frees the export state of every used slot and drops the buffer; recycle itself skips deleted
     * boxes.
     */
    @Override
    public final void releaseSaving()
    {
        for (int i = 0; i < this.boxCount; i++)
            this.boxes[i].recycle();
        this.drawBuffer = null;
        this.drawCanvas = null;
    }

    /**
     * Reads lastIndex without touching selectedIndex; -1 means either no last box or no effect on
     * it.
     */
    @Override
    public int getAniEffect()
    {
        return this.lastIndex < 0 ? -1 : this.boxes[this.lastIndex].effectId;
    }

    /**
     * Largest PageTransition.stepCountFor over all used slots, deleted ones included with their
     * effectId of -1; 0 when no slot was ever used.
     */
    @Override
    public int getAnimationFrameCount()
    {
        int maxFrames = 0;
        for (int i = 0; i < this.boxCount; i++)
        {
            final int steps = PageTransition.stepCountFor(this.boxes[i].effectId);
            if (steps > maxFrames) maxFrames = steps;
        }
        return maxFrames;
    }

    @Override
    public int getAnimationSpeed()
    {
        return this.animSpeed;
    }

    /**
     * Like most lastIndex getters here, this copies lastIndex into selectedIndex, so merely
     * reading a style value brings the last box's handles back on the next draw. -1 means no last
     * box.
     */
    @Override
    public int getBackgroundAlpha()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].background.alpha;
    }

    /**
     * Unlike the lastIndex getters, this reads selectedIndex, so it returns a fresh all-false
     * array of BackgroundPrinter.effectCount entries after a tap on empty space. With a selection
     * it returns the background's fx.flags array object itself, so writes to the returned array
     * reach the box.
     */
    @Override
    public boolean[] getBgFxSettings()
    {
        if (selectedIndex < 0)
        {
            boolean[] defaults = new boolean[BackgroundPrinter.effectCount];
            for (int i = 0; i < BackgroundPrinter.effectCount; i++) defaults[i] = false;
            return defaults;
        }
        return boxes[selectedIndex].background.fx.flags;
    }

    @Override
    public int getBoxCount() { return this.boxCount; }

    /**
     * Converts the crop rectangle from view to content pixels by removing the left or top bar;
     * null when no crop rectangle exists. With a top bar 656 high, a crop top of 700 becomes 44.
     */
    public Rect getCropBox()
    {
        if (cropBox == null) return null;
        Rect result = new Rect();
        if (cropHorizontal)
        {
            result.left   = cropBox.cropRect.left - leftMask.right;
            result.right  = cropBox.cropRect.right - leftMask.right;
            result.top    = cropBox.cropRect.top;
            result.bottom = cropBox.cropRect.bottom;
        }
        else
        {
            result.left   = cropBox.cropRect.left;
            result.right  = cropBox.cropRect.right;
            result.top    = cropBox.cropRect.top - leftMask.bottom;
            result.bottom = cropBox.cropRect.bottom - leftMask.bottom;
        }
        return result;
    }

    /**
     * Clears the shared buffer and draws every used box in output pixels, so startSaving must come
     * first; a box that throws is left out and the rest still draw. Unlike onDraw, hidden boxes
     * are included.
     */
    public Bitmap getResizedBitmap()
    {
        this.drawCanvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        for (int i = 0; i < this.boxCount; i++)
        {
            try { this.boxes[i].drawContent(this.drawCanvas); } catch (Exception e) {}
        }
        return this.drawBuffer;
    }

    /**
     * Writes field 24 with the number of live boxes, then for each live box a 23 field with its
     * new sequence number and a 25 field whose inner fields are joined by TB;CrLf: bounds (19),
     * rotation (20), photo path (22, only with a photo), text (21), printer state (17), background
     * state (18) and effect id (42). Records are joined by VW;CrLf, one also ends the string, and
     * deleted slots are dropped so the numbering has no gaps.
     */
    @Override
    public String getSerializedData()
    {
        final StringBuilder sb = new StringBuilder();
        int visibleBoxes = 0;
        for (int i = 0; i < this.boxCount; i++)
            if (!this.boxes[i].deleted) ++visibleBoxes;
        sb.append("24:" + visibleBoxes);
        int boxNum = 0;
        for (int i = 0; i < this.boxCount; i++)
        {
            if (!this.boxes[i].deleted)
            {
                // With slot 0 deleted and slot 1 live, the output starts
                // 24:1VW;CrLf23:0VW;CrLf25:19: followed by slot 1's bounds.
                sb.append("VW;CrLf");
                sb.append("23:" + boxNum); ++boxNum;
                sb.append("VW;CrLf");
                final TextBox box = this.boxes[i];
                final StringBuilder inner = new StringBuilder();
                inner.append("19:" + box.bounds.left + "," + box.bounds.top + "," +
                        box.bounds.right + "," + box.bounds.bottom);
                inner.append("TB;CrLf");
                inner.append("20:" + box.rotation);
                inner.append("TB;CrLf");
                if (box.photoFile != null)
                {
                    inner.append("22:" + box.photoFile.toString());
                    inner.append("TB;CrLf");
                }
                // box.text is written as is, even while it is still the label; loading sets
                // hasText true, so a reloaded label is then reported by getText.
                inner.append("21:" + box.text); inner.append("TB;CrLf");
                inner.append("17:" + box.textPrinter.serialize()); inner.append("TB;CrLf");
                inner.append("18:" + box.background.serialize()); inner.append("TB;CrLf");
                inner.append("42:" + box.effectId);
                sb.append("25:" + inner.toString());
            }
        }
        sb.append("VW;CrLf");
        return sb.toString();
    }

    /**
     * Reads selectedIndex, so it returns an empty string after a tap on empty space; otherwise it
     * joins three fields with PS;CrLf, a fixed field 30 followed by the printer's preset data as
     * field 31 and the background state as field 32, which setSerializedDataForPreset reads back.
     */
    @Override
    public String getSerializedDataForPreset()
    {
        if (selectedIndex < 0) return "";
        final TextBox box = boxes[selectedIndex];
        final String textPart = "31:" + box.textPrinter.serializePreset();
        final String bgPart = "32:" + box.background.serialize();
        return "30:1610PS;CrLf" + textPart + "PS;CrLf" + bgPart;
    }

    @Override
    public int getStrokeAlpha()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].textPrinter.getStrokeAlpha();
    }

    @Override
    public int getStrokeColor()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].textPrinter.getStrokeColor();
    }

    @Override
    public int getStrokeWidthAdjust()
    {
        if (lastIndex < 0) return 0;
        selectedIndex = lastIndex;
        return boxes[selectedIndex].textPrinter.getStrokeWidthAdjust();
    }

    /**
     * Returns an empty string while the selected box still shows its label.
     */
    @Override
    public String getText()
    {
        if (selectedIndex < 0) return "";
        final TextBox box = boxes[selectedIndex];
        return box.hasText ? box.text : "";
    }

    @Override
    public int getTextAlignHorizontal()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].textPrinter.getTextAlignHorizontal();
    }

    @Override
    public int getTextAlignVertical()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].textPrinter.getTextAlignVertical();
    }

    @Override
    public int getTextAlpha()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].textPrinter.getTextAlpha();
    }

    @Override
    public int getTextColor()
    {
        if (lastIndex < 0) return -1;
        selectedIndex = lastIndex;
        return boxes[lastIndex].textPrinter.getTextColor();
    }

    /**
     * Reads selectedIndex like getBgFxSettings; with a selection it returns whatever the printer's
     * getFxSettings returns.
     */
    @Override
    public boolean[] getTextFxSettings()
    {
        if (selectedIndex < 0)
        {
            boolean[] defaults = new boolean[TextPrinter.effectCount];
            for (int i = 0; i < TextPrinter.effectCount; i++) defaults[i] = false;
            return defaults;
        }
        return boxes[selectedIndex].textPrinter.getFxSettings();
    }

    /**
     * Unlike the other lastIndex getters, this leaves selectedIndex alone.
     */
    @Override
    public TextPrinter getTextPrinter()
    {
        if (lastIndex < 0) return null;
        return boxes[lastIndex].textPrinter;
    }

    @Override
    public float getTextSkewX()
    {
        if (lastIndex < 0) return 0.0f;
        selectedIndex = lastIndex;
        return boxes[selectedIndex].textPrinter.getTextSkewX();
    }

    @Override
    public Typeface getTypeface()
    {
        // An exception from the printer yields null, the same result as no last box.
        if (lastIndex < 0) return null;
        try
        {
            selectedIndex = lastIndex;
            return boxes[lastIndex].textPrinter.getTypeface();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Indices outside the used range count as deleted, so callers may probe any index without a
     * range check.
     */
    public final boolean isBoxDeleted(int i)
    {
        if (i < 0 || i >= this.boxCount) return true;
        return this.boxes[i].deleted;
    }

    public final void recycleBox(int i)
    {
        this.boxes[i].recycle();
    }

    // ======================= Drawing =============================

    @Override
    public void onDraw(Canvas canvas)
    {
        // Cleared at the start of each draw and set at the end, which gates the animation tick's
        // invalidate.
        drawing = false;

        if (this.boxCount > 0)
        {
            for (int i = 0; i < this.boxCount; i++)
            {
                final TextBox box = this.boxes[i];
                if (box.deleted || box.hidden) continue;

                // After a resize the screen renderer is initialized again at the new bounds size
                // with its existing transition type; the background cache is dropped first, as
                // rescale does before export.
                if (box.effectId != -1 && box.needsRedraw)
                {
                    final int transitionType = box.effectRenderer.transitionType;
                    box.background.cache = null;
                    box.effectRenderer.init(box.bounds.width(), box.bounds.height(), transitionType, 2,
                            box.textPrinter, box.background);
                    box.needsRedraw = false;
                }

                // A photo box draws only the photo, turned about the bounds centre. During a
                // resize the last decoded bitmap is stretched to the new bounds; while needsRedraw
                // is still set the file is decoded again at bounds size and the flag cleared;
                // otherwise the kept bitmap is reused.
                if (box.photoFile != null)
                {
                    if (box.rotation != 0)
                        canvas.rotate(box.rotation, box.bounds.exactCenterX(), box.bounds.centerY());

                    if (resizing)
                    {
                        canvas.drawBitmap(BitmapUtils.scaleBitmap(box.photoBitmap, box.bounds.width(), box.bounds.height()),
                                box.bounds.left, box.bounds.top, BitmapUtils.bitmapPaint);
                    }
                    else if (box.needsRedraw)
                    {
                        box.photoBitmap = BitmapUtils.decodeSampledFile(box.photoFile, box.bounds.width(), box.bounds.height());
                        BitmapUtils.bitmapPaint.setAlpha(box.background.alpha);
                        canvas.drawBitmap(BitmapUtils.scaleBitmap(box.photoBitmap, box.bounds.width(), box.bounds.height()),
                                box.bounds.left, box.bounds.top, BitmapUtils.bitmapPaint);
                        BitmapUtils.bitmapPaint.setAlpha(255);
                        box.needsRedraw = false;
                    }
                    else
                    {
                        BitmapUtils.bitmapPaint.setAlpha(box.background.alpha);
                        canvas.drawBitmap(BitmapUtils.scaleBitmap(box.photoBitmap, box.bounds.width(), box.bounds.height()),
                                box.bounds.left, box.bounds.top, BitmapUtils.bitmapPaint);
                        BitmapUtils.bitmapPaint.setAlpha(255);
                    }

                    if (box.rotation != 0)
                        canvas.rotate(-box.rotation, box.bounds.exactCenterX(), box.bounds.centerY());
                }
                else
                {
                    if (box.rotation != 0)
                        canvas.rotate(box.rotation, box.bounds.exactCenterX(), box.bounds.exactCenterY());

                    // Without an effect the background and text are drawn live into bounds. With
                    // one, a rotate or move drag reuses the last rendered frame unchanged, a
                    // resize stretches that frame to the new bounds, and otherwise renderFrame
                    // supplies the frame drawn.
                    if (box.effectId == -1)
                    {
                        box.background.draw(canvas, box.bounds, 0);
                        box.textPrinter.draw(canvas, box.bounds, 1.0);
                    }
                    else
                    {
                        if (rotating || moving)
                        {
                            canvas.drawBitmap(box.effectRenderer.frame, box.bounds.left, box.bounds.top, BitmapUtils.bitmapPaint);
                        }
                        else if (resizing)
                        {
                            canvas.drawBitmap(BitmapUtils.scaleBitmap(box.effectRenderer.frame, box.bounds.width(), box.bounds.height()),
                                    box.bounds.left, box.bounds.top, BitmapUtils.bitmapPaint);
                        }
                        else
                        {
                            canvas.drawBitmap(box.effectRenderer.renderFrame(), box.bounds.left, box.bounds.top, BitmapUtils.bitmapPaint);
                        }
                    }

                    if (box.rotation != 0)
                        canvas.rotate(-box.rotation, box.bounds.exactCenterX(), box.bounds.exactCenterY());
                }
            }
        }

        // Letterbox bars
        canvas.drawRect(leftMask, barPaint);
        // Both bars are drawn after the boxes, so any part of a box that sits over a bar is
        // covered.
        canvas.drawRect(rightMask, barPaint);

        // Crop overlay
        if (cropping)
        {
            // Four rectangles drawn with maskPaint shade everything outside cropRect across the
            // full view, then the four corner discs and the border are stroked on top.
            final CropBox crop = this.cropBox;
            canvas.drawRect(0, 0, width, crop.cropRect.top, crop.maskPaint);
            canvas.drawRect(0, crop.cropRect.bottom, width, height, crop.maskPaint);
            canvas.drawRect(0, crop.cropRect.top, crop.cropRect.left, crop.cropRect.bottom, crop.maskPaint);
            canvas.drawRect(crop.cropRect.right, crop.cropRect.top, width, crop.cropRect.bottom, crop.maskPaint);
            canvas.drawCircle(crop.cropRect.right, crop.cropRect.bottom, handleRadius, crop.borderPaint);
            canvas.drawCircle(crop.cropRect.left, crop.cropRect.top, handleRadius, crop.borderPaint);
            canvas.drawCircle(crop.cropRect.right, crop.cropRect.top, handleRadius, crop.borderPaint);
            canvas.drawCircle(crop.cropRect.left, crop.cropRect.bottom, handleRadius, crop.borderPaint);
            canvas.drawRect(crop.cropRect, crop.borderPaint);
        }

        // Selection outline & handles
        if (this.selectedIndex >= 0 && !cropping && !this.boxes[this.selectedIndex].deleted)
        {
            // The outline follows the rotated corners and the guide follows the rotated text
            // points, so both match the turned box without a canvas rotation. The handle icons are
            // centred on those corners: resize at bottom right, rotate at top right, edit at
            // bottom left, delete at top left, matching the hit tests in handleTouchDown.
            final TextBox box = this.boxes[this.selectedIndex];
            if (!box.deleted)
            {
                canvas.drawLine(box.cornerTopLeft.x, box.cornerTopLeft.y, box.cornerTopRight.x, box.cornerTopRight.y, outlinePaint);
                canvas.drawLine(box.cornerBottomLeft.x, box.cornerBottomLeft.y, box.cornerBottomRight.x, box.cornerBottomRight.y, outlinePaint);
                canvas.drawLine(box.cornerTopLeft.x, box.cornerTopLeft.y, box.cornerBottomLeft.x, box.cornerBottomLeft.y, outlinePaint);
                canvas.drawLine(box.cornerTopRight.x, box.cornerTopRight.y, box.cornerBottomRight.x, box.cornerBottomRight.y, outlinePaint);
                canvas.drawLine(box.textTopLeft.x, box.textTopLeft.y, box.textTopRight.x, box.textTopRight.y, guidePaint);
                canvas.drawLine(box.textTopLeft.x, box.textTopLeft.y, box.textBottomLeft.x, box.textBottomLeft.y, guidePaint);
                canvas.drawLine(box.textBottomLeft.x, box.textBottomLeft.y, box.textBottomRight.x, box.textBottomRight.y, guidePaint);
                canvas.drawLine(box.textBottomRight.x, box.textBottomRight.y, box.textTopRight.x, box.textTopRight.y, guidePaint);
            }

            canvas.drawCircle(this.boxes[this.selectedIndex].cornerBottomRight.x, this.boxes[this.selectedIndex].cornerBottomRight.y, handleRadius, handlePaint);
            canvas.drawBitmap(cropIcon, this.boxes[this.selectedIndex].cornerBottomRight.x - (cropIcon.getWidth() >> 1),
                    this.boxes[this.selectedIndex].cornerBottomRight.y - (cropIcon.getHeight() >> 1), BitmapUtils.bitmapPaint);

            canvas.drawCircle(this.boxes[this.selectedIndex].cornerTopRight.x, this.boxes[this.selectedIndex].cornerTopRight.y, handleRadius, handlePaint);
            canvas.drawBitmap(rotateIcon, this.boxes[this.selectedIndex].cornerTopRight.x - (rotateIcon.getWidth() >> 1),
                    this.boxes[this.selectedIndex].cornerTopRight.y - (rotateIcon.getHeight() >> 1), BitmapUtils.bitmapPaint);

            canvas.drawCircle(this.boxes[this.selectedIndex].cornerBottomLeft.x, this.boxes[this.selectedIndex].cornerBottomLeft.y, handleRadius, handlePaint);
            canvas.drawBitmap(editIcon, this.boxes[this.selectedIndex].cornerBottomLeft.x - (editIcon.getWidth() >> 1),
                    this.boxes[this.selectedIndex].cornerBottomLeft.y - (editIcon.getHeight() >> 1), BitmapUtils.bitmapPaint);

            canvas.drawCircle(this.boxes[this.selectedIndex].cornerTopLeft.x, this.boxes[this.selectedIndex].cornerTopLeft.y, handleRadius, handlePaint);
            // All four icons were scaled to the same iconSize, so centring the delete icon with
            // the edit icon's size places it correctly.
            canvas.drawBitmap(deleteIcon, this.boxes[this.selectedIndex].cornerTopLeft.x - (editIcon.getWidth() >> 1),
                    this.boxes[this.selectedIndex].cornerTopLeft.y - (editIcon.getHeight() >> 1), BitmapUtils.bitmapPaint);

            // While rotating, a circle through the top-right corner shows the path of the rotate
            // handle; its radius is the half-diagonal, about 167.7 pixels for a 300×150 box, and
            // stays the same at any angle.
            if (this.rotating)
            {
                final float cx = box.bounds.exactCenterX(); final float cy = box.bounds.exactCenterY();
                final PointF rot = new PointF(box.bounds.exactCenterX(), box.bounds.exactCenterY());
                final PointF corner = box.cornerTopRight;
                final float dist = (float) Math.sqrt(
                    ((rot.x - corner.x) * (rot.x - corner.x)) +
                    (((rot.y - corner.y) * (rot.y - corner.y))));
                canvas.drawCircle(cx, cy, dist, outlinePaint);
            }
        }

        this.drawing = true;
    }

    // ======================= Touch Event =====================

    private void handleTouchDown(float x, float y)
    {
        // Handles are tested in a fixed order and only for the selected box: resize, rotate, edit,
        // delete, and only then the boxes themselves, so a handle wins over any box beneath it.
        // Each handle hit area is a square of side 2 × handleRadius around its rotated corner.
        clearTouchFlags();

        if (selectedIndex >= 0 && x >= boxes[selectedIndex].cornerBottomRight.x - handleRadius &&
            x <= boxes[selectedIndex].cornerBottomRight.x + handleRadius &&
            y >= boxes[selectedIndex].cornerBottomRight.y - handleRadius &&
            y <= boxes[selectedIndex].cornerBottomRight.y + handleRadius)
        {
            resizing = true;
        }
        else if (selectedIndex >= 0 && x >= boxes[selectedIndex].cornerTopRight.x - handleRadius &&
                 x <= boxes[selectedIndex].cornerTopRight.x + handleRadius &&
                 y >= boxes[selectedIndex].cornerTopRight.y - handleRadius &&
                 y <= boxes[selectedIndex].cornerTopRight.y + handleRadius)
        {
            rotating = true;
            // For a 300×150 box the unrotated top-right corner lies 150 right of and 75 above the
            // centre, so atan2(-75, 150) gives about -26.57 degrees, truncated to -26.
            rotateHandle.rotateStartAngle = (int) (Math.atan2(
                boxes[selectedIndex].bounds.top - boxes[selectedIndex].bounds.exactCenterY(),
                boxes[selectedIndex].bounds.right - boxes[selectedIndex].bounds.exactCenterX()) * 180.0
                / 3.141592025756836);
        }
        else if (selectedIndex >= 0 && editHandle.isTouchInside(x, y))
        {
            editing = true;
        }
        else if (selectedIndex >= 0 && x >= boxes[selectedIndex].cornerTopLeft.x - handleRadius &&
                 x <= boxes[selectedIndex].cornerTopLeft.x + handleRadius &&
                 y >= boxes[selectedIndex].cornerTopLeft.y - handleRadius &&
                 y <= boxes[selectedIndex].cornerTopLeft.y + handleRadius)
        {
            // Deleting only marks the slot. boxCount is not lowered, and addTextBox reuses the
            // slot. The effect is cleared first so that updateAnimation recomputes the frame count
            // without this box. The timer stops when one frame remains.
            boxes[selectedIndex].setEffect(-1);
            updateAnimation();
            if (animFrameCount == 1) stopAnimation();
            // With selectedIndex and lastIndex both -1 after this, setters and lastIndex getters
            // do nothing until another box is tapped.
            TextBox box = TextBoxViewer.this.boxes[TextBoxViewer.this.selectedIndex];
            box.deleted = true;
            selectedIndex = -1; lastIndex = -1;
            box.photoFile = null; box.photoBitmap = null;
            box.effectId = -1;
        }
        else
        {
            // Runs from the highest slot down because later slots are drawn on top, so the visible
            // topmost box takes the touch.
            for (int i = this.boxCount - 1; i >= 0; i--)
            {
                TextBox box = this.boxes[i];
                PointF local = new PointF(x, y);
                if (!box.deleted)
                {
                    local = box.rotatePoint(new PointF(x, y), -box.rotation);
                }
                // The containment test uses the axis-aligned bounds and the touch point turned back
                // by the box's rotation.
                if (!box.deleted && local.x >= box.bounds.left && local.x <= box.bounds.right &&
                    local.y >= box.bounds.top && local.y <= box.bounds.bottom)
                {
                    // A tap on the box already selected picks the text line under the finger,
                    // given in the box's own unrotated frame relative to its top-left; the guide
                    // is rebuilt only if the line changed. A tap on another box just selects it.
                    if (selectedIndex == i)
                    {
                        box = TextBoxViewer.this.boxes[i];
                        PointF rotated = box.rotatePoint(new PointF(x, y), -box.rotation);
                        int prevLine = box.textPrinter.currentLine;
                        box.textPrinter.selectLineAt(box.bounds.width(), box.bounds.height(),
                                rotated.x - box.bounds.left, rotated.y - box.bounds.top);
                        if (prevLine != box.textPrinter.currentLine) box.layoutHandles();
                    }
                    else
                    {
                        selectedIndex = i; lastIndex = i;
                    }
                    // Taken from the raw pointer and the unrotated top-left, which the body drag
                    // in ACTION_MOVE subtracts; handle hits take the other branches and leave it
                    // unchanged.
                    touchOffset.x = (int) x - boxes[i].bounds.left;
                    touchOffset.y = (int) y - boxes[i].bounds.top;
                    return;
                }
            }
            // A miss clears the selection but keeps lastIndex, so style setters still target the
            // last box.
            selectedIndex = -1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // In crop mode every touch works on the crop rectangle, and boxes cannot be selected or
        // moved.
        if (cropping)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    final CropBox crop = this.cropBox;
                    final float x = event.getX();
                    final float y = event.getY();
                    boolean cornerHit = true;
                    // Corners are tested top-left, top-right, bottom-left, bottom-right; the first
                    // whose square of side 2 × handleRadius contains the touch becomes the active
                    // corner.
                    if (x >= cropBox.cropRect.left - handleRadius &&
                        x <= cropBox.cropRect.left + handleRadius &&
                        y >= cropBox.cropRect.top - handleRadius &&
                        y <= cropBox.cropRect.top + handleRadius)
                    {
                        crop.activeCorner = crop.cornerTopLeftIndex;
                    }
                    else if (x >= cropBox.cropRect.right - handleRadius &&
                             x <= cropBox.cropRect.right + handleRadius &&
                             y >= cropBox.cropRect.top - handleRadius &&
                             y <= cropBox.cropRect.top + handleRadius)
                    {
                        crop.activeCorner = crop.cornerTopRightIndex;
                    }
                    else if (x >= cropBox.cropRect.left - handleRadius &&
                             x <= cropBox.cropRect.left + handleRadius &&
                             y >= cropBox.cropRect.bottom - handleRadius &&
                             y <= cropBox.cropRect.bottom + handleRadius)
                    {
                        crop.activeCorner = crop.cornerBottomLeftIndex;
                    }
                    else if (x >= cropBox.cropRect.right - handleRadius &&
                             x <= cropBox.cropRect.right + handleRadius &&
                             y >= cropBox.cropRect.bottom - handleRadius &&
                             y <= cropBox.cropRect.bottom + handleRadius)
                    {
                        crop.activeCorner = crop.cornerBottomRightIndex;
                    }
                    else
                    {
                        cornerHit = false;
                    }

                    if (cornerHit)
                    {
                        cropDragging = true;
                    }
                    else
                    {
                        // A touch that misses every corner drags the whole rectangle, even if it
                        // lands outside it, keeping the grab offset from its top-left.
                        cropDragging = false;
                        touchOffset.x = (int) (event.getX() - cropBox.cropRect.left);
                        touchOffset.y = (int) (event.getY() - cropBox.cropRect.top);
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    // Each corner case first ignores the event if it would bring the dragged edges
                    // within 2 × handleRadius of the opposite ones, then clamps the point to the
                    // content area in view pixels. The horizontal edge follows the finger only for
                    // ratio 0; other ratios derive it from the new width through
                    // scaleByInverseAspect so the aspect holds. With handleRadius 45 and the right
                    // edge at 600, a top-left drag to x 520 is ignored, since 520 > 600 - 90.
                    if (cropDragging)
                    {
                        CropBox crop = this.cropBox;
                        int px = (int) event.getX(); int py = (int) event.getY();
                        switch (crop.activeCorner)
                        {
                            case 0:
                                if (px > crop.cropRect.right - handleRadius * 2 ||
                                    py > crop.cropRect.bottom - handleRadius * 2) break;
                                if (cropHorizontal)
                                {
                                    if (px < leftMask.right) px = leftMask.right;
                                    if (py < 0) py = 0;
                                }
                                else
                                {
                                    if (px < 0) px = 0;
                                    if (py < leftMask.bottom) py = leftMask.bottom;
                                }
                                crop.cropRect.left = px;
                                if (crop.ratioMode == 0)
                                    crop.cropRect.top = py;
                                else
                                    crop.cropRect.top = crop.cropRect.bottom -
                                        BitmapUtils.scaleByInverseAspect(crop.ratioMode, crop.cropRect.width());
                                break;

                            case 1:
                                if (px > crop.cropRect.right - handleRadius * 2 ||
                                    py < crop.cropRect.top + handleRadius * 2) break;
                                // With side bars the content spans 0 to contentHeight vertically,
                                // so the bottom edge stops there; with top and bottom bars it
                                // stops at the top of the lower bar.
                                if (cropHorizontal)
                                {
                                    if (px < leftMask.right) px = leftMask.right;
                                    if (py > contentHeight) py = contentHeight;
                                }
                                else
                                {
                                    if (px < 0) px = 0;
                                    if (py > rightMask.top) py = rightMask.top;
                                }
                                crop.cropRect.left = px;
                                if (crop.ratioMode == 0)
                                    crop.cropRect.bottom = py;
                                else
                                    crop.cropRect.bottom = crop.cropRect.top +
                                        BitmapUtils.scaleByInverseAspect(crop.ratioMode, crop.cropRect.width());
                                break;

                            case 2:
                                if (px < crop.cropRect.left + handleRadius * 2 ||
                                    py > crop.cropRect.bottom - handleRadius * 2) break;
                                if (cropHorizontal)
                                {
                                    if (px > contentWidth + leftMask.right) px = contentWidth + leftMask.right;
                                    if (py < 0) py = 0;
                                }
                                else
                                {
                                    if (px > contentWidth) px = contentWidth;
                                    if (py < leftMask.bottom) py = leftMask.bottom;
                                }
                                crop.cropRect.right = px;
                                if (crop.ratioMode == 0)
                                    crop.cropRect.top = py;
                                else
                                    crop.cropRect.top = crop.cropRect.bottom -
                                        BitmapUtils.scaleByInverseAspect(crop.ratioMode, crop.cropRect.width());
                                break;

                            case 3:
                                if (px < crop.cropRect.left + handleRadius * 2 ||
                                    py < crop.cropRect.top + handleRadius * 2) break;
                                if (cropHorizontal)
                                {
                                    if (px > contentWidth + leftMask.right) px = contentWidth + leftMask.right;
                                    if (py > contentHeight) py = contentHeight;
                                }
                                else
                                {
                                    if (px > contentWidth) px = contentWidth;
                                    if (py > contentHeight + leftMask.bottom) py = contentHeight + leftMask.bottom;
                                }
                                crop.cropRect.right = px;
                                if (crop.ratioMode == 0)
                                    crop.cropRect.bottom = py;
                                else
                                    crop.cropRect.bottom = crop.cropRect.top +
                                        BitmapUtils.scaleByInverseAspect(crop.ratioMode, crop.cropRect.width());
                                break;
                        }
                    }
                    else
                    {
                        // Moves the rectangle without changing its size and clamps it inside the
                        // content area. With side bars ending at 40 and starting at 1040 and a
                        // rectangle 500 wide, a drag to x 600 would end at 1100, so px becomes
                        // 1040 - 500 = 540.
                        CropBox cb = this.cropBox;
                        int px = (int) event.getX() - touchOffset.x;
                        int py = (int) event.getY() - touchOffset.y;
                        if (cropHorizontal)
                        {
                            if (px < leftMask.right) px = leftMask.right;
                            else if (px + cb.cropRect.width() > rightMask.left)
                                px = rightMask.left - cb.cropRect.width();
                            if (py < 0) py = 0;
                            else if (py + cb.cropRect.height() > viewHeight)
                                py = viewHeight - cb.cropRect.height();
                        }
                        else
                        {
                            if (px < 0) px = 0;
                            else if (px + cb.cropRect.width() > viewWidth)
                                px = viewWidth - cb.cropRect.width();
                            if (py < leftMask.bottom) py = leftMask.bottom;
                            else if (py + cb.cropRect.height() > rightMask.top)
                                py = rightMask.top - cb.cropRect.height();
                        }
                        cb.cropRect.offsetTo(px, py);
                    }
                    this.invalidate();
                    break;
                }

                // Lifting ends a corner drag; activeCorner keeps its value until the next corner
                // hit.
                case MotionEvent.ACTION_UP:
                    cropDragging = false;
                    break;
            }
        }
        else
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Read before handleTouchDown, which may change or clear the selection this
                    // test depends on.
                    editPressed = this.editHandle.isTouchInside(event.getX(), event.getY());
                    handleTouchDown(event.getX(), event.getY());
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    // Lifting ends every gesture, which also lets the animation countdown run
                    // again.
                    clearTouchFlags();
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                {
                    final float x = event.getX(); final float y = event.getY();
                    boolean redraw = false;
                    if (selectedIndex >= 0)
                    {
                        // Resizing keeps the centre fixed: the pointer is turned back into the
                        // box's frame and each edge moves by half the pointer's distance past the
                        // current far edge. With left 100 and right 400, a local x of 460 gives
                        // delta (460 - 400) >> 1 = 30, so the box spans 70 to 430 around the same
                        // centre 250. An axis is left alone while the pointer is less than 2 ×
                        // handleRadius past the near edge.
                        if (this.resizing)
                        {
                            TextBox box = TextBoxViewer.this.boxes[TextBoxViewer.this.selectedIndex];
                            PointF rotated = box.rotatePoint(new PointF(x, y), -box.rotation);
                            int nx = (int) rotated.x;
                            if (nx >= box.bounds.left + handleRadius * 2)
                            {
                                int delta = nx - box.bounds.right;
                                delta >>= 1;
                                box.bounds.left  -= delta;
                                box.bounds.right += delta;
                                box.updateCorners();
                                box.layoutHandles();
                                box.needsRedraw = true;
                            }
                            int ny = (int) rotated.y;
                            if (ny >= box.bounds.top + handleRadius * 2)
                            {
                                int delta = ny - box.bounds.bottom;
                                delta >>= 1;
                                box.bounds.bottom += delta;
                                box.bounds.top -= delta;
                                box.updateCorners();
                                box.layoutHandles();
                                box.needsRedraw = true;
                            }
                        }
                        else if (this.rotating)
                        {
                            // The new rotation is the pointer's angle about the centre minus the
                            // start angle, truncated to whole degrees, and it snaps to -90, 0, 90
                            // or 180 when within 6 degrees of one. With a start angle of -26 and
                            // the pointer at 60 degrees, 60 - (-26) = 86 snaps to 90.
                            int startAngle = this.rotateHandle.rotateStartAngle;
                            TextBox box = TextBoxViewer.this.boxes[TextBoxViewer.this.selectedIndex];
                            box.rotation = (int) (Math.atan2(
                            y - box.bounds.exactCenterY(),
                            x - box.bounds.exactCenterX()) * 180.0
                            / 3.141592025756836) - startAngle;
                            if (box.rotation > -97 && box.rotation < -83) box.rotation = -90;
                            if (box.rotation > -7 && box.rotation < 7) box.rotation = 0;
                            if (box.rotation > 83 && box.rotation < 97) box.rotation = 90;
                            if (box.rotation > 173 && box.rotation < 187) box.rotation = 180;
                            box.updateCorners();
                            box.layoutHandles();
                        }
                        else if (!this.editing)
                        {
                            // The body drag sets the top-left to the pointer minus the grab
                            // offset, then snaps an edge that comes within about 15 pixels of a
                            // content edge onto it; with side bars the left-edge window runs from
                            // 15 before to 10 after the bar. With a left bar ending at 40, px 45
                            // snaps to 40. Setting moving pauses the countdown and makes onDraw
                            // reuse the last effect frame.
                            TextBox box = this.boxes[this.selectedIndex];
                            int px = (int) (x - touchOffset.x);
                            int py = (int) (y - touchOffset.y);
                            if (cropHorizontal)
                            {
                                if (px > leftMask.right - 15 && px < leftMask.right + 10)
                                    px = leftMask.right;
                                else if (px + box.bounds.width() > rightMask.left - 15 &&
                                         px + box.bounds.width() < rightMask.left + 15)
                                    px = rightMask.left - box.bounds.width();

                                if (py > -15 && py < 15) py = 0;
                                else if (py + box.bounds.height() > viewHeight - 15 &&
                                         py + box.bounds.height() < viewHeight + 15)
                                    py = viewHeight - box.bounds.height();
                            }
                            else
                            {
                                if (px > -15 && px < 15) px = 0;
                                else if (px + box.bounds.width() > viewWidth - 15 &&
                                         px + box.bounds.width() < viewWidth + 15)
                                    px = viewWidth - box.bounds.width();

                                if (py > leftMask.bottom - 15 && py < leftMask.bottom + 15)
                                    py = leftMask.bottom;
                                else if (py + box.bounds.height() > rightMask.top - 15 &&
                                         py + box.bounds.height() < rightMask.top + 15)
                                    py = rightMask.top - box.bounds.height();
                            }
                            box.bounds.offsetTo(px, py);
                            box.updateCorners();
                            box.layoutHandles();
                            this.moving = true;
                        }
                        redraw = true;
                    }
                    if (redraw) invalidate();
                    break;
                }
            }
        }
        // The superclass handler decides the return value for every event, whichever mode handled
        // it.
        return super.onTouchEvent(event);
    }

    // ======================= Parameter Setters =====================

    private boolean cropHorizontal = false;

    @Override
    public void setAnimationSpeed(int speed)
    {
        this.animSpeed = speed;
    }

    /**
     * Most lastIndex setters below share one pattern: return at once with no last box, select the
     * last box again, change it, then invalidate.
     */
    @Override
    public void setBackgroundAlpha(int alpha)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].background.setAlpha(alpha);
        this.invalidate();
    }

    /**
     * Overrides View.setBackgroundColor without calling it: the colour goes to the last box's
     * background, and any photo is dropped so the box draws that colour again.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        final TextBox box = TextBoxViewer.this.boxes[TextBoxViewer.this.lastIndex];
        box.photoFile = null; box.photoBitmap = null;
        box.background.color = color;
        this.invalidate();
    }

    /**
     * For fxType 10 to 16 the printer's bgFxSettings is set to the background's fx.flags array
     * object itself, so later changes to those flags are seen by the printer too.
     */
    @Override
    public void setBgFx(int fxType)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        final TextBox box = this.boxes[this.lastIndex];
        box.background.setFx(fxType);
        if (fxType >= 10 && fxType <= 16)
            box.textPrinter.bgFxSettings = box.background.fx.flags;
        this.invalidate();
    }

    @Override
    public void setPattern(String name)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setPattern(name);
        this.invalidate();
    }

    /**
     * photoFile must not be null, as its path is read at once. The photo is decoded at the current
     * bounds size and the background alpha set to 255, the alpha that onDraw and drawContent apply
     * to the photo.
     */
    @Override
    public void setPhotoBG(File photoFile)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        TextBox box = this.boxes[this.lastIndex];
        box.photoFile = photoFile;
        box.photoBitmap = BitmapUtils.decodeScaledBitmap(photoFile.toString(),
                box.bounds.width(), box.bounds.height());
        box.background.setAlpha(255);
        this.invalidate();
    }

    @Override
    public void setPhotoShader(String name)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setPhotoShader(name);
        this.invalidate();
    }

    /**
     * index must be valid for every StylePresets array used, all read at the same index. The
     * printer's bgFxSettings is then pointed at the background's new flags, and when
     * getFxSettings()[31] is set the printer's own text is passed back through its setText.
     */
    @Override
    public void setPreset(int index)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        final TextBox box = this.boxes[this.lastIndex];
        box.textPrinter.setTextColor(StylePresets.fillColors[index]);
        box.textPrinter.setStrokeColor(StylePresets.strokeColors[index]);
        box.textPrinter.setFxSettings(StylePresets.getEffectMask(index));
        box.textPrinter.setTextSkewX(StylePresets.letterSpacings[index]);
        box.textPrinter.setTextAlpha(StylePresets.fillOpacities[index]);
        box.textPrinter.setStrokeWidthAdjust(StylePresets.yOffsets[index]);
        box.textPrinter.setStrokeAlpha(StylePresets.shadowOpacities[index]);
        if (StylePresets.fontIndexes[index] >= 0)
            box.textPrinter.setTypeface(FontManager.getFontName(StylePresets.fontIndexes[index]));
        box.background.color = ColorUtils.withAlpha(0, StylePresets.shadowColors[index]);
        box.background.setFxSettings(StylePresets.getLayerMask(index));
        box.textPrinter.bgFxSettings = box.background.fx.flags;
        if (box.textPrinter.getFxSettings()[31])
            box.textPrinter.setText(box.textPrinter.getText());
        this.invalidate();
    }

    /**
     * Records are split on VW;CrLf and dispatched by their leading number: 24 sets boxCount, 23
     * builds a fresh box at the given slot, and 25 fills the box last built, so each 25 record
     * must follow its 23. Slots at or above the loaded count keep their old objects but fall
     * outside the used range set by boxCount.
     */
    @Override
    public void setSerializedData(String data)
    {
        final String[] lines = data.split("VW;CrLf");
        int boxIndex = 0;
        for (int i = 0; i < lines.length; i++)
        {
            switch (ColonStringUtils.parseLeadingInt(lines[i]))
            {
                case 23:
                    boxIndex = ColonStringUtils.parseIntAfterColon(lines[i]);
                    // Placed at (0, 0), the box has bounds (-150, -75, 150, 75) until its 19 field
                    // replaces them.
                    this.boxes[boxIndex] = new TextBox(0, 0, this.context, "");
                    break;
                case 24:
                    this.boxCount = ColonStringUtils.parseIntAfterColon(lines[i]);
                    break;
                case 25:
                    TextBox box = this.boxes[boxIndex];
                    // Fields are applied in the order getSerializedData writes them: bounds before
                    // rotation, so updateCorners and layoutHandles use the restored rectangle, and
                    // the effect last, so its renderer is built at the restored size.
                    final String[] fields = ColonStringUtils.textAfterColon(lines[i]).split("TB;CrLf");
                    for (int j = 0; j < fields.length; j++)
                    {
                        switch (ColonStringUtils.parseLeadingInt(fields[j]))
                        {
                            case 17:
                                box.textPrinter.loadSerializedData(ColonStringUtils.textAfterColon(fields[j]));
                                break;
                            case 18:
                                box.background.loadSerializedData(ColonStringUtils.textAfterColon(fields[j]));
                                // Field 18 comes after field 22, so a restored photo whose
                                // background alpha was saved as 0 is made opaque again.
                                if (box.photoFile != null && box.background.alpha == 0)
                                    box.background.setAlpha(255);
                                break;
                            case 19:
                                String[] coords = ColonStringUtils.textAfterColon(fields[j]).split(",");
                                int left = Integer.parseInt(coords[0]); int top = Integer.parseInt(coords[1]);
                                int right = Integer.parseInt(coords[2]); int bottom = Integer.parseInt(coords[3]);
                                // Replaces bounds without rebuilding corners; the 20 field that
                                // follows does that.
                                box.bounds = new Rect(left, top, right, bottom);
                                break;
                            case 20:
                                box.rotation = ColonStringUtils.parseIntAfterColon(fields[j]);
                                box.updateCorners();
                                box.layoutHandles();
                                break;
                            case 21:
                                // Sets the text directly, not through setText, so the printer's
                                // text comes only from its own 17 field.
                                box.text = ColonStringUtils.textAfterColon(fields[j]);
                                box.hasText = true;
                                break;
                            case 22:
                                box.photoFile = new File(ColonStringUtils.textAfterColon(fields[j]));
                                // File.length returns 0 for a missing or empty file, and such a
                                // path drops the photo reference.
                                if (box.photoFile.length() > 0)
                                    box.photoBitmap = BitmapUtils.decodeScaledBitmap(
                                            box.photoFile.toString(), box.bounds.width(), box.bounds.height());
                                else
                                {
                                    box.photoFile = null;
                                    box.photoBitmap = null;
                                }
                                break;
                            case 42:
                                final int effectId = ColonStringUtils.parseIntAfterColon(fields[j]);
                                // Only a real effect builds a renderer, at the restored bounds
                                // size; -1 leaves the fresh box without one.
                                if (effectId != -1)
                                {
                                    box.effectId = effectId;
                                    box.effectRenderer = new PageTransition();
                                    box.effectRenderer.init(box.bounds.width(), box.bounds.height(),
                                            effectId, 2, box.textPrinter, box.background);
                                }
                                break;
                        }
                    }
                    // The box finished last becomes both selected and last, so setters work on it
                    // at once.
                    this.selectedIndex = boxIndex; this.lastIndex = boxIndex;
                    break;
            }
        }
        invalidate();
    }

    /**
     * Works on the last box without reselecting it. Field 31 loads the printer's preset data and
     * field 32 the background, whose alpha is then forced to 0; field 30 and unknown fields are
     * ignored, and a field that throws is skipped without stopping the rest.
     */
    @Override
    public void setSerializedDataForPreset(String data)
    {
        if (this.lastIndex < 0) return;
        TextBox box = this.boxes[this.lastIndex];
        final String[] fields = data.split("PS;CrLf");
        for (int i = 0; i < fields.length; i++)
        {
            try
            {
                switch (ColonStringUtils.parseLeadingInt(fields[i]))
                {
                    case 31:
                        box.textPrinter.loadPresetData(ColonStringUtils.textAfterColon(fields[i]));
                        break;
                    case 32:
                        box.background.loadSerializedData(ColonStringUtils.textAfterColon(fields[i]));
                        box.background.setAlpha(0);
                        break;
                }
            }
            catch (Exception e)
            {}
        }
        this.invalidate();
    }

    @Override
    public void setStrokeAlpha(int alpha)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setStrokeAlpha(alpha);
        this.invalidate();
    }

    @Override
    public void setStrokeColor(int color)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setStrokeColor(color);
        this.invalidate();
    }

    @Override
    public void setStrokeWidthAdjust(int adjust)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.selectedIndex].textPrinter.setStrokeWidthAdjust(adjust);
        this.invalidate();
    }

    /**
     * Goes through TextBox.setText, so an empty string leaves a label in place and the guide is
     * rebuilt only on a line change.
     */
    @Override
    public void setText(String text)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].setText(text);
        this.invalidate();
    }

    @Override
    public void setTextAlignHorizontal(int align)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTextAlignHorizontal(align);
        this.invalidate();
    }

    @Override
    public void setTextAlignVertical(int align)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTextAlignVertical(align);
        this.invalidate();
    }

    @Override
    public void setTextAlpha(int alpha)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTextAlpha(alpha);
        this.invalidate();
    }

    @Override
    public void setTextColor(int color)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTextColor(color);
        this.invalidate();
    }

    @Override
    public void setTextFx(int fxType)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.toggleEffect(fxType);
        this.invalidate();
    }

    @Override
    public void setTextSize(int size)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTextSize(size);
        this.invalidate();
    }

    @Override
    public void setTextSizeAdjust(int adjust)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTextSizeAdjust(adjust);
        this.invalidate();
    }

    /**
     * Applies the size to each line the printer holds, from 0 to pieces.length - 1; an empty
     * pieces array changes nothing.
     */
    @Override
    public void setTextSizeToAllLine(int size)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        final TextBox box = this.boxes[this.lastIndex];
        final int lineCount = box.textPrinter.pieces.length;
        for (int i = 0; i < lineCount; i++)
            box.textPrinter.setLineTextSize(i, size);
        this.invalidate();
    }

    @Override
    public void setTextSkewX(float skew)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.selectedIndex].textPrinter.setTextSkewX(skew);
        this.invalidate();
    }

    @Override
    public void setTypeface(String name)
    {
        if (this.lastIndex < 0) return;
        this.selectedIndex = this.lastIndex;
        this.boxes[this.lastIndex].textPrinter.setTypeface(name);
        this.invalidate();
    }
}
